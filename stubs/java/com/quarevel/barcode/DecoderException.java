// Stand-in for the Honeywell-style decoder SDK's exception (com.quarevel.barcode, native HSMDecoderAPI):
// carries the engine's error code (5 timeout, 6 no image, 11 cancelled).
package com.quarevel.barcode;

public class DecoderException extends Exception {
    private final int errorCode;

    public DecoderException(int code) {
        super("decoder error " + code);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
