package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class RFIDWithUHFA4 extends RFIDWithUHFUART {

    private static String TAG = "DeviceAPI_RFIDWithUHFA8";
    private static RFIDWithUHFA4 single = null;
    private NotifyThread notifyThread = null;
    private boolean isRun = false;
    private final int ON = 1;
    private final int OFF = 0;
    private final int LED_SCAN = 101;
    private final int BUZZER = 102;
    private final int SNIFF = 103;
    private int notifyTime = 50;
    private int interval = 50;


    protected RFIDWithUHFA4() throws ConfigurationException {
        super();
    }


    public synchronized static RFIDWithUHFA4 getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (RFIDWithUHFA4.class) { //多线程控制下，单个类实例化
                if (single == null) {
                    single = new RFIDWithUHFA4();
                }
            }
        }
        return single;
    }

    private void openSuccessNotify() {
        Log.d(TAG,"--openSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, ON);
        scanLed(true);
    }

    private void closeSuccessNotify() {
        Log.d(TAG,"--closeSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, OFF);
        scanLed(false);
    }

    private void sniffLed(boolean isOn) {
        Log.d(TAG,"--sniffLed--");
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
        }else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, OFF);
            }

        }
    }


    private void freeSuccessNotify() {
        if (notifyThread != null) {
            notifyThread.stopNotify();
            notifyThread = null;
        }
        sniffLed(false);
        closeSuccessNotify();
        for (int i = 1; i <= 8; i++) {
            antLedSwitch(i, false);
        }

    }
    private void antLedSwitch(int ant, boolean isOn) {
        Log.i(TAG, "SetANT() ant=" + ant + ",isOn=" + isOn + "  " + config.getDeviceName());
        if (ant >= 1 && ant <= 8) {
            DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), ant, isOn ? ON : OFF);
        }
    }

    private void blink(int notifyTime, int interval) {
        if (interval < 20) {
            interval = 20;
        }
        if (notifyTime < 20) {
            notifyTime = 20;
        }
        this.notifyTime = notifyTime;
        this.interval = interval;
        Log.d(TAG,"blink  notifyTime="+notifyTime+"  interval="+interval);

        if (notifyThread == null) {
            Log.d(TAG,"--notifyThread.start()----");
            isRun = true;
            notifyThread = new NotifyThread();
            notifyThread.start();
        }
        notifyThread.requestNotify();
    }

    private void initLed() {
        sniffLed(true);
        int[] ants = getANT();
        if (ants != null) {
            for (int i = 0; i < ants.length; i++) {
                if (ants[i] == 1) {
                    antLedSwitch((i + 1), true);
                } else {
                    antLedSwitch((i + 1), false);
                }
            }
        }
    }

    private class NotifyThread extends Thread {

        private long lastNotifyTime = 0;
        private Object lock = new Object();
        private boolean notifyPending = false;
        private volatile boolean running = true;

        @Override
        public void run() {
            while (isRun && running) {
                try {
                    if (notifyPending) {
                        if (System.currentTimeMillis() - lastNotifyTime >= interval) {
                            openSuccessNotify();
                            Thread.sleep(notifyTime);
                            closeSuccessNotify();
                            lastNotifyTime = System.currentTimeMillis();
                            notifyPending = false;
                        }
                    }
                    synchronized (lock) {
                        lock.wait(10);
                    }
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }

        public void requestNotify() {
            notifyPending = true;
        }

        public void stopNotify() {
            notifyPending = false;
            running = false;
            isRun = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private static String ReadStatus(String file) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufReader = null;
        String Status = "";
        try {
            File dev_file = new File(file);

            if (dev_file.exists()) {
                fis = new FileInputStream(dev_file);
                isr = new InputStreamReader(fis);
                bufReader = new BufferedReader(isr, 4096);
                Status = bufReader.readLine();
                Log.i(TAG, "ReadStatus:" + Status);
            }
        } catch (Exception ex) {
            /* Ignore */
            Log.i(TAG, "-------ReadStatus----------ex=" + ex.getMessage());

        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fis != null) {
                    isr.close();
                }
                if (fis != null) {
                    bufReader.close();
                }
            } catch (Exception ex) {
            }
        }
        return Status;
    }

    @Override
    public synchronized boolean init() {
        int ret = getDeviceAPI().UHFInit(config.getDeviceName());
        if (ret > -1) {

            ret = getDeviceAPI().UHFOpenAndConnect(config.getUart());
            Log.i(TAG, "init() Uart = " + config.getUart());
            if (ret > -1) {
                initLed();
                setPowerOn(true);
                return true;
            }
        } else {
            Log.e(TAG, "init() err UHFInit result:" + ret);
        }
        return false;
    }

    @Override
    public synchronized boolean free() {
        freeSuccessNotify();
        return super.free();
    }

    public synchronized int[] getANT() {
        byte[] states = new byte[16];
        int result = getDeviceAPI().UHFGetANT(states);
        if (result != 0) {
            return null;
        } else {
            int[] dest = new int[8];
            dest[0] = states[1] & 1;
            dest[1] = (states[1] & 2) >> 1;
            dest[2] = (states[1] & 4) >> 2;
            dest[3] = (states[1] & 8) >> 3;
            dest[4] = (states[1] & 16) >> 4;
            dest[5] = (states[1] & 32) >> 5;
            dest[6] = (states[1] & 64) >> 6;
            dest[7] = (states[1] & 128) >> 7;
            return dest;
        }
    }

    public synchronized boolean setANT(int[] ant) {
        if (ant != null && ant.length <= 16) {
            int[] result;
            if (ant.length < 16) {
                result = new int[16];

                for (int i = 0; i < ant.length; ++i) {
                    result[i] = ant[i];
                }
            } else {
                result = ant;
            }

            byte[] states = new byte[2];
            if (result[0] == 1) {
                states[1] |= 1;
            }

            if (result[1] == 1) {
                states[1] |= 2;
            }

            if (result[2] == 1) {
                states[1] |= 4;
            }

            if (result[3] == 1) {
                states[1] |= 8;
            }

            if (result[4] == 1) {
                states[1] |= 16;
            }

            if (result[5] == 1) {
                states[1] |= 32;
            }

            if (result[6] == 1) {
                states[1] |= 64;
            }

            if (result[7] == 1) {
                states[1] |= 128;
            }

            if (result[8] == 1) {
                states[0] |= 1;
            }

            if (result[9] == 1) {
                states[0] |= 2;
            }

            if (result[10] == 1) {
                states[0] |= 4;
            }

            if (result[11] == 1) {
                states[0] |= 8;
            }

            if (result[12] == 1) {
                states[0] |= 16;
            }

            if (result[13] == 1) {
                states[0] |= 32;
            }

            if (result[14] == 1) {
                states[0] |= 64;
            }

            if (result[15] == 1) {
                states[0] |= 128;
            }

            int ret = getDeviceAPI().UHFSetANT((byte) 1, states);
            return ret == 0;
        } else {
            throw new IllegalArgumentException("The ant is illegal");
        }
    }

    public boolean output2Off() {
        if (DeviceAPI.getInstance().A8UhfOutput4Off(config.getDeviceName()) == 0) {
          return true;
        }
        return false;
    }

    public boolean output2On() {
        if (DeviceAPI.getInstance().A8UhfOutput4On(config.getDeviceName()) == 0) {
           return true;
        }
        return false;
    }

    public boolean output1Off() {
        if (DeviceAPI.getInstance().A8UhfOutput3Off(config.getDeviceName()) == 0) {
           return true;
        }
        return false;
    }

    public boolean output1On() {
        if (DeviceAPI.getInstance().A8UhfOutput3On(config.getDeviceName()) == 0) {
          return true;
        }
        return false;
    }
    public int[] inputStatus() {
        int[] dest = new int[4];
        String path = "";
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                Log.i(TAG, "Build.VERSION.SDK_INT =" + android.os.Build.VERSION.SDK_INT);
                path = "/sys/devices/soc/soc:msmgpio_ctrl/optoc_status";
            } else {
                path = "/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status";
            }
        } else {
            path = "/sys/devices/platform/soc/soc:msmgpio_ctrl/optoc_status";
        }
        String result = ReadStatus(path);
        if (result == null || result.isEmpty()) {
            return null;
        }
        int Status = Integer.parseInt(result);
        dest[0] = Status & 0x1;
        dest[1] = (Status >> 1) & 0x1;
        dest[2] = (Status >> 2) & 0x1;
        dest[3] = (Status >> 3) & 0x1;
        return dest;
    }

    public boolean output3On() {
        if (DeviceAPI.getInstance().A4OptoCoupler3On(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }

    public boolean output3Off() {
        if (DeviceAPI.getInstance().A4OptoCoupler3Off(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }

    public boolean output4On() {
        if (DeviceAPI.getInstance().A4OptoCoupler4On(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }

    public boolean output4Off() {
        if (DeviceAPI.getInstance().A4OptoCoupler4Off(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }
    public boolean outputWgData0On() {
        if (DeviceAPI.getInstance().A4WgData0On(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }

    public boolean outputWgData0Off() {
        if (DeviceAPI.getInstance().A4WgData0Off(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }
    public boolean outputWgData1On() {
        if (DeviceAPI.getInstance().A4WgData1On(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }

    public boolean outputWgData1Off() {
        if (DeviceAPI.getInstance().A4WgData1Off(config.getDeviceName()) == 0) {
            return true;
        }
        return false;
    }
    public boolean setAntWorkTime(byte ant, int time) {
        int result = getDeviceAPI().UHFSetANTWorkTime(ant, (byte) 1, time);
        return result == 0;
    }

    public int getAntWorkTime(byte ant) {
        int[] value = new int[2];
        int result = getDeviceAPI().UHFGetANTWorkTime(ant, value);
        if (result == 0) {
            return ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
        } else {
            return -1;
        }
    }

    public void successNotify() {
        blink(100, 20);
    }

    
}
