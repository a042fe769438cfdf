/*
 * Builds request frames for a UHF RFID reader module and decodes the frames it sends back. Most
 * request methods pack a short payload and wrap it with buildFrame, which adds the A5 5A header, a
 * 16-bit total length, the command byte, an XOR checksum and a 0D 0A trailer; a few return fixed
 * hex literals instead. Each reply parser calls findFrame with the reply command, in most pairs
 * the request code plus one, then checks a status byte and reads values from the returned payload
 * copy. findFrame drives the scanFrame state machine over a byte stream that may hold several
 * frames and returns the payload of the first frame whose command matches. Every scan reuses the
 * one 2048-byte frameBuffer, so the three frame-search methods are synchronized on the instance;
 * tag records are decoded by the inherited parseTagInfo and tag-list methods.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.AntennaNameEnum;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UHF指令及数据解析类
 *
 */
public class UHFProtocolParser  extends BaseUHFParser implements IUHFProtocolParse {

    // 每一帧的固定开销为8字节，从第六个字节开始到倒数第四个字节是该帧的数据部分，长度len为总长度减去8，总长度的最大值为2048
    //  数据帧的最长长度
    private final byte[] frameBuffer = new byte[2048];

    public UHFProtocolParser() {
        new ArrayList<>();
    }

    /**
     * 蜂鸣器提示协议
     *
     * @return
     */
    @Override
    public byte[] getBeepSendData(boolean isError) {
        // The request is a fixed hex literal, not a buildFrame call, so changing its content means
        // working out every frame byte, the checksum included, by hand.
        if (isError) {
            String data = "A55A000AE40301EC0D0A"; // 1:异常
            return StringUtility.hexString2Bytes(data);
        } else {
            String data = "A55A000AE40300ED0D0A"; // 0：正常
            return StringUtility.hexString2Bytes(data);
        }
    }

    /**
     * 设置蜂鸣器时长
     *
     * @return
     */
    @Override
    public byte[] setBeepTimeOfDurationSendData(int time) {
        // Payload 03 01 time under command 0xE4; only the low 8 bits of time are sent, so 300 goes
        // out as 0x2C (300 - 256 = 44).
        byte[] data = new byte[3];
        data[0] = 0x03;
        data[1] = 1;
        data[2] = (byte) time;
        return buildFrame(0xE4, data);
    }

    /**
     * 解析蜂鸣器状态
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseBeepData(byte[] src) {
        // Several requests (beep, LED, sleep time, battery, barcode) are answered with 0xE5
        // frames, and this test only needs a first payload byte of 0x01. The caller must therefore
        // pass the reply to the request it actually sent, because findFrame returns the first 0xE5
        // frame found in src.
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }
    
    /**
     * 解析设置蜂鸣器时长
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetBeepTimeOfDuration(byte[] src) {
        // Uses the same test as parseBeepData: the first 0xE5 frame must carry a status byte of
        // 0x01.
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取扫描条码协议
     *
     * @return
     */
    @Override
    public byte[] getScanBarcodeSendData() {
        // Fixed hex literal sent as is; like the beep request it does not pass through buildFrame.
        String data = "A55A0009E402EF0D0A"; //获取条码
        return StringUtility.hexString2Bytes(data);
    }

