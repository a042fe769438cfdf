/*
 * Exercises the system-switch interface that SystemInterfacesFactory returns under Robolectric.
 * Each enable switch must report success and read back its value. Some switches also set system
 * properties or broadcast to system apps, and the white-app mode must round-trip through
 * SystemPropertyHelper.
 */
package com.rscja.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemInterfacesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachSwitchReadsBackWhatWasSet() throws Exception {
        ISystemInterfaces system = SystemInterfacesFactory.getInstance().getSystemInterfaces(app);
        // Each name completes a "setEnable"/"isEnable" method name found by reflection, so it must
        // match ISystemInterfaces exactly, short forms included.
        String[] names = {"SystemSettingButton", "NavigationBar", "HomeKey", "PanelBar", "Wifi", "MenuKey",
                "4G", "Camera", "Blueth", "Otg", "Screensho"};
        for (String name : names) {
            // Each switch goes off and then on, so all of them end enabled.
            for (boolean on : new boolean[]{false, true}) {
                Object result = ISystemInterfaces.class.getMethod("setEnable" + name, boolean.class).invoke(system, on);
                assertTrue(name, (Boolean) result);
                assertEquals(name, on, ISystemInterfaces.class.getMethod("isEnable" + name).invoke(system));
            }
        }
        // With every switch on, persist.sys.camera holds "0" while persist.sys.screenshot holds
        // "1", so the camera property is stored inverted.
        assertEquals("0", android.os.SystemProperties.get("persist.sys.camera"));
        assertEquals("1", android.os.SystemProperties.get("persist.sys.screenshot"));
        // A null context yields no interface.
        assertEquals(null, SystemInterfacesFactory.getInstance().getSystemInterfaces(null));
    }

    @Test
    public void navigationDataAndBluetoothSwitchesTellTheSystemApps() {
        ISystemInterfaces system = SystemInterfacesFactory.getInstance().getSystemInterfaces(app);
        system.setEnableNavigationBar(false);
        system.setEnable4G(true);
        system.setEnableBlueth(false);
        // The three calls give three broadcasts in call order; the navigation and Bluetooth ones
        // target named system packages.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.chengwei.NavBar_DISABLED", sent.get(0).getAction());
        assertEquals("com.android.systemui", sent.get(0).getPackage());
        assertEquals("com.chengwei.DATA_ENABLE", sent.get(1).getAction());
        assertEquals("com.chengwei.BT_DISABLE", sent.get(2).getAction());
        assertEquals("com.android.settings", sent.get(2).getPackage());
    }

    @Test
    public void whiteAppModeReadsBackTheStoredMode() {
        SystemPropertyHelper helper = SystemPropertyHelper.getInstance();
        // In a fresh sandbox the mode reads 0; then 2 is stored and read back.
        assertEquals(0, helper.getWhiteAppMode());
        assertTrue(helper.setWhiteAppMode(2));
        assertEquals(2, helper.getWhiteAppMode());
        // Wi-Fi reports disabled in the sandbox.
        assertFalse(helper.isWifiEnabled());
    }
}
