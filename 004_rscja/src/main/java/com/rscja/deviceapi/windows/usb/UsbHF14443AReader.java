/*
 * Drives ISO 14443 Type A cards through the single native binding that UsbApiLoader supplies, with
 * connect opening the USB link before any card call. Each method passes caller-side buffers to a
 * native function, treats a return code of 0 as success, and trims the output buffer to the length
 * the native side reports.
 */
package com.rscja.deviceapi.windows.usb;

import com.rscja.deviceapi.entity.HF14443RequestEntity;
import com.rscja.deviceapi.interfaces.IRFIDWithISO14443A;

import java.util.Arrays;

public final class UsbHF14443AReader implements IRFIDWithISO14443A {

    private WinUHFAndHFAPI api = null;

    public UsbHF14443AReader() {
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

    /**
     * Runs request, anticollision and select in that order and returns null at the first nonzero
     * code. Only the ATQA and the UID reach the returned entity; the SAK filled by select is not
     * kept.
     */
    @Override
    public final HF14443RequestEntity requestTypeA(int Tag_Mode) {
        int ret;
        byte ATQA[] = new byte[2];
        if ((ret = this.api.HFRequestTypeA(Tag_Mode, ATQA)) != 0) {
            System.out.println("not found card!");
            return null;
        }
        byte data[] = new byte[100];
        byte len[] = new byte[1];
        if ((ret = this.api.HFAnticollTypeA(data, len)) != 0) {
            System.out.println("anticoll fail!");
            return null;
        }
        // len[0] is the UID byte count, so a value of 4 keeps the first four bytes of the 100-byte
        // buffer.
        byte[] uid = Arrays.copyOf(data, len[0]);

        byte sak[] = new byte[1];
        if ((ret = this.api.HFSelectTypeA(sak)) != 0) {
            System.out.println("selectType fail!");
            return null;
        }
        return HF14443RequestEntity.builder(ATQA, uid);
    }

    @Override
    public final boolean authentication(byte passwordType, byte block, byte[] password) {
        int ret;
        if ((ret = this.api.HFAuthentication(passwordType, block, password)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final byte[] readBlock(byte block) {
        // Block reads use a fixed 16-byte buffer, which is returned whole on success.
        byte blockData[] = new byte[16];
        int ret;
        if ((ret = this.api.HFReadBlock(block, blockData)) == 0) {
            return blockData;
        }
        return null;
    }

    @Override
    public final boolean writeBlock(byte block, byte[] blockData) {
        int ret;
        if ((ret = this.api.HFWriteBlock(block, blockData)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final byte[] ratsTypeA() {
        int ret;
        byte ats[] = new byte[512];
        byte atsLen[] = new byte[1];
        if ((ret = this.api.HFRatsTypeA(ats, atsLen)) == 0) {
            return Arrays.copyOf(ats, atsLen[0]);
        }
        return null;
    }

    @Override
    public final byte[] cpuCommand(byte[] data) {
        int ret;
        byte[] cpuResp = new byte[512];
        byte cpuLen[] = new byte[1];
        // The command length goes to the native side as one byte, and the reply length comes back
        // in cpuLen[0]. Masking with 0xFF reads that length unsigned, so a stored -56 gives 200
        // bytes rather than a negative size.
        if ((ret = this.api.HFCpuCommand(data, (byte) data.length, cpuResp, cpuLen)) == 0) {
            return Arrays.copyOf(cpuResp, cpuLen[0] & 0xFF);
        }
        return null;
    }
}
