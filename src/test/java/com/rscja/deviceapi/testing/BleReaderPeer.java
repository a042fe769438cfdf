package com.rscja.deviceapi.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A BLE UHF reader at the far end of a GATT link, hooked into Robolectric's ShadowBluetoothGatt. It offers the
 * Nordic UART service (RX, TX with its 0x2902 descriptor), 0x180A (versions) and 0x1800 (name), and answers
 * A5 5A frames written to RX from its own state with notifications on TX. Commands without a Java frame builder
 * use 8E (GB lock) and B0..BF (SM4 get/set, encrypt, decrypt, encrypted USER write/read, authentication, MAC); its
 * "SM4" is a XOR with key and IV, enough to round-trip.
 */
public class BleReaderPeer {
    public static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static UUID sig(int n) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", n));
    }

    public static class Tag {
        public byte[] pc = {0x30, 0x00}, epc, tid, user = new byte[16], reserved = new byte[8];
        public int rssi = 0xFC18;
        public String lock;
        public boolean killed;
    }

    public final String mac;
    public final BluetoothDevice device;
    public final List<Tag> tags = new ArrayList<>();
    public final List<byte[]> flash = new ArrayList<>();
    public final List<byte[]> frames = new ArrayList<>();
    public String name = "UHF-R2", firmware = "F1.2", hardware = "H2.0", software = "S3.1";
    public int battery = 86, power = 30, region = 0x04, protocol, cw, mode, userPtr, userLen, temperature = 3150;
    public int hopKHz, workMode, sm4Mode, rebootFlag, updateBlocks;
    public boolean beep = true, inventory, updating;
    public byte[] barcode, sm4Key = new byte[16], sm4Iv = new byte[16];
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    /** Makes the device at mac answer: its next GATT connection is served by this peer. */
    public BleReaderPeer(String mac) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public Tag addTag(String epc, String tid) {
        Tag t = new Tag();
        t.epc = hex(epc);
        t.pc[0] = (byte) (t.epc.length / 2 << 3);
        t.tid = hex(tid);
        tags.add(t);
        return t;
    }

    /** Delivers one advertisement to every running LE scan. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(device, rssi, new byte[]{2, 1, 6});
    }

    /** The trigger key: A5 5A 00 09 E6 key xor 0D 0A. */
    public void pressKey(int key) {
        notifyTx(frame(0xE6, key));
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private void attach(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(sig(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(0x2A26, firmware));
        info.addCharacteristic(readable(0x2A27, hardware));
        info.addCharacteristic(readable(0x2A28, software));
        BluetoothGattService gap = new BluetoothGattService(sig(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gap.addCharacteristic(new BluetoothGattCharacteristic(sig(0x2A00), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (BluetoothGattService s : new BluetoothGattService[]{uart, info, gap})
            shadowOf(g).addDiscoverableService(s);
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
            public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(g, c, v, s); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g, d, s); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                app.onCharacteristicWrite(g, c, s);
                if (c.getUuid().equals(sig(0x2A00)))
                    name = c.getStringValue(0);
                else if (c.getUuid().equals(RX))
                    received(c.getValue());
            }
        });
        // the link comes up once connectGatt has returned to the caller
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(mac));
    }

    private BluetoothGattCharacteristic readable(int uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(sig(uuid), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private void received(byte[] chunk) {
        rx.write(chunk, 0, chunk.length);
        byte[] b = rx.toByteArray();
        int i = 0;
        while (b.length - i >= 8) {
            if ((b[i] & 0xFF) != 0xA5 || (b[i + 1] & 0xFF) != 0x5A) { i++; continue; }
            int len = (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
            if (b.length - i < len) break;
            byte[] f = Arrays.copyOfRange(b, i, i + len);
            frames.add(f);
            Object reply = answer(f[4] & 0xFF, Arrays.copyOfRange(f, 5, len - 3));
            if (reply != null)
                notifyTx(frame((f[4] & 0xFF) + 1, reply));
            i += len;
        }
        rx.reset();
        rx.write(b, i, b.length - i);
    }

    /** Sends data on TX in 20-byte notifications. */
    public void notifyTx(byte[] data) {
        for (int i = 0; i < data.length; i += 20) {
            tx.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
            app.onCharacteristicChanged(gatt, tx);
        }
    }

    private static void put(ByteArrayOutputStream o, Object p) {
        if (p instanceof byte[]) o.write((byte[]) p, 0, ((byte[]) p).length);
        else if (p instanceof Object[]) for (Object q : (Object[]) p) put(o, q);
        else o.write(((Number) p).intValue());
    }

    public static byte[] frame(int cmd, Object... payload) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        put(o, payload);
        byte[] d = o.toByteArray(), f = new byte[d.length + 8];
        f[0] = (byte) 0xA5; f[1] = 0x5A; f[2] = (byte) (f.length >> 8); f[3] = (byte) f.length; f[4] = (byte) cmd;
        System.arraycopy(d, 0, f, 5, d.length);
        int x = 0;
        for (int k = 2; k < f.length - 3; k++) x ^= f[k];
        f[f.length - 3] = (byte) x; f[f.length - 2] = 0x0D; f[f.length - 1] = 0x0A;
        return f;
    }

    private Object answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x02: return new byte[]{2, 10, 5};
            case 0xC8: return new byte[]{1, 0, 7};
            case 0x10: power = u16(p, 2) / 100; return 1;
            case 0x12: return new byte[]{0, 1, (byte) (power * 100 >> 8), (byte) (power * 100), (byte) (power * 100 >> 8), (byte) (power * 100)};
            case 0x14: hopKHz = (p[1] & 0xFF) << 16 | u16(p, 2); return 1;
            case 0x24: cw = p[0]; return 1;
            case 0x26: return cw;
            case 0x2C: region = p[1] & 0xFF; return 1;
            case 0x2E: return new byte[]{1, (byte) region};
            case 0x34: return new byte[]{1, (byte) (temperature >> 8), (byte) temperature};
            case 0x06: if (p[0] == 0) { protocol = p[1]; return new byte[]{0, 1}; } return new byte[]{1, (byte) protocol};
            case 0x70: mode = p[1]; userPtr = p[2]; userLen = p[3]; return 1;
            case 0x72: return new byte[]{1, (byte) mode, (byte) userPtr, (byte) userLen};
            case 0x80: for (Tag t : tags) if (!t.killed) return record(t); return new byte[0];
            case 0x82: inventory = true; return null;
            case 0x8C: inventory = false; return 1;
            case 0xE0: return inventory ? records() : new byte[]{0};
            case 0x84: case 0x86: case 0x95: case 0x88: case 0x8A: case 0x8E: return access(cmd, p);
            case 0xE4: if (p[0] == 1) return new byte[]{1, (byte) battery};
                if (p[0] == 3) { beep = p[1] == 1; return 1; }
                return barcode == null ? 1 : new Object[]{2, barcode, 0};
            case 0xE5: workMode = p[1]; return 1;
            case 0xE9: if (p[0] == 0) return new byte[]{(byte) (flash.size() >> 8), (byte) flash.size()}; flash.clear(); return new byte[]{0, 0};
            case 0xEB: { ByteArrayOutputStream o = new ByteArrayOutputStream(); o.write(flash.size());
                for (byte[] e : flash) { o.write(e.length); o.write(e, 0, e.length); } return o.toByteArray(); }
            case 0xC0: rebootFlag = p[0] & 0xFF; return 1;
            case 0xC2: updating = true; updateBlocks = 0; return 1;
            case 0xC4: if (!updating || p.length != 64) return 0; updateBlocks++; return 1;
            case 0xC6: updating = false; return 1;
            case 0xB0: return new Object[]{1, sm4Mode, sm4Key, sm4Iv};
            case 0xB2: sm4Mode = p[0]; sm4Key = Arrays.copyOfRange(p, 1, 17); sm4Iv = Arrays.copyOfRange(p, 17, 33); return 1;
            case 0xB4: case 0xB6: return new Object[]{1, sm4(p, 0)};
            case 0xB8: case 0xBA: { Tag t = tags.isEmpty() ? null : tags.get(0); int ptr = u16(p, 0), n = u16(p, 2);
                if (t == null || ptr * 2 + n > t.user.length) return 0;
                if (cmd == 0xB8) { System.arraycopy(sm4(Arrays.copyOfRange(p, 4, 4 + n), 0), 0, t.user, ptr * 2, n); return 1; }
                return new Object[]{1, sm4(Arrays.copyOfRange(t.user, ptr * 2, ptr * 2 + n), 0)}; }
            case 0xBE: { byte[] e = sm4(p, 0), m = new byte[4]; for (int k = 0; k < e.length; k++) m[k % 4] ^= e[k]; return new Object[]{1, m}; }
            case 0xBC: return access(cmd, p);
            default: return 0;
        }
    }

    private byte[] sm4(byte[] d, int off) {
        byte[] r = new byte[d.length];
        for (int k = 0; k < d.length; k++) r[k] = (byte) (d[k] ^ sm4Key[(k + off) % 16] ^ sm4Iv[(k + off) % 16]);
        return r;
    }

    /** Memory access: pwd(4), filter bank, ptr16, bits16, mask, then the command's fields; 01 00 on success. */
    private Object access(int cmd, byte[] p) {
        int bits = u16(p, 7), i = 9 + (bits + 7) / 8;
        Tag t = null;
        for (Tag c : tags)
            if (!c.killed && (bits == 0 || matches(c, p[4], u16(p, 5), bits, Arrays.copyOfRange(p, 9, i)))) { t = c; break; }
        if (t == null) return new byte[]{0, 1};
        boolean pwd = Arrays.equals(Arrays.copyOfRange(p, 0, 4), Arrays.copyOfRange(t.reserved, 4, 8));
        if (cmd == 0x8A) { if (!Arrays.equals(Arrays.copyOfRange(p, 0, 4), Arrays.copyOfRange(t.reserved, 0, 4))) return new byte[]{0, 2}; t.killed = true; return new byte[]{1, 0}; }
        if (!pwd && (cmd != 0x84 || t.lock != null)) return new byte[]{0, 2};
        if (cmd == 0x88) { t.lock = hex(Arrays.copyOfRange(p, i, i + 3)); return new byte[]{1, 0}; }
        if (cmd == 0x8E) { t.lock = "GB" + p[i] + p[i + 1] + p[i + 2]; return new byte[]{1, 0}; }
        byte[] mem = bank(t, p[i]);
        int ptr = u16(p, i + 1) * 2, n = u16(p, i + 3) * 2;
        if (ptr + n > mem.length) return new byte[]{0, 3};
        if (cmd == 0x84) return new Object[]{1, 0, u16(p, i + 3) >> 8, u16(p, i + 3) & 0xFF, Arrays.copyOfRange(mem, ptr, ptr + n)};
        if (cmd == 0xBC) return new Object[]{1, 0, sm4(Arrays.copyOfRange(p, i + 5, p.length), 0), Arrays.copyOfRange(mem, ptr, ptr + n)};
        if (t.lock != null) return new byte[]{0, 4};
        for (int k = 0; k < n; k++) mem[ptr + k] = cmd == 0x95 ? 0 : p[i + 5 + k];
        if (p[i] == 1) t.epc = Arrays.copyOfRange(mem, 4, mem.length);
        return new byte[]{1, 0};
    }

    private boolean matches(Tag t, int bank, int ptrBits, int bits, byte[] mask) {
        byte[] m = bank(t, bank);
        for (int b = 0; b < bits; b++) {
            int at = ptrBits + b;
            if (at / 8 >= m.length || ((m[at / 8] >> (7 - at % 8)) & 1) != ((mask[b / 8] >> (7 - b % 8)) & 1)) return false;
        }
        return true;
    }

    private byte[] bank(Tag t, int bank) {
        if (bank == 0) return t.reserved;
        if (bank == 2) return t.tid;
        if (bank == 3) return t.user;
        byte[] m = new byte[4 + t.epc.length];
        m[2] = t.pc[0]; m[3] = t.pc[1];
        System.arraycopy(t.epc, 0, m, 4, t.epc.length);
        return m;
    }

    private byte[] record(Tag t) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(t.pc, 0, 2);
        o.write(t.epc, 0, t.epc.length);
        if (mode > 0) o.write(t.tid, 0, 12);
        if (mode == 2) o.write(t.user, userPtr * 2, userLen * 2);
        o.write(t.rssi >> 8);
        o.write(t.rssi);
        return o.toByteArray();
    }

    private byte[] records() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        List<byte[]> recs = new ArrayList<>();
        for (Tag t : tags) if (!t.killed) recs.add(record(t));
        o.write(recs.size());
        for (byte[] r : recs) { o.write(r.length); o.write(r, 0, r.length); }
        return o.toByteArray();
    }

    private static int u16(byte[] p, int i) {
        return (p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF);
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
