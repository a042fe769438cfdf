package com.rscja.deviceapi.testing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The reader of RFIDWithUHFBluetooth: a UhfReaderPeer that also answers the frames DeviceAPI's UHFBT* driver uses
 * where the Java parsers have no builder: 8E GB lock, B0/B2 SM4 key get/set, B4/B6 encrypt/decrypt, B8/BA encrypted
 * USER write/read (first tag), BC authentication, BE key-data MAC. Its cipher is a XOR with key and IV (round-trips).
 */
public class BtUhfReaderPeer extends UhfReaderPeer {
    public int sm4Mode;
    public byte[] sm4Key = new byte[16], sm4Iv = new byte[16];
    public final Map<Tag, String> gbLocks = new HashMap<>();

    public byte[] sm4(byte[] d) {
        byte[] r = new byte[d.length];
        for (int k = 0; k < d.length; k++) r[k] = (byte) (d[k] ^ sm4Key[k % 16] ^ sm4Iv[k % 16]);
        return r;
    }

    private static byte[] cat(int head, byte[]... parts) {
        byte[] r = {(byte) head};
        for (byte[] p : parts) {
            int n = r.length;
            r = Arrays.copyOf(r, n + p.length);
            System.arraycopy(p, 0, r, n, p.length);
        }
        return r;
    }

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF);
    }

    @Override
    protected byte[] answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0xB0: return frame(0xB1, cat(1, new byte[]{(byte) sm4Mode}, sm4Key, sm4Iv));
            case 0xB2: sm4Mode = p[0]; sm4Key = Arrays.copyOfRange(p, 1, 17); sm4Iv = Arrays.copyOfRange(p, 17, 33); return frame(0xB3, (byte) 1);
            case 0xB4: case 0xB6: return frame(cmd + 1, cat(1, sm4(p)));
            case 0xB8: case 0xBA: {
                int ptr = u16(p, 0) * 2, n = u16(p, 2);
                byte[] user = tags.isEmpty() ? new byte[0] : tags.get(0).banks[3];
                if (ptr + n > user.length) return frame(cmd + 1, (byte) 0);
                if (cmd == 0xBA) return frame(0xBB, cat(1, sm4(Arrays.copyOfRange(user, ptr, ptr + n))));
                System.arraycopy(sm4(Arrays.copyOfRange(p, 4, 4 + n)), 0, user, ptr, n);
                return frame(0xB9, (byte) 1);
            }
            case 0xBE: {
                byte[] e = sm4(p), mac = new byte[4];
                for (int k = 0; k < e.length; k++) mac[k % 4] ^= e[k];
                return frame(0xBF, cat(1, mac));
            }
            case 0x8E: case 0xBC: {
                int pwd = u16(p, 0) << 16 | u16(p, 2), bits = u16(p, 7), i = 9 + (bits + 7) / 8;
                Tag t = null;
                for (Tag c : tags)
                    if (!c.killed && (bits == 0 || matches(c.banks[p[4]], u16(p, 5), bits, Arrays.copyOfRange(p, 9, i)))) { t = c; break; }
                if (t == null || t.accessPwd() != 0 && t.accessPwd() != pwd) return frame(cmd + 1, (byte) 0, (byte) 1);
                if (cmd == 0x8E) { gbLocks.put(t, p[i] + "," + p[i + 1] + "," + p[i + 2]); return frame(0x8F, (byte) 1, (byte) 0); }
                int ptr = u16(p, i + 1) * 2, n = u16(p, i + 3) * 2;
                byte[] mem = t.banks[p[i]];
                if (ptr + n > mem.length) return frame(0xBD, (byte) 0, (byte) 2);
                return frame(0xBD, cat(1, new byte[]{0}, sm4(Arrays.copyOfRange(p, i + 5, p.length)), Arrays.copyOfRange(mem, ptr, ptr + n)));
            }
        }
        return super.answer(cmd, p);
    }

    private static boolean matches(byte[] mem, int ptr, int bits, byte[] mask) {
        for (int k = 0; k < bits; k++) {
            int at = ptr + k;
            if (at / 8 >= mem.length || ((mem[at / 8] >> (7 - at % 8)) & 1) != ((mask[k / 8] >> (7 - k % 8)) & 1)) return false;
        }
        return true;
    }
}
