/*
 * Wraps a 2D barcode scan engine in one lazily created singleton that serves two backends, chosen
 * by Barcode2DSoftCommon.currentHardwareType. For H_6603 it drives a Decoder through a background
 * ThreadScan worker, whose results reach the client ScanCallback through a main-looper Handler.
 * Otherwise it drives a BarCodeReader handle, whose DecodeCallback calls the client directly. Call
 * open(Context) before scan, stopScan or the reader-backed setters, and close() to release. The
 * shared isIdle flag lets only one scan trigger through until a decode completes, stopScan runs or
 * open succeeds again.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.quarevel.barcode.DecodeOptions;
import com.quarevel.barcode.DecodeResult;
import com.quarevel.barcode.Decoder;
import com.quarevel.barcode.DecoderException;
import com.quarevel.barcode.DecoderListener;
import com.quarevel.barcode.HalInterface;
import com.quarevel.barcode.SymbologyConfig;
import com.rscja.deviceapi.ScanerLedLight;
import com.rscja.utility.StringUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every public operation branches on currentHardwareType, and many reader-only methods do nothing
 * for H_6603 or return fixed values such as -1, "-1" or false.
 */
public class Barcode2DWithSoft {
	// 要在类前定义static
	private final static String TAG = StringUtility.TAG + "Barcode2DS";

	/**
	 * Set only by open() outside the H_6603 branch and cleared by close(); each reader-backed
	 * method checks it for null, so calls made before open do nothing or return a failure value.
	 */
	private BarCodeReader bcr = null;
	/**
	 * Starts true, is set false when scan() triggers a decode, and goes back to true on decode
	 * completion in either backend, on stopScan() or on open(); close() sets it false so scan() is
	 * ignored until the next open.
	 */
	private AtomicBoolean isIdle = new AtomicBoolean(true);

	public enum HardwareType {
		MOTO, HONEYWELL_6603;
	}

	/**
	 * Fixed by the static initializer; getScannerIdFromCamera2 may later change
	 * currentHardwareType to MOTOROLA_4750, but this field then stays MOTO.
	 */
	private static HardwareType hardwareType = HardwareType.MOTO;

	public HardwareType getHardwareType() {
		return hardwareType;
	}

	public interface VideoCallback {
		void onVideoFrame(int format, int width, int height, byte[] data);
	}

	public interface PictureCallback {
		void onPictureTaken(int format, int width, int height, byte[] data);
	}

	public interface ScanCallback {
		void onScanComplete(int symbology, int length, byte[] barcode);
	}

	/**
	 * True after a successful open and false after close or a failed H_6603 open; getStrProperty
	 * reads it in the H_6603 branch.
	 */
	protected boolean powerOn = false;

	public boolean isPowerOn() {
		return powerOn;
	}

	protected void setPowerOn(boolean isPowerOn) {
		this.powerOn = isPowerOn;
	}

	private Context context;
	/**
	 * Used only by the H_6603 branch: connected in open(), reconnected by the worker after error
	 * code 6, and disconnected in close().
	 */
	private Decoder decoder = new Decoder();
	private static boolean DEBUG = StringUtility.DEBUG;

	private HalInterface halinterface = new HalInterface();

