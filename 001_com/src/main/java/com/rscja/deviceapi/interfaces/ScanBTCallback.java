/*
 * Callback for each found Bluetooth device, with its RSSI and raw scan record.
 */
package com.rscja.deviceapi.interfaces;

import android.bluetooth.BluetoothDevice;

public interface ScanBTCallback {
	void getDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
}
