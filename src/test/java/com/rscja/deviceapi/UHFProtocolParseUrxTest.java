/*
 * Runs request frames from UHFProtocolParseUrxFromJava and UHFProtocolParseFromJava through an
 * in-process UrxReader and feeds what the reader writes back into the matching parse method. ask()
 * clears the shared output buffer, hands the frame to the reader and returns what was written
 * meanwhile; the lock on out matters because continuous inventory keeps writing after receive
 * returns. A new UrxReader is made for every test, holding one tag, while both codecs come from
 * getInstance and are shared. Beyond round trips, the tests check tag records, memory access with
 * lock and kill, argument checking, frame layout and checksum, and resync past leading noise.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.UrxReader;

/** The frame codecs against the URx reader stand-in's bytes: each SendData asks, each parse reads. */
public class UHFProtocolParseUrxTest {
    /**
     * The tag's USER data 0011223344556677 and these IDs are what the read and inventory
     * assertions compare against.
     */
    static final String EPC = "E2000017221101441890AB12", TID = "E2801105200075A1B2C3D4E5";
    private final UrxReader reader = new UrxReader();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final UHFProtocolParseUrxFromJava urx = UHFProtocolParseUrxFromJava.getInstance();
    private final UHFProtocolParseFromJava handheld = UHFProtocolParseFromJava.getInstance();

    @Before
    public void setUp() {
        // The sink appends under the same lock that ask() and the polling loop take, so a read
        // never sees half a write.
        reader.setSink(b -> {
            synchronized (out) {
                out.writeBytes(b);
            }
        });
        // A USER bank of four words lets the word-level write, erase and read checks address words
        // 0 to 3.
        reader.addTag(EPC, TID, "0011223344556677");
    }

    /**
     * Any bytes the reader wrote before this call are dropped, so the result holds only the reply
     * to this frame.
     */
    private byte[] ask(byte[] frame) {
        synchronized (out) {
            out.reset();
        }
        // The reader answers through the sink inside receive for ordinary commands, so the buffer
        // is complete when receive returns.
        reader.receive(frame, frame.length);
        synchronized (out) {
            return out.toByteArray();
        }
    }

    @Test
    public void readerSettingsRoundTrip() {
        assertEquals("V2.10.5", urx.parseVersionData(ask(urx.getVersionSendData())));
        assertEquals("V1.23", urx.parseSTM32VersionData(ask(urx.getSTM32VersionSendData())));
        assertTrue(urx.parseSetPowerData(ask(urx.setPowerSendData(26))));
        assertEquals(26, urx.parseGetPowerData(ask(urx.getPowerSendData())));
        assertTrue(urx.parseSetFrequencyModeData(ask(urx.setFrequencyModeSendData(0x08))));
        assertEquals(8, urx.parseGetFrequencyModeData(ask(urx.getFrequencyModeSendData())));
        assertTrue(urx.parseSetJumpFrequencyData(ask(urx.setJumpFrequencySendData(915250))));
        assertTrue(urx.parseSetGen2Data(ask(urx.setGen2SendData((char) 1, (char) 2, (char) 1, (char) 1, (char) 4, (char) 0,
                (char) 15, (char) 1, (char) 2, (char) 1, (char) 3, (char) 2, (char) 1, (char) 4))));
        // The 14 values sent to setGen2SendData come back in the same order.
        assertArrayEquals(new byte[]{1, 2, 1, 1, 4, 0, 15, 1, 2, 1, 3, 2, 1, 4}, urx.parseGetGen2Data(ask(urx.getGen2SendData())));
        assertTrue(urx.parseSetCWData(ask(urx.setCWSendData((char) 1))));
        assertEquals(1, urx.parseGetCWData(ask(urx.getCWSendData())));
        assertTrue(urx.parseSetProtocolData(ask(urx.setProtocolSendData(1))));
        assertEquals(1, urx.parseGetProtocolData(ask(urx.getProtocolSendData())));
        assertTrue(urx.parseSetRFLinkData(ask(urx.setRFLinkSendData(3))));
        assertEquals(3, urx.parseGetRFLinkData(ask(urx.getRFLinkSendData())));
        assertTrue(urx.parseFastIdData(ask(urx.setFastIdSendData(1))));
        assertTrue(urx.parseGetFastIdData(ask(urx.getFastIDSendData())));
        assertTrue(urx.parseSetTagfocusData(ask(urx.setTagfocusSendData((char) 1))));
        assertEquals(1, urx.parseGetTagfocusData(ask(urx.getTagfocusSendData())));
        assertTrue(urx.parseSetEPCAndTIDUserModeData(ask(urx.setEPCAndTIDUserModeSendData(2, 4))));
        // The reply leads with one byte before the two values set above, giving 2, 2, 4.
        assertArrayEquals(new byte[]{2, 2, 4}, urx.parseGetEPCTIDModeData(ask(urx.getEPCTIDModeSendData((char) 0, (char) 0))));
        assertTrue(urx.parseSetEPCModeData(ask(urx.setEPCModeSendData())));
        assertEquals(26, urx.parseTemperatureData(ask(urx.getTemperatureSendData())));
        reader.temperature = 0xF830;
        // 0xF830 is -2000 as a signed 16-bit value, read as hundredths of a degree, giving -20.
        assertEquals(-20, urx.parseTemperatureData(ask(urx.getTemperatureSendData())));
    }

