/*
 * Wraps a BLE service as a single shared reader that sends device commands and waits for their
 * replies. Commands are built and decoded by the IUHFProtocolParse chosen at construction.
 * getBTReceiveData raises isSelfProtocolParse so DataCallBack diverts incoming bytes into
 * queueReceive, then getQueueData writes the command and polls that queue until a CR LF pair or
 * the timeout. While the flag is down, incoming data goes to the OnDataChangeListener instead.
 * init must run first, because it creates mService, and connect installs the data callback that
 * feeds the queue.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothReader;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;
import com.rscja.deviceapi.service.BLEService;
import com.rscja.utility.LogUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothReader implements IBluetoothReader {

    private String TAG = "DeviceAPI_BluetoothReader";
    /**
     * Created lazily by getInstance, so every caller shares one reader and its mService.
     */
    private static BluetoothReader single = null;
    /**
     * Set only by service_init. Until init runs, service-backed methods do nothing or return their
     * fallback value.
     */
    protected BLEService mService = null;
    protected Context context = null;
    /**
     * 分包数据是否接收完毕的标志
     */
    protected boolean isComplete = false;
    /**
     * Holds reply bytes pushed by DataCallBack while a request is pending. It is capped at 4096
     * elements, and LinkedBlockingQueue.add throws IllegalStateException once it is full.
     */
    protected LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<>(4096);
    /**
     * It is volatile so that the request thread's changes are visible to whichever thread runs
     * DataCallBack, which reads it to route each packet.
     */
    protected volatile boolean isSelfProtocolParse = false;
    OnDataChangeListener onDataChangeListener = null;
    /**
     * Collects the current reply byte by byte, including its closing CR LF. It is emptied by
     * cleanCache before each request.
     */
    private ArrayList<Byte> tempData = new ArrayList<>();
    /**
     * The reply wait in milliseconds for the battery, beep and STM32 version requests. Barcode
     * requests pass 3000 instead.
     */
    protected int TimeOut = 1000;
    protected boolean isDebug = true;
    /**
     * A one-slot array passed to writeRXCharacteristic, whose first element is logged when a write
     * fails.
     */
    private String msg[] = new String[1];
    protected IUHFProtocolParse uhfProtocolParse = null;
    /**
     * The byte read just before the current one, used to spot CR followed by LF. cleanCache resets
     * it to 0 so a leftover 13 cannot pair with the first byte of a new reply.
     */
    private byte lastByte = 0;

    /**
     * The parser is chosen from the static parseFlag: 1 selects the Java parser and any other
     * value the C one. It is read only here, so parseFlag must be set before the first getInstance
     * call.
     */
    protected BluetoothReader() {
        if(parseFlag == 1){
            uhfProtocolParse = UHFProtocolParseFromJava.getInstance();
        }else {
            uhfProtocolParse = UHFProtocolParseFromC.getInstance();
        }
    }

    public static synchronized BluetoothReader getInstance() {
        if (single == null) {
            synchronized (BluetoothReader.class) {
                if (single == null) {
                    single = new BluetoothReader();
                }
            }
        }
        return single;
    }

    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 初始化蓝牙BLE连接，需要先判断设备是否支持蓝牙BLE，并获得蓝牙相关权限
     *
     * @param context
     * @return true 初始化成功    false 初始化失败
     */
    @Override
    public boolean init(Context context) {
        //判断设备是否支持蓝牙
        this.context = context;
        // getDefaultAdapter returns null on hardware without Bluetooth. In that case no service is
        // created and later calls stay no-ops.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            return false;
        }
        Log.d(TAG, "init");
        // init returns true whenever an adapter exists; a failed BLEService.initialize is only
        // logged.
        service_init(this.context);
        return true;
    }

    /**
     * 停止扫描并断开蓝牙连接
     *
     * @return true 释放成功  false  服务未初始化
     */
    @Override
    public boolean free() {
        // Stops any scan before disconnecting. It returns false only when init never created the
        // service.
        if (mService != null) {
            mService.stoptBTScan();
            mService.disconnect();
            return true;
        }
        return false;
    }

    /**
     * 开始扫描可用的蓝牙设备
     *
     * @param scanBTCallback 扫描结果回调
     */
    @Override
    public void startScanBTDevices(ScanBTCallback scanBTCallback) {
        if (mService != null) {
            mService.startBTScan(scanBTCallback);
        }
    }

    /**
     * 停止扫描蓝牙设备
     */
    @Override
    public void stopScanBTDevices() {
        if (mService != null) {
            mService.stoptBTScan();
        }
    }

    /**
     * 设置蓝牙连接状态的回调。
     *
     * @param btStatusCallback
     */
    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> btStatusCallback) {
        if (mService != null) {
            mService.setStatusCallback(btStatusCallback);
        }
    }

    /**
     * 连接到低功耗蓝牙设备，通常动作是跟使用startScanBTDevices方法扫描蓝牙设备，然后获得的周边蓝牙设备进行连接
     *
     * @param address 蓝牙设备的mac地址
     */
    @Override
    public void connect(String address, ConnectionStatusCallback<Object> btStatusCallback) {
        if (address != null) {
            if (mService != null) {
                mService.connect(address, btStatusCallback);
                // Registers the shared DataCallBack after connecting. It is the only path that
                // fills queueReceive, so replies depend on it.
                mService.setDataCallBack(bataCallBack);
            }
        }
    }

    /**
     * 设备键值回调
     *
     * @param KeyEventCallback
     */
    @Override
    public void setKeyEventCallback(KeyEventCallback KeyEventCallback) {
        if (mService != null) {
            mService.setKeyEventCallback(KeyEventCallback);
        }
    }

    /**
     * 断开低功耗蓝牙连接
     */
    @Override
    public void disconnect() {
        if (mService != null) {
            mService.disconnect();
        }
    }

    /**
     * 获取低功耗蓝牙的连接状态
     *
     * @return
     */
    @Override
    public ConnectionStatus getConnectStatus() {
        if (mService != null) {
            return mService.getBTConnectStatus();
        }
        return ConnectionStatus.DISCONNECTED;
    }

    /**
     * 获取电量
     *
     * @return -1表示未获取到数据
     */
    @Override
    public synchronized int getBattery() {
        // Build command, wait for one CR LF-terminated frame, then decode. -1 covers both a failed
        // write and a timeout.
        byte[] sendData = uhfProtocolParse.getBatterySendData();
        byte[] data = getBTReceiveData(sendData, TimeOut);
        if (data != null && data.length > 0) {
            return uhfProtocolParse.parseBatteryData(data);
        }
        return -1;
    }


    /**
     * 设置设备蜂鸣器
     *
     * @param isOpen 是否开启蜂鸣
     * @return true 设置成功   false  设置失败
     */
    @Override
    public synchronized boolean setBeep(boolean isOpen) {
        byte[] sendData = uhfProtocolParse.getBeepSendData(isOpen);
        byte[] data = getBTReceiveData(sendData, TimeOut);
        if (data != null && data.length > 0) {
            return uhfProtocolParse.parseBeepData(data);
        }
        return false;
    }

    /**
     * 触发扫描并解码，返回解码后的字符串
     *
     * @return
     */
    @Override
    public synchronized String scanBarcode() {
        byte[] sendData = uhfProtocolParse.getScanBarcodeSendData();
        // Gets a longer 3000 ms wait than other requests. The decoded bytes become a String using
        // the platform default charset.
        byte[] inData = getBTReceiveData(sendData, 3000);
        if (inData != null && inData.length > 0) {
            byte[] barcode = uhfProtocolParse.parseBarcodeData(inData);
            if (barcode != null && barcode.length > 0)
                return new String(barcode);
        }
        return null;
    }

    /**
     * 触发扫描并解码，返回byte[]
     *
     * @return
     */
    @Override
    public synchronized byte[] scanBarcodeToBytes() {
        byte[] sendData = uhfProtocolParse.getScanBarcodeSendData();
        byte[] inData = getBTReceiveData(sendData, 3000);
        if (inData != null && inData.length > 0) {
            return uhfProtocolParse.parseBarcodeData(inData);
        }
        return null;
    }

    /**
     * The flag is raised before the cache is cleared and the command sent, so no reply byte
     * reaches the listener instead of the queue. It is lowered afterwards so later unsolicited
     * data goes back to the listener. Callers are synchronized, so only one such request runs at a
     * time.
     */
    byte[] getBTReceiveData(byte[] sendData, int timeOut) {
        isSelfProtocolParse = true;
        cleanCache();
        byte[] result = getQueueData(sendData, timeOut);
        isSelfProtocolParse = false;
        return result;

    }

    private byte[] getQueueData(byte[] sendData, int timeOut) {
        if (mService != null) {
            // A write that fails skips waiting entirely and returns null after logging msg[0].
            if (mService.writeRXCharacteristic(sendData, msg)) {
                byte bData;
                boolean isFound = false;
                long startTime = System.currentTimeMillis();
                while (true) {
                    if (!queueReceive.isEmpty()) {
                        // Cannot return null here because only this loop removes elements and the
                        // queue was just seen non-empty.
                        bData = queueReceive.poll();
                        tempData.add(bData);
                        // a frame ends with \r\n
                        if(lastByte == 13 && bData == 10){
                            isFound = true;
                            break;
                        }
                        lastByte = bData;
                        // keep reading without pausing while data is arriving
                        if (System.currentTimeMillis() - startTime <= timeOut) {
                            continue;
                        }
                    }
                    // Checked even when data was just read, so a stream that never sends CR LF
                    // still ends after timeOut ms.
                    if (System.currentTimeMillis() - startTime > timeOut) {
                        break;
                    }
                    try {
                        // Polls every 1 ms while the queue is empty.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt status, which the catch cleared, and ends the
                        // wait as a timeout.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Bytes collected before a timeout are dropped and null is returned.
                if (isFound) {
                    byte[] b = new byte[tempData.size()];
                    for (int k = 0; k < tempData.size(); k++) {
                        b[k] = tempData.get(k);
                    }
                    return b;
                }
            } else {
                Log.e(TAG, "写数据失败:" + msg[0]);
            }
        }
        return null;
    }

    /**
     * Clearing the queue discards bytes left from an earlier reply or from a reply that arrived
     * late after a timeout.
     */
    void cleanCache() {
        tempData.clear();
        queueReceive.clear();
        lastByte=0;
    }

    /**************************************************************************
     *
     * 以下为管理Service蓝牙服务生命周期的功能代码
     *
     **************************************************************************/

    /**
     * 初始化BLEService服务
     *
     * @param context
     */
    private void service_init(Context context) {
        //初始化service
        if (mService == null) {
            mService = new BLEService();
        }

        if (mService.initialize(context)) {
            LogUtility.myLogDebug(TAG, "mService.initialize   ok");
        } else {
            LogUtility.myLogDebug(TAG, "mService.initialize   fail");
        }

    }

    public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
    }

    public interface OnDataChangeListener {
        void receive(byte[] data);
    }

    /**
     * Routes each received packet either into queueReceive, byte by byte, during a request or
     * whole to the listener otherwise. Packets arriving when neither applies are discarded.
     */
    class DataCallBack implements BLEService.IDataCallBack {
        @Override
        public void receiveBTData(byte[] txValue, boolean flag) {
            if (txValue != null) {
                if (isSelfProtocolParse) {
                    for (int k = 0; k < txValue.length; k++) {
                        queueReceive.add(txValue[k]);
                    }
                } else if (onDataChangeListener != null) {
                    onDataChangeListener.receive(txValue);
                }
            }
            // Updated for every callback, including ones with null data.
            isComplete = flag;
        }
    }

    /**
     * A single instance is shared by both connect overloads.
     */
    private DataCallBack bataCallBack = new DataCallBack();

    /**
     * 直接发送byte数据
     *
     * @param sendData
     * @return
     */
    @Override
    public synchronized boolean sendData(byte[] sendData) {
        // Writes raw bytes without waiting for a reply. Any response goes to the
        // OnDataChangeListener because isSelfProtocolParse stays false.
        if (mService != null && mService.writeRXCharacteristic(sendData, msg)) {
            return true;
        } else {
            Log.e(TAG, "sendData fail :" + msg[0]);
        }
        return false;
    }

    /**
     * Selects the parser used by the constructor; see BluetoothReader().
     */
    public static int parseFlag = 0;


    /**
     * 设置远程蓝牙名称
     *
     * @param name
     */
    @Override
    public boolean setRemoteBluetoothName(String name) {
        if (mService != null) {
            // Delegates to the service and returns false when init has not run.
            return mService.setBtName(name);
        }
        return false;
    }


    /**
     * 获取STM32版本号
     *
     * @return String
     */
    @Override
    public synchronized String getSTM32Version() {
            // Same request pattern as getBattery, returning null when no complete frame arrives
            // within TimeOut.
            byte[] sendData = uhfProtocolParse.getSTM32VersionSendData();
            byte[] inData = getBTReceiveData(sendData, TimeOut);
            if (inData != null && inData.length > 0) {
                return uhfProtocolParse.parseSTM32VersionData(inData);
            }
        return null;
    }

    /**
     * 获取蓝牙版本号信息
     *
     * @return
     */
    @Override
    public HashMap<String, String> getBluetoothVersion() {
        if (mService != null) {
            return mService.getVersion();
        }
        return null;
    }

    /**
     * 获取蓝牙硬件版本号
     *
     * @return
     */
    @Override
    public String getBleHardwareVersion() {
        if (mService != null) {
            return mService.getHardwareVersion();
        }
        return null;
    }

    /**
     * 连接到低功耗蓝牙设备，通常动作是跟使用startScanBTDevices方法扫描蓝牙设备，然后获得的周边蓝牙设备进行连接
     *
     * @param address 蓝牙设备的mac地址
     */
    @Override
    public void connect(String address) {
        // Same as the two-argument connect but registers no status callback; data routing is still
        // installed.
        if (address != null) {
            if (mService != null) {
                mService.connect(address);
                mService.setDataCallBack(bataCallBack);
            }
        }
    }

}
