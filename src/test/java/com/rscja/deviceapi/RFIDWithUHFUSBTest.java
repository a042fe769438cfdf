/*
 * Tests RFIDWithUHFUSB under Robolectric with UsbReaderPeer.Link shadowing the USB transfers. A
 * UsbReaderPeer plugs an in-process UhfReaderPeer with two tags into the USB manager. open() plugs
 * in a device with 64-byte packets and permission already granted, then calls init with the
 * application context, which opens the first device. Each test drives the reader API and checks
 * either the return values or the peer's recorded state (mode, hop frequency, beep, banks, locks,
 * kill), and @After insists that free returns true.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.testing.UhfReaderPeer;
import com.rscja.deviceapi.testing.UsbReaderPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderPeer.Link.class)
public class RFIDWithUHFUSBTest {
    final UhfReaderPeer reader = new UhfReaderPeer();
    final RFIDWithUHFUSB uhf = RFIDWithUHFUSB.getInstance();
    /**
     * The t1 user bank is 16 bytes of data plus 48 zero bytes, 64 bytes or 32 words in all. That
     * is enough for a read reply that cannot fit in one packet.
     */
    final UhfReaderPeer.Tag t1 = reader.addTag("E2000011223344556677AABB", "E28011700000020A1B2C3D4E", "0102030405060708090A0B0C0D0E0F10" + "00".repeat(48));
    final UhfReaderPeer.Tag t2 = reader.addTag("300833B2DDD9014000000000", "E28011700000020A1B2C3D4F", "11112222333344445555666677778888");

    UsbReaderPeer open() {
        // The arguments are the peer, vendor id 0x1234, product id 0x5678, packet size 64 and
        // whether permission is granted.
        UsbReaderPeer usb = UsbReaderPeer.plugIn(reader, 0x1234, 0x5678, 64, true);
        assertTrue(uhf.init(RuntimeEnvironment.getApplication()));
        return usb;
    }

    @After
    public void free() {
        assertTrue(uhf.free());
    }

    @Test
    public void initOpensTheFirstDeviceAndFreeClosesIt() {
        UsbReaderPeer usb = open();
        assertEquals(0, uhf.getInitErrCode());
        assertEquals(List.of(usb.device), uhf.getUsbDeviceList(RuntimeEnvironment.getApplication()));
        assertEquals("V2.10.5", uhf.getVersion());
        uhf.free();
        // After free, getVersion returns an empty string instead of null.
        assertEquals("", uhf.getVersion());
    }

    @Test
    public void unplugOfAnotherDeviceLeavesTheReaderOpen() {
        // A second device with a different product id is plugged in. The detach broadcast for it
        // must not close the reader opened on usb.device.
        UsbReaderPeer other = UsbReaderPeer.plugIn(new UhfReaderPeer(), 0x1234, 0x9999, 64, true);
        UsbReaderPeer usb = UsbReaderPeer.plugIn(reader, 0x1234, 0x5678, 64, true);
        assertTrue(uhf.init(usb.device, RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("V2.10.5", uhf.getVersion());
    }

    @Test
    public void initOnAChosenDeviceAsksForPermissionFirst() {
        UsbReaderPeer usb = UsbReaderPeer.plugIn(reader, 0x1234, 0x5678, 64, false);
        // Without permission, init fails and records OPEN_REQUEST_PERMISSION. Once permission is
        // granted through the shadow manager, a second init succeeds.
        assertFalse(uhf.init(usb.device, RuntimeEnvironment.getApplication()));
        assertEquals(RFIDWithUHFUSB.OPEN_REQUEST_PERMISSION, uhf.getInitErrCode());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.usb.UsbManager.class)).addOrUpdateUsbDevice(usb.device, true);
        assertTrue(uhf.init(usb.device, RuntimeEnvironment.getApplication()));
        assertEquals(RFIDWithUHFUSB.OPEN_SUCCESS, uhf.getInitErrCode());
    }

    @Test
    public void settingsOverUsb() {
        open();
        assertTrue(uhf.setPower(20));
        assertEquals(20, uhf.getPower());
        assertTrue(uhf.setFrequencyMode((byte) 0x80));
        // The byte 0x80 reads back as 128, so the mode is handled as unsigned.
        assertEquals(128, uhf.getFrequencyMode());
        assertTrue(uhf.setFreHop(915.25f));
        // The hop frequency reaches the reader in kHz: 915.25 MHz becomes 915250.
        assertEquals(915250, reader.hopKHz);
        assertTrue(uhf.setProtocol(1));
        assertEquals(1, uhf.getProtocol());
        assertEquals(31, uhf.getTemperature());
        assertTrue(uhf.setGen2(1, 2, 1, 0, 4, 0, 15, 1, 2, 1, 2, 1, 0, 3));
        assertEquals(15, uhf.getGen2()[6]);
        assertTrue(uhf.setCW(1));
        assertEquals(1, uhf.getCW());
        assertTrue(uhf.setEPCAndTIDUserMode(0, 2));
        // Mode 0 with a user length of 2 sets the reader's mode to 2. setEPCMode returns it to 0.
        assertEquals(2, reader.mode);
        assertTrue(uhf.setEPCAndTIDMode());
        assertTrue(uhf.setEPCMode());
        assertEquals(0, reader.mode);
    }

    @Test
    public void singleAndContinuousInventory() {
        open();
        assertEquals(t1.epc(), uhf.inventorySingleTag().getEPC());
        assertTrue(uhf.startInventoryTag());
        assertEquals(t1.epc(), uhf.readTagFromBuffer().getEPC());
        assertEquals(t2.epc(), uhf.readTagFromBuffer().getEPC());
        assertTrue(uhf.stopInventory());
        // After stopInventory the buffer is empty.
        assertNull(uhf.readTagFromBuffer());
    }

    @Test
    public void memoryLockAndKillOverUsb() {
        open();
        assertTrue(uhf.writeData("00000000", IUHF.BankEnum_USER, 0, 2, "CAFEBABE"));
        assertEquals("CAFEBABE", uhf.readData("00000000", IUHF.BankEnum_USER, 0, 2));
        // Filtered on t2's EPC: writes user word 0 and erases word 1, so t2 reads ABCD0000.
        assertTrue(uhf.blockWriteData("00000000", IUHF.BankEnum_EPC, 32, 96, t2.epc(), IUHF.BankEnum_USER, 0, 1, "ABCD"));
        assertTrue(uhf.eraseData("00000000", IUHF.BankEnum_EPC, 32, 96, t2.epc(), IUHF.BankEnum_USER, 1, 1));
        assertEquals("ABCD0000", t2.read(3, 0, 2));
        // Both TIDs start with E2, so the filter does not exclude either tag.
        assertTrue(uhf.setFilter(IUHF.BankEnum_TID, 0, 8, "E2"));
        // Writes reserved memory directly: kill password 00000001, access password 01020304.
        System.arraycopy(UhfReaderPeer.hex("0000000101020304"), 0, t1.banks[0], 0, 8);
        assertTrue(uhf.lockMem("01020304", uhf.generateLockCode(new ArrayList<>(Arrays.asList(IUHF.LockBank_EPC)), IUHF.LockMode_PLOCK)));
        // After a permanent lock, a later open on the EPC bank is refused.
        assertFalse(uhf.lockMem("01020304", uhf.generateLockCode(new ArrayList<>(Arrays.asList(IUHF.LockBank_EPC)), IUHF.LockMode_OPEN)));
        assertTrue(t1.locked(1));
        assertTrue(uhf.uhfGBTagLock("01020304", IUHF.LockBank_EPC, 1, 2));
        // The two GB lock arguments 1 and 2 are recorded as 0x102 under the EPC bank.
        assertEquals(Map.of(IUHF.LockBank_EPC, 0x102), t1.gbLock);
        // An empty bank list is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> uhf.generateLockCode(new ArrayList<>(), IUHF.LockMode_LOCK));
        assertTrue(uhf.killTag("00000001"));
        assertTrue(t1.killed);
    }

    @Test
    public void batteryBeepAndBarcodeOverUsb() {
        open();
        assertEquals(87, uhf.getBattery());
        assertTrue(uhf.setBeep(true));
        assertTrue(reader.beep);
        assertEquals("ABC", uhf.scanBarcode());
    }

    @Test
    public void keysOneAndTwoReachTheCallback() {
        UsbReaderPeer usb = open();
        List<Integer> keys = new ArrayList<>();
        uhf.setKeyEventCallback(keys::add);
        for (int k = 1; k <= 3; k++) {
            usb.send(UhfReaderPeer.keyFrame(k)); // one key frame per IN transfer
            // Each key frame is given up to 400 ms of main-looper idling to reach the callback.
            // Key 3 never arrives, so the list stays 1, 2.
            for (long end = System.currentTimeMillis() + 400; keys.size() < k && System.currentTimeMillis() < end; )
                shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(1, 2), keys);
    }

    @Test
    public void aFrameMustFitOnePacketButRepliesMaySpanSeveral() {
        open();
        int frames = reader.received.size();
        // 24 words of data cannot fit in a 64-byte packet with its frame. The write fails without
        // sending anything, so the peer's received count does not change.
        assertFalse(uhf.writeData("00000000", IUHF.BankEnum_USER, 0, 24, "AB".repeat(48)));
        assertEquals(frames, reader.received.size());
        // A 32-word read succeeds even though its reply is longer than one packet.
        assertEquals("0102030405060708090A0B0C0D0E0F10" + "00".repeat(48), uhf.readData("00000000", IUHF.BankEnum_USER, 0, 32));
    }
}
