/*
 * Wraps a fingerprint module and a FIPS cipher routine behind one lazily created singleton whose
 * device calls go through the native DeviceAPI. init opens the module on the configured device
 * name and UART and must succeed before the fingerprint commands are used; free closes it. Each
 * fingerprint command increments the shared mCount and passes it to its native call, and both init
 * and free reset that counter to zero. The cipher helpers pad data to 8-byte blocks and unpack the
 * native reply, while generateImg turns a raw 8-bit grayscale buffer into a BMP file.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

public class FingerprintWithFIPS extends Device {
	private final static String TAG = "FingerprintWithFIPS";
	/**
	 * Built in the constructor; supplies the device name and UART that init and free pass to the
	 * native layer.
	 */
	protected DeviceConfiguration config;
	/**
	 * Set only by init(Context) and otherwise null; it is handed to the native _EX cipher call
	 * used by the default-key Encryption and decryption.
	 */
	private Context mContext = null;

	/**
	 * get native device API instance
	 * @return native device API instance
	 */
	protected DeviceAPI getDeviceAPI() {
		// Protected so a subclass can supply another DeviceAPI; every native call in this class
		// goes through it.
		return DeviceAPI.getInstance();
	}

	/**
	 * Constructor, use static method {@link #getInstance()}
	 */
	protected FingerprintWithFIPS() throws ConfigurationException {
		// A ConfigurationException here propagates out of getInstance and leaves the singleton
		// unset, so a later call tries again.
		config = DeviceConfiguration.builderFingerprintConfiguration();
	}

	private static FingerprintWithFIPS single = null;

	/**
	 * get fingerprint instance
	 * 
	 * @return fingerprint instance
	 */
	public static synchronized FingerprintWithFIPS getInstance() throws ConfigurationException {
		if (single == null) {
			synchronized (FingerprintWithFIPS.class) {
				if (single == null) {
					single = new FingerprintWithFIPS();
				}
			}
		}
		return single;
	}

	/**
	 * 初始化指纹设备
	 * <p><b>注：使用模块之前，必须使用该方法进行初始化！！！</b>
	 * @return 是否初始化成功
	 */
	public synchronized boolean init(Context mContext) {
		// A native result of 0 or more counts as success; mCount restarts at 0 whatever the
		// outcome, and the context is stored even when opening fails.
		int nRet = getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
		mCount = 0;
		this.mContext = mContext;
		if (nRet > -1) {
			Log.i(TAG, "init() succ");
			setPowerOn(true);
			return true;
		} else {
			Log.e(TAG, "init() err:" + nRet);
			return false;
		}
	}
	/**
	 * 初始化指纹设备
	 * <p><b>注：使用模块之前，必须使用该方法进行初始化！！！</b>
	 * @return 是否初始化成功
	 */
	public synchronized boolean init() {
		// Same as init(Context) but leaves mContext untouched, so the default-key cipher calls use
		// whatever context was set before, possibly null.
		int nRet = getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
		mCount = 0;
		if (nRet > -1) {
			Log.i(TAG, "init() succ");
			setPowerOn(true);
			return true;
		} else {
			Log.e(TAG, "init() err:" + nRet);
			return false;
		}
	}

	/**
	 * Disable fingerprint equipment
	 * @return Whether the deactivation is successful
	 */
	public synchronized boolean free() {
		// Unlike init, only an exact 0 from PTExit counts as success.
		int nRet = getDeviceAPI().PTExit(config.getDeviceName());
		mCount = 0;
		if (nRet == 0) {
			Log.i(TAG, "free() succ");
			setPowerOn(false);
			return true;
		} else {
			Log.e(TAG, "free() err:" + nRet);
			return false;
		}
	}

	public synchronized int enroll() {
		// Enrollment returns -1 when getP yields no text, and in that case mCount is left
		// unchanged.
		String strKey = getP();
		if (strKey.isEmpty()) {
			return -1;
		}
		mCount++;
		return getDeviceAPI().PTEnroll(mCount);

	}

	public synchronized int verifyALL() {
		mCount++;
		return getDeviceAPI().PTVerifyALL(mCount);
	}

	public synchronized int Verify(char[] data, int len) {
		mCount++;
		Log.i(TAG, "Verify(char[] data, int len)");
		return getDeviceAPI().PTVerify(mCount, data, len);
	}

	public synchronized int deleteAllFingers() {
		mCount++;
		return getDeviceAPI().PTDeleteAllFingers(mCount);
	}

	/**
	 * Returns the raw native reply; getFingersCount shows how its status and count fields are
	 * read.
	 */
	synchronized byte[] listAllFingers() {
		mCount++;
		return getDeviceAPI().PTListAllFingers(mCount);
	}

	public synchronized int getFingersCount() {
		mCount++;
		int i = -1;
		byte[] result = getDeviceAPI().PTListAllFingers(mCount);
		// bytes 0..3: status, bytes 8..11: finger count
		byte[] bytes0 = Arrays.copyOfRange(result, 0, 4);
		// Any nonzero status gives -1; both fields are decoded in whatever byte order
		// StringUtility.bytesToInt uses.
		i = StringUtility.bytesToInt(bytes0);
		if (i == 0) {
			byte[] bytes1 = Arrays.copyOfRange(result, 8, 12);
			return StringUtility.bytesToInt(bytes1);
		}
		return -1;
	}

	synchronized int responseCancel() {
		mCount++;
		return getDeviceAPI().PTGUICancel(mCount);
	}

	public synchronized byte[] responseContinue() {
		mCount++;
		return getDeviceAPI().PTResponseContinue(mCount);
	}

	public synchronized int grab() {
		mCount++;
		return getDeviceAPI().PTGrab(mCount);
	}

	public synchronized byte[] getPTInfo() {
		mCount++;
		return getDeviceAPI().PTInfo(mCount);
	}

	/**生成图片
	 * @param mBuf	返回的图片数据
	 * @param fileName 保存iamge到本地的路径
	 * @return		oK /false
	 */
	public boolean generateImg(byte[] mBuf, String fileName) {
		String bmpName = fileName;
		if (null == mBuf || 0 == mBuf.length) {
			return false;
		}
		if (null == fileName || fileName.isEmpty()) {
			return false;
		}

		int width = 256;
		// Rows are fixed at 256 pixels, so the height is the buffer length divided by 256, rounded
		// down; for example 92160 bytes give 360 rows.
		int height = (int) mBuf.length / 256;
		// Row stride rounded up to a multiple of 4 bytes: (256*8+31)/32*4 = 256, so rows need no
		// padding and the stride equals the width.
		int lineByteCnt = (width * 8 + 31) / 32 * 4;

		// Header block: a 14-byte file header, a 40-byte info header and a 256-entry palette of 4
		// bytes each, 1078 bytes in all.
		byte[] h = new byte[14 + 40 + 1024];

		int i = 0, j = 0, index = 0;

		int bfType = 0x424d; // 位图文件类型

		// For the 360-row example this is 1078 + 92160 = 93238 bytes.
		int bfSize = h.length + mBuf.length; // 位图文件大小

		// High byte first, so the file starts with the BMP signature.
		h[0] = (byte) (bfType >> 8);
		h[1] = (byte) bfType;

		byte[] bSize = StringUtility.int2Bytes(bfSize);
		// BMP header integers are little-endian, and each 4-byte field here takes the int2Bytes
		// bytes in reverse order.
		for (i = 0; i < 4; i++) {
			h[index + 2 + i] = bSize[3 - i];
		}

		h[6] = 0; // 保留
		h[7] = 0;
		h[8] = 0;
		h[9] = 0;

		int bfOffset = 14 + 40 + 1024; // 象素数组对于文件头的位移量
		bSize = StringUtility.int2Bytes(bfOffset);
		for (i = 0; i < 4; i++) {
			h[index + 10 + i] = bSize[3 - i];
		}

		// biSize, 4 字节

		int biSize = 40;
		bSize = StringUtility.int2Bytes(biSize);
		for (i = 0; i < 4; i++) {
			h[index + 14 + i] = bSize[3 - i];
		}

		// biWidth, 4 字节
		int biWidth = width; // 位图宽度
		bSize = StringUtility.int2Bytes(biWidth);
		for (i = 0; i < 4; i++) {
			h[index + 18 + i] = bSize[3 - i];
		}

		// biHeight, 4byte
		int biHeight = height; // 位图高度
		bSize = StringUtility.int2Bytes(biHeight);
		for (i = 0; i < 4; i++) {
			h[index + 22 + i] = bSize[3 - i];
		}

		// biPlanes, 2 字节, 占位，设置为1
		h[26] = 1;
		h[27] = 0;

		// biBitCount,
		int biBitCount = 8; // 8 位灰度
		h[28] = (byte) biBitCount;
		h[29] = 0;

		// biCompression, 4 字节
		int biCompression = 0; // BI_RGB
		h[30] = (byte) biCompression;
		h[31] = 0;
		h[32] = 0;
		h[33] = 0;

		// biSizeImage数据区大小的字节大小，4 字节，置 0
		h[34] = 0;
		h[35] = 0;
		h[36] = 0;
		h[37] = 0;

		// biXPelsPerMeter, 4 字节
		int biXPelsPerMeter = 0; // 水平分辨率
		h[38] = (byte) biXPelsPerMeter;
		h[39] = 0;
		h[40] = 0;
		h[41] = 0;

		// biYPelsPerMeter, 4 字节
		int biYPelsPerMeter = 0; // 垂直分辨率
		h[42] = (byte) biYPelsPerMeter;
		h[43] = 0;
		h[44] = 0;
		h[45] = 0;

		// biClrUsed, 4 字节
		int biClrUsed = 0; // 使用的颜色数
		h[46] = (byte) biClrUsed;
		h[47] = 0;
		h[48] = 0;
		h[49] = 0;

		// biClrImportant, 4 字节
		int biClrImportant = 0; // 重要颜色数
		h[50] = (byte) biClrImportant;
		h[51] = 0;
		h[52] = 0;
		h[53] = 0;

		// 填充调色板
		for (i = 0; i < 256; i++) {
			h[54 + i * 4] = (byte) i; // BLUE
			h[54 + i * 4 + 1] = (byte) i; // GREEN
			h[54 + i * 4 + 2] = (byte) i; // RED
			h[54 + i * 4 + 3] = 0; // RESERVED
		}

		byte[] bDataArray = new byte[h.length + mBuf.length];

		for (i = 0; i < h.length; i++) {
			bDataArray[i] = h[i];
		}

		// BMP rows are stored bottom-up
		for (i = 0; i < height; i++) {
			for (j = 0; j < width; j++) {
				bDataArray[index + h.length + i * lineByteCnt + j] = mBuf[mBuf.length - (i + 1) * 256 + j];
			}
		}
		// writeFile only prints its errors, so success is judged by the length of the written file.
		writeFile(bmpName, bDataArray);
		return new File(bmpName).length() == bDataArray.length;
	}

	/**
	 * FileOutputStream truncates an existing file, so a shorter image leaves no stale trailing
	 * bytes, and the stream is closed in finally even when the write fails.
	 */
	private void writeFile(String filepath, byte[] content) {
		OutputStream out = null;
		try {
			// 创建文件
			File file = new File(filepath);
			// 如果没有该文件，就创建文件
			if (!file.exists()) {
				file.createNewFile();
			}
			// 将文件内容输出到文件里
			out = new FileOutputStream(file);
			try {
				// 写文件
				out.write(content, 0, content.length);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Encryption algorithm，use default key.
	 * 
	 * @param originalBuf,
	 *            need encryption data.
	 * @param jdlen,
	 *            need encryption data length.
	 * @return encryption data.
	 */
	public byte[] Encryption(byte[] originalBuf, int jdlen) {
		// The default key is the hex text from getP decoded to bytes; type 1 routes the call
		// through the native _EX routine together with mContext.
		String strKey = getP();
		if (strKey == null || strKey.length() <= 0) {
			return null;
		}

		byte[] keyBuff = StringUtility.hexString2Bytes(strKey);
		return encryption_decryption(originalBuf, jdlen, (byte) 0, keyBuff,
				keyBuff.length, 1);
	}
	/**
	 * Encryption algorithm，use the given key.
	 * @param originalBuf 要加密加密数据.
	 * @param jdlen 加密数据长度.
	 * @param key 密钥
	 * @return Encryption data.
	 */
	public byte[] Encryption(byte[] originalBuf, int jdlen, String key) {
		if (key == null || key.length() < 0) {
			return null;
		}

		// Each character is narrowed to its low 8 bits, so 'A' becomes 0x41 and characters above
		// 0xFF lose their high byte.
		char[] c = key.toCharArray();
		byte[] keyBuff = new byte[c.length];
		for (int k = 0; k < c.length; k++) {
			keyBuff[k] = (byte) c[k];
		}

		return encryption_decryption(originalBuf, jdlen, (byte) 0, keyBuff,
				keyBuff.length, 0);
	}

	/**
	 * Decryption algorithm，use default key
	 * 
	 * @param originalBuf
	 *            ,need decryption data.
	 * @param jdlen
	 *            , need decryption data length.
	 * @return decryption data.
	 */
	public byte[] decryption(byte[] originalBuf, int jdlen) {
		// Mirrors the default-key Encryption but passes jmode 1, which selects decryption in the
		// native call.
		String strKey = getP();
		if (strKey == null || strKey.length() <= 0) {
			return null;
		}

		byte[] keyBuff = StringUtility.hexString2Bytes(strKey);
		return encryption_decryption(originalBuf, jdlen, (byte) 1, keyBuff,
				keyBuff.length, 1);
	}

	/**
	 * Decryption algorithm，use the given key
	 * 
	 * @param originalBuf
	 *            ,need decryption data.
	 * @param jdlen
	 *            ,need decryption data length.
	 * @param key
	 *            ,秘钥
	 * @return decryption data.
	 */
	public byte[] decryption(byte[] originalBuf, int jdlen, String key) {
		if (key == null || key.length() < 0) {
			return null;
		}

		// Uses the same char-to-byte narrowing as the given-key Encryption; only jmode differs.
		char[] c = key.toCharArray();
		byte[] keyBuff = new byte[c.length];
		for (int k = 0; k < c.length; k++) {
			keyBuff[k] = (byte) c[k];
		}

		return encryption_decryption(originalBuf, jdlen, (byte) 1, keyBuff,
				keyBuff.length, 0);
	}

	/**
	 * jmode 0 encrypts and 1 decrypts; type 0 calls the plain native routine with the caller's
	 * key, and any other value calls the _EX routine with mContext and type.
	 */
	private byte[] encryption_decryption(byte[] originalBuf, int jdlen,
			byte jmode, byte[] key, int keyLeng, int type) {
		if (originalBuf == null || jdlen <= 0 || key == null)
			return null;

		byte[] bA = null;
		// pad the input with zeros to a multiple of 8 bytes
		int model = originalBuf.length % 8;
		// Example: 13 input bytes leave a remainder of 5, so a 16-byte copy with three trailing
		// zeros is sent, while an exact multiple of 8 is sent as is.
		if (model != 0) {
			byte[] temp = new byte[(originalBuf.length + (8 - model))];
			for (int k = 0; k < temp.length; k++) {
				if (k < originalBuf.length)
					temp[k] = originalBuf[k];
				else
					temp[k] = 0;
			}

			if (type == 0)
				bA = getDeviceAPI().fips_encryption_decryption(temp,
						temp.length, key, key.length, jmode);
			else {

				bA = getDeviceAPI().fips_encryption_decryption_EX(temp,
						temp.length, key, key.length, jmode, mContext, type);

			}
		} else {
			if (type == 0)
				bA = getDeviceAPI().fips_encryption_decryption(originalBuf,
						originalBuf.length, key, key.length, jmode);
			else
				bA = getDeviceAPI().fips_encryption_decryption_EX(originalBuf,
						originalBuf.length, key, key.length, jmode, mContext,
						type);
		}

		// byte 0: status, bytes 1..2: data length, data from byte 3
		if (bA[0] == (byte) 0x00) {
			// Example: a reply starting 0x00, 0x00, 0x10 returns the 16 bytes from index 3; any
			// nonzero status byte returns null.
			int len = bA[1] * 256 + (bA[2] & 0xFF);
			byte[] ret = Arrays.copyOfRange(bA, 3, len + 3);
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Starts a shell, sends the cat command for the sysfs cid file followed by exit, and returns
	 * only the first output line; no output or an IOException yields an empty string, never null.
	 */
	private String getP() {
		Process process = null;
		OutputStream outputStream = null;
		BufferedReader reader = null;
		String strid = null;
		String strResult = "";
		String cmd = "cat /sys/class/mmc_host/mmc*/mmc1:*/cid";
		try {
			process = Runtime.getRuntime().exec("sh");
			outputStream = process.getOutputStream();
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			if (outputStream == null || reader == null) {
				return "";
			}
			outputStream.write(cmd.getBytes());
			outputStream.write("\n".getBytes());
			outputStream.flush();
			outputStream.write("exit\n".getBytes());
			outputStream.flush();
			strid = reader.readLine();
			if ((strid != null) && (strid.length() > 0)) {
				strResult = strid;
			} else {
				strResult = "";
			}

		} catch (IOException e) {
			Log.d(TAG, "IOException " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return strResult;
	}
	/**
	 * Sequence counter passed to each counted native fingerprint call; as a char it wraps from
	 * 65535 back to 0, and only init and free reset it.
	 */
	private char mCount = 0;
}
