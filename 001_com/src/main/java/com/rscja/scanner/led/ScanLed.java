package com.rscja.scanner.led;

import android.content.Context;

/**
 * The scan LED that blinks on each good read.
 */
public abstract class ScanLed {
    public abstract void init(Context context);

    public abstract void blink();

    public abstract void free();
}
