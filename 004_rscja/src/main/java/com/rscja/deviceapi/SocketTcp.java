package com.rscja.deviceapi;

import com.rscja.deviceapi.interfaces.ICheckConnectState;
import com.rscja.utility.UhfLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * TCP client socket of a reader link; a connect counts only once the checker has heard the peer.
 */
public class SocketTcp {
    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private UhfLogger log = null;
    private ICheckConnectState checker = null;

    public UhfLogger getLog() {
        return log;
    }

    public void setLog(UhfLogger log) {
        this.log = log;
    }

    public void setConnectStateChecker(ICheckConnectState checker) {
        this.checker = checker;
    }

    public synchronized boolean connect(String ip, int port) {
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), 3000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            close();
            return false;
        }
        if (checker != null && !checker.checkConnectState(outputStream, inputStream)) {
            close();
            return false;
        }
        return true;
    }

    public boolean send(byte[] data) {
        OutputStream out = outputStream;
        if (out == null || data == null) {
            return false;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns what has arrived, or null when nothing has; waits for data only when block is set. */
    public byte[] readData(boolean block) {
        InputStream in = inputStream;
        if (in == null) {
            return null;
        }
        try {
            if (!block && in.available() <= 0) {
                return null;
            }
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            return n > 0 ? Arrays.copyOf(buf, n) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }
}
