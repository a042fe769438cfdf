/*
 * Drives a UHF RFID reader over a serial port through a native Linux API loaded at construction;
 * each IUR4 call maps to a native function, nearly all treating a zero return as success. Most
 * commands first pause the background connection check with setStopCheackState, which waits out
 * any version query in flight, and resume it with setStartCheackState on their return paths, so
 * the check and a command never use the port together. init opens the port and starts the check
 * thread only if a state callback is already set, while free closes everything. Continuous
 * inventory starts a polling thread that pulls frames through readTagFromBuffer, optionally drops
 * repeats and passes tags to the inventory callback.
 */
package com.rscja.deviceapi.linux.serialport;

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
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.LinuxUHFAndHFAPI;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SPUR4Linux extends RFIDWithUHFBase implements IUR4 {
    /**
     * Native API returned by LinuxApiLoader in the constructor; the connection-check thread also
     * calls it directly through this field.
     */
    LinuxUHFAndHFAPI linuxUHFAndHFAPI = null;
    /**
     * Receive buffers shared by readTagFromBuffer calls, zeroed at the start of each call before
     * the native read fills them; 150 bytes is the bound that isTagFrameInBounds checks frames
     * against.
     */
    private byte[] tempBuffData = new byte[150];
    private int[] buffLen = new int[10];

    /**
     * Read by the inventory thread for each accepted tag; while it is null, tags are read and
     * discarded.
     */
    IUHFInventoryCallback inventoryCallback;

    private byte zero = 0;
    /**
     * True from a successful startInventoryTag until stopInventory or free, and blocks a second
     * start meanwhile.
     */
    protected boolean isRuning = false;
    /**
     * Sorted list of tags already reported, searched and extended by the inventory thread when
     * duplicate filtering is on; setFilterRepeatData creates it and startInventoryTag clears it.
     */
    protected List<UHFTAGInfo> uhfinfoList = null;
    private InventoryThread inventoryThread = null;
    /**
     * 0 turns duplicate filtering off; setFilterRepeatData stores 1 or 2 here, and the value is
     * passed on to UhfTagSearch.binarySearch.
     */
    int isFilterRepeatBank = 0;

    private ConnectionStateCallback stateCallback;

    /**
     * A null configFile falls back to LinuxApiLoader.defaultPath; the path is set on the shared
     * loader before loadApi is called.
     */
    public SPUR4Linux(File configFile) {
        super();
        if (configFile != null) {
            LinuxApiLoader.getInstance().setLibraryPath(configFile.getAbsolutePath());
        } else {
            LinuxApiLoader.getInstance().setLibraryPath(LinuxApiLoader.defaultPath);
        }
        linuxUHFAndHFAPI = LinuxApiLoader.getInstance().loadApi();
    }

    @Override
    public boolean init(String serialName) {
        boolean ret = false;
        // A null serialName throws NullPointerException at getBytes. On a zero return the state
        // becomes CONNECTED and power is switched on, but the check thread starts only when a
        // state callback was registered beforehand; a failed open reports DISCONNECTED and returns
        // false.
        int r = linuxUHFAndHFAPI.ComOpen(serialName.getBytes());
        if (r == 0) {
            currState = ConnectionState.CONNECTED;
            if (stateCallback != null) {
                stateCallback.getState(ConnectionState.CONNECTED, null);
                startCheckConnectionThread();
            }
            ret = true;
            setPowerOn(true);
        } else {
            currState = ConnectionState.DISCONNECTED;
            if (stateCallback != null) {
                stateCallback.getState(ConnectionState.DISCONNECTED, null);
            }
            ret = false;
        }
        return ret;
    }

    /**
     * The previous state is kept so the DISCONNECTED callback fires only on a real transition.
     */
    @Override
    public boolean free() {
        ConnectionState preState = currState;
        currState = ConnectionState.DISCONNECTED;
        isRuning = false;
        // Inventory is stopped and its thread joined before ClosePort, so no readTagFromBuffer
        // call is left running when the port closes.
        stopInventoryThread();
        linuxUHFAndHFAPI.ClosePort();
        setPowerOn(false);
        // free can run on the check thread itself after 8 failed queries; then
        // stopCheckConnectionThread only clears the reference and interrupts, and that thread ends
        // through its own break.
        stopCheckConnectionThread();
        if (stateCallback != null && preState != ConnectionState.DISCONNECTED) {
            stateCallback.getState(ConnectionState.DISCONNECTED, null);
        }
        // Returns true whatever the native close does.
        return true;
    }

    @Override
    public String getVersion() {
        // Decodes the same length-prefixed reply as the connection check, capped at 49 text bytes;
        // the check is paused around the call and resumed on both paths.
        setStopCheackState();
        byte[] Version = new byte[50];
        int r = linuxUHFAndHFAPI.UHFGetSoftwareVersion(Version);
        if (r == 0) {
            byte[] ver = Arrays.copyOfRange(Version, 1, Math.min((Version[0] & 0xFF) + 1, Version.length));
            setStartCheackState();
            return new String(ver);
        }
        setStartCheackState();
        return null;
    }

    @Override
    public int getFrequencyMode() {
        setStopCheackState();
        byte[] freModeBuff = new byte[1];
        // The region byte is returned unsigned, 0 to 255, so -1 can only mean failure.
        int r = linuxUHFAndHFAPI.UHFGetRegion(freModeBuff);
        if (r == 0) {
            setStartCheackState();
            return freModeBuff[0] & 0xFF;
        }
        setStartCheackState();
        return -1;
    }

    @Override
    public boolean setFrequencyMode(byte band) {
        setStopCheackState();
        int rev = linuxUHFAndHFAPI.UHFSetRegion((byte) 1, band);
        if (rev == 0) {
            setStartCheackState();
            return true;
        }
        setStartCheackState();
        return false;
    }

    @Override
    public boolean startInventoryTag() {
        // Refused while inventory is already running or while power is off, without touching the
        // reader.
        if (isRuning) return false;
        if (!isPowerOn()) return false;
        // Clearing the seen list lets tags reported in an earlier inventory be reported again.
        if (uhfinfoList != null) uhfinfoList.clear();
        // On success the check stays paused for the whole inventory and is resumed only by
        // stopInventory; readTagFromBuffer neither pauses nor resumes it.
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFInventory();
        if (r == 0) {
            isRuning = true;
            startInventoryThread();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        // Both buffers are zeroed first so bytes left from an earlier, longer frame cannot be
        // parsed as part of this one.
        Arrays.fill(buffLen, 0);
        Arrays.fill(tempBuffData, zero);
        int r = linuxUHFAndHFAPI.UHF_GetReceived_EX(buffLen, tempBuffData);
        if (r == 0) {
            // A frame whose length bytes would reach past the 150-byte buffer is returned as null,
            // which the inventory thread handles like an empty read by waiting up to 50 ms.
            if (!isTagFrameInBounds(tempBuffData)) {
                return null;
            }
            byte[] epcbytes = null;
            byte[] tidbytes = null;
            byte[] userbytes = null;
            UHFTAGInfo taginfo = null;

            // Frame layout: [epcLen][PC+EPC][tidLen][TID(+USER)][RSSI(2)]
            int lenEPCData = tempBuffData[0] & 0xFF;
            // Example: a buffer starting 0E, then 14 PC+EPC bytes, then 0C at index 15, gives
            // lenEPCData 14, startTID 16, endTID 28 and RSSI bytes at indexes 28 and 29.
            int lenTidData = tempBuffData[1 + lenEPCData] & 0xFF;
            int startTID = 2 + lenEPCData;
            int endTID = startTID + lenTidData;
            int endRSSI = endTID + 2;

            byte[] uhfFrameAll = Arrays.copyOfRange(tempBuffData, 1, lenEPCData + 1);
            byte[] uhfPcAll = Arrays.copyOfRange(uhfFrameAll, 0, 2);
            // The first two bytes of the EPC field are the PC word and only the rest becomes the
            // EPC; isTagFrameInBounds requires at least 2 bytes here, so both copies stay in
            // range.
            byte[] uhfEpc = Arrays.copyOfRange(uhfFrameAll, 2, uhfFrameAll.length);
            String epc = StringUtility.bytes2HexString(uhfEpc);
            epcbytes = uhfEpc;

            // A TID field longer than 12 bytes is split into a 12-byte TID and user memory: length
            // 20 gives 12 TID bytes and 8 user bytes. Length 0 leaves both null.
            if (lenTidData > 12) {
                tidbytes = Arrays.copyOfRange(tempBuffData, startTID, startTID + 12);
                userbytes = Arrays.copyOfRange(tempBuffData, startTID + 12, endTID);
            } else if (lenTidData > 0) {
                tidbytes = Arrays.copyOfRange(tempBuffData, startTID, endTID);
            }

            byte[] newRssi = Arrays.copyOfRange(tempBuffData, endTID, endRSSI);
            int startRssi =0;
            // The two RSSI bytes form a big-endian value subtracted from 65535 and read in tenths:
            // FB 1D gives 65535 - 64285 = 1250, so rssi 125.0 and text "-125.00". Results not
            // strictly between 0 and 200, such as from FF FF, give "N/A".
            startRssi = 65535 - ((newRssi[0] & 0xFF) << 8 | (newRssi[1] & 0xFF));
            float rssi = startRssi / 10.0f;
            String strRssi = "N/A";
            if (rssi < 200 && rssi > 0) {
                DecimalFormat df = new DecimalFormat("##0.00");
                strRssi = "-" + df.format(rssi);
            }

            taginfo = new UHFTAGInfo();
            taginfo.setEPC(epc);
            taginfo.setEpcBytes(epcbytes);
            if (tidbytes != null) {
                String tid = StringUtility.bytes2HexString(tidbytes);
                taginfo.setTid(tid);
            }
            // With no TID, setTidBytes receives null while setTid is skipped.
            taginfo.setTidBytes(tidbytes);
            taginfo.setUser(userbytes == null ? null : StringUtility.bytes2HexString(userbytes));
            taginfo.setRssi(strRssi);

            return taginfo;
        }
        return null;
    }

    @Override
    public boolean stopInventory() {
        boolean ret = false;
        setStopCheackState();
        int rev = linuxUHFAndHFAPI.UHFStopGet();
        if (rev == 0) {
            ret = true;
        }
        // Inventory is marked stopped and the thread stopped whatever UHFStopGet returned, so a
        // false result still leaves no polling thread. Called from inside the inventory callback,
        // stopThread skips the join because it runs on its own thread.
        isRuning = false;
        stopInventoryThread();
        setStartCheackState();
        return ret;
    }

    @Override
    public boolean lockMem(String accessPassword, int bank, int startAddr, int cnt, String password, String lockCode) {

        byte[] accessPwd = null;
        byte[] filterData = null;
        boolean ret = false;
        setStopCheackState();
        accessPwd = StringUtility.hexString2Bytes(accessPassword);
        // A zero cnt sends a one-byte zero filter and ignores password; otherwise password is
        // hex-decoded as the filter data. accessPassword and lockCode are hex strings decoded by
        // StringUtility.
        if (cnt == 0) {
            filterData = new byte[1];
        } else {
            filterData = StringUtility.hexString2Bytes(password);
        }
        final byte[] bufLockdata = StringUtility.hexString2Bytes(lockCode);
        int r =  linuxUHFAndHFAPI.UHFLockTag(accessPwd, (byte) bank,
                startAddr, cnt, filterData, bufLockdata);
        if (r == 0) {
            ret = true;
            setStartCheackState();

        } else {
            setStartCheackState();
            return ret;
        }
        return ret;
    }

    @Override
    public boolean lockMem(String accessPassword, String lockData) {
        // Uses filter bank 1 with count 0, so the null filter string is never decoded.
        return lockMem(accessPassword, 1, 0, 0, null, lockData);
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        byte[] uidlen = new byte[10];
        byte[] epccode = new byte[256];
        setStopCheackState();
        // Same frame layout and decoding as readTagFromBuffer but in a fresh 256-byte buffer, so
        // the bounds check admits longer frames; the check resumes right after the native call,
        // before parsing.
        int r = linuxUHFAndHFAPI.UHFInventorySingle(uidlen, epccode);
        if (r == 0) {
            setStartCheackState();
            // A zero return carrying an out-of-range frame still yields null, the same as a failed
            // read.
            if (!isTagFrameInBounds(epccode)) {
                return null;
            }
            byte[] epcbytes = null;
            byte[] tidbytes = null;
            byte[] userbytes = null;
            UHFTAGInfo taginfo = null;

            // Frame layout: [epcLen][PC+EPC][tidLen][TID(+USER)][RSSI(2)]
            int lenEPCData = epccode[0] & 0xFF;
            int lenTidData = epccode[1 + lenEPCData] & 0xFF;
            int startTID = 2 + lenEPCData;
            int endTID = startTID + lenTidData;
            int endRSSI = endTID + 2;

            byte[] uhfFrameAll = Arrays.copyOfRange(epccode, 1, lenEPCData + 1);
            byte[] uhfPcAll = Arrays.copyOfRange(uhfFrameAll, 0, 2);
            byte[] uhfEpc = Arrays.copyOfRange(uhfFrameAll, 2, uhfFrameAll.length);
            String epc = StringUtility.bytes2HexString(uhfEpc);
            epcbytes = uhfEpc;

            if (lenTidData > 12) {
                tidbytes = Arrays.copyOfRange(epccode, startTID, startTID + 12);
                userbytes = Arrays.copyOfRange(epccode, startTID + 12, endTID);
            } else if (lenTidData > 0) {
                tidbytes = Arrays.copyOfRange(epccode, startTID, endTID);
            }

            byte[] newRssi = Arrays.copyOfRange(epccode, endTID, endRSSI);
            // Same RSSI rule as readTagFromBuffer: 65535 minus the big-endian pair, in tenths,
            // shown only between 0 and 200.
            int startRssi = 65535 - ((newRssi[0] & 0xFF) << 8 | (newRssi[1] & 0xFF));
            float rssi = startRssi / 10.0f;
            String strRssi = "N/A";
            if (rssi < 200 && rssi > 0) {
                DecimalFormat df = new DecimalFormat("##0.00");
                strRssi = "-" + df.format(rssi);
            }

            taginfo = new UHFTAGInfo();
            taginfo.setEPC(epc);
            taginfo.setEpcBytes(epcbytes);
            taginfo.setTid(tidbytes == null ? null : StringUtility.bytes2HexString(tidbytes));
            taginfo.setTidBytes(tidbytes);
            taginfo.setUser(userbytes == null ? null : StringUtility.bytes2HexString(userbytes));
            taginfo.setRssi(strRssi);

            return taginfo;
        } else {
            setStartCheackState();
            return null;
        }
    }

    @Override
    public String readData(String accessPassword, int memBank, int startAddress, int wordCount) {
        return readData(accessPassword, 0, 0, 0, "00", memBank, startAddress, wordCount);
    }

    @Override
    public String readData(String accessPassword, int bank, int startAddr, int cnt, String password, int memBank, int saddr, int len) {
        try {
            StringBuilder log = new StringBuilder();
            log.append("\r\n" + "密码：" + accessPassword);
            log.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            log.append("\r\n" + "过滤起始地址：" + startAddr);
            log.append("\r\n" + "过滤长度：" + cnt);
            log.append("\r\n" + "过滤数据：" + password);

            log.append("\r\n");

            log.append("\r\n" + "读取的数据块：" + memBank);
            log.append("\r\n" + "读取的数据起始地址：" + saddr);
            log.append("\r\n" + "读取的数据长度：" + len);

            log.append("\r\n");

            // Filter bank, address and length are narrowed to single bytes, so 256 becomes 0,
            // while the read address and word count are passed as ints.
            byte[] accessPwd = StringUtility.hexString2Bytes(accessPassword);
            byte filterArea = (byte) bank;
            byte addrdata = (byte) startAddr;
            byte lendata = (byte) cnt;
            byte[] bufdata = StringUtility.hexString2Bytes(password);
            byte buf = (byte) memBank;
            byte[] pBuffRead = new byte[1024];
            setStopCheackState();
            int r = linuxUHFAndHFAPI.UHFReadData(accessPwd, filterArea, addrdata, lendata, bufdata, buf, saddr, len, pBuffRead);
            System.out.println("readData result=" + r);

            if (r == 0) {
                setStartCheackState();
                // Each word is 2 bytes, so len 6 returns the first 12 bytes as 24 hex digits; a
                // len above 512 makes Arrays.copyOf pad past the 1024-byte reply with zeros.
                return StringUtility.bytes2HexString(Arrays.copyOf(pBuffRead, len << 1));
            }
        } catch (Exception ex) {
            System.out.println("readData ex=" + ex.toString());
        }
        setStartCheackState();
        return null;
    }

    @Override
    public boolean writeData(String accessPassword, int memBank, int startAddress, int wordCount, String writeData) {
        return writeData(accessPassword, 0, 0, 0, "00", memBank, startAddress, wordCount, writeData);
    }

    @Override
    public boolean writeData(String accessPassword, int bank, int startAddr, int cnt, String password, int dataBank, int dataAddr, int dataCnt, String writeData) {
        try {
            StringBuilder log = new StringBuilder();
            log.append("\r\n" + "密码：" + accessPassword);
            log.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            log.append("\r\n" + "过滤起始地址：" + startAddr);
            log.append("\r\n" + "过滤长度：" + cnt);
            log.append("\r\n" + "过滤数据：" + password);

            log.append("\r\n");

            log.append("\r\n" + "写的数据块：" + dataBank);
            log.append("\r\n" + "写的数据起始地址：" + dataAddr);
            log.append("\r\n" + "写的数据长度：" + dataCnt);

            log.append("\r\n");

            int r = 0;
            byte[] accessPwd = null;
            byte filterArea = 0;
            byte filterAddr = 0;
            byte maskLen = 0;
            byte[] filterData = null;
            byte writeArea = 0;
            byte writeLen = 0;
            byte[] data = null;

            accessPwd = StringUtility.hexString2Bytes(accessPassword);
            filterArea = (byte) bank;
            filterAddr = (byte) startAddr;
            maskLen = (byte) cnt;
            filterData = StringUtility.hexString2Bytes(password);

            writeArea = (byte) dataBank;
            // The word count is narrowed to a byte, so 300 would be sent as 44, while dataAddr
            // stays an int.
            writeLen = (byte) dataCnt;
            data = StringUtility.hexString2Bytes(writeData);
            setStopCheackState();

            r = linuxUHFAndHFAPI.UHFWriteData(accessPwd, filterArea, filterAddr, maskLen, filterData, writeArea, dataAddr, writeLen, data);
            if (r == 0) {
                setStartCheackState();
                return true;
            }
        } catch (Exception ex) {
            System.out.println("writeData ex=" + ex.toString());
        }
        setStartCheackState();
        return false;
    }

    @Override
    public boolean blockWriteData(String accessPassword, int memBank, int startAddress, int wordCount, String writeData) {
        return blockWriteData(accessPassword, 0, 0, 0, "00", memBank, startAddress, wordCount, writeData);
    }

    @Override
    public boolean blockWriteData(String accessPassword, int bank, int startAddr, int cnt, String password, int dataBank, int dataAddr, int dataCnt, String writeData) {
        try {
            StringBuilder log = new StringBuilder();
            log.append("\r\n" + "密码：" + accessPassword);
            log.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            log.append("\r\n" + "过滤起始地址：" + startAddr);
            log.append("\r\n" + "过滤长度：" + cnt);
            log.append("\r\n" + "过滤数据：" + password);

            log.append("\r\n");

            log.append("\r\n" + "block写的数据块：" + dataBank);
            log.append("\r\n" + "block写的数据起始地址：" + dataAddr);
            log.append("\r\n" + "block写的数据长度：" + dataCnt);

            log.append("\r\n");

            int r = 0;
            byte[] accessPwd = null;
            byte filterArea = 0;
            byte filterAddr = 0;
            byte maskLen = 0;
            byte[] filterData = null;
            byte writeArea = 0;
            byte writeLen = 0;
            byte[] data = null;

            accessPwd = StringUtility.hexString2Bytes(accessPassword);
            filterArea = (byte) bank;
            filterAddr = (byte) startAddr;
            maskLen = (byte) cnt;
            filterData = StringUtility.hexString2Bytes(password);

            writeArea = (byte) dataBank;
            writeLen = (byte) dataCnt;
            data = StringUtility.hexString2Bytes(writeData);

            setStopCheackState();
            // Same argument packing as writeData; only the native call differs.
            r = linuxUHFAndHFAPI.UHFBlockWriteData(accessPwd, filterArea, filterAddr, maskLen, filterData, writeArea, dataAddr, writeLen, data);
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
    public boolean eraseData(String accessPassword, int bank, int startAddr, int cnt, String password, int dataBank, int dataAddr, int dataCnt) {
        try {
            StringBuilder log = new StringBuilder();
            log.append("\r\n" + "密码：" + accessPassword);
            log.append("\r\n" + "过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + bank);
            log.append("\r\n" + "过滤起始地址：" + startAddr);
            log.append("\r\n" + "过滤长度：" + cnt);
            log.append("\r\n" + "过滤数据：" + password);

            log.append("\r\n");

            log.append("\r\n" + "erase写的数据块：" + dataBank);
            log.append("\r\n" + "erase写的数据起始地址：" + dataAddr);
            log.append("\r\n" + "erase写的数据长度：" + dataCnt);

            log.append("\r\n");

            int r = 0;
            byte[] accessPwd = null;
            byte filterArea = 0;
            byte filterAddr = 0;
            byte maskLen = 0;
            byte[] filterData = null;
            byte writeArea = 0;
            byte writeLen = 0;

            accessPwd = StringUtility.hexString2Bytes(accessPassword);
            filterArea = (byte) bank;
            filterAddr = (byte) startAddr;
            maskLen = (byte) cnt;
            filterData = StringUtility.hexString2Bytes(password);

            writeArea = (byte) dataBank;
            writeLen = (byte) dataCnt;

            setStopCheackState();
            // Same packing as writeData, without any data bytes.
            r = linuxUHFAndHFAPI.UHFBlockEraseData(accessPwd, filterArea, filterAddr, maskLen, filterData, writeArea, dataAddr, writeLen);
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
    public boolean eraseData(String accessPassword, int memBank, int startAddress, int wordCount) {
        return eraseData(accessPassword, 0, 0, 0, "00", memBank, startAddress, wordCount);
    }

    @Override
    public boolean setFilter(int bank, int startAddr, int cnt, String password) {
        // The password argument is hex-decoded and sent as the filter data.
        byte[] filterdata = StringUtility.hexString2Bytes(password);
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetFilter((byte) 0, (byte) bank, startAddr, cnt, filterdata);

        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean killTag(String accessPassword) {
        return killTag(accessPassword, 0, 0, 0, "00");
    }

    @Override
    public boolean killTag(String accessPassword, int bank, int startAddr, int cnt, String password) {
        // accessPassword goes to the native call as the kill password and password as the filter
        // data; the one-argument form uses filter bank 0, count 0 and data "00".
        byte[] killpwd = StringUtility.hexString2Bytes(accessPassword);
        byte[] epc = StringUtility.hexString2Bytes(password);
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFKillTag(killpwd, (byte) bank, startAddr, cnt, epc);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }


    @Override
    public boolean setProtocol(int protocolType) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetProtocolType((byte) protocolType);
        // The check resumes before the result is tested, so both outcomes restore it.
        setStartCheackState();
        if (r == 0)
            return true;
        return false;
    }

    @Override
    public int getProtocol() {
        byte[] buffer = new byte[1];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetProtocolType(buffer);
        if (r == 0) {
            setStartCheackState();
            // The byte is returned signed, so 0xFF reads as -1, the same value as failure;
            // getRFLink and getCW decode the same way.
            return (int) buffer[0];
        } else {
            setStartCheackState();
            return -1;
        }
    }

    @Override
    public boolean setFreHop(float interval) {
        String strlen = interval + "";
        if (strlen.length() == 3)
            strlen = strlen + "000";
        else if (strlen.length() == 4)
            strlen = strlen + "00";
        else if (strlen.length() == 5)
            strlen = strlen + "0";
        int[] fre = new int[1];
        // The interval is sent in thousandths, rounded: 902.75 becomes 902750.
        fre[0] = Math.round(interval * 1000);
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetJumpFrequency((byte) 1, fre);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setRFLink(int profile) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetRFLink((byte) 1, (byte) profile);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public int getRFLink() {
        byte[] Buffer = new byte[1];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetRFLink(Buffer);
        if (r == 0) {
            setStartCheackState();
            return (int) Buffer[0];
        } else {
            setStartCheackState();
            return -1;
        }
    }

    @Override
    public boolean setFastID(boolean enable) {
        int r = 0;
        int enableCode = 0;
        // true is sent as 1 and false as 0; setTagFocus encodes the same way.
        enableCode = enable ? 1 : 0;
        setStopCheackState();
        r = linuxUHFAndHFAPI.UHFSetFastID((byte) enableCode);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        int r = 0;
        int enableCode = 0;
        enableCode = enable ? 1 : 0;
        setStopCheackState();
        r = linuxUHFAndHFAPI.UHFSetTagfocus((byte) enableCode);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setEPCMode() {
        setStopCheackState();
        // The second argument selects the mode: 0 here, 1 in setEPCAndTIDMode and 2 in
        // setEPCAndTIDUserMode, which alone passes a user address and length, both narrowed to
        // bytes.
        int r = linuxUHFAndHFAPI.UHFSetEPCTIDUSERMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setEPCAndTIDMode() {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetEPCTIDUSERMode((byte) 0, (byte) 1, (byte) 0, (byte) 0);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int address, int len) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetEPCTIDUSERMode((byte) 0, (byte) 2, (byte) address, (byte) len);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        byte[] datat = new byte[10];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetEPCTIDUSERMode((byte) 0, (byte) 0, datat);
        // Success here is a positive result, not zero as elsewhere. datat[0] is the mode, and
        // bytes 1 and 2 are read as user offset and length only when it is 2, matching
        // setEPCAndTIDUserMode.
        if (r > 0) {
            setStartCheackState();
            InventoryModeEntity.Builder builder = new InventoryModeEntity.Builder();
            builder.setMode(datat[0]);
            if (datat[0] == 2) {
                builder.setUserOffset(datat[1]);
                builder.setUserLength(datat[2]);
            }
            return builder.build();
        } else {
            setStartCheackState();
        }
        return null;
    }

    @Override
    public int getTemperature() {
        int[] tempture = new int[1];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetTemperature(tempture);
        if (r == 0) {
            setStartCheackState();
            // The native int is returned as is; a reading of -1 matches the failure value.
            return tempture[0];
        } else {
            setStartCheackState();
            return -1;
        }
    }

    @Override
    public boolean uhfBlockPermalock(String accessPassword, int memBank, int blockPtr, int blockRange, String password, int privilegeBank, int privilegePtr, int privilegeLength, int setProtect, byte[] privilegeData) {
        byte[] accessPwd = StringUtility.hexString2Bytes(accessPassword);
        byte mb = (byte) memBank;
        byte[] pwd = StringUtility.hexString2Bytes(password);
        byte pbank = (byte) privilegeBank;
        byte pptr = (byte) privilegePtr;
        // setProtect is narrowed to a byte and privilegeData goes to the native call as given.
        byte isProtectLen = (byte) setProtect;
        byte[] protectData = privilegeData;
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFBlockPermalock(accessPwd, mb, blockPtr, blockRange, pwd, pbank, pptr, privilegeLength, isProtectLen, protectData);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setGen2(Gen2Entity gen2Entity) {
        // All 14 settings are read and then narrowed to bytes in the native call's order; a null
        // gen2Entity throws here, before the check is paused.
        int selectTarget = gen2Entity.getSelectTarget();
        int selectAction = gen2Entity.getSelectAction();
        int selectTruncate = gen2Entity.getSelectTruncate();
        int q = gen2Entity.getQ();
        int startQ = gen2Entity.getStartQ();
        int minQ = gen2Entity.getMinQ();
        int maxQ = gen2Entity.getMaxQ();
        int queryDR = gen2Entity.getQueryDR();
        int queryM = gen2Entity.getQueryM();
        int queryTRext = gen2Entity.getQueryTRext();
        int querySel = gen2Entity.getQuerySel();
        int querySession = gen2Entity.getQuerySession();
        int queryTarget = gen2Entity.getQueryTarget();
        int linkFrequency = gen2Entity.getLinkFrequency();

        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetGen2((byte) selectTarget, (byte) selectAction, (byte) selectTruncate
                , (byte) q, (byte) startQ, (byte) minQ, (byte) maxQ, (byte) queryDR
                , (byte) queryM, (byte) queryTRext, (byte) querySel, (byte) querySession
                , (byte) queryTarget, (byte) linkFrequency);
        System.out.println("UHFSetGen2 result=" + r);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public Gen2Entity getGen2() {

        // Each setting comes back through its own one-byte array filled by the native call.
        byte[] selectTarget = new byte[1];
        byte[] selectAction = new byte[1];
        byte[] selectTruncate = new byte[1];
        byte[] q = new byte[1];
        byte[] startQ = new byte[1];
        byte[] minQ = new byte[1];
        byte[] maxQ = new byte[1];
        byte[] queryDR = new byte[1];
        byte[] queryM = new byte[1];
        byte[] queryTRext = new byte[1];
        byte[] querySel = new byte[1];
        byte[] querySession = new byte[1];
        byte[] queryTarget = new byte[1];
        byte[] linkFrequency = new byte[1];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetGen2(selectTarget, selectAction, selectTruncate, q, startQ, minQ, maxQ, queryDR, queryM
                , queryTRext, querySel, querySession, queryTarget, linkFrequency);
        if (r == 0) {
            setStartCheackState();
            // The entity is built only after a zero return; any other result gives null.
            Gen2Entity gen2Entity = new Gen2Entity();
            gen2Entity.setSelectTarget(selectTarget[0]);
            gen2Entity.setSelectAction(selectAction[0]);
            gen2Entity.setSelectTruncate(selectTruncate[0]);
            gen2Entity.setQ(q[0]);
            gen2Entity.setStartQ(startQ[0]);
            gen2Entity.setMinQ(minQ[0]);
            gen2Entity.setMaxQ(maxQ[0]);
            gen2Entity.setQueryDR(queryDR[0]);
            gen2Entity.setQueryM(queryM[0]);
            gen2Entity.setQueryTRext(queryTRext[0]);
            gen2Entity.setQuerySel(querySel[0]);
            gen2Entity.setQuerySession(querySession[0]);
            gen2Entity.setQueryTarget(queryTarget[0]);
            gen2Entity.setLinkFrequency(linkFrequency[0]);
            return gen2Entity;
        }
        setStartCheackState();
        return null;
    }

    @Override
    public boolean setPwm(int activeTime, int idleTime) {
        byte[] pwmBytes = new byte[4];
        // Each time is sent as two big-endian bytes: 1000 becomes 03 E8, and bits above 16 are
        // dropped.
        pwmBytes[0] = (byte) (activeTime >> 8);
        pwmBytes[1] = (byte) activeTime;
        pwmBytes[2] = (byte) (idleTime >> 8);
        pwmBytes[3] = (byte) idleTime;
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetWorkTime((byte) 1, pwmBytes[0], pwmBytes[1], pwmBytes[2], pwmBytes[3]);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public int[] getPwm() {
        byte[] pwmBuffer = new byte[10];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetWorkTime(pwmBuffer);
        // Only -1 counts as failure here; any other result goes on to decode the buffer.
        if (r == -1) {
            setStartCheackState();
            return null;
        }
        int activeTime = 0;
        // Reverses setPwm: bytes 03 E8 00 64 give {1000, 100}.
        activeTime = (pwmBuffer[0] & 0xFF) << 8;
        activeTime |= pwmBuffer[1] & 0xFF;

        int idleTime = 0;
        idleTime = (pwmBuffer[2] & 0xFF) << 8;
        idleTime |= pwmBuffer[3] & 0xFF;
        setStartCheackState();
        return new int[]{activeTime, idleTime};
    }

    @Override
    public boolean setCW(int cw) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetCW((byte) cw);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public int getCW() {
        setStopCheackState();
        byte[] buffer = new byte[1];
        int r = linuxUHFAndHFAPI.UHFGetCW(buffer);
        if (r == 0) {
            setStartCheackState();
            return (int) buffer[0];
        } else {
            setStartCheackState();
            return -1;
        }
    }

    @Override
    public boolean uhfJump2Boot() {
        setStopCheackState();
        // On success the check stays paused. uhfStartUpdate, uhfUpdating and uhfStopUpdate neither
        // pause it nor resume it on success, and each resumes it only when its native call fails.
        int r = linuxUHFAndHFAPI.UHFJump2Boot((byte) 1);
        if (r == 0) {
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean uhfJump2BootToSTM32() {
        setStopCheackState();
        // Same as uhfJump2Boot, but passes 0 instead of 1.
        int r = linuxUHFAndHFAPI.UHFJump2Boot((byte) 0);
        if (r == 0) {
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean uhfStartUpdate() {
        int r = 0;
        r = linuxUHFAndHFAPI.UHFStartUpd();
        if (r == 0) {
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean uhfUpdating(byte[] updateData) {
        int r = linuxUHFAndHFAPI.UHFUpdating(updateData);
        if (r == 0) {
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean uhfStopUpdate() {
        // A successful stop still leaves the check paused.
        int r = linuxUHFAndHFAPI.UHFStopUpdate();
        if (r == 0) {
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public char[] getBeep() {
        char[] beepMode = new char[2];
        byte[] buffer = new byte[10];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetBeep(buffer);
        if (r == 0) {
            setStartCheackState();
            // Slot 0 is always 0 and slot 1 carries the reader's byte; a negative byte becomes a
            // char at 0xFF80 or above through sign extension.
            beepMode[0] = 0;
            beepMode[1] = (char) buffer[0];
            return beepMode;
        } else {
            setStartCheackState();
        }
        return null;
    }

    @Override
    public boolean setBeep(int beepMode) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetBeep((byte) beepMode);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public boolean setGPO(byte port, byte value, byte count) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetIOControl(port, value, count);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public List<GPIStateEntity> getGPI() {
        byte[] buffer = new byte[2];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetIOControl(buffer);
        if (r == 0) {
            setStartCheackState();
            List<GPIStateEntity> entityList = new ArrayList<>();
            // The two bytes are reported in order as GPI1 and GPI2.
            entityList.add(new GPIStateEntity("GPI1", buffer[0]));
            entityList.add(new GPIStateEntity("GPI2", buffer[1]));
            return entityList;
        } else {
            setStartCheackState();
        }
        return null;
    }

    @Override
    public boolean setAntennaWorkTime(AntennaNameEnum antenna, int time) {
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetANTWorkTime((byte) antenna.getValue(), (byte) 1, time);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public int getAntennaWorkTime(AntennaNameEnum antenna) {
        int[] buffer = new int[1];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetANTWorkTime((byte) antenna.getValue(), buffer);
        if (r == 0) {
            setStartCheackState();
            return buffer[0];
        } else {
            setStartCheackState();
        }
        return -1;
    }

    @Override
    public boolean setAntenna(List<AntennaState> list) {
        // A null or empty list returns false without pausing the check or touching the reader.
        if (list == null || list.size() == 0)
            return false;
        byte[] AntBuff = new byte[2];

        // Builds a bit mask in AntBuff[1], ANT1 as bit 0 through ANT4 as bit 3, for enabled
        // entries only; AntBuff[0] stays 0. Example: ANT1 and ANT3 enabled give 5.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isEnable()) {
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT1) AntBuff[1] |= 1;
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT2) AntBuff[1] |= 2;
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT3) AntBuff[1] |= 4;
                if (list.get(i).getAntennaName() == AntennaNameEnum.ANT4) AntBuff[1] |= 8;
            }
        }
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetANT((byte) 1, AntBuff);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
            return false;
        }
    }

    @Override
    public List<AntennaState> getAntenna() {
        byte[] AntBuff = new byte[2];
        setStopCheackState();
        // The native result is not checked; a buffer left untouched decodes as all four antennas
        // disabled.
        linuxUHFAndHFAPI.UHFGetANT(AntBuff);
        setStartCheackState();

        List<AntennaState> antennaStateList = new ArrayList<>();
        // Bits 0 to 3 of byte 1 map to ANT1 to ANT4, the same mask setAntenna writes.
        boolean ant1Enable = (AntBuff[1] & 1) == 1;
        antennaStateList.add(new AntennaState(AntennaNameEnum.ANT1, ant1Enable));

        boolean ant2Enable = (AntBuff[1] & 2) == 2;
        antennaStateList.add(new AntennaState(AntennaNameEnum.ANT2, ant2Enable));

        boolean ant3Enable = (AntBuff[1] & 4) == 4;
        antennaStateList.add(new AntennaState(AntennaNameEnum.ANT3, ant3Enable));

        boolean ant4Enable = (AntBuff[1] & 8) == 8;
        antennaStateList.add(new AntennaState(AntennaNameEnum.ANT4, ant4Enable));
        return antennaStateList;
    }

    @Override
    public boolean resetUHFSoft() {
        setStopCheackState();
        boolean ret = (linuxUHFAndHFAPI.UHFSetSoftReset() == 0);
        setStartCheackState();
        return ret;
    }

    @Override
    public boolean setIPAndPort(ReaderIPEntity readerIPEntity) {
        byte[] ipBuf = new byte[4];
        byte[] portBuf = new byte[2];
        byte[] maskBuf = new byte[4];
        byte[] gatewayBuf = new byte[4];

        // Each dotted address needs four numeric parts: "1.2.3" throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, both
        // before the check is paused. Each part is narrowed to a byte, so 256 becomes 0.
        String[] ss = readerIPEntity.getIp().split("\\.");
        ipBuf[0] = (byte) Integer.parseInt(ss[0]);
        ipBuf[1] = (byte) Integer.parseInt(ss[1]);
        ipBuf[2] = (byte) Integer.parseInt(ss[2]);
        ipBuf[3] = (byte) Integer.parseInt(ss[3]);

        ss = readerIPEntity.getSubnetMask().split("\\.");
        maskBuf[0] = (byte) Integer.parseInt(ss[0]);
        maskBuf[1] = (byte) Integer.parseInt(ss[1]);
        maskBuf[2] = (byte) Integer.parseInt(ss[2]);
        maskBuf[3] = (byte) Integer.parseInt(ss[3]);

        ss = readerIPEntity.getGateway().split("\\.");
        gatewayBuf[0] = (byte) Integer.parseInt(ss[0]);
        gatewayBuf[1] = (byte) Integer.parseInt(ss[1]);
        gatewayBuf[2] = (byte) Integer.parseInt(ss[2]);
        gatewayBuf[3] = (byte) Integer.parseInt(ss[3]);

        // The port is sent as two big-endian bytes: 8080 becomes 1F 90.
        portBuf[0] = (byte) (readerIPEntity.getPort() >> 8);
        portBuf[1] = (byte) readerIPEntity.getPort();
        setStopCheackState();
        boolean ret = (linuxUHFAndHFAPI.UHFSetIp(ipBuf, portBuf, maskBuf, gatewayBuf) == 0);
        setStartCheackState();
        return ret;
    }

    @Override
    public ReaderIPEntity getIPAndPort() {

        byte[] ipBuf = new byte[4];
        byte[] portBuf = new byte[2];
        byte[] maskBuf = new byte[4];
        byte[] gatewayBuf = new byte[4];

        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetIp(ipBuf, portBuf, maskBuf, gatewayBuf);
        System.out.println("getIPAndPort result="+ r);
        if (r == 0) {
            setStartCheackState();
            ReaderIPEntity readerIPEntity = new ReaderIPEntity();
            // Each byte is masked with 0xFF so every part prints as 0 to 255 rather than negative;
            // the port is rebuilt big-endian, the reverse of setIPAndPort.
            readerIPEntity.setIp((ipBuf[0] & 0XFF) + "." + (ipBuf[1] & 0XFF) + "." + (ipBuf[2] & 0XFF) + "." + (ipBuf[3] & 0XFF));
            readerIPEntity.setGateway((gatewayBuf[0] & 0XFF) + "." + (gatewayBuf[1] & 0XFF) + "." + (gatewayBuf[2] & 0XFF) + "." + (gatewayBuf[3] & 0XFF));
            readerIPEntity.setSubnetMask((maskBuf[0] & 0XFF) + "." + (maskBuf[1] & 0XFF) + "." + (maskBuf[2] & 0XFF) + "." + (maskBuf[3] & 0XFF));
            readerIPEntity.setPort((portBuf[0] & 0XFF) << 8 | (portBuf[1] & 0XFF));
            return readerIPEntity;
        } else {
            setStartCheackState();
        }
        return null;
    }

    @Override
    public boolean setWorkMode(int workMode) {
        setStopCheackState();
        int result = linuxUHFAndHFAPI.UHFSetWorkMode((byte) workMode);
        setStartCheackState();
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getWorkMode() {
        byte[] dataBuf = new byte[1];
        setStopCheackState();
        int result = linuxUHFAndHFAPI.UHFGetWorkMode(dataBuf);
        setStartCheackState();
        if (result == 0) {
            // The mode byte is returned signed, so 0xFF matches the failure value -1.
            return dataBuf[0];
        } else {
            return -1;
        }
    }

    @Override
    public boolean setDestinationIPAndPort(ReaderIPEntity readerIPEntity) {
        byte[] ipBuf = new byte[4];
        byte[] portBuf = new byte[2];

        // Parses the address and port the same way as setIPAndPort, with the same exceptions for
        // malformed text.
        String[] ss = readerIPEntity.getIp().split("\\.");
        ipBuf[0] = (byte) Integer.parseInt(ss[0]);
        ipBuf[1] = (byte) Integer.parseInt(ss[1]);
        ipBuf[2] = (byte) Integer.parseInt(ss[2]);
        ipBuf[3] = (byte) Integer.parseInt(ss[3]);
        portBuf[0] = (byte) (readerIPEntity.getPort() >> 8);
        portBuf[1] = (byte) readerIPEntity.getPort();
        setStopCheackState();
        boolean ret = (linuxUHFAndHFAPI.UHFSetDestIp(ipBuf, portBuf) == 0);
        setStartCheackState();
        return ret;
    }

    @Override
    public ReaderIPEntity getDestinationIPAndPort() {
        byte[] ipBuf = new byte[4];
        byte[] portBuf = new byte[2];
        setStopCheackState();
        int result = linuxUHFAndHFAPI.UHFGetDestIp(ipBuf, portBuf);
        if (result == 0) {
            setStartCheackState();
            ReaderIPEntity readerIPEntity = new ReaderIPEntity();
            readerIPEntity.setIp((ipBuf[0] & 0XFF) + "." + (ipBuf[1] & 0XFF) + "." + (ipBuf[2] & 0XFF) + "." + (ipBuf[3] & 0XFF));
            readerIPEntity.setPort((portBuf[0] & 0XFF) << 8 | (portBuf[1] & 0XFF));
            return readerIPEntity;
        } else {
            setStartCheackState();
        }
        return null;
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {
        this.inventoryCallback = inventoryCallback;
    }

    @Override
    public ConnectionState getConnectStatus() {
        return currState;
    }

    public void setFilterRepeatData(int bank) {
        // 0 switches duplicate filtering off and 1 or 2 switch it on; other values throw
        // IllegalArgumentException and leave the setting unchanged. The list is created on first
        // enable and cleared on each valid call, so changing the bank forgets tags already
        // reported.
        if (bank > 0 && bank <= 2) {
            this.isFilterRepeatBank = bank;
        } else if (bank == 0) {
            isFilterRepeatBank = bank;
        } else {
            throw new IllegalArgumentException("bank invalid!");
        }
        if (isFilterRepeatBank == 0) {
            if (uhfinfoList == null)
                return;
        } else {
            if (uhfinfoList == null)
                uhfinfoList = new ArrayList<>();
        }
        uhfinfoList.clear();
    }

    private void startInventoryThread() {
        // Starts a thread only if none exists; stopInventoryThread clears the reference so the
        // next start creates a new one, since a Thread cannot be started twice.
        if (inventoryThread == null) {
            inventoryThread = new InventoryThread(this);
            inventoryThread.start();
        }
    }

    private void stopInventoryThread() {
        if (inventoryThread != null) {
            // stopThread joins the thread unless it is called from that thread.
            inventoryThread.stopThread();
            inventoryThread = null;
        }
    }

    @Override
    public boolean setPower(AntennaNameEnum antenna, int power) {
        int port;
        port = antenna.getValue();
        // Power outside 1 to 30 throws IllegalArgumentException before the check is paused; the
        // same value fills both power arguments.
        if (power <= 0 || power > 30)
            throw new IllegalArgumentException("power invalid!");
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFSetAntennaPower((byte) 1, (byte) port, (byte) power, (byte) power);
        if (r == 0) {
            setStartCheackState();
            return true;
        } else {
            setStartCheackState();
        }
        return false;
    }

    @Override
    public int getPower(AntennaNameEnum antenna) {
        // Runs a full getPowerAll query and returns -1 when it fails or no entry matches the
        // antenna.
        List<AntennaPowerEntity> list = getPowerAll();
        if (list == null)
            return -1;
        for (AntennaPowerEntity r : list) {
            if (r.getAntennaNameEnum() == antenna)
                return r.getPower();
        }
        return -1;
    }

    @Override
    public List<AntennaPowerEntity> getPowerAll() {
        byte[] buffer = new byte[100];
        int[] getDataLen = new int[1];
        setStopCheackState();
        int r = linuxUHFAndHFAPI.UHFGetAntennaPower(buffer, getDataLen);
        if (r != 0) {
            setStartCheackState();
            return null;
        }
        setStartCheackState();
        // dbmAll takes the power of an antenna-0 entry and dbm1 that of an antenna-1 entry; dbm1,
        // or dbmAll if no antenna-1 entry exists, becomes the default for antennas missing from
        // the reply.
        int dbmAll = 0;
        int dbm1 = 0;
        byte len = 3;
        byte antNumberDef;
        byte dbm;
        List<AntennaPowerEntity> list = new ArrayList<>();
        // Each entry is 3 bytes: antenna number, power, reserved
        for (int k = 0; k < Math.min(getDataLen[0], buffer.length) / len; k++) {
            // getDataLen 7 yields 2 entries; the leftover byte is ignored, and the count is capped
            // at the 100-byte buffer.
            antNumberDef = buffer[3 * k];
            dbm = buffer[3 * k + 1];
            if (antNumberDef == 0) {
                dbmAll = dbm;
            }
            if (antNumberDef == 1) {
                dbm1 = dbm;
            } else {
                // A zero power takes dbm1 as read so far, so a zero entry that comes before the
                // antenna-1 entry stays 0.
                if (dbm == 0) {
                    dbm = (byte) dbm1;
                }
            }
            System.out.println("k=" + k + " antNumber=" + antNumberDef + " readPower" + dbm);
            list.add(new AntennaPowerEntity(AntennaNameEnum.getValue(antNumberDef), dbm));
        }
        // Without an antenna-1 power, the antenna-0 power becomes the default.
        if (dbm1 == 0) {
            dbm1 = dbmAll;
        }
        System.out.println("list.size=" + list.size());
        if (list.size() > 0) {
            // Each value 1 to 4 that matches no entry's antenna is added with the default power;
            // an empty reply stays empty. Example: entries (0, 30) and (2, 25) leave dbm1 at 0, so
            // the default becomes 30 and values 1, 3 and 4 are added at 30 unless an entry's
            // antenna already has them.
            for (int m = 1; m <= 4; m++) {
                boolean isAdd = true;
                for (int n = 0; n < list.size(); n++) {
                    if (list.get(n).getAntennaNameEnum() != null) {
                        if (m == list.get(n).getAntennaNameEnum().getValue()) {
                            isAdd = false;
                            break;
                        }
                    }
                }
                if (isAdd) {
                    AntennaPowerEntity entity = new AntennaPowerEntity();
                    entity.setAntennaNameEnum(AntennaNameEnum.getValue(m));
                    entity.setPower(dbm1);
                    list.add(entity);
                }
            }
        }
        return list;
    }

    @Override
    public void setConnectionStateCallback(ConnectionStateCallback callback) {
        // The check thread starts only in init, so a callback set after init reports later state
        // changes but leaves the link unmonitored.
        this.stateCallback = callback;
    }

    /**
     * Non-null while a check thread exists; the pause and resume helpers do nothing while it is
     * null.
     */
    private CheckConnectionState checkConnectionState = null;

    /**
     * Set only by init and free.
     */
    ConnectionState currState = ConnectionState.DISCONNECTED;

    private void startCheckConnectionThread() {
        if (checkConnectionState == null) {
            checkConnectionState = new CheckConnectionState(this);
            // isCheck and isRuning are set before start, so the first pass already runs a query.
            checkConnectionState.isCheck = true;
            checkConnectionState.isRuning = true;
            checkConnectionState.start();
        }
    }

    final void stopCheckConnectionThread() {
        if (checkConnectionState != null) {
            // Clearing isRuning ends the loop after its current pass, and the interrupt cuts the
            // 2-second sleep short; the loop catches and prints that interrupt. The thread is not
            // waited for.
            checkConnectionState.isRuning = false;
            checkConnectionState.interrupt();
            checkConnectionState = null;
        }
    }

    // Pauses the connection check and waits until a running check has finished
    private void setStopCheackState() {
        if (checkConnectionState != null) {
            // The loop takes this same lock to decide whether to start a query, so after this
            // block no new query begins, and only one already in flight is waited out in 20 ms
            // steps.
            synchronized (checkConnectionState) {
                checkConnectionState.isCheck = false;
            }
            while (!checkConnectionState.isComplete) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setStartCheackState() {
        // Resuming only sets the flag; the next query runs on the thread's next pass, up to 2
        // seconds later.
        if (checkConnectionState != null)
            checkConnectionState.isCheck = true;
    }

    // Checks that the EPC, TID and RSSI parts of a tag frame lie inside the buffer
    private static boolean isTagFrameInBounds(byte[] frame) {
        int lenEPC = frame[0] & 0xFF;
        // The frame needs 1 length byte, lenEPC bytes, 1 TID length byte, lenTid bytes and 2 RSSI
        // bytes, and lenEPC + 2 keeps the TID length byte inside the buffer. Example: lenEPC 14
        // and lenTid 12 need 30 bytes.
        if (lenEPC < 2 || lenEPC + 2 > frame.length) {
            return false;
        }
        int lenTid = frame[1 + lenEPC] & 0xFF;
        return lenEPC + lenTid + 4 <= frame.length;
    }
}
