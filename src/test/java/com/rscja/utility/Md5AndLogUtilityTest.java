package com.rscja.utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class Md5AndLogUtilityTest {

    @Test
    public void md5OfBytesAndOfFileAgreeAcrossBlocks() throws Exception {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File f = File.createTempFile("md5", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        assertEquals(32, Md5Util.bytesMd5(data).length());
        assertEquals(Md5Util.bytesMd5(data).replaceFirst("^0+", ""), Md5Util.fileMd5(f.getPath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.bytesMd5("abc".getBytes()));
        assertEquals("", Md5Util.fileMd5(new File(f.getPath() + ".missing").getPath()));
    }

    @Test
    public void levelIsClampedAndLogFileAppendsOrCovers() throws Exception {
        int level = LogUtility.getLevel();
        LogUtility.setLevel(7);
        assertEquals(4, LogUtility.getLevel());
        LogUtility.setLevel(-1);
        assertEquals(0, LogUtility.getLevel());
        LogUtility.setLevel(level);

        File old = LogUtility.file;
        LogUtility.file = File.createTempFile("log", ".txt");
        LogUtility.file.deleteOnExit();
        LogUtility.WriterFile("a", true);
        LogUtility.WriterFile("b", true);
        assertEquals("ab", new String(Files.readAllBytes(LogUtility.file.toPath())));
        LogUtility.WriterFile("c", false);
        assertEquals("c", new String(Files.readAllBytes(LogUtility.file.toPath())));
        LogUtility.file = old;
    }
}
