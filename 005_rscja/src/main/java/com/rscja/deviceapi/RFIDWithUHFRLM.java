/*
 * Turns the reader's native calls, reached through getDeviceAPI(), into tag operations that return
 * hex strings, booleans or UHFTAGInfo objects. The readData and writeData overloads without a uii
 * first inventory one tag and pass its UII to the targeted overload, so both share one validation
 * and native path. Native char-array results put a status at index 0, where zero means success;
 * data results also carry a length at index 1 and the payload from index 2. Background inventory
 * is started with startInventoryTag and then drained by repeated readTagFromBuffer calls, which
 * share one 512-char buffer under the instance lock.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * 内置超高频模块自带解码引擎API。此API旨在于减少模块与手机端之间的数据传输交互，返回给手机端一个完整的解码后的结果<br>
 * 基本流程：调用inventory系列API，此时模块内部开始不停的识别此超高频模块感应范围内的标签，并且将识别到的标签缓存至模块内部，手机需要不停调用{@link #readTagFromBuffer()}来获取缓存在模块中的标签<br>
 * <br>
 * 更多功能，可参考{@link RFIDWithUHFUART}
 */
public class RFIDWithUHFRLM extends RFIDWithUHFUART {

    private static final String TAG = StringUtility.TAG_PREFIX + "UHFRLM";
    /**
     * Holds the lazily created instance; it stays null if construction fails, so getInstance can
     * return null and a later call tries again.
     */
    private static RFIDWithUHFRLM single = null;

    /**
     * The superclass constructor may throw ConfigurationException, which getInstance catches
     * instead of passing to the caller.
     */
    private RFIDWithUHFRLM() throws ConfigurationException {
        super();
    }

    /**
     * 获取RFIDWithUHFRLM类实例
     *
     * @return RFIDWithUHFRLM 实例
     */
    public static synchronized RFIDWithUHFRLM getInstance() {
        // The null checks ensure the constructor runs only until one instance has been stored.
        if (single == null) {
            synchronized (RFIDWithUHFRLM.class) {
                if (single == null) {
                    try {
                        single = new RFIDWithUHFRLM();
                    } catch (Exception e) {
                        // On failure the stack trace is printed and null is returned below, since
                        // single is still null.
                        e.printStackTrace();
                    }
                }
            }
        }
        return single;
    }

    /**
     * 先单次识别一个标签，再读该标签的内存数据并返回
     *
     * @param accessPassword 访问标签的密码
     * @param bank           内存块 0：保留区， 1：EPC区， 2：TID区， 3：用户区
     * @param address        起始地址(word)
     * @param length         数据长度(word)
     * @return 返回指定标签的内存数据， 失败返回null
     */
    @Override
    public synchronized String readData(String accessPassword, int bank, int address, int length) {
        // An empty password returns null before any radio call is made.
        if (StringUtility.isEmpty(accessPassword)) {
            return null;
        }
        // The UII from a single inventory decides which tag the five-argument overload reads.
        String uii = inventorySingleTagUii();
        if (uii == null || uii.isEmpty()) {
            return null;
        }
        return readData(accessPassword, bank, address, length, uii);
    }

    /**
     * 读指定标签的内存数据并返回
     *
     * @param accessPassword 访问标签的密码
     * @param bank           内存块 0：保留区， 1：EPC区， 2：TID区， 3：用户区
     * @param address        起始地址(word)
     * @param length         数据长度(word)
     * @param uii            指定标签
     * @return 返回指定标签的内存数据， 失败返回null
     */
    public synchronized String readData(String accessPassword, int bank, int address, int length, String uii) {
        if (StringUtility.isEmpty(accessPassword) || StringUtility.isEmpty(uii)) {
            return null;
        }

        char[] accessPassword2 = StringUtility.hexString2Chars(accessPassword);
        char[] wUII2 = StringUtility.hexString2Chars(uii);
        // Bank and address are narrowed to char while length stays an int; values above 65535
        // would wrap in the narrowing.
        char[] result = getDeviceAPI().UHFReadData(accessPassword2, (char) bank, (char) address, length, wUII2);
        // Any nonzero status is logged with its numeric code and reported as null.
        if (result[0] != 0) {
            Log.e(TAG, "readData() err :" + ((int) result[0]));
            return null;
        }

        // The payload length is read from result[1]; for result {0, 3, a, b, c, ...} this copies
        // indices 2 to 4, three chars, then renders them as hex.
        char[] realData = Arrays.copyOfRange(result, 2, result[1] + 2);
        return StringUtility.chars2HexString(realData, realData.length);
    }

