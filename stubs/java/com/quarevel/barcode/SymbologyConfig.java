// Stand-in for the decoder SDK's per-symbology settings (com.quarevel.barcode).
package com.quarevel.barcode;

public class SymbologyConfig {
    public int symID;
    public int Mask;
    public int Flags;
    public int MinLength;
    public int MaxLength;

    public SymbologyConfig(int symID) {
        this.symID = symID;
    }
}
