// Stand-in for the handheld's JNI driver (libDeviceAPI): the device's state is kept in fields,
// so a setting reads back what was set. Only the methods that the built classes call are here.
package com.rscja.deviceapi;

public class DeviceAPI {
    private static final DeviceAPI INSTANCE = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return INSTANCE;
    }

    // ---- UHF module over UART ----
    /** A tag in the reader's field: banks 0 reserved, 1 EPC (CRC, PC, EPC), 2 TID, 3 USER. */
    public static final class UhfTag {
        final char[][] bank = new char[4][];
        final int rssi, ant;
        boolean killed;
        int lock;
        char[] blockMask = new char[2];
        final java.util.Map<Integer, Integer> gbLock = new java.util.HashMap<>();

        public UhfTag(String pc, String epc, String tid, String user, String reserved, double rssiDbm, int ant) {
            char[] e = uhfHex(epc), p = pc == null ? new char[]{(char) (e.length / 2 << 3), 0} : uhfHex(pc);
            bank[0] = java.util.Arrays.copyOf(uhfHex(reserved), Math.max(8, uhfHex(reserved).length));
            bank[1] = new char[4 + e.length];
            System.arraycopy(p, 0, bank[1], 2, 2);
            System.arraycopy(e, 0, bank[1], 4, e.length);
            bank[2] = uhfHex(tid);
            bank[3] = uhfHex(user);
            this.rssi = 65535 - (int) Math.round(Math.abs(rssiDbm) * 10);
            this.ant = ant;
        }

        char[] pcEpc() {
            return java.util.Arrays.copyOfRange(bank[1], 2, Math.min(bank[1].length, 4 + (bank[1][2] >> 3) * 2));
        }
    }

    private static char[] uhfHex(String s) {
        return s == null ? new char[0] : com.rscja.utility.StringUtility.hexString2Chars(s.replace(" ", ""));
    }

    private final java.util.List<UhfTag> uhfField = new java.util.ArrayList<>();
    private boolean uhfRlmFitted, uhfRlm, uhfOpen, uhfRunning, uhfTamperMode, uhfBoot, uhfUpdating;
    private int uhfCursor, uhfErr, uhfPower = 30, uhfProtocol, uhfHop, uhfTemp = 2600;
    private char uhfFreq, uhfQt, uhfCw, uhfOutMode, uhfTidAddr, uhfTidLen = 6, uhfUserAddr, uhfUserLen;
    private byte uhfRfLink;
    private int[] uhfPwm = {0, 0};
    private char[] uhfGen2 = new char[14], uhfSelect;
    private int uhfSelBank, uhfSelPtr, uhfSelBits;
    private final java.io.ByteArrayOutputStream uhfImage = new java.io.ByteArrayOutputStream();
    private byte[] uhfFirmware = new byte[0];
    private String uhfVersion = "UHF-R2000 V2.0";
    private static final long UHF_ROUND_MS = 2;

    /** Puts these tags (and only these) in the reader's field. */
    public synchronized void setUhfTags(UhfTag... tags) {
        uhfField.clear();
        uhfField.addAll(java.util.Arrays.asList(tags));
    }

    /** The module fitted in the handheld: true for an RLM module, false for the UART (R2000) module. */
    public void setUhfRlmModule(boolean rlm) {
        uhfRlmFitted = rlm;
    }

    /** The UHF module's temperature in hundredths of a degree, as its register reports it. */
    public void setUhfTemperature(int hundredths) {
        uhfTemp = hundredths;
    }

    public byte[] getUhfFirmware() {
        return uhfFirmware;
    }

    public int UHFInit(String devName) {
        uhfRlm = uhfRlmFitted;
        return 0;
    }

    public int UHFFree(String devName) {
        uhfRlm = false;
        return 0;
    }

    public int UHFOpenAndConnect(String uart) {
        uhfOpen = uart != null;
        return uhfOpen ? 3 : -1;
    }

    public int UHFOpenAndConnect_Ex(String uart) {
        return UHFOpenAndConnect(uart);
    }

    public int UHFCloseAndDisconnect() {
        uhfOpen = uhfRunning = false;
        return 0;
    }

    private int uhfRet(int err) {
        uhfErr = uhfOpen ? err : 0xFD;
        return uhfErr;
    }

    private char[] uhfReply(int err, char... data) {
        char[] r = new char[data.length + 2];
        r[0] = (char) uhfRet(err);
        r[1] = (char) data.length;
        System.arraycopy(data, 0, r, 2, data.length);
        return r;
    }

    /**
     * The version is the fixed text in uhfVersion, and nothing in this stub changes it. A firmware
     * image taken in through UHFStopUpdate leaves this reply as it was, whereas the module reports
     * the firmware it runs.
     */
    public char[] UHFGetHwType() {
        return uhfReply(0, uhfVersion.toCharArray());
    }

    public char[] UHFGetPower() {
        return new char[]{(char) uhfRet(0), (char) uhfPower};
    }

    public int UHFSetPower(char dbm) {
        if (dbm > 33) return uhfRet(0xFF);
        uhfPower = dbm;
        return uhfRet(0);
    }

    public char[] UHFGetFrequency_Ex() {
        return new char[]{(char) uhfRet(0), uhfFreq};
    }

    public int UHFSetFrequency_EX(char code) {
        uhfFreq = code;
        return uhfRet(0);
    }

    public int R2000_FreHopSet(int kHz) {
        if (kHz < 840000 || kHz > 960000) return uhfRet(0xFF);
        uhfHop = kHz;
        return uhfRet(0);
    }

    private static boolean uhfMatch(char[] mem, int ptr, int bits, char[] data) {
        for (int i = 0; i < bits; i++) {
            int b = ptr + i;
            if (b / 8 >= mem.length || i / 8 >= data.length
                    || ((mem[b / 8] >> (7 - b % 8)) & 1) != ((data[i / 8] >> (7 - i % 8)) & 1)) return false;
        }
        return true;
    }

    /** Live tags that pass the select filter and the given one. */
    private java.util.List<UhfTag> uhfSeen(int fBank, int fPtr, int fBits, char[] fData) {
        java.util.List<UhfTag> l = new java.util.ArrayList<>();
        for (UhfTag t : uhfField) {
            if (!t.killed && (uhfSelBits == 0 || uhfMatch(t.bank[uhfSelBank & 3], uhfSelPtr, uhfSelBits, uhfSelect))
                    && (fBits == 0 || uhfMatch(t.bank[fBank & 3], fPtr, fBits, fData))) l.add(t);
        }
        return l;
    }

    private UhfTag uhfTarget(int fBank, int fPtr, int fBits, char[] fData) {
        java.util.List<UhfTag> l = uhfSeen(fBank, fPtr, fBits, fData);
        return l.isEmpty() ? null : l.get(0);
    }

    private UhfTag uhfTarget(char[] pcEpc) {
        for (UhfTag t : uhfSeen(0, 0, 0, null)) {
            if (java.util.Arrays.equals(t.pcEpc(), pcEpc)) return t;
        }
        return null;
    }

    private static boolean uhfSecured(UhfTag t, char[] pwd) {
        char[] acc = java.util.Arrays.copyOfRange(t.bank[0], 4, 8);
        return java.util.Arrays.equals(acc, new char[4]) || java.util.Arrays.equals(acc, java.util.Arrays.copyOf(pwd, 4));
    }

    /** Lock rule of an area (0 kill pwd, 1 access pwd, 2 EPC, 3 TID, 4 USER): 0 when writable. */
    private static int uhfLockErr(UhfTag t, int bank, int ptr, char[] pwd) {
        int area = bank == 0 ? (ptr < 2 ? 0 : 1) : bank + 1;
        boolean locked = (t.lock >> (9 - 2 * area) & 1) == 1, perma = (t.lock >> (8 - 2 * area) & 1) == 1;
        return !locked || (!perma && uhfSecured(t, pwd)) ? 0 : 0x04;
    }

    private char[] uhfRead(char[] pwd, UhfTag t, int bank, int ptr, int cnt) {
        if (t == null) return uhfReply(0x01);
        if (bank == 0 && uhfLockErr(t, 0, ptr, pwd) != 0) return uhfReply(0x04);
        char[] m = t.bank[bank & 3];
        if ((ptr + cnt) * 2 > m.length) return uhfReply(0x03);
        return uhfReply(0, java.util.Arrays.copyOfRange(m, ptr * 2, (ptr + cnt) * 2));
    }

    private int uhfWrite(char[] pwd, UhfTag t, int bank, int ptr, int cnt, char[] data) {
        if (t == null) return uhfRet(0x01);
        char[] m = t.bank[bank & 3];
        if ((ptr + cnt) * 2 > m.length || data.length < cnt * 2) return uhfRet(0x03);
        if (uhfLockErr(t, bank, ptr, pwd) != 0) return uhfRet(0x04);
        System.arraycopy(data, 0, m, ptr * 2, cnt * 2);
        return uhfRet(0);
    }

    private int uhfLock(char[] pwd, UhfTag t, char[] code) {
        if (t == null) return uhfRet(0x01);
        if (!uhfSecured(t, pwd)) return uhfRet(0x06);
        int c = code.length < 3 ? 0 : code[0] << 16 | code[1] << 8 | code[2], mask = c >> 10 & 0x3FF;
        for (int area = 0; area < 5; area++) {
            int bits = 3 << (8 - 2 * area);
            if ((mask & bits) != 0 && (t.lock >> (8 - 2 * area) & 1) == 1 && ((t.lock ^ c) & bits & mask) != 0)
                return uhfRet(0x04);
        }
        t.lock = (t.lock & ~mask) | (c & mask);
        return uhfRet(0);
    }

    private int uhfKill(char[] pwd, UhfTag t) {
        if (t == null) return uhfRet(0x01);
        char[] kill = java.util.Arrays.copyOf(t.bank[0], 4);
        if (java.util.Arrays.equals(kill, new char[4]) || !java.util.Arrays.equals(kill, java.util.Arrays.copyOf(pwd, 4))) return uhfRet(0x06);
        t.killed = true;
        return uhfRet(0);
    }

    private static char[] uhfWords(char[] m, int addr, int len) {
        char[] r = new char[len * 2];
        if (addr * 2 < m.length) System.arraycopy(m, addr * 2, r, 0, Math.min(r.length, m.length - addr * 2));
        return r;
    }

    /** TID/USER/reserved block that the output mode adds to an inventory record. */
    private char[] uhfBlock(UhfTag t) {
        StringBuilder sb = new StringBuilder();
        if (uhfTamperMode) {
            sb.append(uhfWords(t.bank[3], uhfUserAddr, uhfUserLen));
        } else if (uhfOutMode == 3) {
            sb.append(uhfWords(t.bank[3], uhfTidAddr, uhfTidLen)).append(uhfWords(t.bank[0], uhfUserAddr, uhfUserLen));
        } else if (uhfOutMode > 0) {
            sb.append(uhfWords(t.bank[2], uhfTidAddr, uhfTidLen));
            if (uhfOutMode == 2) sb.append(uhfWords(t.bank[3], uhfUserAddr, uhfUserLen));
        }
        return sb.toString().toCharArray();
    }

    /** One inventory record: layout A (UART module) or B (RLM module, tamper mode). */
    private char[] uhfRecord(UhfTag t, boolean single) {
        char[] id = t.pcEpc(), blk = uhfBlock(t);
        StringBuilder sb = new StringBuilder();
        if (uhfRlm || uhfTamperMode) {
            sb.append((char) 0).append((char) 0).append((char) id.length).append(id).append((char) blk.length).append(blk);
            return sb.append((char) (t.rssi >> 8)).append((char) (t.rssi & 0xFF)).append((char) (t.ant & 0xFF)).append((char) (t.ant >> 8)).toString().toCharArray();
        }
        sb.append((char) id.length).append(id).append((char) (blk.length >> 8)).append((char) (blk.length & 0xFF)).append(blk);
        sb.append((char) (t.rssi >> 8)).append((char) (t.rssi & 0xFF));
        if (!single) return sb.append((char) (t.ant & 0xFF)).append((char) (t.ant >> 8)).toString().toCharArray();
        sb.append((char) t.ant);
        return ("\0" + (char) (sb.length() >> 8) + (char) (sb.length() & 0xFF) + sb).toCharArray();
    }

    public char[] UHFInventorySingleEPCTIDUSER() {
        java.util.List<UhfTag> l = uhfSeen(0, 0, 0, null);
        if (l.isEmpty() || !uhfOpen) return new char[]{(char) uhfRet(0x01)};
        uhfRet(0);
        return uhfRecord(l.get(0), true);
    }

    public int UHFInventory_EX_cnt(char flagAnti, char initQ, char cnt) {
        uhfRunning = uhfOpen;
        uhfCursor = 0;
        return uhfRet(0);
    }

    /** Reports the seen tags one by one; after each round (a few ms of air time) one call reports no tag. */
    public synchronized int UHFGetReceived_EX2(char[] buf) {
        java.util.List<UhfTag> l = uhfSeen(0, 0, 0, null);
        if (!uhfRunning || uhfCursor >= l.size()) {
            uhfCursor = 0;
            try {
                Thread.sleep(UHF_ROUND_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return uhfRlm || uhfTamperMode ? -1 : 0;
        }
        char[] r = uhfRecord(l.get(uhfCursor++), false);
        int n = Math.min(r.length, buf.length);
        System.arraycopy(r, 0, buf, 0, n);
        return n;
    }

    public int UHFStopGet() {
        uhfRunning = false;
        return uhfRet(0);
    }

    public char[] UHFReadData_Ex2(char[] pwd, char fBank, int fPtr, int fBits, char[] fData, char bank, int ptr, int cnt) {
        return uhfRead(pwd, uhfTarget(fBank, fPtr, fBits, fData), bank, ptr, cnt);
    }

    public int UHFWriteData_Ex2(char[] pwd, char fBank, int fPtr, int fBits, char[] fData, char bank, int ptr, char cnt, char[] data) {
        return uhfWrite(pwd, uhfTarget(fBank, fPtr, fBits, fData), bank, ptr, cnt, data);
    }

    public int UHFBlockWriteData(char[] pwd, char fBank, int fPtr, int fBits, char[] fData, char bank, int ptr, int cnt, char[] data) {
        return uhfWrite(pwd, uhfTarget(fBank, fPtr, fBits, fData), bank, ptr, cnt, data);
    }

    public int UHFEraseDataEx(char[] pwd, char fBank, int fPtr, char fBits, char[] fData, char bank, int ptr, int cnt) {
        return uhfWrite(pwd, uhfTarget(fBank, fPtr, fBits, fData), bank, ptr, cnt, new char[cnt * 2]);
    }

    public int UHFLockMemEx(char[] pwd, char fBank, int fPtr, int fBits, char[] fData, char[] code) {
        return uhfLock(pwd, uhfTarget(fBank, fPtr, fBits, fData), code);
    }

    /** National-standard lock: kept per tag as config and action by memory area. */
    public int UHFGBTagLock(char[] pwd, char fBank, int fPtr, int fBits, char[] fData, int memory, int config, int action) {
        UhfTag t = uhfTarget(fBank, fPtr, fBits, fData);
        if (t == null) return uhfRet(0x01);
        if (!uhfSecured(t, pwd)) return uhfRet(0x06);
        // The GB lock is only recorded in gbLock. uhfRead and uhfWrite never look at it, so in
        // this stub the locked area stays readable and writable, unlike a tag that applies the
        // lock.
        t.gbLock.put(memory, config << 8 | action);
        return uhfRet(0);
    }

    public char[] UHFBlockPermalock_Ex(char[] pwd, char fBank, int fPtr, int fBits, char[] fData, char readLock, char bank, int ptr, char range, byte[] mask) {
        UhfTag t = uhfTarget(fBank, fPtr, fBits, fData);
        if (t == null) return uhfReply(0x01);
        if (readLock != 0) {
            if (!uhfSecured(t, pwd)) return uhfReply(0x06);
            // Blocks marked here come back in later replies, but uhfWrite never checks blockMask.
            // In this stub they stay writable, while Gen2 permalocked USER blocks can't be written
            // again.
            t.blockMask[0] |= mask[0] & 0xFF;
            t.blockMask[1] |= mask[1] & 0xFF;
        }
        return uhfReply(0, t.blockMask);
    }

    public int UHFKillTagEx(char[] pwd, char fBank, int fPtr, char fBits, char[] fData) {
        return uhfKill(pwd, uhfTarget(fBank, fPtr, fBits, fData));
    }

    public int UHFSetFilter_Ex(char save, char bank, int ptr, int bits, char[] data) {
        uhfSelBank = bank;
        uhfSelPtr = ptr;
        uhfSelBits = bits;
        uhfSelect = data;
        return uhfRet(0);
    }

    public int SetGen2(char target, char action, char t, char q, char startQ, char minQ, char maxQ, char dr,
                       char coding, char p, char sel, char session, char g, char linkFrequency) {
        uhfGen2 = new char[]{target, action, t, q, startQ, minQ, maxQ, dr, coding, p, sel, session, g, linkFrequency};
        return uhfRet(0);
    }

    public char[] GetGen2() {
        return uhfReply(0, uhfGen2);
    }

    public int SetQTPara(char on) {
        uhfQt = on;
        return uhfRet(0);
    }

    public char[] GetQTPara() {
        return new char[]{(char) uhfRet(0), uhfQt};
    }

    public int UHFSetRFLink(char mode) {
        uhfRfLink = (byte) mode;
        return uhfRet(0);
    }

    public byte[] UHFGetRFLink() {
        return new byte[]{(byte) uhfRet(0), uhfRfLink};
    }

    /**
     * Here and in UHFSetTagFocus only a value above 1 is refused. The setting is not kept, and
     * inventory records don't change with it in this stub, while the module switches the mode.
     */
    public int UHFSetFastID(char on) {
        return uhfRet(on > 1 ? 0xFF : 0);
    }

    public int UHFSetTagFocus(char on) {
        return uhfRet(on > 1 ? 0xFF : 0);
    }

    public int UHFSetProtocolType(int type) {
        uhfProtocol = type;
        return uhfRet(0);
    }

    public char[] UHFGetProtocolType() {
        return uhfReply(0, (char) uhfProtocol);
    }

    public int UHFSetEPCUserMode(char mode, int userPtr, int userLen, int save) {
        uhfOutMode = mode;
        uhfTamperMode = mode == 3;
        uhfTidAddr = 0;
        uhfTidLen = 6;
        uhfUserAddr = (char) userPtr;
        uhfUserLen = (char) userLen;
        return uhfRet(mode > 3 ? 0xFF : 0);
    }

    public int UHFSetEPCTIDUSERAddrLength(char mode, char tidAddr, char tidLen, char userAddr, char userLen) {
        if (mode > 3) return uhfRet(0xFF);
        uhfOutMode = mode;
        uhfTamperMode = false;
        uhfTidAddr = tidAddr;
        uhfTidLen = tidLen;
        uhfUserAddr = userAddr;
        uhfUserLen = userLen;
        return uhfRet(0);
    }

    public char[] UHFGetEPCTIDUSERAddrLength() {
        return uhfReply(0, uhfOutMode, uhfTidAddr, uhfTidLen, uhfUserAddr, uhfUserLen);
    }

    public char[] UHFGetEPCTIDUSERMode() {
        return uhfReply(0, uhfOutMode, uhfUserAddr, uhfUserLen);
    }

    public char[] GetTemperature() {
        return new char[]{(char) uhfRet(0), (char) (uhfTemp >> 8 & 0xFF), (char) (uhfTemp & 0xFF)};
    }

    public int UHFSetPwm(int mode, int val) {
        uhfPwm = new int[]{mode, val};
        return uhfRet(0);
    }

    public int[] UHFGetPwm() {
        return new int[]{uhfRet(0), uhfPwm[0], uhfPwm[1]};
    }

    public char[] UHFGetCW() {
        return new char[]{(char) uhfRet(0), uhfCw};
    }

    public int UHFSetCW(char cw) {
        uhfCw = cw;
        return uhfRet(0);
    }

    public int UHFJump2Boot() {
        uhfBoot = true;
        return uhfRet(0);
    }

    public int UHFStartUpdate() {
        if (!uhfBoot) return uhfRet(0xFF);
        uhfImage.reset();
        uhfUpdating = true;
        return uhfRet(0);
    }

    public int UHFUpdating(byte[] chunk) {
        if (!uhfUpdating || chunk.length != 64) return uhfRet(0xFF);
        uhfImage.write(chunk, 0, 64);
        return uhfRet(0);
    }

    public int UHFStopUpdate() {
        if (!uhfUpdating) return uhfRet(0xFF);
        uhfFirmware = uhfImage.toByteArray();
        uhfUpdating = uhfBoot = false;
        return uhfRet(0);
    }

    public int GetLastError() {
        return uhfErr;
    }

    // RLM module: operations addressed by PC+EPC (uii), or on the single tag in the field.
    public char[] UHFInventorySingle() {
        UhfTag t = uhfOpen ? uhfTarget(0, 0, 0, null) : null;
        return t == null ? uhfReply(0x01) : uhfReply(0, t.pcEpc());
    }

    public char[] UHFReadData(char[] pwd, char bank, char ptr, int cnt, char[] uii) {
        return uhfRead(pwd, uhfTarget(uii), bank, ptr, cnt);
    }

    public int UHFWriteData(char[] pwd, char bank, int ptr, char cnt, char[] uii, char[] data) {
        return uhfWrite(pwd, uhfTarget(uii), bank, ptr, cnt, data);
    }

    public char[] UHFKillTagSingle(char[] pwd) {
        return new char[]{(char) uhfKill(pwd, uhfTarget(0, 0, 0, null))};
    }

    public int UHFKillTag(char[] pwd, char[] uii) {
        return uhfKill(pwd, uhfTarget(uii));
    }

    public char[] UHFLockMemSingle(char[] pwd, char[] code) {
        return new char[]{(char) uhfLock(pwd, uhfTarget(0, 0, 0, null), code)};
    }

    public int UHFLockMem(char[] pwd, char[] code, char[] uii) {
        return uhfLock(pwd, uhfTarget(uii), code);
    }

    // ---- URx and fixed-reader extras ----
    private int urxBeep = 1, urxPort = 8888, urxDestPort = 8888, urxWorkMode, urxTriggerPeriod, urxTriggerTimes, urxOutputs;
    private byte[] urxIp = {(byte) 192, (byte) 168, 99, (byte) 202}, urxMask = {(byte) 255, (byte) 255, (byte) 255, 0},
            urxGateway = {(byte) 192, (byte) 168, 99, 1}, urxDest = {(byte) 192, (byte) 168, 99, 100}, urxAnt = {0, 1}, urxIo = {0, 0};
    private byte urxTriggerDelay, urxTriggerLevel;
    private final java.util.Map<Integer, Integer> urxAntTime = new java.util.HashMap<>(), uhfLeds = new java.util.HashMap<>();

    /** LED state (1 on, 0 off) by id: 1..8 antenna LEDs, 101 scan, 102 buzzer, 103 sniff. */
    public int getUhfLed(int id) {
        Integer v = uhfLeds.get(id);
        return v == null ? 0 : v;
    }

    /** Output lines as bits: 0 A8 out3, 1 A8 out4, 2 opto 3, 3 opto 4, 4 Wiegand D0, 5 Wiegand D1. */
    public int getUhfOutputs() {
        return urxOutputs;
    }

    public int UHFSetBeep(int on) {
        urxBeep = on;
        return uhfRet(0);
    }

    public int UHFGetBeep() {
        return urxBeep;
    }

    public int UHFSetIp(byte[] ip, int port, byte[] mask, byte[] gateway) {
        urxIp = ip.clone();
        urxPort = port;
        urxMask = mask.clone();
        urxGateway = gateway.clone();
        return uhfRet(0);
    }

    public int UHFGetIp(byte[] ip, int[] port, byte[] mask, byte[] gateway) {
        System.arraycopy(urxIp, 0, ip, 0, 4);
        System.arraycopy(urxMask, 0, mask, 0, 4);
        System.arraycopy(urxGateway, 0, gateway, 0, 4);
        port[0] = urxPort;
        return uhfRet(0);
    }

    public int UHFSetDestIp(byte[] ip, int port) {
        urxDest = ip.clone();
        urxDestPort = port;
        return uhfRet(0);
    }

    public int UHFGetDestIP(byte[] ip, int[] port) {
        System.arraycopy(urxDest, 0, ip, 0, 4);
        port[0] = urxDestPort;
        return uhfRet(0);
    }

    public int UHFSetSoftReset() {
        uhfRunning = false;
        return uhfRet(0);
    }

    public int UHFSetANT(byte save, byte[] mask) {
        urxAnt = new byte[]{mask[0], mask[1]};
        return uhfRet(0);
    }

    public int UHFGetANT(byte[] buf) {
        buf[0] = urxAnt[0];
        buf[1] = urxAnt[1];
        return uhfRet(0);
    }

    public int UHFSetANTWorkTime(byte ant, byte save, int ms) {
        if (ms < 10 || ms > 0xFFFF) return uhfRet(0xFF);
        urxAntTime.put((int) ant, ms);
        return uhfRet(0);
    }

    /** Dwell time as two bytes, high first. */
    public int UHFGetANTWorkTime(byte ant, int[] out) {
        Integer ms = urxAntTime.get((int) ant);
        if (ms == null) return uhfRet(0xFF);
        out[0] = ms >> 8;
        out[1] = ms & 0xFF;
        return uhfRet(0);
    }

    public int UHFGetWorkMode() {
        return urxWorkMode;
    }

    public int UHFSetWorkMode(byte mode) {
        urxWorkMode = mode;
        return uhfRet(0);
    }

    public int UHFSetTriggerWorkModePara(byte delay, int period, int times, byte level) {
        urxTriggerDelay = delay;
        urxTriggerPeriod = period;
        urxTriggerTimes = times;
        urxTriggerLevel = level;
        return uhfRet(0);
    }

    public int UHFGetTriggerWorkModePara(byte[] delay, int[] period, int[] times, byte[] level) {
        delay[0] = urxTriggerDelay;
        period[0] = urxTriggerPeriod;
        times[0] = urxTriggerTimes;
        level[0] = urxTriggerLevel;
        return uhfRet(0);
    }

    /** [0] input lines, [1] relay. */
    public int UHFGetIoControl(byte[] status) {
        status[0] = urxIo[0];
        status[1] = urxIo[1];
        return uhfRet(0);
    }

    public int UHFSetIOControl(byte output, byte save, byte relay) {
        urxIo[1] = relay;
        return uhfRet(0);
    }

    public int UHFLedOnOff(String dev, int id, int on) {
        uhfLeds.put(id, on);
        return 0;
    }

    private int urxOutput(int bit, boolean on) {
        urxOutputs = on ? urxOutputs | 1 << bit : urxOutputs & ~(1 << bit);
        return 0;
    }

    public int A8UhfOutput3On(String dev) { return urxOutput(0, true); }
    public int A8UhfOutput3Off(String dev) { return urxOutput(0, false); }
    public int A8UhfOutput4On(String dev) { return urxOutput(1, true); }
    public int A8UhfOutput4Off(String dev) { return urxOutput(1, false); }
    public int A4OptoCoupler3On(String dev) { return urxOutput(2, true); }
    public int A4OptoCoupler3Off(String dev) { return urxOutput(2, false); }
    public int A4OptoCoupler4On(String dev) { return urxOutput(3, true); }
    public int A4OptoCoupler4Off(String dev) { return urxOutput(3, false); }
    public int A4WgData0On(String dev) { return urxOutput(4, true); }
    public int A4WgData0Off(String dev) { return urxOutput(4, false); }
    public int A4WgData1On(String dev) { return urxOutput(5, true); }
    public int A4WgData1Off(String dev) { return urxOutput(5, false); }


    // ---- BLE UHF reader frames ----
    // UHFBT*: the driver builds A5 5A frames (LEN = payload + 8, XOR over LEN..payload, then 0D 0A), exchanges them
    // with the BLE reader through RFIDWithUHFBluetooth's frame hooks and parses the reply (command + 1). GB lock is
    // 8E, as in UHFProtocolParseFromJava; commands without a Java frame builder use B0..BF (SM4, encrypted USER,
    // authentication, MAC).
    private int btTagMode;
    private int btXor;

    private static byte[] btBytes(Object... parts) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof byte[]) o.write((byte[]) p, 0, ((byte[]) p).length);
            else if (p instanceof char[]) for (char c : (char[]) p) o.write(c);
            else if (p instanceof Character) o.write((Character) p);
            else o.write(((Number) p).intValue());
        }
        return o.toByteArray();
    }

    private static byte[] btFrame(int cmd, Object... payload) {
        byte[] d = btBytes(payload), f = new byte[d.length + 8];
        f[0] = (byte) 0xA5; f[1] = 0x5A; f[2] = (byte) (f.length >> 8); f[3] = (byte) f.length; f[4] = (byte) cmd;
        System.arraycopy(d, 0, f, 5, d.length);
        for (int k = 2; k < f.length - 3; k++) f[f.length - 3] ^= f[k];
        f[f.length - 2] = 0x0D; f[f.length - 1] = 0x0A;
        return f;
    }

    /** The payload of the first well-formed frame with this command in b[0..n); its end index in end[0]. */
    private byte[] btParse(byte[] b, int n, int cmd, int[] end) {
        for (int i = 0; i + 8 <= n; i++) {
            if ((b[i] & 0xFF) != 0xA5 || (b[i + 1] & 0xFF) != 0x5A) continue;
            int len = (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF), x = 0;
            if (len < 8 || i + len > n) continue;
            for (int k = i + 2; k < i + len - 3; k++) x ^= b[k];
            if ((b[i + 4] & 0xFF) != cmd || (byte) x != b[i + len - 3] || b[i + len - 2] != 0x0D || b[i + len - 1] != 0x0A) continue;
            btXor = x & 0xFF;
            if (end != null) end[0] = i + len;
            return java.util.Arrays.copyOfRange(b, i + 5, i + len - 3);
        }
        return null;
    }

    private byte[] btCall(int cmd, Object... payload) {
        byte[] f = btFrame(cmd, payload), out = new byte[1024];
        int n = RFIDWithUHFBluetooth.getInstance().sendAndReceiveData(f, f.length, 1000, out);
        return n > 0 ? btParse(out, Math.min(n, out.length), cmd + 1, null) : null;
    }

    private static int btOk(byte[] p) {
        return p != null && p.length > 0 && p[0] == 1 ? 0 : -1;
    }

    private static int btOk2(byte[] p) {
        return p != null && p.length > 1 && p[0] == 1 && p[1] == 0 ? 0 : -1;
    }

    private static byte[] btFilter(char[] pwd, char bank, int ptr, int bits, char[] data) {
        return btBytes(java.util.Arrays.copyOf(pwd, 4), bank, ptr >> 8, ptr, bits >> 8, bits, java.util.Arrays.copyOf(data, (bits + 7) / 8));
    }

    private static int btCopy(byte[] p, int from, byte[] out) {
        if (p == null) return -1;
        int n = Math.min(p.length - from, out.length);
        System.arraycopy(p, from, out, 0, n);
        return n;
    }

    public int UHFBTGetBattery() {
        byte[] p = btCall(0xE4, 1);
        return p != null && p.length > 1 && p[0] == 1 ? p[1] & 0xFF : -1;
    }

    public int UHFBTSetBeep(byte flag) {
        return btOk(btCall(0xE4, 3, flag));
    }

    public int UHFBTGetBarcode(byte[] out) {
        byte[] p = btCall(0xE4, 2);
        return p != null && p.length > 0 && p[0] == 2 ? btCopy(p, 1, out) : btCopy(p, 0, out);
    }

    public int UHFBTSetR6Workmode(int mode) {
        return btOk(btCall(0xE5, 4, mode));
    }

    public int UHFBTGetPower() {
        byte[] p = btCall(0x12);
        return p != null && p.length >= 4 && p[0] == 0 ? ((p[2] & 0xFF) << 8 | (p[3] & 0xFF)) / 100 : -1;
    }

    public int UHFBTSetPower(byte dBm) {
        int v = dBm * 100;
        return btOk(btCall(0x10, 2, 1, v >> 8, v, v >> 8, v));
    }

    public int UHFGetBTFrequency() {
        byte[] p = btCall(0x2E);
        return p != null && p.length > 1 && p[0] == 1 ? p[1] & 0xFF : -1;
    }

    public int UHFSetBTFrequency(byte code) {
        return btOk(btCall(0x2C, 1, code));
    }

    public int UHFBTFreHopSet(int kHz) {
        return btOk(btCall(0x14, 1, kHz >> 16, kHz >> 8, kHz));
    }

    public int UHFBTSetProtocolType(int type) {
        byte[] p = btCall(0x06, 0, type);
        return p != null && p.length > 1 && p[0] == 0 && p[1] == 1 ? 0 : -1;
    }

    public int UHFBTUHFGetProtocolType() {
        byte[] p = btCall(0x06, 1, 0);
        return p != null && p.length > 1 && p[0] == 1 ? p[1] : -1;
    }

    public int UHFBTSetCW(int flag) {
        return btOk(btCall(0x24, flag));
    }

    public int UHFBTGetCW() {
        byte[] p = btCall(0x26);
        return p != null && p.length > 0 ? p[0] : -1;
    }

    public int UHFBTR2000Version(byte[] out) {
        byte[] p = btCall(0x02);
        return p == null || p.length < 3 ? -1 : btCopy(("V" + p[0] + "." + p[1] + "." + p[2]).getBytes(), 0, out);
    }

    public int UHFBTSTM32Version(byte[] out) {
        byte[] p = btCall(0xC8);
        return p == null || p.length < 3 ? -1 : btCopy(("V" + p[0] + "." + p[1] + p[2]).getBytes(), 0, out);
    }

    public int UHFBTR2000Temperature(byte[] out) {
        byte[] p = btCall(0x34);
        return p != null && p.length >= 3 && p[0] == 1 ? btCopy(p, 1, out) : -1;
    }

    public int UHFBTStartInventory() {
        UHFBTReadEpcTidUserMode(0, 0, new byte[5]);
        byte[] f = btFrame(0x82, 0, 0);
        return RFIDWithUHFBluetooth.getInstance().sendData(f, f.length) ? 0 : -1;
    }

    public int UHFBTStopInventory() {
        byte[] f = btFrame(0x8C);
        RFIDWithUHFBluetooth bt = RFIDWithUHFBluetooth.getInstance();
        if (!bt.sendData(f, f.length)) return -1;
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        for (int t = 0; t < 500; t++) {
            byte[] d = bt.receiveData();
            if (d != null) got.write(d, 0, d.length);
            byte[] p = btParse(got.toByteArray(), got.size(), 0x8D, null);
            if (p != null) return btOk(p);
            try { Thread.sleep(1); } catch (InterruptedException e) { return -1; }
        }
        return -1;
    }

    /** PC + EPC [+ TID [+ USER]] + RSSI, then the frame's XOR byte. */
    public int UHFBTInventorySingle(byte[] out) {
        byte[] p = btCall(0x80, 0, 100);
        if (p == null || p.length == 0 || p.length >= out.length) return 0;
        System.arraycopy(p, 0, out, 0, p.length);
        out[p.length] = (byte) btXor;
        return p.length + 1;
    }

    /** Collects the reply to the E0 poll: [0][len][count], then [len][record] per tag (EPC only in EPC mode). */
    public int UHFBTGetTag(byte[] out, int timeOut) {
        RFIDWithUHFBluetooth bt = RFIDWithUHFBluetooth.getInstance();
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        int[] time = new int[1];
        do {
            byte[] d = bt.receiveDataTAG(time);
            if (d != null) got.write(d, 0, d.length);
            byte[] p = btParse(got.toByteArray(), got.size(), 0xE1, null);
            if (p != null && p.length > 0) {
                java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
                o.write(0);
                o.write(0);
                o.write(p[0]);
                for (int i = 1, n = 0; n < (p[0] & 0xFF) && i < p.length; n++, i += 1 + (p[i] & 0xFF)) {
                    int len = Math.min(p[i] & 0xFF, p.length - i - 1), epc = ((p[i + 1] & 0xFF) >> 3) * 2;
                    if (btTagMode == 0 && len >= 2 + epc) {
                        o.write(epc);
                        o.write(p, i + 3, epc);
                    } else {
                        o.write(len);
                        o.write(p, i + 1, len);
                    }
                }
                byte[] r = o.toByteArray();
                r[1] = (byte) (r.length - 2);
                return btCopy(r, 0, out);
            }
            if (time[0] >= timeOut) return got.size() == 0 ? -2 : -1;
            try { Thread.sleep(1); } catch (InterruptedException e) { return -1; }
        } while (true);
    }

    public char[] UHFBTReadData(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt) {
        byte[] p = btCall(0x84, btFilter(pwd, fBank, fPtr, fCnt, fData), bank, ptr >> 8, ptr, cnt >> 8, cnt);
        if (btOk2(p) != 0 || p.length < 4) return new char[]{1, 0};
        char[] r = new char[p.length - 2];
        r[1] = (char) (p.length - 4);
        for (int k = 4; k < p.length; k++) r[k - 2] = (char) (p[k] & 0xFF);
        return r;
    }

    public int UHFBTWriteData(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt, char[] data) {
        if (data.length < cnt * 2) return -1;
        return btOk2(btCall(0x86, btFilter(pwd, fBank, fPtr, fCnt, fData), bank, ptr >> 8, ptr, cnt >> 8, cnt, java.util.Arrays.copyOf(data, cnt * 2)));
    }

    public int UHFBTEraseData(char[] pwd, char fBank, int fPtr, char fCnt, char[] fData, char bank, int ptr, int cnt) {
        return btOk2(btCall(0x95, btFilter(pwd, fBank, fPtr, fCnt, fData), bank, ptr >> 8, ptr, cnt >> 8, cnt));
    }

    public int UHFBTLockMemEx(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char[] lockCode) {
        return lockCode.length < 3 ? -1 : btOk2(btCall(0x88, btFilter(pwd, fBank, fPtr, fCnt, fData), java.util.Arrays.copyOf(lockCode, 3)));
    }

    public int UHFBTKill(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData) {
        return btOk2(btCall(0x8A, btFilter(pwd, fBank, fPtr, fCnt, fData)));
    }

    public int UHFBTUHFGBTagLock(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, int memory, int config, int action) {
        return btOk2(btCall(0x8E, btFilter(pwd, fBank, fPtr, fCnt, fData), memory, config, action));
    }

    public int UHFBTAuthentication(char[] pwd, char fBank, int fPtr, int fCnt, char[] fData, char bank, int ptr, char cnt, char[] data, char[] rev) {
        byte[] p = btCall(0xBC, btFilter(pwd, fBank, fPtr, fCnt, fData), bank, ptr >> 8, ptr, cnt >> 8, cnt, data);
        if (btOk2(p) != 0) return -1;
        int n = Math.min(p.length - 2, rev.length);
        for (int k = 0; k < n; k++) rev[k] = (char) (p[k + 2] & 0xFF);
        return n;
    }

    public int UHFBTKeydataMac(byte[] key, byte[] mac) {
        byte[] p = btCall(0xBE, key);
        return btOk(p) == 0 && btCopy(p, 1, mac) == 4 ? 0 : -1;
    }

    public int UHFEncryptSM4(char len, char[] in, byte[] out) {
        byte[] p = btCall(0xB4, java.util.Arrays.copyOf(in, len));
        return btOk(p) == 0 && btCopy(p, 1, out) == len ? 0 : -1;
    }

    public int UHFDecryptSM4(char len, char[] in, byte[] out) {
        byte[] p = btCall(0xB6, java.util.Arrays.copyOf(in, len));
        return btOk(p) == 0 && btCopy(p, 1, out) == len ? 0 : -1;
    }

    public int UHFGETSM4(byte[] mode, byte[] key, byte[] lv) {
        byte[] p = btCall(0xB0, mode[0]);
        if (btOk(p) != 0 || p.length < 34) return -1;
        mode[0] = p[1];
        System.arraycopy(p, 2, key, 0, 16);
        System.arraycopy(p, 18, lv, 0, 16);
        return 0;
    }

    public int UHFSETSM4(char mode, char[] key, char[] lv) {
        return btOk(btCall(0xB2, mode, key, lv));
    }

    public int UHFBTEncWriteUser(int ptr, int len, byte[] data) {
        return btOk(btCall(0xB8, ptr >> 8, ptr, len >> 8, len, java.util.Arrays.copyOf(data, len)));
    }

    public int UHFBTEncReadUser(int ptr, int len, byte[] out) {
        byte[] p = btCall(0xBA, ptr >> 8, ptr, len >> 8, len);
        return btOk(p) == 0 && btCopy(p, 1, out) == len ? 0 : -1;
    }

    public int UHFBTReBootAPP(char flag) {
        return btOk(btCall(0xC0, flag == 1 ? 0xCC : 0xEE));
    }

    public int UHFBTStartUpdate() {
        return btOk(btCall(0xC2));
    }

    public int UHFBTUpdateData(byte[] data) {
        return btOk(btCall(0xC4, data));
    }

    public int UHFBTEndUpdate() {
        return btOk(btCall(0xC6));
    }

    public int UHFBTSetEpcTidUserMode(int epc, int mode, int userStart, int userLen) {
        int r = btOk(btCall(0x70, epc, mode, userStart, userLen));
        if (r == 0) btTagMode = mode;
        return r;
    }

    public int UHFBTReadEpcTidUserMode(int a, int b, byte[] out) {
        byte[] p = btCall(0x72, a, b);
        if (btOk(p) != 0 || p.length < 4) return -1;
        btTagMode = p[1];
        return btCopy(p, 0, out) > 0 ? 0 : -1;
    }

    public int UHFBTGetAllTagNumFromFlash() {
        byte[] p = btCall(0xE9, 0);
        return p != null && p.length > 1 ? (p[0] & 0xFF) << 8 | (p[1] & 0xFF) : -1;
    }

    public int UHFBTDeleteAllTagToFlash() {
        byte[] p = btCall(0xE9, 0xFF);
        return p != null && p.length > 1 && p[0] == 0 && p[1] == 0 ? 0 : -1;
    }

    public int UHFBTGetTagDataFromFlash(byte[] out) {
        return btCopy(btCall(0xEB, 0xFF), 0, out);
    }

    // Serial mode: the handheld's own UHF module (SM4 engine, its STM32), state kept here.
    public String serialStm32Version = "V1.10";
    public boolean serialInBoot;
    private int serialSm4Mode;
    private byte[] serialSm4Key = new byte[16], serialSm4Lv = new byte[16];

    /**
     * This stub XORs each byte with the key and lv byte at the same position mod 16 instead of
     * running the SM4 cipher. Encrypt and decrypt are therefore the same operation, and the output
     * is as long as len: for len 5 the reply is [0][5] followed by 5 bytes. SM4 itself works on
     * 16-byte blocks.
     */
    private byte[] serialSm4(byte[] in, int len) {
        if (in == null || len > in.length) return new byte[]{1, 0};
        byte[] r = new byte[2 + len];
        r[1] = (byte) len;
        for (int k = 0; k < len; k++) r[2 + k] = (byte) (in[k] ^ serialSm4Key[k % 16] ^ serialSm4Lv[k % 16]);
        return r;
    }

    public byte[] UHFEncSM4(byte[] in, int len) {
        return serialSm4(in, len);
    }

    public byte[] UHFDecSM4(byte[] in, int len) {
        return serialSm4(in, len);
    }

    public byte[] UHFGetSM4() {
        return btBytes(0, 33, serialSm4Mode, serialSm4Key, serialSm4Lv);
    }

    public int UHFSetSM4(char mode, byte[] key, byte[] lv) {
        serialSm4Mode = mode;
        serialSm4Key = key.clone();
        serialSm4Lv = lv.clone();
        return 0;
    }

    /** Encrypted USER data is kept in the USER bank of the tag the select filter picks. */
    public int UHFEncUSER(int ptr, int len, byte[] data) {
        UhfTag t = uhfTarget(0, 0, 0, null);
        if (t == null || ptr * 2 + len > t.bank[3].length) return -1;
        byte[] enc = serialSm4(data, len);
        for (int k = 0; k < len; k++) t.bank[3][ptr * 2 + k] = (char) (enc[2 + k] & 0xFF);
        return 0;
    }

    public byte[] UHFDecUSER(int ptr, int len) {
        UhfTag t = uhfTarget(0, 0, 0, null);
        if (t == null || ptr * 2 + len > t.bank[3].length) return new byte[]{1, 0};
        byte[] in = new byte[len];
        for (int k = 0; k < len; k++) in[k] = (byte) t.bank[3][ptr * 2 + k];
        return serialSm4(in, len);
    }

    public int UHFJump2BootSTM32() {
        serialInBoot = true;
        return 0;
    }

    public char[] UHFGetHwTypeM3() {
        char[] r = new char[2 + serialStm32Version.length()];
        r[1] = (char) serialStm32Version.length();
        serialStm32Version.getChars(0, serialStm32Version.length(), r, 2);
        return r;
    }


    // ---- USB reader ----
    // The UHF module behind the USB link is the one above; these are the USB reader's own calls.
    private boolean usbPlugged = true;
    private char usbReaderBeep = 1;
    private int usbBeeps, usbLed;

    /** Plugs the USB reader in or pulls it out. */
    public void setUsbReaderPlugged(boolean plugged) {
        usbPlugged = plugged;
        if (!plugged) UHFCloseAndDisconnect();
    }

    public int getUsbBeeps() {
        return usbBeeps;
    }

    /** The module behind the USB link reports tags in the RLM module's layout. */
    public int UHFUSBConnect() {
        if (!usbPlugged || UHFOpenAndConnect("usb") < 0) return -1;
        setUhfRlmModule(true);
        UHFInit("usb");
        setUhfRlmModule(false);
        return 0;
    }

    public int UHFUSBClose() {
        UHFFree("usb");
        return UHFCloseAndDisconnect();
    }

    /** One inventory round: [status][len] then [count][len][PC EPC TID/USER RSSI]... */
    public synchronized int UHFGetTagsData(char[] buf) {
        StringBuilder tags = new StringBuilder();
        char[] r = new char[512];
        int n, count = 0;
        while (count < 16 && (n = UHFGetReceived_EX2(r)) > 0) {
            int id = r[2], blk = r[3 + id];
            StringBuilder t = new StringBuilder().append(r, 3, id).append(r, 4 + id, blk).append(r, 4 + id + blk, 2);
            tags.append((char) t.length()).append(t);
            count++;
        }
        if (count == 0) return 0;
        String d = "\0" + (char) (tags.length() + 1) + (char) count + tags;
        d.getChars(0, Math.min(d.length(), buf.length), buf, 0);
        return Math.min(d.length(), buf.length);
    }

    public char[] UHFGetEPCTIDMode() {
        return UHFGetEPCTIDUSERMode();
    }

    public int UHFSetReaderBeep(char on) {
        if (on > 1) return -1;
        usbReaderBeep = on;
        return UHFGetHwType()[0];
    }

    public char[] UHFGetReaderBeep() {
        return new char[]{UHFGetHwType()[0], usbReaderBeep};
    }

    /**
     * Each call only adds one to usbBeeps. The on flag is ignored and no sound is made, where the
     * reader sounds its buzzer for the given time.
     */
    public int UHFSetBeep(byte on, int ms) {
        if (ms <= 0) return -1;
        usbBeeps++;
        return UHFGetHwType()[0];
    }

    /**
     * Only the mode is kept. The on time, off time and repeat count are ignored, so nothing blinks
     * in this stub, while the reader drives its LED with them.
     */
    public int UHFSetLed(byte mode, int onMs, int offMs, int repeat) {
        usbLed = mode;
        return UHFGetHwType()[0];
    }


    // ---- fingerprint ----
    private final FingerprintSensor fp = new FingerprintSensor();

    /** Puts a finger (grey image, 256 pixels a row) on the sensor; null lifts it. */
    public void setFinger(byte[] image) { fp.finger = image; }
    public boolean isUsbToFingerprint() { return fp.usbToFingerprint; }
    public boolean isFingerprintOnUsb() { return fp.fingerprintOnUsb; }
    /** Sequence number of the last FIPS command. */
    public int getFingerprintSeq() { return fp.ptSeq; }

    public int PTInit(String name, String uart) { return fp.ptInit(true); }
    public int PTExit(String name) { return fp.ptInit(false); }
    public int PTGrab(int seq) { return fp.ptStart(seq, 1, null); }
    public int PTEnroll(int seq) { return fp.ptStart(seq, 2, null); }
    public int PTCapture(int seq) { return fp.ptStart(seq, 3, null); }
    public int PTVerifyALL(int seq) { return fp.ptStart(seq, 4, null); }
    public int PTVerify(int seq, char[] tpl, int len) { return fp.ptStart(seq, 5, com.rscja.utility.StringUtility.charsTobytes(tpl, len)); }
    public int PTGUICancel(int seq) { return fp.ptStart(seq, 0, null); }
    public int PTDeleteAllFingers(int seq) { return fp.ptDeleteAll(); }
    public byte[] PTResponseContinue(int seq) { return fp.ptContinue(); }
    public byte[] PTListAllFingers(int seq) { return fp.ptList(); }
    public byte[] PTInfo(int seq) { return fp.ptInfo(); }
    public int PTSetAppData(int seq, char[] id, int len) { return fp.ptSetAppData(id, len); }
    public byte[] PTGetAppData(int seq) { return fp.ptGetAppData(); }
    public byte[] PTConvertTemplateEx(int seq, int type, byte[] src, int len) { return fp.ptConvert(type, src, len); }
    public byte[] fips_encryption_decryption(byte[] data, int len, byte[] key, int klen, int mode) { return fp.ptCipher(data, len, java.util.Arrays.copyOf(key, klen), mode); }
    public byte[] fips_encryption_decryption_EX(byte[] data, int len, byte[] key, int klen, int mode, android.content.Context context, int type) { return fips_encryption_decryption(data, len, key, klen, mode); }

    public int MorphoFingerInit(String name, String uart, int baud) { return fp.moInit(true); }
    public int MorphoFingerFree(String name) { return fp.moInit(false); }
    public byte[] MorphoCapture(int flag, int encrypt) { return fp.moCapture(512, encrypt); }
    public byte[] MorphoCapturePKComp(int flag, int encrypt) { return fp.moCapture(256, encrypt); }
    public byte[] MorphoVerifyPKComp(int flag, byte[] tpl, int len) { return fp.moVerify(tpl, len); }
    public int MorphoEnroll(int flag, char[] id, char[] name, String imgPath, int showImg) { return fp.moEnroll(id, name, imgPath, showImg); }
    public byte[] MorphoIdentify(int flag) { return fp.moIdentify(); }
    /**
     * The descriptor here and the serial number below are fixed text in this stub, whereas the
     * driver reads them from the sensor.
     */
    public byte[] MorphoDescriptor() { return fp.moText("Fingerprint stand-in 1.0"); }
    public byte[] MorphoPIDSN() { return fp.moText("SN00000001"); }
    public int MorphoLoadKs(byte[] ks) { return fp.moLoadKs(ks); }
    public int MorphoEraseAllBase() { return fp.moErase(); }
    public int MorphoGetSecurityLevel() { return fp.moLevel(); }
    public int MorphoSetSecurityLevel(int level) { return fp.moLevel(level); }
    public int MorphoFingerMessage() { return fp.moMessage(); }
    public int MorphoStop() { fp.stop(); return 0; }
    public int MorphoCancel() { return MorphoStop(); }

    public int DAJFingerInit(String name, String uart, int baud) { return fp.tkInit(true); }
    public int DAJFingerFree(String name) { return fp.tkInit(false); }
    public int DAJfingerGETImage() { return fp.tkGetImage(); }
    public int DAJfingerStoreChar(int flag, char[] id) { return fp.tkStoreChar(flag, id); }
    public char[] DAJfingerUPTemplate(int flag, char[] id) { return fp.tkUpTemplate(flag, id); }
    public int DAJfingerDOWNTemplate(int flag, char[] id, char[] data) { return fp.tkDownTemplate(flag, id, data); }
    public int DAJfingerPKTemplate(int f1, char[] id1, int f2, char[] id2) { return fp.tkMatch(f1, id1, f2, id2); }
    public char[] DAJfingerSearchTemplate(char[] buf, char[] start, char[] end) { return fp.tkSearch(buf, start, end); }
    public int DAJfingerDELTemplate(int flag, char[] id) { return fp.tkDelete(flag, id); }
    public int DAJfingerCLEARTemplate() { return fp.tkClear(true); }
    public int DAJfingerCLEARTemplateBuffer() { return fp.tkClear(false); }
    public int DAJfingerGETTemplateCount() { return fp.tkCount(); }
    public byte[] DAJfingerGRABImage() { return fp.tkGrab(1); }
    public byte[] DAJfingerGRABHalfImage() { return fp.tkGrab(2); }
    public int DAJfingerGRABHalfImageProgress() { return fp.tkProgress(); }
    public int DAJfingerStopGRABImage() { fp.stop(); return 0; }

    public int UsbToFingerprint(String model) { fp.usbToFingerprint = true; return 0; }
    public int UsbToHost(String model) { fp.usbToFingerprint = false; return 0; }
    public int FingerprintSwitchUsb(String model) { fp.fingerprintOnUsb = true; return 0; }
    public int FingerprintSwitchUart(String model) { fp.fingerprintOnUsb = false; return 0; }


    // ---- printer, infrared, LED, module, cards ----
    // Module: powered module types, GPIO levels, one serial line (module UART or raw port) that echoes what is sent.
    private final java.util.Set<Integer> modulesPowered = new java.util.HashSet<>();
    private final java.util.Map<Integer, Integer> gpios = new java.util.HashMap<>();
    private String moduleUart;
    private int moduleType;
    private final java.io.ByteArrayOutputStream moduleRx = new java.io.ByteArrayOutputStream();

    public synchronized int ModulePowerOn(String name, int type) { modulesPowered.add(type); return 0; }
    public synchronized int ModulePowerOff(String name, int type) { return modulesPowered.remove(type) ? 0 : -1; }
    public synchronized boolean isModulePowered(int type) { return modulesPowered.contains(type); }
    public synchronized int ioctl_gpio(String model, int gpio, int value) { gpios.put(gpio, value); return 0; }
    public synchronized int getGpio(int gpio) { return gpios.getOrDefault(gpio, 0); }
    public int ModuleInit(String name, String uart, int baud, int type) { return ModuleInitEX(name, uart, baud, type, 8, 1, 0); }
    public synchronized int ModuleInitEX(String name, String uart, int baud, int type, int db, int sb, int chk) {
        if (uart == null || uart.isEmpty() || baud <= 0) return -1;
        moduleUart = uart + "@" + baud + "," + db + "," + sb + "," + chk;
        moduleType = type;
        moduleRx.reset();
        return 0;
    }
    public synchronized String getModuleUart() { return moduleUart; }
    public synchronized int ModuleFree(String name) { if (moduleUart == null) return -1; moduleUart = null; return 0; }
    public synchronized int ModuleSend(byte[] b, int len) { if (moduleUart == null) return -1; moduleRx.write(b, 0, len); return 0; }
    public synchronized byte[] ModuleReceive() {
        if (moduleUart == null || moduleRx.size() == 0) return null;
        byte[] r = moduleRx.toByteArray();
        moduleRx.reset();
        return r;
    }
    public byte[] ModuleReceiveEx() { return ModuleReceive(); }
    public synchronized int ModuleSendAndReceive(byte[] c, int cl, byte[] r, int rl) {
        if (ModuleSend(c, cl) != 0) return -1;
        byte[] in = ModuleReceive();
        int n = Math.min(in.length, rl);
        System.arraycopy(in, 0, r, 0, n);
        return n;
    }
    public int OpenSerail(String port, int baud, int db, int sb, int chk) { return ModuleInitEX("device", port, baud, 0, db, sb, chk); }
    public int SerailClose(String name) { return ModuleFree(name); }

    // LED: the indicator LEDs that are lit.
    private final java.util.Set<Integer> ledsOn = new java.util.HashSet<>();

    public synchronized int LedOn(String model, int led) { ledsOn.add(led); return 1; }
    public synchronized int LedOff(String model, int led) { ledsOn.remove(led); return 1; }
    public synchronized boolean isLedOn(int led) { return ledsOn.contains(led); }

    // Infrared: the IR port (what is sent comes back) and a wattmeter in front of it, read in one protocol (0x61 or 7).
    private String irPort;
    private final java.io.ByteArrayOutputStream irRx = new java.io.ByteArrayOutputStream();
    private int meterProtocol;
    private byte[] meterId;
    private int meterPower;

    public synchronized void setWattmeter(int protocol, byte[] id6, int powerHundredthsW) { meterProtocol = protocol; meterId = id6; meterPower = powerHundredthsW; }
    public synchronized String getInfraredPort() { return irPort; }
    public synchronized int Infrared_Open(String name, String uart, int baud, int db, int sb, int chk) {
        if (uart == null || baud <= 0) return -1;
        irPort = uart + "@" + baud + "," + db + "," + sb + "," + chk;
        irRx.reset();
        return 1;
    }
    public synchronized int Infrared_SwitchSerialPort(String name, String uart, int baud, int db, int sb, int chk) {
        return irPort == null ? -1 : Infrared_Open(name, uart, baud, db, sb, chk);
    }
    public synchronized int Infrared_Close(String name) { if (irPort == null) return -1; irPort = null; return 1; }
    public synchronized int infrared_write(byte[] b, int len) { if (irPort == null) return -1; irRx.write(b, 0, len); return 0; }
    public synchronized byte[] infrared_read() {
        if (irPort == null || irRx.size() == 0) return null;
        byte[] r = irRx.toByteArray();
        irRx.reset();
        return r;
    }
    public byte[] Infared_IDPOWER() { return wattmeter(0x61); }
    public byte[] Infared_IDPOWER07() { return wattmeter(7); }
    private synchronized byte[] wattmeter(int protocol) {
        if (irPort == null || meterId == null || meterProtocol != protocol) return new byte[]{-1};
        byte[] r = new byte[11];
        System.arraycopy(meterId, 0, r, 1, 6);
        System.arraycopy(com.rscja.utility.StringUtility.hexString2Bytes(String.format("%08d", meterPower)), 0, r, 7, 4);
        return r;
    }

    // Printer: its port, every byte it was given to print, paper state, firmware (CRC-32 checked) and font flash.
    // 10 04 n answers a status byte (bits 4-6 set: out of paper), 10 AA the version; 04 xx and 10 Ex frames carry
    // an additive checksum and get an 8-byte reply with the result at byte 6.
    private String printerPort;
    private final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    private final java.io.ByteArrayOutputStream printerRx = new java.io.ByteArrayOutputStream();
    private boolean paperOut;
    private final byte[] printerVersion = {1, 0, 3};
    private boolean printerUpgradeMode;
    private long firmwareSize;
    private final java.io.ByteArrayOutputStream firmware = new java.io.ByteArrayOutputStream();
    private final byte[] fontFlash = new byte[64 * 1024];

    public synchronized void setPaperOut(boolean out) { paperOut = out; }
    public synchronized String getPrinterPort() { return printerPort; }
    public synchronized byte[] takePrinted() { byte[] r = printed.toByteArray(); printed.reset(); return r; }
    public synchronized byte[] getPrinterFirmware() { return firmware.toByteArray(); }
    public synchronized byte[] getPrinterFont(int addr, int len) { return java.util.Arrays.copyOfRange(fontFlash, addr, addr + len); }
    public synchronized int PrinterInit(String name, String uart, int baud, int type) { return PrinterSerialPortOpen(name, uart, baud) == -1 ? -1 : 0; }
    public synchronized int PrinterSerialPortOpen(String name, String uart, int baud) {
        if (uart == null || baud <= 0) return -1;
        printerPort = uart + "@" + baud;
        printerUpgradeMode = false;
        return 0;
    }
    public synchronized int PrinterFree(String name) { if (printerPort == null) return -1; printerPort = null; return 0; }
    public synchronized int PrinterSend(byte[] b, int len) {
        if (printerPort == null) return -1;
        byte[] reply = printerAnswer(java.util.Arrays.copyOf(b, len));
        if (reply == null) printed.write(b, 0, len); else printerRx.write(reply, 0, reply.length);
        return len;
    }
    public synchronized int PrinterReceive(byte[] out, int len) {
        if (printerPort == null) return -1;
        byte[] r = printerRx.toByteArray();
        int n = Math.min(r.length, len);
        System.arraycopy(r, 0, out, 0, n);
        printerRx.reset();
        printerRx.write(r, n, r.length - n);
        return n;
    }
    /**
     * waitSec is ignored in this stub. Any reply is queued by PrinterSend at once, so the receive
     * finds it without waiting, while the driver waits up to that time for the printer.
     */
    public synchronized int PrinterSendAndReceive(byte[] s, int sl, byte[] out, int ol, int waitSec) {
        if (PrinterSend(s, sl) == -1) return -1;
        return PrinterReceive(out, ol);
    }
    private byte[] printerAnswer(byte[] d) {
        int op = d.length < 2 ? 0 : (d[0] & 0xFF) << 8 | (d[1] & 0xFF);
        if (op == 0x1004 && d.length == 3) return new byte[]{(byte) (paperOut ? 0x72 : 0x12)};
        if (op == 0x10AA) {
            byte[] r = new byte[printerVersion.length + 7];
            r[0] = 0x10; r[1] = (byte) 0xAA; r[4] = (byte) printerVersion.length;
            System.arraycopy(printerVersion, 0, r, 6, printerVersion.length);
            r[r.length - 1] = sum(r, r.length - 1);
            return r;
        }
        if (op == 0x0410) { printerUpgradeMode = true; return new byte[]{0x4F, 0x4B, 0, 0}; }
        if (op != 0x04F0 && op != 0x04F1 && op != 0x04F2 && op != 0x10E0 && op != 0x10E1) return null;
        boolean ok = d.length > 6 && sum(d, d.length - 1) == d[d.length - 1] && (op >> 8 == 0x10 || printerUpgradeMode);
        if (ok && op == 0x04F0) { firmwareSize = le32(d, 6); firmware.reset(); }
        if (ok && op == 0x04F1) ok = firmware.size() + d.length - 7 <= firmwareSize;
        if (ok && op == 0x04F1) firmware.write(d, 6, d.length - 7);
        if (ok && op == 0x04F2) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(firmware.toByteArray());
            ok = firmware.size() == firmwareSize && (int) crc.getValue() == (int) le32(d, 6);
        }
        if (ok && op == 0x10E0) java.util.Arrays.fill(fontFlash, (byte) 0xFF);
        if (ok && op == 0x10E1) ok = le32(d, 6) + le32(d, 10) <= fontFlash.length && le32(d, 10) == d.length - 15;
        if (ok && op == 0x10E1) System.arraycopy(d, 14, fontFlash, (int) le32(d, 6), d.length - 15);
        byte[] r = {d[0], d[1], 1, 0, 1, 0, (byte) (ok == (op != 0x10E0) ? 1 : 0), 0};
        r[7] = sum(r, 7);
        return r;
    }
    private static byte sum(byte[] b, int n) { int s = 0; for (int i = 0; i < n; i++) s += b[i] & 0xFF; return (byte) s; }
    private static long le32(byte[] b, int o) { return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24; }

    // Cards on the RFID module (module type 2 opened): a transit (BYL) card with a balance that a debit lowers, the
    // PSAM in its slot, and an ISO 14443B CPU card that answers SELECT by AID.
    private boolean psamOn;
    private byte[] psamId = {0x10, 0x00, 0x00, 0x00, 0x12, 0x34, 0x56};
    private byte[] bylCard;
    private long bylCents, bylFrom, bylTo;
    private boolean bylFaulty;
    private int posSerial;
    private byte[] cardB;
    private java.util.List<String> cardBApps = new java.util.ArrayList<>();

    public synchronized void setTransitCard(byte[] serial8, long cents, int fromYmd, int toYmd) {
        bylCard = serial8; bylCents = cents; bylFrom = fromYmd; bylTo = toYmd; bylFaulty = false;
    }
    public synchronized void setTransitCardFaulty(boolean faulty) { bylFaulty = faulty; }
    public synchronized long getTransitCardCents() { return bylCents; }
    public synchronized void setPsamCard(byte[] id7) { psamId = id7; }
    public synchronized void setISO14443BCard(byte[] pupi4, String... appIdsHex) { cardB = pupi4; cardBApps = java.util.Arrays.asList(appIdsHex); }
    private boolean rfidOpen() { return moduleUart != null && moduleType == 2; }
    public synchronized int PSAMInit(String model) { psamOn = psamId != null; return psamOn ? 0 : -1; }
    public synchronized int PSAMFree(String model) { if (!psamOn) return -1; psamOn = false; return 0; }
    public synchronized byte[] CardBalance() {
        if (!rfidOpen() || bylCard == null) return new byte[]{-7};
        java.nio.ByteBuffer r = java.nio.ByteBuffer.allocate(14).put((byte) 0).put((byte) 12);
        return r.putInt((int) bylCents).putInt(bcd(bylFrom)).putInt(bcd(bylTo)).array();
    }
    public synchronized byte[] CardConsume(byte[] bcdTime, char[] cents) {
        if (!rfidOpen() || bylCard == null) return new byte[]{-7};
        if (!psamOn) return new byte[]{-34};
        if (bylFaulty) return new byte[]{-66};
        int day = Integer.parseInt(com.rscja.utility.StringUtility.bytes2HexString(bcdTime, 4));
        if (day < bylFrom || day > bylTo) return new byte[]{(byte) -212};
        long amount = 0;
        for (char c : cents) amount = amount << 8 | (c & 0xFF);
        if (amount > bylCents) return new byte[]{-70};
        java.nio.ByteBuffer r = java.nio.ByteBuffer.allocate(58).put((byte) 0).put((byte) 56).put(bcdTime, 0, 7);
        r.putShort((short) 0).putInt(++posSerial).put(psamId, 3, 4).put(bylCard).putShort((short) 0x0101).putShort((short) 0x2000);
        r.putInt((int) bylCents).putInt((int) amount).put((byte) 6);
        java.util.zip.CRC32 tac = new java.util.zip.CRC32();
        // The TAC here is a CRC-32 of the 37 record bytes that follow the two-byte header. It is
        // not a key-based code from the PSAM, as a real transit debit carries.
        tac.update(r.array(), 2, 37);
        r.putInt((int) tac.getValue()).putShort((short) 0x0200).put((byte) 0).putInt(bcd(bylFrom)).putInt(bcd(bylTo)).put(new byte[]{1, 0, 1});
        bylCents -= amount;
        return r.array();
    }
    public synchronized byte[] getPsamId() {
        if (!psamOn) return new byte[]{-1};
        byte[] r = new byte[9];
        System.arraycopy(psamId, 0, r, 2, 7);
        r[1] = 7;
        return r;
    }
    public synchronized void CleanVar() { bylFaulty = false; }
    private static int bcd(long ymd) { return Integer.parseInt(Long.toString(ymd), 16); }
    public synchronized char[] ISO14443B_UID() {
        if (!rfidOpen() || cardB == null) return new char[]{1};
        return cardReply(cardB);
    }
    public synchronized char[] ISO14443B_cpu_reset() {
        if (!rfidOpen() || cardB == null) return new char[]{1};
        // Only the four PUPI bytes come from the card that was set. Application data and protocol
        // info are fixed in this stub, where a real card sends its own.
        byte[] atqb = {0x50, cardB[0], cardB[1], cardB[2], cardB[3], 0, 0, 0, 0, 0, (byte) 0x81, 0x71};
        return cardReply(atqb);
    }
    public synchronized char[] ISO14443B_cpu_command(char[] cmd, int len) {
        if (!rfidOpen() || cardB == null) return new char[]{1};
        byte[] apdu = com.rscja.utility.StringUtility.charsTobytes(cmd, len);
        String sw = "6D00";
        int lc = len > 4 ? apdu[4] & 0xFF : 0;
        // Only SELECT by name (INS A4, P1 04) is understood. It answers 6700 when the length
        // doesn't fit Lc with or without Le, 9000 for a listed AID and 6A82 otherwise. Any other
        // command gets 6D00, instruction not supported, whereas a real card runs its own command
        // set.
        if (len >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 4) sw = len != 5 + lc && len != 6 + lc ? "6700"
                : cardBApps.contains(com.rscja.utility.StringUtility.bytes2HexString(apdu, 5, lc)) ? "9000" : "6A82";
        return cardReply(com.rscja.utility.StringUtility.hexString2Bytes(sw));
    }
    private static char[] cardReply(byte[] b) {
        char[] r = new char[b.length + 2];
        r[1] = (char) b.length;
        for (int i = 0; i < b.length; i++) r[i + 2] = (char) (b[i] & 0xFF);
        return r;
    }


    // ---- barcode and scanner ----


}
