/*
 * Drives a UHF RFID reader through a USB-to-UART link and exposes it as a single shared IUHFURx
 * instance. Most commands follow one shape: the protocol parser singleton builds a request frame,
 * usb.sendAndReceive exchanges it with the reader, a null (and usually also an empty) reply is
 * reported as failure, and otherwise the parser decodes the reply into the return value. init must
 * open the USB device before any command can reach the reader, and free stops inventory and closes
 * it. Tag inventory is asynchronous: startInventoryTag writes the start frame and starts the USB
 * receive path, readTagFromBuffer then polls tags from it, and stopInventory ends it. Connection
 * state changes, whether raised here or by the USB layer through ConnectStatusForwarder, all pass
 * through setConnectStatus, which notifies the one registered callback and records the status.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHFURx;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the USB connection, the cached status and the error code hold state; every reader setting
 * lives on the device and is read back with a fresh request rather than cached here.
 */
public class RFIDWithUHFUrxUsbToUart extends UhfBase implements IUHFURx {

    /**
     * Read once when the singleton is built, so later changes to LogUtility's debug flag do not
     * affect this instance; it gates each Log.d call and the building of the setGen2/getGen2 dump
     * strings.
     */
    private boolean DEBUG = LogUtility.isDebug();// Log.d
    /**
     * Shared frame builder and reply parser; each request method pairs one of its ...SendData
     * builders with the matching parse... method for the reply.
     */
    private UHFProtocolParseUrxFromJava uhfProtocolParse = null;
    /**
     * Lazily created by getInstance and never reset, so the same object, and therefore the same
     * USB connection, serves every caller in the process.
     */
    private static RFIDWithUHFUrxUsbToUart rfidWithUHFUrxUart;
    public final static String ACTION_USB_PERMISSION = "com.rscja.USB_PERMISSION";
    /**
     * Last status passed to setConnectStatus; starts as DISCONNECTED and is what getConnectStatus
     * returns.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    /**
     * The single status listener; setting a new one replaces the old, and null means status
     * changes are only stored, not reported.
     */
    private ConnectionStatusCallback<Object> btStatusCallback = null;

    private Context context = null;
    /**
     * Owns the physical link: created in the constructor, opened by init, closed by free, and used
     * for every frame this class sends or receives.
     */
    private com.rscja.deviceapi.usb.UsbConnection usb = null;

    /**
     * Stays -1 until init(UsbDevice, Context) runs, then holds the code returned by usb.open,
     * where 0 means the device opened.
     */
    private int errorCode = -1;
    private String TAG = "RFIDWithUHFUrxUart";

    /**
     * Private so instances come only from getInstance; the forwarder registered here lets open and
     * close events raised inside the USB layer update this object's status and reach its callback.
     */
    private RFIDWithUHFUrxUsbToUart() {
        uhfProtocolParse = UHFProtocolParseUrxFromJava.getInstance();
        usb = new com.rscja.deviceapi.usb.UsbConnection(new com.rscja.deviceapi.usb.UsbTransport());
        usb.setConnectionStatusCallback(new ConnectStatusForwarder());
    }

    /**
     * 返回RfidForUrx对象
     *
     * @return RFIDWithUHFUrxUart
     */
    public static RFIDWithUHFUrxUsbToUart getInstance() {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test inside the class lock stops two threads that both saw null from building two
        // instances.
        if (rfidWithUHFUrxUart == null) {
            synchronized (RFIDWithUHFUrxUsbToUart.class) {
                if (rfidWithUHFUrxUart == null) {
                    rfidWithUHFUrxUart = new RFIDWithUHFUrxUsbToUart();
                }
            }
        }
        return rfidWithUHFUrxUart;
    }


    /**
     * 设备错误编号
     */
    @Override
    public int getErrCode() {
        // Reflects only the most recent open attempt; command failures after init do not change
        // it.
        return errorCode;
    }

    /**
     * Inner (non-static) class so it can call the enclosing instance's setConnectStatus; it adapts
     * the raw callback interface the USB layer expects to this class's status handling.
     */
    class ConnectStatusForwarder implements ConnectionStatusCallback {
        @Override
        public void getStatus(ConnectionStatus connectionStatus, Object o) {
            setConnectStatus(connectionStatus, o);
        }

    }

    /**
     * A null context returns false before any status change; otherwise the callback sees
     * CONNECTING, then CONNECTED when usb.open returns 0 or DISCONNECTED for any other code.
     * Example: open returns 0, so the listener gets CONNECTING then CONNECTED with the same
     * UsbDevice and the method returns true.
     */
    public boolean init(UsbDevice usbDevice, Context context) {
        if (context == null) {
            return false;
        }
        this.context = context;
        setConnectStatus(ConnectionStatus.CONNECTING, usbDevice);
        // The context must reach the USB connection before open is called.
        usb.setContext(context);
        errorCode = usb.open(usbDevice);
        if (errorCode == 0) {
            LogUtility.myLogInfo(TAG, "init()=> OPEN_SUCCESS");
            setConnectStatus(ConnectionStatus.CONNECTED, usbDevice);
            return true;
        } else {
            LogUtility.myLogInfo(TAG, "init()=> OPEN_FAIL");
            setConnectStatus(ConnectionStatus.DISCONNECTED, usbDevice);
            return false;
        }
    }

