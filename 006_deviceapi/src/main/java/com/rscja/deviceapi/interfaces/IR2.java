package com.rscja.deviceapi.interfaces;

/**
 * 二维接口
 *
 */

public interface IR2 {


    /**
     * These four signatures match the battery, beep and barcode methods of IBluetoothReader.
     */
    int getBattery();
    boolean setBeep(boolean enable);
    String scanBarcode();
    byte[] scanBarcodeToBytes();

}
