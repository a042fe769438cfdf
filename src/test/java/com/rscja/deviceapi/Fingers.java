/*
 * Gives the device tests three helpers that share no state. image(seed) builds a reproducible
 * 256-by-360 grey frame, await spins the Robolectric main looper until a condition turns true, and
 * assertBmp reads a saved BMP back and checks its header fields and first stored row against the
 * source frame. assertBmp assumes the 256-pixel width when it derives the height and the row size.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Test support: finger images for the sensor stand-in, waiting on the main looper, BMP checks. */
final class Fingers {
    /**
     * Fills 256 * 360 = 92160 bytes from a Random seeded with seed, so the same seed always
     * rebuilds the same frame for comparison.
     */
    static byte[] image(long seed) {
        byte[] img = new byte[256 * 360];
        new Random(seed).nextBytes(img);
        return img;
    }

    /**
     * Polls every 5 ms for up to 15 s and idles the main looper on each pass so that callbacks
     * posted by a worker thread run. Passing the deadline throws AssertionError.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50); // the worker clears its busy flag right after posting
    }

    /** 8-bit grey BMP: 1078-byte header, width 256, rows bottom-up. */
    static void assertBmp(File f, byte[] img) throws Exception {
        byte[] bmp = Files.readAllBytes(f.toPath());
        ByteBuffer h = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // The file size is the pixel bytes plus the header; for a 92160-byte frame that is 93238.
        assertEquals(img.length + 1078, h.getInt(2));
        assertEquals(1078, h.getInt(10));
        assertEquals(256, h.getInt(18));
        assertEquals(img.length / 256, h.getInt(22));
        assertEquals(8, h.getShort(28));
        // Palette entry 200 starts at 54 + 200 * 4 = 854, and its first byte must read 200, so the
        // grey palette maps each index to the same intensity.
        assertEquals(200, bmp[54 + 200 * 4] & 0xff);
        // Because rows are stored bottom-up, the first row after the header must be the frame's
        // last 256 bytes.
        assertArrayEquals(Arrays.copyOfRange(img, img.length - 256, img.length), Arrays.copyOfRange(bmp, 1078, 1078 + 256));
    }
}
