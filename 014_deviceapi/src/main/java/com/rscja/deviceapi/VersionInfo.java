/*
 * Returns a fixed, hard-coded version string through one static method.
 */
package com.rscja.deviceapi;

public class VersionInfo {

	/** @ 获取版本号 
	 * @return **/
	public static String getVersion() {
		// A literal, so every call returns the same string.
		String version = "ver20150604";
		return version;
	}

}
