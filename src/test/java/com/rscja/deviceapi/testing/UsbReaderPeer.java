package com.rscja.deviceapi.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a reader on a USB bulk link: a device with one bulk IN/OUT interface whose OUT
 * transfers go to the {@link UhfReaderPeer}. The stock ShadowUsbDeviceConnection cannot deliver
 * IN data, so tests add {@link Link} to {@code @Config(shadows = ...)}: an IN transfer takes one
 * whole packet (at most maxPacket bytes, never part of one), waiting up to its timeout in real
 * time, and returns -1 when none came.
 */
public class UsbReaderPeer {
    static volatile UsbReaderPeer current;
    public final UhfReaderPeer reader;
    public final UsbDevice device;
    public final int maxPacket;
    private final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();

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
        current = new UsbReaderPeer(reader, device, maxPacket);
        return current;
    }

    /** Queues bytes for the host's IN transfers, in packets of at most maxPacket bytes. */
    public void send(byte[] data) {
        for (int i = 0; i < data.length; i += maxPacket)
            in.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + maxPacket)));
    }

    int transfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            send(reader.feed(Arrays.copyOfRange(buf, off, off + len)));
            return len;
        }
        try {
            byte[] p = in.poll(timeout, TimeUnit.MILLISECONDS);
            if (p == null) return -1;
            System.arraycopy(p, 0, buf, off, Math.min(len, p.length));
            return Math.min(len, p.length);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Direction-aware bulkTransfer for UsbDeviceConnection. */
    @Implements(UsbDeviceConnection.class)
    public static class Link extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            return current.transfer(ep, buf, 0, len, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            return current.transfer(ep, buf, off, len, timeout);
        }
    }
}
