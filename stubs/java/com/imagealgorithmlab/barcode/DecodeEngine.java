// Stand-in for the image-algorithm-lab decoder SDK's engine: the symbology switches and the licence
// registration. The registration server can't be had, so every licence is refused and the engine
// stays unregistered.
package com.imagealgorithmlab.barcode;

import java.util.LinkedHashMap;
import java.util.Map;

public class DecodeEngine {
    private static final Map<String, Boolean> enabled = new LinkedHashMap<String, Boolean>();

    static {
        for (String name : new String[]{"AZTEC", "CODABAR", "CODE128", "CODE39", "DATAMATRIX", "EAN13", "PDF417", "QRCODE"})
            enabled.put(name, Boolean.TRUE);
    }

    public interface RegisterCallback {
        void registerStatus(boolean register);
    }

    public static synchronized boolean setSymbologyOn(String name) {
        return set(name, true);
    }

    public static synchronized boolean setSymbologyOff(String name) {
        return set(name, false);
    }

    private static boolean set(String name, boolean on) {
        if (!enabled.containsKey(name))
            return false;
        enabled.put(name, on);
        return true;
    }

    public static synchronized SymbologySettingItem[] getSymbologyList() {
        SymbologySettingItem[] list = new SymbologySettingItem[enabled.size()];
        int i = 0;
        for (Map.Entry<String, Boolean> e : enabled.entrySet())
            list[i++] = new SymbologySettingItem(e.getKey(), e.getValue() ? "1" : "0");
        return list;
    }
}
