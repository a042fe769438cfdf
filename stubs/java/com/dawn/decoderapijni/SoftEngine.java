// Stand-in for the DL soft decoder engine: keeps its settings (ScanSet/ScanGet) and, when a scan
// runs, reports the barcode put in front of it (present) as the engine's 128-byte AIM id block
// followed by the data.
package com.dawn.decoderapijni;

import java.util.HashMap;
import java.util.Map;

public class SoftEngine {
    private static final SoftEngine instance = new SoftEngine();
    final Map<String, String> settings = new HashMap<String, String>();
    ScanningCallback callback;
    boolean enabled = true;
    int scanTimeout = 5000;
    private int focusDecode;
    private String aimId;
    private byte[] barcode;

    public interface ScanningCallback {
        int onScanningCallback(int event, int nPrintSize, byte[] data, int size);
    }

    public static SoftEngine getInstance() {
        return instance;
    }

    /** Puts a barcode in front of the engine: its AIM id (e.g. "]Q1") and data; null takes it away. */
    public synchronized void present(String aimId, byte[] barcode) {
        this.aimId = aimId;
        this.barcode = barcode;
    }

    synchronized byte[] frame() {
        if (barcode == null || !"1".equals(settings.getOrDefault(aimId.substring(0, 2) + ".Enable", "1")))
            return null;
        byte[] frame = new byte[128 + barcode.length];
        byte[] id = aimId.getBytes();
        System.arraycopy(id, 0, frame, 0, id.length);
        System.arraycopy(barcode, 0, frame, 128, barcode.length);
        return frame;
    }

    public void setScanningCallback(ScanningCallback callback) {
        this.callback = callback;
    }

    public synchronized boolean Open() {
        enabled = true;
        return true;
    }

    public synchronized boolean Close() {
        enabled = false;
        return true;
    }

    public String getDecodeVersion() {
        return "DL SoftEngine 1.0";
    }

    public void setScanTimeout(int ms) {
        scanTimeout = ms;
    }

    public void setFocusDecodeEnable(int enable) {
        focusDecode = enable;
    }

    public void setFocusDecodeCalibration() {
        settings.put("Focus.Calibrated", String.valueOf(focusDecode));
    }

    public synchronized int ScanSet(String id, String param1, String param2) {
        if (id == null || param1 == null || param2 == null)
            return -1;
        settings.put(id + "." + param1, param2);
        return 0;
    }

    public synchronized String ScanGet(String id, String param1) {
        return settings.get(id + "." + param1);
    }
}
