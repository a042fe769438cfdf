/*
 * Callback that receives key codes for both key press and key release.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
	void onKeyDown(int keyCode);

	void onKeyUp(int keyCode);
}
