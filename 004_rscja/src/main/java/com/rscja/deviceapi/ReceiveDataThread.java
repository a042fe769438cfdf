/*
 * Runs a background loop on behalf of one SocketManageAx, reading its TCP socket and reading and
 * changing the manager's fields directly. While parsing is on, each chunk of received bytes goes
 * to the manager's GPIO data handler; an empty read counts as an error and waits 100 ms. On the
 * same loop it sends a GPIO-input status request more than once a second when GPIO checking is on.
 * If automatic connection checking is on and data has stopped, it closes the manager and ends
 * itself. stopThread ends the loop from outside and wakes any wait in progress.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.UrAxGpioDataHandle;
import com.rscja.utility.LogUtility;

class ReceiveDataThread extends Thread {
    /**
     * Used only for the timed 100 ms waits, so stopThread's notifyAll can cut a wait short instead
     * of leaving the thread asleep.
     */
    private Object lockObject = new Object();
    private volatile boolean isStop = false;
    final int CheckGPIOIntervalTime = 1000;
    private long currentTime = System.currentTimeMillis();
    private long receiveTime = currentTime;
    private long sendGPIOTime = currentTime;

    final SocketManageAx manage;

    /**
     * Number of consecutive reads that returned no data; it is reset by any data or by parsing
     * being switched off.
     */
    private int ErrorCount = 0;

    ReceiveDataThread(SocketManageAx manage) {
        super();
        this.manage = manage;
    }

    @Override
    public void run() {

        while (!isStop) {
            currentTime = System.currentTimeMillis();
            if (LogUtility.isDebug() && manage.socketTcp.getLog() != null) {
                manage.socketTcp.getLog()
                        .debug(manage.logTag,
                                "ReceiveDataThread!"
                                        + " autoCheckConnectStatus="
                                        + manage.autoCheckConnectStatus
                                        + "  isParse=" + manage.isParse

                                        + "  isCheckGPIO=" + manage.checkGPIO
                                        + " sendGPIOTime=" + sendGPIOTime
                                        + "  receiveTime=" + receiveTime
                                        + "  currTime=" + currentTime
                                        + " ErrorCount=" + ErrorCount
                        );
            }
            // While parsing is off, the receive time and error count are reset on each pass, so
            // the time spent paused never counts toward the disconnect timeout.
            if (!manage.isParse) {
                receiveTime = currentTime;
                ErrorCount = 0;
                synchronized (lockObject) {
                    try {
                        lockObject.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }
            byte[] inDate = null;
            inDate = manage.socketTcp.readData(false);
            if (inDate != null) {
                receiveTime = currentTime;
                ((UrAxGpioDataHandle) manage.uhfDataHandleBase).parseBytes(inDate);
                ErrorCount = 0;
            } else {
                // Each empty read is followed by a wait of up to 100 ms, so reaching more than 30
                // empty reads takes at least about 3 seconds.
                ErrorCount++;

                synchronized (lockObject) {
                    try {
                        lockObject.wait(100);
                    } catch (InterruptedException e) {
                    }
                }

            }

            // A negative difference means the system clock went back; without resetting both
            // times, GPIO requests would stop until the clock caught up, and the timeout span
            // would be wrong.
            long temp = currentTime - sendGPIOTime;
            if (temp < 0) {// 时间被修改的情况下
                if (manage.socketTcp.getLog() != null) {
                    String msg = "时间被修改了，重新设置发送gpio数据的时间!currTime="
                            + currentTime + " sendGPIOTime=" + sendGPIOTime
                            + "时间差=" + temp;
                    manage.socketTcp.getLog().warn(manage.logTag,
                            msg);
                }
                sendGPIOTime = currentTime;
                receiveTime = currentTime;
            }

            if (manage.checkGPIO) {
                // A GPIO request goes out only when more than 1000 ms have passed since the last
                // one, measured on this loop's clock.
                if (currentTime - sendGPIOTime > CheckGPIOIntervalTime) {
                    if (manage.socketTcp.getLog() != null) {
                        manage.socketTcp.getLog()
                                .verbose(manage.logTag,
                                        "发送数据获取GPIO状态! autoCheckConnectStatus="
                                                + manage.autoCheckConnectStatus);
                    }

                    manage.send(manage.protocol.getAxGPIOInputStatusSendData());
                    sendGPIOTime = currentTime;
                }
            }

            if (manage.autoCheckConnectStatus) {
                // Both limits must pass: more than 30 empty reads in a row and more than
                // ConnectTimeOut ms without data. With the manager's 10000, for example,
                // receiveTime 0, currentTime 10001 and ErrorCount 31 close the connection.
                if (ErrorCount > 30) {
                    long distence = currentTime - receiveTime;
                    if (distence > manage.ConnectTimeOut) {
                        ErrorCount = 0;
                        if (manage.socketTcp.getLog() != null) {
                            manage.socketTcp.getLog().warn(manage.logTag,
                                    "5秒钟没有数据返回,主动断开连接!");
                        }

                        stopThread();
                        // The manager's thread reference is cleared before close, so a later
                        // startReceiveData creates a new thread instead of seeing this finished
                        // one.
                        manage.receiveThread = null;
                        manage.readerInfo = null;
                        manage.close();
                        // 终止执行
                        break;
                    }
                }
            }
        }

    }

    /**
     * Sets the volatile flag checked at the top of the loop and wakes any pending wait; a socket
     * read already in progress is not interrupted.
     */
    public void stopThread() {
        isStop = true;
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
    }
}