    @Override
    public boolean init(Context context) {
        if (context == null) {
            return false;
        }
        // A null or empty device list returns false without touching the status or errorCode.
        List<UsbDevice> usbDeviceList = usb.getDeviceList(context);
        if (usbDeviceList == null || usbDeviceList.size() == 0) {
            return false;
        }
        // Only the first device in the list is tried; any other attached devices are ignored.
        return init(usbDeviceList.get(0), context);
    }

    /**
     * free
     */
    @Override
    public boolean free() {
        // A running inventory is stopped first so its stop frame is written while the link is
        // still open.
        if (isWorking()) {
            stopInventory();
        }
        // The device is taken before close so the DISCONNECTED notification can still carry it.
        UsbDevice usbDevice = usb.getDevice();
        usb.close();
        setConnectStatus(ConnectionStatus.DISCONNECTED, usbDevice);
        // Reports true whatever close did, and also when nothing was open.
        return true;
    }


    /**
     * 获取模块版本信息
     *
     * @return 模块版本信息
     */
    @Override
    public String getVersion() {
        // Synchronous exchange: the reply to the version request is decoded into a string, or null
        // when no reply bytes came back.
        byte[] data = uhfProtocolParse.getVersionSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        String vesionString = uhfProtocolParse.parseVersionData(recevieData);
        LogUtility.myLogInfo(TAG, "getVersion() vesionString:" + vesionString);
        return vesionString;
    }

    /**
     * 开启模块的蜂鸣器
     *
     * @return true 发送指令成功。false 发送指令失败。
     */
    @Override
    public boolean enableBeep() {
        // 测试开启命令回复
        byte[] data = uhfProtocolParse.getBeepSendData(true);
        // Both beep methods share getBeepSendData; the boolean alone picks on or off, and
        // parseBeepData judges the reply.
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseBeepData(recevieData);
    }

    /**
     * 关闭模块的蜂鸣器
     *
     * @return true 发送指令成功。false 发送指令失败。
     */
    @Override
    public boolean disableBeep() {
        byte[] data = uhfProtocolParse.getBeepSendData(false);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseBeepData(recevieData);
    }

    /**
     * 模块蜂鸣器是否开启
     *
     * @return true 开启。false 关闭或者查询指令发送失败。
     */
    @Override
    public boolean isEnableBeep() {
        // The parser returns the reader's beep state as a number; only 0x01 counts as on, so any
        // other value, as well as a missing reply, gives false.
        byte[] data = uhfProtocolParse.getReaderBeepStatusSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        // 0x01 is open.
        if (uhfProtocolParse.parseGetReaderBeepStatusData(recevieData) == 0x01) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置机身IP地址
     *
     * @return true to send the command success. false to send the command fial.
     */
    @Override
    public boolean setUhfReaderIP(UhfIpConfig ipConfig) {
        // Only a null reply is rejected here; an empty array is passed on to parseSetReaderIpData.
        byte[] data = uhfProtocolParse.setReaderIpSendData(ipConfig);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null) {
            return false;
        }
        return uhfProtocolParse.parseSetReaderIpData(recevieData);
    }

    /**
     * 获取机身IP
     *
     * @return IP 信息
     */
    @Override
    public UhfIpConfig getUhfReaderIP() {
        // Reads the reader's own address settings; null when there is no reply, otherwise whatever
        // the parser builds from it.
        byte[] data = uhfProtocolParse.getReaderIpSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        return uhfProtocolParse.parseGetReaderIpData(recevieData);
    }

    /**
     * 获取设备IP
     */
    @Override
    public UhfIpConfig getDestIP() {
        // Same exchange as getUhfReaderIP but for the destination address, fetching the parser
        // through getInstance instead of the cached field.
        byte[] data = UHFProtocolParseUrxFromJava.getInstance().getReaderDestIpSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        return UHFProtocolParseUrxFromJava.getInstance().parseGetReaderDestIpData(recevieData);
    }

