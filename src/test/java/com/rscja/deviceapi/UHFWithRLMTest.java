/*
 * Exercises the UHFWithRLM singleton under Robolectric against tags held by UHFApi, which each
 * test resets to one tag, EPC1, before opening the reader with CRC on. Inventory results are UIIs,
 * the two PC bytes then the EPC: PC 3000 gives 0x30 >> 3 = 6 words, the 12 bytes of EPC1. Calls
 * ending ByEPC address a tag by EPC, while SingleTag calls act on the one tag present. Closing in
 * tearDown keeps the shared reader from staying open into the next test.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.UHFWithRLM.BankEnum;
import com.rscja.deviceapi.UHFWithRLM.LockModeEnum;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UHFWithRLMTest {
    private static final String EPC1 = "E2003412013A0300000A1234";
    private static final String EPC2 = "E2003412013A0300000A5678";
    private static final String PWD = "00000000";
    private UHFWithRLM reader;

    @Before
    public void setUp() throws Exception {
        UHFApi.clearTags();
        // EPC1's USER bank 0000111122223333 is what the read, write and erase checks count words
        // in.
        UHFApi.putTag(EPC1, "E2801105200074AB1C2D0001", "0000111122223333");
        reader = UHFWithRLM.getInstance();
        assertTrue(reader.open(UHFWithRLM.UHFCrcFlagEnum.USE));
    }

    @After
    public void tearDown() {
        reader.close();
    }

    @Test
    public void openAndCloseSelectTheReader() {
        assertTrue(reader.close());
        // A second close fails because the reader is already closed.
        assertFalse(reader.close());
        // A closed reader returns null instead of a UII.
        assertNull(reader.inventorySingleTag());
        assertTrue(reader.open(UHFWithRLM.UHFCrcFlagEnum.NONUSE));
        // Reopening without CRC gives power 24.
        assertEquals(24, reader.getPower());
    }

    @Test
    public void inventoriesReportUiiAndEpc() {
        UHFApi.putTag(EPC2, "E2801105200074AB1C2D0002", "");
        String uii = reader.inventorySingleTag();
        // The UII is PC 3000 followed by EPC1.
        assertEquals("3000" + EPC1, uii);
        // The conversion strips the PC and its dash, leaving the EPC.
        assertEquals(EPC1, reader.convertUiiToEPC("3000-" + EPC1));

        assertTrue(reader.startInventory((byte) 0, (byte) 4));
        // readInventory yields each tag once in the order added, then null when none are left.
        assertEquals("3000" + EPC1, reader.readInventory());
        assertEquals("3000" + EPC2, reader.readInventory());
        assertNull(reader.readInventory());
        assertTrue(reader.stopOperation());
    }

    @Test
    public void byEpcMemoryOperations() {
        // Two words from USER word 1 of 0000111122223333 are 11112222.
        assertEquals("11112222", reader.readDataByEPC(PWD, BankEnum.USER, 1, 2, EPC1));
        assertTrue(reader.writeDataByEPC(PWD, BankEnum.USER, 0, "ABCD0123", EPC1));
        assertEquals("ABCD0123", reader.readDataByEPC(PWD, BankEnum.USER, 0, 2, EPC1));
        // A read length of 0 reads to the end of the bank, here all four words.
        assertEquals("ABCD012322223333", reader.readMaxDataByEPC(PWD, BankEnum.USER, 0, 0, EPC1));
        assertTrue(reader.blockWriteDataByEPC(PWD, BankEnum.USER, 2, 2, "55556666", EPC1));
        assertTrue(reader.eraseDataByEPC(PWD, BankEnum.USER, 0, 1, EPC1));
        // Word 0 was erased and words 2 and 3 replaced, giving 0000 0123 5555 6666.
        assertEquals("0000012355556666", reader.readDataByEPC(PWD, BankEnum.USER, 0, 4, EPC1));
        // EPC2 was never added in this test, so no tag matches and the read is null.
        assertNull(reader.readDataByEPC(PWD, BankEnum.USER, 0, 2, EPC2));
        // TID words 5 and 6 lie beyond the 12-byte TID of six words, so the read fails.
        assertNull(reader.readDataByEPC(PWD, BankEnum.TID, 5, 2, EPC1));

        assertTrue(reader.blockWriteEPCByEPC(PWD, 2, "11223344", EPC1));
        // The new EPC is two words, so the PC becomes 1000 (0x10 >> 3 = 2) and the UII shrinks to
        // 12 hex digits.
        assertEquals("100011223344", reader.inventorySingleTag());
    }

    @Test
    public void lockAndKillNeedThePasswords() {
        // Reserved words 0-1 become kill password 12345678 and words 2-3 access password 87654321.
        assertTrue(reader.writeDataByEPC(PWD, BankEnum.RESERVED, 0, "1234567887654321", EPC1));
        String code = reader.generateLockCode(LockModeEnum.HOLD, LockModeEnum.HOLD, LockModeEnum.HOLD, LockModeEnum.HOLD, LockModeEnum.LOCK);
        // 000C02 sets mask bits 11-10 and action bit 1, the pair for the last area, and holds the
        // rest.
        assertEquals("000C02", code);
        // Locking is refused with the zero password once an access password is set, and accepted
        // with 87654321.
        assertFalse(reader.lockMemByEPC(PWD, code, EPC1));
        assertTrue(reader.lockMemByEPC("87654321", code, EPC1));
        // The locked USER bank rejects writes with the wrong password and accepts them with the
        // access password.
        assertFalse(reader.writeDataByEPC(PWD, BankEnum.USER, 0, "FFFF", EPC1));
        assertTrue(reader.writeDataByEPC("87654321", BankEnum.USER, 0, "FFFF", EPC1));

        assertFalse(reader.killTagByEPC("00000001", EPC1));
        assertTrue(reader.killTagByEPC("12345678", EPC1));
        // A killed tag no longer answers inventory.
        assertNull(reader.inventorySingleTag());
    }

    @Test
    public void singleTagOperationsActOnTheTagInFront() {
        // Single-tag writes return the EPC of the tag written, or null when no tag answers.
        assertEquals(EPC1, reader.writeDataToSingleTag(PWD, BankEnum.USER, 0, 1, "AAAA"));
        assertEquals(EPC1, reader.blockWriteDataToSingleTag(PWD, BankEnum.USER, 1, 1, "BBBB"));
        SimpleRFIDEntity read = reader.readDataFromSingleTag(PWD, BankEnum.USER, 0, 2);
        assertEquals(EPC1, read.getId());
        assertEquals("AAAABBBB", read.getData());
        // readMax reads from word 0 to the end of USER, the two words just written and the two
        // untouched ones.
        assertEquals("AAAABBBB22223333", reader.readMaxDataFromSingleTag(PWD, BankEnum.USER, 0, 0).getData());
        // Erase and lock on a single tag return the full UII rather than the EPC.
        assertEquals("3000" + EPC1, reader.eraseDataFromSingleTag(PWD, BankEnum.USER, 0, 1));
        assertEquals("3000" + EPC1, reader.lockMemFromSingleTag(PWD, "000802"));
        // The EPC write returns the new one-word EPC.
        assertEquals("CAFE", reader.blockWriteEPCToSingleTag(PWD, 1, "CAFE"));
        // Killing returns null even on success, since the tag has just stopped answering.
        assertNull(reader.killSingleTag(PWD));
        UHFApi.clearTags();
        assertNull(reader.writeDataToSingleTag(PWD, BankEnum.USER, 0, 1, "AAAA"));
    }

    @Test
    public void multiTagReadDeliversEachTag() {
        UHFApi.putTag(EPC2, "E2801105200074AB1C2D0002", "9999");
        assertTrue(reader.startReadDataFromMultiTag(PWD, BankEnum.USER, 0, 1, 0));
        // Each call fills one tag's result into these out arrays; fLen is the data length in bytes
        // and uiiLen the UII length.
        byte[] status = new byte[1], fLen = new byte[1], fData = new byte[255], sLen = new byte[1], sData = new byte[255], uii = new byte[255], uiiLen = new byte[1];
        assertTrue(reader.getDataFromMultiTag(status, fLen, fData, sLen, sData, uii, uiiLen));
        // One word read is two bytes, and EPC1's USER word 0 starts with 00.
        assertEquals(2, fLen[0]);
        assertEquals(0x00, fData[0]);
        assertTrue(reader.getDataFromMultiTag(status, fLen, fData, sLen, sData, uii, uiiLen));
        assertEquals((byte) 0x99, fData[0]);
        // The UII is 2 PC bytes plus the 12-byte EPC, 14 bytes.
        assertEquals(14, uiiLen[0]);
        // With both tags delivered, the next call reports no more data.
        assertFalse(reader.getDataFromMultiTag(status, fLen, fData, sLen, sData, uii, uiiLen));
    }

    @Test
    public void readerSettingsAndIdentity() {
        assertTrue(reader.setPower(30));
        // 30 is accepted but the reported power stays 24, while 17 is applied.
        assertEquals(24, reader.getPower());
        assertTrue(reader.setPower(17));
        assertEquals(17, reader.getPower());
        // base 0x66,0x43: 818 MHz + 3 steps of 50 kHz; 4 channels 2 steps apart
        assertTrue(reader.setFrequency((byte) 0, (byte) 0, new byte[]{0x66, 0x43}, (byte) 4, (byte) 2, (byte) 0));
        // 818 MHz plus 3 × 50 kHz is 818.150, and the fourth channel lies 3 × 2 × 50 kHz higher,
        // at 818.450.
        assertEquals("818.150~818.450MHz", reader.getFrequency());
        assertTrue(reader.setFrequency((byte) 0, (byte) 1, new byte[]{0x66, 0x41}, (byte) 1, (byte) 0, (byte) 0));
        // The second argument 1 makes each step 125 kHz, so one step gives 818.125; with 0 the
        // same step is 50 kHz, giving 818.050.
        assertEquals("818.125~818.125MHz", reader.getFrequency());
        assertTrue(reader.setFrequency((byte) 0, (byte) 0, new byte[]{0x66, 0x41}, (byte) 1, (byte) 0, (byte) 0));
        assertEquals("818.050~818.050MHz", reader.getFrequency());
        assertTrue(reader.getPaStatus());
        // The UID is reported as 24 hex digits.
        assertEquals(24, reader.getReaderUID().length());
        assertEquals("202106180001", reader.getHardwareSerialNumber());
        assertEquals("010203", reader.getSoftwareVersion());
    }

    @Test
    public void registersFiltersAndSleep() {
        assertTrue(reader.setRegister(0x10, 1, "5A"));
        // The register value is read back as written.
        assertEquals("5A", reader.getRegister(0x10, 1));
        assertTrue(reader.saveRegister());
        assertTrue(reader.setRegister(0x10, 1, "00"));
        assertTrue(reader.resetRegister());
        // resetRegister restores the saved 5A, undoing the unsaved 00.
        assertEquals("5A", reader.getRegister(0x10, 1));

        UHFApi.putTag(EPC2, "E2801105200074AB1C2D0002", "");
        // the EPC starts at bit 32 of the EPC bank, after CRC and PC
        assertTrue(reader.addFilter(0, BankEnum.UII, 32 + 80, "5678"));
        assertTrue(reader.startGetFilterByIndex(0, 0));
        byte[] idx = new byte[1], len = new byte[1], target = new byte[1], action = new byte[1], mem = new byte[1], start = new byte[2], bits = new byte[1], mask = new byte[8], mbl = new byte[1];
        assertTrue(reader.readFilterByIndex(idx, len, target, action, mem, start, bits, mask, mbl));
        // The UII area reads back as memory bank 1.
        assertEquals(1, mem[0]);
        assertArrayEquals(new byte[]{0x56, 0x78}, new byte[]{mask[0], mask[1]});
        assertTrue(reader.selectFilterByIndex(0, 1));
        // With the filter selected only EPC2 answers, and after deleting and deselecting it the
        // default inventory resumes.
        assertEquals("3000" + EPC2, reader.inventorySingleTag());
        assertTrue(reader.deleteFilterByIndex(0));
        // Deleting an empty slot fails.
        assertFalse(reader.deleteFilterByIndex(0));
        assertTrue(reader.selectFilterByIndex(0, 0));

        assertTrue(reader.addFilter(1, BankEnum.USER, 200, "FF"));
        assertTrue(reader.startGetFilterByIndex(1, 0));
        assertTrue(reader.readFilterByIndex(idx, len, target, action, mem, start, bits, mask, mbl));
        // Pointer 200 is stored in extensible bit vector form: 200 = 1 × 128 + 72, giving 0x81
        // with the continuation bit and then 0x48.
        assertArrayEquals(new byte[]{(byte) 0x81, 0x48}, start);
        assertTrue(reader.deleteFilterByIndex(1));

        assertTrue(reader.enterSleepMode());
        // A sleeping reader answers no inventory.
        assertNull(reader.inventorySingleTag());
    }

    @Test
    public void firmwareUpdateChecksPacketsAndSize() {
        assertNotNull(reader.updateInit());
        assertTrue(reader.updateSendRN32(new byte[]{1, 2, 3, 4}));
        assertTrue(reader.updateSendSize(new byte[]{0, 0, 0, 6}));
        // Packet 0 of 0 carries four of the six announced bytes.
        assertTrue(reader.updateSendData((byte) 0, (byte) 0, 4, new byte[]{1, 2, 3, 4}));
        // A packet index beyond the announced packet count is refused, and the correct final
        // packet brings the total to six bytes.
        assertFalse(reader.updateSendData((byte) 2, (byte) 1, 2, new byte[]{5, 6}));
        assertTrue(reader.updateSendData((byte) 1, (byte) 1, 2, new byte[]{5, 6}));
        assertTrue(reader.updateCommit());
        // After a successful commit the update session is over, so a second commit fails.
        assertFalse(reader.updateCommit());
    }

    @Test
    public void lockCodePacksModesPerArea() {
        LockModeEnum h = LockModeEnum.HOLD;
        // Locking the third area sets mask bits 15-14 and action bit 5.
        assertEquals("00C020", reader.generateLockCode(h, h, LockModeEnum.LOCK, h, h));
        // Permalock sets both mask and both action bits of every area, all 20 bits.
        assertEquals("0FFFFF", reader.generateLockCode(LockModeEnum.PLOCK, LockModeEnum.PLOCK, LockModeEnum.PLOCK, LockModeEnum.PLOCK, LockModeEnum.PLOCK));
        // Perma-unlock on the first area sets mask bits 19-18 and only action bit 8.
        assertEquals("0C0100", reader.generateLockCode(LockModeEnum.PUNLOCK, h, h, h, h));
        // Unlock on the second area sets mask bits 17-16 and leaves its action bits clear.
        assertEquals("030000", reader.generateLockCode(h, LockModeEnum.UNLOCK, h, h, h));
    }
}
