/*
 * Drives a USB-attached UHF reader through the native LinuxUHFAndHFAPI loaded in the constructor,
 * mapping each reader operation to one native call and turning its status code into a boolean,
 * number, string or entity; most calls treat 0 as success. init opens the USB link, marks the
 * reader connected and powered, and registers a disconnect callback, while free stops inventory
 * and closes the link. During continuous inventory an InventoryThread repeatedly calls
 * readTagFromBuffer, which parses one raw tag record. That thread optionally filters each tag
 * through uhfinfoList according to isFilterRepeatBank and passes it to inventoryCallback.
 * stopInventory halts both the native stream and the thread.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.RFIDWithUHFBase;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.ISingleAntenna;
import com.rscja.deviceapi.interfaces.IUHFDesktop;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.LinuxUHFAndHFAPI;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsbLinux extends RFIDWithUHFBase implements ISingleAntenna, IUHFDesktop {

    private static final String TAG = StringUtility.TAG + "UHF";
    private static UsbLinux single = null;
    private boolean DEBUG = StringUtility.DEBUG;
    /**
     * Set by setInventoryCallback and read by InventoryThread for every delivered tag; when null,
     * tags are still read but not reported.
     */
    IUHFInventoryCallback inventoryCallback;
    /**
     * 0 leaves filtering off; setFilterRepeatData stores 1 or 2, and InventoryThread filters only
     * for values 1 to 3.
     */
    int isFilterRepeatBank = 0;
    /**
     * startInventoryThread creates a thread only while this is null, and stopInventoryThread
     * clears it, so at most one thread is referenced.
     */
    private InventoryThread inventoryThread = null;
    /**
     * Blocks a second startInventoryTag; set only after the native start succeeds and cleared by
     * stopInventory.
     */
    protected boolean isRuning = false;
    /**
     * Written by init, free and the native disconnect callback; returned by getConnectStatus.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Shared with InventoryThread, which inserts tags into it while filtering; created lazily by
     * setFilterRepeatData and cleared on each inventory start.
     */
    protected List<UHFTAGInfo> uhfinfoList = null;
    private LinuxUHFAndHFAPI linuxUHFAndHFAPI = null;
    /**
     * Receive buffer reused by every readTagFromBuffer call and zeroed before each read; its
     * 150-byte length is the bound for the record checks there.
     */
    private byte[] tempBuffData = new byte[150];
    /**
     * Passed to UHF_GetReceived_EX with the data buffer and zeroed before each read.
     */
    private int[] buffLen = new int[10];
    private byte zero = 0;

    /**
     * Points the shared LinuxApiLoader at apiPath's absolute path, or at its default path when
     * apiPath is null, then loads the API object that every other method calls through.
     */
    public UsbLinux(File apiPath) {
        if (apiPath != null) {
            LinuxApiLoader.getInstance().setLibraryPath(apiPath.getAbsolutePath());
        } else {
            LinuxApiLoader.getInstance().setLibraryPath(LinuxApiLoader.defaultPath);
        }
        linuxUHFAndHFAPI = LinuxApiLoader.getInstance().loadApi();
    }

    @Override
    public boolean init(String serialPort) {
        // Only a 0 from UsbOpen marks the state CONNECTED, calls setPowerOn(true) and registers
        // the disconnect callback. startInventoryTag checks isPowerOn, so inventory needs a
        // successful init first; on failure nothing changes.
        int res = linuxUHFAndHFAPI.UsbOpen();
        if (res == 0) {
            connectionState = ConnectionState.CONNECTED;
            setPowerOn(true);
            linuxUHFAndHFAPI.SetDisconnectCallback(disconnectCallback);
            return true;
        }
        return false;
    }

    private ConnectionStateCallback btStateCallback;

    /**
     * The native library calls this with a code c when the device drops; it sets DISCONNECTED and
     * forwards the same code to any callback given to setConnectionStateCallback.
     */
    private final LinuxUHFAndHFAPI.disconnectDeviceCallback disconnectCallback = new LinuxUHFAndHFAPI.disconnectDeviceCallback() {
        @Override
        public void callback(int c) {
            connectionState = ConnectionState.DISCONNECTED;
            if (btStateCallback != null)
                btStateCallback.getState(ConnectionState.DISCONNECTED, c);
        }
    };

    @Override
    public void setConnectionStateCallback(ConnectionStateCallback cb) {
        btStateCallback = cb;
    }

    @Override
    public boolean free() {
        // Inventory is stopped first so the reading thread is told to exit before its USB link is
        // closed; true is returned whatever the native calls report.
        stopInventory();
        linuxUHFAndHFAPI.UsbClose();
        connectionState = ConnectionState.DISCONNECTED;
        return true;
    }

    @Override
    public String getVersion() {
        byte[] version = new byte[50];
        int res = linuxUHFAndHFAPI.UHFGetSoftwareVersion(version);
        if (res == 0) {
            // Byte 0 is a length prefix for the text that follows and is clamped to 49 so it
            // cannot run past the 50-byte buffer; a prefix of 5 turns bytes 1 to 5 into the
            // string.
            int len = Math.min(version[0] & 0xFF, version.length - 1);
            return new String(Arrays.copyOfRange(version, 1, len + 1));
        } else {
            return null;
        }
    }

    @Override
    public int getPower() {
        byte[] power = new byte[1];
        int res = linuxUHFAndHFAPI.UHFGetPower(power);
        if (res == 0) {
            return power[0];
        } else {
            return -1;
        }
    }

    @Override
    public boolean setPower(int value) {
        // The leading 1 is passed unchanged; value is narrowed to one byte, keeping its low 8
        // bits.
        int res = linuxUHFAndHFAPI.UHFSetPower((byte) 1, (byte) value);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setFrequencyMode(byte band) {
        int res = linuxUHFAndHFAPI.UHFSetRegion((byte) 1, band);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getFrequencyMode() {
        byte[] region = new byte[1];
        int res = linuxUHFAndHFAPI.UHFGetRegion(region);
        if (res == 0) {
            // Read as unsigned, so a region byte of 0x80 yields 128 rather than -128; -1 marks a
            // failed call.
            return region[0] & 0xFF;
        } else {
            return -1;
        }
    }

    @Override
    public boolean startInventoryTag() {

        // A running inventory or a reader not marked powered rejects the call before any native
        // command. The tag list is then cleared so filtering for this run starts empty.
        if (isRuning) {
            return false;
        }

        if (! isPowerOn()) {
            return false;
        }

        if (uhfinfoList != null) {
            uhfinfoList.clear();
        }

        // isRuning is set and the thread launched only after the reader accepts the start; a
        // failed start leaves both untouched.
        int res = linuxUHFAndHFAPI.UHFInventory();
        if (res == 0) {
            isRuning = true;
            startInventoryThread();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {

        UHFTAGInfo uhftagInfo = null;

        // Both reused buffers are zeroed so bytes from a longer earlier record cannot bleed into
        // this one.
        Arrays.fill(buffLen, 0);
        Arrays.fill(tempBuffData, zero);

        int ret = linuxUHFAndHFAPI.UHF_GetReceived_EX(buffLen, tempBuffData);
        if (ret == 0) {
            // Layout: byte 0 is n, the PC+EPC length, and bytes 1..n hold 2 PC bytes then the EPC.
            // Byte n+1 is m, the TID/user length, with m bytes from n+2, followed by 2 RSSI bytes.
            // n below 2 leaves no PC word, and n+2 past the buffer would put byte n+1 out of
            // range, so both return null.
            int epcLength = tempBuffData[0] & 0xFF;
            if (epcLength < 2 || epcLength + 2 > tempBuffData.length) {
                return null;
            }
            byte[] epc = null;
            int tidLength = tempBuffData[epcLength + 1] & 0xFF;
            byte[] tid = null;
            byte[] user = null;
            int rssiIndex = 0;
            int rssiLength = 2;
            int tidIndex = epcLength + 2;

            // Example: n=14 and m=12 put the EPC at 3..14, m at 15, TID at 16..27 and RSSI at
            // 28..29, so endIndex is 30; an endIndex above 150 returns null.
            rssiIndex = tidIndex + tidLength;
            int endIndex = rssiIndex + rssiLength;
            if (endIndex > tempBuffData.length) {
                return null;
            }
            String rssi = null;

            byte[] pcEpcBuff = Arrays.copyOfRange(tempBuffData, 1, epcLength + 1);
            byte[] pcBuff = Arrays.copyOfRange(pcEpcBuff, 0, 2);
            // Dropping the 2 PC bytes leaves n-2 EPC bytes, 12 in the example.
            epc = Arrays.copyOfRange(pcEpcBuff, 2, pcEpcBuff.length);

            // More than 12 bytes are split, the first 12 to TID and the rest to user, so m=20
            // gives 12 and 8. With m from 1 to 12 all bytes are TID, and with m=0 both stay null.
            if (tidLength > 12) {
                tid = Arrays.copyOfRange(tempBuffData, tidIndex, tidIndex + 12);
                user = Arrays.copyOfRange(tempBuffData, tidIndex + 12, rssiIndex);
            } else if (tidLength > 0) {
                tid = Arrays.copyOfRange(tempBuffData, tidIndex, rssiIndex);
            }
            byte[] rssiByte = Arrays.copyOfRange(tempBuffData, rssiIndex, endIndex);

            // The RSSI bytes form a big-endian value that is subtracted from 65535 and divided by
            // 10. Bytes FC 18 give 64536, so 999, then 99.9, reported as "-99.90"; a result of 0
            // or less (FF FF) or 200 or more becomes "N/A".
            float power = 65535 - ((rssiByte[0] & 0xFF) << 8 | (rssiByte[1] & 0xFF));
            power = power / 10;
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");

            if (power >= 200 || power <= 0) {
                rssi = "N/A";
            } else {
                String re_str = decimalFormat.format(power);
                rssi = "-" + re_str;
            }

            uhftagInfo = new UHFTAGInfo();
            uhftagInfo.setEPC(StringUtility.bytes2HexString(epc));
            uhftagInfo.setEpcBytes(epc);
            // The TID string is set only when TID bytes exist, while the raw TID bytes are stored
            // even when null.
            if (null != tid) {
                uhftagInfo.setTid(StringUtility.bytes2HexString(tid));
            }
            uhftagInfo.setTidBytes(tid);
            uhftagInfo.setUser(user == null ? null : StringUtility.bytes2HexString(user));
            uhftagInfo.setRssi(rssi);
        }

        return uhftagInfo;
    }

    @Override
    public boolean stopInventory() {

        // isRuning is cleared and the thread signalled even if the native stop fails; the return
        // value reflects only the native result.
        int res = linuxUHFAndHFAPI.UHFStopGet();
        boolean isOk = (res == 0);

        isRuning = false;
        stopInventoryThread();
        return isOk;
    }

    @Override
    public boolean lockMem(String accessPassword, int selectType, int memBank,
                           int lockType, String newPassword, String tagID) {

        byte[] pwdBytes = StringUtility.hexString2Bytes(accessPassword);
        byte[] EpcId;
        // lockType 0 sends a one-byte zero array instead of parsing newPassword, which lets the
        // short overload pass null.
        if (lockType == 0) {
            EpcId = new byte[1];
        } else {
            EpcId = StringUtility.hexString2Bytes(newPassword);
        }
        byte[] AccessbString = StringUtility.hexString2Bytes(tagID);
        int res = linuxUHFAndHFAPI.UHFLockTag(pwdBytes, (byte) selectType, memBank, lockType, EpcId, AccessbString);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean lockMem(String accessPassword, String tagID) {
        // Fixed arguments: selectType 1, memBank 0, lockType 0 and a null newPassword.
        return lockMem(accessPassword, 1, 0, 0, null, tagID);
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {

        UHFTAGInfo uhftagInfo = null;

        byte[] readCardData = new byte[256];
        byte[] data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int res = linuxUHFAndHFAPI.UHFInventorySingle(data, readCardData);
        int epcLength = 0;
        byte[] epc = null;
        byte[] tid = null;
        byte[] user = null;
        byte[] rssiByte = null;
        int tidLength;
        int rssiIndex = 0;
        int rssiLength = 2;
        int tidIndex;
        String rssi;

        if (res == 0) {

            epcLength = readCardData[0] & 0xFF;
            if (epcLength < 2 || epcLength + 2 > readCardData.length) {
                return null;
            }

            tidLength = readCardData[epcLength + 1] & 0xFF;

            tidIndex = epcLength + 2;
            rssiIndex = tidIndex + tidLength;
            int endIndex = rssiIndex + rssiLength;
            if (endIndex > readCardData.length) {
                return null;
            }
            byte[] pcEpcBuff = Arrays.copyOfRange(readCardData, 1, epcLength + 1);
            byte[] pcBuff = Arrays.copyOfRange(pcEpcBuff, 0, 2);
            epc = Arrays.copyOfRange(pcEpcBuff, 2, pcEpcBuff.length);

            if (tidLength > 12) {
                tid = Arrays.copyOfRange(readCardData, tidIndex, tidIndex + 12);
                user = Arrays.copyOfRange(readCardData, tidIndex + 12, rssiIndex);
            } else if (tidLength > 0) {
                tid = Arrays.copyOfRange(readCardData, tidIndex, rssiIndex);
            }

            rssiByte = Arrays.copyOfRange(readCardData, rssiIndex, endIndex);

            float power = 65535 - ((rssiByte[0] & 0xFF) << 8 | (rssiByte[1] & 0xFF));
            power = power / 10;
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");

            if (power >= 200 || power <= 0) {
                rssi = "N/A";
            } else {
                String re_str = decimalFormat.format(power);
                rssi = "-" + re_str;
            }

            uhftagInfo = new UHFTAGInfo();
            uhftagInfo.setEPC(StringUtility.bytes2HexString(epc));
            uhftagInfo.setEpcBytes(epc);
            uhftagInfo.setTid(tid == null ? null : StringUtility.bytes2HexString(tid));
            uhftagInfo.setTidBytes(tid);
            uhftagInfo.setUser(user == null ? null : StringUtility.bytes2HexString(user));
            uhftagInfo.setRssi(rssi);

        }

        return uhftagInfo;
    }

    @Override
    public String readData(String accessPassword, int memBank, int wordAddr, int wordCount) {
        // Delegates with selectType, bank and address 0 and startAddr "00".
        return readData(accessPassword, 0, 0, 0, "00", memBank, wordAddr, wordCount);
    }

    @Override
    public String readData(String accessPassword, int selectType,
                           int bank, int address, String startAddr, int memBank, int wordAddr, int wordCount) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n密码：" + accessPassword);
            sb.append("\r\n过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + selectType);
            sb.append("\r\n过滤起始地址：" + bank);
            sb.append("\r\n过滤长度：" + address);
            sb.append("\r\n过滤数据：" + startAddr);
            sb.append("\r\n");
            sb.append("\r\n读取的数据块：" + memBank);
            sb.append("\r\n读取的数据起始地址：" + wordAddr);
            sb.append("\r\n读取的数据长度：" + wordCount);
            sb.append("\r\n");
            // Hex strings become bytes and int selectors are narrowed to single bytes; an
            // exception anywhere here is printed and leads to null.
            byte[] pwBuff = StringUtility.hexString2Bytes(accessPassword);
            byte SelByte = (byte) selectType;
            byte startOffestByte = (byte) bank;
            byte messageLengthByte = (byte) address;
            byte[] sendAddrbuffer = StringUtility.hexString2Bytes(startAddr);
            byte memBankBufByte = (byte) memBank;
            byte[] outReadGoodsBag = new byte[1024];
            int retCode = linuxUHFAndHFAPI.UHFReadData(pwBuff, SelByte, startOffestByte, messageLengthByte, sendAddrbuffer, memBankBufByte, wordAddr, wordCount, outReadGoodsBag);
            if (retCode == 0x0) {
                // The reply is read as wordCount 16-bit words: wordCount 6 returns 12 bytes as 24
                // hex characters.
                int len = wordCount << 1;
                byte[] readData = Arrays.copyOf(outReadGoodsBag, len);
                String rd = StringUtility.bytes2HexString(readData);
                return rd;
            }
        } catch (Exception ex) {
            System.out.println("readData ex=" + ex.toString());
        }

        return null;
    }

    @Override
    public boolean writeData(String accessPassword, int memBank, int wordAddr,
                             int wordCount, String data) {

        // Same fixed selection arguments as the short readData.
        return writeData(accessPassword, 0, 0, 0, "00", memBank, wordAddr, wordCount, data);
    }

    @Override
    public boolean writeData(String accessPassword, int selectType, int bank, int address,
                             String startAddr, int memBank, int wordAddr, int wordCount, String data) {

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n密码：" + accessPassword);
            sb.append("\r\n过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + selectType);
            sb.append("\r\n过滤起始地址：" + bank);
            sb.append("\r\n过滤长度：" + address);
            sb.append("\r\n过滤数据：" + startAddr);
            sb.append("\r\n");
            sb.append("\r\n写的数据块：" + memBank);
            sb.append("\r\n写的数据起始地址：" + wordAddr);
            sb.append("\r\n写的数据长度：" + wordCount);
            sb.append("\r\n");

            byte[] pw = StringUtility.hexString2Bytes(accessPassword);
            byte sa = (byte) selectType;
            byte sl = (byte) bank;
            byte ss = (byte) address;
            byte[] sp = StringUtility.hexString2Bytes(startAddr);
            byte madd = (byte) memBank;
            // wordCount is narrowed to one byte, keeping its low 8 bits, while wordAddr goes to
            // the native call as an int.
            byte mlen = (byte) wordCount;
            byte[] wd = StringUtility.hexString2Bytes(data);

            // Only status 0 returns true; a native failure or an exception, such as while parsing
            // the hex strings, returns false.
            int rec = linuxUHFAndHFAPI.UHFWriteData(pw, sa, sl, ss, sp, madd, wordAddr, mlen, wd);
            if (rec == 0x0) {
                return true;
            }
        } catch (Exception ex) {
            System.out.println("writeData ex=" + ex.toString());
        }

        return false;
    }

    @Override
    public boolean blockWriteData(String accessPassword, int memBank, int wordAddr,
                                  int wordCount, String data) {
        // Same fixed selection arguments as the short readData.
        return blockWriteData(accessPassword, 0, 0, 0, "00", memBank, wordAddr, wordCount, data);
    }

    @Override
    public boolean blockWriteData(String accessPassword, int selectType,
                                  int bank, int address, String startAddr, int memBank, int wordAddr,
                                  int wordCount, String data) {

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n密码：" + accessPassword);
            sb.append("\r\n过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + selectType);
            sb.append("\r\n过滤起始地址：" + bank);
            sb.append("\r\n过滤长度：" + address);
            sb.append("\r\n过滤数据：" + startAddr);
            sb.append("\r\n");
            sb.append("\r\nblock写的数据块：" + memBank);
            sb.append("\r\nblock写的数据起始地址：" + wordAddr);
            sb.append("\r\nblock写的数据长度：" + wordCount);
            sb.append("\r\n");

            byte[] pw = StringUtility.hexString2Bytes(accessPassword);
            byte sa = (byte) selectType;
            byte sl = (byte) bank;
            byte ss = (byte) address;
            byte[] sp = StringUtility.hexString2Bytes(startAddr);
            byte madd = (byte) memBank;
            byte mlen = (byte) wordCount;
            byte[] wd = StringUtility.hexString2Bytes(data);

            // Arguments are prepared as in writeData; only the native call differs.
            int rec = linuxUHFAndHFAPI.UHFBlockWriteData(pw, sa, sl, ss, sp, madd, wordAddr, mlen, wd);
            if (rec == 0x0) {
                return true;
            }
        } catch (Exception ex) {
            System.out.println("blockWriteData ex=" + ex.toString());
        }
        return false;
    }

    @Override
    public boolean eraseData(String accessPassword, int selectType, int bank,
                             int address, String startAddr, int memBank, int wordAddr, int wordCount) {

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n密码：" + accessPassword);
            sb.append("\r\n过滤数据块（ 1：EPC, 2:TID, 3:USR）：" + selectType);
            sb.append("\r\n过滤起始地址：" + bank);
            sb.append("\r\n过滤长度：" + address);
            sb.append("\r\n过滤数据：" + startAddr);
            sb.append("\r\n");
            sb.append("\r\nerase写的数据块：" + memBank);
            sb.append("\r\nerase写的数据起始地址：" + wordAddr);
            sb.append("\r\nerase写的数据长度：" + wordCount);
            sb.append("\r\n");

            byte[] pw = StringUtility.hexString2Bytes(accessPassword);
            byte sa = (byte) selectType;
            byte sl = (byte) bank;
            byte ss = (byte) address;
            byte[] sp = StringUtility.hexString2Bytes(startAddr);
            byte madd = (byte) memBank;
            byte mlen = (byte) wordCount;

            // Prepared as in writeData but with no data bytes; only status 0 counts as erased.
            int rec = linuxUHFAndHFAPI.UHFBlockEraseData(pw, sa, sl, ss, sp, madd, wordAddr, mlen);
            if (rec == 0x0) {
                return true;
            }
        } catch (Exception ex) {
            System.out.println("eraseData ex=" + ex.toString());
        }

        return false;
    }

    @Override
    public boolean eraseData(String accessPassword, int memBank, int wordAddr, int wordCount) {
        // Same fixed selection arguments as the short readData.
        return eraseData(accessPassword, 0, 0, 0, "00", memBank, wordAddr, wordCount);
    }

    @Override
    public boolean setFilter(int memBank, int bitAddr, int len, String data) {
        // selectType is fixed at 1 and memBank fills the next byte; bitAddr and len pass through
        // as ints and data is parsed from hex.
        byte selectType = (byte) 1;
        byte[] pwBuff = StringUtility.hexString2Bytes(data);
        byte startOffestByte = (byte) memBank;
        int res = linuxUHFAndHFAPI.UHFSetFilter(selectType, startOffestByte, bitAddr, len, pwBuff);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean killTag(String accessPassword) {
        // Same fixed selection arguments as the short readData.
        return killTag(accessPassword, 0, 0, 0, "00");
    }

    @Override
    public boolean killTag(String accessPassword, int selectType, int bank,
                           int address, String startAddr) {

        byte[] pwdBytes = StringUtility.hexString2Bytes(accessPassword);
        byte[] addrBytes = StringUtility.hexString2Bytes(startAddr);
        int res = linuxUHFAndHFAPI.UHFKillTag(pwdBytes, (byte) selectType, bank, address, addrBytes);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setProtocol(int protocol) {
        int res = linuxUHFAndHFAPI.UHFSetProtocolType((byte) protocol);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getProtocol() {
        byte[] protocol = new byte[1];
        int res = linuxUHFAndHFAPI.UHFGetProtocolType(protocol);
        if (res == 0) {
            return protocol[0];
        } else {
            return -1;
        }
    }

    @Override
    public boolean setFreHop(float Freq) {
        String freqStr = "";
        freqStr = Freq + "";

        if (freqStr.length() == 3) {
            freqStr = freqStr + "000";

        } else if (freqStr.length() == 4) {
            freqStr = freqStr + "00";

        } else if (freqStr.length() == 5) {
            freqStr = freqStr + "0";
        }
        // Only this value is sent: Freq times 1000, rounded, so 920.125 becomes 920125, passed in
        // a one-element array.
        int hop1 = Math.round(Freq * 1000);
        int[] hopBuff = new int[1];
        hopBuff[0] = hop1;

        int res = linuxUHFAndHFAPI.UHFSetJumpFrequency((byte) 1, hopBuff);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getRFLink() {
        byte[] rFLink = new byte[1];
        int res = linuxUHFAndHFAPI.UHFGetRFLink(rFLink);
        if (res == 0) {
            return rFLink[0];
        } else {
            return -1;
        }
    }

    @Override
    public boolean setRFLink(int mode) {
        int res = linuxUHFAndHFAPI.UHFSetRFLink((byte) 1, (byte) mode);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setFastID(boolean enable) {
        // true sends 1 and false sends 0; setTagFocus below does the same.
        int start = enable ? 1 : 0;
        int res = linuxUHFAndHFAPI.UHFSetFastID((byte) start);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        int start = enable ? 1 : 0;
        int res = linuxUHFAndHFAPI.UHFSetTagfocus((byte) start);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setEPCMode() {
        // The second argument picks the mode: setEPCMode sends 0, setEPCAndTIDMode 1 and
        // setEPCAndTIDUserMode 2 with its word pointer and count, which getEPCAndTIDUserMode reads
        // back.
        int res = linuxUHFAndHFAPI.UHFSetEPCTIDUSERMode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setEPCAndTIDMode() {
        int res = linuxUHFAndHFAPI.UHFSetEPCTIDUSERMode((byte) 0, (byte) 1, (byte) 0, (byte) 0);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setEPCAndTIDUserMode(int wordPtr, int wordCnt) {
        int res = linuxUHFAndHFAPI.UHFSetEPCTIDUSERMode((byte) 0, (byte) 2, (byte) wordPtr, (byte) wordCnt);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        byte[] inventoryMode = new byte[10];
        // Here a positive return is treated as success rather than 0; otherwise null.
        int res = linuxUHFAndHFAPI.UHFGetEPCTIDUSERMode((byte) 0, (byte) 0, inventoryMode);
        if (res > 0) {

            InventoryModeEntity.Builder builder = new InventoryModeEntity.Builder();
            builder.setMode(inventoryMode[0]);

            // mode 2: EPC + TID + USER, followed by the user offset and length
            if (inventoryMode[0] == 2) {
                builder.setUserOffset(inventoryMode[1]);
                builder.setUserLength(inventoryMode[2]);
            }

            return builder.build();
        } else {
            return null;
        }
    }

    @Override
    public int getTemperature() {
        int[] temperature = new int[1];
        int res = linuxUHFAndHFAPI.UHFGetTemperature(temperature);
        if (res == 0) {
            return temperature[0];
        } else {
            return -1;
        }
    }

    @Override
    public boolean uhfBlockPermalock(String accessPassword, int selectType,
                                     int bank, int address, String startAddr, int readBank,
                                     int startWordAddr, int blockCnt, int state, byte[] isMaskLock) {

        byte[] pwdBytes = StringUtility.hexString2Bytes(accessPassword);
        // Masking with 0xFF and then casting keeps the low 8 bits, the same as a plain cast; bank,
        // address and blockCnt stay ints.
        byte selectTypeByte = (byte) (selectType & 0xFF);
        byte[] addrBytes = StringUtility.hexString2Bytes(startAddr);
        int res = linuxUHFAndHFAPI.UHFBlockPermalock(pwdBytes, selectTypeByte, bank, address, addrBytes, (byte) (readBank & 0xFF), (byte) (startWordAddr & 0xFF), blockCnt, (byte) (state & 0xFF), isMaskLock);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setGen2(Gen2Entity entity) {

        // Each of the 14 Gen2 settings is narrowed to one byte and all are sent in one call; the
        // native result is printed before being mapped to a boolean.
        byte SelectTarget = (byte) (entity.getSelectTarget());
        byte SelectAction = (byte) (entity.getSelectAction());
        byte SelectTruncate = (byte) (entity.getSelectTruncate());
        byte Q = (byte) (entity.getQ());
        byte StartQ = (byte) (entity.getStartQ());
        byte MinQ = (byte) (entity.getMinQ());
        byte MaxQ = (byte) (entity.getMaxQ());
        byte QueryDR = (byte) (entity.getQueryDR());
        byte QueryM = (byte) (entity.getQueryM());
        byte QueryTRext = (byte) (entity.getQueryTRext());
        byte QuerySel = (byte) (entity.getQuerySel());
        byte QuerySession = (byte) (entity.getQuerySession());
        byte QueryTarget = (byte) (entity.getQueryTarget());
        byte LinkFrequency = (byte) (entity.getLinkFrequency());
        int Res = linuxUHFAndHFAPI.UHFSetGen2(SelectTarget, SelectAction, SelectTruncate, Q, StartQ, MinQ, MaxQ, QueryDR, QueryM, QueryTRext, QuerySel, QuerySession, QueryTarget, LinkFrequency);
        System.out.println("UHFSetGen2 result=" + Res);
        if (Res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Gen2Entity getGen2() {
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
        // Each setting comes back through its own one-element out-array; an entity is built only
        // on status 0, else null.
        int Res = linuxUHFAndHFAPI.UHFGetGen2(selectTarget, selectAction, selectTruncate, q, startQ, minQ, maxQ, queryDR, queryM, queryTRext, querySel, querySession, queryTarget, linkFrequency);
        if (Res == 0) {
            Gen2Entity g2 = new Gen2Entity();
            g2.setSelectTarget(selectTarget[0]);
            g2.setSelectAction(selectAction[0]);
            g2.setSelectTruncate(selectTruncate[0]);
            g2.setQ(q[0]);
            g2.setStartQ(startQ[0]);
            g2.setMinQ(minQ[0]);
            g2.setMaxQ(maxQ[0]);
            g2.setQueryDR(queryDR[0]);
            g2.setQueryM(queryM[0]);
            g2.setQueryTRext(queryTRext[0]);
            g2.setQuerySel(querySel[0]);
            g2.setQuerySession(querySession[0]);
            g2.setQueryTarget(queryTarget[0]);
            g2.setLinkFrequency(linkFrequency[0]);
            return g2;
        }
        return null;
    }

    @Override
    public boolean setPwm(int on, int off) {
        // Each 16-bit time is split into high and low bytes: on=1000 (0x03E8) sends 0x03 then
        // 0xE8.
        int res = linuxUHFAndHFAPI.UHFSetWorkTime((byte) 1, (byte) (on >> 8), (byte) (on), (byte) (off >> 8), (byte) (off));
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int[] getPwm() {
        byte[] workTime = new byte[10];
        int res = linuxUHFAndHFAPI.UHFGetWorkTime(workTime);
        // Only -1 counts as failure; any other status decodes bytes 0-1 as the on time and 2-3 as
        // the off time, big-endian, mirroring setPwm.
        if (res == -1) {
            return null;
        } else {
            int onTime = ((workTime[0] & 0xFF) << 8 | (workTime[1] & 0xFF));
            int offTime = ((workTime[2] & 0xFF) << 8 | (workTime[3] & 0xFF));
            return new int[]{onTime, offTime};
        }
    }

    @Override
    public boolean setCW(int start) {
        int res = linuxUHFAndHFAPI.UHFSetCW((byte) start);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getCW() {
        byte[] CW = new byte[1];
        int res = linuxUHFAndHFAPI.UHFGetCW(CW);
        if (res == 0) {
            return CW[0];
        } else {
            return -1;
        }
    }

    @Override
    public boolean uhfJump2Boot() {
        // The 0x01 argument is the only difference from uhfJump2BootToSTM32, which sends 0x00.
        int res = linuxUHFAndHFAPI.UHFJump2Boot((byte) 0x01);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean uhfJump2BootToSTM32() {
        int res = linuxUHFAndHFAPI.UHFJump2Boot((byte) 0x00);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean uhfStartUpdate() {
        int res = linuxUHFAndHFAPI.UHFStartUpd();
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean uhfUpdating(byte[] buffer) {

        // The buffer is handed to the native call as given; true only on status 0.
        int res = linuxUHFAndHFAPI.UHFUpdating(buffer);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean uhfStopUpdate() {
        int res = linuxUHFAndHFAPI.UHFStopUpdate();
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public char[] getBeep() {
        // Element 0 is always 0 and element 1 carries the first reported byte; null on failure.
        char[] beep = new char[2];
        byte[] value = new byte[10];
        int res = linuxUHFAndHFAPI.UHFGetBeep(value);
        if (res == 0) {
            beep[0] = (char) 0;
            beep[1] = (char) value[0];
            return beep;
        } else {
            return null;
        }
    }

    @Override
    public boolean setBeep(int openBeep) {

        int res = linuxUHFAndHFAPI.UHFSetBeep((byte) openBeep);
        if (res == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback uhfInventoryCallback) {
        // InventoryThread reads this field for each tag, so it can be set or replaced while
        // inventory runs.
        inventoryCallback = uhfInventoryCallback;
    }

    @Override
    public ConnectionState getConnectStatus() {
        return connectionState;
    }

    /**
     * 设置盘存时TAG数据过滤
     *
     * @param EPC_TID_USR 过滤的数据块。1：代表过滤EPC；2：代表过滤TID
     */
    public void setFilterRepeatData(int EPC_TID_USR) {
        // Only 1 and 2 are accepted; anything else throws before any state changes. The list is
        // then created on first use and cleared, discarding earlier filtering history.
        if (EPC_TID_USR <= 0 || EPC_TID_USR > 2) {
            throw new IllegalArgumentException("bank invalid!");
        }

        isFilterRepeatBank = EPC_TID_USR;
        if (isFilterRepeatBank == 0) {
            if (uhfinfoList == null) return;
        } else {
            if (uhfinfoList == null) uhfinfoList = new ArrayList<UHFTAGInfo>();
        }
        uhfinfoList.clear();
    }

    /**
     * A thread is created and started only when none is referenced, so repeated calls do not start
     * a second reader.
     */
    private void startInventoryThread() {
        if (inventoryThread == null) {
            inventoryThread = new InventoryThread(this);
            inventoryThread.start();
        }
    }

    /**
     * Signals the thread and drops the reference without waiting for it to exit, so the next start
     * builds a fresh thread.
     */
    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.stopThread();
            inventoryThread = null;
        }
    }

}
