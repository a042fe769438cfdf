package com.rscja.deviceapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.testing.BleReaderPeer;
import com.rscja.deviceapi.testing.UhfReaderPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    final UhfReaderPeer reader = new UhfReaderPeer();

    @Test
    public void connectsAndReadsBattery() {
        BleReaderPeer peer = BleReaderPeer.attach("00:11:22:33:44:01", reader);
        BluetoothReader r = BluetoothReader.getInstance();
        assertTrue(r.init(RuntimeEnvironment.getApplication()));
        List<ConnectionStatus> seen = new ArrayList<>();
        r.connect(peer.mac, (s, d) -> seen.add(s));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionStatus.CONNECTED, r.getConnectStatus());
        assertEquals(87, r.getBattery());
        assertTrue(r.free());
    }
}
