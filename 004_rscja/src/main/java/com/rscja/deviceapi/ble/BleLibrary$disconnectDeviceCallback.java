package com.rscja.deviceapi.ble;

import com.sun.jna.Callback;

public interface BleLibrary$disconnectDeviceCallback extends Callback {
    /**
     * Called from the native side when the GATT link drops.
     */
    void callback();
}
