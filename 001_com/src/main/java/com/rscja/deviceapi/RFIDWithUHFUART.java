/*
 * Drives a UHF RFID reader module over a UART. It turns Java calls into calls on the DeviceAPI
 * singleton and decodes the char arrays that come back, where index 0 is a status that is 0x00 on
 * success and, for several reads, index 1 is a payload length with the payload starting at index
 * 2. A shared instance comes from getInstance; init or init(Context) must succeed before tag work,
 * and free undoes it. Continuous inventory runs as start, poll, stop, with TidLength and
 * isContainReserved deciding how packet bytes split into TID, user and reserved fields. Location
 * search reuses that loop on a thread that averages RSSI and posts it to a main-looper Handler.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.utility.LogUtility;
import com.rscja.utility.NumberUtility;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UHF操作API
 *
 */
public class RFIDWithUHFUART extends UhfBase implements IUHF {
    /**
     * Log tag shared by every message this class writes, built from the common utility prefix so
     * the output can be filtered together.
     */
    private static final String TAG = StringUtility.TAG + "UHF";
    /**
     * Lazily created shared instance, handed out by getInstance and reused for the life of the
     * process.
     */
    private static RFIDWithUHFUART single = null;
    /**
     * TID size in 16-bit words; the packet parsers take TidLength * 2 chars as the TID and treat
     * any bytes after that as user data. The default of 6 gives a 12-byte TID. Only
     * setEPCAndTIDUserModeEx and setEPCAndUserReservedModeEx change it.
     */
    private int TidLength = 6;
    /**
     * When true, the parsers shift fields after decoding: user data becomes reserved, the TID slot
     * becomes user, and TID is set to null. Only setEPCAndUserReservedModeEx with model 0x03 sets
     * it.
     */
    private boolean isContainReserved = false;
    /**
     * Copied once from StringUtility.DEBUG; gates the verbose parameter dumps in the lock, Gen2
     * and permalock methods.
     */
    private boolean DEBUG = StringUtility.DEBUG;
    /**
     * Device configuration read at construction; supplies the UART path and device name used by
     * powerOn, init and free. setUart can change it.
     */
    protected DeviceConfiguration config;

    /**
     * 构造方法，获取UHF设备配置
     */
    protected RFIDWithUHFUART() throws ConfigurationException {
        // builderUHFConfiguration may throw ConfigurationException, which reaches getInstance's
        // caller; in that case single stays null and the next getInstance call tries again.
        config = DeviceConfiguration.builderUHFConfiguration();
    }

    /**
     * 获取RFIDWithUHFUART对象实例 <br>
     */
    public static synchronized RFIDWithUHFUART getInstance() throws ConfigurationException {
        // The method is already synchronized, so the inner block and second null check only repeat
        // that guarantee; the first call creates the instance and every later call returns the
        // same object.
        if (single == null) {
            synchronized (RFIDWithUHFUART.class) {
                if (single == null) {
                    single = new RFIDWithUHFUART();
                }
            }
        }
        return single;
    }

    /**
     * Receive buffer of 512 chars shared by readTagFromBuffer and the location thread's readRssi;
     * each of them zero-fills it before asking the device for the next packet.
     */
    private char[] uhfdata = new char[512];
    /**
     * Last state passed to setConnectStatus; getConnectStatus returns it.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    private ConnectionStatusCallback<Object> btStatusCallback = null;
    /**
     * Chooses the power path: true makes powerOn and free go through Module with the stored
     * context, false uses UHFInit and UHFFree with the configured device name.
     */
    private boolean isPowerOnBySystem = false;
    Context context = null;

    /**
     * 上电并初始化设备
     *
     * @return true：成功 false：失败
     */
    private boolean powerOn() {
        // CONNECTING is reported before any hardware call. If UHFInit fails this method leaves the
        // state as it is, and init then sets DISCONNECTED on its failure path.
        setConnectStatus(ConnectionStatus.CONNECTING);
        if (isPowerOnBySystem) {// 上电
            try {
                // The Module branch needs the context stored by setPowerOnBySystem or
                // init(Context).
                if (!Module.getInstance().powerOn(this.context, 3)) {
                    Log.e(TAG, "uhf PowerOn fail!");
                    setConnectStatus(ConnectionStatus.DISCONNECTED);
                    return false;
                }
            } catch (ConfigurationException e) {

            }
        } else {
            // 设备端初始化
            int ret = getDeviceAPI().UHFInit(config.getDeviceName());
            if (ret != 0) {
                return false;
            }
        }
        return true;
    }

    private void setConnectStatus(ConnectionStatus connectionStatus) {
        // The callback runs before the field is updated, so a getConnectStatus call made inside
        // the callback still sees the previous state.
        if (btStatusCallback != null) {
            btStatusCallback.getStatus(connectionStatus, "UHF UART");
        }
        this.connectionStatus = connectionStatus;
    }

    /**
     * Most device calls go through this protected hook, so a subclass can supply another
     * DeviceAPI. lockMem, uhfGBTagLock, killTag and the firmware update methods call
     * DeviceAPI.getInstance() directly and ignore an override.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * Set when a continuous inventory starts and cleared by stopInventory, stopLocation and free.
     * It blocks a second start, and the location thread loops while it stays true.
     */
    private boolean isRuning = false;

    /**
     * Call before init so that the new UART is the one opened.
     */
    public synchronized void setUart(String uart) {
        config.setUart(uart);
        // Setting the name to "unknown" means the init fallback that matches four specific device
        // names never runs, and UHFInit and UHFFree receive "unknown" as the device name.
        config.setDeviceName("unknown");
    }

    /**
     * 设置由系统管理上电，主要用于系统界面，判断设备是否有占用
     */
    public synchronized void setPowerOnBySystem(Context context) {
        this.isPowerOnBySystem = true;
        this.context = context;
    }

    /**
     * 上电并初始化设备，设备上电后，您需要给他初始化<br>
     *
     * @return true：成功 false：失败
     */
    public synchronized boolean init() {
        // ret is still -1 when the log on the power-on failure path runs, so that log does not
        // show a real UHFInit code.
        int ret = -1;
        if (powerOn()) {
            // Any result of 0 or more counts as connected; only negative values fall through to
            // the retry below.
            ret = getDeviceAPI().UHFOpenAndConnect_Ex(config.getUart());
            Log.i(TAG, "init() Uart = " + config.getUart());
            if (ret > -1) {
                setPowerOn(true);
                setConnectStatus(ConnectionStatus.CONNECTED);
                return true;
            }

            // 4000连接方式
            Log.e(TAG, "init() err UHFOpenAndConnect result:" + ret);
            String deviceName = config.getDeviceName();
            // For the four listed device names the port is closed and opened again with the
            // non-_Ex open call before init gives up.
            if (deviceName.equals(DeviceConfiguration.C4000_6577)
                    || deviceName.equals(DeviceConfiguration.C4000_6582) || deviceName.equals(DeviceConfiguration.C4050_6582)
                    || deviceName.equals(DeviceConfiguration.C4050_8909)) {
                getDeviceAPI().UHFCloseAndDisconnect();
                ret = getDeviceAPI().UHFOpenAndConnect(config.getUart());
                if (ret > -1) {
                    setPowerOn(true);
                    setConnectStatus(ConnectionStatus.CONNECTED);
                    return true;
                }
            }
        } else {
            Log.e(TAG, "init() err UHFInit result:" + ret);
        }

        // Every failure path ends here, so a failed init always leaves the status at DISCONNECTED
        // and powerOn false.
        setConnectStatus(ConnectionStatus.DISCONNECTED);
        return false;
    }

    @Override
    public synchronized boolean init(Context context) {
        this.context = context;
        // init(Context) keeps the context for the Module power path and then uses the init_R2000
        // sequence, not the no-argument init.
        return init_R2000();
    }

    public synchronized boolean init_R2000() {
        int ret = -1;
        if (powerOn()) {
            // Unlike init(), the first attempt here already uses UHFOpenAndConnect, so for the
            // four listed device names the retry repeats the same call after closing the port.
            ret = getDeviceAPI().UHFOpenAndConnect(config.getUart());

            Log.i(TAG, "init() Uart = " + config.getUart());
            if (ret > -1) {
                setPowerOn(true);
                setConnectStatus(ConnectionStatus.CONNECTED);
                return true;
            }

            // 4000连接方式
            Log.e(TAG, "init() err UHFOpenAndConnect result:" + ret);
            String deviceName = config.getDeviceName();
            if (deviceName.equals(DeviceConfiguration.C4000_6577)
                    || deviceName.equals(DeviceConfiguration.C4000_6582) || deviceName.equals(DeviceConfiguration.C4050_6582)
                    || deviceName.equals(DeviceConfiguration.C4050_8909)) {
                getDeviceAPI().UHFCloseAndDisconnect();
                ret = getDeviceAPI().UHFOpenAndConnect(config.getUart());
                if (ret > -1) {
                    setPowerOn(true);
                    setConnectStatus(ConnectionStatus.CONNECTED);
                    return true;
                }
            }

        } else {
            Log.e(TAG, "init() err UHFInit result:" + ret);
        }

        setConnectStatus(ConnectionStatus.DISCONNECTED);
        return false;
    }

