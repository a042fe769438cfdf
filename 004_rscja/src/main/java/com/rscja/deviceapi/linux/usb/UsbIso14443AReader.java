/*
 * Drives ISO 14443 Type A cards through the shared native library over USB, turning each call's
 * zero or non-zero status into a boolean or a null result. The proxy comes from LinuxApiLoader in
 * the constructor, so construction throws if the library file is missing. requestTypeA runs
 * request, anticollision and select in one pass and returns null at the first step that fails.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.entity.HF14443RequestEntity;
import com.rscja.deviceapi.interfaces.IRFIDWithISO14443A;
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.LinuxUHFAndHFAPI;

import java.util.Arrays;

public final class UsbIso14443AReader implements IRFIDWithISO14443A {

    private LinuxUHFAndHFAPI api = null;

    public UsbIso14443AReader() {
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
    public HF14443RequestEntity requestTypeA(int flags) {
        byte[] pBuf = new byte[2];
        // pBuf receives the two-byte answer that becomes the first argument of the returned
        // entity.
        int k = api.HFRequestTypeA(
                flags,
                pBuf);
        if (k != 0) {
            System.out.println("not found card!");
            return null;
        }
        byte[] uid = new byte[100];
        byte[] uidSize = new byte[1];
        k = api.HFAnticollTypeA(uid, uidSize);
        if (k != 0) {
            System.out.println("anticoll fail!");
            return null;
        }

        // Trims the 100-byte buffer to the length the anticollision step reported, so a reported
        // length of 4 keeps uid[0..3].
        uid = Arrays.copyOf(uid, uidSize[0]);
        // 选卡
        byte[] size = new byte[1];
        // The select response is written into size but not read, and only the status decides
        // whether an entity is returned.
        k = api.HFSelectTypeA(size);
        if (k != 0) {
            System.out.println("selectType fail!");
            return null;
        }
        return HF14443RequestEntity.builder(pBuf, uid);
    }

    @Override
    public boolean authentication(byte keyType, byte index, byte[] password) {
        int k = api.HFAuthentication(keyType, index, password);
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] readBlock(byte index) {
        // Reads into a fixed 16-byte buffer, so a successful read always yields exactly 16 bytes.
        byte[] pBuf = new byte[16];
        int k = api.HFReadBlock(index, pBuf);
        if (k != 0) {
            return null;
        }
        return pBuf;
    }

    @Override
    public boolean writeBlock(byte index, byte[] value) {

        int k = api.HFWriteBlock(index, value);
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] ratsTypeA() {

        byte[] pBuf = new byte[512];
        byte[] bufLen = new byte[1];
        int k = api.HFRatsTypeA(pBuf, bufLen);
        if (k != 0) {
            return null;
        }
        // Copies only bufLen[0] bytes of the 512-byte buffer, so a reported length of 20 gives a
        // 20-byte array.
        return Arrays.copyOf(pBuf, bufLen[0]);
    }

    @Override
    public byte[] cpuCommand(byte[] sendData) {
        // The command length travels as one byte. The reply length is read as an unsigned byte, so
        // the copy accepts 0..255 bytes.
        byte[] pRecvInfo = new byte[512];
        byte[] recvLen = new byte[1];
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
