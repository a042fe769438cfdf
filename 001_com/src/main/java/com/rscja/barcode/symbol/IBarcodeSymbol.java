package com.rscja.barcode.symbol;

/**
 * Maps an engine's symbology id to the common symbology id (-1 when it has none).
 */
public interface IBarcodeSymbol {
    int getNewSymbolId(int symbolId);
}
