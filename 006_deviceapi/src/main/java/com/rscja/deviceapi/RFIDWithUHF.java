/*
 * Adapts the older UHF API to RFIDWithUHFUART through a lazily created singleton. It passes each
 * BankEnum to the UART object as its ordinal and turns UHFTAGInfo results into plain strings or
 * string arrays. The frequency-mode calls bypass the UART object and go to DeviceAPI directly. The
 * public powerOn flag is refreshed only by init_R2000 and free.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

/**
 * The handheld's serial UHF module under the older API (UII strings, BankEnum.UII), over RFIDWithUHFUART.
 */
public class RFIDWithUHF {
    /**
     * Each constant's ordinal is sent as the bank number (RESERVED 0, UII 1, TID 2, USER 3), so
     * reordering the constants changes what reaches the module.
     */
    public enum BankEnum {
        RESERVED, UII, TID, USER
    }

    /**
     * Built on the first getInstance call and reused afterwards.
     */
    private static RFIDWithUHF single = null;
    private final RFIDWithUHFUART uart;
    /**
     * Only init_R2000 and free update this; other calls never touch it.
     */
    public boolean powerOn = false;

    private RFIDWithUHF(RFIDWithUHFUART uart) {
        this.uart = uart;
    }

    /**
     * If RFIDWithUHFUART.getInstance throws, single stays null, so the next call tries again.
     */
    public static synchronized RFIDWithUHF getInstance() throws ConfigurationException {
        if (single == null)
            single = new RFIDWithUHF(RFIDWithUHFUART.getInstance());
        return single;
    }

    public boolean init_R2000() {
        powerOn = uart.init_R2000();
        return powerOn;
    }

    public boolean free() {
        boolean r = uart.free();
        // The flag is read back from the UART object rather than cleared, so it stays true if the
        // module still reports power after free.
        powerOn = uart.isPowerOn();
        return r;
    }

    public boolean uhfJump2Boot() {
        return uart.uhfJump2Boot();
    }

    public boolean uhfStartUpdate() {
        return uart.uhfStartUpdate();
    }

    public boolean uhfUpdating(byte[] data) {
        return uart.uhfUpdating(data);
    }

    public boolean uhfStopUpdate() {
        return uart.uhfStopUpdate();
    }

    public boolean writeData(String pwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt, String data) {
        // A null BankEnum throws NullPointerException at ordinal() before the UART call is made.
        return uart.writeData(pwd, filterBank.ordinal(), filterPtr, filterCnt, filterData, bank.ordinal(), ptr, cnt, data);
    }

    public String readData(String pwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, BankEnum bank, int ptr, int cnt) {
        return uart.readData(pwd, filterBank.ordinal(), filterPtr, filterCnt, filterData, bank.ordinal(), ptr, cnt);
    }

    public boolean lockMem(String pwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {
        return uart.lockMem(pwd, filterBank.ordinal(), filterPtr, filterCnt, filterData, lockCode);
    }

    /**
     * Uses the password-only kill overload, with no filter.
     */
    public boolean killTag_Ex(String pwd) {
        return uart.killTag(pwd);
    }

    public boolean killTag(String pwd, BankEnum filterBank, int filterPtr, int filterCnt, String filterData) {
        return uart.killTag(pwd, filterBank.ordinal(), filterPtr, filterCnt, filterData);
    }

    /** The module's own region code (0..7), before the API's mapping. */
    public int getFrequencyMode() {
        // fre[0] equal to 0 counts as success, and fre[1] is returned widened to int; any other
        // status or a null array gives -1.
        char[] fre = DeviceAPI.getInstance().UHFGetFrequency_Ex();
        return fre != null && fre[0] == 0 ? fre[1] : -1;
    }

    public boolean setFrequencyMode(byte mode) {
        // Success means the native call returned 0.
        return DeviceAPI.getInstance().UHFSetFrequency_EX((char) mode) == 0;
    }

    public boolean setFreHop(float fre) {
        return uart.setFreHop(fre);
    }

    public int getPower() {
        return uart.getPower();
    }

    public boolean setPower(int power) {
        return uart.setPower(power);
    }

    public String getHardwareType() {
        return uart.getVersion();
    }

    public int getTemperature() {
        return uart.getTemperature();
    }

    public boolean startInventoryTag(int adrTid, int lenTid, int tidFlag) {
        return uart.startInventoryTag(adrTid, lenTid, tidFlag);
    }

    public boolean stopInventory() {
        return uart.stopInventory();
    }

    /**
     * A UII is the PC hex followed by the EPC hex, for example "3000" + "E280..." gives
     * "3000E280..."; a null PC leaves the EPC alone.
     */
    private static String uii(UHFTAGInfo t) {
        return (t.getPc() == null ? "" : t.getPc()) + t.getEPC();
    }

    public String inventorySingleTag() {
        UHFTAGInfo t = uart.inventorySingleTag();
        return t == null ? null : uii(t);
    }

    /** [0] EPC, [1] TID, [2] USER, as far as the module's output mode gives them. */
    public String[] inventorySingleTagEPC_TID_USER() {
        UHFTAGInfo t = uart.inventorySingleTag();
        if (t == null)
            return null;
        // USER data yields three elements even when TID is empty; otherwise the array has one
        // element, or two if a TID is present.
        if (!StringUtility.isEmpty(t.getUser()))
            return new String[]{t.getEPC(), t.getTid(), t.getUser()};
        return StringUtility.isEmpty(t.getTid()) ? new String[]{t.getEPC()} : new String[]{t.getEPC(), t.getTid()};
    }

    public boolean setEPCTIDMode(boolean on) {
        // Passing false returns the module to EPC-only output.
        return on ? uart.setEPCAndTIDMode() : uart.setEPCMode();
    }

    public boolean setEPCTIDUserMode(boolean on, int userStart, int userLen) {
        return on ? uart.setEPCAndTIDUserMode(userStart, userLen) : uart.setEPCMode();
    }

    /** [0] TID, [1] UII (PC + EPC), [2] RSSI. */
    public String[] readTagFromBuffer() {
        UHFTAGInfo t = uart.readTagFromBuffer();
        // In EPC-only mode the TID element may be empty or null.
        return t == null ? null : new String[]{t.getTid(), uii(t), t.getRssi()};
    }

    public String convertUiiToEPC(String uii) {
        // Drops the four hex digits of the PC, so "3000E280" gives "E280"; null or shorter input
        // gives "".
        return uii == null || uii.length() < 4 ? "" : uii.substring(4);
    }
}
