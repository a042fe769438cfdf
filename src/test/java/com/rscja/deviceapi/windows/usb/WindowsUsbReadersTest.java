/*
 * Runs the Windows USB HF 14443A, 14443B and 15693 readers, the PSAM reader and the UHF reader
 * against the stub library, loaded here through UsbApiLoader. Each reader's basic exchange is
 * checked on that build.
 */
package com.rscja.deviceapi.windows.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.HF15693RequestEntity;
import com.rscja.deviceapi.linux.TagReaderStub;
import com.rscja.utility.StringUtility;
import com.sun.jna.Native;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class WindowsUsbReadersTest {
    static final File DLL = new File(System.getProperty("jna.library.path", "target/native"), "libUHFAPI.so");
    /**
     * Loaded separately through JNA only to call the stub's control functions.
     */
    static final TagReaderStub WIN = Native.load(DLL.getAbsolutePath(), TagReaderStub.class);

    @BeforeClass
    public static void library() {
        // Points UsbApiLoader at the stub before any reader in this class is constructed.
        UsbApiLoader.getInstance().setDllPath(DLL.getAbsolutePath());
        WIN.stub_set_link(1);
    }

    @Test
    public void hfAndPsamReadersRunOnTheWindowsBuild() {
        UsbHF14443AReader a = new UsbHF14443AReader();
        assertTrue(a.connect());
        assertNotNull(a.requestTypeA(0x26));
        assertTrue(a.authentication((byte) 0x60, (byte) 1, StringUtility.hexString2Bytes("FFFFFFFFFFFF")));
        byte[] data = new byte[16];
        data[0] = 0x42;
        // A 16-byte block whose first byte is 0x42, read back whole to show the write took effect.
        assertTrue(a.writeBlock((byte) 1, data));
        assertArrayEquals(data, a.readBlock((byte) 1));
        assertNotNull(a.ratsTypeA());
        // Le 0xC8 requests 200 bytes; with the two status bytes the reply is 202.
        assertEquals(202, a.cpuCommand(StringUtility.hexString2Bytes("00B00000C8")).length);

        UsbHF14443BReader b = new UsbHF14443BReader();
        // Only lengths are checked here: a 12-byte reset answer and an 8-byte UID.
        assertEquals(12, b.resetTypeB().length);
        assertEquals(8, b.getUidTypeB().length);
        assertEquals(202, b.sendCommand(StringUtility.hexString2Bytes("00B00000C8")).length);

        UsbHF15693Reader v = new UsbHF15693Reader();
        HF15693RequestEntity tag = v.request15693();
        assertTrue(v.write(tag, 0, StringUtility.hexString2Bytes("01020304")));
        assertEquals("01020304", StringUtility.bytes2HexString(v.read(tag, 0)));

        UsbPsamReader p = new UsbPsamReader();
        // Slot 1 goes through init and then reset before transferCmd, the same order the Linux
        // PSAM test requires.
        assertTrue(p.init((byte) 1));
        assertEquals(0x3B, p.reset((byte) 1)[0]);
        assertEquals("9000", StringUtility.bytes2HexString(p.transferCmd((byte) 1, StringUtility.hexString2Bytes("00A40000023F00"))));
        a.disconnect();
    }

    @Test
    public void usbWindowsUhfReaderRunsOnTheWindowsBuild() {
        // Clears the tag list so the one tag put next is the only one the UHF reader can see.
        WIN.stub_clear_tags();
        WIN.stub_put_tag(StringUtility.hexString2Bytes("E20000000000000000000099"), 12, StringUtility.hexString2Bytes("E2801170200000000000000E"),
                StringUtility.hexString2Bytes("0102030405060708"), 8, null, -605, 1);
        UsbWindows u = new UsbWindows(DLL);
        assertTrue(u.init(null));
        assertTrue(u.setPower(25));
        assertEquals(25, u.getPower());
        // Two words from word 0 are four bytes, the first four of the USER value 0102030405060708.
        assertEquals("01020304", u.readData("00000000", 3, 0, 2));
        assertTrue(u.free());
    }
}
