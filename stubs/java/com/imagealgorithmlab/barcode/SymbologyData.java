// Stand-in for the image-algorithm-lab decoder SDK: one decoded barcode.
package com.imagealgorithmlab.barcode;

public class SymbologyData {
    private final int code;
    private final String name;
    private final byte[] bytes;
    private final int decodeTime;

    public SymbologyData(int code, String name, byte[] bytes, int decodeTime) {
        this.code = code;
        this.name = name;
        this.bytes = bytes;
        this.decodeTime = decodeTime;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getByteCount() {
        return bytes.length;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return new String(bytes);
    }

    public int getDecodeTime() {
        return decodeTime;
    }
}
