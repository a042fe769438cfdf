package com.rscja.scanner.led;

import com.rscja.deviceapi.ScanerLedLight;

/**
 * Hands out the device's scan LED.
 */
public class ScanLedManage {
    private static final ScanLedManage instance = new ScanLedManage();

    public static ScanLedManage getInstance() {
        return instance;
    }

    public ScanLed getScanLed() {
        return ScanerLedLight.getInstance();
    }
}
