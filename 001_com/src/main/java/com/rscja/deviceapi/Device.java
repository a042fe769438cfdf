package com.rscja.deviceapi;

/**
 * Base of the handheld's peripherals: keeps whether the module is powered.
 */
public abstract class Device {
    private boolean powerOn = false;

    public boolean isPowerOn() {
        return powerOn;
    }

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }
}
