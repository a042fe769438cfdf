/*
 * Lazily created singleton. It powers the module through DeviceAPI.ModuleInit and ModuleFree,
 * using the device name, UART and baud rate read once from the RFID configuration.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * ISO14443A reader on the RFID module (module type 2), opened over the module UART.
 */
public class RFIDWithISO14443A extends Device {

    private static RFIDWithISO14443A single = null;
    private final DeviceConfiguration config;

    /**
     * If the builder throws ConfigurationException, the exception leaves getInstance_2 before
     * single is assigned, so single stays null and the next call tries again.
     */
    private RFIDWithISO14443A() throws ConfigurationException {
        config = DeviceConfiguration.builderRFIDConfiguration();
    }

    public static synchronized RFIDWithISO14443A getInstance_2() throws ConfigurationException {
        if (single == null) {
            single = new RFIDWithISO14443A();
        }
        return single;
    }

    public synchronized boolean init() {
        // Any result of 0 or more counts as success; that one check sets both the power flag and
        // the return value.
        int result = getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), config.getBaudrate(), 2);
        setPowerOn(result > -1);
        return result > -1;
    }

    public synchronized boolean free() {
        // Only -1 counts as a failure here; on failure the power flag is left unchanged.
        if (getDeviceAPI().ModuleFree(config.getDeviceName()) == -1) {
            return false;
        }
        setPowerOn(false);
        return true;
    }
}
