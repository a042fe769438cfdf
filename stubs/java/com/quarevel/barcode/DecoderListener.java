// Stand-in for the decoder SDK's listener (com.quarevel.barcode): the engine asks it whether to go on decoding.
package com.quarevel.barcode;

public interface DecoderListener {
    boolean onKeepGoingCallback();

    boolean onMultiReadCallback();
}
