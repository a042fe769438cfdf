/*
 * Lazily created singleton. init and free call DeviceAPI with the configured model and keep the
 * inherited power flag in step.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * PSAM (secure access module) slot of the handheld.
 */
public class PSAM extends Device {

    private static PSAM single = null;

    private PSAM() {
    }

    public static synchronized PSAM getInstance() throws ConfigurationException {
        if (single == null) {
            single = new PSAM();
        }
        return single;
    }

    public synchronized boolean init() {
        // Only a return of 0 marks the slot powered; any other value sets the flag false.
        setPowerOn(getDeviceAPI().PSAMInit(DeviceConfiguration.getModel()) == 0);
        return isPowerOn();
    }

    public synchronized boolean free() {
        // On a nonzero return the power flag keeps its old value.
        if (getDeviceAPI().PSAMFree(DeviceConfiguration.getModel()) != 0) {
            return false;
        }
        setPowerOn(false);
        return true;
    }
}
