/*
 * Drives the status outputs and antenna settings of a UHF reader variant on top of
 * RFIDWithUHFUART. init opens the device, lights the sniff LED and one LED per enabled antenna,
 * then powers on; free switches these off before the parent frees. successNotify asks a lazily
 * started background thread to pulse the buzzer and scan LED, merging requests that arrive while
 * one is pending. getANT and setANT pack antenna on/off flags into bitmask bytes, and the IO
 * methods toggle two outputs and read two input bits from a sysfs file chosen by model and Android
 * version.
 */
package com.rscja.deviceapi;

import android.os.Build;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class RFIDWithUHFA8 extends RFIDWithUHFUART {

    private static String TAG = "DeviceAPI_RFIDWithUHFA8";
    /**
     * Singleton holder, filled on the first getInstance call.
     */
    private static RFIDWithUHFA8 single = null;
    private final int ON = 1;
    private final int OFF = 0;
    /**
     * Channel codes for UHFLedOnOff; antenna LEDs use their numbers 1 to 8 directly as channels,
     * so these sit above that range.
     */
    private final int LED_SCAN = 101;
    private final int BUZZER = 102;
    private final int SNIFF = 103;
    /**
     * Created by blink on the first request and cleared by freeSuccessNotify.
     */
    private NotifyThread notifyThread = null;
    /**
     * Stop flag shared with the thread's loop; blink sets it before starting the thread and cancel
     * clears it.
     */
    private boolean isRun = false;
    /**
     * Milliseconds the buzzer and scan LED stay on per pulse, written by blink and read by the
     * thread on each pulse.
     */
    private int notifyTime = 50;
    /**
     * Minimum milliseconds from the end of one pulse to the start of the next.
     */
    private int interval = 50;

    /**
     * 闪烁线程
     */
    private class NotifyThread extends Thread {
        /**
         * Time the last pulse ended; starting at 0 lets the first request fire at once.
         */
        private long lastNotifyTime = 0;
        private Object lock = new Object();
        /**
         * Several requestNotify calls before the thread sees the flag produce a single pulse.
         */
        private boolean pending = false;
        private volatile boolean running = true;

        @Override
        public void run() {
            while (isRun && running) {
                try {
                    // With successNotify's blink(100, 20), the outputs stay on 100 ms and the next
                    // pulse waits at least 20 ms after they go off.
                    if (pending && System.currentTimeMillis() - lastNotifyTime >= interval) {
                        openSuccessNotify();

                        // The sleep happens on this thread, so the caller of successNotify is not
                        // blocked.
                        Thread.sleep(notifyTime);

                        closeSuccessNotify();
                        lastNotifyTime = System.currentTimeMillis();
                        // Clearing only after the pulse means requests made during it are merged
                        // into it.
                        pending = false;
                    }

                    // The loop polls every 10 ms. cancel() calls notifyAll so the wait ends early
                    // and the thread can see that it has been stopped.
                    synchronized (lock) {
                        lock.wait(10);
                    }
                } catch (InterruptedException e) {
                    // Interruption only logs; the loop ends only through isRun or running.
                    e.printStackTrace();
                }
            }
        }


        /**
         * Only sets the flag; the thread acts on it at its next poll, within about 10 ms.
         */
        public void requestNotify() {
            pending = true;
        }

        /**
         * Clears both flags so the loop condition fails, including the outer isRun that blink sets
         * again for a new thread.
         */
        public void cancel() {
            pending = false;
            running = false;
            isRun = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    protected RFIDWithUHFA8() throws ConfigurationException {
    }

    /**
     * If the constructor throws ConfigurationException, single stays null and the next call tries
     * again.
     */
    public synchronized static RFIDWithUHFA8 getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (RFIDWithUHFA8.class) {
                if (single == null) {
                    single = new RFIDWithUHFA8();
                }
            }
        }
        return single;
    }

    private void openSuccessNotify() {
        Log.d(TAG, "--openSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, ON);// beep
        scanLed(true);
    }

    private void closeSuccessNotify() {
        Log.d(TAG, "--closeSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, OFF);//beep
        scanLed(false);
    }

    private void sniffLed(boolean isOn) {
        Log.d(TAG, "--sniffLed--");
        // The two models use SNIFF and LED_SCAN the other way round; scanLed mirrors this, and
        // other models get no call.
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, OFF);
            }
        } else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, OFF);
            }
        }

    }

    private void scanLed(boolean isOn) {
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, OFF);
            }
        } else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, OFF);
            }
        }
    }

    /**
     * Cancels the thread first so no new pulse starts, then turns off the sniff LED, buzzer, scan
     * LED and all eight antenna LEDs.
     */
    private void freeSuccessNotify() {
        if (notifyThread != null) {
            notifyThread.cancel();
            notifyThread = null;
        }
        sniffLed(false);
        closeSuccessNotify();
        for (int i = 1; i <= 8; i++) {
            antLedSwitch(i, false);
        }
    }

    /**
     * 天线指示灯开关
     */
    private void antLedSwitch(int antNumber, boolean isOn) {
        // Logs before the range check, so rejected numbers still show in the log.
        Log.i(TAG, "SetANT() ant=" + antNumber + ",isOn=" + isOn + "  " + config.getDeviceName());
        if (antNumber < 1 || antNumber > 8)
            return;
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), antNumber, isOn ? ON : OFF);
    }

    /*闪烁
     * */
    private void blink(int notifyTime, int interval) {
        // Both values are raised to at least 20 ms, e.g. blink(5, 0) runs as 20 ms on and a 20 ms
        // gap.
        if (interval < 20) {
            interval = 20;
        }

        if (notifyTime < 20) {
            notifyTime = 20;
        }

        this.notifyTime = notifyTime;
        this.interval = interval;
        Log.d(TAG, "blink  notifyTime=" + notifyTime + "  interval=" + interval);
        // The thread is started once; later calls only update the timings, which apply from its
        // next pulse, and request a pulse.
        if (notifyThread == null) {
            Log.d(TAG, "--notifyThread.start()----");
            isRun = true;
            notifyThread = new NotifyThread();
            notifyThread.start();
        }
        notifyThread.requestNotify();
    }

    private void initLed() {
        sniffLed(true);
        // Entry i lights antenna LED i + 1; if getANT returns null the antenna LEDs are left as
        // they are.
        int[] antStatus = getANT();
        if (antStatus != null) {
            for (int i = 0; i < antStatus.length; i++) {
                if (antStatus[i] == 1) {
                    antLedSwitch(i + 1, true);
                } else {
                    antLedSwitch(i + 1, false);
                }
            }
        }
    }


    /**
     * Returns the file's first line, "" if opening or reading throws, or null if the file is
     * empty, since readLine returns null at end of stream.
     */
    private static String ReadStatus(String filePath) {
        String result = "";

        FileInputStream in = null;
        InputStreamReader r = null;
        BufferedReader br = null;
        try {
            Log.i(TAG, "ReadStatus path=" + filePath);
            File file = new File(filePath);
            in = new FileInputStream(file);
            r = new InputStreamReader(in);
            br = new BufferedReader(r, 4 * 1024);
            result = br.readLine();

            Log.i(TAG, "ReadStatus:" + result);
        } catch (Exception e) {
            Log.i(TAG, "ReadStatus ex=" + e.getMessage());
            // Returning here still runs the finally block that closes the streams.
            return result;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (r != null) {
                    r.close();
                }

                if (br != null) {
                    br.close();
                }
            } catch (Exception e2) {
                // empty catch block
            }
        }
        return result;
    }

    @Override
    public synchronized boolean init() {
        // UHFInit must succeed before the UART is opened; a negative result from either step
        // returns false, and LEDs and power are set only after both succeed.
        int result = getDeviceAPI().UHFInit(config.getDeviceName());
        if (result > -1) {
            int uhfFd = getDeviceAPI().UHFOpenAndConnect(config.getUart());
            Log.i(TAG, "init() Uart = " + config.getUart());
            if (uhfFd > -1) {
                initLed();
                setPowerOn(true);
                return true;
            }
        } else {
            Log.e(TAG, "init() err UHFInit result:" + result);
        }
        return false;
    }

    @Override
    public synchronized boolean free() {
        // LEDs and the notify thread are shut down before the parent frees the device.
        freeSuccessNotify();
        return super.free();
    }

    /**
     * 查询模块天线工作状态
     */
    public synchronized int[] getANT() {
        // Returns null when the native call returns nonzero; only buf[1] is read, bit k giving
        // antenna k + 1, e.g. 0x05 yields {1,0,1,0,0,0,0,0}.
        byte[] buf = new byte[16];
        int result = getDeviceAPI().UHFGetANT(buf);
        if (result != 0) {
            return null;
        }
        int[] data = new int[8];

        data[0] = buf[1] & 1;
        data[1] = (buf[1] & 2) >> 1;
        data[2] = (buf[1] & 4) >> 2;
        data[3] = (buf[1] & 8) >> 3;
        data[4] = (buf[1] & 0x10) >> 4;
        data[5] = (buf[1] & 0x20) >> 5;
        data[6] = (buf[1] & 0x40) >> 6;
        data[7] = (buf[1] & 0x80) >> 7;

        return data;
    }

    /**
     * 设置模块天线工作状态
     */
    public synchronized boolean setANT(int[] data) {
        int[] b = null;
        // Arrays shorter than 16 are zero-padded; null or longer arrays throw
        // IllegalArgumentException.
        if (data != null && data.length <= 16) {
            if (data.length < 16) {
                b = new int[16];
                for (int i = 0; i < data.length; i++) {
                    b[i] = data[i];
                }
            } else {
                b = data;
            }
        } else {
            throw new IllegalArgumentException("The ant is illegal");
        }

        // buf[1] holds antennas 1 to 8 (bit 0 is antenna 1) and buf[0] antennas 9 to 16; only a
        // value of exactly 1 sets a bit, e.g. {1,0,0,0,0,0,0,0,1} gives buf = {0x01, 0x01}.
        byte[] buf = new byte[2];

        if (b[0] == 1)
            buf[1] |= 1;
        if (b[1] == 1)
            buf[1] |= 2;
        if (b[2] == 1)
            buf[1] |= 4;
        if (b[3] == 1)
            buf[1] |= 8;
        if (b[4] == 1)
            buf[1] |= 0x10;
        if (b[5] == 1)
            buf[1] |= 0x20;
        if (b[6] == 1)
            buf[1] |= 0x40;
        if (b[7] == 1)
            buf[1] |= 0x80;
        if (b[8] == 1)
            buf[0] |= 1;
        if (b[9] == 1)
            buf[0] |= 2;
        if (b[10] == 1)
            buf[0] |= 4;
        if (b[11] == 1)
            buf[0] |= 8;
        if (b[12] == 1)
            buf[0] |= 0x10;
        if (b[13] == 1)
            buf[0] |= 0x20;
        if (b[14] == 1)
            buf[0] |= 0x40;
        if (b[15] == 1)
            buf[0] |= 0x80;

        int result = getDeviceAPI().UHFSetANT((byte) 1, buf);
        // A native result of 0 means success.
        return result == 0;

    }

    /**
     * 关闭IO口4
     */
    public boolean output4Off() {
        // A native result of 0 means success; the other three output methods follow the same rule.
        int ret = DeviceAPI.getInstance().A8UhfOutput4Off(config.getDeviceName());
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 打开IO口4
     */
    public boolean output4On() {
        int ret = DeviceAPI.getInstance().A8UhfOutput4On(config.getDeviceName());
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 关闭IO口3
     */
    public boolean output3Off() {
        int ret = DeviceAPI.getInstance().A8UhfOutput3Off(config.getDeviceName());
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 打开IO口3
     */
    public boolean output3On() {
        int ret = DeviceAPI.getInstance().A8UhfOutput3On(config.getDeviceName());
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 获取IO输入值
     */
    public int[] inputStatus() {
        String path = "";
        // The sysfs path depends on the model and, for A8_8909, on whether the Android version is
        // at least O.
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "Build.VERSION.SDK_INT =" + Build.VERSION.SDK_INT);
                path = "/sys/devices/soc/soc:msmgpio_ctrl/optoc_status";
            } else {
                path = "/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status";
            }
        } else {
            path = "/sys/devices/platform/soc/soc:msmgpio_ctrl/optoc_status";
        }

        String retVal = ReadStatus(path);

        // Bit 0 goes to index 0 and bit 1 to index 1, e.g. "2" gives {0, 1}; an empty or
        // unreadable file returns null, and non-numeric text makes parseInt throw
        // NumberFormatException.
        if (retVal != null && !retVal.isEmpty()) {
            int data = Integer.parseInt(retVal);
            int[] ret = new int[2];
            ret[0] = data & 0x1;
            ret[1] = data >> 1 & 0x1;
            return ret;
        }
        return null;
    }

    /**
     * 设置天线频繁检测时间
     */
    public boolean setAntWorkTime(byte workTime, int sniffTime) {
        // Returns true only when the native call returns 0.
        int ret = getDeviceAPI().UHFSetANTWorkTime(workTime, (byte) 1, sniffTime);
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 查询天线频繁检测时间
     */
    public int getAntWorkTime(byte workTime) {
        int[] data = new int[2];
        int ret = getDeviceAPI().UHFGetANTWorkTime(workTime, data);
        if (ret == 0) {
            int tmp = 0;
            // Joins the two entries as high and low bytes, e.g. {0x01, 0x2C} gives 300; -1 is
            // returned when the native call fails.
            tmp = (data[0] & 0xFF) << 8;
            tmp = tmp | (data[1] & 0xFF);
            return tmp;
        }
        return -1;
    }


    /**
     * Success Notify
     */
    public void successNotify() {
        // Requests a pulse of 100 ms on, with at least 20 ms off before the next one.
        blink(100, 20);
    }


}
