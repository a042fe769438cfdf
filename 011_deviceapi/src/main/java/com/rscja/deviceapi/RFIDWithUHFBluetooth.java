/*
 * Drives a UHF RFID reader over Bluetooth as a single shared instance. It binds to BTService to
 * scan, connect and write raw bytes to the device, and hands tag read/write/lock/kill, SM4,
 * firmware-update and radio settings to DeviceAPI. Incoming bytes arrive through
 * receiveData(byte[], boolean) and are appended to two static 1024-byte buffers:
 * sendAndReceiveData and receiveData() read one, receiveDataTAG reads the other. Call init first;
 * mService is only set once the bind callback fires, so until then scanning and connecting do
 * nothing and sending returns -1 or false. free stops and unbinds the service and clears mService.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.service.BTService;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reached only through getInstance; the service, callbacks and buffers below are shared by every
 * caller of that one instance.
 */
public class RFIDWithUHFBluetooth {
    // 单例
    private static RFIDWithUHFBluetooth single = null;
    /** 蓝牙服务*/
    private BTService mService = null;
    /** 蓝牙适配器 */
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Static and public; connect overwrites it with each accepted address and it is never cleared,
     * not even by disconnect or free.
     */
    public static String deviceAddress;
    // log标签
    private String TAG = "DeviceAPI_UHFBluetooth";
    // 日志输出开关
    private boolean isDebug = true;
    /**
     * 扫描到的蓝牙设备回调
     */
    public interface ScanBTCallback {
        /**
         * 获取扫描到的设备
         * @param device 扫描到的设备
         * @param rssi 蓝牙信号强度
         * @param scanRecord 广播数据
         */
        void getDevices(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    /** 蓝牙扫描回调*/
    private ScanBTCallback scanBTCallback = null;

    /**
     * The instance passed to connect is handed straight to BTService.connect and also kept in
     * btStatusCallback.
     */
    public interface BTStatusCallback {
        /**
         * 获取RFID的蓝牙连接状态
         * @param status 连接状态
         * @param device 设备
         */
        void getStatus(StatusEnum status, BluetoothDevice device);
    }

    /**
     * RFID的蓝牙连接状态
     *
     */
    public enum StatusEnum {
        /**
         * getConnectStatus also reports DISCONNECTED when no service is bound, not only when the
         * link drops.
         */
        CONNECTED, DISCONNECTED, CONNECTING
        // CONNECTED,连接成功,DISCONNECTED,连接断开，CONNECTING连接中
    }

    /**
     * Stored in the KeyEventCallback field so connect can register it with the service again on
     * each new connection.
     */
    public interface KeyEventCallback {
        /**
         * RFID-UHF蓝牙设备的按键监听回调
         * @param keyCode 键值
         */
        void getKeyEvent(int keyCode);
    }

    /** 蓝牙状态回调 */
    private BTStatusCallback btStatusCallback = null;

    /**
     * Bank 区
     *
     */
    public enum BankEnum {
        //@formatter:off
        RESERVED((byte)0),EPC((byte)1),TID((byte)2),USER((byte)3);
        //@formatter:on

        private final byte value;

        /**
         * Callers cast this byte to char before passing it to DeviceAPI as the bank or filter
         * bank.
         */
        public byte getValue() {
            return value;
        }

        BankEnum(byte value) {
            this.value = value;
        }
    }

    /**
     * 获取API接口类
     *
     * @return
     */
    protected DeviceAPI getDeviceAPI() {
        // Each tag, radio, SM4 and update call goes through this accessor except lockMem and kill,
        // which call DeviceAPI.getInstance() directly.
        return DeviceAPI.getInstance();
    }

    /**
     * The method is already synchronized, so the inner block and second null check never see a
     * race; the first call creates the instance and later calls return that same object.
     */
    public static synchronized RFIDWithUHFBluetooth getInstance() {
        if (single == null) {
            synchronized (RFIDWithUHFBluetooth.class) {
                if (single == null) {
                    single = new RFIDWithUHFBluetooth();
                }
            }
        }
        return single;
    }

    /**
     * Set by init and read by free to unbind; stays null until init runs, in which case free skips
     * unbinding.
     */
    private Context context = null;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private RFIDWithUHFBluetooth() {
    }

    /**
     * 初始化
     *
     * @param context
     */
    public synchronized void init(Context context) {
        // rIndex is reset, but wIndex and the buffer contents are left as they are until the next
        // send.
        rIndex = 0;
        this.context = context;
        // 获取蓝牙适配器
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the method returns before binding, so mService stays null
        // and every service-backed call becomes a no-op or reports failure.
        if (mBtAdapter == null) {
            return;
        }

        if (isDebug) {
            Log.d(TAG, "----init------");
        }

        // Binding is asynchronous: mService is only assigned later in onServiceConnected, not by
        // the time init returns.
        service_init(this.context);

    }

    /**
     * Scanning is stopped and the link closed while mService is still set. unbindService throws
     * IllegalArgumentException when nothing is bound, such as a second free, so that case is only
     * logged. stopSelf follows the unbind, and mService is nulled last.
     */
    public synchronized void free() {
        rIndex = 0;
        if (mService != null) {
            mService.stoptBTScan();
            mService.close();

        }
        if (context != null) {
            try {
                context.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unbindService: service not bound");
            }
        }
        if (mService != null) {
            mService.stopSelf();
        }
        mService = null;
    }

    /**
     * 扫描蓝牙设备
     *
     * @param scanBTCallback 扫描监听
     */
    public void scanBTDevices(ScanBTCallback scanBTCallback) {
        // The callback is stored even when no service is bound yet, but the scan only starts if
        // mService exists, so a call made before binding completes must be repeated.
        this.scanBTCallback = scanBTCallback;
        if (mService != null) {
            mService.startBTScan(scanBTCallback);
        }
    }

    /**
     * 停止扫描蓝牙设备
     */
    public void stopScanBTDevices() {
        if (mService != null) {
            mService.stoptBTScan();
        }
    }

    /**
     * 连接蓝牙RFID设备
     *
     * @param address 蓝牙RFID的MAC地址
     */
    public synchronized void connect(String address, BTStatusCallback btStatusCallback) {
        // Any null argument or an unbound service makes the call return silently, leaving
        // deviceAddress and the stored status callback unchanged.
        if (address == null || mService == null || btStatusCallback == null) {
            return;
        }
        deviceAddress = address;
        this.btStatusCallback = btStatusCallback;
        mService.connect(deviceAddress, btStatusCallback);
        // Re-applies whatever key callback was set earlier, so one set before connecting takes
        // effect on this connection; it may be null.
        mService.setKeyEventCallback(KeyEventCallback);

    }

    /**
     * RFID-UHF蓝牙设备的按键监听
     *
     * @param KeyEventCallback 按键回调
     */
    public synchronized void setKeyEventCallback(KeyEventCallback KeyEventCallback) {
        if (mService != null) {
            mService.setKeyEventCallback(KeyEventCallback);
        }
        // Kept even when no service is bound, so the next connect can register it.
        this.KeyEventCallback = KeyEventCallback;
    }

    /**
     * 断开蓝牙RFID设备
     */
    public synchronized void disconnect() {
        if (mService != null) {
            mService.disconnect();
        }
    }

    /**
     * 获取RFID设备的蓝蓝牙连接状态
     *
     * @return 连接状态
     */
    public synchronized StatusEnum getConnectStatus() {
        if (mService != null) {
            return mService.getBTConnectStatus();
        } else {
            return StatusEnum.DISCONNECTED;
        }

    }

    /**
     * 获取蓝牙RFID设备的电量
     *
     * @return 电量
     */
    public synchronized int getBattery() {

        // Asks DeviceAPI rather than the bound service, so it does not check mService or the
        // connection status first.
        return getDeviceAPI().UHFBTGetBattery();
    }

    /**
     * Shared receive buffer: receiveData(byte[], boolean) writes at wIndex, receiveData() reads
     * from rIndex. Bytes past 1024 are dropped until cleanData resets both indices.
     */
    public static byte tempData[] = new byte[1024];

    public static int wIndex = 0; // 写下标

    public static int rIndex = 0; // 读下标

    // 历史数据

    private void cleanData() {
        // Zeroing both indices and every byte means a reply collected after this call can't
        // include leftovers from an earlier exchange.
        wIndex = 0;
        rIndex = 0;
        for (int k = 0; k < tempData.length; k++) {
            tempData[k] = 0;
        }
    }

    /**
     * 发送指令(byte)并接收返回(byte)
     *
     * @param sendData
     * @param sendDataLen
     * @param timeOut
     * @param outData
     * @return
     */
    boolean isFlag = false;

    /**
     * Blocks for up to timeOut one-millisecond sleeps, stopping early once the receive callback
     * sets isFlag. The result is the number of bytes received (wIndex), not the number copied:
     * with 30 bytes received and a 20-byte outData, 20 are copied and 30 is returned. It returns 0
     * when nothing arrived and -1 when no service is bound or the write fails.
     */
    public int sendAndReceiveData(byte[] sendData, int sendDataLen, int timeOut, byte[] outData) {
        // Enforces a floor of ten polling steps: a timeOut of 0 or 5 becomes 10, roughly ten
        // milliseconds plus sleep overhead.
        if (timeOut < 10) {
            timeOut = 10;
        }
        if (mService != null) {
            isFlag = false;
            // Clearing happens before the write so bytes arriving after it are the only ones
            // counted as the reply.
            cleanData();
            // Only the first sendDataLen bytes are written; a length above sendData.length pads
            // the copy with zeros.
            byte[] tempSend = Arrays.copyOf(sendData, sendDataLen);
            if (mService.writeRXCharacteristic(tempSend)) {
                for (int k = 0; k < timeOut; k++) {
                    if (isFlag) {
                        break;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status that the exception cleared and stops
                        // waiting, then returns whatever has arrived so far.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Bytes are returned even when isFlag never became true, so a timeout with a
                // partial reply still yields that partial reply.
                if (wIndex > 0) {
                    byte[] tempData2 = Arrays.copyOf(tempData, wIndex);
                    int index = 0;
                    for (index = 0; index < wIndex; index++) {
                        if (outData.length > index) {
                            outData[index] = tempData[index];
                        }
                    }
                    // Clears the buffer after copying so a later receiveData() does not hand out
                    // the same reply again.
                    cleanData();
                    return index;
                }
                return 0;
            } else {
                Log.e(TAG, "sendAndReceiveData  ==> 发送数据失败!");
                return -1;
            }

        } else {
            return -1;
        }

    }

    /**
     * Writes without waiting; the reply is picked up afterwards with receiveData(). Returns false
     * when no service is bound or the write fails.
     */
    public boolean sendData(byte[] data, int len) {
        if (isDebug) {
            Log.d(TAG, "sendData");
        }
        isFlag = false;
        if (mService != null) {
            cleanData();
            byte[] tempSend = Arrays.copyOf(data, len);
            if (mService.writeRXCharacteristic(tempSend)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the bytes added since the previous call and advances rIndex past them. With
     * rIndex 5 and wIndex 12 it returns 7 bytes and sets rIndex to 12; it returns null when
     * nothing new has arrived.
     */
    public byte[] receiveData() {
        // wIndex is read once so the copy and the new rIndex agree even if more bytes are appended
        // during the call.
        int len = wIndex;
        if (len <= rIndex) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(tempData, rIndex, len);
        if (isDebug) {
            Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(data, data.length));
        }
        rIndex = len;
        return data;
    }

    /**
     * 缓存
     */
    public static byte tempDataTAG[] = new byte[1024];

    /**
     * A second buffer filled with the same incoming bytes but with its own indices, so reading it
     * does not disturb tempData; readTagFromBuffer clears it before each request.
     */
    public static int wIndexTAG = 0; // 写下标

    public static int rIndexTAG = 0; // 读下标

    private void cleanDataTAG() {
        wIndexTAG = 0;
        rIndexTAG = 0;
        for (int k = 0; k < tempDataTAG.length; k++) {
            tempDataTAG[k] = 0;
        }
    }

    /**
     * Same read-since-last-call logic as receiveData(), applied to the tag buffer and its indices.
     */
    public byte[] receiveDataTAG() {
        int len = wIndexTAG;
        if (len <= rIndexTAG) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(tempDataTAG, rIndexTAG, len);
        if (isDebug) {
            Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(data, data.length));
        }
        rIndexTAG = len;
        return data;
    }

    /**
     * 带有数据接收SDK
     *
     * @param txValue
     * @param isFlag
     */
    public void receiveData(byte[] txValue, boolean isFlag) {
        // Each incoming chunk is appended to both buffers independently, each stopping at 1024
        // bytes. isFlag is assigned even when txValue is null, which is what lets
        // sendAndReceiveData stop waiting.
        if (txValue != null) {
            for (int k = 0; k < txValue.length; k++) {
                if (wIndex < tempData.length) {
                    tempData[wIndex] = txValue[k];
                    wIndex++;

                }
            }
            for (int k = 0; k < txValue.length; k++) {
                if (wIndexTAG < tempDataTAG.length) {
                    tempDataTAG[wIndexTAG] = txValue[k];
                    wIndexTAG++;
                }
            }
        }
        this.isFlag = isFlag;
    }

    /**
     * 蓝牙服务初始化
     *
     * @param context
     */
    private void service_init(Context context) {
        // BIND_AUTO_CREATE starts BTService if it is not running; the result is delivered to
        // mServiceConnection.
        Intent bindIntent = new Intent(context, BTService.class);
        context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast only works for a LocalBinder returned by BTService running in this process.
            // mService is assigned before initialize, so it stays set even when initialization
            // fails, which is only logged.
            mService = ((BTService.LocalBinder) rawBinder).getService();

            if (mService.initialize()) {
                if (isDebug) {
                    Log.d(TAG, "mService.initialize   ok");
                }
            } else {
                if (isDebug) {
                    Log.d(TAG, "mService.initialize   fail");
                }
            }
        }

        // Closes the link and drops the reference so later calls see no bound service.
        public void onServiceDisconnected(ComponentName classname) {
            mService.disconnect();
            mService = null;
            if (isDebug) {
                Log.d(TAG, "mService.disconnect()");
            }
        }
    };

    /**
     * UHF SM4加密数据
     *
     * @param pszdata 待加密数据
     * @param outdata 加密后的数据
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfEncryptSM4(String pszdata, StringBuilder outdata) {

        // Null or empty input fails before DeviceAPI is called. The input must be hex; its byte
        // length is half the digit count, so "00112233" gives 4 and an odd trailing digit is
        // dropped. The result is appended to outdata rather than replacing its contents.
        if (pszdata == null || pszdata.isEmpty()) {
            return false;
        }

        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfEncryptSM4 error pszkeydata fail!");
            return false;
        }

        int len = pszdata.length() / 2;
        char[] oldData = StringUtility.hexString2Chars(pszdata);
        byte[] newData = new byte[len];
        if (getDeviceAPI().UHFEncryptSM4((char) len, oldData, newData) == 0) {
            if (outdata != null) {
                outdata.append(StringUtility.bytes2HexString(newData));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * UHF SM4解密数据
     *
     * @param pszdata 待解析数据
     * @param outdata 解析后的数据
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfDecryptSM4(String pszdata, StringBuilder outdata) {

        // Mirrors uhfEncryptSM4: same hex check and halved length, with the output also appended
        // to outdata as hex.
        if (pszdata == null || pszdata.isEmpty()) {
            return false;
        }

        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfDecryptSM4 error pszkeydata fail!");
            return false;
        }

        int len = pszdata.length() / 2;
        char[] oldData = StringUtility.hexString2Chars(pszdata);
        byte[] newData = new byte[len];
        if (getDeviceAPI().UHFDecryptSM4((char) len, oldData, newData) == 0) {
            if (outdata != null) {
                outdata.append(StringUtility.bytes2HexString(newData));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * UHF 获取SM4Key
     *
     * @param mode 模式
     * @param keydata 密钥
     * @param lvdata LV参量
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfGetSMKey(byte[] mode, StringBuilder keydata, StringBuilder lvdata) {
        // The key and LV values always come back as 16 bytes each and are appended as hex to any
        // non-null builders; null builders just skip that output.
        if (mode == null || mode.length == 0) {
            return false;
        }
        byte[] bKeyData = new byte[16];
        byte[] blvData = new byte[16];
        if (getDeviceAPI().UHFGETSM4(mode, bKeyData, blvData) == 0) {
            if (keydata != null) {
                keydata.append(StringUtility.bytes2HexString(bKeyData));
            }
            if (lvdata != null) {
                lvdata.append(StringUtility.bytes2HexString(blvData));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置SM4Key
     *
     * @param mode 模式
     * @param pszkeydata 密钥
     * @param pszlvdata LV参量
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfSetSM4Key(int mode, String pszkeydata, String pszlvdata) {
        // Only the four mode values 0x00, 0x02, 0x04 and 0x06 pass; any other value is logged and
        // rejected.
        if (mode != 0x00 && mode != 0x02 && mode != 0x04 && mode != 0x06) {
            Log.e(TAG, "uhfSetSM4Key error  mode=" + mode);
            return false;
        }
        if (pszkeydata == null || pszkeydata.isEmpty() || pszlvdata == null || pszlvdata.isEmpty()) {
            Log.e(TAG, "uhfSetSM4Key error 1");
            return false;
        }
        if (!StringUtility.isHexNumberRex(pszlvdata) || !StringUtility.isHexNumberRex(pszkeydata)) {
            Log.e(TAG, "uhfSetSM4Key error 2!");
            return false;
        }

        char[] ckeyData = StringUtility.hexString2Chars(pszkeydata);
        char[] cpszlvData = StringUtility.hexString2Chars(pszlvdata);

        // Both strings must convert to exactly 16 elements, otherwise nothing is sent to
        // DeviceAPI.
        if (ckeyData.length != 16 || cpszlvData.length != 16) {
            Log.e(TAG, "uhfSetSM4Key error 3!");
            return false;
        }

        if (getDeviceAPI().UHFSETSM4((char) mode, ckeyData, cpszlvData) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * UHF重启
     *
     * @param flag 标志
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfReBoot(int flag) {
        // flag is narrowed to char, so only its low 16 bits reach DeviceAPI.
        return 0 == getDeviceAPI().UHFBTReBootAPP((char) flag);
    }

    /**
     * UHF开始更新
     *
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfStartUpdate() {
        return 0 == getDeviceAPI().UHFBTStartUpdate();
    }

    /**
     * UHF更新数据
     *
     * @param buff 数据
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfUpdateData(byte[] buff) {
        // The comparison always evaluates to false, so null or empty input fails without calling
        // DeviceAPI.
        if (buff == null || buff.length == 0) {
            return 0 == -1;
        }
        // Every call sends exactly one 64-byte block: 10 input bytes are followed by 54 zeros, and
        // input longer than 64 bytes loses everything past the first 64.
        byte[] data = new byte[64];
        if (buff.length < 64) {
            for (int k = 0; k < buff.length; k++) {
                data[k] = buff[k];
            }
        } else {
            for (int k = 0; k < 64; k++) {
                data[k] = buff[k];
            }
        }
        return 0 == getDeviceAPI().UHFBTUpdateData(data);
    }

    /**
     * UHF结束更新
     *
     * @return true: 成功 false: 失败
     */
    public synchronized boolean uhfEndUpdate() {
        return 0 == getDeviceAPI().UHFBTEndUpdate();
    }

    /**
     * 写数据，匹配EPC区域，访问密码不为空时有效
     * <p>
     * 功能说明：写数据到指定标签，可以对不同存储区写数据(EPC,USER...)
     *
     * @param accessPwd 访问密码
     * @param bank 数据区域 0,1,2,3 (密码区,EPC区，TID区，User区)
     * @param ptr 起始地址
     * @param cnt 数据长度 (字为单位)
     * @param data 写入的数据. 必须是十六进制字符串
     * @return true: 成功 false: 失败
     */
    public synchronized boolean writeData(String accessPwd, BankEnum bank, int ptr, int cnt, String data) {

        // Runs the full overload with filterCnt 0, which disables filtering there and replaces
        // filterData with "00"; the filter pointer 0x20 is passed on unchanged.
        return writeData(accessPwd, BankEnum.EPC, 0x20, 0, "00", bank, ptr, cnt, data);
    }

    /**************************************************************************************************************************************/

    /**
     * 写数据
     * <p>
     * 功能说明：写数据到指定标签，可以对不同存储区写数据(rfu,epc,tid,user)
     *
     * @param accessPwd 访问密码
     * @param filterBank
     * @param filterPtr
     * @param filterCnt
     * @param filterData
     * @param bank 数据区域 0,1,2,3 (密码区,EPC区，TID区，User区)
     * @param ptr 起始地址
     * @param cnt 数据长度 (字为单位)
     * @param writeData 写入的数据. 必须是十六进制字符串
     * @return true: 成功 false: 失败
     */
    public synchronized boolean writeData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt, String writeData) {

        // The access password and the data to write must both be non-empty hex, otherwise the call
        // fails before reaching DeviceAPI.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return false;
        }

        if (StringUtility.isEmpty(writeData) || !StringUtility.isHexNumberRex(writeData)) {
            return false;
        }

        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            // filterCnt counts bits, rounded up to whole bytes: 96 needs 12 bytes (24 hex digits)
            // and 10 needs 2 bytes (4 digits). Spaces are removed before filterData's bytes are
            // counted.
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            // Any count of zero or less, negatives included, is sent as 0 with "00" as placeholder
            // filter data.
            filterData = "00";
            filterCnt = 0;
        }
        char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char filter_bank = (char) filterBank.getValue();
        int filter_ptr = filterPtr;
        int filter_cnt = filterCnt;
        char[] filter_data = StringUtility.hexString2Chars(filterData);

        char uBank = (char) bank.getValue();
        int uPtr = ptr;
        // cnt is narrowed to char, so values outside 0 to 65535 wrap before reaching DeviceAPI.
        char uCnt = (char) cnt;
        char[] ufData_write = StringUtility.hexString2Chars(writeData);

        int result = getDeviceAPI().UHFBTWriteData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt, ufData_write);
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 读数据，匹配EPC区域，访问密码不为空时有效
     * <p>
     * 功能说明：读取指定标签的数据，可以对不同存储区读数据(rfu,epc,tid,user)
     *
     * @param accessPwd 访问密码
     * @param bank 数据区域 0,1,2,3 (密码区,EPC区，TID区，User区)
     * @param ptr 起始地址
     * @param cnt 数据长度 (字为单位)
     * @return 读取的数据，十六进制的字符串
     */
    public synchronized String readData(String accessPwd, BankEnum bank, int ptr, int cnt) {
        // Only emptiness is checked here; the hex check on accessPwd happens in the full overload,
        // called with filterCnt 0 so no filter is applied.
        if (StringUtility.isEmpty(accessPwd)) {
            return null;
        } else {
            BankEnum filterBank = BankEnum.EPC;
            int filterPtr = 0;
            int filterCnt = 0;
            String filterData = "00";

            return readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 读数据
     * <p>
     * 功能说明：读取指定标签的数据，可以对不同存储区读数据(rfu,epc,tid,user)
     *
     * @param accessPwd 访问密码
     * @param filterBank
     * @param filterPtr
     * @param filterCnt
     * @param filterData
     * @param bank 数据区域 0,1,2,3 (密码区,EPC区，TID区，User区)
     * @param ptr 起始地址
     * @param cnt 数据长度 (字为单位)
     * @return 读取的数据，十六进制的字符串
     */
    public synchronized String readData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt) {
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return null;
        }
        // filterData is validated before filterCnt is looked at, so even an unused filter must be
        // non-empty hex; this overload's callers pass "00".
        if (StringUtility.isEmpty(filterData) || !StringUtility.isHexNumberRex(filterData)) {
            return null;
        }

        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return null;
            }
            // Same bit-to-byte rounding as writeData: filterCnt 12 needs 2 bytes of filter data.
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen) {
                return null;
            }
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char filter_bank = (char) filterBank.getValue();
        int filter_ptr = filterPtr;
        int filter_cnt = filterCnt;
        char[] filter_data = StringUtility.hexString2Chars(filterData);

