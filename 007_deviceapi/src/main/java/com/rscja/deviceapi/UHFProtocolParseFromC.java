package com.rscja.deviceapi;

/**
 * BluetoothReader's default codec (parseFlag 0): the same A5 5A frames as UHFProtocolParseFromJava.
 */
public class UHFProtocolParseFromC extends UHFProtocolParseFromJava {
    private static UHFProtocolParseFromC single = null;

    public static synchronized UHFProtocolParseFromC getInstance() {
        if (single == null) {
            single = new UHFProtocolParseFromC();
        }
        return single;
    }
}
