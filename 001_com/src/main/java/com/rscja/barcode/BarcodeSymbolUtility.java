/*
 * Singleton lookup from a common symbology id to its name. It is built once, when the class loads,
 * from a flat table of id and name pairs.
 */
package com.rscja.barcode;

import android.util.SparseArray;

/**
 * Names of the common symbology ids (the ids {@link com.rscja.barcode.symbol.ZebraBarcodeSymbol}
 * and {@link com.rscja.barcode.symbol.DlBarcodeSymbol} map engine ids to).
 */
public class BarcodeSymbolUtility {
    private static final BarcodeSymbolUtility instance = new BarcodeSymbolUtility();
    private final SparseArray<String> names = new SparseArray<String>();

    private BarcodeSymbolUtility() {
        // Ids and names alternate, so the table must keep an even length. Ids that are absent
        // here, such as 8 or 14, have no name.
        String[] table = {"0", "AZTEC", "1", "CODABAR", "2", "CODE11", "3", "CODE128", "4", "CODE39",
                "5", "CODE93", "6", "EAN8", "7", "EAN13", "9", "MAXICODE", "10", "MICROPDF", "11", "PDF417",
                "12", "UPCA", "13", "UPCE", "17", "IATA25", "20", "PLANET", "23", "MSI", "24", "GS1_DATAMATRIX",
                "25", "QRCODE", "27", "MATRIX25", "28", "CODE32", "30", "HANXIN", "32", "USPS4CB", "36", "CODE49",
                "39", "GS1_DATABAR_LIMITED", "40", "GS1_DATABAR_EXPANDED", "43", "DATAMATRIX", "44", "DISCRETE25",
                "45", "INTERLEAVED25", "46", "GS1_128", "47", "UPCE1", "48", "CODE16K", "49", "UPCD",
                "50", "TRIOPTIC39"};
        // Steps by two through the table. For example, i = 0 maps 0 to AZTEC and i = 2 maps 1 to
        // CODABAR. Every id string must parse as an int, because this runs when the class loads.
        for (int i = 0; i < table.length; i += 2)
            names.put(Integer.parseInt(table[i]), table[i + 1]);
    }

    public static BarcodeSymbolUtility getInstance() {
        return instance;
    }

    /** The symbology's name, or null for an id without one. */
    public String getBarcodeName(int symbolId) {
        // SparseArray.get returns null for an absent key, so an id such as 8 gives null.
        return names.get(symbolId);
    }
}
