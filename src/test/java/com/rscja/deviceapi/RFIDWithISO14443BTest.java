/*
 * A Robolectric test of an ISO 14443-B card read through the module. DeviceAPI places one card
 * with a fixed UID and an AID in the field, and Module.init must come first: before it, getUID
 * returns null. APDUs are passed as hex strings and the status word comes back as hex.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithISO14443BTest {

    @Test
    public void uidApduAndResetOfACardInTheField() throws Exception {
        DeviceAPI.getInstance().setISO14443BCard(new byte[]{0x11, 0x22, 0x33, (byte) 0xC4}, "A000000333010101");
        RFIDWithISO14443B rfid = RFIDWithISO14443B.getInstance();
        assertNull(rfid.getUID());
        assertTrue(Module.getInstance().init(2));
        assertEquals("112233C4", rfid.getUID());
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, (byte) 0xC4}, rfid.getUIDBytes());
        // A SELECT with the card's AID gives 9000. A different AID gives 6A82, and Lc 09 against 8
        // data bytes gives 6700.
        assertEquals("9000", rfid.sendCommand("00A4040008A000000333010101"));
        assertEquals("6A82", rfid.sendCommand("00A4040008A000000333010102"));
        assertEquals("6700", rfid.sendCommand("00A4040009A000000333010101"));
        // Instruction 84 is unsupported and gives 6D00. A non-hex command gives null.
        assertEquals("6D00", rfid.sendCommand("0084000008"));
        assertNull(rfid.sendCommand("00A4G0"));
        // The reset answer is 50, then the 4-byte UID, then 5 zero bytes, then 8171.
        assertEquals("50112233C40000000000" + "8171", rfid.reset());
        assertTrue(Module.getInstance().free());
    }
}
