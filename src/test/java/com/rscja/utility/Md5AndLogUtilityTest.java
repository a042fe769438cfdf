/*
 * Tests the MD5 helpers and the logging utility without Android. Digests of a byte array and of a
 * file holding the same bytes must match, and a missing file gives an empty string. The log level
 * is clamped, and log lines reach the file only while writing is switched on.
 */
package com.rscja.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class Md5AndLogUtilityTest {

    @Test
    public void md5OfBytesAndOfFileAgreeAcrossBlocks() throws Exception {
        byte[] data = new byte[10000];
        // Each byte is the low eight bits of i*10, so the pattern repeats every 128 bytes across
        // the 10000.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 10);
        File f = File.createTempFile("md5", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        // This digest starts with three zero digits, which both keep: 32 hex digits.
        assertEquals("000c9c7149a7c6d2c1b89d414e4e972a", Md5Util.bytesMd5(data));
        assertEquals("000c9c7149a7c6d2c1b89d414e4e972a", Md5Util.fileMd5(f.getPath()));
        // The known digest of "abc" checks the hex output on a short input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.bytesMd5("abc".getBytes()));
        // A missing file gives an empty string, not an exception.
        assertEquals("", Md5Util.fileMd5(new File(f.getPath() + ".missing").getPath()));
    }

    @Test
    public void levelIsClampedAndLogFileAppendsOrCovers() throws Exception {
        int level = LogUtility.getLevel();
        // Levels above 4 become 4 and levels below 0 become 0; the old level is restored
        // afterwards for other tests.
        LogUtility.setLevel(7);
        assertEquals(4, LogUtility.getLevel());
        LogUtility.setLevel(-1);
        assertEquals(0, LogUtility.getLevel());
        LogUtility.setLevel(level);

        File old = LogUtility.file;
        // The static file field is swapped for a temp file and restored at the end. Passing true
        // appends and false overwrites, as "ab" then "c" shows.
        LogUtility.file = File.createTempFile("log", ".txt");
        LogUtility.file.deleteOnExit();
        LogUtility.WriterFile("a", true);
        LogUtility.WriterFile("b", true);
        assertEquals("ab", new String(Files.readAllBytes(LogUtility.file.toPath())));
        LogUtility.WriterFile("c", false);
        assertEquals("c", new String(Files.readAllBytes(LogUtility.file.toPath())));
        LogUtility.file = old;
    }

    @Test
    public void logLinesAreAppendedToTheFileWhileWriteLogIsOn() throws Exception {
        File f = File.createTempFile("log", ".txt");
        f.deleteOnExit();
        // Each line is two spaces, prefix plus tag, "==>", the message and CRLF. A message logged
        // after writing is turned off does not reach the file.
        LogUtility.setWriteLog(true, "T_", f.getPath());
        LogUtility.myLogErr("A", "one");
        LogUtility.myLogV("B", "two");
        LogUtility.setWriteLog(false, "CW_API_", f.getPath());
        LogUtility.myLogErr("C", "three");
        // Points the log back at "uhfLog.txt" with the "CW_API_" prefix so later tests do not
        // write into the temp file.
        LogUtility.setWriteLog(false, "CW_API_", "uhfLog.txt");
        String log = new String(Files.readAllBytes(f.toPath()));
        // other tests' threads may log while the switch is on, so only these lines are looked for
        assertTrue(log, log.contains("  T_A==>one\r\n") && log.contains("  T_B==>two\r\n") && !log.contains("three"));
    }
}
