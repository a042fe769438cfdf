/*
 * Robolectric tests of the thermal printer. Each test checks the exact bytes the Printer writes,
 * taken from DeviceAPI's capture buffer with takePrinted, which also empties the buffer. The open
 * helper prepares a known state: paper present, status callback on, port open and capture buffer
 * empty. It is used before each output check so that every comparison covers only the calls made
 * after it. The status test shows the shared-state rule: while the status callback is enabled, raw
 * sendData is refused, and with paper out a bitmap print emits no raster data.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import com.rscja.deviceapi.Printer.BarcodeType;
import com.rscja.deviceapi.Printer.PrinterStatus;
import com.rscja.deviceapi.exception.PrinterBarcodeInvalidException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private final DeviceAPI api = DeviceAPI.getInstance();

    /**
     * Narrows each int to a byte so values such as 0xBA can be written without casts.
     */
    private static byte[] bytes(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /**
     * setPaperOut(false) and the callback flag are set before opening, and the capture is drained
     * afterwards, so the bytes the open sent are not compared later.
     */
    private Printer open() throws Exception {
        Printer p = Printer.getInstance();
        api.setPaperOut(false);
        p.setPrinterStatusCallBackEnable(true);
        assertTrue(p.openPrinterSerialPort(false));
        assertTrue(p.isPowerOn());
        api.takePrinted();
        return p;
    }

    /**
     * Waits up to 50 * 100 ms = 5 s, idling the main looper each pass so the posted status
     * callbacks reach seen.
     */
    private static void await(List<PrinterStatus> seen, PrinterStatus s) throws InterruptedException {
        for (int i = 0; i < 50 && !seen.contains(s); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(seen.contains(s));
    }

    @Test
    public void initPrintsTextInCharsetsAndBytesThenFree() throws Exception {
        Printer p = Printer.getInstance();
        assertTrue(p.init());
        // Plain init opens at 9600 baud.
        assertEquals("/dev/ttyMT3@9600", api.getPrinterPort());
        api.takePrinted();
        p.print("汉字");
        p.print("é", "UTF-8");
        p.print(bytes(0x0A));
        // The default charset encodes 汉字 as the GB2312 bytes BA BA D7 D6. "é" in UTF-8 is C3 A9,
        // and raw bytes pass through unchanged.
        assertArrayEquals(bytes(0xBA, 0xBA, 0xD7, 0xD6, 0xC3, 0xA9, 0x0A), api.takePrinted());
        assertTrue(p.free());
        assertNull(api.getPrinterPort());
        assertFalse(p.free());
    }

    @Test
    public void settingsSendTheirEscPosFrames() throws Exception {
        Printer p = open();
        // Feed 256 and gray level 9 produce no bytes: the expected output starts with feed 3 (1B
        // 64 03), and gray 5 is sent later.
        p.setFeedRow(256);
        p.setPrintGrayLevel(9);
        p.setFeedRow(3);
        p.setPrintRowSpacing(30);
        p.setPrintLeftMargin(2);
        p.setPrintRightMargin(4);
        // The three true flags combine into one ESC ! byte, 0xA8 = 0x80 | 0x20 | 0x08.
        p.setPrintCharacterStyle(false, false, true, true, false, false, true);
        p.setPrintSpeed(1);
        p.setPrintGrayLevel(5);
        p.setBarcodeHeight(80);
        p.setBarcodeWidth(2);
        // The HRI position goes out as the ASCII digit '2', not the value 2.
        p.setBarcodeHRI(2);
        p.restoreDefault();
        // restoreDefault sends ESC @ (1B 40). clearCache sends the ten-byte 10 14 08 01 03 14 01
        // 06 02 08 frame.
        p.clearCache();
        assertArrayEquals(bytes(0x1B, 0x64, 3, 0x1B, 0x33, 30, 0x1B, 0x6C, 2, 0x1B, 0x51, 4, 0x1B, 0x21, 0xA8,
                0x1C, 0x73, 1, 0x1B, 0x6D, 5, 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, '2', 0x1B, 0x40,
                0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08), api.takePrinted());
        assertTrue(p.free());
    }

    @Test
    public void bitmapGoesOutInBandsOfItsMode() throws Exception {
        Printer p = open();
        // 2 columns by 26 rows, all white except a black pixel at (0, 0) and a red one at (1, 9).
        // The red pixel is printed as dark too.
        Bitmap bmp = Bitmap.createBitmap(2, 26, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 9, Color.RED);
        // This mode and value pair writes nothing at all.
        p.print(bmp, 33, 99);
        assertEquals(0, api.takePrinted().length);
        p.print(bmp);
        // Default mode 33 gives one 24-dot band after the 0x0D: ESC * 33, width 2 0, then 3 bytes
        // per column. Column 0 has 0x80 for row 0, and column 1 has 0x40 in its second byte for
        // row 9.
        assertArrayEquals(bytes(0x0D, 0x1B, 0x2A, 33, 2, 0, 0x80, 0, 0, 0, 0x40, 0, 0x0A), api.takePrinted());
        p.print(bmp, 0, 100);
        byte[] out = api.takePrinted();
        // Mode 0 bands are 8 dots high, 8 bytes each (ESC * 0, width, 2 column bytes, LF). One
        // leading byte plus 3 bands gives 25 bytes.
        assertEquals(1 + 3 * 8, out.length);
        // Bytes 9 to 16 are the second band, rows 8 to 15, where row 9 of column 1 sets 0x40.
        assertArrayEquals(bytes(0x1B, 0x2A, 0, 2, 0, 0x00, 0x40, 0x0A), java.util.Arrays.copyOfRange(out, 9, 17));
        assertTrue(p.free());
    }

    @Test
    public void barcodeOfEachTypeIsFramedWithTypeAndLength() throws Exception {
        Printer p = open();
        // One sample per BarcodeType in declaration order. Each is framed as GS k (65 + ordinal),
        // then the length byte, then the data bytes.
        String[] data = {"01234567890", "012345", "012345678901", "0123456", "AB-12 $", "1234", "A12:3B", "ab", "Ab1", "Ab1"};
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            p.print(data[i], BarcodeType.values()[i]);
            want.write(bytes(0x1D, 0x6B, 65 + i, data[i].length()));
            want.write(data[i].getBytes());
        }
        assertArrayEquals(want.toByteArray(), api.takePrinted());
        assertTrue(p.free());
    }

    @Test
    public void invalidBarcodeDataIsRefusedPerType() throws Exception {
        Printer p = Printer.getInstance();
        // 256 characters is one more than a length byte can hold.
        String tooLong = "1".repeat(256);
        // Invalid input for each type, indexed by ordinal.
        String[] bad = {"0123456789", "01234a", "01234567890", "012345", "ab", "123", "A12", tooLong, tooLong, tooLong};
        for (BarcodeType t : BarcodeType.values()) {
            assertThrows(t.name(), PrinterBarcodeInvalidException.class, () -> p.print(bad[t.ordinal()], t));
        }
        // CODABAR rejects "1A2B", and ITF rejects the odd-length "12345".
        assertThrows(PrinterBarcodeInvalidException.class, () -> p.print("1A2B", BarcodeType.CODABAR_NW_7));
        assertThrows(PrinterBarcodeInvalidException.class, () -> p.print("12345", BarcodeType.ITF_Interleaved_2_of_5));
    }

    @Test
    public void statusCallbackReportsNormalAndPaperOutAndGatesRawIo() throws Exception {
        Printer p = open();
        List<PrinterStatus> seen = new ArrayList<>();
        p.setPrinterStatusCallBack(seen::add);
        // While the callback is enabled, raw sendData returns -1, and the status is delivered
        // through the callback instead.
        assertEquals(-1, p.sendData(bytes(0x10, 0x04, 0x04)));
        await(seen, PrinterStatus.NORMAL);
        api.setPaperOut(true);
        await(seen, PrinterStatus.LACKOFPAPER);
        Bitmap bmp = Bitmap.createBitmap(8, 24, Bitmap.Config.ARGB_8888);
        p.print(bmp);
        // With paper out, the bitmap produces only 0x0D and the same ten-byte frame clearCache
        // sends, with no raster bytes.
        assertArrayEquals(bytes(0x0D, 0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08), api.takePrinted());

        p.setPrinterStatusCallBackEnable(false);
        byte[] out = new byte[1];
        // With the callback off, raw I/O works again: the status query returns one byte, 0x72,
        // because paper is out.
        assertEquals(1, p.sendAndReceiveData(bytes(0x10, 0x04, 0x04), out));
        assertEquals(0x72, out[0]);
        assertEquals(3, p.sendData(bytes(0x10, 0x04, 0x04)));
        assertEquals(1, p.receiveData(out));
        api.setPaperOut(false);
        p.setPrinterStatusCallBackEnable(true);
        // Clearing seen first ensures that the NORMAL awaited next comes from after paper returns.
        seen.clear();
        await(seen, PrinterStatus.NORMAL);
        // The callback is detached before free so nothing is posted to this test's list
        // afterwards.
        p.setPrinterStatusCallBack(null);
        assertTrue(p.free());
    }

    @Test
    public void versionIsReadFromTheVersionFrame() throws Exception {
        Printer p = open();
        assertEquals("010003", p.getVersion());
        assertTrue(p.free());
    }

    @Test
    public void gpioPowerUpAndReleaseOnApi30Only() throws Exception {
        Printer p = Printer.getInstance();
        // Fails at the default SDK level. The block below sets SDK_INT to 30, under which the five
        // GPIOs go high.
        assertFalse(p.initPrinterGpio(false));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertTrue(p.initPrinterGpio(false));
            for (int g : new int[]{107, 165, 174, 172, 46}) assertEquals(1, api.getGpio(g));
            assertTrue(p.releasePrinterGpio());
            // Release lowers four of the five lines, and GPIO 107 stays high.
            for (int g : new int[]{165, 174, 172, 46}) assertEquals(0, api.getGpio(g));
            assertEquals(1, api.getGpio(107));
        } finally {
            // Resets SDK_INT to 35 so later tests run at that level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void firmwareUpgradeIsCheckedAndFontGoesToItsAddress() throws Exception {
        Printer p = Printer.getInstance();
        // Upgrade mode opens the port at 115200 instead of 9600.
        assertTrue(p.openPrinterSerialPort(true));
        assertEquals("/dev/ttyMT3@115200", api.getPrinterPort());
        // Erasing before initFW fails.
        assertFalse(p.eraseFW(6));
        assertTrue(p.initFW());
        assertTrue(p.eraseFW(6));
        // Packet 0 of 2 with length 3 uses only the first 3 of the 4 bytes given, so the stored
        // image is 1 to 6 and the 9 is dropped.
        assertTrue(p.upgradeFW(2, 0, 3, bytes(1, 2, 3, 9)));
        assertTrue(p.upgradeFW(2, 1, 3, bytes(4, 5, 6)));
        // Packet index 2 is out of range for a count of 2.
        assertFalse(p.upgradeFW(2, 2, 1, bytes(7)));
        CRC32 crc = new CRC32();
        crc.update(bytes(1, 2, 3, 4, 5, 6));
        assertFalse(p.verifyFW(1));
        // verifyFW needs the CRC32 of the whole assembled image, 1 to 6. Any other value fails.
        assertTrue(p.verifyFW((int) crc.getValue()));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), api.getPrinterFirmware());
        assertTrue(p.eraseFlash());
        assertTrue(p.upgradeFont(3, 2, 2, bytes(0x55, 0x66)));
        // The two font bytes land at addresses 6144 and 6145, with erased 0xFF bytes on each side.
        assertArrayEquals(bytes(0xFF, 0x55, 0x66, 0xFF), api.getPrinterFont(6143, 4));
        assertTrue(p.free());
    }
}
