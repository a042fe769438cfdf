package com.rscja.deviceapi.windows.usb;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.RFIDWithUHFBase;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.ISingleAntenna;
import com.rscja.deviceapi.interfaces.IUHFDesktop;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * USB UHF reader on Windows over WinUHFAndHFAPI: the twin of linux.usb.UsbLinux.
 */
public class UsbWindows extends RFIDWithUHFBase implements ISingleAntenna, IUHFDesktop {
    private final WinUHFAndHFAPI api;
    private IUHFInventoryCallback inventoryCallback;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private volatile Thread inventoryThread;

    public UsbWindows(File dllPath) {
        UsbApiLoader.getInstance().setDllPath(dllPath != null ? dllPath.getAbsolutePath() : UsbApiLoader.defaultDllPath);
        api = UsbApiLoader.getInstance().getLibrary();
    }

    @Override
    public boolean init(String device) {
        if (api.UsbOpen() != 0)
            return false;
        connectionState = ConnectionState.CONNECTED;
        setPowerOn(true);
        return true;
    }

    @Override
    public boolean free() {
        stopInventory();
        api.UsbClose();
        setPowerOn(false);
        connectionState = ConnectionState.DISCONNECTED;
        return true;
    }

    @Override
    public String getVersion() {
        byte[] v = new byte[50];
        if (api.UHFGetSoftwareVersion(v) != 0)
            return null;
        return new String(v, 1, Math.min(v[0] & 0xFF, v.length - 1));
    }

    @Override
    public int getPower() {
        byte[] p = new byte[1];
        return api.UHFGetPower(p) == 0 ? p[0] : -1;
    }

    @Override
    public boolean setPower(int power) {
        return api.UHFSetPower((byte) 1, (byte) power) == 0;
    }

    @Override
    public boolean setFrequencyMode(byte band) {
        return api.UHFSetRegion((byte) 1, band) == 0;
    }

    @Override
    public int getFrequencyMode() {
        byte[] r = new byte[1];
        return api.UHFGetRegion(r) == 0 ? r[0] & 0xFF : -1;
    }

    @Override
    public synchronized boolean startInventoryTag() {
        if (inventoryThread != null || !isPowerOn() || api.UHFInventory() != 0)
            return false;
        inventoryThread = new Thread(() -> {
            while (inventoryThread == Thread.currentThread()) {
                UHFTAGInfo tag = readTagFromBuffer();
                if (tag == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                } else if (inventoryCallback != null) {
                    inventoryCallback.callback(tag);
                }
            }
        });
        inventoryThread.start();
        return true;
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        byte[] buf = new byte[150];
        return api.UHF_GetReceived_EX(new int[10], buf) == 0 ? parseTag(buf) : null;
    }

    @Override
    public synchronized boolean stopInventory() {
        boolean ok = api.UHFStopGet() == 0;
        inventoryThread = null;
        return ok;
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        byte[] buf = new byte[256];
        return api.UHFInventorySingle(new byte[10], buf) == 0 ? parseTag(buf) : null;
    }

    /** [len(PC+EPC)][PC][EPC][len(TID+USER)][TID 12][USER][RSSI 2] */
    private static UHFTAGInfo parseTag(byte[] frame) {
        int pcEpcLen = frame[0] & 0xFF;
        if (pcEpcLen < 2 || pcEpcLen + 2 > frame.length)
            return null;
        int tidUserLen = frame[pcEpcLen + 1] & 0xFF, tidStart = pcEpcLen + 2, rssiStart = tidStart + tidUserLen;
        if (rssiStart + 2 > frame.length)
            return null;
        UHFTAGInfo info = new UHFTAGInfo();
        byte[] epc = Arrays.copyOfRange(frame, 3, pcEpcLen + 1);
        info.setPc(StringUtility.bytes2HexString(Arrays.copyOfRange(frame, 1, 3)));
        info.setEPC(StringUtility.bytes2HexString(epc));
        info.setEpcBytes(epc);
        if (tidUserLen > 0) {
            byte[] tid = Arrays.copyOfRange(frame, tidStart, tidStart + Math.min(tidUserLen, 12));
            info.setTid(StringUtility.bytes2HexString(tid));
            info.setTidBytes(tid);
            if (tidUserLen > 12)
                info.setUser(StringUtility.bytes2HexString(Arrays.copyOfRange(frame, tidStart + 12, rssiStart)));
        }
        float rssi = (65535 - ((frame[rssiStart] & 0xFF) << 8 | (frame[rssiStart + 1] & 0xFF))) / 10f;
        info.setRssi(rssi >= 200 || rssi <= 0 ? "N/A" : "-" + new DecimalFormat("##0.00").format(rssi));
        return info;
    }