    @Test
    public void handheldExtrasBootAndFlash() {
        assertTrue(handheld.parseBeepData(ask(handheld.getBeepSendData(false))));
        assertEquals(80, handheld.parseBatteryData(ask(handheld.getBatterySendData())));
        reader.barcode = "6901234567892".getBytes();
        // Barcode bytes are returned raw, so the test turns them back into text.
        assertEquals("6901234567892", new String(handheld.parseBarcodeData(ask(handheld.getScanBarcodeSendData()))));
        assertTrue(handheld.parseSetReaderAwaitSleepTimeData(ask(handheld.setReaderAwaitSleepTimeSendData((char) 30))));
        assertEquals(30, handheld.parseGetReaderAwaitSleepTimeData(ask(handheld.getReaderAwaitSleepTimeSendData())));
        assertTrue(handheld.parseSetR6WorkModeData(ask(handheld.setR6WorkmodeSendData((char) 1))));
        assertTrue(handheld.parseUHFJump2BootData(ask(handheld.uhfJump2BootSendData((char) 1))));
        assertTrue(handheld.parseUHFStartUpdateData(ask(handheld.uhfStartUpdateSendData())));
        assertTrue(handheld.parseUHFUpdatingData(ask(handheld.uhfUpdatingSendData(new byte[64]))));
        assertTrue(handheld.parseUHFStopUpdateData(ask(handheld.UHFStopUpdateSendData())));

        // The flash buffer starts empty; a single inventory stores the tag it reads, raising the
        // count to 1.
        assertEquals(0, handheld.parseBtGetAllTagNumFromFlashData(ask(handheld.btGetAllTagNumFromFlashSendData())));
        handheld.parseInventorySingleTagData(ask(handheld.getInventorySingleTagSendData()));
        assertEquals(1, handheld.parseBtGetAllTagNumFromFlashData(ask(handheld.btGetAllTagNumFromFlashSendData())));
        byte[] dump = handheld.parseBtGetTagDataFromFlashData(ask(handheld.btGetTagDataFromFlashSendData()));
        assertEquals(1, dump[0]);
        // The dump is a count byte, an EPC length byte, then that many EPC bytes.
        assertEquals(EPC, StringUtility.bytes2HexString(Arrays.copyOfRange(dump, 2, 2 + dump[1]), dump[1]));
        assertTrue(handheld.parseBtDeleteAllTagToFlashData(ask(handheld.btDeleteAllTagToFlashSendData())));
    }

