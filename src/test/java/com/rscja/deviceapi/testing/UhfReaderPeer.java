package com.rscja.deviceapi.testing;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the UHF reader at the far end of a BLE or USB link: it takes the host's bytes,
 * cuts them into A5 5A frames by LEN (anything else, e.g. USB zero padding, is skipped) and
 * answers each from its own state. Link-agnostic: GattReaderPeer and UsbReaderPeer carry the bytes.
 */
public class UhfReaderPeer {

    /** One tag in the field. Banks: 0 reserved (kill pwd, access pwd), 1 EPC (CRC, PC, EPC), 2 TID, 3 USER. */
    public static class Tag {
        public final byte[][] banks = new byte[4][];
        public final boolean[] locked = new boolean[4];
        public int rssi = 0xFFFF - 655; // -65.5 dBm
        public boolean killed;
        public int lockCode = -1;

        public Tag(String epc, String tid, String user) {
            byte[] e = hex(epc);
            banks[0] = new byte[8];
            banks[1] = new byte[4 + e.length];
            banks[1][2] = (byte) (e.length / 2 << 3);
            System.arraycopy(e, 0, banks[1], 4, e.length);
            banks[2] = Arrays.copyOf(hex(tid), 12);
            banks[3] = hex(user);
        }

        public String epc() { return hexOf(Arrays.copyOfRange(banks[1], 4, 4 + ((banks[1][2] & 0xFF) >> 3) * 2)); }
        public String read(int bank, int wordPtr, int words) { return hexOf(Arrays.copyOfRange(banks[bank], wordPtr * 2, (wordPtr + words) * 2)); }
        int accessPwd() { return ((banks[0][4] & 0xFF) << 24) | ((banks[0][5] & 0xFF) << 16) | ((banks[0][6] & 0xFF) << 8) | (banks[0][7] & 0xFF); }
        int killPwd() { return ((banks[0][0] & 0xFF) << 24) | ((banks[0][1] & 0xFF) << 16) | ((banks[0][2] & 0xFF) << 8) | (banks[0][3] & 0xFF); }
    }

    public final List<Tag> tags = new ArrayList<>();
    public final List<String> flash = new ArrayList<>();
    public byte[] version = {2, 10, 5}, stm32 = {1, 2, 3}, gen2 = {0x20, 0x40, (byte) 0x83, 0x10};
    public byte[] barcode = "ABC".getBytes();
    public int battery = 87, power = 30, region = 0x04, hopKHz, protocol, cw, temperature = 3125;
    public int mode, userPtr, userLen, r6Mode = -1, bootFlag = -1, sleep;
    public boolean beep, inventory, updating;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public byte[] filter;
    /** Every frame the host sent, command byte first. */
    public final List<byte[]> received = new ArrayList<>();

    private final ByteArrayOutputStream in = new ByteArrayOutputStream();

    public Tag addTag(String epc, String tid, String user) {
        Tag t = new Tag(epc, tid, user);
        tags.add(t);
        return t;
    }

