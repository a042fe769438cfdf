/*
 * Routes USB bulk traffic through static state that every connection shares: OUT transfers pass a
 * copy of the written bytes to the device consumer, and IN transfers read bytes queued with
 * toHost.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Bulk transfers by endpoint direction: OUT data goes to {@link #device}, IN transfers take what
 * the device queued with {@link #toHost}, waiting up to the timeout.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {
    public static volatile Consumer<byte[]> device;
    private static final LinkedBlockingQueue<Byte> IN = new LinkedBlockingQueue<>();

    public static void toHost(byte[] data) {
        for (byte b : data)
            IN.add(b);
    }

    /**
     * Clearing the queue first keeps bytes left by an earlier run from reaching the next one.
     */
    public static void reset(Consumer<byte[]> dev) {
        IN.clear();
        device = dev;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // With no device set, OUT data is dropped yet still reported as fully sent.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            Consumer<byte[]> d = device;
            if (d != null)
                d.accept(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        try {
            // Only the first byte waits, and a timeout of 0 does not wait at all; the rest drain
            // at once, so with 6 bytes queued and length 4 the call returns 4 and leaves 2.
            Byte b = IN.poll(timeout, TimeUnit.MILLISECONDS);
            int n = 0;
            for (; b != null && n < length; b = n < length ? IN.poll() : null)
                buffer[offset + n++] = b;
            return n > 0 ? n : -1;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
