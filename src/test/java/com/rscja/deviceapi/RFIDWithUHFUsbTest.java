/*
 * Drives the RFIDWithUHFUsb singleton end to end against the native library in the directory of
 * TagReaderStub.FILE, whose link state and tag list the test sets through TagReaderStub.LIB. Each
 * test starts with the link up, two known tags and an initialised instance, and frees it
 * afterwards, so no test inherits an open connection. The cases cover connection state, power and
 * callback inventory, memory access with lock, kill and permalock, and mode, Gen2, carrier, beep
 * and firmware-update calls.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.linux.TagReaderStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.rscja.deviceapi.linux.TagReaderStub.putTag;
import static org.junit.Assert.*;

public class RFIDWithUHFUsbTest {
    /**
     * EPC_A and EPC_B differ only in their last byte, so a 96-bit EPC filter selects exactly one
     * of them.
     */
    static final String EPC_A = "E20000000000000000000001", EPC_B = "E20000000000000000000002";
    /**
     * getInstance hands out a shared object, which is why tearDown must free it before the next
     * test calls init again.
     */
    final RFIDWithUHFUsb usb = RFIDWithUHFUsb.getInstance();

    @Before
    public void setUp() {
        // The link must be up before init, because the last test shows init failing once the link
        // is 0.
        TagReaderStub.LIB.stub_set_link(1);
        TagReaderStub.LIB.stub_clear_tags();
        // EPC_A's reserved bank 1122334455667788 holds kill password 11223344 and access password
        // 55667788, the values used by lockMem and killTag below.
        putTag(EPC_A, "E2801170200000000000000A", "1122334455667788", 1);
        // EPC_B has no reserved-bank data, so its passwords stay at the all-zero default used in
        // memoryLockAndKill.
        putTag(EPC_B, "E2801170200000000000000B", null, 1);
        // Only the directory is passed, so the library is located by its usual name in that
        // folder.
        usb.setDllOrSOFilePath(TagReaderStub.FILE.getParent(), null);
        assertTrue(usb.init(null));
    }

    @After
    public void tearDown() {
        // Freeing here keeps the shared instance from staying connected into the next test.
        usb.free();
    }

    @Test
    public void initPowerAndInventoryWithCallback() throws InterruptedException {
        assertEquals(ConnectionState.CONNECTED, usb.getConnectStatus());
        assertTrue(usb.isPowerOn());
        // After free the reported state and power must both drop, and a later init must reconnect
        // from scratch.
        usb.free();
        assertEquals(ConnectionState.DISCONNECTED, usb.getConnectStatus());
        assertFalse(usb.isPowerOn());
        assertTrue(usb.init(null));
        assertEquals("UR4-1.0.0", usb.getVersion());
        assertTrue(usb.setPower(20));
        assertEquals(20, usb.getPower());
        // 31 is refused while 20 is accepted, so the allowed power range ends below 31.
        assertFalse(usb.setPower(31));
        List<UHFTAGInfo> tags = Collections.synchronizedList(new ArrayList<>());
        // The callback runs on the inventory thread, hence the synchronized list.
        usb.setInventoryCallback(tags::add);
        assertTrue(usb.startInventoryTag());
        // 300 ms gives the continuous inventory time to report each tag at least once.
        Thread.sleep(300);
        assertTrue(usb.stopInventory());
        assertTrue(tags.size() >= 2);
        // Tags arrive in the order they were added, so EPC_A comes first.
        assertEquals(EPC_A, tags.get(0).getEPC());
        assertEquals(EPC_A, usb.inventorySingleTag().getEPC());
        List<ConnectionState> states = new ArrayList<>();
        usb.setConnectionStateCallback((state, extra) -> states.add(state));
        // Dropping the link raises exactly one DISCONNECTED event, and the test expects it in the
        // plain list as soon as stub_set_link returns.
        TagReaderStub.LIB.stub_set_link(0);
        assertEquals(Collections.singletonList(ConnectionState.DISCONNECTED), states);
        assertEquals(ConnectionState.DISCONNECTED, usb.getConnectStatus());
        usb.setConnectionStateCallback(null);
        // The callback is cleared first, so the failing init with the link down adds nothing to
        // states.
        assertFalse(usb.init(null));
    }

    @Test
    public void memoryLockAndKill() {
        // Filter bank 1, bit 32, 96 bits matches the whole 12-byte EPC of EPC_B, so only that tag
        // is written, two USER words from word 0.
        assertTrue(usb.writeData("00000000", 1, 32, 96, EPC_B, 3, 0, 2, "CAFE0001"));
        assertEquals("CAFE0001", usb.readData("00000000", 1, 32, 96, EPC_B, 3, 0, 2));
        // blockWriteData takes no filter, so it writes to whichever tag answers.
        assertTrue(usb.blockWriteData("00000000", 3, 2, 1, "BEEF"));
        assertEquals("BEEF", usb.readData("00000000", 3, 2, 1));
        // Erasing word 2 makes the same read return zeros.
        assertTrue(usb.eraseData("00000000", 3, 2, 1));
        assertEquals("0000", usb.readData("00000000", 3, 2, 1));
        // Bank code 0x30 with action 0x10 locks the EPC bank, which the write refused below
        // depends on.
        String lock = usb.generateLockCode(new ArrayList<>(Collections.singletonList(0x30)), 0x10);
        // Locking needs EPC_A's access password 55667788; the all-zero default would not match.
        assertTrue(usb.lockMem("55667788", 1, 32, 96, EPC_A, lock));
        // The write goes to EPC_A's EPC bank (1), just locked, so it fails even with a filter that
        // matches the tag.
        assertFalse(usb.writeData("00000000", 1, 32, 96, EPC_A, 1, 2, 1, "1111"));
        // After the kill with 11223344, EPC_A stops answering and a single inventory finds only
        // EPC_B.
        assertTrue(usb.killTag("11223344", 1, 32, 96, EPC_A));
        assertEquals(EPC_B, usb.inventorySingleTag().getEPC());
        // The mask's top bit marks the first USER block of EPC_B as permanently locked.
        assertTrue(usb.uhfBlockPermalock("00000000", 1, 32, 96, EPC_B, 1, 3, 0, 1, new byte[]{(byte) 0x80, 0}));
        // Writing USER word 0 of EPC_B now falls in the permalocked block and is refused.
        assertFalse(usb.writeData("00000000", 1, 32, 96, EPC_B, 3, 0, 1, "1234"));
    }

    @Test
    public void modesGen2CwBeepAndUpdate() {
        // With TID and USER included in inventory, a single inventory carries a USER value, here
        // expected as 0102.
        assertTrue(usb.setEPCAndTIDUserMode(0, 1));
        assertEquals("0102", usb.inventorySingleTag().getUser());
        assertTrue(usb.setEPCMode());
        // Back in EPC-only mode the record carries no TID.
        assertNull(usb.inventorySingleTag().getTid());
        assertTrue(usb.setFrequencyMode((byte) 2));
        assertEquals(2, usb.getFrequencyMode());
        assertTrue(usb.setFreHop(865.7f));
        Gen2Entity gen2 = usb.getGen2();
        gen2.setQ(7);
        assertTrue(usb.setGen2(gen2));
        // The Gen2 round trip changes only Q, and reading it back shows the reader kept 7.
        assertEquals(7, usb.getGen2().getQ());
        assertTrue(usb.setCW(1));
        assertEquals(1, usb.getCW());
        assertTrue(usb.setBeep(1));
        // getBeep returns an array and the state just set appears at index 1.
        assertEquals(1, usb.getBeep()[1]);
        // Jump to boot, start, one 64-byte packet and stop form the order of a firmware update.
        assertTrue(usb.uhfJump2Boot());
        assertTrue(usb.uhfStartUpdate());
        assertTrue(usb.uhfUpdating(new byte[64]));
        assertTrue(usb.uhfStopUpdate());
    }
}
