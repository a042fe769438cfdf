/*
 * Callback that receives a ConnectionState together with an untyped accompanying object.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.ConnectionState;

public interface ConnectionStateCallback {
	void getState(ConnectionState state, Object obj);
}
