package com.rscja.deviceapi.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import standin.ShadowUsbLink;

/**
 * Stand-in for a reader on a USB bulk link: a device with one bulk IN/OUT interface whose OUT
 * transfers go to the {@link UhfReaderPeer} and whose replies come back on IN. Tests add the
 * direction-aware {@link ShadowUsbLink} to {@code @Config(shadows = ...)}.
 */
public class UsbReaderPeer {
    public final UhfReaderPeer reader;
    public final UsbDevice device;
    public final int maxPacket;

    private UsbReaderPeer(UhfReaderPeer reader, UsbDevice device, int maxPacket) {
        this.reader = reader;
        this.device = device;
        this.maxPacket = maxPacket;
    }

    /** Builds a device (one interface: bulk IN 0x81 and OUT 0x01), attaches it to the UsbManager and wires the link to it. */
    public static UsbReaderPeer plugIn(UhfReaderPeer reader, int vid, int pid, int maxPacket, boolean permission) {
        UsbInterface itf = new UsbInterface(0, 0, "uhf", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        itf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacket, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacket, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 50);
        config.setInterfaces(new UsbInterface[]{itf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + pid, vid, pid, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pkg) { return "0001"; }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        ShadowUsbLink.reset(data -> ShadowUsbLink.toHost(reader.feed(data)));
        return new UsbReaderPeer(reader, device, maxPacket);
    }

    /** Queues bytes for the host's IN transfers. */
    public void send(byte[] data) {
        ShadowUsbLink.toHost(data);
    }
}
