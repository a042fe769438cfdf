// Stand-in for the fingerprint part of the handheld's JNI driver (FIPS/TCD58, Morpho and TLK1NC
// modules, USB routing). One sensor serves all three modules: setFinger puts a grey image on it
// (256 pixels a row), null lifts the finger. A template is a sample of that image; two templates
// match when most samples agree. DeviceAPI delegates its fingerprint methods here.
package com.rscja.deviceapi;

import com.rscja.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simulates three fingerprint modules that share one sensor: whatever image sits in the volatile
 * finger field is what every scan reads, and stop() aborts the blocking waits by setting a flag
 * that waitFinger clears on entry and polls every 10 ms. Each module keeps its own open flag and
 * template store, and its methods return -1 or 1 while that flag is false. A FIPS job is chosen by
 * ptStart and then advanced by repeated ptContinue calls, which report a put-finger status, stream
 * image chunks for a grab, or finish with a template, an enrolled id or a match result. Morpho
 * calls block inside moScan while publishing progress through moMsg. TLK1NC calls copy templates
 * between character buffers and flash pages, both indexed by a two-char little-endian id.
 */
class FingerprintSensor {
    private static final byte[] NONE = new byte[0];
    volatile byte[] finger;
    private volatile boolean stop;

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // status4, len4, data
    static byte[] frame(int status, byte[] data) {
        return cat(StringUtility.int2Bytes(status), StringUtility.int2Bytes(data.length), data);
    }

    static byte[] features(byte[] img, int n) {
        byte[] t = new byte[n];
        for (int i = 0; i < n; i++) t[i] = img[(int) ((long) i * img.length / n)];
        return t;
    }

    static boolean match(byte[] a, byte[] b, int percent) {
        if (a == null || b == null || a.length != b.length || a.length == 0) return false;
        int same = 0;
        for (int i = 0; i < a.length; i++) if (Math.abs((a[i] & 0xff) - (b[i] & 0xff)) <= 16) same++;
        return same * 100 >= a.length * percent;
    }

