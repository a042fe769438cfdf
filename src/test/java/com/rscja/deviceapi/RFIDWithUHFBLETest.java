/*
 * Robolectric tests of the UHF reader over BLE. Before each test, two tags are placed in a
 * UhfReaderPeer, a GattReaderPeer is attached under a new MAC, and the RFIDWithUHFBLE singleton is
 * initialised and connected. After each test it is freed. Assertions read both what the API
 * returns and the state the call left in the reader and tag peers, such as the hop frequency, the
 * filter bytes, the lock maps and the firmware size.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.testing.GattReaderPeer;
import com.rscja.deviceapi.testing.UhfReaderPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFBLETest {
    /**
     * Incremented per test so each one attaches its peer under a new MAC, 00:11:22:33:55:01, then
     * :02, and so on.
     */
    static int macSeq;
    final UhfReaderPeer reader = new UhfReaderPeer();
    /**
     * getInstance_2 and getInstance must return the same object.
     */
    final RFIDWithUHFBLE uhf = RFIDWithUHFBLE.getInstance_2();
    UhfReaderPeer.Tag t1, t2;

    @Before
    public void connect() {
        // The arguments are EPC, TID and USER in hex. t1 is listed first and is the one a single
        // inventory finds.
        t1 = reader.addTag("E2000011223344556677AABB", "E28011700000020A1B2C3D4E", "0102030405060708090A0B0C0D0E0F10");
        t2 = reader.addTag("300833B2DDD9014000000000", "E28011700000020A1B2C3D4F", "11112222333344445555666677778888");
        GattReaderPeer peer = GattReaderPeer.attach(String.format("00:11:22:33:55:%02X", ++macSeq), reader);
        assertSame(uhf, RFIDWithUHFBLE.getInstance());
        assertTrue(uhf.init(RuntimeEnvironment.getApplication()));
        uhf.connect(peer.mac);
        // Idling lets the connection callbacks finish before any test issues commands.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void free() {
        uhf.free();
    }

    @Test
    public void versionPowerRegionHopAndProtocol() {
        assertEquals("V2.10.5", uhf.getVersion());
        assertTrue(uhf.setPower(26));
        assertEquals(26, uhf.getPower());
        assertTrue(uhf.setFrequencyMode((byte) 0x80));
        assertEquals(128, uhf.getFrequencyMode());
        assertTrue(uhf.setFreHop(920.125f));
        // 920.125 MHz reaches the reader as 920125 kHz.
        assertEquals(920125, reader.hopKHz);
        assertTrue(uhf.setProtocol(2));
        assertEquals(2, uhf.getProtocol());
    }

    @Test
    public void singleInventory() {
        UHFTAGInfo tag = uhf.inventorySingleTag();
        assertEquals("E2000011223344556677AABB", tag.getEPC());
        // PC 3000 declares an EPC of 0x30 >> 3 = 6 words, which is the 24 hex digits of t1's EPC.
        assertEquals("3000", tag.getPc());
        assertEquals("-65.50", tag.getRssi());
        // The single inventory leaves only t1 in the buffer list.
        assertEquals(List.of(t1.epc()), uhf.readTagFromBufferList().stream().map(UHFTAGInfo::getEPC).toList());
    }

    @Test
    public void continuousInventoryHandsOutEachTagOfABatchOnce() {
        assertTrue(uhf.startInventoryTag());
        // Continuous inventory hands out tags one at a time in the reader's order.
        assertEquals(t1.epc(), uhf.readTagFromBuffer().getEPC());
        assertEquals(t2.epc(), uhf.readTagFromBuffer().getEPC());
        assertEquals(2, uhf.readTagFromBufferList().size());
        assertTrue(uhf.setEPCAndTIDMode());
        assertEquals("E28011700000020A1B2C3D4F", uhf.readTagFromBufferList_EpcTidUser().get(1).getTid());
        assertTrue(uhf.stopInventory());
        // After stopInventory the buffer list is null.
        assertNull(uhf.readTagFromBufferList());
    }

    @Test
    public void readWriteBlockWriteEraseAndFilter() {
        assertTrue(uhf.writeData("00000000", IUHF.BankEnum_USER, 0, 2, "CAFEBABE"));
        assertEquals("CAFEBABE", uhf.readData("00000000", IUHF.BankEnum_USER, 0, 2));
        // Writes USER words 2 and 3, but only on the tag whose EPC bank matches t2's 96-bit EPC
        // from bit 32. t2.read reads bank 3, USER.
        assertTrue(uhf.blockWriteData("00000000", IUHF.BankEnum_EPC, 32, 96, t2.epc(), IUHF.BankEnum_USER, 2, 2, "01020304"));
        assertEquals("01020304", t2.read(3, 2, 2));
        assertTrue(uhf.eraseData("00000000", IUHF.BankEnum_EPC, 32, 96, t2.epc(), IUHF.BankEnum_USER, 0, 2));
        assertEquals("00000000", t2.read(3, 0, 2));
        // The same filter on a TID read returns t2's 6-word TID.
        assertEquals("E28011700000020A1B2C3D4F", uhf.readData("00000000", IUHF.BankEnum_EPC, 32, 96, t2.epc(), IUHF.BankEnum_TID, 0, 6));
        assertTrue(uhf.setFilter(IUHF.BankEnum_EPC, 32, 16, "3008"));
        // The filter reaches the reader as two-byte fields: bank 1, start 0x0020 = 32, length
        // 0x0010 = 16, then the mask 3008.
        assertArrayEquals(UhfReaderPeer.hex("000100200010" + "3008"), reader.filter);
    }

    @Test
    public void lockAndGbLockNeedThePasswordKillRemovesTheTag() {
        // The first 8 bytes of the reserved bank hold kill password 12345678 and access password
        // 11223344.
        System.arraycopy(UhfReaderPeer.hex("1234567811223344"), 0, t1.banks[0], 0, 8);
        String code = uhf.generateLockCode(new ArrayList<>(Arrays.asList(IUHF.LockBank_USER)), IUHF.LockMode_LOCK);
        assertFalse(uhf.lockMem("00000000", code));
        assertTrue(uhf.lockMem("11223344", code));
        // After the USER lock, writes need the access password.
        assertFalse(uhf.writeData("00000000", IUHF.BankEnum_USER, 0, 1, "FFFF"));
        assertTrue(uhf.writeData("11223344", IUHF.BankEnum_USER, 0, 1, "FFFF"));
        assertFalse(uhf.uhfGBTagLock("00000000", IUHF.LockBank_USER, 0, 1));
        assertTrue(uhf.uhfGBTagLock("11223344", IUHF.LockBank_USER, 0, 1));
        assertEquals(Map.of(IUHF.LockBank_USER, 1), t1.gbLock);
        // The kill password removes t1, so the next single inventory finds t2.
        assertTrue(uhf.killTag("12345678"));
        assertEquals(t2.epc(), uhf.inventorySingleTag().getEPC());
    }

    @Test
    public void outputModes() {
        assertTrue(uhf.setEPCAndTIDUserMode(2, 3));
        // Reads back {2, 2, 3}, the mode value followed by the two numbers passed.
        assertArrayEquals(new byte[]{2, 2, 3}, uhf.getEPCAndTIDUserMode());
        // USER from word 2 (byte 4) for 3 words is t1's bytes 05 to 0A.
        assertEquals("05060708090A", uhf.inventorySingleTag().getUser());
        assertTrue(uhf.setEPCMode());
        // In EPC-only mode no TID is returned.
        assertNull(uhf.inventorySingleTag().getTid());
    }

    @Test
    public void temperatureGen2AndCw() {
        assertEquals(31, uhf.getTemperature());
        assertTrue(uhf.setGen2(1, 2, 1, 0, 4, 0, 15, 1, 2, 1, 2, 1, 0, 3));
        assertArrayEquals(new char[]{1, 2, 1, 0, 4, 0, 15, 1, 2, 1, 2, 1, 0, 3}, uhf.getGen2());
        assertTrue(uhf.setCW(1));
        assertEquals(1, uhf.getCW());
    }

    @Test
    public void r6WorkModeTakesZeroOrOne() {
        assertTrue(uhf.setR6Workmode(1));
        assertEquals(1, reader.r6Mode);
        // Only 0 and 1 are accepted, and 2 throws.
        assertThrows(IllegalArgumentException.class, () -> uhf.setR6Workmode(2));
    }

    @Test
    public void bootAndFirmwareUpdate() {
        assertTrue(uhf.uhfJump2Boot());
        // jump2Boot sets boot flag 0xCC, and the STM32 variant sets 0xEE.
        assertEquals(0xCC, reader.bootFlag);
        assertTrue(uhf.uhfJump2BootSTM32());
        assertEquals(0xEE, reader.bootFlag);
        assertTrue(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfUpdating(new byte[]{1, 2, 3}));
        assertTrue(uhf.uhfStopUpdate());
        // Three data bytes leave 64 entries in the reader's firmware store.
        assertEquals(64, reader.firmware.size());
    }

    @Test
    public void tagsStoredInFlash() {
        reader.flash.addAll(Arrays.asList("1111", "22223333"));
        assertEquals(2, uhf.getAllTagTotalFromFlash());
        List<UHFTAGInfo> list = uhf.getTagDataFromFlash();
        // Flash records come back in insertion order.
        assertEquals("22223333", list.get(1).getEPC());
        assertTrue(uhf.deleteAllTagToFlash());
        assertEquals(0, uhf.getAllTagTotalFromFlash());
    }
}
