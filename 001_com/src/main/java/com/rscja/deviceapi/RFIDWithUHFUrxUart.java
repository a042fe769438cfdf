/*
 * Gives one shared UHF reader object that carries out each reader call. Tag inventory, read,
 * write, lock, kill, radio settings, firmware update and connection status calls are passed
 * unchanged to the RFIDWithUHFUART held in uhfuart. Beep, network address, destination address,
 * antenna mask, antenna work time, work mode, trigger, input and relay calls go straight to the
 * DeviceAPI singleton, and most of them turn its int result into a boolean where 0 means success.
 * The forwarded methods use uhfuart directly, so they depend on it having been built by the
 * constructor or by init. The class keeps no state of its own between calls beyond that one inner
 * reader.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.text.TextUtils;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHFURx;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;

/**
 * Callers get the single instance through getInstance. A second reader cannot be made from outside
 * because the constructor is private.
 */
public class RFIDWithUHFUrxUart extends UhfBase implements IUHFURx {
    /**
     * Log tag used by the debug output of the beep, IP and destination address methods.
     */
    private final static String TAG = StringUtility.tagPrefix + "UHF";

    /**
     * Looks the DeviceAPI singleton up on each call. Every method that talks to the hardware
     * directly goes through it.
     */
    private DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 设备实例
     */
    private static RFIDWithUHFUrxUart single = null;

    /**
     * Receives every forwarded call. It is null only if building RFIDWithUHFUART threw
     * ConfigurationException in the constructor and no later init call has managed to build it.
     */
    private RFIDWithUHFUART uhfuart = null;

    protected DeviceConfiguration config;

    private RFIDWithUHFUrxUart() {
        try {
            // If construction fails, the exception is only printed and uhfuart stays null. init
            // tries the construction again and returns false if it still fails.
            uhfuart = new RFIDWithUHFUART();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取实例
     */
    public synchronized static RFIDWithUHFUrxUart getInstance() {
        // The first call creates the single instance under the class lock. Every later call
        // returns that same object.
        if (single == null) {
            synchronized (RFIDWithUHFUrxUart.class) {
                if (single == null) {
                    single = new RFIDWithUHFUrxUart();
                }
            }
        }
        return single;
    }

    @Override
    public synchronized boolean init(Context context) {
        // Retries the construction that may have failed in the private constructor. A failure here
        // is reported to the caller as false rather than thrown.
        if (uhfuart == null) {
            try {
                uhfuart = new RFIDWithUHFUART();
            } catch (ConfigurationException e) {
                e.printStackTrace();
                return false;
            }
        }
        // A reader that is already connected is not initialised a second time, so repeated init
        // calls return true without touching the port again.
        if (uhfuart.getConnectStatus() == ConnectionStatus.CONNECTED) {
            return true;
        }

        // Otherwise the outcome of connecting is whatever the inner reader's init reports.
        return uhfuart.init(context);
    }

    @Override
    public boolean free() {
        // Releases the inner reader only. The singleton and uhfuart stay in place, so init can be
        // called again afterwards.
        return uhfuart.free();
    }

    public synchronized void setUart(String uart) {
        // The port name is not stored here; it is handed on to the inner reader.
        uhfuart.setUart(uart);
    }

    @Override
    public String getVersion() {
        return uhfuart.getVersion();
    }

    @Override
    public int getPower() {
        return uhfuart.getPower();
    }

    @Override
    public boolean setPower(int power) {
        return uhfuart.setPower(power);
    }

    @Override
    public int getFrequencyMode() {
        return uhfuart.getFrequencyMode();
    }

    @Override
    public boolean setFrequencyMode(int mode) {
        return uhfuart.setFrequencyMode(mode);
    }

    @Override
    public boolean startInventoryTag() {
        // Starting, polling with readTagFromBuffer and stopping all go to the same inner reader,
        // so the inventory state lives there and not in this class.
        return uhfuart.startInventoryTag();
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        return uhfuart.readTagFromBuffer();
    }

    @Override
    public boolean stopInventory() {
        return uhfuart.stopInventory();
    }

    @Override
    public String generateLockCode(ArrayList<Integer> operateList, int eleListSize) {
        return uhfuart.generateLockCode(operateList, eleListSize);
    }

    @Override
    public boolean lockMem(String pwd, int type, int subType, int num, String hard,
                           String epc) {
        return uhfuart.lockMem(pwd, type, subType, num, hard, epc);
    }

    @Override
    public boolean lockMem(String lockStr, String hard) {
        return uhfuart.lockMem(lockStr, hard);
    }

    @Override
    public boolean uhfGBTagLock(String accessPwd, int num, int mem, int mode) {
        return uhfuart.uhfGBTagLock(accessPwd, num, mem, mode);
    }

    @Override
    public boolean uhfGBTagLock(String accessPwd, int num, int mem, int mode, String data,
                                int type, int offset, int len) {
        return uhfuart.uhfGBTagLock(accessPwd, num, mem, mode, data, type, offset, len);
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        return uhfuart.inventorySingleTag();
    }

    @Override
    public String readData(String accessPwd, int bank, int ptr, int len) {
        return uhfuart.readData(accessPwd, bank, ptr, len);
    }

    @Override
    public String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                           int bank, int ptr, int len) {
        return uhfuart.readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, len);
    }

