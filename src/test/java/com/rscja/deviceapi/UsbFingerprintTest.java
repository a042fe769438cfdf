/*
 * Checks that each pair of UsbFingerprint switches flips its own DeviceAPI flag: UsbToFingerprint
 * and FingerprintSwitchUsb set the flags, and UsbToHost and FingerprintSwitchUart clear them.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbFingerprintTest {
    @Test
    public void switchesRouteUsbAndFingerprintLink() {
        DeviceAPI api = DeviceAPI.getInstance();
        UsbFingerprint usb = UsbFingerprint.getInstance();
        usb.UsbToFingerprint();
        usb.FingerprintSwitchUsb();
        assertTrue(api.isUsbToFingerprint());
        assertTrue(api.isFingerprintOnUsb());
        usb.UsbToHost();
        usb.FingerprintSwitchUart();
        assertFalse(api.isUsbToFingerprint());
        assertFalse(api.isFingerprintOnUsb());
    }
}
