package com.rscja.deviceapi;

import com.rscja.deviceapi.interfaces.ConnectionStateCallback;

import java.util.ArrayList;

/**
 * Base of the desktop UHF readers: the power flag and the lock code.
 */
public abstract class RFIDWithUHFBase {
    private volatile boolean powerOn = false;

    public boolean isPowerOn() {
        return powerOn;
    }

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        return UHFProtocolParseBase.generateLockCode(lockBank, lockMode);
    }

    public void setConnectionStateCallback(ConnectionStateCallback callback) {
    }
}
