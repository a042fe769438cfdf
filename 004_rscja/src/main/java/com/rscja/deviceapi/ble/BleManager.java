/*
 * Keeps one BLE link to the module through the native GATT binding and tracks its ConnectionState.
 * connect must succeed before write, sendCommand or sendAndAwaitResponse do anything.
 * Notifications from the module are fed into the shared responseBuffer, which getLatestResponse
 * and sendAndAwaitResponse drain. disconnect and close report DISCONNECTED to the stored callback
 * and drop the notification registration.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.datahandle.BleDataHandle;
import com.rscja.deviceapi.datahandle.CmdInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.List;

/**
 * 与模组的BLE连接
 */
public final class BleManager {
    /**
     * Filled by the notification callback registered in connect and drained by getLatestResponse
     * and sendAndAwaitResponse.
     */
    BleDataHandle responseBuffer;
    ConnectionStateCallback stateCallback;
    /**
     * Written by this class and by the native disconnect callback; write and the command methods
     * act only while it is CONNECTED.
     */
    ConnectionState state;
    // held here: JNA keeps callbacks only weakly while the native side still calls them
    BleLibrary.disconnectDeviceCallback disconnectCallback;
    BleLibrary.readDataCallback readCallback;

public BleManager(){
    responseBuffer = new BleDataHandle();
    stateCallback = null;
    state = ConnectionState.DISCONNECTED;
}

    /**
     * 关闭与模组的连接，请在操作结束时调用此方法
     */
    public final boolean close() {

        // Notifications are unregistered before the adapter closes. Listeners hear DISCONNECTED
        // and state is reset whatever the native result, so the return value reflects only whether
        // the native close returned 0.
        unregisterRead();
        int res = BleLibrary.instantce.bt_gatt_adapter_close();

        if (stateCallback!=null){
            stateCallback.getState(ConnectionState.DISCONNECTED,null);
        }
        state = ConnectionState.DISCONNECTED;
        if(res == 0){
            return true;
        }
        return false;
    }

    /**
     * 获取当前连接的状态
     */
    public final ConnectionState getState() {
        return state;
    }

    /**
     * Returns true at once when already connected, and false while a connect is in progress or
     * when addr is null. The address is passed to native code as its default-charset bytes, with
     * no terminating zero added.
     */
    public final boolean connect(String addr,final ConnectionStateCallback callback) {
        if(state == ConnectionState.CONNECTED){
            return true;
        }
        if(state == ConnectionState.CONNTCTING){
            return false;
        }
        if(addr == null){
            return false;
        }
        state = ConnectionState.CONNTCTING;
        // This reaches the callback from an earlier connect, if any. The new callback takes over
        // on the next line, so the first thing it hears is CONNECTED or a later DISCONNECTED.
        if (stateCallback!=null){
            stateCallback.getState(ConnectionState.CONNTCTING,null);
        }
        stateCallback = callback;
        byte[] addr_byte = addr.getBytes();
        int res = BleLibrary.instantce.bt_gatt_connect(addr_byte, disconnectCallback = new BleLibrary.disconnectDeviceCallback() {
            @Override
            public void callback() {
                state = ConnectionState.DISCONNECTED;
                if (stateCallback!=null){
                    stateCallback.getState(ConnectionState.DISCONNECTED,null);
                }
            }
        });
        if(res ==0){
            // 注册模组上行数据的通知特征
            byte[] uuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e".getBytes();
            int readRes = BleLibrary.instantce.bt_register_read(uuid, readCallback = new BleLibrary.readDataCallback() {
                @Override
                public void dataCallback(Pointer p, short len) {
                    // Zero or negative lengths are ignored, so getByteArray is never asked for an
                    // empty or negative count.
                    if(len<=0){
                        return;
                    }
                    byte[] data = p.getByteArray(0, len);
                     if(len>=data.length){
                         responseBuffer.parseBytes(data);
                     }else{
                         responseBuffer.parseBytes(Arrays.copyOf(data,len));
                     }
                }
            });
            // When registration fails, the link is torn down so the manager never reports
            // CONNECTED without a way to receive responses.
            if(readRes !=0){
                BleLibrary.instantce.bt_gatt_disconnect();
                state = ConnectionState.DISCONNECTED;
                return false;
            }
            // The connection counts as established once notifications are registered.
            state = ConnectionState.CONNECTED;
            if (stateCallback!=null){
                stateCallback.getState(ConnectionState.CONNECTED,null);
            }
        }
        if(res == 0){
            return true;
        }
        // Reached only when the native connect failed. Resetting the state lets a later connect
        // try again instead of returning false as CONNTCTING.
        state = ConnectionState.DISCONNECTED;
        return false;
    }

    /**
     * The callback is told DISCONNECTED and state is reset even when the native call fails, so the
     * return value reflects only the native status.
     */
    public final boolean disconnect() {
        int res = BleLibrary.instantce.bt_gatt_disconnect();

        if (stateCallback!=null){
            stateCallback.getState(ConnectionState.DISCONNECTED,null);
        }
        state = ConnectionState.DISCONNECTED;
        unregisterRead();
        if(res == 0){
            return true;
        }
        return false;
    }
    private static void unregisterRead() {
        BleLibrary.instantce.bt_unregister_read();
    }

    public final BleDataHandle getResponseBuffer() {
        return responseBuffer;
    }

    /**
     * 提取最新一条响应
     */
    public final CmdInfo getLatestResponse() {
        // Returns whatever pollTagCmd yields, without checking the connection state.
        return responseBuffer.pollTagCmd();
    }

    /**
     * 写入指令数据
     * @param value 指令数据
     * @return 是否写入成功
     */
    synchronized public final boolean write(byte[] value) {
        // synchronized lets only one thread at a time issue the native write through this manager.
        if ((state != ConnectionState.CONNECTED)){
            return false;
        }
        // value must be non-null, and its whole length is sent in a single native call.
        int len = value.length;
        // 模组下行数据的写特征
        byte[] uuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e".getBytes();

        int res = BleLibrary.instantce.bt_gatt_write_by_uuid(uuid,value,len);
        if(res == 0){
            return true;
        }
        return false;
    }

    /**
     * 发送指令并在 2000 毫秒内等待模组响应
     * @param data 一条完整的上位机下行指令
     * @return  超时前收到的模组响应，未连接或超时返回 null
     */
    public final CmdInfo sendCommand(byte[] data) {
        if ((state != ConnectionState.CONNECTED)){
            return null;
        }
        // The 2000 ms window starts before the write, so the time the write takes counts against
        // it.
        return sendAndAwaitResponse(data, -1, 2000);
    }
    /**
     * Writes data and then polls responseBuffer until a response with the expected command code
     * arrives or timeout milliseconds pass. It returns null when not connected, when the write
     * fails, or on timeout.
     */
    public final CmdInfo sendAndAwaitResponse(byte[] data, int cmds, int timeout) {
        if ((state != ConnectionState.CONNECTED)){
            return null;
        }

        List<CmdInfo> infoList = null;
        long startTime = System.currentTimeMillis();
        boolean sendResult = write(data);
        if (sendResult) {
            // 响应指令码为下行指令码加一
            int responseCmd = (data[4] & 0xff) + 1;
            while ((System.currentTimeMillis() - startTime) < timeout) {
                // takeCmds returns null until a matching response is buffered; only the first
                // entry of the returned list is handed back.
                if ((infoList = responseBuffer.takeCmds(responseCmd, -1)) != null) {
                    return infoList.get(0);
                }else {
                    try {
                        // Polls about once per millisecond. An interrupt keeps the interrupt flag
                        // and ends polling.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
