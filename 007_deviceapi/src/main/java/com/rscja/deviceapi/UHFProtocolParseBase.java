package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tag-record parsing and lock-code generation shared by the frame codecs.
 */
public class UHFProtocolParseBase {

    /**
     * 20-bit lock code: bank 0x10..0x50 (KILL, ACCESS, EPC, TID, USER) owns action bits 9-2i/8-2i
     * and mask bits 19-2i/18-2i; mode 0x10 LOCK, 0x20 OPEN, 0x30 PLOCK, 0x40 POPEN.
     */
    public static String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        if (lockBank == null || lockBank.size() == 0)
            return null;
        int code = 0;
        for (int bank : lockBank) {
            int i = (bank >> 4) - 1;
            if (i < 0 || i > 4)
                continue;
            int lockBit = 9 - 2 * i, permaBit = 8 - 2 * i;
            if (lockMode == 0x10 || lockMode == 0x30)
                code |= 1 << lockBit;
            if (lockMode == 0x30 || lockMode == 0x40)
                code |= (1 << permaBit) | (1 << (permaBit + 10));
            code |= 1 << (lockBit + 10);
        }
        String hex = Integer.toHexString(code).toUpperCase();
        return "000000".substring(hex.length()) + hex;
    }

    /**
     * Tag record: PC(2), EPC of (PC[0]>>3) words, then (when withTidUser) an optional 12-byte TID
     * and optional USER data; RSSI(2) last.
     */
    public static UHFTAGInfo parserUhfTagBuff_EPC_TID_USER(byte[] tagBuff, boolean withTidUser) {
        if (tagBuff == null || tagBuff.length < 2)
            return null;
        UHFTAGInfo info = new UHFTAGInfo();
        info.setPc(StringUtility.bytes2HexString(tagBuff, 2));
        int epcLen = ((tagBuff[0] & 0xFF) >> 3) * 2;
        if (epcLen == 0 || tagBuff.length < 2 + epcLen)
            return null;
        byte[] epc = Arrays.copyOfRange(tagBuff, 2, 2 + epcLen);
        info.setEPC(StringUtility.bytes2HexString(epc, epc.length));
        info.setEpcBytes(epc);
        int end = tagBuff.length >= 2 + epcLen + 2 ? tagBuff.length - 2 : tagBuff.length;
        if (withTidUser && end >= 2 + epcLen + 12) {
            byte[] tid = Arrays.copyOfRange(tagBuff, 2 + epcLen, 2 + epcLen + 12);
            info.setTid(StringUtility.bytes2HexString(tid, tid.length));
            if (end > 2 + epcLen + 12) {
                byte[] user = Arrays.copyOfRange(tagBuff, 2 + epcLen + 12, end);
                info.setUser(StringUtility.bytes2HexString(user, user.length));
            }
        }
        if (end < tagBuff.length) {
            float rssi = (65535 - (((tagBuff[end] & 0xFF) << 8) | (tagBuff[end + 1] & 0xFF))) / 10.0f;
            info.setRssi(rssi >= 200 || rssi <= 0 ? "N/A" : "-" + new DecimalFormat("##0.00").format(rssi));
        }
        return info;
    }

    /** Buffered tags (E1 payload): count, then [len][record] per tag, EPC-only records. */
    public static List<UHFTAGInfo> parseReadTagData_EPC(byte[] data) {
        return parseTagList(data, false);
    }

    /** Buffered tags (E1 payload): count, then [len][record] per tag, EPC/TID/USER records. */
    public static List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data) {
        return parseTagList(data, true);
    }

    static List<UHFTAGInfo> parseTagList(byte[] data, boolean withTidUser) {
        List<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
        int idx = 1;
        for (int n = 0; data != null && n < (data[0] & 0xFF) && idx < data.length; n++) {
            int len = data[idx] & 0xFF;
            if (idx + 1 + len > data.length)
                break;
            UHFTAGInfo info = parserUhfTagBuff_EPC_TID_USER(Arrays.copyOfRange(data, idx + 1, idx + 1 + len), withTidUser);
            if (info != null)
                list.add(info);
            idx += 1 + len;
        }
        return list.isEmpty() ? null : list;
    }
}
