package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.HF14443RequestEntity;

public interface IRFIDWithISO14443A {
    boolean connect();

    void disconnect();

    HF14443RequestEntity requestTypeA(int flags);

    boolean authentication(byte keyType, byte block, byte[] password);

    byte[] readBlock(byte block);

    boolean writeBlock(byte block, byte[] data);

    byte[] ratsTypeA();

    byte[] cpuCommand(byte[] data);
}
