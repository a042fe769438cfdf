/*
 * Tests FingerprintWithFIPS against the fingerprint sensor simulated by DeviceAPI, where setFinger
 * chooses the image on the sensor and null means no finger. Synchronous commands return an
 * acceptance code. Their result is then fetched with responseContinue, whose reply starts with a
 * four-byte status, followed by further four-byte fields and, from offset 12, any template. The
 * start* methods run the same jobs asynchronously and report through callbacks, which the tests
 * wait for with Fingers.await. Setup powers the singleton module on, empties its finger database
 * and puts image a on the sensor.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;

import com.rscja.utility.StringUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintWithFIPSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final DeviceAPI api = DeviceAPI.getInstance();
    /**
     * Two different generated images; the tests expect b never to match a template taken from a.
     */
    private final byte[] a = Fingers.image(1), b = Fingers.image(2);
    private FingerprintWithFIPS fips;
    /**
     * done records each onComplete argument list as an array, and msgs records every messageInfo
     * text.
     */
    private final List<Object[]> done = new ArrayList<>();
    private final List<String> msgs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fips = FingerprintWithFIPS.getInstance();
        assertTrue(fips.init());
        assertTrue(fips.isPowerOn());
        assertEquals(0, fips.deleteAllFingers());
        api.setFinger(a);
    }

    /**
     * The first four reply bytes, converted with StringUtility's byte order, are the status; 0
     * means success.
     */
    private static int status(byte[] reply) {
        return StringUtility.bytesToInt(Arrays.copyOfRange(reply, 0, 4));
    }

    /**
     * enroll returns 0 when the command is accepted; a single responseContinue then yields the
     * finished reply, and everything from offset 12 is the template.
     */
    private byte[] enrollSync() {
        assertEquals(0, fips.enroll());
        byte[] r = fips.responseContinue();
        assertEquals(0, status(r));
        return Arrays.copyOfRange(r, 12, r.length);
    }

    @Test
    public void freeTwiceFailsSecondTime() {
        assertTrue(fips.free());
        assertFalse(fips.isPowerOn());
        assertFalse(fips.free());
        // After free, commands return -1 until the module is initialised again.
        assertEquals(-1, fips.enroll());
        assertTrue(fips.init(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void enrollThenVerifyAllAndVerifyTemplate() {
        byte[] tpl = enrollSync();
        assertEquals(1, fips.getFingersCount());
        fips.verifyALL();
        byte[] r = fips.responseContinue();
        assertEquals(0, status(r));
        // Bytes 8 to 12 of a successful verify-all reply hold the matched ID, 1 for the only
        // enrolled finger.
        assertEquals(1, StringUtility.bytesToInt(Arrays.copyOfRange(r, 8, 12)));
        api.setFinger(b);
        fips.verifyALL();
        assertEquals(48, status(fips.responseContinue()));
        // Verify only reports that the command was accepted; the mismatch with finger b still on
        // the sensor shows up as status 48 in the next reply.
        assertEquals(0, fips.Verify(StringUtility.bytesTochars(tpl, tpl.length), tpl.length));
        assertEquals(48, status(fips.responseContinue()));
        assertEquals(0, fips.deleteAllFingers());
        assertEquals(0, fips.getFingersCount());
    }

    @Test
    public void cancelEndsJobWhileWaitingForFinger() {
        api.setFinger(null);
        fips.enroll();
        // With no finger, the reply status is 12 and the job keeps waiting; after a cancel,
        // polling gives status -1 because no job remains.
        assertEquals(12, status(fips.responseContinue()));
        assertEquals(0, fips.responseCancel());
        assertEquals(-1, status(fips.responseContinue()));
    }

    @Test
    public void grabSendsImageInChunksAndCaptureReturnsTemplate() {
        assertEquals(0, fips.grab());
        // A grab answers 47 first, then 12 replies with status 101, each carrying one piece of the
        // image, and then a final 0.
        assertEquals(47, status(fips.responseContinue()));
        int got = 0, s;
        while ((s = status(fips.responseContinue())) == 101) got++;
        assertEquals(0, s);
        assertEquals(12, got);
        assertEquals(0, fips.ptCapture());
        byte[] r = fips.responseContinue();
        // Bytes 4 to 8 of the capture reply give the template length, 256.
        assertEquals(256, StringUtility.bytesToInt(Arrays.copyOfRange(r, 4, 8)));
    }

    @Test
    public void convertTemplateToRecordAndCardFormats() {
        byte[] tpl = enrollSync();
        byte[] ansi = fips.ptConvertTemplateEx(FingerprintWithFIPS.DataFormat.ANSI, tpl, tpl.length);
        assertEquals("FMR", new String(ansi, 0, 3));
        // An ANSI record begins with the text FMR and has 0x10 at byte 4; the ISO compact card
        // format is 128 bytes.
        assertEquals(0x10, ansi[4]);
        assertEquals(128, fips.ptConvertTemplateEx(FingerprintWithFIPS.DataFormat.ISO_FMC_COMPACT, tpl, tpl.length).length);
        // A length one past the end of the template array makes the conversion return null.
        assertNull(fips.ptConvertTemplateEx(FingerprintWithFIPS.DataFormat.ISO_FMR, tpl, tpl.length + 1));
    }

    @Test
    public void moduleIdAndInfo() {
        assertFalse(fips.setID("XYZ"));
        assertTrue(fips.setID("A1B2C3"));
        assertEquals("A1B2C3", fips.getID());
        FingerprintWithFIPS.FingerprintInfo info = fips.getPTInfo();
        assertEquals("TCETC1(TCD58v3)", info.getVersions());
        assertEquals("A1B2C3", info.getId());
    }

    @Test
    public void sequenceNumberWrapsAfter255() {
        // init and enroll leave the sequence at 1; each cancel adds one modulo 256, so 255 more
        // give (1 + 255) mod 256 = 0, and the next gives 1.
        fips.init();
        fips.enroll();
        assertEquals(1, api.getFingerprintSeq());
        for (int i = 0; i < 255; i++) fips.responseCancel();
        assertEquals(0, api.getFingerprintSeq());
        fips.responseCancel();
        assertEquals(1, api.getFingerprintSeq());
    }

    @Test
    public void generateImgWritesBmp() throws Exception {
        File f = tmp.newFile("f.bmp");
        assertTrue(fips.generateImg(a, f.getPath()));
        Fingers.assertBmp(f, a);
        // An empty image and a path inside a missing directory both make generateImg return false.
        assertFalse(fips.generateImg(new byte[0], f.getPath()));
        assertFalse(fips.generateImg(a, new File(tmp.getRoot(), "no/f.bmp").getPath()));
    }

    @Test
    public void asyncGrabDeliversImageOnMainLooper() throws Exception {
        int[] progress = {-1};
        fips.setGrabCallBack(new FingerprintWithFIPS.GRABCallBack() {
            public void messageInfo(String info) { msgs.add(info); }
            public void progress(int p) { progress[0] = p; }
            public void onComplete(boolean ok, byte[] data, int st) { done.add(new Object[]{ok, data, st}); }
        });
        fips.startGRAB();
        // Fingers.await blocks until the condition holds, so the asserts below see the finished
        // callback.
        Fingers.await(() -> !done.isEmpty());
        assertArrayEquals(a, (byte[]) done.get(0)[1]);
        assertEquals(100, progress[0]);
        assertTrue(msgs.contains("Scanned good image"));
    }

    /**
     * Shared by both async enroll tests; its completion array is ok, template, ID, status.
     */
    private final FingerprintWithFIPS.EnrollCallBack enrollCb = new FingerprintWithFIPS.EnrollCallBack() {
        public void messageInfo(String info) { msgs.add(info); }
        public void onComplete(boolean ok, byte[] t, int id, int st) { done.add(new Object[]{ok, t, id, st}); }
    };

    @Test
    public void asyncEnrollReturnsTemplateAndId() throws Exception {
        fips.setEnrollCallBack(enrollCb);
        fips.startEnroll();
        Fingers.await(() -> !done.isEmpty());
        assertEquals(true, done.get(0)[0]);
        assertEquals(256, ((byte[]) done.get(0)[1]).length);
        assertEquals(1, done.get(0)[2]);
    }

    @Test
    public void stopCancelsWaitingEnrollAndBusyIsReported() throws Exception {
        api.setFinger(null);
        fips.setEnrollCallBack(enrollCb);
        fips.startEnroll();
        // The second start arrives while the first enroll waits for a finger, so it is refused
        // with the busy message.
        fips.startEnroll();
        fips.stopEnroll();
        Fingers.await(() -> !done.isEmpty());
        // Stopping the waiting enroll completes it with no template and -2 as both the ID and the
        // status.
        assertArrayEquals(new Object[]{false, null, -2, -2}, done.get(0));
        assertTrue(msgs.contains("Fingerprint module busy"));
        assertTrue(msgs.contains("stop"));
    }

    @Test
    public void asyncCaptureReturnsTemplate() throws Exception {
        fips.setPtCaptureCallBack(new FingerprintWithFIPS.PtCaptureCallBack() {
            public void messageInfo(String info) { }
            public void onComplete(boolean ok, byte[] t, int st) { done.add(new Object[]{ok, t, st}); }
        });
        fips.startPtCapture();
        Fingers.await(() -> !done.isEmpty());
        assertEquals(true, done.get(0)[0]);
        assertEquals(256, ((byte[]) done.get(0)[1]).length);
    }

    @Test
    public void asyncIdentificationFindsEnrolledFingerOnly() throws Exception {
        enrollSync();
        fips.setIdentificationCallBack(new FingerprintWithFIPS.IdentificationCallBack() {
            public void messageInfo(String info) { }
            public void onComplete(boolean ok, int id, int st) { done.add(new Object[]{ok, id, st}); }
        });
        fips.startIdentification();
        Fingers.await(() -> done.size() == 1);
        api.setFinger(b);
        fips.startIdentification();
        Fingers.await(() -> done.size() == 2);
        assertArrayEquals(new Object[]{true, 1, 0}, done.get(0));
        // Finger b finds no match: ok false, with -3 as both ID and status.
        assertArrayEquals(new Object[]{false, -3, -3}, done.get(1));
    }

    @Test
    public void asyncTemplateVerifyMatchesSameFinger() throws Exception {
        byte[] tpl = enrollSync();
        fips.setTemplateVerifyCallBack(new FingerprintWithFIPS.TemplateVerifyCallBack() {
            public void messageInfo(String info) { }
            public void onComplete(boolean ok, int st) { done.add(new Object[]{ok, st}); }
        });
        // The template is passed as chars converted by StringUtility.bytesTochars.
        fips.startTemplateVerify(StringUtility.bytesTochars(tpl, tpl.length));
        Fingers.await(() -> !done.isEmpty());
        assertArrayEquals(new Object[]{true, 0}, done.get(0));
    }

    @Test
    public void encryptionWithGivenKeyRoundTrips() {
        byte[] data = "twenty bytes of txt".getBytes();
        // With an 8-character key, the first 16 bytes encrypt to 16 bytes.
        byte[] enc = fips.Encryption(data, 16, "12345678");
        assertEquals(16, enc.length);
        assertArrayEquals(Arrays.copyOf(data, 16), fips.decryption(enc, 16, "12345678".getBytes()));
        // The text is 19 bytes long, so with the 24-character key the result is rounded up to 24
        // bytes, and decrypting gives the text followed by five zero bytes.
        byte[] enc3 = fips.Encryption(data, data.length, "0123456789abcdefghijklmn");
        assertEquals(24, enc3.length);
        assertArrayEquals(Arrays.copyOf(data, 24), fips.decryption(enc3, 24, "0123456789abcdefghijklmn"));
        // A 7-byte key makes decryption return null; the two-argument Encryption also returns null
        // here.
        assertNull(fips.decryption(enc, 16, new byte[7]));
        assertNull(fips.Encryption(data, 16));
    }
}