    // DES for an 8-byte key, triple DES for 16 or 24 bytes; the data must be whole 8-byte blocks.
    static byte[] cipher(byte[] data, byte[] key, int mode) {
        try {
            byte[] k = key.length == 16 ? cat(key, Arrays.copyOf(key, 8)) : key;
            String alg = key.length == 8 ? "DES" : "DESede";
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    // Waits until a finger lies on the sensor; null when a stop arrives first.
    private byte[] waitFinger() {
        stop = false;
        while (finger == null) {
            if (stop) return null;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return finger;
    }

    void stop() {
        stop = true;
    }

    // ---- FIPS (TCD58): a command starts a job, PTResponseContinue steps it ----
    private boolean ptOpen;
    private int ptJob; // 0 none, 1 grab, 2 enroll, 3 capture, 4 verify all, 5 verify one
    private int ptSent;
    volatile int ptSeq;
    private byte[] ptTemplate, ptAppData = NONE;
    private final TreeMap<Integer, byte[]> ptBase = new TreeMap<>();

    int ptInit(boolean open) {
        if (!open && !ptOpen) return -1;
        ptOpen = open;
        ptJob = 0;
        return 0;
    }

    int ptStart(int seq, int job, byte[] template) {
        ptSeq = seq;
        if (!ptOpen) return -1;
        ptJob = job;
        ptSent = -1;
        ptTemplate = template;
        return 0;
    }

    int ptDeleteAll() {
        if (!ptOpen) return -1;
        ptBase.clear();
        return 0;
    }

    byte[] ptList() {
        return frame(ptOpen ? 0 : -1, StringUtility.int2Bytes(ptBase.size()));
    }

    byte[] ptInfo() {
        return frame(ptOpen ? 0 : -1, new byte[]{0x10, 0x02, 0x00, 0x05});
    }

    int ptSetAppData(char[] id, int len) {
        if (!ptOpen) return -1;
        ptAppData = StringUtility.charsTobytes(id, len);
        return 0;
    }

    byte[] ptGetAppData() {
        return frame(ptOpen ? 0 : -1, ptAppData);
    }

    // Record formats (ANSI 0x10, ISO FMR 0x11) get an "FMR" header; the compact card format keeps half.
    byte[] ptConvert(int type, byte[] src, int len) {
        if (!ptOpen || type < 0x10 || type > 0x13 || src == null || len <= 0 || len > src.length) return frame(-1, NONE);
        byte[] t = Arrays.copyOf(src, len);
        if (type < 0x12) t = cat(new byte[]{'F', 'M', 'R', 0, (byte) type}, t);
        else if (type == 0x13) t = Arrays.copyOf(t, (len + 1) / 2);
        return frame(0, t);
    }

    byte[] ptContinue() {
        if (ptJob == 0) return frame(-1, NONE);
        byte[] img = finger;
        if (img == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            return frame(12, NONE); // put finger
        }
        if (ptJob == 1) {
            if (ptSent < 0) {
                ptSent = 0;
                return frame(47, NONE); // scanned good image
            }
            if (ptSent < img.length) {
                byte[] chunk = Arrays.copyOfRange(img, ptSent, Math.min(img.length, ptSent + 8192));
                ptSent += chunk.length;
                return frame(101, chunk);
            }
        }
        int job = ptJob;
        ptJob = 0;
        byte[] t = features(img, 256);
        if (job == 2) {
            int id = 1;
            while (ptBase.containsKey(id)) id++;
            ptBase.put(id, t);
            return cat(StringUtility.int2Bytes(0), StringUtility.int2Bytes(t.length), StringUtility.int2Bytes(id), t);
        } else if (job == 3) {
            return frame(0, t);
        } else if (job == 4) {
            for (Map.Entry<Integer, byte[]> e : ptBase.entrySet())
                if (match(t, e.getValue(), 90)) return frame(0, StringUtility.int2Bytes(e.getKey()));
            return frame(48, NONE);
        } else if (job == 5) {
            return frame(match(t, ptTemplate, 90) ? 0 : 48, NONE);
        }
        return frame(0, NONE);
    }

    // status byte, length high and low, data
    byte[] ptCipher(byte[] data, int len, byte[] key, int mode) {
        byte[] out = len > 0 && len % 8 == 0 && len <= data.length ? cipher(Arrays.copyOf(data, len), key, mode) : null;
        if (out == null) return new byte[]{-1, 0, 0};
        return cat(new byte[]{0, (byte) (out.length >> 8), (byte) out.length}, out);
    }

    // ---- Morpho: each job blocks until a finger is read or MorphoStop ----
    private boolean moOpen;
    private volatile int moMsg = -1;
    private int moLevel = 1;
    private byte[] moKs, moImage;
    private final Map<String, byte[]> moBase = new LinkedHashMap<>();
    private final Map<String, String> moNames = new LinkedHashMap<>();

    int moInit(boolean open) {
        if (!open && !moOpen) return -1;
        moOpen = open;
        return 0;
    }

    private int moPercent() {
        return new int[]{80, 90, 95}[moLevel];
    }

    // The PK algorithm samples 256 points, the soft one 512; null when stopped.
    private byte[] moScan(int points) {
        moMsg = -1;
        byte[] img = waitFinger();
        if (img == null) return null;
        moImage = img;
        moMsg = 109; // finger detected
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
        }
        moMsg = 108; // acquisition completed
        return features(img, points);
    }

    byte[] moCapture(int points, int encrypt) {
        if (!moOpen) return frame(-1, NONE);
        if (encrypt == 1 && moKs == null) return frame(184, NONE);
        byte[] t = moScan(points);
        if (t == null) return frame(204, NONE);
        return frame(0, encrypt == 1 ? cipher(t, moKs, 0) : t);
    }

    byte[] moVerify(byte[] tpl, int len) {
        if (!moOpen) return StringUtility.int2Bytes(-1);
        byte[] t = moScan(256);
        if (t == null) return StringUtility.int2Bytes(204);
        return StringUtility.int2Bytes(match(t, Arrays.copyOf(tpl, len), moPercent()) ? 0 : -8);
    }

    // id and name arrive as {len, chars...}; with showImg the grey image is written to imgPath.
    int moEnroll(char[] id, char[] name, String imgPath, int showImg) {
        if (!moOpen) return -1;
        String key = new String(id, 1, id[0]);
        if (moBase.containsKey(key)) return 248;
        byte[] t = moScan(256);
        if (t == null) return 204;
        if (showImg == 1) {
            try {
                Files.write(Paths.get(imgPath), moImage);
            } catch (IOException e) {
                return 255;
            }
        }
        moBase.put(key, t);
        moNames.put(key, new String(name, 1, name[0]));
        return 0;
    }

    byte[] moIdentify() {
        if (!moOpen) return StringUtility.int2Bytes(-1);
        if (moBase.isEmpty()) return StringUtility.int2Bytes(-11);
        byte[] t = moScan(256);
        if (t == null) return StringUtility.int2Bytes(204);
        for (Map.Entry<String, byte[]> e : moBase.entrySet()) {
            if (match(t, e.getValue(), moPercent())) {
                String n = moNames.get(e.getKey());
                byte[] id = e.getKey().getBytes(), name = StringUtility.charsTobytes(n.toCharArray(), n.length());
                return cat(StringUtility.int2Bytes(0), new byte[]{(byte) id.length}, id, new byte[]{(byte) name.length}, name);
            }
        }
        return StringUtility.int2Bytes(-8);
    }

    byte[] moText(String text) {
        return frame(moOpen ? 0 : -1, moOpen ? text.getBytes() : NONE);
    }

    int moLoadKs(byte[] ks) {
        if (!moOpen || ks == null || ks.length != 24) return -1;
        moKs = ks.clone();
        return 0;
    }

    int moErase() {
        if (!moOpen) return -1;
        moBase.clear();
        moNames.clear();
        return 0;
    }

    int moLevel(int level) {
        if (level < 0 || level > 2) return -1;
        moLevel = level;
        return 0;
    }

    int moLevel() {
        return moLevel;
    }

    int moMessage() {
        return moMsg;
    }

    // ---- TLK1NC: image buffer, character buffers 0..2, flash pages 0..127 ----
    private boolean tkOpen;
    private byte[] tkImage;
    private final byte[][] tkBuf = new byte[3][], tkPage = new byte[128][];
    private volatile int tkProgress;

    int tkInit(boolean open) {
        if (!open && !tkOpen) return -1;
        tkOpen = open;
        return 0;
    }

    // 1 when a finger was captured into the image buffer.
    int tkGetImage() {
        if (!tkOpen) return -1;
        tkImage = finger;
        return tkImage == null ? 0 : 1;
    }

    private byte[][] tkArea(int flag) {
        return flag == 0 ? tkBuf : tkPage;
    }

    private static int tkId(char[] id) {
        return id[0] | id[1] << 8;
    }

    int tkStoreChar(int flag, char[] id) {
        if (!tkOpen || tkImage == null) return 1;
        tkArea(flag)[tkId(id)] = features(tkImage, 1024);
        return 0;
    }

    char[] tkUpTemplate(int flag, char[] id) {
        byte[] t = tkOpen ? tkArea(flag)[tkId(id)] : null;
        if (t == null) return new char[]{1};
        char[] out = new char[2 + t.length];
        System.arraycopy(StringUtility.bytesTochars(t, t.length), 0, out, 2, t.length);
        return out;
    }

    int tkDownTemplate(int flag, char[] id, char[] data) {
        if (!tkOpen) return 1;
        tkArea(flag)[tkId(id)] = StringUtility.charsTobytes(data, data.length);
        return 0;
    }

    int tkMatch(int f1, char[] id1, int f2, char[] id2) {
        return tkOpen && match(tkArea(f1)[tkId(id1)], tkArea(f2)[tkId(id2)], 90) ? 0 : 1;
    }

    char[] tkSearch(char[] buf, char[] start, char[] end) {
        byte[] t = tkOpen ? tkBuf[tkId(buf)] : null;
        for (int p = Math.max(0, tkId(start)); t != null && p <= Math.min(127, tkId(end)); p++)
            if (match(t, tkPage[p], 90)) return new char[]{0, 0, (char) (p & 0xff), (char) (p >> 8)};
        return new char[]{1};
    }

    int tkDelete(int flag, char[] id) {
        if (!tkOpen) return 1;
        tkArea(flag)[tkId(id)] = null;
        return 0;
    }

    int tkClear(boolean pages) {
        if (!tkOpen) return 1;
        Arrays.fill(pages ? tkPage : tkBuf, null);
        return 0;
    }

    int tkCount() {
        int n = 0;
        for (byte[] p : tkPage) if (p != null) n++;
        return tkOpen ? n : -1;
    }

    // Uploads the image row by row (every second row for the half image); null when stopped.
    byte[] tkGrab(int step) {
        tkProgress = 0;
        byte[] img = tkOpen ? waitFinger() : null;
        if (img == null) return null;
        int rows = img.length / 256;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int r = 0; r < rows; r += step) {
            if (stop) return null;
            out.write(img, r * 256, 256);
            tkProgress = (r + 1) * 100 / rows;
        }
        tkProgress = 100;
        return out.toByteArray();
    }

    int tkProgress() {
        return tkProgress;
    }

    // ---- USB routing ----
    volatile boolean usbToFingerprint, fingerprintOnUsb;
}