    /**
     * 先单次识别一个标签，再向该标签的内存区写入数据
     *
     * @param accessPassword 访问标签的密码
     * @param bank           内存块 0：保留区， 1：EPC区， 2：TID区， 3：用户区
     * @param address        起始地址(word)
     * @param length         写入数据的长度(word)
     * @param data           写入的数据
     * @return true:写数据成功，false:写数据失败
     */
    @Override
    public synchronized boolean writeData(String accessPassword, int bank, int address, int length, String data) {
        // Empty password or data returns false before the single inventory runs.
        if (StringUtility.isEmpty(accessPassword) || StringUtility.isEmpty(data)) {
            return false;
        }
        String uii = inventorySingleTagUii();
        if (uii == null || uii.isEmpty()) {
            return false;
        }
        return writeData(accessPassword, bank, address, length, data, uii);
    }

    /**
     * 向指定标签的内存区写入数据。
     *
     * @param accessPassword 访问标签的密码
     * @param bank           内存块 0：保留区， 1：EPC区， 2：TID区， 3：用户区
     * @param address        起始地址(word)
     * @param length         写入数据的长度(word)
     * @param data           写入的数据
     * @param uii            指定标签
     * @return true:写数据成功，false:写数据失败
     */
    public synchronized boolean writeData(String accessPassword, int bank, int address, int length, String data, String uii) {
        if (StringUtility.isEmpty(accessPassword) || StringUtility.isEmpty(data) || StringUtility.isEmpty(uii)) {
            return false;
        }
        char[] accessPassword2 = StringUtility.hexString2Chars(accessPassword);
        char[] uii2 = StringUtility.hexString2Chars(uii);
        char[] writeData = StringUtility.hexString2Chars(data);
        // Unlike UHFReadData, this native call takes address as int and length as char.
        int result = getDeviceAPI().UHFWriteData(accessPassword2, (char) bank, address, (char) length, uii2, writeData);
        if (result != 0) {
            Log.e(TAG, "writeData() err :" + result);
            return false;
        }
        return true;
    }

    /**
     * kill单次识别到的标签
     *
     * @param accessPassword 访问标签的密码
     * @return true：成功, false：失败
     */
    @Override
    public synchronized boolean killTag(String accessPassword) {
        if (StringUtility.isEmpty(accessPassword)) {
            return false;
        }
        char[] accessPassword2 = StringUtility.hexString2Chars(accessPassword);
        // Kills whichever tag the native single-tag call addresses; no UII is sent, and the status
        // is read from result[0].
        char[] result = getDeviceAPI().UHFKillTagSingle(accessPassword2);

        if (result[0] != 0) {
            Log.e(TAG, "killTag() err :" + ((int) result[0]));
            return false;
        }
        return true;
    }

    /**
     * 销毁指定标签
     *
     * @param accessPassword 标签的访问密码
     * @param uii            指定销毁指定的标签
     * @return true 销毁成功，false销毁失败
     */
    public synchronized boolean killTag(String accessPassword, String uii) {
        if (StringUtility.isEmpty(accessPassword) || StringUtility.isEmpty(uii)) {
            return false;
        }
        char[] accessPassword2 = StringUtility.hexString2Chars(accessPassword);
        char[] uii2 = StringUtility.hexString2Chars(uii);
        // This variant returns a plain int status rather than a char array.
        int result = getDeviceAPI().UHFKillTag(accessPassword2, uii2);
        if (result != 0) {
            Log.e(TAG, "killTag() err :" + result);
            return false;
        }
        return true;
    }

    /**
     * lock单次识别到的标签
     *
     * @param lockPassword 访问密码（Hex字符串）
     * @param lockData     锁定范围型数据
     * @return true：成功, false：失败
     */
    @Override
    public synchronized boolean lockMem(String lockPassword, String lockData) {
        if (StringUtility.isEmpty(lockPassword) || StringUtility.isEmpty(lockData)) {
            return false;
        }

        char[] lockPassword2 = StringUtility.hexString2Chars(lockPassword);
        char[] wLockData2 = StringUtility.hexString2Chars(lockData);
        // A failure here returns false without logging, unlike the other operations.
        char result[] = getDeviceAPI().UHFLockMemSingle(lockPassword2, wLockData2);
        if (result[0] != 0) {
            return false;
        }
        return true;
    }

    /**
     * lock指定标签
     *
     * @param accessPassword 密码 （Hex字符串）
     * @param lockData       锁定范围型数据
     * @param uii            指定标签
     * @return true：成功, false：失败
     */
    public synchronized boolean lockMem(String accessPassword, String lockData, String uii) {

        if (StringUtility.isEmpty(accessPassword) || StringUtility.isEmpty(uii)) {
            return false;
        }

        char[] accessPassword2 = StringUtility.hexString2Chars(accessPassword);
        char[] uii2 = StringUtility.hexString2Chars(uii);

        char[] wLockData2 = StringUtility.hexString2Chars(lockData);
        int ret = getDeviceAPI().UHFLockMem(accessPassword2, wLockData2, uii2);

        if (ret != 0) {
            Log.e(TAG, "lockMem() err :" + ret);
            return false;
        }
        return true;
    }

