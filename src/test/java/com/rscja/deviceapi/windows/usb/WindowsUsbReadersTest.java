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

    @BeforeClass
    public static void library() {
        String dll = new File(System.getProperty("jna.library.path"), "libUHFAPI.so").getAbsolutePath();
        UsbApiLoader.getInstance().setDllPath(dll);
        Native.load(dll, TagReaderStub.class).stub_set_link(1);
    }

    @Test
    public void hfAndPsamReadersRunOnTheWindowsBuild() {
        UsbHF14443AReader a = new UsbHF14443AReader();
        assertTrue(a.connect());
        assertNotNull(a.requestTypeA(0x26));
        assertTrue(a.authentication((byte) 0x60, (byte) 1, StringUtility.hexString2Bytes("FFFFFFFFFFFF")));
        byte[] data = new byte[16];
        data[0] = 0x42;
        assertTrue(a.writeBlock((byte) 1, data));
        assertArrayEquals(data, a.readBlock((byte) 1));

        UsbHF14443BReader b = new UsbHF14443BReader();
        assertEquals(12, b.resetTypeB().length);
        assertEquals(8, b.getUidTypeB().length);

        UsbHF15693Reader v = new UsbHF15693Reader();
        HF15693RequestEntity tag = v.request15693();
        assertTrue(v.write(tag, 0, StringUtility.hexString2Bytes("01020304")));
        assertEquals("01020304", StringUtility.bytes2HexString(v.read(tag, 0)));

        UsbPsamReader p = new UsbPsamReader();
        assertTrue(p.init((byte) 1));
        assertEquals(0x3B, p.reset((byte) 1)[0]);
        assertEquals("9000", StringUtility.bytes2HexString(p.transferCmd((byte) 1, StringUtility.hexString2Bytes("00A40000023F00"))));
        a.disconnect();
    }
}
