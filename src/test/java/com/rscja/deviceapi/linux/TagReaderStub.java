package com.rscja.deviceapi.linux;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;

import static com.rscja.utility.StringUtility.hexString2Bytes;

/** Control functions of the libTagReader stand-in (stubs/native): the tags in front of the reader, the link. */
public interface TagReaderStub extends Library {
    File FILE = new File(System.getProperty("jna.library.path", "target/native"), "libTagReader.so");
    TagReaderStub LIB = Native.load(FILE.getAbsolutePath(), TagReaderStub.class);

    int stub_put_tag(byte[] epc, int epcBytes, byte[] tid, byte[] user, int userBytes, byte[] pwds, int rssi, int ant);

    void stub_clear_tags();

    void stub_set_link(int up);

    void stub_set_temperature(int celsius);

    void stub_set_gpi(int gpi1, int gpi2);

    /** type 'A' (ISO 14443A), 'B' (ISO 14443B) or 'V' (ISO 15693): a new card with that UID in the HF field. */
    int stub_put_card(int type, byte[] uid, int uidBytes);

    /** A tag with an EPC, a TID, 8 bytes of USER (01..08), kill+access passwords (or none), at -60.5 dBm. */
    static void putTag(String epc, String tid, String pwds, int ant) {
        LIB.stub_put_tag(hexString2Bytes(epc), 12, hexString2Bytes(tid), hexString2Bytes("0102030405060708"), 8,
                pwds == null ? null : hexString2Bytes(pwds), -605, ant);
    }
}
