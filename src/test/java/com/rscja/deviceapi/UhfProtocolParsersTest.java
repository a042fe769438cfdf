/*
 * Checks three frame parsers against frames they build themselves or get back from UrxReader.feed,
 * which answers each request frame with a reply frame. The IP test sets the configuration and then
 * reads it back. It passes only if the reply to the get request carries what the set request
 * stored. Hand-built frames whose status byte is 0 must parse as refusals.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import org.junit.Test;

import standin.UrxReader;

import static com.rscja.utility.StringUtility.hexString2Bytes;
import static org.junit.Assert.*;

public class UhfProtocolParsersTest {

    @Test
    public void readerIpFramesRoundTrip() {
        UhfReaderProtocolParser p = new UhfReaderProtocolParser();
        UrxReader reader = new UrxReader();
        ReaderIPEntity ip = new ReaderIPEntity("127.0.0.1", 8080);
        ip.setSubnetMask("255.255.0.0");
        ip.setGateway("127.0.0.254");
        assertTrue(p.parseSetReaderIpData(reader.feed(p.setReaderIpSendData(ip))));
        ReaderIPEntity back = p.parseGetReaderIpData(reader.feed(p.getReaderIpSendData()));
        assertEquals("127.0.0.1", back.getIp());
        assertEquals(8080, back.getPort());
        assertEquals("255.255.0.0", back.getSubnetMask());
        assertEquals("127.0.0.254", back.getGateway());
        assertFalse(p.parseSetReaderIpData(p.buildFrame(0xA2, new byte[]{0})));
    }

    @Test
    public void readReplyAndTagRecord() {
        UHFProtocolParser p = new UHFProtocolParser();
        assertEquals("CAFE", p.parseReadData(p.buildFrame(0x85, hexString2Bytes("01000001CAFE"))));
        // Differs from the previous payload only in its fourth byte (02 instead of 01), and that
        // alone makes the parser return null.
        assertNull(p.parseReadData(p.buildFrame(0x85, hexString2Bytes("01000002CAFE"))));
        // By EPC Gen2, PC word 0x3000 holds 0x30 >> 3 = 6 EPC words in its top five bits, so 12
        // bytes of EPC follow, then the 12-byte TID, then two bytes the parser turns into the
        // RSSI.
        UHFTAGInfo tag = p.parseInventorySingleTagData(p.buildFrame(0x81,
                hexString2Bytes("3000" + "E20000000000000000000001" + "E2801170200000000000000A" + "FDA3")));
        assertEquals("E20000000000000000000001", tag.getEPC());
        assertEquals("E2801170200000000000000A", tag.getTid());
        assertEquals("-60.40", tag.getRssi());
    }

    @Test
    public void simpleParserBeepReply() {
        UhfSimpleProtocolParser p = new UhfSimpleProtocolParser();
        // Laid out as DataHandleTest.frame builds frames: A5 5A, total length 0x0008, command 0xEB
        // with no data, XOR check 0x00 ^ 0x08 ^ 0xEB = 0xE3, then 0D 0A.
        assertArrayEquals(hexString2Bytes("A55A0008EBE30D0A"), p.getReadTagSendData());
        assertTrue(p.parseBeepData(p.buildFrame(0xA2, new byte[]{1})));
        assertFalse(p.parseBeepData(p.buildFrame(0xA2, new byte[]{0})));
    }
}
