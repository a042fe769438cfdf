/*
 * Exercises the Linux USB HF readers for ISO 14443A, ISO 14443B and ISO 15693 cards, plus the PSAM
 * slot reader, against the native stub library. Each test checks both successful exchanges and the
 * refusals that follow a wrong key, a closed link, an out-of-range block or a missing init or
 * reset. The class setup points LinuxApiLoader at the stub and raises its link once. stub_put_card
 * then changes which card the readers see.
 */
package com.rscja.deviceapi.linux.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.HF15693RequestEntity;
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.TagReaderStub;
import com.rscja.utility.StringUtility;


import org.junit.BeforeClass;
import org.junit.Test;

public class UsbHFReadersTest {
    /**
     * Six bytes of 0xFF, the key these tests expect authentication to accept.
     */
    static final byte[] KEY = StringUtility.hexString2Bytes("FFFFFFFFFFFF");

    @BeforeClass
    public static void library() {
        // Runs once before any test, so every reader constructed below is backed by the stub file.
        LinuxApiLoader.getInstance().setLibraryPath(TagReaderStub.FILE.getAbsolutePath());
        // Link flag 1 is what lets connect() return true in the tests below.
        TagReaderStub.LIB.stub_set_link(1);
    }

    @Test
    public void iso14443aSelectsAuthenticatesReadsWritesAndExchangesApdus() {
        UsbIso14443AReader r = new UsbIso14443AReader();
        assertTrue(r.connect());
        // A card must be found by requestTypeA before authentication and block access are
        // attempted.
        assertNotNull(r.requestTypeA(0x52));
        // Authenticates block 4 with KEY; block 5 is then expected to be writable and readable,
        // while block 8, outside what this authentication covers, reads as null.
        assertTrue(r.authentication((byte) 0x60, (byte) 4, KEY));
        byte[] data = StringUtility.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
        assertTrue(r.writeBlock((byte) 5, data));
        assertArrayEquals(data, r.readBlock((byte) 5));
        assertNull(r.readBlock((byte) 8));
        assertEquals("0578807002", StringUtility.bytes2HexString(r.ratsTypeA()));
        // Le 04 asks for four bytes; the reply is those four plus a two-byte status word, six
        // bytes or twelve hex digits.
        assertEquals("435055209000", StringUtility.bytes2HexString(r.cpuCommand(StringUtility.hexString2Bytes("00B0000004"))));
        // Le 0xC8 asks for 200 bytes, so the expected length is 200 plus 2 status bytes, 202.
        assertEquals(202, r.cpuCommand(StringUtility.hexString2Bytes("00B00000C8")).length);
        r.disconnect();
    }

    @Test
    public void wrongKeyAndClosedLinkAreRefused() {
        UsbIso14443AReader r = new UsbIso14443AReader();
        assertTrue(r.connect());
        assertNotNull(r.requestTypeA(0x52));
        // A six-byte key other than KEY must be refused, and the failed authentication leaves
        // block 4 unreadable.
        assertFalse(r.authentication((byte) 0x60, (byte) 4, new byte[6]));
        assertNull(r.readBlock((byte) 4));
        r.disconnect();
        // After disconnect the same reader returns null instead of a card.
        assertNull(r.requestTypeA(0x52));
    }

    @Test
    public void iso14443bResetsReadsUidAndSendsCommands() {
        UsbIso14443BReader r = new UsbIso14443BReader();
        assertTrue(r.connect());
        // Only the first byte of the reset answer is checked.
        assertEquals(0x50, r.resetTypeB()[0]);
        assertEquals("1020304050607080", StringUtility.bytes2HexString(r.getUidTypeB()));
        assertEquals("6D00", StringUtility.bytes2HexString(r.sendCommand(StringUtility.hexString2Bytes("00CA0000"))));
        // Same length rule as the 14443A case: 200 requested bytes plus two status bytes.
        assertEquals(202, r.sendCommand(StringUtility.hexString2Bytes("00B00000C8")).length);
        r.disconnect();
    }

