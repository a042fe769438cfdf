package com.rscja.deviceapi.interfaces;

/**
 * USB reader: key, battery, beep and barcode.
 */
public interface IR6 {

    void setKeyEventCallback(KeyDownCallback callback);

    int getBattery();

    boolean setBeep(boolean enable);

    String scanBarcode();

    byte[] scanBarcodeToBytes();
}
