/*
 * Drives UsbLinuxDeviceAPI through connect, power, inventory, memory access, user-mode settings
 * and free, against the tags loaded into the shared DeviceAPI singleton. It also checks that an
 * unplugged reader refuses init.
 */
package com.rscja.deviceapi.linux.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UsbLinuxDeviceAPITest {
    static final String EPC = "E20000000000000000000077";
    /**
     * DeviceAPI is obtained as a single shared instance, so tag and plug settings made here are
     * seen by every other test that uses it.
     */
    final DeviceAPI dev = DeviceAPI.getInstance();

    @Test
    public void usbReaderInventoriesReadsWritesAndReportsItsMode() throws Exception {
        // The fourth value, 0102030405060708, is what the bank-3 reads below start from.
        dev.setUhfTags(new DeviceAPI.UhfTag(null, EPC, "E2801170200000000000000D", "0102030405060708", "0000000000000000", -60.5, 1));
        UsbLinuxDeviceAPI r = new UsbLinuxDeviceAPI();
        assertTrue(r.init(null));
        assertEquals(ConnectionState.CONNECTED, r.getConnectStatus());
        assertTrue(r.setPower(20));
        assertEquals(20, r.getPower());

        List<UHFTAGInfo> tags = Collections.synchronizedList(new ArrayList<>());
        // With duplicate filtering on, 300 ms of inventory must still deliver the one tag exactly
        // once.
        r.setFilterRepeatData(1);
        r.setInventoryCallback(tags::add);
        assertTrue(r.startInventoryTag());
        Thread.sleep(300);
        assertTrue(r.stopInventory());
        assertEquals(1, tags.size());
        assertEquals(EPC, tags.get(0).getEPC());

        // Four words from word 0 are 8 bytes, i.e. 16 hex digits.
        assertEquals("0102030405060708", r.readData("00000000", 3, 0, 4));
        // Writing one word at word 1 replaces bytes 2 and 3 (0304), so two words from word 0 read
        // back as 0102ABCD.
        assertTrue(r.writeData("00000000", 3, 1, 1, "ABCD"));
        assertEquals("0102ABCD", r.readData("00000000", 3, 0, 2));

        assertEquals(EPC, r.inventorySingleTag().getEPC());
        assertTrue(r.setEPCAndTIDUserMode(2, 4));
        InventoryModeEntity mode = r.getEPCAndTIDUserMode();
        assertEquals(2, mode.getUserOffset());
        assertEquals(4, mode.getUserLength());
        assertTrue(r.free());
        assertEquals(ConnectionState.DISCONNECTED, r.getConnectStatus());
    }

    @Test
    public void unpluggedReaderDoesNotConnect() {
        dev.setUsbReaderPlugged(false);
        try {
            assertFalse(new UsbLinuxDeviceAPI().init(null));
        } finally {
            // Restores the plug state in finally, so a failed assertion cannot leave the shared
            // instance unplugged for later tests.
            dev.setUsbReaderPlugged(true);
        }
    }
}
