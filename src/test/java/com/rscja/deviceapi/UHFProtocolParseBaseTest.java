/*
 * Checks two static helpers of UHFProtocolParseBase without any reader: the lock payload built
 * from a list of bank codes and an action code, and the splitting of a buffered-tags reply into
 * UHFTAGInfo records. In every expected lock code, each mask bit has its action bit ten places
 * below it, as in the Gen2 lock payload.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UHFProtocolParseBaseTest {

    @Test
    public void lockCodeSetsMaskAndActionBitsPerBank() {
        // 0x080200 sets bit 19 and bit 9, one mask bit and its action bit for bank 0x10.
        assertEquals("080200", UHFProtocolParseBase.generateLockCode(new ArrayList<>(Arrays.asList(0x10)), 0x10));
        // Bank 0x50 moves the same pair down to bits 11 and 1.
        assertEquals("000802", UHFProtocolParseBase.generateLockCode(new ArrayList<>(Arrays.asList(0x50)), 0x10));
        // Action 0x30 sets both bits of a bank's pair: bank 0x40 gives mask bits 13-12 and action
        // bits 3-2, and bank 0x50 gives 11-10 and 1-0.
        assertEquals("003C0F", UHFProtocolParseBase.generateLockCode(new ArrayList<>(Arrays.asList(0x50, 0x40)), 0x30));
        // Action 0x20 leaves every action bit clear, so only mask bit 19 for bank 0x10 and bit 17
        // for bank 0x20 remain.
        assertEquals("0A0000", UHFProtocolParseBase.generateLockCode(new ArrayList<>(Arrays.asList(0x10, 0x20)), 0x20));
        // An empty bank list gives null rather than an all-zero code.
        assertNull(UHFProtocolParseBase.generateLockCode(new ArrayList<Integer>(), 0x10));
    }

    @Test
    public void bufferedTagsSplitIntoEpcTidUserRecords() {
        // Only the first TID byte is set, so the expected TID is E2 followed by eleven zero bytes.
        byte[] tid = new byte[12];
        tid[0] = (byte) 0xE2;
        // PC 0x0800 gives 0x08 >> 3 = 1 word of EPC, so this record is the PC, two EPC bytes and
        // two RSSI bytes with no TID or USER.
        byte[] rec1 = {0x08, 0x00, 0x12, 0x34, (byte) 0xFD, (byte) 0xA2};
        // 20 bytes: PC, one-word EPC, 12 TID bytes, one USER word and an RSSI of FFFF, which the
        // test expects reported as N/A.
        byte[] rec2 = new byte[2 + 2 + 12 + 2 + 2];
        rec2[0] = 0x08;
        rec2[2] = 0x56;
        rec2[3] = 0x78;
        System.arraycopy(tid, 0, rec2, 4, 12);
        rec2[16] = 0x11;
        rec2[17] = 0x22;
        rec2[18] = (byte) 0xFF;
        rec2[19] = (byte) 0xFF;
        // A count byte, then each record after its own length byte, gives three bytes of overhead
        // for two records.
        byte[] data = new byte[3 + rec1.length + rec2.length];
        data[0] = 2;
        data[1] = (byte) rec1.length;
        System.arraycopy(rec1, 0, data, 2, rec1.length);
        data[2 + rec1.length] = (byte) rec2.length;
        System.arraycopy(rec2, 0, data, 3 + rec1.length, rec2.length);

        List<UHFTAGInfo> tags = UHFProtocolParseBase.parseReadTagDataEPC_TID_USER(data);
        assertEquals(2, tags.size());
        assertEquals("1234", tags.get(0).getEPC());
        assertEquals("0800", tags.get(0).getPc());
        assertEquals("-60.50", tags.get(0).getRssi());
        assertNull(tags.get(0).getTid());
        assertEquals("5678", tags.get(1).getEPC());
        assertEquals("E20000000000000000000000", tags.get(1).getTid());
        assertEquals("1122", tags.get(1).getUser());
        assertEquals("N/A", tags.get(1).getRssi());
    }
}
