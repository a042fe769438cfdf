/*
 * Checks StringUtility's hex and integer conversions on a sample tag record: two PC bytes, four
 * EPC bytes and two RSSI bytes. It also confirms that integers are packed big-endian.
 */
package com.rscja.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilityTest {

    private static final byte[] RECORD = {0x30, 0x00, (byte) 0xE2, 0x00, 0x1A, (byte) 0xBC, (byte) 0xFC, 0x18};

    @Test
    public void tagRecordReadsAsParsersExpect() {
        // The length argument of six bytes drops the RSSI.
        String pcEpc = StringUtility.bytes2HexString(RECORD, 6);
        assertEquals("3000E2001ABC", pcEpc);
        assertEquals("3000", pcEpc.substring(0, 4));
        assertEquals("E2001ABC", StringUtility.bytes2HexString(RECORD, 2, 4));
        assertArrayEquals(new byte[]{(byte) 0xE2, 0x00, 0x1A, (byte) 0xBC}, StringUtility.hexString2Bytes("e2001abc"));
        assertEquals(0xBC, StringUtility.hexString2Chars("E2001ABC")[3]);
        String rssi = StringUtility.bytes2HexString2(new byte[]{RECORD[6], RECORD[7]}, 2);
        // FC18 reads as 64536, and (65535 - 64536) / 10 gives 99.9.
        assertEquals(99.9f, (65535 - Integer.parseInt(rssi, 16)) / 10.0f, 0.001f);
    }

    @Test
    public void numbersAreBigEndian() {
        // 1078 is 0x436, so it fills the last two bytes. -2 survives the round trip, so the sign
        // is kept, while four 0xFF bytes read as the unsigned long 4294967295.
        assertArrayEquals(new byte[]{0, 0, 0x04, 0x36}, StringUtility.int2Bytes(1078));
        assertEquals(1078, StringUtility.bytesToInt(StringUtility.int2Bytes(1078)));
        assertEquals(-2, StringUtility.bytesToInt(StringUtility.int2Bytes(-2)));
        assertEquals(0xFFFFFFFFL, StringUtility.byteArrayTolong(new byte[]{-1, -1, -1, -1}));
        // Bits are read most significant first, so "10001000" becomes 0x88.
        assertEquals((byte) 0x88, StringUtility.BitToByte("10001000"));
    }
}
