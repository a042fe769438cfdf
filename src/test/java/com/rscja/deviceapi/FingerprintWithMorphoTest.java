/*
 * Tests FingerprintWithMorpho against the sensor simulated by DeviceAPI. Every asynchronous job
 * reports to one Rec object, which records message codes in codes and each completion's arguments
 * as an array in done. Tests start a job and then wait with next for the nth completion, which
 * ties results to the order the jobs finish in. Setup powers the singleton on, erases the stored
 * users, sets security level 1, registers Rec for all four callback types and puts image a on the
 * sensor.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class FingerprintWithMorphoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final DeviceAPI api = DeviceAPI.getInstance();
    private final byte[] a = Fingers.image(3), b = Fingers.image(4);
    private FingerprintWithMorpho mo;
    private final List<Object[]> done = new ArrayList<>();
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Completions of different shapes arrive through different onComplete overloads, so the length
     * of a recorded array shows which kind of job finished.
     */
    private class Rec implements FingerprintWithMorpho.EnrollCallBack, FingerprintWithMorpho.TemplateVerifyCallBack,
            FingerprintWithMorpho.PtCaptureCallBack, FingerprintWithMorpho.IdentificationCallBack {
        public void messageInfo(String msg, int code) { codes.add(code); }
        public void onComplete(boolean ok, int param) { done.add(new Object[]{ok, param}); }
        public void onComplete(boolean ok, byte[] t, int param) { done.add(new Object[]{ok, t, param}); }
        public void onComplete(boolean ok, int id, String name, int param) { done.add(new Object[]{ok, id, name, param}); }
    }

    @Before
    public void setUp() throws Exception {
        mo = FingerprintWithMorpho.getInstance();
        assertTrue(mo.init());
        assertTrue(mo.morphoEraseAllBase());
        mo.setMorphoSecurityLevel(1);
        Rec rec = new Rec();
        mo.setPtCaptureCallBack(rec);
        mo.setPtEnrollCallBack(rec);
        mo.setTemplateVerifyCallBack(rec);
        mo.setIdentificationCallBack(rec);
        api.setFinger(a);
    }

    /**
     * n counts completions from 1; this waits until at least n have been recorded and returns the
     * nth.
     */
    private Object[] next(int n) throws InterruptedException {
        Fingers.await(() -> done.size() >= n);
        return done.get(n - 1);
    }

    /**
     * Waits for the completion after those already recorded and returns its template element.
     */
    private byte[] capturePK() throws InterruptedException {
        mo.startPtCapturePKComp(false);
        return (byte[]) next(done.size() + 1)[1];
    }

    @Test
    public void freeThenDescriptorIsEmpty() {
        assertEquals("SN00000001", mo.getMorphoPIDSN());
        assertFalse(mo.getMorphoDescriptor().isEmpty());
        assertTrue(mo.free());
        assertFalse(mo.isPowerOn());
        // After free, the descriptor reads as an empty string and a second free returns false.
        assertEquals("", mo.getMorphoDescriptor());
        assertFalse(mo.free());
    }

    @Test
    public void softAndPKCapturesGiveTheirTemplates() throws Exception {
        mo.startPtCapture(false);
        Object[] soft = next(1);
        assertEquals(true, soft[0]);
        // A plain capture gives a 512-byte template, while the PK capture gives 256 bytes.
        assertEquals(512, ((byte[]) soft[1]).length);
        assertEquals(256, capturePK().length);
    }

    @Test
    public void encryptedCaptureNeedsLoadedKey() throws Exception {
        mo.startPtCapturePKComp(true);
        assertArrayEquals(new Object[]{false, null, -1}, next(1));
        // Without a loaded key, an encrypted capture fails with no template and reports message
        // code 184.
        assertTrue(codes.contains(184));
        byte[] key = "0123456789abcdef".getBytes();
        assertFalse(mo.setMorphoLoadKs(null));
        assertTrue(mo.setMorphoLoadKs(key));
        mo.startPtCapturePKComp(true);
        byte[] enc = (byte[]) next(2)[1];
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte key is zero-padded to 24 bytes for Triple DES in ECB mode without padding;
        // the decrypted data must equal a plain PK capture of the same finger.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"));
        assertArrayEquals(capturePK(), c.doFinal(enc));
    }

    @Test
    public void templateVerifyMatchesSameFingerOnly() throws Exception {
        byte[] tpl = capturePK();
        mo.startTemplateVerify(tpl, 0);
        assertArrayEquals(new Object[]{true, 0}, next(2));
        api.setFinger(b);
        mo.startTemplateVerify(tpl, 0);
        assertArrayEquals(new Object[]{false, -1}, next(3));
        mo.startTemplateVerify(tpl, 1);
        // Passing 1 as the second argument is expected to report code 203, the same code an enroll
        // with ID -1 gets.
        Fingers.await(() -> codes.contains(203));
    }

    @Test
    public void enrollRejectsKnownIdAndInvalidArguments() throws Exception {
        mo.startEnroll(7, "Li");
        assertArrayEquals(new Object[]{true, 0}, next(1));
        // Enrolling ID 7 a second time is refused with message code 248.
        mo.startEnroll(7, "Li");
        assertArrayEquals(new Object[]{false, -1}, next(2));
        assertTrue(codes.contains(248));
        mo.startEnroll(-1, "Wu");
        assertArrayEquals(new Object[]{false, -1}, next(3));
        assertTrue(codes.contains(203));
    }

    @Test
    public void enrollWithImageWritesIt() throws Exception {
        File dir = tmp.newFolder();
        mo.startEnroll(8, "Wu", dir.getPath(), "f.wsq");
        assertArrayEquals(new Object[]{true, 0}, next(1));
        assertArrayEquals(a, Files.readAllBytes(new File(dir, "f.wsq").toPath()));
        assertThrows(IllegalArgumentException.class, () -> mo.startEnroll(9, "Wu", dir.getPath(), "f.bmp"));
    }

    @Test
    public void identificationFindsEnrolledUser() throws Exception {
        mo.startIdentification();
        next(1);
        // With no users stored, identification reports code -11.
        assertTrue(codes.contains(-11));
        mo.startEnroll(42, "Li");
        next(2);
        mo.startIdentification();
        assertArrayEquals(new Object[]{true, 42, "Li", 0}, next(3));
        api.setFinger(b);
        mo.startIdentification();
        // An unknown finger completes with ID -1, an empty name and status -3, and reports code
        // -8.
        assertArrayEquals(new Object[]{false, -1, "", -3}, next(4));
        assertTrue(codes.contains(-8));
    }

    @Test
    public void securityLevelIsSetAndReported() {
        assertTrue(mo.setMorphoSecurityLevel(2));
        assertEquals(2, mo.getMorphoSecurityLevel());
        // Level 3 is refused and leaves the level at 2.
        assertFalse(mo.setMorphoSecurityLevel(3));
        assertEquals(2, mo.getMorphoSecurityLevel());
    }

    @Test
    public void timeOutStopsWaitingCaptureAndBusyIsReported() throws Exception {
        // A timeout of 4 is refused and 5 accepted; with no finger present, the capture then ends
        // with code 204, the code whose text is "Time Out.".
        assertFalse(mo.setTimeOut(4));
        assertTrue(mo.setTimeOut(5));
        api.setFinger(null);
        mo.startPtCapture(false);
        // Started while the capture still waits, this is expected to report code 202 and add no
        // completion before the capture's.
        mo.startIdentification();
        assertArrayEquals(new Object[]{false, null, -1}, next(1));
        assertTrue(codes.contains(202));
        assertTrue(codes.contains(204));
        assertEquals("Time Out.", mo.getStatusMsg(204));
    }
}
