package com.rscja.deviceapi;

import static org.junit.Assert.*;

import com.rscja.deviceapi.testing.UhfReaderPeer;
import com.rscja.deviceapi.testing.UsbReaderPeer;
import standin.ShadowUsbLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class RFIDWithUHFUSBTest {
    final UhfReaderPeer reader = new UhfReaderPeer();
    final RFIDWithUHFUSB uhf = RFIDWithUHFUSB.getInstance();

    @After
    public void free() {
        uhf.free();
    }

    @Test
    public void initOpensFirstDeviceAndReadsVersion() {
        UsbReaderPeer.plugIn(reader, 0x1234, 0x5678, 64, true);
        assertTrue(uhf.init(RuntimeEnvironment.getApplication()));
        assertEquals(0, uhf.getInitErrCode());
        assertEquals("V2.10.5", uhf.getVersion().trim());
    }
}
