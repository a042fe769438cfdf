// Stand-in for the Honeywell-style soft decoder engine (com.quarevel.barcode.Decoder over the native
// HsmKil/HHPScanInterface/HSMDecoderAPI libraries): decodes the barcode put in front of it (present) when its
// symbology is enabled, reports the engine's error codes (5 timeout, 11 cancelled by the listener, or a fault
// set with failNextDecode), and keeps symbology settings and lights mode.
package com.quarevel.barcode;

import java.util.HashMap;
import java.util.Map;

public class Decoder {
    public static final int SYM_ALL = 100;
    private static final int DEFAULT_MIN = 1, DEFAULT_MAX = 80;
    private static byte[] barcode;
    private static int barcodeSymbology;
    private static int nextError;
    private static boolean allEnabled = true;
    private static final Map<Integer, Boolean> enabled = new HashMap<Integer, Boolean>();
    private static final Map<Integer, SymbologyConfig> configs = new HashMap<Integer, SymbologyConfig>();
    private static int connections;
    private DecoderListener listener;
    private byte[] data;
    private int codeId;
    private int lightsMode, windowMode, attemptLimit;
    private DecodeOptions options;

    /** Puts a barcode of the given symbology id in front of the engine; null takes it away. */
    public static synchronized void present(byte[] data, int symbology) {
        barcode = data;
        barcodeSymbology = symbology;
    }

    /** The engine reports this error code on its next decode. */
    public static synchronized void failNextDecode(int code) {
        nextError = code;
    }

    /** How many times the library was connected. */
    public static synchronized int connections() {
        return connections;
    }

    public void connectDecoderLibrary() throws DecoderException {
        synchronized (Decoder.class) {
            connections++;
        }
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        listener = null;
    }

    public void enableSymbology(int id) throws DecoderException {
        setEnabled(id, true);
    }

    public void disableSymbology(int id) throws DecoderException {
        setEnabled(id, false);
    }

    private static synchronized void setEnabled(int id, boolean on) {
        if (id == SYM_ALL) {
            allEnabled = on;
            enabled.clear();
        } else {
            enabled.put(id, on);
        }
        for (SymbologyConfig c : configs.values()) {
            if (id == SYM_ALL || c.symID == id) {
                c.Flags = on ? c.Flags | enableFlag(c.symID) : c.Flags & ~enableFlag(c.symID);
            }
        }
    }

    /** The flag bit that enables a symbology (the RSS and UPC-E1 settings carry it elsewhere). */
    private static int enableFlag(int id) {
        return id == 18 ? 0x2000000 : id == 21 ? 0x1000 : 1;
    }

    private static synchronized int flags(int id) {
        SymbologyConfig stored = configs.get(id);
        Boolean on = enabled.get(id);
        return stored != null ? stored.Flags : (on == null ? allEnabled : on) ? enableFlag(id) : 0;
    }

    private static synchronized byte[] take() throws DecoderException {
        if (nextError != 0) {
            int code = nextError;
            nextError = 0;
            throw new DecoderException(code);
        }
        return barcode != null && (flags(barcodeSymbology) & enableFlag(barcodeSymbology)) != 0 ? barcode.clone() : null;
    }

    public void setDecoderListeners(DecoderListener listener) throws DecoderException {
        this.listener = listener;
    }

    public void waitForDecode(int ms) throws DecoderException {
        data = null;
        for (int waited = 0; ; waited += 10) {
            byte[] read = take();
            if (read != null) {
                data = read;
                codeId = barcodeSymbology;
                return;
            }
            if (listener != null && !listener.onKeepGoingCallback()) {
                throw new DecoderException(11);
            }
            if (waited >= ms) {
                throw new DecoderException(5);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new DecoderException(11);
            }
        }
    }

    public byte[] getBarcodeByteData() throws DecoderException {
        return data;
    }

    public int getBarcodeLength() throws DecoderException {
        return data == null ? 0 : data.length;
    }

    public int getBarcodeCodeID() throws DecoderException {
        return codeId;
    }

    /**
     * The window mode, attempt limit and options set here and below are only stored in this stub
     * and never change how waitForDecode reads. The engine applies them to its decoding.
     */
    public void setDecodeWindowMode(int mode) throws DecoderException {
        windowMode = mode;
    }

    public void setDecodeAttemptLimit(int limit) throws DecoderException {
        attemptLimit = limit;
    }

    public void setDecodeOptions(DecodeOptions options) throws DecoderException {
        this.options = options;
    }

    public int getLightsMode() throws DecoderException {
        return lightsMode;
    }

    public void setLightsMode(int mode) throws DecoderException {
        lightsMode = mode;
    }

    public void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
        synchronized (Decoder.class) {
            SymbologyConfig stored = configs.get(config.symID);
            config.Flags = flags(config.symID);
            config.MinLength = stored != null ? stored.MinLength : DEFAULT_MIN;
            config.MaxLength = stored != null ? stored.MaxLength : DEFAULT_MAX;
        }
    }

    public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        SymbologyConfig stored = new SymbologyConfig(config.symID);
        getSymbologyConfig(stored);
        stored.Mask = config.Mask;
        stored.Flags = config.Flags;
        if ((config.Mask & 6) != 0) {
            stored.MinLength = config.MinLength;
            stored.MaxLength = config.MaxLength;
        }
        synchronized (Decoder.class) {
            configs.put(config.symID, stored);
        }
    }

    /**
     * In this stub every symbology id gets the same range, 1 to 80, here and in
     * getSymbologyMaxRange. The engine reports each symbology's own length limits.
     */
    public int getSymbologyMinRange(int id) throws DecoderException {
        return DEFAULT_MIN;
    }

    public int getSymbologyMaxRange(int id) throws DecoderException {
        return DEFAULT_MAX;
    }
}
