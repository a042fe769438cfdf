/*
 * Drives SPUR4Linux over a serial path against the native library file named in TagReaderStub,
 * whose control calls set the tags, link, temperature and inputs the reader sees. Each test starts
 * from the same scene: link up, tag A with kill password 11223344 and access password 55667788,
 * and tag B without passwords, both on antenna 1. A soft reset follows, so settings changed by an
 * earlier test do not carry over. tearDown stops any inventory before free, and callback tests run
 * a timed inventory through the inventory helper.
 */
package com.rscja.deviceapi.linux.serialport;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.entity.AntennaNameEnum;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.linux.TagReaderStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.rscja.deviceapi.linux.TagReaderStub.putTag;
import static com.rscja.utility.StringUtility.hexString2Bytes;
import static org.junit.Assert.*;

public class SPUR4LinuxTest {
    static final String EPC_A = "E20000000000000000000001", EPC_B = "E20000000000000000000002";
    static final String TID_A = "E2801170200000000000000A", TID_B = "E2801170200000000000000B";
    static final TagReaderStub STUB = TagReaderStub.LIB;
    SPUR4Linux reader;

    @Before
    public void setUp() {
        // The native state lives for the whole process, so the link and the tag list are set again
        // before each test.
        STUB.stub_set_link(1);
        STUB.stub_clear_tags();
        putTag(EPC_A, TID_A, "1122334455667788", 1);
        putTag(EPC_B, TID_B, null, 1);
        reader = new SPUR4Linux(TagReaderStub.FILE);
        assertTrue(reader.init("/dev/ttyUSB0"));
        // The soft reset restores reader defaults; rfSettingsReadBackAndSoftReset shows frequency
        // mode returning to 1 after it.
        assertTrue(reader.resetUHFSoft());
    }

    @After
    public void tearDown() {
        reader.stopInventory();
        reader.free();
    }

    List<UHFTAGInfo> inventory(int filterBank) throws InterruptedException {
        // Tags arrive on a thread other than the test's, hence the synchronized list; filterBank 1
        // drops repeats by EPC, 2 drops them by TID and 0 keeps every read, as the tests below
        // show.
        List<UHFTAGInfo> tags = Collections.synchronizedList(new ArrayList<>());
        reader.setFilterRepeatData(filterBank);
        reader.setInventoryCallback(tags::add);
        assertTrue(reader.startInventoryTag());
        // The inventory runs for a fixed 400 ms, during which unfiltered runs return the same tags
        // more than once.
        Thread.sleep(400);
        reader.stopInventory();
        return tags;
    }

    @Test
    public void openCloseAndUnpluggedPort() {
        assertEquals(ConnectionState.CONNECTED, reader.getConnectStatus());
        assertEquals("UR4-1.0.0", reader.getVersion());
        reader.free();
        assertEquals(ConnectionState.DISCONNECTED, reader.getConnectStatus());
        // Once the reader is freed, queries return null.
        assertNull(reader.getVersion());
        STUB.stub_set_link(0);
        // With the link down, init fails.
        assertFalse(reader.init("/dev/ttyUSB0"));
    }

    @Test(timeout = 30000)
    public void watchdogFreesReaderAfterLinkLoss() throws InterruptedException {
        // The reader is freed first so the state callback is registered before init and sees the
        // CONNECTED event.
        reader.free();
        List<ConnectionState> states = Collections.synchronizedList(new ArrayList<>());
        reader.setConnectionStateCallback((state, extra) -> states.add(state));
        assertTrue(reader.init("/dev/ttyUSB0"));
        STUB.stub_set_link(0);
        // Waits in 200 ms steps, bounded by the 30 s timeout, until the reader notices the lost
        // link by itself, reports DISCONNECTED and is left powered off.
        while (states.size() < 2)
            Thread.sleep(200);
        assertEquals(Arrays.asList(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), states);
        assertEquals(ConnectionState.DISCONNECTED, reader.getConnectStatus());
        assertFalse(reader.isPowerOn());
    }

    @Test
    public void inventoryWithCallbackReportsEachEpcOnce() throws InterruptedException {
        List<UHFTAGInfo> tags = inventory(1);
        assertEquals(2, tags.size());
        assertEquals(EPC_A, tags.get(0).getEPC());
        assertEquals(EPC_B, tags.get(1).getEPC());
        assertTrue(inventory(0).size() > 2);
    }

