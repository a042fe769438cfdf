/*
 * Robolectric tests for the DL, Idata, keyboard-emulator and CoAsia 2D decoders, IseScannerManager
 * and the symbology-id tables. Most tests first queue what the engine will return through a
 * test-side present call on SoftEngine, DecodeReader or KeyboardHelperService. They then start a
 * scan and collect the callback's BarcodeEntity with await, which runs the main looper. Decoders
 * come from getInstance, and each test opens and closes the one it uses.
 */
package com.rscja.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dawn.decoderapijni.SoftEngine;
import com.lorrevan.scanner.decoder.DecodeReader;
import com.lorrevan.scanner.decoder.IseScannerManager;
import com.rscja.barcode.barcode2d.CoAsia2DDecoder;
import com.rscja.barcode.barcode2d.DL2DSoftDecoder;
import com.rscja.barcode.barcode2d.Idata2DDecoder;
import com.rscja.barcode.barcode2d.KeyboardEmulator2DDecoder;
import com.rscja.barcode.symbol.DlBarcodeSymbol;
import com.rscja.barcode.symbol.ZebraBarcodeSymbol;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.service.KeyboardHelperService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * instrumentedPackages makes Robolectric load the barcode2d decoder classes through its
 * instrumenting class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rscja.barcode.barcode2d")
