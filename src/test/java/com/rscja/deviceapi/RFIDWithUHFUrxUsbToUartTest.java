/*
 * Tests RFIDWithUHFUrxUsbToUart under Robolectric, with ShadowUsbLink carrying bulk transfers
 * between the API and an in-process UrxReader. setUp wires both directions: the host's writes go
 * to reader.receive, and the reader's replies go back through ShadowUsbLink.toHost. It then builds
 * a UsbDevice whose one interface has a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x01 of 64
 * bytes each, and registers it with permission. The tests cover init and detach, refused
 * permission, and the settings, inventory, lock and extra checks shared through UrxJobs.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ShadowUsbLink;
import standin.UrxReader;

/** RFIDWithUHFUrxUsbToUart over a USB bulk link to the URx reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class RFIDWithUHFUrxUsbToUartTest {
    static final String EPC = UHFProtocolParseUrxTest.EPC, TID = UHFProtocolParseUrxTest.TID;
    private final UrxReader reader = new UrxReader();
    private final RFIDWithUHFUrxUsbToUart uhf = RFIDWithUHFUrxUsbToUart.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    private UsbDevice device;

    @Before
    public void setUp() {
        reader.addTag(EPC, TID, "0011223344556677");
        // The reader is given its output sink before the link is reset, so replies already have a
        // path when the first request arrives.
        reader.setSink(ShadowUsbLink::toHost);
        ShadowUsbLink.reset(b -> reader.receive(b, b.length));
        UsbInterface itf = new UsbInterface(0, 0, "uart", 255, 0, 0);
        itf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "uart", 0, 0);
        cfg.setInterfaces(new Parcelable[]{itf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "reader", "urx", "1.0",
                new UsbConfiguration[]{cfg}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Registers the device with permission granted. initWithoutPermissionAsksForIt
        // re-registers it without permission.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        uhf.setConnectionStatusCallback((status, o) -> statuses.add(status));
    }

    @After
    public void tearDown() throws Exception {
        uhf.free();
        reader.close();
    }

    @Test
    public void opensFirstDeviceReportsStatusAndFrees() {
        assertTrue(uhf.init(context));
        assertEquals(0, uhf.getErrCode());
        // init(context) opens the first registered device and reports CONNECTING, then CONNECTED.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), statuses);
        assertEquals("V2.10.5", uhf.getVersion());
        assertTrue(uhf.free());
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
        assertNull(uhf.getVersion());

        assertTrue(uhf.init(device, context));
        // A detach broadcast for the open device closes the link: the status becomes DISCONNECTED
        // and getVersion returns null.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
        assertNull(uhf.getVersion());
    }

    @Test
    public void initWithoutPermissionAsksForIt() {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        assertFalse(uhf.init(device, context));
        // Without permission, init fails with error code 1 and the status stays DISCONNECTED.
        assertEquals(1, uhf.getErrCode());
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
    }

    @Test
    public void readerSettings() {
        assertTrue(uhf.init(device, context));
        // The values differ from the network test's call to the same UrxJobs check.
        UrxJobs.readerSettings(uhf, 22, 0x04, 902.25f, 0, 1, new char[]{0, 0, 0, 1, 4, 0, 15, 0, 0, 0, 0, 1, 0, 2}, 1, 1, 64);
    }

    @Test
    public void inventoriesAndTagMemory() throws Exception {
        assertTrue(uhf.init(device, context));
        assertTrue(uhf.setEPCAndTIDMode());
        // In EPC-and-TID mode the single inventory result carries the tag's TID.
        assertEquals(TID, uhf.inventorySingleTag().getTid());
        UrxJobs.inventory(uhf, EPC);

        // Unfiltered writes and erase mixed with a filtered block write: words 0 and 1, then word
        // 2, then erasing word 3 gives AAAABBBBCCCC0000.
        assertTrue(uhf.writeData("00000000", 3, 0, 2, "AAAABBBB"));
        assertTrue(uhf.blockWriteData("00000000", 1, 32, 96, EPC, 3, 2, 1, "CCCC"));
        assertTrue(uhf.eraseData("00000000", 3, 3, 1));
        assertEquals("AAAABBBBCCCC0000", uhf.readData("00000000", 3, 0, 4));
        UrxJobs.lock(uhf);
        // The filter stays set after the kill, so the final inventory finds no tag that answers
        // it.
        assertTrue(uhf.setFilter(1, 32, 16, "E200"));
        assertTrue(uhf.killTag("00000001"));
        assertNull(uhf.inventorySingleTag());
    }

    @Test
    public void urxExtras() {
        assertTrue(uhf.init(device, context));
        assertTrue(uhf.setUhfReaderIP(new UhfIpConfig("127.0.0.1", 8888)));
        assertEquals(8888, uhf.getUhfReaderIP().getPort());
        assertTrue(uhf.setDestIP(new UhfIpConfig("127.0.0.1", 9090)));
        assertEquals("127.0.0.1", uhf.getDestIP().getIp());
        // The extras also run in the network test, with different values.
        UrxJobs.urxExtras(uhf, reader, new byte[]{0, 1}, (byte) 2, 1000, new int[]{2, 100, 200, 1}, new byte[]{1, 1}, (byte) 0);
    }
}
