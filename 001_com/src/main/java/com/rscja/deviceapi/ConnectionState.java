/*
 * The three states a connection can be in, as passed to ConnectionStateCallback.getState.
 */
package com.rscja.deviceapi;

public enum ConnectionState {
	CONNECTED, CONNTCTING, DISCONNECTED
}
