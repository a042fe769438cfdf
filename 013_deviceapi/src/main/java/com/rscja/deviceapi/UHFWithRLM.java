/*
 * Drives a UHF RFID reader through the UHFApi native calls: tag inventory, reading, writing,
 * erasing, locking and killing tags, reader settings, register access, firmware update steps and
 * tag filters. One lazily created instance holds the DeviceConfiguration, the connection handle
 * from open and the CRC mode chosen there, and most reader methods pass that handle and CRC byte
 * to a matching UHFApi call, so open has to succeed first. Methods parse hex strings into bytes,
 * encode word addresses in one or two bytes, call the native routine with output arrays, then turn
 * the filled bytes back into hex strings, SimpleRFIDEntity objects or booleans, logging the
 * reader's error code on failure.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

public class UHFWithRLM {
    /**
     * Set by getInstance and never cleared, so every caller shares one reader connection and one
     * CRC setting.
     */
    private static UHFWithRLM instance = null;
    protected DeviceConfiguration config;
    /**
     * Connection handle from UhfReaderConnect; -1 means not connected. open sets it, close puts it
     * back to -1 only after a successful disconnect, and reader commands pass it through
     * unchanged.
     */
    private int handle = -1;
    /**
     * CRC mode chosen in open and sent as a byte with most commands; it stays null until open
     * runs, so reader methods expect open to have been called first.
     */
    private UHFCrcFlagEnum crcFlag;

    /**
     * 区域
     */
    public enum BankEnum {
        RESERVED((byte) 0), // 密码区
        UII((byte) 1), // epc区
        TID((byte) 2), // TID区
        USER((byte) 3); //USER区

        /**
         * Bank number handed to UHFApi as mem.value, and copied into the filter bytes built by
         * startReadDataFromMultiTag.
         */
        private final byte value;

        BankEnum(byte value) {
            this.value = value;
        }

        public final byte getValue() {
            return value;
        }
    }

    /**
     * 锁模式
     */
    public enum LockModeEnum {
        HOLD((byte) 0), // 开放
        LOCK((byte) 1), // 加密
        UNLOCK((byte) 2), // 解开解码锁定
        PLOCK((byte) 3), // 永远加密
        PUNLOCK((byte) 4);//永远开放

        /**
         * Code 0 to 4 that generateLockCode compares against; 0 (HOLD) falls into the branch that
         * clears both mask and action bits for a field.
         */
        private final byte value;

        LockModeEnum(byte value) {
            this.value = value;
        }

        public final byte getValue() {
            return value;
        }
    }

    /**
     * CRC校验方式
     */
    public enum UHFCrcFlagEnum {
        NONUSE((byte) 0x00),//不使用
        USE((byte) 0x01);//使用

        /**
         * Sent as the CRC option when connecting and as the last argument of most later UHFApi
         * calls.
         */
        private final byte value;

        UHFCrcFlagEnum(byte value) {
            this.value = value;
        }

        public final byte getValue() {
            return value;
        }
    }

    /**
     * Creates the single instance under the class lock, so concurrent first calls build only one.
     * If the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized UHFWithRLM getInstance() throws ConfigurationException {
        if (instance == null) {
            instance = new UHFWithRLM();
        }

        return instance;
    }

    private UHFWithRLM() throws ConfigurationException {
        // Loads the device name, UART path and baud rate used by open, close and updateInit; a
        // ConfigurationException here aborts getInstance.
        this.config = DeviceConfiguration.builderUHFConfiguration();
    }


    /**
     * @param flagCrc CRC校验选择功能开关
     * @return true: 开启成功，false：开启失败
     */
    public synchronized boolean open(UHFCrcFlagEnum flagCrc) {
        // Stored before the device is selected, so later calls see the requested CRC mode even
        // when connecting fails.
        this.crcFlag = flagCrc;
        //选择设备
        if (UHFApi.UhfSelDev(config.getDeviceName(), 1)) {
            //打开设备
            handle = UHFApi.UhfReaderConnect(this.config.getUart(), this.config.getBaudrate(), flagCrc.value);
            // The device is selected with argument 1 before connecting, and close deselects it
            // with argument 0. A handle of -1 from the connect call means failure.
            if (handle != -1) {
                //设置功率
                setPower(24);
                // setPower(24) runs on every successful open, using the highest level setPower
                // allows; its result does not affect the value open returns.
                return true;
            }
        }
        // false covers both a failed device select and a failed connect.
        return false;
    }

    public synchronized boolean close() {
        // Disconnect uses the CRC mode from open. The handle is cleared and the device deselected
        // only when disconnect succeeds, and the result is then the deselect result, so true means
        // both steps worked.
        if (UHFApi.UhfReaderDisconnect(handle, crcFlag.value)) {
            handle = -1;
            return UHFApi.UhfSelDev(config.getDeviceName(), 0);
        }
        return false;
    }


    /**
     * Removes dashes, upper-cases, then drops the first four characters. Example: "3000-3012fcc9"
     * becomes "30003012FCC9" and then "3012FCC9". Null or empty input returns an empty string;
     * input shorter than four characters after dash removal makes substring throw.
     */
    public String convertUiiToEPC(String uii) {
        if (StringUtility.isEmpty(uii)) {
            return "";
        }
        uii = uii.replace("-", "");
        uii = uii.toUpperCase();
        String epc;
        int start = 4;
        int length = uii.length();

        epc = uii.substring(start, length);
        return epc;
    }

    /**
     * 盘存单个标签
     *
     * @return 返回标签的EPC。返回格式：EPC(例：3012FCC9BA0A393FC51FA9A1)
     */
    public synchronized String inventorySingleTag() {
        // The length comes back in a one-element array and the tag bytes in a 255-byte buffer;
        // only the first ulenEpc[0] bytes are turned into hex.
        byte[] ulenEpc = new byte[1];
        byte[] UII_Data = new byte[255];
        if (UHFApi.UhfInventorySingleTag(handle, ulenEpc, UII_Data, crcFlag.value) == false) {
            return null;
        }
        // A successful call that reports zero length also yields null, so null covers both failure
        // and no tag.
        if (ulenEpc[0] == 0)
            return null;

        String UII = StringUtility.bytes2HexString(UII_Data, ulenEpc[0]);

        return UII;
    }

    /**
     * 连续盘存开始
     *
     * @param flagAnti CRC校验
     * @param initQ    Q值（推荐 4）
     * @return true:成功，false:失败
     */
    public synchronized boolean startInventory(byte flagAnti, byte initQ) {
        // Starts continuous inventory on the reader; tags are then pulled one at a time with
        // readInventory and the run is ended by stopOperation. flagAnti and initQ are forwarded
        // unchanged.
        return UHFApi.UhfStartInventory(handle, flagAnti, initQ, crcFlag.value);
    }

    /**
     * 连续盘存获取标签。调用startInventory开始连续盘存之后，重复调用readInventory获取标签数据。
     *
     * @return 成功：返回标签的EPC，format:EPC(例：3012FCC9BA0A393FC51FA9A1)。失败：返回null
     */
    public synchronized String readInventory() {
        byte[] EPC_len = new byte[1];
        byte[] EPC_data = new byte[255];
        // Unlike most commands this native call takes no CRC byte. Each call returns at most one
        // tag, and null means the call failed or reported no length.
        if (UHFApi.UhfReadInventory(handle, EPC_len, EPC_data) == false) {
            return null;
        }
        if (EPC_len[0] == 0)
            return null;

        String UII = StringUtility.bytes2HexString(EPC_data, EPC_len[0]);

        return UII;
    }

    /**
     * 连续盘存停止
     *
     * @return 成功返回true，失败返回false
     */
    public synchronized boolean stopOperation() {
        // Ends the continuous inventory begun by startInventory, using the CRC mode from open.
        return UHFApi.UhfStopOperation(handle, crcFlag.value);
    }


    /**
     * 根据EPC读取标签数据（从指定位置读取指定字数的数据。填入EPC号，去操作此标签）
     *
     * @param accessPwd 密码的16进制字符串格式（必须输入有效的访问密码）
     * @param mem       读取数据所在的区域地址
     * @param addr      读取数据的偏移量（从0开始，以字为单位）
     * @param num       读取字的个数
     * @param epc       对标签进行操作的EPC号
     * @return 成功：返回读取到的数据的16进制字符串格式，例（1234ABCD），失败返回null
     */
    public synchronized String readDataByEPC(String accessPwd, BankEnum mem, int addr, int num, String epc) {
        // An empty password or EPC returns null before any reader call. Both are parsed as hex;
        // the EPC bytes pick the target tag and the password bytes go with the read.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc)) return null;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] data = new byte[255];
        byte[] errCode = new byte[1];

        // Two-byte address buffer; the second byte stays zero when the address fits in one byte.
        byte[] startAddress = new byte[2];
        // Addresses above 127 are split into seven-bit groups with the high bit of the first byte
        // set to show a second byte follows. Example: addr 200 gives 200 >> 7 = 1, so 0x81, and
        // 200 & 0x7F = 72, so 0x48. Addresses 0 to 127 use the first byte alone. The other tag
        // methods below encode addresses the same way.
        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        // num is cast to one byte as the word count; on failure the reader's error code is logged
        // and null returned.
        if (UHFApi.UhfReadDataByEPC(handle, pwd, mem.value, startAddress, (byte) num, epcs, data, errCode, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "readDataByEPC() err:" + errCode[0]);
            return null;
        }
        // Words are two bytes, so num << 1 bytes are converted. Example: num 4 gives 8 bytes, that
        // is 16 hex characters.
        String memData = StringUtility.bytes2HexString(data, num << 1);//读出的数据由字节数组转换成16进制字符串

        return memData;

    }

    /**
     * 获取输出通道状态
     *
     * @return true：天线正常，false：不正常
     */
    public synchronized boolean getPaStatus() {
        byte[] PaStatus = new byte[1];

        // Returns only the native call's boolean; the status byte written into PaStatus is not
        // read here.
        return UHFApi.UhfGetPaStatus(handle, PaStatus, crcFlag.value);

    }


    /**
     * 获取读写器的输出功率。
     *
     * @return 输出功率等级（ 0~24）dBm
     */
    public synchronized int getPower() {
        byte[] data = new byte[1];

        if (UHFApi.UhfGetPower(handle, data, crcFlag.value)) {
            // The top bit of the returned byte is masked off. Example: 0x98 & 0x7F = 0x18 = 24. -1
            // signals a failed query.
            int power = data[0] & 0x7F;
            return power;
        }

        return -1;
    }

    /**
     * 设置读写器的输出功率。
     *
     * @param power 输出功率等级0~24dBm
     * @return true：成功，false：失败
     */
    public synchronized boolean setPower(int power) {
        // Values over 24 are clamped to 24; values at or below 24 are sent as given after the byte
        // cast.
        if (power > 24) power = 24;
        return UHFApi.UhfSetPower(handle, (byte) 0x01, (byte) power, crcFlag.value);
    }

    /**
     * 获取读写器频率。
     *
     * @return 返回频率参数的字符串，失败返回null
     */
    public synchronized String getFrequency() {
        byte[] Fre_mode = new byte[1];
        byte[] Fre_base = new byte[1];
        byte[] BaseFre = new byte[2];
        byte[] ChannNum = new byte[1];
        byte[] ChannSpc = new byte[1];
        byte[] FreHop = new byte[1];

        String freStr = null;

        // Each output array receives one field of the reader's frequency setting; freStr stays
        // null when the query fails.
        if (UHFApi.UhfGetFrequency(handle, Fre_mode, Fre_base, BaseFre, ChannNum, ChannSpc, FreHop, crcFlag.value)) {

            int Baseddd = BaseFre[0] & 0xFF;
            int Basedddd = BaseFre[1] & 0xFF;
            // The whole-MHz base is an 11-bit number: the 8 bits of BaseFre[0] followed by the top
            // 3 bits of BaseFre[1]. Example: bytes 102 and 163 give (102 << 3) + (163 >> 5) = 816
            // + 5 = 821.
            int BASE_INT = (Baseddd << 3) + (Basedddd >> 5);
            int startKHz;
            int endKHz;
            // Fre_base picks the step size: 0 means 50 kHz units, any other value 125 kHz units,
            // used for both the start offset and the channel spacing.
            if (Fre_base[0] == 0) {
                // The low five bits of BaseFre[1] give the start offset in steps. Example: 163 &
                // 31 = 3, so 3 * 50 = 150 kHz.
                startKHz = (Basedddd & 31) * 50;
                // The span covers ChannNum - 1 gaps of ChannSpc steps each. Example: ChannSpc 5
                // and ChannNum 10 give 150 + 5 * 50 * 9 = 2400 kHz.
                endKHz = startKHz + ChannSpc[0] * 50 * (ChannNum[0] - 1);
            } else {
                startKHz = (Basedddd & 31) * 125;
                endKHz = startKHz + ChannSpc[0] * 125 * (ChannNum[0] - 1);
            }
            // Whole megahertz in each offset move into the integer part. Example: 821 + 2400 /
            // 1000 = 823 and 2400 % 1000 = 400, so the string is "821.150~823.400MHz".
            int endInt = BASE_INT + endKHz / 1000;
            int endFrac = endKHz % 1000;

            // The start uses the same split as the end, and %03d keeps leading zeros, so a 50 kHz
            // remainder prints as .050 rather than .50.
            freStr = String.valueOf(BASE_INT + startKHz / 1000) + "." + String.format("%03d", startKHz % 1000) + "~"
                    + String.valueOf(endInt) + "." + String.format("%03d", endFrac)
                    + "MHz";
        }


        return freStr;
    }

    /**
     * 设置读写器频率。
     *
     * @param FreMode   频点选择方式参数(1 Byte)	0:不使用频点表方式的频点选择 (配合ucBaseFre,ucChannSpc,ucChannNum)
     *                  1:使用频点表方式的频点选择 0~3 四个不同的频点表
     * @param FreBase   根据设置的频点表选择，失能频点/频段
     * @param FreTable  控制FreMode模式下的频点选择
     * @param ChannNum  信道数量 ucFreMode=0，为不使用频点表方式参数	信道数量( 1-50)信道数量 ucFreMode=!0，为使用频点表方式参数 (1 Byte) ucFreTable频点表选择的频点数量
     * @param ChannSpc  信道间隔  ucFreMode=0，为不使用频点表方式参数，	信道间隔５０或１２５ｋＨｚ(10,20 或 5,10)	ucFreMode=!0，为失能FreTable中的某个Bit。
     * @param FreHopTime 跳频间隔  0~15  ，0: 不使用跳频  ,1 ~15 : 跳频频率兼容其他读写器模式（单位：s）
     * @return true：成功，false：失败
     */
    public synchronized boolean setFrequency(byte FreMode, byte FreBase, byte[] FreTable, byte ChannNum, byte ChannSpc, byte FreHopTime) {
        // All arguments, FreTable included, are forwarded to the reader unchanged.
        return UHFApi.UhfSetFrequency(handle, FreMode, FreBase, FreTable, ChannNum, ChannSpc, FreHopTime, crcFlag.value);
    }

    /**
     * 获取读写器设备的UID。
     *
     * @return 返回UID
     */
    public synchronized String getReaderUID() {
        // A fixed 12-byte buffer receives the UID and all 12 bytes are converted, giving 24 hex
        // characters; null on failure.
        byte[] len = new byte[12];
        String uid = null;
        if (UHFApi.UhfGetReaderUID(handle, len, crcFlag.value)) {
            uid = StringUtility.bytes2HexString(len, len.length);
        }
        return uid;
    }

    /**
     * 根据EPC写标签数据（从指定位置写入数据。填入EPC号，去操作此标签）。
     *
     * @param accessPwd 标签访问密码
     * @param mem       数据区
     * @param addr      起始地址
     * @param data      写入的数据
     * @param epc       epc 号
     * @return true：写入成功，false：写入失败
     */
    public synchronized boolean writeDataByEPC(String accessPwd, BankEnum mem, int addr, String data, String epc) {

        // An empty password, EPC or data string returns false with no reader call.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc) || StringUtility.isEmpty(data)) return false;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] errCode = new byte[1];

        byte[] startAddress = new byte[2];
        byte[] WriteData = StringUtility.hexString2Bytes(data);//数据字符串转换成字节数组
        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        // The word count is the byte length halved, so data should hold whole words. Example:
        // "12345678" is 4 bytes and is sent as 2 words; a 3-byte value would be sent as 1 word.
        if (UHFApi.UhfWriteDataByEPC(handle, pwd, mem.value, startAddress, (byte) (WriteData.length / 2),
                epcs, WriteData, errCode, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "writeDataByEPC() err:" + errCode[0]);
            return false;
        }

        return true;
    }

    /**
     * 根据EPC擦除标签数据（从指定位置擦除数据。填入EPC号，去操作此标签）。
     *
     * @param accessPwd 标签访问密码
     * @param mem       数据区
     * @param addr      起始地址
     * @param data_num  擦除的数据字数
     * @param epc       epc 号
     * @return true：擦除成功，false：擦除失败
     */
    public synchronized boolean eraseDataByEPC(String accessPwd, BankEnum mem, int addr, int data_num, String epc) {

        // Only password and EPC are checked; data_num is cast to one byte as the number of words
        // to erase.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc)) return false;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] errCode = new byte[1];

        byte[] startAddress = new byte[2];

        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        if (UHFApi.UhfEraseDataByEPC(handle, pwd, mem.value, startAddress, (byte) (data_num),
                epcs, errCode, crcFlag.value) == false) {
            // On failure the reader's error code is logged and false returned.
            Log.e("UhfWithRLM", "eraseDataByEPC() err:" + errCode[0]);
            return false;
        }
        return true;
    }

    /**
     * 根据EPC锁定或解锁标签数据区。
     *
     * @param accessPwd 标签访问密码
     * @param lockCode  标签锁定或解锁代码
     * @param epc       epc 号
     * @return true：成功，false：失败
     */
    public synchronized boolean lockMemByEPC(String accessPwd, String lockCode, String epc) {

        // Password and EPC must be non-empty; lockCode is parsed from hex and can be the string
        // produced by generateLockCode.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc)) return false;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] errCode = new byte[1];

        byte[] lockData = StringUtility.hexString2Bytes(lockCode);//锁定代码字符串转换成字节数组

        // On failure the reader's error code is logged and false returned.
        if (UHFApi.UhfLockMemByEPC(handle, pwd, lockData, epcs, errCode, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "lockMemByEPC() err:" + errCode[0]);
            return false;
        }

        return true;
    }

    /**
     * 生成标签锁定或解锁程序参数（生成锁定程序的mask）。
     *
     * @param killMode   销毁密码锁的模式
     * @param accessMode 访问密码锁的模式
     * @param epcMode    EPC锁的模式
     * @param tidMode    TID锁的模式
     * @param userMode   USER锁的模式
     * @return 返回生成mask
     */
    public synchronized String generateLockCode(LockModeEnum killMode, LockModeEnum accessMode,
                                                LockModeEnum epcMode, LockModeEnum tidMode, LockModeEnum userMode) {
        // 返回
        byte[] retData;
        // The three bytes form a 24-bit value whose low 20 bits hold ten mask bits (bits 19 to 10)
        // and then ten action bits (bits 9 to 0), two of each per field.
        retData = new byte[3];
        byte kill = killMode.getValue();
        byte access = accessMode.getValue();
        byte uii = epcMode.getValue();
        byte mtid = tidMode.getValue();
        byte user = userMode.getValue();
        // All bytes start at zero, so the clearing branches below leave bits at zero. Per field,
        // mode 1 sets the higher action bit, 2 leaves both action bits clear, 3 sets both, 4 sets
        // the lower one; modes 1 to 4 also set the field's two mask bits, and any other value
        // clears mask and action.
        retData[0] = 0x00;
        retData[1] = 0x00;
        retData[2] = 0x00;
        //kill
        if (kill == 1) {
            // Kill field: mask 0x0C in byte 0, action bits 0x02 and 0x01 in byte 1.
            retData[0] |= 0x0C;
            retData[1] |= 0x02;
        } else if (kill == 2) {
            retData[0] |= 0x0C;
            retData[1] &= 0xFD;
        } else if (kill == 3) {
            retData[0] |= 0x0C;
            retData[1] |= 0x03;
        } else if (kill == 4) {
            retData[0] |= 0x0C;
            retData[1] |= 0x01;
        } else {
            retData[0] &= 0x03;
            retData[1] &= 0xFC;
        }

        //acess
        if (access == 1) {
            // Access field: mask 0x03 in byte 0, action bits 0x80 and 0x40 in byte 2.
            retData[0] |= 0x03;
            retData[2] |= 0x80;
        } else if (access == 2) {
            retData[0] |= 0x03;
            retData[2] &= 0x7F;
        } else if (access == 3) {
            retData[0] |= 0x03;
            retData[2] |= 0xC0;
        } else if (access == 4) {
            retData[0] |= 0x03;
            retData[2] |= 0x40;
        } else {
            retData[0] &= 0x0C;
            retData[2] &= 0x3F;
        }

        //uii
        if (uii == 1) {
            // EPC field: mask 0xC0 in byte 1, action bits 0x20 and 0x10 in byte 2.
            retData[1] |= 0xC0;
            retData[2] |= 0x20;
        } else if (uii == 2) {
            retData[1] |= 0xC0;
            retData[2] &= 0xDF;
        } else if (uii == 3) {
            retData[1] |= 0xC0;
            retData[2] |= 0x30;
        } else if (uii == 4) {
            retData[1] |= 0xC0;
            retData[2] |= 0x10;
        } else {
            retData[1] &= 0x3F;
            retData[2] &= 0xCF;
        }

        //mtid
        if (mtid == 1) {
            // TID field: mask 0x30 in byte 1, action bits 0x08 and 0x04 in byte 2.
            retData[1] |= 0x30;
            retData[2] |= 0x08;
        } else if (mtid == 2) {
            retData[1] |= 0x30;
            retData[2] &= 0xF7;
        } else if (mtid == 3) {
            retData[1] |= 0x30;
            retData[2] |= 0x0C;
        } else if (mtid == 4) {
            retData[1] |= 0x30;
            retData[2] |= 0x04;
        } else {
            retData[1] &= 0xCF;
            retData[2] &= 0xF3;
        }

        //user
        if (user == 1) {
            // User field: mask 0x0C in byte 1, action bits 0x02 and 0x01 in byte 2.
            retData[1] |= 0x0C;
            retData[2] |= 0x02;
        } else if (user == 2) {
            retData[1] |= 0x0C;
            retData[2] &= 0xFD;
        } else if (user == 3) {
            retData[1] |= 0x0C;
            retData[2] |= 0x03;
        } else if (user == 4) {
            retData[1] |= 0x0C;
            retData[2] |= 0x01;
        } else {
            retData[1] &= 0xF3;
            retData[2] &= 0xFC;
        }
        // Example: EPC set to LOCK and every other field HOLD gives the bytes 00 C0 20, returned
        // as a hex string for lockMemByEPC.
        return StringUtility.bytes2HexString(retData, retData.length);
    }

    /**
     * 根据EPC销毁标签
     *
     * @param killPwd 销毁标签的密码
     * @param epc     epc 号
     * @return  true:成功，false：失败
     */
    public synchronized boolean killTagByEPC(String killPwd, String epc) {

        // An empty kill password or EPC returns false; both are parsed as hex before the kill
        // call, whose error code is logged on failure.
        if (StringUtility.isEmpty(killPwd) || StringUtility.isEmpty(epc)) return false;
        byte[] errCode = new byte[1];

        byte[] killPwdHex = StringUtility.hexString2Bytes(killPwd);
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组

        if (UHFApi.UhfKillTagByEPC(handle, killPwdHex, epcs, errCode, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "killTagByEPC() err:" + errCode[0]);
            return false;
        }

        return true;
    }

    /**
     * 根据EPC读标签单帧最大数据
     *
     * @param accessPwd 标签访问密码
     * @param mem       数据区
     * @param addr      起始地址
     * @param epc       epc 号
     * @return String:数据
     */
    public synchronized String readMaxDataByEPC(String accessPwd, BankEnum mem, int addr,
                                                int dataLen, String epc) {

        // The reader decides how many words to return and reports that count in WordCount; null on
        // empty password or EPC, or on failure.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc)) return null;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] errCode = new byte[1];

        byte[] startAddress = new byte[2];
        byte[] WordCount = new byte[1];
        byte[] data = new byte[255];
        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        if (UHFApi.UhfReadMaxDataByEPC(handle, pwd, mem.value, startAddress, epcs,
                WordCount, data, errCode, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "readMaxDataByEPC() err:" + errCode[0]);
            return null;
        }
        // WordCount is read unsigned and doubled into bytes. Example: 0x20 words give 64 bytes,
        // 128 hex characters.
        String memData = StringUtility.bytes2HexString(data, (WordCount[0] & 0xFF) << 1);//读出的数据由字节数组转换成16进制字符串

        return memData;
    }

    /**
     * 写数据到弹出标签。
     *
     * @param pwd      密码
     * @param mem      待写入数据的存储区
     * @param addr     待写入数据的存储区起始地址
     * @param data_num 待写入数据字数
     * @param data     待写入数据
     * @return  写入标签的EPC，string：成功，null：失败
     */
    public synchronized String writeDataToSingleTag(String pwd, BankEnum mem, int addr,
                                                            int data_num, String data) {
        // Takes no EPC; the native call reports the EPC of the tag it wrote in succ_epc, with its
        // length in succ_epcLen, and that EPC is the return value.
        if (StringUtility.isEmpty(pwd) || StringUtility.isEmpty(data)) return null;
        byte[] pwds = StringUtility.hexString2Bytes(pwd);//密码字符串转换成字节数组
        byte[] datas = StringUtility.hexString2Bytes(data);//数据字符串转换成字节数组
        byte[] startAddress = new byte[2];
        byte[] errCode = new byte[1];
        String result = null;

        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        byte[] succ_epcLen = new byte[1];
        byte[] succ_epc = new byte[255];

        // data_num is sent as a one-byte word count with the parsed data bytes; on failure the
        // error code is logged and null returned.
        if (UHFApi.UhfWriteDataToSingleTag(handle, pwds, mem.value, startAddress, (byte) data_num,
                datas, succ_epc, succ_epcLen, errCode, crcFlag.value)) {

            result = StringUtility.bytes2HexString(succ_epc, succ_epcLen[0]);
        } else {
            Log.e("UhfWithRLM", "writeDataToSingleTag() err:" + errCode[0]);
        }

        return result;
    }

    /**
     * 标签块写数据（从指定location写入数据，数据以块（block）为单位），该命令将块作为一个字节块来处理，但不能保证块同时执行。
     *
     * @param accessPwd 密码的16进制字符串格式（必须输入有效的访问密码）
     * @param mem       数据所在的区域地址
     * @param addr      写入数据的起始地址
     * @param data_len  写入数据的字数
     * @param data      要写入的数据
     * @param epc       对标签进行写入操作的EPC号
     * @return  true：成功，false：失败
     */
    public synchronized boolean blockWriteDataByEPC(String accessPwd, BankEnum mem, int addr,
                                                    int data_len, String data, String epc) {

        // An empty password, data or EPC returns false before the reader is touched.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data) || StringUtility.isEmpty(epc)) {
            return false;
        }
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] yourDate = StringUtility.hexString2Bytes(data);
        byte[] rfu = new byte[1];
        byte[] Wnum = new byte[1];
        byte[] errCode = new byte[1];
        byte[] epcRf = new byte[255];

        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] startAddress = new byte[2];
        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;


        // data_len is sent as a one-byte word count with the target EPC and data; failure logs the
        // error code and returns false.
        if (UHFApi.UhfBlockWriteDataByEPC(handle, pwd, mem.value, startAddress,
                (byte) data_len, epcs, yourDate, errCode, rfu, Wnum, epcRf, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "blockWriteDataByEPC() err:" + errCode[0]);
            return false;
        }

        return true;
    }

    /**
     * 标签块写数据（从指定location写入数据，数据以块（block）为单位），该命令将块作为一个字节块来处理，但不能保证块同时执行。
     *
     * @param login_pwd 密码的16进制字符串格式（必须输入有效的访问密码）
     * @param mem_num   数据所在的区域地址
     * @param StartAdd  写入数据的起始地址
     * @param Wlen      写入数据的字数
     * @param yourData  要写入的数据
     * @return  写入标签的EPC，string：成功，null：失败
     */
    public synchronized String blockWriteDataToSingleTag(String login_pwd, BankEnum mem_num, int StartAdd,
                                                                 int Wlen, String yourData) {

        // No EPC is taken; the reader reports the EPC of the tag it wrote, which becomes the
        // return value.
        if (StringUtility.isEmpty(login_pwd) || StringUtility.isEmpty(yourData)) {
            return null;
        }
        byte[] pwd = StringUtility.hexString2Bytes(login_pwd);
        byte[] data = StringUtility.hexString2Bytes(yourData);
        byte[] epc = new byte[255];
        byte[] epcLen = new byte[1];
        byte[] wordCnt = new byte[1];
        byte[] errCode = new byte[1];
        byte[] rfu = new byte[1];

        byte[] startAddress = new byte[2];
        String result = null;

        if (StartAdd > 127) {
            startAddress[0] = (byte) ((StartAdd >> 7) | 0x80);
            startAddress[1] = (byte) (StartAdd & 0x7F);
        } else
            startAddress[0] = (byte) StartAdd;


        if (UHFApi.UhfBlockWriteDataToSingleTag(handle, pwd, mem_num.value, startAddress,
                (byte) Wlen, data, epc, epcLen, wordCnt, errCode, rfu, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "blockWriteDataToSingleTag() err:" + errCode[0]);
        } else {
            // Only epcLen[0] bytes of the 255-byte EPC buffer are converted.
            result = StringUtility.bytes2HexString(epc, epcLen[0]);
        }
        return result;
    }

    /**
     * 读取单一标签单帧最大数据
     *
     * @param accessPwd 密码的16进制字符串格式（必须输入有效的访问密码）
     * @param mem       数据所在的区域地址
     * @param addr      读取数据的起始地址
     * @param num       读取数据的字数
     * @return 标签的EPC与读取到的数据，null：失败
     */
    public synchronized SimpleRFIDEntity readMaxDataFromSingleTag(String accessPwd, BankEnum mem, int addr, int num) {

        // Reads from one responding tag without an EPC; the reader reports both that tag's EPC and
        // how many words it read.
        if (StringUtility.isEmpty(accessPwd)) return null;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] errCode = new byte[1];

        byte[] startAddress = new byte[2];
        byte[] dataLen = new byte[1];
        byte[] data = new byte[255];
        byte[] epcLen = new byte[1];
        byte[] epc = new byte[255];

        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        if (UHFApi.UhfReadMaxDataFromSingleTag(handle, pwd, mem.value, startAddress, dataLen,
                data, epc, epcLen, errCode, crcFlag.value) == false) {
            Log.e("UhfWithRLM", "readMaxDataFromSingleTag() err:" + errCode[0]);
            return null;
        }

        // The entity holds the EPC hex and the fixed type label "UHF"; its data is dataLen words,
        // read unsigned and doubled into bytes.
        SimpleRFIDEntity entity = new SimpleRFIDEntity(StringUtility.bytes2HexString(epc, epcLen[0]), "UHF");
        entity.setData(StringUtility.bytes2HexString(data, (dataLen[0] & 0xFF) << 1));
        return entity;
    }

    /**
     * 擦除弹出标签
     *
     * @param pwd      密码
     * @param mem      存储区的值
     * @param addr     起始地址
     * @param data_num 擦除的数据长度
     * @return string：成功，null：失败
     */
    public synchronized String eraseDataFromSingleTag(String pwd, BankEnum mem, int addr, int data_num) {

        // Only the password is checked for emptiness; data_num is cast to one byte as the word
        // count.
        if (StringUtility.isEmpty(pwd)) return null;
        byte[] pwds = StringUtility.hexString2Bytes(pwd);
        byte[] errCode = new byte[1];

        byte[] startAddress = new byte[2];
        byte[] data = new byte[255];

        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        String result = null;

        if (UHFApi.UhfEraseDataFromSingleTag(handle, pwds, mem.value, startAddress, (byte) data_num,
                data, errCode, crcFlag.value)) {
            // The reply length comes from its first byte: the top five bits give a word count, one
            // more word is added and the total doubled. Shift binds looser than plus, so this is
            // ((data[0] >> 3) + 1) << 1. Example: 0x30 gives 48 >> 3 = 6, then 7 words, 14 bytes.
            result = StringUtility.bytes2HexString(data, ((int) data[0] >> 3) + 1 << 1);
        } else {
            Log.e("UhfWithRLM", "eraseDataFromSingleTag() err:" + errCode[0]);
        }


        return result;
    }

    /**
     * 锁定弹出标签
     *
     * @param pwd  密码
     * @param mask 锁定掩码参数
     * @return string：成功，null：失败
     */
    public synchronized String lockMemFromSingleTag(String pwd, String mask) {

        if (StringUtility.isEmpty(pwd)) return null;
        byte[] pwds = StringUtility.hexString2Bytes(pwd);
        byte[] errCode = new byte[1];

        byte[] mask_data = StringUtility.hexString2Bytes(mask);
        byte[] data = new byte[255];
        String result = null;

        if (UHFApi.UhfLockMemFromSingleTag(handle, pwds, mask_data, data, errCode, crcFlag.value)) {
            // Same first-byte length rule as eraseDataFromSingleTag; on failure the error code is
            // logged and null returned.
            result = StringUtility.bytes2HexString(data, ((int) data[0] >> 3) + 1 << 1);
        } else {
            Log.e("UhfWithRLM", "lockMemFromSingleTag() err:" + errCode[0]);
        }
        return result;
    }

    /**
     * 销毁弹出标签
     *
     * @param killPwd 销毁标签密码
     * @return  String：成功，null：失败
     */
    public synchronized String killSingleTag(String killPwd) {
        if (StringUtility.isEmpty(killPwd)) return null;
        byte[] errCode = new byte[1];
        byte[] datas = new byte[255];

        byte[] password = StringUtility.hexString2Bytes(killPwd);
        String result = null;

        if (UHFApi.UhfKillSingleTag(handle, password, datas, errCode, crcFlag.value)) {
            // Same first-byte length rule as eraseDataFromSingleTag.
            result = StringUtility.bytes2HexString(datas, ((int) datas[0] >> 3) + 1 << 1);
        } else {
            Log.e("UhfWithRLM", "killSingleTag() err:" + errCode[0]);
        }
        return result;
    }


    /**
     * 获取硬件序列号
     *
     * @return String：成功，null：失败
     */
    public synchronized String getHardwareSerialNumber() {
        byte[] fact = new byte[6];
        byte[] version = new byte[3];
        String serial = null;
        // The version query fills a 6-byte and a 3-byte buffer; this method returns the 6-byte one
        // as 12 hex characters, and getSoftwareVersion runs the same query again for the other.
        if (UHFApi.UhfGetVersion(handle, fact, version, crcFlag.value)) {
            serial = StringUtility.bytes2HexString(fact, fact.length);
        }
        return serial;
    }

    /**
     * 获取软件版本号
     *
     * @return String：成功，null：失败
     */
    public synchronized String getSoftwareVersion() {
        byte[] fact = new byte[6];
        byte[] version = new byte[3];
        String v = null;
        // Same query as getHardwareSerialNumber, but the 3-byte buffer is returned, as 6 hex
        // characters.
        if (UHFApi.UhfGetVersion(handle, fact, version, crcFlag.value)) {
            v = StringUtility.bytes2HexString(version, version.length);
        }
        return v;
    }


    /**
     * 读取单一标签数据
     *
     * @param pwd      密码
     * @param mem      存储区的值
     * @param addr     起始地址
     * @param data_num 读取的数据长度
     * @return 标签的EPC与读出的数据：成功，null：失败
     */
    public synchronized SimpleRFIDEntity readDataFromSingleTag(String pwd, BankEnum mem, int addr, int data_num) {

        // Only the password is checked; the tag's EPC and the read data both come back from the
        // single native call.
        if (StringUtility.isEmpty(pwd)) return null;
        SimpleRFIDEntity entity = null;
        byte[] pwds = StringUtility.hexString2Bytes(pwd);
        byte[] datas = new byte[255];
        byte[] errCode = new byte[1];
        byte[] startAddress = new byte[2];

        if (addr > 127) {
            startAddress[0] = (byte) ((addr >> 7) | 0x80);
            startAddress[1] = (byte) (addr & 0x7F);
        } else
            startAddress[0] = (byte) addr;

        byte[] succ_epcLen = new byte[1];
        byte[] succ_epc = new byte[255];


        if (UHFApi.UhfReadDataFromSingleTag(handle, pwds, mem.value, startAddress, (byte) data_num,
                datas, succ_epc, succ_epcLen, errCode, crcFlag.value)) {
            entity = new SimpleRFIDEntity(StringUtility.bytes2HexString(succ_epc, succ_epcLen[0]), "UHF");
            // The data length comes from the data_num argument, two bytes per word, not from the
            // reply.
            entity.setData(StringUtility.bytes2HexString(datas, data_num << 1));
        } else {
            Log.e("UhfWithRLM", "readDataFromSingleTag() err:" + errCode[0]);
        }
        return entity;
    }

    /**
     * 快速读取
     *
     * @param password 密码
     * @param mem_num  标签数据区地址
     * @param adr      标签数据区起始地址
     * @param len      读取的字(Word)数量
     * @param mode     1：通过EPC过滤标签
     *                 2：通过指定UII过滤标签
     *                 其他：不使用过滤
     * @return  true：成功，false：失败
     */
    public synchronized boolean startReadDataFromMultiTag(String password, BankEnum mem_num, int adr, int len,
                                                          int mode) {
        // An empty password returns false before any reader call.
        if (StringUtility.isEmpty(password)) return false;
        byte[] pwd = StringUtility.hexString2Bytes(password);
        byte[] startAddress = new byte[2];
        if (adr > 127) {
            startAddress[0] = (byte) ((adr >> 7) | 0x80);
            startAddress[1] = (byte) (adr & 0x7F);
        } else
            startAddress[0] = (byte) adr;

        // mode picks the filter: 1 sends type 0 with the two fixed bytes 0x03 0x20, 2 sends type 1
        // with filter bytes built from bank, address and length, and any other mode keeps type 0
        // with a null filter.
        byte sType = 0;
        byte[] sUII = null;
        if (mode == 1) {
            sType = 0;
            sUII = new byte[2];
            sUII[0] = 0x03;
            sUII[1] = 0x20;
        } else if (mode == 2) {//只支持标签UII过滤
            sType = 1;
            // A set high bit means the address took two bytes, so the filter is six bytes with the
            // length at index 2 between the two address bytes; otherwise it is five bytes with the
            // length right after the single address byte.
            if ((startAddress[0] & 0x80) == 0x80) {
                sUII = new byte[6];
                //过滤uii
                sUII[0] = mem_num.value;
                sUII[1] = startAddress[0];
                sUII[3] = startAddress[1];
                sUII[2] = (byte) len;
                sUII[4] = 0x03;
                sUII[5] = 0x20;
            } else {
                sUII = new byte[5];
                //过滤uii
                sUII[0] = mem_num.value;
                sUII[1] = startAddress[0];
                sUII[2] = (byte) len;
                sUII[3] = 0x03;
                sUII[4] = 0x20;
            }
        }
        // len is sent as a one-byte word count; this call only reports whether the command was
        // accepted and returns no tag data.
        return UHFApi.UhfStartReadDataFromMultiTag(handle, pwd, mem_num.value, startAddress, (byte) len,
                sType, sUII, crcFlag.value);
    }

    /**
     * 获取弹出标签数据
     *
     * @param uStatus    data返回状态
     * @param ufData_len 读取到的第一段data长度
     * @param ufReadData 读取到的第一段data
     * @param usData_len 读取到的第二段data长度
     * @param usReadData 读取到的第二段data
     * @param uUii       标签的EPC号
     * @param uLenUii    标签的EPC号长度
     * @return  true：成功，false：失败
     */
    public synchronized boolean getDataFromMultiTag(byte[] uStatus, byte[] ufData_len, byte[] ufReadData,
                                                    byte[] usData_len, byte[] usReadData, byte[] uUii, byte[] uLenUii) {
        // Every array is allocated by the caller and filled by the native call; no CRC byte is
        // passed and no conversion is done here.
        return UHFApi.UhfGetDataFromMultiTag(handle, uStatus, ufData_len, ufReadData,
                usData_len, usReadData, uUii, uLenUii);
    }

    /**
     * 读取模块寄存器数据
     *
     * @param RADD  0-255
     * @param RLEN  长度（Byte）
     * @return 返回寄存器的操作值，以16进制表示，null：失败
     */
    public synchronized String getRegister(int RADD, int RLEN) {
        byte[] errCode = new byte[1];
        byte[] RDATA = new byte[1];
        String reg = null;
        // RDATA holds one byte and only RDATA[0] is converted, so the result is a single byte in
        // hex whatever RLEN asks for.
        if (UHFApi.UhfGetRegister(handle, RADD, RLEN, errCode, RDATA, crcFlag.value)) {
            reg = StringUtility.byte2HexString(RDATA[0]);
        }
        return reg;
    }

    /**
     * 写入模块寄存器数据
     *
     * @param RADD  0-255
     * @param RLEN  长度（Byte）
     * @param RDATA 寄存器值
     * @return true：成功，false：失败
     */
    public synchronized boolean setRegister(int RADD, int RLEN, String RDATA) {
        byte[] errCode = new byte[1];
        // RDATA is parsed from hex; RADD and RLEN are sent as given.
        byte[] V = StringUtility.hexString2Bytes(RDATA);
        return UHFApi.UhfSetRegister(handle, RADD, RLEN, V, errCode, crcFlag.value);
    }

    /**
     * 恢复模块寄存器默认值
     *
     * @return
     *          true：成功，false：失败
     */
    public synchronized boolean resetRegister() {
        // Restores register defaults on the reader; saveRegister is the separate call that stores
        // register values.
        return UHFApi.UhfResetRegister(handle, crcFlag.value);
    }

    /**
     * 保存模块寄存器参数
     *
     * @return true：成功，false：失败
     */
    public synchronized boolean saveRegister() {
        return UHFApi.UhfSaveRegister(handle, crcFlag.value);
    }

    /**
     * 进入低功耗状态
     *
     * @return true：成功，false：失败
     */
    public synchronized boolean enterSleepMode() {
        // Sends the sleep command with the current handle; handle is left as it is.
        return UHFApi.UhfEnterSleepMode(handle, crcFlag.value);
    }

    /**
     * 初始化升级请求
     *
     * @return 成功时返回record_code录码，失败时返回null
     */
    public synchronized byte[] updateInit() {
        byte[] record_code = new byte[4];
        byte[] errCode = new byte[1];
        // This passes the UART path and baud rate instead of handle. Success is the return value 1
        // rather than true. crcFlag must already be set by open.
        if (UHFApi.UhfUpdateInit(this.config.getUart(), this.config.getBaudrate(), errCode, record_code, crcFlag.value) == 1) {
            return record_code;
        }
        return null;
    }

    /**
     * 升级发送32位序列码
     *
     * @param pRN32 32位序列码
     * @return true：成功，false：失败
     */
    public synchronized boolean updateSendRN32(byte[] pRN32) {
        byte[] errCode = new byte[1];
        // pRN32 is forwarded as given; the error code is filled but only the boolean is returned.
        return UHFApi.UhfUpdateSendRN32(handle, pRN32, errCode, crcFlag.value);
    }

    /**
     * 发送源文件长度
     *
     * @param FILESIZE 源文件长度
     * @return true：成功，false：失败
     */
    public synchronized boolean updateSendSize(byte[] FILESIZE) {
        byte[] errCode = new byte[1];
        // FILESIZE is a caller-built byte array forwarded as given.
        return UHFApi.UhfUpdateSendSize(handle, errCode, FILESIZE, crcFlag.value);
    }

    /**
     * 发送数据包
     *
     * @param PACKNUM       包编号
     * @param LASTPACK      是否最后一包
     * @param Data_len      数据长度
     * @param TRANDATA      数据
     * @return true：成功，false：失败
     */
    public synchronized boolean updateSendData(byte PACKNUM, byte LASTPACK, int Data_len, byte[] TRANDATA) {
        byte[] errCode = new byte[1];
        // Each packet carries its number, length and data; LASTPACK marks the final packet as the
        // caller decides.
        return UHFApi.UhfUpdateSendData(handle, errCode, PACKNUM, LASTPACK, Data_len, TRANDATA, crcFlag.value);
    }

    /**
     * 升级提交
     *
     * @return true：成功，false：失败
     */
    public synchronized boolean updateCommit() {
        byte[] errCode = new byte[1];
        // Only the boolean result is returned; the error code array is not read.
        return UHFApi.UhfUpdateCommit(handle, errCode, crcFlag.value);
    }

    /**
     * 修改标签EPC号
     *
     * @param accessPwd 密码的16进制字符串格式（必须输入有效的访问密码）
     * @param epcLen    要修改的EPC号字数
     * @param epc       新的EPC号
     * @return 单一标签修改的EPC号，String：成功，null：失败
     */
    public synchronized String blockWriteEPCToSingleTag(String accessPwd, int epcLen, String epc) {
        // Writes a new EPC to one responding tag; epcLen is the new EPC length in words, cast to
        // one byte.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc)) return null;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);//访问密码
        byte[] epcs = StringUtility.hexString2Bytes(epc);//EPC字符串转换成字节数组
        byte[] errCode = new byte[1];
        byte[] RFU = new byte[1];
        byte[] RFU1 = new byte[1];
        byte[] WNUM = new byte[255];
        String result = null;
        byte[] lenepc = new byte[1];
        if (UHFApi.UhfBlockWriteEPCToSingleTag(handle, pwd, (byte) epcLen, epcs, WNUM, lenepc, RFU, errCode, RFU1, crcFlag.value)) {
            // The resulting EPC is read out of the WNUM buffer, taking lenepc[0] bytes.
            result = StringUtility.bytes2HexString(WNUM, lenepc[0]);
        } else {
            Log.e("UhfWithRLM", "blockWriteEPCToSingleTag() err:" + errCode[0]);
        }

        return result;
    }

    /**
     * 根据EPC修改标签EPC号
     *
     * @param accessPwd 密码的16进制字符串格式（必须输入有效的访问密码）
     * @param epcLen    要修改的EPC号字数
     * @param epc       新的EPC号
     * @param yourEPC   要操作的标签EPC号
     * @return true：成功，false：失败
     */
    public synchronized boolean blockWriteEPCByEPC(String accessPwd, int epcLen, String epc, String yourEPC) {
        // yourEPC names the target tag and epc the new value; only password and new EPC are tested
        // for emptiness.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(epc)) return false;
        byte[] pwd = StringUtility.hexString2Bytes(accessPwd);//访问密码
        byte[] epcs = StringUtility.hexString2Bytes(epc);//新EPC字符串转换成字节数组
        byte[] data = StringUtility.hexString2Bytes(yourEPC);//EPC字符串转换成字节数组
        byte[] errCode = new byte[1];
        byte[] RFU = new byte[1];
        byte[] RFU1 = new byte[1];
        byte[] WNUM = new byte[255];
        // Target EPC bytes (data) come before the new EPC bytes (epcs) in the native call's
        // argument order.
        if (UHFApi.UhfBlockWriteEPCByEPC(handle, pwd, (byte) epcLen, data, epcs, errCode, RFU, RFU1, WNUM, crcFlag.value)) {
            return true;
        } else {
            Log.e("UhfWithRLM", "blockWriteEPCByEPC() err:" + errCode[0]);
            return false;
        }
    }

    /**
     * 添加过滤器
     *
     * @param filterNum 要添加过滤器的序号
     * @param memBank   数据源区域
     * @param bitAdr    添加起始bit地址
     * @param filterStr filter16进制字符串
     * @return true：添加成功，false：添加失败
     */
    public synchronized boolean addFilter(int filterNum, BankEnum memBank, int bitAdr, String filterStr) {
        // An empty filter string returns false. NON, MTL and MBL are fixed values sent with every
        // filter.
        if (StringUtility.isEmpty(filterStr)) return false;
        byte[] filter = StringUtility.hexString2Bytes(filterStr);
        byte[] RFU = new byte[1];
        byte NON = 0x00;
        byte MTL = 0x04;
        byte MBL = 0x00;

        byte[] startAddress = new byte[2];
        // The bit address uses the same one- or two-byte encoding as word addresses elsewhere.
        // Example: bit 256 gives 256 >> 7 = 2, so 0x82, and 256 & 0x7F = 0, so 0x00.
        if (bitAdr > 127) {
            startAddress[0] = (byte) ((bitAdr >> 7) | 0x80);
            startAddress[1] = (byte) (bitAdr & 0x7F);
        } else
            startAddress[0] = (byte) bitAdr;

        return UHFApi.UhfAddFilter(handle, (byte) filterNum, NON, MTL, memBank.value, startAddress,
                filter, MBL, RFU, crcFlag.value);
    }


    /**
     * 删除过滤器
     *
     * @param filterNum 要删除的序号
     * @return true：成功，false：失败
     */
    public synchronized boolean deleteFilterByIndex(int filterNum) {
        byte[] RFU = new byte[1];
        // filterNum is cast to one byte before sending.
        return UHFApi.UhfDeleteFilterByIndex(handle, (byte) filterNum, RFU, crcFlag.value);
    }

    /**
     * 开始读取过滤器
     *
     * @param filterNum 要读取的序号
     * @param sta       状态
     * @return
     *          true：成功，false：失败
     */
    public synchronized boolean startGetFilterByIndex(int filterNum, int sta) {
        byte[] RFU = new byte[1];

        // Sends index and status as bytes; the filter contents are read with readFilterByIndex
        // into caller arrays.
        return UHFApi.UhfStartGetFilterByIndex(handle, (byte) filterNum, (byte) sta, RFU, crcFlag.value);
    }

    /**
     * 读取过滤器
     *
     * @param Sindex 存储过滤器的序号
     * @param Slen   存储过滤器的长度
     * @param Stared 存储过滤器的目标
     * @param sta    存储过滤器的动作
     * @param MemBnak 标签数据区地址
     * @param Startadd 起始bit地址
     * @param Leng      长度
     * @param pMastr    掩码
     * @param MBL       截断标志
     * @return  true：成功，false：失败
     */
    public synchronized boolean readFilterByIndex(byte[] Sindex, byte[] Slen, byte[] Stared, byte[] sta,
                                                  byte[] MemBnak, byte[] Startadd, byte[] Leng, byte[] pMastr, byte[] MBL) {
        byte[] RFU = new byte[1];
        // Takes no CRC byte; every output array is supplied and sized by the caller.
        return UHFApi.UhfReadFilterByIndex(handle, RFU, Sindex, Slen, Stared, sta, MemBnak, Startadd, Leng, pMastr, MBL);
    }

    /**
     * 选择过滤器
     *
     * @param SessionSelect 过滤器序号
     * @param SelectSta     数量
     * @return
     *          true：成功，false：失败
     */
    public synchronized boolean selectFilterByIndex(int SessionSelect, int SelectSta) {
        byte[] RFU = new byte[1];

        // Both arguments are cast to single bytes before sending.
        return UHFApi.UhfSelectFilterByIndex(handle, (byte) SessionSelect, (byte) SelectSta, RFU, crcFlag.value);
    }
}