    private static byte[] hex(String s) {
        return StringUtility.hexString2Bytes(s);
    }

    @Override
    public boolean lockMem(String accessPassword, int bank, int ptr, int len, String data, String lockCode) {
        byte[] filter = len == 0 ? new byte[1] : hex(data);
        return api.UHFLockTag(hex(accessPassword), (byte) bank, ptr, len, filter, hex(lockCode)) == 0;
    }

    @Override
    public boolean lockMem(String accessPassword, String lockCode) {
        return lockMem(accessPassword, 1, 0, 0, null, lockCode);
    }

    @Override
    public String readData(String accessPassword, int memBank, int startAddr, int wordCount) {
        return readData(accessPassword, 0, 0, 0, "00", memBank, startAddr, wordCount);
    }

    @Override
    public String readData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount) {
        byte[] out = new byte[1024];
        int[] len = new int[1];
        if (api.UHFReadData(hex(accessPassword), (byte) filterBank, filterPtr, filterCnt, hex(filterData), (byte) memBank, startAddr, wordCount, out, len) != 0)
            return null;
        return StringUtility.bytes2HexString(Arrays.copyOf(out, Math.min(len[0], out.length)));
    }

    @Override
    public boolean writeData(String accessPassword, int memBank, int startAddr, int wordCount, String data) {
        return writeData(accessPassword, 0, 0, 0, "00", memBank, startAddr, wordCount, data);
    }

    @Override
    public boolean writeData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount, String data) {
        return api.UHFWriteData(hex(accessPassword), (byte) filterBank, filterPtr, filterCnt, hex(filterData), (byte) memBank, startAddr, (byte) wordCount, hex(data)) == 0;
    }

    @Override
    public boolean blockWriteData(String accessPassword, int memBank, int startAddr, int wordCount, String data) {
        return blockWriteData(accessPassword, 0, 0, 0, "00", memBank, startAddr, wordCount, data);
    }

    @Override
    public boolean blockWriteData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount, String data) {
        return api.UHFBlockWriteData(hex(accessPassword), (byte) filterBank, filterPtr, filterCnt, hex(filterData), (byte) memBank, startAddr, wordCount, hex(data)) == 0;
    }

    @Override
    public boolean eraseData(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int startAddr, int wordCount) {
        return api.UHFBlockEraseData(hex(accessPassword), (byte) filterBank, filterPtr, filterCnt, hex(filterData), (byte) memBank, startAddr, (byte) wordCount) == 0;
    }

    @Override
    public boolean eraseData(String accessPassword, int memBank, int startAddr, int wordCount) {
        return eraseData(accessPassword, 0, 0, 0, "00", memBank, startAddr, wordCount);
    }

    @Override
    public boolean setFilter(int memBank, int ptr, int len, String data) {
        return api.UHFSetFilter((byte) 0, (byte) memBank, ptr, len, hex(data)) == 0;
    }

    @Override
    public boolean killTag(String accessPassword) {
        return killTag(accessPassword, 0, 0, 0, "00");
    }

    @Override
    public boolean killTag(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData) {
        return api.UHFKillTag(hex(accessPassword), (byte) filterBank, filterPtr, filterCnt, hex(filterData)) == 0;
    }

    @Override
    public boolean setProtocol(int protocol) {
        return api.UHFSetProtocolType((byte) protocol) == 0;
    }

    @Override
    public int getProtocol() {
        byte[] p = new byte[1];
        return api.UHFGetProtocolType(p) == 0 ? p[0] : -1;
    }

    @Override
    public boolean setFreHop(float freq) {
        return api.UHFSetJumpFrequency((byte) 1, new int[]{Math.round(freq * 1000)}) == 0;
    }

    @Override
    public boolean setRFLink(int mode) {
        return api.UHFSetRFLink((byte) 1, (byte) mode) == 0;
    }

    @Override
    public int getRFLink() {
        byte[] m = new byte[1];
        return api.UHFGetRFLink(m) == 0 ? m[0] : -1;
    }

    @Override
    public boolean setFastID(boolean enable) {
        return api.UHFSetFastID((byte) (enable ? 1 : 0)) == 0;
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        return api.UHFSetTagfocus((byte) (enable ? 1 : 0)) == 0;
    }

    @Override
    public boolean setEPCMode() {
        return api.UHFSetEPCTIDUSERMode((byte) 0, (byte) 0, (byte) 0, (byte) 0) == 0;
    }

    @Override
    public boolean setEPCAndTIDMode() {
        return api.UHFSetEPCTIDUSERMode((byte) 0, (byte) 1, (byte) 0, (byte) 0) == 0;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int userPtr, int userLen) {
        return api.UHFSetEPCTIDUSERMode((byte) 0, (byte) 2, (byte) userPtr, (byte) userLen) == 0;
    }

    @Override
    public InventoryModeEntity getEPCAndTIDUserMode() {
        byte[] m = new byte[10];
        if (api.UHFGetEPCTIDUSERMode((byte) 0, (byte) 0, m) <= 0)
            return null;
        InventoryModeEntity.Builder b = new InventoryModeEntity.Builder().setMode(m[0]);
        if (m[0] == 2)
            b.setUserOffset(m[1]).setUserLength(m[2]);
        return b.build();
    }

    @Override
    public int getTemperature() {
        int[] t = new int[1];
        return api.UHFGetTemperature(t) == 0 ? t[0] : -1;
    }

    @Override
    public boolean uhfBlockPermalock(String accessPassword, int filterBank, int filterPtr, int filterCnt, String filterData, int readLock, int memBank, int blockPtr, int blockRange, byte[] mask) {
        return api.UHFBlockPermalock(hex(accessPassword), (byte) filterBank, filterPtr, filterCnt, hex(filterData), (byte) readLock, (byte) memBank, blockPtr, (byte) blockRange, mask) == 0;
    }

    @Override
    public boolean setGen2(Gen2Entity g) {
        return api.UHFSetGen2((byte) g.getSelectTarget(), (byte) g.getSelectAction(), (byte) g.getSelectTruncate(), (byte) g.getQ(),
                (byte) g.getStartQ(), (byte) g.getMinQ(), (byte) g.getMaxQ(), (byte) g.getQueryDR(), (byte) g.getQueryM(),
                (byte) g.getQueryTRext(), (byte) g.getQuerySel(), (byte) g.getQuerySession(), (byte) g.getQueryTarget(),
                (byte) g.getLinkFrequency()) == 0;
    }

    @Override
    public Gen2Entity getGen2() {
        byte[][] v = new byte[14][1];
        if (api.UHFGetGen2(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]) != 0)
            return null;
        Gen2Entity g = new Gen2Entity();
        g.setSelectTarget(v[0][0]);
        g.setSelectAction(v[1][0]);
        g.setSelectTruncate(v[2][0]);
        g.setQ(v[3][0]);
        g.setStartQ(v[4][0]);
        g.setMinQ(v[5][0]);
        g.setMaxQ(v[6][0]);
        g.setQueryDR(v[7][0]);
        g.setQueryM(v[8][0]);
        g.setQueryTRext(v[9][0]);
        g.setQuerySel(v[10][0]);
        g.setQuerySession(v[11][0]);
        g.setQueryTarget(v[12][0]);
        g.setLinkFrequency(v[13][0]);
        return g;
    }

    @Override
    public boolean setPwm(int on, int off) {
        return api.UHFSetWorkTime((byte) 1, (byte) (on >> 8), (byte) on, (byte) (off >> 8), (byte) off) == 0;
    }

    @Override
    public int[] getPwm() {
        byte[] w = new byte[10];
        if (api.UHFGetWorkTime(w) == -1)
            return null;
        return new int[]{(w[0] & 0xFF) << 8 | (w[1] & 0xFF), (w[2] & 0xFF) << 8 | (w[3] & 0xFF)};
    }

    @Override
    public boolean setCW(int cw) {
        return api.UHFSetCW((byte) cw) == 0;
    }

    @Override
    public int getCW() {
        byte[] c = new byte[1];
        return api.UHFGetCW(c) == 0 ? c[0] : -1;
    }

    @Override
    public boolean uhfJump2Boot() {
        return api.UHFJump2Boot((byte) 1) == 0;
    }

    @Override
    public boolean uhfJump2BootToSTM32() {
        return api.UHFJump2Boot((byte) 0) == 0;
    }

    @Override
    public boolean uhfStartUpdate() {
        return api.UHFStartUpd() == 0;
    }

    @Override
    public boolean uhfUpdating(byte[] data) {
        return api.UHFUpdating(data) == 0;
    }

    @Override
    public boolean uhfStopUpdate() {
        return api.UHFStopUpdate() == 0;
    }

    @Override
    public char[] getBeep() {
        byte[] b = new byte[10];
        return api.UHFGetBeep(b) == 0 ? new char[]{0, (char) b[0]} : null;
    }

    @Override
    public boolean setBeep(int mode) {
        return api.UHFSetBeep((byte) mode) == 0;
    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback callback) {
        inventoryCallback = callback;
    }

    @Override
    public ConnectionState getConnectStatus() {
        return connectionState;
    }
}
