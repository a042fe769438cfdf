/*
 * Wraps one BLEService and converts the older RFIDWithUHFBluetooth callback and status types to
 * the newer ones. Scan callbacks become method references, and status callbacks become lambdas
 * that map ConnectionStatus to StatusEnum by constant name. Key callbacks become a
 * KeyEventCallback. All other calls pass straight through, so every piece of connection state
 * lives in the BLEService.
 */
package com.rscja.deviceapi.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.rscja.deviceapi.RFIDWithUHFBluetooth;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.util.HashMap;

/**
 * The BLE link of RFIDWithUHFBluetooth: a BLEService under the older names and callback types.
 */
public class BTService {
    /**
     * Each BTService owns its own BLEService, and no state is shared between instances.
     */
    private final BLEService ble = new BLEService();

    /**
     * An empty subinterface, so callers can pass the older type wherever BLEService expects its
     * own.
     */
    public interface IDataCallBack extends BLEService.IDataCallBack {
    }

    public boolean initialize(Context context) {
        return ble.initialize(context);
    }

    public void startBTScan(RFIDWithUHFBluetooth.ScanBTCallback callback) {
        // A null callback is passed on as null rather than wrapped.
        ble.startBTScan(callback == null ? null : callback::getDevices);
    }

    public void stoptBTScan() {
        ble.stoptBTScan();
    }

    private static ConnectionStatusCallback<BluetoothDevice> status(final RFIDWithUHFBluetooth.BTStatusCallback callback) {
        if (callback == null)
            return null;
        // valueOf(s.name()) needs StatusEnum to hold a constant for each ConnectionStatus name; a
        // missing name throws IllegalArgumentException.
        return (s, device) -> callback.getStatus(RFIDWithUHFBluetooth.StatusEnum.valueOf(s.name()), device);
    }

    public void setStatusCallback(RFIDWithUHFBluetooth.BTStatusCallback callback) {
        // Passing null clears the status callback in BLEService.
        ble.setStatusCallback(status(callback));
    }

    public boolean connect(String address, RFIDWithUHFBluetooth.BTStatusCallback callback) {
        return ble.connect(address, status(callback));
    }

    /**
     * The older callback has one event per press, so it hears the key going down and not coming up.
     */
    public void setKeyEventCallback(final RFIDWithUHFBluetooth.KeyEventCallback callback) {
        ble.setKeyEventCallback(callback == null ? null : new KeyEventCallback() {
            public void onKeyDown(int keyCode) {
                callback.getKeyEvent(keyCode);
            }

            public void onKeyUp(int keyCode) {
            }
        });
    }

    public void setDataCallBack(IDataCallBack callBack) {
        ble.setDataCallBack(callBack);
    }

    public RFIDWithUHFBluetooth.StatusEnum getBTConnectStatus() {
        ConnectionStatus s = ble.getBTConnectStatus();
        // Uses the same name mapping as status(); a null status from BLEService makes s.name()
        // throw NullPointerException.
        return RFIDWithUHFBluetooth.StatusEnum.valueOf(s.name());
    }

    public boolean setBtName(String name) {
        return ble.setBtName(name);
    }

    public HashMap<String, String> getVersion() {
        return ble.getVersion();
    }

    public boolean writeRXCharacteristic(byte[] data, String[] errMsg) {
        return ble.writeRXCharacteristic(data, errMsg);
    }

    public void disconnect() {
        ble.disconnect();
    }
}
