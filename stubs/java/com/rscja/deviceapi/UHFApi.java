// Stand-in for the RLM reader's native driver (UHFApi, handle and CRC-flag based): a reader with
// settings, registers, select filters and a small field of tags kept in memory. Only the calls
// that UHFWithRLM makes are here. Tags are put in front of the reader with putTag().
package com.rscja.deviceapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UHFApi {
    static final byte ERR_NO_TAG = 0x01, ERR_OVERRUN = 0x02, ERR_LOCKED = 0x03, ERR_PASSWORD = 0x04;

    static class Tag {
        byte[] pc, epc, tid, user, reserved = new byte[8];
        boolean[] locked = new boolean[5]; // kill pwd, access pwd, EPC, TID, USER

        byte[] uii() {
            return concat(pc, epc);
        }

        byte[] bank(int mem) {
            switch (mem) {
                case 0: return reserved;
                case 1: return concat(new byte[2], uii());
                case 2: return tid;
                default: return user;
            }
        }

        void store(int mem, byte[] data) {
            if (mem == 0) reserved = data;
            else if (mem == 2) tid = data;
            else if (mem == 3) user = data;
            else {
                pc = Arrays.copyOfRange(data, 2, 4);
                epc = Arrays.copyOfRange(data, 4, 4 + Math.min(data.length - 4, ((pc[0] & 0xFF) >> 3) * 2));
            }
        }
    }

    private static final List<Tag> field = new ArrayList<Tag>();
    private static final LinkedList<Tag> inventory = new LinkedList<Tag>();
    private static final LinkedList<Tag> multiRead = new LinkedList<Tag>();
    private static final Map<Integer, byte[]> registers = new HashMap<Integer, byte[]>();
    private static final Map<Integer, byte[]> savedRegisters = new HashMap<Integer, byte[]>();
    private static final Map<Integer, byte[][]> filters = new HashMap<Integer, byte[][]>();
    private static int handle = -1, power = 24, filterToRead = -1, selectState = 0;
    private static int multiMem, multiAddr, multiWords, updateSize, updateReceived, updateNextPack;
    private static byte[] multiPwd;
    private static byte[] frequency = {0, 0, 0x66, (byte) 0xA3, 10, 5, 0};
    private static boolean sleeping;

    /** Puts a tag in front of the reader: EPC, TID and USER as hex (USER may be empty). */
    public static synchronized void putTag(String epcHex, String tidHex, String userHex) {
        Tag t = new Tag();
        t.epc = hex(epcHex);
        t.pc = new byte[]{(byte) ((t.epc.length / 2) << 3), 0};
        t.tid = hex(tidHex);
        t.user = hex(userHex);
        field.add(t);
    }

    /** Takes every tag away from the reader. */
    public static synchronized void clearTags() {
        field.clear();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s == null ? 0 : s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int address(byte[] addr) {
        return (addr[0] & 0x80) != 0 ? ((addr[0] & 0x7F) << 7) | (addr[1] & 0x7F) : addr[0] & 0xFF;
    }

    private static boolean open(int h) {
        return h != -1 && h == handle && !sleeping;
    }

    private static boolean matchesFilters(Tag t) {
        if (selectState == 0)
            return true;
        for (byte[][] f : filters.values()) {
            int mem = f[0][0], bit = address(f[1]), bits = f[2].length * 8;
            byte[] bank = t.bank(mem);
            for (int i = 0; i < bits; i++) {
                int b = bit + i;
                if (b / 8 >= bank.length || ((bank[b / 8] >> (7 - b % 8)) & 1) != ((f[2][i / 8] >> (7 - i % 8)) & 1))
                    return false;
            }
        }
        return true;
    }

    private static List<Tag> visible() {
        List<Tag> r = new ArrayList<Tag>();
        for (Tag t : field)
            if (matchesFilters(t))
                r.add(t);
        return r;
    }

    private static Tag byEpc(byte[] epc) {
        for (Tag t : visible())
            if (Arrays.equals(t.epc, epc) || Arrays.equals(t.uii(), epc))
                return t;
        return null;
    }

    private static Tag single() {
        List<Tag> v = visible();
        return v.isEmpty() ? null : v.get(0);
    }

    private static boolean access(Tag t, byte[] pwd, int mem, int wordAddr, byte[] err) {
        byte[] accessPwd = Arrays.copyOfRange(t.reserved, 4, 8);
        boolean secured = !Arrays.equals(accessPwd, new byte[4]) && Arrays.equals(accessPwd, pwd);
        if (!Arrays.equals(accessPwd, new byte[4]) && !secured) {
            err[0] = ERR_PASSWORD;
            return false;
        }
        int area = mem == 0 ? (wordAddr < 2 ? 0 : 1) : mem + 1;
        if (t.locked[area] && !secured) {
            err[0] = ERR_LOCKED;
            return false;
        }
        return true;
    }

    private static byte[] read(Tag t, byte[] pwd, int mem, int wordAddr, int words, byte[] err) {
        if (t == null) {
            err[0] = ERR_NO_TAG;
            return null;
        }
        byte[] bank = t.bank(mem);
        if (mem == 0 && !access(t, pwd, mem, wordAddr, err))
            return null;
        if ((wordAddr + words) * 2 > bank.length) {
            err[0] = ERR_OVERRUN;
            return null;
        }
        return Arrays.copyOfRange(bank, wordAddr * 2, (wordAddr + words) * 2);
    }

    private static boolean write(Tag t, byte[] pwd, int mem, int wordAddr, byte[] data, byte[] err) {
        if (t == null) {
            err[0] = ERR_NO_TAG;
            return false;
        }
        if (!access(t, pwd, mem, wordAddr, err))
            return false;
        byte[] bank = t.bank(mem);
        if (wordAddr * 2 + data.length > bank.length) {
            if (mem != 3 && mem != 1) {
                err[0] = ERR_OVERRUN;
                return false;
            }
            bank = Arrays.copyOf(bank, wordAddr * 2 + data.length);
        }
        System.arraycopy(data, 0, bank, wordAddr * 2, data.length);
        t.store(mem, bank);
        return true;
    }

    private static void copyOut(byte[] src, byte[] dst, byte[] len) {
        System.arraycopy(src, 0, dst, 0, src.length);
        if (len != null)
            len[0] = (byte) src.length;
    }

    public static synchronized boolean UhfSelDev(String dev, int on) {
        return dev != null;
    }

    public static synchronized int UhfReaderConnect(String uart, int baud, byte crc) {
        if (uart == null || uart.isEmpty() || baud <= 0)
            return -1;
        handle = 1;
        sleeping = false;
        return handle;
    }

    public static synchronized boolean UhfReaderDisconnect(int h, byte crc) {
        if (h == -1 || h != handle)
            return false;
        handle = -1;
        return true;
    }

    public static synchronized boolean UhfInventorySingleTag(int h, byte[] len, byte[] uii, byte crc) {
        Tag t = single();
        if (!open(h) || t == null)
            return false;
        copyOut(t.uii(), uii, len);
        return true;
    }

    public static synchronized boolean UhfStartInventory(int h, byte flagAnti, byte initQ, byte crc) {
        if (!open(h))
            return false;
        inventory.clear();
        inventory.addAll(visible());
        return true;
    }

    public static synchronized boolean UhfReadInventory(int h, byte[] len, byte[] uii) {
        if (!open(h) || inventory.isEmpty())
            return false;
        copyOut(inventory.poll().uii(), uii, len);
        return true;
    }

    public static synchronized boolean UhfStopOperation(int h, byte crc) {
        inventory.clear();
        multiRead.clear();
        return open(h);
    }

    public static synchronized boolean UhfReadDataByEPC(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] epc, byte[] out, byte[] err, byte crc) {
        byte[] data = open(h) ? read(byEpc(epc), pwd, mem, address(addr), words & 0xFF, err) : null;
        if (data == null)
            return false;
        copyOut(data, out, null);
        return true;
    }

    public static synchronized boolean UhfGetPaStatus(int h, byte[] status, byte crc) {
        // Here the PA status is always 0, whatever the reader is doing, while the native driver
        // reports the status that the module returns.
        status[0] = 0;
        return open(h);
    }

    public static synchronized boolean UhfGetPower(int h, byte[] out, byte crc) {
        out[0] = (byte) (0x80 | power);
        return open(h);
    }

    public static synchronized boolean UhfSetPower(int h, byte save, byte level, byte crc) {
        if (!open(h) || level < 0)
            return false;
        power = level;
        return true;
    }

    public static synchronized boolean UhfGetFrequency(int h, byte[] mode, byte[] base, byte[] baseFre, byte[] chNum, byte[] chSpc, byte[] hop, byte crc) {
        mode[0] = frequency[0];
        base[0] = frequency[1];
        baseFre[0] = frequency[2];
        baseFre[1] = frequency[3];
        chNum[0] = frequency[4];
        chSpc[0] = frequency[5];
        hop[0] = frequency[6];
        return open(h);
    }

    public static synchronized boolean UhfSetFrequency(int h, byte mode, byte base, byte[] table, byte chNum, byte chSpc, byte hop, byte crc) {
        if (!open(h) || table == null || table.length < 2 || chNum < 1)
            return false;
        frequency = new byte[]{mode, base, table[0], table[1], chNum, chSpc, hop};
        return true;
    }

    public static synchronized boolean UhfGetReaderUID(int h, byte[] uid, byte crc) {
        // Here the UID is a fixed pattern, 0xA0, 0xA1 and so on, filled to uid's length, while the
        // native driver returns the UID read from the reader.
        for (int i = 0; i < uid.length; i++)
            uid[i] = (byte) (0xA0 + i);
        return open(h);
    }

    public static synchronized boolean UhfWriteDataByEPC(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] epc, byte[] data, byte[] err, byte crc) {
        return open(h) && write(byEpc(epc), pwd, mem, address(addr), Arrays.copyOf(data, (words & 0xFF) * 2), err);
    }

    public static synchronized boolean UhfEraseDataByEPC(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] epc, byte[] err, byte crc) {
        return open(h) && write(byEpc(epc), pwd, mem, address(addr), new byte[(words & 0xFF) * 2], err);
    }

    private static boolean lock(Tag t, byte[] pwd, byte[] code, byte[] err) {
        if (t == null) {
            err[0] = ERR_NO_TAG;
            return false;
        }
        if (!access(t, pwd, 1, 0, err))
            return false;
        int c = ((code[0] & 0x0F) << 16) | ((code[1] & 0xFF) << 8) | (code[2] & 0xFF);
        for (int area = 0; area < 5; area++)
            if ((c & (1 << (19 - 2 * area))) != 0)
                t.locked[area] = (c & (1 << (9 - 2 * area))) != 0;
        return true;
    }

    public static synchronized boolean UhfLockMemByEPC(int h, byte[] pwd, byte[] code, byte[] epc, byte[] err, byte crc) {
        return open(h) && lock(byEpc(epc), pwd, code, err);
    }

    private static boolean kill(Tag t, byte[] pwd, byte[] err) {
        if (t == null) {
            err[0] = ERR_NO_TAG;
            return false;
        }
        byte[] killPwd = Arrays.copyOfRange(t.reserved, 0, 4);
        if (Arrays.equals(killPwd, new byte[4]) || !Arrays.equals(killPwd, pwd)) {
            err[0] = ERR_PASSWORD;
            return false;
        }
        field.remove(t);
        return true;
    }

    public static synchronized boolean UhfKillTagByEPC(int h, byte[] pwd, byte[] epc, byte[] err, byte crc) {
        return open(h) && kill(byEpc(epc), pwd, err);
    }

    public static synchronized boolean UhfReadMaxDataByEPC(int h, byte[] pwd, byte mem, byte[] addr, byte[] epc, byte[] wordCount, byte[] data, byte[] err, byte crc) {
        Tag t = open(h) ? byEpc(epc) : null;
        int a = address(addr);
        byte[] d = read(t, pwd, mem, a, t == null ? 0 : Math.max(0, t.bank(mem).length / 2 - a), err);
        if (d == null)
            return false;
        copyOut(d, data, null);
        wordCount[0] = (byte) (d.length / 2);
        return true;
    }

    public static synchronized boolean UhfWriteDataToSingleTag(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] data, byte[] epcOut, byte[] epcLen, byte[] err, byte crc) {
        Tag t = single();
        if (!open(h) || !write(t, pwd, mem, address(addr), Arrays.copyOf(data, (words & 0xFF) * 2), err))
            return false;
        copyOut(t.epc, epcOut, epcLen);
        return true;
    }

    public static synchronized boolean UhfBlockWriteDataByEPC(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] epc, byte[] data, byte[] err, byte[] rfu, byte[] wnum, byte[] epcRf, byte crc) {
        Tag t = open(h) ? byEpc(epc) : null;
        if (!write(t, pwd, mem, address(addr), Arrays.copyOf(data, (words & 0xFF) * 2), err))
            return false;
        wnum[0] = words;
        copyOut(t.epc, epcRf, null);
        return true;
    }

    public static synchronized boolean UhfBlockWriteDataToSingleTag(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] data, byte[] epc, byte[] epcLen, byte[] wordCnt, byte[] err, byte[] rfu, byte crc) {
        Tag t = single();
        if (!open(h) || !write(t, pwd, mem, address(addr), Arrays.copyOf(data, (words & 0xFF) * 2), err))
            return false;
        wordCnt[0] = words;
        copyOut(t.epc, epc, epcLen);
        return true;
    }

    public static synchronized boolean UhfReadMaxDataFromSingleTag(int h, byte[] pwd, byte mem, byte[] addr, byte[] dataLen, byte[] data, byte[] epc, byte[] epcLen, byte[] err, byte crc) {
        Tag t = open(h) ? single() : null;
        if (!UhfReadMaxDataByEPC(h, pwd, mem, addr, t == null ? new byte[0] : t.epc, dataLen, data, err, crc))
            return false;
        copyOut(t.epc, epc, epcLen);
        return true;
    }

    public static synchronized boolean UhfReadDataFromSingleTag(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] data, byte[] epc, byte[] epcLen, byte[] err, byte crc) {
        Tag t = open(h) ? single() : null;
        byte[] d = read(t, pwd, mem, address(addr), words & 0xFF, err);
        if (d == null)
            return false;
        copyOut(d, data, null);
        copyOut(t.epc, epc, epcLen);
        return true;
    }

    public static synchronized boolean UhfEraseDataFromSingleTag(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte[] out, byte[] err, byte crc) {
        Tag t = single();
        if (!open(h) || !write(t, pwd, mem, address(addr), new byte[(words & 0xFF) * 2], err))
            return false;
        copyOut(t.uii(), out, null);
        return true;
    }

    public static synchronized boolean UhfLockMemFromSingleTag(int h, byte[] pwd, byte[] code, byte[] out, byte[] err, byte crc) {
        Tag t = single();
        if (!open(h) || !lock(t, pwd, code, err))
            return false;
        copyOut(t.uii(), out, null);
        return true;
    }

    public static synchronized boolean UhfKillSingleTag(int h, byte[] pwd, byte[] out, byte[] err, byte crc) {
        Tag t = single();
        if (!open(h) || !kill(t, pwd, err))
            return false;
        copyOut(t.uii(), out, null);
        return true;
    }

    public static synchronized boolean UhfGetVersion(int h, byte[] serial, byte[] version, byte crc) {
        // Here the serial and version are fixed bytes, not values reported by the reader's
        // firmware as the native driver gives them.
        copyOut(new byte[]{0x20, 0x21, 0x06, 0x18, 0x00, 0x01}, serial, null);
        copyOut(new byte[]{0x01, 0x02, 0x03}, version, null);
        return open(h);
    }

    public static synchronized boolean UhfStartReadDataFromMultiTag(int h, byte[] pwd, byte mem, byte[] addr, byte words, byte sType, byte[] sUII, byte crc) {
        if (!open(h))
            return false;
        multiPwd = pwd;
        multiMem = mem;
        multiAddr = address(addr);
        multiWords = words & 0xFF;
        multiRead.clear();
        multiRead.addAll(visible());
        return true;
    }

    public static synchronized boolean UhfGetDataFromMultiTag(int h, byte[] status, byte[] fLen, byte[] fData, byte[] sLen, byte[] sData, byte[] uii, byte[] uiiLen) {
        if (!open(h) || multiRead.isEmpty())
            return false;
        Tag t = multiRead.poll();
        byte[] err = new byte[1];
        byte[] d = read(t, multiPwd, multiMem, multiAddr, multiWords, err);
        status[0] = err[0];
        copyOut(d == null ? new byte[0] : d, fData, fLen);
        sLen[0] = 0;
        copyOut(t.uii(), uii, uiiLen);
        return true;
    }

    public static synchronized boolean UhfGetRegister(int h, int addr, int len, byte[] err, byte[] data, byte crc) {
        byte[] v = registers.get(addr);
        if (!open(h) || v == null) {
            err[0] = ERR_OVERRUN;
            return false;
        }
        copyOut(Arrays.copyOf(v, Math.min(len, data.length)), data, null);
        return true;
    }

    public static synchronized boolean UhfSetRegister(int h, int addr, int len, byte[] value, byte[] err, byte crc) {
        if (!open(h) || value == null || value.length < len) {
            err[0] = ERR_OVERRUN;
            return false;
        }
        registers.put(addr, Arrays.copyOf(value, len));
        return true;
    }

    public static synchronized boolean UhfResetRegister(int h, byte crc) {
        registers.clear();
        registers.putAll(savedRegisters);
        return open(h);
    }

    public static synchronized boolean UhfSaveRegister(int h, byte crc) {
        savedRegisters.clear();
        savedRegisters.putAll(registers);
        return open(h);
    }

    public static synchronized boolean UhfEnterSleepMode(int h, byte crc) {
        if (!open(h))
            return false;
        sleeping = true;
        return true;
    }

    public static synchronized int UhfUpdateInit(String uart, int baud, byte[] err, byte[] record, byte crc) {
        if (uart == null || uart.isEmpty())
            return 0;
        copyOut(new byte[]{0x52, 0x4C, 0x4D, 0x01}, record, null);
        updateSize = -1;
        updateReceived = 0;
        updateNextPack = 0;
        return 1;
    }

    public static synchronized boolean UhfUpdateSendRN32(int h, byte[] rn, byte[] err, byte crc) {
        // Here only the length of rn is checked; its bytes are not sent anywhere or used later.
        return open(h) && rn != null && rn.length >= 4;
    }

    public static synchronized boolean UhfUpdateSendSize(int h, byte[] err, byte[] size, byte crc) {
        if (!open(h) || size == null || size.length < 4)
            return false;
        updateSize = ((size[0] & 0xFF) << 24) | ((size[1] & 0xFF) << 16) | ((size[2] & 0xFF) << 8) | (size[3] & 0xFF);
        return true;
    }

    public static synchronized boolean UhfUpdateSendData(int h, byte[] err, byte packNum, byte last, int len, byte[] data, byte crc) {
        if (!open(h) || updateSize < 0 || (packNum & 0xFF) != (updateNextPack & 0xFF) || data == null || data.length < len) {
            err[0] = ERR_OVERRUN;
            return false;
        }
        updateNextPack++;
        // Here the data is only counted toward updateReceived and then dropped; no bytes reach any
        // firmware.
        updateReceived += len;
        return true;
    }

    public static synchronized boolean UhfUpdateCommit(int h, byte[] err, byte crc) {
        // Here success means only that the byte count matches the size sent earlier, and nothing
        // is written or verified, unlike a real commit that applies the received image.
        boolean ok = open(h) && updateSize >= 0 && updateReceived == updateSize;
        updateSize = -1;
        return ok;
    }

    public static synchronized boolean UhfBlockWriteEPCToSingleTag(int h, byte[] pwd, byte words, byte[] epc, byte[] wnum, byte[] lenEpc, byte[] rfu, byte[] err, byte[] rfu1, byte crc) {
        return open(h) && writeEpc(single(), pwd, words, epc, wnum, lenEpc, err);
    }

    public static synchronized boolean UhfBlockWriteEPCByEPC(int h, byte[] pwd, byte words, byte[] targetEpc, byte[] newEpc, byte[] err, byte[] rfu, byte[] rfu1, byte[] wnum, byte crc) {
        return open(h) && writeEpc(byEpc(targetEpc), pwd, words, newEpc, wnum, null, err);
    }

    private static boolean writeEpc(Tag t, byte[] pwd, byte words, byte[] epc, byte[] out, byte[] outLen, byte[] err) {
        byte[] pcEpc = concat(new byte[]{(byte) ((words & 0x1F) << 3), 0}, Arrays.copyOf(epc, (words & 0xFF) * 2));
        if (!write(t, pwd, 1, 1, pcEpc, err))
            return false;
        copyOut(t.epc, out, outLen);
        return true;
    }

    public static synchronized boolean UhfAddFilter(int h, byte idx, byte non, byte mtl, byte mem, byte[] addr, byte[] mask, byte mbl, byte[] rfu, byte crc) {
        if (!open(h) || mask == null)
            return false;
        filters.put((int) idx, new byte[][]{{mem, non, mtl}, addr.clone(), mask.clone()});
        return true;
    }

    public static synchronized boolean UhfDeleteFilterByIndex(int h, byte idx, byte[] rfu, byte crc) {
        return open(h) && filters.remove((int) idx) != null;
    }

    public static synchronized boolean UhfStartGetFilterByIndex(int h, byte idx, byte sta, byte[] rfu, byte crc) {
        if (!open(h) || !filters.containsKey((int) idx))
            return false;
        filterToRead = idx;
        return true;
    }

    public static synchronized boolean UhfReadFilterByIndex(int h, byte[] rfu, byte[] idx, byte[] len, byte[] target, byte[] action, byte[] mem, byte[] start, byte[] bits, byte[] mask, byte[] mbl) {
        byte[][] f = filters.get(filterToRead);
        if (!open(h) || f == null)
            return false;
        idx[0] = (byte) filterToRead;
        target[0] = f[0][1];
        action[0] = f[0][2];
        mem[0] = f[0][0];
        copyOut(f[1], start, null);
        bits[0] = (byte) (f[2].length * 8);
        copyOut(f[2], mask, len);
        mbl[0] = (byte) (f[2].length * 8);
        return true;
    }

    public static synchronized boolean UhfSelectFilterByIndex(int h, byte session, byte state, byte[] rfu, byte crc) {
        if (!open(h))
            return false;
        selectState = state;
        return true;
    }
}
