/*
 * Connection states that ConnectionStatusCallback reports alongside the device.
 */
package com.rscja.deviceapi.interfaces;

public enum ConnectionStatus {
	CONNECTED, CONNECTING, DISCONNECTED
}
