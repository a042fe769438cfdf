// Stand-in for an Ax fixed reader at the far end of a TCP link: listens on 127.0.0.1 and answers
// A5 5A frames (A1 config sub-commands, inventory 82/8C) from its own state.
package com.rscja.deviceapi;

import static standin.UhfReader.frame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AxReaderPeer implements Runnable {
    private final ServerSocket server;
    private final List<byte[]> field = new ArrayList<byte[]>();
    private volatile Socket client;
    public volatile boolean silent = false;
    public volatile String model = "A4_RK_3568_110";
    public final byte[] gpi = {0, 0};
    public final byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    /** The Ethernet setting as sent: IPv4, gateway, subnet mask, DNS 1 and 2 (4 bytes each), port. */
    public byte[] ethernet = Arrays.copyOf(new byte[]{(byte) 192, (byte) 168, 1, 100}, 24);
    /** The Wi-Fi setting as sent: SSID and password (each after its length), security, proxy, static flag, then
     * for a static IP the addresses and port as in the Ethernet setting. */
    public byte[] wifi = new byte[5];
    /** The network set up last: 0 Ethernet, 1 Wi-Fi. */
    public int networkType = 0;
    public boolean rs232 = false;
    public int reboots = 0;

    public AxReaderPeer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "AxReaderPeer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Puts a tag in front of the reader: PC + EPC (+ TID + USER) record as the reader reports it. */
    public synchronized void addTag(byte[] record) {
        field.add(record);
    }

    public void close() throws IOException {
        server.close();
        Socket c = client;
        if (c != null) c.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket s = server.accept();
                client = s;
                serve(s.getInputStream(), s.getOutputStream());
            }
        } catch (IOException e) {
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            buf.write(b);
            byte[] f = buf.toByteArray();
            if (f.length >= 8 && b == 0x0A && f.length == (((f[2] & 0xFF) << 8) | (f[3] & 0xFF))) {
                buf.reset();
                byte[] data = new byte[f.length - 8];
                System.arraycopy(f, 5, data, 0, data.length);
                if (!silent) answer(f[4] & 0xFF, data, out);
            } else if (f.length > 2048 || (f.length == 1 && b != 0xA5)) {
                buf.reset();
            }
        }
    }

    private synchronized void answer(int cmd, byte[] d, OutputStream out) throws IOException {
        if (cmd == 0x82) {
            for (byte[] tag : field) out.write(frame(0x83, tag));
            return;
        }
        if (cmd == 0x8C) {
            out.write(frame(0x8D, new byte[]{1}));
            return;
        }
        if (cmd != 0xA1 || d.length == 0) return;
        byte[] r;
        switch (d[0]) {
            case 0x42:
                byte[] m = model.getBytes();
                r = new byte[3 + m.length];
                r[2] = (byte) m.length;
                System.arraycopy(m, 0, r, 3, m.length);
                break;
            case 0x14:
                r = new byte[]{0, 0, gpi[0], gpi[1]};
                break;
            case 0x30:
                System.arraycopy(d, 1, mac, 0, 6);
                r = new byte[2];
                break;
            case 0x31:
                r = new byte[8];
                System.arraycopy(mac, 0, r, 2, 6);
                break;
            case 0x18:
            case 0x19:
                networkType = d[0] - 0x18;
                if (networkType == 0) ethernet = Arrays.copyOfRange(d, 1, d.length);
                else wifi = Arrays.copyOfRange(d, 1, d.length);
                r = new byte[2];
                break;
            case 0x36:
                r = json("\"networkType\":" + networkType + ","
                        + (networkType == 0 ? addresses(ethernet, 0, "ipv4", "ipv4dns") : wifi("ipv4", "ipv4dns")));
                break;
            case 0x35:
                r = json(wifi("ip", "dns"));
                break;
            case 0x29:
                reboots++;
                r = new byte[2];
                break;
            case 0x40:
            case 0x41:
                rs232 = d[0] == 0x40;
                r = new byte[2];
                break;
            default:
                r = new byte[]{0, 0, 1};
                r[0] = d[0];
                out.write(frame(0xA2, r));
                return;
        }
        r[0] = d[0];
        r[1] = 1;
        out.write(frame(0xA2, r));
    }

    /** A reply of status and JSON text. */
    private static byte[] json(String members) {
        byte[] j = ("{" + members + "}").getBytes();
        byte[] r = new byte[2 + j.length];
        System.arraycopy(j, 0, r, 2, j.length);
        return r;
    }

    /** The IPv4, gateway, subnet mask and DNS addresses of a setting from offset i, under the given key names. */
    private static String addresses(byte[] s, int i, String ip, String dns) {
        String[] a = new String[5];
        for (int k = 0; k < 5; k++)
            a[k] = (s[i + 4 * k] & 0xFF) + "." + (s[i + 4 * k + 1] & 0xFF) + "." + (s[i + 4 * k + 2] & 0xFF) + "." + (s[i + 4 * k + 3] & 0xFF);
        return "\"" + ip + "\":\"" + a[0] + "\",\"gateway\":\"" + a[1] + "\",\"subnetMask\":\"" + a[2] + "\",\""
                + dns + "1\":\"" + a[3] + "\",\"" + dns + "2\":\"" + a[4] + "\"";
    }

    /** The Wi-Fi setting's SSID and, for a static IP, its addresses. */
    private String wifi(String ip, String dns) {
        int n = wifi[0] & 0xFF, flag = n + 2 + (wifi[n + 1] & 0xFF) + 2;
        String ssid = "\"ssid\":\"" + new String(wifi, 1, n) + "\"";
        return wifi[flag] == 1 ? ssid + "," + addresses(wifi, flag + 1, ip, dns) : ssid;
    }
}
