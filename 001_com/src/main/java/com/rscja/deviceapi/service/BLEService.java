/*
 * Manages one Bluetooth LE link to a device that exposes a UART-style GATT service. initialize
 * obtains the adapter and connect opens a GATT client; the connection callback then discovers
 * services and enables notifications on the TX characteristic. Each notification flows through
 * broadcastUpdate into handleReceivedData, which passes the raw bytes to the IDataCallBack with an
 * end-of-packet flag. It also slides them through a 9-byte window so handleKeyFrame can spot key
 * frames and post them to a main-thread handler for the KeyEventCallback. Outgoing data goes to
 * the RX characteristic in 20-byte pieces, and both writes and version reads block by polling
 * flags set in the GATT callback.
 */
package com.rscja.deviceapi.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

@SuppressLint("NewApi")
public class BLEService {
    private final static String TAG = "BLEService";

    public static final String EXTRA_RSSI = "rssi";
    public static final String EXTRA_RECORD = "record";
    public static final String EXTRA_DEVICE = "device";

    /**
     * These static flags are set by the GATT callbacks. They are shared by every instance of this
     * class; the blocking read and write helpers poll the per-instance flags below.
     */
    public static volatile boolean writeDone = false;
    public static volatile boolean readDone = false;
    /**
     * Each blocking method clears the flag right before the request it waits for, and
     * onCharacteristicWrite or onCharacteristicRead sets it; the methods then poll it with short
     * sleeps.
     */
    private volatile boolean instanceWriteDone = false;
    private volatile boolean instanceReadDone = false;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address of the device whose GATT object is currently held; connect reuses bluetoothGatt only
     * when the requested address equals it, and close sets it back to null.
     */
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set to CONNECTING by connect, to CONNECTED or DISCONNECTED by the GATT callback and to
     * DISCONNECTED by disconnect; setBtName, getVersion, getHardwareVersion and
     * writeRXCharacteristic do their work only while it is CONNECTED.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    ConnectionStatusCallback<BluetoothDevice> connectionStatusCallback = null;
    private ScanBTCallback scanCallback = null;
    private KeyEventCallback keyEventCallback = null;

    private Context context = null;
    /**
     * Receives the payload of every non-empty TX notification, together with the end-of-packet
     * flag worked out in handleReceivedData.
     */
    private IDataCallBack dataCallBack = null;

    /**
     * Bound to the main looper, so key frames detected on the GATT callback thread reach the
     * KeyEventCallback on the main thread; message what 0 carries the key code in arg1.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (keyEventCallback != null) {
                        // handleKeyFrame only posts codes 1 to 4; code 4 is reported as key-up and
                        // codes 1 to 3 as key-down.
                        if (msg.arg1 == 4)
                            keyEventCallback.onKeyUp(msg.arg1);
                        else
                            keyEventCallback.onKeyDown(msg.arg1);
                    }

                    break;
            }

        }

    };

    public static final String ACTION_SEARCH_DEVICES = "com.nordicsemi.nrfUART.ACTION_SEARCH_DEVICES";

    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";

    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * broadcastUpdate sends this action for every characteristic it is handed, with EXTRA_DATA
     * filled only for TX notifications.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";

    public final static String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * Client Characteristic Configuration descriptor; enableTXNotification writes the enable value
     * to it on the TX characteristic so the peripheral starts sending notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Data sent to the device is written to the RX characteristic, and data from the device
     * arrives as notifications on the TX characteristic.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * setBtName writes the Device Name characteristic inside this Generic Access service.
     */
    public static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * 获取 蓝牙主板固件版本
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");


    /**
     * 获取 蓝牙主板硬件版本
     */
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * 获取 蓝牙主板软件版本
     */
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");