    /** Host bytes in; the reply frames they complete out (possibly empty). */
    public synchronized byte[] feed(byte[] data) {
        in.write(data, 0, data.length);
        byte[] b = in.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i + 8 <= b.length) {
            if ((b[i] & 0xFF) != 0xA5 || (b[i + 1] & 0xFF) != 0x5A) { i++; continue; }
            int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            if (len < 8) { i++; continue; }
            if (i + len > b.length) break;
            int xor = 0;
            for (int k = i + 2; k < i + len - 3; k++) xor ^= b[k];
            if ((xor & 0xFF) != (b[i + len - 3] & 0xFF) || b[i + len - 2] != 0x0D || b[i + len - 1] != 0x0A) { i++; continue; }
            byte[] f = Arrays.copyOfRange(b, i + 4, i + len - 3);
            received.add(f);
            byte[] r = answer(f[0] & 0xFF, Arrays.copyOfRange(f, 1, f.length));
            if (r != null) out.write(r, 0, r.length);
            i += len;
        }
        in.reset();
        in.write(b, i, b.length - i);
        return out.toByteArray();
    }

    public static byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int xor = 0;
        for (int k = 2; k < f.length - 3; k++) xor ^= f[k];
        f[f.length - 3] = (byte) xor;
        f[f.length - 2] = 0x0D;
        f[f.length - 1] = 0x0A;
        return f;
    }

    /** The unsolicited key frame: A5 5A 00 09 E6 key XOR 0D 0A. */
    public static byte[] keyFrame(int key) {
        return frame(0xE6, (byte) key);
    }

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    private static int u16(byte[] p, int i) { return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF); }

    protected byte[] answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x02: return frame(0x03, version);
            case 0xC8: return frame(0xC9, stm32);
            case 0x10: power = u16(p, 2) / 100; return frame(0x11, b(1));
            case 0x12: return frame(0x13, b(0, 1, power * 100 >> 8, power * 100, power * 100 >> 8, power * 100));
            case 0x14: hopKHz = ((p[1] & 0xFF) << 16) | u16(p, 2); return frame(0x15, b(1));
            case 0x20: gen2 = p.clone(); return frame(0x21, b(1));
            case 0x22: return frame(0x23, gen2);
            case 0x24: cw = p[0]; return frame(0x25, b(1));
            case 0x26: return frame(0x27, b(cw));
            case 0x2C: region = p[1] & 0xFF; return frame(0x2D, b(1));
            case 0x2E: return frame(0x2F, b(1, region));
            case 0x34: { int t = temperature < 0 ? 0xFFFF + temperature : temperature; return frame(0x35, b(1, t >> 8, t)); }
            case 0x06:
                if (p[0] == 0) { protocol = p[1]; return frame(0x07, b(0, 1)); }
                return frame(0x07, b(1, protocol));
            case 0x6E: filter = p.clone(); return frame(0x6F, b(1));
            case 0x70: mode = p[1]; userPtr = p[2]; userLen = p[3]; return frame(0x71, b(1));
            case 0x72: return frame(0x73, b(1, mode, userPtr, userLen));
            case 0x80: { Tag t = select(1, 0, 0, null); return t == null ? frame(0x81) : frame(0x81, record(t)); }
            case 0x82: inventory = true; return null;
            case 0x8C: inventory = false; return frame(0x8D, b(1));
            case 0xE0: {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                int n = 0;
                for (Tag t : tags) {
                    if (!inventory || t.killed) continue;
                    byte[] r = record(t);
                    o.write(r.length);
                    o.write(r, 0, r.length);
                    n++;
                }
                byte[] list = o.toByteArray();
                byte[] pl = new byte[list.length + 1];
                pl[0] = (byte) n;
                System.arraycopy(list, 0, pl, 1, list.length);
                return frame(0xE1, pl);
            }
            case 0x84: case 0x86: case 0x93: case 0x95: case 0x88: case 0x8A: return access(cmd, p);
            case 0xE4:
                switch (p[0]) {
                    case 1: return frame(0xE5, b(1, battery));
                    case 3: beep = p[1] == 1; return frame(0xE5, b(1));
                    case 2: { byte[] r = new byte[barcode.length + 2]; r[0] = 2; System.arraycopy(barcode, 0, r, 1, barcode.length); return frame(0xE5, r); } // 02, code, one trailing byte
                    case 5: sleep = p[1] & 0xFF; return frame(0xE5, b(1));
                    case 6: return frame(0xE5, b(6, sleep));
                }
                return null;
            case 0xE5: r6Mode = p[1]; return frame(0xE6, b(1));
            case 0xE9:
                if ((p[0] & 0xFF) == 0xFF) { flash.clear(); return frame(0xEA, b(0, 0)); }
                return frame(0xEA, b(flash.size() >> 8, flash.size()));
            case 0xEB: {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(flash.size());
                for (String e : flash) { byte[] x = hex(e); o.write(x.length); o.write(x, 0, x.length); }
                return frame(0xEC, o.toByteArray());
            }
            case 0xC0: bootFlag = p[0] & 0xFF; return frame(0xC1, b(1));
            case 0xC2: updating = true; firmware.reset(); return frame(0xC3, b(1));
            case 0xC4: firmware.write(p, 0, p.length); return frame(0xC5, b(updating ? 1 : 0));
            case 0xC6: updating = false; return frame(0xC7, b(1));
        }
        return null;
    }

    /**
     * Read, write, block write, block erase, lock and kill: pwd(4), filter bank, ptr16, bits16,
     * mask, then the operation's own fields. As in Gen2, the access password is needed (secured
     * state) to lock, to touch the reserved bank and to write a locked bank; kill needs the kill password.
     */
    private byte[] access(int cmd, byte[] p) {
        int pwd = u16(p, 0) << 16 | u16(p, 2);
        int fBits = u16(p, 7), i = 9 + (fBits + 7) / 8;
        Tag t = select(p[4], u16(p, 5), fBits, Arrays.copyOfRange(p, 9, i));
        int reply = cmd == 0x93 ? 0x94 : cmd == 0x95 ? 0x96 : cmd + 1;
        if (t == null)
            return frame(reply, b(0, 1));
        boolean secured = t.accessPwd() == 0 || t.accessPwd() == pwd;
        if (cmd == 0x8A) {
            if (t.killPwd() == 0 || t.killPwd() != pwd) return frame(reply, b(0, 1));
            t.killed = true;
            return frame(reply, b(1, 0));
        }
        if (cmd == 0x88) {
            if (!secured) return frame(reply, b(0, 3));
            t.lockCode = (p[i] & 0x0F) << 16 | u16(p, i + 1);
            for (int bank = 1; bank < 4; bank++) {
                int f = bank + 1; // fields: kill, access, EPC, TID, USER
                if ((t.lockCode >> (19 - 2 * f) & 1) != 0) t.locked[bank] = (t.lockCode >> (9 - 2 * f) & 1) != 0;
            }
            return frame(reply, b(1, 0));
        }
        int bank = p[i], ptr = u16(p, i + 1), cnt = u16(p, i + 3);
        byte[] mem = t.banks[bank];
        if ((ptr + cnt) * 2 > mem.length || ((bank == 0 || cmd != 0x84 && t.locked[bank]) && !secured))
            return frame(reply, b(0, 2));
        if (cmd == 0x84) {
            byte[] r = new byte[4 + cnt * 2];
            r[0] = 1;
            r[2] = (byte) (cnt >> 8);
            r[3] = (byte) cnt;
            System.arraycopy(mem, ptr * 2, r, 4, cnt * 2);
            return frame(reply, r);
        }
        if (cmd == 0x95) Arrays.fill(mem, ptr * 2, (ptr + cnt) * 2, (byte) 0);
        else System.arraycopy(p, i + 5, mem, ptr * 2, cnt * 2);
        return frame(reply, b(1, 0));
    }

    /** First live tag whose bank matches the mask bits from bit ptr on (no mask: any tag). */
    private Tag select(int bank, int ptr, int bits, byte[] mask) {
        for (Tag t : tags) {
            if (t.killed) continue;
            boolean ok = true;
            for (int k = 0; k < bits && ok; k++) {
                int at = ptr + k;
                byte[] mem = t.banks[bank];
                ok = at / 8 < mem.length && ((mem[at / 8] >> (7 - at % 8)) & 1) == ((mask[k / 8] >> (7 - k % 8)) & 1);
            }
            if (ok) return t;
        }
        return null;
    }

    /** Tag record: PC, EPC, [TID, [USER]] by output mode, RSSI. */
    private byte[] record(Tag t) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int words = (t.banks[1][2] & 0xFF) >> 3;
        o.write(t.banks[1], 2, 2 + words * 2);
        if (mode >= 1) o.write(t.banks[2], 0, 12);
        if (mode == 2) o.write(t.banks[3], userPtr * 2, userLen * 2);
        o.write(t.rssi >> 8);
        o.write(t.rssi);
        return o.toByteArray();
    }

    public static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    public static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
