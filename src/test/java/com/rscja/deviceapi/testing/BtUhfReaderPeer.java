package com.rscja.deviceapi.testing;

import java.util.Arrays;

/**
 * The reader of RFIDWithUHFBluetooth: a UhfReaderPeer that also answers the frames DeviceAPI's UHFBT* driver uses
 * where the Java parsers have no builder: B0/B2 SM4 key get/set, B4/B6 encrypt/decrypt, B8/BA encrypted
 * USER write/read (first tag), BC authentication, BE key-data MAC. Its cipher is a XOR with key and IV (round-trips).
 */
public class BtUhfReaderPeer extends UhfReaderPeer {
    public int sm4Mode;
    public byte[] sm4Key = new byte[16], sm4Iv = new byte[16];

    public byte[] sm4(byte[] d) {
        byte[] r = new byte[d.length];
        for (int k = 0; k < d.length; k++) r[k] = (byte) (d[k] ^ sm4Key[k % 16] ^ sm4Iv[k % 16]);
        return r;
    }

    @Override
    protected void answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0xB0: reply(0xB1, concat(new byte[]{1, (byte) sm4Mode}, sm4Key, sm4Iv)); return;
            case 0xB2: sm4Mode = p[0]; sm4Key = Arrays.copyOfRange(p, 1, 17); sm4Iv = Arrays.copyOfRange(p, 17, 33); reply(0xB3, 1); return;
            case 0xB4: case 0xB6: reply(cmd + 1, concat(new byte[]{1}, sm4(p))); return;
            case 0xB8: case 0xBA: {
                int ptr = u16(p, 0) * 2, n = u16(p, 2);
                byte[] user = tags.isEmpty() ? new byte[0] : tags.get(0).banks[3];
                if (ptr + n > user.length) { reply(cmd + 1, 0); return; }
                if (cmd == 0xBA) { reply(0xBB, concat(new byte[]{1}, sm4(Arrays.copyOfRange(user, ptr, ptr + n)))); return; }
                System.arraycopy(sm4(Arrays.copyOfRange(p, 4, 4 + n)), 0, user, ptr, n);
                reply(0xB9, 1);
                return;
            }
            case 0xBE: {
                byte[] e = sm4(p), mac = new byte[4];
                for (int k = 0; k < e.length; k++) mac[k % 4] ^= e[k];
                reply(0xBF, concat(new byte[]{1}, mac));
                return;
            }
            case 0xBC: {
                int pwd = u16(p, 0) << 16 | u16(p, 2), i = 9 + (u16(p, 7) + 7) / 8;
                Tag t = target(p);
                if (t == null || t.accessPwd() != 0 && t.accessPwd() != pwd) { reply(0xBD, 0, 1); return; }
                int ptr = u16(p, i + 1) * 2, n = u16(p, i + 3) * 2;
                byte[] mem = t.banks[p[i]];
                if (ptr + n > mem.length) { reply(0xBD, 0, 2); return; }
                reply(0xBD, concat(new byte[]{1, 0}, sm4(Arrays.copyOfRange(p, i + 5, p.length)), Arrays.copyOfRange(mem, ptr, ptr + n)));
                return;
            }
        }
        super.answer(cmd, p);
    }
}
