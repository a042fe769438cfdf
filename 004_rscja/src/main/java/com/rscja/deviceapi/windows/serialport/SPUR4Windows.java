/*
 * Drives a UHF RFID reader attached to a Windows serial port by forwarding each IUR4 operation to
 * one call on a native library handle obtained from UsbApiLoader, where a return of 0 almost
 * always means success. init opens the COM port, marks the reader CONNECTED and, if a connection
 * callback was registered, starts a background thread that polls the firmware version every 2 s
 * and calls free after eight failures in a row. Most device calls wrap their native call in
 * setStopCheackState/setStartCheackState, which pauses that polling and waits for any poll in
 * flight, so the two never talk to the port at once. startInventoryTag starts continuous reading
 * and an InventoryThread that drains tags through readTagFromBuffer, can drop repeats via
 * uhfinfoList, and passes each tag to the inventory callback until stopInventory or free stops it.
 */
package com.rscja.deviceapi.windows.serialport;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.RFIDWithUHFBase;
import com.rscja.deviceapi.entity.AntennaNameEnum;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUR4;
import com.rscja.deviceapi.windows.usb.WinUHFAndHFAPI;
import com.rscja.deviceapi.windows.usb.UsbApiLoader;
import com.rscja.utility.StringUtility;
import com.rscja.utility.UhfTagSearch;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance owns one open port; the inventory and connection-check threads it starts both call
 * back into this object, so its fields are shared between the caller's thread and those two
 * threads.
 */
public class SPUR4Windows extends RFIDWithUHFBase implements IUR4 {

    /**
     * The library path must be set on the shared loader before getLibrary is called, because the
     * handle returned here is the only way any later method reaches the device; a null file
     * selects the loader's default path.
     */
    public SPUR4Windows(File file) {
        if (file != null) {
            UsbApiLoader.getInstance().setDllPath(file.getAbsolutePath());
        } else {
            UsbApiLoader.getInstance().setDllPath(UsbApiLoader.defaultDllPath);
        }
        winDeviceAPI = UsbApiLoader.getInstance().getLibrary();
    }

    /**
     * Field initializers run before the constructor body, so this null is replaced by the loader
     * handle as soon as the constructor finishes.
     */
    WinUHFAndHFAPI winDeviceAPI = null;

    @Override
    public boolean init(String portName) {
        // Accepts names such as "COM3" or "com3": lower-casing then removing "com" leaves "3",
        // which parses to port 3; a name with other characters makes parseInt throw
        // NumberFormatException before any device call.
        int port = Integer.parseInt(portName.toLowerCase().replace("com", ""));
        int r = winDeviceAPI.ComOpen(port);
        boolean result = (r == 0);

        if(result){
            currState= ConnectionState.CONNECTED;
            if(stateCallback!=null) {
                stateCallback.getState(ConnectionState.CONNECTED,null);
                // The connection-check thread is started only when a state callback is already
                // registered, so setConnectionStateCallback must be called before init for
                // disconnect detection to run at all.
                startCheckConnectionThread();
            }
            // startInventoryTag refuses to start while isPowerOn() is false, so the power flag is
            // raised only after a successful open and lowered again in free.
            setPowerOn(true);
        }else{
            currState=ConnectionState.DISCONNECTED;
            if(stateCallback!=null) {
                stateCallback.getState(ConnectionState.DISCONNECTED,null);
            }
        }
        return result;
    }

    @Override
    public boolean free() {
        // The previous state is kept so the DISCONNECTED callback fires only on a real transition;
        // calling free a second time, or after a failed init, notifies nobody.
        ConnectionState eleStatus=currState;
        currState=ConnectionState.DISCONNECTED;
        isRuning = false;
        // The inventory thread is stopped, and joined unless free runs on that thread, before
        // ClosePort, so its loop has exited and no longer calls readTagFromBuffer when the port
        // closes.
        stopInventoryThread();
        winDeviceAPI.ClosePort();
        setPowerOn(false);
        // When free is reached from the connection-check thread after repeated poll failures, this
        // interrupts and drops that same thread, and the DISCONNECTED callback below then runs on
        // it.
        stopCheckConnectionThread();

        if(stateCallback!=null && eleStatus!=ConnectionState.DISCONNECTED) {
            stateCallback.getState(ConnectionState.DISCONNECTED, null);
        }

        return true;
    }

    @Override
    public String getVersion() {
        // Pauses the background poll, which issues this same version request, so the two requests
        // cannot interleave on the port.
        setStopCheackState();
        byte[] sVersionInfo = new byte[50];
        int r = winDeviceAPI.UHFGetSoftwareVersion(sVersionInfo);
        if (r == 0) {
            // Byte 0 of the reply is the text length and the text follows it; for a reply starting
            // 5,'V','1','.','2','3' the copy covers indices 1 to 5 and gives "V1.23", decoded with
            // the platform default charset.
            sVersionInfo = Arrays.copyOfRange(sVersionInfo, 1, sVersionInfo[0] + 1);
            setStartCheackState();
            return new String(sVersionInfo);
        }

        setStartCheackState();
        return null;
    }

    @Override
    public int getFrequencyMode() {
        setStopCheackState();
        byte[] region = new byte[1];
        int r = winDeviceAPI.UHFGetRegion(region);
        if (r == 0) {
            setStartCheackState();
            // Masking with 0xFF returns the region as 0 to 255, so -1 can only mean the native
            // call failed.
            return (region[0] & 0xFF);
        }

        setStartCheackState();
        return -1;
    }

