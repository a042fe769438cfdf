// Stand-in for a URx fixed UHF reader at the far end of a link (TCP or USB-to-UART): the UHF reader
// of UhfReader plus the URx frames of UHFProtocolParseUrxFromJava (network and IO configuration,
// antennas, dwell time, soft reset). listen() serves it on a loopback TCP port; otherwise hand it
// bytes with receive() and take its frames through the sink.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class UrxReader extends UhfReader {
    public byte[] inputs = {0, 0};
    private int workMode;
    private byte[] ip = new byte[6], destIp = new byte[6];
    private byte[] trigger = new byte[6], io = new byte[3], ant = {0, 1};
    private final int[] antTime = new int[16];
    private ServerSocket server;

    /** Serves the reader on 127.0.0.1; returns the port. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "UrxReader");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        inventory = false;
        if (server != null)
            server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                OutputStream os = s.getOutputStream();
                sink = data -> {
                    synchronized (os) {
                        try {
                            os.write(data);
                        } catch (IOException ignored) {
                        }
                    }
                };
                InputStream is = s.getInputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = is.read(buf)) > 0; )
                    receive(buf, n);
            } catch (IOException ignored) {
            }
            inventory = false;
        }
    }

    @Override
    protected void answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x28: ant = new byte[]{p[1], p[2]}; reply(0x29, 1); break;
            case 0x2A: reply(0x2B, ant); break;
            case 0x4A: antTime[p[0] & 0x0F] = u16(p, 1); reply(0x4B, 1); break;
            case 0x4C: reply(0x4D, 1, p[0], antTime[p[0] & 0x0F] >> 8, antTime[p[0] & 0x0F]); break;
            case 0x74: inventory = false; reply(0x75, 1); break;
            case 0xA1: config(p); break;
            default: super.answer(cmd, p);
        }
    }

    private void config(byte[] p) {
        switch (p[0]) {
            case 0x01: ip = Arrays.copyOfRange(p, 1, p.length); reply(0xA2, 1); break; // IP, port, then mask and gateway if sent
            case 0x02: reply(0xA2, concat(new byte[]{2}, ip)); break;
            case 0x03: destIp = Arrays.copyOfRange(p, 1, 7); reply(0xA2, 1); break;
            case 0x04: reply(0xA2, concat(new byte[]{4}, destIp)); break;
            case 0x05: workMode = p[1]; reply(0xA2, 1); break;
            case 0x06: reply(0xA2, 6, workMode); break;
            case 0x07: beep = p[1] == 1; reply(0xA2, 1); break;
            case 0x08: reply(0xA2, 8, beep ? 1 : 0); break;
            case 0x09: io = Arrays.copyOfRange(p, 1, 4); reply(0xA2, 1); break;
            case 0x0A: reply(0xA2, 0x0A, inputs[0], inputs[1]); break;
            case 0x0B: trigger = Arrays.copyOfRange(p, 1, 7); reply(0xA2, 1); break;
            case 0x0C: reply(0xA2, concat(new byte[]{0x0C}, trigger)); break;
            default: break;
        }
    }
}
