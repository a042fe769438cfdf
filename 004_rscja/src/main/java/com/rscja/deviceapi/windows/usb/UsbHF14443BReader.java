/*
 * Drives ISO 14443 Type B cards over the same native binding the other USB readers share, with
 * connect opening the link first. Each call returns null on a nonzero native code and otherwise
 * trims its buffer to the length the native side wrote.
 */
package com.rscja.deviceapi.windows.usb;

import com.rscja.deviceapi.interfaces.IRFIDWithISO14443B;

import java.util.Arrays;

public final class UsbHF14443BReader implements IRFIDWithISO14443B {

    private WinUHFAndHFAPI api = null;

    public UsbHF14443BReader() {
        this.api = UsbApiLoader.getInstance().getLibrary();
    }

    @Override
    public final boolean connect() {
        int ret = this.api.UsbOpen();
        if (ret == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void disconnect() {
        this.api.UsbClose();
    }

    @Override
    public final byte[] resetTypeB() {
        int ret;
        byte data[] = new byte[100];
        byte dataLen[] = new byte[10];
        if ((ret = this.api.HFResetTypeB(data, dataLen)) != 0) {
            return null;
        }
        // Only dataLen[0] is read; the other nine bytes of dataLen are never used here.
        return Arrays.copyOf(data, dataLen[0]);
    }

    @Override
    public final byte[] getUidTypeB() {
        int ret;
        byte[] uid = new byte[512];
        byte uidLen[] = new byte[1];
        if ((ret = this.api.HFGetUidTypeB(uid, uidLen)) != 0) {
            return null;
        }
        return Arrays.copyOf(uid, uidLen[0]);
    }

    @Override
    public final byte[] sendCommand(byte[] cmdData) {
        int ret;
        byte[] cmdResp = new byte[512];
        byte cmdLen[] = new byte[1];
        // Uses the same native HFCpuCommand as the Type A reader's cpuCommand, and the reply
        // length is read unsigned in the same way.
        if ((ret = this.api.HFCpuCommand(cmdData, (byte) cmdData.length, cmdResp, cmdLen)) != 0) {
            return null;
        }
        return Arrays.copyOf(cmdResp, cmdLen[0] & 0xFF);
    }

}
