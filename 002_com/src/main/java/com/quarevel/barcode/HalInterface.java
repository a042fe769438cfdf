/*
 * Declares one native method that hands a package name to native code.
 */
package com.quarevel.barcode;

public class HalInterface {
	public native void SetPackageName(String packageName); // 设置包名
}
