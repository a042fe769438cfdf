/*
 * Callback that receives the key code of each key press.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyDownCallback {
	void onKeyDown(int keyCode);
}
