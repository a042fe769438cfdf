/*
 * Drives Barcode2DWithSoft and BlockingBarcode2D on the H_6603 engine, using the static
 * Decoder.present and Decoder.failNextDecode calls to set what a scan returns. Each test forces
 * the hardware type and clears both settings, then opens a scanner. Scans run on a worker thread
 * and only reach the callback when the test idles the main looper by hand. scanOnce waits until
 * that worker is blocked waiting for a request, then fires the scan, optionally stops it, and
 * polls the collected results. tearDown closes both singletons, so every test starts with neither
 * powered on.
 */
package com.zebra.adc.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.custom.BlockingBarcode2D;
import com.quarevel.barcode.Decoder;
import com.quarevel.barcode.DecoderException;
import com.quarevel.barcode.SymbologyConfig;
import com.zebra.adc.decoder.SymbologyConfiguration.BarcodeSymbologyID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The H_6603 engine. Detection finds none of its /proc or /sys files on the host and so keeps the hardware type
 * already in Barcode2DSoftCommon; it is set before Barcode2DWithSoft loads (its own sandbox, by the package list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zebra.adc.decoder", "com.quarevel.barcode"})
public class Barcode2DWithSoftH6603Test {
    private final Application app = RuntimeEnvironment.getApplication();
    // Filled by the callback, which runs when the test thread idles the main looper, so only that
    // thread touches the list.
    private final List<Object[]> results = new ArrayList<Object[]>();
    private Barcode2DWithSoft scanner;

    @Before
    public void setUp() {
        // Set before getInstance so the singleton sees H_6603. present(null, 0) leaves nothing to
        // read, and failNextDecode(0) clears an error left queued by an earlier test.
        Barcode2DSoftCommon.currentHardwareType = Barcode2DSoftCommon.HARDWARE_TYPE.H_6603;
        scanner = Barcode2DWithSoft.getInstance();
        Decoder.present(null, 0);
        Decoder.failNextDecode(0);
    }

    @After
    public void tearDown() {
        scanner.close();
        BlockingBarcode2D.getInstance().close();
    }

    private boolean openWithCallback() throws InterruptedException {
        boolean ok = scanner.open(app);
        // The callback is set after open and receives the symbology id, length and data.
        scanner.setScanCallback((sym, len, data) -> results.add(new Object[] {sym, len, data}));
        return ok;
    }

    /** A scan request is seen at once only by a scan worker that waits for it. */
    static void awaitWorkerWaiting() throws InterruptedException {
        // Polls every 5 ms for up to 5 s for a TIMED_WAITING thread that is in a wait call inside
        // a ThreadScan run but not inside waitScanBarcode. On timeout it just returns, and the
        // caller's own assertion fails later.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] st = t.getValue();
                if (t.getKey().getState() == Thread.State.TIMED_WAITING && st.length > 2 && st[0].getMethodName().startsWith("wait")
                        && Arrays.stream(st).anyMatch(f -> f.getClassName().endsWith("$ThreadScan") && f.getMethodName().equals("run"))
                        && Arrays.stream(st).noneMatch(f -> f.getMethodName().equals("waitScanBarcode"))) {
                    return;
                }
            }
            Thread.sleep(5);
        }
    }

    /** Scans and idles the main looper until the result arrives. */
    private Object[] scanOnce(boolean stop) throws InterruptedException {
        // A scan signalled before the worker waits is not seen at once, so waiting comes first.
        awaitWorkerWaiting();
        scanner.scan();
        if (stop) {
            // The pause lets the scan begin before stopScan ends it with length -1.
            Thread.sleep(50);
            scanner.stopScan();
        }
        // Results arrive only while the main looper runs, so it is idled every 10 ms for up to 10
        // s.
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no scan result", results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void openConnectsTheDecoderAndReaderOnlyCallsAnswerSentinels() throws Exception {
        // The H_6603 internal type is reported as HONEYWELL_6603.
        assertEquals(Barcode2DWithSoft.HardwareType.HONEYWELL_6603, scanner.getHardwareType());
        int connections = Decoder.connections();
        assertTrue(scanner.open(app));
        assertEquals(connections + 1, Decoder.connections());
        assertTrue(scanner.isPowerOn());
        // On this engine, parameter calls give fixed answers: set fails, the number reads -1 and
        // the string reads "-2". Property 1 reads "10" while open and "-1" after close.
        assertFalse(scanner.setParameter(765, 0));
        assertEquals(-1, scanner.getNumParameter(765));
        assertEquals("-2", scanner.getStrParameter(765));
        assertEquals("10", scanner.getStrProperty(1));
        assertEquals(-1, Barcode2DWithSoft.getScannerIdFromCamera(app));
        assertTrue(scanner.close());
        assertFalse(scanner.isPowerOn());
        assertEquals("-1", scanner.getStrProperty(1));
    }

    @Test
    public void scanDeliversThePresentedBarcodeOnTheMainLooper() throws Exception {
        assertTrue(openWithCallback());
        // Symbology 17 and the 8 data bytes come back as the callback's three arguments.
        Decoder.present("H6603-QR".getBytes(), 17);
        Object[] r = scanOnce(false);
        assertEquals(17, r[0]);
        assertEquals(8, r[1]);
        assertArrayEquals("H6603-QR".getBytes(), (byte[]) r[2]);
    }

    @Test
    public void engineErrorsMapToCallbackLengths() throws Exception {
        assertTrue(openWithCallback());
        // Each pair maps a decode error code to a callback length: 5 gives 0, 3 gives -2 and 6
        // gives -3, with symbology -1 each time.
        int[][] codeToLength = {{5, 0}, {3, -2}, {6, -3}};
        for (int[] c : codeToLength) {
            Decoder.failNextDecode(c[0]);
            Object[] r = scanOnce(false);
            assertEquals(-1, r[0]);
            assertEquals(c[1], r[1]);
        }
        assertTrue(scanner.isPowerOn()); // reopened after 6
        assertEquals(-1, scanOnce(true)[1]); // 11: stopScan cancels
    }

    @Test
    public void codeTypesAndOneSymbologyAreConfigured() throws Exception {
        assertTrue(openWithCallback());
        Decoder.present("12345".getBytes(), 3);
        // With all types disabled the presented code is not read, so only stopScan ends the scan,
        // with -1.
        scanner.disableAllCodeTypes();
        assertEquals(-1, scanOnce(true)[1]);
        scanner.enableAllCodeTypes();
        assertEquals(5, scanOnce(false)[1]);
        // Disabling CODE128 stops the presented code from being read; the engine config for id 3
        // then has flags 0 and lengths 1 to 80.
        assertTrue(scanner.enableBarcode(BarcodeSymbologyID.SYM_CODE128, false, null));
        assertEquals(-1, scanOnce(true)[1]);
        SymbologyConfig cfg = new SymbologyConfig(3);
        new Decoder().getSymbologyConfig(cfg);
        assertEquals(0, cfg.Flags);
        assertEquals(1, cfg.MinLength);
        assertEquals(80, cfg.MaxLength);
        scanner.disableAllCodeTypes();
        // After disabling all types, enabling QR alone reads the 2-byte code presented next.
        assertTrue(scanner.enableBarcode(BarcodeSymbologyID.SYM_QR, true, null));
        Decoder.present("QR".getBytes(), 17);
        assertEquals(2, scanOnce(false)[1]);
    }

    @Test(timeout = 20000)
    public void scanWithNothingInFrontTimesOut() throws Exception {
        assertTrue(openWithCallback());
        // With nothing presented and no failure queued, the scan ends by timeout with length 0,
        // inside the 20 s test limit.
        assertEquals(0, scanOnce(false)[1]);
    }

    @Test
    public void symbologyFlagsAndRanges() throws Exception {
        SymbologyConfiguration config = new SymbologyConfiguration();
        Decoder decoder = new Decoder();
        // Rows match the ids array below by position. For example, row 0 (CODE11, disabled) must
        // leave flags 2 at engine id 2.
        int[][] expected = { // enum ordinal, enable, flags, mask
            {BarcodeSymbologyID.SYM_CODE11.ordinal(), 0, 2, 7},
            {BarcodeSymbologyID.SYM_RSS.ordinal(), 1, 0x2000000, 7},
            {BarcodeSymbologyID.SYM_UPCA.ordinal(), 1, 0x41, 1},
            {BarcodeSymbologyID.SYM_UPCE1.ordinal(), 1, 0x1000, 1},
            {BarcodeSymbologyID.SYM_CANPOST.ordinal(), 1, 1, 1},
            {BarcodeSymbologyID.SYM_USPS4CB.ordinal(), 0, 0, 1},
        };
        for (int[] e : expected) {
            BarcodeSymbologyID sym = BarcodeSymbologyID.values()[e[0]];
            assertTrue(sym.name(), config.SetSymbologySettings(decoder, sym, e[1] == 1, null));
        }
        // Engine ids in the same order as the rows above.
        int[] ids = {2, 18, 19, 21, 24, 44};
        for (int i = 0; i < ids.length; i++) {
            SymbologyConfig cfg = new SymbologyConfig(ids[i]);
            decoder.getSymbologyConfig(cfg);
            assertEquals("id " + ids[i], expected[i][2], cfg.Flags);
        }
        // GRIDMATRIX and SYM_ALL are refused by SetSymbologySettings.
        assertFalse(config.SetSymbologySettings(decoder, BarcodeSymbologyID.SYM_GRIDMATRIX, true, null));
        assertFalse(config.SetSymbologySettings(decoder, BarcodeSymbologyID.SYM_ALL, true, null));
        // A decoder whose min-range query throws makes the setting return false instead of
        // throwing.
        Decoder failing = new Decoder() {
            @Override
            public int getSymbologyMinRange(int id) throws DecoderException {
                throw new DecoderException(3);
            }
        };
        assertFalse(config.SetSymbologySettings(failing, BarcodeSymbologyID.SYM_CODE128, true, null));
    }

    @Test
    public void blockingScanReturnsTheBarcodeFromAnotherThread() throws Exception {
        BlockingBarcode2D blocking = BlockingBarcode2D.getInstance();
        assertTrue(blocking.open(app));
        Decoder.present("BLOCK-6603".getBytes(), 3);
        awaitWorkerWaiting();
        // scanBarcode blocks, so it runs on its own thread while this one idles the main looper
        // until it finishes.
        FutureTask<String> scan = new FutureTask<String>(blocking::scanBarcode);
        new Thread(scan).start();
        while (!scan.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("BLOCK-6603", scan.get());
        assertTrue(blocking.close());
        assertFalse(blocking.isPowerOn());
    }

    @Test
    public void errorSixReopensTheScannerThatFailed() throws Exception {
        BlockingBarcode2D blocking = BlockingBarcode2D.getInstance();
        assertTrue(blocking.open(app));
        int connections = Decoder.connections();
        // Error 6 makes the blocking scanner reconnect: the connection count rises by one and it
        // powers on again. The other singleton, never opened here, stays off.
        Decoder.failNextDecode(6);
        awaitWorkerWaiting();
        blocking.scan();
        long end = System.currentTimeMillis() + 5000;
        while ((Decoder.connections() == connections || !blocking.isPowerOn()) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(connections + 1, Decoder.connections());
        assertTrue(blocking.isPowerOn());
        assertFalse(scanner.isPowerOn());
    }
}
