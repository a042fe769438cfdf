package com.rscja.deviceapi.interfaces;

import android.content.Context;

import com.rscja.deviceapi.RFIDWithUHFBluetooth;

/**
 * 蓝牙读卡器接口
 *
 */
public interface  IBluetoothReader {


    void init(Context context);

    void free();

    void startScanBTDevices(RFIDWithUHFBluetooth.ScanBTCallback callback);

    void stopScanBTDevices();

    void setStatusCallback(RFIDWithUHFBluetooth.BTStatusCallback callback);

    /**
     * Takes its own status callback in addition to the one registered with setStatusCallback.
     */
    void connect(String address, RFIDWithUHFBluetooth.BTStatusCallback callback);

    void setKeyEventCallback(RFIDWithUHFBluetooth.KeyEventCallback callback);

    void disconnect();

    RFIDWithUHFBluetooth.StatusEnum getConnectStatus();

    int getBattery();

    boolean setBeep(boolean enable);

    String scanBarcode();

    byte[] scanBarcodeToBytes();

    boolean sendData(byte[] data);
}
