/*
 * Drives smart cards in numbered slots over the shared native binding. init and free call
 * SmartCardInit and SmartCardFree for a slot, reset returns the card's reset response, and
 * transferCmd sends one command and returns its reply. Each native call counts 0 as success; a
 * nonzero code makes reset and transferCmd return null.
 */
package com.rscja.deviceapi.windows.usb;

import com.rscja.deviceapi.interfaces.IPSAM;

import java.util.Arrays;

public final class UsbPsamReader implements IPSAM {

    private WinUHFAndHFAPI api = null;

    public UsbPsamReader() {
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
    public final boolean init(byte slot) {
        int ret;
        if ((ret = this.api.SmartCardInit(slot)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean free(byte slot) {
        int ret;
        if ((ret = this.api.SmartCardFree(slot)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final byte[] reset(byte slot) {
        int ret;
        byte atr_data[] = new byte[256];
        byte numBytes[] = new byte[1];
        if ((ret = this.api.SmartCardReset(slot, atr_data, numBytes)) != 0) {
            return null;
        }
        // The reset response is trimmed to numBytes[0] from a 256-byte buffer.
        return Arrays.copyOf(atr_data, numBytes[0]);
    }

    @Override
    public final byte[] transferCmd(byte slot, byte[] cmd) {
        byte resp[] = new byte[256];
        byte numBytes[] = new byte[1];
        int ret;
        // The command length is sent as one byte, and the reply count is read unsigned below. A
        // count stored as -1 therefore returns 255 bytes of the 256-byte buffer.
        if ((ret = this.api.SmartCardTransferCmd(slot, cmd, (byte) cmd.length, resp, numBytes)) != 0) {
            return null;
        }
        return Arrays.copyOf(resp, numBytes[0] & 0xFF);
    }

}
