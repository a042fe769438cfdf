/*
 * Generic status callback; UsbConnection calls it with DISCONNECTED and the UsbDevice.
 */
package com.rscja.deviceapi.interfaces;

public interface ConnectionStatusCallback<T> {
	void getStatus(ConnectionStatus status, T device);
}
