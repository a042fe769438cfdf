/*
 * Drives a UHF RFID reader through one shared instance. Most tag, radio and firmware operations go
 * either over Bluetooth, as native DeviceAPI calls with a BTService link, or over a serial path
 * that delegates to RFIDWithUHF; the static isBluetooth flag picks the path. A caller sets the
 * mode, calls init to create the BTService or the RFIDWithUHF instance, then calls connect.
 * Incoming bytes flow through DataReceiveBTData into two static buffers: a linear one for request
 * and reply exchanges, and a ring buffer that startInventoryTag resets and receiveDataTAG drains.
 * Continuous reading runs startInventoryTag, repeated readTagFromBuffer calls, then
 * stopInventoryTag, and free ends the session.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.service.BTService;
import com.rscja.utility.StringUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Most public methods are synchronized on the single instance, so application calls run one at a
 * time. The Bluetooth receive path (receiveData with two arguments) and receiveDataTAG are not
 * synchronized on it, and they share the static buffers and indices with the synchronized methods.
 */
public class RFIDWithUHFBluetooth {

    /**
     * 标签存储区域
     */
    public enum BankEnum {
        RESERVED((byte) 0),
        EPC((byte) 1),
        TID((byte) 2),
        USER((byte) 3);

        private final byte value;

        BankEnum(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the same service, callbacks and buffers.
     */
    private static RFIDWithUHFBluetooth single = null;
    private BTService mService = null;
    private BluetoothAdapter mBtAdapter = null;
    private String TAG = "DeviceAPI_UHFBluetooth";
    /**
     * Static and false here, so it only gates the extra Log.d output of the parsing and receive
     * code.
     */
    private static boolean isDebug = false;
    /**
     * Stored by scanBTDevices; the scan results themselves are handed straight to the service with
     * the same callback.
     */
    private ScanBTCallback scanBTCallback = null;

    private BTStatusCallback btStatusCallback = null;

    /**
     * Static copy of the last address accepted by connect in Bluetooth mode; it is not cleared on
     * disconnect or free.
     */
    public static String deviceAddress;

    /**
     * Linear receive buffer for request and reply exchanges. receiveData appends at wIndex under
     * dataLock until all 1024 bytes are used, and later bytes are dropped until cleanData resets
     * both indices to zero. rIndex marks how far receiveData() has already handed bytes out.
     */
    public static byte[] tempData = new byte[1024];
    public static int wIndex = 0;
    public static int rIndex = 0;
    /**
     * Raised by stopInventoryTag while the stop command is in flight, so readTagFromBuffer and
     * readTagFromBuffer_EpcTidUser return null instead of sending a new fetch command.
     */
    public static boolean isStop = false;
    private RFIDWithUHFBluetooth() {
    }

    /**
     * Every native operation goes through this accessor, so DeviceAPI stays a single shared object
     * for all the methods here.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * The method is static synchronized and so already holds the class lock; the inner block locks
     * the same object again, which Java allows, and creates the instance at most once.
     */
    public static synchronized RFIDWithUHFBluetooth getInstance() {
        if (single == null) {
            synchronized (RFIDWithUHFBluetooth.class) {
                if (single == null)
                    single = new RFIDWithUHFBluetooth();
            }
        }
        return single;
    }

    /**
     * ----蓝牙相关----
     */
    private Context context = null;
    /**
     * Static and read at every call, not fixed at init. If setBluetoothMode switches it after
     * init, the object for the new path may still be null, and calls then return false, -1, null
     * or an empty string.
     */
    private static boolean isBluetooth = true;//是否默认蓝牙传输数据


    /**
     * The serial-path reader, fetched lazily by init or connect; it stays null if
     * RFIDWithUHF.getInstance throws ConfigurationException.
     */
    private RFIDWithUHF rfidWithUHF = null;

    /**
     * 初始化(通常在Activity的onCreate回调中调用)
     *
     * @param context
     */
    public synchronized void init(Context context) {
        // Bluetooth mode resets the linear read index and starts the service; serial mode only
        // obtains the RFIDWithUHF instance, and the module is initialised later by connect.
        if (isBluetooth) {
            rIndex = 0;
            this.context = context;
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without a Bluetooth adapter the method returns before service_init, so mService
            // stays null and every Bluetooth call guarded by it does nothing or reports failure.
            if (mBtAdapter == null) {
                return;
            }
            Log.d(TAG, "----init------");
            //初始化蓝牙相关
            service_init(this.context);
        } else {
            // The exception is only printed, so a failed lookup leaves rfidWithUHF null and
            // connect tries the lookup again.
            if (rfidWithUHF == null) {
                try {
                    rfidWithUHF = RFIDWithUHF.getInstance();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    /**
     * 注销(通常在Activity的onDestroy回调中调用)
     * <p>在应用退出时必须调用此方法进行必要的清理工作</p>
     */
    public synchronized void free() {
        // In Bluetooth mode, disconnection is left to the service. In serial mode the module is
        // freed and DISCONNECTED is reported straight to the stored callback, because no service
        // exists to raise it.
        if (isBluetooth) {
            rIndex = 0;
            if (mService != null) {
                //停止蓝牙扫描并断开连接
                mService.stoptBTScan();
                mService.disconnect();
            }
        } else {
            if (rfidWithUHF != null) {
                rfidWithUHF.free();
            }
            if (btStatusCallback != null)
                btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);

        }

    }


    /**
     * 搜索可用的蓝牙设备列表
     *
     * @param
     */
    public void scanBTDevices(final ScanBTCallback scanBTCallback) {
        // Has no effect in serial mode, and reports nothing when init has not created mService.
        if (isBluetooth) {
            this.scanBTCallback = scanBTCallback;
            if (mService != null)
                mService.startBTScan(scanBTCallback);
        }
    }

    /**
     * 停止搜索可用的蓝牙设备列表
     */
    public void stopScanBTDevices() {
        if (isBluetooth && mService != null)
            mService.stoptBTScan();
    }


    /**
     * The callback is stored even when mService is null, but it reaches the service only if one
     * exists at the time of this call; connect passes its own callback to the service anyway.
     */
    public void setStatusCallback(BTStatusCallback btStatusCallback) {
        this.btStatusCallback = btStatusCallback;
        if (mService != null)
            mService.setStatusCallback(btStatusCallback);
    }

    /**
     * 连接蓝牙设备
     *
     * @param address
     */
    public synchronized void connect(String address, BTStatusCallback btStatusCallback) {
        if (isBluetooth) {
            // A null address, a missing service or a null callback makes the call return silently,
            // with no status reported.
            if (address != null && mService != null && btStatusCallback != null) {
                deviceAddress = address;
                this.btStatusCallback = btStatusCallback;
                mService.connect(deviceAddress, btStatusCallback);
                // Registers whatever key callback the field holds at this moment, so a callback
                // set earlier with setKeyEventCallback is carried over to the new connection.
                mService.setKeyEventCallback(KeyEventCallback);
                // Without this registration nothing reaches receiveData, so sendAndReceiveData
                // would only ever time out and the tag ring buffer would stay empty.
                mService.setDataCallBack(datareceive);
            }
        } else {
            if (rfidWithUHF == null) {
                try {
                    rfidWithUHF = RFIDWithUHF.getInstance();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }

            this.btStatusCallback = btStatusCallback;

            // Serial connect reports CONNECTING, then CONNECTED or DISCONNECTED, synchronously and
            // on the caller's thread. On a failed init_R2000 the module is freed before
            // DISCONNECTED is sent.
            if (rfidWithUHF != null) {
                if (this.btStatusCallback != null)
                    this.btStatusCallback.getStatus(StatusEnum.CONNECTING, null);
                boolean r = rfidWithUHF.init_R2000();
                if (r) {
                    //回调 连接成功
                    if (this.btStatusCallback != null)
                        this.btStatusCallback.getStatus(StatusEnum.CONNECTED, null);
                } else {
                    //回调 连接失败
                    rfidWithUHF.free();
                    if (this.btStatusCallback != null)
                        this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
                }

            } else if (this.btStatusCallback != null) {
                // No module instance: the connect failed.
                this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
            }
        }
    }


    /**
     * 设置标签传输数据通道(注意:只有模块是R6模块时才需调用此接口)
     *
     * @param mode
     * @return
     */
    public synchronized boolean setR6Workmode(int mode) {
        // Any mode other than 0 or 1 throws IllegalArgumentException before the mode is checked;
        // in serial mode a valid mode still returns false.
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException();
        }
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTSetR6Workmode(mode);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Field that connect passes to the service. It keeps the interface's own name, so inside
     * setKeyEventCallback the parameter hides it and this.KeyEventCallback is needed.
     */
    KeyEventCallback KeyEventCallback = null;

    public synchronized void setKeyEventCallback(KeyEventCallback KeyEventCallback) {
        // Ignored entirely in serial mode; in Bluetooth mode the field is updated even when there
        // is no service yet, so a later connect picks it up.
        if (isBluetooth) {
            if (mService != null) {
                mService.setKeyEventCallback(KeyEventCallback);
            }
            this.KeyEventCallback = KeyEventCallback;
        }
    }

    /**
     * 断开蓝牙设备
     */
    public synchronized void disconnect() {
        // Mirrors free without stopping the scan: Bluetooth defers to the service, serial frees
        // the module and reports DISCONNECTED itself.
        if (isBluetooth) {
            if (mService != null)
                mService.disconnect();
        } else {

            if (rfidWithUHF != null) {
                rfidWithUHF.free();
            }
            if (btStatusCallback != null)
                btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);

        }
    }

    /**
     * 获取蓝牙连接状态
     *
     * @return 返回蓝牙连接状态
     */
    public synchronized StatusEnum getConnectStatus() {
        if (isBluetooth) {
            // With a null service the code falls through to the final DISCONNECTED.
            if (mService != null) {
                return mService.getBTConnectStatus();
            }
        } else {
            // Serial status is read from the module's powerOn field rather than from any link, so
            // it reflects whether init_R2000 powered it up.
            if (rfidWithUHF != null && rfidWithUHF.powerOn) {
                return StatusEnum.CONNECTED;
            } else {
                return StatusEnum.DISCONNECTED;
            }
        }
        return StatusEnum.DISCONNECTED;
    }


    /**
     * 修改蓝牙名称
     *
     * @param name
     * @return 成功则返回true, 失败返回false
     */
    public boolean setRemoteBluetoothName(String name) {

        // Returns false in serial mode or before init, without trying the rename.
        if (isBluetooth && mService != null)

            return mService.setBtName(name);
        else
            return false;
    }

    /**
     * 查询蓝牙模块当前电池电
     *
     * @return 电量值(0~100), 大于0表示获取电量成功, -1表示获取失败
     */
    public synchronized int getBattery() {
        if (isBluetooth) {
            // Serial mode always returns -1, so callers cannot tell "not supported" from "read
            // failed".
            return getDeviceAPI().UHFBTGetBattery();
        } else {
            return  -1;
        }
    }


    public boolean setBeep(boolean isBeep) {
        if (isBluetooth) {
            // The flag is sent as one byte, 1 to turn the beep on and 0 to turn it off; any
            // non-zero native result becomes false.
            int falg = isBeep ? 1 : 0;
            int result = getDeviceAPI().UHFBTSetBeep((byte) falg);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 扫描条形码
     *
     * @return
     */
    public synchronized String scanBarcode() {
        if (isBluetooth) {
            byte[] barcode = new byte[2048];
            // Up to 2048 bytes are accepted. A length of zero or less yields an empty string, and
            // the bytes are decoded with the platform default charset.
            int len = getDeviceAPI().UHFBTGetBarcode(barcode);
            if (len <= 0) {
                return "";
            }
            return new String(barcode, 0, len);
        }
        return "";
    }

    /**
     * 扫描条形码
     *
     * @return
     */
    public synchronized byte[] scanBarcodeToBytes() {
        if (isBluetooth) {
            byte[] barcode = new byte[2048];
            int len = getDeviceAPI().UHFBTGetBarcode(barcode);
            if (len <= 0) {
                return null;
            }
            // A reply of exactly one byte equal to 0x01 is treated like no barcode and returns
            // null; every other reply is trimmed to its length.
            if (len == 1 && barcode[0] == 0x01) {
                return null;
            }
            return Arrays.copyOf(barcode, len);
        }
        return null;
    }


    /**
     * 是否已收到蓝牙返回的数据
     */
    volatile boolean isFlag = false;
    /**
     * Guards tempData and wIndex between the Bluetooth callback and the waiting caller.
     */
    private static final Object dataLock = new Object();

    /**
     * Resets both linear indices under dataLock and zeroes the whole buffer, so a reply cannot
     * pick up leftovers from an earlier exchange. The lock is reentrant, so calling it from inside
     * the synchronized block in sendAndReceiveData is allowed.
     */
    private void cleanData() {
        if (isBluetooth) {
            synchronized (dataLock) {
                wIndex = 0;
                rIndex = 0;
                for (int k = 0; k < tempData.length; k++) {
                    tempData[k] = 0x00;
                }
            }
        }
    }

    /**
     * -1 on both ring indices means "nothing written" and "nothing read"; receiveDataTAG reads
     * from rIndexTAG + 1, so after a reset the next read starts at slot 0.
     */
    private void cleanDataTAG() {
        if (isBluetooth) {
            wIndexTAG = -1;
            rIndexTAG = -1;
            for (int k = 0; k < tempDataTAG.length; k++) {
                tempDataTAG[k] = 0x00;
            }
        }
    }

    /**
     * 发送 读取命令
     *
     * @param sendData        发送的命令数据
     * @param sendDataLen     发送的命令数据长度
     * @param timeOut         发送命令时间超时
     * @param outData         读取返回的结果
     * @return 读取返回的数据长度
     */
    int sendAndReceiveData(byte[] sendData, int sendDataLen, int timeOut, byte[] outData) {
        // Writes one command and busy-waits in steps of about 1 ms for the receive callback. It
        // returns the number of bytes received, 0 if none arrived in time, and -1 in serial mode,
        // before init or when the write fails.
        if (isBluetooth) {
            if (timeOut < 10) {
                // Short timeouts are raised to 10 loop steps, so a call with timeOut 3 still waits
                // about 10 ms.
                timeOut = 10;
            }
            if (mService != null) {
                // The flag and the buffer are cleared before the write, so a late reply to an
                // earlier command cannot end this wait or be returned as this reply.
                isFlag = false;
                cleanData();
                // Only the first sendDataLen bytes are sent, so a larger reused array can be
                // passed with a shorter length.
                byte[] tempSend = Arrays.copyOf(sendData, sendDataLen);
                if (mService.writeRXCharacteristic(tempSend, msg)) {
                    // Ends early once the callback sets isFlag, or on an interrupt, which stays
                    // set. On timeout, whatever has arrived so far is still returned.
                    for (int k = 0; k < timeOut; k++) {
                        //每循环 1毫秒 判断有无收到返回数据
                        if (isFlag) {
                            break;
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    synchronized (dataLock) {
                        if (wIndex > 0) {
                            byte[] result = Arrays.copyOf(tempData, wIndex);
                            int index = 0;
                            // The returned count is wIndex, not the number of bytes copied. If 40
                            // bytes arrived and outData has 32 slots, 40 is returned and bytes 32
                            // to 39 are dropped.
                            for (index = 0; index < wIndex; index++) {
                                if (outData.length > index) {
                                    outData[index] = tempData[index];
                                }
                            }
                            // The buffer is cleared after copying, so the next exchange starts
                            // empty even if the caller makes no further cleanData call.
                            cleanData();
                            return index;
                        }
                        return 0;
                    }
                } else {
                    Log.e(TAG, "sendAndReceiveData  ==> 发送数据失败!");
                    return -1;
                }
            }
        }
        return -1;
    }

    //开始读取标签的时间
    private long startTime = 0;

    /*
    * 发送数据, 不等待返回
    */
    boolean sendData(byte[] data, int len) {
        // Fire-and-forget variant of sendAndReceiveData: it clears the flag and the linear buffer,
        // then writes without waiting, and the reply is left for receiveData() to collect.
        Log.d(TAG, "sendData");
        if (isBluetooth) {
            isFlag = false;
            if (mService != null) {
                cleanData();
                byte[] tempSend = Arrays.copyOf(data, len);
                if (mService.writeRXCharacteristic(tempSend, msg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the bytes appended since the last call, from rIndex up to a snapshot of wIndex, and
     * advances rIndex to that snapshot. It returns null when nothing new has arrived or in serial
     * mode.
     */
    byte[] receiveData() {
        if (isBluetooth) {
            // wIndex is read once, so bytes that land during the copy are picked up on the next
            // call instead of being skipped.
            int len = wIndex;
            if (len > rIndex) {
                byte[] result = null;
                result = Arrays.copyOfRange(tempData, rIndex, len);
                if (isDebug)
                    Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(result, result.length));
                rIndex = len;
                return result;
            } else {
                return null;
            }
        }
        return null;
    }

    // ---- 蓝牙处理相关

    class DataReceiveBTData implements BTService.IDataCallBack {
        /**
         * Bridges the service's data interface to the private two-argument receiveData; the flag
         * argument becomes isFlag, which ends the wait in sendAndReceiveData.
         */
        @Override
        public void receiveBTData(byte[] txValue, boolean flag) {
            receiveData(txValue, flag);
        }
    }

    /**
     * One shared instance, registered with the service on every Bluetooth connect.
     */
    DataReceiveBTData datareceive = new DataReceiveBTData();

    /**
     * Each notification is copied into both buffers: appended to the linear tempData for request
     * and reply exchanges, and written into the tempDataTAG ring for continuous inventory. The raw
     * bytes are also logged when isLog is set.
     */
    private void receiveData(byte[] txValue, boolean flag) {
        if (isBluetooth) {
            if (txValue != null) {
                synchronized (dataLock) {
                    for (int k = 0; k < txValue.length; k++) {
                        // Bytes that no longer fit the 1024-byte linear buffer are dropped
                        // silently rather than wrapping.
                        if (wIndex < tempData.length) {
                            tempData[wIndex] = txValue[k];
                            wIndex++;
                        }
                    }
                }
                if(isLog)
                    writeLog3(StringUtility.bytes2HexString2(txValue, txValue.length),true);



                // wIndexTAG points at the last slot written, not the next free one, which is why
                // it starts at -1 and end is pre-incremented.
                int start = wIndexTAG;
                int end = wIndexTAG;
                //环形缓存, 写满后从头开始写
                for (int k = 0; k < txValue.length; k++) {
                    // With the 4096-byte ring, once slot 4095 has been written the next byte
                    // resets the pointer so it lands in slot 0. Example: from wIndexTAG 4094,
                    // three bytes go to slots 4095, 0 and 1, leaving wIndexTAG at 1.
                    if (wIndexTAG >= tempDataTAG.length - 1) {
                        wIndexTAG = -1;
                        end = -1;
                    }
                    end++;
                    tempDataTAG[end] = txValue[k];
                    wIndexTAG++;

                }
                if(isLog) {
                    String msg = "    start="+start+", end="+(wIndexTAG);
                    writeLog3(msg, true);
                }



            }
            // The flag is copied even when txValue is null, so a notification without data can
            // still end a waiting sendAndReceiveData.
            isFlag = flag;
        }
    }



    /**
     * Reuses an existing BTService across repeated init calls. A failed initialize is only logged,
     * and mService is kept either way.
     */
    private void service_init(Context context) {
        if (mService == null)
            mService = new BTService();

        if (mService.initialize(context) == true) {
            if (isDebug)
                Log.d(TAG, "mService.initialize   ok");
        } else {
            if (isDebug)
                Log.d(TAG, "mService.initialize   fail");
        }
    }

    /***
     * 国密算法加密
     */
    public synchronized boolean uhfEncryptSM4(String pszdata, StringBuilder outdata) {
        // Input must be a non-empty hex string. The resulting ciphertext is appended to outdata as
        // hex, and a null outdata still allows the call and the true or false result.
        if (pszdata == null || pszdata.isEmpty()) {
            return false;
        }
        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfEncryptSM4 error pszkeydata fail!");
            return false;
        }


        // The length in bytes is half the hex length, rounded down, so "ABCDE" gives 2.
        int len = pszdata.length() / 2;
        byte newData[] = new byte[len];
        if (isBluetooth) {
            char[] oldData = StringUtility.hexString2Chars(pszdata);
            // The Bluetooth native call writes exactly len bytes into newData; a non-zero result
            // returns false and outdata is left untouched.
            int result = getDeviceAPI().UHFEncryptSM4((char) len, oldData, newData);
            if (result == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }
                return true;
            } else {
                return false;
            }
        } else {
            byte oldData[] = StringUtility.hexString2Bytes(pszdata);
            newData = getDeviceAPI().UHFEncSM4(oldData, len);
            // The serial reply is a status byte, a length byte, then the data. Example: 00 04 11
            // 22 33 44 appends the hex for 11 22 33 44. A non-zero status or null reply returns
            // false.
            if (newData != null && newData[0] == 0x00) {
                if (outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }
                return true;
            } else {
                return false;
            }

        }


    }

    /**
     * 国密算法解密
     */
    public synchronized boolean uhfDecryptSM4(String pszdata, StringBuilder outdata) {

        if (pszdata == null || pszdata.isEmpty()) {
            return false;
        }
        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfDecryptSM4 error pszkeydata fail!");
            return false;
        }

        int len = pszdata.length() / 2;
        byte newData[] = new byte[len];
        if (isBluetooth) {
            char[] oldData = StringUtility.hexString2Chars(pszdata);
            int result = getDeviceAPI().UHFDecryptSM4((char) len, oldData, newData);
            if (result == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }
                return true;
            } else {
                return false;
            }
        } else {
            byte oldData[] = StringUtility.hexString2Bytes(pszdata);
            newData = getDeviceAPI().UHFDecSM4(oldData, len);
            if (newData != null && newData[0] == 0x00) {
                if (outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }
                return true;
            } else {
                return false;
            }

        }


    }

    /**
     * 获取国密密钥
     */
    public synchronized boolean uhfGetSMKey(byte[] mode, StringBuilder keydata, StringBuilder lvdata) {
        // Key and lvdata are each 16 bytes and are appended as hex. In Bluetooth mode mode is an
        // input to the native call; in serial mode its first byte is overwritten with the value
        // the module reports.
        if (mode == null || mode.length == 0) {
            return false;
        }
        byte bKeyData[] = new byte[16];
        byte blvData[] = new byte[16];
        if (isBluetooth) {
            int result = getDeviceAPI().UHFGETSM4(mode, bKeyData, blvData);
            if (result == 0) {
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
        } else {
            byte data[] = getDeviceAPI().UHFGetSM4();
            // The serial reply has a status byte at 0, a mode byte at 2, 16 key bytes at 3 to 18
            // and 16 lvdata bytes at 19 to 34.
            if (data != null && data[0] == 0x00) {
                if (mode != null && mode.length > 0)
                    mode[0] = data[2];
                if (keydata != null) {
                    bKeyData = Arrays.copyOfRange(data, 3, 3 + 16);
                    keydata.append(StringUtility.bytes2HexString(bKeyData));
                }
                if (lvdata != null) {
                    blvData = Arrays.copyOfRange(data, 19, 19 + 16);
                    lvdata.append(StringUtility.bytes2HexString(blvData));
                }
                return true;
            } else {
                return false;
            }
        }


    }

    /**
     * 设置国密密钥
     */
    public synchronized boolean uhfSetSM4Key(int mode, String pszkeydata, String pszlvdata) {
        // Only the modes 0, 2, 4 and 6 pass, and both strings must be non-empty hex that decodes
        // to exactly 16 units each, that is 32 hex characters.
        if (mode != 0 && mode != 2 && mode != 4 && mode != 6) {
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

        if (isBluetooth) {
            char[] ckeyData = StringUtility.hexString2Chars(pszkeydata);
            char[] cpszlvData = StringUtility.hexString2Chars(pszlvdata);
            // The length check runs after decoding, so a well-formed hex string of the wrong size
            // (for example 30 characters) is still rejected here.
            if (ckeyData.length != 16 || cpszlvData.length != 16) {
                Log.e(TAG, "uhfSetSM4Key error 3!");
                return false;
            }
            int result = getDeviceAPI().UHFSETSM4((char) mode, ckeyData, cpszlvData);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            byte[] ckeyData = StringUtility.hexString2Bytes(pszkeydata);
            byte[] cpszlvData = StringUtility.hexString2Bytes(pszlvdata);
            if (ckeyData.length != 16 || cpszlvData.length != 16) {
                Log.e(TAG, "uhfSetSM4Key error 3!");
                return false;
            }
            int result = getDeviceAPI().UHFSetSM4((char) mode, ckeyData, cpszlvData);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /***
     * 写USER加密
     */
    public synchronized boolean uhfEncWriteUser(int ptr, int len, String pszdata) {

        // pszdata must be non-empty hex. len is compared with its decoded byte count, so 8 hex
        // characters (4 bytes) allow len up to 4, and a larger len returns false before any native
        // call.
        if (ptr < 0 || pszdata == null || pszdata.isEmpty()) {
            return false;
        }
        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfEncWriteUser error pszkeydata fail!");
            return false;
        }
        byte[] data = StringUtility.hexString2Bytes(pszdata);
        if (data.length < len) {
            Log.e(TAG, "uhfEncWriteUser  len  error!");
            return false;
        }
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTEncWriteUser(ptr, len, data);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            int result = getDeviceAPI().UHFEncUSER(ptr, len, data);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        }


    }

    /***
     * USER 解密
     */
    public synchronized boolean uhfEncReadUser(int ptr, int len, StringBuilder outdata) {


        // A zero or negative len, or a negative ptr, returns false before anything is sent.
        if (ptr < 0 || len <= 0) {
            return false;
        }


        // The Bluetooth path reads into a buffer of exactly len bytes and appends all of them as
        // hex; the serial path replaces the buffer with a status, length and data reply, as in
        // uhfEncryptSM4.
        byte newData[] = new byte[len];
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTEncReadUser(ptr, len, newData);
            if (result == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }
                return true;
            } else {
                return false;
            }
        }

        else{
            newData = getDeviceAPI().UHFDecUSER(ptr, len);
            if (newData != null && newData[0] == 0x00) {
                if (outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }
                return true;
            } else {
                return false;
            }

        }


    }

    /**
     * 软件重启
     *
     * @return
     */
    public synchronized boolean uhfReBoot(int flag) {
        /*
    参数 flag: 0:重启模组的应用程序 非0:重启STM32
     */
        if (isBluetooth) {

            // The flag is narrowed to a char, so only its low 16 bits reach the native call.
            int result = getDeviceAPI().UHFBTReBootAPP((char) flag);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            // The serial path sends flag 0 to the module through RFIDWithUHF and any other value
            // to the native STM32 call; flag 0 returns false when no module instance exists.
            if (flag == 0) {
                if (rfidWithUHF == null) {
                    return false;
                }
                return rfidWithUHF.uhfJump2Boot();
            } else {
                int result = getDeviceAPI().UHFJump2BootSTM32();
                if (result == 0) {
                    return true;
                } else {
                    return false;
                }
            }

        }

    }

    /**
     * 开始升级
     *
     * @return
     */
    public synchronized boolean uhfStartUpdate() {
        // First step of the firmware update sequence: uhfStartUpdate, then uhfUpdateData once per
        // chunk, then uhfEndUpdate, each routed to the same path as the current mode.
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTStartUpdate();
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.uhfStartUpdate();
        }
    }

    /**
     * 升级数据,升级前需要调用uhfStartUpdate() 开始升级
     *
     * @param buff
     * @return
     */
    public synchronized boolean uhfUpdateData(byte[] buff) {
        if (buff == null || buff.length == 0) {
            return false;
        }
        // Each call sends exactly 64 bytes. Shorter input is zero-padded, so 10 bytes become 10
        // data bytes and 54 zeros; anything past 64 bytes is not sent, so callers must split an
        // image into 64-byte chunks.
        byte[] data = new byte[64];
        if (buff.length < 64) {
            for (int k = 0; k < buff.length; k++)
                data[k] = buff[k];
        } else {
            for (int k = 0; k < 64; k++)
                data[k] = buff[k];
        }
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTUpdateData(data);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.uhfUpdating(data);
        }
    }

    /**
     * 结束升级
     *
     * @return
     */
    public synchronized boolean uhfEndUpdate() {
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTEndUpdate();
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.uhfStopUpdate();
        }
    }

    /**
     * 向标签写入数据
     *
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @param bank      写入的区域
     * @param ptr       起始位置
     * @param cnt       写入个数
     * @param data      待写入数据
     * @return 写入成功, 返回true, 写入失败, 返回false<br>
     */
    public synchronized boolean writeData(String accessPwd, BankEnum bank, int ptr, int cnt, String data) {
        // Unfiltered write. Filter length 0 with filter data "00" makes the full overload skip
        // filtering, so the filter pointer of 32 has no effect on which tag is chosen.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data))
            return false;

        //过滤掩码地址
        int filter_ptr = 32;
        //过滤掩码字节长度
        int filter_cnt = 0;
        //过滤掩码字符串
        String filter_data = "00";
        //过滤掩码区域
        RFIDWithUHFBluetooth.BankEnum bluetooth_filter_bank = RFIDWithUHFBluetooth.BankEnum.EPC;

        if (isBluetooth) {
            boolean result = writeData(accessPwd, bluetooth_filter_bank, filter_ptr, filter_cnt, filter_data, bank, ptr, cnt, data);
            return result;
        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            // The filter bank stays UII here, the serial counterpart of the Bluetooth EPC filter,
            // and the write bank is mapped from this class's enum.
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.TID)
                uhfbank = RFIDWithUHF.BankEnum.TID;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.USER)
                uhfbank = RFIDWithUHF.BankEnum.USER;

            boolean result = rfidWithUHF.writeData(accessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uhfbank, ptr, cnt, data);
            return result;
        }
    }

    /**
     * 向标签的指定区域写入数据
     *
     * @param accessPwd  标签访问密码, 8个十六进制的字符
     * @param filterBank 过滤区域
     * @param filterPtr  过滤区域起始地址
     * @param filterCnt  过滤区域数据长度(单位: 位)
     * @param filterData 过滤区域数据(如果为空,就表示不用过滤)
     * @param bank       写入区域
     * @param ptr        写入区域起始地址
     * @param cnt        写入区域数据长度(单位: 字)
     * @param writeData  待写入的数据
     * @return 写入成功, 返回true, 写入失败, 返回false<br>
     */
    public synchronized boolean writeData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt, String writeData) {
        // accessPwd and writeData must be non-empty hex. The filter is checked only when filterCnt
        // is positive; otherwise it is replaced by "00" with a length of 0.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd))
            return false;
        if (StringUtility.isEmpty(writeData) || !StringUtility.isHexNumberRex(writeData))
            return false;

        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return false;
            // Converts the filter length from bits to whole bytes, rounding up: 96 bits need 12
            // bytes (24 hex characters), and 10 bits need 2 bytes. Spaces in filterData are
            // ignored when counting.
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        //过滤掩码地址
        int filter_ptr = filterPtr;
        //过滤掩码字节长度
        int filter_cnt = filterCnt;
        //写入区域
        char uBank = (char) bank.getValue();
        //写入起始地址
        int uPtr = ptr;
        // cnt is narrowed to a char, so values above 65535 wrap before reaching the module.
        char uCnt = (char) cnt;

        if (isBluetooth) {
            //访问密码
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            //过滤区域数据
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            //写入的待写入数据
            char[] ufData_write = StringUtility.hexString2Chars(writeData);
            //过滤掩码区域
            char filter_bank = (char) filterBank.getValue();

            // Access password, filter data and write data are passed as decoded byte values held
            // in chars; any non-zero native result becomes false.
            int result = getDeviceAPI().UHFBTWriteData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt, ufData_write);

            if (result == 0) {
                return true;
            } else {
                return false;
            }

        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            // The same enum translation as in readData: RESERVED, TID and USER map by name, and
            // EPC, or any other constant, becomes UII.
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                filter_bank = RFIDWithUHF.BankEnum.RESERVED;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.TID)
                filter_bank = RFIDWithUHF.BankEnum.TID;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.USER)
                filter_bank = RFIDWithUHF.BankEnum.USER;

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.TID)
                uhfbank = RFIDWithUHF.BankEnum.TID;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.USER)
                uhfbank = RFIDWithUHF.BankEnum.USER;
            boolean result = rfidWithUHF.writeData(accessPwd, filter_bank, filter_ptr, filter_cnt, filterData, uhfbank, uPtr, uCnt, writeData);
            return result;
        }
    }

    /**
     * 身份验证
     *
     * @param accessPwd  标签访问密码, 8个十六进制的字符
     * @param filterBank 过滤区域
     * @param filterPtr  过滤区域起始地址
     * @param filterCnt  过滤区域数据长度(单位: 位)
     * @param filterData 过滤区域数据(如果为空,就表示不用过滤)
     * @param bank       写入区域
     * @param ptr        写入区域起始地址
     * @param cnt        写入区域数据长度(单位: 字)
     * @param writeData  身份验证密码, 8个十六进制的字符
     * @param rev        返回的验证数据
     * @return 写入成功, 返回true, 写入失败, 返回false<br>
     */
    public synchronized boolean authentication(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt, String writeData, StringBuffer rev) {
        // Same validation and filter handling as writeData. On success the reply bytes are
        // appended to rev as hex, and serial mode always returns false without sending anything.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd))
            return false;
        if (StringUtility.isEmpty(writeData) || !StringUtility.isHexNumberRex(writeData))
            return false;

        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return false;
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
            filterCnt = 0;
        }

        //过滤掩码地址
        int filter_ptr = filterPtr;
        //过滤掩码字节长度
        int filter_cnt = filterCnt;
        //写入区域
        char uBank = (char) bank.getValue();
        //写入起始地址

        int uPtr = ptr;

        char uCnt = (char) cnt;


        if (isBluetooth) {
            // The native call fills at most the 60 reply slots and returns the count used; only
            // that many are turned into hex, so a reply of 8 gives 16 hex characters.
            char[] crev = new char[60];
            //访问密码
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            //过滤区域数据

            char[] filter_data = StringUtility.hexString2Chars(filterData);
            //写入的待写入数据
            char[] ufData_write = StringUtility.hexString2Chars(writeData);
            //过滤掩码区域
            char filter_bank = (char) filterBank.getValue();

            final int len = getDeviceAPI().UHFBTAuthentication(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt, ufData_write, crev);
            if (len > 0) {
                if (rev != null)
                    rev.append(StringUtility.chars2HexString(crev, len));
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * 身份验证
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @param bank      写入区域
     * @param ptr       写入区域起始地址
     * @param cnt       写入区域数据长度(单位: 字)
     * @param data      身份验证密码, 8个十六进制的字符
     * @param rev       返回的验证数据
     * @return 写入成功, 返回true, 写入失败, 返回false<br>
     */
    public synchronized boolean authentication(String accessPwd, BankEnum bank, int ptr, int cnt, String data, StringBuffer rev) {
        // Unfiltered form: it passes filter length 0 with "00", so the filter pointer of 32 and
        // the EPC bank do not restrict the tag; serial mode returns false.
        if (StringUtility.isEmpty(accessPwd))
            return false;
        if (StringUtility.isEmpty(data))
            return false;
        int filterPtr = 32;//过滤掩码地址
        int filterCnt = 0;//过滤掩码的bit长度

        String filterData = "00";
        if (isBluetooth) {
            RFIDWithUHFBluetooth.BankEnum filterBank = RFIDWithUHFBluetooth.BankEnum.EPC;
            boolean result = authentication(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data, rev);
            return result;
        }
        return false;
    }

    /**
     * 计算 MAC
     *
     * @param keyData
     * @param mac
     * @return 写入成功, 返回true, 写入失败, 返回false<br>
     */
    public synchronized boolean uhfKeydataMac(byte[] keyData, byte[] mac) {
        if (isBluetooth) {
            // The key must be exactly 16 bytes and the mac array exactly 4, which the native call
            // fills; any other size returns false without a call.
            if (keyData == null || keyData.length != 16 || mac == null || mac.length != 4)
                return false;

            int result = getDeviceAPI().UHFBTKeydataMac(keyData, mac);
            if (result == 0) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * 从标签中指定区域读取数据(不过滤)
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @param bank      读取区域
     * @param ptr       读取区域起始地址
     * @param cnt       读取区域数据长度(单位: 字)
     * @return 读取到的数据
     **/
    public synchronized String readData(String accessPwd, BankEnum bank, int ptr, int cnt) {

        // Unfiltered read. In serial mode a missing module yields "" while an empty password
        // yields null, so callers need to test for both.
        if (StringUtility.isEmpty(accessPwd))
            return null;
        int filterPtr = 00;//过滤掩码地址
        int filterCnt = 0;//过滤掩码的bit长度

        String filterData = "00";
        if (isBluetooth) {
            RFIDWithUHFBluetooth.BankEnum filterBank = RFIDWithUHFBluetooth.BankEnum.EPC;
            String result = readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
            return result;
        } else {
            if (rfidWithUHF == null)
                return "";
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.TID)
                uhfbank = RFIDWithUHF.BankEnum.TID;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.USER)
                uhfbank = RFIDWithUHF.BankEnum.USER;
            String result = rfidWithUHF.readData(accessPwd, filter_bank, filterPtr, filterCnt, filterData, uhfbank, ptr, cnt);
            return result;
        }
    }

    /**
     * 从标签中指定区域读取数据
     *
     * @param accessPwd  标签访问密码, 8个十六进制的字符
     * @param filterBank 过滤区域
     * @param filterPtr  过滤区域起始地址
     * @param filterCnt  过滤区域数据长度(单位: 位)
     * @param filterData 过滤区域数据(如果为空,就表示不用过滤)
     * @param bank       读取区域
     * @param ptr        读取区域起始地址
     * @param cnt        读取区域数据长度(单位: 字)
     * @return 读取到的数据
     */
    public synchronized String readData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt) {
        // Returns the data as hex, or null on bad input or a non-zero native status.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd))
            return null;

        // filterData must be non-empty hex even when filterCnt is 0, so callers without a filter
        // must still pass filler such as "00".
        if (StringUtility.isEmpty(filterData) || !StringUtility.isHexNumberRex(filterData))
            return null;

        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return null;
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return null;
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        //过滤掩码地址
        int filter_ptr = filterPtr;
        //过滤掩码字节长度
        int filter_cnt = filterCnt;
        //读取起始地址
        int uPtr = ptr;
        char uCnt = (char) cnt;

        if (isBluetooth) {
            //过滤掩码区域
            char filter_bank = (char) filterBank.getValue();
            //读
            char uBank = (char) bank.getValue();
            //访问密码
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            //过滤区域数据
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            //蓝牙读 返回结果
            char[] result = getDeviceAPI().UHFBTReadData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt);
            //蓝牙处理结果
            if (result[0] != 0x00) {
                Log.e(TAG, "readData() err :" + (int) result[0]);
                return null;
            }

            // The Bluetooth reply is a status at 0, a count at 1, then the data; a reply of 00 02
            // 12 34 gives the hex of 12 34.
            char[] data = Arrays.copyOfRange(result, 2, 2 + result[1]);
            return StringUtility.chars2HexString(data, data.length);
        } else {


            if (rfidWithUHF == null)
                return "";
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                filter_bank = RFIDWithUHF.BankEnum.RESERVED;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.TID)
                filter_bank = RFIDWithUHF.BankEnum.TID;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.USER)
                filter_bank = RFIDWithUHF.BankEnum.USER;

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.TID)
                uhfbank = RFIDWithUHF.BankEnum.TID;
            else if (bank == RFIDWithUHFBluetooth.BankEnum.USER)
                uhfbank = RFIDWithUHF.BankEnum.USER;


            String result = rfidWithUHF.readData(accessPwd, filter_bank, filter_ptr, filter_cnt, filterData, uhfbank, uPtr, uCnt);
            return result;
        }
    }

    /**
     * 锁定或解锁EPC区数据
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @param lockCode  EPC区锁定或解锁的具体参数
     * @return 是否锁定成功
     */
    public synchronized boolean lockMem(String accessPwd, String lockCode) {
        // Unfiltered lock on the EPC filter bank (UII on the serial side); a failure is logged
        // before false is returned.
        boolean result = false;
        if (isBluetooth) {
            result = lockMem(accessPwd, RFIDWithUHFBluetooth.BankEnum.EPC, 0, 0, "00", lockCode);
        } else {
            if (rfidWithUHF == null)
                return false;
            result = rfidWithUHF.lockMem(accessPwd, RFIDWithUHF.BankEnum.UII, 0, 0, "00", lockCode);
        }
        if (result) {
            return true;
        } else {
            Log.e(TAG, "lockMem() err :" + result);
            return false;
        }
    }

    /**
     * 锁定或解锁数据
     *
     * @param accessPwd  锁定或解锁的密码
     * @param filterBank 过滤掩码区域
     * @param filterPtr  过滤掩码地址
     * @param filterCnt  过滤掩码长度(单位: 位)
     * @param filterData 过掩码数据
     * @param lockCode   锁定或解锁的具体参数
     * @return 是否锁定成功
     */
    public synchronized boolean lockMem(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {
        // Unlike readData and writeData, the password and lock code are checked only for
        // emptiness, not for hex format, before decoding.
        if (StringUtility.isEmpty(accessPwd))
            return false;

        if (StringUtility.isEmpty(lockCode))
            return false;

        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return false;
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
        }

        if (isBluetooth) {
            char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
            // With filterCnt at 0 or below, the filter data is "00" but filterCnt itself is passed
            // through unchanged, so a negative value reaches the native call as is.
            char[] filter = StringUtility.hexString2Chars(filterData);
            char[] bLockData = StringUtility.hexString2Chars(lockCode);
            int result = DeviceAPI.getInstance().UHFBTLockMemEx(bAccessPwd, (char) filterBank.getValue(), filterPtr, filterCnt, filter, bLockData);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (rfidWithUHF == null)
                return false;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.TID)
                uhfbank = RFIDWithUHF.BankEnum.TID;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.USER)
                uhfbank = RFIDWithUHF.BankEnum.USER;


            return rfidWithUHF.lockMem(accessPwd, uhfbank, filterPtr, filterCnt, filterData, lockCode);
        }
    }

    /**
     * 锁标签    国标
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @param memory
     * @param config
     * @param action
     * @return
     */
    public synchronized boolean uhfGBTagLock(String accessPwd, int memory, int config, int action) {

        // Unfiltered form that fixes the filter to the EPC bank, pointer 0 and length 0 and
        // forwards memory, config and action as given.
        BankEnum _filterBank = BankEnum.EPC;
        int _filterPtr = 0;
        int _filterCnt = 0;
        String _filterData = "00";
        int _memory = memory;
        int _config = config;
        int _action = action;
        return uhfGBTagLock(accessPwd, _filterBank, _filterPtr, _filterCnt, _filterData, _memory, _config, _action);
    }


    /**
     * 锁标签    国标
     *
     * @param accessPwd  标签访问密码, 8个十六进制的字符
     * @param filterBank
     * @param filterPtr
     * @param filterCnt
     * @param filterData
     * @param memory
     * @param config
     * @param action
     * @return
     */
    public synchronized boolean uhfGBTagLock(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, int memory, int config, int action) {

        // The password must be exactly 8 characters; a null accessPwd throws NullPointerException
        // here instead of returning false.
        if (accessPwd.length() != 8) {
            Log.e(TAG, "uhfGBTagLock==> accessPwd.length()!=8");
            return false;
        }


        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return false;
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
        }

        char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char bank = (char) filterBank.getValue();
        int ptr = filterPtr;
        int len = filterCnt;
        char[] data = StringUtility.hexString2Chars(filterData);
        int iMemory = memory;
        int iConfig = config;
        int iAction = action;
        // The log line masks the password and records every other argument.
        if (isBluetooth) {
            StringBuilder sb = new StringBuilder();
            sb.append("UHFBTUHFGBTagLock==>");
            sb.append("accessPwd:********");
            sb.append(",filterBank:" + bank);
            sb.append(",filterPtr:" + ptr);
            sb.append(",filterCnt:" + len);
            sb.append(",filterdata:" + filterData);
            sb.append(",iMemory:" + iMemory);
            sb.append(",iConfig:" + iConfig);
            sb.append(",iAction:" + iAction);
            Log.d(TAG, sb.toString());
        }
        // The native Bluetooth call is made in either mode; only the logging depends on
        // isBluetooth.
        int result = DeviceAPI.getInstance().UHFBTUHFGBTagLock(pszuAccessPwd, bank, ptr, len, data, iMemory, iConfig, iAction);
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 销毁标签
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @return 是否销毁标签成功
     */
    public synchronized boolean kill(String accessPwd) {
        // In serial mode only the password is used, through killTag_Ex; the filter values set up
        // here matter only for the Bluetooth branch, which passes pointer 0 and length 0.
        int filterPtr = 00;//过滤掩码地址
        int filterCnt = 0;//过滤掩码的bit长度
        String filterData = "00";
        if (isBluetooth) {

            BankEnum filterBank = BankEnum.EPC;
            return kill(accessPwd, filterBank, 0, 0, filterData);
        } else {
            if (rfidWithUHF == null)
                return false;
            return rfidWithUHF.killTag_Ex(accessPwd);

        }
    }

    /**
     * 销毁标签
     *
     * @param accessPwd  标签访问密码, 8个十六进制的字符
     * @param filterBank 过滤区域
     * @param filterPtr  过滤区域起始地址
     * @param filterCnt  过滤区域数据长度(单位: 位)
     * @param filterData 过滤区域数据(如果为空,就表示不用过滤)
     * @return 是否销毁标签成功
     */
    public synchronized boolean kill(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData) {
        // Same filter rules as lockMem: an empty password returns false, and a positive filterCnt
        // needs enough filter data, 8 bits per byte rounded up.
        if (StringUtility.isEmpty(accessPwd))
            return false;
        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return false;
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
        }

        if (isBluetooth) {
            char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter = StringUtility.hexString2Chars(filterData);
            int result = DeviceAPI.getInstance().UHFBTKill(bAccessPwd, (char) filterBank.getValue(), filterPtr, filterCnt, filter);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (rfidWithUHF == null)
                return false;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == RFIDWithUHFBluetooth.BankEnum.RESERVED)
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.TID)
                uhfbank = RFIDWithUHF.BankEnum.TID;
            else if (filterBank == RFIDWithUHFBluetooth.BankEnum.USER)
                uhfbank = RFIDWithUHF.BankEnum.USER;

            return rfidWithUHF.killTag(accessPwd, uhfbank, filterPtr, filterCnt, filterData);
        }
    }

    /**
     * 设置协议
     *
     * @param protocol
     */
    public synchronized boolean setProtocol(int protocol) {

        // Calls the Bluetooth native function in either mode; a non-zero result is logged and
        // returns false.
        int result = getDeviceAPI().UHFBTSetProtocolType(protocol);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setProtocol() err :" + result);
            return false;
        }
    }

    /**
     * 获取 协议
     */
    public synchronized int getProtocol() {

        // Returns the native value unchanged, in either mode.
        return getDeviceAPI().UHFBTUHFGetProtocolType();

    }

    /**
     * 获取频段
     *
     * @return
     */
    public synchronized int getFrequencyMode() {
        // Bluetooth returns the native code unchanged; serial returns -1 without a module,
        // otherwise the module's code translated into the Bluetooth-style numbering.
        if (isBluetooth) {
            return getDeviceAPI().UHFGetBTFrequency();
        } else {
            if (rfidWithUHF == null)
                return -1;
            int mode = rfidWithUHF.getFrequencyMode();

            // Serial to Bluetooth-style codes: 0 becomes 0x02, 1 becomes 0x01, 2 becomes 0x04, 4
            // becomes 0x08, 5 becomes 22, 6 becomes 50 and 7 becomes 128. Any other value, such as
            // 3, is returned unchanged.
            switch (mode) {
                case 0:
                    mode = 0x02;
                    break;
                case 1:
                    mode = 0x01;
                    break;
                case 2:
                    mode = 0x04;
                    break;
                case 4:
                    mode = 0x08;
                    break;
                case 5:
                    mode = 22;
                    break;
                case 6:
                    mode = 50;
                    break;
                case 7:
                    mode = 128;
                    break;
                default:
                    break;
            }
            return mode;
        }

    }


    /**
     * 设置频率
     */
    public synchronized boolean setFreHop(float fre) {
        // Scales by 1000 and truncates toward zero, so 920.125f becomes 920125. Serial mode
        // forwards the original float and ignores this scaled value.
        int ifre = (int) (fre * 1000);
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTFreHopSet(ifre);
            if (result == 0) {
                return true;
            } else {
                Log.e(TAG, "setFreHop() err :" + result);
                return false;
            }
        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            boolean result = rfidWithUHF.setFreHop(fre);
            return result;

        }
    }

    /**
     * 设置频段
     *
     * @param freMode
     */
    public synchronized boolean setFrequencyMode(byte freMode) {
        if (isBluetooth) {
            int result = getDeviceAPI().UHFSetBTFrequency(freMode);
            if (result == 0) {
                return true;
            } else {
                Log.e(TAG, "setFrequencyMode() err :" + result);
                return false;
            }
        } else {
            // Inverse of the getFrequencyMode table, for use in serial mode. A byte cannot hold
            // 128, so (byte) 128 arrives as -128, and freMode & 0xFF restores 128 before it maps
            // to 7; unknown values pass through unchanged.
            switch (freMode & 0xFF) {
                case 0x01:
                    freMode = 1;
                    break;
                case 0x02:
                    freMode = 0;
                    break;
                case 0x04:
                    freMode = 2;
                    break;
                case 0x08:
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
                default:
                    break;
            }
            if (rfidWithUHF == null)
                return false;
            Log.e(TAG, "setFrequencyMode() freMode :" + freMode);
            return rfidWithUHF.setFrequencyMode(freMode);
        }

    }


    /**
     * get 功率操作
     */
    public synchronized int getPower() {
        // Serial mode returns -1 when no module instance exists; otherwise both paths return the
        // module's own value.
        if (isBluetooth) {
            return getDeviceAPI().UHFBTGetPower();
        } else

        {
            if (rfidWithUHF == null)
                return -1;
            return rfidWithUHF.getPower();
        }
    }

    /**
     * set 功率
     *
     * @param power 功率值
     */
    public synchronized boolean setPower(int power) {
        if (isBluetooth) {
            // Narrowed to a byte for the Bluetooth call, so values above 127 wrap to negative; the
            // serial path passes the int unchanged.
            int result = getDeviceAPI().UHFBTSetPower((byte) power);
            if (result == 0) {
                return true;
            } else {
                Log.e(TAG, "setPower() err :" + result);
                return false;
            }
        } else // 原串口方式
        {
            if (rfidWithUHF == null)
                return false;
            return rfidWithUHF.setPower(power);
        }
    }

    /**
     * 获取版本信息
     */
    public synchronized String getR2000Version() {
        // The native call fills up to 256 bytes and returns the length, which is decoded with the
        // platform default charset; zero or less gives "". Serial mode returns the module's
        // hardware type string instead.
        if (isBluetooth) {
            byte[] version = new byte[256];
            Log.d("DeviceAPI", "getVersion");
            int len = getDeviceAPI().UHFBTR2000Version(version);
            if (len > 0) {
                Log.d("DeviceAPI", "UHFBTR2000Version result ver=" + StringUtility.bytes2HexString2(version, len));
                String ver = new String(version, 0, len);
                return ver;
            }
            return "";
        } else {
            if (rfidWithUHF == null)
                return "";
            return rfidWithUHF.getHardwareType();
        }
    }

    public synchronized String getSTM32Version() {
        if (isBluetooth) {
            byte[] version = new byte[256];
            Log.d("DeviceAPI", "getSTM32Version");
            int len = getDeviceAPI().UHFBTSTM32Version(version);
            if (len > 0) {
                Log.d("DeviceAPI", "getSTM32Version result ver=" + StringUtility.bytes2HexString2(version, len));
                String ver = new String(version, 0, len);
                return ver;
            }
            return "";
        } else {
            // The serial reply is a status at 0, a length at 1, then the characters; a null reply
            // or non-zero status gives "".
            char[] result = getDeviceAPI().UHFGetHwTypeM3();
            if (result != null && result[0] == 0x00) {
                char[] arrs = Arrays.copyOfRange(result, 2, 2 + result[1]);
                return new String(arrs);
            }
            return "";
        }
    }

    /**
     * 开始循环识别标签
     *
     * @return
     */
    public synchronized boolean startInventoryTag() {
        // On success it waits 200 ms, then clears the tag ring buffer, so bytes already queued
        // before the start are less likely to be parsed as the new inventory.
        if (isBluetooth) {
            Log.d(TAG, "startInventoryTag开始循环识别标签");
            int result = getDeviceAPI().UHFBTStartInventory();
            if (result == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Resets the ring indices that receiveDataTAG uses and clears isStop, so
                // readTagFromBuffer will fetch again.
                cleanDataTAG();
                deleteLogFile();
                isStop = false;
                return true;
            } else {

                return false;
            }
        } else {   //原串口方式
            if (rfidWithUHF == null)
                return false;

            // The serial module starts its own continuous inventory with fixed arguments.
            return rfidWithUHF.startInventoryTag(0, 0, 4);


        }
    }

    public synchronized boolean stopInventoryTag() {
        if (isBluetooth) {
            // Raised first so that concurrent buffer reads stop sending fetch commands, then a 10
            // ms pause lets any read already in progress finish before the stop command goes out.
            isStop = true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rIndex = 0;
            boolean result = false;
            // The stop command is sent only while connected; otherwise the method still resets
            // rIndex and isStop but returns false.
            if (getConnectStatus() == RFIDWithUHFBluetooth.StatusEnum.CONNECTED) {
                int r = getDeviceAPI().UHFBTStopInventory();
                if (r == 0) {
                    result = true;
                } else {
                    result = false;

                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // isStop is lowered again after the 100 ms settle time, so a new startInventoryTag is
            // not required for readTagFromBuffer to send again.
            isStop = false;
            return result;
        } else {  //原串口方式
            if (rfidWithUHF == null)
                return false;

            return rfidWithUHF.stopInventory();
        }
    }

    /**
     * 获取读写模块当前工作温度
     *
     * @return 当前工程温度, 如果结果为-1, 表示获取工作温度失败
     */
    public synchronized int getR2000Temperature() {
        if (isBluetooth) {
            byte[] result = new byte[256];
            Log.d("DeviceAPI", "getR2000Temperature");
            int len = getDeviceAPI().UHFBTR2000Temperature(result);
            // At least two bytes are needed. The first two are read as a hex number and divided by
            // 100 with integer division, so bytes that render as 0BEA (3050) give 30.
            if (len > 1) {
                String hex = StringUtility.bytes2HexString(result, 2);
                return Integer.valueOf(hex, 16) / 100;
            } else {
                return -1;
            }
        } else {
            if (rfidWithUHF == null)
                return -1;
            return rfidWithUHF.getTemperature();
        }
    }

    /**
     * 盘点单标签
     *
     * @return 成功盘点到的标签EPC号, 如果失败则返回null.
     */
    public synchronized String inventorySingleTag() {
        if (isBluetooth) {
            byte[] outData = new byte[100];
            int len = getDeviceAPI().UHFBTInventorySingle(outData);
            if (len > 0) {
                byte[] pcBuff = Arrays.copyOfRange(outData, 0, 2);

                int pc = pcBuff[0] & 0xFF;
                // Only the top five bits of the first PC byte count: 0x34 gives 52 >> 3 = 6 words,
                // a 12-byte EPC. The returned string holds PC and EPC together (14 bytes), not the
                // EPC alone.
                int epclen = (pc >> 3) * 2;
                byte[] uii = Arrays.copyOfRange(outData, 0, 2 + epclen);
                String strUii = StringUtility.bytes2HexString2(uii, uii.length);
                return strUii;
            }
            return null;
        } else {   // 原串口方式
            if (rfidWithUHF == null)
                return null;
            return rfidWithUHF.inventorySingleTag();
        }
    }

    /**
     * 盘点单标签
     *
     * @return 成功盘点到的标签EPC 、TID、USER号, 如果失败则返回null.
     */
    public synchronized UHFTAGInfo inventorySingleTag_EpcTidUser() {
        if (isBluetooth) {
            byte[] outData = new byte[1000];
            int len = getDeviceAPI().UHFBTInventorySingle(outData);
            if (len > 0) {
                Log.d(TAG, "inventorySingleTagEx==>" + StringUtility.bytes2HexString2(outData, len));
                // The last byte of the reply is left out before parsing, so parserUhfTagBuff sees
                // PC, EPC and any TID, USER and RSSI bytes without it.
                byte[] pcBuff = Arrays.copyOfRange(outData, 0, len - 1);
                return parserUhfTagBuff(pcBuff);
            }
            return null;
        } else {   // 原串口方式
            if (rfidWithUHF == null)
                return null;
            // The serial reply is an array of EPC, then optional TID, then optional USER; fewer
            // elements leave the later fields unset.
            String[] data = rfidWithUHF.inventorySingleTagEPC_TID_USER();
            if (data != null) {
                UHFTAGInfo uhfInfo = new UHFTAGInfo();
                uhfInfo.setEPC(data[0]);
                if (data.length >= 2) {
                    uhfInfo.setTid(data[1]);
                }
                if (data.length == 3) {
                    uhfInfo.setUser(data[2]);
                }
                return uhfInfo;
            }
            return null;
        }
    }

    /**
     * 设置标签返回字段模式
     *
     * @param mode      模式值(0~2)
     * @param userStart 用户区域起始地址
     * @param userLen   用户区域长度
     */
    public boolean setEpcTidUserMode(int mode, int userStart, int userLen) {
        // Modes outside 0 to 2 return false before any call. In Bluetooth mode the first native
        // argument is fixed at 0, and userStart and userLen are forwarded as given.
        if (mode < 0 || mode > 2) {
            return false;
        }
        if (isBluetooth) {
            int reuslt = getDeviceAPI().UHFBTSetEpcTidUserMode(0 ,mode, userStart, userLen);
            if (reuslt == 0) {
                return true;
            } else {
                return false;
            }
        }else // 原串口方式
        {
            if (rfidWithUHF == null)
                return false;
            // Serial mapping: 1 enables EPC+TID, 2 enables EPC+TID+USER with the user range, and 0
            // disables the user mode, passing the range anyway.
            if (mode == 1) {
                return  rfidWithUHF.setEPCTIDMode(true);
            }
            else if (mode == 2) {
                return rfidWithUHF.setEPCTIDUserMode(true,userStart,userLen);
            }
            else{
                return rfidWithUHF.setEPCTIDUserMode(false,userStart,userLen);
            }
        }
    }

    /**
     * 获取标签返回字段模式
     *
     * @return 获取成功返回true, 失败返回false
     */
    public boolean getEpcTidUserMode(int[] outMode, int[] outUserStart, int[] outUserLen) {
        if (isBluetooth) {
            byte[] outData = new byte[5];

            // The native return value is ignored; success is judged by the first reply byte being
            // 1.
            getDeviceAPI().UHFBTReadEpcTidUserMode(0, 0, outData);
            if (outData[0] == 1) {
                // Each non-null, non-empty output array is zero-filled and its first slot receives
                // the reply byte: mode from byte 1, user start from byte 2, user length from byte
                // 3. Serial mode returns false.
                if (outMode != null && outMode.length > 0) {
                    Arrays.fill(outMode, 0);
                    outMode[0] = outData[1];
                }
                if (outUserStart != null && outUserStart.length > 0) {
                    Arrays.fill(outUserStart, 0);
                    outUserStart[0] = outData[2];
                }
                if (outUserLen != null && outUserLen.length > 0) {
                    Arrays.fill(outUserLen, 0);
                    outUserLen[0] = outData[3];
                }
                return true;
            } else {
                return false;
            }
        } else{
            return false;
        }
    }

    /**
     * 去掉UII前面的PC(4个十六进制字符), 得到EPC
     */
    public String convertUiiToEPC(String uii) {

        if (StringUtility.isEmpty(uii)) {
            return "";
        }
        // Dashes are removed and letters upper-cased before the four PC characters are dropped, so
        // "3000-E2001234" becomes "E2001234". Input that is non-empty but shorter than four
        // characters after stripping throws StringIndexOutOfBoundsException.
        String sUii = uii.replace("-", "").toUpperCase();
        sUii = sUii.substring(4, sUii.length());
        return sUii;
    }
    //解析单个标签的数据(PC+EPC[+TID[+USER]]+RSSI)
    private UHFTAGInfo parserUhfTagBuff(byte[] tagsBuff) {
        // Splits a tag record by length alone. The EPC comes from the PC, 12 TID bytes follow when
        // the record is long enough, any bytes between the TID and the last two are USER data, and
        // the last two bytes carry the RSSI.
        UHFTAGInfo info = new UHFTAGInfo();

        int len = tagsBuff.length;
        byte[] pcBuff = Arrays.copyOfRange(tagsBuff, 0, 2);
        // The EPC length is (pc >> 3) words, which is twice that in
        // bytes. Example: bytes 30 00 give pc=0x30=48, so 6 words, a 12-byte EPC, and uii covers
        // 14 bytes.
        int pc = pcBuff[0] & 0xFF;
        info.setPc(StringUtility.bytes2HexString2(pcBuff, pcBuff.length));

        int epclen = (pc >> 3) * 2;
        byte[] uii = Arrays.copyOfRange(tagsBuff, 0, 2 + epclen);
        String strUii = StringUtility.bytes2HexString2(uii, uii.length);

        info.setEPC(convertUiiToEPC(strUii));
        byte[] ant_data = null;
        byte[] rssi = null;

        String strAnt = "";
        // A TID is assumed only when at least 12 bytes follow the PC and EPC; a shorter record has
        // its first two bytes after the EPC read as RSSI.
        if (len >= uii.length + 12) {
            int tidStart = uii.length;
            int tidEnd = tidStart + 12;
            byte[] tidBuff = Arrays.copyOfRange(tagsBuff, tidStart, tidEnd);
            info.setTid(StringUtility.bytes2HexString2(tidBuff, tidBuff.length));
            // USER data is recognised only when more than 3 bytes follow the TID. Example with a
            // 14-byte PC and EPC: length 36 gives USER at 26 to 33 and RSSI at 34 and 35, while
            // length 28 gives no USER and RSSI at 26 and 27.
            if (len - 3 > tidEnd) {
                int userStart = tidEnd;
                int userEnd = len - 2;
                byte[] userBuff = Arrays.copyOfRange(tagsBuff, userStart, userEnd);
                info.setUser(StringUtility.bytes2HexString2(userBuff, userBuff.length));
                if (len >= userEnd + 2) {
                    int rssiStart = userEnd;
                    int rssiEnd = userEnd + 2;
                    rssi = Arrays.copyOfRange(tagsBuff, rssiStart, rssiEnd);
                }
            } else {
                if (len >= tidEnd + 2) {
                    int rssiStart = tidEnd;
                    int rssiEnd = tidEnd + 2;
                    rssi = Arrays.copyOfRange(tagsBuff, rssiStart, rssiEnd);
                }
            }

        } else {
            if (len >= uii.length + 2) {
                int rssiStart = uii.length;
                int rssiEnd = 2 + uii.length;
                rssi = Arrays.copyOfRange(tagsBuff, rssiStart, rssiEnd);
            }
        }
        if (rssi != null) {
            String strRssi = StringUtility.bytes2HexString2(rssi, rssi.length);
            // The two RSSI bytes form a 16-bit value taken from 65535 and divided by 10. Example:
            // FC18 (64536) gives 999 / 10 = 99.9, shown as "-99.90".
            float dBm = (65535 - Integer.parseInt(strRssi, 16)) / 10.0f;
            String strdBm = "N/A";
            // Results outside the open range 0 to 200 are reported as "N/A" instead of a dBm
            // figure.
            if (dBm < 200f && dBm > 0f) {
                java.text.DecimalFormat fnum = new java.text.DecimalFormat("##0.00");
                strdBm = "-" + fnum.format(dBm);
            }
            info.setRssi(strdBm);
        }
        if (ant_data != null) {
            strAnt = (ant_data[0] & 0xFF) + "";
            info.setAnt(strAnt);
        }
        return info;
    }

    /**
     * 擦除数据
     *
     * @param accessPwd 标签访问密码, 8个十六进制的字符
     * @param bank      擦除区域
     * @param ptr       开始擦除地址
     * @param cnt       擦除长度
     * @return
     */
    public boolean eraseData(String accessPwd, BankEnum bank, int ptr, int cnt) {

        // Unfiltered form; the full overload still requires the filter data to be hex, so "00" is
        // passed as filler.
        BankEnum filterBank = BankEnum.EPC;
        int filterPtr = 0;
        int filterCnt = 0;
        String filterData = "00";
        return eraseData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
    }

    /**
     * 擦除数据
     *
     * @param accessPwd  标签访问密码, 8个十六进制的字符
     * @param filterBank 过滤区域
     * @param filterPtr  过滤区域起始地址
     * @param filterCnt  过滤区域数据长度(单位: 位)
     * @param filterData 过滤区域数据(如果为空,就表示不用过滤)
     * @param bank       擦除区域
     * @param ptr        开始擦除地址
     * @param cnt        擦除长度
     * @return
     */
    public synchronized boolean eraseData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt) {

        // Same validation as readData: password and filter data must both be non-empty hex, even
        // when no filter is used.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd))
            return false;
        if (StringUtility.isEmpty(filterData) || !StringUtility.isHexNumberRex(filterData))
            return false;
        if (filterCnt > 0) {
            //filterCnt  转换成字节长度
            if (StringUtility.isEmpty(filterData))
                return false;
            int tempLen = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
            int tempdataLen = filterData.replace(" ", "").length() / 2;
            if (tempdataLen < tempLen)
                return false;
        } else {
            filterData = "00";
            filterCnt = 0;
        }

        char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
        char filter_bank = (char) filterBank.getValue();
        int filter_ptr = filterPtr;
        char filter_cnt = (char) filterCnt;
        char[] filter_data = StringUtility.hexString2Chars(filterData);

        char uBank = (char) bank.getValue();
        int uPtr = ptr;
        int uCnt = cnt;

        // Calls the Bluetooth native function in either mode, with the filter length narrowed to a
        // char.
        int result = getDeviceAPI().UHFBTEraseData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data, uBank, uPtr, uCnt);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "eraseData() err :" + result);
            return false;
        }
    }


    /**
     * 获取模式 即蓝牙传输数据还是串口方式 默认(蓝牙传输)
     */
    public boolean getBluetoothMode() {

        return isBluetooth;
    }

    /**
     * 设置模式
     *
     * @param isBluetoothMode 是否使用蓝牙传输数据（否则使用 串口方式传输）
     */

    public void setBluetoothMode(boolean isBluetoothMode) {

        // Static, so it changes the path for the shared instance as a whole; set it before init,
        // since init and connect only prepare the path in force when they run.
        isBluetooth = isBluetoothMode;
    }


    /**
     * 获取FLASH中的全部标签的总数量
     *
     * @return 标签总数量
     */
    public int getAllTagTotalFromFlash() {
        // Native Bluetooth calls in either mode; the count is returned unchanged, including
        // negative values.
        int r = getDeviceAPI().UHFBTGetAllTagNumFromFlash();
        return r;
    }

    /**
     * 删除FLASH中的全部标签
     *
     * @return
     */
    public boolean deleteAllTagToFlash() {
        // Only a native result of 0 counts as success.
        int r = getDeviceAPI().UHFBTDeleteAllTagToFlash();
        if (r == 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取FLASH中的全部标签EPC数据
     *
     * @return
     */
    public ArrayList<UHFTAGInfo> getTagDataFromFlash() {
        // The reply starts with a count byte, and each entry is a length byte followed by that
        // many EPC bytes. Example: 02 02 AA BB 01 CC gives two tags, AABB and CC. A result of zero
        // or less returns null.
        byte[] outData = new byte[1024];
        int result = getDeviceAPI().UHFBTGetTagDataFromFlash(outData);
        if (result > 0) {
            ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
            byte[] tagBuff = Arrays.copyOfRange(outData, 0, result);

            int tagCount = tagBuff[0] & 0xFF;
            int start = 0;
            int end = 1;
            for (int k = 0; k < tagCount; k++) {
                UHFTAGInfo info = new UHFTAGInfo();
                int epcLen = tagBuff[end];
                start = end + 1;
                end = start + epcLen;
                byte[] epcBuff = Arrays.copyOfRange(tagBuff, start, end);
                info.setEPC(StringUtility.bytes2HexString2(epcBuff, epcBuff.length));
                list.add(info);
            }
            return list;
        } else
            return null;
    }

    /**
     * Only 0 or 1 are accepted; anything else throws IllegalArgumentException. The native call is
     * made in either mode.
     */
    public boolean setCW(int flag) {
        if (flag != 0 && flag != 1) {
            throw new IllegalArgumentException();
        }
        int result = getDeviceAPI().UHFBTSetCW(flag);
        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the native value unchanged, with no mode check.
     */
    public int getCW() {
        return getDeviceAPI().UHFBTGetCW();
    }


    /**
     * CONNECTING is reported only by the serial connect in the code shown; DISCONNECTED is also
     * the fallback of getConnectStatus when no service exists.
     */
    public enum StatusEnum {
        /**
         * 已连接
         */
        CONNECTED,
        /**
         * 断开
         */
        DISCONNECTED,
        /**
         * 正在连接
         */
        CONNECTING;
    }


    /**
     * Receives each device found while a scan started by scanBTDevices is running.
     */
    public interface ScanBTCallback {
        /**
         * @param device  搜索蓝牙设备
         * @param rssi    设备与周边蓝牙信息强度
         * @param scanRec 搜索蓝牙数据广播
         */
        public void getDevices(BluetoothDevice device, int rssi, byte[] scanRec);
    }

    /**
     * Called by the service in Bluetooth mode and directly by connect, disconnect and free in
     * serial mode; the serial path always passes a null device.
     */
    public interface BTStatusCallback {
        /**
         * 返回蓝牙连接状态回调
         *
         * @param status 连接状态
         * @param device 蓝牙设备
         */
        public void getStatus(StatusEnum status, BluetoothDevice device);
    }


    /**
     * Registered with the service by connect and setKeyEventCallback; it has no effect in serial
     * mode.
     */
    public interface KeyEventCallback {

        public void getKeyEvent(int keyCode);
    }


    /**
     * Sets the wait handed to UHFBTGetTag by both readTagFromBuffer variants; it does not affect
     * sendAndReceiveData, which takes its own timeout.
     */
    public void setTimeOut(int timeOut){
        this.timeOut = timeOut;
    }

    /**
     * UHFBT操作的蓝牙读写的固件 ,硬件 ,软件版本
     */
    public static final String VERSION_BT_FIRMWARE = "FIRMWARE";
    public static final String VERSION_BT_HARDWARE = "HARDWARE";
    public static final String VERSION_BT_SOFTWARE = "SOFTWARE";

    /**
     * 获取蓝牙版本
     */
    public HashMap<String, String> getBTVersion() {
        // Returns null before init has created the service, in either mode.
        if (mService != null) {
            return mService.getVersion();
        } else {
            return  null;
        }
    }

    //连续模式读取标签的环形缓存
    public static byte[] tempDataTAG = new byte[4096];
    /**
     * Both ring indices start at -1, meaning nothing written or read; they are public and static,
     * so every user of this class sees the same ring.
     */
    public static int wIndexTAG = -1;
    public static int rIndexTAG = -1;
    /**
     * Scratch buffer for one fetch reply, zeroed before each native read so a shorter reply does
     * not carry over earlier bytes.
     */
    private byte[] tempEpcData = new byte[1024];
    /**
     * One-element array passed to writeRXCharacteristic; after a failed write its first element is
     * written to the data log.
     */
    private String[] msg = new String[1];


    /**
     * Default wait passed to UHFBTGetTag; change it through setTimeOut.
     */
    private int timeOut = 400;
    /**
     * Fetches one batch of tags gathered during continuous inventory and parses each record with
     * parserUhfTagBuff, so TID, USER and RSSI are filled when present. It returns null while
     * stopping, on a failed send, on a short reply or when no tag parses.
     */
    public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer_EpcTidUser() {
        if (isBluetooth) {
            if (isStop) {
                return null;
            }
            // A fixed command written once per call to ask the reader for buffered tags; the reply
            // is then collected by UHFBTGetTag.
            String hexCmd = "A55A0008E0E80D0A";
            byte[] cmd = StringUtility.hexString2Bytes(hexCmd);
            if (isLog)
                Log.d("DeviceAPI", "writeRXCharacteristic");
            // The error capture buffer is reset per fetch, so any logged error bytes belong to
            // this attempt only.
            cleanTestData();
            if (mService != null && mService.writeRXCharacteristic(cmd, msg)) {
                if (isDebug) Log.d(TAG, "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");

            } else {
                Log.d(TAG, "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
                if (isLog)
                    writeLog2("readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)! msg=" + msg[0], true);
                return null;
            }
            for (int k = 0; k < tempEpcData.length; k++) {
                tempEpcData[k] = 0x00;
            }
            if (isLog) {
                String bg = "开始获取标签";
                writeLog(bg, true);
            }
            startTime = System.currentTimeMillis();


            // Fills tempEpcData and returns its length; negative values are treated as failure
            // below.
            int len = getDeviceAPI().UHFBTGetTag(tempEpcData, timeOut);


            if (isLog) {
                writeLog("获取标签返回长度 len=" + len, true);
            }
            Log.d(TAG, "读取标签返回长度:" + len);
            // Every negative result except -2 adds a 20 ms pause before the method returns,
            // slowing repeated calls after an error.
            if (len < 0 && len != -2) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Replies of two bytes or fewer, including errors, skip parsing and end at the final
            // return null.
            if (len > 2) {
                byte[] result = Arrays.copyOf(tempEpcData, len);
                ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                if (result != null) {
                    if (isDebug)
                        Log.d(TAG, "读取标签返回:" + StringUtility.bytes2HexString2(result, result.length));
                    // The tag count is byte 2, and the first record's length byte is at index 3.
                    // Example: a count of 2 with 0x10 at index 3 gives a record at 4 to 19, and
                    // the next length byte at 20.
                    int count = result[2] & 0xFF;
                    int epc_lenIndex = 3;
                    int epc_startIndex = 4;
                    int epc_endIndex = 0;
                    if (isDebug)
                        Log.d(TAG, "读取到的标签个数:" + count);
                    //每个标签: 1字节长度 + 标签数据
                    for (int k = 0; k < count; k++) {
                        epc_startIndex = epc_lenIndex + 1;
                        epc_endIndex = epc_startIndex + (result[epc_lenIndex] & 0xFF);
                        // A record that would run past the reply ends the loop, so a truncated
                        // batch returns only the complete records before it.
                        if (epc_endIndex > result.length) {
                            break;
                        }
                        byte[] epcBuff = Arrays.copyOfRange(result, epc_startIndex, epc_endIndex);
                        if (isDebug)
                            Log.d(TAG, "epcBuff:" + StringUtility.bytes2HexString2(epcBuff, epcBuff.length));
                        UHFTAGInfo info = parserUhfTagBuff(epcBuff);
                        if (info != null) {
                            list.add(info);
                        }
                        epc_lenIndex = epc_endIndex;
                        // The loop also stops when the next length byte would lie past the end,
                        // even if count promised more records.
                        if (epc_lenIndex >= result.length) {
                            break;
                        }
                    }
                }
                if (isDebug)
                    Log.d(TAG, "解析数据获取的的标签个数:" + list.size());
                if (list.size() > 0) {
                    return list;
                } else {
                    return null;
                }
            }
        } else // 原串口方式
        {
            // Serial mode wraps a single tag from the module's buffer; element 1 of its reply is
            // converted from PC+EPC to the EPC alone.
            if (rfidWithUHF == null)
                return null;

            String[] data = rfidWithUHF.readTagFromBuffer();
            if (data != null) {
                ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                String epc = rfidWithUHF.convertUiiToEPC(data[1]);
                UHFTAGInfo uhfINfo = new UHFTAGInfo();
                uhfINfo.setEPC(epc);
                list.add(uhfINfo);
                return list;
            }

            return null;
        }
        return null;
    }

    //连续模式读取标签数据
    public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer() {
        // Same fetch as readTagFromBuffer_EpcTidUser, but each record is taken as a bare EPC of
        // the given length, with no PC, TID, USER or RSSI split.
        if (isBluetooth) {
            if (isStop) {
                return null;
            }
            String hexCmd = "A55A0008E0E80D0A";
            byte[] cmd = StringUtility.hexString2Bytes(hexCmd);
            if (isLog)
                Log.d("DeviceAPI", "writeRXCharacteristic");
            cleanTestData();
            if (mService != null && mService.writeRXCharacteristic(cmd, msg)) {
                if (isDebug) Log.d("DeviceAPI", "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");

            } else {
                if (isLog)
                    writeLog2("readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)! msg=" + msg[0], true);
                Log.d("DeviceAPI", "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
                return null;
            }
            for (int k = 0; k < tempEpcData.length; k++) {
                tempEpcData[k] = 0x00;
            }
            if (isLog) {
                String bg = "开始获取标签";
                writeLog(bg, true);
                Log.d("DeviceAPI", "UHFBTGetTag begin");
            }
            startTime = System.currentTimeMillis();

            int len = getDeviceAPI().UHFBTGetTag(tempEpcData, timeOut);



            // Timing and any captured error bytes are logged only when a log flag is set; with
            // both flags false this block is skipped.
            if (isLog || isLog2) {
                Log.d("DeviceAPI", "UHFBTGetTag end");
                String msg = String.format("获取标签返回长度 len={%d} 耗时={%d}", len, System.currentTimeMillis() - startTime);
                writeLog(msg, true);
                if (len <= 0) {
                    if (tempTagDataIndex > 0)
                    {
                        String strDta = StringUtility.bytes2HexString2(tempTestData, tempTagDataIndex);
                        writeLog("错误数据:" + strDta, true);
                    }
                    else{
                        writeLog("蓝牙无数据返回!", true);
                    }
                }
            }
            Log.d("DeviceAPI", "读取标签返回长度:" + len);
            if (len < 0 && len != -2) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (len > 2) {
                byte[] result = Arrays.copyOf(tempEpcData, len);
                ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                if (result != null) {
                    String strData = StringUtility.bytes2HexString2(result, result.length);
                    int count = result[2] & 0xFF;
                    // Offsets here count hex characters, two per byte, so begin 6 skips the three
                    // header bytes. Example: "0C" at characters 6 and 7 means 12 bytes, so the EPC
                    // is characters 8 to 31.
                    int begin = 6, end = 0;
                    for (int k = 0; k < count; k++) {
                        UHFTAGInfo tag = new UHFTAGInfo();
                        end = begin + 2;
                        if(end >  strData.length()){
                            break;
                        }
                        String strEPCLen = strData.substring(begin, end);
                        int epcLen = Integer.parseInt(strEPCLen, 16);
                        begin = end;
                        end = begin + epcLen *2;
                        // A length that runs past the reply ends parsing, keeping the EPCs already
                        // read.
                        if(end >  strData.length()){
                            break;
                        }
                        String epc = strData.substring(begin, end);
                        tag.setEPC(epc);
                        list.add(tag);
                        begin = end;
                    }
                }
                if (list.size() > 0) {
                    return list;
                } else {
                    return null;
                }
            }
        } else // 原串口方式
        {
            if (rfidWithUHF == null)
                return null;

            String[] data = rfidWithUHF.readTagFromBuffer();
            if (data != null) {
                ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                String epc = rfidWithUHF.convertUiiToEPC(data[1]);
                UHFTAGInfo uhfINfo = new UHFTAGInfo();
                uhfINfo.setEPC(epc);
                list.add(uhfINfo);
                return list;
            }

            return null;
        }
        return null;
    }



    // 写入日志 文件
    private static boolean isLog = false;
    /**
     * isLog enables all three log files; isLog2 alone enables only the result log and the error
     * capture.
     */
    private static boolean isLog2 = false;


    /**
     * Log files live under the external storage directory; the directory is created by the static
     * block only when a log flag is set.
     */
    private static String rootPath =  Environment.getExternalStorageDirectory()+File.separator+"UhfTestData"+File.separator+"log";

    private File bleResultLog = new File(rootPath+File.separator+"bleResultLog.txt");
    private File bleDataLog = new File(rootPath+File.separator+"bleDataLog.txt");
    private File bleRawDataLog = new File(rootPath+File.separator+"bleRawDataLog.txt");
    static {
        // Runs once when the class loads, so flags changed later do not create the directory.
        if(isLog || isLog2) {
            File file = new File(rootPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }
    /**
     * Appends one timestamped line to the result log. Each call opens and closes the file, and
     * write errors are swallowed so logging never disturbs a tag read.
     */
    private void writeLog(String data, boolean isAppend) {
        if (!isLog && !isLog2) {
            return;
        }
        if (!bleResultLog.exists()) {
            try {
                bleResultLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(bleResultLog, isAppend));
            bufferedWriter.write(getDateTime1());
            bufferedWriter.write(" ");
            bufferedWriter.write(data);
            bufferedWriter.newLine();
            // Closing inside the try and again in finally is harmless, because closing an already
            // closed BufferedWriter has no effect; the finally close covers a failed write.
            bufferedWriter.close();
        } catch (Exception e) {
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception ignored) {
                }
            }

        }
    }
    /**
     * Same pattern as writeLog but into the data log, and gated by isLog only.
     */
    private void writeLog2(String data, boolean isAppend) {
        if(!isLog)
        {
            return;
        }
        if (!bleDataLog.exists()) {
            try {
                bleDataLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(bleDataLog, isAppend));
            bufferedWriter.write(getDateTime2());
            bufferedWriter.write(" ");
            bufferedWriter.write(data);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (Exception e) {
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception ignored) {
                }
            }

        }
    }
    /**
     * Used by the receive callback for the raw bytes of each notification; gated by isLog only.
     */
    private void writeLog3(String data, boolean isAppend) {
        if(!isLog)
        {
            return;
        }
        if (!bleRawDataLog.exists()) {
            try {
                bleRawDataLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(bleRawDataLog, isAppend));
            bufferedWriter.write(getDateTime2());
            bufferedWriter.write(" ");
            bufferedWriter.write(data);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (Exception e) {
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * A new formatter is built per call, so no SimpleDateFormat, which is not thread-safe, is
     * shared between the caller thread and the receive thread.
     */
    private static String getDateTime1() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(date);
    }
    private static  String getDateTime2() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(date);
    }

    private void deleteLogFile()
    {
        bleResultLog.exists();
        bleDataLog.exists();
        bleRawDataLog.exists();
    }

    //接收多个标签数据
    byte[] receiveDataTAG(int[] time) {
        if (isBluetooth) {

            // Drains the tag ring: it returns the bytes from rIndexTAG + 1 to a snapshot of
            // wIndexTAG and advances rIndexTAG to that snapshot. It returns null when nothing new
            // has arrived or in serial mode.
            int temp = wIndexTAG;
            // time must have at least one element; it receives the milliseconds since the last
            // readTagFromBuffer call set startTime.
            time[0] =(int)(System.currentTimeMillis() - startTime);

            if (temp > rIndexTAG) {
                byte[] result = Arrays.copyOfRange(tempDataTAG, rIndexTAG + 1, temp + 1);
                if(isDebug || isLog){
                    String data = StringUtility.bytes2HexString2(result, result.length);
                    Log.d(TAG, "返回的数据 receiveData ===> receiveData:" +data);
                    if (isLog)
                    writeLog2(data+"  ,rIndexTAG="+(rIndexTAG+1)+"  ,end="+(temp+1),true);

                }
                if (isLog || isLog2)
                {
                    writeData(result, 0, result.length);
                }

                rIndexTAG = temp;
                return result;
            } else if (temp < rIndexTAG) {
                //写指针已回绕, 先读到缓存末尾
                byte[] result = Arrays.copyOfRange(tempDataTAG, rIndexTAG + 1, tempDataTAG.length);
                if(isDebug || isLog){
                    String data = StringUtility.bytes2HexString2(result, result.length);
                    Log.d(TAG, "返回的数据 receiveData ===> receiveData:" +data);
                    if (isLog)
                        writeLog2(data+"  ,rIndexTAG="+(rIndexTAG+1)+"  ,end="+(tempDataTAG.length),true);

                }
                if (isLog || isLog2)
                {
                    writeData(result, 0, result.length);
                }
                rIndexTAG = -1;
                return result;

            }
        }

        return null;
    }


    /**
     * Error capture for logging: fed by writeData from the ring reads, cleared by cleanTestData
     * before each fetch, and dumped by readTagFromBuffer when UHFBTGetTag returns nothing.
     */
    private  byte[] tempTestData = new byte[512];
    private  int tempTagDataIndex = 0;
    private void writeData(byte[] data,int start ,int len)
    {
        if(!isLog && !isLog2)
        {
            return;
        }
        for (int k = 0; k < data.length; k++) {
            // Stops once index 510 has been filled, so the capture holds at most 511 bytes and
            // later bytes are dropped until cleanTestData runs.
            if(tempTagDataIndex <= tempTestData.length-2) {
                tempTestData[tempTagDataIndex++] = data[k];
            }
        }
    }
    private void cleanTestData() {
        // Resets the index and zeroes all 512 bytes, so a capture never mixes two fetches.
        tempTagDataIndex = 0;
        for (int k = 0; k < tempTestData.length; k++) {
            tempTestData[k] = 0x00;
        }
    }
}
