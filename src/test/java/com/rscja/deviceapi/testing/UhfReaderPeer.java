package com.rscja.deviceapi.testing;

import standin.UhfReader;

/**
 * The handheld UHF reader at the far end of a BLE or USB link (GattReaderPeer and UsbReaderPeer carry
 * the bytes to {@link #feed}): the shared reader stand-in with this model's readings, and its key frames.
 */
public class UhfReaderPeer extends UhfReader {
    public UhfReaderPeer() {
        battery = 87;
        temperature = 3125;
        rssiTenths = -655;
    }

    /** The unsolicited key frame: A5 5A 00 09 E6 key XOR 0D 0A. */
    public static byte[] keyFrame(int key) {
        return frame(0xE6, (byte) key);
    }
}
