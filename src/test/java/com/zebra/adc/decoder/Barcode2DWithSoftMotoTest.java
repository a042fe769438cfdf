/*
 * Drives Barcode2DWithSoft and BlockingBarcode2D on the camera engine. BarCodeReader.setReaders
 * sets one parameter string per reader, and BarCodeReader.present sets the code a scan reads. With
 * a camera string followed by the scanner string, open uses reader 1. Results go to a blocking
 * queue, so the test waits for a callback from another thread without idling the main looper.
 * Tests cover open and close, scanning and cancelling, the C6000 scan LED broadcast, parameters,
 * previews, the state files and the camera id probe.
 */
package com.zebra.adc.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.custom.BlockingBarcode2D;
import com.rscja.deviceapi.DeviceConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The camera engine (BarCodeReader): the host has none of the hardware-type files, so detection keeps it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zebra.adc.decoder")
public class Barcode2DWithSoftMotoTest {
    /**
     * Parameter string for the scanner reader; its 752x480 preview size is what the picture and
     * view finder report below.
     */
    static final String SCANNER = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";
    /**
     * Parameter string for an ordinary camera reader, with other sizes.
     */
    static final String CAMERA = "picture-size-values=1280x720;preferred-preview-size-for-video=1280x720;preview-size=640x480;preview-size-values=640x480;raw-size=1280x720;supported-live-snapshot-sizes=1280x720;video-size=1280x720;video-size-values=1280x720";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
    private final Barcode2DWithSoft scanner = Barcode2DWithSoft.getInstance();

    @Before
    public void setUp() {
        // The state files are written under this directory, which must exist first.
        new File(Barcode2DSoftCommon.scannerIdFilePath).getParentFile().mkdirs();
        // Reader 0 gets the camera string and reader 1 the scanner string; present(null, 0) leaves
        // nothing to decode.
        BarCodeReader.setReaders(CAMERA, SCANNER);
        BarCodeReader.present(null, 0);
    }

    @After
    public void tearDown() {
        scanner.close();
        BlockingBarcode2D.getInstance().close();
    }

    private Object[] scanOnce() throws InterruptedException {
        scanner.scan();
        // Waits at most 3 s; null means no callback came.
        Object[] r = results.poll(3, TimeUnit.SECONDS);
        assertNotNull("no scan result", r);
        return r;
    }

    @Test
    public void openPicksTheSecondReaderAndCloseReleasesIt() {
        // MOTO is kept because no hardware-type file exists on the host.
        assertEquals(Barcode2DWithSoft.HardwareType.MOTO, scanner.getHardwareType());
        assertTrue(scanner.open(app));
        assertTrue(scanner.isPowerOn());
        assertTrue(BarCodeReader.reader(1).isOpen());
        assertFalse(BarCodeReader.reader(0).isOpen());
        assertTrue(scanner.close());
        assertFalse(scanner.isPowerOn());
        assertFalse(BarCodeReader.reader(1).isOpen());
        // With no readers configured, open fails.
        BarCodeReader.setReaders();
        assertFalse(scanner.open(app));
    }

    @Test
    public void scanDeliversThePresentedBarcodeAndStopScanCancels() throws Exception {
        assertTrue(scanner.open(app));
        scanner.setScanCallback((sym, len, data) -> results.add(new Object[] {sym, len, data}));
        BarCodeReader.present("MOTO-4711".getBytes(), 3);
        Object[] r = scanOnce();
        assertEquals(3, r[0]);
        assertEquals(9, r[1]);
        assertArrayEquals("MOTO-4711".getBytes(), (byte[]) r[2]);
        // Scanning leaves the reader in no-display mode.
        assertTrue(BarCodeReader.reader(1).isNoDisplayMode());

        BarCodeReader.present(null, 0);
        scanner.scan();
        scanner.stopScan();
        // With nothing presented, stopScan ends the scan with length -1.
        assertEquals(-1, results.poll(3, TimeUnit.SECONDS)[1]);
    }

    @Test(timeout = 20000)
    public void scanWithNothingInFrontTimesOut() throws Exception {
        assertTrue(scanner.open(app));
        scanner.setScanCallback((sym, len, data) -> results.add(new Object[] {sym, len, data}));
        scanner.scan();
        // take waits with no limit, so the 20 s test timeout bounds it; the scan ends by itself
        // with length 0.
        assertEquals(0, results.take()[1]);
    }

