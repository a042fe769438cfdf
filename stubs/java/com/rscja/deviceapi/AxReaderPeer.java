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
import java.util.List;

public class AxReaderPeer implements Runnable {
    private final ServerSocket server;
    private final List<byte[]> field = new ArrayList<byte[]>();
    private volatile Socket client;
    public volatile boolean silent = false;
    public volatile String model = "A4_RK_3568_110";
    public final byte[] gpi = {0, 0};
    public final byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    public final byte[] ipv4 = {(byte) 192, (byte) 168, 1, 100};
    public boolean rs232 = false;
    public String ssid = "";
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
                System.arraycopy(d, 1, ipv4, 0, 4);
                r = new byte[2];
                break;
            case 0x36:
                String ip = (ipv4[0] & 0xFF) + "." + (ipv4[1] & 0xFF) + "." + (ipv4[2] & 0xFF) + "." + (ipv4[3] & 0xFF);
                byte[] json = ("{\"ipv4\":\"" + ip + "\",\"networkType\":" + (rs232 ? 2 : 0) + "}").getBytes();
                r = new byte[2 + json.length];
                System.arraycopy(json, 0, r, 2, json.length);
                break;
            case 0x19:
                ssid = new String(d, 2, d[1]);
                r = new byte[2];
                break;
            case 0x35:
                byte[] w = ("{\"ssid\":\"" + ssid + "\",\"ip\":\"" + (ipv4[0] & 0xFF) + "." + (ipv4[1] & 0xFF) + "."
                        + (ipv4[2] & 0xFF) + "." + (ipv4[3] & 0xFF) + "\"}").getBytes();
                r = new byte[2 + w.length];
                System.arraycopy(w, 0, r, 2, w.length);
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
}
