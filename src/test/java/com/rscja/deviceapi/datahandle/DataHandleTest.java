/*
 * Feeds hand-built frames to the data handles, sometimes in pieces, and checks which commands and
 * tags come out. Frames with a bad checksum must vanish, and partial input must be kept until the
 * rest of the frame arrives.
 */
package com.rscja.deviceapi.datahandle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataHandleTest {

    /**
     * A frame is A5 5A, a two-byte big-endian total length (data plus 8), the command, the data,
     * an XOR of every byte from the length through the data, then 0D 0A; with two data bytes the
     * length is 0x000A.
     */
    static byte[] frame(int cmd, String hex) {
        byte[] d = StringUtility.hexString2Bytes(hex);
        byte[] f = new byte[d.length + 8];
        f[0] = (byte) 0xA5; f[1] = 0x5A; f[2] = (byte) (f.length >> 8); f[3] = (byte) f.length; f[4] = (byte) cmd;
        System.arraycopy(d, 0, f, 5, d.length);
        for (int i = 2; i < f.length - 3; i++) f[f.length - 3] ^= f[i];
        f[f.length - 2] = 0x0D; f[f.length - 1] = 0x0A;
        return f;
    }

    @Test
    public void multiTagFramesSplitAcrossReadsReachTheCallback() {
        UrAxMultiTagDataHandle h = new UrAxMultiTagDataHandle();
        List<UHFTAGInfo> tags = new ArrayList<>();
        h.setInventoryCallback(tags::add);
        // The data is a count of 2, then each record led by its length 6: PC 0800 (one EPC word),
        // two EPC bytes, and two more bytes.
        byte[] f = frame(0xEC, "0206" + "0800AABBFDA7" + "06" + "0800CCDDFDA7");
        // Cutting at byte 7 gives the handle the header plus the first two data bytes, so it must
        // hold that partial input until the rest arrives.
        h.parseBytes(Arrays.copyOf(f, 7));
        h.parseBytes(Arrays.copyOfRange(f, 7, f.length));
        assertEquals(2, tags.size());
        assertEquals("CCDD", tags.get(1).getEPC());
    }

    @Test
    public void badChecksumIsDroppedAndRepliesAreTakenBySubCommand() {
        UrAxGpioDataHandle h = new UrAxGpioDataHandle();
        byte[] bad = frame(0xA2, "3101");
        bad[bad.length - 3] ^= 1;
        h.parseBytes(bad);
        h.parseBytes(frame(0xA2, "1401"));
        h.parseBytes(frame(0xA2, "4201"));
        // The corrupted frame is dropped; the others queue in arrival order, and sub-command -1
        // takes whatever remains.
        assertNull(h.takeCmds(0xA2, 0x31));
        assertEquals(0x14, h.pollGpioCmd().subCmd);
        assertEquals(0x42, h.takeCmds(0xA2, -1).get(0).subCmd);
    }

    @Test
    public void frameLongerThan1024BytesSplitIntoNotificationsIsParsed() {
        UrAxGpioDataHandle h = new UrAxGpioDataHandle();
        // 1500 data bytes make a 1508-byte frame with length 0x05E4, sent in 20-byte pieces;
        // data.length also counts the sub-command byte 36.
        byte[] f = frame(0xA2, "36" + "01".repeat(1499));
        for (int i = 0; i < f.length; i += 20)
            h.parseBytes(Arrays.copyOfRange(f, i, Math.min(i + 20, f.length)));
        assertEquals(1500, h.takeCmds(0xA2, 0x36).get(0).data.length);
    }
}
