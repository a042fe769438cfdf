package com.rscja.deviceapi.windows.usb;

import com.sun.jna.Callback;

/**
 * Pass to SetDisconnectCallback; callback receives the native event code.
 */
public interface WinUHFAndHFAPI$disconnectDeviceCallback extends Callback {
    void callback(int event);
}
