/*
 * Wraps the ISO 14443 Type B calls of the native library for USB use. connect and disconnect open
 * and close the link. Each card call fills a fixed buffer and returns a copy trimmed to the length
 * the library reports, or null on a non-zero status.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.interfaces.IRFIDWithISO14443B;
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.LinuxUHFAndHFAPI;

import java.util.Arrays;

public final class UsbIso14443BReader implements IRFIDWithISO14443B {

    private LinuxUHFAndHFAPI api = null;

    public UsbIso14443BReader() {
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
    public byte[] resetTypeB() {
        byte[] pRecvInfo = new byte[100];
        // Only recvInfoLen[0] is read, even though the array has ten slots.
        byte[] recvInfoLen = new byte[10];
        int k = api.HFResetTypeB(
                pRecvInfo,
                recvInfoLen
        );
        if (k != 0) {
            return null;
        } else {
            return Arrays.copyOf(pRecvInfo, recvInfoLen[0]);
        }
    }

    @Override
    public byte[] getUidTypeB() {
        // The UID is copied out at recvLen[0] bytes from a 512-byte buffer, so a reported length
        // of 8 gives an 8-byte array.
        byte[] pUid = new byte[512];
        byte[] recvLen = new byte[1];
        int k = api.HFGetUidTypeB(
                pUid,
                recvLen
        );
        if (k != 0) {
            return null;
        } else {
            return Arrays.copyOf(pUid, recvLen[0]);
        }
    }

    @Override
    public byte[] sendCommand(byte[] sendData) {
        byte[] pRecvInfo = new byte[512];
        byte[] recvLen = new byte[1];
        // Uses the same native exchange as cpuCommand in UsbIso14443AReader. The command length
        // goes as one byte, and the reply length is read as an unsigned byte (0..255).
        int k = api.HFCpuCommand(
                sendData,
                (byte) sendData.length,
                pRecvInfo,
                recvLen
        );

        if (k != 0) {
            return null;
        } else {
            return Arrays.copyOf(pRecvInfo, recvLen[0] & 0xFF);
        }
    }
}
