// Stand-in for the decoder SDK's decode options (com.quarevel.barcode).
package com.quarevel.barcode;

public class DecodeOptions {
    public int DecAttemptLimit;
    public int VideoReverse;
    public int MultiReadCount;
}
