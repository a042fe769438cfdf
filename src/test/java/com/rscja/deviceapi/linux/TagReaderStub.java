package com.rscja.deviceapi.linux;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;

/** Control functions of the libTagReader stand-in (stubs/native): the tags in front of the reader, the link. */
public interface TagReaderStub extends Library {
    File FILE = new File(System.getProperty("jna.library.path", "target/native"), "libTagReader.so");
    TagReaderStub LIB = Native.load(FILE.getAbsolutePath(), TagReaderStub.class);

    int stub_put_tag(byte[] epc, int epcBytes, byte[] tid, byte[] user, int userBytes, byte[] pwds, int rssi, int ant);

    void stub_clear_tags();

    void stub_set_link(int up);
}