    /**
     * 解析条码
     *
     * @param src
     * @return
     */
    @Override
    public byte[] parseBarcodeData(byte[] src) {
        // A barcode reply is an 0xE5 frame whose first byte is 0x02 and that has at least one more
        // byte. Only the bytes after that marker are returned, so the payload 02 31 32 yields the
        // two bytes 31 32.
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 1 && data[0] == 0x02) {
            byte[] buf = Arrays.copyOfRange(data, 1, data.length);
            return buf;
        }
        return null;
    }

    /**
     * 获取电池协议
     *
     * @return
     */
    @Override
    public byte[] getBatterySendData() {
        // Fixed hex literal; the reply arrives as an 0xE5 frame read by parseBatteryData.
        String data = "A55A0009E401EC0D0A"; //获取电池电量
        return StringUtility.hexString2Bytes(data);
    }

    /**
     * 解析电池数据
     *
     * @param src
     * @return
     */
    @Override
    public int parseBatteryData(byte[] src) {
        // Needs status 0x01 and a second byte, which is returned unsigned in the range 0-255; for
        // example 0x64 gives 100. -1 means no fitting frame was found.
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 1 && data[0] == 0x01) {
            int buf = data[1] & 0xff;
            return buf;
        }
        return -1;
    }

    /**
     * 写标签数据协议
     *
     * @param accessPassword      访问密码
     * @param filterBank          过滤数据区
     * @param filterStartAddr     过滤开始地址
     * @param filterDataBitLength 过滤数据长度(位)
     * @param filterData          过滤数据
     * @param bank                要写的数据区
     * @param writeAddress        写数据开始地址
     * @param writeWordCount      要写的数据个数(字)
     * @param data                要写的数据
     * @return
     */
    @Override
    public byte[] getWriteSendData(String accessPassword, int filterBank, int filterStartAddr,
                                   int filterDataBitLength, String filterData, int bank, int writeAddress, int writeWordCount, String data) {
        // The password must decode to exactly 4 bytes, which means 8 hex characters. The checks
        // run in order, so the first bad argument found decides which IllegalArgumentException is
        // thrown.
        byte[] b_accessPassword = StringUtility.hexString2Bytes(accessPassword);
        if (b_accessPassword == null || b_accessPassword.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (bank < 0 || writeAddress < 0 || writeWordCount < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        if (data == null || data.length() == 0) {
            throw new IllegalArgumentException("writeData is Empty!");
        }
        // A multiple of 4 hex characters means whole 16-bit words: "1234ABCD" is two words, while
        // "123456" is rejected.
        if (data.length() % 4 != 0) {
            throw new IllegalArgumentException("writeData length err!");
        }
        byte[] b_writeData = StringUtility.hexString2Bytes(data);
        // There must be at least writeWordCount * 2 bytes of data. Any extra bytes are ignored,
        // because the loop further down copies exactly that many.
        if (b_writeData.length < (writeWordCount << 1)) {
            throw new IllegalArgumentException("writeData cnt error!");
        }
        byte[] b_filterData = null;
        // A bit length of 0 forces bank 1 and address 0, and because the copy loops run zero times
        // no filter bytes are emitted.
        if (filterDataBitLength == 0) {
            //过滤区长度传零默认为EPC区全匹配
            filterBank = 1;
            filterStartAddr = 0;
            b_filterData = new byte[1];
        } else {
            if ((filterBank < 0 || filterStartAddr < 0 || filterDataBitLength < 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            //有过滤数据
            b_filterData = StringUtility.hexString2Bytes(filterData);
            if (b_filterData == null || b_filterData.length == 0)
                throw new IllegalArgumentException("filterCnt error !");
            // Needs ceil(bits / 8) filter bytes: 12 bits gives a = 1 and b = 1, so at least 2
            // bytes are required, and 96 bits needs 12.
            int a = filterDataBitLength / 8;
            int b = filterDataBitLength % 8 == 0 ? 0 : 1;
            if (b_filterData.length < a + b) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }
        // 过获取过滤数据
        byte[] tmp = new byte[1024];
        int idx = 0;
        //0-3访问密码
        tmp[idx++] = b_accessPassword[0];
        tmp[idx++] = b_accessPassword[1];
        tmp[idx++] = b_accessPassword[2];
        tmp[idx++] = b_accessPassword[3];
        //4 过滤数据区
        tmp[idx++] = (byte) filterBank;
        //5-6 过滤开始地址
        tmp[idx++] = (byte) (filterStartAddr / 0x100);
        tmp[idx++] = (byte) (filterStartAddr % 0x100);
        //7-8 过滤长度
        tmp[idx++] = (byte) (filterDataBitLength / 0x100);
        tmp[idx++] = (byte) (filterDataBitLength % 0x100);
        //9 过滤数据
        int j;
        // Copies the whole filter bytes first, then one more byte if bits remain, so 12 bits sends
        // b_filterData[0] and b_filterData[1]. The unused low bits of that last byte go out
        // exactly as the caller supplied them.
        for (j = 0; j < filterDataBitLength / 8; j++) {
            tmp[idx++] = b_filterData[j];
        }
        if (filterDataBitLength % 8 > 0) {
            j = (filterDataBitLength / 8);
            tmp[idx++] = b_filterData[j];
        }
        // 开始写数据的相关数据
        //n 被写入数据的所在Bank中的起始地址,以字(WORD)为单位
        tmp[idx++] = (byte) bank;
        tmp[idx++] = (byte) (writeAddress / 0x100);
        tmp[idx++] = (byte) (writeAddress % 0x100);
        //n 写数据区长度，以字(WORD)为单位
        tmp[idx++] = (byte) (writeWordCount / 0x100);
        tmp[idx++] = (byte) (writeWordCount % 0x100);
        //n 写数据区数据
        for (int i = 0; i < (writeWordCount << 1); i++) {
            tmp[idx++] = b_writeData[i];
        }
        // Worked size: a 96-bit filter and 2 words gives 4+1+2+2+12+1+2+2+4 = 30 payload bytes, so
        // buildFrame emits a 38-byte frame under command 0x86.
        byte[] temp = Arrays.copyOf(tmp, idx);
        return buildFrame(0x86, temp);
    }

    /**
     * 解析写标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseWriteData(byte[] src) {
        // A write counts as successful only when the 0x87 reply payload starts with 01 00.
        byte[] data = findFrame(0x87, src);
        if (data != null && data.length > 1 && data[0] == 0x01 && data[1] == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * 读标签数据协议
     *
     * @param accessPassword      访问密码
     * @param filterBank          过滤数据区
     * @param filterStartAddr     过滤开始地址
     * @param filterDataBitLength 过滤数据长度(位)
     * @param filterData          过滤数据
     * @param bank                要读的数据区
     * @param readAddress         读数据开始地址
     * @param readWordCount       要读的数据个数(字)
     * @return
     */
    @Override
    public byte[] getReadSendData(String accessPassword, int filterBank, int filterStartAddr, int filterDataBitLength,
                                  String filterData, int bank, int readAddress, int readWordCount) {
        // Validates the password and the filter exactly as getWriteSendData does, but there is no
        // data to check because only a word count is requested.
        byte[] b_accessPassword = StringUtility.hexString2Bytes(accessPassword);
        if (b_accessPassword == null || b_accessPassword.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (bank < 0 || readAddress < 0 || readWordCount < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        byte[] b = null;
        if (filterDataBitLength == 0) {
            //过滤区长度传零默认为EPC区全匹配
            filterBank = 1;
            filterStartAddr = 0;
            b = new byte[1];
        } else {
            if ((filterBank < 0 || filterStartAddr < 0 || filterDataBitLength < 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            //有过滤数据
            b = StringUtility.hexString2Bytes(filterData);
            if (b == null || b.length == 0) {
                throw new IllegalArgumentException("filterData cannot be empty!");
            }
            int a = filterDataBitLength / 8;
            int c = filterDataBitLength % 8 == 0 ? 0 : 1;
            if (b.length < a + c) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }
        // 开始读数据
        // 过获取过滤数据
        byte[] tmp = new byte[1024];
        int idx = 0;
        //0-3访问密码
        tmp[idx++] = b_accessPassword[0];
        tmp[idx++] = b_accessPassword[1];
        tmp[idx++] = b_accessPassword[2];
        tmp[idx++] = b_accessPassword[3];
        //4 过滤数据区
        tmp[idx++] = (byte) filterBank;
        //5-6 过滤开始地址
        tmp[idx++] = (byte) (filterStartAddr / 0x100);
        tmp[idx++] = (byte) (filterStartAddr % 0x100);
        //7-8 过滤长度
        tmp[idx++] = (byte) (filterDataBitLength / 0x100);
        tmp[idx++] = (byte) (filterDataBitLength % 0x100);
        //9 过滤数据
        int j;
        for (j = 0; j < filterDataBitLength / 8; j++) {
            tmp[idx++] = b[j];
        }
        if (filterDataBitLength % 8 > 0) {
            j = (filterDataBitLength / 8);
            tmp[idx++] = b[j];
        }
        // 开始读数据的相关数据
        //n 需要读取的数据所在内存区
        tmp[idx++] = (byte) bank;
        //n 被读取数据存放的起始地址,以字为单位
        tmp[idx++] = (byte) (readAddress / 0x100);
        tmp[idx++] = (byte) (readAddress % 0x100);
        //n 读数据区长度，以字为单位
        tmp[idx++] = (byte) (readWordCount / 0x100);
        tmp[idx++] = (byte) (readWordCount % 0x100);

        // Worked size: no filter, with bank 3, address 0 and 4 words, gives 4+1+2+2+1+2+2 = 14
        // payload bytes and a 22-byte 0x84 frame.
        byte[] temp = Arrays.copyOf(tmp, idx);
        return buildFrame(0x84, temp);
    }

    /**
     * 解析读标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public String parseReadData(byte[] src) {
        // The reply must start with status 01 00, followed by a big-endian word count and then the
        // words themselves.
        byte[] data = findFrame(0x85, src);
        if (data != null && data.length >= 4 && data[0] == 0x01 && data[1] == 0x00) {
            // The word count is doubled to get bytes: 00 06 means 6 words, so 12 bytes become a
            // 24-character hex string.
            int len = (((data[2] & 0xff) << 8) + (data[3] & 0xff)) << 1;
            // If the declared count is larger than the bytes actually present, null is returned
            // and nothing is read past the payload.
            if (len > data.length - 4) {
                return null;
            }
            new StringBuilder("parseReadData! len=").append(len);
            byte[] pData = new byte[len];
            for (int i = 0; i < len; i++) {
                pData[i] = data[i + 4];
            }
            return StringUtility.bytes2HexString(pData, len);
        }
        return null;
    }

    /**
     * 锁标签协议
     *
     * @param accessPassword      访问密码
     * @param filterBank          过滤数据区
     * @param filterStartAddr     过滤开始地址
     * @param filterDataBitLength 过滤数据长度(位)
     * @param filterData          过滤数据
     * @param lockData            锁定指令
     * @return
     */
    @Override
    public byte[] getLockSendData(String accessPassword, int filterBank, int filterStartAddr, int filterDataBitLength,
                                  String filterData, String lockData) {
        // Both hex strings are decoded before any check runs; the lock code must come to exactly 3
        // bytes, which is 6 hex characters.
        byte[] b_accessPassword = StringUtility.hexString2Bytes(accessPassword);
        byte[] b_lockData = StringUtility.hexString2Bytes(lockData);
        if (b_accessPassword == null || b_accessPassword.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (b_lockData == null || b_lockData.length != 3) {
            throw new IllegalArgumentException("lockCode error !");
        }
        byte[] b = null;
        if (filterDataBitLength == 0) {
            //过滤区长度传零默认为EPC区全匹配
            filterBank = 1;
            filterStartAddr = 0;
            b = new byte[1];
        } else {
            if ((filterBank < 0 || filterStartAddr < 0 || filterDataBitLength < 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            //有过滤数据
            b = StringUtility.hexString2Bytes(filterData);
            if (b == null || b.length == 0) {
                throw new IllegalArgumentException("ufilterData cannot be empty!");
            }
            int a = filterDataBitLength / 8;
            int c = filterDataBitLength % 8 == 0 ? 0 : 1;
            if (b.length < a + c) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }
        // 过获取过滤数据
        byte[] tmp = new byte[1024];
        int idx = 0;
        //0-3访问密码
        tmp[idx++] = b_accessPassword[0];
        tmp[idx++] = b_accessPassword[1];
        tmp[idx++] = b_accessPassword[2];
        tmp[idx++] = b_accessPassword[3];
        //4 过滤数据区
        tmp[idx++] = (byte) filterBank;
        //5-6 过滤开始地址
        tmp[idx++] = (byte) (filterStartAddr / 0x100);
        tmp[idx++] = (byte) (filterStartAddr % 0x100);
        //7-8 过滤长度
        tmp[idx++] = (byte) (filterDataBitLength / 0x100);
        tmp[idx++] = (byte) (filterDataBitLength % 0x100);
        //9 过滤数据
        int j;
        for (j = 0; j < filterDataBitLength / 8; j++) {
            tmp[idx++] = b[j];
        }
        if (filterDataBitLength % 8 > 0) {
            j = (filterDataBitLength / 8);
            tmp[idx++] = b[j];
        }
        // 锁定指令（3字节）
        tmp[idx++] = b_lockData[0];
        tmp[idx++] = b_lockData[1];
        tmp[idx++] = b_lockData[2];
        byte[] temp = Arrays.copyOf(tmp, idx);
        return buildFrame(0x88, temp);
    }

    /**
     * 解析锁标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseLockData(byte[] src) {

        // A lock succeeds only when the 0x89 reply payload starts with 01 00.
        byte[] data = findFrame(0x89, src);
        if (data != null && data.length > 1 && data[0] == 0x01 && data[1] == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * kill标签数据协议
     *
     * @param accessPassword      访问密码
     * @param filterBank          过滤数据区
     * @param filterStartAddr     过滤开始地址
     * @param filterDataBitLength 过滤数据长度(位)
     * @param filterData          过滤数据
     * @return
     */
    @Override
    public byte[] getKillSendData(String accessPassword, int filterBank, int filterStartAddr,
                                  int filterDataBitLength, String filterData) {

        // The payload is just the shared header: password, filter bank, address, bit length and
        // filter bytes, with nothing after it.
        byte[] b_accessPassword = StringUtility.hexString2Bytes(accessPassword);
        if (b_accessPassword == null || b_accessPassword.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        byte[] b = null;
        if (filterDataBitLength == 0) {
            //过滤区长度传零默认为EPC区全匹配
            filterBank = 1;
            filterStartAddr = 0;
            b = new byte[1];
        } else {
            if ((filterBank < 0 || filterStartAddr < 0 || filterDataBitLength < 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            //有过滤数据
            b = StringUtility.hexString2Bytes(filterData);
            if (b == null || b.length == 0) {
                throw new IllegalArgumentException("filterData cannot be empty!");
            }
            int a = filterDataBitLength / 8;
            int c = filterDataBitLength % 8 == 0 ? 0 : 1;
            if (b.length < a + c) {
                throw new IllegalArgumentException("filterCnt error !");
            }
        }
        // 过获取过滤数据
        byte[] tmp = new byte[1024];
        int idx = 0;
        //0-3访问密码
        tmp[idx++] = b_accessPassword[0];
        tmp[idx++] = b_accessPassword[1];
        tmp[idx++] = b_accessPassword[2];
        tmp[idx++] = b_accessPassword[3];
        //4 过滤数据区
        tmp[idx++] = (byte) filterBank;
        //5-6 过滤开始地址
        tmp[idx++] = (byte) (filterStartAddr / 0x100);
        tmp[idx++] = (byte) (filterStartAddr % 0x100);
        //7-8 过滤长度
        tmp[idx++] = (byte) (filterDataBitLength / 0x100);
        tmp[idx++] = (byte) (filterDataBitLength % 0x100);
        //9 过滤数据
        int j;
        for (j = 0; j < filterDataBitLength / 8; j++) {
            tmp[idx++] = b[j];
        }
        if (filterDataBitLength % 8 > 0) {
            j = (filterDataBitLength / 8);
            tmp[idx++] = b[j];
        }
        byte[] temp = Arrays.copyOf(tmp, idx);
        // Sent under command 0x8A; the reply, 0x8B, is checked by parseKillData.
        return buildFrame(0x8a, temp);
    }

    /**
     * 解析kill标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseKillData(byte[] src) {
        // Success needs the 0x8B payload to start with 01 00.
        byte[] data = findFrame(0x8b, src);
        if (data != null && data.length > 1 && data[0] == 0x01 && data[1] == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * 单步识别标签数据协议
     *
     * @return
     */
    @Override
    public byte[] getInventorySingleTagSendData() {
        // Single-step inventory payload 00 64 sent under command 0x80.
        byte[] data = new byte[2];
        data[0] = 0x00;
        data[1] = 0x64;
        return buildFrame(0x80, data);
    }

    @Override
    public UHFTAGInfo parseInventorySingleTagData(byte[] src) {
        // Takes the first 0x81 frame and hands its payload to the inherited parseTagInfo; null
        // when no such frame exists or its payload is empty.
        byte[] data = findFrame(0x81, src);
        if (data != null && data.length > 0) {
            UHFTAGInfo tag = parseTagInfo(data, true);
            return tag;
        }
        return null;
    }

    @Override
    public UHFTAGInfo parseContinuousInventoryTagData(byte[] src) {
        // Continuous-inventory tags arrive as 0x83 frames; only the first one in src is decoded,
        // and any later frames in the same buffer are ignored.
        byte[] data = findFrame(0x83, src);
        if (data != null && data.length > 0) {
            UHFTAGInfo tag = parseTagInfo(data, true);
            return tag;
        }
        return null;
    }

    /**
     * 解析数据帧中的单个标签信息
     *
     * @param data 数据帧的数据部分
     * @return 标签信息，数据为空时返回null
     */
    public final UHFTAGInfo parseTagInfo(byte[] data) {
        // Returns null for an empty payload itself; otherwise it defers to the base class with the
        // same true flag that the inventory parsers pass.
        if (data == null || data.length <= 0) {
            return null;
        }
        return super.parseTagInfo(data, true);
    }

    /***
     * 解析数据帧中的多个标签信息
     *
     * @param data
     *            第一个字节为标签个数，之后每个标签以长度字节开头
     * @return 解析到的标签列表，没有标签时返回null
     */
    public final List<UHFTAGInfo> parseTagInfoList(byte[] data) {
        // Layout: byte 0 is the tag count, then each tag is one length byte followed by that many
        // bytes. For example, 02 03 a b c 02 d e yields one record from a b c and one from d e.
        if (data != null && data.length > 2) {
            int tag_cnt = 0xff & data[0];
            int idx = 1;
            int len_tmp;
            byte[] btemp;
            UHFTAGInfo info;
            List<UHFTAGInfo> list = null;
            for (int j = 0; j < tag_cnt; j++) {
                // The loop ends early, without an error, when the count claims more tags than the
                // buffer holds; any records already parsed are kept.
                if (idx >= data.length) {
                    break;
                }
                len_tmp = 0xff & data[idx];
                // A record whose declared length runs past the end also ends the loop, so a
                // cut-off record is never passed to the base parser.
                if (1 + idx + len_tmp > data.length) {
                    break;
                }
                btemp = Arrays.copyOfRange(data, 1 + idx, 1 + idx + len_tmp);
                info = super.parseTagInfo(btemp, false);
                if (info != null) {
                    // The list is created only once the first record parses, so null means that no
                    // tag was decoded at all, not that the input was invalid.
                    if (list == null) {
                        list = new ArrayList<UHFTAGInfo>();
                    }
                    list.add(info);
                }
                // The next length byte sits just past this record: idx + 1 + len_tmp.
                idx = 1 + idx + len_tmp;
            }
            return list;
        }
        return null;
    }

    /**
     * 连续识别标签数据协议
     *
     * @return
     */
    @Override
    public byte[] getStartInventoryTagSendData() {
        // Payload 00 00 under command 0x82 starts continuous inventory; its tag frames come back
        // as 0x83 and are read by parseContinuousInventoryTagData or parseTagBuff.
        byte[] data = new byte[2];
        data[0] = 0x00;
        data[1] = 0x00;
        return buildFrame(0x82, data);
    }

    @Override
    public boolean parseStartInventoryTagData(byte[] data) {
        // 不解析返回数据，等待500毫秒后视为成功
        try {
            // The reply bytes are never examined; success is just a 500 ms wait. Interruption
            // restores the thread's interrupt flag and reports false.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }


    /**
     * 停止识别标签数据协议
     *
     * @return
     */
    @Override
    public byte[] getStopInventorySendData() {
        // Fixed hex literal; the parser below looks for the 0x8D reply.
        String data = "A55A00088C840D0A"; //停止指令
        return StringUtility.hexString2Bytes(data);
    }

    /**
     * 解析停止识别数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseStopInventoryData(byte[] src) {
        // A stop counts as successful when the first 0x8D payload byte is 0x01.
        byte[] data = findFrame(0x8d, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 读取标签数据协议
     *
     * @return
     */
    @Override
    public byte[] getReadTagSendData() {
        // Empty payload, so buildFrame returns the bare 8-byte frame for command 0xE0.
        byte[] data = buildFrame(0xe0, new byte[0]);
        return data;
    }

    @Override
    public List<UHFTAGInfo> parseReadTagData_EPC(byte[] src) {
        // Null or empty input throws. The bytes are handed to the base tag-list parser as they
        // are, with no findFrame step, so src must already be in the form that parser expects.
        if (src == null || src.length == 0) {
            throw new IllegalArgumentException();
        }
        List<UHFTAGInfo> invenTaglist = null;
        byte[] data = src;
        if (data != null && data.length > 0) {
            invenTaglist = super.parseEpcTagList(data);
        }
        return invenTaglist;
    }

    @Override
    public List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] src) {
        // Same contract as parseReadTagData_EPC, but the bytes go to the EPC+TID+USER list parser
        // instead.
        if (src == null || src.length == 0) {
            throw new IllegalArgumentException();
        }
        List<UHFTAGInfo> invenTaglist = null;
        byte[] data = src;
        if (data != null && data.length > 0) {
            if(data.length == 1){
                LogUtility.isDebug();
            }
            invenTaglist = super.parseEpcTidUserTagList(data);
        }
        return invenTaglist;
    }

    /**
     * 设置读写器功率
     *
     * @param antenna 要设置的天线号
     * @param pwron   功率
     * @return
     */
    @Override
    public byte[] setPowerSendData(int antenna, int pwron) {
        // Power is sent in hundredths, written twice: 30 becomes 3000 = 0x0BB8, giving the payload
        // 02 antenna 0B B8 0B B8 under command 0x10.
        int p = pwron * 100;
        byte[] data = new byte[6];
        data[0] = 0x02;     // 功率设置
        data[1] = (byte) antenna;
        data[2] = (byte) (p >> 8);
        data[3] = (byte) (p);
        data[4] = (byte) (p >> 8);
        data[5] = (byte) (p);
        return buildFrame(0x10, data);
    }

    @Override
    public byte[] setPowerSendData(int pwron) {
        // Same payload as the antenna overload, with the antenna byte fixed to 1.
        int p = pwron * 100;
        byte[] data = new byte[6];
        data[0] = 0x02;     // 功率设置
        data[1] = 1;
        data[2] = (byte) (p >> 8);
        data[3] = (byte) (p);
        data[4] = (byte) (p >> 8);
        data[5] = (byte) (p);
        return buildFrame(0x10, data);
    }

    /**
     * 解析设置功率协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetPowerData(byte[] src) {
        // Success needs an 0x11 reply whose first byte is 0x01.
        byte[] data = findFrame(0x11, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取读写器功率协议
     *
     * @return
     */
    @Override
    public byte[] getPowerSendData() {

        // Empty payload under command 0x12; the 0x13 reply is read by parseGetPowerData or
        // parseGetPowerAllData.
        byte[] data = buildFrame(0x12, new byte[0]);
        return data;
    }

    /**
     * 解析获取功率数据协议
     *
     * @param src
     * @return 功率，失败返回-1
     */
    @Override
    public int parseGetPowerData(byte[] src) {
        // Null or empty input throws, whereas a missing or failed reply returns -1. Only the first
        // entry is read: data[1] is skipped and data[2..3] is taken as hundredths, so 0B B8 gives
        // 3000 / 100 = 30.
        if (src == null || src.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = findFrame(0x13, src);
        if (data != null && data.length >= 4 && data[0] == 0x00) {
            int power = (data[2] &0xFF) << 8;
            power = power + (data[3] &0xFF);
            power = power / 100;
            return power;
        }
        return -1;
    }


    /**
     * 解析获取所有天线功率数据协议
     *
     * @param src
     * @return 各天线的功率，失败返回null
     */
    @Override
    public List<AntennaPowerEntity> parseGetPowerAllData(byte[] src) {
        if (src == null || src.length == 0) {
            throw new IllegalArgumentException();
        }

        byte[] data = findFrame(0x13, src);

        if (data != null && data.length >= 4 && data[0] == 0x00) {

            // After the status byte, each antenna takes 5 bytes (number, power high, power low,
            // two more bytes that are not read), so an 11-byte payload holds 2 entries at offsets
            // 1 and 6.
            int antennaCount = (data.length - 1)/ 5;

            List<AntennaPowerEntity> list = new ArrayList<AntennaPowerEntity>();
            AntennaPowerEntity antennaPowerEntity;
            int i = 0;
            int temp = 0;
            int power = 0;
            int antennaNo = 0;
            for (int j = 0; j < antennaCount; j++) {
                i = j * 5;
                i = i + 1;
                if(data.length < i + 1) continue;
                antennaNo = data[i];
                // Antenna number 0 is reported as antenna 1.
                if(antennaNo == 0){
                    antennaNo = 1;
                }
                power = (data[i+1] &0xFF) << 8;
                power = power + (data[i+2] &0xFF);
                power = power / 100;

                // temp keeps the most recent antenna-1 power. Numbers above 8 are skipped, except
                // that 0 has already been turned into 1.
                if(antennaNo == 1){
                    temp = power;
                }else{
                    if(antennaNo > 8) continue;
                }
                // A reported power of 0 is replaced by the antenna-1 power seen so far, which is
                // still 0 if antenna 1 has not appeared yet.
                if(power == 0){
                    power = temp;
                }

                antennaPowerEntity = new AntennaPowerEntity();
                antennaPowerEntity.setAntennaNameEnum(AntennaNameEnum.getValue(antennaNo));
                antennaPowerEntity.setPower(power);
                list.add(antennaPowerEntity);


            }
            // When no entry was added, an empty list is returned, not null, and no padding
            // happens.
            if(list.size()<=0) return list;
            // 补齐1-8号天线，缺少的天线使用天线1的功率
            boolean isExstidAntennaNo = false;
            // Every antenna from 1 to 8 that is missing from the list is added with the last
            // antenna-1 power, so a reply that names only antenna 1 at 30 ends up as eight entries
            // of 30.
            for(int j=1;j<=8;j++){
                isExstidAntennaNo = false;
                for (int a = 0; a < list.size(); a++) {
                    if(j == list.get(a).getAntennaNameEnum().getValue()){
                        isExstidAntennaNo = true;
                        break;
                    }
                }
                if(!isExstidAntennaNo){
                    antennaPowerEntity = new AntennaPowerEntity();
                    antennaPowerEntity.setAntennaNameEnum(AntennaNameEnum.getValue(j));
                    antennaPowerEntity.setPower(temp);
                    list.add(antennaPowerEntity);
                }
            }
            return list;
        }
        return null;
    }


    /**
     * 获取硬件版本协议
     *
     * @return
     */
    @Override
    public byte[] getVersionSendData() {
        // Empty payload under command 0x02; parseVersionData reads the 0x03 reply.
        byte[] data = buildFrame(0x02, new byte[0]);
        return data;
    }

    /**
     * 解析硬件版本数据协议
     *
     * @param src
     * @return
     */
    @Override
    public String parseVersionData(byte[] src) {
        if (src == null || src.length == 0) {
            throw new IllegalArgumentException();
        }
        // Reply bytes 0 to 2 are read from data. They are printed
        // in decimal without padding, so 1, 2, 15 gives "V1.2.15". Values above 99 or below 0 do
        // not produce digit characters.
        char[] buf = new char[100];
        int idx = 0;
        byte[] data = findFrame(0x03, src);
        if (data != null && data.length >= 3) {
            buf[idx++] = 'V';
            if (data[0] > 9) {
                buf[idx++] = (char) (data[0] / 10 + '0');
                buf[idx++] = (char) (data[0] % 10 + '0');
            } else {
                buf[idx++] = (char) (data[0] % 10 + '0');
            }
            buf[idx++] = '.';
            if (data[1] > 9) {
                buf[idx++] = (char) (data[1] / 10 + '0');
            }
            buf[idx++] = (char) (data[1] % 10 + '0');
            buf[idx++] = '.';
            if (data[2] > 9) {
                buf[idx++] = (char) (data[2] / 10 + '0');
            }
            buf[idx++] = (char) (data[2] % 10 + '0');

            char[] temp = Arrays.copyOf(buf, idx);
            return new String(temp);
        }
        return null;
    }

    /**
     * 获取读写器温度协议
     *
     * @return
     */
    @Override
    public byte[] getTemperatureSendData() {

        // Empty payload under command 0x34; the 0x35 reply is read by parseTemperatureData.
        byte[] data = buildFrame(0x34, new byte[0]);
        return data;
    }

    /**
     * 解析获取读写器温度数据协议
     *
     * @param src
     * @return 温度，失败返回-1
     */
    @Override
    public int parseTemperatureData(byte[] src) {
        if (src == null || src.length == 0) {
            throw new IllegalArgumentException();
        }
        byte[] data = findFrame(0x35, src);
        // The status and value are read from data. The status is 01, followed by a 16-bit value
        // in hundredths. Since data.length > 0 only guarantees one byte, missing bytes read as 0.
        if (data != null && data.length > 0 && data[0] == 0x01) {
            byte[] temp = new byte[2];
            temp[0] = data.length > 1 ? data[1] : 0;
            temp[1] = data.length > 2 ? data[2] : 0;
            String empString = StringUtility.bytes2HexString(temp, temp.length) ;
            // A high byte of 0xF0 or more takes the negative branch: FC 18 is 64536, 65535 - 64536
            // = 999, and 999 / 100 = 9 returns -9. Otherwise 0B B8 gives 3000 / 100 = 30. Integer
            // division truncates in both cases.
            if((temp[0]&0xFF) >= 0xF0){
                return -((65535 - Integer.valueOf(empString,16)) / 100);
            }else{
                return Integer.valueOf(empString,16) / 100;
            }
        }

        return -1;
    }

    /**
     * 设置EPC识别协议
     *
     * @return
     */
    @Override
    public byte[] setEPCModeSendData() {

        // Command 0x70 payload: 01, then a mode byte (00 here, 01 for EPC+TID, 02 for
        // EPC+TID+USER), then two user-area bytes that are zero outside USER mode.
        byte[] data = new byte[4];
        data[0] = 0x01;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        return buildFrame(0x70, data);
    }

    /**
     * 解析设置EPC识别协议
     *
     * @param src
     */
    @Override
    public boolean parseSetEPCModeData(byte[] src) {
        // All three mode setters are answered by the same 0x71 reply, so they share one status
        // check.
        return parseSetEPCAndTIDUserModeData(src);
    }

    /**
     * 设置EPC+TID识别
     *
     * @return
     */
    @Override
    public byte[] setEPCAndTIDModeSendData() {

        byte[] data = new byte[4];
        data[0] = 0x01;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x00;
        return buildFrame(0x70, data);
    }

    /**
     * 解析设置EPC+TID识别
     *
     * @param src
     */
    @Override
    public boolean parseSetEPCAndTIDModeData(byte[] src) {
        return parseSetEPCAndTIDUserModeData(src);
    }

    /**
     * 设置EPC+TID+USER识别
     *
     * @param userStartAddr 用户数据区的截取起始地址
     * @param userLen       用户数据长度
     * @return
     */
    @Override
    public byte[] setEPCAndTIDUserModeSendData(int userStartAddr, int userLen) {

        byte[] data = new byte[4];
        data[0] = 0x01;
        data[1] = 0x02;
        // Start address and length are each cut to a single byte, so only values from 0 to 255
        // survive unchanged.
        data[2] = (byte) userStartAddr;
        data[3] = (byte) userLen;
        return buildFrame(0x70, data);
    }

    /**
     * 解析EPC+TID+USER识别
     *
     * @param src
     */
    @Override
    public boolean parseSetEPCAndTIDUserModeData(byte[] src) {

        // Success means the first 0x71 payload byte is 0x01.
        byte[] data = findFrame(0x71, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取EPC/TID识别模式
     *
     * @param EPC_TID_mode
     * @param userMode
     */
    @Override
    public byte[] getEPCTIDModeSendData(char EPC_TID_mode, char userMode) {

        byte[] data = new byte[2];
        // Each char is cast to a byte, keeping only its low 8 bits.
        data[0] = (byte) EPC_TID_mode;
        data[1] = (byte) userMode;

        return buildFrame(0x72, data);
    }

    /**
     * 解析EPC/TID识别模式
     *
     * @param src
     * @return 返回数据的第2-4个字节
     */
    @Override
    public byte[] parseGetEPCTIDModeData(byte[] src) {

        byte[] data = findFrame(0x73, src);
        // After status 0x01, payload bytes 1 to 3 are copied out unchanged; fewer than 4 payload
        // bytes gives null.
        if (data != null && data.length >= 4 && data[0] == 0x01) {
            byte[] buf = new byte[3];

            buf[0] = data[1];
            buf[1] = data[2];
            buf[2] = data[3];
            return buf;
        }
        return null;
    }

    /**
     * 设置识别时的过滤区
     *
     * @param ufBank   过滤数据区
     * @param ufPtr    过滤开始地址
     * @param datalen  过滤数据长度(位)
     * @param databuf  过滤数据
     * @return
     */
    @Override
    public byte[] setFilterSendData(char ufBank, int ufPtr, int datalen,
                                    String databuf) {
        new StringBuilder("setFilterSendData ufBank:").append((int)ufBank);
        new StringBuilder("setFilterSendData ufPtr:").append(ufPtr);
        new StringBuilder("setFilterSendData datalen:").append(datalen);
        new StringBuilder("setFilterSendData databuf:").append(databuf);
        // Unlike the tag-operation builders, a negative length returns null instead of throwing.
        if (datalen < 0 || datalen < 0) {
            return null;
        }

        if (datalen > 0) {
            if (StringUtility.isEmpty(databuf)) {
                return null;
            }

            // datalen counts bits and each hex character holds 4, so "ABC" allows up to 12 bits; a
            // longer claim returns null.
            if (datalen > (databuf.length() << 2)) {
                return null;
            }
            // An odd number of hex digits is padded with a trailing 0 so it decodes to whole
            // bytes: "ABC" becomes "ABC0", which is AB C0.
            if (databuf.length() % 2 != 0) {
                databuf += "0";
            }

        } else {
            // With no filter, a single 00 is decoded, but no filter byte is emitted, because both
            // copy conditions below are false when datalen is 0.
            databuf = "00";
        }
        byte[] HexFilter = StringUtility.hexString2Bytes(databuf);
        byte[] buf = new byte[1024];
        int index = 0;
        // Payload: 00, bank, 16-bit pointer, 16-bit bit length, then ceil(datalen / 8) filter
        // bytes, all sent under command 0x6E.
        buf[index++] = 0x00;
        buf[index++] = (byte) ufBank;
        buf[index++] = (byte) (ufPtr / 256);
        buf[index++] = (byte) (ufPtr % 256);
        buf[index++] = (byte) (datalen / 256);
        buf[index++] = (byte) (datalen % 256);
        // With datalen 12 the loop copies AB and the remainder step adds C0, giving 2 filter
        // bytes.
        for (int i = 0; i < datalen / 8; i++) {
            buf[index++] = HexFilter[i];
        }
        if (datalen % 8 > 0) {
            buf[index++] = HexFilter[datalen / 8];
        }
        byte[] temp = Arrays.copyOf(buf, index);
        return buildFrame(0x6E, temp);
    }

    /**
     * 状态：解析设置识别时的过滤区
     *
     * @param src
     */
    @Override
    public boolean parseSetFilterData(byte[] src) {

        // Success means the first 0x6F payload byte is 0x01.
        byte[] data = findFrame(0x6F, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取STM32固件版本
     *
     * @return
     */
    @Override
    public byte[] getSTM32VersionSendData() {
        // Empty payload under command 0xC8; the reply is 0xC9.
        byte[] data = buildFrame(0xc8, new byte[0]);
        return data;
    }

    /**
     * 解析STM32固件版本
     *
     * @param src
     */
    @Override
    public String parseSTM32VersionData(byte[] src) {
        byte[] data = findFrame(0xc9, src);
        char[] buf = new char[5];
        if (data != null && data.length >= 3) {
            buf[0] = 'V';
            // Each byte is turned into a single digit by adding '0', so 1, 0, 5 gives "V1.05";
            // only values from 0 to 9 produce digit characters.
            buf[1] = (char) (data[0] + '0');
            buf[2] = '.';
            buf[3] = (char) (data[1] + '0');
            buf[4] = (char) (data[2] + '0');
            return new String(buf);
        }
        return null;
    }


    /**
     * 设置识别RFID协议
     *
     * @param Indentification
     */
    @Override
    public byte[] setProtocolSendData(int Indentification) {

        // Set uses subcommand 00 followed by the protocol byte, both under command 0x06.
        byte[] data = new byte[2];
        data[0] = 0x00;
        data[1] = (byte) (Indentification);
        return buildFrame(0x06, data);
    }

    /**
     * 解析设置识别协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetProtocolData(byte[] src) {

        byte[] data = findFrame(0x07, src);
        // The set reply on 0x07 is accepted only as the exact pair 00 01.
        if (data != null && data.length > 1 && data[0] == 0x00 && data[1] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取读写器识别RFID协议协议
     *
     * @return
     */
    @Override
    public byte[] getProtocolSendData() {
        // Get uses subcommand 01 with a zero second byte under the same 0x06; its 0x07 reply is
        // told apart from a set reply by its first byte.
        byte[] data = new byte[2];
        data[0] = 0x01;
        return buildFrame(0x06, data);
    }

    /**
     * 解析识别协议数据协议
     *
     * @param src
     * @return 协议类型，失败返回-1
     */
    @Override
    public int parseGetProtocolData(byte[] src) {
        byte[] data = findFrame(0x07, src);
        // Returns the unsigned protocol byte that follows the 0x01 marker, or -1 when no such
        // reply is found.
        if (data != null && data.length > 1 && data[0] == 0x01) {
            int buf = 0xff & data[1];
            return buf;
        }
        return -1;
    }

    /**
     * 获取频率模式
     *
     * @return
     */
    @Override
    public byte[] getFrequencyModeSendData() {
        byte[] data = buildFrame(0x2E, new byte[0]);
        return data;
    }

    /**
     * 解析获取频率模式
     *
     * @param src
     * @return 频率模式，失败返回-1
     */
    @Override
    public byte parseGetFrequencyModeData(byte[] src) {

        byte[] data = findFrame(0x2F, src);
        if (data != null && data.length > 1 && data[0] == 0x01) {
            // The mode byte is returned signed, as received; -1 marks a missing or failed reply.
            return data[1];
        }
        return -1;
    }

    /**
     * 设置频率模式
     *
     * @return
     */
    @Override
    public byte[] setFrequencyModeSendData(int Type) {
        // Payload 01 type under command 0x2C; type is cut to 8 bits.
        byte[] data = new byte[2];
        data[0] = 0x01;
        data[1] = (byte) Type;

        return buildFrame(0x2C, data);
    }

    /**
     * 解析设置频率模式
     *
     * @return
     */
    @Override
    public boolean parseSetFrequencyModeData(byte[] src) {
        byte[] data = findFrame(0x2D, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 设置GEN2参数
     *
     * @param entity
     * @return
     */
    @Override
    public byte[] setGen2SendData(Gen2Entity entity) {
        byte[] data = new byte[4];
        // Byte 0 holds selectTarget in bits 7-5, selectAction in bits 4-2, truncate in bit 1 and Q
        // in bit 0. Each getter is masked first, so out-of-range values cannot spill into a
        // neighbouring field.
        data[0] = (byte) (((entity.getSelectTarget() & 0x7) << 5)
                | ((entity.getSelectAction() & 0x7) << 2)
                | ((entity.getSelectTruncate() & 0x1) << 1) | (entity.getQ() & 0x01));
        // Byte 1 has startQ in the high nibble and minQ in the low nibble.
        data[1] = (byte) ((entity.getStartQ() & 0xF) << 4 | (entity.getMinQ() & 0xF));
        // Byte 2 has maxQ in the high nibble, DR in bit 3, M in bits 2-1 and TRext in bit 0.
        data[2] = (byte) ((entity.getMaxQ() & 0xf) << 4
                | ((entity.getQueryDR() & 0x1) << 3)
                | ((entity.getQueryM() & 0x3) << 1) | (entity.getQueryTRext() & 0x1));
        // Byte 3 has Sel in bits 7-6, Session in bits 5-4, Target in bit 3 and link frequency in
        // bits 2-0.
        data[3] = (byte) ((entity.getQuerySel() & 0x3) << 6
                | (entity.getQuerySession() & 0x3) << 4
                | ((entity.getQueryTarget() & 0x1) << 3) | (entity.getLinkFrequency() & 0x7));
        return buildFrame(0x20, data);
    }

    /**
     * 解析设置GEN2参数
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetGen2Data(byte[] src) {
        // Success means the first 0x21 payload byte is 0x01.
        byte[] data = findFrame(0x21, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取GEN2参数
     *
     * @return
     */
    @Override
    public byte[] getGen2SendData() {
        // Empty payload under command 0x22; the reply is 0x23.
        byte[] data = buildFrame(0x22, new byte[0]);
        return data;
    }

    /**
     * 解析获取GEN2参数
     *
     * @param src
     * @return
     */
    @Override
    public byte[] parseGetGen2Data(byte[] src) {
        byte[] data = findFrame(0x23, src);
        // This parser checks no status byte and takes the first four payload bytes as the packed
        // fields.
        if (data != null && data.length >= 4) {
            // Unpacks the same four bytes, read from data, into 14 entries in the same
            // field order setGen2SendData packs them.
            byte[] buf = new byte[14];
            // Each entry is its field shifted down to bit 0: with data[0] = 0xA5 (1010 0101),
            // entries 0 to 3 become 5, 1, 0, 1.
            buf[0] = (byte) ((data[0] & 0xE0) >> 5);
            buf[1] = (byte) ((data[0] & 0x1C) >> 2);
            buf[2] = (byte) ((data[0] & 0x2) >> 1);
            buf[3] = (byte) ((data[0] & 0x1));
            buf[4] = (byte) ((data[1] & 0xF0) >> 4);
            buf[5] = (byte) ((data[1] & 0xF));
            buf[6] = (byte) ((data[2] & 0xF0) >> 4);
            buf[7] = (byte) ((data[2] & 0x8) >> 3);
            buf[8] = (byte) ((data[2] & 0x6) >> 1);
            buf[9] = (byte) ((data[2] & 0x1));
            buf[10] = (byte) ((data[3] & 0xC0) >> 6);
            buf[11] = (byte) ((data[3] & 0x30) >> 4);
            buf[12] = (byte) ((data[3] & 0x8) >> 3);
            buf[13] = (byte) (data[3] & 0x7);
            return buf;
        }
        return null;
    }

    /**
     * 设置RFLink
     *
     * @param frequency
     * @return
     */
    @Override
    public byte[] setRFLinkSendData(int frequency) {
        // Payload 00 01 frequency under command 0x52; the frequency value is cut to one byte.
        byte[] data = new byte[3];
        data[0] = 0x00;
        data[1] = 0x01;
        data[2] = (byte) frequency;
        return buildFrame(0x52, data);
    }

    /**
     * 解析设置RFLink
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetRFLinkData(byte[] src) {
        byte[] data = findFrame(0x53, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取RFLink
     *
     * @return
     */
    @Override
    public byte[] getRFLinkSendData() {
        // Payload 00 00 under command 0x54; the reply is 0x55.
        byte[] data = new byte[2];
        data[0] = 0x00;
        data[1] = 0x00;
        return buildFrame(0x54, data);
    }

    /**
     * 解析获取RFLink
     *
     * @param src
     * @return
     */
    @Override
    public int parseGetRFLinkData(byte[] src) {
        byte[] data = findFrame(0x55, src);
        // After status 0x01, data[1] is skipped and data[2] is returned unsigned.
        if (data != null && data.length >= 3 && data[0] == 0x01) {
            return (data[2] & 0xff);
        }
        return -1;
    }

    /**
     * 设置快速识别ID
     *
     * @return
     */
    @Override
    public byte[] setFastIdSendData(int flag) {
        // The flag goes in byte 0 of the 0x5C payload, cast to one byte.
        byte[] data = new byte[2];
        data[0] = (byte) flag;
        data[1] = 0x00;
        return buildFrame(0x5C, data);
    }

    /**
     * 解析设置快速识别ID
     *
     * @return
     */
    @Override
    public boolean parseFastIdData(byte[] src) {
        // Success means the first 0x5D payload byte is 0x01.
        byte[] data = findFrame(0x5D, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取快速识别ID
     *
     * @return
     */
    @Override
    public byte[] getFastIDSendData() {
        byte[] data = new byte[2];
        data[0] = 0x00;
        data[1] = 0x00;
        return buildFrame(0x5E, data);
    }

    /**
     * 解析获取快速识别ID
     *
     * @return
     */
    @Override
    public boolean parseGetFastIdData(byte[] src) {
        // Searches for an 0x5D frame, the same code parseFastIdData uses, and reports true only
        // for status 01 followed by 01.
        byte[] data = findFrame(0x5D, src);
        if (data != null && data.length >= 2 && data[0] == 0x01) {
            byte bData = data[1];
            if (bData == 0x01) {
                // 快速识别ID已经开启
                return true;
            }
        }
        return false;
    }

    /**
     * 打开LED灯
     *
     * @return
     */
    @Override
    public byte[] openLedSendData() {
        // LED requests share subcommand 07 under command 0xE4, and the second byte picks the
        // action: 01 on, 00 off, 02 blink.
        byte[] data = new byte[5];
        data[0] = 0x07;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        return buildFrame(0xE4, data);
    }

    /**
     * 关闭LED灯
     *
     * @return
     */
    @Override
    public byte[] closeLedSendData() {
        byte[] data = new byte[5];
        data[0] = 0x07;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        return buildFrame(0xE4, data);
    }

    /**
     * 闪烁LED灯
     *
     * @param onTime
     * @param offTime
     * @param repeat
     * @return
     */
    @Override
    public byte[] blinkOfLedSendData(int onTime, int offTime, int repeat) {
        byte[] data = new byte[5];
        data[0] = 0x07;
        data[1] = 0x02;
        // On time, off time and repeat count are each cut to one byte.
        data[2] = (byte) onTime;
        data[3] = (byte) offTime;
        data[4] = (byte) repeat;
        return buildFrame(0xE4, data);
    }

    /**
     * 解析LED灯状态
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseOpenLedData(byte[] src) {
        // The three LED parsers apply the same 0xE5 status test as parseBeepData, so they can only
        // confirm that some 0xE5 reply reported status 0x01.
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 解析LED灯状态
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseCloseLedData(byte[] src) {
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 解析LED灯状态
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseBlinkOfLedData(byte[] src) {
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 写多块标签数据协议
     *
     * @param accessPassword      访问密码
     * @param filterBank          过滤数据区
     * @param filterStartAddr     过滤开始地址
     * @param filterDataBitLength 过滤数据长度(位)
     * @param filterData          过滤数据
     * @param bank                要写的数据区
     * @param writeAddress        写数据开始地址
     * @param writeWordCount      要写的数据个数(字)
     * @param wirteData          要写的数据
     * @return
     */
    @Override
    public byte[] blockWriteDataSendData(String accessPassword, char filterBank, int filterStartAddr,
                                         int filterDataBitLength, String filterData, char bank, int writeAddress, char writeWordCount, String wirteData) {
        // Builds the same layout as getWriteSendData under command 0x93, but does not check that
        // the data string is non-empty or made of whole words; only the byte-count check below
        // applies.
        byte[] b_accessPassword = StringUtility.hexString2Bytes(accessPassword);
        if (b_accessPassword == null || b_accessPassword.length != 4) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (bank < 0 || writeAddress < 0 || writeWordCount < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        byte[] b_writeData = StringUtility.hexString2Bytes(wirteData);
        // Needs at least writeWordCount * 2 decoded bytes, and exactly that many are sent.
        if (b_writeData.length < (writeWordCount << 1)) {
            throw new IllegalArgumentException("writeData cnt error!");
        }
        byte[] b_filterData = null;
        if (filterDataBitLength == 0) {
            //过滤区长度传零默认为EPC区全匹配
            filterBank = 1;
            filterStartAddr = 0;
            b_filterData = new byte[1];
        } else {
            if ((filterBank < 0 || filterStartAddr < 0 || filterDataBitLength < 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            //有过滤数据
            b_filterData = StringUtility.hexString2Bytes(filterData);
            if (b_filterData == null || b_filterData.length == 0) {
                throw new IllegalArgumentException("filterCnt error !");
            }
            int a = filterDataBitLength / 8;
            int c = filterDataBitLength % 8 == 0 ? 0 : 1;
            if (b_filterData.length < a + c) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }
        // 过获取过滤数据
        byte[] tmp = new byte[1024];
        int idx = 0;
        //0-3访问密码
        tmp[idx++] = b_accessPassword[0];
        tmp[idx++] = b_accessPassword[1];
        tmp[idx++] = b_accessPassword[2];
        tmp[idx++] = b_accessPassword[3];
        //4 过滤数据区
        tmp[idx++] = (byte) filterBank;
        //5-6 过滤开始地址
        tmp[idx++] = (byte) (filterStartAddr / 0x100);
        tmp[idx++] = (byte) (filterStartAddr % 0x100);
        //7-8 过滤长度(位)
        tmp[idx++] = (byte) (filterDataBitLength / 0x100);
        tmp[idx++] = (byte) (filterDataBitLength % 0x100);
        //9-n 过滤数据
        int j;
        for (j = 0; j < filterDataBitLength / 8; j++) {
            tmp[idx++] = b_filterData[j];
        }
        if (filterDataBitLength % 8 > 0) {
            j = (filterDataBitLength / 8);
            tmp[idx++] = b_filterData[j];
        }
        // 开始写多块数据的相关数据
        //n 要写的数据区
        tmp[idx++] = (byte) bank;
        //n 被写入数据的所在Bank中的起始地址
        tmp[idx++] = (byte) (writeAddress / 0x100);
        tmp[idx++] = (byte) (writeAddress % 0x100);
        //n 写数据区长度(字)
        tmp[idx++] = (byte) (writeWordCount / 0x100);
        tmp[idx++] = (byte) (writeWordCount % 0x100);
        //n 写数据区数据
        for (int i = 0; i < (writeWordCount << 1); i++) {
            tmp[idx++] = b_writeData[i];
        }
        byte[] temp = Arrays.copyOf(tmp, idx);
        return buildFrame(0x93, temp);
    }

    /**
     * 解析写多块标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseBlockWriteData(byte[] src) {
        byte[] data = findFrame(0x94, src);
        // Success means the 0x94 payload starts with 01 00.
        if (data != null && data.length > 1 && data[0] == 0x01 && data[1] == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * 多块擦除标签数据协议
     *
     * @param accessPassword      访问密码
     * @param filterBank          过滤数据区
     * @param filterStartAddr     过滤开始地址
     * @param filterDataBitLength 过滤数据长度(位)
     * @param filterData          过滤数据
     * @param bank                要擦除的数据区
     * @param eraseAddress        擦除开始地址
     * @param wordCount           字个数
     * @return
     */
    @Override
    public byte[] blockEraseDataSendData(String accessPassword, char filterBank, int filterStartAddr,
                                         int filterDataBitLength, String filterData, char bank, int eraseAddress, char wordCount) {
        // The password is decoded first and then checked as text: it must match the hex pattern,
        // have an even length and be exactly 8 characters.
        byte[] b_accessPassword = StringUtility.hexString2Bytes(accessPassword);
        if (!StringUtility.isHexNumberRex(accessPassword) || accessPassword.length() % 2 != 0) {
            throw new IllegalArgumentException("accessPwd not hex!");
        } else if (accessPassword.length() != 8) {
            throw new IllegalArgumentException("accessPwd illegal !");
        }
        if (filterDataBitLength != 0 ) {
            if ((filterBank < 0 || filterStartAddr < 0 || filterDataBitLength < 0)) {
                throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
            }
            if (!StringUtility.isHexNumberRex(filterData) || filterData.length() % 2 != 0) {
                throw new IllegalArgumentException("filterData not hex!");
            }
            int a;
            int c;
            a = filterDataBitLength / 8;
            c = filterDataBitLength % 8 == 0 ? 0 : 1;
            // Text-level check: 12 bits needs at least 2 bytes, which is 4 hex characters; the
            // same count is checked again after decoding below.
            if (filterData.length() / 2 < a + c) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        if (bank < 0 || eraseAddress < 0 || wordCount < 0) {
            throw new IllegalArgumentException("bank or ptr or cnt error !");
        }
        byte[] b_filterData;
        // As in the other tag commands, a zero bit length means bank 1, address 0 and no filter
        // bytes.
        if (filterDataBitLength == 0) {
            //过滤区长度传零默认为EPC区全匹配
            filterBank = 1;
            filterStartAddr = 0;
            b_filterData = new byte[1];
        } else {
            b_filterData = StringUtility.hexString2Bytes(filterData);
            int a = filterDataBitLength / 8;
            int c = filterDataBitLength % 8 == 0 ? 0 : 1;
            if (b_filterData.length < a + c) {
                throw new IllegalArgumentException("filterCnt error 2!");
            }
        }

        // 过获取过滤数据
        byte[] tmp = new byte[1024];
        int idx = 0;
        //0-3访问密码
        tmp[idx++] = b_accessPassword[0];
        tmp[idx++] = b_accessPassword[1];
        tmp[idx++] = b_accessPassword[2];
        tmp[idx++] = b_accessPassword[3];
        //4 过滤数据区
        tmp[idx++] = (byte) filterBank;
        //5-6 过滤开始地址
        tmp[idx++] = (byte) (filterStartAddr / 0x100);
        tmp[idx++] = (byte) (filterStartAddr % 0x100);
        //7-8 过滤长度
        tmp[idx++] = (byte) (filterDataBitLength / 0x100);
        tmp[idx++] = (byte) (filterDataBitLength % 0x100);
        //9 过滤数据
        int j;
        for (j = 0; j < filterDataBitLength / 8; j++) {
            tmp[idx++] = b_filterData[j];
        }
        if (filterDataBitLength % 8 > 0) {
            j = (filterDataBitLength / 8);
            tmp[idx++] = b_filterData[j];
        }

        //n 擦除区域
        tmp[idx++] = (byte) bank;
        //n 起始字
        tmp[idx++] = (byte) (eraseAddress / 0x100);
        tmp[idx++] = (byte) (eraseAddress % 0x100);
        //n 字个数
        tmp[idx++] = (byte) (wordCount / 0x100);
        tmp[idx++] = (byte) (wordCount % 0x100);

        byte[] temp = Arrays.copyOf(tmp, idx);
        // Payload: the shared filter header, then bank, start word and word count, with no data,
        // under command 0x95; the reply is 0x96.
        return buildFrame(0x95, temp);
    }

    /**
     * 解析多块擦除标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseBlockEraseDataData(byte[] src) {
        byte[] data = findFrame(0x96, src);
        // Success means the 0x96 payload starts with 01 00.
        if (data != null && data.length > 1 && data[0] == 0x01 && data[1] == 0x00) {
            return true;
        }
        return false;
    }

    /**
     * 国标标签锁的协议（不支持，返回null）
     *
     * @return
     */
    @Override
    public byte[] GBTagLockSendData(String accessPassword, char AreasOfOperation, int StartPositionParam,
                                    int filterBank, String filterData, char filterStartAddr, char filterDataBitLength, char lockData) {
        // No frame is built; callers get null and must not send it.
        return null;
    }

    /**
     * 解析国标标签锁数据协议（不支持）
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseGBTagLockData(byte[] src) {
        // Always false, whatever src contains.
        return false;
    }

    /**
     * 设置载波
     *
     * @param num
     * @return
     */
    @Override
    public byte[] setCWSendData(char num) {
        // One byte under command 0x24; the char is cut to its low 8 bits.
        byte[] data = new byte[1];
        data[0] = (byte) num;
        return buildFrame(0x24, data);
    }

    /**
     * 解析设置载波协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetCWData(byte[] src) {

        byte[] data = findFrame(0x25, src);

        // Success means the first 0x25 payload byte is 0x01.
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }

        return false;
    }

    /**
     * 获取载波状态
     *
     * @return
     */
    @Override
    public byte[] getCWSendData() {
        byte[] data = buildFrame(0x26, new byte[0]);
        return data;
    }

    /**
     * 解析获取载波状态协议
     *
     * @param src
     * @return
     */
    @Override
    public int parseGetCWData(byte[] src) {
        // Returns 1 only for status 0x01; everything else, including a missing frame, returns 0.
        byte[] data = findFrame(0x27, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return 1;
        }
        return 0;
    }


    /**
     * 设置跳频
     *
     * @return
     */
    @Override
    public byte[] setJumpFrequencySendData(int setJumpFrequency) {
        byte[] data = new byte[4];

        // Byte 0 is 1, followed by the low 24 bits of the value big-endian: 915250 = 0x0DF732
        // becomes 0D F7 32, and higher bits are dropped.
        data[0] = 1;
        data[1] = (byte) (setJumpFrequency >> 16);
        data[2] = (byte) (setJumpFrequency >> 8);
        data[3] = (byte) (setJumpFrequency);

        return buildFrame(0x14, data);
    }

    /**
     * 解析设置跳频数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseSetJumpFrequencyData(byte[] src) {
        byte[] data = findFrame(0x15, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 删除flash中的所有标签
     *
     * @return
     */
    @Override
    public byte[] btDeleteAllTagToFlashSendData() {
//        0：获取标签总个数；1：获取未上传标签个数；-1：删除标签
        byte[] data = new byte[1];
        // -1 is sent as the byte 0xFF under command 0xE9.
        data[0] = (byte) (-1);
        return buildFrame(0xE9, data);
    }

    /**
     * 解析删除flash中的所有标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseBtDeleteAllTagToFlashData(byte[] src) {
        byte[] data = findFrame(0xEA, src);
        // The delete, total-count and new-count requests are all answered on 0xEA, so a count
        // reply of 00 00 would also pass this check; the caller has to match the reply to the
        // request it sent.
        if (data != null && data.length >= 2 && data[0] == 0x00 && data[1] == 0x00) {
            return true;
        }
        return false;
    }


    /**
     * 获取flash中的所有标签个数
     *
     * @return
     */
    @Override
    public byte[] btGetAllTagNumFromFlashSendData() {
//        0：获取标签总个数；1：获取未上传标签个数；-1：删除标签
        byte[] data = new byte[1];
        // Subcommand 0 asks for the total count; the reply is read as a 16-bit number.
        data[0] = (byte) (0);
        return buildFrame(0xE9, data);
    }

    /**
     * 获取flash中的未上传标签个数
     *
     * @return
     */
    @Override
    public byte[] btGetNewTagNumFromFlashSendData() {
//        0：获取标签总个数；1：获取未上传标签个数；-1：删除标签
        byte[] data = new byte[1];
        // Subcommand 1 asks for the count of tags not yet uploaded.
        data[0] = (byte) (1);
        return buildFrame(0xE9, data);
    }

    /**
     * 解析获取flash中的所有标签个数数据协议
     *
     * @param src
     * @return
     */
    @Override
    public int parseBtGetAllTagNumFromFlashData(byte[] src) {
        byte[] data = findFrame(0xEA, src);
        int ret = -1;
        if (data != null && data.length >= 2) {
            // The count is the first two payload bytes big-endian: 01 2C gives 300; -1 means no
            // 0xEA frame with two bytes.
            ret = (data[0] & 0xFF) << 8;
            ret = ret + (data[1] & 0xFF);
        }
        return ret;
    }

    /**
     * 解析获取flash中的未上传标签个数数据协议
     *
     * @param src
     * @return
     */
    @Override
    public int parseBtGetNewTagNumFromFlashData(byte[] src) {
        byte[] data = findFrame(0xEA, src);
        int ret = -1;
        if (data != null && data.length >= 2) {
            // Same decoding as parseBtGetAllTagNumFromFlashData; the two methods cannot tell which
            // count the reply belongs to.
            ret = (data[0] & 0xFF) << 8;
            ret = ret + (data[1] & 0xFF);
        }
        return ret;
    }

    /**
     * 获取Flash中的标签数据协议
     *
     * @return
     */
    @Override
    public byte[] btGetTagDataFromFlashSendData() {
        byte[] data = new byte[1];
        // 0xFF under command 0xEB; the reply arrives on 0xEC.
        data[0] = (byte) (-1);
        return buildFrame(0xEB, data);
    }

    /**
     * 解析获取Flash中的标签数据协议
     *
     * @param src
     * @return
     */
    @Override
    public byte[] parseBtGetTagDataFromFlashData(byte[] src) {
        byte[] data = findFrame(0xEC, src);
        // The whole 0xEC payload is returned untouched once it has at least 2 bytes; interpreting
        // it is left to the caller.
        if (data != null && data.length >= 2) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * 设置R6读写器工作模式
     *
     * @param mode
     * @return
     */
    @Override
    public byte[] setR6WorkmodeSendData(char mode) {
        byte[] data = new byte[2];
        // Subcommand 04 plus the mode byte, sent under 0xE5; the reply is 0xE6, not the shared
        // 0xE5.
        data[0] = 0x04;
        data[1] = (byte) mode;
        return buildFrame(0xE5, data);
    }

    /**
     * 解析设置R6读写器工作模式
     *
     * @return
     */
    @Override
    public boolean parseSetR6WorkModeData(byte[] src) {
        byte[] data = findFrame(0xE6, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] uhfJump2BootSendData(char mode) {
        byte[] data = new byte[1];
        // Mode 1 sends 0xCC and every other value sends 0xEE, both under command 0xC0.
        if (mode == 0x01) {
            data[0] = (byte) 0xCC;
        } else {
            data[0] = (byte) 0xEE;
        }
        return buildFrame(0xC0, data);
    }

    /**
     * 解析跳到boot模式数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseUHFJump2BootData(byte[] src) {
        // Success means the first 0xC1 payload byte is 0x01.
        byte[] data = findFrame(0xC1, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 启动升级数据协议
     *
     * @return
     */
    @Override
    public byte[] uhfStartUpdateSendData() {
        // Empty payload under command 0xC2; the reply is 0xC3.
        byte[] data = buildFrame(0xC2, new byte[0]);
        return data;
    }

    /**
     * 解析启动升级数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseUHFStartUpdateData(byte[] src) {
        byte[] data = findFrame(0xC3, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 升级数据协议
     *
     * @param data
     * @return
     */
    @Override
    public byte[] uhfUpdatingSendData(byte[] data) {
        if (data == null) {
            return null;
        }

        // Each update chunk is exactly 64 bytes: shorter input is padded with zeros and longer
        // input is cut at 64, so every frame is 72 bytes under command 0xC4.
        byte bsend[] = new byte[64];

        for (int j = 0; j < 64; j++) {
            if (data.length > j) {
                bsend[j] = data[j];
            }
        }

        byte[] tmp = buildFrame(0xC4, bsend);
        return tmp;
    }

    /**
     * 解析升级数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseUHFUpdatingData(byte[] src) {
        byte[] data = findFrame(0xC5, src);
        // Success means the first 0xC5 payload byte is 0x01.
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }


    /**
     * 停止升级数据协议
     *
     * @return
     */
    @Override
    public byte[] UHFStopUpdateSendData() {
        // Empty payload under command 0xC6; the reply is 0xC7.
        byte[] data = buildFrame(0xC6, new byte[0]);
        return data;
    }

    /**
     * 解析停止升级数据协议
     *
     * @param src
     * @return
     */
    @Override
    public boolean parseUHFStopUpdateData(byte[] src) {
        byte[] data = findFrame(0xC7, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }


    /**
     * 设置读写器待机时间
     *
     * @param time
     * @return
     */
    @Override
    public byte[] setReaderAwaitSleepTimeSendData(char time) {
        byte[] data = new byte[2];
        // Subcommand 05 plus a one-byte time under 0xE4.
        data[0] = 0x05;
        data[1] = (byte) time;
        return buildFrame(0xE4, data);
    }

    /**
     * 解析设置读写器待机时间
     *
     * @return
     */
    @Override
    public boolean parseSetReaderAwaitSleepTimeData(byte[] src) {
        byte[] data = findFrame(0xE5, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取读写器待机时间
     *
     * @return
     */
    @Override
    public byte[] getReaderAwaitSleepTimeSendData() {
        byte[] data = new byte[1];
        // Subcommand 06 alone under 0xE4.
        data[0] = 0x06;
        return buildFrame(0xE4, data);
    }

    /**
     * 解析获取读写器待机时间
     *
     * @return
     */
    @Override
    public int parseGetReaderAwaitSleepTimeData(byte[] src) {
        byte[] data = findFrame(0xE5, src);
        // Unlike the other 0xE5 parsers, the reply must echo 0x06 in byte 0; byte 1 is returned
        // unsigned, or -1 if the reply is missing.
        if (data != null && data.length >= 2 && data[0] == 0x06) {
            int iBuf = data[1] & 0xFF;
            return iBuf;
        }
        return -1;
    }

    /**
     * 设置标签天线灵敏度
     *
     * @param focus 灵敏度
     * @return
     */
    @Override
    public byte[] setTagfocusSendData(char focus) {
        byte[] data = new byte[2];
        // The sensitivity value is cut to one byte and followed by 00, sent under command 0x60.
        data[0] = (byte) focus;
        data[1] = 0x00;
        byte[] tmp = buildFrame(0x60, data);
        return tmp;
    }

    /**
     * 解析设置标签天线灵敏度
     *
     * @return
     */
    @Override
    public boolean parseSetTagfocusData(byte[] src) {
        byte[] data = findFrame(0x61, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }

    /**
     * 获取标签天线聚焦状态
     *
     * @return
     */
    @Override
    public byte[] getTagfocusSendData() {
        byte[] data = new byte[2];
        // Two zero bytes under command 0x62; the reply is 0x63.
        byte[] tmp = buildFrame(0x62, data);
        return tmp;
    }

    /**
     * 解析获取标签天线聚焦状态
     *
     * @return 1：开启；0：关闭；-1：出错
     */
    @Override
    public int parseGetTagfocusData(byte[] src) {

        byte[] data = findFrame(0x63, src);
        // Status here is 0x00; a second byte of 1 means on, 0 means off, and any other value, like
        // a missing frame, gives -1.
        if (data != null && data.length >= 2 && data[0] == 0x00) {
            if (data[1] == 0x01) {
                return 1;
            } else if (data[1] == 0x00) {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public synchronized byte[] parseTagBuff(byte[] src) {
        // Returns the raw payload of the first 0x83 frame, the same frames the continuous
        // inventory produces, without decoding it.
        return findFrame(0x83, src);
    }

    /**
     * 设置多个天线的功率
     *
     * @return
     */
    @Override
    public byte[] setPowerAllSendData(List<AntennaPowerEntity> list) {
        if(list == null){
            return null;
        }
        // Payload: 02, then 5 bytes per entry (antenna, then power in hundredths twice); the
        // 512-byte buffer holds 1 + 5 * 102 bytes, so at most 102 entries fit.
        byte[] data = new byte[512];

        int p;
        int index = 0;
        data[index] = 0x02;// 功率设置
        index ++;

        int antenna;
        for (AntennaPowerEntity entity: list) {
            // Each power is scaled by 100, e.g. 30 goes out as 0B B8 0B B8.
            p = entity.getPower() * 100;
            antenna = entity.getAntennaNameEnum().getValue();
            data[index] = (byte) antenna;
            index ++;
            data[index] = (byte) (p >> 8);
            index ++;
            data[index] = (byte) (p);
            index ++;
            data[index] = (byte) (p >> 8);
            index ++;
            data[index] = (byte) (p);
            index ++;
        }
        // Trimmed to the bytes actually written, so an empty list sends only 02 under command
        // 0x10.
        return buildFrame(0x10, Arrays.copyOf(data,index ));
    }

    /**
     * 解析设置多个天线功率数据协议
     *
     * @return
     */
    @Override
    public boolean parseSetPowerAllDataData(byte[] src) {
        // Success means the first 0x11 payload byte is 0x01.
        byte[] data = findFrame(0x11, src);
        if (data != null && data.length > 0 && data[0] == 0x01) {
            return true;
        }
        return false;
    }
    
    
    

    /********** 数据帧处理方法 *****************************************/

    /**
     * 验证采集到的数据是否为一帧完整的有效的数据
     *
     * @param cmd     想要获取的数据帧类型
     * @param data
     * @return 如果得到该类型数据帧的数据，则返回帧中的数据部分
     */
    protected final synchronized byte[] findFrame(int cmd, byte[] data) {
        // With no filter, the first complete frame carrying cmd wins, wherever it sits in data.
        return findFrameFiltered(cmd, -1, data);
    }

    // 要求帧数据部分的第一个字节等于filter（-1表示不过滤）
    protected final synchronized byte[] findFrameFiltered(int cmd, int filter, byte[] data) {
        // Null or empty input returns null before any scan starts.
        if (data == null || data.length == 0)
            return null;
        LogUtility.isDebug();
        byte[] frame = scanFrame(cmd, filter, data, new StringBuilder());
        if (frame != null) {
            LogUtility.isDebug();
        }
        return frame;
    }

    /*
     *
     *  当前已解析的状态：
     *
     *  0：初始状态
     *  1：已有有效的帧头1；
     *  2：已有有效的帧头2；
     *  3：已有有效的帧长度高字节；
     *  4：已有有效的帧长度低字节；
     *  5：已有有效的命令；
     *  6：已有有效的数据；
     *  7：已有有效的校验；
     *  8：已有有效的结尾；
     *
     */

    private synchronized byte[] scanFrame(int cmd, int filter, byte[] data, StringBuilder failMessage) {
        if (data == null || data.length == 0) {
            failMessage.append("输入inDataBuf=null\n");
            return null;
        }
        // frameBuffer is shared by every scan on this instance and is zeroed here. The data part
        // of the last matched frame therefore stays readable only until the next findFrame call.
        // Parsers therefore read the copy that findFrame returns.
        byte[] buf = frameBuffer;
        // The buffer is cleared on every scan, so a previous result is lost.
        Arrays.fill(buf, (byte) 0);
        int state = 0;      // 初始状态
        int checksum = 0;   // 校验和
        int len = 0;        // 正在处理的帧长度
        int cur_cmd = 0;    // 正在处理的帧的命令字节
        int idx = 0;        // 帧数据区的数据索引
        boolean right = false;  // 是否收到一个正确的帧
        byte byte_tmp;

        for (int i = 0; i < data.length; i++) {
            byte_tmp = data[i];
            int bTmp = byte_tmp & 0xff;

            switch (state) {
                case 0:         // 初始状态
                    // Only 0xA5 starts a frame; any other byte is skipped, and checksum, index and
                    // length all reset here.
                    if (bTmp == 0xa5) {      //0xa5 第一帧头
                        state = 1;
                    } else {
                        state = 0;
                    }
                    checksum = 0;
                    idx = 0;
                    len = 0;
                    right = false;
                    break;

                case 1:         // 已有有效的帧头1
                    if (bTmp == 0x5a) {      //0x5a 第二帧头
                        state = 2;
                    } else {
                        state = 0;
                    }
                    break;

                case 2:         // 已有有效的帧头2
                    // The checksum XORs length high, length low, command and every data byte, the
                    // same span that buildFrame XORs.
                    checksum ^= bTmp;
                    // The length field counts the whole frame, overhead included: 00 0A means 10
                    // bytes in total, which is 2 data bytes.
                    len = (bTmp << 8);
                    state = 3;
                    break;

                case 3:         // 已有有效的长度高字节
                    checksum ^= bTmp;
                    len += bTmp;
                    // A total from 8 to 2048 is accepted, so the data part (total minus 8) fits
                    // into the 2048-byte buffer.
                    if (len < 8 || len > 2048) {
                        state = 0;
                    } else {
                        len = len - 8;
                        state = 4;
                    }
                    break;

                case 4:         // 已有有效的长度低字节
                    checksum ^= bTmp;
                    cur_cmd = bTmp;
                    // A frame with no data goes straight to checksum checking.
                    if (len > 0) {
                        state = 5;
                    } else {
                        state = 6;
                    }
                    break;

                case 5:         // 已有有效的命令（此时len>0）
                    if (len == 0) {
                        state = 0;
                        break;
                    }
                    // Data bytes are stored from buf[0] onward; once len of them have arrived, the
                    // next byte is taken as the checksum.
                    if (idx < len) {
                        checksum ^= bTmp;
                        buf[idx++] = (byte) bTmp;
                        if (idx >= len) {
                            state = 6;
                        }
                    }
                    break;

                case 6:         // 已有有效的数据部分
                    // The checksum byte must equal the XOR built so far; otherwise the frame is
                    // dropped and the search starts again.
                    if (checksum == bTmp) {
                        state = 7;
                    } else {
                        state = 0;
                    }
                    break;

                case 7:         // 已有有效的校验和
                    if (bTmp == 0x0d) {
                        state = 8;
                    } else {
                        state = 0;
                    }
                    break;

                case 8:         // 已有有效的结束位
                    state = 0;
                    // Any byte after 0x0D sends the machine back to state 0, but only 0x0A marks
                    // the frame complete.
                    if (bTmp == 0x0a) {
                        right = true;
                    }
                    break;

                default:
                    idx = 0;
                    checksum = 0;
                    len = 0;
                    right = false;
                    break;
            }

            // A complete frame with a different command, or whose first data byte misses the
            // filter, is discarded and scanning goes on with the next byte, so frames later in a
            // stream can still match.
            if (right) {
                if (cur_cmd == cmd) {   //命令正确
                    if (filter == -1 || (buf[0] & 0xff) == filter) {
                        break;
                    }
                    right = false;
                } else {
                    right = false;
                }
            }
        }

        if (right) {
            if (cur_cmd != cmd) {
                //没有找到命令对应的帧
                return null;
            }
            // Returns a fresh copy of the len data bytes, so the result survives the next scan.
            return Arrays.copyOf(buf, len);
        } else {
            return null;
        }
    }


    /**
     * 组成一个标准格式的帧
     *
     * @param cmd     命令字节
     * @param oriData 数据字节
     * @return
     */
    protected final byte[] buildFrame(int cmd, byte[] oriData) {
        if (oriData == null)
            return null;

        // Frame size is the payload plus 8 bytes; a null payload gives null.
        byte[] buf = new byte[8 + oriData.length];
        int checksum = 0, pos = 0;

        buf[pos++] = (byte) 0xa5;
        buf[pos++] = (byte) 0x5a;
        buf[pos++] = (byte) ((8 + oriData.length) / 0x100);
        buf[pos++] = (byte) ((8 + oriData.length) % 0x100);
        buf[pos++] = (byte) cmd;
        for (int i = 0; i < oriData.length; i++) {
            buf[pos++] = oriData[i];
        }

        // The XOR covers both length bytes, the command and the payload: for command 0x12 with no
        // payload, 00 ^ 08 ^ 12 = 1A, giving A5 5A 00 08 12 1A 0D 0A.
        for (int i = 2; i < pos; i++) {
            checksum ^= (buf[i]);
        }
        buf[pos++] = (byte) checksum;
        // The frame ends in 0D 0A, which scanFrame requires before it accepts a frame.
        buf[pos++] = 0x0d;
        buf[pos] = 0x0a;

        if (LogUtility.isDebug()) {
            new StringBuilder().append(Integer.toHexString(cmd)).append("==>makeSendData的数据:")
                    .append(StringUtility.bytes2HexString(buf, buf.length));
        }
        return buf;
    }


}
