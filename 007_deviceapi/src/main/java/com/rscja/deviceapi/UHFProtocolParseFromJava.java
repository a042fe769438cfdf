/*
 * Builds command frames for a UHF reader module and parses its reply frames, as an implementation
 * of IUHFProtocolParse. Most request methods pack their arguments into a payload and pass it, with
 * a command byte, to makeSendData. makeSendData wraps the payload as A5 5A, a two-byte total
 * length, the command, the payload, an XOR check byte and 0D 0A; a few request methods return a
 * prebuilt frame held as hex text instead. Each reply parser passes the received bytes and the
 * expected reply command to parseData, whose byte-by-byte state machine finds the first complete
 * frame, checks it and copies its payload out of the shared rbuf buffer. Tag-list decoding and
 * lock-code generation are handed to UHFProtocolParseBase. Because every parse refills the one
 * rbuf of the single shared instance, and some parsers read rbuf directly right after parseData,
 * parses should run one at a time.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * getInstance hands out one shared object. The constructor is protected, so outside code of other
 * packages can only create instances through subclasses.
 */
public class UHFProtocolParseFromJava implements IUHFProtocolParse {

    /**
     * States of the receive state machine in parseData, in the order bytes arrive in a frame:
     * waiting for 0xA5, waiting for 0x5A, length high byte, length low byte, command, payload,
     * check byte, first tail byte, second tail byte.
     */
    final int R_START = 0;
    final int R_5A = 1;
    final int R_LEN_H = 2;
    final int R_LEN_L = 3;
    final int R_CMD = 4;
    final int R_DATA = 5;
    final int R_XOR = 6;
    final int R_END_0D = 7;
    final int R_END_0A = 8;

    /**
     * Header and tail bytes that both makeSendData and parseData use: a frame opens with Head1
     * Head2 and closes with Tail1 Tail2.
     */
    final int Head1 = 0xA5;
    final int Head2 = 0x5A;
    final int Tail1 = 0x0D;
    final int Tail2 = 0x0A;

    /**
     * Holds the payload of the frame being parsed. parseData zeroes it at the start of every call,
     * and its size is also the largest total frame length parseData accepts. The version,
     * temperature and Gen2 parsers read it directly, so it must still hold the payload from their
     * own parseData call.
     */
    final byte[] rbuf = new byte[2048];
    ArrayList<Byte> tempData = new ArrayList<>();

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UHFProtocolParseFromJava single = null;
    private String TAG = "DeviceAPI_UHFProto";

    /**
     * 单例模式
     */
    protected UHFProtocolParseFromJava() {

    }

    /**
     * 获取唯一实例
     */
    public static synchronized UHFProtocolParseFromJava getInstance() {
        // The method itself is synchronized on the class object, so the inner block with its
        // second null check runs under the same lock it already holds. The first call creates the
        // instance; every later call returns that same object.
        if (single == null) {
            synchronized (UHFProtocolParseFromJava.class) {
                if (single == null) {
                    single = new UHFProtocolParseFromJava();
                }
            }
        }
        return single;
    }

    @Override
    public byte[] getBeepSendData(boolean isOpen) {

        // Complete frames, already framed and checked, that differ only between the open and
        // closed settings; they are converted from hex text instead of being built by
        // makeSendData.
        if (isOpen) {
            String hexString = "A55A000AE40301EC0D0A";
            return StringUtility.hexString2Bytes(hexString);
        } else {
            String hexString = "A55A000AE40300ED0D0A";
            return StringUtility.hexString2Bytes(hexString);
        }
    }

    @Override
    public boolean parseBeepData(byte[] inData) {
        log("parseBeepData!");
        byte[] data = parseData(0xE5, inData);
        // Reply command 0xE5 is shared by the beep, battery, barcode and sleep-time replies, and
        // the first payload byte acts as a sub-code. Here a first byte of 0x01 counts as success;
        // anything else, or no valid frame, gives false.
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getScanBarcodeSendData() {
        // A fixed, prebuilt request frame with no parameters.
        String hexString = "A55A0009E402EF0D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    @Override
    public byte[] parseBarcodeData(byte[] inData) {
        log("parseBarcodeData!");
        byte[] data = parseData(0xE5, inData);
        // The payload needs the 0x02 sub-code plus at least one more byte. Otherwise the method
        // returns null, as it does when no valid 0xE5 frame is found.
        if (data != null && data.length > 1 && data[0] == (byte) 0x02) {
            // The barcode follows the 0x02 sub-code.
            return Arrays.copyOfRange(data, 1, data.length);
        }
        return null;
    }

    @Override
    public byte[] getBatterySendData() {
        // A fixed, prebuilt request frame with no parameters.
        String hexString = "A55A0009E401EC0D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    @Override
    public int parseBatteryData(byte[] inData) {
        log("parseBatteryData!");
        byte[] data = parseData(0xE5, inData);
        // The level is the second payload byte read as unsigned, so a byte of 0x64 gives 100. -1
        // means no valid 0xE5 frame, a payload shorter than two bytes or a first byte other than
        // 0x01.
        if (data != null && data.length > 1 && data[0] == (byte) 0x01) {
            return data[1] & 0xFF;
        }
        return -1;
    }

    /**
     * Payload layout, shared with the read, lock, kill, block write and block erase requests: 4
     * password bytes, filter bank, filter pointer (2 bytes), filter bit count (2 bytes), then the
     * filter bytes. After that come the target bank, pointer and count, and finally cnt*2 data
     * bytes. Everything is framed with command 0x86.
     */
    @Override
    public byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int bank, int ptr, int cnt, String writeData) {
        // The password must decode to exactly 4 bytes, meaning 8 hex characters; anything else
        // throws IllegalArgumentException before any bytes are built.
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] ufilterData = null;
        int tempLen = 0;
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }

        if (!(bank >= 0 && ptr >= 0 && cnt >= 0)) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        // writeData must supply at least cnt*2 bytes, and any extra bytes are not sent. For
        // example, cnt 3 needs 6 bytes, which is 12 hex characters.
        byte[] uDatabuf = StringUtility.hexString2Bytes(writeData);
        // cnt is in words, two bytes each.
        tempLen = cnt * 2;
        if (uDatabuf.length < tempLen) {
            throw new IllegalArgumentException("writeData cnt error!");
        }
        // A filter count of 0 means no filter. The fields are sent as bank 1, pointer 0, count 0,
        // and no filter bytes follow because both copy steps below add nothing when the count is
        // 0.
        if (filterCnt == 0) {
            filterData = "00";
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (!(filterBank >= 0 && filterPtr >= 0 && filterCnt >= 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterCnt error !");
            }
            // filterCnt is in bits, so the filter needs that many bits rounded up to whole bytes:
            // 12 gives 2, 16 gives 2 and 17 gives 3.
            tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        int idx = 0;
        int i = 0;
        // The payload is assembled in an oversized buffer and trimmed to idx before framing.
        byte[] sbuf = new byte[1024];
        sbuf[idx++] = uAccessPwd[0];
        sbuf[idx++] = uAccessPwd[1];
        sbuf[idx++] = uAccessPwd[2];
        sbuf[idx++] = uAccessPwd[3];

        // Each two-byte field goes high byte first, so a filterPtr of 32 is sent as 00 20.
        sbuf[idx++] = (byte) filterBank;
        sbuf[idx++] = (byte) (filterPtr / 256);
        sbuf[idx++] = (byte) (filterPtr % 256);
        sbuf[idx++] = (byte) (filterCnt / 256);
        sbuf[idx++] = (byte) (filterCnt % 256);
        // Whole filter bytes are copied first. When the bit count leaves a remainder, one more
        // byte is copied; after the loop i equals filterCnt/8, so that extra byte is the next one.
        // With filterCnt 12, ufilterData[0] and then ufilterData[1] are sent.
        for (i = 0; i < filterCnt / 8; i++) {
            sbuf[idx++] = ufilterData[i];
        }
        if (filterCnt % 8 > 0) {
            sbuf[idx++] = ufilterData[i];
        }

        // The bank, pointer and count of the memory to write, each two-byte value high byte first.
        sbuf[idx++] = (byte) bank;
        sbuf[idx++] = (byte) (ptr / 256);
        sbuf[idx++] = (byte) (ptr % 256);
        sbuf[idx++] = (byte) (cnt / 256);
        sbuf[idx++] = (byte) (cnt % 256);

        // Exactly cnt*2 bytes are copied from the decoded writeData.
        for (i = 0; i < cnt * 2; i++) {
            sbuf[idx++] = uDatabuf[i];
        }

        // Worked size with no filter and cnt 2: 4 + 5 + 5 + 4 = 18 payload bytes, giving a 26-byte
        // frame once makeSendData adds its 8 bytes.
        sbuf = Arrays.copyOf(sbuf, idx);
        return makeSendData(0x86, sbuf);
    }

    @Override
    public boolean parseWriteData(byte[] inData) {
        log("parseWriteData!");
        // The write reply uses command 0x87. Success needs a first payload byte of 0x01 followed
        // by 0x00.
        byte[] data = parseData(0x87, inData);
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same layout as the write request but without data bytes, and is framed with command
     * 0x84.
     */
    @Override
    public byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int bank, int ptr, int cnt) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] ufilterData = null;
        int tempLen = 0;

        // Throws IllegalArgumentException unless the password decodes to exactly 4 bytes.
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }

