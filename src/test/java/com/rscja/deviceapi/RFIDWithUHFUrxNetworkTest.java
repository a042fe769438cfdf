/*
 * Tests RFIDWithUHFUrxNetwork over a TCP link to an in-process UrxReader that listens on a
 * loopback port. setUp adds one tag, starts the listener and records every connection status in a
 * list. tearDown frees the reader API and closes the listener. The settings, inventory, lock and
 * extra checks are shared with the USB-to-UART test through UrxJobs, and this file supplies its
 * own argument values.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.socket.SocketManage;

import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowRealSleep;
import standin.UrxReader;

/** RFIDWithUHFUrxNetwork against the URx reader stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleep.class)
public class RFIDWithUHFUrxNetworkTest {
    static final String HOST = "127.0.0.1", EPC = UHFProtocolParseUrxTest.EPC, TID = UHFProtocolParseUrxTest.TID;
    private final UrxReader reader = new UrxReader();
    private final RFIDWithUHFUrxNetwork uhf = new RFIDWithUHFUrxNetwork();
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    /**
     * Set from reader.listen(), so each test connects to whatever port the listener was given.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        reader.addTag(EPC, TID, "0011223344556677");
        port = reader.listen();
        uhf.setConnectionStatusCallback((status, o) -> statuses.add(status));
    }

    @After
    public void tearDown() throws Exception {
        uhf.free();
        reader.close();
    }

    @Test
    public void connectsWithStoredAddressAndFrees() {
        uhf.setIPAndPort(HOST, port);
        assertTrue(uhf.init(RuntimeEnvironment.getApplication()));
        assertEquals(ConnectionStatus.CONNECTED, uhf.getConnectStatus());
        // The callback sees CONNECTING before CONNECTED, with nothing in between.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED), statuses);
        assertTrue(uhf.free());
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
        assertEquals(ConnectionStatus.DISCONNECTED, statuses.get(statuses.size() - 1));
        // Once freed, getPower returns -1 instead of a cached value.
        assertEquals(-1, uhf.getPower());
        // With only the host given, init still connects, after the port was set earlier with
        // setIPAndPort.
        assertTrue(uhf.init(HOST));
        assertEquals("V2.10.5", uhf.getVersion());
    }

    @Test
    public void initFailsWhenNoReaderListens() throws Exception {
        int closed;
        // Binds an ephemeral port and closes it at once, so nothing is listening when init tries
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertFalse(uhf.init(HOST, closed));
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
    }

    @Test
    public void connectingToAnotherReaderMovesTheLink() throws Exception {
        UrxReader other = new UrxReader();
        SocketManage link = new SocketManage();
        try {
            assertTrue(link.connect(HOST, port));
            // Connecting the same SocketManage to a second reader moves the link. The version
            // request reaches only the second reader, and the first receives nothing.
            assertTrue(link.connect(HOST, other.listen()));
            assertNotNull(link.sendAndReceive(UHFProtocolParseUrxFromJava.getInstance().getVersionSendData()));
            assertEquals(1, other.received.size());
            assertTrue(reader.received.isEmpty());
        } finally {
            link.disconnect();
            other.close();
        }
    }

    @Test
    public void readerSettings() {
        assertTrue(uhf.init(HOST, port));
        // The same UrxJobs.readerSettings check runs in the USB-to-UART test with different
        // values.
        UrxJobs.readerSettings(uhf, 20, 0x08, 915.25f, 1, 3, new char[]{1, 2, 1, 1, 4, 0, 15, 1, 2, 1, 3, 2, 1, 4}, 0, 2, 10);
    }

    @Test
    public void inventoriesAndTagMemory() throws Exception {
        reader.addTag("300833B2DDD9014000000001", "E2785E4F70720F7DF87DE10E", "0000");
        assertTrue(uhf.init(HOST, port));
        assertEquals(EPC, uhf.inventorySingleTag().getEPC());
        // Selects tags whose EPC has 3008 in the 16 bits at bit 32. The tag added above matches.
        // The zero-length filter after the check clears the selection again.
        assertTrue(uhf.setFilter(1, 32, 16, "3008"));
        UrxJobs.inventory(uhf, "300833B2DDD9014000000001");
        assertTrue(uhf.setFilter(1, 32, 0, ""));

        assertEquals("0011223344556677", uhf.readData("00000000", 1, 32, 96, EPC, 3, 0, 4));
        // Filtered on EPC: words 0 and 1 are written, word 2 is block-written and word 3 is
        // erased, which gives AAAABBBBCCCC0000.
        assertTrue(uhf.writeData("00000000", 1, 32, 96, EPC, 3, 0, 2, "AAAABBBB"));
        assertTrue(uhf.blockWriteData("00000000", 1, 32, 96, EPC, 3, 2, 1, "CCCC"));
        assertTrue(uhf.eraseData("00000000", 1, 32, 96, EPC, 3, 3, 1));
        assertEquals("AAAABBBBCCCC0000", uhf.readData("00000000", 1, 32, 96, EPC, 3, 0, 4));
        UrxJobs.lock(uhf);
        assertTrue(uhf.writeData("12345678", 3, 0, 1, "FFFF"));
        // The first kill password is refused. After the second succeeds, inventory returns the tag
        // added in this test, not EPC.
        assertFalse(uhf.killTag("00000002"));
        assertTrue(uhf.killTag("00000001"));
        assertEquals("300833B2DDD9014000000001", uhf.inventorySingleTag().getEPC());
    }

    @Test
    public void urxExtras() {
        assertTrue(uhf.init(HOST, port));
        // The reader IP and destination IP are each set and then read back through their getters.
        assertTrue(uhf.setUhfReaderIP(new UhfIpConfig(HOST, 8888)));
        assertEquals(HOST, uhf.getUhfReaderIP().getIp());
        assertTrue(uhf.setDestIP(new UhfIpConfig(HOST, 9090)));
        assertEquals(9090, uhf.getDestIP().getPort());
        UrxJobs.urxExtras(uhf, reader, new byte[]{1, 0, 1, 0, 0, 0, 0, 0, 1}, (byte) 1, 500, new int[]{1, 300, 600, 0},
                new byte[]{0, 1}, (byte) 1);
    }
}
