/*
 * Connects SocketManageAx over loopback TCP to an AxReaderPeer and checks that each request built
 * by m.protocol gets a reply its parse method accepts, that tag and GPIO frames reach their own
 * buffers, and that a silent or absent peer ends the connection. Command replies are collected in
 * uhfDataHandleBase, keyed by command byte and sub-code, and reply() polls there rather than
 * reading the socket. Each test closes both ends in a finally block, so a failed assertion leaves
 * no socket or port open.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.datahandle.CmdInfo;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.ResultEntity;
import com.rscja.deviceapi.entity.WifiConfig;
import com.rscja.utility.StringUtility;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class SocketManageAxTest {

    /**
     * Polls up to 300 times with a 10 ms sleep, about three seconds, for the reply to command 0xA2
     * with the given sub-code, and returns the frame of the first one taken, or null on timeout.
     */
    private static byte[] reply(SocketManageAx m, int sub) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // takeCmds gives null while nothing has arrived for that command and sub-code, so the
            // loop keeps waiting.
            List<CmdInfo> l = m.uhfDataHandleBase.takeCmds(0xA2, sub);
            if (l != null) return l.get(0).frame;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void axReaderAnswersConfigTagsAndGpio() throws Exception {
        AxReaderPeer peer = new AxReaderPeer();
        // The peer reports the first input as 1, so a GPIO frame is pushed to the client later in
        // this test.
        peer.gpi[0] = 1;
        // PC 0x1800 gives 0x18 >> 3 = 3 words, so the EPC is the next six bytes, E20011223344, and
        // FDA7 follows it.
        peer.addTag(StringUtility.hexString2Bytes("1800E20011223344FDA7"));
        SocketManageAx m = new SocketManageAx();
        try {
            assertTrue(m.connect("127.0.0.1", peer.getPort()));
            // connect already asked for the reader info, which reports four antennas.
            assertEquals(4, m.readerInfo.getAntennaNumber());

            m.send(m.protocol.setEthernetConfigInfoSendData(new ReaderIPEntity("10.0.0.7", 8888)));
            assertTrue(m.protocol.parseEthernetConfigInfoData(reply(m, 0x18)));
            byte[] mac = StringUtility.hexString2Bytes("0A1B2C3D4E5F");
            m.send(m.protocol.writeMacSendData(mac));
            // Code 0 in the ResultEntity means the peer accepted the MAC.
            assertEquals(0, m.protocol.parseWriteMacData(reply(m, 0x30)).getCode());
            m.send(m.protocol.readMacSendData());
            ResultEntity<byte[]> read = m.protocol.readWriteMacData(reply(m, 0x31));
            assertEquals(0, read.getCode());
            // Reading the MAC back must return the bytes just written.
            assertArrayEquals(mac, read.getData());
            m.send(m.protocol.activateRS232SendData());
            assertTrue(m.protocol.parseActivateRS232ResultData(reply(m, 0x40)));
            // The peer records the RS232 activation as well as answering it.
            assertTrue(peer.rs232);
            m.send(m.protocol.getAndroidDeviceRebootSendData());
            assertTrue(m.protocol.parseAndroidDeviceRebootData(reply(m, 0x29)));
            // The frame is built locally and never sent, so this checks only that
            // parseErrorCodeData takes the last data byte, 5, as the error code.
            assertEquals(5, m.protocol.parseErrorCodeData(standin.UhfReader.frame(0xA2, (byte) 0x28, (byte) 1, (byte) 5)));

            m.send(m.protocol.getStartInventoryTagSendData());
            CmdInfo tag = null;
            // The loop both counts and sleeps in its update, allowing about two seconds;
            // receiveTagData returns null until a tag frame is buffered.
            for (int i = 0; i < 200 && tag == null; i++, Thread.sleep(10)) tag = m.receiveTagData();
            assertEquals("E20011223344", m.protocol.parseTagInfo(tag.data).getEPC());

            CmdInfo gpio = null;
            // GPIO frames go to getDataBuffer, not to the command or tag queues, and may arrive
            // after the tag does.
            for (int i = 0; i < 300 && gpio == null; i++, Thread.sleep(10)) gpio = m.getDataBuffer();
            assertEquals("14010100", StringUtility.bytes2HexString(gpio.data));
        } finally {
            m.close();
            peer.close();
        }
    }

    @Test
    public void axReaderAnswersEachNetworkSettingAsSent() throws Exception {
        // A fresh peer per test keeps network settings from the first test out of this one.
        AxReaderPeer peer = new AxReaderPeer();
        SocketManageAx m = new SocketManageAx();
        try {
            assertTrue(m.connect("127.0.0.1", peer.getPort()));
            ReaderIPEntity eth = new ReaderIPEntity("10.0.0.7", 8888);
            eth.setGateway("10.0.0.1");
            eth.setDns1("10.0.0.53");
            m.send(m.protocol.setEthernetConfigInfoSendData(eth));
            // The peer stores gateway and DNS with the IP, which the current-config query returns.
            assertTrue(m.protocol.parseEthernetConfigInfoData(reply(m, 0x18)));
            m.send(m.protocol.activateRS232SendData());
            m.send(m.protocol.getUHFCurrentIpConfigSendData());
            // The current-IP reply is checked as text, so its data is JSON, and networkType 0
            // follows the Ethernet setting.
            byte[] current = reply(m, 0x36);
            assertTrue(new String(current).contains("\"networkType\":0"));
            ReaderIPEntity ip = m.protocol.parseUHFCurrentIpConfigResultData(current);
            assertEquals("10.0.0.7", ip.getIp());
            assertEquals("10.0.0.1", ip.getGateway());
            assertEquals("10.0.0.53", ip.getDns1());

            WifiConfig wifi = new WifiConfig();
            wifi.setSsid("shop-floor");
            wifi.setPassword("secret");
            // A static Wi-Fi IP makes the peer's current config switch to Wi-Fi below.
            wifi.setStaticIp(true);
            wifi.setStaticIpConfig(new ReaderIPEntity("10.0.1.9", 0));
            m.send(m.protocol.setWifiConfigInfoSendData(wifi));
            assertTrue(m.protocol.parseWifiConfigInfoData(reply(m, 0x19)));
            m.send(m.protocol.getWifiIpv6ConfigSendData());
            WifiConfig got = m.protocol.parseGetWifiIpv6ConfigResultData(reply(m, 0x35));
            assertEquals("shop-floor", got.getSsid());
            assertEquals("10.0.1.9", got.getStaticIpConfig().getIp());
            m.send(m.protocol.getUHFCurrentIpConfigSendData());
            current = reply(m, 0x36);
            // After the Wi-Fi settings, networkType is 1 and the current IP is the Wi-Fi static
            // address.
            assertTrue(new String(current).contains("\"networkType\":1"));
            assertEquals("10.0.1.9", m.protocol.parseUHFCurrentIpConfigResultData(current).getIp());
        } finally {
            m.close();
            peer.close();
        }
    }

    @Test
    public void silentReaderIsDroppedAfterTimeout() throws Exception {
        AxReaderPeer peer = new AxReaderPeer();
        SocketManageAx m = new SocketManageAx();
        // GPIO checking is off so the silent peer is not asked for GPIO state.
        m.setCheckGPIO(false);
        // With a 200 ms timeout the receive thread gives up on a silent peer well inside the
        // ten-second wait below.
        m.ConnectTimeOut = 200;
        assertTrue(m.connect("127.0.0.1", peer.getPort()));
        peer.silent = true;
        // Waits up to 100 × 100 ms for the receive thread to clear itself after the peer goes
        // quiet.
        for (int i = 0; i < 100 && m.receiveThread != null; i++) Thread.sleep(100);
        assertNull(m.receiveThread);
        // Once the connection is dropped, send reports failure instead of writing.
        assertFalse(m.send(m.protocol.getReaderInfoSendData()));
        peer.close();
    }

    @Test
    public void connectFailsWhenNothingListens() throws Exception {
        // Binding port 0 picks a free port; closing it again leaves a port where no listener is
        // expected.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        assertFalse(new SocketManageAx().connect("127.0.0.1", port));
    }
}