    @Test
    public void scanAndStopScanSetTheScanLedOnTheC6000() {
        assertTrue(scanner.open(app));
        // The model field is swapped to C6000_6735 and restored in finally, so other tests keep
        // the host model.
        String model = ReflectionHelpers.getStaticField(DeviceConfiguration.class, "model");
        ReflectionHelpers.setStaticField(DeviceConfiguration.class, "model", DeviceConfiguration.C6000_6735);
        try {
            scanner.scan();
            scanner.stopScan();
        } finally {
            ReflectionHelpers.setStaticField(DeviceConfiguration.class, "model", model);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // scan sends 255 and stopScan sends 0 under the extra "value" on the scan LED action.
        assertEquals("com.chengwei.scanled.statuschanged", sent.get(0).getAction());
        assertEquals(255, sent.get(0).getIntExtra("value", -1));
        assertEquals(0, sent.get(1).getIntExtra("value", -1));
    }

    @Test
    public void parametersAndPropertiesReadBackFromTheReader() {
        // Before open, number reads give -1 and string reads give "-1".
        assertEquals(-1, scanner.getNumParameter(765));
        assertEquals("-1", scanner.getStrParameter(8));
        assertTrue(scanner.open(app));
        assertTrue(scanner.setParameter(765, 0));
        assertTrue(scanner.setParameter(8, "AIM"));
        assertEquals(0, scanner.getNumParameter(765));
        assertEquals("AIM", scanner.getStrParameter(8));
        // After defaults are restored, the parameter set above reads -1 again.
        scanner.setDefaultParameters();
        assertEquals(-1, scanner.getNumParameter(765));
        // Properties come from BarCodeReader's static table, and property 2 is parsed as a number.
        BarCodeReader.setProperty(1, "SE4710");
        BarCodeReader.setProperty(2, "42");
        assertEquals("SE4710", scanner.getStrProperty(1));
        assertEquals(42, scanner.getNumProperty(2));
        scanner.setNoDisplayMode();
        assertTrue(BarCodeReader.reader(1).isNoDisplayMode());
    }

    @Test
    public void disabledCodeTypesReadNothingUntilEnabled() throws Exception {
        assertTrue(scanner.open(app));
        scanner.setScanCallback((sym, len, data) -> results.add(new Object[] {sym, len, data}));
        BarCodeReader.present("123".getBytes(), 7);
        scanner.disableAllCodeTypes();
        scanner.scan();
        // Nothing is read while all types are disabled, so a 200 ms poll stays empty.
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
        scanner.stopScan();
        assertEquals(-1, results.poll(3, TimeUnit.SECONDS)[1]);
        scanner.enableAllCodeTypes();
        assertEquals(3, scanOnce()[1]);
        // This engine refuses single-symbology setting.
        assertFalse(scanner.enableBarcode(SymbologyConfiguration.BarcodeSymbologyID.SYM_QR, true, null));
    }

    @Test
    public void pictureAndViewFinderHaveThePreviewSize() throws Exception {
        assertTrue(scanner.open(app));
        int[] picture = new int[2];
        // The height is derived as data length divided by width, and the check expects 752 by 480,
        // the scanner preview size.
        scanner.takePicture((fmt, w, h, data) -> { picture[0] = w; picture[1] = data.length / w; });
        assertArrayEquals(new int[] {752, 480}, picture);
        scanner.setPreviewDisplay(null);
        scanner.startPreview();
        assertTrue(BarCodeReader.reader(1).isPreviewing());
        scanner.stopPreview();
        assertFalse(BarCodeReader.reader(1).isPreviewing());
        // The view finder starts the preview, and its callback reports width and height.
        scanner.startViewFinder((fmt, w, h, data) -> results.add(new Object[] {w, h}));
        assertArrayEquals(new Object[] {752, 480}, results.poll(3, TimeUnit.SECONDS));
        scanner.stopPreview();
        assertFalse(BarCodeReader.reader(1).isPreviewing());
    }

    @Test
    public void stateFilesHoldOneDecimalLine() throws Exception {
        // With the id file deleted, the read gives -3; opening then stores 1, the reader it
        // opened.
        new File(Barcode2DSoftCommon.scannerIdFilePath).delete();
        assertEquals(-3, scanner.readScannerCameraId());
        assertTrue(scanner.open(app));
        assertEquals(1, scanner.readScannerCameraId());
        scanner.writeScannerCameraId(0); // not written on MTK, which the host reports
        assertEquals(1, scanner.readScannerCameraId());
        // State files hold a decimal number followed by a newline.
        scanner.writeScannerState(2);
        assertEquals("2\n", new String(Files.readAllBytes(new File(Barcode2DSoftCommon.scannerStateFilePath).toPath())));
        scanner.writeCameraState(1);
        assertEquals(1, scanner.readCameraState());
    }

    @Test
    public void cameraIdProbeSkipsABusyReader() {
        // Three readers: the scanner string first, then two camera strings.
        BarCodeReader.setReaders(SCANNER, CAMERA, CAMERA);
        assertTrue(scanner.open(app)); // holds reader 1
        // Both probes report 0; with a single camera reader the second probe finds none and
        // returns -1.
        assertEquals(0, Barcode2DWithSoft.getScannerIdFromCamera(app));
        assertEquals(0, Barcode2DWithSoft.getScannerIdFromCamera2(app));
        BarCodeReader.setReaders(CAMERA);
        assertEquals(-1, Barcode2DWithSoft.getScannerIdFromCamera2(app));
    }

    @Test
    public void blockingScanReturnsTheBarcode() throws Exception {
        BlockingBarcode2D blocking = BlockingBarcode2D.getInstance();
        assertTrue(blocking.open(app));
        BarCodeReader.present("BLOCK-1".getBytes(), 3);
        // scanBarcode blocks, so it runs on its own thread; get waits at most 5 s.
        FutureTask<String> scan = new FutureTask<String>(blocking::scanBarcode);
        new Thread(scan).start();
        assertEquals("BLOCK-1", scan.get(5, TimeUnit.SECONDS));

        BarCodeReader.present(null, 0);
        scan = new FutureTask<String>(blocking::scanBarcode);
        new Thread(scan).start();
        while (!blocking.isScanning() || !BarCodeReader.reader(1).isDecoding()) Thread.sleep(5);
        blocking.stopScan();
        assertEquals("", scan.get(5, TimeUnit.SECONDS));
        assertTrue(blocking.close());
        assertFalse(blocking.isPowerOn());
    }
}
