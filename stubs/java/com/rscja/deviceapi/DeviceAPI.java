// Stand-in for the handheld's JNI driver (libDeviceAPI): the device's state is kept in fields,
// so a setting reads back what was set. Only the methods that the built classes call are here.
package com.rscja.deviceapi;

public class DeviceAPI {
    private static final DeviceAPI INSTANCE = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return INSTANCE;
    }

    // ---- UHF module over UART (issue 3) ----


    // ---- URx and fixed-reader extras (issues 3, 4) ----


    // ---- BLE UHF reader frames (issue 5) ----


    // ---- USB reader (issue 8) ----


    // ---- fingerprint (issue 10) ----


    // ---- printer, infrared, LED, module, cards (issue 11) ----


    // ---- barcode and scanner (issues 12, 13) ----


}
