/*
 * Singleton that switches the USB and fingerprint-module connections by forwarding each request to
 * the shared DeviceAPI instance. Each call passes the model reported by DeviceConfiguration, and
 * the switching itself is done by DeviceAPI.
 */
package com.rscja.deviceapi;

public class UsbFingerprint {
    /**
     * Created on the first getInstance call; the private constructor prevents any other instances.
     */
    private static UsbFingerprint single = null;

    private UsbFingerprint(){

    }

    public static synchronized UsbFingerprint getInstance() {
        if (single == null) {
            synchronized (UsbFingerprint.class) {
                if (single == null) {
                    single = new UsbFingerprint();
                }
            }
        }
        return single;
    }

    //usb connected to fingerprint
    public void UsbToFingerprint() {
        // The device model is read on every call rather than stored, so each request uses the
        // current value.
        DeviceAPI deviceAPI = DeviceAPI.getInstance();
        deviceAPI.UsbToFingerprint(DeviceConfiguration.getModel());
    }

    //usb connected to host
    public void UsbToHost() {
        DeviceAPI deviceAPI = DeviceAPI.getInstance();
        deviceAPI.UsbToHost(DeviceConfiguration.getModel());
    }

    //Switch fingerprint connection to usb
    public void FingerprintSwitchUsb() {
        DeviceAPI deviceAPI = DeviceAPI.getInstance();
        deviceAPI.FingerprintSwitchUsb(DeviceConfiguration.getModel());
    }

    //Switch fingerprint connection to UART
    public void FingerprintSwitchUart() {
        DeviceAPI deviceAPI = DeviceAPI.getInstance();
        deviceAPI.FingerprintSwitchUart(DeviceConfiguration.getModel());
    }
}