public class BarcodeDecoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Decoder callbacks fill this through results::add; JUnit builds a new test object for each
     * test, so every test starts with an empty list.
     */
    private final List<BarcodeEntity> results = new ArrayList<BarcodeEntity>();

    /**
     * Polls for up to 5 seconds, idling the main looper on each pass so posted callbacks run, and
     * sleeps 10 ms so background threads can work. It fails if nothing arrives, and otherwise
     * removes the oldest result so the next call sees the one after it.
     */
    private BarcodeEntity await() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no decode result", results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void dlDecoderDeliversTheBarcodeWithItsAimSymbology() throws Exception {
        DL2DSoftDecoder decoder = DL2DSoftDecoder.getInstance();
        decoder.setDecodeCallback(results::add);
        assertTrue(decoder.open(app));
        // Queues the AIM id and bytes that the engine will return on the next scan.
        SoftEngine.getInstance().present("]Q1", "HELLO-QR".getBytes());
        assertTrue(decoder.startScan());
        BarcodeEntity entity = await();
        assertEquals(1, entity.getResultCode());
        assertEquals("HELLO-QR", entity.getBarcodeData());
        // The test expects AIM "]Q1" to map to symbology 25 and the name "QRCODE".
        assertEquals(25, entity.getBarcodeSymbology());
        assertEquals("QRCODE", entity.getBarcodeName());
        assertEquals("]Q1", entity.getAimId());

        // Presenting null queues no barcode, and with a timeout of 0 the scan ends with result
        // code -2 and error code -1.
        SoftEngine.getInstance().present(null, null);
        decoder.setTimeOut(0);
        assertTrue(decoder.startScan());
        entity = await();
        assertEquals(-2, entity.getResultCode());
        assertEquals(-1, entity.getErrCode());
        decoder.close();
        assertFalse(decoder.scanEnable());
    }

    @Test
    public void dlDecoderSettingsAndCodeLists() {
        DL2DSoftDecoder decoder = DL2DSoftDecoder.getInstance();
        assertTrue(decoder.open(app));
        assertEquals("DL SoftEngine 1.0", decoder.getDecoderSVersionInfo());
        // A value stored with ScanSet reads back through ScanGet, and setting "]Q" Enable to "0"
        // shows up as the first entry of get2DCodeEnableList being disabled.
        assertTrue(decoder.ScanSet("]Q", "Enable", "0"));
        assertEquals("0", decoder.ScanGet("]Q", "Enable"));
        assertFalse(decoder.get2DCodeEnableList().get(0).isEnable());
        assertEquals("Enable", decoder.getAttrHelpsBeans("]Q").get(0).getAttrName());
        decoder.setFocusDecodeEnable(true);
        decoder.setFocusDecodeCalibration();
        assertEquals("1", decoder.ScanGet("Focus", "Calibrated"));
        // The update is accepted with a 16-byte array for length 16 and refused with a 4-byte
        // array for the same length.
        assertTrue(decoder.scanUpdate(new byte[16], 16));
        assertFalse(decoder.scanUpdate(new byte[4], 16));
        assertTrue(decoder.scanDisable());
        // startScan fails while scanning is disabled until scanEnable turns it back on.
        assertFalse(decoder.startScan());
        assertTrue(decoder.scanEnable());
        decoder.close();
    }

    @Test
    public void idataDecoderTakesTheSymbologyFromTheReaderAndTimesOut() throws Exception {
        Idata2DDecoder decoder = Idata2DDecoder.getInstance();
        decoder.setDecodeCallback(results::add);
        assertTrue(decoder.open(app));
        // The Idata decoder takes the reader's symbology id as given, so 3 comes back as 3.
        DecodeReader.present(3, "CODE-128".getBytes());
        assertTrue(decoder.startScan());
        BarcodeEntity entity = await();
        assertEquals(1, entity.getResultCode());
        assertEquals("CODE-128", entity.getBarcodeData());
        assertEquals(3, entity.getBarcodeSymbology());

        DecodeReader.present(0, null);
        decoder.setTimeOut(1);
        assertTrue(decoder.startScan());
        // With nothing presented and a timeout of 1, advancing the main looper by two seconds
        // produces a result code of -2.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(-2, await().getResultCode());

        assertTrue(decoder.setParameter(0x10, 7));
        // getParameter2 reads back the 7 stored by setParameter; the 0 argument is not returned
        // because a value is stored.
        assertEquals(7, decoder.getParameter2(0x10, 0));
        decoder.close();
        assertFalse(decoder.startScan());
    }

    @Test
    public void idataScanAfterAFailedStartRunsItsOwnTime() throws Exception {
        Idata2DDecoder decoder = Idata2DDecoder.getInstance();
        decoder.setDecodeCallback(results::add);
        assertTrue(decoder.open(app));
        decoder.setTimeOut(1);
        DecodeReader.present(0, null);
        // A disconnected library makes the first startScan fail. The second start comes 500 ms
        // later, and after 700 ms more (1200 ms since the failed start) no result exists yet, so
        // the timeout counts only from the successful start.
        IseScannerManager.decodeReader.disconnectDecoderLibrary();
        assertFalse(decoder.startScan());
        IseScannerManager.decodeReader.connectDecoderLibrary();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(decoder.startScan());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertTrue(results.isEmpty());
        DecodeReader.present(3, "LATE".getBytes());
        assertEquals("LATE", await().getBarcodeData());
        decoder.close();
    }

    @Test
    public void iseScannerManagerHandsResultsToItsHandler() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        // Each message is copied with Message.obtain because the Looper recycles the original once
        // handleMessage returns.
        IseScannerManager manager = new IseScannerManager(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        // startScan fails before open.
        assertFalse(manager.startScan());
        assertTrue(manager.open());
        DecodeReader.present(11, "PDF".getBytes());
        assertTrue(manager.startScan());
        long end = System.currentTimeMillis() + 5000;
        // Waits for two messages: the first carries arg1 0, and the second carries what 4080, the
        // symbology in arg2 and the raw bytes in obj.
        while (messages.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, messages.get(0).arg1);
        assertEquals(4080, messages.get(1).what);
        assertEquals(11, messages.get(1).arg2);
        assertArrayEquals("PDF".getBytes(), (byte[]) messages.get(1).obj);
        assertTrue(manager.close());
    }

    @Test
    public void keyboardEmulatorDecoderGetsResultsFromTheHelperService() throws Exception {
        // The helper service is registered before open so the decoder can find it.
        KeyboardHelperService service = KeyboardHelperService.register(app);
        KeyboardEmulator2DDecoder decoder = KeyboardEmulator2DDecoder.getInstance();
        decoder.setDecodeCallback(results::add);
        assertTrue(decoder.open(app));
        decoder.setTimeOut(3);
        assertTrue(decoder.setParameter(1, 2));
        // Idling delivers the posted settings, after which the service reports the timeout of 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, service.getTimeOut());
        service.present(46, "0123456789");
        assertTrue(decoder.startScan());
        BarcodeEntity entity = await();
        assertEquals(1, entity.getResultCode());
        assertEquals("0123456789", entity.getBarcodeData());
        assertEquals(46, entity.getBarcodeSymbology());
        // After stopScan and an idle pass, no further result arrives.
        decoder.stopScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        decoder.close();
        assertFalse(decoder.isOpen());
    }

    @Test
    public void coAsiaDecoderNeedsALicenceAndOtherwiseTimesOut() throws Exception {
        CoAsia2DDecoder decoder = CoAsia2DDecoder.getInstance();
        decoder.setDecodeCallback(results::add);
        assertTrue(decoder.open(app));
        // With an invalid licence key, a scan started while another is running returns false, and
        // the first scan ends with result code 0 instead of a barcode.
        decoder.activateLicense2(app, "no-key");
        decoder.setTimeOut(50);
        assertTrue(decoder.startScan());
        assertFalse(decoder.startScan());
        BarcodeEntity entity = await();
        assertEquals(0, entity.getResultCode());

        // Known symbology names are accepted and unknown ones are refused.
        assertTrue(decoder.setCodeTypeOnOff("QRCODE", 0));
        assertFalse(decoder.setCodeTypeOnOff("NO_SUCH", 1));
        assertNotNull(decoder.listSymbologies());
        decoder.setAimer(false);
        decoder.setTorch(true);
        decoder.close();
    }

    @Test
    public void symbologyIdsMapToTheCommonIds() {
        ZebraBarcodeSymbol zebra = ZebraBarcodeSymbol.getInstance();
        // Zebra ids map to the common ids, and an unknown id gives -1.
        assertEquals(3, zebra.getNewSymbolId(0x03));
        assertEquals(-1, zebra.getNewSymbolId(0x7FFF));
        DlBarcodeSymbol dl = DlBarcodeSymbol.getInstance();
        // The AIM modifier matters: "]C1" maps to 46 and "]C0" to 3, while unknown or empty AIM
        // ids give -1.
        assertEquals(46, dl.getSymbolIdByAIM("]C1"));
        assertEquals(3, dl.getSymbolIdByAIM("]C0"));
        assertEquals(7, dl.getSymbolIdByAIM("]E0"));
        assertEquals(-1, dl.getSymbolIdByAIM("]X0"));
        assertEquals(-1, dl.getSymbolIdByAIM(""));
        assertEquals("CODE128", BarcodeSymbolUtility.getInstance().getBarcodeName(3));
        // An id with no entry has no name and returns null.
        assertNull(BarcodeSymbolUtility.getInstance().getBarcodeName(8));
    }
}
