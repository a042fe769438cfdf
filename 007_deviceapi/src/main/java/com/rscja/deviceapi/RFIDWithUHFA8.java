/*
 * Extends the UART UHF reader with board-specific control of the antenna enable mask, the
 * per-antenna LEDs, a buzzer and scan-LED success pulse, and two opto-coupled I/O lines. init
 * opens the module and then calls initLed, which lights the sniff LED and copies the mask read by
 * getANT onto antenna LEDs 1-8; setANT does the same after it writes a new mask. successNotify
 * passes its timing to a background NotifyThread that is started on first use and pulses the
 * buzzer and scan LED. free stops that thread and switches the LEDs off before the superclass
 * releases the module.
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
	 * Shared instance, created on first getInstance call.
	 */
	private static RFIDWithUHFA8 single = null;
	private NotifyThread notifyThread = null;
	/**
	 * Shared with NotifyThread: blink sets it before starting a thread and stopThread clears it.
	 * The loop runs only while both this and the thread's own running flag are true.
	 */
	private boolean isRun = false;
	private final int ON = 1;
	private final int OFF = 0;
	/**
	 * Output ids passed to UHFLedOnOff; antLedSwitch passes antenna numbers 1-8 through the same
	 * call.
	 */
	private final int LED_SCAN = 101;
	private final int BUZZER = 102;
	private final int SNIFF = 103;
	/**
	 * Milliseconds, written by blink (never below 20) and read by NotifyThread on every pass.
	 * notifyTime is how long the pulse stays on; interval is the minimum gap after the previous
	 * pulse ended.
	 */
	private int notifyTime = 50;
	private int interval = 50;

	protected RFIDWithUHFA8() throws ConfigurationException {
		super();
	}

	/**
	 * A ConfigurationException from the constructor propagates and leaves single null, so the next
	 * call tries to construct it again.
	 */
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

	/**
	 * 初始化RFID
	 * @return true:成功  false:失败
	 */
	@Override
	public synchronized boolean init() {
		// The UART is opened only if UHFInit returns a non-negative value. LEDs and power are set
		// up only when both steps succeed.
		int result = getDeviceAPI().UHFInit(config.getDeviceName());
		if (result > -1) {
			result = getDeviceAPI().UHFOpenAndConnect(config.getUart());
			Log.i(TAG, "init() Uart = " + config.getUart());
			if (result > -1) {
				initLed();
				setPowerOn(true);
				return true;
			}
		} else {
			Log.e(TAG, "init() err UHFInit result:" + result);
		}
		return false;
	}

	/**
	 * 释放RFID， 关闭模块电源
	 * @return true:成功  false:失败
	 */
	@Override
	public synchronized boolean free() {
		// Notification and LEDs are shut down while the module is still open, then the superclass
		// releases it.
		freeSuccessNotify();
		return super.free();
	}

	/**
	 * 获取天线端口使能状态
	 * @return 天线端口使能状态,8个int型元素的数组
	 */
	public synchronized int[] getANT() {
		char[] result = DeviceAPI.getInstance().UHFGetANT();
		if (result[0] == 0) {
			// result[0] is the status, where 0 means success, and result[1] and result[2] are the
			// high and low bytes of the mask. Only the low 8 bits are unpacked, e.g. bytes
			// 0x00,0x05 give ant=5 and the array {1,0,1,0,0,0,0,0}.
			int ant = (((int) result[1]) & 0xff) << 8 | (((int) result[2]) & 0xff);
			int[] antArray = new int[8];
			antArray[0] = ant & 0x01;
			antArray[1] = (ant & 0x02) > 0 ? 1 : 0;
			antArray[2] = (ant & 0x04) > 0 ? 1 : 0;
			antArray[3] = (ant & 0x08) > 0 ? 1 : 0;
			antArray[4] = (ant & 0x10) > 0 ? 1 : 0;
			antArray[5] = (ant & 0x20) > 0 ? 1 : 0;
			antArray[6] = (ant & 0x40) > 0 ? 1 : 0;
			antArray[7] = (ant & 0x80) > 0 ? 1 : 0;
			StringBuilder sb = new StringBuilder();
			sb.append("antArray[0]=" + antArray[0]);
			sb.append(",antArray[1]=" + antArray[1]);
			sb.append(",antArray[2]=" + antArray[2]);
			sb.append(",antArray[3]=" + antArray[3]);
			sb.append(",antArray[4]=" + antArray[4]);
			sb.append(",antArray[5]=" + antArray[5]);
			sb.append(",antArray[6]=" + antArray[6]);
			sb.append(",antArray[7]=" + antArray[7]);
			Log.i(TAG, "getANT() ant=" + ant + "  ," + sb.toString());
			return antArray;
		} else {
			Log.i(TAG, "getANT() err:" + result[0]);
		}
		return null;
	}

	/**
	 * 设置天线端口使能状态
	 * @param ant 天线端口需要使能状态的int型数组(最多使用前16个元素)
	 * @return true:成功  false:失败
	 */
	public synchronized boolean setANT(int[] ant) {
		if (ant == null || ant.length == 0) {
			return false;
		}
		// Element k sets bit k, and the three branches all come to 1<<k. Only the value 1 enables
		// a port, e.g. {1,0,1} gives 0x01|0x04 = 0x05.
		int leng = ant.length > 16 ? 16 : ant.length;
		int temp = 0x0000;
		for (int k = 0; k < leng; k++) {
			if (ant[k] == 1) {
				if (k == 0) {
					temp |= 0x01;
				} else if (k == 1) {
					temp |= 0x02;
				} else {
					temp |= 0x02 << (k - 1);
				}
			}
		}
		Log.i(TAG, "SetANT() temp=" + temp);
		char[] buff = new char[2];
		// The mask is split high byte first, so 0x05 becomes {0x00,0x05}.
		buff[0] = (char) ((char) (temp >> 8) & 0xff);
		buff[1] = (char) ((char) temp & 0xff);
		int result = DeviceAPI.getInstance().UHFSetANT(1, buff);
		if (result == 0) {
			// antLedSwitch ignores numbers above 8, so elements 9-16 change only the mask.
			for (int k = 0; k < ant.length; k++) {
				antLedSwitch(k + 1, ant[k] == 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * 控制接触式通信接口的电平输出位第4位为0
	 * @return true：表示状态设置成功，false：表示状态设置失败
	 */
	public boolean output4Off() {
		// Each output method returns true only when the native call returns 0.
		int result = DeviceAPI.getInstance().A8UhfOutput4Off(config.getDeviceName());
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 控制接触式通信接口的电平输出位第4位为1
	 * @return true：表示状态设置成功，false：表示状态设置失败
	 */
	public boolean output4On() {
		int result = DeviceAPI.getInstance().A8UhfOutput4On(config.getDeviceName());
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 控制接触式通信接口的电平输出位第3位为0
	 * @return true：表示状态设置成功，false：表示状态设置失败
	 */
	public boolean output3Off() {
		int result = DeviceAPI.getInstance().A8UhfOutput3Off(config.getDeviceName());
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 控制接触式通信接口的电平输出位第3位为1
	 * @return true：表示状态设置成功，false：表示状态设置失败
	 */
	public boolean output3On() {
		int result = DeviceAPI.getInstance().A8UhfOutput3On(config.getDeviceName());
		if (result == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取接触式通信接口的电平信号
	 * @return 接触式通信的两路电平数据数组, status[0]：表示第3位电平，status[1]：表示第4位电平
	 * 返回值：成功返回电平输入状态，错误返回null
	 */
	public int[] inputStatus() {
		String path = "";
		// A8_8909 reads the first path; every other model reads the second.
		if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
			path = "/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status";
		} else {
			path = "sys/devices/platform/soc/soc:msmgpio_ctrl/optoc_status";
		}
		String data = ReadStatus(path);
		if (data != null && !data.isEmpty()) {
			// The line is parsed as a decimal integer, and non-numeric text throws
			// NumberFormatException to the caller. Bit 0 goes to status[0] and bit 1 to status[1],
			// e.g. "2" gives {0,1}.
			int value = Integer.parseInt(data);
			int[] status = new int[2];
			status[0] = value & 0x01;
			status[1] = (value >> 0x01) & 0x01;
			return status;
		}
		return null;
	}

	/**
	 * 操作成功通知
	 */
	public void successNotify() {
		// Requests a 100 ms pulse, spaced at least 20 ms after the previous one.
		blink(100, 20);
	}


	private void openSuccessNotify() {
		Log.d(TAG, "--openSuccessNotify--");
		DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, ON);
		scanLed(true);
	}

	private void closeSuccessNotify() {
		Log.d(TAG, "--closeSuccessNotify--");
		DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, OFF);
		scanLed(false);
	}
	
	/**
	 * The two models swap the ids: A8_8909 drives SNIFF here and LED_SCAN in scanLed, while
	 * A8_8953_90 does the reverse. On other models neither method does anything.
	 */
	private void sniffLed(boolean isOn) {
		Log.d(TAG, "--sniffLed--");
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

	private void freeSuccessNotify() {
		// notifyThread is set to null so that a later blink starts a new thread.
		if (notifyThread != null) {
			notifyThread.stopThread();
			notifyThread = null;
		}
		sniffLed(false);
		closeSuccessNotify();
		for (int k = 1; k <= 8; k++) {
			antLedSwitch(k, false);
		}
	}

	private void antLedSwitch(int ant, boolean isOn) {
		Log.i(TAG, "SetANT() ant=" + ant + ",isOn=" + isOn + "  " + config.getDeviceName());
		if (ant >= 1 && ant <= 8) {
			DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), ant, isOn ? ON : OFF);
		}
	}

	/**
	 * The clamped values go into fields that the running thread reads, so a later call also
	 * changes its timing. activatorNotify only sets a flag, so several requests made before a
	 * pulse plays merge into one.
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
		if (notifyThread == null) {
			Log.d(TAG, "--notifyThread.start()----");
			isRun = true;
			notifyThread = new NotifyThread();
			notifyThread.start();
		}
		notifyThread.activatorNotify();
	}

	/**
	 * Polls every 10 ms. A pulse plays once one has been requested and interval ms have passed
	 * since the last pulse ended; with interval 20, a request made 5 ms after a pulse waits about
	 * 15 ms more.
	 */
	private class NotifyThread extends Thread {

		private long endtime = 0;

		/**
		 * Monitor used only for the timed wait, so that stopThread can wake the loop early.
		 */
		private Object object = new Object();

		private boolean isPlay = false;

		private volatile boolean running = true;

		@Override
		public void run() {

			while (isRun && running) {
				try {
					if (isPlay && System.currentTimeMillis() - endtime >= interval) {
						openSuccessNotify();
						// The sleep cannot be cut short by stopThread; the loop exits after the
						// pulse finishes.
						Thread.sleep(notifyTime);
						closeSuccessNotify();
						endtime = System.currentTimeMillis();
						// Cleared after the pulse, so a request that arrives while the pulse is
						// playing is dropped.
						isPlay = false;
					}
					synchronized (object) {
						object.wait(10);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void activatorNotify() {
			isPlay = true;
		}

		/**
		 * 舍弃这个线程
		 */
		public void stopThread() {
			isPlay = false;
			running = false;
			isRun = false;
			// notifyAll ends the 10 ms wait at once instead of at its timeout.
			synchronized (object) {
				object.notifyAll();
			}
		}
	}

	private void initLed() {
		sniffLed(true);
		// If getANT fails, the antenna LEDs are left as they were.
		int[] antStatus = getANT();
		if (antStatus != null) {
			for (int k = 0; k < antStatus.length; k++) {
				if (antStatus[k] == 1) {
					antLedSwitch(k + 1, true);
				} else {
					antLedSwitch(k + 1, false);
				}
			}
		}
	}

	/**
	 * Returns the first line of the file. The result is "" when the file is missing or an
	 * exception occurs, and null when the file is empty. Errors raised while closing are ignored.
	 */
	public static String ReadStatus(String path) {
		String info = "";
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			File file = new File(path);
			if (file.exists()) {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr, 4096);
				info = br.readLine();
				Log.i(TAG, "ReadStatus:" + info);
			}
		} catch (Exception ex) {
			Log.i(TAG, "-------ReadStatus----------" + "ex=" + ex.getMessage());
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fis != null)
					isr.close();
				if (fis != null)
					br.close();
			} catch (Exception e) {
			}
		}
		return info;
	}
}
