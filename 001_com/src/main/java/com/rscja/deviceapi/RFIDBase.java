package com.rscja.deviceapi;

/**
 * Base of the HF card readers on the handheld's RFID module.
 */
public abstract class RFIDBase extends Device {

    public abstract String getUID();
}