    @Test
    public void inventoriesReportTagRecords() throws Exception {
        UHFTAGInfo tag = urx.parseInventorySingleTagData(ask(urx.getInventorySingleTagSendData()));
        assertEquals(EPC, tag.getEPC());
        // A single inventory in the default mode reports EPC and RSSI only, with no TID.
        assertEquals("-60.50", tag.getRssi());
        assertNull(tag.getTid());

        // Mode 1 with USER start word 1 and length 2 adds TID and two USER words, bytes 2 to 5 of
        // 0011223344556677, hence 22334455.
        urx.parseSetEPCAndTIDUserModeData(ask(urx.setEPCAndTIDUserModeSendData(1, 2)));
        tag = urx.parseInventorySingleTagData(ask(urx.getInventorySingleTagSendData()));
        assertEquals(TID, tag.getTid());
        assertEquals("22334455", tag.getUser());

        // The buffered-tags read returns records in the same EPC, TID and USER layout.
        List<UHFTAGInfo> buffered = urx.parseReadTagDataEPC_TID_USER(ask(urx.getReadTagSendData()));
        assertEquals(1, buffered.size());
        assertEquals(TID, buffered.get(0).getTid());

        ask(urx.getStartInventoryTagSendData());
        byte[] stream;
        // Continuous inventory replies arrive after ask() returns, so the loop polls the shared
        // buffer until something is written.
        do {
            Thread.sleep(5);
            synchronized (out) {
                stream = out.toByteArray();
            }
        } while (stream.length == 0);
        assertEquals(EPC, urx.parseContinuousInventoryTagData(stream).getEPC());
        // The stop reply may follow more streamed tag frames, so only its last nine bytes are
        // parsed as the stop reply.
        byte[] r = ask(urx.getStopInventorySendData());
        assertTrue(urx.parseStopInventoryData(Arrays.copyOfRange(r, r.length - 9, r.length)));
    }

    @Test
    public void memoryWriteEraseLockAndKill() {
        String user = urx.parseReadData(ask(urx.getReadSendData("00000000", 1, 32, 96, EPC, 3, 0, 4)));
        assertEquals("0011223344556677", user);
        // An empty filter with length 0 targets any tag; this writes USER word 1.
        assertTrue(urx.parseWriteData(ask(urx.getWriteSendData("00000000", 0, 0, 0, "", 3, 1, 1, "ABCD"))));
        // A filter of 8 bits E2 at bit 32 matches the first EPC byte, so the block write reaches
        // the tag.
        assertTrue(urx.parseBlockWriteData(ask(urx.blockWriteDataSendData("00000000", (char) 1, 32, 8, "E2", (char) 3, 2, (char) 1, "1234"))));
        assertTrue(urx.parseBlockEraseDataData(ask(urx.blockEraseDataSendData("00000000", (char) 0, 0, 0, "", (char) 3, 3, (char) 1))));
        // Words 1, 2 and 3 now hold ABCD, 1234 and the erased 0000, beside the untouched word 0.
        assertEquals("0011ABCD12340000", urx.parseReadData(ask(urx.getReadSendData("00000000", 0, 0, 0, "", 3, 0, 4))));
        // No tag's EPC starts with FF, so nothing answers and the read gives null.
        assertNull(urx.parseReadData(ask(urx.getReadSendData("00000000", 1, 32, 8, "FF", 3, 0, 1))));

        // access password, then USER locked: writable with the password only
        assertTrue(urx.parseWriteData(ask(urx.getWriteSendData("00000000", 0, 0, 0, "", 0, 0, 4, "0000000112345678"))));
        // Bank 0x50 with action 0x10 sets bits 11 and 1, the lock that guards USER.
        String code = urx.generateLockCode(new ArrayList<>(Arrays.asList(0x50)), 0x10);
        // With a nonzero access password set, locking with 00000000 is refused.
        assertFalse(urx.parseLockData(ask(urx.getLockSendData("00000000", 0, 0, 0, "", code))));
        assertTrue(urx.parseLockData(ask(urx.getLockSendData("12345678", 0, 0, 0, "", code))));
        assertFalse(urx.parseWriteData(ask(urx.getWriteSendData("00000000", 0, 0, 0, "", 3, 0, 1, "FFFF"))));
        assertTrue(urx.parseWriteData(ask(urx.getWriteSendData("12345678", 0, 0, 0, "", 3, 0, 1, "FFFF"))));

        // Kill needs the kill password 00000001; the zero password fails.
        assertFalse(urx.parseKillData(ask(urx.getKillSendData("00000000", 0, 0, 0, ""))));
        assertTrue(urx.parseKillData(ask(urx.getKillSendData("00000001", 1, 32, 96, EPC))));
        // After the kill no tag answers, so a single inventory gives null.
        assertNull(urx.parseInventorySingleTagData(ask(urx.getInventorySingleTagSendData())));
    }

