package com.rscja.deviceapi.ble;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface BleLibrary$readDataCallback extends Callback {
    /**
     * Only the first len bytes of data are payload.
     */
    void dataCallback(Pointer data, short len);
}
