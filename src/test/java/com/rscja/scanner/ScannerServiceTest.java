/*
 * Checks, under Robolectric, the broadcast intents that the barcode and scanner helpers send, by
 * reading the application's recorded broadcasts through its shadow. Most tests drive a singleton
 * and then inspect the last recorded intent's action, target package and extras. One test compares
 * the two IScanner implementations command by command through reflection. Another changes a system
 * setting and checks the UHF work-state listener and query. Broadcasts pile up during a test, so
 * checks mostly read from the end of the list.
 */
package com.rscja.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.rscja.barcode.BarcodeUtility;
import com.rscja.scanner.utility.BroadcastScanner;
import com.rscja.scanner.utility.ScannerBroadcaster;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {
    /**
     * The Robolectric application whose shadow records every broadcast sent through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> sent() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent last() {
        // Throws when nothing has been sent, so it is only called after a send.
        return sent().get(sent().size() - 1);
    }

    @Test
    public void barcodeUtilityTellsTheOlderServiceByImplicitBroadcasts() {
        BarcodeUtility utility = BarcodeUtility.getInstance();
        utility.open(app, BarcodeUtility.ModuleType.BARCODE_2D);
        // Opening sends more than one intent: the first opens the module and the last enables the
        // 2D function, carried as the extra "function" = 1.
        assertEquals("android.intent.action.OPEN_BARCODE_RFID", sent().get(0).getAction());
        assertEquals("android.intent.action.ENABLE_FUNCTION_BARCODE_RFID", last().getAction());
        assertEquals(1, last().getIntExtra("function", 0));
        // No package is set because no scanner package is installed in this test, so the intents
        // stay implicit; the next test installs one.
        assertNull(last().getPackage());

        utility.setScanResultBroadcast(app, "com.scanner.broadcast", "data");
        assertEquals("android.intent.action.SCAN_RESULT_BROADCAST", last().getAction());
        assertEquals("com.scanner.broadcast", last().getStringExtra("resultAction"));
        utility.enableContinuousScan(app, true);
        assertEquals("android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID", last().getAction());
        assertTrue(last().getBooleanExtra("isContinuous", false));
        // Only the value is checked: 2 comes back under "paramValue".
        utility.setParam_zebra(app, 765, 2);
        assertEquals(2, last().getIntExtra("paramValue", 0));
        utility.stopScan(app, BarcodeUtility.ModuleType.BARCODE_2D);
        assertEquals("android.intent.action.STOP_BARCODE_RFID", last().getAction());
        utility.close(app, BarcodeUtility.ModuleType.BARCODE_2D);
        assertEquals("android.intent.action.DISABLE_FUNCTION_BARCODE_RFID", last().getAction());
        int count = sent().size();
        // A null context makes startScan send nothing, which the unchanged count shows.
        utility.startScan(null, BarcodeUtility.ModuleType.BARCODE_2D);
        assertEquals(count, sent().size());
    }

    @Test
    public void barcodeUtilityTellsTheScannerPackageWhenInstalled() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.rscja.scanner";
        // Once a package with this name is installed in the shadow package manager, the utility
        // sends explicit intents with a package-prefixed action.
        shadowOf(app.getPackageManager()).installPackage(info);
        BarcodeUtility.getInstance().startScan(app, BarcodeUtility.ModuleType.BARCODE_2D);
        assertEquals("com.rscja.scanner.action.START_BARCODE_RFID", last().getAction());
        assertEquals("com.rscja.scanner", last().getPackage());
        assertEquals(1, last().getIntExtra("function", 0));
    }

    @Test
    public void bothScannersSendEachCommandAlike() throws Exception {
        int compared = 0;
        // Every void IScanner method is sent through both implementations; the listener setter is
        // skipped because it takes a listener that send cannot build.
        for (Method m : IScanner.class.getMethods()) {
            if (m.getReturnType() != void.class || m.getName().equals("setOnUhfWorkStateListener"))
                continue;
            Intent newer = send(ScannerBroadcaster.getInstance(), m);
            Intent older = send(BroadcastScanner.getInstance(), m);
            // The newer broadcaster always targets the scanner package. The older one may send
            // nothing for a command, and then only this check applies.
            assertEquals(m.getName(), "com.rscja.scanner", newer.getPackage());
            if (older == null)
                continue;
            // Actions are compared after their last "action.", so different prefixes do not
            // matter. Extras must have the same keys and deep-equal values, which also covers int
            // arrays.
            assertEquals(m.getName(), suffix(older.getAction()), suffix(newer.getAction()));
            Bundle a = newer.getExtras(), b = older.getExtras();
            assertEquals(m.getName(), a == null ? null : a.keySet(), b == null ? null : b.keySet());
            for (String key : a == null ? new java.util.HashSet<String>() : a.keySet())
                assertTrue(m.getName() + " " + key, Objects.deepEquals(a.get(key), b.get(key)));
            compared++;
        }
        // 37 is the number of commands that both implementations broadcast, so adding or removing
        // one in IScanner changes it.
        assertEquals(37, compared);
    }

    /**
     * Assumes each method takes the context as its first parameter. Later arguments follow their
     * type: int 7+i, TRUE, "s"+i, or else an int array {i, 2}. For example, (Context, int, String)
     * gets (app, 8, "s2"). Returns the newly recorded intent, or null when the call sent none.
     */
    private Intent send(IScanner scanner, Method m) throws Exception {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        args[0] = app;
        for (int i = 1; i < types.length; i++)
            args[i] = types[i] == int.class ? 7 + i : types[i] == boolean.class ? Boolean.TRUE
                    : types[i] == String.class ? "s" + i : new int[]{i, 2};
        int before = sent().size();
        m.invoke(scanner, args);
        return sent().size() == before ? null : last();
    }

    /**
     * Keeps what follows the last "action.", so "com.rscja.scanner.action.START_BARCODE_RFID"
     * gives "START_BARCODE_RFID".
     */
    private static String suffix(String action) {
        return action.substring(action.lastIndexOf("action.") + 7);
    }

    @Test
    public void uhfWorkStateFollowsTheServiceSetting() {
        ScannerBroadcaster scanner = ScannerBroadcaster.getInstance();
        final boolean[] seen = new boolean[2];
        scanner.setOnUhfWorkStateListener(app, working -> {
            seen[0] = true;
            seen[1] = working;
        });
        assertFalse(scanner.isUhfWorking(app));
        // The setting change is only delivered when the main looper is idled, and the listener
        // then sees true.
        Settings.System.putInt(app.getContentResolver(), "com_scanner_uhf_inventory_working", 1);
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isUhfWorking(app));
        assertTrue(seen[0] && seen[1]);
        // The older scanner still reports false while the setting is 1.
        assertFalse(BroadcastScanner.getInstance().isUhfWorking(app));

        final boolean[] replaced = new boolean[1];
        // A second listener replaces the first, so after the next change only the new one runs.
        scanner.setOnUhfWorkStateListener(app, working -> replaced[0] = true);
        seen[0] = false;
        Settings.System.putInt(app.getContentResolver(), "com_scanner_uhf_inventory_working", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(replaced[0]);
        assertFalse(seen[0]);
    }
}