    @Test
    public void repeatFilterByTidKeepsTagsSharingAnEpc() throws InterruptedException {
        STUB.stub_clear_tags();
        putTag(EPC_A, TID_A, null, 1);
        putTag(EPC_A, TID_B, null, 1);
        // TID must be in the report for the TID filter to tell the two tags apart; by EPC alone
        // they count as one.
        assertTrue(reader.setEPCAndTIDMode());
        assertEquals(1, inventory(1).size());
        assertEquals(2, inventory(2).size());
    }

    @Test
    public void freeEndsARunningInventory() {
        assertTrue(reader.startInventoryTag());
        // free must stop the running inventory, because a fresh init has to be able to start one
        // again.
        reader.free();
        assertTrue(reader.init("/dev/ttyUSB0"));
        assertTrue(reader.startInventoryTag());
    }

    @Test(timeout = 5000)
    public void inventoryByBufferPolling() {
        assertTrue(reader.startInventoryTag());
        // A second start while an inventory is running is refused.
        assertFalse(reader.startInventoryTag());
        UHFTAGInfo tag;
        // Spins until the first tag arrives; the 5 s timeout ends the test if none does.
        while ((tag = reader.readTagFromBuffer()) == null)
            Thread.yield();
        assertTrue(tag.getEPC().startsWith("E2"));
        assertTrue(reader.stopInventory());
    }

    @Test
    public void reportModesAndSingleInventory() {
        UHFTAGInfo tag = reader.inventorySingleTag();
        assertEquals(EPC_A, tag.getEPC());
        // The default report mode gives the EPC only, so TID is null, not empty.
        assertNull(tag.getTid());
        assertEquals("-60.50", tag.getRssi());
        assertTrue(reader.setFastID(true));
        assertEquals(TID_A, reader.inventorySingleTag().getTid());
        assertTrue(reader.setEPCAndTIDUserMode(1, 2));
        assertNotNull(reader.getEPCAndTIDUserMode());
        tag = reader.inventorySingleTag();
        assertEquals(TID_A, tag.getTid());
        // USER holds 01 02 ... 08, so words 1 and 2 (start 1, length 2) are 0304 and 0506.
        assertEquals("03040506", tag.getUser());
        // Start word 40 is refused; USER here holds only four words.
        assertFalse(reader.setEPCAndTIDUserMode(40, 2));
    }

    @Test
    public void readWriteBlockWriteAndEraseWithAndWithoutSelect() {
        // The filter on bank 1 runs from bit 32 for 96 bits, past the Gen2 CRC and PC words and
        // over a 12-byte EPC, so only tag B is written.
        assertTrue(reader.writeData("00000000", 1, 32, 96, EPC_B, 3, 0, 2, "CAFE0001"));
        assertEquals("CAFE0001", reader.readData("00000000", 1, 32, 96, EPC_B, 3, 0, 2));
        // Without a filter the read reaches tag A, whose USER still starts 01020304.
        assertEquals("01020304", reader.readData("00000000", 3, 0, 2));
        assertTrue(reader.blockWriteData("00000000", 3, 2, 2, "AAAABBBB"));
        // The block write puts two words at word 2, so reading words 1 to 3 gives the old 0304 and
        // then AAAA BBBB.
        assertEquals("0304AAAABBBB", reader.readData("00000000", 3, 1, 3));
        assertTrue(reader.eraseData("00000000", 1, 32, 96, EPC_B, 3, 0, 1));
        // Erasing B's word 0 turns CAFE0001 into 0000 0001.
        assertEquals("00000001", reader.readData("00000000", 1, 32, 96, EPC_B, 3, 0, 2));
        assertTrue(reader.eraseData("00000000", 3, 0, 1));
        assertEquals("0000", reader.readData("00000000", 3, 0, 1));
        // Words 31 and 32 lie past USER, so the read gives null; a write to TID (bank 2) fails.
        assertNull(reader.readData("00000000", 3, 31, 2));
        assertFalse(reader.writeData("00000000", 2, 0, 1, "1234"));
    }