    /**
     * 释放设备
     *
     */
    @Override
    public synchronized boolean free() {
        // The UART is closed before power is removed on both paths.
        getDeviceAPI().UHFCloseAndDisconnect();

        // Clearing the flag ends the location thread's loop. Removing what-code 1 (CLEAN) stops
        // the decaying location callbacks that are still queued.
        isRuning = false;
        if (handler != null) {
            handler.removeMessages(1);
        }
        if (isPowerOnBySystem) {
            setPowerOn(false);
            setConnectStatus(ConnectionStatus.DISCONNECTED);
            try {
                // On the system path the result of Module.powerOff is returned, and
                // isPowerOnBySystem stays true for the next init.
                return Module.getInstance().powerOff(this.context, 3);
            } catch (ConfigurationException e) {
                return false;
            }
        } else {
            // UHFFree's result is only logged; this path always returns true and resets
            // isPowerOnBySystem.
            int result = getDeviceAPI().UHFFree(config.getDeviceName());
            Log.i(TAG, "free()  UHFFree result:" + result);
            setPowerOn(false);
            setConnectStatus(ConnectionStatus.DISCONNECTED);
            isPowerOnBySystem = false;
            return true;
        }
    }

    /**
     * 获取UHF固件的版本信息
     *
     */
    @Override
    public synchronized String getVersion() {
        // Unlike most getters this one checks the powerOn flag first and returns null before
        // touching the device if init has not succeeded.
        if (!isPowerOn()) {
            return null;
        }

        char[] data = getDeviceAPI().UHFGetHwType();
        if (data != null && data[0] == 0x00) {
            // The payload length is in data[1] and the text starts at data[2]; for example data[1]
            // = 5 copies indices 2 to 6 into a 5-char string.
            data = Arrays.copyOfRange(data, 2, data[1] + 2);
            return new String(data);
        } else {
            Log.e(TAG, "getHardwareType() err:" + (data == null ? "null" : data[0]));
            return null;
        }
    }

    /**
     * 获取UHF输出功率
     *
     */
    @Override
    public synchronized int getPower() {
        char data[] = getDeviceAPI().UHFGetPower();
        if (data != null && data[0] == 0x00) {
            // The power value is the single char after the status byte, returned as an int; -1
            // means the read failed.
            return data[1];
        } else {
            Log.e(TAG, "getPower() err :" + (data == null ? "null" : (int) data[0]));
            return -1;
        }
    }

    /**
     * 设置UHF输出功率
     *
     */
    @Override
    public synchronized boolean setPower(int power) {
        // The int is cast to char, so only the low 16 bits reach the device.
        int result = getDeviceAPI().UHFSetPower((char) power);
        if (result == 0) {
            return true;
        }

        Log.e(TAG, "setPower() err :" + result);
        return false;
    }

    /**
     * 读取设备当前工作频率
     *
     */
    @Override
    public synchronized int getFrequencyMode() {
        // The module's index in fre[1] is converted through the switch below into the code this
        // API uses; for example module value 0x04 returns 8. Indexes not listed, such as 0x03, are
        // returned unchanged.
        char[] fre = getDeviceAPI().UHFGetFrequency_Ex();
        int freMode = -1;
        if (fre != null && fre[0] == 0x00) {
            freMode = fre[1];
            Log.e(TAG, "getFrequencyMode() freMode :" + freMode);
            switch (freMode) {
                case 0x00:
                    freMode = 2;
                    break;
                case 0x01:
                    freMode = 1;
                    break;
                case 0x02:
                    freMode = 4;
                    break;
                case 0x04:
                    freMode = 8;
                    break;
                case 0x05:
                    freMode = 22;
                    break;
                case 0x06:
                    freMode = 50;
                    break;
                case 0x07:
                    freMode = 128;
                    break;
                case 0x08:
                    freMode = 51;
                    break;
                case 0x09:
                    freMode = 52;
                    break;
            }
            return freMode;
        } else {
            Log.e(TAG, "getFrequencyMode() err :" + (fre == null ? "null" : (int) fre[0]));
            return -1;
        }
    }

    /**
     * 设置设备当前工作频段
     *
     */
    @Override
    public synchronized boolean setFrequencyMode(int freMode) {
        // This is the inverse of the table in getFrequencyMode: for example 8 is sent as 4 and 22
        // as 5. Values not listed are sent as they are, so 3 goes to the device as 3.
        switch (freMode) {
            case 2:
                freMode = 0;
                break;
            case 1:
                freMode = 1;
                break;
            case 4:
                freMode = 2;
                break;
            case 8:
                freMode = 4;
                break;
            case 22:
                freMode = 5;
                break;
            case 50:
                freMode = 6;
                break;
            case 128:
                freMode = 7;
                break;
            case 51:
                freMode = 8;
                break;
            case 52:
                freMode = 9;
                break;
        }

        int result = getDeviceAPI().UHFSetFrequency_EX((char) freMode);
        if (result == 0) {
            return true;
        }

        Log.e(TAG, "setFrequencyMode() err :" + result);
        return false;
    }

    /**
     * 开始循环读卡 <br>
     *
     */
    @Override
    public synchronized boolean startInventoryTag() {
        // Defaults: TID address 0, TID length 0 and flag 6, passed straight to the device.
        return startInventoryTag(0, 0, 6);
    }

    /**
     * 开始循环读卡 <br>
     *
     */
    public synchronized boolean startInventoryTag(int AdrTID, int LenTID, int TIDFlag) {
        // A second start is refused until stopInventory, stopLocation or free clears isRuning,
        // even if the device has stopped on its own.
        if (isRuning) {
            Log.e(TAG, "startInventoryTag() already start!");
            return false;
        }

        // Each int is cast to char before the native call. isRuning is set only when the device
        // returns 0.
        int result = getDeviceAPI().UHFInventory_EX_cnt((char) AdrTID, (char) LenTID, (char) TIDFlag);
        if (result == 0) {
            isRuning = true;
            return true;
        }
        Log.e(TAG, "startInventory() err :" + result);
        return false;
    }

    /**
     * 从接收缓冲区中读取标签数据<br>
     * <br>
     * 需要先调用startInventory()循环启动读卡在调用此函数
     *
     */
    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        int len = 0;
        char[] uhfdata = this.uhfdata;
        // The whole buffer is zeroed so bytes left over from a longer earlier packet cannot be
        // read as part of this one.
        for (int i = 0; i < uhfdata.length; i++)
            uhfdata[i] = '\0';

        // Returns the packet length; 0 means no new tag and a negative value means a communication
        // error, and both give null.
        len = getDeviceAPI().UHFGetReceived_EX2(uhfdata);
        //返回0无最新数据返回 负数 设备通讯返回失败
        if (len <= 0) {
            return null;
        }

        if (LogUtility.isDebug()) {
            LogUtility.myLogDebug(TAG, "data=" + StringUtility.chars2HexString(uhfdata, len));
        }

        UHFTAGInfo info = new UHFTAGInfo();
        int startIndex, startIndex1;
        int endIndex, endIndex1, endIndex2;
        char[] data;
        int iLen = 1;// 协议头
        // Packet layout: uhfdata[0] is the PC+EPC length, PC+EPC start at index 1, then come a
        // 2-byte big-endian TID/user length, that many bytes, 2 RSSI bytes and 2 antenna bytes.
        // Example: uhfdata[0] = 14 gives epcEnd = 15, so the TID length is read from indices 15
        // and 16 and data starts at 17.
        int epcEnd = iLen + uhfdata[0];
        startIndex1 = epcEnd + 2;
        startIndex = startIndex1;
        endIndex = startIndex1 + (uhfdata[epcEnd] << 8 | uhfdata[epcEnd + 1]);

        // Example with a TID/user length of 20 and TidLength 6: data is indices 17 to 36, the TID
        // is its first 12 bytes, the user field is the last 8, the RSSI is at 37 and 38, and the
        // antenna at 39 and 40.
        if (endIndex - startIndex1 > 0) {// ADR+tid
            int TIDLen = TidLength * 2;
            data = Arrays.copyOfRange(uhfdata, startIndex1, endIndex);
            if(data.length>TIDLen) {
                char[] user = Arrays.copyOfRange(data, TIDLen, data.length);
                info.setUser(StringUtility.chars2HexString(user, user.length));
            }
            info.setTid(StringUtility.chars2HexString(data, TIDLen));
            endIndex1 = endIndex + 2;
            endIndex2 = endIndex1 + 2;
            startIndex = endIndex;
        } else {
            info.setTid("");
            endIndex1 = startIndex1 + 2;
            endIndex2 = endIndex1 + 2;
        }

        char[] ant = Arrays.copyOfRange(uhfdata, endIndex1, endIndex2);
        char[] rssi = Arrays.copyOfRange(uhfdata, startIndex, endIndex1);

        // The PC is always the two chars at indices 1 and 2, and the EPC runs from index 3 up to
        // epcEnd.
        char pc_a[] = Arrays.copyOfRange(uhfdata, iLen, 3);
        char epc_a[] = Arrays.copyOfRange(uhfdata, 3, epcEnd);
        // The antenna is little-endian: ant = {0x01, 0x00} gives 1.
        int curr = (ant[1] & 0xff) << 8 | (ant[0] & 0xff);

