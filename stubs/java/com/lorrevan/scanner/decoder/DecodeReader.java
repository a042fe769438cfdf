// Stand-in for the iSE decoder SDK's reader (native library iSEdeocedApi): keeps its properties
// and, while scanning, reports the barcode put in front of it (present) through its callback.
package com.lorrevan.scanner.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DecodeReader {
    private static int symbology;
    private static byte[] barcode;
    private final Map<Integer, Integer> properties = new HashMap<Integer, Integer>();
    private DecodeCallback callback;
    private boolean connected;
    private Thread scan;

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data);
    }

    public DecodeReader(Context context) {
    }

    /** Puts a barcode in front of the reader; null takes it away. */
    public static synchronized void present(int symbologyId, byte[] data) {
        symbology = symbologyId;
        barcode = data;
    }

    private static synchronized byte[] seen() {
        return barcode;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public synchronized void connectDecoderLibrary() {
        connected = true;
    }

    public synchronized void disconnectDecoderLibrary() {
        stopScanning();
        connected = false;
    }

    public synchronized void startScanning() {
        if (!connected)
            throw new IllegalStateException("decoder library not connected");
        if (scan != null)
            return;
        scan = new Thread(() -> {
            byte[] data;
            try {
                while ((data = seen()) == null)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (DecodeReader.this) {
                scan = null;
            }
            callback.onDecodeComplete(symbology, data.length, data);
        });
        scan.start();
    }

    public synchronized void stopScanning() {
        if (scan != null)
            scan.interrupt();
        scan = null;
    }

    public synchronized int setProperty(int property, int value) {
        if (!connected)
            return -1;
        properties.put(property, value);
        return 0;
    }

    public synchronized int getProperty(int property, int defaultValue) {
        Integer value = properties.get(property);
        return value == null ? defaultValue : value;
    }
}