    @Test
    public void selectMaskOf128BitsPicksTheTagWithThatEpc() {
        String epc = "E2000000000000000000000000000003";
        // This tag has a 16-byte EPC, so the filter length must be 128 bits to match it, while the
        // 96-bit EPC_A filter still reaches tag A.
        STUB.stub_put_tag(hexString2Bytes(epc), 16, null, null, 0, null, -500, 1);
        assertTrue(reader.writeData("00000000", 1, 32, 128, epc, 3, 0, 1, "7777"));
        assertEquals("7777", reader.readData("00000000", 1, 32, 128, epc, 3, 0, 1));
        assertEquals("0102", reader.readData("00000000", 1, 32, 96, EPC_A, 3, 0, 1));
    }

    @Test
    public void temperatureAndInputsAreWhatTheReaderSenses() {
        STUB.stub_set_temperature(-12);
        assertEquals(-12, reader.getTemperature());
        STUB.stub_set_gpi(0, 1);
        // Index 0 of getGPI is the first input passed to stub_set_gpi.
        assertEquals(0, reader.getGPI().get(0).getState());
        assertEquals(1, reader.getGPI().get(1).getState());
    }

    @Test
    public void lockNeedsTheAccessPassword() {
        ArrayList<Integer> user = new ArrayList<>(Collections.singletonList(0x50));
        String lock = reader.generateLockCode(user, 0x10);
        assertEquals("000802", lock);
        // Locking tag A needs its access password 55667788. Afterwards USER writes need that
        // password too, and relocking with action 0x20 lets writes with the zero password through
        // again.
        assertFalse(reader.lockMem("00000000", 1, 32, 96, EPC_A, lock));
        assertTrue(reader.lockMem("55667788", 1, 32, 96, EPC_A, lock));
        assertFalse(reader.writeData("00000000", 1, 32, 96, EPC_A, 3, 0, 1, "1234"));
        assertTrue(reader.writeData("55667788", 1, 32, 96, EPC_A, 3, 0, 1, "1234"));
        assertTrue(reader.lockMem("55667788", 1, 32, 96, EPC_A, reader.generateLockCode(user, 0x20)));
        assertTrue(reader.writeData("00000000", 1, 32, 96, EPC_A, 3, 0, 1, "5678"));
    }

    @Test
    public void killNeedsANonZeroKillPassword() {
        // Tag B has a zero kill password and cannot be killed; tag A dies only with 11223344,
        // after which only B answers.
        assertFalse(reader.killTag("00000000", 1, 32, 96, EPC_B));
        assertFalse(reader.killTag("99999999", 1, 32, 96, EPC_A));
        assertTrue(reader.killTag("11223344", 1, 32, 96, EPC_A));
        assertEquals(EPC_B, reader.inventorySingleTag().getEPC());
    }

    @Test
    public void blockPermalockProtectsUserWords() {
        // The 1 in the sixth argument sets a permalock with mask 0x80 0x00 on USER from block 0;
        // the same call with 0 there fills status with the current mask.
        assertTrue(reader.uhfBlockPermalock("00000000", 1, 32, 96, EPC_B, 1, 3, 0, 1, new byte[]{(byte) 0x80, 0}));
        byte[] status = new byte[2];
        assertTrue(reader.uhfBlockPermalock("00000000", 1, 32, 96, EPC_B, 0, 3, 0, 1, status));
        assertArrayEquals(new byte[]{(byte) 0x80, 0}, status);
        // Word 0 is now locked, while word 1 still takes writes.
        assertFalse(reader.writeData("00000000", 1, 32, 96, EPC_B, 3, 0, 1, "1234"));
        assertTrue(reader.writeData("00000000", 1, 32, 96, EPC_B, 3, 1, 1, "1234"));
    }

    @Test
    public void selectFilterLimitsTheInventory() throws InterruptedException {
        assertTrue(reader.setFilter(1, 32, 96, EPC_B));
        List<UHFTAGInfo> tags = inventory(1);
        assertEquals(1, tags.size());
        assertEquals(EPC_B, tags.get(0).getEPC());
        // A zero-length filter clears the selection, so both tags answer again.
        assertTrue(reader.setFilter(1, 0, 0, "00"));
        assertEquals(2, inventory(1).size());
    }