    /**
     * These callbacks update connectionStatus and the done flags while another thread may be
     * blocked in one of the polling loops below, which is why those fields are volatile.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtility.myLogDebug(TAG, "onConnectionStateChange status=" + status + "  newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionStatus = ConnectionStatus.CONNECTED;
                // CONNECTED is reported before discovery finishes; until then getService returns
                // null, so a write in that window fails with "BluetoothGattService == null", and
                // getHardwareVersion retries its lookup.
                notifyConnectionStatus(ConnectionStatus.CONNECTED, gatt.getDevice());
                // Attempts to discover services after successful connection.
                bluetoothGatt.discoverServices();

                LogUtility.myLogDebug(TAG, "Connected to GATT server.");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionStatus = ConnectionStatus.DISCONNECTED;
                // notifyConnectionStatus already calls close for DISCONNECTED, so the close on the
                // next line finds bluetoothGatt null and returns at once.
                notifyConnectionStatus(ConnectionStatus.DISCONNECTED, gatt.getDevice());
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtility.myLogDebug(TAG, "------------onServicesDiscovered---------------");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtility.myLogDebug(TAG, "mBluetoothGatt = " + bluetoothGatt);
                // On a failed discovery status only a log line is written, so notifications stay
                // off and no data arrives.
                enableTXNotification();
            } else {
                LogUtility.myLogDebug(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            LogUtility.myLogDebug(TAG, "onCharacteristicRead status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful read sets the done flags; a failed read leaves the polling
                // loops waiting until they run out.
                BLEService.this.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                readDone = true;
                instanceReadDone = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            LogUtility.myLogDebug(TAG, "onCharacteristicChanged");
            // Every TX notification enters the receive path here.
            BLEService.this.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtility.myLogDebug(TAG, "onReadRemoteRssi status=" +status);
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogUtility.myLogDebug(TAG, "onReliableWriteCompleted");
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            LogUtility.myLogDebug(TAG, "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            LogUtility.myLogDebug(TAG, "onCharacteristicWrite status=" + status);
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Set whatever the status is, so writeRXCharacteristic treats any completed write,
            // failed or not, as acknowledged.
            writeDone = true;
            instanceWriteDone = true;

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            LogUtility.myLogDebug(TAG, "onDescriptorRead status=" + status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

    };

    /**
     * The intent is broadcast for any characteristic, version reads included, but only TX values
     * are attached and parsed; handleReceivedData runs before sendBroadcast, so the data callback
     * sees the bytes first.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (TX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            handleReceivedData(characteristic.getValue());
        }
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Last byte of the previous notification, kept so a 0x0d 0x0a terminator split across two
     * packets is still recognised.
     */
    private byte lastByte = 0;
    /**
     * Holds the newest nine received bytes across notifications, so a key frame split over several
     * packets can still be matched.
     */
    byte[] rxBuffer = new byte[9];
    /**
     * Next free slot in rxBuffer; after the first fill it stays at 8, so each new byte lands in
     * the last slot.
     */
    int rxBufferIndex = 0;

    /**
     * 接收到的数据包处理
     */
    private void handleReceivedData(byte[] value) {
        // Empty or null packets are dropped without touching lastByte or the window.
        if (value == null || value.length <= 0)
            return;
        if (LogUtility.isDebug()) {
            String msg = "接收到的原始数据:" + StringUtility.bytesHexString(value, value.length);
            LogUtility.myLogDebug(TAG, msg);
            logMessage(msg);
        }

        boolean isEnd = false;
        // Example: a packet ending in 0x0d followed by one starting with 0x0a marks the second
        // packet as a packet end.
        if (lastByte == 13 && value[0] == 10)
            isEnd = true;
        // Updated before the loop, so the check above always compares against the previous packet.
        lastByte = value[value.length - 1];

        /**循环处理报文中的0d 0a**/
        for (int i = 0; i < value.length; i++) {
            // The i < length - 1 guard keeps value[i + 1] in range; a trailing 0x0d is caught
            // through lastByte on the next packet instead, and a pair anywhere in the packet sets
            // isEnd.
            if (i < value.length - 1 && value[i] == 0x0d && value[i + 1] == 0x0a) {
                isEnd = true;
            }

            rxBuffer[rxBufferIndex++] = value[i];

            // Sliding 9-byte window: check for a key frame, then shift left by one
            if (rxBufferIndex >= 9) {
                // Example: the ninth byte makes the index 9, it drops to 8, the nine bytes are
                // scanned, and the buffer shifts left by one; from then on each byte triggers
                // exactly one scan.
                rxBufferIndex = 8;

                // A frame is nine bytes and so is the window, so a match happens only when the
                // frame starts at rxBuffer[0]; the shift then moves it out, so each frame is
                // reported once.
                handleKeyFrame(rxBuffer);

                for (int j = 0; j < rxBuffer.length - 1; j++)
                    rxBuffer[j] = rxBuffer[j + 1];

            }
        }

        if (dataCallBack != null) {
            // Called once per notification with the whole packet, whether or not a key frame was
            // found in it, so key frames also reach the data callback.
            dataCallBack.receiveBTData(value, isEnd);
        }
    }

