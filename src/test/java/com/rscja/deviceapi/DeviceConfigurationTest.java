/*
 * Checks that, on a host with no device-model system properties, the UHF configuration falls back
 * to a default model on /dev/ttyMT3 at 115200 baud on the MTK platform.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {

    @Test
    public void hostWithoutModelPropertiesFallsBackToDefaultModelAndUart() throws Exception {
        DeviceConfiguration uhf = DeviceConfiguration.builderUHFConfiguration();
        assertEquals("C4000_6735", uhf.getDeviceName());
        assertEquals("/dev/ttyMT3", uhf.getUart());
        assertEquals(115200, uhf.getBaudrate());
        assertEquals(DeviceConfiguration.Platform.MTK, DeviceConfiguration.getPlatform());
        // The fingerprint configuration on the same fallback uses 57600 baud instead.
        assertEquals(57600, DeviceConfiguration.builderFingerprintConfiguration().getBaudrate());
    }
}