    @Test
    public void rfSettingsReadBackAndSoftReset() {
        assertTrue(reader.setFrequencyMode((byte) 4));
        assertEquals(4, reader.getFrequencyMode());
        assertTrue(reader.setProtocol(1));
        assertEquals(1, reader.getProtocol());
        assertTrue(reader.setFreHop(920.125f));
        // A hop to 100 is refused while 920.125 is accepted.
        assertFalse(reader.setFreHop(100f));
        assertTrue(reader.setRFLink(2));
        assertEquals(2, reader.getRFLink());
        assertTrue(reader.setTagFocus(true));
        assertTrue(reader.setCW(1));
        assertEquals(1, reader.getCW());
        assertTrue(reader.setPwm(1000, 200));
        assertArrayEquals(new int[]{1000, 200}, reader.getPwm());
        Gen2Entity gen2 = reader.getGen2();
        gen2.setQ(6);
        gen2.setQuerySession(2);
        assertTrue(reader.setGen2(gen2));
        assertEquals(6, reader.getGen2().getQ());
        assertEquals(2, reader.getGen2().getQuerySession());
        // The soft reset puts frequency mode back to its default of 1.
        assertTrue(reader.resetUHFSoft());
        assertEquals(1, reader.getFrequencyMode());
    }

    @Test
    public void beepAndGpio() {
        assertTrue(reader.setBeep(0));
        // Index 1 of getBeep holds the state just set.
        assertEquals(0, reader.getBeep()[1]);
        assertTrue(reader.setGPO((byte) 1, (byte) 1, (byte) 0));
        // GPO 3 is refused, and getGPI lists two inputs.
        assertFalse(reader.setGPO((byte) 3, (byte) 1, (byte) 0));
        assertEquals(2, reader.getGPI().size());
    }

    @Test
    public void antennasMaskDwellAndPower() {
        putTag("E20000000000000000000003", TID_A, null, 3);
        assertTrue(reader.setAntenna(Arrays.asList(new AntennaState(AntennaNameEnum.ANT3, true))));
        // With only ANT3 enabled, the single inventory finds the tag placed on antenna 3 rather
        // than tags A and B on antenna 1.
        assertEquals("E20000000000000000000003", reader.inventorySingleTag().getEPC());
        List<AntennaState> ants = reader.getAntenna();
        assertFalse(ants.get(0).isEnable());
        assertTrue(ants.get(2).isEnable());
        assertTrue(reader.setAntennaWorkTime(AntennaNameEnum.ANT2, 300));
        assertEquals(300, reader.getAntennaWorkTime(AntennaNameEnum.ANT2));
        assertTrue(reader.setPower(AntennaNameEnum.ANT2, 20));
        assertEquals(20, reader.getPower(AntennaNameEnum.ANT2));
        assertEquals(4, reader.getPowerAll().size());
        try {
            // Power 31 is out of range and throws instead of returning false.
            reader.setPower(AntennaNameEnum.ANT1, 31);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void networkSettingsAndWorkMode() {
        ReaderIPEntity ip = new ReaderIPEntity("127.0.0.1", 8888);
        ip.setSubnetMask("255.255.255.0");
        ip.setGateway("127.0.0.254");
        assertTrue(reader.setIPAndPort(ip));
        ReaderIPEntity back = reader.getIPAndPort();
        assertEquals("127.0.0.1", back.getIp());
        assertEquals(8888, back.getPort());
        assertEquals("127.0.0.254", back.getGateway());
        assertTrue(reader.setDestinationIPAndPort(new ReaderIPEntity("127.0.0.2", 9000)));
        assertEquals("127.0.0.2", reader.getDestinationIPAndPort().getIp());
        assertTrue(reader.setWorkMode(1));
        assertEquals(1, reader.getWorkMode());
    }

    @Test
    public void firmwareUpdateRunsInBootMode() {
        // Update start is refused until the module jumps to boot; stop is refused before any data
        // block and accepted after one 64-byte block.
        assertFalse(reader.uhfStartUpdate());
        assertTrue(reader.uhfJump2Boot());
        assertTrue(reader.uhfStartUpdate());
        assertFalse(reader.uhfStopUpdate());
        assertTrue(reader.uhfUpdating(new byte[64]));
        assertTrue(reader.uhfStopUpdate());
        assertTrue(reader.uhfJump2BootToSTM32());
    }
}
