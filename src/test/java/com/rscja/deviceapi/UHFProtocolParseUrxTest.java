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
    static final String EPC = "E2000017221101441890AB12", TID = "E2801105200075A1B2C3D4E5";
    private final UrxReader reader = new UrxReader();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final UHFProtocolParseUrxFromJava p = UHFProtocolParseUrxFromJava.getInstance();
    private final UHFProtocolParseFromJava h = UHFProtocolParseFromJava.getInstance();

    @Before
    public void setUp() {
        reader.setSink(b -> {
            synchronized (out) {
                out.writeBytes(b);
            }
        });
        reader.addTag(EPC, TID, "0011223344556677");
    }

    private byte[] ask(byte[] frame) {
        synchronized (out) {
            out.reset();
        }
        reader.receive(frame, frame.length);
        synchronized (out) {
            return out.toByteArray();
        }
    }

    @Test
    public void readerSettingsRoundTrip() {
        assertEquals("V2.10.5", p.parseVersionData(ask(p.getVersionSendData())));
        assertEquals("V1.23", p.parseSTM32VersionData(ask(p.getSTM32VersionSendData())));
        assertTrue(p.parseSetPowerData(ask(p.setPowerSendData(26))));
        assertEquals(26, p.parseGetPowerData(ask(p.getPowerSendData())));
        assertTrue(p.parseSetFrequencyModeData(ask(p.setFrequencyModeSendData(0x08))));
        assertEquals(8, p.parseGetFrequencyModeData(ask(p.getFrequencyModeSendData())));
        assertTrue(p.parseSetJumpFrequencyData(ask(p.setJumpFrequencySendData(915250))));
        assertTrue(p.parseSetGen2Data(ask(p.setGen2SendData((char) 1, (char) 2, (char) 1, (char) 1, (char) 4, (char) 0,
                (char) 15, (char) 1, (char) 2, (char) 1, (char) 3, (char) 2, (char) 1, (char) 4))));
        assertArrayEquals(new byte[]{1, 2, 1, 1, 4, 0, 15, 1, 2, 1, 3, 2, 1, 4}, p.parseGetGen2Data(ask(p.getGen2SendData())));
        assertTrue(p.parseSetCWData(ask(p.setCWSendData((char) 1))));
        assertEquals(1, p.parseGetCWData(ask(p.getCWSendData())));
        assertTrue(p.parseSetProtocolData(ask(p.setProtocolSendData(1))));
        assertEquals(1, p.parseGetProtocolData(ask(p.getProtocolSendData())));
        assertTrue(p.parseSetRFLinkData(ask(p.setRFLinkSendData(3))));
        assertEquals(3, p.parseGetRFLinkData(ask(p.getRFLinkSendData())));
        assertTrue(p.parseFastIdData(ask(p.setFastIdSendData(1))));
        assertTrue(p.parseGetFastIdData(ask(p.getFastIDSendData())));
        assertTrue(p.parseSetTagfocusData(ask(p.setTagfocusSendData((char) 1))));
        assertEquals(1, p.parseGetTagfocusData(ask(p.getTagfocusSendData())));
        assertTrue(p.parseSetEPCAndTIDUserModeData(ask(p.setEPCAndTIDUserModeSendData(2, 4))));
        assertArrayEquals(new byte[]{2, 2, 4}, p.parseGetEPCTIDModeData(ask(p.getEPCTIDModeSendData((char) 0, (char) 0))));
        assertTrue(p.parseSetEPCModeData(ask(p.setEPCModeSendData())));
        assertEquals(26, p.parseTemperatureData(ask(p.getTemperatureSendData())));
        reader.temperature = 0xF830;
        assertEquals(-20, p.parseTemperatureData(ask(p.getTemperatureSendData())));
    }

    @Test
    public void handheldExtrasBootAndFlash() {
        assertTrue(h.parseBeepData(ask(h.getBeepSendData(false))));
        assertEquals(80, h.parseBatteryData(ask(h.getBatterySendData())));
        reader.barcode = "6901234567892".getBytes();
        assertEquals("6901234567892", new String(h.parseBarcodeData(ask(h.getScanBarcodeSendData()))));
        assertTrue(h.parseSetReaderAwaitSleepTimeData(ask(h.setReaderAwaitSleepTimeSendData((char) 30))));
        assertEquals(30, h.parseGetReaderAwaitSleepTimeData(ask(h.getReaderAwaitSleepTimeSendData())));
        assertTrue(h.parseSetR6WorkModeData(ask(h.setR6WorkmodeSendData((char) 1))));
        assertTrue(h.parseUHFJump2BootData(ask(h.uhfJump2BootSendData((char) 1))));
        assertTrue(h.parseUHFStartUpdateData(ask(h.uhfStartUpdateSendData())));
        assertTrue(h.parseUHFUpdatingData(ask(h.uhfUpdatingSendData(new byte[64]))));
        assertTrue(h.parseUHFStopUpdateData(ask(h.UHFStopUpdateSendData())));

        assertEquals(0, h.parseBtGetAllTagNumFromFlashData(ask(h.btGetAllTagNumFromFlashSendData())));
        h.parseInventorySingleTagData(ask(h.getInventorySingleTagSendData()));
        assertEquals(1, h.parseBtGetAllTagNumFromFlashData(ask(h.btGetAllTagNumFromFlashSendData())));
        byte[] dump = h.parseBtGetTagDataFromFlashData(ask(h.btGetTagDataFromFlashSendData()));
        assertEquals(1, dump[0]);
        assertEquals(EPC, StringUtility.bytes2HexString(Arrays.copyOfRange(dump, 2, 2 + dump[1]), dump[1]));
        assertTrue(h.parseBtDeleteAllTagToFlashData(ask(h.btDeleteAllTagToFlashSendData())));
    }

    @Test
    public void inventoriesReportTagRecords() throws Exception {
        UHFTAGInfo tag = p.parseInventorySingleTagData(ask(p.getInventorySingleTagSendData()));
        assertEquals(EPC, tag.getEPC());
        assertEquals("-60.50", tag.getRssi());
        assertNull(tag.getTid());

        p.parseSetEPCAndTIDUserModeData(ask(p.setEPCAndTIDUserModeSendData(1, 2)));
        tag = p.parseInventorySingleTagData(ask(p.getInventorySingleTagSendData()));
        assertEquals(TID, tag.getTid());
        assertEquals("22334455", tag.getUser());

        List<UHFTAGInfo> buffered = p.parseReadTagDataEPC_TID_USER(ask(p.getReadTagSendData()));
        assertEquals(1, buffered.size());
        assertEquals(TID, buffered.get(0).getTid());

        ask(p.getStartInventoryTagSendData());
        byte[] stream;
        do {
            Thread.sleep(5);
            synchronized (out) {
                stream = out.toByteArray();
            }
        } while (stream.length == 0);
        assertEquals(EPC, p.parseContinuousInventoryTagData(stream).getEPC());
        byte[] r = ask(p.getStopInventorySendData());
        assertTrue(p.parseStopInventoryData(Arrays.copyOfRange(r, r.length - 9, r.length)));
    }

    @Test
    public void memoryWriteEraseLockAndKill() {
        String user = p.parseReadData(ask(p.getReadSendData("00000000", 1, 32, 96, EPC, 3, 0, 4)));
        assertEquals("0011223344556677", user);
        assertTrue(p.parseWriteData(ask(p.getWriteSendData("00000000", 0, 0, 0, "", 3, 1, 1, "ABCD"))));
        assertTrue(p.parseBlockWriteData(ask(p.blockWriteDataSendData("00000000", (char) 1, 32, 8, "E2", (char) 3, 2, (char) 1, "1234"))));
        assertTrue(p.parseBlockEraseDataData(ask(p.blockEraseDataSendData("00000000", (char) 0, 0, 0, "", (char) 3, 3, (char) 1))));
        assertEquals("0011ABCD12340000", p.parseReadData(ask(p.getReadSendData("00000000", 0, 0, 0, "", 3, 0, 4))));
        assertNull(p.parseReadData(ask(p.getReadSendData("00000000", 1, 32, 8, "FF", 3, 0, 1))));

        // access password, then USER locked: writable with the password only
        assertTrue(p.parseWriteData(ask(p.getWriteSendData("00000000", 0, 0, 0, "", 0, 0, 4, "0000000112345678"))));
        String code = p.generateLockCode(new ArrayList<>(Arrays.asList(0x50)), 0x10);
        assertFalse(p.parseLockData(ask(p.getLockSendData("00000000", 0, 0, 0, "", code))));
        assertTrue(p.parseLockData(ask(p.getLockSendData("12345678", 0, 0, 0, "", code))));
        assertFalse(p.parseWriteData(ask(p.getWriteSendData("00000000", 0, 0, 0, "", 3, 0, 1, "FFFF"))));
        assertTrue(p.parseWriteData(ask(p.getWriteSendData("12345678", 0, 0, 0, "", 3, 0, 1, "FFFF"))));

        assertFalse(p.parseKillData(ask(p.getKillSendData("00000000", 0, 0, 0, ""))));
        assertTrue(p.parseKillData(ask(p.getKillSendData("00000001", 1, 32, 96, EPC))));
        assertNull(p.parseInventorySingleTagData(ask(p.getInventorySingleTagSendData())));
    }

    @Test(expected = IllegalArgumentException.class)
    public void writeDataShorterThanWordCountIsRefused() {
        p.getWriteSendData("00000000", 0, 0, 0, "", 3, 0, 2, "ABCD");
    }

    @Test
    public void urxConfigurationRoundTrip() {
        assertTrue(p.parseSetReaderIpData(ask(p.setReaderIpSendData(new UhfIpConfig("10.0.0.200", 8888)))));
        UhfIpConfig ip = p.parseGetReaderIpData(ask(p.getReaderIpSendData()));
        assertEquals("10.0.0.200", ip.getIp());
        assertEquals(8888, ip.getPort());
        assertTrue(p.parseSetReaderDestIpData(ask(p.setReaderDestIpSendData(new UhfIpConfig("10.0.0.1", 9090)))));
        assertEquals(9090, p.parseGetReaderDestIpData(ask(p.getReaderDestIpSendData())).getPort());
        assertTrue(p.parseBeepData(ask(p.getBeepSendData(false))));
        assertEquals(0, p.parseGetReaderBeepStatusData(ask(p.getReaderBeepStatusSendData())));
        assertTrue(p.parseSetSoftResetData(ask(p.getSetSoftResetSendData())));
        assertTrue(p.parseSetAntData(ask(p.setAntSendData((char) 1, new byte[]{0x01, (byte) 0x81}))));
        assertArrayEquals(new byte[]{0x01, (byte) 0x81}, p.parseGetAntData(ask(p.getAntSendData())));
        assertTrue(p.parseSetAntWorkTimeReceiveData(ask(p.setAntWorkTimeSendData((byte) 2, 300))));
        assertEquals(300, p.parseGetAntWorkTimeReceiveData(ask(p.getAntWorkTimeSendData((byte) 2))));
        assertTrue(p.parseSetWorkModeReceiveData(ask(p.setWorkModeSendData(1))));
        assertEquals(1, p.parseGetWorkModeReceiveData(ask(p.getWorkModeSendData())));
        assertTrue(p.parseSetTriggerWorkModeParaReceiveData(ask(p.setTriggerWorkModeParaSendData(1, 500, 1000, 2))));
        assertArrayEquals(new int[]{1, 500, 1000, 2}, p.parseGetTriggerWorkModeParaReceiveData(ask(p.getTriggerWorkModeParaSendData())));
        assertTrue(p.parseSetIOControlReceiveData(ask(p.setIOControlSendData((byte) 1, (byte) 1, (byte) 1))));
        reader.inputs = new byte[]{1, 0};
        assertArrayEquals(new byte[]{1, 0}, p.parseGetIOControlReceiveData(ask(p.getIOControlSendData())));
    }

    @Test
    public void frameLayoutChecksumAndSplit() {
        byte[] f = p.getReadTagSendData();
        assertEquals("A55A0008E0E80D0A", StringUtility.bytes2HexString(f, f.length));
        byte[] reply = ask(p.getPowerSendData());
        assertTrue(p.checkData(reply));
        byte[] noisy = new byte[reply.length + 3];
        noisy[1] = (byte) 0xA5;
        System.arraycopy(reply, 0, noisy, 3, reply.length);
        assertEquals(30, p.parseGetPowerData(noisy));
        assertEquals(-1, p.parseGetPowerData(ask(p.getVersionSendData())));
        reply[5] ^= 1;
        assertFalse(p.checkData(reply));
        assertEquals(-1, p.parseGetPowerData(reply));
    }
}
