/*
 * Drives ISO 15693 tags over USB through the native library. request15693 runs an inventory, takes
 * the UID from the response and picks a tag type from one response byte. Then, except for EM4033,
 * it fetches system information to fill AFI and DSFID. The resulting entity is what read, write,
 * writeAFI and writeDsfid branch on, and every call reports success only when the native status is
 * 0.
 */
package com.rscja.deviceapi.linux.usb;

import com.rscja.deviceapi.entity.HF15693RequestEntity;
import com.rscja.deviceapi.entity.HF15693RequestEntity.TagType;
import com.rscja.deviceapi.interfaces.IRFIDWithISO15693;
import com.rscja.deviceapi.linux.LinuxApiLoader;
import com.rscja.deviceapi.linux.LinuxUHFAndHFAPI;

import java.util.Arrays;

public final class UsbIso15693Reader implements IRFIDWithISO15693 {

    private LinuxUHFAndHFAPI api = null;

    public UsbIso15693Reader() {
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

    /**
     * Sends the option as the flag byte and 0 as the data format, then returns the response
     * trimmed to pDataLen[0] bytes, or null on a non-zero status.
     */
    private byte[] getSystemInfo(int option, byte[] uid) {
        byte[] pData = new byte[512];
        byte[] pDataLen = new byte[10];

        int k = api.HF15693GetSystemInfo(
                (byte) option,
                null,
                (byte) 0,
                pData,
                pDataLen);
        if (k != 0) {
            return null;
        }

        return Arrays.copyOf(pData, pDataLen[0]);
    }

    @Override
    public HF15693RequestEntity request15693() {

        byte[] pData = new byte[512];
        byte[] pDataLen = new byte[10];
        // Runs the inventory with first argument 1 and second argument 0, and the response length
        // comes back in pDataLen[0].
        int k = api.HF15693Inventory((byte) 1, (byte) 0, pData, pDataLen);
        if (k != 0) {
            return null;
        }
        pData = Arrays.copyOf(pData, pDataLen[0]);
        // The UID is bytes 2 through 9 of the response, so a response of 10 or more bytes gives
        // uid = pData[2..9]. A shorter response makes this loop throw
        // ArrayIndexOutOfBoundsException.
        byte[] uid = new byte[8];
        for (int i = 0; i < 8; i++) {
            uid[i] = pData[i + 2];
        }

        HF15693RequestEntity.Builder builder = new HF15693RequestEntity.Builder();
        TagType type = TagType.UNKNOWN;
        // Byte 8 selects the tag type: 2, 4, 7 and 22 map to STLRIS64K, ICODE2, TI2048 and EM4033.
        // Any other value, or a response of 8 bytes or fewer, leaves UNKNOWN.
        if (pData.length > 8) {
            switch (pData[8]) {
                case 2:
                    type = TagType.STLRIS64K;
                    break;

                case 4:
                    type = TagType.ICODE2;
                    break;
                case 7:
                    type = TagType.TI2048;
                    break;
                case 22:
                    type = TagType.EM4033;
                    break;
                default:
                    break;
            }
        }
        builder.setType(type);
        builder.setUid(uid);
        // EM4033 entities are returned with only type and UID set, since no system-information
        // call is made for them.
        if (type == TagType.EM4033) {
            return builder.create();
        }

        byte[] sysInfo;
        // STLRIS64K reads system information with option 8, and every other type uses option 0.
        if (type == TagType.STLRIS64K) {
            sysInfo = getSystemInfo(8, null);
        } else {
            sysInfo = getSystemInfo(0, null);
        }
        // AFI and DSFID are taken from bytes 10 and 9 only when the response has at least 11
        // bytes. Otherwise the builder keeps whatever it holds for them.
        if (sysInfo != null && sysInfo.length > 10) {
            builder.setAfi(sysInfo[10]);
            builder.setDesfid(sysInfo[9]);
        }

        return builder.create();
    }

    @Override
    public byte[] read(HF15693RequestEntity entity, int index) {
        byte[] uid = entity.getUid();
        // EM4033 tags return null here without any call to the library.
        if (entity.getType() == TagType.EM4033) {
            return null;
        }
        byte[] pBuf = new byte[512];
        byte[] len = new byte[10];
        int k = 0;
        // Both branches make the same call: flag 0, the entity's full UID and its length, and one
        // block starting at index.
        if (entity.getType() == TagType.STLRIS64K) {
            k = api.HF15693Read(
                    (byte) 0,
                    uid,
                    (int) uid.length,
                    index,
                    1,
                    pBuf, len);
        } else {
            k = api.HF15693Read(
                    (byte) 0,
                    uid,
                    (int) uid.length,
                    index,
                    1,
                    pBuf, len);

        }
        if (k != 0) {
            return null;
        }
        // The block data is trimmed to len[0] bytes of the 512-byte buffer.
        return Arrays.copyOf(pBuf, len[0]);
    }

    @Override
    public boolean write(HF15693RequestEntity entity, int index, byte[] data) {
        byte[] uid = entity.getUid();
        int k = 0;
        // TI2048 tags are written with flag 4 and all other types with flag 0. Each call passes a
        // uid length of 0, one block at index and data.length cast to a byte, so lengths above 127
        // arrive negative.
        if (entity.getType() == TagType.ICODE2) {
            k = api.HF15693Write(
                    (byte) 0,
                    uid,
                    0,
                    index,
                    1,
                    data, (byte) data.length);
        } else if (entity.getType() == TagType.TI2048) {
            k = api.HF15693Write(
                    (byte) 4,
                    uid,
                    0,
                    index,
                    1,
                    data, (byte) data.length);
        } else if (entity.getType() == TagType.STLRIS64K) {

            k = api.HF15693Write(
                    (byte) 0,
                    uid,
                    0,
                    index,
                    1,
                    data,
                    (byte) data.length);
        } else {
            k = api.HF15693Write(
                    (byte) 0,
                    uid,
                    0,
                    index,
                    1,
                    data, (byte) data.length);
        }
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean writeAFI(HF15693RequestEntity entity, byte afi) {
        int k = 0;
        // Uses the same flag choice as write, 4 for TI2048 and 0 otherwise, and no UID goes with
        // the call.
        if (entity.getType() == TagType.ICODE2) {
            k = api.HF15693WriteAFI(
                    (byte) 0,
                    null,
                    0,
                    afi);
        } else if (entity.getType() == TagType.TI2048) {
            k = api.HF15693WriteAFI(
                    (byte) 4,
                    null,
                    0,
                    afi);
        } else if (entity.getType() == TagType.STLRIS64K) {

            k = api.HF15693WriteAFI(
                    (byte) 0,
                    null,
                    0,
                    afi);
        } else {
            k = api.HF15693WriteAFI(
                    (byte) 0,
                    null,
                    0,
                    afi);
        }
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean lockAFI() {
        // Locks AFI with flag 0 and no UID, without reference to any entity.
        int k = api.HF15693LockAFI(
                (byte) 0,
                null,
                (byte) 0);
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean writeDsfid(HF15693RequestEntity entity, byte dsfid) {
        int k = 0;
        // Follows the writeAFI pattern, with the DSFID value as the last argument.
        if (entity.getType() == TagType.ICODE2) {
            k = api.HF15693WriteDsfid(
                    (byte) 0,
                    null,
                    (byte) 0,
                    dsfid);
        } else if (entity.getType() == TagType.TI2048) {
            k = api.HF15693WriteDsfid(
                    (byte) 4,
                    null,
                    (byte) 0,
                    dsfid);
        } else if (entity.getType() == TagType.STLRIS64K) {

            k = api.HF15693WriteDsfid(
                    (byte) 0,
                    null,
                    (byte) 0,
                    dsfid);
        } else {
            k = api.HF15693WriteDsfid(
                    (byte) 0,
                    null,
                    (byte) 0,
                    dsfid);
        }
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean lockDsfid() {
        int k = api.HF15693LockDSFID(
                (byte) 0,
                null,
                (byte) 0);
        if (k == 0) {
            return true;
        } else {
            return false;
        }
    }
}
