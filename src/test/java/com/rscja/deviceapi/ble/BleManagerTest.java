/*
 * Runs BleManager against a native GATT library loaded through JNA. Its ReaderSide functions play
 * the reader: they queue tag records, press keys, drop the link and report beep state. Each test
 * connects to the same address, and close runs after every test so the next connect starts from a
 * released link. Connection states reach the tests through the callback passed to connect and are
 * collected in states.
 */
package com.rscja.deviceapi.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.UHFProtocolParser;
import com.rscja.deviceapi.datahandle.CmdInfo;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.utility.StringUtility;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BleManagerTest {
    /** The reader's side of the GATT stand-in. */
    interface ReaderSide extends Library {
        void gatt_stub_add_tag(byte[] rec, int len);

        void gatt_stub_press_key(int code);

        void gatt_stub_drop_link();

        int gatt_stub_beep();
    }

    static ReaderSide reader;
    static final String MAC = "C0:01:02:03:04:05";
    final List<ConnectionState> states = new ArrayList<>();
    final BleManager ble = new BleManager();

    @BeforeClass
    public static void load() {
        // Loaded once per class; JNA binds each ReaderSide method to the native function of the
        // same name.
        reader = Native.load("MyGATTLib", ReaderSide.class);
    }

    @After
    public void close() {
        ble.close();
    }

    @Test
    public void connectsSendsCommandsReceivesTagsAndKeys() {
        UHFProtocolParser parser = new UHFProtocolParser();
        assertTrue(ble.connect(MAC, (s, o) -> states.add(s)));
        assertEquals(ConnectionState.CONNECTED, ble.getState());

        CmdInfo version = ble.sendCommand(parser.getVersionSendData());
        // The reply is split into command and data, and its raw bytes stay in frame, which
        // parseBeepData reads below.
        assertEquals(0x03, version.cmd);
        assertArrayEquals(new byte[]{2, 1, 7}, version.data);
        assertTrue(parser.parseBeepData(ble.sendCommand(parser.getBeepSendData(false)).frame));
        // The beep disabled by the request reads back as 0 on the reader side.
        assertEquals(0, reader.gatt_stub_beep());

        // PC 0x1800 gives 0x18 >> 3 = 3 EPC words, so the six bytes E20011223344 are the EPC and
        // FDA7 ends the record.
        byte[] rec = StringUtility.hexString2Bytes("1800E20011223344FDA7");
        reader.gatt_stub_add_tag(rec, rec.length);
        List<UHFTAGInfo> tags = new ArrayList<>();
        ble.getResponseBuffer().setInventoryCallback(tags::add);
        // The tag reply reaches the callback before write returns, so tags can be checked at once.
        assertTrue(ble.write(StringUtility.hexString2Bytes("A55A0008E0E80D0A")));
        assertEquals("E20011223344", tags.get(0).getEPC());

        int[] key = {0};
        ble.getResponseBuffer().setKeyEventCallback(new KeyEventCallback() {
            public void onKeyDown(int keyCode) { key[0] = keyCode; }

            public void onKeyUp(int keyCode) { }
        });
        reader.gatt_stub_press_key(2);
        assertEquals(2, key[0]);

        assertTrue(ble.disconnect());
        // After disconnect, write refuses, and the last state the callback received is
        // DISCONNECTED.
        assertFalse(ble.write(parser.getVersionSendData()));
        assertEquals(ConnectionState.DISCONNECTED, states.get(states.size() - 1));
    }

    @Test
    public void tagFramesQueueWithoutCallbackAndLinkLossIsReported() {
        assertTrue(ble.connect(MAC, (s, o) -> states.add(s)));
        byte[] rec = StringUtility.hexString2Bytes("1800E20011223344FDA7");
        reader.gatt_stub_add_tag(rec, rec.length);
        ble.write(StringUtility.hexString2Bytes("A55A0008E0E80D0A"));
        // With no inventory callback set, the tag reply is kept as the latest response, command
        // 0xE1.
        assertEquals(0xE1, ble.getLatestResponse().cmd);

        reader.gatt_stub_drop_link();
        // The dropped link sets DISCONNECTED without any disconnect call, and later commands get
        // null.
        assertEquals(ConnectionState.DISCONNECTED, ble.getState());
        assertNull(ble.sendCommand(new UHFProtocolParser().getVersionSendData()));
    }

    @Test
    public void badAddressFailsAndAllowsRetry() {
        // A malformed address fails without leaving the manager in a state that blocks the next
        // connect; a null callback is accepted.
        assertFalse(ble.connect("C0-01-02", null));
        assertEquals(ConnectionState.DISCONNECTED, ble.getState());
        assertTrue(ble.connect(MAC, null));
    }
}