    @Test
    public void iso15693FindsTagReadsWritesAndLocksAfiAndDsfid() {
        UsbIso15693Reader r = new UsbIso15693Reader();
        assertTrue(r.connect());
        // The entity returned here is the target passed to read, write and the AFI and DSFID
        // writes below.
        HF15693RequestEntity tag = r.request15693();
        assertEquals(HF15693RequestEntity.TagType.ICODE2, tag.getType());
        assertEquals("11223344556604E0", StringUtility.bytes2HexString(tag.getUid()));
        assertTrue(r.write(tag, 3, StringUtility.hexString2Bytes("CAFEBABE")));
        assertEquals("CAFEBABE", StringUtility.bytes2HexString(r.read(tag, 3)));
        // Block 28 is expected to fail and yield null.
        assertNull(r.read(tag, 28));
        assertTrue(r.writeAFI(tag, (byte) 7));
        // Once the AFI is locked a further AFI write is refused, while the DSFID stays writable
        // until lockDsfid.
        assertTrue(r.lockAFI());
        assertFalse(r.writeAFI(tag, (byte) 8));
        assertTrue(r.writeDsfid(tag, (byte) 9));
        // A fresh request reports AFI 7 and DSFID 9, so the writes reached the tag and not just
        // the entity held here.
        assertEquals(7, r.request15693().getAfi());
        assertEquals(9, r.request15693().getDesfid());
        assertTrue(r.lockDsfid());
        assertFalse(r.writeDsfid(tag, (byte) 1));
        r.disconnect();
    }

    @Test
    public void cardsPutInFrontAreReadOneAfterTheOther() {
        UsbIso14443AReader a = new UsbIso14443AReader();
        assertTrue(a.connect());
        for (String uid : new String[]{"0A0B0C0D", "3A7F12C9"}) {
            // The last argument matches the UID's byte count, 4 here and 8 for the 'V' cards; each
            // put card becomes the one requestTypeA reports.
            TagReaderStub.LIB.stub_put_card('A', StringUtility.hexString2Bytes(uid), 4);
            assertEquals(uid, StringUtility.bytes2HexString(a.requestTypeA(0x52).getUid()));
        }
        UsbIso15693Reader v = new UsbIso15693Reader();
        TagReaderStub.LIB.stub_put_card('V', StringUtility.hexString2Bytes("01020304050604E0"), 8);
        assertEquals("01020304050604E0", StringUtility.bytes2HexString(v.request15693().getUid()));
        assertTrue(v.write(v.request15693(), 0, StringUtility.hexString2Bytes("CAFEBABE")));
        // After swapping in a second 15693 card, its block 0 reads as zeros, so the CAFEBABE
        // written above stays with the first card.
        TagReaderStub.LIB.stub_put_card('V', StringUtility.hexString2Bytes("11223344556604E0"), 8);
        assertEquals("11223344556604E0", StringUtility.bytes2HexString(v.request15693().getUid()));
        assertEquals("00000000", StringUtility.bytes2HexString(v.read(v.request15693(), 0)));
        a.disconnect();
    }

    @Test
    public void psamNeedsInitAndResetPerSlot() {
        UsbPsamReader r = new UsbPsamReader();
        assertTrue(r.connect());
        // Reset before init is refused, and a command before reset is refused too, so each slot
        // needs init, then reset, then transferCmd.
        assertNull(r.reset((byte) 2));
        assertTrue(r.init((byte) 2));
        assertNull(r.transferCmd((byte) 2, StringUtility.hexString2Bytes("0084000008")));
        byte[] atr = r.reset((byte) 2);
        assertEquals(0x3B, atr[0]);
        // Le 08 asks for eight bytes; eight plus a two-byte status word gives 10.
        assertEquals(10, r.transferCmd((byte) 2, StringUtility.hexString2Bytes("0084000008")).length);
        assertTrue(r.free((byte) 2));
        // After free the slot refuses commands again.
        assertNull(r.transferCmd((byte) 2, StringUtility.hexString2Bytes("00A40000023F00")));
        // Slot 9 is expected to be rejected by init.
        assertFalse(r.init((byte) 9));
        r.disconnect();
    }
}
