/*
 * Host calls to connectGatt for the peer's address are intercepted; a fresh service table is built
 * on that BluetoothGatt, and the host's callback is wrapped so each event still reaches it first.
 * Writes to the UART RX characteristic go to the reader's feed, and whatever it returns is pushed
 * back through send as TX notifications. Writes to the 2A00 characteristic update name. attach
 * must run before the host connects, and send and drop work only after onGatt has set gatt, host
 * and tx.
 */
package com.rscja.deviceapi.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a BLE reader peripheral, hooked into Robolectric's ShadowBluetoothGatt. When the
 * host calls connectGatt for its MAC, the peer offers the Nordic UART service (RX, TX with its
 * 0x2902 descriptor), Device Information (2A26/2A27/2A28) and Generic Access (writable 2A00),
 * then reports the link up on the main looper (idle it). Each RX write goes to the
 * {@link UhfReaderPeer}; its replies come back as TX notifications of at most {@code chunk} bytes.
 */
public class GattReaderPeer {
    /**
     * Four-character ids expand into the Bluetooth base UUID, e.g. "2902" gives
     * 00002902-0000-1000-8000-00805f9b34fb; longer ids take a fixed tail, so "6e400001" gives
     * 6e400001-b5a3-f393-e0a9-e50e24dcca9e.
     */
    static UUID uuid(String s) {
        return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s + "-b5a3-f393-e0a9-e50e24dcca9e");
    }

    public final String mac;
    public final UhfReaderPeer reader;
    /**
     * Upper size of each notification in send; a smaller value splits replies into more
     * notifications.
     */
    public int chunk = 20;
    /**
     * Initial value of 2A00, overwritten whenever the host writes that characteristic.
     */
    public String name = "R2";
    /**
     * Copied into 2A26, 2A27 and 2A28 only when the services are built, so later changes do not
     * reach an existing connection.
     */
    public String firmware = "FW1.0", hardware = "HW2.0", software = "SW3.0";
    public BluetoothGatt gatt;
    /**
     * The callback the host passed to connectGatt, captured before the wrapper replaces it.
     */
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic tx;

    private GattReaderPeer(String mac, UhfReaderPeer reader) {
        this.mac = mac;
        this.reader = reader;
    }

    public static GattReaderPeer attach(String mac, UhfReaderPeer reader) {
        GattReaderPeer peer = new GattReaderPeer(mac, reader);
        // The interceptor sits on the shadow of the remote device for this MAC, so only
        // connections to that address reach onGatt.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(peer::onGatt);
        return peer;
    }

    /**
     * A null value leaves the characteristic without one, as for RX and TX.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String id, int props, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), props, 0);
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    /**
     * Runs on each connectGatt and replaces gatt, tx and host, so a reconnect gets fresh services.
     */
    private void onGatt(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService uart = new BluetoothGattService(uuid("6e400001"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(uart, "6e400002", BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        tx = characteristic(uart, "6e400003", BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, "2a26", BluetoothGattCharacteristic.PROPERTY_READ, firmware);
        characteristic(info, "2a27", BluetoothGattCharacteristic.PROPERTY_READ, hardware);
        characteristic(info, "2a28", BluetoothGattCharacteristic.PROPERTY_READ, software);
        BluetoothGattService access = new BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(access, "2a00", BluetoothGattCharacteristic.PROPERTY_WRITE, name);
        for (BluetoothGattService s : Arrays.asList(uart, info, access)) shadowOf(g).addDiscoverableService(s);
        // The host's callback must be read before setGattCallback below swaps in the wrapper;
        // otherwise the wrapper would forward to itself.
        host = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int state) { host.onConnectionStateChange(gt, status, state); }
            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) { host.onServicesDiscovered(gt, status); }
            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) { host.onDescriptorWrite(gt, d, status); }
            @Override
            public void onCharacteristicRead(BluetoothGatt gt, BluetoothGattCharacteristic c, byte[] v, int status) { host.onCharacteristicRead(gt, c, v, status); }
            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                // Forwarding first means the host sees its write confirmed before any reply
                // notification arrives.
                host.onCharacteristicWrite(gt, c, status);
                if (c.getUuid().equals(uuid("2a00"))) name = c.getStringValue(0);
                if (c.getUuid().equals(uuid("6e400002"))) send(reader.feed(c.getValue()));
            }
        });
        // Posted rather than called directly, so the connection is reported only when the test
        // idles the main looper, after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(mac));
    }

    /** Sends bytes to the host as TX notifications of at most {@code chunk} bytes. */
    public void send(byte[] data) {
        // E.g. 45 bytes with chunk 20 go out as 20, 20 and 5 bytes, and an empty array sends
        // nothing. The one tx object is reused, so the host must take each value inside
        // onCharacteristicChanged before the next chunk overwrites it.
        for (int i = 0; i < data.length; i += chunk) {
            tx.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + chunk)));
            host.onCharacteristicChanged(gatt, tx);
        }
    }

    /** The peripheral drops the link. */
    public void drop() {
        // Needs a prior connection, since gatt is set only in onGatt.
        shadowOf(gatt).notifyDisconnection(mac);
    }
}
