/*
 * Manages a socket connection to a reader that uses the Ax protocol, with GPIO-capable data
 * handling. The constructor turns on parsing and GPIO polling, sets a 10-second connect timeout
 * and registers this object as socketTcp's connection checker. checkConnectState sends a
 * reader-information request over raw streams and waits for any reply. startReceiveData and
 * stopReceiveData own at most one ReceiveDataThread, which fills the data handler's queues;
 * getDataBuffer and receiveTagData take GPIO and tag commands from those queues.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.CmdInfo;
import com.rscja.deviceapi.datahandle.UrAxGpioDataHandle;
import com.rscja.deviceapi.entity.ReaderInfo;
import com.rscja.deviceapi.interfaces.ICheckConnectState;
import com.rscja.deviceapi.interfaces.IObserver;
import com.rscja.utility.StringUtility;

import java.io.InputStream;
import java.io.OutputStream;

public final class SocketManageAx extends SocketManageBase
        implements ICheckConnectState, IObserver {
    String logTag = "SocketManageAx";
    ReceiveDataThread receiveThread = null;
    protected UhfAxProtocolParser protocol = new UhfAxProtocolParser();
    /**
     * The receive thread reads this on every pass to decide whether to send GPIO status requests.
     */
    boolean checkGPIO = true;

    /**
     * Filled from the reply parsed in checkConnectState; the receive thread clears it when it
     * drops the connection on timeout.
     */
    protected ReaderInfo readerInfo = null;

    final public void setCheckGPIO(boolean on) {
        checkGPIO = on;
    }

    @Override
    final public void startReceiveData() {
        // Only one receive thread exists at a time; while the reference is set, further calls do
        // nothing.
        if (receiveThread == null) {
            if (socketTcp.getLog() != null) {
                socketTcp.getLog().info(logTag, "connect 开启接收数据的线程!");
            }
            receiveThread = new ReceiveDataThread(this);
            receiveThread.start();
        }
    }

    @Override
    final public void stopReceiveData() {
        if (receiveThread != null) {
            // Only signals the thread to stop; it can still finish a read in progress after the
            // reference here has been cleared.
            receiveThread.stopThread();

            receiveThread = null;
            if (socketTcp.getLog() != null) {
                socketTcp.getLog().info(logTag, "receiveDataThread=null");
            }
        }
    }

    public SocketManageAx() {
        isParse = true;
        checkGPIO = true;

        uhfDataHandleBase = new UrAxGpioDataHandle();
        // The receive thread's timeout check compares the time since the last data with this
        // value, in milliseconds.
        ConnectTimeOut = 10000;
        socketTcp.setConnectStateChecker(this);
    }

    public final CmdInfo getDataBuffer() {
        return ((UrAxGpioDataHandle)uhfDataHandleBase).pollGpioCmd();
    }

    @Override
    public final CmdInfo receiveTagData() {
        return ((UrAxGpioDataHandle)uhfDataHandleBase).pollTagCmd();
    }

    @Override
    public final boolean checkConnectState(OutputStream outputStream,
                                           InputStream inputStream) {
        if (socketTcp.getLog() != null) {
            socketTcp.getLog().info(logTag, "cheackConnectState()");
        }

        if (outputStream == null || inputStream == null) {
            System.out.println("cheackConnectState()= false");
            return false;
        }

        byte[] getReaderInfoData = protocol.getReaderInfoSendData();
        try {
            // A failed first write is only printed; polling continues, and the later resends get
            // another chance.
            outputStream.write(getReaderInfoData);
        } catch (Exception ex) {
            System.out.println("cheackConnectState outputStream.write ex="
                    + ex.toString());
        }
        // Polls up to 100 times, about 100 ms apart, so about 10 seconds in all; the request is
        // resent after polls 0, 20, 40, 60 and 80.
        for (int i = 0; i < 100; i++) {
            try {
                if (inputStream.available() > 0) {
                    byte[] bytesDate = new byte[4096];
                    int num = inputStream.read(bytesDate);
                    // The first read that returns any bytes counts as success, and whatever the
                    // parser makes of the buffer is stored in readerInfo.
                    if (num > 0) {

                        readerInfo = protocol
                                .parseGetReaderInfoResultData(bytesDate);
                        System.out
                                .println("cheackConnectState return true! readerInfo="
                                        + readerInfo);
                        if (socketTcp.getLog() != null) {
                            socketTcp.getLog().info(logTag,
                                    "cheackConnectState()"
                                            + StringUtility.bytes2HexString2(
                                            bytesDate, num));
                        }
                        return true;
                    }

                }
                Thread.sleep(100);
                // 每隔20次重新发送一次读取读写器信息的命令
                if (i % 20 == 0) {
                    outputStream.write(getReaderInfoData);
                }
            } catch (Exception ex) {
                System.out.println("cheackConnectState outputStream.write exception="
                        + ex.toString());
            }

        }
        // Reached only when no bytes arrived during the whole polling window.
        System.out.println("cheackConnectState()= false");
        return false;
    }

}
