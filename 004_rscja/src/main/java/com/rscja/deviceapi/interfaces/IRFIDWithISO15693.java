package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.HF15693RequestEntity;

public interface IRFIDWithISO15693 {
    boolean connect();

    void disconnect();

    HF15693RequestEntity request15693();

    byte[] read(HF15693RequestEntity entity, int block);

    boolean write(HF15693RequestEntity entity, int block, byte[] data);

    boolean writeAFI(HF15693RequestEntity entity, byte afi);

    boolean lockAFI();

    boolean writeDsfid(HF15693RequestEntity entity, byte dsfid);

    boolean lockDsfid();
}