    /**
     * 识别标签，并返回标签UII号，只是单次识别
     *
     * @return 标签信息，失败返回null
     */
    @Override
    public synchronized UHFTAGInfo inventorySingleTag() {
        // Same result layout as readData; only the EPC field of the returned info is filled, with
        // the whole payload as hex.
        char[] result = getDeviceAPI().UHFInventorySingle();

        if (result[0] != 0) {
            Log.e(TAG, "inventorySingleTag() err :" + (int) result[0]);
            return null;
        }

        char[] realData = Arrays.copyOfRange(result, 2, result[1] + 2);

        UHFTAGInfo info = new UHFTAGInfo();
        info.setEPC(StringUtility.chars2HexString(realData, realData.length));
        return info;
    }

    /**
     * Same native call and parsing as inventorySingleTag but returns the hex string directly; the
     * readData and writeData overloads without a uii use it to pick their target.
     */
    public synchronized String inventorySingleTagUii() {
        char[] result = getDeviceAPI().UHFInventorySingle();

        if (result[0] != 0) {
            Log.e(TAG, "inventorySingleTag() err :" + ((int) result[0]));
            return null;
        }

        char[] realData = Arrays.copyOfRange(result, 2, result[1] + 2);

        return StringUtility.chars2HexString(realData, realData.length);
    }

    /**
     * 开始识别标签，需要在后台一直调用{@link #readTagFromBuffer()}来读取识别到的标签
     *
     * @param target             A或者B
     * @param action             标签动作
     * @param invalidationEnable 是否可失效
     * @return true成功，false失败
     */
    @Override
    public synchronized boolean startInventoryTag(int target, int action, int invalidationEnable) {
        // All three arguments are narrowed to char; tags then collect in the module until
        // readTagFromBuffer drains them.
        int result = getDeviceAPI().UHFInventory_EX_cnt((char) target, (char) action, (char) invalidationEnable);
        if (result != 0) {
            Log.e(TAG, "startInventory() err :" + result);
            return false;
        }
        return true;
    }

    /**
     * Reused by every readTagFromBuffer call; its 512 chars bound the size of one record.
     */
    char[] uhfdata = new char[512];

    /**
     * 读取后台识别到的标签，需要先调用{@link #startInventoryTag(int, int, int)}启动后台一直轮询标签
     *
     * @return 标签信息，没有标签返回null
     */
    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        // Zeroing stops chars left over from a longer earlier record from being parsed as part of
        // this one.
        for (int i = 0; i < uhfdata.length; i++) {
            uhfdata[i] = 0;
        }

        // A return of -1 means the module has no buffered tag.
        int bRet = getDeviceAPI().UHFGetReceived_EX2(uhfdata);
        if (bRet == -1) {//没有标签
            return null;
        }

        // Index 0 must be zero for the record to be used; otherwise null is returned.
        boolean isSync = uhfdata[0] == 0;
        if (!isSync) {
            return null;
        }

        // Record layout: index 2 holds the PC+EPC length, then that many PC+EPC chars, then a TID
        // length, the TID chars, and two RSSI chars.
        int pcEpcLen = uhfdata[2];
        char[] pcEpcData = Arrays.copyOfRange(uhfdata, 3, 3 + pcEpcLen);

        //---------------获取TID---------------------------------
        int tidSize = uhfdata[pcEpcData.length + 3];
        char[] tidData = Arrays.copyOfRange(uhfdata, pcEpcData.length + 3 + 1, pcEpcData.length + 3 + 1 + tidSize);

        char[] rssiData = Arrays.copyOfRange(uhfdata, pcEpcData.length + 3 + 1 + tidData.length, pcEpcData.length + 3 + 1 + tidData.length + 2);
        // RSSI is 65535 minus the two chars read as one hex number, in tenths; chars 0xFF, 0x38
        // give "FF38" = 65336, so 65535 - 65336 = 199 and 19.9.
        float rssi = 65535 - Integer.parseInt(StringUtility.chars2HexString(rssiData, rssiData.length), 16);
        rssi = rssi / 10f;
        String rssiString = "N/A";
        // Only values strictly between 0 and 200 are shown, negated with two decimals, e.g.
        // "-19.90"; all-zero RSSI chars give 6553.5 and stay "N/A".
        if (rssi < 200 && rssi > 0) {
            DecimalFormat df1 = new DecimalFormat("##0.00");
            rssiString = "-" + df1.format(rssi);
        }

        // This check runs after the TID and RSSI are parsed, so those offsets are computed even
        // for records that are then dropped.
        if (pcEpcData.length < 2) {//PC+EPC数据不足两个字节，视为空数据
            return null;
        }

        String hexString = StringUtility.chars2HexString(pcEpcData, pcEpcData.length);
        UHFTAGInfo info = new UHFTAGInfo();
        // The first four hex digits, two chars, are the PC word and the rest is the EPC;
        // "3000E280..." gives PC "3000" and EPC "E280...".
        info.setEPC(hexString.substring(4, hexString.length()));
        info.setPc(hexString.substring(0, 4));
        info.setTid(StringUtility.chars2HexString(tidData, tidData.length));
        info.setRssi(rssiString);
        return info;
    }


}
