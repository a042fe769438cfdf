/*
 * Declares the operations of a Bluetooth reader. init and free bracket its use. In between,
 * callers scan for devices, connect by address, disconnect, and issue per-connection commands such
 * as battery, beep, barcode scan, raw send, rename and version reads. Connection and key events
 * reach callers through registered callbacks.
 */
package com.rscja.deviceapi.interfaces;

import android.content.Context;

import java.util.HashMap;

/**
 * 蓝牙读卡器接口
 *
 */
public interface  IBluetoothReader {


    boolean init(Context context);

    boolean free();

    void startScanBTDevices(ScanBTCallback callback);

    void stopScanBTDevices();

    void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback);

    /**
     * Its status callback replaces the one registered with setConnectionStatusCallback.
     */
    void connect(String address, ConnectionStatusCallback<Object> callback);

    void connect(String address);

    void setKeyEventCallback(KeyEventCallback callback);

    void disconnect();

    ConnectionStatus getConnectStatus();

    int getBattery();

    boolean setBeep(boolean enable);

    String scanBarcode();

    byte[] scanBarcodeToBytes();

    boolean sendData(byte[] data);

    boolean setRemoteBluetoothName(String name);

    String getSTM32Version();

    HashMap<String, String> getBluetoothVersion();

    String getBleHardwareVersion();
}
