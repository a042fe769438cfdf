/*
 * Robolectric tests of RFIDWithUHFBluetooth in two routings. With Bluetooth mode on, every call
 * goes over GATT to BtUhfReaderPeer, which holds one tag, a barcode, a beep flag, boot and
 * firmware state and a flash list. With the mode off, calls go to the handheld UHF module through
 * DeviceAPI. Before each test the reader is connected and the main looper idled, and afterwards it
 * is freed and idled again. The serial-mode tests switch the mode in a try block and restore
 * Bluetooth mode in finally, because the instance is a shared singleton. The last test checks that
 * no frame reaches the BLE reader while the serial routing is active.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.rscja.deviceapi.RFIDWithUHFBluetooth.BankEnum;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.StatusEnum;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.testing.GattReaderPeer;
import com.rscja.deviceapi.testing.BtUhfReaderPeer;
import com.rscja.deviceapi.testing.UhfReaderPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFBluetoothTest {
    static final String MAC = "C0:FF:EE:00:00:05";
    static final String EPC = "E20000112233445566778899";
    static final String TID = "E2801100200011223344AABB";
    final RFIDWithUHFBluetooth uhf = RFIDWithUHFBluetooth.getInstance();
    /**
     * Collects every status passed to the connect callback.
     */
    final List<StatusEnum> states = new ArrayList<>();
    final BtUhfReaderPeer reader = new BtUhfReaderPeer();
    GattReaderPeer peer;
    UhfReaderPeer.Tag tag;

    @Before
    public void connect() {
        // Bluetooth mode must be set before connecting, because it decides whether commands go to
        // the GATT peer or to the handheld module.
        uhf.setBluetoothMode(true);
        peer = GattReaderPeer.attach(MAC, reader);
        // Sixteen zero bytes give an 8-word USER bank.
        tag = reader.addTag(EPC, TID, "00000000000000000000000000000000");
        uhf.init(RuntimeEnvironment.getApplication());
        uhf.connect(MAC, (s, d) -> states.add(s));
        idle();
    }

    @After
    public void free() {
        uhf.free();
        // Idling flushes the disconnect callbacks before the next test connects.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsReportsStatusAndDisconnects() {
        // In Bluetooth mode the connect reports only CONNECTED.
        assertEquals(Arrays.asList(StatusEnum.CONNECTED), states);
        assertEquals(StatusEnum.CONNECTED, uhf.getConnectStatus());
        List<StatusEnum> later = new ArrayList<>();
        // The new callback replaces the one given to connect, so the disconnect is reported only
        // to later.
        uhf.setStatusCallback((s, d) -> later.add(s));
        uhf.disconnect();
        assertEquals(StatusEnum.DISCONNECTED, uhf.getConnectStatus());
        assertEquals(Arrays.asList(StatusEnum.DISCONNECTED), later);
    }

    @Test
    public void scansForReaders() {
        List<BluetoothDevice> found = new ArrayList<>();
        uhf.scanBTDevices((device, rssi, rec) -> found.add(device));
        advertise();
        // Stopping the scan unregisters the callback, so the second advertisement is not seen and
        // found keeps one device.
        uhf.stopScanBTDevices();
        advertise();
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getAddress());
    }

    static void advertise() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        // Delivers one advertisement from MAC, with RSSI -60 and a 3-byte flags record, to each
        // registered LE scan callback.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(a).getLeScanCallbacks())
            cb.onLeScan(a.getRemoteDevice(MAC), -60, new byte[]{2, 1, 6});
    }

    @Test
    public void renamesReaderAndReadsItsBtVersions() {
        assertTrue(uhf.setRemoteBluetoothName("Gate-7"));
        assertEquals("Gate-7", peer.name);
        HashMap<String, String> v = uhf.getBTVersion();
        assertEquals("FW1.0", v.get(RFIDWithUHFBluetooth.VERSION_BT_FIRMWARE));
        assertEquals("HW2.0", v.get(RFIDWithUHFBluetooth.VERSION_BT_HARDWARE));
        assertEquals("SW3.0", v.get(RFIDWithUHFBluetooth.VERSION_BT_SOFTWARE));
    }

    @Test
    public void triggerKeyReachesKeyCallback() {
        List<Integer> keys = new ArrayList<>();
        uhf.setKeyEventCallback(keys::add);
        // Of the two key frames, only code 2 reaches the callback.
        peer.send(UhfReaderPeer.keyFrame(2));
        peer.send(UhfReaderPeer.keyFrame(4));
        idle();
        assertEquals(Arrays.asList(2), keys);
    }

    @Test
    public void batteryBeepAndBarcode() {
        assertEquals(87, uhf.getBattery());
        assertTrue(uhf.setBeep(true));
        assertTrue(reader.beep);
        reader.barcode = "6901234567892".getBytes();
        assertEquals("6901234567892", uhf.scanBarcode());
        assertArrayEquals(reader.barcode, uhf.scanBarcodeToBytes());
        reader.barcode = new byte[0];
        // An empty barcode from the reader yields null instead of an empty array.
        assertNull(uhf.scanBarcodeToBytes());
    }

    @Test
    public void singleInventoryBothForms() {
        // The single-tag form returns PC and EPC concatenated as hex.
        assertEquals("3000" + EPC, uhf.inventorySingleTag());
        // Mode 1 adds the TID to each tag.
        assertTrue(uhf.setEpcTidUserMode(1, 0, 0));
        UHFTAGInfo info = uhf.inventorySingleTag_EpcTidUser();
        assertEquals(EPC, info.getEPC());
        assertEquals(TID, info.getTid());
        assertEquals("-65.50", info.getRssi());
    }

    @Test
    public void continuousInventoryFromReaderBuffer() {
        reader.addTag("1111222233334444", TID, "00000000");
        // Bounds how long a buffer read waits. Before inventory starts, readTagFromBuffer returns
        // null.
        uhf.setTimeOut(100);
        assertNull(uhf.readTagFromBuffer());
        assertTrue(uhf.startInventoryTag());
        assertTrue(reader.inventory);
        List<UHFTAGInfo> tags = uhf.readTagFromBuffer();
        assertEquals(EPC, tags.get(0).getEPC());
        assertEquals("1111222233334444", tags.get(1).getEPC());
        // Mode 2 with 2 USER words: the first tag's 16 zero bytes are cut to "00000000".
        assertTrue(uhf.setEpcTidUserMode(2, 0, 2));
        tags = uhf.readTagFromBuffer_EpcTidUser();
        assertEquals(2, tags.size());
        assertEquals(TID, tags.get(0).getTid());
        assertEquals("00000000", tags.get(0).getUser());
        assertTrue(uhf.stopInventoryTag());
        assertFalse(reader.inventory);
    }

    @Test
    public void readsWritesAndErasesTagMemory() {
        assertTrue(uhf.writeData("00000000", BankEnum.USER, 2, 2, "CAFEBABE"));
        assertEquals("CAFEBABE", uhf.readData("00000000", BankEnum.USER, 2, 2));
        // The filter matches the "E200" start of the EPC at bit 32 for 16 bits and returns the
        // first 2 TID words, 8 hex digits. A non-matching mask gives null.
        assertEquals(TID.substring(0, 8), uhf.readData("00000000", BankEnum.EPC, 32, 16, "E200", BankEnum.TID, 0, 2));
        assertNull(uhf.readData("00000000", BankEnum.EPC, 32, 16, "BEEF", BankEnum.TID, 0, 2));
        assertTrue(uhf.eraseData("00000000", BankEnum.USER, 2, 1));
        // Erasing word 2 zeroes CAFE and leaves BABE.
        assertEquals("0000BABE", uhf.readData("00000000", BankEnum.USER, 2, 2));
        // Words 7 and 8 run past the 8-word USER bank.
        assertFalse(uhf.writeData("00000000", BankEnum.USER, 7, 2, "CAFEBABE"));
    }

    @Test
    public void locksGbLocksAndKillsTags() {
        String code = UHFProtocolParseBase.generateLockCode(new ArrayList<>(Arrays.asList(0x50)), 0x10);
        // Kill password 55667788, then access password 11223344.
        System.arraycopy(UhfReaderPeer.hex("5566778811223344"), 0, tag.banks[0], 0, 8);
        assertFalse(uhf.lockMem("00000000", code));
        assertTrue(uhf.lockMem("11223344", code));
        // Bank 3, USER, is now locked.
        assertTrue(tag.locked(3));
        assertFalse(uhf.writeData("00000000", BankEnum.USER, 0, 1, "1234"));
        assertTrue(uhf.writeData("11223344", BankEnum.USER, 0, 1, "1234"));
        assertTrue(uhf.uhfGBTagLock("11223344", 3, 1, 0));
        // The GB lock is recorded as bank 3 mapped to 0x100.
        assertEquals(Map.of(3, 0x100), tag.gbLock);
        // Kill needs the kill password. The access password fails.
        assertFalse(uhf.kill("11223344"));
        assertTrue(uhf.kill("55667788"));
        assertTrue(tag.killed);
        // A killed tag no longer answers inventory.
        assertNull(uhf.inventorySingleTag());
    }

    @Test
    public void sm4KeysCipherEncryptedUserAuthAndMac() {
        String key = "00112233445566778899AABBCCDDEEFF", lv = "0F0E0D0C0B0A09080706050403020100";
        // Mode 2 is accepted. uhfGetSMKey returns the mode through the one-element array and the
        // key and the second value through the builders.
        assertTrue(uhf.uhfSetSM4Key(2, key, lv));
        StringBuilder k = new StringBuilder(), l = new StringBuilder(), enc = new StringBuilder(), dec = new StringBuilder();
        byte[] mode = {0};
        assertTrue(uhf.uhfGetSMKey(mode, k, l));
        assertEquals(2, mode[0]);
        assertEquals(key, k.toString());
        assertEquals(lv, l.toString());
        assertTrue(uhf.uhfEncryptSM4("48656C6C6F", enc));
        assertNotEquals("48656C6C6F", enc.toString());
        assertTrue(uhf.uhfDecryptSM4(enc.toString(), dec));
        assertEquals("48656C6C6F", dec.toString());
        // Encrypted USER writes and reads round-trip to the same plaintext.
        assertTrue(uhf.uhfEncWriteUser(1, 4, "A1B2C3D4"));
        StringBuilder user = new StringBuilder();
        assertTrue(uhf.uhfEncReadUser(1, 4, user));
        assertEquals("A1B2C3D4", user.toString());
        StringBuffer rev = new StringBuffer();
        assertTrue(uhf.authentication("00000000", BankEnum.TID, 0, 2, "0102", rev));
        // The response ends with the first 2 TID words read during authentication.
        assertTrue(rev.toString().endsWith(TID.substring(0, 8)));
        byte[] mac = new byte[4];
        assertTrue(uhf.uhfKeydataMac(UhfReaderPeer.hex("0123456789ABCDEF0000000000000001"), mac));
        assertFalse(Arrays.equals(new byte[4], mac));
        // Key mode 3 is refused.
        assertFalse(uhf.uhfSetSM4Key(3, key, lv));
    }

    @Test
    public void rfSettingsReadBackWhatWasSet() {
        assertTrue(uhf.setPower(25));
        assertEquals(25, uhf.getPower());
        assertTrue(uhf.setFrequencyMode((byte) 0x08));
        assertEquals(0x08, uhf.getFrequencyMode());
        assertTrue(uhf.setFreHop(915.25f));
        // 915.25 MHz reaches the reader as 915250 kHz.
        assertEquals(915250, reader.hopKHz);
        assertTrue(uhf.setProtocol(1));
        assertEquals(1, uhf.getProtocol());
        assertTrue(uhf.setCW(1));
        assertEquals(1, uhf.getCW());
        assertTrue(uhf.setEpcTidUserMode(2, 4, 6));
        int[] m = new int[1], s = new int[1], n = new int[1];
        // The three mode values come back through one-element arrays.
        assertTrue(uhf.getEpcTidUserMode(m, s, n));
        assertArrayEquals(new int[]{2, 4, 6}, new int[]{m[0], s[0], n[0]});
        assertTrue(uhf.setR6Workmode(1));
        assertEquals(1, reader.r6Mode);
    }

    @Test(expected = IllegalArgumentException.class)
    public void r6WorkModeAcceptsOnlyZeroOrOne() {
        uhf.setR6Workmode(2);
    }

    @Test
    public void versionsAndTemperature() {
        assertEquals("V2.10.5", uhf.getR2000Version());
        assertEquals("V1.23", uhf.getSTM32Version());
        assertEquals(31, uhf.getR2000Temperature());
    }

    @Test
    public void rebootAndFirmwareUpdate() {
        // Reboot with 1 sets boot flag 0xCC.
        assertTrue(uhf.uhfReBoot(1));
        assertEquals(0xCC, reader.bootFlag);
        assertTrue(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfUpdateData(new byte[100]));
        assertTrue(uhf.uhfUpdateData(new byte[10]));
        assertTrue(uhf.uhfEndUpdate());
        // 100 plus 10 bytes leave 128 entries, two 64-byte units.
        assertEquals(128, reader.firmware.size());
        // After uhfEndUpdate, further update data is refused.
        assertFalse(uhf.uhfUpdateData(new byte[64]));
    }

    @Test
    public void tagsStoredInReaderFlash() {
        reader.flash.add("AABB");
        reader.flash.add(EPC);
        assertEquals(2, uhf.getAllTagTotalFromFlash());
        List<UHFTAGInfo> tags = uhf.getTagDataFromFlash();
        assertEquals("AABB", tags.get(0).getEPC());
        assertEquals(EPC, tags.get(1).getEPC());
        assertTrue(uhf.deleteAllTagToFlash());
        assertEquals(0, uhf.getAllTagTotalFromFlash());
    }

    @Test
    public void convertUiiToEpcDropsPc() {
        // The hyphen is dropped, the first 4 hex digits (the PC) are removed, and the rest is
        // upper-cased. Null becomes "".
        assertEquals("AABB", uhf.convertUiiToEPC("30-00aabb"));
        assertEquals("", uhf.convertUiiToEPC(null));
    }

    @Test
    public void epcLengthComesFromFirstPcByteOnly() {
        // banks[1] bytes 2 and 3 hold the PC. Changing its second byte gives 3001, but the EPC
        // length still comes from 0x30, so all 24 hex digits are returned.
        tag.banks[1][3] = 0x01;
        assertEquals("3001" + EPC, uhf.inventorySingleTag());
    }

    @Test
    public void moreThan127BufferedTagsAreAllRead() {
        reader.tags.clear();
        for (int i = 0; i < 130; i++)
            reader.addTag(String.format("%04X", 0x1000 + i), TID, "");
        uhf.startInventoryTag();
        List<UHFTAGInfo> tags = uhf.readTagFromBuffer();
        uhf.stopInventoryTag();
        assertEquals(130, tags.size());
        assertEquals("1081", tags.get(129).getEPC());
    }

    @Test
    public void serialModeRoutesToHandheldUhfModule() {
        // The Bluetooth connection is freed before switching, so the serial connect starts from a
        // disconnected state.
        uhf.free();
        idle();
        uhf.setBluetoothMode(false);
        try {
            // Gives the handheld module one tag with the same EPC and TID and a 2-word zero USER
            // bank.
            DeviceAPI.getInstance().setUhfTags(new DeviceAPI.UhfTag(null, EPC, TID, "00000000", null, -60, 1));
            uhf.init(RuntimeEnvironment.getApplication());
            List<StatusEnum> seen = new ArrayList<>();
            // Serial mode needs no address and reports CONNECTING before CONNECTED.
            uhf.connect(null, (s, d) -> seen.add(s));
            assertEquals(Arrays.asList(StatusEnum.CONNECTING, StatusEnum.CONNECTED), seen);
            assertEquals(StatusEnum.CONNECTED, uhf.getConnectStatus());
            assertEquals("3000" + EPC, uhf.inventorySingleTag());
            assertTrue(uhf.setEpcTidUserMode(2, 0, 2));
            UHFTAGInfo info = uhf.inventorySingleTag_EpcTidUser();
            assertEquals(TID, info.getTid());
            assertEquals("00000000", info.getUser());
            assertTrue(uhf.setEpcTidUserMode(0, 0, 0));
            assertTrue(uhf.writeData("00000000", BankEnum.USER, 0, 2, "CAFEBABE"));
            assertEquals("CAFEBABE", uhf.readData("00000000", BankEnum.USER, 0, 2));
            assertTrue(uhf.setPower(20));
            assertEquals(20, uhf.getPower());
            assertTrue(uhf.setFrequencyMode((byte) 0x08));
            assertEquals(0x08, uhf.getFrequencyMode());
            // This version string comes from the module, not from the reader's "V2.10.5".
            assertEquals("UHF-R2000 V2.0", uhf.getR2000Version());
            assertTrue(uhf.startInventoryTag());
            assertEquals(EPC, uhf.readTagFromBuffer().get(0).getEPC());
            assertTrue(uhf.stopInventoryTag());
            uhf.disconnect();
            assertEquals(StatusEnum.DISCONNECTED, uhf.getConnectStatus());
        } finally {
            // Restores Bluetooth mode even if an assertion fails, since later tests share the
            // singleton.
            uhf.setBluetoothMode(true);
        }
    }

    @Test
    public void serialModeUsesHandheldModuleNotReader() {
        uhf.setBluetoothMode(false);
        try {
            // Counts the frames the reader has received so far. The final assertion checks that
            // none arrived during serial-mode calls.
            int frames = reader.received.size();
            // Battery is not available in serial mode, so -1 is returned.
            assertEquals(-1, uhf.getBattery());
            assertTrue(uhf.uhfSetSM4Key(4, "000102030405060708090A0B0C0D0E0F", "00000000000000000000000000000000"));
            StringBuilder enc = new StringBuilder(), dec = new StringBuilder();
            assertTrue(uhf.uhfEncryptSM4("00112233", enc));
            assertEquals("00102030", enc.toString());
            assertTrue(uhf.uhfDecryptSM4(enc.toString(), dec));
            assertEquals("00112233", dec.toString());
            // With no tag in the field, the encrypted write fails.
            DeviceAPI.getInstance().setUhfTags();
            assertFalse(uhf.uhfEncWriteUser(0, 2, "BEEF"));
            DeviceAPI.getInstance().setUhfTags(new DeviceAPI.UhfTag(null, EPC, TID, "00000000", null, -60, 1));
            assertTrue(uhf.uhfEncWriteUser(0, 2, "BEEF"));
            StringBuilder user = new StringBuilder();
            assertTrue(uhf.uhfEncReadUser(0, 2, user));
            assertEquals("BEEF", user.toString());
            // Replacing the tag list gives a tag whose USER bank is still zero.
            DeviceAPI.getInstance().setUhfTags(new DeviceAPI.UhfTag(null, EPC, TID, "00000000", null, -60, 1));
            user.setLength(0);
            assertTrue(uhf.uhfEncReadUser(0, 2, user));
            assertEquals("0001", user.toString()); // a fresh tag's zeros, decrypted with this key
            assertEquals("V1.10", uhf.getSTM32Version());
            assertTrue(uhf.uhfReBoot(1));
            // Reboot in serial mode sets DeviceAPI's serialInBoot flag.
            assertTrue(DeviceAPI.getInstance().serialInBoot);
            // Authentication fails in serial mode.
            assertFalse(uhf.authentication("00000000", BankEnum.TID, 0, 2, "0102", new StringBuffer()));
            assertEquals(frames, reader.received.size());
        } finally {
            uhf.setBluetoothMode(true);
        }
    }
}
