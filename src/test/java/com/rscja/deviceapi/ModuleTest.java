/*
 * Robolectric tests of the Module class: power per module type, direct GPIO control, UHF power
 * requested by broadcast, the module UART, and raw serial port setup. Each check reads back
 * through DeviceAPI the power flag, GPIO level or "path@baud,data,stop,parity" string that the
 * call left behind. The UART test relies on call order: init opens the port, send and receive need
 * it open, and free closes it.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private final DeviceAPI api = DeviceAPI.getInstance();

    @Test
    public void powerByModuleTypeAndGpio() throws Exception {
        Module m = Module.getInstance();
        // Module type 9 is refused, while type 2 powers on and is then reported powered.
        assertFalse(m.powerOn(9));
        assertTrue(m.powerOn(2));
        assertTrue(api.isModulePowered(2));
        assertTrue(m.powerOff(2));
        assertFalse(api.isModulePowered(2));
        // ioctl_gpio sets GPIO 107 directly to 1 for true and 0 for false.
        m.ioctl_gpio(107, true);
        assertEquals(1, api.getGpio(107));
        m.ioctl_gpio(107, false);
        assertEquals(0, api.getGpio(107));
    }

    @Test
    public void uhfPowerThroughSystemServiceBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Module m = Module.getInstance();
        // The context form for type 3 fails until the system setting com.rscja.uhf_power_status
        // reads "1".
        assertFalse(m.powerOn(app, 3));
        Settings.System.putString(app.getContentResolver(), "com.rscja.uhf_power_status", "1");
        assertTrue(m.powerOn(app, 3));
        assertTrue(m.powerOff(app, 3));
        // Index 2 is the third broadcast in this test, after the two powerOn attempts. It must be
        // the power-off action addressed to the com.rscja.p80.customized package.
        assertEquals("com.rscja.action.UHF_POWER_OFF", shadowOf(app).getBroadcastIntents().get(2).getAction());
        assertEquals("com.rscja.p80.customized", shadowOf(app).getBroadcastIntents().get(2).getPackage());
        // Type 1 is refused on the context path even with the setting at "1".
        assertFalse(m.powerOn(app, 1));
    }

    @Test
    public void moduleUartSendReceiveAndFree() throws Exception {
        Module m = Module.getInstance();
        // init(2) opens the UART at 115200 baud with 8 data bits, 1 stop bit and parity 0.
        assertTrue(m.init(2));
        assertEquals("/dev/ttyMT3@115200,8,1,0", api.getModuleUart());
        // The five-argument form writes its baud, data, stop and parity values into the port
        // string in that order.
        assertTrue(m.init(1, 57600, 7, 2, 1));
        assertEquals("/dev/ttyMT3@57600,7,2,1", api.getModuleUart());
        assertFalse(m.send(new byte[0]));
        assertTrue(m.send(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, m.receive());
        // The echoed bytes were already taken by receive, so receiveEx finds nothing.
        assertNull(m.receiveEx());
        byte[] resp = new byte[8];
        // Returns the number of bytes copied into resp: 3 for the 3 echoed bytes.
        assertEquals(3, m.sendAndReceive(new byte[]{7, 8, 9}, resp));
        assertEquals(9, resp[2]);
        // An empty response buffer gives -1.
        assertEquals(-1, m.sendAndReceive(new byte[]{7}, new byte[0]));
        assertTrue(m.free());
        // A second free fails, and sending after free fails.
        assertFalse(m.free());
        assertFalse(m.send(new byte[]{1}));
    }

    @Test
    public void rawSerialPortChecksFrameSettings() throws Exception {
        Module m = Module.getInstance();
        // 6 data bits throws IllegalArgumentException. An empty path with valid settings only
        // returns false.
        assertThrows(IllegalArgumentException.class, () -> m.openSerail("/dev/ttyS2", 9600, 6, 1, 0));
        assertFalse(m.openSerail("", 9600, 8, 2, 0));
        assertTrue(m.openSerail("/dev/ttyS2", 9600, 8, 2, 0));
        assertEquals("/dev/ttyS2@9600,8,2,0", api.getModuleUart());
        assertTrue(m.closeSerail());
        // closeSerail clears the port, so DeviceAPI reports null.
        assertNull(api.getModuleUart());
    }
}
