package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.scanner.led.ScanLed;

/**
 * The scan LED: a short flash of the device LED on each good read.
 */
public class ScanerLedLight extends ScanLed {
    private static final ScanerLedLight instance = new ScanerLedLight();
    private static final long BLINK_MS = 50;

    private ScanerLedLight() {
    }

    public static ScanerLedLight getInstance() {
        return instance;
    }

    public void init() {
        off();
    }

    @Override
    public void init(Context context) {
        init();
    }

    @Override
    public void blink() {
        LedLight.getInstance().open();
        new Thread(() -> {
            try {
                Thread.sleep(BLINK_MS);
            } catch (InterruptedException e) {
                // turn it off at once
            }
            off();
        }).start();
    }

    public void off() {
        LedLight.getInstance().close();
    }

    @Override
    public void free() {
        off();
    }
}
