/*
 * Runs SPUR4Windows over a COM port name against the stub library built as libUHFAPI.so. It covers
 * inventory with duplicate filtering, memory read and write, EPC+TID+USER mode, hop frequency,
 * PWM, free and re-init, the link watchdog, and a refused open. Each test starts from a field
 * holding one known tag with the link up.
 */
package com.rscja.deviceapi.windows.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.linux.TagReaderStub;
import com.rscja.utility.StringUtility;
import com.sun.jna.Native;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SPUR4WindowsTest {
    /**
     * Found under the jna.library.path system property, falling back to target/native.
     */
    static final File DLL = new File(System.getProperty("jna.library.path", "target/native"), "libUHFAPI.so");
    /**
     * The same file loaded directly through JNA, giving the tests the stub's control functions
     * such as stub_set_link and stub_put_tag.
     */
    static final TagReaderStub WIN = Native.load(DLL.getAbsolutePath(), TagReaderStub.class);
    static final String EPC = "E20000000000000000000042";

    @Before
    public void field() {
        WIN.stub_set_link(1);
        // Clearing before adding leaves exactly one tag in the field, whatever an earlier test put
        // there.
        WIN.stub_clear_tags();
        WIN.stub_put_tag(StringUtility.hexString2Bytes(EPC), 12, StringUtility.hexString2Bytes("E2801170200000000000000C"),
                StringUtility.hexString2Bytes("0102030405060708"), 8, null, -605, 1);
    }

    @Test
    public void comPortInventoryMemoryAndPwm() throws InterruptedException {
        SPUR4Windows r = new SPUR4Windows(DLL);
        assertTrue(r.init("COM3"));
        assertEquals(ConnectionState.CONNECTED, r.getConnectStatus());
        List<UHFTAGInfo> tags = Collections.synchronizedList(new ArrayList<>());
        r.setFilterRepeatData(1);
        r.setInventoryCallback(tags::add);
        assertTrue(r.startInventoryTag());
        Thread.sleep(300);
        r.stopInventory();
        assertEquals(1, tags.size());
        assertEquals(EPC, tags.get(0).getEPC());

        assertEquals("0102030405060708", r.readData("00000000", 3, 0, 4));
        assertTrue(r.writeData("00000000", 3, 1, 1, "ABCD"));
        assertEquals("0102ABCD", r.readData("00000000", 3, 0, 2));

        // User offset 1 word, length 2 words: after the write above the USER bank is 01 02 AB CD
        // 05 06 07 08, so words 1 and 2 are ABCD0506.
        assertTrue(r.setEPCAndTIDUserMode(1, 2));
        UHFTAGInfo single = r.inventorySingleTag();
        assertEquals("E2801170200000000000000C", single.getTid());
        assertEquals("ABCD0506", single.getUser());
        assertTrue(r.setFreHop(920.125f));

        assertTrue(r.setPwm(1000, 200));
        assertArrayEquals(new int[]{1000, 200}, r.getPwm());
        // free is called while this inventory is still running; the re-init and restart that
        // follow check that the reader is usable again.
        assertTrue(r.startInventoryTag());
        r.free();
        assertEquals(ConnectionState.DISCONNECTED, r.getConnectStatus());
        assertTrue(r.init("COM3"));
        assertTrue(r.startInventoryTag());
        r.free();
    }

    /**
     * The timeout bounds the polling loop below, which would otherwise spin forever if
     * DISCONNECTED never arrives.
     */
    @Test(timeout = 30000)
    public void watchdogReportsLinkLoss() throws InterruptedException {
        SPUR4Windows r = new SPUR4Windows(DLL);
        List<ConnectionState> states = Collections.synchronizedList(new ArrayList<>());
        r.setConnectionStateCallback((state, extra) -> states.add(state));
        assertTrue(r.init("COM3"));
        // Drops the stub link after a successful init; the test then waits for the reader to
        // report the loss with no further call made.
        WIN.stub_set_link(0);
        while (states.size() < 2)
            Thread.sleep(200);
        assertEquals(Arrays.asList(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), states);
    }

    @Test
    public void unpluggedPortDoesNotOpen() {
        WIN.stub_set_link(0);
        // With the link down, init is expected to fail.
        assertFalse(new SPUR4Windows(DLL).init("com4"));
    }
}
