/*
 * Exposes the smart-card slot calls of the native library as IPSAM over USB. connect opens the
 * link, and init and free call the library's slot setup and release. reset and transferCmd return
 * the bytes the library reports, trimmed to the reported length, or null on a non-zero status.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.interfaces.IPSAM;
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.LinuxUHFAndHFAPI;

import java.util.Arrays;

public final class UsbPsamReader implements IPSAM {

    private LinuxUHFAndHFAPI api = null;

    public UsbPsamReader() {
        api = LinuxApiLoader.getInstance().loadApi();
    }

    @Override
    public boolean connect() {
        if (api.UsbOpen() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void disconnect() {
        api.UsbClose();
    }

    @Override
    public boolean init(byte slot) {
        if (api.SmartCardInit(slot) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean free(byte slot) {
        if (api.SmartCardFree(slot) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] reset(byte slot) {
        byte[] pAtr = new byte[256];
        byte[] recvDataLen = new byte[1];
        int k = api.SmartCardReset(slot, pAtr, recvDataLen);
        if (k != 0) {
            return null;
        } else {
            // Trimmed to recvDataLen[0] bytes of the 256-byte buffer.
            return Arrays.copyOf(pAtr, recvDataLen[0]);
        }
    }

    @Override
    public byte[] transferCmd(byte slot, byte[] cmd) {
        byte[] recvAtr = new byte[256];
        byte[] recvDataLen = new byte[1];
        // The command length goes as one byte, so a command must fit that byte. The reply length
        // is read unsigned, so a stored value of -56 becomes 200.
        int k = api.SmartCardTransferCmd(slot, cmd, (byte) cmd.length, recvAtr, recvDataLen);
        if (k != 0) {
            return null;
        } else {
            return Arrays.copyOf(recvAtr, recvDataLen[0] & 0xFF);
        }
    }
}
