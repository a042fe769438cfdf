package com.rscja.deviceapi.ble;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface BleLibrary$scanDeviceCallback extends Callback {
    /**
     * Reports one scanned device, with raw name and address bytes and its RSSI.
     */
    void deviceCallback(Pointer name, Pointer address, short rssi);
}
