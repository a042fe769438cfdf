/*
 * Exposes one UHF RFID reader API that works in two modes, chosen by a static flag. In Bluetooth
 * mode, commands go to DeviceAPI calls and a BTService manages the link. In serial mode, the same
 * public methods go to an RFIDWithUHF module instance or to serial-side DeviceAPI calls, with bank
 * and frequency codes mapped between the two schemes. Incoming Bluetooth packets arrive through
 * DataReceiveBTData and are appended to two static byte buffers: one is read by sendAndReceiveData
 * and receiveData, the other by receiveDataTAG. Callers set the mode, then call init and connect,
 * issue commands, and finish with disconnect or free; most public methods are synchronized on the
 * single instance, so commands run one at a time.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.service.BTService;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * RFID UHF的蓝牙连接设备操作接口
 * <p>
 * 为了保持使用上的一致性，统一使用此接口，非蓝牙模式下使用另一种方式操作设备。
 * </p>
 *
 */
public class RFIDWithUHFBluetooth {
    /**
     * Memory bank codes. In Bluetooth mode the byte is cast to char and sent as the bank argument
     * of the read, write, lock and kill calls. In serial mode each constant is mapped to an
     * RFIDWithUHF bank, and EPC falls through to UII.
     */
    public enum BankEnum {
        RESERVED((byte) 0x00),//保留数据
        EPC((byte) 0x01),//电子产品编码
        TID((byte) 0x02),//卡类型
        USER((byte) 0x03);//用户数据

        private final byte value;

        public byte getValue() {
            return value;
        }

        BankEnum(byte value) {
            this.value = value;
        }
    }

    /**
     * Single instance, created lazily by getInstance; the constructor is private, so getInstance
     * is the only way to obtain the object.
     */
    private static RFIDWithUHFBluetooth single = null;

    /**
     * Bluetooth link service. It stays null until init runs in Bluetooth mode on a device with an
     * adapter, and every Bluetooth scan, connect, write and status call checks it first.
     */
    private BTService mService = null;

    private BluetoothAdapter mBtAdapter = null;
    private String TAG = "DeviceAPI_UHFBluetooth";
    private static boolean isDebug = false;
    private ScanBTCallback scanBTCallback = null;
    private BTStatusCallback btStatusCallback = null;
    /**
     * Address given to the last connect call that had valid arguments; static, so it is shared
     * across the process.
     */
    public static String deviceAddress;

    /**
     * Command receive buffer filled by receiveData(byte[], boolean). wIndex is the next write
     * position and rIndex marks what receiveData() has already handed out. Both indexes are static
     * and are reset by cleanData; incoming bytes beyond 1024 are dropped.
     */
    public static byte[] tempData = new byte[1024];
    public static int wIndex = 0;
    public static int rIndex = 0;
    /**
     * Raised while stopInventoryTag runs in Bluetooth mode; both buffered tag reads return null
     * while it is true. startInventoryTag clears it on success.
     */
    public static boolean isStop = false;

    /**
     * Key event listener, kept so that connect can hand it to the service again whenever a new
     * connection is opened.
     */
    KeyEventCallback KeyEventCallback = null;

    /**
     * Adapter that routes each packet from the service into receiveData(byte[], boolean); it is
     * registered again on every Bluetooth connect.
     */
    DataReceiveBTData datareceive = new DataReceiveBTData();

    /**
     * Second copy of every incoming packet, with its own cursors. It is read by receiveDataTAG and
     * reset by cleanDataTAG at the start of each buffered tag read, so clearing the command buffer
     * does not disturb it.
     */
    public static byte[] tempDataTAG = new byte[1024];
    public static int wIndexTAG = 0;
    public static int rIndexTAG = 0;

    private Context context = null;

    /**
     * Mode switch shared by the whole process: true routes calls over Bluetooth, false to the
     * serial RFIDWithUHF module. Only setBluetoothMode changes it.
     */
    private static boolean isBluetooth = true;
    /**
     * Serial-mode module, looked up by init or connect when the mode is serial. It stays null if
     * RFIDWithUHF.getInstance throws, and every serial branch checks it.
     */
    private RFIDWithUHF rfidWithUHF = null;

    private RFIDWithUHFBluetooth() {
    }

    /**
     * Most device commands reach DeviceAPI through this method; lockMem and kill call
     * DeviceAPI.getInstance directly instead.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * Link states reported to BTStatusCallback and returned by getConnectStatus.
     */
    public enum StatusEnum {
        CONNECTED,
        DISCONNECTED,
        CONNECTING
    }

