/*
 * Drives ISO 15693 tags over the shared native binding. request15693 inventories one tag,
 * classifies it and adds AFI and DSFID to an HF15693RequestEntity. The read, write and AFI/DSFID
 * methods take that entity back and pick native flags from its type, so the per-type branches only
 * apply when the type comes from request15693. Every native call counts a return of 0 as success.
 */
package com.rscja.deviceapi.windows.usb;

import com.rscja.deviceapi.entity.HF15693RequestEntity;
import com.rscja.deviceapi.interfaces.IRFIDWithISO15693;

import java.util.Arrays;

public final class UsbHF15693Reader implements IRFIDWithISO15693 {

    private WinUHFAndHFAPI api = null;

    public UsbHF15693Reader() {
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
     * The uid parameter is not forwarded: the native call gets null with length 0, and flags is
     * its only per-call input. On success it returns the system-info bytes trimmed to len[0]; on a
     * nonzero code it returns null.
     */
    private byte[] getSystemInfo(int flags, byte[] uid) {
        int ret;
        byte data[] = new byte[512];
        byte len[] = new byte[10];
        if ((ret = this.api.HF15693GetSystemInfo((byte) flags, null, (byte) 0, data, len)) != 0) {
            return null;
        }
        return Arrays.copyOf(data, len[0]);
    }

    @Override
    public final HF15693RequestEntity request15693() {
        int ret;
        byte data[] = new byte[512];
        byte len[] = new byte[10];
        // Inventory uses flags 1 and mask length 0, and the response is then trimmed to len[0]
        // bytes.
        if ((ret = this.api.HF15693Inventory((byte) 1, (byte) 0, data, len)) != 0) {
            return null;
        }
        data = Arrays.copyOf(data, len[0]);

        // The UID is bytes 2 to 9 of the response, so a response shorter than 10 bytes makes this
        // loop throw ArrayIndexOutOfBoundsException.
        byte[] uid = new byte[8];
        for (int i = 0; i < 8; i++) {
            uid[i] = data[i + 2];
        }

        HF15693RequestEntity.Builder builder = new HF15693RequestEntity.Builder();
        HF15693RequestEntity.TagType type = HF15693RequestEntity.TagType.UNKNOWN;

        // data[8] is the same byte as uid[6], so the type is read from inside the copied UID. Any
        // value not listed leaves the type UNKNOWN.
        if (data.length > 8) {
            switch (data[8]) {
                case 2:
                    type = HF15693RequestEntity.TagType.STLRIS64K;
                    break;
                case 4:
                    type = HF15693RequestEntity.TagType.ICODE2;
                    break;
                case 7:
                    type = HF15693RequestEntity.TagType.TI2048;
                    break;
                case 0x16:
                    type = HF15693RequestEntity.TagType.EM4033;
                    break;
            }
        }

        builder.setType(type);
        builder.setUid(uid);

        // EM4033 tags return with only type and UID and skip the system-info request, so AFI and
        // DSFID stay unset.
        if (type == HF15693RequestEntity.TagType.EM4033)
            return builder.create();

        byte[] systemInfo;
        // STLRIS64K tags query system info with flags 8; every other type uses flags 0.
        if (type == HF15693RequestEntity.TagType.STLRIS64K) {
            systemInfo = getSystemInfo(8, null);
        } else {
            systemInfo = getSystemInfo(0, null);
        }
        // AFI comes from index 10 and DSFID from index 9, so at least 11 bytes are needed. A
        // shorter or failed reply leaves both unset.
        if (systemInfo != null && systemInfo.length > 10) {
            builder.setAfi(systemInfo[10]);
            builder.setDesfid(systemInfo[9]);
        }
        return builder.create();
    }

    @Override
    public final byte[] read(HF15693RequestEntity model, int address) {
        int ret;
        byte[] uid = model.getUid();

        // EM4033 tags are refused before any native call.
        if (model.getType() == HF15693RequestEntity.TagType.EM4033) {
            return null;
        }

        byte recieveBlock[] = new byte[512];
        byte recieveBlockLen[] = new byte[10];
        if (model.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
            // Reads one block at address, sending the full UID with its length and flags 0. The
            // result is trimmed to recieveBlockLen[0].
            ret = this.api.HF15693Read((byte) 0, uid, uid.length, address, 1, recieveBlock, recieveBlockLen);
        } else {
            ret = this.api.HF15693Read((byte) 0, uid, uid.length, address, 1, recieveBlock, recieveBlockLen);
        }
        if (ret != 0) {
            return null;
        }
        recieveBlock = Arrays.copyOf(recieveBlock, recieveBlockLen[0]);
        return recieveBlock;
    }

    @Override
    public final boolean write(HF15693RequestEntity model, int address, byte[] data) {
        int ret;
        byte[] uid = model.getUid();
        if (model.getType() == HF15693RequestEntity.TagType.ICODE2) {
            // Writes one block, passing the UID array but giving its length as 0. TI2048 tags get
            // flags 4; every other type gets flags 0.
            ret = this.api.HF15693Write((byte) 0, uid, 0, address, 1, data, (byte) data.length);
        } else if (model.getType() == HF15693RequestEntity.TagType.TI2048) {
            ret = this.api.HF15693Write((byte) 4, uid, 0, address, 1, data, (byte) data.length);
        } else if (model.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
            ret = this.api.HF15693Write((byte) 0, uid, 0, address, 1, data, (byte) data.length);
        } else {
            ret = this.api.HF15693Write((byte) 0, uid, 0, address, 1, data, (byte) data.length);
        }
        if (ret == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean writeAFI(HF15693RequestEntity model, byte afi) {
        int ret;
        if (model.getType() == HF15693RequestEntity.TagType.ICODE2) {
            // AFI writes send no UID. As in write, TI2048 gets flags 4 and every other type gets
            // 0.
            ret = this.api.HF15693WriteAFI((byte) 0, null, 0, afi);
        } else if (model.getType() == HF15693RequestEntity.TagType.TI2048) {
            ret = this.api.HF15693WriteAFI((byte) 4, null, 0, afi);
        } else if (model.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
            ret = this.api.HF15693WriteAFI((byte) 0, null, 0, afi);
        } else {
            ret = this.api.HF15693WriteAFI((byte) 0, null, 0, afi);
        }
        if (ret == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean lockAFI() {
        int ret;
        // Takes no entity, so locking always uses flags 0 with no UID, whatever the tag type.
        if ((ret = this.api.HF15693LockAFI((byte) 0, null, (byte) 0)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean writeDsfid(HF15693RequestEntity model, byte dsfid) {
        int ret;
        if (model.getType() == HF15693RequestEntity.TagType.ICODE2) {
            // Uses the same flag choice as writeAFI, 4 for TI2048 and 0 otherwise, with no UID.
            ret = this.api.HF15693WriteDsfid((byte) 0, null, (byte) 0, dsfid);
        } else if (model.getType() == HF15693RequestEntity.TagType.TI2048) {
            ret = this.api.HF15693WriteDsfid((byte) 4, null, (byte) 0, dsfid);
        } else if (model.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
            ret = this.api.HF15693WriteDsfid((byte) 0, null, (byte) 0, dsfid);
        } else {
            ret = this.api.HF15693WriteDsfid((byte) 0, null, (byte) 0, dsfid);

        }
        if (ret == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean lockDsfid() {
        int ret;
        if ((ret = this.api.HF15693LockDSFID((byte) 0, null, (byte) 0)) == 0) {
            return true;
        }
        return false;
    }

}
