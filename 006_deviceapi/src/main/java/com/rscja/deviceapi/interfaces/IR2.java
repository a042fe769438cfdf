/*
 * Declares a narrow reader contract: battery, beep and barcode scanning, reading buffered
 * EPC/TID/user tag results, and counting, listing or deleting tags through the flash methods.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

/**
 * 二维接口
 *
 */

public interface IR2 {


    int getBattery();
    boolean setBeep(boolean enable);
    String scanBarcode();
    byte[] scanBarcodeToBytes();

    List<UHFTAGInfo> readTagFromBufferList_EpcTidUser();
    int getAllTagTotalFromFlash();
    boolean deleteAllTagToFlash();
    List<UHFTAGInfo> getTagDataFromFlash();

}
