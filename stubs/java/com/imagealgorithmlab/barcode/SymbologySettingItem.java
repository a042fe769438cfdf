// Stand-in for the image-algorithm-lab decoder SDK: a symbology and whether it is on.
package com.imagealgorithmlab.barcode;

public class SymbologySettingItem {
    private final String name;
    private final String value;

    public SymbologySettingItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
