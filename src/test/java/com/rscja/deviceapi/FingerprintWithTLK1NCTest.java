/*
 * Tests FingerprintWithTLK1NC against the sensor simulated by DeviceAPI. Each operation starts
 * with fingerGETImage, which returns 1 when a finger image is taken, 0 with no finger and -1 after
 * free. Features from that image can then be stored into a numbered buffer or a flash page.
 * Templates can be read out, written back, compared pairwise, searched over a page range, deleted
 * and counted. Setup clears both the flash pages and the buffers so each test starts empty.
 */
package com.rscja.deviceapi;

import static com.rscja.deviceapi.FingerprintWithTLK1NC.BufferEnum.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FingerprintWithTLK1NCTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final DeviceAPI api = DeviceAPI.getInstance();
    private final byte[] a = Fingers.image(5), b = Fingers.image(6);
    private FingerprintWithTLK1NC tlk;

    @Before
    public void setUp() throws Exception {
        tlk = FingerprintWithTLK1NC.getInstance();
        assertTrue(tlk.init());
        assertTrue(tlk.fingerCLEARTemplate());
        assertTrue(tlk.fingerCLEARTemplateBuffer());
        api.setFinger(a);
    }

    /**
     * Both steps are asserted, so a failed scan stops the test here rather than at a later
     * comparison.
     */
    private void scanTo(byte[] finger, FingerprintWithTLK1NC.BufferEnum buf) {
        api.setFinger(finger);
        assertEquals(1, tlk.fingerGETImage());
        assertTrue(tlk.fingerStoreCharToBuffer(buf));
    }

    @Test
    public void freeTwiceFailsSecondTime() {
        assertTrue(tlk.free());
        assertFalse(tlk.free());
        assertEquals(-1, tlk.fingerGETImage());
    }

    @Test
    public void noFingerGivesNoImageToStore() {
        api.setFinger(null);
        assertEquals(0, tlk.fingerGETImage());
        assertFalse(tlk.fingerStoreCharToBuffer(B0));
        assertNull(tlk.fingerUPTemplateToBuffer(B0));
    }

    @Test
    public void bufferTemplateUploadsAndDownloadsBack() {
        scanTo(a, B0);
        byte[] tpl = tlk.fingerUPTemplateToBuffer(B0);
        // A buffer template is 1024 bytes; writing back a 2048-byte array throws
        // IllegalArgumentException.
        assertEquals(1024, tpl.length);
        assertTrue(tlk.fingerDOWNTemplateToBuffer(B1, tpl));
        assertTrue(tlk.fingerPKTemplateBuffer(B0, B1));
        scanTo(b, B2);
        assertFalse(tlk.fingerPKTemplateBuffer(B0, B2));
        assertThrows(IllegalArgumentException.class, () -> tlk.fingerDOWNTemplateToBuffer(B1, new byte[2048]));
    }

    @Test
    public void pageTemplatesMatchAgainstPagesAndBuffers() {
        assertEquals(1, tlk.fingerGETImage());
        assertTrue(tlk.fingerStoreCharToFlashPage(5));
        byte[] tpl = tlk.fingerUPTemplateToFlashPage(5);
        assertTrue(tlk.fingerDOWNTemplateToFlashPage(6, tpl));
        assertTrue(tlk.fingerPKTemplatePage(5, 6));
        scanTo(a, B0);
        assertTrue(tlk.fingerPKTemplate(5, B0));
        assertTrue(tlk.fingerPKTemplate2(B0, 6));
        // Page 128 is refused with IllegalArgumentException, although a search accepts an end of
        // 300.
        assertThrows(IllegalArgumentException.class, () -> tlk.fingerStoreCharToFlashPage(128));
    }

    @Test
    public void searchFindsPageInRange() {
        assertEquals(1, tlk.fingerGETImage());
        assertTrue(tlk.fingerStoreCharToFlashPage(100));
        scanTo(a, B1);
        assertEquals(100, tlk.fingerSearchTemplate(B1, 0, 300));
        // A range ending at 99 leaves out page 100, so the search returns -1.
        assertEquals(-1, tlk.fingerSearchTemplate(B1, 0, 99));
        scanTo(b, B1);
        assertEquals(-1, tlk.fingerSearchTemplate(B1, 0, 127));
    }

    @Test
    public void deleteAndClearChangeCount() {
        assertEquals(1, tlk.fingerGETImage());
        // One image is stored to pages 1 and 2 and to buffer B0, yet the count is 2, so buffers
        // are not counted.
        tlk.fingerStoreCharToFlashPage(1);
        tlk.fingerStoreCharToFlashPage(2);
        tlk.fingerStoreCharToBuffer(B0);
        assertEquals(2, tlk.fingerGETTemplateCount());
        assertTrue(tlk.fingerDELTemplatePageID(2));
        assertEquals(1, tlk.fingerGETTemplateCount());
        assertTrue(tlk.fingerDELTemplateBufferID(B0));
        // After deleting a buffer, reading its template returns null.
        assertNull(tlk.fingerUPTemplateToBuffer(B0));
        assertTrue(tlk.fingerCLEARTemplate());
        assertEquals(0, tlk.fingerGETTemplateCount());
    }

    @Test
    public void rawAndHalfImagesWithProgress() throws Exception {
        assertArrayEquals(a, tlk.fingerGRABImage());
        byte[] half = tlk.fingerGRABHalfImage();
        assertEquals(a.length / 2, half.length);
        // Only one byte is checked: byte 256 of the half image equals byte 512 of the full image.
        assertEquals(a[2 * 256], half[256]);
        assertEquals(100, tlk.fingerGRABHalfImageProgress());
        File f = tmp.newFile("f.bmp");
        assertTrue(tlk.generateImg(half, f.getPath()));
        Fingers.assertBmp(f, half);
        assertFalse(tlk.generateImg(half, new File(tmp.getRoot(), "no/f.bmp").getPath()));
    }

    @Test
    public void stopEndsGrabWaitingForFinger() throws Exception {
        api.setFinger(null);
        byte[][] out = {new byte[1]};
        // The grab blocks while no finger is present, so it runs on its own thread; out starts
        // non-null so that a null result shows the grab returned null.
        Thread t = new Thread(() -> out[0] = tlk.fingerGRABImage());
        t.start();
        // Stop is repeated until the thread ends, because a stop sent before the grab starts
        // waiting would not end it.
        while (t.isAlive()) {
            assertEquals(0, tlk.fingerStopGRABImage());
            t.join(20);
        }
        assertNull(out[0]);
        // After the stopped grab, progress reads 0.
        assertEquals(0, tlk.fingerGRABHalfImageProgress());
    }
}