    @Override
    public boolean setFrequencyMode(byte frequency) {
        setStopCheackState();
        // The caller's frequency byte is passed to the device unchanged; the method reports only
        // whether the native call returned 0.
        int r = winDeviceAPI.UHFSetRegion((byte) 0x01, frequency);

        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    /**
     * Outer-class flag guarding against a second start; stopInventory and free clear it. The
     * connection-check thread has its own field with the same name, which is a different variable.
     */
    protected boolean isRuning = false;
    @Override
    public boolean startInventoryTag() {
        // A second start while inventory runs returns false without any device call.
        if(isRuning)
            return false;

        if(!isPowerOn()){
            return false;
        }

        // Emptying the repeat list makes every tag reportable again in the new round; the list
        // stays null until setFilterRepeatData creates it.
        if (uhfinfoList != null) {
            uhfinfoList.clear();
        }

        // On success the poll is left paused for the whole inventory, because the reader is
        // streaming tags; stopInventory resumes it, and only the failure path resumes it here.
        setStopCheackState();
        int r = winDeviceAPI.UHFInventory();
        if (r == 0) {
            isRuning = true;
            // isRuning is set before the thread starts, so a concurrent second start is refused
            // while the thread is still spinning up.
            startInventoryThread();
            return true;
        }

        setStartCheackState();
        return false;
    }

    /**
     * Receive buffers reused on every read, which the inventory thread performs. Every value
     * stored in the returned UHFTAGInfo is copied out with copyOfRange or converted to hex, so the
     * result never aliases these arrays.
     */
    private byte[] tempBuffData = new byte[150];
    /**
     * Out-parameter filled by the native receive call; nothing in this class reads its contents.
     */
    private int[] buffLen = new int[10];
    /**
     * Set through setInventoryCallback and read by InventoryThread for each accepted tag; while it
     * is null, tags are still read and filtered but reported to nobody.
     */
    IUHFInventoryCallback inventoryCallback;
    /**
     * Typed byte constant so the call below picks the Arrays.fill(byte[], byte) overload.
     */
    private byte zero = 0;
    @Override
    public UHFTAGInfo readTagFromBuffer() {
        // Zeroing both buffers first keeps bytes left by a longer earlier record from being read
        // as part of a shorter one.
        Arrays.fill(buffLen, 0);
        Arrays.fill(tempBuffData, zero);
        // A non-zero return means no tag is waiting; the method then returns null, which
        // InventoryThread answers with a 50 ms wait.
        int r = winDeviceAPI.UHF_GetReceived_EX(buffLen, tempBuffData);
        /* byte[0]: length of PC + EPC, followed by PC + EPC,
         * then one byte TID length, the TID (and user) data and 2 bytes RSSI
         */
        if (r == 0) {
            byte flag;
            byte[] epcdata = null;
            byte[] rssidata = null;
            byte[] tiddata = null;

            String epc = null;
            String user = null;
            String rssi = null;

            flag = tempBuffData[0];
            // Worked layout with flag 14: bytes 1 to 14 hold PC plus EPC, and dropping the two PC
            // bytes leaves a 12-byte EPC, which becomes 24 hex characters.
            epcdata = Arrays.copyOfRange(tempBuffData, 1, flag + 1);//去除长度 byte[0]
            byte[] uii = Arrays.copyOfRange(epcdata, 2, epcdata.length);
            String strUii = StringUtility.bytes2HexString(uii);
            epc = strUii;

            //seek tid
            int tidflagindex = flag + 1;
            // The byte right after PC+EPC counts the TID plus user bytes; with flag 14 it sits at
            // index 15, and that data starts at index 16.
            byte tidflag = tempBuffData[tidflagindex];
            int timeindex = flag + 1;
            int tidindex = timeindex + 1;
            // RSSI follows the TID/user block: a count of 0 puts it at indices 16 and 17, a count
            // of 12 puts the TID at 16 to 27 and RSSI at 28 and 29.
            int rssiindex = tidindex + tidflag;
            int rssilen = 2;
            // Stays -1 unless the count exceeds 12, in which case the user bytes follow the first
            // 12 TID bytes.
            int userindex = -1;

            if (tidflag > 0) {

                // Only the first 12 bytes are taken as TID, and the rest up to RSSI is user data;
                // a count of 16 gives TID at 16 to 27, user at 28 to 31 and RSSI at 32 and 33.
                if (tidflag > 12) {
                    tiddata = Arrays.copyOfRange(tempBuffData, tidindex, tidindex
                            + 12);
                    userindex = tidindex + 12;
                    user = StringUtility.bytes2HexString(Arrays.copyOfRange(
                            tempBuffData, userindex, rssiindex));
                } else {
                    tiddata = Arrays.copyOfRange(tempBuffData, tidindex,
                            rssiindex);
                }
            }
            rssidata = Arrays.copyOfRange(tempBuffData, rssiindex, rssiindex
                    + rssilen);
            // The two RSSI bytes form a big-endian value subtracted from 65535; bytes FF 38 give
            // 65336, so temp is 199, fRSSI is 19.9 and the string becomes "-19.90".
            int temp = 65535 - ((rssidata[1] & 0xFF) | (rssidata[0] & 0xFF) << 8);
            float fRSSI = temp / 10.0f;
            rssi = "N/A";
            // Only results strictly between 0 and 200 are formatted; bytes 00 00 give 6553.5 and
            // FF FF give 0, and both leave "N/A".
            if (fRSSI < 200 && fRSSI > 0) {
                DecimalFormat decimalFormat = new DecimalFormat("##0.00");
                rssi = "-" + decimalFormat.format(fRSSI);
            }
            UHFTAGInfo taginfo = new UHFTAGInfo();
            taginfo.setEPC(epc);
            taginfo.setEpcBytes(uii);
            // When the count byte is 0 the TID text is not set, the TID bytes are stored as null
            // and user stays null; user is only filled when the count is above 12.
            if (tiddata != null) {
                taginfo.setTid(StringUtility.bytes2HexString(tiddata));
            }
            taginfo.setTidBytes(tiddata);
            taginfo.setUser(user);
            taginfo.setRssi(rssi);
            return taginfo;
        }

        return null;
    }

    @Override
    public boolean stopInventory() {
        // The reader's answer decides the return value, but the flag and thread are cleared in any
        // case, so a failed stop command still ends local reading.
        boolean result = false;
        setStopCheackState();
        int r = winDeviceAPI.UHFStopGet();
        if (r == 0) {
            result = true;
        }
        isRuning = false;
        // Joins the reader thread when called from outside it; called from inside the inventory
        // callback, it only signals the thread to end.
        stopInventoryThread();

        // Resumes the connection poll that startInventoryTag left paused for the length of the
        // inventory.
        setStartCheackState();
        return result;
    }

    @Override
    public boolean lockMem(String accessPassword, int lockMemBank,
                           int lockType, int lockCmdType, String accessPwd, String killPwd) {
        setStopCheackState();
        byte[] pwd = StringUtility.hexString2Bytes(accessPassword);
        byte[] newAccessPwdTmp = null;
        // With lockCmdType 0 a one-byte zero array is sent in place of the new access password and
        // accessPwd is never parsed; any other value parses it as hex.
        if(lockCmdType == 0){
            newAccessPwdTmp = new byte[1];
        } else {
            newAccessPwdTmp = StringUtility.hexString2Bytes(accessPwd);
        }

        byte[] newKillPwdTmp = StringUtility.hexString2Bytes(killPwd);
        int result = winDeviceAPI.UHFLockTag(pwd, (byte) lockMemBank,
                lockType, lockCmdType, newAccessPwdTmp, newKillPwdTmp);

        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean lockMem(String lockPwd, String epc) {
        // Passes lockMemBank 1, lockType 0 and lockCmdType 0, so the null accessPwd is never
        // parsed; the epc string is passed in the last parameter position.
        return lockMem(lockPwd, 1, 0, 0, null, epc);
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        UHFTAGInfo taginfo = null;
        byte[] len = new byte[10];
        byte[] recvData = new byte[256];
        setStopCheackState();
        // Same reply layout as readTagFromBuffer, but in a fresh 256-byte buffer per call; the len
        // array is not read afterwards.
        int r = winDeviceAPI.UHFInventorySingle(len, recvData);
        if (r == 0) {
            // The poll is resumed as soon as the native call returns, because the parsing below
            // does not touch the device.
            setStartCheackState();
            byte flag;
            byte[] epcdata = null;
            byte[] rssidata = null;
            byte[] tiddata = null;

            String epc = null;
            String user = null;
            String rssi = null;

            flag = recvData[0];
            epcdata = Arrays.copyOfRange(recvData, 1, flag + 1);//去除长度 byte[0]
            byte[] uii = Arrays.copyOfRange(epcdata, 2, epcdata.length);
            String strUii = StringUtility.bytes2HexString(uii);
            epc = strUii;
            //seek tid
            int tidflagindex = flag + 1;
            byte tidflag = recvData[tidflagindex];
            int timeindex = flag + 1;
            int tidindex = timeindex + 1;
            int rssiindex = tidindex + tidflag;
            int rssilen = 2;
            int userindex = -1;
            if (tidflag > 0) {

                if (tidflag > 12) {
                    tiddata = Arrays.copyOfRange(recvData, tidindex,
                            tidindex + 12);
                    userindex = tidindex + 12;
                    user = StringUtility.bytes2HexString(Arrays.copyOfRange(
                            recvData, userindex, rssiindex));
                } else {
                    tiddata = Arrays.copyOfRange(recvData, tidindex, rssiindex);
                }
            }
            rssidata = Arrays.copyOfRange(recvData, rssiindex, rssiindex
                    + rssilen);
            int temp = 65535 - ((rssidata[1] & 0xFF) | (rssidata[0] & 0xFF) << 8);
            float fRSSI = temp / 10.0f;
            rssi = "N/A";
            if (fRSSI < 200 && fRSSI > 0) {
                DecimalFormat decimalFormat = new DecimalFormat("##0.00");
                rssi = "-" + decimalFormat.format(fRSSI);
            }
            taginfo = new UHFTAGInfo();
            taginfo.setEPC(epc);

            taginfo.setEpcBytes(uii);

            // Null TID bytes give a null TID string; readTagFromBuffer instead skips setTid, and
            // both leave the TID bytes null.
            taginfo.setTid(tiddata == null ? null : StringUtility.bytes2HexString(tiddata));

            taginfo.setTidBytes(tiddata);
            taginfo.setUser(user);
            taginfo.setRssi(rssi);
        }else{
            setStartCheackState();
        }

        return taginfo;
    }

    @Override
    public String readData(String accessPwd, int senctor, int offset,
                           int len) {
        // Short form with no filter: filter bank 0, offset 0, length 0 and filter data "00", and
        // senctor selects the bank to read.
        return readData(accessPwd, 0, 0, 0, "00", senctor, offset, len);
    }

    @Override
    public String readData(String accessPassword, int bank, int offset,
                           int length, String filterData, int senctor, int readOffset, int readLen) {
        // Any exception thrown while converting arguments or during the native call is printed and
        // turns into a null result, with the poll still resumed below.
        try {
            StringBuilder msg = new StringBuilder();
            msg.append("\r\n" + "密码：" + accessPassword);
            msg.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            msg.append("\r\n" + "过滤起始地址：" + offset);
            msg.append("\r\n" + "过滤长度：" + length);
            msg.append("\r\n" + "过滤数据：" + filterData);
            msg.append("\r\n");
            msg.append("\r\n" + "读取的数据块：" + senctor);
            msg.append("\r\n" + "读取的数据起始地址：" + readOffset);
            msg.append("\r\n" + "读取的数据长度：" + readLen);
            msg.append("\r\n");

            byte[] accpwd = StringUtility.hexString2Bytes(accessPassword);
            // Filter bank, offset, length and the read bank are cut to their low 8 bits (an offset
            // of 300 becomes 44), while readOffset and readLen are passed as full ints.
            byte bytebank = (byte) bank;
            byte byteoffset = (byte) offset;
            byte bytelength = (byte) length;
            byte[] filterdata = StringUtility.hexString2Bytes(filterData);
            byte bytesenctor = (byte) senctor;
            // The native call fills up to 1024 bytes and puts the valid count in ceshipwd[0];
            // copyOf trims to that count, so 4 bytes come back as 8 hex characters.
            byte[] ceshi = new byte[1024];
            int[] ceshipwd = new int[1];
            setStopCheackState();
            int result = winDeviceAPI.UHFReadData(accpwd, bytebank, byteoffset,
                    bytelength, filterdata, bytesenctor, readOffset, readLen,
                    ceshi, ceshipwd);
            // Only the success path returns here; failure and exception paths both fall through to
            // the resume and null return at the end.
            if (result == 0) {
                setStartCheackState();
                return StringUtility.bytes2HexString(Arrays.copyOf(ceshi, ceshipwd[0]));
            }

        } catch (Exception ex) {
            System.out.println("readData ex=" + ex.toString());
        }
        setStartCheackState();
        return null;
    }

    @Override
    public boolean writeData(String accessPsw, int bank, int offset,
                             int length, String data) {
        // Short form with no filter; the bank, offset and length the caller gives become the write
        // target, and data is the payload.
        return writeData(accessPsw, 0, 0, 0, "00", bank, offset, length, data);
    }

    @Override
    public boolean writeData(String accessPwd, int bank, int offset,
                             int length, String data, int senctor, int writeOffset, int writeLen, String sData) {
        try {
            StringBuilder msg = new StringBuilder();
            msg.append("\r\n" + "密码：" + accessPwd);
            msg.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            msg.append("\r\n" + "过滤起始地址：" + offset);
            msg.append("\r\n" + "过滤长度：" + length);
            msg.append("\r\n" + "过滤数据：" + data);
            msg.append("\r\n");
            msg.append("\r\n" + "写的数据块：" + senctor);
            msg.append("\r\n" + "写的数据起始地址：" + writeOffset);
            msg.append("\r\n" + "写的数据长度：" + writeLen);
            msg.append("\r\n");

            byte[] accpwd = StringUtility.hexString2Bytes(accessPwd);

            byte bytebank = (byte) bank;
            byte byteoffset = (byte) offset;
            byte bytelength = (byte) length;
            byte[] filterdata = StringUtility.hexString2Bytes(data);
            byte bytesenctor = (byte) senctor;
            // The write length is cut to a byte while writeOffset stays a full int, and sData is
            // parsed from hex as the bytes to write.
            byte bytewritelen = (byte) writeLen;
            byte[] bytewritedata = StringUtility.hexString2Bytes(sData);
            setStopCheackState();
            int r = winDeviceAPI.UHFWriteData(accpwd, bytebank, byteoffset,
                    bytelength, filterdata, bytesenctor, writeOffset,
                    bytewritelen, bytewritedata);
            if (r == 0) {
                setStartCheackState();
                return true;
            }

        } catch (Exception ex) {
            System.out.println("writeData ex=" + ex.toString());
        }
        // Reached on a non-zero result or after an exception, so the poll is resumed on every exit
        // path.
        setStartCheackState();
        return false;
    }

    @Override
    public boolean blockWriteData(String accessPsw, int bank, int offset,
                                  int length, String data){
        // Short form with no filter, like writeData, but routed to the block-write native call.
        return blockWriteData(accessPsw, 0, 0, 0, "00", bank, offset, length, data);
    }

    @Override
    public boolean blockWriteData(String accessPwd, int bank, int offset,
                                  int length, String data, int senctor, int writeOffset,
                                  int writeLen, String sData) {
        try {
            StringBuilder msg = new StringBuilder();
            msg.append("\r\n" + "密码：" + accessPwd);
            msg.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            msg.append("\r\n" + "过滤起始地址：" + offset);
            msg.append("\r\n" + "过滤长度：" + length);
            msg.append("\r\n" + "过滤数据：" + data);
            msg.append("\r\n");
            msg.append("\r\n" + "block写的数据块：" + senctor);
            msg.append("\r\n" + "block写的数据起始地址：" + writeOffset);
            msg.append("\r\n" + "block写的数据长度：" + writeLen);
            msg.append("\r\n");

            byte[] accpwd = StringUtility.hexString2Bytes(accessPwd);

            byte bytebank = (byte) bank;
            byte byteoffset = (byte) offset;
            byte bytelength = (byte) length;
            byte[] filterdata = StringUtility.hexString2Bytes(data);
            byte bytesenctor = (byte) senctor;
            // Same argument mapping as writeData: filter fields and write length are cut to bytes
            // and writeOffset stays an int.
            byte bytewritelen = (byte) writeLen;
            byte[] bytewritedata = StringUtility.hexString2Bytes(sData);
            setStopCheackState();
            int r = winDeviceAPI.UHFBlockWriteData(accpwd, bytebank,
                    byteoffset, bytelength, filterdata, bytesenctor, writeOffset,
                    bytewritelen, bytewritedata);
            if (r == 0) {
                setStartCheackState();
                return true;
            }

        } catch (Exception ex) {
            System.out.println("blockWriteData ex=" + ex.toString());
        }
        setStartCheackState();
        return false;
    }

    @Override
    public boolean eraseData(String accessPwd, int bank, int offset,
                             int length, String data, int senctor, int writeOffset, int writeLen) {
        try {
            StringBuilder msg = new StringBuilder();
            msg.append("\r\n" + "密码：" + accessPwd);
            msg.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            msg.append("\r\n" + "过滤起始地址：" + offset);
            msg.append("\r\n" + "过滤长度：" + length);
            msg.append("\r\n" + "过滤数据：" + data);
            msg.append("\r\n");
            msg.append("\r\n" + "erase写的数据块：" + senctor);
            msg.append("\r\n" + "erase写的数据起始地址：" + writeOffset);
            msg.append("\r\n" + "erase写的数据长度：" + writeLen);
            msg.append("\r\n");

            byte[] accpwd = StringUtility.hexString2Bytes(accessPwd);

            byte bytebank = (byte) bank;
            byte byteoffset = (byte) offset;
            byte bytelength = (byte) length;
            byte[] filterdata = StringUtility.hexString2Bytes(data);
            byte bytesenctor = (byte) senctor;
            // Erase sends no payload; only the target bank, offset and byte-sized length reach the
            // device.
            byte bytewritelen = (byte) writeLen;
            setStopCheackState();
            int r = winDeviceAPI.UHFBlockEraseData(accpwd, bytebank,
                    byteoffset, bytelength, filterdata, bytesenctor, writeOffset,
                    bytewritelen);
            if (r == 0) {
                setStartCheackState();
                return true;
            }

        } catch (Exception ex) {
            System.out.println("eraseData ex=" + ex.toString());
        }
        setStartCheackState();
        return false;
    }

    @Override
    public boolean eraseData(String accessPsw, int bank, int offset,
                             int length) {
        // Short form with no filter; the given bank, offset and length are the region to erase.
        return eraseData(accessPsw, 0, 0, 0, "00", bank, offset, length);
    }

    @Override
    public boolean setFilter(int bank, int offset, int length, String data) {
        // The filter data is parsed from hex while offset and length go to the native call as full
        // ints; only the bank is cut to a byte.
        byte[] filterdata = StringUtility.hexString2Bytes(data);
        setStopCheackState();
        int r = winDeviceAPI.UHFSetFilter((byte) 0x00, (byte) bank, offset,
                length, filterdata);
        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean killTag(String accessPwd) {
        // Short form with no filter, passing filter bank 0, offset 0, length 0 and filter data
        // "00".
        return killTag(accessPwd, 0, 0, 0, "00");
    }

    @Override
    public boolean killTag(String accessPwd, int bank, int offset,
                           int length, String data) {
        byte[] accpwd = StringUtility.hexString2Bytes(accessPwd);
        byte[] kill = StringUtility.hexString2Bytes(data);
        setStopCheackState();
        int result = winDeviceAPI.UHFKillTag(accpwd, (byte) bank, offset, length, kill);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean setProtocol(int protocolType) {
        byte protocolBytetwo = (byte) protocolType;
        setStopCheackState();
        int r1 = winDeviceAPI.UHFSetProtocolType(protocolBytetwo);
        // The poll is resumed before the result is checked, so success and failure share one exit.
        setStartCheackState();
        if (r1 == 0) {
            return true;
        }

        return false;
    }

    @Override
    public int getProtocol() {
        byte[] protocolByte = new byte[1];
        setStopCheackState();
        int r = winDeviceAPI.UHFGetProtocolType(protocolByte);
        if (r == 0) {
            setStartCheackState();
            // The signed byte is returned as-is, so a stored value above 127 comes back negative;
            // -1 is returned for a failed call.
            return protocolByte[0];
        }
        setStartCheackState();
        return -1;
    }

    @Override
    public boolean setFreHop(float Frequency) {
        String tmpStr = Frequency + "";
        if (tmpStr.length() == 3) {
            tmpStr = Frequency + "000";
        } else if (tmpStr.length() == 4) {
            tmpStr = Frequency + "00";
        } else if (tmpStr.length() == 5) {
            tmpStr = Frequency + "0";
        }
        int[] fre = new int[1];
        // The float is scaled by 1000 and rounded to the nearest integer, so 915.25 becomes 915250
        // and tiny float error in the input is absorbed; only this integer is sent.
        fre[0] = Math.round(Frequency * 1000);
        setStopCheackState();
        boolean result = winDeviceAPI
                .UHFSetJumpFrequency((byte) 0x01, fre) == 0;
        // Both branches resume the poll, so the result only decides the returned value.
        if (result) {
            setStartCheackState();
        } else {
            setStartCheackState();
        }
        return result;
    }

    @Override
    public boolean setRFLink(int rflink) {
        setStopCheackState();
        int r1 = winDeviceAPI.UHFSetRFLink((byte) 0x01, (byte) rflink);
        if (r1 == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public int getRFLink() {
        byte[] rfLin = new byte[1];
        setStopCheackState();
        int r1 = winDeviceAPI.UHFGetRFLink(rfLin);
        if (r1 == 0) {
            setStartCheackState();
            // Returned as a signed byte; -1 marks a failed call.
            return rfLin[0];

        }
        setStartCheackState();
        return -1;
    }

    @Override
    public boolean setFastID(boolean isOpen) {
        // The boolean goes to the device as byte 1 for on and 0 for off; setTagFocus uses the same
        // encoding.
        int value = isOpen ? 1 : 0;

        setStopCheackState();
        int r = winDeviceAPI.UHFSetFastID((byte) value);
        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean setTagFocus(boolean isOpen) {
        int value = isOpen ? 1 : 0;

        setStopCheackState();
        int r = winDeviceAPI.UHFSetTagfocus((byte) value);
        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean setEPCMode() {
        setStopCheackState();
        // The second byte picks the report layout: 0 here, 1 in setEPCAndTIDMode and 2 in
        // setEPCAndTIDUserMode, matching the mode byte getEPCAndTIDUserMode reads back.
        int r = winDeviceAPI.UHFSetEPCTIDUSERMode((byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00);

        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    /**
     * Repeat-filter key read by InventoryThread: 0 disables filtering, and setFilterRepeatData
     * only stores 1 or 2.
     */
    int isFilterRepeatBank = 0;

    @Override
    public boolean setEPCAndTIDMode() {
        setStopCheackState();
        int r = winDeviceAPI.UHFSetEPCTIDUSERMode((byte) 0x00,
                (byte) 0x01,
                (byte) 0x00,
                (byte) 0x00);
        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int offset, int len) {
        setStopCheackState();
        // Mode 2 also carries the user-area offset and length, each cut to its low 8 bits.
        int r = winDeviceAPI.UHFSetEPCTIDUSERMode((byte) 0x00,
                (byte) 2,
                (byte) offset,
                (byte) len);
        if (r == 0) {
            setStartCheackState();
            return true;
        }
        setStartCheackState();
        return false;
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        int result = 0;
        byte[] data = new byte[10];
        byte mode = 0x00;
        byte offset = 0x00;
        byte length = 0x00;
        setStopCheackState();
        // Success here is a positive return from the native call rather than zero.
        result = winDeviceAPI.UHFGetEPCTIDUSERMode((byte) 0x00, (byte) 0x00,
                data);
        if (result > 0) {
            //模式
            setStartCheackState();
            mode = data[0];
            InventoryModeEntity.Builder modeinfo = new InventoryModeEntity.Builder();
            modeinfo.setMode(data[0]);
            // Offset and length are read from data[1] and data[2] only in mode 2; for other modes
            // the builder leaves them unset.
            if (mode == 2) {
                offset = (byte) data[1];
                length = (byte) data[2];
                modeinfo.setUserOffset(offset);
                modeinfo.setUserLength(length);
            }
            return modeinfo.build();
        }
        setStartCheackState();
        return null;
    }

    @Override
    public int getTemperature() {
        int[] dataBuffer = new int[1];
        setStopCheackState();
        int r = winDeviceAPI
                .UHFGetTemperature(dataBuffer);
        if (r == 0) {
            setStartCheackState();
            // The temperature comes back as the int the native call wrote; -1 is used for a failed
            // call.
            return dataBuffer[0];
        }

        setStartCheackState();
        return -1;
    }

    @Override
    public boolean uhfBlockPermalock(String accessPwd, int bank, int offset, int number, String mark, int lockType, int actionType, int actionSort, int resurve, byte[] data) {
        byte[] newAccessPwdTmp = null;
        newAccessPwdTmp = StringUtility.hexString2Bytes(accessPwd);
        byte[] markData = StringUtility.hexString2Bytes(mark);
        setStopCheackState();
        // actionSort is passed as a full int while bank, lock type, action type and the reserve
        // value are cut to bytes; the data array goes to the native call as given.
        int result1 = winDeviceAPI.UHFBlockPermalock(newAccessPwdTmp,
                (byte) bank, offset, number, markData,
                (byte) lockType,
                (byte) actionType,
                actionSort,
                (byte) resurve,
                data);

        if (result1 == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean setGen2(Gen2Entity gen2Info) {
        int result = 0;

        // Every Gen2 field is cut to a byte, and the fourteen values go to UHFSetGen2 in the
        // getter order from selectTarget to linkFrequency, whatever the local variable names say.
        byte eS = (byte) gen2Info.getSelectTarget();
        byte session = (byte) gen2Info.getSelectAction();
        byte inventoryFlag = (byte) gen2Info.getSelectTruncate();
        byte qValue = (byte) gen2Info.getQ();
        byte isSame = (byte) gen2Info.getStartQ();
        byte minQ = (byte) gen2Info.getMinQ();
        byte maxQ = (byte) gen2Info.getMaxQ();
        byte gen2DR = (byte) gen2Info.getQueryDR();
        byte gen2M = (byte) gen2Info.getQueryM();
        byte gen2TRext = (byte) gen2Info.getQueryTRext();
        byte gen2sel = (byte) gen2Info.getQuerySel();
        byte gen2Session = (byte) gen2Info.getQuerySession();
        byte gen2Target = (byte) gen2Info.getQueryTarget();
        byte linkfreq = (byte) gen2Info.getLinkFrequency();
        setStopCheackState();
        result = winDeviceAPI.UHFSetGen2(eS, session, inventoryFlag, qValue, isSame, minQ, maxQ, gen2DR, gen2M, gen2TRext, gen2sel, gen2Session, gen2Target, linkfreq);
        System.out.println("UHFSetGen2 result="+result);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public Gen2Entity getGen2() {
        Gen2Entity value = null;
        byte[] zhiling = new byte[1];
        byte[] range = new byte[1];
        byte[] flag = new byte[1];
        byte[] qvalue = new byte[1];
        byte[] isSame = new byte[1];
        byte[] linktime = new byte[1];
        byte[] linkfreq = new byte[1];
        byte[] D = new byte[1];
        byte[] gen2M = new byte[1];
        byte[] gen2TRext = new byte[1];
        byte[] sel = new byte[1];
        byte[] session = new byte[1];
        byte[] target = new byte[1];
        byte[] freret = new byte[1];
        int result = 0;
        setStopCheackState();
        // Fourteen one-byte out-arrays in the same positional order that setGen2 sends, so each
        // value maps back to the setter with the same position.
        result = winDeviceAPI.UHFGetGen2(zhiling, range, flag, qvalue, isSame, linktime, linkfreq, D, gen2M, gen2TRext, sel, session, target, freret);
        if (result == 0) {
            value = new Gen2Entity();
            zhiling[0] = (byte) ((int) zhiling[0] & 255);
            value.setSelectTarget(zhiling[0]);
            range[0] = (byte) ((int) range[0] & 255);
            value.setSelectAction(range[0]);
            flag[0] = (byte) ((int) flag[0] & 255);
            value.setSelectTruncate(flag[0]);
            qvalue[0] = (byte) ((int) qvalue[0] & 255);
            value.setQ(qvalue[0]);
            isSame[0] = (byte) ((int) isSame[0] & 255);
            value.setStartQ(isSame[0]);
            linktime[0] = (byte) ((int) linktime[0] & 255);//对应minq
            value.setMinQ(linktime[0]);
            linkfreq[0] = (byte) ((int) linkfreq[0] & 255);//对应maxq
            value.setMaxQ(linkfreq[0]);
            // The query and link-frequency fields are stored exactly as the device returned them.
            value.setQueryDR(D[0]);
            value.setQueryM(gen2M[0]);
            value.setQueryTRext(gen2TRext[0]);
            value.setQuerySel(sel[0]);
            value.setQuerySession(session[0]);
            value.setQueryTarget(target[0]);
            value.setLinkFrequency(freret[0]);
            setStartCheackState();
            return value;
        }

        setStartCheackState();
        return null;
    }

    @Override
    public boolean setPwm(int first, int second) {
        // Each 16-bit time is split into high and low bytes; a first value of 1000 (0x03E8)
        // becomes ON1 = 0x03 and ON2 = 0xE8, and bits above 16 are dropped.
        byte ON1 = (byte) (first >> 8);
        byte ON2 = (byte) first;
        byte Off1 = (byte) (second >> 8);
        byte Off2 = (byte) second;
        setStopCheackState();
        int result = winDeviceAPI.UHFSetWorkTime((byte) 1, ON1, ON2, Off1, Off2);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public int[] getPwm() {
        int[] value = new int[2];
        byte[] data = new byte[10];
        setStopCheackState();
        int result = winDeviceAPI.UHFGetWorkTime(data);
        // Only a return of exactly -1 is treated as failure here; any other return falls through
        // to decoding the buffer.
        if (result == -1) {
            setStartCheackState();
            return null;
        }
        // Rebuilds the big-endian pairs that setPwm sends: data[0] = 0x03 and data[1] = 0xE8 give
        // 1000 again.
        int onTime = (data[1] & 0xFF) | (data[0] & 0xFF) << 8;
        int offTime = (data[3] & 0xFF) | (data[2] & 0xFF) << 8;
        value[0] = onTime;
        value[1] = offTime;

        setStartCheackState();
        return value;
    }

    @Override
    public boolean setCW(int val) {
        setStopCheackState();
        int r = winDeviceAPI.UHFSetCW((byte) val);
        if (r == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public int getCW() {
        setStopCheackState();
        byte[] temp = new byte[1];
        int result = winDeviceAPI.UHFGetCW(temp);
        if (result == 0) {
            setStartCheackState();
            // The signed byte is widened to int, so values above 127 read back negative; -1 marks
            // failure.
            return temp[0];
        }

        setStartCheackState();
        return -1;
    }

    @Override
    public boolean uhfJump2Boot() {
        setStopCheackState();
        // On success the poll is left paused, so it stays off through uhfStartUpdate, uhfUpdating
        // and uhfStopUpdate, which resume it only when they fail.
        int r =winDeviceAPI.UHFJump2Boot((byte) 1);

        if(r==0){
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean uhfJump2BootToSTM32() {
        setStopCheackState();
        // Same native call as uhfJump2Boot, with argument 0 instead of 1, and the same rule of
        // leaving the poll paused on success.
        int r =winDeviceAPI.UHFJump2Boot((byte) 0);

        if(r==0){
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean uhfStartUpdate() {
        // No pause call here, because the jump-to-boot call that comes before it has already
        // paused the poll.
        int ret = winDeviceAPI.UHFStartUpd();


        if(ret==0){
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean uhfUpdating(byte[] recvData) {
        // The caller's bytes go to the device unchanged; a failure resumes the poll so a broken
        // update does not leave connection checking off.
        int ret = winDeviceAPI.UHFUpdating(recvData);

        if(ret==0){
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean uhfStopUpdate() {
        // Success still does not resume the poll; only the failure path calls setStartCheackState.
        int ret = winDeviceAPI.UHFStopUpdate();

        if(ret==0){
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public char[] getBeep() {
        char[] temp1 = new char[2];
        setStopCheackState();
        byte[] beep = new byte[10];
        int result = winDeviceAPI.UHFGetBeep(beep);
        if (result == 0) {
            setStartCheackState();
            // Slot 0 is always 0 and slot 1 holds the beep byte; a byte from 0 to 127 comes
            // through as the same number.
            temp1[0] = 0;
            temp1[1] = (char) beep[0];
            return temp1;
        }

        setStartCheackState();
        return null;
    }

    @Override
    public boolean setBeep(int param) {
        setStopCheackState();
        int result = winDeviceAPI.UHFSetBeep((byte) param);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public boolean setGPO(byte gpio0, byte gpio1, byte gpio2) {
        setStopCheackState();
        // The three output bytes are sent unchanged, in the order given.
        int result = winDeviceAPI.UHFSetIOControl(gpio0, gpio1, gpio2);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public List<GPIStateEntity> getGPI() {
        byte[] bytes = new byte[2];
        setStopCheackState();
        int result = winDeviceAPI.UHFGetIOControl(bytes);
        if (result == 0) {
            setStartCheackState();
            List<GPIStateEntity> list = new ArrayList<>();
            // GPI1 comes from the first reply byte and GPI2 from the second; the list always has
            // exactly these two entries on success.
            list.add(new GPIStateEntity("GPI1", bytes[0]));
            list.add(new GPIStateEntity("GPI2", bytes[1]));
            return list;
        }

        setStartCheackState();
        return null;
    }

    @Override
    public boolean setAntennaWorkTime(AntennaNameEnum antenna, int time) {
        setStopCheackState();
        // The antenna's enum value is cut to a byte and the time is passed as a full int.
        int result = winDeviceAPI.UHFSetANTWorkTime((byte) antenna.getValue(), (byte) 1, time);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;
    }

    @Override
    public int getAntennaWorkTime(AntennaNameEnum antenna) {
        int[] time = new int[1];
        setStopCheackState();
        int result = winDeviceAPI.UHFGetANTWorkTime((byte) antenna.getValue(), time);
        if (result == 0) {
            setStartCheackState();
            return time[0];
        }

        setStartCheackState();
        return -1;
    }

    @Override
    public boolean setAntenna(List<AntennaState> list) {
        // A null or empty list is rejected without contacting the device.
        if (list == null || list.size() == 0) {
            return false;
        }
        // bytes[0] stays 0 and bytes[1] collects a bit per enabled antenna, ANT1 as bit 0 through
        // ANT4 as bit 3; ANT1 and ANT3 enabled give 0x05. Antennas left out or disabled end up
        // off, and duplicate entries change nothing because of the OR.
        byte[] bytes = new byte[2];
        for (int i = 0; i < list.size(); i++) {
            AntennaState antennaState = list.get(i);
            if (antennaState.isEnable()) {
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT1) {
                    bytes[1] |= 0x01;
                }
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT2) {
                    bytes[1] |= 0x02;
                }
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT3) {
                    bytes[1] |= 0x04;
                }
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT4) {
                    bytes[1] |= 0x08;
                }
            }
        }

        setStopCheackState();
        int result = winDeviceAPI.UHFSetANT((byte) 0x01, bytes);
        if (result == 0) {
            setStartCheackState();
            return true;
        }

        setStartCheackState();
        return false;

    }

    @Override
    public List<AntennaState> getAntenna() {
        byte[] bytes = new byte[2];
        setStopCheackState();
        // The native return value is not checked; after a failed call the zeroed buffer makes all
        // four antennas read as disabled.
        winDeviceAPI.UHFGetANT(bytes);
        setStartCheackState();
        List<AntennaState> list = new ArrayList<>();
        // Decodes the same bit layout setAntenna builds, so the result always has four entries,
        // ANT1 to ANT4.
        list.add(new AntennaState(AntennaNameEnum.ANT1, (bytes[1] & 0x01) == 0x01));
        list.add(new AntennaState(AntennaNameEnum.ANT2, (bytes[1] & 0x02) == 0x02));
        list.add(new AntennaState(AntennaNameEnum.ANT3, (bytes[1] & 0x04) == 0x04));
        list.add(new AntennaState(AntennaNameEnum.ANT4, (bytes[1] & 0x08) == 0x08));
        return list;
    }

    @Override
    public boolean resetUHFSoft() {
        boolean result = true;
        setStopCheackState();
        int r = winDeviceAPI.UHFSetSoftReset();
        if (r != 0) {
            result = false;
        }
        setStartCheackState();
        return result;
    }

    @Override
    public boolean setIPAndPort(ReaderIPEntity readerIPEntity) {
        boolean result = true;
        byte[] ip1 = new byte[4];

        byte[] ip2 = new byte[4];

        byte[] mask = new byte[4];

        byte[] port = new byte[2];

        // The dot is escaped because split takes a regex; an address with fewer than four parts or
        // a non-numeric part throws out of this method before the device is contacted.
        String[] ipStr = readerIPEntity.getIp().split("\\.");
        // Values above 127 wrap to negative bytes but keep their bit pattern, so 192 is sent as
        // 0xC0.
        ip1[0] = (byte) Integer.parseInt(ipStr[0]);
        ip1[1] = (byte) Integer.parseInt(ipStr[1]);
        ip1[2] = (byte) Integer.parseInt(ipStr[2]);
        ip1[3] = (byte) Integer.parseInt(ipStr[3]);

        String[] maskStr = readerIPEntity.getSubnetMask().split("\\.");
        mask[0] = (byte) Integer.parseInt(maskStr[0]);
        mask[1] = (byte) Integer.parseInt(maskStr[1]);
        mask[2] = (byte) Integer.parseInt(maskStr[2]);
        mask[3] = (byte) Integer.parseInt(maskStr[3]);

        String[] ip2Str = readerIPEntity.getGateway().split("\\.");
        ip2[0] = (byte) Integer.parseInt(ip2Str[0]);
        ip2[1] = (byte) Integer.parseInt(ip2Str[1]);
        ip2[2] = (byte) Integer.parseInt(ip2Str[2]);
        ip2[3] = (byte) Integer.parseInt(ip2Str[3]);

        // The port is sent big-endian: 8080 (0x1F90) gives port[0] = 0x1F and port[1] = 0x90.
        port[0] = (byte) (readerIPEntity.getPort() >> 8);
        port[1] = (byte) readerIPEntity.getPort();
        setStopCheackState();
        // Argument order is address, port, mask, gateway, which differs from the order they are
        // built above.
        int r = winDeviceAPI.UHFSetIp(ip1, port, mask, ip2);

        if (r != 0) {
            result = false;
        }
        setStartCheackState();
        return result;
    }

    @Override
    public ReaderIPEntity getIPAndPort() {
        ReaderIPEntity value = null;
        byte[] ip1 = new byte[4];
        byte[] ip2 = new byte[4];
        byte[] mask = new byte[4];
        byte[] port = new byte[2];
        setStopCheackState();
        int result = winDeviceAPI.UHFGetIp(ip1, port, mask, ip2);
        if (result == 0) {
            setStartCheackState();
            value = new ReaderIPEntity();
            // Masking each byte with 0xFF turns the signed value back into 0 to 255, so 0xC0
            // prints as 192 instead of -64.
            value.setIp((ip1[0] & 0xFF) + "." + (ip1[1] & 0xFF) + "." + (ip1[2] & 0xFF) + "." + (ip1[3] & 0xFF));
            value.setGateway((ip2[0] & 0xFF) + "." + (ip2[1] & 0xFF) + "." + (ip2[2] & 0xFF) + "." + (ip2[3] & 0xFF));
            value.setSubnetMask((mask[0] & 0xFF) + "." + (mask[1] & 0xFF) + "." + (mask[2] & 0xFF) + "." + (mask[3] & 0xFF));
            // Reassembles the big-endian port that setIPAndPort sends; 0x1F and 0x90 give 8080.
            value.setPort(((port[0] & 0xFF) << 8) | (port[1] & 0xFF));
            return value;
        }

        setStartCheackState();
        return null;
    }

    @Override
    public boolean setWorkMode(int linkType) {
        setStopCheackState();
        int r = winDeviceAPI.UHFSetWorkMode((byte) linkType);
        // The poll is resumed before the result is checked; getWorkMode follows the same pattern.
        setStartCheackState();
        if (r == 0) {
            return true;
        }

        return false;
    }

    @Override
    public int getWorkMode() {
        byte[] linkType = new byte[1];
        setStopCheackState();
        int r = winDeviceAPI.UHFGetWorkMode(linkType);
        setStartCheackState();
        if (r == 0) {
            return linkType[0];
        }

        return -1;
    }

    @Override
    public boolean setDestinationIPAndPort(ReaderIPEntity readerIPEntity) {
        boolean result = true;
        byte[] ip1 = new byte[4];
        byte[] port = new byte[2];

        String[] ipStr = readerIPEntity.getIp().split("\\.");
        ip1[0] = (byte) Integer.parseInt(ipStr[0]);
        ip1[1] = (byte) Integer.parseInt(ipStr[1]);
        ip1[2] = (byte) Integer.parseInt(ipStr[2]);
        ip1[3] = (byte) Integer.parseInt(ipStr[3]);

        // Same big-endian port packing as setIPAndPort; only address and port are sent for the
        // destination.
        port[0] = (byte) (readerIPEntity.getPort() >> 8);
        port[1] = (byte) readerIPEntity.getPort();
        setStopCheackState();
        int r = winDeviceAPI.UHFSetDestIp(ip1, port);

        if (r != 0) {
            result = false;
        }
        setStartCheackState();
        return result;
    }

    @Override
    public ReaderIPEntity getDestinationIPAndPort() {
        ReaderIPEntity value = null;
        byte[] ip1 = new byte[4];
        byte[] port = new byte[2];
        setStopCheackState();
        int result = winDeviceAPI.UHFGetDestIp(ip1, port);
        if (result == 0) {
            setStartCheackState();
            value = new ReaderIPEntity();
            value.setIp((ip1[0] & 0xFF) + "." + (ip1[1] & 0xFF) + "." + (ip1[2] & 0xFF) + "." + (ip1[3] & 0xFF));
            // Same byte masking and big-endian port rebuild as getIPAndPort.
            value.setPort((((port[0] & 0xFF) << 8)) | (port[1] & 0xFF));
            return value;
        }

        setStartCheackState();
        return null;
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {
        // InventoryThread reads this field for each accepted tag, so a callback set during a
        // running inventory takes effect from the next tag.
        this.inventoryCallback = inventoryCallback;
    }

    @Override
    public ConnectionState getConnectStatus() {
        return currState;
    }

    public void setFilterRepeatData(int isFilterRepeat) {
        // Only 1 and 2 are accepted; 0, negative values and anything above 2 throw before any
        // state changes.
        if (isFilterRepeat <= 0 || isFilterRepeat > 2) {
            throw new IllegalArgumentException("bank invalid!");
        }
        this.isFilterRepeatBank = isFilterRepeat;

        if (isFilterRepeatBank == 0) {
            if (uhfinfoList == null) {
                return;
            }
        } else {
            // The repeat list is created on first use and emptied on every call, so a change of
            // key starts with no remembered tags.
            if (uhfinfoList == null) {
                uhfinfoList = new ArrayList<UHFTAGInfo>();
            }
        }
        uhfinfoList.clear();
    }

    /**
     * Repeat-filter list into which InventoryThread inserts each new tag at the index
     * UhfTagSearch.binarySearch returns; it stays null, and unused, until setFilterRepeatData is
     * called.
     */
    protected List<UHFTAGInfo> uhfinfoList = null;
    /**
     * At most one reader thread exists; created by startInventoryThread and cleared by
     * stopInventoryThread.
     */
    private InventoryThread inventoryThread = null;

    /**
     * Does nothing while a reader thread already exists, so repeated calls never start a second
     * drain loop.
     */
    private void startInventoryThread() {
        if (inventoryThread == null) {
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }
    }

    /**
     * The reference is dropped only after stopThread returns, which includes the join when called
     * from another thread.
     */
    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.stopThread();
            inventoryThread = null;
        }
    }

    /**
     * Null whenever connection checking is off, and then both pause and resume helpers do nothing.
     */
    private CheckConnectionState checkConnectionState = null;

    // Polls the reader version every 2 s and frees the port after 8 failures in a row
    private class CheckConnectionState extends Thread {

        /**
         * Loop flag for this thread only, separate from the outer isRuning;
         * stopCheckConnectionThread clears it.
         */
        volatile boolean isRuning = false;
        /**
         * Counts consecutive failed polls and returns to 0 on any successful one, so only an
         * unbroken run of eight ends the connection.
         */
        private int ErrorCount = 0;
        /**
         * Set to false by setStopCheackState and back to true by setStartCheackState; a poll
         * starts only while it is true.
         */
        volatile boolean isCheck = false;
        /**
         * False while a poll is on the port; setStopCheackState waits for it to return to true
         * before issuing its own command.
         */
        volatile boolean isComplete=true;

        @Override
        public void run() {
            while (isRuning) {
                // Locking on this thread object pairs with the block in setStopCheackState: once
                // that block has set isCheck false, this check cannot start a new poll, and a poll
                // already marked incomplete is waited out.
                synchronized (this) {
                    if (isCheck) isComplete=false;
                }
                if (!isComplete) {
                    // Resolves to the inner getVersion, which skips the pause helpers; the outer
                    // one would wait for isComplete, which this thread has just set false, and
                    // never return.
                    String ver=getVersion();
                    isComplete=true;
                    if(ver==null || ver.isEmpty()){
                        System.out.println("Count ="+ErrorCount);
                        ErrorCount++;
                    }else{
                        ErrorCount=0;
                    }
                    // Eight failed polls with a 2 s sleep after each means roughly 16 s without an
                    // answer, and time spent paused does not add to the count.
                    if (ErrorCount >= 8) {
                        System.out.println("串口已经断开!");
                        // free stops inventory, closes the port and, through
                        // stopCheckConnectionThread, interrupts and drops this very thread; the
                        // second stop call then finds the reference null and does nothing.
                        free();
                        stopCheckConnectionThread();
                        return;
                    }
                }
                try {
                    // An interrupt from stopCheckConnectionThread ends this sleep early, and the
                    // cleared flag then ends the loop.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Same length-prefixed decode as the outer getVersion, without pausing itself.
         */
        public String getVersion() {
            byte[] sVersionInfo = new byte[50];
            int r = winDeviceAPI.UHFGetSoftwareVersion(sVersionInfo);
            if (r == 0) {
                sVersionInfo = Arrays.copyOfRange(sVersionInfo, 1, sVersionInfo[0] + 1);
                return new String(sVersionInfo);
            }
            return null;
        }

    }

    @Override
    public boolean setPower(AntennaNameEnum antenna, int power) {
        int antennaID = antenna.getValue();
        // Power must be 1 to 30; anything else throws before the device is contacted.
        if (power <= 0 || power > 30) {
            throw new IllegalArgumentException("power invalid!");
        }
        setStopCheackState();
        // The same power value fills both power arguments of the native call.
        boolean result = winDeviceAPI.UHFSetAntennaPower((byte) 1, (byte) antennaID, (byte) power, (byte) power) == 0;
        setStartCheackState();
        return result;
    }

    @Override
    public int getPower(AntennaNameEnum antenna) {
        // Reads the whole table and picks the requested antenna; -1 means the read failed or the
        // antenna had no entry.
        List<AntennaPowerEntity> list = getPowerAll();
        if (list == null) {
            return -1;
        }
        for (AntennaPowerEntity entity : list) {
            if (entity.getAntennaNameEnum() == antenna) {
                return entity.getPower();
            }
        }
        return -1;
    }

    @Override
    public List<AntennaPowerEntity> getPowerAll() {
        // The reply is a run of 3-byte records whose first two bytes are antenna number and power;
        // fLen[0] / 3 drops a trailing partial record, so a length of 10 yields 3 records.
        byte[] dataBuffer = new byte[100];
        int[] fLen = new int[1];
        setStopCheackState();
        int r = winDeviceAPI.UHFGetAntennaPower(dataBuffer, fLen);
        if (r != 0) {
            setStartCheackState();
            return null;
        }
        setStartCheackState();
        byte oldReadPower = 0;
        byte oldReadPower2 = 0;
        List<AntennaPowerEntity> list = new ArrayList<>();
        for (int k = 0; k < fLen[0] / 3; k++) {
            byte antNumber = dataBuffer[k * 3];
            byte readPower = dataBuffer[k * 3 + 1];
            // Antenna 0's power is kept in oldReadPower and antenna 1's in oldReadPower2; any
            // other record reporting 0 takes antenna 1's power seen so far, so records (1,25) then
            // (2,0) give ANT2 a power of 25.
            if (antNumber == 0) {
                oldReadPower = readPower;
            }
            if (antNumber == 1) {
                oldReadPower2 = readPower;
            } else {
                if (readPower == 0) {
                    readPower = oldReadPower2;
                }
            }

            System.out.println("k=" + k + " antNumber=" + antNumber + " readPower" + readPower);
            // Entries whose enum lookup yields null stay in the list but are skipped by the
            // fill-in pass below.
            AntennaPowerEntity entity = new AntennaPowerEntity(AntennaNameEnum.getValue(antNumber), readPower);
            list.add(entity);
        }

        // When antenna 1 reported no power, or 0, the fill-in value falls back to antenna 0's
        // power.
        if (oldReadPower2 == 0) {
            oldReadPower2 = oldReadPower;
        }
        System.out.println("list.size=" + list.size());
        // Each of antenna values 1 to 4 missing from the reply is appended with the fill-in power,
        // so a reply holding only (1,30) yields ANT1 to ANT4 all at 30; a reply shorter than one
        // record returns an empty list.
        if (list.size() > 0) {
            for (int i = 1; i <= 4; i++) {
                boolean isExist = false;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).getAntennaNameEnum() == null) {
                        continue;
                    }
                    if (i == list.get(j).getAntennaNameEnum().getValue()) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    AntennaPowerEntity entity = new AntennaPowerEntity();
                    entity.setAntennaNameEnum(AntennaNameEnum.getValue(i));
                    entity.setPower(oldReadPower2);
                    list.add(entity);
                }
            }
        }
        return list;
    }
    /**
     * Written by init and free and returned by getConnectStatus; free also reads it to decide
     * whether to notify.
     */
    ConnectionState currState = ConnectionState.DISCONNECTED;
    /**
     * Notified by init and free, including the free triggered by the connection-check thread, in
     * which case the callback runs on that thread.
     */
    private ConnectionStateCallback stateCallback;
    @Override
    public void setConnectionStateCallback(ConnectionStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    /**
     * isCheck and isRuning are set before start, so the first loop pass already polls; a second
     * call keeps the existing thread.
     */
    private void startCheckConnectionThread(){
        if (checkConnectionState == null) {
            checkConnectionState = new CheckConnectionState();
            checkConnectionState.isCheck = true;
            checkConnectionState.isRuning = true;
            checkConnectionState.start();
        }
    }
    /**
     * Clears the loop flag, interrupts the 2 s sleep and drops the reference without waiting for
     * the thread to end.
     */
    final void stopCheckConnectionThread(){
        if (checkConnectionState != null) {
            checkConnectionState.isRuning =false;
            checkConnectionState.interrupt();
            checkConnectionState = null;
        }
    }

    /**
     * Drains tags the reader streams after startInventoryTag, calling readTagFromBuffer in a loop
     * until stopThread sets isStop.
     */
    private class InventoryThread extends Thread {

        volatile boolean isStop = false;
        /**
         * Monitor for the 50 ms idle wait, so stopThread's notifyAll can end the wait at once
         * instead of letting it run out.
         */
        Object objLockObject = new Object();
        public InventoryThread() {
            isStop = false;
        }

        @Override
        public void run() {

            while (!isStop) {

                // Runs on this thread, which is the only caller of readTagFromBuffer while
                // inventory runs, so its shared buffers are used by one thread at a time.
                UHFTAGInfo info = readTagFromBuffer();
                if (info == null) {
                    try {
                        synchronized (objLockObject) {
                            objLockObject.wait(50);///延时50ms
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Checked again after a tag arrives, so a tag read during stopping is discarded
                // instead of reaching the callback.
                if (isStop) {
                    break;
                }
                // When filtering is on, a tag binarySearch flags as a repeat, or one given a
                // negative index, is dropped with no callback; otherwise it is inserted at the
                // returned index and then reported.
                if (isFilterRepeatBank > 0 && isFilterRepeatBank <= 3) {
                    boolean[] isRepeat = new boolean[1];
                    int index = UhfTagSearch.binarySearch(uhfinfoList, info, isRepeat, isFilterRepeatBank);
                    if (isRepeat[0]) {
                        continue;
                    }
                    if (index < 0) {
                        continue;
                    }
                    uhfinfoList.add(index, info);
                }
                // The callback runs on this thread, so a slow callback delays the next buffer read
                // by the same amount.
                if (inventoryCallback != null) {
                    inventoryCallback.callback(info);
                }
            }

        }

        /**
         * Sets the flag, wakes the wait and then waits for the loop to exit, unless called from
         * this reader thread itself.
         */
        public void stopThread() {

            isStop = true;
            synchronized (objLockObject) {
                objLockObject.notifyAll();
            }
            // A thread that joins itself would wait forever, which is why the join is skipped when
            // stopThread runs inside the callback.
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Called before most device commands; it blocks the caller in 20 ms steps until a poll already
     * in flight finishes, so a command and a version poll never overlap on the port.
     */
    private void setStopCheackState(){
        if (checkConnectionState != null) {
            synchronized (checkConnectionState) {
                checkConnectionState.isCheck = false;
            }
            while (!checkConnectionState.isComplete){
                try {
                    Thread.sleep(20);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-enables polling; the next poll starts on the thread's next pass, within about 2 s.
     */
    private void setStartCheackState(){
        if (checkConnectionState != null) {
            checkConnectionState.isCheck = true;
        }
    }
}
