/*
 * Holds the test bodies shared by the URx transport tests. Each takes an IUHFURx that is already
 * connected, asserts that every set call succeeds, and checks that the matching get call echoes
 * the value. Callers choose the values, while these methods fix the order of calls, such as
 * jumping to boot before starting an update.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFURx;

import java.util.ArrayList;
import java.util.Arrays;

import standin.UrxReader;

/** Job bodies the URx tests run over each transport; on is 1 or 0 (protocol, CW, fast ID, tag focus). */
final class UrxJobs {
    /**
     * g carries the 14 Gen2 values in setGen2's argument order, and getGen2 must return them in
     * that same order.
     */
    static void readerSettings(IUHFURx u, int power, int band, float hop, int on, int link, char[] g, int start, int len, int update) {
        assertTrue(u.setPower(power));
        assertEquals(power, u.getPower());
        assertTrue(u.setFrequencyMode(band));
        assertEquals(band, u.getFrequencyMode());
        assertTrue(u.setFreHop(hop));
        assertTrue(u.setProtocol(on));
        assertEquals(on, u.getProtocol());
        assertTrue(u.setRFLink(link));
        assertEquals(link, u.getRFLink());
        assertTrue(u.setFastID(on == 1));
        assertTrue(u.setTagFocus(on == 1));
        assertTrue(u.setCW(on));
        assertEquals(on, u.getCW());
        assertTrue(u.setGen2(g[0], g[1], g[2], g[3], g[4], g[5], g[6], g[7], g[8], g[9], g[10], g[11], g[12], g[13]));
        assertArrayEquals(g, u.getGen2());
        assertTrue(u.setEPCAndTIDUserMode(start, len));
        // The user mode reads back as mode byte 2 followed by start and len, each narrowed to a
        // byte.
        assertArrayEquals(new byte[]{2, (byte) start, (byte) len}, u.getEPCAndTIDUserMode());
        assertTrue(u.setEPCAndTIDMode());
        assertTrue(u.setEPCMode());
        assertEquals(26, u.getTemperature());
        // Firmware update runs in this order: jump to boot, start, send one block of update bytes,
        // stop.
        assertTrue(u.uhfJump2Boot());
        assertTrue(u.uhfStartUpdate());
        assertTrue(u.uhfUpdating(new byte[update]));
        assertTrue(u.uhfStopUpdate());
    }

    static void inventory(IUHFURx u, String epc) throws InterruptedException {
        assertTrue(u.startInventoryTag());
        assertTrue(u.isWorking());
        UHFTAGInfo tag = null;
        // Polls up to 200 times, 10 ms apart (about 2 s), for the first buffered tag.
        for (int i = 0; i < 200 && tag == null; i++) {
            tag = u.readTagFromBuffer();
            Thread.sleep(10);
        }
        assertEquals(epc, tag.getEPC());
        assertTrue(u.stopInventory());
        assertFalse(u.isWorking());
    }

    static void lock(IUHFURx u) {
        // Words 0 to 3 of reserved bank 0 hold the Gen2 kill and access passwords, so this sets
        // kill 00000001 and access 12345678.
        assertTrue(u.writeData("00000000", 0, 0, 4, "0000000112345678"));
        String code = u.generateLockCode(new ArrayList<>(Arrays.asList(0x50)), 0x10);
        assertTrue(u.lockMem("12345678", code));
        // After the lock, a USER write with the zero password fails, and the GB lock of USER needs
        // the access password as well.
        assertFalse(u.writeData("00000000", 3, 0, 1, "FFFF"));
        assertFalse(u.uhfGBTagLock("00000000", IUHF.LockBank_USER, 0, 1));
        assertTrue(u.uhfGBTagLock("12345678", IUHF.LockBank_USER, 0, 1));
    }

    static void urxExtras(IUHFURx u, UrxReader r, byte[] ant, byte n, int time, int[] t, byte[] inputs, byte relay) {
        assertTrue(u.disableBeep());
        assertFalse(u.isEnableBeep());
        assertTrue(u.enableBeep());
        assertTrue(u.isEnableBeep());
        assertTrue(u.softwareReset());
        assertTrue(u.setAnt(ant));
        // getAnt returns 16 bytes, so the expectation pads ant with zeros.
        assertArrayEquals(Arrays.copyOf(ant, 16), u.getAnt());
        assertTrue(u.setAntWorkTime(n, time));
        assertEquals(time, u.getAntWorkTime(n));
        // n serves both as the antenna number and as the work mode.
        assertTrue(u.setWorkMode(n));
        assertEquals(n, u.getWorkMode());
        assertTrue(u.setTriggerWorkModePara(t[0], t[1], t[2], t[3]));
        assertArrayEquals(t, u.getTriggerWorkModePara());
        // The input levels are set on UrxReader directly and cloned, so the caller's array stays
        // separate from what the reader reports.
        r.inputs = inputs.clone();
        assertArrayEquals(inputs, u.getInputStatus());
        assertTrue(u.setRelayStatus(relay));
    }
}
