/*
 * Tests RFIDWithUHFUART under Robolectric against the DeviceAPI singleton. Each test seeds the
 * singleton's tag list, and sometimes its temperature, through setUhfTags and setUhfTemperature,
 * then drives the reader API and checks what comes back. setUp loads two tags, takes the
 * RFIDWithUHFUART singleton, initialises it, resets the output mode with
 * setEPCAndUserReservedModeEx(0, 0, 0, 0, 6) and clears the select filter with a zero-length mask;
 * tearDown frees it. The tests cover status order, settings read-back, error codes, the output
 * modes of single and buffered inventory, tag memory, locking and kill, firmware update and
 * location reports.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.p80.customized.UhfPowerReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFUARTTest {
    /**
     * EPC1 ends in 1C01, which tag() copies into the TID. EPC2 starts with 3008, the prefix that
     * selectFilterLimitsInventory filters on.
     */
    static final String EPC1 = "E28011606000020D8A5B1C01", EPC2 = "300833B2DDD9014000000000", PWD = "00000000";
    private final DeviceAPI api = DeviceAPI.getInstance();
    private RFIDWithUHFUART uhf;

    /**
     * Builds the TID from a fixed 20-digit prefix plus the last four hex digits of the EPC, so
     * EPC1 gives E2801160200050AB12341C01 (asserted in singleInventoryInEachOutputMode). The user
     * bank is 32 hex digits, which is 8 words.
     */
    static DeviceAPI.UhfTag tag(String epc, double rssi, int ant) {
        return new DeviceAPI.UhfTag(null, epc, "E2801160200050AB1234" + epc.substring(20),
                "11112222333344445555666677778888", null, rssi, ant);
    }

    @Before
    public void setUp() throws Exception {
        // The tag list on the singleton is replaced on every run, so tests that empty or swap it
        // do not carry into the next test.
        api.setUhfTags(tag(EPC1, -60.5, 1), tag(EPC2, -70, 2));
        uhf = RFIDWithUHFUART.getInstance();
        assertTrue(uhf.init());
        assertTrue(uhf.setEPCAndUserReservedModeEx(0, 0, 0, 0, 6));
        assertTrue(uhf.setFilter(1, 32, 0, ""));
    }

    @After
    public void tearDown() {
        uhf.free();
    }

    @Test
    public void initFreeStatusAndVersion() {
        // Frees the reader opened by setUp so the callback registered next sees a whole cycle:
        // CONNECTING, CONNECTED, then DISCONNECTED.
        uhf.free();
        List<ConnectionStatus> seen = new ArrayList<>();
        uhf.setConnectionStatusCallback((s, o) -> seen.add(s));
        assertTrue(uhf.init(RuntimeEnvironment.getApplication()));
        assertTrue(uhf.isPowerOn());
        assertEquals("UHF-R2000 V2.0", uhf.getVersion());
        assertTrue(uhf.free());
        // Once freed, getVersion returns null instead of the last version string.
        assertNull(uhf.getVersion());
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), seen);
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
        // Unregisters the callback so tearDown's free does not add to the list.
        uhf.setConnectionStatusCallback(null);
    }

    @Test
    public void powerOnBySystemGoesThroughModule() throws Exception {
        uhf.free();
        Application app = RuntimeEnvironment.getApplication();
        UhfPowerReceiver.register(app);
        RFIDWithUHFUART sys = new RFIDWithUHFUART();
        sys.setPowerOnBySystem(app);
        assertTrue(sys.init());
        assertTrue(api.isModulePowered(3));
        assertEquals(EPC1, sys.inventorySingleTag().getEPC());
        assertTrue(sys.free());
        assertFalse(sys.isPowerOn());
        assertEquals(ConnectionStatus.DISCONNECTED, sys.getConnectStatus());
    }

    @Test
    public void settingsReadBack() {
        assertTrue(uhf.setPower(26));
        assertEquals(26, uhf.getPower());
        assertTrue(uhf.setFreHop(915.25f));
        assertTrue(uhf.setGen2(0, 0, 0, 4, 4, 0, 15, 0, 1, 0, 0, 1, 0, 2));
        assertEquals(14, uhf.getGen2().length);
        assertEquals(15, uhf.getGen2()[6]);
        assertTrue(uhf.setQTPara(true));
        assertArrayEquals(new int[]{1, 1}, uhf.getQTPara());
        assertTrue(uhf.setRFLink(3));
        assertEquals(3, uhf.getRFLink());
        assertTrue(uhf.setFastID(true));
        assertTrue(uhf.setTagFocus(false));
        assertTrue(uhf.setProtocol(1));
        assertEquals(1, uhf.getProtocol());
        assertTrue(uhf.setPwm(100, 50));
        assertArrayEquals(new int[]{100, 50}, uhf.getPwm());
        assertTrue(uhf.setCW(1));
        assertEquals(1, uhf.getCW());
        // The readings fit a signed 16-bit value in hundredths of a degree: 4150 gives 41 after
        // truncation, and 0xF830 is -2000 as a short, which gives -20.
        api.setUhfTemperature(4150);
        assertEquals(41, uhf.getTemperature());
        api.setUhfTemperature(0xF830);
        assertEquals(-20, uhf.getTemperature());
        // DeviceAPI comes from getInstance, so the temperature outlives this test unless it is set
        // again here.
        api.setUhfTemperature(2600);
    }

    @Test
    public void frequencyRegionMapsApiCodesToModuleCodes() {
        // The API code and the module code differ: mode 8 is stored on the module as 4, and mode 2
        // as 0. getFrequencyMode maps each back to the API code.
        assertTrue(uhf.setFrequencyMode(8));
        assertEquals(4, api.UHFGetFrequency_Ex()[1]);
        assertEquals(8, uhf.getFrequencyMode());
        assertTrue(uhf.setFrequencyMode(2));
        assertEquals(0, api.UHFGetFrequency_Ex()[1]);
        assertEquals(2, uhf.getFrequencyMode());
        assertTrue(uhf.setFrequencyMode(3));
        assertEquals(3, uhf.getFrequencyMode());
    }

    @Test
    public void failuresReachLastError() {
        // Out-of-range power is refused and leaves 0xFF as the error code.
        assertFalse(uhf.setPower(40));
        assertEquals(0xFF, uhf.getErrCode());
        // With no tags left, both inventory and read return null, and the read failure sets the
        // error code to 1.
        api.setUhfTags();
        assertNull(uhf.inventorySingleTag());
        assertNull(uhf.readData(PWD, 3, 0, 2));
        assertEquals(1, uhf.getErrCode());
    }

    @Test
    public void singleInventoryInEachOutputMode() {
        UHFTAGInfo t = uhf.inventorySingleTag();
        assertEquals(EPC1, t.getEPC());
        assertEquals("3000", t.getPc());
        assertEquals("-60.50", t.getRssi());
        assertEquals("1", t.getAnt());
        assertTrue(uhf.setEPCAndTIDMode());
        // The TID is the one derived in tag() from EPC1's last four digits.
        assertEquals("E2801160200050AB12341C01", uhf.inventorySingleTag().getTid());
        assertTrue(uhf.setEPCAndTIDUserMode(2, 2));
        // The user window starts at word 2 and is 2 words long. Over 1111 2222 3333 4444 that
        // gives 33334444.
        assertEquals("33334444", uhf.inventorySingleTag().getUser());
        assertArrayEquals(new byte[]{2, 2, 2}, uhf.getEPCAndTIDUserMode());
        // The mode becomes 2, with TID words 0 to 3 and user word 0. The getter returns the mode
        // and fills the length arrays, so TID is 4 words (16 hex, E2801160200050AB) and user is 1
        // word (1111).
        assertTrue(uhf.setEPCAndTIDUserModeEx(2, 0, 4, 0, 1));
        int[] tidLen = new int[1], userLen = new int[1];
        assertEquals(2, uhf.getEPCAndTIDUserModeEx(null, tidLen, null, userLen));
        assertEquals(4, tidLen[0]);
        assertEquals(1, userLen[0]);
        t = uhf.inventorySingleTag();
        assertEquals("E2801160200050AB", t.getTid());
        assertEquals("1111", t.getUser());
        // With these arguments the reply carries reserved words 2 and 3 (12345678) and user word 0
        // (ABCD) but no TID, as the assertions below show.
        assertTrue(uhf.setEPCAndUserReservedModeEx(3, 2, 2, 0, 1));
        api.setUhfTags(new DeviceAPI.UhfTag(null, EPC1, null, "ABCD", "0000000012345678", -50, 1));
        t = uhf.inventorySingleTag();
        assertEquals("ABCD", t.getUser());
        assertEquals("12345678", t.getReserved());
        assertNull(t.getTid());
    }

    @Test
    public void longSingleInventoryReplyKeepsRssiAndAntenna() {
        // 956 hex characters are 239 words, the whole user bank that setEPCAndTIDUserMode(0, 239)
        // asks for. This makes the reply long while RSSI and antenna must still parse.
        char[] user = new char[956];
        Arrays.fill(user, 'A');
        api.setUhfTags(new DeviceAPI.UhfTag(null, EPC1, "E2801160200050AB12341C01", new String(user), null, -50, 3));
        assertTrue(uhf.setEPCAndTIDUserMode(0, 239));
        UHFTAGInfo t = uhf.inventorySingleTag();
        assertEquals("-50.00", t.getRssi());
        assertEquals("3", t.getAnt());
    }

    @Test
    public void continuousInventoryFromBuffer() {
        assertTrue(uhf.startInventoryTag());
        // A second start while inventory is running is refused.
        assertFalse(uhf.startInventoryTag());
        assertEquals(EPC1, uhf.readTagFromBuffer().getEPC());
        UHFTAGInfo t = uhf.readTagFromBuffer();
        assertEquals(EPC2, t.getEPC());
        assertEquals("2", t.getAnt());
        assertEquals("-70.00", t.getRssi());
        // Each seeded tag comes out of the buffer once, in list order, and then the buffer yields
        // null.
        assertNull(uhf.readTagFromBuffer());
        // Changing the output mode during inventory applies to the next tag taken from the buffer,
        // which then carries TID and the first 2 user words.
        assertTrue(uhf.setEPCAndTIDUserMode(0, 2));
        t = uhf.readTagFromBuffer();
        assertEquals("E2801160200050AB12341C01", t.getTid());
        assertEquals("11112222", t.getUser());
        assertTrue(uhf.stopInventory());
        // Stopping inventory leaves nothing to read from the buffer.
        assertNull(uhf.readTagFromBuffer());
    }

    @Test
    public void memoryWithAndWithoutFilter() {
        assertEquals("1111222233334444", uhf.readData(PWD, 3, 0, 4));
        // Each of these operations selects EPC2 by its 96-bit EPC at bit 32 of the EPC bank. The
        // writes fill words 0 to 3, and the erase then zeroes word 0, which gives
        // 0000123400FF00FF.
        assertTrue(uhf.writeData(PWD, 1, 32, 96, EPC2, 3, 0, 2, "ABCD1234"));
        assertTrue(uhf.blockWriteData(PWD, 1, 32, 96, EPC2, 3, 2, 2, "00FF00FF"));
        assertTrue(uhf.eraseData(PWD, 1, 32, 96, EPC2, 3, 0, 1));
        assertEquals("0000123400FF00FF", uhf.readData(PWD, 1, 32, 96, EPC2, 3, 0, 4));
        // Without a filter: word 0 is written with BEEF and word 1 is erased, so the first two
        // words read BEEF0000.
        assertTrue(uhf.writeData(PWD, 3, 0, 1, "BEEF"));
        assertTrue(uhf.eraseData(PWD, 3, 1, 1));
        assertEquals("BEEF0000", uhf.readData(PWD, 3, 0, 2));
        // A mask that matches no tag makes the read return null. So does mask data shorter than
        // its 16-bit length.
        assertNull(uhf.readData(PWD, 1, 32, 16, "FFFF", 3, 0, 1));
        assertNull(uhf.readData(PWD, 1, 32, 16, "FF", 3, 0, 1));
        // Words 14 to 17 lie past the 8-word user bank set up in tag(), so the read fails.
        assertNull(uhf.readData(PWD, 3, 14, 4));
    }

    @Test
    public void lockPermalockAndKill() {
        String pwd = "12345678";
        // Puts the access password into reserved words 2 and 3. Later lock, write and permalock
        // calls only succeed with this password.
        assertTrue(uhf.writeData(PWD, 0, 2, 2, pwd));
        String code = uhf.generateLockCode(new ArrayList<>(Arrays.asList(IUHF.LockBank_USER)), IUHF.LockMode_LOCK);
        assertEquals("000802", code);
        // Bank 0x50 with mode 5 is rejected with IllegalArgumentException instead of producing a
        // code.
        assertThrows(IllegalArgumentException.class, () -> uhf.generateLockCode(new ArrayList<>(Arrays.asList(0x50)), 5));
        assertFalse(uhf.lockMem(PWD, code));
        assertTrue(uhf.lockMem(pwd, code));
        // Once user memory is locked, writes need the access password.
        assertFalse(uhf.writeData(PWD, 3, 0, 1, "0000"));
        assertTrue(uhf.writeData(pwd, 3, 0, 1, "0000"));
        assertTrue(uhf.uhfGBTagLock(pwd, 3, 1, 0));
        // A 4-digit password is refused where the 8-digit one works.
        assertFalse(uhf.uhfGBTagLock("1234", 3, 1, 0));
        byte[] mask = {0x03, 0x00}, back = new byte[2];
        // Action 1 writes the permalock mask, and action 0 reads it back into back, which must
        // match.
        assertTrue(uhf.uhfBlockPermalock(pwd, 1, 32, 96, EPC1, 1, 3, 0, 1, mask));
        assertTrue(uhf.uhfBlockPermalock(pwd, 1, 32, 96, EPC1, 0, 3, 0, 1, back));
        assertArrayEquals(mask, back);
        assertFalse(uhf.killTag(PWD));
        // Writes the kill password into reserved words 0 and 1. After the kill only EPC2 still
        // answers inventory.
        assertTrue(uhf.writeData(pwd, 0, 0, 2, "0BADCAFE"));
        assertTrue(uhf.killTag("0BADCAFE"));
        assertEquals(EPC2, uhf.inventorySingleTag().getEPC());
    }

    @Test
    public void selectFilterLimitsInventory() {
        // Selects tags whose EPC bank has 3008 in the 16 bits at bit 32. Only EPC2 matches, in
        // single and in buffered inventory.
        assertTrue(uhf.setFilter(1, 32, 16, "3008"));
        assertEquals(EPC2, uhf.inventorySingleTag().getEPC());
        assertTrue(uhf.startInventoryTag());
        assertEquals(EPC2, uhf.readTagFromBuffer().getEPC());
        assertNull(uhf.readTagFromBuffer());
        assertTrue(uhf.stopInventory());
        // Two hex digits are too short for a 16-bit mask, so the filter is refused.
        assertFalse(uhf.setFilter(1, 32, 16, "30"));
    }

    @Test
    public void firmwareUpdateIn64ByteChunks() {
        byte[] img = new byte[100];
        for (int i = 0; i < img.length; i++) img[i] = (byte) i;
        // Starting an update is refused until the module has jumped to boot.
        assertFalse(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfJump2Boot());
        assertTrue(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfUpdating(img));
        // The second call passes only bytes 64 to 99. The stored image ends up 128 bytes long, two
        // 64-byte blocks, and its first 100 bytes equal img.
        assertTrue(uhf.uhfUpdating(Arrays.copyOfRange(img, 64, 100)));
        assertTrue(uhf.uhfStopUpdate());
        // After stop, further chunks are refused.
        assertFalse(uhf.uhfUpdating(img));
        assertEquals(128, api.getUhfFirmware().length);
        assertArrayEquals(img, Arrays.copyOf(api.getUhfFirmware(), 100));
    }

    @Test
    public void locationReportsProximityOnMainLooper() throws Exception {
        List<Integer> values = new ArrayList<>();
        assertTrue(uhf.startLocation(RuntimeEnvironment.getApplication(), EPC1, 1, 32, values::add));
        // Waits up to 60 times 50 ms, idling the main looper each time so the proximity values
        // posted there reach the callback.
        for (int i = 0; i < 60 && values.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(uhf.stopLocation());
        assertEquals(Integer.valueOf(43), values.get(0));
    }

    @Test
    public void locationStartsAgainAfterStopInventory() throws Exception {
        List<Integer> values = new ArrayList<>();
        // Runs twice to show that stopInventory also ends location, and that location can start
        // again afterwards.
        for (int run = 0; run < 2; run++) {
            values.clear();
            assertTrue(uhf.startLocation(RuntimeEnvironment.getApplication(), EPC1, 1, 32, values::add));
            for (int i = 0; i < 60 && values.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(uhf.stopInventory());
            Thread.sleep(100); // the reader thread ends
            assertEquals(Integer.valueOf(43), values.get(0));
        }
    }
}
