/*
 * Binds Java calls through JNA to the native library loaded as MyGATTLib: adapter open and close,
 * scanning, connecting, reading and writing GATT characteristics by UUID, and registering a
 * notification listener. Callers treat an int result of 0 as success, and the nested Callback
 * interfaces give the signatures that native code calls back into.
 */
package com.rscja.deviceapi.ble;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface BleLibrary extends Library {
    BleLibrary instantce = (BleLibrary) Native.loadLibrary("MyGATTLib", BleLibrary.class);

    int bt_gatt_adapter_open();

    int bt_gatt_adapter_close();

    int bt_gatt_scan_enable(Callback m_addrCallback);

    int bt_gatt_scan_disable();

    int bt_gatt_connect(byte[] addr,Callback ondisConnect);

    int bt_gatt_disconnect();

    int bt_gatt_read_by_uuid(byte[] uuid, byte[] value, int[] len);

    int bt_gatt_write_by_uuid(byte[] uuid, byte[] value, int len);

    int bt_register_read(byte[] uuid, Callback readDataCallback);

    void bt_unregister_read();

    interface scanDeviceCallback extends Callback {
        void deviceCallback(Pointer name, Pointer address, short rssi);
    }

    interface disconnectDeviceCallback extends Callback {
        void callback();
    }

    interface readDataCallback extends Callback {
        void dataCallback(Pointer data, short len);
    }
}
