package com.rscja.deviceapi;

/**
 * RFIDWithUHFUSB's codec: the same A5 5A frames as UHFProtocolParseFromJava.
 */
public class UHFProtocolParseUSB extends UHFProtocolParseFromJava {
    private static UHFProtocolParseUSB single = null;

    public static synchronized UHFProtocolParseUSB getInstance_2() {
        if (single == null) {
            single = new UHFProtocolParseUSB();
        }
        return single;
    }
}
