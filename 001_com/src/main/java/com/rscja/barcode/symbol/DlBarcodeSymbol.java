/*
 * Singleton holding a fixed map from AIM prefixes to common symbology ids, built when the class
 * loads. getSymbolIdByAIM tries the three-character prefix of its input before the two-character
 * one.
 */
package com.rscja.barcode.symbol;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the AIM symbology identifier a DL engine reports (ISO/IEC 15424, "]" + code character +
 * modifier) to the common symbology id; -1 when unknown.
 */
public class DlBarcodeSymbol {
    private static final DlBarcodeSymbol instance = new DlBarcodeSymbol();
    private final Map<String, Integer> byAim = new HashMap<String, Integer>();

    private DlBarcodeSymbol() {
        // Keys and ids must alternate as String then Integer, or the casts in the loop below throw
        // at class load. Some keys share their first two characters, for example ]C and ]C1.
        Object[] table = {"]A", 4, "]C", 3, "]C1", 46, "]E0", 7, "]E4", 6, "]F", 1, "]G", 5, "]H", 2,
                "]I", 45, "]L", 11, "]M", 23, "]Q", 25, "]R", 17, "]S", 44, "]U", 9, "]d", 43, "]d2", 24, "]z", 0};
        for (int i = 0; i < table.length; i += 2)
            byAim.put((String) table[i], (Integer) table[i + 1]);
    }

    public static DlBarcodeSymbol getInstance() {
        return instance;
    }

    public int getSymbolIdByAIM(String aimId) {
        if (aimId == null || aimId.length() < 2)
            return -1;
        // The longer prefix wins. For "]C1" the three-character key gives 46. For "]C0" that
        // lookup misses, and "]C" gives 3. A two-character input skips straight to the short
        // lookup.
        Integer id = aimId.length() >= 3 ? byAim.get(aimId.substring(0, 3)) : null;
        if (id == null)
            id = byAim.get(aimId.substring(0, 2));
        return id == null ? -1 : id;
    }
}
