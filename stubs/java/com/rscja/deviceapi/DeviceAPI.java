// Stand-in for the handheld's JNI driver (libDeviceAPI): the device's state is kept in fields,
// so a setting reads back what was set. Only the methods that the built classes call are here.
package com.rscja.deviceapi;

public class DeviceAPI {
    private static final DeviceAPI INSTANCE = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return INSTANCE;
    }

    // ---- UHF module over UART (issue 3) ----


    // ---- URx and fixed-reader extras (issues 3, 4) ----


    // ---- BLE UHF reader frames (issue 5) ----


    // ---- USB reader (issue 8) ----


    // ---- fingerprint (issue 10) ----


    // ---- printer, infrared, LED, module, cards (issue 11) ----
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
        if (uart == null || baud <= 0) return -1;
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
        byte[] atqb = {0x50, cardB[0], cardB[1], cardB[2], cardB[3], 0, 0, 0, 0, 0, (byte) 0x81, 0x71};
        return cardReply(atqb);
    }
    public synchronized char[] ISO14443B_cpu_command(char[] cmd, int len) {
        if (!rfidOpen() || cardB == null) return new char[]{1};
        byte[] apdu = com.rscja.utility.StringUtility.charsTobytes(cmd, len);
        String sw = "6D00";
        int lc = len > 4 ? apdu[4] & 0xFF : 0;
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


    // ---- barcode and scanner (issues 12, 13) ----


}
