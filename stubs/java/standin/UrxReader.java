// Stand-in for a URx fixed UHF reader at the far end of a link (TCP or USB-to-UART): it answers the
// A5 5A frames that UHFProtocolParseFromJava / UHFProtocolParseUrxFromJava build, from its own state
// (settings, network and IO configuration, antennas, and a field of tags with memory banks).
// listen() serves it on a loopback TCP port; otherwise hand it bytes with receive() and take its
// frames through the sink.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class UrxReader {
    /** A tag in the field: reserved (kill + access password), EPC (CRC, PC, EPC), TID, USER. */
    public static class Tag {
        public final byte[][] mem = new byte[4][];
        public int rssiTenths = -605;
        int lock;
        boolean killed;

        String epcHex() {
            return hex(Arrays.copyOfRange(mem[1], 4, 4 + ((mem[1][2] & 0xFF) >> 3) * 2));
        }
    }

    public final List<Tag> field = new ArrayList<>();
    public byte[] inputs = {0, 0};
    public int battery = 80;
    public String barcode = "";
    private final byte[] version = {2, 10, 5}, stm32 = {1, 2, 3};
    private int power = 30, region = 0x04, hopKHz, cw, protocol, rfLink = 2, fastId, tagFocus, temperature = 2600;
    private byte[] gen2 = {0, 0, 0x40, 0x10}, select = {1, 0, 0, 0, 0};
    private int mode, userPtr, userLen, sleepTime, r6Mode, workMode, beep = 1, updateBytes;
    private boolean boot;
    private byte[] ip = new byte[6], destIp = new byte[6];
    private byte[] trigger = new byte[6], io = new byte[3], ant = {0, 1};
    private final int[] antTime = new int[16];
    private final Set<String> flash = new LinkedHashSet<>();
    private final byte[] frame = new byte[2048];
    private int frameLen;
    private volatile boolean inventory;
    private volatile Consumer<byte[]> sink;
    private ServerSocket server;

    public void setSink(Consumer<byte[]> sink) {
        this.sink = sink;
    }

    public synchronized Tag addTag(String epc, String tid, String user) {
        Tag t = new Tag();
        byte[] e = bytes(epc);
        t.mem[0] = new byte[8];
        t.mem[1] = new byte[4 + e.length];
        t.mem[1][2] = (byte) ((e.length / 2) << 3);
        System.arraycopy(e, 0, t.mem[1], 4, e.length);
        t.mem[2] = bytes(tid);
        t.mem[3] = bytes(user);
        field.add(t);
        return t;
    }

    /** Serves the reader on 127.0.0.1; returns the port. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "UrxReader");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        inventory = false;
        if (server != null)
            server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                OutputStream os = s.getOutputStream();
                sink = data -> {
                    synchronized (os) {
                        try {
                            os.write(data);
                        } catch (IOException ignored) {
                        }
                    }
                };
                InputStream is = s.getInputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = is.read(buf)) > 0; )
                    receive(buf, n);
            } catch (IOException ignored) {
            }
            inventory = false;
        }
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
                if ((byte) x == frame[total - 3] && frame[total - 2] == 0x0D && frame[total - 1] == 0x0A)
                    answer(frame[4] & 0xFF, Arrays.copyOfRange(frame, 5, total - 3));
            }
        }
    }

    private void answer(int cmd, byte[] p) {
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
            case 0x6E: select = Arrays.copyOfRange(p, 1, p.length); reply(0x6F, 1); break;
            case 0x70: mode = p[1]; userPtr = p[2] & 0xFF; userLen = p[3] & 0xFF; reply(0x71, 1); break;
            case 0x72: reply(0x73, 1, mode, userPtr, userLen); break;
            case 0x80: {
                List<Tag> tags = selected();
                reply(0x81, tags.isEmpty() ? new byte[0] : record(tags.get(0)));
                break;
            }
            case 0x82: startInventory(); break;
            case 0x8C: inventory = false; reply(0x8D, 1); break;
            case 0xE0: {
                List<Tag> tags = selected();
                byte[] out = {(byte) tags.size()};
                for (Tag t : tags)
                    out = concat(out, new byte[]{(byte) record(t).length}, record(t));
                reply(0xE1, out);
                break;
            }
            case 0x84: case 0x86: case 0x93: case 0x95: case 0x88: case 0x8A: access(cmd, p); break;
            case 0xE4:
                if (p[0] == 1) reply(0xE5, 1, battery);
                else if (p[0] == 2) reply(0xE5, concat(new byte[]{2}, barcode.getBytes(), new byte[1]));
                else if (p[0] == 3) { beep = p[1]; reply(0xE5, 1); }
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
                    out = concat(out, new byte[]{(byte) (epc.length() / 2)}, bytes(epc));
                reply(0xEC, out);
                break;
            }
            case 0xC0: boot = true; reply(0xC1, 1); break;
            case 0xC2: updateBytes = 0; reply(0xC3, boot ? 1 : 0); break;
            case 0xC4: updateBytes += p.length; reply(0xC5, boot ? 1 : 0); break;
            case 0xC6: boot = false; reply(0xC7, 1); break;
            case 0x28: ant = new byte[]{p[1], p[2]}; reply(0x29, 1); break;
            case 0x2A: reply(0x2B, ant); break;
            case 0x4A: antTime[p[0] & 0x0F] = u16(p, 1); reply(0x4B, 1); break;
            case 0x4C: reply(0x4D, 1, p[0], antTime[p[0] & 0x0F] >> 8, antTime[p[0] & 0x0F]); break;
            case 0x74: inventory = false; reply(0x75, 1); break;
            case 0xA1: config(p); break;
            default: break;
        }
    }

    private void config(byte[] p) {
        switch (p[0]) {
            case 0x01: ip = Arrays.copyOfRange(p, 1, 7); reply(0xA2, 1); break;
            case 0x02: reply(0xA2, concat(new byte[]{2}, ip)); break;
            case 0x03: destIp = Arrays.copyOfRange(p, 1, 7); reply(0xA2, 1); break;
            case 0x04: reply(0xA2, concat(new byte[]{4}, destIp)); break;
            case 0x05: workMode = p[1]; reply(0xA2, 1); break;
            case 0x06: reply(0xA2, 6, workMode); break;
            case 0x07: beep = p[1]; reply(0xA2, 1); break;
            case 0x08: reply(0xA2, 8, beep); break;
            case 0x09: io = Arrays.copyOfRange(p, 1, 4); reply(0xA2, 1); break;
            case 0x0A: reply(0xA2, 0x0A, inputs[0], inputs[1]); break;
            case 0x0B: trigger = Arrays.copyOfRange(p, 1, 7); reply(0xA2, 1); break;
            case 0x0C: reply(0xA2, concat(new byte[]{0x0C}, trigger)); break;
            default: break;
        }
    }

    /**
     * Read, write, block write, block erase, lock and kill: password, filter, then the operation.
     * A tag with an access password other than 0 is secured only by that password; a locked field
     * then needs it to be written (reserved: also read), a permalocked one can't be written.
     */
    private void access(int cmd, byte[] p) {
        int pwd = u16(p, 0) << 16 | u16(p, 2), fCnt = u16(p, 7), i = 9 + (fCnt + 7) / 8;
        Tag t = null;
        for (Tag c : live())
            if (matches(c, p[4], u16(p, 5), fCnt, Arrays.copyOfRange(p, 9, i))) {
                t = c;
                break;
            }
        if (t == null) { reply(cmd + 1, 0, 0x01); return; }
        int access = u16(t.mem[0], 4) << 16 | u16(t.mem[0], 6);
        boolean secured = access == 0 || pwd == access;
        if (cmd == 0x8A) {
            int kill = u16(t.mem[0], 0) << 16 | u16(t.mem[0], 2);
            t.killed = kill != 0 && pwd == kill;
            reply(cmd + 1, t.killed ? 1 : 0, t.killed ? 0 : 0x06);
            return;
        }
        if (!secured && (pwd != 0 || cmd == 0x88)) { reply(cmd + 1, 0, 0x06); return; }
        if (cmd == 0x88) {
            int code = (p[i] & 0xFF) << 16 | u16(p, i + 1), m = code >> 10;
            t.lock = (t.lock & ~m) | (code & m);
            reply(cmd + 1, 1, 0);
            return;
        }
        int bank = p[i], ptr = u16(p, i + 1), cnt = u16(p, i + 3);
        byte[] m = bank >= 0 && bank < 4 ? t.mem[bank] : null;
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
        }, "UrxReader-inventory");
        t.setDaemon(true);
        t.start();
    }

    private synchronized List<Tag> live() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : field)
            if (!t.killed)
                out.add(t);
        return out;
    }

    private synchronized List<Tag> selected() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : live())
            if (matches(t, select[0], u16(select, 1), u16(select, 3), Arrays.copyOfRange(select, 5, select.length))) {
                out.add(t);
                flash.add(t.epcHex());
            }
        return out;
    }

    private static boolean matches(Tag t, int bank, int ptrBits, int bits, byte[] mask) {
        byte[] m = bank >= 0 && bank < 4 ? t.mem[bank] : null;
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
        byte[] out = Arrays.copyOfRange(t.mem[1], 2, 4 + ((t.mem[1][2] & 0xFF) >> 3) * 2);
        if (mode >= 1)
            out = concat(out, t.mem[2]);
        if (mode == 2)
            out = concat(out, Arrays.copyOfRange(t.mem[3], Math.min(userPtr * 2, t.mem[3].length), Math.min((userPtr + userLen) * 2, t.mem[3].length)));
        int v = 65535 + t.rssiTenths;
        return concat(out, new byte[]{(byte) (v >> 8), (byte) v});
    }

    private void reply(int cmd, int... payload) {
        byte[] b = new byte[payload.length];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) payload[k];
        reply(cmd, b);
    }

    private void reply(int cmd, byte[] payload) {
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
        Consumer<byte[]> s = sink;
        if (s != null)
            s.accept(f);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
