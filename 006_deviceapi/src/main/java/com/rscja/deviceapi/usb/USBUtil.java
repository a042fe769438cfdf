/*
 * Talks to a USB reader through Android's USB host API. init stores the context and UsbManager.
 * openPort registers a broadcast receiver, checks or requests permission, opens the device, claims
 * interface 0, picks the IN and OUT endpoints, and starts a thread that bulk-reads the IN
 * endpoint. That thread passes each chunk to the key-frame parser, which posts key codes to a
 * main-thread Handler for the KeyDownCallback. It also adds each chunk to a byte queue, from which
 * sendAndReceive assembles one reply ending in 0x0D 0x0A. closeport stops the thread, unregisters
 * the receiver and releases the connection.
 */
package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.interfaces.KeyDownCallback;
import com.rscja.utility.StringUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class USBUtil {
	private Context context;
	// 定义USBManager
	private UsbManager usbManager;
	/**
	 * Milliseconds for send's bulk transfer and for the reply wait in sendAndReceive; the reader
	 * thread uses its own 200 ms.
	 */
	private final int timeOut = 500;
	private UsbInterface usbInterface;//USB接口
	private UsbEndpoint usbEndpointIn;//USB数据输入点
	private UsbEndpoint usbEndpointOut;//USB数据输出点
	private UsbDeviceConnection usbConnection;//USB连接
	/**
	 * The detach broadcast closes the port only when the detached device equals this one.
	 */
	private UsbDevice openedDevice;
	private KeyDownCallback KeyEventCallback = null;
	private PendingIntent mPermissionIntent;//意图接收器
	private UsbReceiver usbReceiver = null;//广播接收器
	private String TAG = "DeviceAPI_USBUtil";
	/**
	 * Volatile because caller threads write it while ReceiverData's loop and getQueueData read it.
	 */
	private volatile boolean isRuning = false;
	private ReceiverData receiverDataThread = null;
	//是否主动请求发送
	private final boolean isPassive = true;
	/**
	 * While false, both log overloads return at once, so only logE writes to logcat.
	 */
	private final boolean isDebug = false;

	/**
	 * The callback is invoked on the main thread through hand.
	 */
	public void setKeyEventCallback(KeyDownCallback callback)
	{
		this.KeyEventCallback = callback;
	}

	/**
	 * Returns 0 when already open or newly opened, 1 when permission had to be requested, and -1
	 * for a null device or a failed open or claim. Nothing retries after the user answers, so the
	 * caller must call again on 1. init must run first, since context and usbManager are used
	 * unchecked.
	 */
	public int openPort(UsbDevice usbDevice)
	{
		if (usbConnection != null)
		{
			log("usb已经连接.");
			return 0;
		}

		// Registered before the device checks, so the permission result and detach broadcasts can
		// arrive.
		registerReceiver(context);

		UsbDevice theDevice = usbDevice;
		if (theDevice == null)
		{
			return -1;
		}
		// Only interface 0 is used.
		usbInterface = theDevice.getInterface(0);
		if (!hasPermission(theDevice))
		{
			log("openPort 没有 USB 权限.");
			requestPermission(theDevice);
			return 1;
		}
		usbConnection = usbManager.openDevice(theDevice);
		if (usbConnection == null)
		{
			log("openPort usbConnection == null.");
			return -1;
		}

		if (usbConnection.claimInterface(usbInterface, true))
		{
			log("openPort 找到 USB 设备接口.");
			openedDevice = theDevice;
			for (int i = 0; i < usbInterface.getEndpointCount(); i++)
			{
				UsbEndpoint end = usbInterface.getEndpoint(i);
                // 128 is 0x80, the IN direction. Every other endpoint counts as OUT, so with
                // several endpoints the last one seen in each direction is kept.
                if (end.getDirection() == 128)
                {
                    usbEndpointIn = end;
					log("openPort usbEndpointIn = " + end);
				} else {
                    usbEndpointOut = end;
					log("openPort  usbEndpointOut = " + end);
				}
			}

			// Started only after the endpoints are set, because the thread sizes its buffer from
			// the IN endpoint and reads from it.
			startReceiverThread();
		} else {
			// Closing and nulling the connection keeps the next openPort from returning early on
			// its usbConnection check.
			usbConnection.close();
			usbConnection = null;
			log("openPort 没有找到 USB 设备接口.");
			return -1;
		}
		return 0;
	}

	public synchronized void closeport() {

		// The thread is stopped first so no bulk read is pending while the connection is released;
		// the join waits for at most about one 200 ms read.
		stopReceiverThread();

		unRegisterReceiver();

		if (null == usbConnection) {
			log("closeport usbConnection == null");
			return;
		}
		try
		{
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
			usbEndpointIn = null;
			usbEndpointOut = null;
			usbInterface = null;
			log("closeport Device closed.");
		} catch (Exception ex) {
			log("closeport Exception: " + ex.getMessage());
		}
	}

	/**
	 * Synchronous single-packet read through a UsbRequest, outside the reader thread. The whole
	 * inMax-byte backing array is returned, trailing bytes included, because the received length
	 * is not taken from the ByteBuffer.
	 */
	public byte[] receive() {
		log("receive data==================================>");
		if ((usbConnection != null) && (usbEndpointIn != null)) // 如果USB连接可用
		{
			int inMax = getInputMax();

			ByteBuffer byteBuffer = ByteBuffer.allocate(inMax);
			UsbRequest usbRequest = new UsbRequest();
			usbRequest.initialize(usbConnection, usbEndpointIn);

			usbRequest.queue(byteBuffer, inMax);
			log("receive usbConnection.requestWait()........");
			// requestWait blocks until any queued request completes; if it is not this request,
			// null is returned.
			UsbRequest doneRequest = usbConnection.requestWait();
			usbRequest.close();
			if (doneRequest == usbRequest) {
				byte[] result = byteBuffer.array();
				if (result != null) {
                    parseKeyData(result);
				} else {
					log("receive null");
				}
				return result;
			}
			log("receive null (usbConnection.requestWait() != usbRequest)");
		} else {
			log("receive usbConnection==null || usbEndpointIn==null");
		}

		return null;
	}

	/**
	 * Pads the command to exactly one max packet; a 10-byte command on a 64-byte endpoint goes out
	 * as 64 bytes, 54 of them zero. Returns bulkTransfer's count, or -10001 with no connection,
	 * -10002 for null bytes, and -10003 for more than one packet.
	 */
	public int send(byte[] bytes) {
		log("send");
		if ((usbConnection != null) && (usbEndpointOut != null)) // 如果USB连接可用
		{
			int outMax = getOutMax();
			if (bytes == null) {
				log("send bytes==null");
				return -10002;
			} else if (bytes.length > outMax) {
				log("send  bytes.length=" + bytes.length
						+ "  ,outMax=" + outMax);
				return -10003;
			}

			byte[] sendData = new byte[outMax];
			System.arraycopy(bytes, 0, sendData, 0, bytes.length);
			log("send data==================================>");
			log("send data=" + StringUtility.bytes2HexString2(sendData, sendData.length));

			int reuslt = usbConnection.bulkTransfer(usbEndpointOut, sendData,
					sendData.length, timeOut);

			log("send result=" + reuslt);
			return reuslt;
		} else {
			log("send usbConnection==null || usbEndpointOut==null");
			return -10001;
		}
	}

	/**
	 * Direct variant: after a positive send result it waits 10 ms and reads one packet with
	 * receive, bypassing the queue.
	 */
	private synchronized byte[] sendAndReceive(byte[] bytes) {
		log("sendAndReceive");
		int reuslt = send(bytes);
		byte[] receiveytes = null;
		if (reuslt > 0) {
			SystemClock.sleep(10);
			receiveytes = receive();
			if (receiveytes != null && receiveytes.length > 0) {
				return receiveytes;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Non-inventory commands clear the queue first, so bytes left from an earlier reply are not
	 * taken as this answer. Inventory calls keep the queued bytes. Returns the first 0x0D
	 * 0x0A-terminated frame seen within 500 ms, or null.
	 */
	public synchronized byte[] sendAndReceive(byte[] bytes, boolean isInventory) {
		log("sendAndReceive isInventory=" + isInventory);
		byte[] receiveytes = null;
		if (!isInventory) {
			cleanCache();
		}
		int reuslt = send(bytes);
		if (reuslt > 0) {
			// getQueueData loops only while isRuning, so it returns null at once unless the port
			// is open.
			receiveytes = getQueueData(timeOut);

			log("接受返回的数据：");
			log(receiveytes);
			return receiveytes;
		}
		return null;
	}

	// 判断是否有次usb设备权限
	private boolean hasPermission(UsbDevice device)
	{
		return usbManager.hasPermission(device);
	}

	// 请求usb设备权限
	private void requestPermission(UsbDevice device) {
		if(device != null) {
			if (usbManager.hasPermission(device)) {
				log("requestPermission 已经获取到权限");
			} else {
				if (mPermissionIntent != null) {
					usbManager.requestPermission(device, mPermissionIntent);
					log("requestPermission 请求USB权限");
				} else {
					log("requestPermission 请注册USB广播");
				}
			}
		}
	}

	private int getOutMax(){
		if(usbEndpointOut == null) {
			return 0;
		}
		int inMax = usbEndpointOut.getMaxPacketSize();
		log("usbEndpointOut   inMax="+inMax);
		return inMax;
	}

	private int getInputMax(){
		if(usbEndpointIn == null) {
			return 0;
		}
		int inMax = usbEndpointIn.getMaxPacketSize();
		log("usbEndpointIn   inMax="+inMax);
		return inMax;
	}

	/**
	 * Must run before openPort, getUsbDevice or registerReceiver, which use context and usbManager
	 * without null checks.
	 */
	public synchronized void init(Context context) {
		this.context = context;
		// 获取UsbManager
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Returns null for a null context and otherwise lists every attached device, obtaining
	 * usbManager lazily if init has not run.
	 */
	public synchronized List<UsbDevice> getDeviceList(
			Context context) {

		if (context == null) {
			return null;
		}
		if (usbManager == null) {
			usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		}
		UsbDevice usbDevice;
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		List<UsbDevice> usbDevices = new ArrayList<UsbDevice>();
		while (deviceIterator.hasNext()) {
			usbDevice = deviceIterator.next();
			usbDevices.add(usbDevice);
			log("getDeviceList getDeviceName=" + usbDevice.getDeviceName());
		}
		return usbDevices;
	}

	/**
	 * Returns the first device whose vendor and product IDs both match, or null.
	 */
	public UsbDevice getUsbDevice(int vid, int pid) {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice usbDevice;
		while (deviceIterator.hasNext()) {
			usbDevice = deviceIterator.next();
			if (usbDevice.getVendorId() == vid
					&& usbDevice.getProductId() == pid) {
				log("getUsbDevice getDeviceName= " + usbDevice.getDeviceName());
				return usbDevice;
			}
		}
		log("getUsbDevice 没有对应的设备");
		return null;
	}

	// 动态注册广播接收器
	private void registerReceiver(Context context)
	{
		// The permission intent and receiver are created once and reused until unRegisterReceiver
		// resets them.
		if(mPermissionIntent == null) {

			// The same custom action is in the receiver's filter, so permission results come back
			// to UsbReceiver.
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
					"com.rscja.USB_PERMISSION"), 0);
		}
		if (usbReceiver == null) {
			usbReceiver = new UsbReceiver();
			IntentFilter filter = new IntentFilter("com.rscja.USB_PERMISSION");
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			context.registerReceiver(usbReceiver, filter);
		}
	}

	// 取消动态注册广播接收器
	private void unRegisterReceiver()
	{
		// Cleared so that the next openPort builds a fresh intent.
		if(mPermissionIntent != null){
			mPermissionIntent = null;
		}
		if (usbReceiver != null)
		{
			context.unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	// USB插入拔出广播接收器
	class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			log("UsbReceiver action:" + action);
			// Only a detach of the opened device closes the port.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				log("usb拔出");
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Detaching any other device leaves the open port alone.
				if (usbDevice != null && usbDevice.equals(openedDevice)) {
					closeport();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				log("usb插入");
			} else if ("com.rscja.USB_PERMISSION".equals(action)) {// 用户是否允许权限
				// The result is only logged; a granted permission takes effect on the next
				// openPort call.
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				log("usb 获取权限返回 permission= " + permission);
			}
		}
	}

	private void log(String msg){
		if(!isDebug){
			return;
		}
		if(msg != null){
			Log.d(TAG, msg);
		}
	}
	private void log(byte[] hexData){
		if(!isDebug){
			return;
		}
		if(hexData == null) return;
		String message = StringUtility.bytes2HexString2(hexData, hexData.length);
		String log = "HEXdata[" + hexData.length + "]=";
		Log.d(TAG, log + message);
	}
	private void logE(String msg){
		if(msg != null){
			Log.e(TAG, msg);
		}
	}

	private final int MSG_KEYDOWN = 0;
	/**
	 * Uses the main looper, so onKeyDown runs on the UI thread whether the frame came from the
	 * reader thread or from receive.
	 */
	Handler hand = new Handler(Looper.getMainLooper()) {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_KEYDOWN:
					log("getKeyData 按下按键：keycode=" + msg.arg1);
					if(KeyEventCallback != null) {
						KeyEventCallback.onKeyDown(msg.arg1);
					}
					break;
			}
		};
	};

	// 从数据中解析按键帧，解析成功则通知按键回调
	private void parseKeyData(byte[] data) {
		if(data == null)
		{
			return;
		}
		// flag counts header bytes matched. 0 means idle, 11 follows A5, and 9 means a complete
		// frame. A byte that does not match drops flag back to 0.
		int flag = 0;
		int keyCode = 0;
		int sum = 0;
		for(int k=0;k<data.length; k++){
			int temp = data[k]&0xff;
			switch (flag){
				case 0:
					// A frame may start with C8 8C or with A5 5A. State 11 rejoins at state 2
					// after 5A, so both headers share the rest of the frame.
					flag = temp == 0xc8? 1 : 0;
					if(flag == 0)
					{
						flag = temp == 0xa5? 11:0;
					}
					break;
				case 1:
					flag = temp == 0x8c? 2 : 0;
					break;
				case 2:
					flag = temp == 0x00? 3 : 0;
					break;
				case 3:
					flag = temp == 0x09? 4 : 0;
					break;
				case 4:
					flag = temp == 0xe6? 5 : 0;
					break;
				case 5:
					// Only key codes 01 and 02 are accepted, and the byte is kept as keyCode.
					flag = temp == 0x01 || temp == 0x02 ? 6 : 0;
					keyCode = data[k];
					break;
				case 6:
					// The checksum is 00 ^ 09 ^ E6 ^ keyCode. For key 01 that is 09, then EF, then
					// EE, so the full frame is C8 8C 00 09 E6 01 EE 0D 0A. Key 02 gives ED.
					sum ^= 0x00;
					sum ^= 0x09;
					sum ^= 0xe6;
					sum ^= keyCode;
					flag = temp == sum? 7 : 0;
					break;
				case 7:
					flag = temp == 0x0d? 8 : 0;
					break;
				case 8:
					flag = temp == 0x0a? 9 : 0;
					break;
				case 11:
					flag = temp == 0x5a? 2 : 0;
					break;

				default:
					break;
			}
			// Stops at the first complete frame, so at most one key event is posted per chunk.
			if(flag == 9)
				break;
		}
		if(flag == 9) {
			// arg1 carries the key code; arg2 is unused.
			Message msg = hand.obtainMessage(MSG_KEYDOWN, keyCode, -1);
			hand.sendMessage(msg);
		}

	}

	private void startReceiverThread() {
		log("startReceiverThread receiverDataThread=" + receiverDataThread);
		// A second call while the thread exists does nothing. The queue is cleared before the
		// first read, so no stale bytes remain.
		if( receiverDataThread == null) {
			cleanCache();
			isRuning = true;
			receiverDataThread = new ReceiverData();
			receiverDataThread.start();
		}
	}

	private void stopReceiverThread() {
		// Cleared before the interrupt, so the loop exits even when the interrupt is caught as an
		// ordinary exception inside it.
		isRuning = false;
		if( receiverDataThread != null) {
			receiverDataThread.interrupt();
			try {
				receiverDataThread.join();
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag rather than swallowing it.
				Thread.currentThread().interrupt();
			}
			receiverDataThread = null;
		}
	}

	class ReceiverData extends Thread {

		@Override
		public void run() {
			// Sized once from the IN packet size, so the endpoint must be set before the thread
			// starts.
			byte[] receiveytes = new byte[getInputMax()];
			int timeOut = 200;
			while (isRuning) {
				try {
					if (usbEndpointIn != null) {
						Arrays.fill(receiveytes, (byte)0);
						// The 200 ms timeout bounds each read, so isRuning is rechecked at least
						// that often.
						int len = usbConnection.bulkTransfer(usbEndpointIn, receiveytes,
								receiveytes.length, timeOut);
						if (len > 0) {

							// Copies only the received len bytes, so zeros past the transfer never
							// reach the parser or the queue.
							byte[] data = Arrays.copyOfRange(receiveytes, 0, len);
							log(data);
							parseKeyData(data);
							setQueueData(data);
						}
						Thread.sleep(2);
					} else {
						log("ReceiverData == null");
						break;
					}
				} catch (Exception ex) {
					logE("ReceiverData == ex=" + ex.toString());
				}
			}
		}
	}

	/**
	 * Holds at most 10240 queued reply bytes.
	 */
	private LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<>(10 * 1024);
	private boolean isComplete = false;
	/**
	 * Carries across getQueueData calls and is reset only by cleanCache.
	 */
	private byte lastByte = 0x00;
	private ArrayList<Byte> tempData = new ArrayList<Byte>();

	private void setQueueData(byte[] receiveytes) {
		for(int k=0;k<receiveytes.length;k++)
		{
			try {
				queueReceive.add(receiveytes[k]);
			} catch (IllegalStateException ex) {
				logE("数据满了发生异常,清空列表数据. setQueueData ex=" + ex.toString());
				queueReceive.clear();
			}
		}
	}

	// 从队列中取出以0x0D 0x0A结尾的一帧数据，超时返回null
	private byte[] getQueueData(int timeOut) {
		long startTime = System.currentTimeMillis();
		tempData.clear();
		while (isRuning) {
			while (!queueReceive.isEmpty()) {

				byte bData = queueReceive.poll();
				tempData.add(bData);
				if (lastByte == 0x0D && bData ==0x0A) {
					byte[] b = new byte[tempData.size()];
					for(int k=0;k<tempData.size();k++)
					{
						b[k] = tempData.get(k);
					}
					return b;
				} else {
					lastByte = bData;
				}
				if (System.currentTimeMillis() - startTime > timeOut) {
					break;
				}
			}
			if (System.currentTimeMillis() - startTime > timeOut) {
				return null;
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 清空缓存
	 */
	void cleanCache() {
		log("cleanCache()");
		tempData.clear();
		queueReceive.clear();
		lastByte = 0x00;
	}

}
