package com.rscja.deviceapi.ble;

import com.sun.jna.Callback;

public interface BleLibrary$readDataCallback extends Callback {
    /**
     * Only the first len bytes of data are payload.
     */
    void dataCallback(byte[] data, short len);
}
