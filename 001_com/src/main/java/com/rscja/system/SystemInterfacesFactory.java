/*
 * Supplies a lazily created, process-wide factory that builds ISystemInterfaces implementations
 * bound to a caller's Context.
 */
package com.rscja.system;

import android.content.Context;

public class SystemInterfacesFactory {
	private static SystemInterfacesFactory systemInterfaces;

	private SystemInterfacesFactory() {
	}

	public static SystemInterfacesFactory getInstance() {
		if (systemInterfaces == null) {
			synchronized (SystemInterfacesFactory.class) {
				if (systemInterfaces == null) {
					systemInterfaces = new SystemInterfacesFactory();
				}
			}
		}
		return systemInterfaces;
	}

	/**
	 * Returns null for a null context. Otherwise it builds a fresh SystemInterfacesImpl on each
	 * call, and these instances share only the helper singletons.
	 */
	public ISystemInterfaces getSystemInterfaces(Context context) {
		if (context == null) {
			return null;
		}
		return new SystemInterfacesImpl(context);
	}

}
