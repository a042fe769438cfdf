package com.rscja.deviceapi.interfaces;

public interface IRFIDWithISO14443B {
    boolean connect();

    void disconnect();

    byte[] resetTypeB();

    byte[] getUidTypeB();

    byte[] sendCommand(byte[] data);
}
