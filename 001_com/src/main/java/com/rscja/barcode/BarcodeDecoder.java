/*
 * Abstract base for a decoder engine. Subclasses implement open, close, scanning, the timeout and
 * callback registration, and call setOpen so that isOpen reports their state. Overriding
 * setParameter and getDecoderSVersionInfo is optional: the base versions return false and null.
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

/**
 * A 2D barcode decoder engine: open it, set a callback, then each startScan delivers one
 * {@link BarcodeEntity}.
 */
public abstract class BarcodeDecoder {
    /**
     * Starts false and changes only through setOpen.
     */
    private boolean open = false;

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    public abstract boolean open(Context context);

    public abstract void close();

    public abstract boolean startScan();

    public abstract void stopScan();

    public abstract void setDecodeCallback(DecodeCallback decodeCallback);

    public abstract void setTimeOut(int timeOut);

    public boolean setParameter(int paramNum, int paramVal) {
        return false;
    }

    public String getDecoderSVersionInfo() {
        return null;
    }

    public boolean isOpen() {
        return open;
    }

    protected void setOpen(boolean open) {
        this.open = open;
    }
}