    /**
     * 设置设备的IP
     */
    @Override
    public boolean setDestIP(UhfIpConfig config) {
        // As with setUhfReaderIP, only a null reply fails before the parser sees it.
        byte[] data = UHFProtocolParseUrxFromJava.getInstance().setReaderDestIpSendData(config);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null) {
            return false;
        }
        return UHFProtocolParseUrxFromJava.getInstance().parseSetReaderDestIpData(recevieData);
    }

    /**
     * 重置模块
     *
     * @return true 模块重置成功。 false 模块重置失败。
     */
    @Override
    public boolean softwareReset() {
        if (DEBUG) {
            Log.d(TAG, "resetUHFSoft begin");
        }
        // Returns the parser's verdict on the reset reply; false when the reader sends nothing
        // back.
        byte[] data = uhfProtocolParse.getSetSoftResetSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        boolean bSuc = uhfProtocolParse.parseSetSoftResetData(recevieData);
        if (DEBUG) {
            Log.d(TAG, "resetUHFSoft emd");
        }
        return bSuc;
    }

    /**
     * 设置天线端口
     *
     * @param ant 最左边为天线1, 最右边为天线16。
     * @return true 设置成功 false 设置失败
     */
    @Override
    public boolean setAnt(byte[] ant) {
        // Rejects null or more than 16 entries; a shorter array is zero-padded, so the antennas it
        // does not mention are switched off.
        if (ant == null || ant.length > 16) {
            return false;
        }
        byte[] ants = new byte[16];
        if (ant.length < 16) {
            for (int i = 0; i < ant.length; i++) {
                ants[i] = ant[i];
            }
        } else {
            // With exactly 16 entries the caller's array is read in place; it is never written to.
            ants = ant;
        }

        // Builds a big-endian 16-bit mask: index 1 holds antennas 1-8 (bit 0 = antenna 1) and
        // index 0 holds antennas 9-16. Only an entry equal to 1 sets its bit. Example: ant =
        // {1,0,1} gives {0x00, 0x05}; antenna 9 alone gives {0x01, 0x00}.
        byte[] ants_data = new byte[2];
        // 大端
        // 1
        if (ants[0] == 1) {
            // The int literals fit in a byte, and compound assignment narrows the result back to
            // byte, so 0x0080 sets bit 7 and leaves the byte negative, which is still the intended
            // bit pattern.
            ants_data[1] |= 0x0001;
        }
        // 2
        if (ants[1] == 1) {
            ants_data[1] |= 0x0002;
        }
        // 3
        if (ants[2] == 1) {
            ants_data[1] |= 0x0004;
        }
        // 4
        if (ants[3] == 1) {
            ants_data[1] |= 0x0008;
        }
        // 5
        if (ants[4] == 1) {
            ants_data[1] |= 0x0010;
        }
        // 6
        if (ants[5] == 1) {
            ants_data[1] |= 0x0020;
        }
        // 7
        if (ants[6] == 1) {
            ants_data[1] |= 0x0040;
        }
        // 8
        if (ants[7] == 1) {
            ants_data[1] |= 0x0080;
        }
        // 9
        if (ants[8] == 1) {
            ants_data[0] |= 0x0001;
        }
        // 10
        if (ants[9] == 1) {
            ants_data[0] |= 0x0002;
        }
        // 11
        if (ants[10] == 1) {
            ants_data[0] |= 0x0004;
        }
        // 12
        if (ants[11] == 1) {
            ants_data[0] |= 0x0008;
        }
        // 13
        if (ants[12] == 1) {
            ants_data[0] |= 0x0010;
        }
        // 14
        if (ants[13] == 1) {
            ants_data[0] |= 0x0020;
        }
        // 15
        if (ants[14] == 1) {
            ants_data[0] |= 0x0040;
        }
        // 16
        if (ants[15] == 1) {
            ants_data[0] |= 0x0080;
        }
        // The two-byte mask is framed and exchanged; parseSetAntData decides success from the
        // reply.
        byte[] data = uhfProtocolParse.setAntSendData((char) 0x1, ants_data);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetAntData(recevieData);
    }

    /**
     * 获取天线端口
     *
     * @return 最左边为天线1, 最右边为天线16。
     */
    @Override
    public byte[] getAnt() {
        // Inverse of setAnt: the parsed two-byte mask is expanded into 16 entries of 0 or 1, with
        // antenna 1 first.
        byte[] data = uhfProtocolParse.getAntSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        byte[] ants;
        ants = uhfProtocolParse.parseGetAntData(recevieData);
        // A parsed mask shorter than two bytes cannot be expanded, so null is returned.
        if (ants == null || ants.length < 2) {
            return null;
        }
        // Each entry masks one bit and shifts it down, so it is 0 or 1 even for bit 7 of a
        // negative byte. Example: ants = {0x01, 0x05} gives result[0] = 1, result[2] = 1,
        // result[8] = 1 and zeros elsewhere.
        byte[] result = new byte[16];
        result[0] = (byte) (ants[1] & 0x01);
        result[1] = (byte) ((ants[1] & 0x02) >> 1);
        result[2] = (byte) ((ants[1] & 0x04) >> 2);
        result[3] = (byte) ((ants[1] & 0x08) >> 3);
        result[4] = (byte) ((ants[1] & 0x10) >> 4);
        result[5] = (byte) ((ants[1] & 0x20) >> 5);
        result[6] = (byte) ((ants[1] & 0x40) >> 6);
        result[7] = (byte) ((ants[1] & 0x80) >> 7);
        result[8] = (byte) (ants[0] & 0x01);
        result[9] = (byte) ((ants[0] & 0x02) >> 1);
        result[10] = (byte) ((ants[0] & 0x04) >> 2);
        result[11] = (byte) ((ants[0] & 0x08) >> 3);
        result[12] = (byte) ((ants[0] & 0x10) >> 4);
        result[13] = (byte) ((ants[0] & 0x20) >> 5);
        result[14] = (byte) ((ants[0] & 0x40) >> 6);
        result[15] = (byte) ((ants[0] & 0x80) >> 7);
        return result;
    }

    /**
     * 设置天线工作时间
     *
     * @param workTime 天线工作时间10-65535
     * @return true 设置成功 false 设置失败
     */
    @Override
    public boolean setAntWorkTime(byte antNo, int workTime) {
        // Only 10 to 65535 inclusive is accepted; out-of-range values throw instead of returning
        // false, so callers must catch IllegalArgumentException or validate first.
        if (workTime < 10 || workTime > 0xFFFF) {
            throw new IllegalArgumentException("WorkTime error !");
        }

        // The antenna number goes into the frame unchecked; the reader's reply decides whether it
        // was valid.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().setAntWorkTimeSendData(antNo, workTime);
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null || recBytes.length == 0) {
            return false;
        }

        boolean result = UHFProtocolParseUrxFromJava.getInstance().parseSetAntWorkTimeReceiveData(recBytes);

        if (DEBUG) {
            Log.d(TAG, "setAntWorkTime() err :" + result);
        }
        return result;
    }

    /**
     * 获取天线工作时间
     *
     * @return 天线工作时间。出现错误-1，其他正常值
     */
    @Override
    public int getAntWorkTime(byte antNo) {
        // -1 means no reply; any other value is what the parser decoded, and that may itself be an
        // error value.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().getAntWorkTimeSendData(antNo);
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null || recBytes.length == 0) {
            return -1;
        }

        int result = UHFProtocolParseUrxFromJava.getInstance().parseGetAntWorkTimeReceiveData(recBytes);

        if (DEBUG) {
            Log.d(TAG, "getAntWorkTime() result :" + result);
        }
        return result;
    }

    /**
     * 获取工作模式
     *
     * @return 工作模式。-1 获取失败
     */
    @Override
    public int getWorkMode() {
        // Unlike most methods, only a null reply is treated as failure here, and an empty reply
        // goes on to the parser.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().getWorkModeSendData();
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null) {
            return -1;
        }

        return UHFProtocolParseUrxFromJava.getInstance().parseGetWorkModeReceiveData(recBytes);
    }

    /**
     * 设置工作模式
     *
     * @param workMode 工作模式
     * @return true为发送成功，false为失败
     */
    @Override
    public boolean setWorkMode(int workMode) {
        // The mode is passed through without checking its range; the reply parser decides success.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().setWorkModeSendData(workMode);
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null) {
            return false;
        }

        return UHFProtocolParseUrxFromJava.getInstance().parseSetWorkModeReceiveData(recBytes);
    }

    /**
     * 触发工作方式参数
     *
     * @param readTime  读卡时间
     * @param interval  读卡间隔
     * @param outputPwr 输入触发功率
     * @param outputIO  输出IO状态
     * @return true为设置结果成功，false为失败
     */
    @Override
    public boolean setTriggerWorkModePara(int readTime, int interval, int outputPwr, int outputIO) {
        // All four trigger parameters go into the frame as given, with no range checks on this
        // side.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().setTriggerWorkModeParaSendData(readTime, interval, outputPwr, outputIO);
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null) {
            return false;
        }

        return UHFProtocolParseUrxFromJava.getInstance().parseSetTriggerWorkModeParaReceiveData(recBytes);
    }

    /**
     * 获取触发工作方式参数
     *
     * @return 触发工作方式参数，失败返回null
     */
    @Override
    public int[] getTriggerWorkModePara() {
        // Returns the parser's int array, or null when the reader does not answer.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().getTriggerWorkModeParaSendData();
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null) {
            return null;
        }
        return UHFProtocolParseUrxFromJava.getInstance().parseGetTriggerWorkModeParaReceiveData(recBytes);
    }

    /**
     * 获取机身输入和输出状态
     *
     * @return 输入和输出状态，失败返回null
     */
    @Override
    public byte[] getInputStatus() {
        // Reads the I/O state with an I/O control request; the byte array comes straight from the
        // parser.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().getIOControlSendData();
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null) {
            return null;
        }
        return UHFProtocolParseUrxFromJava.getInstance().parseGetIOControlReceiveData(recBytes);
    }

    /**
     * 控制继电器
     *
     * @param mode 继电器状态
     * @return true设置成功，false设置失败
     */
    @Override
    public boolean setRelayStatus(byte mode) {
        // Reuses the I/O control frame with two fixed leading arguments and the caller's mode as
        // the relay state.
        byte[] sendBytes = UHFProtocolParseUrxFromJava.getInstance().setIOControlSendData((byte) 0x01, (byte) 0x01, mode);
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null) {
            return false;
        }

        return UHFProtocolParseUrxFromJava.getInstance().parseSetIOControlReceiveData(recBytes);
    }


    /**
     * 获取发射功率
     *
     * @return 发射功率，-1 获取失败
     */
    @Override
    public int getPower() {
        // -1 for a missing reply; otherwise the parser's decoded power value, which the debug log
        // labels err.
        byte[] data = uhfProtocolParse.getPowerSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return -1;
        }

        int err = uhfProtocolParse.parseGetPowerData(recevieData);
        if (DEBUG) {
            Log.d(TAG, "getPower() err :" + err);
        }
        return err;
    }

    /**
     * 设置发射功率
     *
     * @param power 发射功率值:dBm
     * @return true 设置成功 false 设置失败
     */
    @Override
    public boolean setPower(int power) {
        // The power value is framed as given; range checking, if any, happens in the parser or on
        // the reader.
        byte[] data = uhfProtocolParse.setPowerSendData(power);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        boolean err = uhfProtocolParse.parseSetPowerData(recevieData);
        if (DEBUG) {
            Log.d(TAG, "setPower() err :" + err);
        }
        return err;
    }


    /**
     * 获取频点标识
     *
     * @return 频点配置对应的Index，-1 获取失败
     */
    @Override
    public int getFrequencyMode() {
        // The parser yields a byte that is widened to int, so a byte value of 0x80 or above comes
        // back negative rather than as 128 to 255.
        byte[] sendBytes = uhfProtocolParse.getFrequencyModeSendData();
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null || recBytes.length == 0) {
            return -1;
        }
        byte index = uhfProtocolParse.parseGetFrequencyModeData(recBytes);
        if (DEBUG) {
            Log.d(TAG, "getFrequencyMode() err :" + index);
        }
        return index;
    }

    /**
     * 设置频点
     *
     * @param freIndex 频点配置对应的Index
     * @return True 设置成功，False 设置失败
     */
    @Override
    public boolean setFrequencyMode(int freIndex) {
        // The index goes out unchecked; success is read from the reply.
        byte[] sendBytes = uhfProtocolParse.setFrequencyModeSendData(freIndex);
        byte[] recBytes = usb.sendAndReceive(sendBytes);
        if (recBytes == null || recBytes.length == 0) {
            return false;
        }
        boolean err = uhfProtocolParse.parseSetFrequencyModeData(recBytes);
        if (DEBUG) {
            Log.d(TAG, "setFrequencyMode() err :" + err);
        }
        return err;
    }

    /**
     * The fixed session, address and count values are ignored by the private overload, so this is
     * simply a start-inventory call.
     */
    @Override
    public boolean startInventoryTag() {
        return startInventoryTag(0, 0, 6);
    }


    /**
     * 发送开始盘点指令（参数未使用）
     *
     * @return 指令是否发送成功
     */
    private synchronized boolean startInventoryTag(int session, int addr, int addrCount) {
        // Synchronized so overlapping start calls are serialized. A write returning 0 or less
        // fails before the receive path starts; otherwise receiving begins and the thread sleeps
        // 100 ms before reporting success.
        byte[] data = uhfProtocolParse.getStartInventoryTagSendData();
        int length = usb.write(data, true);
        if (length <= 0) {
            return false;
        }
        usb.startReceive();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            // An interrupt during the sleep is only printed; the method still returns true and the
            // interrupt flag is not restored.
            e1.printStackTrace();
        }
        return true;
    }

    /**
     * 从串口缓存读取出标签
     *
     * @return UHF标签字段内容
     */
    @Override
    public UHFTAGInfo readTagFromBuffer() {
        // Takes the next tag gathered by the USB connection's receive path; it is meaningful only
        // between startInventoryTag and stopInventory.
        return usb.readTagFromBuffer();
    }

    @Override
    public boolean stopInventory() {
        // The stop frame is sent without waiting for a reply, then receiving is stopped; the
        // method reports true regardless of whether the reader acted on it.
        byte[] data = uhfProtocolParse.getStopInventorySendData();
        usb.send(data);
        usb.stopReceive();
        return true;
    }

    /**
     * 生成6C锁区配置值
     *
     * @param lockRegions 要设置的锁区集合
     * @param type        锁定模式，取值 16、32、48 或 64
     * @return 锁区配置值
     */
    @Override
    public String generateLockCode(ArrayList<Integer> lockRegions, int type) {
        // A null or empty region list or a negative type gives null; of the remaining types only
        // 16, 32, 48 and 64 are encoded and any other throws. Example: type 20 throws, type -1
        // returns null.
        if (lockRegions == null || lockRegions.size() == 0 || type < 0) {
            return null;
        }
        switch (type) {
            case 16:
            case 32:
            case 48:
            case 64:
                return UHFProtocolParseUrxFromJava.getInstance().generateLockCode(lockRegions, type);
            default:
                throw new IllegalArgumentException("lockMode error");
        }

    }

    @Override
    public boolean lockMem(String password, int lockBank, int type, int lockMem, String epc, String killPwd) {
        // All lock parameters are framed by the parser; false covers both a missing reply and a
        // reply the parser rejects.
        byte[] data = uhfProtocolParse.getLockSendData(password, lockBank, type, lockMem, epc, killPwd);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        boolean existed = uhfProtocolParse.parseLockData(recevieData);
        if (DEBUG) {
            Log.d(TAG, "lockMem() err :" + existed);
        }
        return existed;
    }

    /**
     * Shorthand lock that forwards the password and kill password to the full overload with
     * lockBank 1, type 0, lockMem 0 and an empty EPC.
     */
    @Override
    public boolean lockMem(String password, String killPwd) {
        // 密码 lockBank lockType lockMem epc killPwd
        StringUtility.hexString2Chars(password);
        char[] lockBank = new char[1];
        lockBank[0] = '\0';
        StringUtility.hexString2Chars(killPwd);
        boolean bSuc = lockMem(password, 1, 0, 0, "", killPwd);

        if (bSuc) {
            return true;
        } else {
            if (DEBUG) {
                Log.d(TAG, "lockMem() err :" + bSuc);
            }
            return false;
        }

    }

    @Override
    public boolean uhfGBTagLock(String uhf_Password, int lockType, int lockDataArea, int lockDataType) {
        // Shorthand GB lock: mem 0x01, the caller's lockType, lockDataArea 0x00, EPC "00", then
        // the caller's lock type and area fill the last three parameters.
        return uhfGBTagLock(uhf_Password, 0x01, 0x00, 0x00, "00", lockType, lockDataArea, lockDataType);
    }

    @Override
    public boolean uhfGBTagLock(String uhf_Password, int mem, int lockType, int lockDataArea, String epc, int lockDataType, int checkArea, int checkMember) {
        // The int arguments cast to char keep only their low 16 bits; values from 0 to 65535 pass
        // unchanged.
        byte[] data = uhfProtocolParse.GBTagLockSendData(uhf_Password, (char) mem, lockType, lockDataArea, epc, (char) lockDataType, (char) checkArea, (char) checkMember);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        boolean existed = uhfProtocolParse.parseGBTagLockData(recevieData);
        if (DEBUG) {
            Log.d(TAG, "uhfGBTagLock() err :" + existed);
        }
        return existed;
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        // One synchronous inventory round: null when nothing comes back, otherwise the parser's
        // tag object.
        byte[] data = uhfProtocolParse.getInventorySingleTagSendData();
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        return uhfProtocolParse.parseInventorySingleTagData(recevieData);
    }

    @Override
    public String readData(String accessPwd, int bank, int add, int length) {
        // The short form requires a non-empty hex password and otherwise returns null without
        // contacting the reader; it then calls the full form with filter values 0x01, 0x00, 0x00
        // and filter data "00".
        if (StringUtility.isEmpty(accessPwd) || !StringUtility.isHexNumberRex(accessPwd)) {
            return null;
        }

        return readData(accessPwd, 0x01, 0x00, 0x00, "00", bank, add, length);
    }

    @Override
    public String readData(String uhf_Password, int area, int mem, int addr, String filterData, int fullMem, int targetAddr, int dateLength) {
        // Returns the parser's string from the reply, or null when the reply is missing or empty.
        byte[] data = uhfProtocolParse.getReadSendData(uhf_Password, area, mem, addr, filterData, fullMem, targetAddr, dateLength);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        return uhfProtocolParse.parseReadData(recevieData);
    }

    @Override
    public boolean writeData(String accessPwd, int bank, int add, int length, String data16) {
        // The short write form checks only that the password and data are non-empty, not that they
        // are hex, and then fills the filter values with fixed defaults including 0x20 for mem.
        if (StringUtility.isEmpty(accessPwd)) {
            return false;
        }
        if (StringUtility.isEmpty(data16)) {
            return false;
        }
        return writeData(accessPwd, 0x01, 0x20, 0x00, "00", bank, add, length, data16);
    }

    @Override
    public boolean writeData(String uhf_Password, int area, int mem, int addr, String filterData, int fullMem, int targetAddr, int dateLength, String data16) {
        // Success requires a non-empty reply that parseWriteData accepts.
        byte[] data = uhfProtocolParse.getWriteSendData(uhf_Password, area, mem, addr, filterData, fullMem, targetAddr, dateLength, data16);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseWriteData(recevieData);
    }

    @Override
    public boolean blockWriteData(String uhf_Password, int startArea, int startMem, int startAddr, String filterData,
                                  int wordCount, int writeMem, int wordPtr, String hexData) {
        // The area, word count and word pointer are narrowed to char for the frame builder,
        // keeping their low 16 bits.
        byte[] data = uhfProtocolParse.blockWriteDataSendData(uhf_Password, (char) startArea, startMem, startAddr, filterData, (char) wordCount, writeMem,
                (char) wordPtr, hexData);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseBlockWriteData(recevieData);
    }

    @Override
    public boolean eraseData(String uhf_Password, int startArea, int startMem, int startAddr, String filterData,
                             int wordCount, int eraseMem, int eraseAddr) {
        // Same narrowing as blockWriteData; the erase frame carries the filter fields followed by
        // the target bank and address.
        byte[] data = uhfProtocolParse.blockEraseDataSendData(uhf_Password, (char) startArea, startMem, startAddr, filterData, (char) wordCount, eraseMem,
                (char) eraseAddr);
        byte[] recevieData = usb.sendAndReceive(data);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseBlockEraseDataData(recevieData);
    }

    @Override
    public boolean eraseData(String accessPwd, int bank, int startAddress, int len) {
        // Shorthand erase with the same fixed filter defaults as the short readData form.
        return eraseData(accessPwd, 0x01, 0x00, 0x00, "00", bank, startAddress, len);
    }

    @Override
    public boolean setFilter(int bank, int startAddress, int len, String data) {
        // The bank is narrowed to char; the start address, length and filter data go to the frame
        // builder as given.
        byte[] sendData = uhfProtocolParse.setFilterSendData((char) bank, startAddress, len, data);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetFilterData(recevieData);
    }

    @Override
    public boolean killTag(String accessPwd) {
        // Shorthand kill with all filter fields zero and filter data "00".
        return killTag(accessPwd, 0x00, 0x00, 0x00, "00");
    }

    @Override
    public boolean killTag(String uhf_Password, int mem, int addr, int ptr, String filterData) {
        byte[] sendData = uhfProtocolParse.getKillSendData(uhf_Password, mem, addr, ptr, filterData);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        boolean existed = uhfProtocolParse.parseKillData(recevieData);

        return existed;
    }

    @Override
    public boolean setProtocol(int protocol) {
        // The protocol code is sent as given and returned success comes from the reply parser.
        byte[] sendData = uhfProtocolParse.setProtocolSendData(protocol);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetProtocolData(recevieData);
    }

    @Override
    public int getProtocol() {
        // -1 signals no reply; otherwise the parser's decoded protocol code.
        byte[] sendData = uhfProtocolParse.getProtocolSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return -1;
        }
        return uhfProtocolParse.parseGetProtocolData(recevieData);
    }

    @Override
    public boolean setFreHop(float stepFrequenc) {
        // The step is scaled by 1000 and truncated toward zero. Example: 902.75 becomes 902750,
        // while 0.0004 becomes 0.
        byte[] sendData = uhfProtocolParse.setJumpFrequencySendData((int) (stepFrequenc * 1000));
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetJumpFrequencyData(recevieData);
    }

    @Override
    public boolean setRFLink(int mode) {
        // Mode is sent unchecked; -1 from getRFLink marks a missing reply.
        byte[] sendData = uhfProtocolParse.setRFLinkSendData(mode);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetRFLinkData(recevieData);
    }

    @Override
    public int getRFLink() {
        byte[] sendData = uhfProtocolParse.getRFLinkSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return -1;
        }
        return uhfProtocolParse.parseGetRFLinkData(recevieData);
    }

    @Override
    public boolean setFastID(boolean existed) {
        // The boolean is mapped to 1 for on and 0 for off before framing.
        byte[] sendData = uhfProtocolParse.setFastIdSendData(existed ? 1 : 0);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseFastIdData(recevieData);
    }

    @Override
    public boolean setTagFocus(boolean existed) {
        // Same on/off mapping as setFastID, passed as a char.
        byte[] sendData = uhfProtocolParse.setTagfocusSendData(existed ? (char) 1 : (char) 0);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetTagfocusData(recevieData);
    }

    @Override
    public boolean setEPCMode() {
        // Selects EPC-only inventory output; the reply parser decides success.
        byte[] sendData = uhfProtocolParse.setEPCModeSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetEPCModeData(recevieData);
    }

    @Override
    public boolean setEPCAndTIDMode() {
        byte[] sendData = uhfProtocolParse.setEPCAndTIDModeSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetEPCAndTIDModeData(recevieData);
    }

    @Override
    public boolean setEPCAndTIDUserMode(int startAddr, int len) {
        // The start address and length for the user area go into the frame as given.
        byte[] sendData = uhfProtocolParse.setEPCAndTIDUserModeSendData(startAddr, len);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }

        return uhfProtocolParse.parseSetEPCAndTIDUserModeData(recevieData);
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {
        // The query frame is built with both arguments zero; the parser's byte array is returned
        // as is.
        byte[] sendData = uhfProtocolParse.getEPCTIDModeSendData((char) 0, (char) 0);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }
        return uhfProtocolParse.parseGetEPCTIDModeData(recevieData);
    }

    @Override
    public boolean setEPCAndTIDUserModeEx(int startAddrEPC, int lenEPC, int startAddrTID, int lenTID,
                                          int startAddrUser) {
        return false;
    }

    @Override
    public int getEPCAndTIDUserModeEx(int[] startAddrEPC, int[] lenEPC, int[] startAddrTID, int[] lenTID) {
        return 0;
    }

    @Override
    public int getTemperature() {
        // -1 for a missing reply; otherwise the parsed temperature, so a decoded -1 cannot be told
        // apart from no reply.
        byte[] sendData = uhfProtocolParse.getTemperatureSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return -1;
        }
        return uhfProtocolParse.parseTemperatureData(recevieData);
    }

    @Override
    public boolean uhfBlockPermalock(String uhf_Password, int filterBank, int filterPtr, int filterCnt,
                                     String filterData, int bank, int readLock, int startBlock, int blockCount,
                                     byte[] mask) {
        return false;
    }

    @Override
    public boolean setGen2(int target, int action, int t, int q, int startQ, int minQ, int maxQ,
                           int dr, int coding, int p, int sel, int session, int g, int linkFrequency) {
        // The parameter dump is assembled only when DEBUG is on, so normal runs skip the string
        // building.
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("target=");
            sb.append(String.valueOf(target));
            sb.append(",action=");
            sb.append(String.valueOf(action));
            sb.append(",t=");
            sb.append(String.valueOf(t));
            sb.append(",q=");
            sb.append(String.valueOf(q));
            sb.append(",startQ=");
            sb.append(String.valueOf(startQ));
            sb.append(",minQ=");
            sb.append(String.valueOf(minQ));
            sb.append(",maxQ=");
            sb.append(String.valueOf(maxQ));
            sb.append(",dr=");
            sb.append(String.valueOf(dr));
            sb.append(",coding=");
            sb.append(String.valueOf(coding));
            sb.append(", p=");
            sb.append(String.valueOf(p));
            sb.append(",Sel=");
            sb.append(String.valueOf(sel));
            sb.append(",Session=");
            sb.append(String.valueOf(session));
            sb.append(",g=");
            sb.append(String.valueOf(g));
            sb.append(",linkFrequency=");
            sb.append(String.valueOf(linkFrequency));

            if (DEBUG) {
                Log.d(TAG, sb.toString());
            }
        }

        // Each int is narrowed to char, keeping the low 16 bits. Example: 65537 becomes 1, while
        // ordinary small values pass unchanged.
        byte[] sendData = uhfProtocolParse.setGen2SendData((char) target, (char) action, (char) t, (char) q,
                (char) startQ, (char) minQ, (char) maxQ,
                (char) dr, (char) coding, (char) p, (char) sel,
                (char) session, (char) g, (char) linkFrequency);

        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetGen2Data(recevieData);
    }

    @Override
    public char[] getGen2() {
        byte[] sendData = uhfProtocolParse.getGen2SendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return null;
        }

        // A null from the parser, as well as a missing reply, gives null.
        byte[] data = uhfProtocolParse.parseGetGen2Data(recevieData);

        if (data == null) {
            return null;
        }

        // The debug dump reads indexes 0 through 13, so with DEBUG on the parsed array must hold
        // at least 14 entries.
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("target data[0]=");
            sb.append(String.valueOf(data[0]));
            sb.append(",action data[1]=");
            sb.append(String.valueOf(data[1]));
            sb.append(",t data[2]=");
            sb.append(String.valueOf(data[2]));
            sb.append(",q data[3]=");
            sb.append(String.valueOf(data[3]));
            sb.append(",startQ data[4]=");
            sb.append(String.valueOf(data[4]));
            sb.append(",minQ data[5]=");
            sb.append(String.valueOf(data[5]));
            sb.append(",maxQ data[6]=");
            sb.append(String.valueOf(data[6]));
            sb.append(",dr data[7]=");
            sb.append(String.valueOf(data[7]));
            sb.append(",coding data[8]=");
            sb.append(String.valueOf(data[8]));
            sb.append(", p data[9]=");
            sb.append(String.valueOf(data[9]));
            sb.append(",Sel data[10]=");
            sb.append(String.valueOf(data[10]));
            sb.append(",Session data[11]=");
            sb.append(String.valueOf(data[11]));
            sb.append(",g data[12]=");
            sb.append(String.valueOf(data[12]));
            sb.append(",linkFrequency data[13]=");
            sb.append(String.valueOf(data[13]));

            if (DEBUG) {
                Log.d(TAG, sb.toString());
            }
        }
        // Converts the whole parsed byte array to chars with StringUtility, so the result has the
        // same length as the parsed data.
        return StringUtility.bytesTochars(data, data.length);
    }

    @Override
    public boolean setPwm(int outHigh, int outLow) {
        return false;
    }

    @Override
    public int[] getPwm() {
        return new int[0];
    }

    @Override
    public boolean setQTPara(boolean isMemOperate) {
        return false;
    }

    @Override
    public int[] getQTPara() {
        return new int[0];
    }

    @Override
    public boolean setCW(int cwModen) {
        // The CW mode is narrowed to char and framed; success comes from the reply.
        byte[] sendData = uhfProtocolParse.setCWSendData((char) cwModen);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseSetCWData(recevieData);
    }

    @Override
    public int getCW() {
        // -1 signals no reply; otherwise the parsed CW state.
        byte[] sendData = uhfProtocolParse.getCWSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return -1;
        }
        return uhfProtocolParse.parseGetCWData(recevieData);
    }

    @Override
    public boolean uhfJump2Boot() {
        // Requests the switch into boot mode with a fixed argument of 0x01; the reply parser
        // reports whether the reader accepted it.
        byte[] sendData = uhfProtocolParse.uhfJump2BootSendData((char) 0x01);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseUHFJump2BootData(recevieData);
    }

    @Override
    public boolean uhfStartUpdate() {
        // Sends the start-update frame and waits for the reader's answer; a missing reply counts
        // as failure.
        byte[] sendData = uhfProtocolParse.uhfStartUpdateSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseUHFStartUpdateData(recevieData);
    }

    @Override
    public boolean uhfUpdating(byte[] data) {
        // Always sends exactly 64 bytes: shorter input is zero-padded and longer input is cut.
        // Example: 40 bytes leaves bytes 40 to 63 as zero; 100 bytes sends only the first 64, so
        // callers must split data into 64-byte chunks.
        byte[] packet = new byte[64];
        if (data.length < 64) {
            for (int i = 0; i < data.length; i++) {
                packet[i] = data[i];
            }
        } else {
            for (int i = 0; i < 64; i++) {
                packet[i] = data[i];
            }
        }

        byte[] sendData = uhfProtocolParse.uhfUpdatingSendData(packet);
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseUHFUpdatingData(recevieData);
    }

    @Override
    public boolean uhfStopUpdate() {
        // Ends the update with a final request/reply exchange; false when there is no reply or the
        // parser rejects it.
        byte[] sendData = uhfProtocolParse.UHFStopUpdateSendData();
        byte[] recevieData = usb.sendAndReceive(sendData);
        if (recevieData == null || recevieData.length == 0) {
            return false;
        }
        return uhfProtocolParse.parseUHFStopUpdateData(recevieData);
    }

    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        // Replaces any earlier listener; the new one is not told the current status and hears only
        // later changes.
        btStatusCallback = callback;
    }

    @Override
    public boolean isWorking() {
        // Delegates to the USB connection, and reports false when there is none.
        return (this.usb != null ? this.usb.isWorking() : false);
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return connectionStatus;
    }

    /**
     * The callback runs before the field is updated, so a listener that calls getConnectStatus
     * still sees the previous status.
     */
    private void setConnectStatus(ConnectionStatus status, Object device) {
        if (btStatusCallback != null) {
            btStatusCallback.getStatus(status, device);
        }
        connectionStatus = status;
    }
}