    /**
     * Creates the instance on the first call. Because the method itself is synchronized,
     * concurrent first calls cannot create two objects.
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
     * 对象初始化
     *
     * @param context
     */
    public synchronized void init(Context context) {
        // Bluetooth mode resets the read cursor, stores the context and starts the service only if
        // the device has a Bluetooth adapter. Without an adapter, mService stays null, so connect
        // and scan do nothing and the status reads DISCONNECTED.
        if (isBluetooth) {
            rIndex = 0;
            this.context = context;
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                return;
            }
            Log.d(TAG, "----init------");
            service_init(this.context);
        }else {
            // Serial mode only obtains the module here; the module's init_R2000 runs later, in
            // connect.
            if(rfidWithUHF == null)
            {
                try {
                    rfidWithUHF = RFIDWithUHF.getInstance();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 销毁此对象
     */
    public synchronized void free() {
        // In Bluetooth mode, free invokes no status callback itself. In serial mode it reports
        // DISCONNECTED directly, and the module reference is kept, so a later connect reuses the
        // same instance.
        if (isBluetooth) {
            rIndex = 0;
            if (mService != null) {
                mService.stoptBTScan();
                mService.disconnect();//断开蓝牙连接
            }
        }else {
            if(rfidWithUHF !=null) {
                rfidWithUHF.free();
            }
            if (btStatusCallback != null) {
                btStatusCallback.getStatus(StatusEnum.DISCONNECTED,null);
            }
        }
    }

    /**
     * 开始扫描蓝牙设备
     *
     * @param scanBTCallback 如果是无蓝牙模块的设备建设传null即可
     */
    public void scanBTDevices(ScanBTCallback scanBTCallback) {
        // The callback is remembered and handed to the service's startBTScan; without a service
        // the call does nothing.
        if (isBluetooth) {
            this.scanBTCallback = scanBTCallback;
            if (mService != null) {
                mService.startBTScan(scanBTCallback);
            }
        }
    }

    /**
     * 停止扫描蓝牙设备
     *
     */
    public void stopScanBTDevices() {
        if (isBluetooth && mService != null) {
            mService.stoptBTScan();
        }
    }

    /**
     * 根据设备地址连接蓝牙
     *
     * @param address
     * @param btStatusCallback 
     */
    public synchronized void connect(String address, BTStatusCallback btStatusCallback) {
        if (isBluetooth) {
            // The address, the callback and the service are all required; if any is null, the call
            // returns without connecting or reporting a status. The key and data callbacks are
            // registered right after connect is started, so packets from this link land in
            // tempData and tempDataTAG.
            if (address != null && mService != null && btStatusCallback!=null) {
                deviceAddress = address;
                this.btStatusCallback = btStatusCallback;
                mService.connect(deviceAddress, btStatusCallback);//使用改mac地址连接蓝牙
                mService.setKeyEventCallback(KeyEventCallback);
                mService.setDataCallBack(datareceive);
            }
        }
        else {
            // Serial mode repeats the lazy module lookup from init, so connect still obtains a
            // module when init was skipped.
            if(rfidWithUHF == null)
            {
                try {
                    rfidWithUHF = RFIDWithUHF.getInstance();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }
            // The callback is stored even when it is null, replacing any earlier one, so passing
            // null here also silences the DISCONNECTED reports from disconnect and free.
            this.btStatusCallback = btStatusCallback;
            // In serial mode, the status callbacks run synchronously on the calling thread:
            // CONNECTING first, then CONNECTED, or DISCONNECTED after the module is freed because
            // init failed. If no module instance is available, only DISCONNECTED is reported.
            if(rfidWithUHF !=null) {
                if (this.btStatusCallback != null) {
                    this.btStatusCallback.getStatus(StatusEnum.CONNECTING,null);
                }
                if (rfidWithUHF.init_R2000()) {
                    if (this.btStatusCallback != null) {
                        this.btStatusCallback.getStatus(StatusEnum.CONNECTED,null);
                    }
                } else {
                    rfidWithUHF.free();
                    if (this.btStatusCallback != null) {
                        this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED,null);
                    }
                }
            } else if (this.btStatusCallback != null) {
                this.btStatusCallback.getStatus(StatusEnum.DISCONNECTED,null);
            }
        }
    }

    /**
     * Stores the listener and registers it at once if a service exists; the stored copy is
     * registered again on each connect. In serial mode the call is ignored.
     */
    public synchronized void setKeyEventCallback(KeyEventCallback KeyEventCallback) {
        if (isBluetooth) {
            if (mService != null) {
                mService.setKeyEventCallback(KeyEventCallback);
            }
            this.KeyEventCallback = KeyEventCallback;
        }
    }

    /**
     * 断开蓝牙连接
     */
    public synchronized void disconnect() {
        // Bluetooth disconnect only asks the service. Serial mode frees the module and reports
        // DISCONNECTED itself, exactly as free does.
        if (isBluetooth) {
            if (mService != null) {
                mService.disconnect();
            }
        }else {
            if(rfidWithUHF !=null) {
                rfidWithUHF.free();
            }
            if (btStatusCallback != null) {
                btStatusCallback.getStatus(StatusEnum.DISCONNECTED,null);
            }
        }
    }

    /**
     * 获取连接状态
     *
     * @return <p>CONNECTED</p>
     * <p>DISCONNECTED</p>
     * <p>CONNECTING</p>
     */
    public synchronized StatusEnum getConnectStatus() {
        // Bluetooth status comes from the service, or DISCONNECTED when there is no service.
        // Serial status is CONNECTED only while the module's powerOn flag is set, and CONNECTING
        // is never returned in that mode.
        if (isBluetooth) {
            if (mService != null) {
                return mService.getBTConnectStatus();
            }
            return StatusEnum.DISCONNECTED;
        } else {
            if (rfidWithUHF != null && rfidWithUHF.powerOn) {
                return StatusEnum.CONNECTED;
            }
            return StatusEnum.DISCONNECTED;
        }
    }

    /**
     * 设置对方的蓝牙名称
     *
     * @param name
     * @return 设置蓝牙名称成功返回true，否则返回false
     */
    public boolean setRemoteBluetoothName(String name) {
        // Renaming works only over Bluetooth with a service; serial mode returns false.
        if (isBluetooth && mService != null) {
            return mService.setBtName(name);
        }
        return false;
    }

    /**
     * 获取电池电量
     *
     * @return 电池电量，非蓝牙模式返回-1
     */
    public synchronized int getBattery() {
        if (isBluetooth) {
            // The battery level comes straight from DeviceAPI; serial mode has no equivalent,
            // hence -1.
            return getDeviceAPI().UHFBTGetBattery();
        } else {
            return -1;
        }
    }

    /**
     * 设置蜂鸣
     *
     * @param isBeep 是否启用蜂鸣
     * @return 设置成功返回true,否则返回false
     */
    public boolean setBeep(boolean isBeep) {
        if (isBluetooth) {
            // The flag is sent as one byte, 1 to enable and 0 to disable; a DeviceAPI result of 0
            // means success.
            int falg = (isBeep) ? 1 : 0;
            if (getDeviceAPI().UHFBTSetBeep((byte) falg) == 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 获取扫描的条码
     *
     * @return 返回空字符串表示条码为空
     */
    public synchronized String scanBarcode() {
        if (isBluetooth) {
            // Barcode bytes are read into a 2048-byte buffer, and the returned length selects how
            // many are decoded with the platform default charset. A length of zero or less yields
            // an empty string.
            byte[] barcode = new byte[2048];
            int len = getDeviceAPI().UHFBTGetBarcode(barcode);
            if (len <= 0) {
                return "";
            }
            return new String(barcode, 0, len);
        }
        return "";
    }

    /**
     * Does the same read as scanBarcode but returns a trimmed copy of the raw bytes. It returns
     * null in serial mode, when no data arrives, and when the reply is only the single byte 0x01.
     */
    public synchronized byte[] scanBarcodeToBytes() {
        if (isBluetooth) {
            byte[] barcode = new byte[2048];
            int len = getDeviceAPI().UHFBTGetBarcode(barcode);
            if (len <= 0) {
                return null;
            }
            //过滤只返回一个字节0x01的数据
            if (len == 1 && barcode[0] == 0x01) {
                return null;
            }
            return Arrays.copyOf(barcode, len);
        }
        return null;
    }

    /**
     * Empties the command buffer under dataLock so the reset cannot interleave with a packet being
     * appended. The zero fill clears stale bytes as well as both indexes.
     */
    private void cleanData() {
        if (isBluetooth) {
            synchronized (dataLock) {
            wIndex = 0;
            rIndex = 0;
            for (int k = 0; k < tempData.length; k++) {
                tempData[k] = 0;
            }
            }
        }
    }

    /**
     * Resets the tag buffer's cursors and contents; unlike cleanData, it does not take dataLock.
     */
    private void cleanDataTAG() {
        if (isBluetooth) {
            wIndexTAG = 0;
            rIndexTAG = 0;
            for (int k = 0; k < tempDataTAG.length; k++) {
                tempDataTAG[k] = 0;
            }
        }
    }

    /**
     * Set by the receive callback from each packet's flag. sendAndReceiveData clears it before
     * sending and stops waiting as soon as it turns true; it is volatile so the polling loop sees
     * writes made on the callback thread.
     */
    volatile boolean isFlag = false;
    /**
     * Static lock guarding tempData and its indexes between the callback thread and the command
     * methods.
     */
    private static final Object dataLock = new Object();

    /*
     * 发送数据并接收数据
     * @param sendData
     * @param sendDataLen
     * @param timeOut
     * @return
     */
    int sendAndReceiveData(byte[] sendData, int sendDataLen, int timeOut, byte[] outData) {
        // Sends one command and waits for its reply. The timeout is raised to at least 10 turns of
        // a 1 ms sleep, so it counts roughly in milliseconds but can run longer. Returns -1
        // outside Bluetooth mode, without a service, or when the write fails; 0 when nothing
        // arrived; otherwise the number of bytes received.
        if (isBluetooth) {
            if (timeOut < 10) {
                timeOut = 10;
            }
            if (mService != null) {
                isFlag = false;
                // The buffer is cleared before the write so that only bytes belonging to this
                // reply are collected.
                cleanData();
                byte[] tempSend = Arrays.copyOf(sendData, sendDataLen);
                boolean boolean_write_rxc = false;
                boolean_write_rxc = mService.writeRXCharacteristic(tempSend);
                if (boolean_write_rxc) {
                    // Polling ends early only when a packet arrives with its flag set; packets
                    // without the flag keep accumulating until the timeout runs out.
                    for (int k = 0; k < timeOut && !isFlag; k++) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (dataLock) {
                    if (wIndex > 0) {
                        Arrays.copyOf(tempData, wIndex);
                        int index = 0;
                        // Copies at most outData.length bytes, but the loop runs up to wIndex, so
                        // the return value is the full received count. Example: 20 bytes received
                        // into a 16-byte outData copy 16 bytes and return 20.
                        for (index = 0; index < wIndex; index++) {
                            if (outData.length > index) {
                                outData[index] = tempData[index];
                            }
                        }
                        // Clearing after the copy leaves the buffer empty for the next command.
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

    /**
     * 发送数据
     *
     * @param data
     * @param len
     * @return
     */
    boolean sendData(byte[] data, int len) {
        // Write without waiting: the receive buffer is cleared first, and any reply is collected
        // later with receiveData().
        Log.d(TAG, "sendData");
        if (isBluetooth) {
            isFlag = false;
            if (mService != null) {
                cleanData();
                byte[] tempSend = Arrays.copyOf(data, len);
                boolean boolean_write_rxc = false;
                boolean_write_rxc = mService.writeRXCharacteristic(tempSend);
                if (boolean_write_rxc) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /*
     * 获取数据
     * @return
     */
    byte[] receiveData() {
        // Returns the bytes received since the previous call and advances rIndex to the current
        // write position, or null when nothing new has arrived. Example: rIndex 4 and wIndex 10
        // return six bytes and set rIndex to 10.
        if (isBluetooth) {
            int len = wIndex;
            if (len > rIndex) {
                byte[] result = Arrays.copyOfRange(tempData, rIndex, len);
                if (isDebug) {
                    Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(result, result.length));
                }
                rIndex = len;
                return result;
            }
        }
        return null;
    }

    /**
     * Does the same incremental read as receiveData(), but over tempDataTAG and its own cursors.
     */
    byte[] receiveDataTAG() {
        if (isBluetooth) {
            int len = wIndexTAG;
            if (len > rIndexTAG) {
                byte[] result = Arrays.copyOfRange(tempDataTAG, rIndexTAG, len);
                if (isDebug) {
                    Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + StringUtility.bytes2HexString2(result, result.length));
                }
                rIndexTAG = len;
                return result;
            }
        }
        return null;
    }

    /**
     * Callback target for each Bluetooth packet. It appends the packet to both buffers until each
     * holds 1024 bytes, drops the rest, then publishes the packet's flag in isFlag. A null packet
     * still updates isFlag.
     */
    private void receiveData(final byte[] txValue, boolean flag) {
        if (isBluetooth) {
            synchronized (dataLock) {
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
            isFlag = flag;
            }
        }
    }

    /**
     * Creates the service once and initializes it with the given context. The outcome is only
     * logged, so a failed initialize still leaves a non-null service in place.
     */
    private void service_init(Context context) {
        if (mService == null) {
            mService = new BTService();
        }
        if (mService.initialize(context)) {
            if (isDebug) {
                Log.d(TAG, "mService.initialize   ok");
            }
        } else {
            if (isDebug) {
                Log.d(TAG, "mService.initialize   fail");
            }
        }
    }

    /**
     * 国密加密
     * UHFEncryptSM4
     *
     * @param pszdata 加密前的数据
     * @param outdata 加密后的数据
     * @return true 加密成功 false 加密失败
     */
    public synchronized boolean uhfEncryptSM4(String pszdata, StringBuilder outdata) {
        // Input is hex text, and its byte length is half the character count, so an odd trailing
        // character is not counted. Bluetooth passes that length as a char and receives exactly
        // that many bytes; serial mode returns a status-prefixed array.
        if (pszdata == null || pszdata.isEmpty()) {
            return false;
        }
        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfEncryptSM4 error pszkeydata fail!");
            return false;
        }
        int len = pszdata.length() / 2;
        byte[] newData = new byte[len];
        if (isBluetooth) {
            char[] oldData = StringUtility.hexString2Chars(pszdata);
            if (getDeviceAPI().UHFEncryptSM4((char) len, oldData, newData) == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }
                return true;
            }
            return false;
        } else {
            byte[] oldData = StringUtility.hexString2Bytes(pszdata);
            newData = getDeviceAPI().UHFEncSM4(oldData, len);
            // Serial reply layout: byte 0 is the status (0 for success), byte 1 is the payload
            // length read unsigned, and the payload follows. Example: {0, 4, a, b, c, d} appends
            // the hex of a, b, c and d.
            if (newData != null && newData[0] == 0) {
                if (outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 国密解密
     * pszdata 加密的数据
     * outdata 解密后数据
     *
     * @return true 解密成功
     * false  解密失败
     */
    public synchronized boolean uhfDecryptSM4(String pszdata, StringBuilder outdata) {
        // Mirrors uhfEncryptSM4 using the decrypt calls, with the same hex validation, the same
        // length rule and the same status-prefixed serial reply.
        if (pszdata == null || pszdata.isEmpty()) {
            return false;
        }
        if (!StringUtility.isHexNumberRex(pszdata)) {
            Log.e(TAG, "uhfDecryptSM4 error pszkeydata fail!");
            return false;
        }
        int len = pszdata.length() / 2;
        byte[] newData = new byte[len];
        if (isBluetooth) {
            char[] oldData = StringUtility.hexString2Chars(pszdata);
            if (getDeviceAPI().UHFDecryptSM4((char) len, oldData, newData) == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }
                return true;
            }
            return false;
        } else {
            byte[] oldData = StringUtility.hexString2Bytes(pszdata);
            newData = getDeviceAPI().UHFDecSM4(oldData, len);
            if (newData != null && newData[0] == 0) {
                if (outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 获取对秘钥和LV
     *
     * @param mode
     * @param keydata
     * @param lvdata
     * @return
     */
    public synchronized boolean uhfGetSMKey(byte[] mode, StringBuilder keydata, StringBuilder lvdata) {
        // mode must hold at least one byte in either mode. Bluetooth passes it to UHFGETSM4, while
        // serial mode overwrites mode[0] with the value read from the module.
        if (mode == null || mode.length == 0) {
            return false;
        }

        // In Bluetooth mode, the key and the LV value each fill a fixed 16-byte buffer and are
        // appended to the builders as hex.
        byte[] bKeyData = new byte[16];
        byte[] blvData = new byte[16];
        if (isBluetooth) {
            if (getDeviceAPI().UHFGETSM4(mode, bKeyData, blvData) == 0) {
                if (keydata != null) {
                    keydata.append(StringUtility.bytes2HexString(bKeyData));
                }
                if (lvdata != null) {
                    lvdata.append(StringUtility.bytes2HexString(blvData));
                }
                return true;
            }
            return false;
        } else {
            // Serial reply layout: byte 0 is the status, byte 2 the mode, bytes 3 to 18 the key
            // and bytes 19 to 34 the LV value.
            byte[] data = getDeviceAPI().UHFGetSM4();
            if (data != null && data[0] == 0) {
                if (mode != null && mode.length > 0) {
                    mode[0] = data[2];
                }
                if (keydata != null) {
                    bKeyData = Arrays.copyOfRange(data, 3, 19);
                    keydata.append(StringUtility.bytes2HexString(bKeyData));
                }

                if (lvdata != null) {
                    blvData = Arrays.copyOfRange(data, 19, 35);
                    lvdata.append(StringUtility.bytes2HexString(blvData));
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 设置国密
     *
     * @param mode      模式
     *                  只能是0x00,0x02,0x04,0x06 四个值其中的一个其余的不行
     * @param pszkeydata 秘钥
     * @param pszlvdata  LV值
     * @return true 设置成功 false设置不成功
     */
    public synchronized boolean uhfSetSM4Key(int mode, String pszkeydata, String pszlvdata) {
        // Only modes 0x00, 0x02, 0x04 and 0x06 pass; any other value is logged and rejected before
        // the key data is examined.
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

        if (isBluetooth) {
            char[] ckeyData = StringUtility.hexString2Chars(pszkeydata);
            char[] cpszlvData = StringUtility.hexString2Chars(pszlvdata);
            // The key and the LV value must each convert to exactly 16 units, which means 32 hex
            // characters each; any other length fails with error 3.
            if (ckeyData.length == 16 && cpszlvData.length == 16) {
                if (getDeviceAPI().UHFSETSM4((char) mode, ckeyData, cpszlvData) == 0) {
                    return true;
                }
                return false;
            }
            Log.e(TAG, "uhfSetSM4Key error 3!");
            return false;

        } else {
            byte[] ckeyData = StringUtility.hexString2Bytes(pszkeydata);
            byte[] cpszlvData = StringUtility.hexString2Bytes(pszlvdata);
            if (ckeyData.length == 16 && cpszlvData.length == 16) {
                if (getDeviceAPI().UHFSetSM4((char) mode, ckeyData, cpszlvData) == 0) {
                    return true;
                }
                return false;
            }
            Log.e(TAG, "uhfSetSM4Key error 3!");
            return false;
        }
    }
    /**
     * 国密加密写用户区接口
     * ptr:写用户区的起始地址以字为单位
     * len:写用户区的字节长度
     * pszdata:要写到用户区的数据
     *
     * @return true 写成功
     * false 写失败
     */
    public synchronized boolean uhfEncWriteUser(int ptr, int len, String pszdata) {
        // ptr counts words and len counts bytes, and the hex data must convert to at least len
        // bytes. Example: "00112233" converts to 4 bytes, so len may be up to 4.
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
            if (getDeviceAPI().UHFBTEncWriteUser(ptr, len, data) == 0) {
                return true;
            }
        } else {
            if (getDeviceAPI().UHFEncUSER(ptr, len, data) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 国密解密读用户区接口
     * ptr:读用户区的起始地址以字为单位
     * len:读用户区的字节长度
     * outdata:读出用户区的数据
     *
     * @return true 读成功
     * false 读失败
     */
    public synchronized boolean uhfEncReadUser(int ptr, int len, StringBuilder outdata) {
        // len is the number of bytes to read and must be positive. Bluetooth fills a len-byte
        // buffer; serial mode returns a status-prefixed array, unpacked as in uhfEncryptSM4.
        if (ptr < 0 || len <= 0) {
            return false;
        }

        byte[] newData = new byte[len];
        if (isBluetooth) {
            if (getDeviceAPI().UHFBTEncReadUser(ptr, len, newData) == 0) {
                if (outdata != null) {
                    outdata.append(StringUtility.bytes2HexString(newData));
                }
                return true;
            }
            return false;
        } else {

            newData = getDeviceAPI().UHFDecUSER(ptr, len);
            if (newData != null && newData[0] == 0) {
                if (outdata != null) {
                    int datalen = newData[1] & 0xFF;
                    byte[] temp = Arrays.copyOfRange(newData, 2, 2 + datalen);
                    outdata.append(StringUtility.bytes2HexString(temp));
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 重启APP或重启MCU
     * @param flag  0:重启APP 1:重启MCU
     * @return
     */
    public synchronized boolean uhfReBoot(int flag) {
        // Bluetooth sends flag as a char in a single call. Serial mode splits on it: 0 asks the
        // module to jump to boot, and any other value calls UHFJump2BootSTM32 directly, which
        // needs no module instance.
        if (isBluetooth) {
            return getDeviceAPI().UHFBTReBootAPP((char)flag) == 0;
        } else {
            if(flag == 0)
            {
                if(rfidWithUHF == null) {
                    return false;
                }
                return rfidWithUHF.uhfJump2Boot();
            }
            return getDeviceAPI().UHFJump2BootSTM32() == 0;
        }
    }

    /**
     * 开始升级
     * @return
     */
    public synchronized boolean uhfStartUpdate() {
        // A firmware update runs as uhfStartUpdate, then repeated uhfUpdateData blocks, then
        // uhfEndUpdate; in serial mode each step returns false when there is no module.
        if (isBluetooth) {
            return getDeviceAPI().UHFBTStartUpdate() == 0;
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.uhfStartUpdate();
        }
    }

    /**
     * 升级数据(每次最多发送64字节)
     * @return
     */
    public synchronized boolean uhfUpdateData(byte[] buff) {
        if (buff == null || buff.length == 0) {
            return false;
        }
        // Each call sends exactly one 64-byte block: shorter input is zero padded and longer input
        // is cut. Example: a 10-byte buffer sends its 10 bytes plus 54 zeros, and a 100-byte
        // buffer sends only its first 64, so callers must split the image themselves.
        byte[] data = new byte[64];
        if (buff.length < 64) {
            for (int k = 0; k < buff.length; k++) {
                data[k] = (byte) buff[k];
            }
        } else {
            for (int k = 0; k < 64; k++) {
                data[k] = (byte) buff[k];
            }
        }
        if (isBluetooth) {
            return getDeviceAPI().UHFBTUpdateData(data) == 0;
        } else {
            if(rfidWithUHF == null)
            {
                return false;
            }
            return rfidWithUHF.uhfUpdating(data);
        }
    }

    /**
     * 停止升级
     * @return
     */
    public synchronized boolean uhfEndUpdate() {
        if (isBluetooth) {
            return getDeviceAPI().UHFBTEndUpdate() == 0;
        } else {
            if(rfidWithUHF == null)
            {
                return false;
            }
            return rfidWithUHF.uhfStopUpdate();
        }
    }

    /**
     * 写数据
     *
     * @param accessPwd 访问密码 (如果不需要，设置"00000000")
     * @param bank      写入区域
     * @param ptr       起始地址(word)
     * @param cnt       数据长度(word)
     * @param data      写入数据 (2字节的整数倍)
     * @return
     */
    public synchronized boolean writeData(String accessPwd, BankEnum bank, int ptr, int cnt, String data) {
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data)) {
            return false;
        }
        // Defaults describing a filter of length 0: start 32, count 0 and placeholder data "00".
        int filter_ptr = 32;
        int filter_cnt = 0;
        String filter_data = "00";

        // Bluetooth reuses the filtered overload, which also checks the hex. Serial mode maps the
        // bank (EPC becomes UII) and calls the module directly, bypassing the hex checks done
        // there.
        if (isBluetooth) {
            return writeData(accessPwd, BankEnum.EPC, filter_ptr, filter_cnt, filter_data,
                    bank, ptr, cnt, data);
        } else {
            if(rfidWithUHF == null)
            {
                return false;
            }
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }
            return rfidWithUHF.writeData(accessPwd, filter_bank, filter_ptr, filter_cnt, filter_data,
                    uhfbank, ptr, cnt, data);
        }
    }

    /**
     * 写数据
     *
     * @param accessPwd  访问密码 (如果不需要，设置"00000000")
     * @param filterBank 匹配区域
     * @param filterPtr  指定匹配起始地址(bit)
     * @param filterCnt  指定匹配数据长度(bit)
     * @param filterData 匹配数据(2字节整数倍,如果filterCnt为0,此参数传null)
     * @param bank       写入区域
     * @param ptr        起始地址(word)
     * @param cnt        数据长度(word)
     * @param writeData  写入数据 (2字节的整数倍)
     * @return
     */
    public synchronized boolean writeData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
                                          String filterData, BankEnum bank, int ptr, int cnt, String writeData) {
        // Password and data must be non-empty hex. A positive filterCnt is a bit count, and the
        // filter text, with spaces removed, must supply at least filterCnt / 8 bytes rounded up.
        // Example: filterCnt 20 needs 3 bytes, so at least 6 hex characters. A zero or negative
        // filterCnt becomes 0, with filter data "00".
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
            int tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = (filterData.replace(" ", "").length()) / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        int filter_ptr = filterPtr;
        int filter_cnt = filterCnt;
        char uBank = (char)bank.value;
        int uPtr = ptr;
        // The word count is narrowed to a 16-bit char, and the bank code comes from the enum byte.
        char uCnt = (char)cnt;
        if (isBluetooth) {
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            char[] ufData_write = StringUtility.hexString2Chars(writeData);
            char filter_bank = (char)filterBank.value;
            int result = getDeviceAPI().UHFBTWriteData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data,
                    uBank, uPtr, uCnt, ufData_write);
            if (result == 0) {
                return true;
            }
            return false;
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            // Serial mode maps both banks separately; any bank other than RESERVED, TID or USER,
            // which here means EPC, becomes UII.
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                filter_bank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                filter_bank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                filter_bank = RFIDWithUHF.BankEnum.USER;
            }

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }
            return rfidWithUHF.writeData(accessPwd, filter_bank, filter_ptr, filter_cnt, filterData,
                    uhfbank, uPtr, uCnt, writeData);
        }
    }

    /**
     * 卡鉴权
     *
     * @param accessPwd  访问密码 (如果不需要，设置"00000000")
     * @param filterBank 匹配区域
     * @param filterPtr  指定匹配起始地址(bit)
     * @param filterCnt  指定匹配数据长度(bit)
     * @param filterData 匹配数据(2字节整数倍,如果filterCnt为0,此参数传null)
     * @param bank       写入区域
     * @param ptr        起始地址(word)
     * @param cnt        数据长度(word)
     * @param writeData  写入数据 (2字节的整数倍)
     * @return
     */
    public synchronized boolean authentication(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
                                               String filterData, BankEnum bank, int ptr, int cnt, String writeData, StringBuffer rev) {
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
            int tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = (filterData.replace(" ", "").length()) / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        int filter_ptr = filterPtr;
        int filter_cnt = filterCnt;
        char uBank = (char)bank.value;
        int uPtr = ptr;
        char uCnt = (char)cnt;

        // Only Bluetooth supports authentication; serial mode returns false once validation
        // passes. The reply is read into a 60-char buffer and its first len chars are appended to
        // rev as hex; a len of zero or less means failure.
        if (isBluetooth) {
            char[] crev = new char[60];
            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            char[] ufData_write = StringUtility.hexString2Chars(writeData);
            char filter_bank = (char)filterBank.value;
            int len = getDeviceAPI().UHFBTAuthentication(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt, filter_data,
                    uBank, uPtr, uCnt, ufData_write,crev);
            if (len > 0) {
                if (rev != null) {
                    rev.append(StringUtility.chars2HexString(crev,len));
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 卡鉴权
     *
     * @param accessPwd  访问密码 (如果不需要，设置"00000000")
     * @param bank       写入区域
     * @param ptr        起始地址(word)
     * @param cnt        数据长度(word)
     * @param data       写入数据 (2字节的整数倍)
     * @return
     */
    public synchronized boolean authentication(String accessPwd, BankEnum bank, int ptr, int cnt, String data,StringBuffer rev) {
        // Applies the same defaults as the short writeData overload and passes them to the
        // filtered authentication.
        if (StringUtility.isEmpty(accessPwd) || StringUtility.isEmpty(data)) {
            return false;
        }
        int filter_ptr = 32;
        int filter_cnt = 0;
        String filter_data = "00";

        if (isBluetooth) {
            return authentication(accessPwd, BankEnum.EPC, filter_ptr, filter_cnt, filter_data,
                    bank, ptr, cnt, data,rev);
        } else {
            return false;
        }

    }

    /**
     * 磁卡验证key data mac
     * @param keyData
     * @param mac
     * @return
     */
    public synchronized boolean uhfKeydataMac(byte[] keyData, byte[] mac) {
        // Requires a 16-byte key and a 4-byte MAC; any other length, or serial mode, returns false
        // without calling the device.
        if (isBluetooth) {
            if (keyData == null || keyData.length != 16) {
                return false;
            }
            if (mac == null || mac.length != 4) {
                return false;
            }
            if(getDeviceAPI().UHFBTKeydataMac(keyData,mac)==0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 读取电子标签(EPC、TID、USER、Reserved 区)<br/>
     *
     * @param accessPwd 访问密码 (如果不需要，设置"00000000")
     * @param bank      区域 ( EPC、TID、USER、RESERVED)
     * @param ptr       起始地址(word)
     * @param cnt       数据长度(word)
     */
    public synchronized String readData(String accessPwd, BankEnum bank, int ptr, int cnt) {
        if (StringUtility.isEmpty(accessPwd)) {
            return null;
        }

        // Unlike writeData, the default filter start here is 0. In serial mode, a missing module
        // gives an empty string rather than null.
        int filterPtr = 0;
        int filterCnt = 0;
        String filterData = "00";
        if (isBluetooth) {
            return readData(accessPwd, BankEnum.EPC, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            if(rfidWithUHF == null) {
                return "";
            }
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }
            return rfidWithUHF.readData(accessPwd, filter_bank, filterPtr, filterCnt, filterData, uhfbank, ptr, cnt);
        }
    }

    /**
     * 读取电子标签(EPC、TID、USER、Reserved 区)<br/>
     *
     * @param accessPwd  访问密码 (如果不需要，设置"00000000")
     * @param filterBank 匹配区
     * @param filterPtr  指定匹配起始地址(bit)
     * @param filterCnt  指定匹配数据长度(bit)
     * @param filterData 匹配数据(十六进制字符串,不能为空)
     * @param bank       区域 ( EPC、TID、USER、RESERVED)
     * @param ptr        起始地址(word)
     * @param cnt        数据长度(word)
     */
    public synchronized String readData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData
            , BankEnum bank, int ptr, int cnt) {
        // filterData must be non-empty hex even when filterCnt is 0, because this check runs
        // before the count is examined; a null filter with count 0 therefore returns null.
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return null;
        }
        if (StringUtility.isEmpty(filterData) || !StringUtility.isHexNumberRex(filterData)) {
            return null;
        }
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return null;
            }
            int tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = (filterData.replace(" ", "").length()) / 2;
            if (tempdataLen < tempLen) {
                return null;
            }
        } else {
            filterData = "00";
            filterCnt = 0;
        }
        int filter_ptr = filterPtr;
        int filter_cnt = filterCnt;
        int uPtr = ptr;
        char uCnt = (char) cnt;

        if (isBluetooth) {
            char filter_bank = (char) filterBank.value;
            char uBank = (char) bank.value;

            char[] pszuAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter_data = StringUtility.hexString2Chars(filterData);
            char[] result = getDeviceAPI().UHFBTReadData(pszuAccessPwd, filter_bank, filter_ptr, filter_cnt,
                    filter_data, uBank, uPtr, uCnt);
            // Bluetooth reply layout: element 0 is the status, element 1 the data length in chars,
            // and the data follows. Example: {0, 4, …} returns the hex of elements 2 to 5. A
            // non-zero status is logged and yields null.
            if (result[0] == 0) {
                char[] data = Arrays.copyOfRange(result, 2, result[1] + 2);
                return StringUtility.chars2HexString(data, data.length);
            }
            Log.e(TAG, "readData() err :" + (int) result[0]);
            return null;
        } else {
            // Serial mode returns "" when the module is missing, but null when validation above
            // fails.
            if(rfidWithUHF == null) {
                return "";
            }
            RFIDWithUHF.BankEnum filter_bank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                filter_bank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                filter_bank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                filter_bank = RFIDWithUHF.BankEnum.USER;
            }

            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (bank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (bank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (bank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }
            return rfidWithUHF.readData(accessPwd, filter_bank, filter_ptr, filter_cnt, filterData, uhfbank, uPtr, uCnt);
        }
    }

    /**
     * 锁内存<br/>
     *
     * @param accessPwd 访问密码 (需要是锁过的标签,如果不需要，设置"00000000")
     * @param lockCode  锁值"0":开锁;"1":锁卡
     */
    public synchronized boolean lockMem(String accessPwd, String lockCode) {
        // Locks with no filter: EPC or UII bank, start 0, count 0 and data "00". A false result is
        // only logged before being returned.
        boolean result = false;
        if (isBluetooth) {
            result = lockMem(accessPwd, BankEnum.EPC, 0, 0, "00", lockCode);
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            result = rfidWithUHF.lockMem(accessPwd, RFIDWithUHF.BankEnum.UII, 0, 0, "00", lockCode);
        }
        if (result) {
            return true;
        }
        Log.e(TAG, "lockMem() err :" + result);
        return false;
    }

    /**
     * 锁内存<br/>
     *
     * @param accessPwd  访问密码 (需要是锁过的标签,如果不需要，设置"00000000")
     * @param filterBank 匹配区
     * @param filterPtr  指定匹配起始地址(bit)
     * @param filterCnt  指定匹配数据长度(bit)
     * @param filterData 匹配数据(2字节整数倍,如果filterCnt为0,此参数传null)
     * @param lockCode   锁值"0":开锁;"1":锁卡
     */
    public synchronized boolean lockMem(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {
        // lockCode is hex text, converted to chars in Bluetooth mode and passed through unchanged
        // in serial mode. The filter length rule matches writeData, but a count that is not
        // positive only swaps in "00" as the data and keeps the count itself.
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
            int tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = (filterData.replace(" ", "").length()) / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            filterData = "00";
        }

        if (isBluetooth) {
            char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter = StringUtility.hexString2Chars(filterData);
            char[] bLockData = StringUtility.hexString2Chars(lockCode);
            if (DeviceAPI.getInstance().UHFBTLockMemEx(bAccessPwd, (char) filterBank.value, filterPtr, filterCnt, filter, bLockData) == 0) {
                return true;
            }
            return false;
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }
            return rfidWithUHF.lockMem(accessPwd, uhfbank, filterPtr, filterCnt, filterData, lockCode);
        }
    }

    /**
     * kill tag<br/>
     *
     * @param accessPwd 访问密码 (如果不需要，设置"00000000")
     */
    public synchronized boolean kill(String accessPwd) {
        // Bluetooth reuses the filtered overload with no filter; serial mode calls killTag_Ex with
        // the password alone.
        int filterPtr = 0;
        int filterCnt = 0;
        String filterData = "00";

        if (isBluetooth) {
            return kill(accessPwd, BankEnum.EPC, 0, 0, filterData);
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.killTag_Ex(accessPwd);
        }
    }

    /**
     * kill tag<br/>
     *
     * @param accessPwd  访问密码 (如果不需要，设置"00000000")
     * @param filterBank 匹配区
     * @param filterPtr  指定匹配起始地址(bit)
     * @param filterCnt  指定匹配数据长度(bit)
     * @param filterData 匹配数据(2字节整数倍,如果filterCnt为0,此参数传null)
     */
    public synchronized boolean kill(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData) {
        // Applies the same password check and filter length rule as lockMem; a count that is not
        // positive swaps in "00" as the filter data.
        if (StringUtility.isEmpty(accessPwd)) {
            return false;
        }
        if (filterCnt > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }
            int tempLen = filterCnt / 8 + ((filterCnt % 8 == 0) ? 0 : 1);
            int tempdataLen = (filterData.replace(" ", "").length()) / 2;
            if (tempdataLen < tempLen) {
                return false;
            }
        } else {
            filterData = "00";
        }
        if (isBluetooth) {
            char[] bAccessPwd = StringUtility.hexString2Chars(accessPwd);
            char[] filter = StringUtility.hexString2Chars(filterData);
            if (DeviceAPI.getInstance().UHFBTKill(bAccessPwd, (char) filterBank.value, filterPtr, filterCnt, filter) == 0) {
                return true;
            }
            return false;
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            RFIDWithUHF.BankEnum uhfbank = RFIDWithUHF.BankEnum.UII;
            if (filterBank == BankEnum.RESERVED) {
                uhfbank = RFIDWithUHF.BankEnum.RESERVED;
            } else if (filterBank == BankEnum.TID) {
                uhfbank = RFIDWithUHF.BankEnum.TID;
            } else if (filterBank == BankEnum.USER) {
                uhfbank = RFIDWithUHF.BankEnum.USER;
            }
            return rfidWithUHF.killTag(accessPwd, uhfbank, filterPtr, filterCnt, filterData);
        }
    }

    /**
     * 获取频率
     * @return
     * -1:失败
     */
    public synchronized int getFrequencyMode() {
        // Both modes report from the code set 1, 2, 4, 8, 22, 50 and 128. Bluetooth reads the
        // value directly, while serial maps the module value: 0 to 2, 1 to 1, 2 to 4, 4 to 8, 5 to
        // 22, 6 to 50 and 7 to 128. Module values outside that table, such as 3, pass through
        // unchanged.
        if (isBluetooth) {
            return getDeviceAPI().UHFGetBTFrequency();
        } else {
            if(rfidWithUHF == null)
            {
                return -1;
            }
            int mode = rfidWithUHF.getFrequencyMode();
            switch (mode) {
                case 0:
                    mode = 2;
                    break;
                case 1:
                    mode = 1;
                    break;
                case 2:
                    mode = 4;
                    break;
                case 4:
                    mode = 8;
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
            }
            return mode;
        }
    }

    /**
     * 设置定频
     * @param fre
     * @return
     */
    public synchronized boolean setFreHop(float fre) {
        // The frequency is scaled by 1000 and truncated, so 915.25 becomes 915250. Bluetooth sends
        // that integer, while serial mode passes the original float to the module.
        int ifre = (int)(fre*1000);
        if (isBluetooth) {
            int result = getDeviceAPI().UHFBTFreHopSet(ifre);
            if (result == 0) {
                return true;
            }
            Log.e(TAG, "setFreHop() err :" + result);
            return false;
        } else {
            if(rfidWithUHF == null)
            {
                return false;
            }
            return rfidWithUHF.setFreHop(fre);
        }
    }

    /**
     * 设置国家码
     * freMode: 1, 2, 4, 8, 22, 50, 128
     * 非蓝牙模式下会转换为模块对应的值
     * @param freMode
     * @return
     */
    public synchronized boolean setFrequencyMode(byte freMode) {
        if(isBluetooth)
        {
            int result = getDeviceAPI().UHFSetBTFrequency(freMode);
            if (result == 0) {
                return true;
            }
            Log.e(TAG,"setFrequencyMode() err :"+result);
            return false;
        }else
        {
            // The switch reads freMode unsigned, so 128, which is -128 as a byte, still matches.
            // It inverts getFrequencyMode's table, so for example 8 becomes 4; values outside the
            // table are sent unchanged.
            switch (freMode&0xFF){
                case 1:
                    freMode = 1;
                    break;
                case 2:
                    freMode = 0;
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
            }
            if(rfidWithUHF == null)
            {
                return false;
            }
            Log.e(TAG,"setFrequencyMode() freMode :"+ freMode);
            return rfidWithUHF.setFrequencyMode(freMode);
        }
    }

    /**
     * 获取模块的输出功率
     *
     * @return -1:失败
     */
    public synchronized int getPower() {
        // Bluetooth returns DeviceAPI's value as it is; serial mode returns -1 when no module
        // exists and otherwise the module's own value.
        if (isBluetooth) {
            return getDeviceAPI().UHFBTGetPower();
        } else {
            if(rfidWithUHF == null) {
                return -1;
            }

            return rfidWithUHF.getPower();

        }
    }

    /**
     * 设置输出功率
     *
     * @param power 要设置的功率
     */
    public synchronized boolean setPower(int power) {
        if (isBluetooth) {
            // Power is narrowed to one byte before it is sent over Bluetooth; serial mode passes
            // the int unchanged.
            int result = getDeviceAPI().UHFBTSetPower((byte) power);
            if (result == 0) {
                return true;
            }
            Log.e(TAG, "setPower() err :" + result);
            return false;
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.setPower(power);
        }
    }

    /**
     * 获取 R2000 版本信息
     *
     * @return
     */
    public synchronized String getR2000Version() {
        // Bluetooth reads up to 256 bytes and decodes the returned length as text, giving an empty
        // string on zero or failure. Serial mode reports the module's hardware type instead.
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
            if(rfidWithUHF == null) {
                return "";
            }
            return rfidWithUHF.getHardwareType();
        }
    }

    /**
     * 获取 STM32 版本信息
     *
     * @return
     */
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
            // The serial path returns a status-prefixed char array: element 0 is the status,
            // element 1 the length, and the text follows.
            char[] result = getDeviceAPI().UHFGetHwTypeM3();
            if (result != null && result[0] == 0) {
                char[] arrs = Arrays.copyOfRange(result, 2, result[1] + 2);
                return new String(arrs);
            }
            return "";
        }
    }

    /**
     * 开始盘点(连续识别标签),然后通过调用 {@link #readTagFromBuffer()} 方法读取未处理的标签数据
     */
    public synchronized boolean startInventoryTag() {
        // On success in Bluetooth mode, isStop is cleared so that buffered reads are allowed
        // again. Tags are then collected by polling readTagFromBuffer or
        // readTagFromBuffer_EpcTidUser.
        if (isBluetooth) {
            Log.d(TAG, "startInventoryTag开始循环识别标签");
            if (getDeviceAPI().UHFBTStartInventory() == 0) {
                isStop = false;
                return true;
            } else {
                return false;
            }
        } else {
            if(rfidWithUHF == null) {
                return false;
            }

            return rfidWithUHF.startInventoryTag(0, 0, 4);

        }
    }

    /**
     * 停止盘点标签
     */
    public synchronized boolean stopInventoryTag() {
        if (isBluetooth) {
            // isStop is raised for the whole stop and lowered again before returning. The stop
            // command is sent only while connected, so a call made while disconnected returns
            // false after the 10 ms pause. Both pauses run while this object's lock is held, so
            // other synchronized calls wait for them.
            isStop = true;
            boolean result = false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rIndex = 0;
            if (getConnectStatus() == StatusEnum.CONNECTED) {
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
            }
            isStop = false;
            return result;
        } else {
            if(rfidWithUHF == null) {
                return false;
            }
            return rfidWithUHF.stopInventory();
        }
    }

    /**
     * 获取R2000的内部温度
     *
     * @return -1:失败
     */
    public synchronized int getR2000Temperature() {
        if (isBluetooth) {
            byte[] result = new byte[256];
            Log.d("DeviceAPI", "getR2000Temperature");
            int len = getDeviceAPI().UHFBTR2000Temperature(result);
            // The first two reply bytes are turned into hex text, parsed in base 16 and divided by
            // 100 with integer division. Example: bytes 0x0B 0xB8 give "0BB8", which is 3000, so
            // the result is 30. A reply of one byte or less returns -1.
            if (len > 1) {
                String hex = StringUtility.bytes2HexString(result, 2);
                return Integer.valueOf(hex, 16) / 100;
            }
            return -1;
        } else {
            if(rfidWithUHF == null) {
                return -1;
            }
            return rfidWithUHF.getTemperature();
        }
    }

    /**
     * 单次识别，读取UII数据
     *
     * @return 标签的UII(PC+EPC)十六进制字符串，失败返回null
     */
    public synchronized String inventorySingleTag() {
        // The reply starts with two PC bytes, combined with the first byte as the low half; bits 3
        // and up give the EPC length in words. Example: bytes 0x30, 0x00 give pc 48, and 48 >> 3
        // is 6 words, or 12 bytes, so 14 bytes of PC plus EPC are returned as hex.
        if (isBluetooth) {
            byte[] outData = new byte[100];
            int len = getDeviceAPI().UHFBTInventorySingle(outData);
            if (len > 0) {
                byte[] pcBuff = Arrays.copyOfRange(outData, 0, 2);
                int pc = (pcBuff[0] & 0xFF) | ((pcBuff[1] & 0xFF) << 8);
                int epclen = (pc >> 3) * 2;
                byte[] uii = Arrays.copyOfRange(outData, 0, 2 + epclen);
                String strUii = StringUtility.bytes2HexString2(uii, uii.length);
                return strUii;
            }
            return null;
        } else {
            if (rfidWithUHF == null) {
                return null;
            }
            return rfidWithUHF.inventorySingleTag();
        }
    }

    /**
     * 单次识别，读取EPC、TID、USER数据
     *
     * @return 标签信息，失败返回null
     */
    public synchronized UHFTAGInfo inventorySingleTag_EpcTidUser() {
        if (isBluetooth) {
            byte[] outData = new byte[1000];
            int len = getDeviceAPI().UHFBTInventorySingle(outData);
            if (len > 0) {
                Log.d(TAG, "inventorySingleTagEx==>" + StringUtility.bytes2HexString2(outData, len));
                UHFTAGInfo info = new UHFTAGInfo();

                byte[] pcBuff = Arrays.copyOfRange(outData, 0, 2);
                int pc = (pcBuff[0] & 0xFF) | ((pcBuff[1] & 0xFF) << 8);
                int epclen = (pc >> 3) * 2;
                byte[] uii = Arrays.copyOfRange(outData, 0, 2 + epclen);
                String strUii = StringUtility.bytes2HexString2(uii, uii.length);

                info.setEPC(convertUiiToEPC(strUii));

                // The TID is taken as 12 bytes directly after PC and EPC, and User is whatever
                // lies between the TID and the last three bytes of the reply. Example: a 14-byte
                // UII with len 37 gives TID bytes 14 to 25 and User bytes 26 to 33.
                if (len >= uii.length + 12) {//返回有Tid
                    int tidStart = uii.length;
                    int tidEnd = uii.length + 12;
                    byte[] tidBuff = Arrays.copyOfRange(outData, tidStart, tidEnd);
                    info.setTid(StringUtility.bytes2HexString2(tidBuff, tidBuff.length));

                    if (len - 3 > tidEnd)//返回有Tid+User
                    {
                        int userStart = tidEnd;
                        int userEnd = len - 3;
                        byte[] userBuff = Arrays.copyOfRange(outData, userStart, userEnd);
                        info.setUser(StringUtility.bytes2HexString2(userBuff, userBuff.length));
                    }
                }
                return info;
            }
            return null;
        } else {
            if (rfidWithUHF == null) {
                return null;
            }
            // In serial mode, the length of the returned array decides the fields: one element
            // gives EPC only, two add TID, and three add TID and User.
            String[] data = rfidWithUHF.inventorySingleTagEPC_TID_USER();
            if (data != null) {
                UHFTAGInfo uhfInfo = new UHFTAGInfo();
                uhfInfo.setEPC(data[0]);
                if (data.length == 2) {
                    uhfInfo.setTid(data[1]);
                } else if (data.length == 3) {
                    uhfInfo.setTid(data[1]);
                    uhfInfo.setUser(data[2]);
                }
                return uhfInfo;
            }
            return null;
        }
    }

    /**
     * 设置返回epc tid user
     *
     * @param mode      0:只返回EPC
     *                  1:返回EPC + TID
     *                  2:返回EPC + TID + USER
     * @param userStart User起始地址
     * @param userLen   User长度
     * @return
     */
    public boolean setEpcTidUserMode(int mode, int userStart, int userLen) {
        // Modes 0 to 2 select EPC only, EPC plus TID, or all three. Serial mode maps 1 to
        // setEPCTIDMode(true), 2 to setEPCTIDUserMode(true, …) and 0 to setEPCTIDUserMode(false,
        // …); the User range is passed only to setEPCTIDUserMode.
        if (mode < 0 || mode > 2) {
            return false;
        }
        if (isBluetooth) {
            int reuslt = getDeviceAPI().UHFBTSetEpcTidUserMode(0, mode, userStart, userLen);
            if (reuslt == 0) {
                return true;
            }
            return false;
        } else {
            if (rfidWithUHF == null) {
                return false;
            }
            if (mode == 1) {
                return rfidWithUHF.setEPCTIDMode(true);
            } else if (mode == 2) {
                return rfidWithUHF.setEPCTIDUserMode(true, userStart, userLen);
            }
            return rfidWithUHF.setEPCTIDUserMode(false, userStart, userLen);
        }
    }

    /**
     * 获取返回epc tid user的模式
     *
     * @param outMode      模式
     * @param outUserStart User起始地址
     * @param outUserLen   User长度
     * @return true:获取成功 false:获取失败
     */
    public boolean getEpcTidUserMode(int[] outMode, int[] outUserStart, int[] outUserLen) {
        // Success depends only on the first byte of the 5-byte reply being 0x01, not on the call's
        // return value. Each output array is zeroed and its first element set; bytes are signed,
        // so a stored value above 127 appears negative.
        if (isBluetooth) {
            byte[] outData = new byte[5];
            getDeviceAPI().UHFBTReadEpcTidUserMode(0, 0, outData);
            if (outData[0] == 0x01) {
                if (outMode != null && outMode.length > 0) {
                    Arrays.fill(outMode,0);
                    outMode[0] = outData[1];
                }
                if (outUserStart != null && outUserStart.length > 0) {
                    Arrays.fill(outUserStart,0);
                    outUserStart[0] = outData[2];
                }

                if (outUserLen != null && outUserLen.length > 0) {
                    Arrays.fill(outUserLen,0);
                    outUserLen[0] = outData[3];
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 将uii转换为epc
     * 去掉"-"后转为大写，再去掉前4个字符(PC)
     *
     * @param uii
     * @return
     */
    public String convertUiiToEPC(String uii) {
        // Removes dashes, uppercases the text and drops the first four hex characters, which hold
        // the two PC bytes. Example: "3000-E2001234" becomes "E2001234". A value shorter than four
        // characters after cleaning makes substring throw.
        if (StringUtility.isEmpty(uii)) {
            return "";
        }
        String sUii = uii.replace("-", "").toUpperCase();
        sUii = sUii.substring(4, sUii.length());
        return sUii;
    }

    /**
     * 读取内存中的EPC号<br/>
     * 注意:此方法应该在调用startInventoryTag()方法之后调用
     *
     * @return
     */
    public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer() {
        // Returns null while a stop is in progress. Otherwise it clears the tag buffer, writes a
        // fixed hex command and gets the tags from DeviceAPI. A failed write, a reply of two bytes
        // or less, or a parse that finds no tags all give null.
        if (isBluetooth) {
            if (isStop) {
                return null;
            }
            cleanDataTAG();
            String hexCmd = "A55A0008E0E80D0A";
            byte[] cmd = StringUtility.hexString2Bytes(hexCmd);
            if (mService != null && mService.writeRXCharacteristic(cmd)) {
                if (isDebug) {
                    Log.d("DeviceAPI", "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");
                }
                byte[] data = new byte[1024];
                int len = getDeviceAPI().UHFBTGetTag(data);
                Log.d("DeviceAPI", "读取标签返回长度:" + len);
                if (len > 2) {
                    byte[] result = Arrays.copyOf(data, len);
                    ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                    if (result != null) {
                        String strData = StringUtility.bytes2HexString2(result, result.length);
                        // Byte 2 holds the tag count. The parse then walks the hex text, with
                        // indexes assuming two hex characters per byte, so index 6 is byte 3. Each
                        // tag is one length byte followed by that many EPC bytes; example: bytes
                        // 02 AB CD from byte 3 produce EPC "ABCD". A truncated reply stops the
                        // loop and keeps the tags already parsed.
                        int count = result[2];
                        int epc_lenIndex = 6;
                        int epc_startIndex = 6;
                        int epc_endIndex = 0;
                        for (int k = 0; k < count; k++) {
                            //每个标签: 1字节EPC长度 + EPC数据
                            UHFTAGInfo tag = new UHFTAGInfo();
                            epc_startIndex = epc_lenIndex;
                            epc_endIndex = epc_lenIndex + 2;
                            if (epc_endIndex > strData.length()) {
                                break;
                            }
                            String strEPCLen = strData.substring(epc_startIndex, epc_endIndex);
                            int epcLen = Integer.parseInt(strEPCLen, 16);
                            epc_lenIndex = epc_endIndex;//offset

                            epc_startIndex = epc_lenIndex;
                            epc_endIndex = epc_lenIndex + epcLen * 2;
                            if (epc_endIndex > strData.length()) {
                                break;
                            }
                            String epc = strData.substring(epc_startIndex, epc_endIndex);
                            tag.setEPC(epc);
                            list.add(tag);

                            epc_lenIndex = epc_endIndex;//offset
                        }
                    }
                    if (list.size() > 0) {
                        return list;
                    }
                    return null;
                }
            } else {
                Log.d("DeviceAPI", "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
            }
            return null;
        } else {
            if(rfidWithUHF == null) {
                return null;
            }

            // Serial mode returns at most one tag per call, taking the EPC from element 1 of the
            // module's reply.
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
    }

    /**
     * 读取epc、tid、user<br/>
     * @return
     */
    public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer_EpcTidUser() {
        if (isBluetooth) {
            if (isStop) {
                return null;
            }
            cleanDataTAG();
            String hexCmd = "A55A0008E0E80D0A";
            byte[] cmd = StringUtility.hexString2Bytes(hexCmd);
            if (mService != null && mService.writeRXCharacteristic(cmd)) {
                if (isDebug) {
                    Log.d(TAG, "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");
                }
                byte[] data = new byte[1024];
                int len = getDeviceAPI().UHFBTGetTag(data);
                if (isDebug) {
                    Log.d(TAG, "读取标签返回长度:" + len);
                }
                if (len > 2) {
                    byte[] result = Arrays.copyOf(data, len);
                    ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
                    if (result != null) {
                        if (isDebug) {
                            Log.d(TAG, "读取标签返回:" + StringUtility.bytes2HexString2(result, result.length));
                        }

                        // This parse works on raw bytes: byte 2 is the count, and each entry from
                        // byte 3 is one length byte, read unsigned, followed by that many tag
                        // bytes, which go to parserUhfTagBuff. Example: result[3] = 26 takes bytes
                        // 4 to 29, and the next length is read at byte 30.
                        int count = (result[2]);
                        int epc_lenIndex = 3;
                        int epc_startIndex = 4;
                        int epc_endIndex = 0;
                        if (isDebug) {
                            Log.d(TAG, "读取到的标签个数:" + count);
                        }
                        for (int k = 0; k < count; k++) {
                            //每个标签: 1字节长度 + 标签数据
                            epc_startIndex = epc_lenIndex + 1;
                            epc_endIndex = epc_startIndex + (result[epc_lenIndex] & 0xFF);
                            // Stops at the first record that would run past the reply, keeping
                            // earlier tags; the index check after each record also ends the loop
                            // when the count claims more records than the bytes hold.
                            if (epc_endIndex > result.length) {
                                break;
                            }
                            byte[] epcBuff = Arrays.copyOfRange(result, epc_startIndex, epc_endIndex);
                            UHFTAGInfo info = parserUhfTagBuff(epcBuff);
                            if (info != null) {
                                list.add(info);
                            }

                            epc_lenIndex = epc_endIndex;//offset
                            if (epc_lenIndex >= result.length) {
                                break;
                            }
                        }
                    }
                    if (isDebug) {
                        Log.d(TAG, "解析数据获取的的标签个数:" + list.size());
                    }
                    if (list.size() > 0) {
                        return list;
                    }
                    return null;
                }
            } else {
                Log.d(TAG, "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
            }
            return null;

        } else {
            if(rfidWithUHF == null) {
                return null;
            }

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
    }

    /**
     * Splits one tag record into EPC, an optional 12-byte TID and an optional User part. Unlike
     * inventorySingleTag_EpcTidUser, User runs to the end of the record, with no trailing bytes
     * excluded. Example: a 14-byte UII in a 34-byte record gives TID bytes 14 to 25 and User bytes
     * 26 to 33. Records shorter than two bytes are zero padded by copyOfRange.
     */
    private UHFTAGInfo parserUhfTagBuff(byte[] epcBuff) {
        UHFTAGInfo info = new UHFTAGInfo();
        byte[] pcBuff = Arrays.copyOfRange(epcBuff, 0, 2);
        int pc = (pcBuff[0] & 0xFF) | ((pcBuff[1] & 0xFF) << 8);
        int epclen = (pc >> 3) * 2;
        byte[] uii = Arrays.copyOfRange(epcBuff, 0, 2 + epclen);
        String strUii = StringUtility.bytes2HexString2(uii, uii.length);

        info.setEPC(convertUiiToEPC(strUii));
        if (epcBuff.length >= uii.length + 12) {//返回有Tid
            int tidStart = uii.length;
            int tidEnd = uii.length + 12;//tid长度默认为12
            byte[] tidBuff = Arrays.copyOfRange(epcBuff, tidStart, tidEnd);
            info.setTid(StringUtility.bytes2HexString2(tidBuff, tidBuff.length));

            if (epcBuff.length > tidEnd)//返回有Tid+User
            {
                int userStart = tidEnd;
                int userEnd = epcBuff.length;
                byte[] userBuff = Arrays.copyOfRange(epcBuff, userStart, userEnd);
                info.setUser(StringUtility.bytes2HexString2(userBuff, userBuff.length));
            }
        }
        return info;
    }


    /**
     * 获取当前是否是蓝牙设备
     *
     * @return
     */
    public boolean getBluetoothMode() {
        return isBluetooth;
    }

    /**
     * 设置当前是否是蓝牙设备，此api需要在（连接模块之前）设置为蓝牙模块或者串口模块
     *
     * @param isBluetoothMode 蓝牙模式ture,串口模式false
     */
    public void setBluetoothMode(boolean isBluetoothMode) {
        // Switching modes does not release the previous mode's service or module; the new mode's
        // resources are obtained by the next init or connect.
        isBluetooth = isBluetoothMode;
    }

    /**
     * Receives key codes; connect and setKeyEventCallback register it with the service.
     */
    public interface KeyEventCallback {
        void getKeyEvent(int keycode);
    }

    /**
     * Scan result listener handed to startBTScan, receiving the device, its signal strength and
     * the raw scan record.
     */
    public interface ScanBTCallback {
        void getDevices(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);
    }

    /**
     * Connection status listener; in serial mode, connect, disconnect and free call it directly on
     * the caller's thread.
     */
    public interface BTStatusCallback {
        void getStatus(StatusEnum status, BluetoothDevice bluetoothDevice);
    }

    /**
     * Bridges BTService's data callback to the private receiveData(byte[], boolean), so the
     * service can feed the buffers without the buffer method being public.
     */
    class DataReceiveBTData implements BTService.IDataCallBack {

        @Override
        public void receiveBTData(byte[] txValue, boolean flag) {
            receiveData(txValue, flag);
        }
    }
}
