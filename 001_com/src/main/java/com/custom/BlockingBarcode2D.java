/*
 * Makes a scan on the soft barcode decoder blocking, so the caller gets the decoded text as the
 * return value. scanBarcode raises the scanning flag, clears the stored text, starts a scan and
 * waits on lock for up to 10 seconds. The result callback that open registers runs on a final
 * result: it stores the decoded text, clears the flag and wakes the waiter. open must succeed
 * first, or nothing clears the flag and each call waits out the full timeout.
 */
package com.custom;

import android.content.Context;
import android.util.Log;

import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.util.concurrent.atomic.AtomicBoolean;

public class BlockingBarcode2D extends Barcode2DWithSoft {
    private static String logTag = "Barcode2DSoftToClient";
    private static boolean debugEnabled = false;
    private static BlockingBarcode2D instance;
    /**
     * Set before each scan and cleared by the result callback or by close; waitForBarcode keeps
     * waiting only while it is true.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private ScanResultCallback resultCallback = new ScanResultCallback();
    private NoOpScanCallback emptyCallback = new NoOpScanCallback();
    private Object lock = new Object();
    private String barcodeData = "";

    public static synchronized BlockingBarcode2D getInstance() {
        if (instance == null) {
            synchronized (BlockingBarcode2D.class) {
                if (instance == null) {
                    instance = new BlockingBarcode2D();
                }
            }
        }

        return instance;
    }

    private class ScanResultCallback implements BarcodeScanCallback {
        @Override
        public void onScanComplete(int symbology, int length, byte[] data) {
            if (debugEnabled) {
                Log.i(logTag, "onScanComplete length=" + length);
            }
            // A length of -3 is only logged: the flag stays set and no notify happens, so the
            // waiter keeps waiting for a later result.
            if (length == -3) {
                Log.i(logTag, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
            } else {
                // A length of 0 or any other negative value still ends the wait, and the caller
                // then gets the empty text that scanBarcode stored.
                if (length >= 1) {
                    // Only the first length bytes are decoded, with the platform default charset.
                    setBarcodeData(new String(data, 0, length));
                }
                scanning.set(false);
                notifyScanResult();
            }

        }
    }

    private class NoOpScanCallback implements ScanCallback {
        @Override
        public void onScanComplete(int symbology, int length, byte[] bytes) {
        }
    }

    private void notifyScanResult() {
        synchronized (lock) {
            if (debugEnabled) {
                Log.i(logTag, "notifyScanResult");
            }

            lock.notifyAll();
        }
    }

    private void setBarcodeData(String barcodeData) {
        if(debugEnabled) {
            Log.i(logTag, "setBarcodeData barcode=" + barcodeData);
        }

        this.barcodeData = barcodeData;
    }

    private String getBarcodeData() {
        if (debugEnabled) {
            Log.i(logTag, "getBarcodeData barcode=" + this.barcodeData);
        }

        return this.barcodeData;
    }

    @Override
    public synchronized boolean open(Context context) {
        boolean opened = super.open(context);
        if(opened) {
            // Only resultCallback, in the second callback slot, unblocks waiters; the first slot
            // gets the no-op callback. Neither is registered if super.open failed.
            setScanCallback2(this.resultCallback);
            setScanCallback(this.emptyCallback);
        }

        return opened;
    }

    @Override
    public synchronized boolean close() {
        boolean closed = super.close();
        // close does not notify, so a waiting caller sees the cleared flag only when its timed
        // wait ends.
        this.scanning.set(false);
        return closed;
    }

    public String scanBarcode() {
        this.scanning.set(true);
        // Cleared before the scan starts, so a timeout or an empty result returns "" and never the
        // previous barcode.
        setBarcodeData("");
        super.scan();
        return waitForBarcode();
    }

    private String waitForBarcode() {
        synchronized (this.lock) {
            try {
                // remaining is recomputed from a fixed deadline after each wakeup, so repeated
                // wakeups cannot stretch the total wait; e.g. a wakeup after 4000 ms leaves 6000
                // ms.
                long deadline = System.currentTimeMillis() + 10000L;
                long remaining = 10000L;
                while (this.scanning.get() && remaining > 0) {
                    this.lock.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
                return getBarcodeData();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait returns "" whatever the callback may have stored.
                return "";
            }
        }
    }

    @Override
    public void stopScan() {
        super.stopScan();
    }

    public boolean isScanning() {
        return this.scanning.get();
    }
}