    private void logMessage(String msg) {
    }

    /**
     * 通知连接状态
     *
     * @param connectionStatus
     */
    private void notifyConnectionStatus(final ConnectionStatus connectionStatus, BluetoothDevice device) {
        // Runs on the thread that delivered the GATT event, not through the main-thread handler.
        if (connectionStatusCallback != null) {
            connectionStatusCallback.getStatus(connectionStatus, device);
        }
        if (connectionStatus == ConnectionStatus.DISCONNECTED) {
            LogUtility.myLogDebug(TAG, "连接断开");
            // The GATT object is released on any reported disconnect, so a later connect has to
            // build a new one with connectGatt.
            close();
        } else
            LogUtility.myLogDebug(TAG, "连接成功");

    }

    /**
     * Used when the UART service or one of its characteristics is missing; callers pass null, so
     * the status callback gets a null device.
     */
    private void notifyDisconnected(final BluetoothDevice device) {
        disconnect();
        if (connectionStatusCallback != null) {
            connectionStatusCallback.getStatus(ConnectionStatus.DISCONNECTED, device);
        }
    }

    private void notifyScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        if (scanCallback != null) {
            scanCallback.getDevices(device, rssi, scanRecord);
        }
    }

    /**
     * <p>
     * 0xc8 0x8c 0x00 0x09 0xe6 key xor 0x0d 0x0a
     * (或 0xa5 0x5a 0x00 0x09 0xe6 key xor 0x0d 0x0a)
     *
     * @param buf 帧数据
     * @return true 正确帧  false 错误帧
     */
    private boolean handleKeyFrame(byte[] buf) {
        // State numbers for the frame parser: 9 is the unnamed accepting state, and c8head1 is the
        // state reached after the alternate 0xa5 header byte.
        final int frame = 0;
        final int head1 = 1;
        final int head2 = 2;
        final int sub1 = 3;
        final int sub2 = 4;
        final int key = 5;
        final int sub3 = 6;
        final int end1 = 7;
        final int end2 = 8;
        final int c8head1 = 11;

        if (buf == null)
            return false;
        byte key1 = 0;
        int state = frame;
        int v = 0;
        for (int i = 0; i < buf.length; i++) {
            v = buf[i];
            v &= 0xff;
            switch (state) {
                case frame:
                    if (v == 0xc8) state = head1;
                    else state = frame;

                    if (state == frame) {
                        // After 0xa5 the next byte must be 0x5a, which rejoins the main path at
                        // head2, so both headers share the remaining checks.
                        if (v == 0xa5) state = c8head1;
                        else state = frame;
                    }

                    break;

                case head1:
                    if (v == 0x8c)
                        state = head2;
                    else
                        state = frame;
                    break;

                case head2:
                    if (v == 0x00)
                        state = sub1;
                    else
                        state = frame;
                    break;

                case sub1:
                    if (v == 0x09)
                        state = sub2;
                    else
                        state = frame;
                    break;

                case sub2:
                    if (v == 0xe6) {
                        state = key;
                    } else {
                        state = frame;
                    }
                    break;

                case key:
                    // Only key codes 1 to 4 are accepted; key1 keeps the byte for the checksum and
                    // for the handler message.
                    if (v == 0x01 || v == 0x02 || v == 0x03 || v == 0x04) {
                        state = sub3;
                        key1 = buf[i];
                    } else
                        state = frame;
                    break;

                case sub3:
                    // Worked example for key 0x01: 0x00 ^ 0x09 = 0x09, ^ 0xe6 = 0xef, ^ 0x01 =
                    // 0xee, so the byte after the key must be 0xee; for key 0x04 it must be 0xeb.
                    int checksum = 0x00;
                    checksum = checksum ^ 0x00;
                    checksum = checksum ^ 0x09;
                    checksum = checksum ^ 0xe6;
                    checksum = checksum ^ key1;

                    if (v == checksum)
                        state = end1;
                    else
                        state = frame;
                    break;

                case end1:
                    if (v == 0x0d)
                        state = end2;
                    else
                        state = frame;
                    break;

                case end2:
                    // Reaching 9 stops the scan at once, so bytes after a complete frame are not
                    // examined.
                    if (v == 0x0a)
                        state = 9;
                    else
                        state = frame;
                    break;

                case c8head1:
                    if (v == 0x5a)
                        state = head2;
                    else
                        state = frame;
                    break;
                default:
                    break;
            }

            if (state == 9) break;
        }

        // handleReceivedData ignores the return value; the effect that matters is the posted
        // message.
        if (state == 9) {
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.arg1 = key1;
            handler.sendMessage(msg);
            return true;
        } else
            return false;

    }

    /**
     * 初始化 连接蓝牙服务
     *
     * @param context
     * @return
     */
    @SuppressWarnings("static-access")
    public boolean initialize(Context context) {
        LogUtility.myLogDebug(TAG, "初始化蓝牙服务initialize");
        if (context == null) {
            LogUtility.myLogDebug(TAG, "初始化蓝牙服务initialize context==null");
            return false;
        }

        // The stored context is later used by connectGatt and sendBroadcast; initialize must
        // succeed before connect, or connect returns false because the adapter is null.
        this.context = context;

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is fetched once and cached, while the adapter is fetched again on every
            // call.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtility.myLogErr(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtility.myLogErr(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * 设置蓝牙名称
     *
     * @param btName
     * @return
     */
    public boolean setBtName(String btName) {
        LogUtility.myLogDebug(TAG, "........setBtName..........");
        if (btName == null || btName.length() == 0) {
            LogUtility.myLogErr(TAG, "name==null || name.length()==0");
            return false;
        }

        boolean status = false;
        // Nothing is written unless connected; true only means the write was queued, and its
        // completion arrives in onCharacteristicWrite.
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            BluetoothGattService RxService = bluetoothGatt.getService(GENERIC_ACCESS_SERVICE_UUID);
            if (RxService == null) {
                LogUtility.myLogErr(TAG, "RxService==null");
                return false;
            }

            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(DEVICE_NAME_UUID);
            if (RxChar == null) {
                LogUtility.myLogErr(TAG, "RxChar==null");
                return false;
            }
            RxChar.setValue(btName);

            status = bluetoothGatt.writeCharacteristic(RxChar);
            if (status) {
                LogUtility.myLogDebug(TAG, "success");
            } else {
                LogUtility.myLogErr(TAG, "fail");
            }
        }

        return status;
    }

    /**
     * 获取蓝牙版本
     *
     * @return
     */
    public HashMap<String, String> getVersion() {
        LogUtility.myLogDebug(TAG, "........getVersion..........");
        HashMap<String, String> versionMap = null;
        // Returns null when not connected or when the Device Information service is missing;
        // otherwise a map whose FIRMWARE, HARDWARE and SOFTWARE keys are each present only if that
        // characteristic exists.
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            BluetoothGattService RxService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
            if (RxService == null) {
                LogUtility.myLogErr(TAG, "RxService==null");
                return null;
            }

            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(FIRMWARE_REVISION_UUID);

            String firm = "";
            versionMap = new HashMap<String, String>();
            if (RxChar != null) {
                readDone = false;
                instanceReadDone = false;

                bluetoothGatt.readCharacteristic(RxChar);
                // Waits up to 20 × 20 ms = 400 ms for onCharacteristicRead; the value is read
                // afterwards whether or not the read finished, so a timeout yields whatever the
                // characteristic held before.
                for (int i = 0; i < 20; i++) {
                    if (instanceReadDone) break;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Decodes the characteristic's current value as a string from offset 0.
                firm = RxChar.getStringValue(0);
                Log.d(TAG, "........getVersion..........firm=" + firm);
                versionMap.put("FIRMWARE", firm);

            } else
                LogUtility.myLogErr(TAG, "RxService.getCharacteristic(VERSION_FIRMWARE_UUID) ==null");


            // The three reads run one after another because each one waits before the next request
            // is issued on the same GATT object.
            RxChar = RxService.getCharacteristic(HARDWARE_REVISION_UUID);

            if (RxChar != null) {
                readDone = false;
                instanceReadDone = false;

                bluetoothGatt.readCharacteristic(RxChar);
                for (int i = 0; i < 20; i++) {
                    if (instanceReadDone) break;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                firm = RxChar.getStringValue(0);
                LogUtility.myLogDebug(TAG, "........getVersion..........hardware=" + firm);
                versionMap.put("HARDWARE", firm);

            } else
                LogUtility.myLogErr(TAG, "RxService.getCharacteristic(VERSION_HARDWARE_UUID) ==null");

            RxChar = RxService.getCharacteristic(SOFTWARE_REVISION_UUID);

            if (RxChar != null) {
                readDone = false;
                instanceReadDone = false;

                bluetoothGatt.readCharacteristic(RxChar);
                for (int i = 0; i < 20; i++) {
                    if (instanceReadDone) break;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                firm = RxChar.getStringValue(0);
                LogUtility.myLogDebug(TAG, "........getVersion..........soft=" + firm);
                versionMap.put("SOFTWARE", firm);

            } else
                LogUtility.myLogErr(TAG, "RxService.getCharacteristic(VERSION_SOFTWARE_UUID) ==null");
        }
        return versionMap;
    }

    /**
     * 获取蓝牙主板版本号
     *
     * @return
     */
    public String getHardwareVersion() {
        LogUtility.myLogDebug(TAG, "........getHardwareVersion..........");
        String hardware = null;
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            BluetoothGattService RxService = null;

            // Retries the service lookup up to 12 times with 50 ms sleeps, about 600 ms in all, to
            // cover the gap between CONNECTED and the end of service discovery.
            for (int k = 0; k < 12 && (RxService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID)) == null; k++) {
                LogUtility.myLogErr(TAG, "RxService==null k=" + k);
                SystemClock.sleep(50);
            }
            if (RxService == null) {
                LogUtility.myLogErr(TAG, "2 RxService==null");
                return null;
            }

            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(HARDWARE_REVISION_UUID);

            String firm = "";

            if (RxChar != null) {
                readDone = false;
                instanceReadDone = false;

                // The read is issued at i = 0, 5 and 10, each followed by 100 ms, plus 50 ms per
                // pass; the worst case is 15 × 50 + 3 × 100 = 1050 ms before giving up.
                for (int i = 0; i < 15; i++) {

                    if (i % 5 == 0) {
                        bluetoothGatt.readCharacteristic(RxChar);
                        SystemClock.sleep(100);
                    }

                    if (instanceReadDone) break;

                    SystemClock.sleep(50);
                    LogUtility.myLogDebug(TAG, "获取蓝牙主板版本 k=" + i);
                }

                // If no read completed, this returns whatever value the characteristic already
                // held.
                firm = RxChar.getStringValue(0);
                LogUtility.myLogDebug(TAG, "........getVersion..........firm=" + firm);
                hardware = firm;
            } else
                LogUtility.myLogErr(TAG, "RxService.getCharacteristic(VERSION_FIRMWARE_UUID) ==null");
        }

        return hardware;
    }

    /**
     * 设置连接状态回调
     *
     * @param callback
     */
    public void setStatusCallback(@SuppressWarnings("rawtypes") ConnectionStatusCallback callback) {
        // The raw callback is stored into the generic field, so the device passed to it is a
        // BluetoothDevice.
        this.connectionStatusCallback = callback;
    }

    /**
     * 连接成功后的回调
     *
     * @param address  mac地址
     * @param callback 回调对象
     * @return
     */
    public boolean connect(final String address, @SuppressWarnings("rawtypes") ConnectionStatusCallback callback) {
        LogUtility.myLogDebug(TAG, "-----------开始连接----------------");
        // The callback is replaced before any check, so it stays in place even when this call
        // returns false.
        this.connectionStatusCallback = callback;

        LogUtility.myLogDebug(TAG, "connect(final String address=" + address + ")");
        if (bluetoothAdapter == null || address == null || address.isEmpty()) {
            LogUtility.myLogDebug(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            LogUtility.myLogDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            connectionStatus = ConnectionStatus.CONNECTING;
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtility.myLogDebug(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // True only means the attempt started; the outcome arrives in onConnectionStateChange.
        connectionStatus = ConnectionStatus.CONNECTING;
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        LogUtility.myLogDebug(TAG, "Trying to create a new connection.");
        // Remembered so a later connect to the same address can take the reuse path above.
        deviceAddress = address;
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // Same steps as the overload above, but it keeps the status callback set earlier by
        // setStatusCallback or a previous connect.
        LogUtility.myLogDebug(TAG, "开始连接");

        LogUtility.myLogDebug(TAG, "connect(final String address=" + address + ")");
        if (bluetoothAdapter == null || address == null || address.isEmpty()) {
            LogUtility.myLogDebug(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            LogUtility.myLogDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            connectionStatus = ConnectionStatus.CONNECTING;
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        connectionStatus = ConnectionStatus.CONNECTING;
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        LogUtility.myLogDebug(TAG, "Trying to create a new connection.");
        deviceAddress = address;
        return true;
    }

    /**
     * Disconnects an existing connection.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The status becomes DISCONNECTED at once, while the GATT object is kept until the stack
        // reports the disconnect, which then closes it.
        bluetoothGatt.disconnect();
        connectionStatus = ConnectionStatus.DISCONNECTED;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        Log.w(TAG, "mBluetoothGatt closed");
        // Clearing the address makes the next connect build a new GATT object instead of calling
        // connect on a closed one.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        LogUtility.myLogDebug(TAG, "----mBluetoothGatt.readCharacteristic(characteristic)----");
        // The value arrives in onCharacteristicRead, which broadcasts it and sets the read flags.
        return bluetoothGatt.readCharacteristic(characteristic);
    }


    public void enableTXNotification() {
        LogUtility.myLogDebug(TAG, "enableTXNotification");

        // Called from onServicesDiscovered; a device lacking the UART service or its TX
        // characteristic is treated as unsupported and disconnected.
        BluetoothGattService RxService = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (RxService == null) {
            notifyDisconnected(null);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHARACTERISTIC_UUID);
        if (TxChar == null) {
            notifyDisconnected(null);
            return;
        }

        // Both steps are needed: the local call routes notifications to onCharacteristicChanged,
        // and the descriptor write tells the peripheral to send them.
        bluetoothGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);

    }

    /**
     * 发送数据
     * Writes RXchar to the UART device
     * @param data
     */
    public synchronized boolean writeRXCharacteristic(byte[] data, String[] errMsg) {
        // errMsg must have at least one element; errMsg[0] is always overwritten and stays empty
        // when every chunk is queued.
        boolean status = false;
        errMsg[0] = "";
        if (data == null || data.length == 0) {
            LogUtility.myLogDebug(TAG, "writeRXCharacteristic data=null");
            errMsg[0] = "writeRXCharacteristic data=null";
            return status;
        }

        if (LogUtility.isDebug()) {
            String msg = "写入的原始数据 writeRXCharacteristic data=" + StringUtility.bytesHexString(data, data.length);
            LogUtility.myLogDebug(TAG, msg);
            logMessage(msg);
        }

        if (connectionStatus == ConnectionStatus.CONNECTED) {
            BluetoothGattService RxService = bluetoothGatt.getService(UART_SERVICE_UUID);
            if (RxService == null) {
                LogUtility.myLogErr(TAG, "BluetoothGattService == null");
                errMsg[0] = "BluetoothGattService == null";
                return false;
            }

            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHARACTERISTIC_UUID);
            if (RxChar == null) {
                LogUtility.myLogErr(TAG, "BluetoothGattCharacteristic == null");
                errMsg[0] = "BluetoothGattCharacteristic == null";
                notifyDisconnected(null);
                return false;
            }

            // Write in chunks of 20 bytes
            int writeTimes = data.length / 20 + ((data.length % 20) > 0 ? 1 : 0);
            for (int i = 0; i < writeTimes; i++) {
                byte[] temp;

                // Only the last chunk can be shorter than 20 bytes; it runs to the end of data.
                if(data.length < (i*20 + 20))
                    temp = Arrays.copyOfRange(data, i * 20, data.length);
                else
                    temp = Arrays.copyOfRange(data, i * 20, i * 20 + 20);

                LogUtility.myLogDebug(TAG, "分段写数据=" + StringUtility.bytesHexString(temp, temp.length));
                RxChar.setValue(temp);
                // Only chunks after the first wait, up to 20 passes of 1 ms, for the previous
                // write's acknowledgement; if none arrives the loop still goes on to the next
                // write.
                if (i > 0) {
                    // Wait briefly for the previous write to be acknowledged
                    int count = 0;
                    for (count = 0; count < 20; count++) {
                        if (instanceWriteDone){
                            break;
                        }

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    LogUtility.myLogDebug(TAG, "写入耗时:" + count);
                }

                // Cleared just before each write so the next wait sees only this write's
                // acknowledgement.
                writeDone = false;
                instanceWriteDone = false;
                status = bluetoothGatt.writeCharacteristic(RxChar);
                // Stops at the first rejected chunk; i in the message is the number of chunks
                // queued before it.
                if (!status) {
                    errMsg[0] = "写入数据失败,总次数" + writeTimes + " 完成次数:" + i;
                    LogUtility.myLogErr(TAG, errMsg[0]);
                    LogUtility.myLogErr(TAG, "失败数据:" + StringUtility.bytesHexString(data, data.length));

                    break;
                }
            }
            if (LogUtility.isDebug()) {
                LogUtility.myLogDebug(TAG, "写入数据完成 write TXchar - status=" + status);
            }
        } else {
            errMsg[0] = "mConnectionState=" + connectionStatus;
            LogUtility.myLogErr(TAG, "mConnectionState=" + connectionStatus);
            return status;
        }

        return status;
    }

    /**
     * 设置扫描回调对象, 启动扫描
     *
     * @param scanCallback ScanBTCallback {@link ScanBTCallback}
     */
    public void startBTScan(ScanBTCallback scanCallback) {
        // The callback is stored before the adapter check, so it is kept even when no scan starts.
        this.scanCallback = scanCallback;

        if (bluetoothAdapter != null) {
            LogUtility.myLogDebug(TAG, "startBTScan begin");
            // stoptBTScan passes this same leScanCallback instance, which is how the platform
            // identifies the scan to stop.
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Forwards every advertisement to the scan callback, so the same device can be reported many
     * times.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    LogUtility.myLogDebug(TAG, "onLeScan ok");
                    final Bundle extras = new Bundle();
                    extras.putParcelable(EXTRA_DEVICE, device);
                    notifyScanResult(device, rssi, scanRecord);
                }
            };

    /**
     * 设置数字键回调对象
     *
     * @param keyEventCallback KeyEventCallback {@link KeyEventCallback}
     */
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
        this.keyEventCallback = keyEventCallback;
    }

    public void setDataCallBack(IDataCallBack callBack) {
        dataCallBack = callBack;
    }

    /**
     * isPacketEnd is true when the packet holds a 0x0d 0x0a pair or finishes a pair begun in the
     * previous packet.
     */
    public interface IDataCallBack {
        void receiveBTData(byte[] data, boolean isPacketEnd);
    }

    /**
     * .获取蓝牙连接状态
     *
     * @return ConnectionStatus {@link ConnectionStatus}
     */
    public ConnectionStatus getBTConnectStatus() {
        // Reflects the state last set by connect, disconnect or the GATT callback, which can
        // change at any moment on another thread.
        return connectionStatus;
    }

    /**
     * 停止蓝牙扫描
     */
    public void stoptBTScan() {
        if (bluetoothAdapter != null) {
            // Passes the same leScanCallback instance that startBTScan registered.
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