    @Test(expected = IllegalArgumentException.class)
    public void writeDataShorterThanWordCountIsRefused() {
        // Two words need eight hex digits, and ABCD has four, so the request is refused before any
        // frame is built.
        urx.getWriteSendData("00000000", 0, 0, 0, "", 3, 0, 2, "ABCD");
    }

    @Test
    public void urxConfigurationRoundTrip() {
        assertTrue(urx.parseSetReaderIpData(ask(urx.setReaderIpSendData(new UhfIpConfig("10.0.0.200", 8888)))));
        UhfIpConfig ip = urx.parseGetReaderIpData(ask(urx.getReaderIpSendData()));
        assertEquals("10.0.0.200", ip.getIp());
        assertEquals(8888, ip.getPort());
        assertTrue(urx.parseSetReaderDestIpData(ask(urx.setReaderDestIpSendData(new UhfIpConfig("10.0.0.1", 9090)))));
        assertEquals(9090, urx.parseGetReaderDestIpData(ask(urx.getReaderDestIpSendData())).getPort());
        assertTrue(urx.parseBeepData(ask(urx.getBeepSendData(false))));
        assertEquals(0, urx.parseGetReaderBeepStatusData(ask(urx.getReaderBeepStatusSendData())));
        assertTrue(urx.parseSetSoftResetData(ask(urx.getSetSoftResetSendData())));
        // The antenna bytes are returned exactly as written.
        assertTrue(urx.parseSetAntData(ask(urx.setAntSendData((char) 1, new byte[]{0x01, (byte) 0x81}))));
        assertArrayEquals(new byte[]{0x01, (byte) 0x81}, urx.parseGetAntData(ask(urx.getAntSendData())));
        assertTrue(urx.parseSetAntWorkTimeReceiveData(ask(urx.setAntWorkTimeSendData((byte) 2, 300))));
        // The work time set for antenna 2 is read back for antenna 2.
        assertEquals(300, urx.parseGetAntWorkTimeReceiveData(ask(urx.getAntWorkTimeSendData((byte) 2))));
        assertTrue(urx.parseSetWorkModeReceiveData(ask(urx.setWorkModeSendData(1))));
        assertEquals(1, urx.parseGetWorkModeReceiveData(ask(urx.getWorkModeSendData())));
        assertTrue(urx.parseSetTriggerWorkModeParaReceiveData(ask(urx.setTriggerWorkModeParaSendData(1, 500, 1000, 2))));
        // The four trigger parameters come back in the order they were set.
        assertArrayEquals(new int[]{1, 500, 1000, 2}, urx.parseGetTriggerWorkModeParaReceiveData(ask(urx.getTriggerWorkModeParaSendData())));
        assertTrue(urx.parseSetIOControlReceiveData(ask(urx.setIOControlSendData((byte) 1, (byte) 1, (byte) 1))));
        // Inputs set directly on the reader show up in the IO query reply.
        reader.inputs = new byte[]{1, 0};
        assertArrayEquals(new byte[]{1, 0}, urx.parseGetIOControlReceiveData(ask(urx.getIOControlSendData())));
    }

    @Test
    public void frameLayoutChecksumAndSplit() {
        byte[] f = urx.getReadTagSendData();
        // An 8-byte frame: header A55A, length 0008, command E0, one check byte E8, then 0D0A.
        assertEquals("A55A0008E0E80D0A", StringUtility.bytes2HexString(f, f.length));
        byte[] reply = ask(urx.getPowerSendData());
        assertTrue(urx.checkData(reply));
        byte[] noisy = new byte[reply.length + 3];
        noisy[1] = (byte) 0xA5;
        System.arraycopy(reply, 0, noisy, 3, reply.length);
        // The parser skips three leading bytes, one of them a lone A5, and still finds the power
        // reply, 30.
        assertEquals(30, urx.parseGetPowerData(noisy));
        // A reply to a different command is rejected with -1.
        assertEquals(-1, urx.parseGetPowerData(ask(urx.getVersionSendData())));
        // Flipping one bit after the header makes the check byte wrong, so both checkData and the
        // parser reject the frame.
        reply[5] ^= 1;
        assertFalse(urx.checkData(reply));
        assertEquals(-1, urx.parseGetPowerData(reply));
    }
}
