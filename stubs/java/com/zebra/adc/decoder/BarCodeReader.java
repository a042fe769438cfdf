// Stand-in for the camera-based scan engine SDK's reader (com.zebra.adc.decoder.BarCodeReader over the native
// IAL/SDL/barcodereader libraries): a set of camera readers (setReaders, each with its camera parameter string)
// that open once at a time; a decode delivers the barcode put in front of the engine (present) on the reader's
// thread, length 0 on timeout and -1 when stopped; parameters and properties read back; pictures and view-finder
// frames have the reader's preview size.
package com.zebra.adc.decoder;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarCodeReader {
    public static final int DECODE_TIMEOUT_MS = 5000, FRAME_MS = 30;
    private static final List<BarCodeReader> readers = new ArrayList<BarCodeReader>();
    private static final Map<Integer, String> properties = new HashMap<Integer, String>();
    private static byte[] barcode;
    private static int barcodeSymbology;
    private final String cameraParameters;
    private final Map<Integer, String> params = new HashMap<Integer, String>();
    private boolean open, allCodeTypes = true, noDisplayMode, previewing;
    private SurfaceHolder display;
    private DecodeCallback decodeCallback;
    private volatile boolean decoding, stopped;

    public static class ParamNum {
    }

    public static class ParamVal {
    }

    public static class PropertyNum {
    }

    public static class Parameters {
        private final Map<String, String> values = new HashMap<String, String>();

        public String get(String key) {
            return values.get(key);
        }
    }

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface PictureCallback {
        void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    public interface VideoCallback {
        void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    private BarCodeReader(String cameraParameters) {
        this.cameraParameters = cameraParameters;
    }

    /** Replaces the device's readers: one per camera parameter string ("key=value;key=value"). */
    public static synchronized void setReaders(String... cameraParameters) {
        for (BarCodeReader r : readers) {
            r.release();
        }
        readers.clear();
        for (String p : cameraParameters) {
            readers.add(new BarCodeReader(p));
        }
    }

    public static synchronized BarCodeReader reader(int id) {
        return readers.get(id);
    }

    /** Puts a barcode of the given symbology in front of the engine; null takes it away. */
    public static synchronized void present(byte[] data, int symbology) {
        barcode = data;
        barcodeSymbology = symbology;
    }

    public static synchronized void setProperty(int propertyNum, String value) {
        properties.put(propertyNum, value);
    }

    public static synchronized int getNumberOfReaders() {
        return readers.size();
    }

    public static synchronized BarCodeReader open(int id, Context context) {
        if (id < 0 || id >= readers.size()) {
            throw new RuntimeException("no reader " + id);
        }
        BarCodeReader r = readers.get(id);
        if (r.open) {
            throw new RuntimeException("reader " + id + " is busy");
        }
        r.open = true;
        return r;
    }

    public static BarCodeReader open(Context context) {
        return open(0, context);
    }

    public static BarCodeReader open() {
        return open(0, null);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isDecoding() {
        return decoding;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isNoDisplayMode() {
        return noDisplayMode;
    }

    public Parameters getParametersFromString(String s) {
        Parameters p = new Parameters();
        for (String pair : s.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return p;
    }

    public Parameters getParameters() {
        if (!open) {
            throw new RuntimeException("reader released");
        }
        return getParametersFromString(cameraParameters);
    }

    public void release() {
        stopDecode();
        previewing = false;
        open = false;
    }

    public int setParameter(int num, int value) {
        params.put(num, Integer.toString(value));
        return 0;
    }

    public int setParameter(int num, String value) {
        params.put(num, value);
        return 0;
    }

    public int getNumParameter(int num) {
        try {
            return Integer.parseInt(params.get(num));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getStrParameter(int num) {
        String v = params.get(num);
        return v == null ? "" : v;
    }

    public void setDefaultParameters() {
        params.clear();
    }

    public int getNumProperty(int num) {
        try {
            return Integer.parseInt(getStrProperty(num));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getStrProperty(int num) {
        synchronized (BarCodeReader.class) {
            String v = properties.get(num);
            return v == null ? "" : v;
        }
    }

    public void enableAllCodeTypes() {
        allCodeTypes = true;
    }

    /**
     * With code types disabled, the decode loop never reports a barcode in this stub, because
     * setParameter stores values without enabling single symbologies as the real engine does.
     */
    public void disableAllCodeTypes() {
        allCodeTypes = false;
    }

    public void setNoDisplayMode() {
        noDisplayMode = true;
        display = null;
    }

    public void setDecodeCallback(DecodeCallback cb) {
        decodeCallback = cb;
    }

    public synchronized void startDecode() {
        if (decoding) {
            return;
        }
        decoding = true;
        stopped = false;
        new Thread(() -> {
            byte[] read = null;
            int symbology = 0;
            for (int waited = 0; !stopped && read == null && waited < DECODE_TIMEOUT_MS; waited += FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    stopped = true;
                }
                synchronized (BarCodeReader.class) {
                    if (!stopped && barcode != null && allCodeTypes) {
                        read = barcode.clone();
                        symbology = barcodeSymbology;
                    }
                }
            }
            decoding = false;
            DecodeCallback cb = decodeCallback;
            if (cb != null) {
                if (read != null) {
                    cb.onDecodeComplete(symbology, read.length, read, this);
                } else {
                    cb.onDecodeComplete(0, stopped ? -1 : 0, new byte[0], this);
                }
            }
        }).start();
    }

    public void stopDecode() {
        stopped = true;
    }

    private int[] previewSize() {
        String[] wh = getParameters().get("preview-size").split("x");
        return new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    public void takePicture(PictureCallback cb) {
        int[] size = previewSize();
        // The picture is a blank buffer of width times height bytes in this stub, unlike the real
        // reader, which delivers the captured camera image.
        cb.onPictureTaken(0, size[0], size[1], new byte[size[0] * size[1]], this);
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        // The holder is only stored; nothing is drawn on it, while the real reader shows its
        // camera preview there.
        display = holder;
        noDisplayMode = holder == null;
    }

    public void startViewFinder(VideoCallback cb) {
        int[] size = previewSize();
        previewing = true;
        new Thread(() -> {
            while (previewing) {
                // Each view-finder frame is a blank buffer sent every FRAME_MS while previewing,
                // not a camera frame as the real reader sends.
                cb.onVideoFrame(0, size[0], size[1], new byte[size[0] * size[1]], this);
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    public void startPreview() {
        // Only the flag is set; no camera preview runs in this stub.
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }
}