        char uBank = (char) bank.getValue();
        int uPtr = ptr;
        char uCnt = (char) cnt;

        char[] result = getDeviceAPI().UHFBTReadData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt);

        // The returned array starts with a status, where only 0 means success, then a length, then
        // the data. For {0, 4, a, b, c, d} the four elements from index 2 are returned as hex.
        if (result[0] != 0) {
            Log.e(TAG, "readData() err :" + (int) result[0]);
            return null;
        }

        char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
        return StringUtility.chars2HexString(data, data.length);

    }

    /**************************************************************************************************************************************/

    /**
     * 按标签锁定内存
     * <p>
     * 功能说明：设置标签内存的读写保护状态,只针对不同的标签有效。
     *
     * @param accessPwd 访问密码
     * @param lockCode 锁定码
     * @return true: 成功 false: 失败
     */
    public synchronized boolean lockMem(String accessPwd, String lockCode) {
        char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char[] bEpc = new char[1];
        char[] bLockData = StringUtility.hexString2Chars(lockCode);

        // Delegates with filterCnt 0, so the lock applies without an EPC filter; the failure log
        // prints the boolean result.
        boolean result = lockMem(accessPwd, BankEnum.EPC, 0, 0, "00", lockCode);
        if (result) {
            return true;
        } else {
            Log.e(TAG, "lockMem() err :" + result);
            return false;
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 按标签锁定内存
     * <p>
     * 功能说明：设置标签内存的读写保护状态,只针对不同的标签有效。
     *
     * @param accessPwd
     * @param filterBank
     * @param filterPtr
     * @param filterCnt
     * @param filterData
     * @param lockCode
     * @return true: 成功 false: 失败
     */
    public synchronized boolean lockMem(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {

        // accessPwd and lockCode are only checked for emptiness here, not for hex format.
        if (StringUtility.isEmpty(accessPwd)) {
            return false;
        }
        if (StringUtility.isEmpty(lockCode)) {
            return false;
        }

        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            // For a count of zero or less, only filterData is replaced with "00"; filterCnt is
            // passed on to DeviceAPI as given.
            filterData = "00";
        }

        char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char[] filter = StringUtility.hexString2Chars(filterData);
        char[] bLockData = StringUtility.hexString2Chars(lockCode);

        if (DeviceAPI.getInstance().UHFBTLockMemEx(bAccessPwd, (char) filterBank.getValue(), filterPtr, filterCnt, filter, bLockData) == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**************************************************************************************************************************************/

    /**
     * 按标签灭活 不指定标签
     * <p>
     * 不指定标签： 表示访问一个活动的标签
     * </p>
     *
     * @param accessPwd 销毁密码
     * @return true: 成功 false: 失败
     */
    public synchronized boolean kill(String accessPwd) {
        BankEnum filterBank = BankEnum.EPC;
        int filterPtr = 0;
        int filterCnt = 0;
        String filterData = "00";
        // Delegates with filter pointer and count 0, so no filter is applied and filterData
        // becomes "00" in the full overload.
        return kill(accessPwd, filterBank, 0, 0, filterData);
    }

    /**************************************************************************************************************************************/

    /**
     * 按标签灭活
     *
     * @param accessPwd 销毁密码
     * @param filterBank
     * @param filterPtr
     * @param filterCnt
     * @param filterData
     * @return true: 成功 false: 失败
     */
    public synchronized boolean kill(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData) {
        // Only emptiness of the password is checked, and the filter length rule is the same
        // bit-to-byte rounding used by writeData and lockMem.
        if (StringUtility.isEmpty(accessPwd)) {
            return false;
        }

        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            filterData = "00";
        }
        char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char[] filter = StringUtility.hexString2Chars(filterData);

        if (DeviceAPI.getInstance().UHFBTKill(bAccessPwd, (char) filterBank.getValue(), filterPtr, filterCnt, filter) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 获取频率模式
     *
     * @return 频率模式
     */
    public synchronized int getFrequencyMode() {
        // The DeviceAPI value is returned unchanged, with no separate error result or mapping.
        int result = getDeviceAPI().UHFGetBTFrequency();
        return result;
    }

    /**
     * 设置频率间隔
     *
     * @param fre 频率间隔
     * @return true: 成功 false: 失败
     */
    public synchronized boolean setFreHop(float fre) {
        // The float is scaled by 1000 and truncated, so 0.25 becomes 250 and 0.5 becomes 500;
        // digits beyond the third decimal are lost.
        int ifre = (int) (fre * 1000);
        int result = getDeviceAPI().UHFBTFreHopSet(ifre);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setFreHop() err :" + result);
            return false;
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 设置频率模式
     *
     * @param freMode 频率模式
     * @return true: 成功 false: 失败
     */
    public synchronized boolean setFrequencyMode(byte freMode) {
        // Any non-zero DeviceAPI result is logged and reported as false.
        int result = getDeviceAPI().UHFSetBTFrequency(freMode);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setFrequencyMode() err :" + result);
            return false;
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 获取功率
     *
     * @return 返回功率值(dbm)
     */
    public synchronized int getPower() {
        // Returned as given by DeviceAPI; an error code is not told apart from a power value.
        int result = getDeviceAPI().UHFBTGetPower();
        return result;
    }

    /**************************************************************************************************************************************/

    /**
     * 设置功率
     *
     * @param power 功率值(dbm)
     * @return true: 成功 false: 失败
     */
    public synchronized boolean setPower(int power) {
        // Narrowed to byte, so values above 127 wrap: 200 is sent as -56.
        int result = getDeviceAPI().UHFBTSetPower((byte) power);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setPower() err :" + result);
            return false;
        }
    }

    /**************************************************************************************************************************************/

    /**
     * 获取R2000版本
     *
     * @return
     */
    public synchronized String getR2000Version() {
        // DeviceAPI fills up to the 256-byte buffer and returns the length used; those bytes
        // become a String with the platform default charset, or "" when the length is zero or
        // negative.
        byte[] version = new byte[256];
        Log.d("DeviceAPI", "getVersion");
        int len = getDeviceAPI().UHFBTR2000Version(version);
        if (len > 0) {
            Log.d("DeviceAPI", "UHFBTR2000Version result ver=" + StringUtility.bytes2HexString2(version, len));
            String ver = new String(version, 0, len);

            return ver;
        } else {
            return "";
        }
    }

    /**
     * 获取STM32版本
     *
     * @return
     */
    public synchronized String getSTM32Version() {
        // Same scheme as getR2000Version: a 256-byte buffer, a returned length, and "" when
        // nothing was filled.
        byte[] version = new byte[256];
        Log.d("DeviceAPI", "getSTM32Version");
        int len = getDeviceAPI().UHFBTSTM32Version(version);
        if (len > 0) {
            Log.d("DeviceAPI", "getSTM32Version result ver=" + StringUtility.bytes2HexString2(version, len));
            String ver = new String(version, 0, len);
            return ver;
        } else {
            return "";
        }
    }

    /**
     * 开启多标签盘点
     *
     * @return true: 成功 false: 失败
     */
    public synchronized boolean startInventoryTag() {

        // isStop is cleared only on success, so readTagFromBuffer works again after a successful
        // start.
        if (getDeviceAPI().UHFBTStartInventory() == 0) {
            isStop = false;
            return true;
        } else {

            return false;
        }
    }

    /**
     * Static flag that makes readTagFromBuffer return null at once; stopInventoryTag sets it for
     * the duration of the stop.
     */
    public static boolean isStop = false;

    /**
     * 停止标签盘点
     *
     * @return true: 成功 false: 失败
     */
    public synchronized boolean stopInventoryTag() {
        // isStop is raised before the stop command so concurrent readTagFromBuffer callers get
        // null instead of issuing new requests. The 10 ms pause before and 100 ms pause after
        // surround the command, and isStop is lowered again whether or not the stop succeeded. An
        // interrupted sleep is only printed and the method carries on.
        boolean result = false;
        isStop = true;
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the read index is reset; wIndex and the buffer contents are left for the next send
        // to clear.
        rIndex = 0;

        if (getDeviceAPI().UHFBTStopInventory() == 0) {
            result = true;
        } else {
            result = false;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isStop = false;
        return result;
    }

    /**************************************************************************************************************************************/

    /***********
     * 蓝牙获取按键监听
     */

    KeyEventCallback KeyEventCallback = null;

    /**
     * Returns null while isStop is set, when the write or parse yields no tags, or when the reply
     * is 2 bytes or shorter, never an empty list. The tag buffer is cleared, the fixed command
     * bytes are written directly to the characteristic, and UHFBTGetTag supplies the reply into a
     * 1024-byte array that is trimmed to its reported length before parsing.
     */
    public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer() {
        if (isStop) {
            return null;
        }
        cleanDataTAG();
        String hexCmd = "A55A0008E0E80D0A";
        byte[] cmd = StringUtility.hexString2Bytes(hexCmd);
        if (mService.writeRXCharacteristic(cmd)) {
            Log.d("DeviceAPI", "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");

            byte[] data = new byte[1024];
            int len = getDeviceAPI().UHFBTGetTag(data);
            Log.d("DeviceAPI", "读取标签返回长度:" + len);
            // A length above 2 guarantees data[2] exists before it is read as the tag count.
            if (len > 2) {
                data = Arrays.copyOf(data, len);
                UHFTAGInfo strEPC = null;
                ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();

                String strData = null;
                int epcLenBegin = 6;
                int epcBeign = 0;
                int epcEnd = 0;
                int epcLen = 0;
                int count = 0;
                if (data != null) {
                    strData = StringUtility.bytes2HexString2(data, data.length);
                    // The count is a signed byte, so a value above 127 is negative and the loop
                    // then parses no tags.
                    count = data[2];
                    // Each record in the hex string is a two-digit length followed by that many
                    // bytes of EPC as hex. If positions 6 to 8 read "0C", the EPC is 12 bytes
                    // spanning characters 8 to 32, and the next length starts at 32.
                    for (int k = 0; k < count; k++) {
                        strEPC = new UHFTAGInfo();
                        epcEnd = epcLenBegin + 2;
                        // A record cut off by the end of the string stops parsing, but tags
                        // already added are kept and returned.
                        if (epcEnd > strData.length()) {
                            break;
                        }
                        String strEPCLen = strData.substring(epcLenBegin, epcEnd);
                        epcLen = Integer.parseInt(strEPCLen, 16);
                        epcBeign = epcEnd;
                        epcEnd += epcLen * 2;
                        if (epcEnd > strData.length()) {
                            break;
                        }
                        String epc = strData.substring(epcBeign, epcEnd);
                        strEPC.setEPC(epc);
                        list.add(strEPC);
                        epcLenBegin = epcEnd;

                    }
                }
                // An empty result becomes null, so callers only need a single null check.
                if (list.size() > 0) {
                    return list;
                } else {
                    return null;
                }
            }

        } else {
            Log.d("DeviceAPI", "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
        }
        return null;
    }

    /*****************蓝牙：读取标签BUFFER缓存end********************************************************************************************************/

}
