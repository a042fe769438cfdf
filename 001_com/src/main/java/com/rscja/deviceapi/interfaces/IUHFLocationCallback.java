/*
 * Callback that receives one integer location value for each report.
 */
package com.rscja.deviceapi.interfaces;

public interface IUHFLocationCallback {
	void getLocationValue(int value);
}
