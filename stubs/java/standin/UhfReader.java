// Stand-in for a UHF reader at the far end of a link (TCP, USB, BLE): it answers the A5 5A frames
// that UHFProtocolParseFromJava and its kin build, from its own state (settings, boot/update, flash
// tag store, and a field of tags with memory banks). Hand it bytes with receive() and take its frames
// through the sink, or feed() bytes and take the replies they complete.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class UhfReader {
    /** A tag in the field: reserved (kill + access password), EPC (CRC, PC, EPC), TID, USER. */
    public static class Tag {
        public final byte[][] banks = new byte[4][];
        int lock;
        public boolean killed;
        /** GB locks as set: config << 8 | action by memory area. */
        public final Map<Integer, Integer> gbLock = new HashMap<>();

        public String epc() {
            return hexOf(Arrays.copyOfRange(banks[1], 4, 4 + ((banks[1][2] & 0xFF) >> 3) * 2));
        }

        public String read(int bank, int wordPtr, int words) {
            return hexOf(Arrays.copyOfRange(banks[bank], wordPtr * 2, (wordPtr + words) * 2));
        }

        /** Bank 1-3 locked for writing without the access password. */
        public boolean locked(int bank) {
            return (lock >> (6 - 2 * bank) & 2) != 0;
        }

        public int accessPwd() {
            return u16(banks[0], 4) << 16 | u16(banks[0], 6);
        }
    }

    public final List<Tag> tags = new ArrayList<>();
    public byte[] barcode = "ABC".getBytes();
    /**
     * These readings stay as set: every tag reports the same RSSI from rssiTenths, and battery and
     * temperature never change, unlike a real reader, where RSSI varies with each tag's signal and
     * battery and temperature are measured.
     */
    public int battery = 80, temperature = 2600, rssiTenths = -605, hopKHz, mode, r6Mode = -1, bootFlag = -1;
    public boolean beep = true;
    public volatile boolean inventory;
    /** The select filter as set: 0, bank, pointer and length in bits, mask. */
    public byte[] filter = {0, 1, 0, 0, 0, 0};
    public final Set<String> flash = new LinkedHashSet<>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** Every frame the host sent, command byte first. */
    public final List<byte[]> received = new ArrayList<>();
    /**
     * The versions answered for 0x02 and 0xC8 are fixed in this stub, while a real reader reports
     * those of its own hardware and firmware.
     */
    private final byte[] version = {2, 10, 5}, stm32 = {1, 2, 3};
    private int power = 30, region = 0x04, cw, protocol, rfLink = 2, fastId, tagFocus;
    private byte[] gen2 = {0, 0, 0x40, 0x10};
    private int userPtr, userLen, sleepTime;
    private boolean updating;
    private List<Tag> buffered = new ArrayList<>();
    private final byte[] frame = new byte[2048];
    private int frameLen;
    protected volatile Consumer<byte[]> sink;

    public void setSink(Consumer<byte[]> sink) {
        this.sink = sink;
    }

    public synchronized Tag addTag(String epc, String tid, String user) {
        Tag t = new Tag();
        byte[] e = hex(epc);
        t.banks[0] = new byte[8];
        t.banks[1] = new byte[4 + e.length];
        t.banks[1][2] = (byte) ((e.length / 2) << 3);
        System.arraycopy(e, 0, t.banks[1], 4, e.length);
        t.banks[2] = hex(tid);
        t.banks[3] = hex(user);
        tags.add(t);
        return t;
    }

    /** Host bytes in; the reply frames they complete out (possibly empty). */
    public synchronized byte[] feed(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Consumer<byte[]> s = sink;
        sink = f -> out.write(f, 0, f.length);
        receive(data, data.length);
        sink = s;
        return out.toByteArray();
    }

    /** Bytes from the host; bytes outside a frame (padding) are skipped. */
    public synchronized void receive(byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            byte b = data[i];
            if ((frameLen == 0 && b != (byte) 0xA5) || (frameLen == 1 && b != 0x5A)) {
                frameLen = b == (byte) 0xA5 ? 1 : 0;
                continue;
            }
            frame[frameLen++] = b;
            int total = frameLen < 4 ? 8 : ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            if (total < 8) {
                frameLen = 0;
            } else if (frameLen == total) {
                frameLen = 0;
                int x = 0;
                for (int k = 2; k < total - 3; k++)
                    x ^= frame[k];
                if ((byte) x == frame[total - 3] && frame[total - 2] == 0x0D && frame[total - 1] == 0x0A) {
                    received.add(Arrays.copyOfRange(frame, 4, total - 3));
                    answer(frame[4] & 0xFF, Arrays.copyOfRange(frame, 5, total - 3));
                }
            }
        }
    }

    protected void answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x02: reply(0x03, version); break;
            case 0xC8: reply(0xC9, stm32); break;
            case 0x10: power = u16(p, 2) / 100; reply(0x11, 1); break;
            case 0x12: reply(0x13, 0, 1, power * 100 >> 8, power * 100, power * 100 >> 8, power * 100); break;
            case 0x14: hopKHz = (p[1] & 0xFF) << 16 | u16(p, 2); reply(0x15, 1); break;
            case 0x20: gen2 = p; reply(0x21, 1); break;
            case 0x22: reply(0x23, gen2); break;
            case 0x24: cw = p[0]; reply(0x25, 1); break;
            case 0x26: reply(0x27, cw); break;
            case 0x2C: region = p[1]; reply(0x2D, 1); break;
            case 0x2E: reply(0x2F, 1, region); break;
            case 0x34: reply(0x35, 1, temperature >> 8, temperature); break;
            case 0x06:
                if (p[0] == 0) { protocol = p[1]; reply(0x07, 0, 1); } else reply(0x07, 1, protocol);
                break;
            case 0x52: rfLink = p[2]; reply(0x53, 1); break;
            case 0x54: reply(0x55, 1, 0, rfLink); break;
            case 0x5C: fastId = p[0]; reply(0x5D, 1); break;
            case 0x5E: reply(0x5D, 1, fastId); break; // the codec reads this reply under 0x5D
            case 0x60: tagFocus = p[0]; reply(0x61, 1); break;
            case 0x62: reply(0x63, 0, tagFocus); break;
            case 0x6E: filter = p; reply(0x6F, 1); break;
            case 0x70: mode = p[1]; userPtr = p[2] & 0xFF; userLen = p[3] & 0xFF; reply(0x71, 1); break;
            case 0x72: reply(0x73, 1, mode, userPtr, userLen); break;
            case 0x80: {
                List<Tag> tags = selected();
                buffered = tags.isEmpty() ? tags : tags.subList(0, 1);
                reply(0x81, tags.isEmpty() ? new byte[0] : record(tags.get(0)));
                break;
            }
            case 0x82: startInventory(); break;
            case 0x8C: inventory = false; reply(0x8D, 1); break;
            case 0xE0: {
                // the buffer holds what the last single inventory found, or the field while inventory runs
                List<Tag> tags = inventory ? selected() : buffered;
                buffered = new ArrayList<>();
                byte[] out = {(byte) tags.size()};
                for (Tag t : tags)
                    out = concat(out, new byte[]{(byte) record(t).length}, record(t));
                reply(0xE1, out);
                break;
            }
            case 0x84: case 0x86: case 0x93: case 0x95: case 0x88: case 0x8A: case 0x8E: access(cmd, p); break;
            case 0xE4:
                if (p[0] == 1) reply(0xE5, 1, battery);
                else if (p[0] == 2) reply(0xE5, concat(new byte[]{2}, barcode));
                else if (p[0] == 3) { beep = p[1] == 1; reply(0xE5, 1); }
                else if (p[0] == 5) { sleepTime = p[1] & 0xFF; reply(0xE5, 1); }
                else if (p[0] == 6) reply(0xE5, 6, sleepTime);
                break;
            case 0xE5: r6Mode = p[1]; reply(0xE6, 1); break;
            case 0xE9:
                if (p[0] == (byte) 0xFF) flash.clear();
                reply(0xEA, flash.size() >> 8, flash.size());
                break;
            case 0xEB: {
                byte[] out = {(byte) flash.size()};
                for (String epc : flash)
                    out = concat(out, new byte[]{(byte) (epc.length() / 2)}, hex(epc));
                reply(0xEC, out);
                break;
            }
            case 0xC0: bootFlag = p[0] & 0xFF; reply(0xC1, 1); break;
            case 0xC2: updating = bootFlag >= 0; firmware.reset(); reply(0xC3, updating ? 1 : 0); break;
            // Firmware bytes are only collected in firmware; nothing is checked or flashed, and
            // 0xC6 ends the update without applying it, unlike a real reader, which installs the
            // new firmware.
            case 0xC4: firmware.write(p, 0, p.length); reply(0xC5, updating ? 1 : 0); break;
            case 0xC6: updating = false; bootFlag = -1; reply(0xC7, 1); break;
            default: break;
        }
    }

    /** The first live tag matching the filter of an access frame: pwd(4), bank, ptr16, bits16, mask. */
    protected Tag target(byte[] p) {
        int bits = u16(p, 7);
        for (Tag c : live())
            if (matches(c, p[4], u16(p, 5), bits, Arrays.copyOfRange(p, 9, 9 + (bits + 7) / 8)))
                return c;
        return null;
    }

    /**
     * Read, write, block write, block erase, lock, kill and GB lock: password, filter, then the operation.
     * A tag with an access password other than 0 is secured only by that password; a locked field
     * then needs it to be written (reserved: also read), a permalocked one can't be written nor relocked.
     */
    private void access(int cmd, byte[] p) {
        int pwd = u16(p, 0) << 16 | u16(p, 2), i = 9 + (u16(p, 7) + 7) / 8;
        Tag t = target(p);
        if (t == null) { reply(cmd + 1, 0, 0x01); return; }
        int access = t.accessPwd();
        boolean secured = access == 0 || pwd == access;
        if (cmd == 0x8A) {
            int kill = u16(t.banks[0], 0) << 16 | u16(t.banks[0], 2);
            t.killed = kill != 0 && pwd == kill;
            reply(cmd + 1, t.killed ? 1 : 0, t.killed ? 0 : 0x06);
            return;
        }
        if (!secured && (pwd != 0 || cmd == 0x88 || cmd == 0x8E)) { reply(cmd + 1, 0, 0x06); return; }
        if (cmd == 0x8E) {
            // GB locks are only recorded in gbLock; no read, write or lock in this stub checks
            // them, whereas a real tag enforces them.
            t.gbLock.put(p[i] & 0xFF, (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF);
            reply(cmd + 1, 1, 0);
            return;
        }
        if (cmd == 0x88) {
            int code = (p[i] & 0xFF) << 16 | u16(p, i + 1), m = code >> 10;
            for (int f = 0; f < 5; f++)
                if ((t.lock >> (8 - 2 * f) & 1) == 1 && ((t.lock ^ code) & m & 3 << (8 - 2 * f)) != 0) { reply(cmd + 1, 0, 0x04); return; }
            t.lock = (t.lock & ~m) | (code & m);
            reply(cmd + 1, 1, 0);
            return;
        }
        int bank = p[i], ptr = u16(p, i + 1), cnt = u16(p, i + 3);
        byte[] m = bank >= 0 && bank < 4 ? t.banks[bank] : null;
        int f = bank == 0 ? (ptr < 2 ? 0 : 1) : bank + 1, lock = t.lock >> (8 - 2 * f) & 3;
        if (m == null || (ptr + cnt) * 2 > m.length) { reply(cmd + 1, 0, 0x03); return; }
        boolean locked = cmd == 0x84 ? bank == 0 && lock >= 2 && !secured : lock == 3 || lock == 2 && !secured;
        if (locked) { reply(cmd + 1, 0, 0x04); return; }
        if (cmd == 0x84) {
            reply(cmd + 1, concat(new byte[]{1, 0, (byte) (cnt >> 8), (byte) cnt}, Arrays.copyOfRange(m, ptr * 2, (ptr + cnt) * 2)));
            return;
        }
        byte[] data = cmd == 0x95 ? new byte[cnt * 2] : Arrays.copyOfRange(p, i + 5, i + 5 + cnt * 2);
        System.arraycopy(data, 0, m, ptr * 2, data.length);
        reply(cmd + 1, 1, 0);
    }

    private void startInventory() {
        inventory = true;
        Thread t = new Thread(() -> {
            while (inventory) {
                for (Tag tag : selected())
                    synchronized (this) {
                        if (inventory)
                            reply(0x83, record(tag));
                    }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UhfReader-inventory");
        t.setDaemon(true);
        t.start();
    }

    private synchronized List<Tag> live() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : tags)
            if (!t.killed)
                out.add(t);
        return out;
    }

    private synchronized List<Tag> selected() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : live())
            if (matches(t, filter[1], u16(filter, 2), u16(filter, 4), Arrays.copyOfRange(filter, 6, filter.length))) {
                out.add(t);
                flash.add(t.epc());
            }
        return out;
    }

    private static boolean matches(Tag t, int bank, int ptrBits, int bits, byte[] mask) {
        byte[] m = bank >= 0 && bank < 4 ? t.banks[bank] : null;
        if (bits == 0)
            return true;
        if (m == null || ptrBits + bits > m.length * 8 || mask.length * 8 < bits)
            return false;
        for (int k = 0; k < bits; k++) {
            int a = ptrBits + k;
            if ((m[a / 8] >> (7 - a % 8) & 1) != (mask[k / 8] >> (7 - k % 8) & 1))
                return false;
        }
        return true;
    }

    /** PC, EPC, then TID (modes 1, 2) and USER words (mode 2), RSSI last. */
    private byte[] record(Tag t) {
        byte[] out = Arrays.copyOfRange(t.banks[1], 2, 4 + ((t.banks[1][2] & 0xFF) >> 3) * 2);
        if (mode >= 1)
            out = concat(out, t.banks[2]);
        if (mode == 2)
            out = concat(out, Arrays.copyOfRange(t.banks[3], Math.min(userPtr * 2, t.banks[3].length), Math.min((userPtr + userLen) * 2, t.banks[3].length)));
        int v = 65535 + rssiTenths;
        return concat(out, new byte[]{(byte) (v >> 8), (byte) v});
    }

    protected void reply(int cmd, int... payload) {
        byte[] b = new byte[payload.length];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) payload[k];
        reply(cmd, b);
    }

    protected void reply(int cmd, byte[] payload) {
        Consumer<byte[]> s = sink;
        if (s != null)
            s.accept(frame(cmd, payload));
    }

    public static byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int x = 0;
        for (int k = 2; k < f.length - 3; k++)
            x ^= f[k];
        f[f.length - 3] = (byte) x;
        f[f.length - 2] = 0x0D;
        f[f.length - 1] = 0x0A;
        return f;
    }

    protected static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    protected static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    public static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        return b;
    }

    public static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
