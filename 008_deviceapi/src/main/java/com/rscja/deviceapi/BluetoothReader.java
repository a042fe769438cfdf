/*
 * Wraps a BLEService as one shared Bluetooth reader: scan, connect, status and key calls are
 * passed through to the service, and command methods (battery, beep, barcode) send a frame built
 * by UHFProtocolParse and parse the reply. Incoming packets reach DataCallBack; while a command
 * waits (isSelfProtocolParse) their bytes go into queueReceive, where getQueueData gathers them
 * until CR LF or timeout, otherwise the packet goes to the OnDataChangeListener. init must run
 * first, since most calls do nothing while mService is null, and connect installs the data
 * callback. The synchronized command methods keep the shared queue, tempData and lastByte to one
 * caller at a time.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothReader;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.KeyDownCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;
import com.rscja.deviceapi.service.BLEService;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothReader implements IBluetoothReader {
	private String TAG = "DeviceAPI_BluetoothReader";

	private static BluetoothReader single = null;
	protected BLEService mService = null;
	protected Context context = null;
	protected boolean isComplete = false;
	/**
	 * Holds at most 4096 bytes; LinkedBlockingQueue.add throws IllegalStateException once it is
	 * full.
	 */
	protected LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<Byte>(
			4096);

	protected boolean isDebug = true;

	protected BluetoothReader() {
		uhfProtocolParse = UHFProtocolParse.getInstance();
	}

	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static synchronized BluetoothReader getInstance() {
		if (single == null) {
			synchronized (BluetoothReader.class) {
				if (single == null) {
					single = new BluetoothReader();
				}
			}
		}
		return single;
	}

	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	@Override
	public boolean init(Context context) {
		this.context = context;
		// With no adapter it returns false before any service exists, though the context is
		// already stored.
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			return false;
		}

		Log.d(TAG, "init");
		service_init(this.context);

		return true;
	}

	@Override
	public boolean free() {
		if (mService != null) {
			// Returns false only when init never created the service.
			mService.stoptBTScan();
			mService.disconnect();
			return true;
		}
		return false;
	}

	@Override
	public void startScanBTDevices(ScanBTCallback scanBTCallback) {
		if (mService != null) {
			mService.startBTScan(scanBTCallback);
		}
	}

	@Override
	public void stopScanBTDevices() {
		if (mService != null) {
			mService.stoptBTScan();
		}
	}

	@Override
	public void setStatusCallback(
			ConnectionStatusCallback<BluetoothDevice> btStatusCallback) {
		if (mService != null) {
			mService.setStatusCallback(btStatusCallback);
		}
	}

	@Override
	public void connect(String address,
			ConnectionStatusCallback<BluetoothDevice> btStatusCallback) {
		if (address != null) {
			if (mService != null) {
				mService.connect(address, btStatusCallback);
				// Without this callback, replies never reach queueReceive, so command methods time
				// out and return null or -1.
				mService.setDataCallBack(bataCallBack);
			}
		}
	}

	@Override
	public void setKeyEventCallback(KeyDownCallback KeyEventCallback) {
		if (mService != null) {
			mService.setKeyEventCallback(KeyEventCallback);
		}
	}

	@Override
	public void disconnect() {
		if (mService != null) {
			mService.disconnect();
		}
	}

	@Override
	public ConnectionStatus getConnectStatus() {
		if (mService != null) {
			return mService.getBTConnectStatus();
		}
		return ConnectionStatus.DISCONNECTED;
	}

	/**
	 * Milliseconds, compared against System.currentTimeMillis() in getQueueData.
	 */
	protected final int TimeOut = 1000;
	/**
	 * One-element array that writeRXCharacteristic fills with error text, which is then logged on
	 * failure.
	 */
	private String[] msg = new String[1];
	protected IUHFProtocolParse uhfProtocolParse = null;

	@Override
	public synchronized int getBattery() {

		byte[] sendData = uhfProtocolParse.getBatterySendData();
		byte[] data = getBTReceiveData(sendData, TimeOut);

		if (data != null && data.length > 0) {
			return uhfProtocolParse.parseBatteryData(data);
		}

		// -1 means no service, a failed write or no CR LF reply within TimeOut.
		return -1;
	}

	@Override
	public synchronized boolean setBeep(boolean isOpen) {
		byte[] sendData = uhfProtocolParse.getBeepSendData(isOpen);
		byte[] data = getBTReceiveData(sendData, TimeOut);

		if (data != null && data.length > 0) {
			return uhfProtocolParse.parseBeepData(data);
		}
		return false;
	}

	@Override
	public synchronized String scanBarcode() {

		byte[] sendData = uhfProtocolParse.getScanBarcodeSendData();
		byte[] inData = getBTReceiveData(sendData, TimeOut);
		if (inData == null || inData.length <= 0) {
			return null;
		}

		byte[] barcode = uhfProtocolParse.parseBarcodeData(inData);
		if (barcode == null || barcode.length <= 0) {
			return null;
		}

		// Decoded with the platform default charset.
		return new String(barcode);

	}

	@Override
	public synchronized byte[] scanBarcodeToBytes() {
		byte[] sendData = uhfProtocolParse.getScanBarcodeSendData();
		byte[] inData = getBTReceiveData(sendData, TimeOut);
		if (inData == null || inData.length <= 0) {
			return null;
		}

		byte[] barcode = uhfProtocolParse.parseBarcodeData(inData);
		// Unlike scanBarcode, an empty parse result is returned as it is.
		return barcode;
	}

	private byte lastByte = 0;
	protected boolean isSelfProtocolParse = false;
	private ArrayList<Byte> tempData = new ArrayList<Byte>();

	byte[] getBTReceiveData(byte[] sendData, int timeOut) {
		// Set before clearing so bytes arriving during the wait are queued rather than passed to
		// the listener; cleanCache drops leftovers from earlier traffic.
		isSelfProtocolParse = true;
		cleanCache();
		byte[] result = getQueueData(sendData, timeOut);
		isSelfProtocolParse = false;
		return result;
	}

	private byte[] getQueueData(byte[] sendData, int timeOut) {
		if (mService != null) {
			// 是否写数据成功
			if (mService.writeRXCharacteristic(sendData, msg)) {
				long startTime = System.currentTimeMillis();
				while (true) {
					// 从接收队列里拿一个数据
					if (!queueReceive.isEmpty()) {
						byte bData = queueReceive.poll();
						tempData.add(bData);

						// 以 \r\n 结尾表示一帧数据接收完成
						if (lastByte == 0x0d && bData == 0x0a) {
							byte[] b = new byte[tempData.size()];
							for (int k = 0; k < tempData.size(); k++) {
								b[k] = tempData.get(k);
							}
							return b;
						}

						lastByte = bData;
						// Within the timeout the loop keeps draining without sleeping; once past
						// it, the check below breaks even if bytes remain queued.
						if (System.currentTimeMillis() - startTime <= timeOut) {
							continue;
						}
					}
					// 如果读取数据超时则跳出等待
					if (System.currentTimeMillis() - startTime > timeOut) {
						break;
					}
					try {
						// Sleeps 1 ms only when the queue is empty; an interrupt is printed and
						// waiting goes on.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.e(TAG, "写数据失败:" + msg[0]);
			}
		}
		// Reached on no service, a failed write or a timeout, for example a frame whose LF arrives
		// 1200 ms after the write with TimeOut 1000.
		return null;
	}

	// 清空当前缓存的数据
	void cleanCache() {
		tempData.clear();
		queueReceive.clear();
		lastByte = 0;
	}

	/**
	 * Reuses an existing service and only logs whether initialize succeeded, so init still returns
	 * true when it fails.
	 */
	private void service_init(Context context) {
		if (mService == null) {
			mService = new BLEService();
		}

		if (mService.initialize(context)) {
			if (isDebug) {
				Log.d(TAG, "mService.initialize   ok");
			}
		} else {
			if (isDebug) {
				Log.d(TAG, "mService.initialize   fail");
			}
		}
	}

	public void setOnDataChangeListener(
			OnDataChangeListener onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}

	/**
	 * Gets raw packets only while no command reply is awaited.
	 */
	OnDataChangeListener onDataChangeListener = null;

	public interface OnDataChangeListener {
		public void receive(byte[] data);
	}

	class DataCallBack implements BLEService.IDataCallBack {

		@Override
		public void receiveBTData(byte[] txValue, boolean flag) {
			if (txValue != null) {

				if (isSelfProtocolParse) {			
					for (int k = 0; k < txValue.length; k++) {
						queueReceive.add(txValue[k]);
					}
				} else {
					if (onDataChangeListener != null) {
						onDataChangeListener.receive(txValue);
					}
				}
			}
			// Updated even when the packet is null.
			isComplete = flag;
		}
	}

	/**
	 * One shared instance, installed on every connect.
	 */
	private DataCallBack bataCallBack = new DataCallBack();

	@Override
	public synchronized boolean sendData(byte[] bytes) {

		// 写入数据
		if (mService != null && mService.writeRXCharacteristic(bytes, msg)) {
			return true;
		} else {
			Log.e(TAG, "sendData fail :" + msg[0]);
			return false;
		}
	}
	
	@Override
	public boolean setRemoteBluetoothName(String name){
		if (mService != null) {
			return mService.setBtName(name);
		}
		return false;			
	}
	
	
	@Override
	public synchronized String getSTM32Version(){
		// DeviceAPI fills this buffer and returns the used length; the string is built from those
		// first bytes only, and "" is returned when the length is not positive.
		byte[] version = new byte[256];
			
		Log.d("DeviceAPI", "getSTM32Version");
		int len = this.getDeviceAPI().UHFBTSTM32Version(version);
		if (len>0) {
			Log.d("DeviceAPI", "getSTM32Version result ver="+StringUtility.bytes2HexString2(version, len));
			String ver= new String(version, 0, len);
			return ver;
		}
		return "";
	}
	
	
	/**
	 * 获取蓝牙模块内软件、硬件、固件版本号
	 * BluetoothReader.VERSION_BT_SOFTWARE
	 * BluetoothReader.VERSION_BT_HARDWARE
	 * BluetoothReader.VERSION_BT_FIRMWARE
	 */
	@Override
	public HashMap<String, String> getBluetoothVersion(){
		
		if (mService != null) {
			// Returns null when init never created the service.
			return mService.getVersion();
		}
		return null;
	}
	
	
	public 	final static String VERSION_BT_FIRMWARE		= "FIRMWARE"; 	//蓝牙模块固件版本描述
	public 	final static String VERSION_BT_HARDWARE		= "HARDWARE"; 	//蓝牙模块硬件版本描述
	public 	final static String VERSION_BT_SOFTWARE		= "SOFTWARE"; 	//蓝牙模块软件版本描述

}