        if (!(bank >= 0 && ptr >= 0 && cnt >= 0)) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }

        // No filter: the fields are sent as bank 1, pointer 0, count 0, with no filter bytes
        // appended.
        if (filterCnt == 0) {
            filterData = "00";
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (!(filterBank >= 0 && filterPtr >= 0 && filterCnt >= 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterData cannot be empty!");
            }
            // Needs at least the bit count rounded up to whole bytes, so filterCnt 20 needs 3
            // bytes.
            tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        byte[] sbuf = new byte[1024];
        int idx = 0;
        int i = 0;
        sbuf[idx++] = uAccessPwd[0];
        sbuf[idx++] = uAccessPwd[1];
        sbuf[idx++] = uAccessPwd[2];
        sbuf[idx++] = uAccessPwd[3];

        sbuf[idx++] = (byte) filterBank;
        sbuf[idx++] = (byte) (filterPtr / 256);
        sbuf[idx++] = (byte) (filterPtr % 256);
        sbuf[idx++] = (byte) (filterCnt / 256);
        sbuf[idx++] = (byte) (filterCnt % 256);
        // Copies the whole filter bytes, then one partial byte when filterCnt is not a multiple of
        // 8.
        for (i = 0; i < filterCnt / 8; i++) {
            sbuf[idx++] = ufilterData[i];
        }
        if (filterCnt % 8 > 0) {
            sbuf[idx++] = ufilterData[i];
        }
        // The memory region to read: bank, then pointer and count high byte first.
        sbuf[idx++] = (byte) bank;
        sbuf[idx++] = (byte) (ptr / 256);
        sbuf[idx++] = (byte) (ptr % 256);
        sbuf[idx++] = (byte) (cnt / 256);
        sbuf[idx++] = (byte) (cnt % 256);

        // With no filter the payload is 14 bytes and the frame is 22 bytes.
        sbuf = Arrays.copyOf(sbuf, idx);

        return makeSendData(0x84, sbuf);
    }

    @Override
    public String parseReadData(byte[] inData) {
        log("parseReadData!");
        byte[] data = parseData(0x85, inData);
        // Reply 0x85 with 0x01 0x00 at the front counts as success. Bytes 2 and 3 give a count
        // high byte first, which is doubled to get the number of bytes that follow from index 4
        // and are returned as hex text. For example, 00 02 copies data[4] to data[7].
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            int len = ((data[2] & 0xff) * 256 + (data[3] & 0xff)) * 2;
            log("parseReadData! len=" + len);
            byte[] resultData = new byte[len];
            for (int i = 0; i < len; i++) {
                resultData[i] = data[4 + i];
            }
            return StringUtility.bytes2HexString2(resultData, resultData.length);
        }
        return null;
    }

    @Override
    public byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {
        // The lock payload is the password, the filter fields and 3 lock-code bytes, framed with
        // command 0x88.
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] ufilterData = null;
        int tempLen = 0;
        byte[] bCode = StringUtility.hexString2Bytes(lockCode);
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }

        // lockCode must decode to exactly 3 bytes, which is 6 hex characters; otherwise
        // IllegalArgumentException is thrown.
        if (bCode == null || bCode.length != 3) {
            throw new IllegalArgumentException("lockCode error !");
        }

        // No filter: the fields are sent as bank 1, pointer 0, count 0, with no filter bytes.
        if (filterCnt == 0) {
            filterData = "00";
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (!(filterBank >= 0 && filterPtr >= 0 && filterCnt >= 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("ufilterData cannot be empty!");
            }
            tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        byte[] sbuf = new byte[1024];
        int idx = 0;
        int i = 0;
        sbuf[idx++] = uAccessPwd[0];
        sbuf[idx++] = uAccessPwd[1];
        sbuf[idx++] = uAccessPwd[2];
        sbuf[idx++] = uAccessPwd[3];

        sbuf[idx++] = (byte) filterBank;
        sbuf[idx++] = (byte) (filterPtr / 256);
        sbuf[idx++] = (byte) (filterPtr % 256);
        sbuf[idx++] = (byte) (filterCnt / 256);
        sbuf[idx++] = (byte) (filterCnt % 256);
        // Whole filter bytes first, then the partial byte when filterCnt % 8 is not zero.
        for (i = 0; i < filterCnt / 8; i++) {
            sbuf[idx++] = ufilterData[i];
        }
        if (filterCnt % 8 > 0) {
            sbuf[idx++] = ufilterData[i];
        }

        // The three lock-code bytes close the payload, so with no filter it is 4 + 5 + 3 = 12
        // bytes.
        sbuf[idx++] = (byte) (bCode[0]);
        sbuf[idx++] = (byte) (bCode[1]);
        sbuf[idx++] = (byte) (bCode[2]);

        sbuf = Arrays.copyOf(sbuf, idx);

        return makeSendData(0x88, sbuf);
    }

    @Override
    public boolean parseLockData(byte[] inData) {
        log("parseLockData!");
        // The lock reply uses command 0x89, and success needs 0x01 then 0x00.
        byte[] data = parseData(0x89, inData);
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    @Override
    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        // Hands the work to UHFProtocolParseBase unchanged.
        return UHFProtocolParseBase.generateLockCode(lockBank, lockMode);
    }

    /**
     * The kill payload is just the password and the filter fields, framed with command 0x8A. With
     * no filter that is 9 bytes in a 17-byte frame.
     */
    @Override
    public byte[] getKillSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] ufilterData = null;
        int tempLen = 0;
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }

        // No filter: the fields are sent as bank 1, pointer 0, count 0, with no filter bytes.
        if (filterCnt == 0) {
            filterData = "00";
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (!(filterBank >= 0 && filterPtr >= 0 && filterCnt >= 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterData cannot be empty!");
            }
            tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }

        byte[] sbuf = new byte[1024];
        int i = 0;
        int idx = 0;
        sbuf[idx++] = uAccessPwd[0];
        sbuf[idx++] = uAccessPwd[1];
        sbuf[idx++] = uAccessPwd[2];
        sbuf[idx++] = uAccessPwd[3];

        sbuf[idx++] = (byte) filterBank;
        sbuf[idx++] = (byte) (filterPtr / 256);
        sbuf[idx++] = (byte) (filterPtr % 256);
        sbuf[idx++] = (byte) (filterCnt / 256);
        sbuf[idx++] = (byte) (filterCnt % 256);
        // Whole filter bytes, then one partial byte when the bit count is not a multiple of 8.
        for (i = 0; i < filterCnt / 8; i++) {
            sbuf[idx++] = ufilterData[i];
        }
        if (filterCnt % 8 > 0) {
            sbuf[idx++] = ufilterData[i];
        }

        sbuf = Arrays.copyOf(sbuf, idx);
        return makeSendData(0x8A, sbuf);
    }

    @Override
    public boolean parseKillData(byte[] inData) {
        log("parseKillData!");
        // The kill reply uses command 0x8B, and success needs 0x01 then 0x00.
        byte[] data = parseData(0x8B, inData);
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getInventorySingleTagSendData() {
        // A two-byte payload of 0 and 100, framed with command 0x80.
        byte[] sbuf = new byte[2];
        sbuf[0] = (byte) 0;
        sbuf[1] = (byte) 100;
        return makeSendData(0x80, sbuf);
    }

    @Override
    public UHFTAGInfo parseInventorySingleTagData(byte[] inData) {
        log("parseReadData!");

        // Reply command 0x81. The payload is decoded into one UHFTAGInfo by UHFProtocolParseBase.
        // The result is null when no matching frame is found or its payload is empty.
        byte[] data = parseData(0x81, inData);
        if (data != null && data.length > 0) {
            return UHFProtocolParseBase.parserUhfTagBuff_EPC_TID_USER(data, true);
        }
        return null;
    }

    @Override
    public UHFTAGInfo parseContinuousInventoryTagData(byte[] inData) {
        log("parseReadData!");

        // Same decoding as the single-tag reply, but it expects frames with command 0x83.
        byte[] data = parseData(0x83, inData);
        if (data != null && data.length > 0) {
            return UHFProtocolParseBase.parserUhfTagBuff_EPC_TID_USER(data, true);
        }
        return null;
    }

    @Override
    public byte[] getStartInventoryTagSendData() {
        // A two-byte zero payload, framed with command 0x82.
        byte[] sbuf = new byte[2];
        sbuf[0] = (byte) 0;
        sbuf[1] = (byte) 0;
        return makeSendData(0x82, sbuf);
    }

    @Override
    public boolean parseStartInventoryTagData(byte[] inData) {
        // The input is not looked at. The calling thread is blocked for 500 ms and true is
        // returned. If the sleep is interrupted, the stack trace is printed and true is still
        // returned; Thread.sleep clears the interrupt status when it throws.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public byte[] getStopInventorySendData() {
        // A fixed, prebuilt stop frame; its reply is checked against command 0x8D.
        String hexString = "A55A00088C840D0A";
        return StringUtility.hexString2Bytes(hexString);
    }

    @Override
    public boolean parseStopInventoryData(byte[] inData) {
        log("parseStopInventoryData!");
        byte[] data = parseData(0x8D, inData);
        // Success is a first payload byte of 0x01 in a 0x8D reply.
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getReadTagSendData() {

        // An empty payload with command 0xE0 gives the minimum 8-byte frame.
        byte[] sbuf = new byte[0];
        return makeSendData(0xE0, sbuf);
    }

    @Override
    public List<UHFTAGInfo> parseReadTagData_EPC(byte[] inData) {
        log("parseReadTagData_EPC!");

        // Null or empty input throws IllegalArgumentException here, while parseData itself would
        // only return null.
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }

        // The 0xE1 reply payload is decoded into a list of tags by UHFProtocolParseBase. The
        // result is null when no matching frame with payload is found.
        byte[] data = parseData(0xE1, inData);
        if (data != null && data.length > 0) {
            return UHFProtocolParseBase.parseReadTagData_EPC(data);
        }
        return null;
    }

    @Override
    public List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] inData) {
        log("parseReadTagDataEPC_TID_USER!");

        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }

        // Same 0xE1 reply, decoded with the EPC, TID and user-data variant of the base parser.
        byte[] data = parseData(0xE1, inData);
        if (data != null && data.length > 0) {
            // A payload of a single byte is logged together with the raw input when debug logging
            // is on, before decoding continues.
            if (data.length == 1 && LogUtility.isDebug()) {
                LogUtility.myLogDebug(TAG, "parseReadTagDataEPC_TID_USER! 原始数据=" + StringUtility.bytes2HexString(inData, inData.length) + "   data=" + StringUtility.bytes2HexString(data, data.length));
            }
            return UHFProtocolParseBase.parseReadTagDataEPC_TID_USER(data);
        }
        return null;
    }

    @Override
    public byte[] setPowerSendData(int power) {
        // saveflag is fixed to true, so the first payload byte is always 0x02.
        boolean saveflag = true;    //save to flash or not

        byte[] sbuf = new byte[6];
        // The power is scaled by 100 and written twice, high byte first. For power 30: 3000 =
        // 0x0BB8, so the payload is 02 01 0B B8 0B B8, framed with command 0x10.
        int pwrValue = power * 100;

        if (saveflag) {
            sbuf[0] = 0x02;
        } else {
            sbuf[0] = 0x00;
        }
        sbuf[1] = 0x01;

        sbuf[2] = (byte) ((pwrValue >> 8) & 0xff);
        sbuf[3] = (byte) (pwrValue & 0xff);
        sbuf[4] = (byte) ((pwrValue >> 8) & 0xff);
        sbuf[5] = (byte) (pwrValue & 0xff);

        return makeSendData(0x10, sbuf);
    }

    @Override
    public boolean parseSetPowerData(byte[] inData) {
        log("parseSetPowerData!");
        // The reply uses command 0x11, and a first payload byte of 0x01 means success.
        byte[] data = parseData(0x11, inData);
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getPowerSendData() {

        // An empty payload with command 0x12.
        byte[] sbuf = new byte[0];
        return makeSendData(0x12, sbuf);
    }

    @Override
    public int parseGetPowerData(byte[] inData) {

        // Null or empty input throws IllegalArgumentException instead of returning -1.
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }

        byte[] data = parseData(0x13, inData);
        // This reply needs status 0x00 in the first byte. Bytes 2 and 3 (high byte first) are
        // divided by 100 with truncation, so 0x0BB8 = 3000 gives 30 and 3050 also gives 30. -1
        // means no usable reply.
        if (data != null && data.length >= 4 && data[0] == (byte) 0x00) {
            int uPower = (((data[2] & 0xff) * 256 + (data[3] & 0xff)) / 100);
            return uPower;
        }
        return -1;
    }

    @Override
    public byte[] getVersionSendData() {

        // An empty payload with command 0x02.
        byte[] sbuf = new byte[0];
        return makeSendData(0x02, sbuf);
    }

    @Override
    public String parseVersionData(byte[] inData) {

        // Null or empty input throws IllegalArgumentException.
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }

        // Ten characters are enough: "V", three numbers of at most two digits and two dots take at
        // most 9.
        char[] version = new char[10];

        // A reply of command 0x03 with at least 3 payload bytes is formatted. The digits below
        // come from rbuf, which still holds this same payload, so rbuf[0..2] equal data[0..2].
        byte[] data = parseData(0x03, inData);
        if (data != null && data.length >= 3) {

            int idx = 0;

            version[idx++] = 'V';

            // A number up to 9 is printed as one digit and a larger one as two, so bytes 2, 10, 5
            // give "V2.10.5". The two-digit form covers values up to 99.
            if (rbuf[0] > 9) {
                version[idx++] = (char) (rbuf[0] / 10 + '0');
                version[idx++] = (char) ('0' + (rbuf[0] % 10));
            } else {
                version[idx++] = (char) ('0' + (rbuf[0]) % 10);
            }

            version[idx++] = '.';

            if (rbuf[1] > 9) {
                version[idx++] = (char) (rbuf[1] / 10 + '0');
                version[idx++] = (char) ('0' + (rbuf[1] % 10));
            } else {
                version[idx++] = (char) ('0' + (rbuf[1]) % 10);
            }

            version[idx++] = '.';
            if (rbuf[2] > 9) {
                version[idx++] = (char) (rbuf[2] / 10 + '0');
                version[idx++] = (char) ('0' + (rbuf[2] % 10));
            } else {
                version[idx++] = (char) ('0' + (rbuf[2]) % 10);
            }

            return new String(version, 0, idx);
        }
        return null;
    }

    @Override
    public byte[] getTemperatureSendData() {

        // An empty payload with command 0x34.
        byte[] sbuf = new byte[0];
        return makeSendData(0x34, sbuf);
    }

    @Override
    public int parseTemperatureData(byte[] inData) {

        // Null or empty input throws IllegalArgumentException.
        if (inData == null || inData.length == 0) {
            throw new IllegalArgumentException();
        }

        // Reply command 0x35. The status is read from rbuf, which holds this payload after
        // parseData. Only a status of 1 yields a temperature from the next two bytes; every other
        // case returns -1.
        byte[] data = parseData(0x35, inData);

        if (data != null && data.length > 0) {

            if (rbuf[0] == 1) {
                byte[] temperature = new byte[2];
                temperature[0] = rbuf[1];
                temperature[1] = rbuf[2];

                String hex = StringUtility.bytes2HexString2(temperature, 2);
                // A high byte of 0xF0 or more is read as negative. For example, 0xF830 = 63536
                // gives -(65536 - 63536) / 100 = -20. Division truncates toward zero, so 0x0A28
                // gives 26.
                if ((temperature[0] & 0xff) >= 0xf0) {// 大于240	负温度
                    int t = Integer.valueOf(hex, 16);
                    return -((0x10000 - t) / 100);
                } else {
                    return (Integer.valueOf(hex, 16)) / 100;
                }
            }
        }
        return -1;
    }

    @Override
    public byte[] setEPCModeSendData() {

        // saveflag is fixed to false and the mode is 0, so the payload is 00 00 00 00 with command
        // 0x70. The two trailing bytes are the user pointer and length, which only mode 2 fills.
        boolean saveflag = false;
        int mode = 0;
        byte[] sbuf = new byte[4];
        if (saveflag) {
            sbuf[0] = 0x02;
        } else {
            sbuf[0] = 0x00;
        }
        sbuf[1] = (byte) (mode);
        sbuf[2] = 0;
        sbuf[3] = 0;

        return makeSendData(0x70, sbuf);
    }

    @Override
    public boolean parseSetEPCModeData(byte[] inData) {
        // All three mode setters get the same 0x71 reply, so they share one parser.
        return parseSetEPCAndTIDUserModeData(inData);
    }

    @Override
    public byte[] setEPCAndTIDModeSendData() {

        boolean saveflag = false;
        // The same four-byte 0x70 request with mode 1 and zero user bytes.
        int mode = 1;
        //save to flash or not
        byte[] sbuf = new byte[4];

        if (saveflag) {
            sbuf[0] = 0x02;
        } else {
            sbuf[0] = 0x00;
        }

        sbuf[1] = (byte) (mode);
        sbuf[2] = (byte) 0;
        sbuf[3] = (byte) 0;

        return makeSendData(0x70, sbuf);
    }

    @Override
    public boolean parseSetEPCAndTIDModeData(byte[] inData) {
        return parseSetEPCAndTIDUserModeData(inData);
    }

    @Override
    public byte[] setEPCAndTIDUserModeSendData(int user_prt, int user_len) {

        boolean saveflag = false;
        // Mode 2 carries the user pointer and length, each cut to its low 8 bits. A pointer of 300
        // (0x12C) is sent as 0x2C.
        int mode = 2;
        //save to flash or not
        byte[] sbuf = new byte[4];

        if (saveflag) {
            sbuf[0] = 0x02;
        } else {
            sbuf[0] = 0x00;
        }

        sbuf[1] = (byte) (mode);
        sbuf[2] = (byte) (user_prt);
        sbuf[3] = (byte) (user_len);
        return makeSendData(0x70, sbuf);
    }

    @Override
    public boolean parseSetEPCAndTIDUserModeData(byte[] inData) {
        log("parseSetEPCAndTIDUserModeData!");
        byte[] data = parseData(0x71, inData);
        // A first payload byte of 0x01 in a 0x71 reply means success.
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getEPCTIDModeSendData(char rev1, char rev2) {
        // Two chars cast to bytes, keeping their low 8 bits, framed with command 0x72.
        byte[] sbuf = new byte[2];
        sbuf[0] = (byte) rev1;
        sbuf[1] = (byte) rev2;
        return makeSendData(0x72, sbuf);
    }

    @Override
    public byte[] parseGetEPCTIDModeData(byte[] inData) {
        log("parseGetEPCTIDModeData!");
        byte[] data = parseData(0x73, inData);
        // A 0x73 reply needs at least 4 bytes and status 0x01. The three bytes after the status
        // are returned.
        if (data != null && data.length >= 4 && data[0] == (byte) 0x01) {
            byte[] buff = new byte[3];
            buff[0] = data[1];
            buff[1] = data[2];
            buff[2] = data[3];
            return buff;
        }

        return null;
    }

    @Override
    public byte[] setFilterSendData(char ufBank, int ufPtr, int datalen, String databuf) {

        byte[] fData;
        int i = 0;
        boolean saveflag = false;

        log("setFilterSendData ufBank:" + (int) ufBank);
        log("setFilterSendData ufPtr:" + ufPtr);
        log("setFilterSendData datalen:" + datalen);
        log("setFilterSendData databuf:" + databuf);

        // Returns null for a negative bit length. The checks below also return null for a missing
        // hex string or one too short for datalen bits.
        if (datalen < 0 || datalen < 0) {
            return null;
        }

        if (datalen > 0) {
            if (StringUtility.isEmpty(databuf))
                return null;
            // Each hex character carries 4 bits, so datalen 12 needs at least 3 characters.
            if (datalen > (databuf.length()) * 4) {
                log("setFilterSendData datalen> databuf.length()*4");
                return null;
            }

            // An odd-length string gets a trailing "0", so "ABC" becomes "ABC0" and decodes to
            // whole bytes AB C0.
            if (databuf.length() % 2 != 0) {
                databuf += "0";
            }
        } else {
            // A length of 0 appends no filter bytes; "00" only gives the conversion a valid
            // string.
            databuf = "00";
        }

        fData = StringUtility.hexString2Bytes(databuf);

        byte[] sbuf = new byte[1024];
        int index = 0;
        // The first payload byte is fixed at 0. Then come bank, pointer and bit length, both
        // two-byte values high byte first.
        sbuf[index++] = 0;
        sbuf[index++] = (byte) ufBank;
        sbuf[index++] = (byte) (ufPtr / 256);
        sbuf[index++] = (byte) (ufPtr % 256);
        sbuf[index++] = (byte) (datalen / 256);
        sbuf[index++] = (byte) (datalen % 256);

        // With datalen 12 and "ABC", one whole byte AB and one partial byte C0 are appended,
        // making an 8-byte payload for command 0x6E.
        for (i = 0; i < datalen / 8; i++) {
            sbuf[index++] = fData[i];
        }
        if (datalen % 8 > 0) {
            sbuf[index++] = fData[i];
        }
        return makeSendData(0x6E, Arrays.copyOf(sbuf, index));
    }

    @Override
    public boolean parseSetFilterData(byte[] inData) {
        log("parseSetFilterData!");
        // A first payload byte of 0x01 in a 0x6F reply means success.
        byte[] data = parseData(0x6F, inData);
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getSTM32VersionSendData() {

        // An empty payload with command 0xC8.
        byte[] sbuf = new byte[0];
        return makeSendData(0xC8, sbuf);
    }

    @Override
    public String parseSTM32VersionData(byte[] inData) {
        log("parseSTM32VersionData!");
        byte[] data = parseData(0xC9, inData);
        // Needs a 0xC9 reply of at least 3 bytes. Each byte is turned into one character by adding
        // 0x30 ('0'), so 1, 2, 3 give "V1.23".
        if (data != null && data.length >= 3) {
            char[] version = new char[5];
            version[0] = 'V';
            version[1] = (char) (data[0] + 0x30);
            version[2] = '.';
            version[3] = (char) (data[1] + 0x30);
            version[4] = (char) (data[2] + 0x30);
            return new String(version);
        }
        return null;
    }

    @Override
    public byte[] setProtocolSendData(int protocol) {
        // Set and get both use command 0x06, and the first payload byte tells them apart: 0x00 for
        // set, 0x01 for get. The set request carries the protocol in the second byte.
        byte[] sbuf = new byte[2];
        sbuf[0] = 0x00;
        sbuf[1] = (byte) protocol;
        return makeSendData(0x6, sbuf);
    }

    @Override
    public boolean parseSetProtocolData(byte[] inData) {
        log("parseSetFilterData!");
        byte[] data = parseData(0x7, inData);
        // A set reply (command 0x07) counts as success when its first byte is 0 and its second is
        // 1.
        if (data != null && data.length > 1 && data[0] == 0 && data[1] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getProtocolSendData() {
        // The second byte stays 0 from array initialisation, so the payload is 01 00.
        byte[] sbuf = new byte[2];
        sbuf[0] = 0x01;
        return makeSendData(0x6, sbuf);
    }

    @Override
    public int parseGetProtocolData(byte[] inData) {
        log("parseSetFilterData!");
        byte[] data = parseData(0x7, inData);
        // A get reply has 1 in its first byte. Its second byte is returned unsigned, and -1 is
        // returned otherwise.
        if (data != null && data.length > 1 && data[0] == 1) {
            return data[1] & 0xFF;
        }
        return -1;
    }

    @Override
    public byte[] getFrequencyModeSendData() {
        byte[] sbuf = new byte[0];
        // An empty payload with command 0x2E.
        return makeSendData(0x2e, sbuf);
    }

    @Override
    public byte parseGetFrequencyModeData(byte[] inData) {
        log("parseGetFrequencyModeData!");
        byte[] data = parseData(0x2F, inData);
        // A 0x2F reply with status 1 returns its second byte as a signed byte; failure returns -1.
        if (data != null && data.length > 1 && data[0] == 1) {
            return data[1];
        }
        return -1;
    }

    @Override
    public byte[] setFrequencyModeSendData(int freMode) {
        // The save byte is fixed at 1 and followed by the mode, framed with command 0x2C.
        byte saveflag = 1;
        byte[] sbuf = new byte[2];
        sbuf[0] = saveflag;
        sbuf[1] = (byte) freMode;
        return makeSendData(0x2C, sbuf);
    }

    @Override
    public boolean parseSetFrequencyModeData(byte[] inData) {
        log("parseSetFrequencyModeData!");
        byte[] data = parseData(0x2D, inData);
        // A first payload byte of 0x01 in a 0x2D reply means success.
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] setGen2SendData(char Target, char Action, char T, char Q_Q, char StartQ, char MinQ, char MaxQ, char D_D, char C_C, char P_P,
                                  char Sel, char Session, char G_G, char LF) {
        byte[] sbuf = new byte[4];
        // Byte 0 packs Target (3 bits, bits 7-5), Action (3 bits, bits 4-2), T (bit 1) and Q_Q
        // (bit 0). Higher bits of each argument are masked off first.
        sbuf[0] = (byte) (((Target & 0x07) << 5) | ((Action & 0x07) << 2) | ((T & 0x01) << 1) | ((Q_Q & 0x01) << 0));
        // Byte 1 packs StartQ in the high nibble and MinQ in the low nibble.
        sbuf[1] = (byte) (((StartQ & 0x0f) << 4) | ((MinQ & 0x0f) << 0));
        // Byte 2 packs MaxQ (bits 7-4), D_D (bit 3), C_C (bits 2-1) and P_P (bit 0).
        sbuf[2] = (byte) (((MaxQ & 0x0f) << 4) | ((D_D & 0x01) << 3) | ((C_C & 0x03) << 1) | ((P_P & 0x01) << 0));
        // Byte 3 packs Sel (bits 7-6), Session (bits 5-4), G_G (bit 3) and LF (bits 2-0). Session
        // 1 alone gives 0x10.
        sbuf[3] = (byte) (((Sel & 0x03) << 6) | ((Session & 0x03) << 4) | ((G_G & 0x01) << 3) | ((LF & 0x07) << 0));
        return makeSendData(0x20, sbuf);
    }

    @Override
    public boolean parseSetGen2Data(byte[] inData) {
        log("parseSetGen2Data!");
        byte[] data = parseData(0x21, inData);
        // A 0x21 reply with status 1 means success.
        if (data != null && data.length > 0 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getGen2SendData() {
        // An empty payload with command 0x22.
        byte[] sbuf = new byte[0];
        return makeSendData(0x22, sbuf);
    }

    @Override
    public byte[] parseGetGen2Data(byte[] inData) {
        log("parseGetGen2Data!");
        byte[] data = parseData(0x23, inData);
        // A 0x23 reply of at least 4 bytes is unpacked from rbuf, which holds this payload. The
        // fields go into 14 bytes in the same order as the setGen2SendData arguments, reversing
        // its bit packing.
        if (data != null && data.length >= 4) {
            byte[] buff = new byte[14];
            buff[0] = (byte) ((rbuf[0] & 0xe0) >> 5);
            buff[1] = (byte) ((rbuf[0] & 0x1c) >> 2);
            buff[2] = (byte) ((rbuf[0] & 0x02) >> 1);
            buff[3] = (byte) ((rbuf[0] & 0x01) >> 0);
            buff[4] = (byte) ((rbuf[1] & 0xf0) >> 4);
            buff[5] = (byte) ((rbuf[1] & 0x0f) >> 0);
            buff[6] = (byte) ((rbuf[2] & 0xf0) >> 4);
            buff[7] = (byte) ((rbuf[2] & 0x08) >> 3);
            buff[8] = (byte) ((rbuf[2] & 0x06) >> 1);
            buff[9] = (byte) ((rbuf[2] & 0x01) >> 0);
            buff[10] = (byte) ((rbuf[3] & 0xc0) >> 6);
            buff[11] = (byte) ((rbuf[3] & 0x30) >> 4);
            buff[12] = (byte) ((rbuf[3] & 0x08) >> 3);
            // Worked example: a fourth byte of 0x9B (1001 1011) gives Sel 2, Session 1, G_G 1, LF
            // 3.
            buff[13] = (byte) (rbuf[3] & 0x07);
            return buff;
        }
        return null;
    }

    @Override
    public byte[] setRFLinkSendData(int mode) {
        // The payload is 00, a save byte fixed at 1, then the mode, framed with command 0x52.
        byte saveflag = 1;
        byte[] sbuf = new byte[3];
        sbuf[0] = 0x00;
        sbuf[1] = saveflag;
        sbuf[2] = (byte) mode;
        return makeSendData(0x52, sbuf);
    }

    @Override
    public boolean parseSetRFLinkData(byte[] inData) {
        log("parseSetRFLinkData!");
        byte[] data = parseData(0x53, inData);
        // A first payload byte of 0x01 in a 0x53 reply means success.
        if (data != null && data.length > 0 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getRFLinkSendData() {
        // A two-byte zero payload with command 0x54.
        byte[] sbuf = new byte[2];
        sbuf[0] = 0x00;
        sbuf[1] = 0x00;
        return makeSendData(0x54, sbuf);
    }

    @Override
    public int parseGetRFLinkData(byte[] inData) {
        log("parseGetRFLinkData!");
        byte[] data = parseData(0x55, inData);
        // A 0x55 reply needs at least 3 bytes and status 1. The third byte is returned unsigned,
        // and -1 is returned otherwise.
        if (data != null && data.length >= 3 && data[0] == 1) {
            return data[2] & 0xFF;
        }
        return -1;
    }

    @Override
    public byte[] setFastIdSendData(int flag) {
        // The flag, cut to one byte, followed by 0, framed with command 0x5C.
        byte[] sbuf = new byte[2];
        sbuf[0] = (byte) flag;
        sbuf[1] = 0;
        return makeSendData(0x5C, sbuf);
    }

    @Override
    public boolean parseFastIdData(byte[] inData) {
        log("parseFastIdData!");
        // A 0x5D reply with status 1 means success.
        byte[] data = parseData(0x5D, inData);
        if (data != null && data.length > 0 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getFastIDSendData() {
        // A two-byte zero payload with command 0x5E.
        byte[] sbuf = new byte[2];
        sbuf[0] = 0x00;
        sbuf[1] = 0x00;
        return makeSendData(0x5E, sbuf);
    }

    @Override
    public boolean parseGetFastIdData(byte[] inData) {
        log("parseFastIdData!");
        // The reply is matched against command 0x5D, the same one parseFastIdData expects. The
        // result is true only when the status is 1 and the second byte is 1.
        byte[] data = parseData(0x5D, inData);
        if (data != null && data.length >= 2 && data[0] == 1) {
            if (data[1] == 1) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the same payload layout as getWriteSendData, with bank, filter bank and count passed
     * as char, framed with command 0x93.
     */
    @Override
    public byte[] blockWriteDataSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData, char bank, int ptr, char cnt, String writeData) {

        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] ufilterData = null;
        int tempLen = 0;
        // The password must decode to exactly 4 bytes.
        if (uAccessPwd == null || uAccessPwd.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }

        if (!(bank >= 0 && ptr >= 0 && cnt >= 0)) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        // Needs at least cnt*2 decoded bytes; extra bytes are not sent.
        byte[] uDatabuf = StringUtility.hexString2Bytes(writeData);
        tempLen = cnt * 2;
        if (uDatabuf.length < tempLen) {
            throw new IllegalArgumentException("writeData cnt error!");
        }
        // No filter: the fields are sent as bank 1, pointer 0, count 0, with no filter bytes.
        if (filterCnt == 0) {
            filterData = "00";
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            if (!(filterBank >= 0 && filterPtr >= 0 && filterCnt >= 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            ufilterData = StringUtility.hexString2Bytes(filterData);
            if (ufilterData == null || ufilterData.length == 0) {
                throw new IllegalArgumentException("filterCnt error !");
            }
            tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        int idx = 0;
        int i = 0;
        byte[] sbuf = new byte[1024];
        sbuf[idx++] = uAccessPwd[0];
        sbuf[idx++] = uAccessPwd[1];
        sbuf[idx++] = uAccessPwd[2];
        sbuf[idx++] = uAccessPwd[3];

        sbuf[idx++] = (byte) filterBank;
        sbuf[idx++] = (byte) (filterPtr / 256);
        sbuf[idx++] = (byte) (filterPtr % 256);
        sbuf[idx++] = (byte) (filterCnt / 256);
        sbuf[idx++] = (byte) (filterCnt % 256);
        // Whole filter bytes, then one partial byte when the bit count leaves a remainder.
        for (i = 0; i < filterCnt / 8; i++) {
            sbuf[idx++] = ufilterData[i];
        }
        if (filterCnt % 8 > 0) {
            sbuf[idx++] = ufilterData[i];
        }

        sbuf[idx++] = (byte) bank;
        sbuf[idx++] = (byte) (ptr / 256);
        sbuf[idx++] = (byte) (ptr % 256);
        sbuf[idx++] = (byte) (cnt / 256);
        sbuf[idx++] = (byte) (cnt % 256);

        // Copies exactly cnt*2 data bytes after the two-byte count.
        for (i = 0; i < cnt * 2; i++) {
            sbuf[idx++] = uDatabuf[i];
        }

        sbuf = Arrays.copyOf(sbuf, idx);

        return makeSendData(0x93, sbuf);
    }

    @Override
    public boolean parseBlockWriteData(byte[] inData) {
        log("parseBlockWriteData!");
        // A 0x94 reply with 0x01 then 0x00 means success.
        byte[] data = parseData(0x94, inData);
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    /**
     * Uses the read-request layout (password, filter, bank, pointer, count, no data), framed with
     * command 0x95.
     */
    @Override
    public byte[] blockEraseDataSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData, char bank, int ptr, char cnt) {

        byte[] uAccessPwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] ufilterData = null;
        int tempLen = 0;
        // Both helpers throw IllegalArgumentException on bad input and otherwise return true, so
        // invalid passwords or filters surface as exceptions.
        if (!checkPwd(accessPwd)) {
            return null;
        }
        if (!checkFilterData(filterData, filterPtr, filterCnt, filterBank)) {
            return null;
        }

        if (!(bank >= 0 && ptr >= 0 && cnt >= 0)) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }

        if (filterCnt == 0) {
            filterData = "00";
            filterBank = 1;
            filterPtr = 0;
            ufilterData = new byte[1];
        } else {
            // checkFilterData has already confirmed even-length hex of enough bytes for filterCnt
            // bits.
            ufilterData = StringUtility.hexString2Bytes(filterData);
            tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (ufilterData.length < tempLen) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        int idx = 0;
        int i = 0;
        byte[] sbuf = new byte[1024];
        sbuf[idx++] = uAccessPwd[0];
        sbuf[idx++] = uAccessPwd[1];
        sbuf[idx++] = uAccessPwd[2];
        sbuf[idx++] = uAccessPwd[3];
        sbuf[idx++] = (byte) filterBank;
        sbuf[idx++] = (byte) (filterPtr / 256);
        sbuf[idx++] = (byte) (filterPtr % 256);
        sbuf[idx++] = (byte) (filterCnt / 256);
        sbuf[idx++] = (byte) (filterCnt % 256);
        for (i = 0; i < filterCnt / 8; i++) {
            sbuf[idx++] = ufilterData[i];
        }
        if (filterCnt % 8 > 0) {
            sbuf[idx++] = ufilterData[i];
        }
        sbuf[idx++] = (byte) bank;
        sbuf[idx++] = (byte) (ptr / 256);
        sbuf[idx++] = (byte) (ptr % 256);
        sbuf[idx++] = (byte) (cnt / 256);
        sbuf[idx++] = (byte) (cnt % 256);
        // With no filter the payload is 14 bytes.
        sbuf = Arrays.copyOf(sbuf, idx);
        return makeSendData(0x95, sbuf);
    }

    @Override
    public boolean parseBlockEraseDataData(byte[] inData) {
        log("parseBlockEraseDataData!");
        // A 0x96 reply with 0x01 then 0x00 means success.
        byte[] data = parseData(0x96, inData);
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] GBTagLockSendData(String pszuAccessPwd, char ufBank, int ufPtr, int ufCnt, String ufData, char jmemory, char jconfig, char jaction) {
        // The lock frame's payload (password, filter, three bytes) with memory, config and action as the three bytes.
        byte[] lock = getLockSendData(pszuAccessPwd, ufBank, ufPtr, ufCnt, ufData,
                StringUtility.bytes2HexString(new byte[]{(byte) jmemory, (byte) jconfig, (byte) jaction}));
        // The slice drops 5 leading bytes (A5 5A, two length bytes, command) and 3 trailing bytes
        // (check byte, 0D 0A). With no filter, the lock frame is 20 bytes and bytes 5 to 16 are
        // the 12-byte payload, reframed here with command 0x8E.
        return makeSendData(0x8E, Arrays.copyOfRange(lock, 5, lock.length - 3));
    }

    @Override
    public boolean parseGBTagLockData(byte[] inData) {
        log("parseGBTagLockData!");
        // A 0x8F reply with 0x01 then 0x00 means success.
        byte[] data = parseData(0x8F, inData);
        if (data != null && data.length > 1 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] setCWSendData(char flag) {
        // One byte holding the flag, framed with command 0x24.
        byte[] sbuf = new byte[1];
        sbuf[0] = (byte) flag;
        return makeSendData(0x24, sbuf);
    }

    @Override
    public boolean parseSetCWData(byte[] inData) {
        log("parseSetCWData!");
        byte[] data = parseData(0x25, inData);
        // A 0x25 reply with status 1 means success.
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getCWSendData() {
        byte[] sbuf = new byte[0];
        // An empty payload with command 0x26.
        return makeSendData(0x26, sbuf);
    }

    @Override
    public int parseGetCWData(byte[] inData) {
        log("parseGetCWData!");
        byte[] data = parseData(0x27, inData);
        // Returns 1 for a 0x27 reply with status 1 and 0 for anything else, including no valid
        // frame.
        if (data != null && data.length >= 1 && data[0] == 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public byte[] setJumpFrequencySendData(int Freqbuf) {
        byte[] sbuf = new byte[4];

        // A leading 0x01, then the low 24 bits of Freqbuf, high byte first. 0x012345 is sent as 01
        // 01 23 45 with command 0x14; bits above bit 23 are dropped.
        sbuf[0] = 0x01;
        sbuf[1] = (byte) ((Freqbuf >> 16) & 0xff);
        sbuf[2] = (byte) ((Freqbuf >> 8) & 0xff);
        sbuf[3] = (byte) (Freqbuf & 0xff);

        return makeSendData(0x14, sbuf);
    }

    @Override
    public boolean parseSetJumpFrequencyData(byte[] inData) {
        log("parseSetJumpFrequencyData!");
        byte[] data = parseData(0x15, inData);
        // A 0x15 reply with status 0x01 means success.
        if (data != null && data.length >= 1 && data[0] == (byte) 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] btDeleteAllTagToFlashSendData() {

        // Delete and count both use command 0xE9, told apart by the single payload byte: 0xFF
        // here, 0x00 for count. Both replies come back as 0xEA.
        byte[] sbuf = new byte[1];
        sbuf[0] = (byte) 0xFF;
        return makeSendData(0xE9, sbuf);
    }

    @Override
    public boolean parseBtDeleteAllTagToFlashData(byte[] inData) {
        log("parseBtDeleteAllTagToFlashData!");
        byte[] data = parseData(0xEA, inData);
        // Success is a 0xEA reply whose first two bytes are both zero.
        if (data != null && data.length >= 2 && data[0] == (byte) 0x00 && data[1] == (byte) 0x00) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] btGetAllTagNumFromFlashSendData() {

        byte[] sbuf = new byte[1];
        sbuf[0] = 0x00;

        return makeSendData(0xE9, sbuf);
    }

    @Override
    public int parseBtGetAllTagNumFromFlashData(byte[] inData) {
        log("parseBtGetAllTagNumFromFlashData!");
        byte[] data = parseData(0xEA, inData);
        int tagAllNum = -1;

        if (data != null && data.length >= 2) {
            // The count is read high byte first, so 01 2C gives 300. It stays -1 when no valid
            // frame of at least 2 bytes is found.
            tagAllNum = (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
        }
        return tagAllNum;
    }

    @Override
    public byte[] btGetTagDataFromFlashSendData() {
        // The single byte 0xFF, framed with command 0xEB.
        byte[] sbuf = new byte[1];
        sbuf[0] = (byte) 0xFF;
        return makeSendData(0xEB, sbuf);
    }

    @Override
    public byte[] parseBtGetTagDataFromFlashData(byte[] inData) {
        log("parseBtGetTagDataFromFlashData!");
        byte[] data = parseData(0xEC, inData);
        int tagAllNum = -1;
        // The whole 0xEC payload is returned undecoded when it has at least 2 bytes; null
        // otherwise.
        if (data != null && data.length >= 2) {
            return data;
        }

        return null;
    }

    @Override
    public byte[] setR6WorkmodeSendData(char flag) {
        byte[] sbuf = new byte[2];
        // Command 0xE5 is used here as a request with sub-code 0x04 and the flag; its reply is
        // 0xE6.
        sbuf[0] = 0x04;
        sbuf[1] = (byte) flag;
        return makeSendData(0xE5, sbuf);
    }

    @Override
    public boolean parseSetR6WorkModeData(byte[] inData) {
        log("parseSetR6WorkModeData!");
        byte[] data = parseData(0xE6, inData);
        // A 0xE6 reply with status 1 means success.
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] uhfJump2BootSendData(char flag) {
        byte[] sbuf = new byte[1];
        // A flag of 1 sends 0xCC and any other value sends 0xEE, framed with command 0xC0.
        if (flag == 1) {
            sbuf[0] = (byte) 0xCC;
        } else {
            sbuf[0] = (byte) 0xEE;
        }
        return makeSendData(0xC0, sbuf);
    }

    @Override
    public boolean parseUHFJump2BootData(byte[] inData) {
        log("parseUHFJump2BootData!");
        byte[] data = parseData(0xC1, inData);
        // A 0xC1 reply with status 1 means success.
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] uhfStartUpdateSendData() {
        // The start (0xC2), chunk (0xC4) and stop (0xC6) requests get replies 0xC3, 0xC5 and 0xC7,
        // each counted as success on a status byte of 1.
        byte[] sbuf = new byte[0];
        return makeSendData(0xC2, sbuf);
    }

    @Override
    public boolean parseUHFStartUpdateData(byte[] inData) {
        log("parseUHFStartUpdateData!");
        byte[] data = parseData(0xC3, inData);
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] uhfUpdatingSendData(byte[] buf) {
        // A null chunk gives a null frame.
        if (buf == null) {
            return null;
        }
        // The chunk is always exactly 64 bytes. A 40-byte buf is followed by 24 zero bytes, and a
        // 100-byte buf sends only its first 64, so each frame is 72 bytes.
        byte[] sbuf = new byte[64];
        for (int i = 0; i < 64; i++) {
            if (buf.length > i) {
                sbuf[i] = buf[i];
            }
        }
        return makeSendData(0xC4, sbuf);
    }

    @Override
    public boolean parseUHFUpdatingData(byte[] inData) {
        log("parseUHFUpdatingData!");
        // A 0xC5 reply with status 1 means success.
        byte[] data = parseData(0xC5, inData);
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] UHFStopUpdateSendData() {
        // An empty payload with command 0xC6.
        byte[] sbuf = new byte[0];
        return makeSendData(0xC6, sbuf);
    }

    @Override
    public boolean parseUHFStopUpdateData(byte[] inData) {
        log("parseUHFStopUpdateData!");
        // A 0xC7 reply with status 1 means success.
        byte[] data = parseData(0xC7, inData);
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] setReaderAwaitSleepTimeSendData(char time) {
        byte[] sbuf = new byte[2];
        // Command 0xE4 with sub-code 0x05 and the time cut to one byte. The reply is 0xE5, the
        // same command the beep and battery replies use.
        sbuf[0] = 0x05;
        sbuf[1] = (byte) time;
        return makeSendData(0xE4, sbuf);
    }

    @Override
    public boolean parseSetReaderAwaitSleepTimeData(byte[] inData) {
        log("parseSetReaderAwaitSleepTimeData!");
        byte[] data = parseData(0xE5, inData);
        // Success is a first payload byte of 1, the same test parseBeepData applies to 0xE5
        // replies.
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getReaderAwaitSleepTimeSendData() {
        byte[] sbuf = new byte[1];
        // A single sub-code byte 0x06 with command 0xE4.
        sbuf[0] = 0x06;
        return makeSendData(0xE4, sbuf);
    }

    @Override
    public int parseGetReaderAwaitSleepTimeData(byte[] inData) {
        log("parseGetReaderAwaitSleepTimeData!");
        byte[] data = parseData(0xE5, inData);
        // The reply must echo sub-code 6 and carry a second byte, which is returned unsigned;
        // otherwise -1.
        if (data != null && data.length >= 2 && data[0] == 6) {
            return data[1] & 0xFF;
        }
        return -1;
    }

    @Override
    public byte[] setTagfocusSendData(char flag) {
        byte[] sbuf = new byte[2];
        // The flag, cut to one byte, followed by 0, framed with command 0x60.
        sbuf[0] = (byte) flag;
        sbuf[1] = 0x00;
        return makeSendData(0x60, sbuf);
    }

    @Override
    public boolean parseSetTagfocusData(byte[] inData) {
        log("parseSetTagfocusData!");
        byte[] data = parseData(0x61, inData);
        // A 0x61 reply with status 1 means success.
        if (data != null && data.length >= 1 && data[0] == 1) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] getTagfocusSendData() {
        // A two-byte zero payload from array initialisation, with command 0x62.
        byte[] sbuf = new byte[2];
        return makeSendData(0x62, sbuf);
    }

    @Override
    public int parseGetTagfocusData(byte[] inData) {
        log("parseGetTagfocusData!");
        byte[] data = parseData(0x63, inData);
        // A 0x63 reply needs status 0 and a second byte of exactly 0 or 1, which is returned. Any
        // other value, or no valid frame, gives -1.
        if (data != null && data.length >= 2 && data[0] == 0) {
            if (data[1] == 1) {
                return 1;
            } else if (data[1] == 0) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Wraps the three-argument parser with logging. It returns the payload of the first complete
     * frame when that frame carries cmd, and null in every other case, with the reason written to
     * the log.
     */
    protected byte[] parseData(int cmd, byte[] inDataBuf) {
        if (inDataBuf == null || inDataBuf.length == 0) {
            log("parseData 输入inDataBuf=null");
            return null;
        }

        if (LogUtility.isDebug()) {
            log(Integer.toHexString(cmd) + "==>" + "原始数据:" + StringUtility.bytes2HexString2(inDataBuf, inDataBuf.length));
        }
        byte[] data = null;
        StringBuilder sbBuilder = new StringBuilder();
        data = parseData(cmd, inDataBuf, sbBuilder);
        if (data == null) {
            log("解析失败:" + sbBuilder.toString());
        } else {
            if (LogUtility.isDebug()) {
                log(Integer.toHexString(cmd) + "==>" + "解析后的数据:" + StringUtility.bytes2HexString2(data, data.length));
            }
        }
        return data;
    }

    /**
     * The state machine behind every reply parser. It walks the input once, stops at the first
     * frame that passes the length, check-byte and tail tests, and then compares that frame's
     * command with cmd. The payload is built in rbuf and copied out.
     */
    private byte[] parseData(int cmd, byte[] inDataBuf, StringBuilder errMsg) {

        if (inDataBuf == null || inDataBuf.length == 0) {
            if (errMsg != null) {
                errMsg.append("输入inDataBuf=null");
            }
            return null;
        }
        // Clearing rbuf first means a direct reader of rbuf sees zeros beyond the new payload
        // instead of bytes from an earlier reply.
        Arrays.fill(rbuf, (byte) 0);
        int i = 0;
        int rxsta = R_START;
        int rlen = 0;
        int ridx = 0;
        int rxor = 0;
        int tmpdata = 0;
        int rcmd = 0;
        int rflag = 0;
        for (i = 0; i < inDataBuf.length; i++) {
            tmpdata = inDataBuf[i] & 0xff;
            switch (rxsta) {
                // 状态0开始
                case R_START:
                    // 匹配到包头0xa5
                    if (tmpdata == Head1) {
                        rxsta = R_5A;
                    } else {
                        rxsta = R_START;
                    }
                    // Every byte handled in this state resets the counters, so each frame is
                    // checked from a clean start. The byte that broke an earlier frame is not
                    // itself retried as a header.
                    rxor = 0;
                    ridx = 0;
                    rlen = 0;
                    rflag = 0;
                    break;
                // 状态1
                case R_5A:
                    // 匹配到包头0x5a
                    if (tmpdata == Head2) {
                        rxsta = R_LEN_H;
                    } else {
                        rxsta = R_START;
                    }
                    break;
                case R_LEN_H:
                    // The check value covers the two length bytes, the command and the payload,
                    // but not the 0xA5 0x5A header.
                    rxor ^= tmpdata;
                    rlen = tmpdata * 256;
                    rxsta = R_LEN_L;
                    break;
                case R_LEN_L:
                    rxor ^= tmpdata;
                    rlen += tmpdata;
                    // The length counts the whole frame, including its 8 fixed bytes (2 header, 2
                    // length, command, check byte, 2 tail). Values below 8 cannot be a frame, and
                    // values above 2048 would overrun rbuf. After subtracting 8, rlen is the
                    // payload size, so a length of 0x000A leaves 2 payload bytes.
                    if (rlen < 8 || rlen > rbuf.length) {
                        rxsta = R_START;
                    } else {
                        rlen -= 8;
                        rxsta = R_CMD;
                    }
                    break;
                case R_CMD:
                    rxor ^= tmpdata;
                    rcmd = tmpdata;
                    // With no payload the next byte is already the check byte.
                    if (rlen > 0) {
                        rxsta = R_DATA;
                    } else {
                        rxsta = R_XOR;
                    }
                    break;
                case R_DATA:
                    if (rlen == 0) {
                        rxsta = R_START;
                        break;
                    }
                    // Payload bytes go into rbuf and into the running XOR. Once rlen bytes have
                    // arrived, the next byte is treated as the check byte.
                    if (ridx < rlen) {
                        rxor ^= tmpdata;
                        rbuf[ridx++] = (byte) tmpdata;
                        if (ridx >= rlen) {
                            rxsta = R_XOR;
                        }
                    }
                    break;
                case R_XOR:
                    // A mismatch drops the frame, and scanning resumes with the following byte
                    // looking for a new 0xA5.
                    if (rxor == tmpdata) {
                        rxsta = R_END_0D;
                    } else {
                        rxsta = R_START;
                    }
                    break;
                case R_END_0D:
                    if (tmpdata == Tail1) {
                        rxsta = R_END_0A;
                    } else {
                        rxsta = R_START;
                    }
                    break;
                case R_END_0A:
                    rxsta = R_START;
                    // The frame counts as complete only if the last tail byte is 0x0A; in any case
                    // the machine returns to the start state.
                    if (tmpdata == Tail2) {
                        rflag = 1;
                    }
                    break;
                default:
                    rxor = 0;
                    ridx = 0;
                    rlen = 0;
                    rflag = 0;
                    break;
            }
            // Scanning stops at the first complete frame even if it carries another command, so
            // later frames in the same buffer are never examined.
            if (rflag == 1) {
                break;
            }
        }
        if (rflag == 1) {
            // A valid frame with an unexpected command yields null, and the received command goes
            // into errMsg.
            if (rcmd != cmd) {
                if (errMsg != null) {
                    errMsg.append("命令不对  rcmd=" + rcmd);
                }
                return null;
            }
            // The caller gets its own copy of exactly rlen bytes, while rbuf keeps the payload for
            // the parsers that read it directly.
            return Arrays.copyOf(rbuf, rlen);
        } else {
            if (errMsg != null) {
                errMsg.append("解析失败");
            }
            return null;
        }
    }

    /**
     * 协议命令数据生成
     *
     * @param cmd     命令
     * @param databuf 参数
     * @return 成功，返回命令的字节数组；否则，返回null
     */
    protected byte[] makeSendData(int cmd, byte[] databuf) {
        byte[] outSendbuf = null;

        // A null payload gives a null frame; an empty array is allowed and gives an 8-byte frame.
        if (databuf == null) {
            log("makeSendData 输入sendbuf=null");
            return outSendbuf;
        }

        outSendbuf = new byte[8 + databuf.length];
        int idx = 0;
        int crcValue = 0;
        outSendbuf[idx++] = (byte) Head1;
        outSendbuf[idx++] = (byte) Head2;
        // The length field is the whole frame size, payload plus 8, written high byte first.
        outSendbuf[idx++] = (byte) ((8 + databuf.length) / 256);
        outSendbuf[idx++] = (byte) ((8 + databuf.length) % 256);
        outSendbuf[idx++] = (byte) cmd;
        for (int k = 0; k < databuf.length; k++) {
            outSendbuf[idx++] = databuf[k];
        }

        // XOR over everything from the length bytes up to the last payload byte. Bytes are
        // sign-extended when widened, but the cast below keeps only the low 8 bits. Example:
        // command 0x12 with no payload gives 00^08^12 = 0x1A, so the frame is A5 5A 00 08 12 1A 0D
        // 0A.
        for (int i = 2; i < idx; i++) {
            crcValue = crcValue ^ outSendbuf[i];
        }
        outSendbuf[idx++] = (byte) crcValue;
        outSendbuf[idx++] = (byte) Tail1;
        outSendbuf[idx++] = (byte) Tail2;

        if (LogUtility.isDebug()) {
            log(Integer.toHexString(cmd) + "==>" + "makeSendData的数据:" + StringUtility.bytes2HexString2(outSendbuf, outSendbuf.length));
        }
        return outSendbuf;
    }

    public boolean checkData_back(ArrayList<Byte> data) {
        // Anything shorter than the 8 fixed frame bytes is rejected.
        if (data == null || data.size() < 8) {
            return false;
        }
        int checkCode = 0;
        // XOR runs from the first length byte up to the byte before the check byte, which sits
        // third from the end. Comparing the int result with the sign-extended check byte still
        // works, because the XOR of sign-extended bytes is itself the sign-extended form of the
        // low-byte XOR.
        for (int k = 2; k < data.size() - 3; k++) {
            checkCode = checkCode ^ data.get(k);
        }
        if (checkCode == data.get(data.size() - 3)) {
            return true;
        }
        return false;
    }

    /**
     * 检查访问密码
     *
     * @param accessPwd 访问密码
     * @return true：检测成功；否则抛出异常
     */
    private boolean checkPwd(String accessPwd) {
        // Non-hex text or an odd length throws "not hex" first, so "1234567" fails there.
        // Even-length hex that is not exactly 8 characters, such as "123456", throws "illegal"
        // instead.
        if (!StringUtility.isHexNumberRex(accessPwd) || accessPwd.length() % 2 != 0) {
            throw new IllegalArgumentException("accessPwd not hex!");
        } else if (accessPwd.length() != 8) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        return true;
    }

    public boolean checkData(byte[] data) {
        // Frames shorter than 8 bytes fail. Otherwise the XOR of bytes 2 up to length-4 must equal
        // the byte at length-3.
        if (data == null || data.length < 8) {
            return false;
        }
        int checkCode = 0;
        for (int k = 2; k < data.length - 3; k++) {
            checkCode = checkCode ^ data[k];
        }
        if (checkCode == data[data.length - 3]) {
            return true;
        }
        return false;
    }

    /**
     * len is the number of valid bytes at the front of data: the check range and the check byte at
     * len-3 come from len. The minimum-size test still uses data.length.
     */
    public boolean checkData(byte[] data, int len) {
        if (data == null || data.length < 8) {
            return false;
        }
        int checkCode = 0;
        for (int k = 2; k < len - 3; k++) {
            checkCode = checkCode ^ data[k];
        }
        if (checkCode == data[len - 3]) {
            return true;
        }
        return false;
    }

    /**
     * 检查过滤数据
     *
     * @param filterData 过滤数据
     * @param filterPtr  过滤数据偏移，单位bit
     * @param filterCnt  过滤数据长度，单位bit
     * @param filterBank 过滤数据区域
     * @return true：检测成功；否则抛出异常
     */
    private boolean checkFilterData(String filterData, int filterPtr, int filterCnt, int filterBank) {
        // A bit count of 0 means no filter, so the data, bank and pointer are not checked at all.
        if (filterCnt == 0) {
            return true;
        }

        if (!(filterBank >= 0 && filterPtr >= 0 && filterCnt >= 0)) {
            throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
        }

        // The hex text must be even-length hex with at least the bit count rounded up to whole
        // bytes. filterCnt 20 needs 3 bytes, which is 6 characters.
        if (!StringUtility.isHexNumberRex(filterData) || filterData.length() % 2 != 0) {
            throw new IllegalArgumentException("filterData not hex!");
        } else {
            int tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            if (filterData.length() / 2 < tempLen) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }
        return true;
    }

    private void log(String msg) {
        // Every message goes through LogUtility.myLogDebug under TAG, prefixed with the class
        // name.
        LogUtility.myLogDebug(TAG, "UHFProtocolParseFromJava==>" + msg);
    }
}