    @Override
    public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int len, String data) {
        return uhfuart.writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, len, data);
    }

    @Override
    public boolean writeData(String accessPwd, int bank, int ptr, int len, String data) {
        return uhfuart.writeData(accessPwd, bank, ptr, len, data);
    }

    @Override
    public boolean blockWriteData(String pwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                  int bank, int ptr, int len, String data) {
        return uhfuart.blockWriteData(pwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, len, data);
    }

    @Override
    public boolean eraseData(String pwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int len) {
        return uhfuart.eraseData(pwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, len);
    }

    @Override
    public boolean eraseData(String pwd, int bank, int ptr, int len) {
        return uhfuart.eraseData(pwd, bank, ptr, len);
    }

    @Override
    public boolean setFilter(int fBank, int fPtr, int fLen, String fData) {
        return uhfuart.setFilter(fBank, fPtr, fLen, fData);
    }

    @Override
    public boolean killTag(String pwd) {
        return uhfuart.killTag(pwd);
    }

    @Override
    public boolean killTag(String epc, int num, int mem, int addr, String pwd) {
        return uhfuart.killTag(epc, num, mem, addr, pwd);
    }

    @Override
    public boolean setProtocol(int protocol) {
        return uhfuart.setProtocol(protocol);
    }

    @Override
    public int getProtocol() {
        return uhfuart.getProtocol();
    }

    @Override
    public boolean setFreHop(float range) {
        return uhfuart.setFreHop(range);
    }

    @Override
    public boolean setRFLink(int profile) {
        return uhfuart.setRFLink(profile);
    }

    @Override
    public int getRFLink() {
        return uhfuart.getRFLink();
    }

    @Override
    public boolean setFastID(boolean enable) {
        return uhfuart.setFastID(enable);
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        return uhfuart.setTagFocus(enable);
    }

    @Override
    public boolean setEPCMode() {
        return uhfuart.setEPCMode();
    }

    @Override
    public boolean setEPCAndTIDMode() {
        return uhfuart.setEPCAndTIDMode();
    }

    @Override
    public boolean setEPCAndTIDUserMode(int addr, int len) {
        return uhfuart.setEPCAndTIDUserMode(addr, len);
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {
        return uhfuart.getEPCAndTIDUserMode();
    }

    @Override
    public boolean setEPCAndTIDUserModeEx(int mode, int epc_offset, int epc_length, int user_offset,
                                          int user_length) {
        return uhfuart.setEPCAndTIDUserModeEx(mode, epc_offset, epc_length, user_offset, user_length);
    }

    @Override
    public int getEPCAndTIDUserModeEx(int[] epc_offset, int[] epc_len_per_block, int[] EPC_block_number, int[] user_offset) {
        return uhfuart.getEPCAndTIDUserModeEx(epc_offset, epc_len_per_block, EPC_block_number, user_offset);
    }

    @Override
    public int getTemperature() {
        return uhfuart.getTemperature();
    }

    @Override
    public boolean uhfBlockPermalock(String WorkARea, int AccessPwd, int ActionNum, int ActionBank, String Mask, int startAddr,
                                     int nMaskbitslenggth, int isJustInventoryLock, int blockInfoNum, byte[] blockInfo) {
        return uhfuart.uhfBlockPermalock(WorkARea, AccessPwd, ActionNum, ActionBank, Mask, startAddr, nMaskbitslenggth, isJustInventoryLock, blockInfoNum, blockInfo);
    }

    @Override
    public boolean setGen2(int q, int queryTarget, int queryRepeat, int multyQuery, int repeat, int multyRepeat, int sp, int jmp_step, int linkFreq, int start_q, int min_q, int max_q, int timeout, int multyTimeout) {
        return uhfuart.setGen2(q, queryTarget, queryRepeat, multyQuery, repeat, multyRepeat, sp, jmp_step, linkFreq, start_q, min_q, max_q, timeout, multyTimeout);
    }

    @Override
    public char[] getGen2() {
        return uhfuart.getGen2();
    }

    @Override
    public boolean setPwm(int pwmTimePeriod, int pwmCount) {
        return uhfuart.setPwm(pwmTimePeriod, pwmCount);
    }

    @Override
    public int[] getPwm() {
        return uhfuart.getPwm();
    }

    @Override
    public boolean setQTPara(boolean enable) {
        return uhfuart.setQTPara(enable);
    }

    @Override
    public int[] getQTPara() {
        return uhfuart.getQTPara();
    }

    @Override
    public boolean setCW(int onOff) {
        return uhfuart.setCW(onOff);
    }

    @Override
    public int getCW() {
        return uhfuart.getCW();
    }

    @Override
    public boolean uhfJump2Boot() {
        // The firmware steps (jump to boot, start, send data, stop) are each passed through as a
        // single call. This class does not check the order in which they are made.
        return uhfuart.uhfJump2Boot();
    }

    @Override
    public boolean uhfStartUpdate() {
        return uhfuart.uhfStartUpdate();
    }

    @Override
    public boolean uhfUpdating(byte[] fileBuf) {
        return uhfuart.uhfUpdating(fileBuf);
    }

    @Override
    public boolean uhfStopUpdate() {
        return uhfuart.uhfStopUpdate();
    }

    @Override
    public void setConnectionStatusCallback(
            ConnectionStatusCallback<Object> connectionStatusCallback) {
        // Registers the callback on the inner reader, so it reports that reader's connection
        // changes, the same status that init checks.
        uhfuart.setConnectionStatusCallback(connectionStatusCallback);
    }

    @Override
    public int getErrCode() {
        return uhfuart.getErrCode();
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return uhfuart.getConnectStatus();
    }

    @Override
    public boolean enableBeep() {
        // UHFSetBeep is given 1 to turn the beep on and 0 to turn it off. A native result of 0
        // counts as success.
        int result = getDeviceAPI().UHFSetBeep(1);
        return result == 0;
    }

    @Override
    public boolean disableBeep() {
        int result = getDeviceAPI().UHFSetBeep(0);
        return result == 0;
    }

    @Override
    public boolean isEnableBeep() {
        // Here the native result is read as the beep state itself, not as a status code. Only 1
        // means enabled, so any other value, including a failure code, reads as disabled.
        int result = getDeviceAPI().UHFGetBeep();
        LogUtility.myLogDebug(TAG, "isEnableBeep  result=" + result);
        return result == 1;
    }

    @Override
    public boolean setUhfReaderIP(UhfIpConfig ipConfig) {
        String ip = ipConfig.getIp();
        int port = ipConfig.getPort();
        String mask = ipConfig.getSubnetMask();
        String gateway = ipConfig.getGateway();
        LogUtility.myLogDebug(TAG, "ip=" + ip);
        LogUtility.myLogDebug(TAG, "port=" + port);
        // Bad input throws IllegalArgumentException instead of returning false, so callers must be
        // ready to catch it.
        if (!StringUtility.isIP(ip)) {
            throw new IllegalArgumentException("The ip is illegal");
        }

        // Only negative ports are rejected here.
        if (port < 0) {
            throw new IllegalArgumentException("The port is illegal");
        }

        if (TextUtils.isEmpty(mask)) {
            // An empty mask is replaced by a 24-bit mask.
            mask = "255.255.255.0";
        }

        if (TextUtils.isEmpty(gateway)) {
            gateway = ip.substring(0, ip.lastIndexOf(".")) + ".1";
        }
        LogUtility.myLogDebug(TAG, "mask=" + mask);
        LogUtility.myLogDebug(TAG, "gate=" + gateway);
        // The mask and gateway are checked after the defaults are filled in, so a defaulted value
        // goes through the same validation as a supplied one.
        if (!StringUtility.isIP(mask)) {
            throw new IllegalArgumentException("The subnet mask is illegal");
        }

        if (!StringUtility.isIP(gateway)) {
            throw new IllegalArgumentException("The gateway is illegal");
        }
        // Each dotted string is split into decimal octets. The cast to byte keeps the low 8 bits,
        // so octet 200 is stored as byte -56, which is the raw bit pattern 0xC8 sent to the
        // device.
        String[] temp = ("" + ip).split("\\.");
        String[] mask_a = ("" + mask).split("\\.");
        String[] gate_a = ("" + gateway).split("\\.");
        byte[] ipBuffer = new byte[4];
        ipBuffer[0] = (byte) Integer.parseInt(temp[0]);
        ipBuffer[1] = (byte) Integer.parseInt(temp[1]);
        ipBuffer[2] = (byte) Integer.parseInt(temp[2]);
        ipBuffer[3] = (byte) Integer.parseInt(temp[3]);

        byte[] ipMask = new byte[4];
        ipMask[0] = (byte) Integer.parseInt(mask_a[0]);
        ipMask[1] = (byte) Integer.parseInt(mask_a[1]);
        ipMask[2] = (byte) Integer.parseInt(mask_a[2]);
        ipMask[3] = (byte) Integer.parseInt(mask_a[3]);

        byte[] ipGateway = new byte[4];
        ipGateway[0] = (byte) Integer.parseInt(gate_a[0]);
        ipGateway[1] = (byte) Integer.parseInt(gate_a[1]);
        ipGateway[2] = (byte) Integer.parseInt(gate_a[2]);
        ipGateway[3] = (byte) Integer.parseInt(gate_a[3]);
        // A native result of 0 means the address, port, mask and gateway were accepted together.
        int result = getDeviceAPI().UHFSetIp(ipBuffer, port, ipMask, ipGateway);
        LogUtility.myLogDebug(TAG, "result=" + result);
        return result == 0;
    }

    @Override
    public UhfIpConfig getUhfReaderIP() {
        // UHFGetIp fills these arrays in place. The port array has two slots, but only the first
        // is used.
        byte[] ip = new byte[4];
        int[] port = new int[2];
        byte[] mask = new byte[4];
        byte[] gateway = new byte[4];
        int result = getDeviceAPI().UHFGetIp(ip, port, mask, gateway);
        if (result == 0) {
            StringBuilder sb_ip = new StringBuilder();
            // Masking with 0xFF turns each signed byte back into 0 to 255. For example, byte -56
            // becomes 200.
            sb_ip.append("" + (ip[0] & 0xFF)).append(".");
            sb_ip.append("" + (ip[1] & 0xFF)).append(".");
            sb_ip.append("" + (ip[2] & 0xFF)).append(".");
            sb_ip.append("" + (ip[3] & 0xFF));

            StringBuilder sb_gateway = new StringBuilder();
            sb_gateway.append("" + (gateway[0] & 0xFF)).append(".");
            sb_gateway.append("" + (gateway[1] & 0xFF)).append(".");
            sb_gateway.append("" + (gateway[2] & 0xFF)).append(".");
            sb_gateway.append("" + (gateway[3] & 0xFF));

            StringBuilder sb_mask = new StringBuilder();
            sb_mask.append("" + (mask[0] & 0xFF)).append(".");
            sb_mask.append("" + (mask[1] & 0xFF)).append(".");
            sb_mask.append("" + (mask[2] & 0xFF)).append(".");
            sb_mask.append("" + (mask[3] & 0xFF));

            // The gateway and mask are set after construction because the constructor used here
            // takes only the ip and the port.
            UhfIpConfig ipConfig = new UhfIpConfig(sb_ip.toString(), port[0]);
            ipConfig.setGateway(sb_gateway.toString());
            ipConfig.setSubnetMask(sb_mask.toString());

            return ipConfig;
        }

        // Returns null when the native call fails, not an empty config.
        return null;
    }

    @Override
    public UhfIpConfig getDestIP() {
        byte[] ip = new byte[4];
        int[] port = new int[2];
        LogUtility.myLogDebug(TAG, "------------getDestIP()------------");
        // Uses the same out-array pattern as getUhfReaderIP, but only an ip and a port come back.
        int result = getDeviceAPI().UHFGetDestIP(ip, port);
        if (result == 0) {
            StringBuilder sb_ip = new StringBuilder();
            sb_ip.append("" + (ip[0] & 0xFF)).append(".");
            sb_ip.append("" + (ip[1] & 0xFF)).append(".");
            sb_ip.append("" + (ip[2] & 0xFF)).append(".");
            sb_ip.append("" + (ip[3] & 0xFF));
            UhfIpConfig ipConfig = new UhfIpConfig(sb_ip.toString(), port[0]);
            return ipConfig;
        }
        // Returns null when the native call fails.
        return null;
    }

    @Override
    public boolean setDestIP(UhfIpConfig ipConfig) {
        String ip = ipConfig.getIp();
        int port = ipConfig.getPort();
        LogUtility.myLogDebug(TAG, "ip=" + ip);
        LogUtility.myLogDebug(TAG, "port=" + port);
        // Same checks as setUhfReaderIP: an illegal ip or a negative port throws rather than
        // returning false.
        if (!StringUtility.isIP(ip)) {
            throw new IllegalArgumentException("The ip is illegal");
        }

        if (port < 0) {
            throw new IllegalArgumentException("The port is illegal");
        }

        // The ip is packed into four bytes as in setUhfReaderIP. No mask or gateway is involved
        // for the destination.
        String[] temp = ("" + ip).split("\\.");
        byte[] ipBuffer = new byte[4];
        ipBuffer[0] = (byte) Integer.parseInt(temp[0]);
        ipBuffer[1] = (byte) Integer.parseInt(temp[1]);
        ipBuffer[2] = (byte) Integer.parseInt(temp[2]);
        ipBuffer[3] = (byte) Integer.parseInt(temp[3]);
        int result = getDeviceAPI().UHFSetDestIp(ipBuffer, port);
        LogUtility.myLogDebug(TAG, "result=" + result);
        return result == 0;
    }

    @Override
    public boolean softwareReset() {
        // A native result of 0 means the reset command succeeded.
        int result = getDeviceAPI().UHFSetSoftReset();
        return result == 0;
    }

    @Override
    public boolean setAnt(byte[] ant) {
        // Null or more than 16 entries throws. A shorter array is padded with zeros to 16 entries,
        // so the antennas it leaves out count as off.
        if (ant == null || ant.length > 16) {
            throw new IllegalArgumentException("The ant is illegal");
        }
        byte[] tempAnt = new byte[16];
        if (ant.length < 16) {
            for (int i = 0; i < ant.length; i++) {
                tempAnt[i] = ant[i];
            }
        } else {
            // A 16-entry array is used as it is, not copied; it is only read below.
            tempAnt = ant;
        }
        // Antennas 1 to 8 go into bits 0 to 7 of buffer[1], and antennas 9 to 16 into bits 0 to 7
        // of buffer[0], so buffer[0] is the high byte. Only an entry equal to 1 switches an
        // antenna on. For example, {1,0,1} gives buffer[1] = 0x05 and buffer[0] = 0.
        byte[] buffer = new byte[2];
        if (tempAnt[0] == 1) {// 1
            buffer[1] |= (1 << 0);
        }
        if (tempAnt[1] == 1) {// 2
            buffer[1] |= (1 << 1);
        }

        if (tempAnt[2] == 1) {// 3
            buffer[1] |= (1 << 2);
        }
        if (tempAnt[3] == 1) {// 4
            buffer[1] |= (1 << 3);
        }
        if (tempAnt[4] == 1) {// 5
            buffer[1] |= (1 << 4);
        }
        if (tempAnt[5] == 1) {// 6
            buffer[1] |= (1 << 5);
        }
        if (tempAnt[6] == 1) {// 7
            buffer[1] |= (1 << 6);
        }
        if (tempAnt[7] == 1) {// 8
            buffer[1] |= (1 << 7);
        }

        if (tempAnt[8] == 1) {// 9
            buffer[0] |= (1 << 0);
        }
        if (tempAnt[9] == 1) {// 10
            buffer[0] |= (1 << 1);
        }
        if (tempAnt[10] == 1) {// 11
            buffer[0] |= (1 << 2);
        }
        if (tempAnt[11] == 1) {// 12
            buffer[0] |= (1 << 3);
        }
        if (tempAnt[12] == 1) {// 13
            buffer[0] |= (1 << 4);
        }
        if (tempAnt[13] == 1) {// 14
            buffer[0] |= (1 << 5);
        }
        if (tempAnt[14] == 1) {// 15
            buffer[0] |= (1 << 6);
        }
        if (tempAnt[15] == 1) {// 16
            buffer[0] |= (1 << 7);
        }
        // A native result of 0 means the mask was applied.
        int result = getDeviceAPI().UHFSetANT((byte) 1, buffer);
        return result == 0;
    }

    @Override
    public byte[] getAnt() {
        byte[] buffer = new byte[16];
        // UHFGetANT is given 16 bytes, but only the first two are decoded, using the same layout
        // that setAnt writes.
        int result = getDeviceAPI().UHFGetANT(buffer);
        // Returns null when the native call fails.
        if (result != 0) {
            return null;
        }
        byte[] state = new byte[16];
        // Each entry comes out as 0 or 1. For example, buffer[1] = 0x05 gives state[0] = 1 and
        // state[2] = 1, with every other entry 0.
        state[0] = (byte) (buffer[1] & 0x01);
        state[1] = (byte) ((buffer[1] & 0x02) >> 1);
        state[2] = (byte) ((buffer[1] & 0x04) >> 2);
        state[3] = (byte) ((buffer[1] & 0x08) >> 3);
        state[4] = (byte) ((buffer[1] & 0x10) >> 4);
        state[5] = (byte) ((buffer[1] & 0x20) >> 5);
        state[6] = (byte) ((buffer[1] & 0x40) >> 6);
        // Masking before shifting keeps bit 7 of a negative byte at 1. Shifting the raw byte would
        // give -1 instead.
        state[7] = (byte) ((buffer[1] & 0x80) >> 7);

        state[8] = (byte) ((buffer[0] & 0x01));
        state[9] = (byte) ((buffer[0] & 0x02) >> 1);
        state[10] = (byte) ((buffer[0] & 0x04) >> 2);
        state[11] = (byte) ((buffer[0] & 0x08) >> 3);

        state[12] = (byte) ((buffer[0] & 0x10) >> 4);
        state[13] = (byte) ((buffer[0] & 0x20) >> 5);
        state[14] = (byte) ((buffer[0] & 0x40) >> 6);
        state[15] = (byte) ((buffer[0] & 0x80) >> 7);
        return state;
    }

    @Override
    public boolean setAntWorkTime(byte ant, int workTime) {
        // A native result of 0 means the work time was set for that antenna.
        int result = getDeviceAPI().UHFSetANTWorkTime(ant, (byte) 1, workTime);
        return result == 0;
    }

    @Override
    public int getAntWorkTime(byte ant) {
        int[] workTime = new int[2];
        int result = getDeviceAPI().UHFGetANTWorkTime((byte) ant, workTime);
        // Returns -1 when the call fails, otherwise the two bytes the device wrote, high first.
        if (result == 0) {
            // For example, workTime {0x01, 0xF4} gives 0x01F4, which is 500.
            return (workTime[0] & 0xFF) << 8 | (workTime[1] & 0xFF);
        }
        return -1;
    }

    @Override
    public int getWorkMode() {
        // The native value is returned as it is, with no status mapping, so a failure code cannot
        // be told apart from a mode here.
        return getDeviceAPI().UHFGetWorkMode();
    }

    @Override
    public boolean setWorkMode(int mode) {
        // The mode is cast to byte, so only its low 8 bits reach the device.
        int result = getDeviceAPI().UHFSetWorkMode((byte) mode);
        return result == 0;
    }

    @Override
    public boolean setTriggerWorkModePara(int delayTime_ms, int trigger_period_ms, int triggerTimes, int trigger_level_active) {
        // The delay and the active level are cast to byte, so only their low 8 bits are sent. For
        // example, a delay of 300 arrives as 44.
        int result = getDeviceAPI().UHFSetTriggerWorkModePara((byte) delayTime_ms, trigger_period_ms, triggerTimes, (byte) trigger_level_active);
        if (result == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int[] getTriggerWorkModePara() {
        // Single-element arrays act as output parameters that the native call fills in.
        byte[] delayTime_ms = new byte[1];
        int[] trigger_period_ms = new int[1];
        int[] triggerTimes = new int[1];
        byte[] trigger_level_active = new byte[1];

        int result = getDeviceAPI().UHFGetTriggerWorkModePara(delayTime_ms, trigger_period_ms, triggerTimes, trigger_level_active);

        if (result == 0) {
            // The returned order is delay, period, times and level, the same order as the setter's
            // arguments. The delay is read back unsigned, so a stored 200 returns 200 and not -56.
            int[] state = new int[4];
            state[0] = delayTime_ms[0] & 0xff;
            state[1] = trigger_period_ms[0];
            state[2] = triggerTimes[0];
            state[3] = trigger_level_active[0];
            return state;
        }
        // Returns null when the native call fails.
        return null;
    }

    @Override
    public byte[] getInputStatus() {
        byte[] status = new byte[2];
        // The device fills two status bytes. They are returned raw, and null is returned on
        // failure.
        int result = getDeviceAPI().UHFGetIoControl(status);
        if (result == 0) {
            return status;
        }
        return null;
    }

    @Override
    public boolean setRelayStatus(byte onOff) {
        // onOff is passed as the last argument. A native result of 0 means the relay command
        // succeeded.
        int result = getDeviceAPI().UHFSetIOControl((byte) 1, (byte) 1, onOff);
        return result == 0;
    }
}
