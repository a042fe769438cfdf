/*
 * Robolectric tests of the infrared port and the indicator LED, checked through the DeviceAPI
 * singleton. That singleton reports the configured port string, GPIO levels and LED state, and
 * hands back the bytes that were sent. In each test the port is opened with one of the open
 * overloads, exercised, then closed. The close, the second close, and the failing send and
 * switchBaudrate calls show which operations need an open port.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfraredTest {
    /**
     * Shared singleton through which the tests read the port, GPIO and LED state the Infrared code
     * set.
     */
    private final DeviceAPI api = DeviceAPI.getInstance();

    @Test
    public void openInEachFormSwitchBaudAndClose() throws Exception {
        Infrared ir = Infrared.getInstance();
        assertTrue(ir.open());
        // The no-argument open yields "1200,8,1,0". open(9600, 2) yields "9600,8,1,2", so its
        // second argument becomes the last field.
        assertEquals("/dev/ttyMT3@1200,8,1,0", api.getInfraredPort());
        assertTrue(ir.open(9600, 2));
        assertEquals("/dev/ttyMT3@9600,8,1,2", api.getInfraredPort());
        assertTrue(ir.open(2400, 7, 2, 1));
        assertTrue(ir.switchBaudrate(4800, 8, 1, 0));
        assertEquals("/dev/ttyMT3@4800,8,1,0", api.getInfraredPort());
        assertTrue(ir.isPowerOn());
        assertTrue(ir.close());
        assertFalse(ir.isPowerOn());
        // After close, a second close and a baud switch both return false.
        assertFalse(ir.close());
        assertFalse(ir.switchBaudrate(4800, 8, 1, 0));
    }

    @Test
    public void sendAndReceive() throws Exception {
        Infrared ir = Infrared.getInstance();
        // A send before any open fails. Once open, an empty payload is still refused.
        assertFalse(ir.send(new byte[]{1}));
        assertTrue(ir.open(9600));
        assertFalse(ir.send(new byte[0]));
        assertTrue(ir.send(new byte[]{0x68, 0x16}));
        // The sent bytes come back on the first receive, and the next receive returns null because
        // nothing is left.
        assertArrayEquals(new byte[]{0x68, 0x16}, ir.receive());
        assertNull(ir.receive());
        assertTrue(ir.close());
    }

    @Test
    public void wattmeterIdAndPowerInEitherProtocol() throws Exception {
        Infrared ir = Infrared.getInstance();
        assertTrue(ir.open());
        api.setWattmeter(0x61, new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0xA6}, 123456);
        // The meter is set up to answer protocol 0x61 with a 6-byte ID and a power of 123456. The
        // result is 12 hex ID digits, a colon, then 123456 shown as 001234.56: six integer digits
        // and two decimals.
        assertEquals("0102030405A6:001234.56", ir.getIDAndPowerWithWattmeter());
        // Asking with protocol 7 or 5 while the meter answers 0x61 gives null.
        assertNull(ir.getIDAndPowerWithWattmeter(7));
        assertNull(ir.getIDAndPowerWithWattmeter(5));
        api.setWattmeter(7, new byte[]{0, 0, 0, 0, 0, 0x42}, 7);
        // After the meter switches to protocol 7, a power of 7 formats as 000000.07.
        assertEquals("000000000042:000000.07", ir.getIDAndPowerWithWattmeter(7));
        assertTrue(ir.close());
    }

    @Test
    public void infraredLedIsGpio67AndIndicatorLedIsLedOne() throws Exception {
        Infrared.getInstance().openLED();
        // openLED drives GPIO 67 high and closeLED drives it low. The separate LedLight class
        // controls LED 1.
        assertEquals(1, api.getGpio(67));
        Infrared.getInstance().closeLED();
        assertEquals(0, api.getGpio(67));
        LedLight led = LedLight.getInstance();
        assertTrue(led.open());
        assertTrue(api.isLedOn(1) && led.isPowerOn());
        assertTrue(led.close());
        assertFalse(api.isLedOn(1) || led.isPowerOn());
    }
}
