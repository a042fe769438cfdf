/*
 * Drives a UHF RFID reader over a UART together with its board outputs: the buzzer, the scan and
 * sniff LEDs, one LED per antenna, several switched outputs, and four digital inputs read from a
 * sysfs file. The class is a lazily created singleton. init() must run first: it opens the module,
 * lights the sniff LED and the LEDs of the enabled antennas, then powers on. free() turns all
 * indicator outputs off before the parent releases the module. successNotify queues a pulse for a
 * background thread, which shares notifyTime, interval and isRun with the outer instance.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class RFIDWithUHFA4 extends RFIDWithUHFUART {
    private static String TAG = "DeviceAPI_RFIDWithUHFA8";
    /**
     * Holds the one instance; getInstance creates it and returns it on every later call.
     */
    private static RFIDWithUHFA4 single = null;
    private NotifyThread notifyThread = null;
    /**
     * Keeps the NotifyThread loop alive. blink sets it true before starting the thread, and cancel
     * sets it false to end the thread.
     */
    private boolean isRun = false;
    private final int ON = 1;
    private final int OFF = 0;
    /**
     * LED_SCAN, BUZZER and SNIFF are channel numbers for UHFLedOnOff, which also takes antenna LED
     * indexes 1 to 8 on the same call.
     */
    private final int LED_SCAN = 101;
    private final int BUZZER = 102;
    private final int SNIFF = 103;
    private int notifyTime = 50; //默认50，范围最小20开始
    private int interval = 50; //默认50，范围最小20开始

    protected RFIDWithUHFA4() throws ConfigurationException {
    }



    /**
     * The method is synchronized, so concurrent first calls cannot build two instances. A
     * ConfigurationException from the constructor leaves single null, and the next call tries
     * again.
     */
    public static synchronized RFIDWithUHFA4 getInstance() throws ConfigurationException {
        if (single == null) {
            synchronized (RFIDWithUHFA4.class) {
                if (single == null) {
                    single = new RFIDWithUHFA4();
                }
            }
        }
        return single;
    }

    /**
     * Starts one pulse: turns the buzzer and the scan LED on. NotifyThread calls
     * closeSuccessNotify after notifyTime ms.
     */
    private void openSuccessNotify() {
        Log.d(TAG, "--openSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),BUZZER,ON);
        scanLed(true);
    }

    private void closeSuccessNotify() {
        Log.d(TAG, "--closeSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),BUZZER,OFF);
        scanLed(false);
    }

    /**
     * Uses the SNIFF channel on A8_8909 and LED_SCAN on A8_8953_90, the reverse of scanLed. On any
     * other model it does nothing.
     */
    private void sniffLed(boolean isOn) {
        Log.d(TAG, "--sniffLed--");
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),SNIFF,ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),SNIFF,OFF);
            }
        } else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),LED_SCAN,ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),LED_SCAN,OFF);
            }
        }
    }

    private void scanLed(boolean isOn) {
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),LED_SCAN,ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),LED_SCAN,OFF);
            }
        } else if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8953_90)) {
            if (isOn) {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),SNIFF,ON);
            } else {
                DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),SNIFF,OFF);
            }
        }
    }

    /**
     * Cancels the thread before switching anything off and clears the reference, so the next blink
     * starts a new thread. It then turns off the sniff LED, the buzzer, the scan LED and antenna
     * LEDs 1 to 8.
     */
    private void freeSuccessNotify() {
        if (notifyThread != null) {
            notifyThread.cancel();
            notifyThread = null;
        }
        sniffLed(false);
        closeSuccessNotify();
        for (int i = 1; i <=8 ; i++) {
            antLedSwitch(i,false);
        }
    }

    //index=1~8
    private void antLedSwitch(int index, boolean isOn) {
        // Indexes outside 1 to 8 return without any device call, so callers may pass longer
        // antenna arrays.
        Log.i(TAG, "SetANT() ant=" + index + ",isOn=" + isOn + "  " + config.getDeviceName());
        if (index < 1 || index > 8) {
            return;
        }
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(),index,isOn?ON:OFF);
    }

    /**
     * Raises both values to at least 20 ms before storing them in the fields that the thread
     * reads. For example, blink(10, 5) stores notifyTime=20 and interval=20.
     */
    private void blink(int notifyTime, int interval) {
        if (interval < 20) {
            interval = 20;
        }
        if (notifyTime < 20) {
            notifyTime = 20;
        }
        this.notifyTime = notifyTime;
        this.interval = interval;
        Log.d(TAG, "blink  notifyTime=" + notifyTime + "  interval=" + interval);

        // Starts the thread only once, then reuses it. trigger only sets a flag, so blink returns
        // at once and the pulse happens on the thread.
        if (notifyThread == null) {
            Log.d(TAG, "--notifyThread.start()----");
            isRun = true;
            notifyThread = new NotifyThread();
            notifyThread.start();
        }
        notifyThread.trigger();
    }

    /**
     * Antenna LED i+1 follows antArray[i] from the module. If getANT returns null, the sniff LED
     * still turns on and the antenna LEDs stay as they were.
     */
    private void initLed(){
        sniffLed(true);
        int[] antArray = getANT();
        if (null != antArray){
            for (int i = 0; i < antArray.length ; i++) {
                if (antArray[i] == 1){
                    antLedSwitch(i + 1,true);
                }else
                    antLedSwitch(i + 1,false);
            }
        }
    }

    /**
     * Polls every 10 ms. A pending request is served only when at least interval ms have passed
     * since the last pulse ended. Several triggers that arrive before then merge into one pulse.
     */
    private class NotifyThread extends Thread {
        private long lastNotifyTime = 0;
        private Object lock = new Object();
        private boolean pending = false;

        @Override
        public void run() {
            while (isRun) {
                try {
                    if (pending) {
                        long time = System.currentTimeMillis();
                        // Example with successNotify's values (100, 20): a pulse ends at t, and a
                        // trigger at t+5 is served at about t+20. The buzzer then sounds for 100
                        // ms.
                        if (time - lastNotifyTime >= interval) {
                            openSuccessNotify();
                            Thread.sleep(notifyTime);
                            closeSuccessNotify();
                            // The timestamp is taken after the LEDs go off, so interval counts
                            // from the end of a pulse, not from its start.
                            lastNotifyTime = System.currentTimeMillis();
                            pending = false;
                        }
                    }
                    // The timed wait is the poll delay. cancel calls notifyAll on the same lock so
                    // the loop sees isRun=false without waiting out the 10 ms.
                    synchronized (lock) {
                        lock.wait(10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void trigger() {
            pending = true;
        }


        public void cancel() {
            pending = false;
            isRun = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns "" if the file does not exist or reading throws. It returns null if the file exists
     * but is empty, because readLine returns null at end of stream. Otherwise it returns the first
     * line.
     */
    public static String ReadStatus(String path) {
        String optoc_status = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                return optoc_status;
            }
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);

            br = new BufferedReader(isr, 4 * 1024);
            optoc_status = br.readLine();
            Log.i(TAG, "ReadStatus:" + optoc_status);
        } catch (Exception ex) {
            Log.i(TAG, "-------ReadStatus----------ex=" + ex.getMessage());
        } finally {
            // Close errors are ignored, so a failed close never replaces the value already read.
            try {
                if (fis != null) fis.close();
                if (isr != null) isr.close();
                if (br != null) br.close();
            } catch (Exception e) {
            }
        }
        return optoc_status;
    }

    /**
     * UHFInit runs on the device name and must return a value of at least 0 before the UART is
     * opened. Only when both calls succeed does it set the LEDs and power on. Any failure returns
     * false.
     */
    @Override
    public synchronized boolean init() {
        int uhfInit = getDeviceAPI().UHFInit(config.getDeviceName());
        if (uhfInit>-1){
            int uhfOpenAndConnect = getDeviceAPI().UHFOpenAndConnect(config.getUart());
            Log.i(TAG,"init() Uart = " + config.getUart());
            if (uhfOpenAndConnect > -1){
                // The LEDs are set after the connection because initLed queries the module through
                // getANT.
                initLed();
                setPowerOn(true);
                return true;
            }
        }else {
            Log.i(TAG,"init() err UHFInit result:" + uhfInit);
        }

        return false;

    }

    /**
     * The notify thread and all indicators are shut off before super.free() releases the module.
     */
    @Override
    public synchronized boolean free() {
        freeSuccessNotify();
        return super.free();
    }

    /**
     * A first element of 0 means success. Elements 1 and 2 form a 16-bit mask (high byte, low
     * byte), and only its low 8 bits are expanded. Any other status logs and returns null.
     */
    public synchronized int[] getANT(){
        char[] sendBuffer = DeviceAPI.getInstance().UHFGetANT();
        if(sendBuffer[0]==0){
            int tempAnt=0;
            tempAnt= sendBuffer[1]&0xff;
            tempAnt=tempAnt<<8;
            // Example: elements {0, 0x00, 0x05} give tempAnt=5 and antArray {1,0,1,0,0,0,0,0}.
            tempAnt=(tempAnt & 0xFF00)|(sendBuffer[2]&0xff);
            int []antArray = new int[8];
            antArray[0] = (tempAnt & 0x01);
            antArray[1] = (tempAnt & 0x02)>0?1:0;
            antArray[2] = (tempAnt & 0x04)>0?1:0;
            antArray[3] = (tempAnt & 0x08)>0?1:0;
            antArray[4] = (tempAnt & 0x10)>0?1:0;
            antArray[5] = (tempAnt & 0x20)>0?1:0;
            antArray[6] = (tempAnt & 0x40)>0?1:0;
            antArray[7] = (tempAnt & 0x80)>0?1:0;
            StringBuilder buff = new StringBuilder();
            buff.append("antArray[0]="+antArray[0]);
            buff.append(",antArray[1]="+antArray[1]);
            buff.append(",antArray[2]="+antArray[2]);
            buff.append(",antArray[3]="+antArray[3]);
            buff.append(",antArray[4]="+antArray[4]);
            buff.append(",antArray[5]="+antArray[5]);
            buff.append(",antArray[6]="+antArray[6]);
            buff.append(",antArray[7]="+antArray[7]);
            Log.i(TAG,"getANT() ant="+tempAnt+"  ," + buff.toString());
            return antArray;
        }else {
            Log.i(TAG,"getANT() err:" + sendBuffer[0]);
        }
        return null;
    }

    //依次为ANT1-ANT8
    public synchronized boolean setANT(int[] antArray){
        // An empty or null array returns false without any device call. Entry i equal to 1 sets
        // bit i of the mask, and any other value leaves the bit clear.
        if (null == antArray || antArray.length == 0) {
            return false;
        }
        int i,antNum = 8,temp=0;

        // Only the first 16 entries go into the mask. The branches for i=0 and i=1 set the same
        // bits that 0x01<<i would.
        if (antArray.length > 16 ){
            antNum = 16;
        }else
            antNum = antArray.length;
        for(i=0;i<antNum;i++){
            if(antArray[i]==1){
                if (i==0){
                    temp = temp | 0x01;
                }else if (i == 1){
                    temp = temp | 0x02;
                }else
                temp=(temp|(0x01<<i));
            }
        }
        Log.i(TAG,"SetANT() temp="+temp);
        char[] sendBuffer = new char[2];
        // The mask is sent high byte first. Example: {1,0,1} gives temp=5 and sendBuffer {0x00,
        // 0x05}.
        sendBuffer[0] = (char) (temp >> 8 & 0xff);
        sendBuffer[1] = (char) (temp & 0xff);
        int setResult = DeviceAPI.getInstance().UHFSetANT(1,sendBuffer);
        if (0==setResult){
            // The LEDs are updated only after the device returns 0. The loop covers every entry,
            // and indexes above 8 are dropped by antLedSwitch.
            for (int j = 0; j < antArray.length ; j++) {
                antLedSwitch(j+1, antArray[j]==1);
            }
            return true;
        }else
        return false;
    }

    /**
     * output2 maps to A8UhfOutput4 and output1 maps to A8UhfOutput3. Each of these methods returns
     * true only when the device call returns 0.
     */
    public boolean output2Off(){
        int result = DeviceAPI.getInstance().A8UhfOutput4Off(config.getDeviceName());
        if (result == 0) {
            return true;
        }else
        return false;
    }

    public boolean output2On(){
        int result = DeviceAPI.getInstance().A8UhfOutput4On(config.getDeviceName());
        if (result == 0) {
            return true;
        }else
            return false;
    }

    public boolean output1Off(){
        int result = DeviceAPI.getInstance().A8UhfOutput3Off(config.getDeviceName());
        if (result == 0) {
            return true;
        }else
            return false;
    }

    public boolean output1On(){
        int result = DeviceAPI.getInstance().A8UhfOutput3On(config.getDeviceName());
        if (result == 0) {
            return true;
        }else
            return false;
    }

    /**
     * Reads a decimal number from the model's sysfs file and splits its four low bits into inputs
     * 1 to 4. A missing, empty or failed read returns null.
     */
    public int[] inputStatus(){
        String fileName;
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            fileName = "/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status";
        } else {
            fileName = "sys/devices/platform/soc/soc:msmgpio_ctrl/optoc_status";
        }
        String str = ReadStatus(fileName);
        if (null == str || str.isEmpty()){
            return null;
        }
        // Example: "5" gives {1,0,1,0}. A line that is not a decimal integer throws
        // NumberFormatException.
        int status = Integer.parseInt(str);
        int [] array = new int[4];
        array[0] = status & 0x01;
        array[1] = (status >> 1) & 0x01;
        array[2] = (status >> 2) & 0x01;
        array[3] = (status >> 3) & 0x01;
        return array;
    }

    /**
     * output3 and output4 map to A4OptoCoupler3 and A4OptoCoupler4. Each returns true only on a
     * device result of 0.
     */
    public boolean output3On(){
        if (DeviceAPI.getInstance().A4OptoCoupler3On(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    public boolean output3Off(){
        if (DeviceAPI.getInstance().A4OptoCoupler3Off(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    public boolean output4On(){
        if (DeviceAPI.getInstance().A4OptoCoupler4On(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    public boolean output4Off(){
        if (DeviceAPI.getInstance().A4OptoCoupler4Off(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }


    /**
     * Each WgData method returns true only when its device call returns 0.
     */
    public boolean outputWgData0On(){
        if (DeviceAPI.getInstance().A4WgData0On(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    public boolean outputWgData0Off(){
        if (DeviceAPI.getInstance().A4WgData0Off(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    public boolean outputWgData1On(){
        if (DeviceAPI.getInstance().A4WgData1On(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    public boolean outputWgData1Off(){
        if (DeviceAPI.getInstance().A4WgData1Off(config.getDeviceName()) == 0){
            return true;
        }else
            return false;
    }

    /**
     * Queues one pulse with the buzzer and scan LED on for 100 ms, spaced at least 20 ms after the
     * previous pulse. It returns before the pulse plays.
     */
    public void successNotify() {
        blink(100, 20);
    }

}
