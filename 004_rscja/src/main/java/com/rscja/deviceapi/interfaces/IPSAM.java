package com.rscja.deviceapi.interfaces;

public interface IPSAM {
    boolean connect();

    void disconnect();

    boolean init(byte slot);

    boolean free(byte slot);

    byte[] reset(byte slot);

    byte[] transferCmd(byte slot, byte[] cmd);
}
