/*
 * Owns one USB reader link. open starts a daemon thread that reads the transport and feeds each
 * byte to take(). take() reassembles frames in a reused 2048-byte buffer and sorts the finished
 * ones into two bounded queues. Callers drain those queues through sendAndReceive and
 * readTagFromBuffer. A detach receiver closes the link and reports DISCONNECTED through the
 * callback. setContext must be called before open, because open returns -1 without a context.
 */
package com.rscja.deviceapi.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rscja.deviceapi.UHFProtocolParseFromJava;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A5 5A frames over a {@link UsbTransport}. A reader thread cuts the IN stream into frames by their
 * length field: continuous-inventory tag frames (0x83) go to the tag buffer while receiving, other
 * frames are the replies {@link #sendAndReceive} waits for.
 */
public class UsbConnection {
    /**
     * Milliseconds used as the write timeout, the total reply wait in sendAndReceive, and the join
     * wait in close.
     */
    private static final int TIMEOUT = 1000;
    private final UsbTransport transport;
    private ConnectionStatusCallback callback;
    private Context context;
    private UsbDevice device;
    /**
     * reading keeps the reader thread looping; receiving decides whether 0x83 frames are parsed or
     * dropped. Both are volatile because the reader thread reads them while other threads set
     * them.
     */
    private volatile boolean reading = false;
    private volatile boolean receiving = false;
    private Thread readThread;
    private BroadcastReceiver detachReceiver;
    /**
     * offer never blocks: once 256 replies or 10240 tags are waiting, further ones are dropped
     * silently.
     */
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>(256);
    private final LinkedBlockingQueue<UHFTAGInfo> tags = new LinkedBlockingQueue<>(10 * 1024);
    /**
     * The partial frame and its length are touched only by the reader thread, after open has reset
     * frameLen.
     */
    private final byte[] frame = new byte[2048];
    private int frameLen = 0;

    public UsbConnection(UsbTransport transport) {
        this.transport = transport;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback callback) {
        this.callback = callback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public List<UsbDevice> getDeviceList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager == null ? null : new ArrayList<>(manager.getDeviceList().values());
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * @return 0 open, 1 permission requested, -1 failure
     */
    public synchronized int open(UsbDevice usbDevice) {
        if (context == null || usbDevice == null) {
            return -1;
        }
        // Reopening the device that is already open returns 0 without restarting the reader
        // thread.
        if (transport.isOpen() && usbDevice.equals(device)) {
            return 0;
        }
        // Tears down any earlier thread, receiver and transport first, so one connection never
        // runs two reader threads.
        close();
        int result = transport.open(context, usbDevice);
        // A nonzero transport result is returned as is, leaving device, receiver and thread unset.
        if (result != 0) {
            return result;
        }
        device = usbDevice;
        detachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Detach broadcasts arrive for any USB device. Only the device opened here
                // triggers close and the DISCONNECTED report.
                if (usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                    close();
                    if (callback != null) {
                        callback.getStatus(ConnectionStatus.DISCONNECTED, usbDevice);
                    }
                }
            }
        };
        context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Clears any stale partial frame and leftover replies before the new thread starts
        // reading.
        frameLen = 0;
        replies.clear();
        reading = true;
        readThread = new Thread(this::readLoop, "UsbConnection");
        // A daemon thread, so a reader blocked in read does not keep the process alive.
        readThread.setDaemon(true);
        readThread.start();
        return 0;
    }

    public synchronized void close() {
        reading = false;
        receiving = false;
        if (readThread != null) {
            try {
                // Waits at most TIMEOUT ms for the loop to notice that reading is false. The
                // reference is dropped whether or not the thread has ended.
                readThread.join(TIMEOUT);
            } catch (InterruptedException ignored) {
            }
            readThread = null;
        }
        // Only a receiver registered by open is unregistered, so close on a connection that was
        // never opened skips this.
        if (detachReceiver != null) {
            context.unregisterReceiver(detachReceiver);
            detachReceiver = null;
        }
        transport.close();
    }

    /** Sends a frame and returns the reader's reply to it (command + 1), or null after a timeout. */
    public synchronized byte[] sendAndReceive(byte[] data) {
        // At least five bytes are needed, because byte 4 holds the command code that the reply is
        // matched against.
        if (data == null || data.length < 5) {
            return null;
        }
        // Drops old replies first, so a late answer to an earlier command is not taken for this
        // one.
        replies.clear();
        if (transport.write(data, TIMEOUT) <= 0) {
            return null;
        }
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            // Recomputes the remaining time on each pass. Replies to other commands are skipped,
            // and the total wait still never passes TIMEOUT.
            for (long left = TIMEOUT; left > 0; left = end - System.currentTimeMillis()) {
                byte[] reply = replies.poll(left, TimeUnit.MILLISECONDS);
                // A reply matches when its command byte equals the request's plus one, masked to a
                // byte: command 0x10 expects 0x11, and 0xFF expects 0x00.
                if (reply != null && (reply[4] & 0xFF) == ((data[4] + 1) & 0xFF)) {
                    return reply;
                }
            }
        } catch (InterruptedException ignored) {
        }
        // Reached on timeout and also after an interrupt, which ends the wait early.
        return null;
    }

    /** @param clear drop buffered replies and tags first */
    public int write(byte[] data, boolean clear) {
        if (clear) {
            replies.clear();
            tags.clear();
        }
        return transport.write(data, TIMEOUT);
    }

    /**
     * Writes without clearing either queue, the same as write(data, false).
     */
    public int send(byte[] data) {
        return transport.write(data, TIMEOUT);
    }

    public void startReceive() {
        // Receiving turns on only while the transport is open; otherwise tag frames keep being
        // dropped.
        receiving = transport.isOpen();
    }

    public void stopReceive() {
        receiving = false;
    }

    public boolean isWorking() {
        return receiving;
    }

    /**
     * Does not block: returns null when no tag is waiting.
     */
    public UHFTAGInfo readTagFromBuffer() {
        return tags.poll();
    }

    private void readLoop() {
        // The buffer is sized by the transport's read size, and one buffer is reused for every
        // read.
        byte[] buffer = new byte[transport.getReadSize()];
        while (reading) {
            // Only the first len bytes are fed to take. A count of zero or less skips the loop,
            // and the next pass reads again.
            int len = transport.read(buffer, 200);
            for (int i = 0; i < len; i++) {
                take(buffer[i]);
            }
        }
    }

    /** Frame: A5 5A, total length (2 bytes, big-endian), command, payload, XOR, 0D 0A. */
    private void take(byte b) {
        // Bytes are discarded until A5 5A is seen. An A5 arriving where 5A was expected starts a
        // new frame at length 1, so the run A5 A5 5A still syncs.
        if ((frameLen == 0 && b != (byte) 0xA5) || (frameLen == 1 && b != 0x5A)) {
            frameLen = b == (byte) 0xA5 ? 1 : 0;
            return;
        }
        frame[frameLen++] = b;
        // The length sits in bytes 2 and 3, so nothing is checked until four bytes are in.
        if (frameLen < 4) {
            return;
        }
        // Big-endian total that counts every byte from A5 to 0A, so 00 0C means a 12-byte frame.
        int total = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        // The smallest possible frame is 8 bytes: header 2, length 2, command 1, XOR 1 and 0D 0A
        // 2. Anything shorter, or longer than the buffer, is dropped, and syncing starts again on
        // the next byte.
        if (total < 8 || total > frame.length) {
            frameLen = 0;
        } else if (frameLen == total) {
            frameLen = 0;
            // Copied because frame is reused for the next frame as soon as frameLen is reset.
            byte[] f = Arrays.copyOf(frame, total);
            // Every frame whose command is not 0x83 goes to replies, whether or not receiving is
            // on.
            if ((f[4] & 0xFF) != 0x83) {
                replies.offer(f);
            } else if (receiving) {
                UHFTAGInfo tag = UHFProtocolParseFromJava.getInstance().parseContinuousInventoryTagData(f);
                if (tag != null) {
                    tags.offer(tag);
                }
            }
        }
    }
}
