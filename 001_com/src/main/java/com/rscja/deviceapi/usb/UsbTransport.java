package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Bulk transfers over the first interface of a USB device: its IN endpoint and its OUT endpoint.
 */
public class UsbTransport {
    static final String ACTION_USB_PERMISSION = "com.rscja.USB_PERMISSION";
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    public UsbTransport() {
    }

    /**
     * @return 0 open, 1 permission requested (open again once granted), -1 failure
     */
    synchronized int open(Context context, UsbDevice device) {
        if (connection != null) {
            return 0;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null || device == null || device.getInterfaceCount() == 0) {
            return -1;
        }
        if (!manager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            return 1;
        }
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) {
            return -1;
        }
        UsbInterface itf = device.getInterface(0);
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < itf.getEndpointCount(); i++) {
            UsbEndpoint end = itf.getEndpoint(i);
            if (end.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (end.getDirection() == UsbConstants.USB_DIR_IN) {
                in = end;
            } else {
                out = end;
            }
        }
        if (in == null || out == null || !conn.claimInterface(itf, true)) {
            conn.close();
            return -1;
        }
        connection = conn;
        usbInterface = itf;
        endpointIn = in;
        endpointOut = out;
        return 0;
    }

    synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    boolean isOpen() {
        return connection != null;
    }

    int write(byte[] data, int timeout) {
        UsbDeviceConnection conn = connection;
        if (conn == null || data == null || data.length == 0) {
            return -1;
        }
        return conn.bulkTransfer(endpointOut, data, data.length, timeout);
    }

    /** @return bytes read, 0 or less when nothing came within timeout ms or the link is closed */
    int read(byte[] buffer, int timeout) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return -1;
        }
        return conn.bulkTransfer(endpointIn, buffer, buffer.length, timeout);
    }

    int getReadSize() {
        UsbEndpoint in = endpointIn;
        return in == null ? 64 : Math.max(64, in.getMaxPacketSize());
    }
}
