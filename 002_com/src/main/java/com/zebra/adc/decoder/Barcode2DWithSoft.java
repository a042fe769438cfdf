/*
 * Wraps one of two barcode engines behind a single shared instance, choosing between them once at
 * class load from Barcode2DSoftCommon.currentHardwareType. On the H_6603 path, open connects a
 * Decoder and starts a ThreadScan worker. The worker sleeps on a lock until scan() raises its
 * flag, runs a blocking decode, and posts the outcome to the main looper, where ScanCallback and
 * the optional BarcodeScanCallback receive it. On the other path, open obtains a BarCodeReader,
 * and the decode callback registered by setScanCallback delivers results directly. open must come
 * before scan and setScanCallback, and isIdle lets only one decode run at a time until close.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.content.Intent;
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
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.ScanerLedLight;
import com.rscja.utility.StringUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Barcode2DWithSoft
{	
	public enum HardwareType
	{
		MOTO, HONEYWELL_6603
	};
	
	private static final String TAG  = Barcode2DWithSoft.class.getSimpleName();
	private BarCodeReader    bcr;
    /**
     * True when no decode is in flight; scan() starts one only when this is true and sets it
     * false. It goes back to true in onDecodeComplete, at the end of waitScanBarcode, in stopScan
     * and in open. close sets it false, so scan() does nothing until the next open.
     */
    private AtomicBoolean    isIdle = new AtomicBoolean(true);
    /**
     * Fixed by the static initializer: MOTO unless the detected hardware is H_6603;
     * getHardwareType only reports it.
     */
    private static HardwareType hardwareType;
    
    /**
     * Set true only after open succeeds; set false by close and by a failed H_6603 open.
     * getStrProperty reads it on the H_6603 path.
     */
    protected boolean powerOn = false;
    
    public boolean isPowerOn() {
		return powerOn;
	}
    
    protected void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;
	}
    
    private static boolean DEBUG;

    private Context context;
    
    /**
     * Used only on the H_6603 path; connected in open, disconnected in close, and shared with the
     * ThreadScan worker and the symbology settings.
     */
    private Decoder decoder  = new Decoder();
    private HalInterface halinterface = new HalInterface();
    private DecodeResult decodeResult = new DecodeResult();
    /**
     * Created on the first H_6603 open and set back to null by close, so a later open starts a
     * fresh worker.
     */
    private ThreadScan threadScan = null;
	private SymbologyConfiguration symbology = new SymbologyConfiguration();
    /**
     * Runs before any instance exists, and getBarcodeHardwareType must run first because
     * currentHardwareType is read on the next line. For the non-H_6603 path the reader library
     * follows the SDK level: 19 or higher loads barcodereader44, exactly 18 loads barcodereader43,
     * and anything lower loads barcodereader.
     */
    static 
    {
    	hardwareType = HardwareType.MOTO;
    	DEBUG = StringUtility.DEBUG;
    	Barcode2DSoftCommon.getBarcodeHardwareType();
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		hardwareType = HardwareType.HONEYWELL_6603;
    		if(Barcode2DSoftCommon.isMTK)
    		{
    			if(DEBUG) Log.d(TAG, "2D-------------H_6003  library MTK  HsmKil");
    		}
    		else
    		{
    			if(DEBUG) Log.d(TAG, "2D-------------H_6003  library HsmKil_qcomm");
    		}
    		System.loadLibrary("HsmKil");
    		System.loadLibrary("HHPScanInterface");
    		System.loadLibrary("HSMDecoderAPI");
    	}
    	else
    	{
    		System.loadLibrary("IAL");
    		System.loadLibrary("SDL");
    		if (android.os.Build.VERSION.SDK_INT >= 19) 
    		{
    			System.loadLibrary("barcodereader44");
		    } 
		    else if (android.os.Build.VERSION.SDK_INT >= 18) 
		    {
		    	System.loadLibrary("barcodereader43");
	    	} 
		    else 
		    {
		    	System.loadLibrary("barcodereader");
		    }
    		if(DEBUG) Log.d(TAG, "2D-------------M_4750  library");
    	}
    	
    }
    private static Barcode2DWithSoft single = null;
	private ScanCallback scanCallback;
	private BarcodeScanCallback scanCallback2;
    /**
     * Protected so that getInstance() is the only way to get an instance outside subclasses.
     */
    protected Barcode2DWithSoft() 
    { 
    }
    
    /** 静态工厂方法 */
    public static synchronized Barcode2DWithSoft getInstance() 
    {
        // The method is already synchronized on the class, so at most one instance is ever
        // created; the protected constructor allows subclasses.
        if (single == null) 
        {  
            synchronized (Barcode2DWithSoft.class) 
            {
              if (single == null) 
              {  
                  single = new Barcode2DWithSoft();
              }  
            }  
        }
        return single;
    }
    
    /**
     * open decoder module
     */
    public synchronized boolean open(Context context)
    {
    	// Kept for the ScanLED broadcasts and so the worker can reopen with the same Context after
    	// decoder error 6.
    	this.context = context;
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		try 
    		{
    			String PackageName = context.getPackageName();
    			if(DEBUG) Log.d(TAG, "open H_6003  PackageName="+PackageName);
    			// Only MTK builds hand the package name to the HAL, and they do so before the
    			// decoder library is connected.
    			if(Barcode2DSoftCommon.isMTK)
    			{
    				halinterface.SetPackageName(PackageName);
    			}
            	decoder.connectDecoderLibrary();
            	
            	// Runs after connectDecoderLibrary because it calls into the now-connected
            	// decoder.
            	enableAllCodeTypes();
            	
            	// A second open without a close reuses the running worker instead of starting
            	// another thread.
            	if(null == threadScan)
                {
                    threadScan = new ThreadScan(context);
                    new Thread(threadScan).start();
                }
            	if(DEBUG) Log.i(TAG, "open ok");
            	// Both callbacks return the worker's isScan flag, so stopScan, which clears it, is
            	// reported to the decoder here. They return true when no worker exists.
            	decoder.setDecoderListeners(new DecoderListener()
            	{
					@Override
					public boolean onMultiReadCallback() 
					{
						if(threadScan != null)
						{
							if(DEBUG) Log.i(TAG, "isScan="+threadScan.isScan);
							return threadScan.isScan;
						}
						return true;
					}
					
					@Override
					public boolean onKeepGoingCallback()
					{
						if(threadScan != null)
						{
							if(DEBUG) Log.i(TAG, "isScan="+threadScan.isScan);
							return threadScan.isScan;
						}
						return true;
					}
				});
			} 
    		catch (Exception e) 
    		{
    			// Any failure while connecting marks power off and returns false before isIdle is
    			// touched.
    			if(DEBUG) Log.e(TAG, e.getMessage());
    			setPowerOn(false);
    			return false;
			}
            setPowerOn(true);
            isIdle.set(true);
            return true;
    	}
    	try 
    	{
	    	// Above API 22 the reader index comes from the count: more than one reader gives index
	    	// 1, exactly one gives index 0. A count of zero leaves bcr null, and the null check
	    	// below then returns false.
	    	if (android.os.Build.VERSION.SDK_INT > 22) 
	    	{
			    try 
			    {
					 int num = BarCodeReader.getNumberOfReaders();
			    	 if(DEBUG) Log.d(TAG, "[open] all bcr Number="+num);
			         if(num > 1)
			         {
			        	 bcr = BarCodeReader.open(1, context);
			         }
			         else if(num == 1)
			         {
			        	 bcr = BarCodeReader.open(0, context);
			         }
			      }
			      catch (Exception e) 
			      {
					e.printStackTrace();
					return false;
			      }

		     }
			else if (android.os.Build.VERSION.SDK_INT >= 21) 
			{
					// On API 21 and 22 the method pauses 500 ms, then opens whatever index
					// getScannerIdFromCamera2 returns, which is -1 when no reader matches.
					Thread.currentThread().sleep(500);
					int mScannerId = getScannerIdFromCamera2(context);
					try 
					{
						bcr = BarCodeReader.open(mScannerId, context);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						return false;
					}
			} 
			else if (android.os.Build.VERSION.SDK_INT >= 18) 
			{
				bcr = BarCodeReader.open(context);
			}
			else 
			{
				bcr = BarCodeReader.open();
			}
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		return false;
    	}	    	
      	
    	if(null == bcr)
    	{
    		return false;
    	}
    	
    	// The parameter write happens only below API 21, once the reader is open.
    	if (android.os.Build.VERSION.SDK_INT < 21) 
    	{
    		bcr.setParameter(765, 0);
    	}
    	
    	Log.i(TAG, "open() succ");
    	
    	// The LED helper is initialised only on this path; close frees it again.
    	ScanerLedLight.getInstance().init();
    	
    	isIdle.set(true);
    	setPowerOn(true);
    	
    	// A negative stored id means none was saved yet, so 1 is written to give later reads a
    	// value.
    	if(Barcode2DSoftCommon.readScannerCameraId() < 0)
    	{
    		Barcode2DSoftCommon.writeScannerCameraId(1);
    	}
    	
        return true;
    }
    
    /**
     * Opens each reader index from 0 upward, compares eight size parameters with the reference
     * string, and releases each reader after checking it. Because the loop never stops early, the
     * last match wins. For example, with three readers where 0 and 2 match, it returns 2. It
     * returns -1 when nothing matches or the hardware is H_6603.
     */
    public static int getScannerIdFromCamera(Context context) 
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) return -1;
	    int scannerid = -1;
		// If getNumberOfReaders throws, n stays 0, the loop is skipped and -1 is returned.
		int n = 0;
		try 
		{
			n = BarCodeReader.getNumberOfReaders();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	
		Log.d("getScannerIdFromCamera", "all bcr Number=" + n);
		
		String scannerParameters="picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";
		
		boolean isScanner = false;
		BarCodeReader bcr = null;
		BarCodeReader.Parameters scannerPar = null;
	
		for (int i = 0; i < n; i++) 
		{
			bcr = null;
			try 
			{
				bcr = BarCodeReader.open(i, context);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		
			if (bcr != null) 
			{
				// The reference parameters are parsed once, through the first reader that opens,
				// and reused for every later index.
				if(scannerPar == null)
				{
				scannerPar = bcr.getParametersFromString(scannerParameters);
				}
				BarCodeReader.Parameters bcrPar = bcr.getParameters();
	
				 // All eight keys must be equal. A key the reader lacks yields null, which
				 // equals() rejects, so that reader does not match.
				 isScanner =  scannerPar.get("picture-size-values").equals(bcrPar.get("picture-size-values")) &&
				 scannerPar.get("preferred-preview-size-for-video").equals(bcrPar.get("preferred-preview-size-for-video")) &&
				 scannerPar.get("preview-size").equals(bcrPar.get("preview-size")) &&
				 scannerPar.get("preview-size-values").equals(bcrPar.get("preview-size-values")) &&
				 scannerPar.get("raw-size").equals(bcrPar.get("raw-size")) &&
				 scannerPar.get("supported-live-snapshot-sizes").equals(bcrPar.get("supported-live-snapshot-sizes")) &&
				 scannerPar.get("video-size").equals(bcrPar.get("video-size")) &&
				 scannerPar.get("video-size-values").equals(bcrPar.get("video-size-values"));
				
				 if(isScanner)
				 {
					 scannerid = i;
				 }
				// Each probed reader is released so the same camera can be opened again by open().
				bcr.release();
			}
		}
		Log.d("getScannerIdFromCamera",	" scannerid=" + scannerid);
		return scannerid;

	}

	/**
	 * Walks downward from n-1 and stops at the first match, so it returns the same highest
	 * matching index as getScannerIdFromCamera while opening fewer readers. With matches at 0 and
	 * 2 out of three, only index 2 is opened.
	 */
	public static int getScannerIdFromCamera2(Context context) 
	{
		if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603) return -1;
		int scannerid = -1;
		int n = 0;
		try 
		{
			n = BarCodeReader.getNumberOfReaders();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	
		Log.d("getScannerIdFromCamera2", "all bcr Number=" + n);
		
		
		String scannerParameters="picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";

		boolean isScanner = false;
		BarCodeReader bcr = null;
		BarCodeReader.Parameters scannerPar = null;
	
		for (int i = n-1; i > -1; i--) 
		{
			bcr = null;
			try 
			{
				bcr = BarCodeReader.open(i, context);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		
			if (bcr != null) 
			{
				if(scannerPar == null)
				{
					scannerPar = bcr.getParametersFromString(scannerParameters);
				}
				BarCodeReader.Parameters bcrPar = bcr.getParameters();
	
				 isScanner =  scannerPar.get("picture-size-values").equals(bcrPar.get("picture-size-values")) &&
				 scannerPar.get("preferred-preview-size-for-video").equals(bcrPar.get("preferred-preview-size-for-video")) &&
				 scannerPar.get("preview-size").equals(bcrPar.get("preview-size")) &&
				 scannerPar.get("preview-size-values").equals(bcrPar.get("preview-size-values")) &&
				 scannerPar.get("raw-size").equals(bcrPar.get("raw-size")) &&
				 scannerPar.get("supported-live-snapshot-sizes").equals(bcrPar.get("supported-live-snapshot-sizes")) &&
				 scannerPar.get("video-size").equals(bcrPar.get("video-size")) &&
				 scannerPar.get("video-size-values").equals(bcrPar.get("video-size-values"));
				 
				 // The reader is released before the break, so the matching reader is freed as
				 // well.
				 bcr.release();
				 if(isScanner)
				 {
					 scannerid = i;
					 break;
				 }
			}
		}
		Log. i("getScannerIdFromCamera2",	" scannerid=" + scannerid);
		return scannerid;
	}
    /**
     * software scan trigger
     */
    public synchronized void scan()
    {
    	if (DEBUG) Log.i(TAG, "scan()");
    	// On H_6603, idle is cleared here, before the worker is woken; the worker restores it when
    	// its decode ends.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		if (null != threadScan && isIdle.get())
            {
    				isIdle.set(false);
    				threadScan.scanBarcode();
            } 
    		return;
    	}
    	// The LED and no-display mode are set before startDecode; the result arrives in the decode
    	// callback registered by setScanCallback.
    	if (null != bcr && isIdle.get())
        {
            ScanLED(true);
            if (DEBUG) Log.i(TAG, "moto scan()");
            setNoDisplayMode();
            isIdle.set(false);
            bcr.startDecode();
        }
    }
    
    /**
     * stop software scan
     */
    public synchronized void stopScan()
    {
    	// On H_6603 this only clears the worker's flag, which the decoder sees through the
    	// listener callbacks. Idle is restored at once, without waiting for the decode to end.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		if(threadScan!=null)
			{
    			ScanLED(false);
				threadScan.stopBarcode();
				isIdle.set(true);
			} 
    		Log.i(TAG, "stopScan ");
    		return;
    	}
    	
        if (null != bcr )
        {
        	ScanLED(false);
            bcr.stopDecode();
            isIdle.set(true);
            ScanerLedLight.getInstance().off();
        }
    }
    
    /**
     * scan callback
     */
    public synchronized void setScanCallback(ScanCallback sc)
    {
    	// On H_6603 the callback is only stored, and a null argument leaves the previous one in
    	// place. On the other path a reader must already be open; sc is captured by the reader
    	// callback rather than stored, and each call replaces that callback.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		if(sc != null)
    		{
    			this.scanCallback = sc;
    		}
    		return;
    	}
    	
        if (null != bcr)
        {
        	bcr.setDecodeCallback(new BarCodeReader.DecodeCallback(){
				@Override
				public void onEvent(int eventType, int eventData, byte[] eventBytes, BarCodeReader bcr) 
				{
				}

        		@Override
        		public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader)
        		{
        			// Idle is restored before the caller is notified, so a scan() issued after the
        			// callback runs is accepted.
        			isIdle.set(true);
        			// -3: DECODE_STATUS_MULTI_DEC_COUNT
        			if(length == -3)
        			{
        				Log.i(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT "); 
        				return;
        			}
        			// The LED blinks only for non-empty data with a length above 1; a length of 1
        			// or 0 still reaches the callbacks without a blink.
        			if(data != null && data.length > 0 && length > 1)
        			{
        				ScanerLedLight.getInstance().blink();
        			}
        			// Any length other than -3 is forwarded unchanged, including other negative
        			// values. scanCallback2 is read at call time, so setting it later still takes
        			// effect.
        			sc.onScanComplete(symbology, length, data);
        			if(scanCallback2 != null) scanCallback2.onScanComplete(symbology, length, data);
        			ScanLED(false);
        		}
        	});
        }
    }

    public void setNoDisplayMode()
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
    	if(null != bcr)
    	{
    		bcr.setNoDisplayMode();
    	}
    }
    /**
     * Returns true only when the reader reports 0; it returns false on H_6603 or when no reader is
     * open.
     */
    public boolean setParameter(int paramNum, int paramVal)
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return false;
    	}
    	
    	if(null != bcr)
    	{
    		int result = bcr.setParameter(paramNum, paramVal);
    		if(result == 0)
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    public boolean setParameter(int paramNum, String param) 
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return false;
    	}
    	
    	if (null != bcr)
        {
        	int result = bcr.setParameter(paramNum, param);
        	if(result == 0)
        	{
        		return true;
        	}
        }
    	return false;
    }
    
    /**
     * Returns -1 both on H_6603 and when no reader is open.
     */
    public int getNumParameter(int paramNum)
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return -1;
    	}
    	
    	if (null != bcr)
        {
        	return bcr.getNumParameter(paramNum);
        }
    	return -1;
	}
    
    /**
     * get parameter
     */
    public String getStrParameter(int paramNum)
    {
    	// Returns "-2" on H_6603 and "-1" when no reader is open, so a caller can tell these two
    	// cases apart.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return "-2";
    	}
    	
        if (null != bcr)
        {
        	return bcr.getStrParameter(paramNum);
        }
        return "-1";
    }
    
    public void setDefaultParameters()
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
    	if(null != bcr)
    	{
    		bcr.setDefaultParameters();
    	}
    }

    /**
     * get property
     */
    public int getNumProperty(int proNum)
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return -1;
    	}
    	
    	if (null != bcr)
        {
        	return bcr.getNumProperty(proNum);
        }
    	return -1;
	}
    
    /**
     * get property
     */
    public String getStrProperty(int proNum) 
    {
    	// On H_6603 any property number yields "10" while powered on and "-1" otherwise; the other
    	// path asks the open reader.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		if(isPowerOn())
    		{
    			return "10";
    		}
    	}
    	else
    	{
    		if (null != bcr)
       	 	{
        		return bcr.getStrProperty(proNum);
       	 	}
		}
    	
        return "-1";
	}
        
    /**
     * Enabling All 1D & 2D Codes
     */
    public void enableAllCodeTypes()
    {
    	// On H_6603 a DecoderException is printed and swallowed, so the caller gets no sign of
    	// failure.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		try 
    		{
    			decoder.enableSymbology(100);
			} 
    		catch (DecoderException e) 
    		{
				e.printStackTrace();
			}
    		return;
    	}
    	if(null != bcr)
        {
            bcr.enableAllCodeTypes();
        }
    }
    /**
     *  Disabling All 1D & 2D Codes
     */
    public void disableAllCodeTypes()
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		try 
    		{
    			decoder.disableSymbology(100);
			} 
    		catch (DecoderException e) 
    		{
				e.printStackTrace();
			}
    		return;
    	}
    	if(null != bcr)
        {
            bcr.disableAllCodeTypes();
        }
    }
	/**
	 * 
	 * @param symbologyID Code type
	 */
	public boolean enableBarcode(SymbologyConfiguration.BarcodeSymbologyID symbologyID, boolean tag, HashMap<String, Integer> symatyMap) 
    {
    	// Only the H_6603 path supports per-symbology settings, delegated to
    	// SymbologyConfiguration with the shared decoder; the other path always returns false.
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		if(DEBUG) Log.i(TAG, "enableBarcode");
    		return symbology.SetSymbologySettings(decoder, symbologyID, tag, symatyMap);
    	}

		return false;
	}
	
    /**
     * Empty subclasses that make the nested constant types of BarCodeReader reachable through this
     * class's name.
     */
    public static class ScanerParamNum extends BarCodeReader.ParamNum
    {
    	
    }
    
    public static class ScanerParamVal extends BarCodeReader.ParamVal
    {
    	
    }
    
    public static class ScanerPropertyNum extends BarCodeReader.PropertyNum
    {
    	
    }
    /**
     * scan done callback
     */
    public interface ScanCallback
    {
        void onScanComplete(int symbology, int length, byte[] bytes);
    }

    /** A second scan callback, called wherever the ScanCallback is. */
    public interface BarcodeScanCallback
    {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    /**
     * On the reader path this receives every result the reader callback forwards. On H_6603 the
     * handler calls it only when a ScanCallback is also set.
     */
    protected synchronized void setScanCallback2(BarcodeScanCallback sc)
    {
    	this.scanCallback2 = sc;
    }
    /**
     * take photo callback
     */
    public interface PictureCallback
    {
        void onPictureTaken(int format, int width, int height, byte[] bytes);
    }
    /**
     * video callback
     */
    public interface VideoCallback
    {
       void onVideoFrame(int format, int width, int height, byte[] bytes);
    }
    /**
     * take photo
     */
    public void takePicture(final PictureCallback cb) 
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
    	if (null != bcr)
    	{
    	 // The adapter drops the reader argument and forwards the rest to cb, which is called
    	 // without a null check.
    	 bcr.takePicture(new BarCodeReader.PictureCallback() 
       	 {
				@Override
				public void onPictureTaken(int format, int width, int height, byte[] bytes, BarCodeReader bcr) 
				{
					cb.onPictureTaken(format, width, height, bytes);
				}
				
		    });
    	}
    }
    
    /**
     * Set camera preview
     * @param holder
     * @throws IOException
     * 
     */
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
    	if (null != bcr)
    	{
    		bcr.setPreviewDisplay(holder);
    	}
    }
    /**
     * start video preview
     * @param cb
     */
    public void startViewFinder(final VideoCallback cb)
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
        if (null != bcr)
        {
        	bcr.startViewFinder(new BarCodeReader.VideoCallback() {
				
				@Override
				public void onVideoFrame(int format, int width, int height, byte[] bytes, BarCodeReader bcr) 
				{
					cb.onVideoFrame(format, width, height, bytes);
				}
			});
        }
    }
    /**
     * start video preview
     */
    public void startPreview()
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
        if (null != bcr)
        {
        	bcr.startPreview();
        }
    }
    /**
     * stop video preview 
     */
    public void stopPreview()
    {
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		return;
    	}
    	
        if (null != bcr)
        {
        	bcr.stopPreview();
        }
    }
    /**
     * close decoder module
     */
    public synchronized boolean close()
    {
    	// Returns true in every case, including when nothing was open.
    	if (DEBUG) Log.d(TAG, "close() begin");
    	if(Barcode2DSoftCommon.currentHardwareType == Barcode2DSoftCommon.HARDWARE_TYPE.H_6603)
    	{
    		if(threadScan != null)
			{
				// After asking the worker to exit, close polls up to 100 times at 10 ms intervals
				// (about one second) while a decode is still running, then drops the worker
				// whether or not it has finished.
				threadScan.exitThread();
				int waitcount = 0;
				while(waitcount < 100)
				{
					try 
					{
						if(threadScan.getIsScaning())
						{
							Thread.sleep(10);
							waitcount ++;
						}
						else
						{
							break;
						}
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
						waitcount ++;
					}
				}
				threadScan = null;
			}
    		if(decoder != null)
    		{
    			try 
    			{
					decoder.disconnectDecoderLibrary();
					if(DEBUG) Log.d(TAG, "close() succ");
				} 
    			catch (DecoderException e)
    			{
    				if(DEBUG) Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
    		}
    		// Idle is set false so scan() is ignored until the next open restores it.
    		isIdle.set(false);
    		setPowerOn(false);
    	}
    	else
    	{
	        // On the reader path, state changes only when a reader is open; the reader is released
	        // and nulled so every reader-backed method becomes a no-op.
	        if (null != bcr)
	        {
	            bcr.release();
	            bcr = null;
	            isIdle.set(false);
	            setPowerOn(false);
	            ScanerLedLight.getInstance().free();
	            if(DEBUG) Log.i(TAG, "close() succ");
	        }
    	}
        return true;
    }
    
    /**
     * thread scan
     */
    private class ThreadScan implements Runnable
    {
    	/**
    	 * The handler is bound to the main looper, so callbacks run on the UI thread. Message 1
    	 * carries the code id in arg1 and the data in obj. Message 2 carries an error code in arg1
    	 * and reaches callbacks as symbology -1 with that code as the length and a one-byte
    	 * zero-filled array. For example, a timeout gives onScanComplete(-1, 0, [0]). Every
    	 * message turns the scan LED off.
    	 */
    	private Handler handler;
        private Context context;
        /**
         * Passed to decoder.waitForDecode on each scan.
         */
        private int timeOut = 6000; // timeOut
        
        /**
         * isRuning keeps the worker loop alive. isScan is volatile because scan/stop calls, the
         * worker and the decoder callbacks all read or write it. isScaning is true only while a
         * decode is running.
         */
        private boolean isRuning = false;
        private volatile boolean isScan = false;
        private boolean isScaning = false;
        public boolean getIsScaning() {
			return isScaning;
		}
        /**
         * Lock shared by run, scanBarcode and exitThread for wait and notify.
         */
        private Object object = new Object();
        
        public ThreadScan(Context ctx)
        {
            this.context = ctx;
            this.isRuning = true;
            this.isScan = false;
            this.isScaning = false;
            handler = new Handler(context.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 1:
                        {
                        	// A successful result is delivered only if ScanCallback is set when
                        	// the message is handled.
                        	if(Barcode2DWithSoft.this.scanCallback != null)
							{
                        		 byte[] barcode = (byte[])msg.obj;
								if(DEBUG) Log.i(TAG, "handleMessage barcode[]=" +  barcode.length  + " barcodeID="+msg.arg1);
								scanCallback.onScanComplete(msg.arg1, barcode.length, barcode);
								if(scanCallback2 != null) scanCallback2.onScanComplete(msg.arg1, barcode.length, barcode);
							}
							break;
                        }
                        case 2:
                        {
                        	 if(scanCallback != null)
 							 {
                        		 byte[] temp = new byte[1];
							     scanCallback.onScanComplete(-1, msg.arg1, temp);
							     if(scanCallback2 != null) scanCallback2.onScanComplete(-1, msg.arg1, temp);
 							 }
                        }
                   
                        default:
                            break;
                    }
                    ScanLED(false);
                }
            };
        }
    
        public void run()
        {
            // Each pass waits at most 10000 ms unless a scan is already requested; a timed wake-up
            // without a request makes waitScanBarcode do nothing, and the loop checks again. The
            // loop ends once exitThread clears isRuning.
            while (isRuning)
            {
            	synchronized(object)
            	{
            		try {
						if(!isScan) object.wait(10000);
					} 
            		catch (InterruptedException e)
            		{
						e.printStackTrace();
					}
            		
            	}
            	if (DEBUG) Log.i(TAG, "waitScanBarcode");
           	   	waitScanBarcode();
            }
        }
	       
        private void waitScanBarcode()
        {	
        	
        	if(isScan)
        	{
        		isScaning = true;
        		boolean fail = true;
        		int ErrorCode=-2;
        		// The defaults describe a failure: with no exception and no delivered data,
        		// message 2 goes out with code -2.
        		int msgwhat = 2;
        		try
        		{
        			if(DEBUG) Log.i(TAG, "decoder.waitForDecodeTwo(timeOut,decodeResult) timeOut="+timeOut);
        			decoder.waitForDecode(timeOut);
                	byte[] data = decoder.getBarcodeByteData();
                    int leng = decoder.getBarcodeLength();
                    int codeId = decoder.getBarcodeCodeID();
                    if(DEBUG) Log.i(TAG, "scan resultLeng="+leng);
                    // Success needs a positive length, a registered ScanCallback, non-empty data
                    // and a handler; if any is missing, fail stays true and the failure path runs.
                    if(leng > 0)
                    {
                    	if(Barcode2DWithSoft.this.scanCallback != null && leng > 0 && data!= null && data.length>0)
            			{
                    		if(handler != null)
                    		{
                    			handler.sendMessage(Message.obtain(handler, 1, codeId, -1, data));
                    			fail = false;
                    		}
            			}
                    }
				} 
        		catch (DecoderException e) 
        		{
        			if (DEBUG) Log.i(TAG,"DecoderException "+e.getErrorCode());
        			// Decoder error codes 5, 11 and 6 map to 0, -1 and -3; any other code keeps
        			// -2.
        			if(e.getErrorCode()==5)
        			{
        				ErrorCode = 0;//time out
        				msgwhat = 2;
        			}
        			else if(e.getErrorCode()==11)
        			{
        				ErrorCode = -1;//cancel
        				msgwhat = 2;
        			}
        			else if(e.getErrorCode()==6)
        			{
        				ErrorCode = -3;//abnormal exit
        				msgwhat = 2;
        				
        				// On error 6 this object is closed and reopened with the Context stored
        				// at open().
        				if(Barcode2DWithSoft.this.context != null)
        				{
            				Barcode2DWithSoft.this.close();
            				Barcode2DWithSoft.this.open(Barcode2DWithSoft.this.context);
            			}
        			}
				}
        		// On failure, waiters on the lock are notified and the error code is posted to the
        		// main thread.
        		if(fail)
        		{
        			//wake up scan
        			synchronized(object){
        				object.notifyAll();
        			}
        			if(handler!=null)
        			{
						handler.sendMessage(Message.obtain(handler,msgwhat,ErrorCode,-1));
        			}
        		}
            	// The flags and idle state are reset whatever the outcome, so the next scan() is
            	// accepted.
            	isScan = false;
            	isScaning = false;
            	isIdle.set(true);
        	}
        }
        
        /**
         * Applies fixed decode settings to the shared decoder in order; a DecoderException at any
         * step is logged, and the remaining steps are skipped.
         */
        public void SetDecodingSettings() 
        {   
        	if (DEBUG) Log.i(TAG, "SetDecodingSettings()");
        	try 
        	{
        		int nMode = 0;
            	if (DEBUG) Log.d(TAG, "set mode="+nMode);
				decoder.setDecodeWindowMode(nMode);
				
				int limit = 800;
				if (DEBUG) Log.d(TAG, "set Limit="+ limit);
				decoder.setDecodeAttemptLimit(limit);
				
				DecodeOptions decOpt = new DecodeOptions();
				decOpt.DecAttemptLimit = -1;
				decOpt.VideoReverse = -1;
				decOpt.MultiReadCount = 2;
				
				if (DEBUG) Log.d(TAG, "set setDecodeOptions");
				decoder.setDecodeOptions(decOpt);
				
			} 
        	catch (DecoderException e)
        	{
        		if(DEBUG) Log.e(TAG, "SetDecodingSettings() exception= "+e.getErrorCode());
				e.printStackTrace();
			}
        }

        /**
         * Logs the decoder's current lights mode, then sets mode 3; a DecoderException is logged
         * and otherwise ignored.
         */
        public void SetScanningSettings() 
        {
        	try 
        	{
                if (DEBUG) Log.d(TAG, "SetScanningSettings getLightsMode() myLightsMode = "+decoder.getLightsMode());

                int myLightsMode = 3;
                if (DEBUG) Log.d(TAG, "SetScanningSettings myLightsMode = "+myLightsMode);
                decoder.setLightsMode(myLightsMode);
			} 
        	catch (DecoderException e) 
        	{
        		if(DEBUG) Log.d(TAG, "SetScanningSettings exception="+e.getErrorCode());
				e.printStackTrace();
			}
        	
        }
        
        /**
         * scan
         */
        private void scanBarcode()
        {
        	if (DEBUG) Log.i(TAG, "scanBarcode");
        	// Requests are ignored while a decode is running. isScan is set before the lock is
        	// taken, so the worker either sees it at its next check under the lock or is already
        	// waiting and is woken by the notify.
        	if(isScaning)
        	{
        		return;
        	}
        	
        	ScanLED(true);
        	
            isScan = true;
            synchronized (object)
        	{
            	object.notifyAll();
        	}
        }
        /**
         * stop scan
         */
        private void stopBarcode()
        {
        	if (DEBUG) Log.i(TAG, "stopBarcode");
        	// Only the flag changes; the running decode learns of it through the decoder listener
        	// callbacks registered in open.
        	isScan = false;
        }
        /**
         * off thread
         */
        private void exitThread()
        {
        	if (DEBUG) Log.i(TAG, "exitThread");
        	// Both flags are cleared before the notify, so the worker leaves its wait at once
        	// instead of after up to 10 s, and then exits the loop.
        	isScan = false;
        	isRuning = false;
        	synchronized (object)
        	{
        		object.notifyAll();
        	}
        	
        }
    }

	public void writeScannerState(int state) 
	{
		Barcode2DSoftCommon.writeScannerState(state);
	}

	public void writeCameraState(int state) 
	{
		Barcode2DSoftCommon.writeCameraState(state);
	}
	public int readCameraState()
	{
		return Barcode2DSoftCommon.readCameraState();
	}
	
	public void writeScannerCameraId(int identification) 
	{
		// The camera id is written only on non-MTK builds; on MTK the call does nothing.
		if(!Barcode2DSoftCommon.isMTK)
		{
			Barcode2DSoftCommon.writeScannerCameraId(identification);
		}
	}
	
	public int readScannerCameraId()
	{
		return Barcode2DSoftCommon.readScannerCameraId();
	}
	
	 public HardwareType getHardwareType()
    {
        return hardwareType;
    }

	private void ScanLED(boolean on) 
	{
		// Acts only on the one device model it checks and only after open has stored a Context. It
		// broadcasts the scan-LED intent with value 255 for on and 0 for off.
		if (DeviceConfiguration.getModel().equals(DeviceConfiguration.C6000_6735)&& context != null)
        {
           Intent mScanIntent = new Intent("com.chengwei.scanled.statuschanged");
           if (DEBUG) Log.i(TAG, "ScanLED----------on="+on);
           if (on)
           {
               mScanIntent.putExtra("value", 255);
           }
           else
           {
               mScanIntent.putExtra("value", 0);
           }
           context.sendBroadcast(mScanIntent);
        }
	}
}
