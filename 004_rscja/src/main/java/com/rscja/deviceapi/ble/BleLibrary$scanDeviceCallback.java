package com.rscja.deviceapi.ble;

import com.sun.jna.Callback;

public interface BleLibrary$scanDeviceCallback extends Callback {
    /**
     * Reports one scanned device, with raw name and address bytes and its RSSI.
     */
    void deviceCallback(byte[] name, byte[] address, short rssi);
}
