/*
 * Runs the BluetoothReader singleton against a simulated GATT peer under Robolectric; the peer is
 * backed by a UhfReaderPeer that answers reader commands. Before each test, a fresh peer is
 * attached under a new MAC address. The reader is then initialised and connected with a callback
 * that records every status it reports. The main looper is then drained so that connection
 * callbacks have run before the test body starts. After each test the shared reader is freed,
 * which must succeed before the next test's setup can connect again.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.testing.GattReaderPeer;
import com.rscja.deviceapi.testing.UhfReaderPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    /**
     * Static so the count survives JUnit's new instance per test; the first test gets MAC
     * 00:11:22:33:44:01, the next 00:11:22:33:44:02, and so on.
     */
    static int macSeq;
    final UhfReaderPeer reader = new UhfReaderPeer();
    /**
     * getInstance hands every test the same reader, so state carried over between tests is only
     * cleared by free in the teardown.
     */
    final BluetoothReader bluetoothReader = BluetoothReader.getInstance();
    final List<ConnectionStatus> seen = new ArrayList<>();
    GattReaderPeer peer;

    @Before
    public void connect() {
        peer = GattReaderPeer.attach(String.format("00:11:22:33:44:%02X", ++macSeq), reader);
        assertTrue(bluetoothReader.init(RuntimeEnvironment.getApplication()));
        bluetoothReader.connect(peer.mac, (s, d) -> seen.add(s));
        // The connect call queues its CONNECTED report on the main looper; without draining it
        // here, tests would start before the link is up.
        idle();
    }

    @After
    public void free() {
        assertTrue(bluetoothReader.free());
    }

    static void idle() {
        // Robolectric's main looper is paused, so posted tasks run only when idled explicitly like
        // this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectReportsStatusAndDisconnects() {
        assertEquals(ConnectionStatus.CONNECTED, bluetoothReader.getConnectStatus());
        bluetoothReader.disconnect();
        assertEquals(ConnectionStatus.DISCONNECTED, bluetoothReader.getConnectStatus());
        // No idle follows disconnect, so this expects the DISCONNECTED report to be delivered
        // during the disconnect call itself.
        assertEquals(List.of(ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), seen);
    }

    @Test
    public void connectWithoutCallbackReportsToStatusCallback() {
        bluetoothReader.disconnect();
        List<ConnectionStatus> later = new ArrayList<>();
        // Set after connect without a callback, this callback must receive every status change of
        // the next connection.
        bluetoothReader.setConnectionStatusCallback((s, d) -> later.add(s));
        bluetoothReader.connect(peer.mac);
        idle();
        assertEquals(ConnectionStatus.CONNECTED, bluetoothReader.getConnectStatus());
        // Dropping the link from the peer side must also reach the status callback, and battery
        // queries then return -1 instead of a level.
        peer.drop();
        assertEquals(List.of(ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), later);
        assertEquals(-1, bluetoothReader.getBattery());
    }

    @Test
    public void scanReportsAdvertisingDevicesUntilStopped() {
        List<BluetoothDevice> found = new ArrayList<>();
        bluetoothReader.startScanBTDevices((device, rssi, record) -> found.add(device));
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(peer.mac);
        // Delivers one advertisement at RSSI -40 to every LE scan callback the reader registered
        // with the shadow adapter.
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            cb.onLeScan(dev, -40, new byte[]{2, 1, 6});
        bluetoothReader.stopScanBTDevices();
        assertEquals(List.of(dev), found);
        // Stopping the scan must also unregister the reader's LE callback from the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void keysOneToThreeGoDownAndKeyFourGoesUp() {
        List<String> keys = new ArrayList<>();
        bluetoothReader.setKeyEventCallback(new KeyEventCallback() {
            public void onKeyDown(int k) { keys.add("down" + k); }
            public void onKeyUp(int k) { keys.add("up" + k); }
        });
        peer.chunk = 5; // each key frame arrives split over two notifications
        // Frames for keys 1 to 5 are sent; the assertion expects keys 1 to 3 as key-down, key 4 as
        // key-up and nothing for key 5.
        for (int k = 1; k <= 5; k++)
            peer.send(UhfReaderPeer.keyFrame(k));
        // Key events are only seen after the looper is drained, so the callback runs on the main
        // thread.
        idle();
        assertEquals(List.of("down1", "down2", "down3", "up4"), keys);
    }

    @Test
    public void batteryBeepAndBarcode() {
        // 87, the beep flag and "ABC" are the values the simulated reader answers with.
        assertEquals(87, bluetoothReader.getBattery());
        assertTrue(bluetoothReader.setBeep(true));
        assertTrue(reader.beep);
        assertEquals("ABC", bluetoothReader.scanBarcode());
        assertEquals("ABC", new String(bluetoothReader.scanBarcodeToBytes()));
    }

    @Test
    public void replyEndsWhereCrAndLfArriveInSeparateNotifications() {
        peer.chunk = 9; // battery reply is 10 bytes: 0D closes the first notification, 0A opens the next
        assertEquals(87, bluetoothReader.getBattery());
    }

    @Test
    public void rawDataGoesOutAndUnsolicitedDataToTheListener() {
        List<byte[]> got = new ArrayList<>();
        bluetoothReader.setOnDataChangeListener(got::add);
        // Builds a command frame of type 0xE4 with one payload byte; the peer's reply is a 0xE5
        // frame carrying that byte and the battery level 87.
        byte[] frame = UhfReaderPeer.frame(0xE4, (byte) 1);
        assertTrue(bluetoothReader.sendData(frame));
        // The reply goes to the data listener, not back through sendData, and is already there
        // with no looper drain.
        assertArrayEquals(UhfReaderPeer.frame(0xE5, (byte) 1, (byte) 87), got.get(0));
    }

    @Test
    public void renamesRemoteAndReadsVersions() {
        assertTrue(bluetoothReader.setRemoteBluetoothName("R2-NEW"));
        assertEquals("R2-NEW", peer.name);
        assertEquals("V1.23", bluetoothReader.getSTM32Version());
        // The version map is keyed by FIRMWARE, HARDWARE and SOFTWARE; getBleHardwareVersion must
        // agree with the HARDWARE entry.
        HashMap<String, String> v = bluetoothReader.getBluetoothVersion();
        assertEquals("FW1.0", v.get("FIRMWARE"));
        assertEquals("HW2.0", v.get("HARDWARE"));
        assertEquals("SW3.0", v.get("SOFTWARE"));
        assertEquals("HW2.0", bluetoothReader.getBleHardwareVersion());
    }
}