        String ant_a = curr + "";
        String rssi_str = StringUtility.chars2HexString(rssi, rssi.length);
        String pc = StringUtility.chars2HexString(pc_a, pc_a.length);

        String epc = StringUtility.chars2HexString(epc_a, epc_a.length);

        String rssiStr = "N/A";
        // The raw RSSI is a 16-bit value counted down from 65535 in tenths of a dBm. Raw 0xFF38 =
        // 65336 gives (65535 - 65336) / 10 = 19.9, reported as "-19.90". Results outside (0, 200)
        // stay "N/A".
        float tempRssi = (65535 - Integer.parseInt(rssi_str, 16)) / 10f;
        if (tempRssi < 200 && tempRssi > 0) {// 过滤异常的rssi数据
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            rssiStr = decimalFormat.format(tempRssi);
            rssiStr = "-" + rssiStr;
        }

        info.setAnt(ant_a);
        info.setRssi(rssiStr);
        info.setPc(pc);
        info.setEPC(epc);
        info.setEpcBytes(StringUtility.charsTobytes(epc_a, epc_a.length));

        // With reserved-memory mode on, the two parsed fields move up one slot, so the user string
        // holds what the TID position carried.
        if (this.isContainReserved) {// 如果标签中包含了保留区
            info.setReserved(info.getUser());
            info.setUser(info.getTid());
            info.setTid(null);
        }
        return info;
    }

    /**
     * 停止循环读卡<br>
     * <br>
     * 需要先调用startInventory()循环启动读卡在调用此函数
     * 
     */
    @Override
    public synchronized boolean stopInventory() {
        // isRuning is cleared even when the device returns an error, so a later startInventoryTag
        // is not blocked by a failed stop.
        int result = getDeviceAPI().UHFStopGet();
        isRuning = false;
        if (result == 0) {
            return true;
        }

        Log.e(TAG, "stopInventory() err :" + result);
        return false;
    }

    /**
     * 生成锁卡掩码
     *
     * @param id       锁定区域
     * @param lockMode 锁定方式
     * @return 锁卡掩码，参数无效时返回null
     */
    @Override
    public String generateLockCode(ArrayList<Integer> id, int lockMode) {
        String lockCode = null;
        // A null or empty list, or a negative lockMode, returns null. Any other lockMode outside
        // 16, 32, 48 and 64 throws IllegalArgumentException instead.
        if (id == null || id.size() == 0 || lockMode < 0) {
            return null;
        }

        switch (lockMode) {
            case 16:
            case 32:
            case 48:
            case 64:
                break;
            default:
                throw new IllegalArgumentException("lockMode error");
        }

        // The mask itself is built by LockCodeGenerator from the area list and the mode.
        lockCode = LockCodeGenerator.getInstance().generateLockCode(id, lockMode);

        return lockCode;
    }


    /**
     * 锁卡方法
     *
     * @param accessPwd 访问密码
     * @param lockCode  锁卡掩码
     * @return 锁卡结果
     */
    @Override
    public synchronized boolean lockMem(String accessPwd, String lockCode) {
        char[] password = StringUtility.hexString2Chars(accessPwd);
        char[] lockData = new char[1];
        lockData[0] = 0x00;
        String epc = lockCode;
        char[] id = StringUtility.hexString2Chars(epc);

        // Delegates with memory bank 1 and no filter: the empty filterId is replaced by "00"
        // because filterMaskLen is 0. The result of that call decides the return value.
        boolean ret = lockMem(accessPwd, 1, 0, 0, "", lockCode);

        if (ret) {
            return true;
        } else {
            Log.e(TAG, "lockMem() err :" + ret);
            return false;
        }
    }

    /**
     * 锁卡方法
     *
     * @param accessPwd 访问密码
     * @param id        锁卡掩码
     * @return 成功或者失败
     */
    @Override
    public boolean lockMem(String accessPwd, int lockMemBank, int filterStartAddr, int filterMaskLen, String filterId, String id) {
        // Both the access password and the lock data must be non-empty; otherwise the call fails
        // without contacting the device.
        if (StringUtility.isEmpty(accessPwd)) {
            return false;
        }
        if (StringUtility.isEmpty(id)) {
            return false;
        }

        // A filter of filterMaskLen bits needs ceil(bits / 8) bytes of hex after spaces are
        // removed. For example 36 bits gives 4 + 1 = 5 bytes, so filterId needs at least 10 hex
        // digits. Longer strings are accepted.
        if (filterMaskLen > 0) {
            if (StringUtility.isEmpty(filterId)) {
                return false;
            }
            int bit = filterMaskLen / 8;
            int yushu = (filterMaskLen % 8 == 0) ? 0 : 1;
            if (filterId.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            // With no filter a placeholder "00" is sent so the native call always gets a non-empty
            // filter array.
            filterId = "00";
        }

        char[] password = StringUtility.hexString2Chars(accessPwd);
        char[] filterId_a = StringUtility.hexString2Chars(filterId);
        char[] lockData = StringUtility.hexString2Chars(id);
        // Only a device result of 0 counts as success.
        int result = DeviceAPI.getInstance().UHFLockMemEx(password, (char) lockMemBank, filterStartAddr, filterMaskLen, filterId_a, lockData);

        return result == 0;
    }

    /**
     * @param accessPwd       8位字节-->16进制数  访问密码
     * @param filterBankType  过滤数据区 0x01 epc 0x02 tid 0x03 user
     * @param filterStartAddr 过滤起始地址
     * @param filterMaskLen   过滤数据长度   单位bit
     * @param filterId        过滤数据      如果过滤数据长度>0不满足 返回失败
     * @param iLockMem        锁定区域
     * @param iConfig         锁定方式
     * @param iAction         动作
     * @return
     */
    @Override
    public boolean uhfGBTagLock(String accessPwd, int filterBankType, int filterStartAddr,
                                int filterMaskLen, String filterId, int iLockMem, int iConfig,
                                int iAction) {
        // The password must be exactly 8 characters (4 bytes in hex) before anything else is
        // checked.
        if (accessPwd.length() != 8) {
            Log.e(TAG, "uhfGBTagLock==> accessPwd.length()!=8");
            return false;
        }
        if (filterMaskLen > 0) {
            if (StringUtility.isEmpty(filterId)) {
                return false;
            }

            int bit = filterMaskLen / 8;
            int yushu = (filterMaskLen % 8 == 0) ? 0 : 1;
            if (filterId.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            filterId = "00";
        }

        char[] accessPassword = StringUtility.hexString2Chars(accessPwd);
        char bank = (char) filterBankType;
        char[] filter = StringUtility.hexString2Chars(filterId);

        // The debug dump masks the password and logs the other arguments as given.
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("uhfGBTagLock==>");
            sb.append("accessPwd:****");
            sb.append(",filterBank:" + bank);
            sb.append(",filterPtr:" + filterStartAddr);
            sb.append(",filterCnt:" + filterMaskLen);
            sb.append(",filterdata:" + filterId);
            sb.append(",iMemory:" + iLockMem);
            sb.append(",iConfig:" + iConfig);
            sb.append(",iAction:" + iAction);
            Log.d(TAG, sb.toString());
        }
        int ret = DeviceAPI.getInstance().UHFGBTagLock(accessPassword, bank, filterStartAddr,
                filterMaskLen, filter, iLockMem, iConfig, iAction);

        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 无过滤的国标锁卡
     *
     * @param accessPwd 8位字节
     * @param iLockMem  锁定区域
     * @param iConfig   锁定方式
     * @param id        动作
     * @return
     */
    @Override
    public synchronized boolean uhfGBTagLock(String accessPwd, int iLockMem, int iConfig, int id) {

        // No-filter form: filter bank 0x01, start 0 and mask length 0, with "00" as the
        // placeholder filter.
        return uhfGBTagLock(accessPwd, 0x01, 0x00, 00, "00", iLockMem, iConfig, id);
    }

    /**
     * 单次读标签EPC/TID/USER <br>
     * <br>
     * 初始化后，可以直接调用该方法读取卡片
     *
     */
    @Override
    public synchronized UHFTAGInfo inventorySingleTag() {
        UHFTAGInfo info = null;
        // The single read returns its own layout: data[0] is the status, data[1] and data[2] a
        // big-endian length that excludes these three header chars, and data[3] the PC+EPC length,
        // with PC at 4 and 5 and the EPC from 6.
        char[] data = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
        if (data == null) {
            return info;
        } else if (data[0] == 0x00) {
            info = new UHFTAGInfo();
        } else {
            return info;
        }
        int len = data[2];
        // dataLen is the index just past the packet. Example: data[1] = 0 and data[2] = 19 give
        // dataLen = 22.
        int dataLen = (data[1] << 8 | len) + 3;
        Log.i(TAG, "data =" + StringUtility.chars2HexString(data, data.length));
        int four = 4;
        // Example: data[3] = 14 gives epcEnd = 18, so the TID/user length is read from indices 18
        // and 19 and the TID data starts at 20.
        int epcEnd = data[3] + four;
        int tidStart = epcEnd + 2;
        int tidEnd = tidStart + (data[epcEnd] << 8 | data[epcEnd + 1]);
        int rssiStart = 0;
        int rssiEnd = 0;
        int antStart = 0;
        int antEnd = 0;
        if (tidEnd - tidStart > 0) {// ADR+tid
            int TIDLen = TidLength * 2;
            char[] tid = Arrays.copyOfRange(data, tidStart, tidEnd);
            if(tid.length>TIDLen) {
                char[] user = Arrays.copyOfRange(tid, TIDLen, tid.length);
                info.setUser(StringUtility.chars2HexString(user, user.length));
            }
            info.setTid(StringUtility.chars2HexString(tid, TIDLen));
            // RSSI (2 bytes) and antenna (1 byte) are optional and are taken only if dataLen
            // reaches past them. With dataLen = 22 and no TID, RSSI is indices 20 and 21, while
            // the antenna would need dataLen >= 23 and is left unset.
            if (dataLen >= tidEnd + 2) {
                rssiStart = tidEnd;
                rssiEnd = tidEnd + 2;
                if (dataLen >= rssiEnd + 1) {
                    antStart = rssiEnd;
                    antEnd = rssiEnd + 1;
                }
            }
        } else {
            info.setTid("");
            if (dataLen >= tidStart + 2) {
                rssiStart = tidStart;
                rssiEnd = tidStart + 2;
                if (dataLen >= rssiEnd + 1) {
                    antStart = rssiEnd;
                    antEnd = rssiEnd + 1;
                }
            }
        }

        // When no antenna byte is present antStart and antEnd are both 0, giving an empty array
        // that the antEnd check below never reads.
        char[] ant = Arrays.copyOfRange(data, antStart, antEnd);
        String rssiStr = "";
        if (rssiEnd > 0) {
            char[] rssi = Arrays.copyOfRange(data, rssiStart, rssiEnd);
            rssiStr = StringUtility.chars2HexString(rssi, rssi.length);
        }

        char[] pc = Arrays.copyOfRange(data, four, 6);
        char[] epc = Arrays.copyOfRange(data, 6, epcEnd);

        if (antEnd > 0) {
            // The antenna is one char here, where readTagFromBuffer uses two little-endian bytes.
            int temp = ant[0];
            info.setAnt(temp + "");
        }

        String pcStr = StringUtility.chars2HexString(pc, pc.length);
        String epcStr = StringUtility.chars2HexString(epc, epc.length);

        String rssiValue = "N/A";
        // RSSI is decoded as in readTagFromBuffer; a packet without RSSI bytes leaves rssiStr
        // empty and the value "N/A".
        if (rssiStr != null && rssiStr.length() > 0) {
            float tempRssi = (65535 - Integer.parseInt(rssiStr, 16)) / 10f;
            if (tempRssi < 200 && tempRssi > 0) {// 过滤异常的rssi数据
                DecimalFormat decimalFormat = new DecimalFormat("##0.00");
                rssiValue = decimalFormat.format(tempRssi);
                rssiValue = "-" + rssiValue;
            }
        }

        info.setEpcBytes(StringUtility.charsTobytes(epc, epc.length));
        info.setRssi(rssiValue);
        info.setPc(pcStr);
        info.setEPC(epcStr);

        // Same field shift as in readTagFromBuffer.
        if (this.isContainReserved) {// 如果标签中包含了保留区
            info.setReserved(info.getUser());
            info.setUser(info.getTid());
            info.setTid(null);
        }
        return info;
    }

    /**
     * 读取标签内存(读取bank中的内存到data中去)<br>
     *
     * @param epc           访问密码
     *
     * @param bank          BANK内存区域, RESERVED：0x00 EPC：0x01 TID：0x02 User:0x03
     *
     * @param addr          起始地址
     *
     * @param length        要读取的长度
     *
     */
    @Override
    public String readData(String epc, int bank, int addr, int length) {
        // The first argument is passed on as the access password of the full readData. It must be
        // non-empty hex; the read is then done with EPC filter bank 0x01, start 0 and no mask.
        if (StringUtility.isEmpty(epc) || (StringUtility.isHexNumberRex(epc) == false)) {
            return null;
        }

        return readData(epc, 0x01, 0, 0, "00", bank, addr, length);
    }


    /**
     * 读取标签内存(读取bank中的内存到data中去)<br>
     *
     * @param accessPwd       8位字节-->16进制数  访问密码
     * @param filterBankType  过滤数据区 0x01 epc 0x02 tid 0x03 user
     * @param filterStartAddr 过滤起始地址
     * @param filterMaskLen   过滤数据长度   单位bit
     * @param filterId        过滤数据      如果过滤数据长度>0不满足 返回失败
     * @param readMemBank     读取的bank区域
     * @param readMemAddr     开始地址
     * @param readMemLen      读取长度
     * @return
     */
    @Override
    public String readData(String accessPwd, int filterBankType, int filterStartAddr, int filterMaskLen, String filterId, int readMemBank, int readMemAddr, int readMemLen) {
        if (StringUtility.isEmpty(accessPwd) || (StringUtility.isHexNumberRex(accessPwd) == false)) {
            return null;
        }
        // filterId must be non-empty hex even when filterMaskLen is 0, so callers without a filter
        // pass "00" as the short form does.
        if (StringUtility.isEmpty(filterId) || (StringUtility.isHexNumberRex(filterId) == false)) {
            return null;
        }
        if (filterMaskLen > 0) {
            if (StringUtility.isEmpty(filterId)) {
                return null;
            }
            int bit = filterMaskLen / 8;
            int yushu = (filterMaskLen % 8 == 0) ? 0 : 1;
            if (filterId.replace(" ", "").length() / 2 < bit + yushu) {
                return null;
            }
        } else {
            filterId = "00";// filterMaskLen为0时无过滤
            // A negative mask length is forced to 0 here, so it is treated the same as no filter.
            filterMaskLen = 0;
        }

        char[] epcs = StringUtility.hexString2Chars(accessPwd);

        char byteBank = (char) filterBankType;// EPC:0x01 TID:0x02 user:0x03

        char[] filterId_a = StringUtility.hexString2Chars(filterId);

        char byteMemBank = (char) readMemBank;

        char[] Data = getDeviceAPI().UHFReadData_Ex2(epcs, byteBank, filterStartAddr, filterMaskLen, filterId_a, byteMemBank, readMemAddr, readMemLen);

        // A non-zero status byte gives null. On success the payload is Data[1] chars starting at
        // index 2 and is returned as a hex string.
        if (Data[0] != 0x00) {
            Log.e(TAG, "readData() err :" + (int) Data[0]);
            return null;
        }
        Data = Arrays.copyOfRange(Data, 2, Data[1] + 2);
        return StringUtility.chars2HexString(Data, Data.length);
    }

    /**
     * 写入数据（将data的数据写入到指定bank的内存中去）<br>
     *
     * @param epc           访问密码
     *
     * @param bank          BANK内存区域  RESERVED：0x00 EPC：0x01 TID：0x02 User:0x03
     *
     * @param location      起始地址
     *
     * @param length        长度
     *
     * @param data          写入数据的字符串
     */
    @Override
    public boolean writeData(String epc, int bank, int location, int length, String data) {
        if (StringUtility.isEmpty(epc) || StringUtility.isEmpty(data)) {
            return false;
        }
        // The first argument is used as the access password. The write has no filter (mask 0),
        // with filter bank 0x01 and filter start 0x20 passed as given.
        return writeData(epc, 0x01, 0x20, 0, "00", bank, location, length, data);
    }

    /**
     * 写入数据（将data的数据写入到指定bank的内存中去）<br>
     *
     * @param accessPwd       8位字节-->16进制数  访问密码
     * @param filterBankType  过滤数据区 0x01 epc 0x02 tid 0x03 user
     * @param filterStartAddr 过滤起始地址
     * @param filterMaskLen   过滤数据长度   单位bit
     * @param filterId        过滤数据      如果过滤数据长度>0不满足 返回失败
     * @param writeMemBank    写入的bank区域
     * @param wirteMemAddr    开始地址
     * @param writeMemLen     写入的长度
     * @param data            写入的数据
     * @return
     */
    @Override
    public boolean writeData(String accessPwd, int filterBankType, int filterStartAddr, int filterMaskLen, String filterId, int writeMemBank, int wirteMemAddr, int writeMemLen, String data) {
        if (StringUtility.isEmpty(accessPwd) || (StringUtility.isHexNumberRex(accessPwd) == false)) {
            return false;
        }
        // The data must be non-empty hex. Unlike readData, filterId is checked only when
        // filterMaskLen > 0.
        if (StringUtility.isEmpty(data) || (StringUtility.isHexNumberRex(data) == false)) {
            return false;
        }
        if (filterMaskLen > 0) {
            if (StringUtility.isEmpty(filterId)) {
                return false;
            }
            int bit = filterMaskLen / 8;
            int yushu = (filterMaskLen % 8 == 0) ? 0 : 1;
            if (filterId.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            filterId = "00";// filterMaskLen为0时无过滤
            filterMaskLen = 0;
        }

        char[] epcs = StringUtility.hexString2Chars(accessPwd);

        char byteBank = (char) filterBankType;// EPC:0x01 TID:0x02 user:0x03

        char[] epcFilter = StringUtility.hexString2Chars(filterId);

        char bankChar = (char) writeMemBank;
        // writeMemLen is cast to char, so only its low 16 bits reach the device.
        char wordPtrChar = (char) writeMemLen;

        char[] wdata = StringUtility.hexString2Chars(data);

        // Only a device result of 0 counts as success; the code is not logged.
        int errorcodeCnt = getDeviceAPI().UHFWriteData_Ex2(epcs, byteBank, filterStartAddr, filterMaskLen, epcFilter, bankChar, wirteMemAddr, wordPtrChar, wdata);

        if (errorcodeCnt == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 块写入（将data的数据写入到指定bank的内存中去）<br>
     *
     * @param accessPwd       8位字节-->16进制数  访问密码
     * @param filterBankType  过滤数据区 0x01 epc 0x02 tid 0x03 user
     * @param filterStartAddr 过滤起始地址
     * @param filterMaskLen   过滤数据长度   单位bit
     * @param filterId        过滤数据      如果过滤数据长度>0不满足 返回失败
     * @param writeMemBank    写入的bank区域
     * @param wirteMemAddr    开始地址
     * @param writeMemLen     写入的长度
     * @param data            写入的数据
     * @return
     */
    @Override
    public boolean blockWriteData(String accessPwd, int filterBankType, int filterStartAddr, int filterMaskLen, String filterId, int writeMemBank, int wirteMemAddr, int writeMemLen, String data) {
        if (StringUtility.isEmpty(accessPwd) || (StringUtility.isHexNumberRex(accessPwd) == false)) {
            return false;
        }
        if (StringUtility.isEmpty(data) || (StringUtility.isHexNumberRex(data) == false)) {
            return false;
        }
        if (filterMaskLen > 0) {
            if (StringUtility.isEmpty(filterId)) {
                return false;
            }
            int bit = filterMaskLen / 8;
            int yushu = (filterMaskLen % 8 == 0) ? 0 : 1;
            if (filterId.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            filterId = "00";// filterMaskLen为0时无过滤
            filterMaskLen = 0;
        }

        char[] epcs = StringUtility.hexString2Chars(accessPwd);

        char byteBank = (char) filterBankType;// EPC:0x01 TID:0x02 user:0x03

        char[] epcFilter = StringUtility.hexString2Chars(filterId);

        char bankChar = (char) writeMemBank;

        char[] wdata = StringUtility.hexString2Chars(data);

        // Same checks and filter rules as writeData, but writeMemLen is passed as an int rather
        // than a char.
        int errorcodeCnt = getDeviceAPI().UHFBlockWriteData(epcs, byteBank, filterStartAddr, filterMaskLen, epcFilter, bankChar, wirteMemAddr, writeMemLen, wdata);

        if (errorcodeCnt == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 块擦除<br>
     *
     * @param accessPwd       8位字节-->16进制数  访问密码
     * @param filterBankType  过滤数据区 0x01 epc 0x02 tid 0x03 user
     * @param filterStartAddr 过滤起始地址
     * @param filterMaskLen   过滤数据长度   单位bit
     * @param filterId        过滤数据      如果过滤数据长度>0不满足 返回失败
     * @param writeMemBank    擦除的bank区域
     * @param wirteMemAddr    开始地址
     * @param writeMemLen     擦除的长度
     * @return
     */
    @Override
    public boolean eraseData(String accessPwd, int filterBankType, int filterStartAddr, int filterMaskLen, String filterId, int writeMemBank, int wirteMemAddr, int writeMemLen) {
        if (StringUtility.isEmpty(accessPwd) || (StringUtility.isHexNumberRex(accessPwd) == false)) {
            return false;
        }

        // As in readData, filterId must be non-empty hex even when no mask is used.
        if (StringUtility.isEmpty(filterId) || (StringUtility.isHexNumberRex(filterId) == false)) {
            return false;
        }

        if (filterMaskLen > 0) {
            if (StringUtility.isEmpty(filterId)) {
                return false;
            }
            int bit = filterMaskLen / 8;
            int yushu = (filterMaskLen % 8 == 0) ? 0 : 1;
            if (filterId.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            filterId = "00";// filterMaskLen为0时无过滤
            filterMaskLen = 0;
        }

        char[] epcs = StringUtility.hexString2Chars(accessPwd);

        char byteBank = (char) filterBankType;// EPC:0x01 TID:0x02 user:0x03

        // The mask length is passed as a char, unlike the read and write calls, which take it as
        // an int.
        char filterCntChar = (char) filterMaskLen;
        char[] epcFilter = StringUtility.hexString2Chars(filterId);

        char bankChar = (char) writeMemBank;

        int nCode = getDeviceAPI().UHFEraseDataEx(epcs, byteBank, filterStartAddr, filterCntChar, epcFilter, bankChar, wirteMemAddr, writeMemLen);

        if (nCode == 0) {
            return true;
        } else {
            Log.e(TAG, "eraseData() err :" + nCode);
            return false;
        }
    }

    /**
     * 块永久锁
     *
     * @param accessPwd 8位字节
     * @param filterBankType 过滤区域 EPC：0x01 TID：0x02 User:0x03
     * @param filterStartAddr 过滤起始地址
     * @param filterMaskLen 过滤长度
     * @param filterId 过滤数据
     * @param readLock 操作类型，为0时读取到的掩码写回Mask
     * @param uBank 要操作的bank区
     * @param uPtr bank开始地址
     * @param uLen 块数量
     * @param Mask 块掩码
     * @return
     */
    @Override
    public boolean uhfBlockPermalock(String accessPwd, int filterBankType,
                                     int filterStartAddr, int filterMaskLen, String filterId,
                                     int readLock, int uBank, int uPtr, int uLen, byte[] Mask) {
        boolean ret = false;
        // No input checks are made here. The password and filter hex are converted as given and
        // the device result is trusted.
        char[] accessPasswd = StringUtility.hexString2Chars(accessPwd);//8位字节-->16进制数  访问密码
        char FilterBank = (char) filterBankType;//过滤区域 EPC：0x01 TID：0x02 User:0x03
        char[] FilterData = StringUtility.hexString2Chars(filterId);
        byte[] uMaskbuf = Mask;
        if (DEBUG) {
            Log.i(TAG, "accessPwd=****" + " FilterBank=" + filterBankType + " FilterStartaddr=" + filterStartAddr
                    + " FilterLen=" + filterMaskLen + " FilterData=" + filterId + " ReadLock=" + readLock + " uBank=" + uBank
                    + " uPtr=" + uPtr + " uMaskbuf=" + StringUtility.bytesHexString(Mask));
        }
        char[] rc_data = getDeviceAPI().UHFBlockPermalock_Ex(accessPasswd, FilterBank, filterStartAddr, filterMaskLen,
                FilterData, (char) readLock, (char) uBank, uPtr, (char) uLen, uMaskbuf);

        if (rc_data[0] == 0x00) {// 0x00成功其他  失败
            ret = true;
            // With readLock 0 the device returns the current lock mask. Its first two bytes are
            // written back into the caller's Mask array, so Mask needs at least two elements in
            // that case.
            if (readLock == 0) {
                rc_data = Arrays.copyOfRange(rc_data, 2, rc_data[1] + 2);
                uMaskbuf[0] = (byte) rc_data[0];
                uMaskbuf[1] = (byte) rc_data[1];
            }
        }

        return ret;
    }

    /**
     * 设置Gen2参数
     *
     * @return 设置成功或者失败
     */
    @Override
    public boolean setGen2(int target, int action, int t, int q, int startQ, int minQ, int maxQ, int dr,
                           int coding, int p, int sel, int session, int g, int linkFrequency) {
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("target=").append(target);
            sb.append(",action=").append(action);
            sb.append(",t=").append(t);
            sb.append(",q=").append(q);
            sb.append(",startQ=").append(startQ);
            sb.append(",minQ=").append(minQ);
            sb.append(",maxQ=").append(maxQ);
            sb.append(",dr=").append(dr);
            sb.append(",coding=").append(coding);
            sb.append(", p=").append(p);
            sb.append(",Sel=").append(sel);
            sb.append(",Session=").append(session);
            sb.append(",g=").append(g);
            sb.append(",linkFrequency=").append(linkFrequency);
            Log.i(TAG, sb.toString());
        }
        // Every parameter is cast to char before the call; only a result of 0 counts as success.
        int result = getDeviceAPI().SetGen2((char) target, (char) action, (char) t, (char) q, (char) startQ,
                (char) minQ, (char) maxQ, (char) dr, (char) coding, (char) p, (char) sel, (char) session,
                (char) g, (char) linkFrequency);
        return result == 0;
    }

    /**
     * 获取Gen2参数
     *
     * @return 成功返回参数数据，失败返回原始结果
     */
    @Override
    public char[] getGen2() {
        if (DEBUG) {
            Log.i(TAG, "GetGen2()=========");
        }
        char[] data = getDeviceAPI().GetGen2();
        // On success the returned array starts with the target value (the payload after status and
        // length), so callers cannot test [0] for status. On failure the whole raw response comes
        // back with the non-zero status at [0].
        if (data[0] == 0x00) {
            if (DEBUG) {
                StringBuilder sb = new StringBuilder();
                sb.append("result data[0]=").append((int) data[0]);
                sb.append("leng data[1]=").append((int) data[1]);
                sb.append("target data[2]=").append((int) data[2]);
                sb.append(",action data[3]=").append((int) data[3]);
                sb.append(",t data[4]=").append((int) data[4]);
                sb.append(",q data[5]=").append((int) data[5]);
                sb.append(",startQ data[6]=").append((int) data[6]);
                sb.append(",minQ data[7]=").append((int) data[7]);
                sb.append(",maxQ data[8]=").append((int) data[8]);
                sb.append(",dr data[9]=").append((int) data[9]);
                sb.append(",coding data[10]=").append((int) data[10]);
                sb.append(", p data[11]=").append((int) data[11]);
                sb.append(",Sel data[12]=").append((int) data[12]);
                sb.append(",Session data[13]=").append((int) data[13]);
                sb.append(",g data[14]=").append((int) data[14]);
                sb.append(",linkFrequency data[15]=").append((int) data[15]);
                Log.i(TAG, sb.toString());
            }
            return Arrays.copyOfRange(data, 2, data[1] + 2);
        }
        if (DEBUG) {
            Log.i(TAG, "error=" + data[0]);
        }
        return data;
    }

    /**
     * 设置过滤器<br>
     * <br>
     * 如果设置了过滤器，则所有读，写，锁，擦除都作用在被过滤出来的标签上<br>
     *
     * @param bank 过滤的bank
     *
     * @param ptr  bank内的起始地址
     *
     * @param cnt  maskdata的bit长
     *
     * @param data 用于过滤的掩码字符串
     *
     */
    @Override
    public boolean setFilter(int bank, int ptr, int cnt, String data) {
        // Negative cnt or ptr is rejected. cnt > 0 needs ceil(cnt / 8) bytes of hex, and cnt == 0
        // sends "00", which is how stopLocation clears the filter.
        if (cnt < 0 || ptr < 0) {
            return false;
        } else if (cnt > 0) {
            if (StringUtility.isEmpty(data)) {
                return false;
            }
            int bit = cnt / 8;
            int yushu = (cnt % 8 == 0) ? 0 : 1;
            if (data.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            data = "00";
        }
        char[] Filter = StringUtility.hexString2Chars(data);
        // The first argument is always 0x00; bank, ptr and cnt are passed as given.
        int result = getDeviceAPI().UHFSetFilter_Ex((char) 0x00, (char) bank, ptr, cnt, Filter);

        if (result == 0) {
            return true;
        }
        Log.e(TAG, "setFilter() err :" + result);
        return false;
    }

    /**
     * 销毁标签<br>
     *
     * @param epc 标签EPC[]
     *
     */
    @Override
    public synchronized boolean killTag(String epc) {
        if (StringUtility.isEmpty(epc)) {
            return false;
        }
        // No-filter form: filter bank 0x01, start 0, length 0 and the "00" placeholder.
        return killTag(epc, 0x01, 0x00, 0, "00");

    }

    /**
     * 销毁标签<br>
     *
     * @param epc 标签EPC[]
     * @param killPwdBank 过滤区域
     * @param killPwdPtr 起始地址
     * @param killPwdLen 过滤长度 单位bit
     * @param killPwdFilterId 过滤数据
     * @return
     */
    @Override
    public boolean killTag(String epc, int killPwdBank, int killPwdPtr, int killPwdLen, String killPwdFilterId) {
        if (StringUtility.isEmpty(epc)) {
            return false;
        }
        char[] epcchars;
        if (killPwdLen > 0) {
            if (StringUtility.isEmpty(killPwdFilterId)) {
                return false;
            }
            int bit = killPwdLen / 8;
            int yushu = (killPwdLen % 8 == 0) ? 0 : 1;
            if (killPwdFilterId.replace(" ", "").length() / 2 < bit + yushu) {
                return false;
            }
        } else {
            killPwdFilterId = "00";
        }
        // The epc string is hex-decoded and passed as the first argument of UHFKillTagEx; the
        // filter length is cast to char.
        epcchars = StringUtility.hexString2Chars(epc);
        char[] killPwdFilter = StringUtility.hexString2Chars(killPwdFilterId);
        int ret = DeviceAPI.getInstance().UHFKillTagEx(epcchars, (char) killPwdBank, killPwdPtr, (char) killPwdLen, killPwdFilter);

        if (ret == 0) {
            return true;
        }

        return false;
    }

    /**
     * 设置当前的通讯协议<br>
     * <br>
     * 注意：该函数在调用Init()函数后调用
     *
     * @param Protocol
     *                 为协议参数
     */
    @Override
    public synchronized boolean setProtocol(int Protocol) {
        // Any non-zero result is logged and returns false.
        int Result = getDeviceAPI().UHFSetProtocolType(Protocol);
        if (Result != 0) {
            Log.e(TAG, "setProtocol() err :" + Result);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取当前的通讯协议<br>
     *
     */
    @Override
    public synchronized int getProtocol() {
        char[] Protocol_type = getDeviceAPI().UHFGetProtocolType();
        // On success the protocol value is the char at index 2; any non-zero status returns -1.
        if (Protocol_type[0] != 0x00) {
            return -1;
        } else {
            return Protocol_type[2];
        }
    }

    /**
     * 设置定频频率
     *
     * @param frequency 频率（写入值为frequency*1000）
     * @return 操作是否成功
     */
    @Override
    public synchronized boolean setFreHop(float frequency) {
        // The frequency is scaled by 1000 and truncated to int; for example 915.25 is sent as
        // 915250.
        int Result = getDeviceAPI().R2000_FreHopSet((int) (frequency * 1000));

        if (Result == 0) return true;
        Log.e(TAG, "setFreHop() err :" + Result);

        return false;
    }

    /**
     * 设置RF链路参数<br>
     *
     * @param mode 链路模式
     * @return 操作是否成功
     */
    @Override
    public synchronized boolean setRFLink(int mode) {
        int Result = getDeviceAPI().UHFSetRFLink((char) mode);
        if (Result == 0) {
            return true;
        }

        Log.e(TAG, "setRFLink() err :" + Result);
        return false;
    }

    /**
     * 获取RF链路参数<br>
     *
     * @return 成功：返回对应的值；失败： -1
     */
    @Override
    public synchronized int getRFLink() {
        // This call returns a byte array. A zero status with no value byte falls through to the
        // final -1, as does a non-zero status.
        byte[] result = getDeviceAPI().UHFGetRFLink();
        if (result != null && result[0] == 0) {
            if (result.length > 1) {
                return result[1];
            }
        } else {
            Log.e(TAG, "getRFLink() err :" + (result == null ? "null" : result[0]));
            return -1;
        }
        return -1;
    }

    /**
     * 设置FastID模式
     *
     * @param high_sen true：开启 false：关闭
     * @return 操作是否成功
     */
    @Override
    public synchronized boolean setFastID(boolean high_sen) {
        // The boolean is sent as 0x01 for on and 0x00 for off.
        char s70_fastid = (char) (high_sen ? 0x01 : 0x00);
        int Result = getDeviceAPI().UHFSetFastID(s70_fastid);
        if (Result == 0) {
            return true;
        }

        Log.e(TAG, "setFastID() err :" + Result);
        return false;
    }

    /**
     * 设置TagFocus模式
     */
    @Override
    public synchronized boolean setTagFocus(boolean isContainTid) {
        // The boolean is sent as 0x01 or 0x00.
        int Result = getDeviceAPI().UHFSetTagFocus((char) (isContainTid ? 0x01 : 0x00));
        if (Result == 0) {
            return true;
        }
        Log.e(TAG, "setTagFocus() err :" + Result);
        return false;
    }

    /**
     * 设置EPC模式
     */
    @Override
    public synchronized boolean setEPCMode() {
        // Mode 0x00 with all lengths 0. Like the other two mode setters this leaves TidLength and
        // isContainReserved unchanged, so a layout set earlier by the Ex methods still shapes
        // parsing.
        int Result = getDeviceAPI().UHFSetEPCUserMode((char) 0x00, 0, 0, 0);
        if (Result == 0) {
            return true;
        }
        Log.e(TAG, "setEPCUSERMode() err :" + Result);
        return false;
    }

    /**
     * 设置输出EPC＋tid模式
     *
     * @return 操作是否成功
     */
    @Override
    public boolean setEPCAndTIDMode() {
        // Mode 0x01, with user pointer, user length and the last argument all 0.
        int Result = getDeviceAPI().UHFSetEPCUserMode((char) 0x01, 0, 0, 0);
        if (Result == 0) {
            return true;
        }
        Log.e(TAG, "setEPCAndTIDMode() err :" + Result);
        return false;
    }

    /**
     * 设置EPC＋TID＋USER模式
     *
     * @param user_ptr 用户区起始地址
     * @param user_len 用户区长度
     * @return
     */
    @Override
    public synchronized boolean setEPCAndTIDUserMode(int user_ptr, int user_len) {
        // Mode 0x02 with the given user area; the last argument is 0.
        int Result = getDeviceAPI().UHFSetEPCUserMode((char) 0x02, user_ptr, user_len, 0);
        if (Result == 0) {
            return true;
        }
        Log.e(TAG, "setEPCAndTIDUserMode() err :" + Result);
        return false;
    }

    /**
     * 设置EPC+TID+USER模式
     *
     * @param model    模式
     * @param epc_ADDR 起始地址
     * @param epc_LEN  长度，同时作为TID长度
     * @param user_ptr 用户区起始地址
     * @param user_len 用户区长度
     * @return
     */
    @Override
    public boolean setEPCAndTIDUserModeEx(int model, int epc_ADDR, int epc_LEN, int user_ptr, int user_len) {
        // The five values are cast to char. Only on success is epc_LEN stored as TidLength, which
        // sizes the TID (epc_LEN * 2 bytes) when packets are parsed.
        int Result = getDeviceAPI().UHFSetEPCTIDUSERAddrLength((char) model, (char) epc_ADDR, (char) epc_LEN, (char) user_ptr, (char) user_len);
        if (Result == 0) {
            TidLength = epc_LEN;
            return true;
        }
        Log.e(TAG, "setEPCAndTIDUserMode() err :" + Result);
        return false;
    }

    /**
     * 获取自定义EPC参数设置
     *
     * @param epcADDR  模式为0x01或0x02时写入第一个参数
     * @param epcLen   模式为0x01或0x02时写入第二个参数
     * @param userADDR 模式为0x02时写入第三个参数
     * @param userLen  模式为0x02时写入第四个参数
     * @return 成功返回模式，失败返回-1
     */
    @Override
    public int getEPCAndTIDUserModeEx(int[] epcADDR, int[] epcLen, int[] userADDR, int[] userLen) {
        char[] dataTmp = this.getDeviceAPI().UHFGetEPCTIDUSERAddrLength();
        int model = -1;
        char[] data = dataTmp;
        // Outputs go into the first element of each non-null, non-empty array. Mode 0x01 fills
        // only the two EPC values and mode 0x02 fills all four; any other mode is returned with no
        // outputs written, and a failed read returns -1.
        if (dataTmp != null && dataTmp[0] == 0) {
            model = dataTmp[2];
            if (model == 0x01) {
                if (epcADDR != null && epcADDR.length > 0) {
                    epcADDR[0] = data[3];
                }
                if (epcLen != null && epcLen.length > 0) {
                    epcLen[0] = data[4];
                }
            } else if (model == 0x02) {
                if (epcADDR != null && epcADDR.length > 0) {
                    epcADDR[0] = data[3];
                }
                if (epcLen != null && epcLen.length > 0) {
                    epcLen[0] = data[4];
                }
                if (userADDR != null && userADDR.length > 0) {
                    userADDR[0] = data[5];
                }
                if (userLen != null && userLen.length > 0) {
                    userLen[0] = data[6];
                }
            }
        }
        return model;
    }

    /**
     * 设置EPC+TID+USER(保留区)模式，模式0x03时标签数据包含保留区
     *
     * @param model    模式
     * @param user_ptr 用户区起始地址
     * @param user_len 用户区长度
     * @param tid_ADDR 起始地址
     * @param tid_LEN  TID长度
     */
    public boolean setEPCAndUserReservedModeEx(int model, int user_ptr, int user_len, int tid_ADDR, int tid_LEN) {
        // tid_ADDR and tid_LEN go into the same argument slots that setEPCAndTIDUserModeEx uses
        // for epc_ADDR and epc_LEN.
        int Result = getDeviceAPI().UHFSetEPCTIDUSERAddrLength((char) model, (char) tid_ADDR, (char) tid_LEN, (char) user_ptr, (char) user_len);

        if (Result == 0) {
            // Model 0x03 turns on the reserved-field shift and uses tid_LEN for TID size. Any
            // other successful model resets both to the defaults of 6 words and no reserved data.
            if (model == 0x03) {
                this.TidLength = tid_LEN;
                this.isContainReserved = true;
            } else {
                this.TidLength = 6;
                this.isContainReserved = false;
            }
            return true;
        } else {
            Log.e(TAG, "setEPCAndUserReservedModeEx() err :" + Result);
            return false;
        }
    }


    /**
     * 获得当前环境的温度
     *
     * @return 失败返回-1
     *
     */
    @Override
    public synchronized int getTemperature() {
        int tem = -1;
        char[] Temp;
        Temp = getDeviceAPI().GetTemperature();
        if (Temp != null && Temp[0] == 0x00) {
            // The temperature is two big-endian bytes in hundredths of a degree. A high byte of
            // 0xF0 or more marks a negative value. Examples: 0x0A28 = 2600 gives 26, and 0xFC18
            // gives -(65536-64536)/100 = -10. The integer division truncates toward zero.
            if (Temp[1] >= 0xf0) {
                tem = -((0x10000 - Integer.valueOf(StringUtility.chars2HexString(new char[]{Temp[1], Temp[2]}, 2), 16)) / 100);
            } else {
                tem = Integer.valueOf(StringUtility.chars2HexString(new char[]{Temp[1], Temp[2]}, 2), 16) / 100;
            }
            return tem;

        } else {
            return -1;
        }
    }

    /**
     * 设置PWM
     *
     * @param mode 模式
     * @param val  值
     * @return 设置成功或者失败
     */
    @Override
    public synchronized boolean setPwm(int mode, int val) {
        // mode and val are passed as ints; a non-zero result is logged.
        int result = getDeviceAPI().UHFSetPwm(mode, val);
        if (result == 0) {
            return true;
        }
        Log.e(TAG, "setPwm() err :" + result);
        return false;
    }

    /**
     * 获取PWM
     *
     * @return 成功返回两个值，失败返回null
     */
    @Override
    public synchronized int[] getPwm() {
        int[] result = getDeviceAPI().UHFGetPwm();
        if (result != null && result[0] == 0) {
            // On success the two values at indices 1 and 2 are returned without the status
            // element.
            return Arrays.copyOfRange(result, 1, 3);
        }
        Log.e(TAG, "getPwm() err :" + (result == null ? "null" : result[0]));
        return null;
    }

    /**
     * 设置QT参数
     *
     * @param Sel 是否开启
     *
     * @return 设置成功或者失败
     */
    @Override
    public synchronized boolean setQTPara(boolean Sel) {
        int Result = getDeviceAPI().SetQTPara(Sel ? (char) 0x01 : (char) 0x00);
        if (Result == 0) {
            return true;
        } else {
            Log.e(TAG, "setQTPara() err :" + Result);
            return false;
        }
    }

    /**
     * 获得QT参数
     *
     * @return [0]为1表示获取成功，[1]为参数值
     */
    @Override
    public synchronized int[] getQTPara() {
        // type[0] stays 0 on failure, so callers check it before reading type[1].
        int[] type = {0, 0};

        char[] data = getDeviceAPI().GetQTPara();
        if (data != null && data[0] == 0x00) {
            type[0] = 1;
            type[1] = data[1];
        } else {
            Log.e(TAG, "getQTPara() err :" + (data == null ? "null" : (int) data[0]));
        }
        return type;
    }

    /**
     * 跳转到Boot
     *
     * @return boolean true: 成功 false:失败
     */
    @Override
    public synchronized boolean uhfJump2Boot() {
        // Returns true only when the device returns 0; the update calls below follow the same
        // pattern.
        int ret = DeviceAPI.getInstance().UHFJump2Boot();
        while (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 开始更新设备固件
     *
     * @return boolean true: 成功 false:失败
     */
    @Override
    public synchronized boolean uhfStartUpdate() {
        int ret = DeviceAPI.getInstance().UHFStartUpdate();
        while (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 升级
     *
     * @param data data
     * @return boolean true: 成功 false:失败
     */
    @Override
    public synchronized boolean uhfUpdating(byte[] data) {
        int ret = -1;
        // Each call sends exactly one 64-byte block. Shorter input is zero-padded, for example 40
        // bytes leave indices 40 to 63 as 0, and longer input is cut to its first 64 bytes, so
        // callers split an image into 64-byte pieces.
        byte[] databuf = new byte[64];
        int bytesLen = data.length;
        if (bytesLen < 64) {
            for (int i = 0; i < data.length; i++) {
                databuf[i] = data[i];
            }
        } else {
            for (int i = 0; i < 64; i++) {
                databuf[i] = data[i];
            }
        }

        ret = DeviceAPI.getInstance().UHFUpdating(databuf);
        while (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 结束设备固件更新
     *
     * @return boolean true: 成功 false:失败
     */
    @Override
    public synchronized boolean uhfStopUpdate() {
        int ret = -1;
        ret = DeviceAPI.getInstance().UHFStopUpdate();
        while (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取设备CW状态
     *
     */
    @Override
    public synchronized int getCW() {
        // -1 is returned when the status byte is non-zero; otherwise the CW value is the char at
        // index 1.
        int cw = -1;
        char[] data;
        data = getDeviceAPI().UHFGetCW();
        if (data[0] == 0x00) {
            cw = data[1];
        }
        return cw;
    }

    /**
     * 设置设备CW状态
     *
     * @param cw CW状态
     * @return
     */
    @Override
    public boolean setCW(int cw) {
        boolean ret = false;

        // The state is cast to char, and only a result of 0 counts as success.
        int result = getDeviceAPI().UHFSetCW((char) cw);

        if (result == 0) {
            ret = true;
        }
        return ret;
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {
        // Returns the three mode bytes at indices 2, 3 and 4, or null if the read fails.
        byte[] modeBytes = null;

        char[] data = getDeviceAPI().UHFGetEPCTIDUSERMode();
        if (data != null && data[0] == 0x00) {
            modeBytes = new byte[3];
            modeBytes[0] = (byte) data[2];
            modeBytes[1] = (byte) data[3];
            modeBytes[2] = (byte) data[4];
        }

        return modeBytes;
    }

    @Override
    public boolean eraseData(String id, int bank, int word_ptr, int cnt) {
        // The first argument is used as the access password; the erase runs with no filter (bank
        // 0x01, start 0, mask 0, "00").
        return eraseData(id, 0x01, 0, 0, "00", bank, word_ptr, cnt);
    }

	@Override
	public void setConnectionStatusCallback(ConnectionStatusCallback<Object> btStatusCallback) {
		// The callback is called from setConnectStatus on whatever thread changes the state,
		// including inside init and free.
		this.btStatusCallback = btStatusCallback;
	}

	@Override
	public ConnectionStatus getConnectStatus() {
		return connectionStatus;
	}

    public int getErrCode() {
        // Reads the device's last error code, which can explain a false result from the other
        // methods.
        return getDeviceAPI().GetLastError();
    }

    /**
     * Message codes for LocationHandler: MSG_LOCATION carries a new averaged RSSI and CLEAN drives
     * the decay. free removes CLEAN by its value 1.
     */
    private final int MSG_LOCATION = 0, CLEAN = 1;
    private TagReaderThread readTagThread = null;
    private LocationHandler handler = null;
    private IUHFLocationCallback locationCallback = null;

    /**
     * 距离查找
     *
     * @param context  activiy
     *
     * @param epc      要查找的标签epc
     * @param useAgree 过滤的bank
     * @param bank     过滤起始地址
     * @param callback 结果回调
     */
    @Override
    public synchronized boolean startLocation(Context context, String epc, int useAgree, int bank, IUHFLocationCallback callback) {
        // Location search refuses to start while an inventory is running, and returns false before
        // power-on; a null context or empty EPC throws.
        if (isRuning) {
            Log.e(TAG, "inventoryTag() already start!");
            return false;
        }

        if (!isPowerOn()) {
            return false;
        }

        if (context == null) {
            throw new IllegalArgumentException("context is null!");
        }

        if (TextUtils.isEmpty(epc)) {
            throw new IllegalArgumentException("label is null!");
        }

        // An odd number of hex digits gets a trailing "0" so it forms whole bytes. The filter bit
        // count is then 4 per digit: "E2801160" gives 32 bits.
        if (epc.length() % 2 == 0x01) {
            epc += "0";
        }

        // useAgree is passed as the filter bank and bank as the start pointer. The filter limits
        // the inventory to the target tag, so every packet read afterwards belongs to it.
        if (!setFilter(useAgree, bank, 4 * epc.length(), epc)) {
            Log.e(TAG, "setFilter() fail!");
            return false;
        }

        // The callback is stored before inventory starts so the handler has it for the first
        // message.
        locationCallback = callback;

        if (startInventoryTag()) {
            // The handler is created once with the first context and reused by later searches; the
            // reader thread is recreated only if none is alive.
            if (handler == null) {
                handler = new LocationHandler(context);
            }

            if (readTagThread == null || !readTagThread.isAlive()) {
                readTagThread = new TagReaderThread();
                readTagThread.start();
            }

            return true;
        } else {
            return false;

        }
    }

    /**
     * Last scaled value sent to the callback. MSG_LOCATION overwrites it and each CLEAN step
     * lowers it by 4.
     */
    private int lastValue = 0;

    /**
     * Background reader for location search: polls the device while isRuning is true, averages the
     * RSSI in 500 ms windows and posts each average to the handler.
     */
    private class TagReaderThread extends Thread {
        private String readRssi() {
            int len = 0;
            // Uses the same shared buffer and packet layout as readTagFromBuffer but decodes only
            // the RSSI.
            char[] uhfdata = RFIDWithUHFUART.this.uhfdata;
            for (int i = 0; i < uhfdata.length; i++)
                uhfdata[i] = '\0';

            len = getDeviceAPI().UHFGetReceived_EX2(uhfdata);

            if (len <= 0) {
                return null;
            }

            String rssi = null;
            int iLen = 1;//协议头
            iLen = iLen + uhfdata[0];

            int startIndex, startIndex1;
            int endIndex, endIndex1;
            startIndex = iLen;
            startIndex1 = startIndex + 2;
            // The TID/user length follows the PC+EPC block. Example: uhfdata[0] = 14 gives iLen =
            // 15, and a length of 0 at indices 15 and 16 puts the RSSI at 17 and 18.
            endIndex = startIndex1 + (uhfdata[startIndex] << 8 | uhfdata[startIndex + 1]);
            if (endIndex - startIndex1 > 0) {//ADR+tid
                endIndex1 = endIndex + 2;
            } else {
                endIndex1 = startIndex1 + 2;
                endIndex = startIndex1;
            }

            char[] rssiData = Arrays.copyOfRange(uhfdata, endIndex, endIndex1);
            // The decoding matches readTagFromBuffer, but this path keeps only values in (0, 100).
            // Raw 0xFE6D = 65133 gives 40.2 and is returned as "-40.2".
            float tempRssi = (65535 - ((rssiData[0] & 0xff) << 8 | (rssiData[1] & 0xff))) / 10f;
            if (tempRssi < 100 && tempRssi > 0) {
                tempRssi = NumberUtility.round(2, tempRssi);
                rssi = "-" + tempRssi;
            }
            return rssi;
        }

        @Override
        public void run() {
            String rssiStr = null;
            // Every reading is appended, and dis marks where the current window starts, so each
            // average covers only readings since the last report.
            List<String> list = new ArrayList<String>();
            int dis = 0;
            long curr = System.currentTimeMillis();
            while (isRuning) {
                rssiStr = readRssi();
                if (rssiStr == null) {
                    SystemClock.sleep(1);
                    continue;
                }
                list.add(rssiStr);
                // Example: readings "-40.5" and "-41.5" in one window sum to -82 and average
                // -41.0, which is posted as MSG_LOCATION.
                if (System.currentTimeMillis() - curr >= 500) {
                    float sum = 0;
                    for (int i = dis; i < list.size(); i++) {
                        sum += Float.parseFloat(list.get(i));
                    }
                    float value = sum / (list.size() - dis);
                    value = NumberUtility.round(2, value);
                    handler.sendMessage(handler.obtainMessage(MSG_LOCATION, value));
                    curr = System.currentTimeMillis();
                    dis = list.size();
                }
            }
        }
    }

    /**
     * 停止距离查找
     * 需在startLocation()之后调用此方法
     *
     */
    @Override
    public synchronized boolean stopLocation() {
        if (isRuning) {
            // Clearing the flag first lets the reader thread leave its loop before inventory is
            // stopped. The thread is not joined; the 10 ms sleep only gives it time to finish.
            isRuning = false;
            stopInventory();

            if (readTagThread != null) {
                SystemClock.sleep(10);
                readTagThread = null;
            }

        } else {
            Log.e(TAG, "startLocation() net start!");
        }
        SystemClock.sleep(100);
        // Clears the tag filter set by startLocation: cnt 0 sends the "00" placeholder on bank 1
        // at pointer 32. The method returns true whether or not a search was running.
        setFilter(1, 32, 0, "00");//清除过滤。
        return true;
    }

    // 将rssi换算为1~100之间的值
    private int getValue(float rssi) {
        int max = 100;
        int min = 1;
        int defaultMin = 20;
        float data = rssi;
        // Maps RSSI linearly and clamps to 1..100: -41 gives (100 - 41 - 20) * 2.25 = 87.75,
        // truncated to 87; -70 gives 22.5, so 22; -30 gives 112.5, clamped to 100.
        data = (float) ((100 + data - defaultMin) * 2.25);
        data = NumberUtility.round(2, data);
        if (data > max) {
            data = max;
        } else if (data < min) {
            data = min;
        }
        return (int) data;
    }

    /**
     * Runs on the context's main looper, so locationCallback is always called on the main thread.
     */
    private class LocationHandler extends Handler {
        public LocationHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCATION:
                    // A fresh reading cancels any pending decay. CLEAN is scheduled again 1000 ms
                    // later, so decay only starts after a second with no new average.
                    handler.removeMessages(CLEAN);

                    lastValue = getValue((Float) msg.obj);
                    if (locationCallback != null) {
                        locationCallback.getLocationValue(lastValue);
                    }

                    handler.sendEmptyMessageDelayed(CLEAN, 1000);
                    break;
                case CLEAN:
                    // Decays by 4 every 100 ms while the value is above 0. From 87 the callback
                    // gets 83, 79, down to 3 and then -1, and the chain stops.
                    lastValue -= 4;
                    if (locationCallback != null) {
                        locationCallback.getLocationValue(lastValue);
                    }
                    if (lastValue > 0) {
                        handler.sendEmptyMessageDelayed(CLEAN, 100);
                    }
                    break;
            }
        }
    }

    /**
     * Set true by a successful init and false by free; getVersion and startLocation check it.
     */
    protected boolean powerOn = false;

    public boolean isPowerOn() {
        return powerOn;
    }

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

}