	static {
		hardwareType = HardwareType.MOTO;
		// The return value is ignored; the branch below reads currentHardwareType instead.
		Barcode2DSoftCommon.getBarcodeHardwareType();
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			hardwareType = HardwareType.HONEYWELL_6603;

			// Both branches load the same HsmKil library, and only the debug log text differs.
			if (Barcode2DSoftCommon.isMTK) {
				if (DEBUG)
					Log.d(TAG, "2D-------------H_6003  library MTK  HsmKil");
				System.loadLibrary("HsmKil");
			} else {
				if (DEBUG)
					Log.d(TAG,
							"2D-------------H_6003  library HsmKil_qcomm");
				System.loadLibrary("HsmKil");
			}

			System.loadLibrary("HHPScanInterface");
			System.loadLibrary("HSMDecoderAPI");
		} else {
			System.loadLibrary("IAL");
			System.loadLibrary("SDL");
			// SDK 19 and later loads barcodereader44, SDK 18 loads barcodereader43, and anything
			// older loads barcodereader.
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				System.loadLibrary("barcodereader44");
			} else if (android.os.Build.VERSION.SDK_INT >= 18) {
				System.loadLibrary("barcodereader43");
			} else {
				System.loadLibrary("barcodereader");
			}
			if (DEBUG)
				Log.d(TAG, "2D-------------M_4750  library");
		}
	}

	private static Barcode2DWithSoft single = null;

	private DecodeResult decodeResult = new DecodeResult();

	private Barcode2DWithSoft() {
	}

	/**
	 * The static synchronized method already holds the class monitor, so the inner block re-enters
	 * the same lock; the first call creates the instance and every later call returns it.
	 */
	public static synchronized Barcode2DWithSoft getInstance() {
		if (single == null) {
			synchronized (Barcode2DWithSoft.class) {
				if (single == null) {
					single = new Barcode2DWithSoft();
					if (DEBUG)
						Log.d(TAG, "没有2DS实例 new Barcode2DWithSoft()");

				}
			}
		}

		return single;
	}

	/**
	 * The H_6603 worker, created at most once per open cycle; close() nulls it so the next open
	 * starts a fresh thread.
	 */
	private ThreadScan threadScan = null;
	/**
	 * Used only by the enableBarcode overloads to push per-symbology settings into decoder.
	 */
	private SymbologyConfiguration symbology = new SymbologyConfiguration();

	/**
	 * Saves the context for the LED and worker, then returns true once the backend is connected,
	 * or false when any step throws or no reader was opened.
	 */
	public synchronized boolean open(Context context) {
		this.context = context;
		ScanerLedLight.getInstance().init();
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			try {
				String myPackageName = context.getPackageName();
				if (DEBUG)
					Log.d(TAG, "open H_6003  PackageName=" + myPackageName);

				// On MTK devices the package name and camera ID go to HalInterface before the
				// connect attempt.
				if (Barcode2DSoftCommon.isMTK) {
					halinterface.SetPackageName(myPackageName);
					halinterface.SetCamera_ID(Barcode2DSoftCommon.CameraID);
				}
				try {
					decoder.connectDecoderLibrary();
				} catch (Exception e) {
					// On MTK only, a failed first connect flips the static CameraID between 0 and
					// 1 and retries once, for example 0 fails, then 1 is tried. A second failure
					// reaches the outer catch and open returns false, and the flipped ID persists
					// for later opens.
					if (Barcode2DSoftCommon.isMTK) {
						Log.i(TAG, "连接第一次失败 CameraID="
								+ Barcode2DSoftCommon.CameraID);
						if (Barcode2DSoftCommon.CameraID == 0)
							Barcode2DSoftCommon.CameraID = 1;
						else
							Barcode2DSoftCommon.CameraID = 0;
						Log.e(TAG, "准备第二次连接CameraID="
								+ Barcode2DSoftCommon.CameraID);
						halinterface
								.SetCamera_ID(Barcode2DSoftCommon.CameraID);
						decoder.connectDecoderLibrary();
						Log.e(TAG, "准备第二次连接成功");
					} else {
						throw e;
					}
				}

				enableAllCodeTypes();

				// Worker creation comes after enableAllCodeTypes, so the decoder is configured
				// before any scan request can arrive.
				if (threadScan == null) {
					threadScan = new ThreadScan(context);
					new Thread(threadScan).start();
				}
				

				if (DEBUG)
					Log.i(TAG, "open ok");

				// Both callbacks report threadScan.isScan, so stopScan() clearing that flag
				// changes what the Decoder sees during a running decode; with no worker they
				// report true.
				decoder.setDecoderListeners(new DecoderListener() {

					@Override
					public boolean onKeepGoingCallback() {
						if (threadScan != null) {
							if (DEBUG)
								Log.i(TAG,
										"isScan="
												+ threadScan.isScan);
							return threadScan.isScan;
						}
						return true;
					}

					@Override
					public boolean onMultiReadCallback() {
						if (threadScan != null) {
							if (DEBUG)
								Log.i(TAG,
										"isScan="
												+ threadScan.isScan);
							return threadScan.isScan;
						}
						return true;
					}
				});
				setPowerOn(true);
				isIdle.set(true);
				return true;
				
			} catch (Exception e) {
				setPowerOn(false);
				Log.e(TAG, e.getMessage());
				return false;
			}
		} else {
			try {
				// Above SDK 22 the reader count picks the index: 1 when there are several readers
				// and 0 when there is exactly one. With zero readers bcr is not assigned, and a
				// fresh instance then returns false at the null check.
				if (Build.VERSION.SDK_INT > 22)
					try {
						int n = BarCodeReader.getNumberOfReaders();
						if (DEBUG)
							Log.d(TAG, "[open] all bcr Number=" + n);
						if (n > 1) {
							bcr = BarCodeReader.open(1, context);
						} else if (n == 1) {
							bcr = BarCodeReader.open(0, context);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				else if (Build.VERSION.SDK_INT >= 21) {
					int mScannerId = getScannerIdFromCamera2(context);
					try {
						if (DEBUG)
							Log.i(TAG, "mScannerId=" + mScannerId);
						bcr = BarCodeReader.open(mScannerId, context);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}

				} else if (Build.VERSION.SDK_INT >= 18) {
					bcr = BarCodeReader.open(context);
				} else {
					bcr = BarCodeReader.open();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			/* Check the barcode readers is opened successfully. */
			if (bcr == null) {
				return false;
			}

			// Below SDK 21 only, parameter 765 is set to 0 right after opening; its return code is
			// not checked.
			if (Build.VERSION.SDK_INT < 21) {
				bcr.setParameter(765, 0);
			}
			Log.i(TAG, "open() succ");
			isIdle.set(true);
			setPowerOn(true);
			// A negative stored scanner camera ID is replaced with 1 after every successful reader
			// open.
			if (Barcode2DSoftCommon.readScannerCameraId() < 0) {
				Barcode2DSoftCommon.writeScannerCameraId(1);
			}
			return true;
		}
	}

	/**
	 * Opens each reader index from 0 upward and compares eight size parameters with the reference
	 * string, which is parsed once through the first reader that opens. Because the loop never
	 * breaks, it returns the highest matching index: if 0 and 2 match, it returns 2. It returns -1
	 * for H_6603, when no reader exists or when nothing matches, and releases each reader before
	 * opening the next.
	 */
	public static int getScannerIdFromCamera(Context context) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			return -1;
		}

		int n = 0;
		try {
			n = BarCodeReader.getNumberOfReaders();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (DEBUG)
			Log.i(TAG, "all bcr Number=" + n);

		BarCodeReader bcr = null;
		int scannerid = -1;
		BarCodeReader.Parameters bcrPar, scannerPar = null;
		boolean isScanner = false;

		String scannerParameters = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";

		for (int i = 0; i < n; i++) {

			bcr = null;
			try {
				bcr = BarCodeReader.open(i, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bcr == null)
				continue;

			if (scannerPar == null)
				scannerPar = bcr.getParametersFromString(scannerParameters);

			bcrPar = bcr.getParameters();

			isScanner = scannerPar
					.get("picture-size-values")
					.equals(bcrPar.get("picture-size-values"))
					&& scannerPar
							.get("preferred-preview-size-for-video")
							.equals(bcrPar
									.get("preferred-preview-size-for-video"))
					&& scannerPar.get("preview-size").equals(
							bcrPar.get("preview-size"))
					&& scannerPar.get("preview-size-values").equals(
							bcrPar.get("preview-size-values"))
					&& scannerPar.get("raw-size").equals(
							bcrPar.get("raw-size"))
					&& scannerPar.get("supported-live-snapshot-sizes").equals(
							bcrPar.get("supported-live-snapshot-sizes"))
					&& scannerPar.get("video-size").equals(
							bcrPar.get("video-size"))
					&& scannerPar.get("video-size-values").equals(
							bcrPar.get("video-size-values"));

			if (isScanner)
				scannerid = i;

			bcr.release();
		}

		if (DEBUG)
			Log.i(TAG, " scannerid=" + scannerid);
		return scannerid;
	}

	/**
	 * Probes from the highest index down and compares only preview-size-values, first with the
	 * reference list and then with the scannerParameters_4750 list; it stops at the first match.
	 * For example, with n=3, if index 2 fails both lists and index 1 matches, it returns 1 and
	 * index 0 is never opened. A match on the second list changes the global currentHardwareType
	 * to MOTOROLA_4750.
	 */
	public static int getScannerIdFromCamera2(Context context) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			return -1;
		}

		int n = 0;
		try {
			n = BarCodeReader.getNumberOfReaders();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (DEBUG)
			Log.i(TAG, "all bcr Number=" + n);

		BarCodeReader bcr = null;
		int scannerid = -1;
		BarCodeReader.Parameters bcrPar, scannerPar = null;
		boolean isScanner = false;

		String scannerParameters = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";
		String scannerParameters_4750 = "preview-size-values=1360x960,1360x800,1280x960,1280x720,864x480,800x480,768x432,752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;preferred-preview-size-for-video=1360x960";

		for (int i = n - 1; i > -1; i--) {

			bcr = null;
			try {
				bcr = BarCodeReader.open(i, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bcr == null)
				continue;

			if (scannerPar == null)
				scannerPar = bcr.getParametersFromString(scannerParameters);

			bcrPar = bcr.getParameters();

			isScanner = scannerPar.get("preview-size-values").equals(
					bcrPar.get("preview-size-values"));

			if (!isScanner) {
				
				BarCodeReader.Parameters scannerPar4750 = bcr.getParametersFromString(scannerParameters_4750);
				isScanner = scannerPar4750.get("preview-size-values").equals(
						bcrPar.get("preview-size-values"));
				
				if(isScanner) Barcode2DSoftCommon.currentHardwareType = Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4750;
			}

			// The reader is released even when it matches, so open() must reopen the returned
			// index.
			bcr.release();

			if (isScanner) {
				scannerid = i;
				break;
			}
		}

		if (DEBUG)
			Log.i(TAG, "scannerid=" + scannerid);
		return scannerid;
	}

	/**
	 * Trigger scan
	 */
	public synchronized void scan() {
		if (DEBUG)
			Log.i(TAG, "scan()");

		// The scan is handed to the worker, whose scanBarcode only sets isScan when no decode is
		// in progress; isIdle is cleared here either way.
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (threadScan != null && isIdle.get()) {
				threadScan.scanBarcode();
				isIdle.set(false);
			}

		} else {
			if (bcr != null && isIdle.get()) {
				if (DEBUG) {
					Log.i(TAG, "moto scan()");
					if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.MOTOROLA_4500)
						;
				}
				// The result arrives in the DecodeCallback installed by setScanCallback, which
				// sets isIdle back to true.
				bcr.startDecode();
				isIdle.set(false);
			}
		}
	}

	public synchronized void stopScan() {
		// The LED is switched off before either backend stops.
		ScanerLedLight.getInstance().off(context);

		// This only clears the worker's isScan flag and does not wake the thread; a running decode
		// sees the change through the decoder listener callbacks.
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (threadScan != null) {
				threadScan.stopBarcode();
				isIdle.set(true);
			}
			Log.i(TAG, "stopScan ");
		} else {
			if (bcr != null) {
				bcr.stopDecode();
				isIdle.set(true);
			}
		}

	}

	/**
	 * For H_6603 the callback is only stored for the worker's Handler, and a null argument keeps
	 * the previous one. For the reader backend it needs an open bcr, so it must be called again
	 * after each open.
	 */
	public synchronized void setScanCallback(final ScanCallback sc) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (sc != null) {
				scanCallback = sc;
			}
		} else {
			if (bcr != null) {
				bcr.setDecodeCallback(new BarCodeReader.DecodeCallback() {

					@Override
					public void onEvent(int event, int info, byte[] data,
							BarCodeReader reader) {

					}

					@Override
					public void onDecodeComplete(int symbology, int length,
							byte[] data, BarCodeReader reader) {
						isIdle.set(true);
						// A length of -3 returns without calling the client; isIdle has already
						// been reset above.
						if (length == -3) {
							Log.i(TAG,
									"onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
							return;
						}

						// The LED blinks only for non-empty data with length above 1, but the
						// client is called for every other completion; a length of 0 gets no blink
						// but still reaches onScanComplete.
						if (data != null && data.length > 0 && length > 1) {
							ScanerLedLight.getInstance().blink(context);
						}
						sc.onScanComplete(symbology, length, data);
					}
				});
			}
		}

	}

	public void setNoDisplayMode() {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null)
				bcr.setNoDisplayMode();
		}
	}

	/**
	 * Returns true only when a reader is open and setParameter returns 0; H_6603 always gets
	 * false.
	 */
	public boolean setParameter(int paramNum, int paramVal) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				if (bcr.setParameter(paramNum, paramVal) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean setParameter(int paramNum, String paramVal) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				if (bcr.setParameter(paramNum, paramVal) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns -1 for H_6603 or when no reader is open.
	 */
	public int getNumParameter(int paramNum) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				return bcr.getNumParameter(paramNum);
			}
		}
		return -1;
	}

	/**
	 * Returns "-2" for H_6603 and "-1" when no reader is open.
	 */
	public String getStrParameter(int paramNum) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			return "-2";
		} else {
			if (bcr != null) {
				return bcr.getStrParameter(paramNum);
			}
		}
		return "-1";
	}

	public void setDefaultParameters() {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				bcr.setDefaultParameters();
			}
		}
	}

	public int getNumProperty(int propNum) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				return bcr.getNumProperty(propNum);
			}
		}
		return -1;
	}

	/**
	 * For H_6603, propNum is ignored: the result is "10" while powered and "-1" otherwise.
	 */
	public String getStrProperty(int propNum) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (isPowerOn())
				return "10";
		} else {
			if (bcr != null) {
				return bcr.getStrProperty(propNum);
			}
		}

		return "-1";
	}

	/**
	 * Also called by open() and after the worker reconnects the decoder; an H_6603 failure is only
	 * printed.
	 */
	public void enableAllCodeTypes() {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			try {
				decoder.enableSymbology(100);
			} catch (DecoderException e) {
				e.printStackTrace();
			}
		} else {
			if (bcr != null) {
				bcr.enableAllCodeTypes();
			}
		}
	}

	public void disableAllCodeTypes() {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			try {
				decoder.disableSymbology(100);
			} catch (DecoderException e) {
				e.printStackTrace();
			}
		} else {
			if (bcr != null) {
				bcr.disableAllCodeTypes();
			}
		}
	}

	/**
	 * Only H_6603 applies settings, through SymbologyConfiguration; other hardware returns false
	 * with nothing changed.
	 */
	public boolean enableBarcode(SymbologyConfiguration.BarcodeSymbologyID symbologyID,
			boolean isEnable,
			HashMap<String, Integer> symbologySettings) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (DEBUG)
				Log.i(TAG, "enableBarcode");
			return symbology.SetSymbologySettings(decoder, symbologyID,
					isEnable, symbologySettings);
		}

		return false;
	}

	public boolean enableBarcode(SymbologyConfiguration.BarcodeSymbologyID symbologyID,
			SymbologyConfig send_BarCodeSetting) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (DEBUG)
				Log.i(TAG, "enableBarcode");
			return symbology.SetSymbologySettings(decoder, symbologyID,
					send_BarCodeSetting);
		}
		return false;
	}

	/**
	 * These three classes add no members and only re-export the BarCodeReader nested classes under
	 * this class's name.
	 */
	public static class ScanerParamNum extends BarCodeReader.ParamNum {

	}

	public static class ScanerParamVal extends BarCodeReader.ParamVal {

	}

	public static class ScanerPropertyNum extends BarCodeReader.PropertyNum {

	}

	/**
	 * The reader argument is dropped when forwarding; under H_6603 the callback is never invoked.
	 */
	public void takePicture(final PictureCallback pc) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				bcr.takePicture(new BarCodeReader.PictureCallback() {

					@Override
					public void onPictureTaken(int format, int width,
							int height, byte[] data, BarCodeReader reader) {
						pc.onPictureTaken(format, width, height, data);
					}
				});
			}

		}
	}

	/**
	 * An IOException from the reader propagates to the caller; under H_6603 this does nothing.
	 */
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				bcr.setPreviewDisplay(holder);
			}
		}
	}

	/**
	 * Each frame is forwarded without the reader argument; under H_6603 no frames are delivered.
	 */
	public void startViewFinder(final VideoCallback vide) {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				bcr.startViewFinder(new BarCodeReader.VideoCallback() {

					@Override
					public void onVideoFrame(int format, int width, int height,
							byte[] data, BarCodeReader reader) {
						vide.onVideoFrame(format, width, height, data);
					}
				});
			}

		}
	}

	public void startPreview() {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				bcr.startPreview();
			}
		}
	}

	public void stopPreview() {
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {

		} else {
			if (bcr != null) {
				bcr.stopPreview();
			}
		}
	}

	/**
	 * Close barcode scan device
	 * 
	 * @return close result
	 */
	public synchronized boolean close() {
		// Always returns true, even when disconnect throws or no reader was open.
		if (DEBUG)
			Log.d(TAG, "close() begin");
		ScanerLedLight.getInstance().free();
		if (Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) {
			if (threadScan != null) {
				// After the polling loop below, the worker reference is dropped whether or not it
				// has finished decoding, and the decoder is disconnected next.
				threadScan.exitThread();

				// 等待扫描线程结束，最多约1秒
				for (int i = 0; i < 100; i++) {
					try {
						if (threadScan.getIsScaning()) {
							Thread.sleep(10);
						} else {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				threadScan = null;
			}

			if (decoder != null) {
				try {
					decoder.disconnectDecoderLibrary();
					if (DEBUG)
						Log.d(TAG, "close() succ");
				} catch (DecoderException e) {
					if (DEBUG)
						Log.e(TAG, e.getMessage());

					e.printStackTrace();
				}
			}
			// With isIdle false, scan() is ignored until open() succeeds again.
			isIdle.set(false);
			setPowerOn(false);
		} else {
			// Outside H_6603, power and idle state change only if a reader was actually open.
			if (bcr != null) {
				bcr.release();
				bcr = null;
				isIdle.set(false);
				setPowerOn(false);
				if (DEBUG)
					Log.i(TAG, "close() succ");
			}
		}

		return true;
	}

	/**
	 * 写扫描头状态
	 */
	public void writeScannerState(int state) {
		Barcode2DSoftCommon.writeScannerState(state);
	}

	/**
	 * 写摄像头状态
	 */
	public void writeCameraState(int state) {
		Barcode2DSoftCommon.writeCameraState(state);
	}

	/**
	 * 读摄像头状态
	 */
	public int readCameraState() {
		return Barcode2DSoftCommon.readCameraState();
	}

	/**
	 * 写扫描头id号
	 */
	public void writeScannerCameraId(int id) {
		// On MTK devices this call does nothing.
		if (!Barcode2DSoftCommon.isMTK) {
			Barcode2DSoftCommon.writeScannerCameraId(id);
		}
	}

	/**
	 * 读扫描头id号
	 */
	public int readScannerCameraId() {
		return Barcode2DSoftCommon.readScannerCameraId();
	}

	/**
	 * The H_6603 result target, stored by setScanCallback and read on the main thread by the
	 * worker's Handler.
	 */
	private ScanCallback scanCallback;

	/**
	 * The worker loop coordinates through these fields: isRuning keeps the loop alive, isScan
	 * carries a pending scan request, isScaning is true during one decode, and object is the
	 * monitor that wakes the loop.
	 */
	private class ThreadScan implements Runnable {
		/**
		 * Passed unchanged to decoder.waitForDecode for each scan.
		 */
		private int timeOut = 6000;
		private boolean isRuning = false;
		private boolean isScan = false;
		private boolean isScaning = false;
		private Object object = new Object();
		private Handler handler;
		private Context context;

		public ThreadScan(Context theContext) {
			context = theContext;
			isRuning = true;
			isScan = false;
			isScaning = false;
			// The Handler on the main looper makes the client callback run on the UI thread.
			// Message 1 carries the code ID in arg1 and the bytes in obj. Message 2 reports a
			// failure as symbology -1, length equal to the error code and a one-byte zero array;
			// error code 5, for example, arrives as onScanComplete(-1, 0, [0]).
			handler = new Handler(context.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						if (scanCallback != null) {
							byte[] barcode = (byte[]) msg.obj;
							if (DEBUG)
								Log.i(TAG, "handleMessage barcode[]="
										+ barcode.length + " barcodeID="
										+ msg.arg1);
							scanCallback.onScanComplete(msg.arg1,
									barcode.length, barcode);
							ScanerLedLight.getInstance().blink(context);
						}
						break;
					case 2:
						if (scanCallback != null) {
							byte[] temp = new byte[1];
							scanCallback.onScanComplete(-1, msg.arg1, temp);
						}
						break;
					default:
						break;
					}
				}

			};
		}

		@Override
		public void run() {
			// Each pass waits up to 10 s for a notify unless a scan is already pending, then runs
			// waitScanBarcode(), which does nothing unless isScan is set. A wait that times out
			// with no trigger just loops.
			while (isRuning) {
				synchronized (object) {
					try {
						if (!isScan)
							object.wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (DEBUG)
					Log.i(TAG, "waitScanBarcode");
				waitScanBarcode();
			}
		}

		/**
		 * Runs one decode when isScan is set. ErrorCode keeps -2 and handlerCode keeps 2 when no
		 * exception occurs but there is no usable result, such as a zero length or no client
		 * callback.
		 */
		private void waitScanBarcode() {
			if (isScan) {
				isScaning = true;
				boolean isNullResult = true;
				int ErrorCode = -2;
				int handlerCode = 2;
				try {
					if (DEBUG)
						Log.i(TAG,
								"decoder.waitForDecodeTwo(timeOut,decodeResult) timeOut="
										+ timeOut);
					decoder.waitForDecode(timeOut);
					byte[] barcodeData = decoder.getBarcodeByteData();
					int resultLeng = decoder.getBarcodeLength();
					int barcodeId = decoder.getBarcodeCodeID();
					if (DEBUG)
						Log.i(TAG, "scan resultLeng=" + resultLeng);
					// Success needs a positive length, a client callback, non-empty data and a
					// Handler, and only then is isNullResult cleared.
					if (resultLeng > 0 && scanCallback != null) {
						if (resultLeng > 0 && barcodeData != null
								&& barcodeData.length > 0) {
							if (handler != null) {
								handler.sendMessage(Message.obtain(handler, 1,
										barcodeId, -1, barcodeData));
								isNullResult = false;
							}
						}
					}
				} catch (DecoderException e) {
					if (DEBUG)
						Log.i(TAG, "霍尼扫描头出现异常 DecoderException "
								+ e.getErrorCode());
					// Decoder error codes map to reported values: 5 to 0, 11 to -1 and 6 to -3;
					// any other code keeps -2.
					if (e.getErrorCode() == 5) {
						ErrorCode = 0;
						handlerCode = 2;
					} else if (e.getErrorCode() == 11) {
						ErrorCode = -1;
						handlerCode = 2;
					} else if (e.getErrorCode() == 6) {
						ErrorCode = -3;
						handlerCode = 2;
						// 无图像时重新连接解码库
						try {
							if (DEBUG)
								Log.i(TAG,
										"出现 RESULT_ERR_NOIMAGE 异常，重新关闭扫描头打开扫描头 begin");
							// The 100 ms sleep sits between disconnect and reconnect, and an
							// interruption there lands in the generic Exception clause. Code types
							// are re-enabled afterwards, as in open().
							decoder.disconnectDecoderLibrary();
							Thread.sleep(100);
							if (DEBUG)
								Log.i(TAG,
										"出现 RESULT_ERR_NOIMAGE 异常，重新打开扫描头打开扫描头 begin");
							decoder.connectDecoderLibrary();
							if (DEBUG)
								Log.i(TAG,
										"出现 RESULT_ERR_NOIMAGE 异常，重新打开扫描头打开扫描头 end");
							enableAllCodeTypes();
						} catch (DecoderException e1) {
							if (DEBUG)
								Log.i(TAG, "重新打开霍尼扫描头出现异常:"
										+ e1.getErrorCode());
							e1.printStackTrace();
						} catch (Exception e2) {
							if (DEBUG)
								Log.i(TAG, "重新打开霍尼扫描头出现异常2:Exception");
						}
					}

				}
				// On any failure the monitor is notified and message 2 is posted with the mapped
				// code.
				if (isNullResult) {
					synchronized (object) {
						object.notifyAll();
					}
					if (handler != null) {
						handler.sendMessage(Message.obtain(handler,
								handlerCode, ErrorCode, -1));
					}
				}
				// Clearing both flags and setting isIdle lets the next scan() reach scanBarcode
				// again.
				isScan = false;
				isScaning = false;
				isIdle.set(true);
			}
		}

		/**
		 * Requests made while a decode is running are ignored; notifyAll cuts short the run loop's
		 * timed wait.
		 */
		private void scanBarcode() {
			if (DEBUG)
				Log.i(TAG, "scanBarcode");
			if (!isScaning) {
				isScan = true;
				synchronized (object) {
					object.notifyAll();
				}

			}
		}

		/**
		 * Only the flag changes, and the thread is not woken.
		 */
		private void stopBarcode() {
			if (DEBUG)
				Log.i(TAG, "stopBarcode");

			isScan = false;
		}

		/**
		 * Clears both flags and wakes the loop: waitScanBarcode then does nothing because isScan
		 * is false, and run() returns on the next while check.
		 */
		private void exitThread() {
			if (DEBUG)
				Log.i(TAG, "exitThread");

			isScan = false;
			isRuning = false;
			synchronized (object) {
				object.notifyAll();
			}
		}

		public boolean getIsScaning() {
			return isScaning;
		}

		/**
		 * 设置识别模式、解码限制值和识别选项
		 */
		public void SetDecodingSettings() {
			
			// Sets window mode 0 and an attempt limit of 800, then applies options with
			// MultiReadCount 2 and -1 for DecAttemptLimit and VideoReverse; a DecoderException
			// stops the remaining steps and is only logged.
			if (DEBUG)
				Log.i(TAG, "SetDecodingSettings()");
			int nMode = 0; // 识别模式
			try {
				// 设置扫描头的识别模式
				if (DEBUG)
					Log.d(TAG, "set mode=" + nMode);
				decoder.setDecodeWindowMode(nMode);
				// 设置解码的限制值
				if (DEBUG)
					Log.d(TAG, "set Limit=" + 800);
				decoder.setDecodeAttemptLimit(800);
				// 设置识别的选项
				DecodeOptions decOpt = new DecodeOptions();
				decOpt.DecAttemptLimit = -1;
				decOpt.VideoReverse = -1;
				decOpt.MultiReadCount = 2;
				if (DEBUG)
					Log.d(TAG, "set setDecodeOptions");

				decoder.setDecodeOptions(decOpt);
			} catch (DecoderException e) {
				if (DEBUG)
					Log.e(TAG, "SetDecodingSettings() exception= "
							+ e.getErrorCode());
				e.printStackTrace();
			}
		}

		/**
		 * 设置扫描灯模式
		 */
		public void SetScanningSettings() {
			// In debug builds getLightsMode runs first only for logging, so if it throws,
			// setLightsMode(3) is skipped; in other builds mode 3 is set directly.
			try {
				if (DEBUG)
					Log.d(TAG, "SetScanningSettings getLightsMode() myLightsMode = " + decoder.getLightsMode());
				int myLightsMode = 3;
				if (DEBUG)
					Log.d(TAG, "SetScanningSettings myLightsMode = " + myLightsMode);
				decoder.setLightsMode(myLightsMode);
			} catch (DecoderException e) {
				if (DEBUG)
					Log.d(TAG,
							"SetScanningSettings exception="
									+ e.getErrorCode());
				e.printStackTrace();
			}
		}

	}

}
