/*
 * Drives a UHF reader on a serial port together with its indicator lights, buzzer, two switchable
 * outputs and two inputs. init opens the module, lights the sniff LED, copies the enabled antennas
 * onto antenna LEDs 1 to 8, then powers the module on. getANT and setANT move the antenna set as a
 * bitmask through DeviceAPI, and a successful setANT updates the LEDs. successNotify hands pulses
 * to a background NotifyThread that is started on first use; free stops that thread and turns
 * every indicator off before the parent releases the module. The scan and sniff LED IDs are
 * swapped between the two supported models.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class RFIDWithUHFA8 extends RFIDWithUHFUART {
    private static String TAG = "DeviceAPI_RFIDWithUHFA8";
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static RFIDWithUHFA8 single = null;
    private NotifyThread notifyThread = null;
    /**
     * Shared with NotifyThread: it is set true when the thread is created, and stopNotify clears
     * it so the run loop ends.
     */
    private boolean isRun = false;
    private final int ON = 1;
    private final int OFF = 0;
    private final int LED_SCAN = 101; //SCAN指示灯
    private final int BUZZER = 102;//蜂鸣器
    private final int SNIFF = 103;//嗅探指示灯
    /**
     * Written by blink and read by NotifyThread: notifyTime is how many ms the buzzer and scan LED
     * stay on, and interval is the minimum gap in ms between the end of one pulse and the next.
     */
    private int notifyTime = 50;
    private int interval = 50;

    protected RFIDWithUHFA8() throws ConfigurationException {

    }

    public static synchronized RFIDWithUHFA8 getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (RFIDWithUHFA8.class) {
                if (single == null) {
                    single = new RFIDWithUHFA8();
                }
            }
        }
        return single;
    }

    @Override
    public synchronized boolean init() {
        // UHFInit must return a non-negative value before the UART is opened. The LEDs are set
        // only after the connection succeeds, because initLed queries the module for its antennas.
        int ret = this.getDeviceAPI().UHFInit(config.getDeviceName());
        if (ret > -1) {
            ret = this.getDeviceAPI().UHFOpenAndConnect(this.config.getUart());
            Log.i(TAG, "init() Uart = " + this.config.getUart());
            if (ret > -1) {
                initLed();
                setPowerOn(true);
                return true;
            }
        } else {
            Log.i(TAG, "init() err UHFInit result:" + ret);
        }
        return false;
    }

    @Override
    public synchronized boolean free() {
        // The notify thread and indicators are shut down first, while the device name and
        // connection are still valid for the LED calls.
        freeSuccessNotify();
        return super.free();
    }

    private void openSuccessNotify() {
        Log.d(TAG, "--openSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), BUZZER, ON); //open Beep
        scanLed(true);
    }

    private void closeSuccessNotify() {
        Log.d(TAG, "--closeSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), BUZZER, OFF); //关闭蜂鸣器
        scanLed(false);
    }

    private void sniffLed(boolean isOn) {
        Log.d(TAG, "--sniffLed--");
        // On the 8909 model this drives the SNIFF ID and on 8953_90 the LED_SCAN ID. scanLed uses
        // the same IDs the other way round, and any other model is left untouched.
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (isOn)
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), SNIFF, ON);
            else
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), SNIFF, OFF);
        } else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn)
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), LED_SCAN, ON);
            else
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), LED_SCAN, OFF);
        }
    }

    private void scanLed(boolean isOn) {
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (isOn)
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), LED_SCAN, ON);
            else
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), LED_SCAN, OFF);
        } else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn)
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), SNIFF, ON);
            else
                DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), SNIFF, OFF);
        }
    }

    private void freeSuccessNotify() {
        // The reference is dropped because stopNotify ends the thread for good, so the next blink
        // has to start a new one.
        if (notifyThread != null) {
            notifyThread.stopNotify();
            notifyThread = null;
        }

        sniffLed(false);
        closeSuccessNotify();

        // Every antenna LED is turned off, whatever was lit before.
        for (int i = 1; i <= 8; i++)
            antLedSwitch(i, false);
    }

    private void antLedSwitch(int ant, boolean on) {
        Log.i(TAG, "SetANT() ant=" + ant + ",isOn=" + on + "  " + this.config.getDeviceName());
        // IDs 1 to 8 address the antenna LEDs. Any other value is only logged.
        if (ant >= 1 && ant <= 8)
            DeviceAPI.getInstance().UHFLedOnOff(this.config.getDeviceName(), ant, on ? ON : OFF);
    }

    private void blink(int notifyTime, int interval) {
        // Both values are raised to at least 20 ms, so blink(100, 5) stores notifyTime 100 and
        // interval 20.
        if (interval < 20)
            interval = 20;

        if (notifyTime < 20)
            notifyTime = 20;

        this.notifyTime = notifyTime;
        this.interval = interval;

        Log.d(TAG, "blink  notifyTime=" + notifyTime + "  interval=" + interval);
        // The thread is created once. Later calls only raise the flag, so several calls made
        // before the thread reacts collapse into a single pulse.
        if (notifyThread == null) {
            Log.d(TAG, "--notifyThread.start()----");
            isRun = true;
            notifyThread = new NotifyThread();
            notifyThread.start();
        }

        notifyThread.scheduleNotify();
    }

    private void initLed() {
        sniffLed(true);
        // If getANT fails and returns null, the antenna LEDs keep their current state. Array index
        // i maps to antenna i+1.
        int[] ants = getANT();
        if (ants != null) {
            for (int i = 0; i < ants.length; i++) {
                if (ants[i] == 1)
                    antLedSwitch(i + 1, true);
                else
                    antLedSwitch(i + 1, false);
            }
        }
    }

    public synchronized int[] getANT() {
        char[] data = DeviceAPI.getInstance().UHFGetANT();
        // Status byte 0 means success, and bytes 1 and 2 form a big-endian 16-bit mask of which
        // only the low eight bits are decoded. For example, {0, 0x00, 0x05} gives temp 5, which is
        // antennas 1 and 3, so the result is {1,0,1,0,0,0,0,0}.
        if (data[0] == 0x00) {
            int temp = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
            int[] antArray = new int[8];
            antArray[0] = temp & 0x01;
            antArray[1] = (temp & 0x02) > 0 ? 1 : 0;
            antArray[2] = (temp & 0x04) > 0 ? 1 : 0;
            antArray[3] = (temp & 0x08) > 0 ? 1 : 0;
            antArray[4] = (temp & 0x10) > 0 ? 1 : 0;
            antArray[5] = (temp & 0x20) > 0 ? 1 : 0;
            antArray[6] = (temp & 0x40) > 0 ? 1 : 0;
            antArray[7] = (temp & 0x80) > 0 ? 1 : 0;
            StringBuilder sb = new StringBuilder();
            sb.append("antArray[0]=" + antArray[0]);
            sb.append(",antArray[1]=" + antArray[1]);
            sb.append(",antArray[2]=" + antArray[2]);
            sb.append(",antArray[3]=" + antArray[3]);
            sb.append(",antArray[4]=" + antArray[4]);
            sb.append(",antArray[5]=" + antArray[5]);
            sb.append(",antArray[6]=" + antArray[6]);
            sb.append(",antArray[7]=" + antArray[7]);
            Log.i(TAG, "getANT() ant=" + temp + "  ," + sb.toString());
            return antArray;
        } else {
            Log.i(TAG, "getANT() err:" + data[0]);
        }
        return null;
    }

    /**
     * @param ants 第一个为1号天线
     */
    public synchronized boolean setANT(int[] ants) {
        if (ants == null || ants.length == 0)
            return false;

        int len = 0;
        // At most 16 entries are packed, and entry i set to exactly 1 sets bit i. For example,
        // {1,0,1} gives 0x01 | 0x04 = 5.
        if (ants.length > 16)
            len = 16;
        else
            len = ants.length;

        int temp = 0;
        for (int i = 0; i < len; i++) {
            if (ants[i] == 1) {
                if (i == 0)
                    temp = temp | 0x01;
                else if (i == 1)
                    temp = temp | 0x02;
                else
                    temp = temp | 0x02 << (i - 1);
            }
        }
        Log.i(TAG, "SetANT() temp=" + temp);
        char[] data = new char[2];
        // The high byte is sent first, the same order in which getANT reads the mask back. Temp 5
        // is sent as {0x00, 0x05}.
        data[0] = (char) (((char) (temp >> 8)) & 0xff);
        data[1] = (char) (temp & 0xff);

        int result = DeviceAPI.getInstance().UHFSetANT(1, data);
        if (result == 0) {
            // A zero result counts as success. The LEDs then follow every entry of the input, and
            // antLedSwitch ignores positions past antenna 8.
            for (int i = 0; i < ants.length; i++) {
                antLedSwitch(i + 1, ants[i] == 1);
            }
            return true;
        } else return false;
    }

    /**
     * 关闭输出4
     */
    public boolean output4Off() {
        // The native call returns 0 on success. Each of the four output methods maps that result
        // to true and anything else to false.
        if (DeviceAPI.getInstance().A8UhfOutput4Off(this.config.getDeviceName()) == 0)
            return true;
        else
            return false;
    }

    /**
     * 打开输出4
     */
    public boolean output4On() {
        if (DeviceAPI.getInstance().A8UhfOutput4On(this.config.getDeviceName()) == 0)
            return true;
        else
            return false;
    }

    /**
     * 关闭输出3
     */
    public boolean output3Off() {
        if (DeviceAPI.getInstance().A8UhfOutput3Off(this.config.getDeviceName()) == 0)
            return true;
        else
            return false;
    }

    /**
     * 打开输出3
     */
    public boolean output3On() {
        if (DeviceAPI.getInstance().A8UhfOutput3On(this.config.getDeviceName()) == 0)
            return true;
        else
            return false;
    }

    /**
     * @return 输入1、输入2的状态，读取失败时为null
     */
    public int[] inputStatus() {
        String filePath = "";
        // The model decides which sysfs file holds the opto input state.
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            //A8_8909 设备存储电路电状态的文件地址为：/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status
            filePath = "/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status";
        } else {
            //other設備存儲指示電狀態的文件地址為：/sys/devices/platform/soc/soc:msmgpio_ctrl/optoc_status
            filePath = "sys/devices/platform/soc/soc:msmgpio_ctrl/optoc_status";
        }
        String str = ReadStatus(filePath);
        if (str != null && !str.isEmpty()) {
            // The first line is parsed as a decimal integer: bit 0 is input 1 and bit 1 is input
            // 2. For example, "2" gives {0, 1} and "3" gives {1, 1}.
            int status = Integer.parseInt(str);
            int[] result = new int[]{status & 0x01, (status >> 0x01) & 0x01}; //input1 input2
            return result;
        }
        return null;
    }

    /**
     * Returns the first line of the file. The result is "" when the file is absent or an exception
     * occurs before the read, and null when the file is empty because readLine reaches end of
     * stream.
     */
    public static String ReadStatus(String path) {
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String result = "";
        try {
            File file = new File(path);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader, 4096);
                result = bufferedReader.readLine();
                Log.i(TAG, "ReadStatus:" + result);
            }
        } catch (Exception ex) {
            Log.i(TAG, "-------ReadStatus----------ex=" + ex.getMessage());
        } finally {
            // Errors raised while closing the streams are swallowed so the value already read is
            // still returned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (inputStream != null) {
                    inputStreamReader.close();
                }

                if (inputStream != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                // errors while closing are ignored
            }
        }

        return result;
    }

    public void successNotify() {
        // Requests a pulse of 100 ms, with at least 20 ms before the next one.
        blink(100, 20);
    }

    /**
     * Checks about every 10 ms for a pending request and fires a pulse once the interval since the
     * previous pulse has passed.
     */
    private class NotifyThread extends Thread {
        private long lastNotifyTime = 0;
        private Object lock = new Object();
        private boolean notify = false;
        private volatile boolean running = true;

        public void run() {
            while (isRun && running) {
                try {
                    // lastNotifyTime starts at 0, so the first request fires immediately.
                    if (notify && (System.currentTimeMillis() - lastNotifyTime) >= interval) {
                        openSuccessNotify();
                        // The pulse blocks this thread for notifyTime ms. The flag is cleared
                        // afterwards, so requests that arrive during the pulse are absorbed into
                        // it.
                        Thread.sleep(notifyTime);
                        closeSuccessNotify();

                        lastNotifyTime = System.currentTimeMillis();
                        notify = false;
                    }

                    synchronized (lock) {
                        // Polls every 10 ms. stopNotify's notifyAll ends this wait early so the
                        // thread can see that it has been stopped.
                        lock.wait(10);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop keeps running while both flags
                    // stay true.
                    e.printStackTrace();
                }
            }
        }

        public void scheduleNotify() {
            // Only sets a flag. The run loop picks it up on its next poll.
            notify = true;
        }

        public void stopNotify() {
            // Both the thread's own flag and the outer isRun are cleared so the loop condition
            // fails. notifyAll wakes the 10 ms wait at once.
            notify = false;
            running = false;
            isRun = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
