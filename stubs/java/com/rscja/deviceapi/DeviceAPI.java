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


    // ---- printer, infrared, LED, module, cards (issue 11) ----


    // ---- barcode and scanner (issues 12, 13) ----


}
