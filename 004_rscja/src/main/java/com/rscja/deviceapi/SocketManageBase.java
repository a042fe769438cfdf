package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.CmdInfo;
import com.rscja.deviceapi.datahandle.DataHandleBase;

/**
 * A reader link over TCP: the socket, the frame handle fed by the receive thread and the
 * silence timeout the receive thread applies.
 */
public abstract class SocketManageBase {
    protected final SocketTcp socketTcp = new SocketTcp();
    protected boolean isParse = false;
    protected boolean autoCheckConnectStatus = true;
    protected int ConnectTimeOut = 10000;
    protected DataHandleBase uhfDataHandleBase = null;

    public boolean connect(String ip, int port) {
        if (!socketTcp.connect(ip, port)) {
            return false;
        }
        startReceiveData();
        return true;
    }

    public boolean send(byte[] data) {
        return socketTcp.send(data);
    }

    public void close() {
        stopReceiveData();
        socketTcp.close();
    }

    public abstract void startReceiveData();

    public abstract void stopReceiveData();

    public abstract CmdInfo receiveTagData();
}
