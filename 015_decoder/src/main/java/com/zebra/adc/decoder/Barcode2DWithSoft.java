/*
 * Wraps one native barcode reader behind a process-wide singleton, loading the native libraries
 * that match the Android version when the class is first used. Callers get the instance with
 * getInstance and call open to acquire a reader, which first releases any reader already held.
 * They then configure, scan and preview through methods that pass calls on to the held reader.
 * While no reader is held, most of these do nothing or return -1, "-1" or false. On API 21 and
 * above, open picks the reader by probing every id for a fixed set of size parameters. Decode,
 * picture and frame results reach callers through the three nested callback interfaces, which drop
 * the reader argument of the library's callbacks.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class Barcode2DWithSoft
{
	private static final String TAG = Barcode2DWithSoft.class.getSimpleName();
	/**
	 * Created lazily in getInstance and never reset, so close followed by open reuses the same
	 * wrapper object.
	 */
	private static Barcode2DWithSoft single = null;
	/**
	 * The held reader; null before open, after close, and after a failed open, because open calls
	 * close before trying.
	 */
	private BarCodeReader bcr = null;

	/**
	 * Runs once on first use of the class, so the native libraries are loaded before any reader
	 * call. Exactly one reader library is chosen: API 19 or higher loads barcodereader44, API 18
	 * loads barcodereader43, and older versions load barcodereader.
	 */
	static
	{
		System.loadLibrary("IAL");
		System.loadLibrary("SDL");
		if (Build.VERSION.SDK_INT >= 19)
		{
			System.loadLibrary("barcodereader44");
		} else if (Build.VERSION.SDK_INT >= 18)
		{
			System.loadLibrary("barcodereader43");
		} else
		{
			System.loadLibrary("barcodereader");
		}
	}

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private Barcode2DWithSoft()
	{
	}

	/**
	 * The method already holds the class lock, so the inner synchronized block re-enters the same
	 * monitor; every call returns the same object.
	 */
	public static synchronized Barcode2DWithSoft getInstance()
	{
		if (null == single)
		{
			synchronized (Barcode2DWithSoft.class)
			{
				if (null == single)
				{
					single = new Barcode2DWithSoft();
				}
			}
		}
		return single;
	}

	public synchronized boolean open(Context context)
	{
		// Releasing first means a repeated open never keeps two readers; the result is false if
		// opening throws or yields null, and true otherwise.
		close();
        int scannerId = -1;
        try {
			// If no reader matched, scannerId stays -1 and is passed to open as is; an exception
			// there makes open return false.
			if (Build.VERSION.SDK_INT >= 21) {
				scannerId = getScannerIdFromCamera2(context);
				try {
					bcr = BarCodeReader.open(scannerId, context);
				}
				catch (Exception e) {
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


		if(bcr ==null){
			return false;
		}
		// Only below API 21, parameter 765 is set to 0 right after opening, and the returned
		// status is ignored.
		if (Build.VERSION.SDK_INT < 21) {
			bcr.setParameter(765, 0);
		}
		Log.i(TAG, "open() succ");
		return true;
	}


    /**
     * 获取指定摄像头id
     */
    public static int getScannerIdFromCamera(Context context) {
        // If getNumberOfReaders throws, numCams stays 0, the loop is skipped and -1 is returned.
        // Readers are opened in ascending id order, and each is released before the next one is
        // opened.
        int numCams = 0;
        try {
            numCams = BarCodeReader.getNumberOfReaders();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("getScannerIdFromCamera","all bcr Number="+numCams);


        int scannerid = -1;
        BarCodeReader reader = null;
        BarCodeReader.Parameters params = null;
        BarCodeReader.Parameters params2 = null;

        // This string is parsed only once, by the first reader that opens, and the parsed result
        // is compared against every later reader. Comparison is exact string equality, so the same
        // sizes listed in a different order do not match.
        String paramStr = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;" +
                "preferred-preview-size-for-video=752x480;" +
                "preview-size=752x480;" +
                "preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;" +
                "raw-size=752x480;" +
                "supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;" +
                "video-size=752x480;" +
                "video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";
        // the last matching reader wins
        for(int i=0; i<numCams; i++) {
            try
            {
                reader = BarCodeReader.open(i,context);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                reader = null;
            }
            if (reader != null) {
                boolean charMatch = true;
                if (params == null) {
                    params = reader.getParametersFromString(paramStr);
                }
                params2 = reader.getParameters();
                // All eight keys must be equal; the && chain stops at the first mismatch.
                charMatch = params.get("picture-size-values").equals(params2.get("picture-size-values"))
                        && params.get("preferred-preview-size-for-video").equals(params2.get("preferred-preview-size-for-video"))
                        && params.get("preview-size").equals(params2.get("preview-size"))
                        && params.get("preview-size-values").equals(params2.get("preview-size-values"))
                        && params.get("raw-size").equals(params2.get("raw-size"))
                        && params.get("supported-live-snapshot-sizes").equals(params2.get("supported-live-snapshot-sizes"))
                        && params.get("video-size").equals(params2.get("video-size"))
                        && params.get("video-size-values").equals(params2.get("video-size-values"));
                if (charMatch) {
                    scannerid = i;
                }
                // The reader is released whether it matched or not, so the caller must open the
                // chosen id again.
                reader.release();
            }
        }
        Log.d("getScannerIdFromCamera"," scannerid="+scannerid);
        return scannerid;

    }


    /**
     * open uses this variant on API 21 and above. With three readers where ids 0 and 2 match, it
     * opens only id 2 and returns 2. The ascending variant opens all three readers and also
     * returns 2, so both return the highest matching id.
     */
    public static int getScannerIdFromCamera2(Context context) {
        int numCams = 0;
        try {
            numCams = BarCodeReader.getNumberOfReaders();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("getScannerIdFromCamera2","all bcr Number="+numCams);


        int scannerid = -1;
        BarCodeReader reader = null;
        BarCodeReader.Parameters params = null;
        BarCodeReader.Parameters params2 = null;

        String paramStr = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;" +
                "preferred-preview-size-for-video=752x480;" +
                "preview-size=752x480;" +
                "preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;" +
                "raw-size=752x480;" +
                "supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;" +
                "video-size=752x480;" +
                "video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";

        // search from the highest id down and stop at the first match
        for (int i=numCams-1; i>=0; i--) {
            try
            {
                reader = BarCodeReader.open(i,context);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                reader = null;
            }
            if (reader != null) {
                boolean charMatch = true;
                if (params == null) {
                    params = reader.getParametersFromString(paramStr);
                }
                params2 = reader.getParameters();
                charMatch = params.get("picture-size-values").equals(params2.get("picture-size-values"))
                        && params.get("preferred-preview-size-for-video").equals(params2.get("preferred-preview-size-for-video"))
                        && params.get("preview-size").equals(params2.get("preview-size"))
                        && params.get("preview-size-values").equals(params2.get("preview-size-values"))
                        && params.get("raw-size").equals(params2.get("raw-size"))
                        && params.get("supported-live-snapshot-sizes").equals(params2.get("supported-live-snapshot-sizes"))
                        && params.get("video-size").equals(params2.get("video-size"))
                        && params.get("video-size-values").equals(params2.get("video-size-values"));
                // Released before the break so the matching reader is closed too; open then
                // reopens that id by number.
                reader.release();
                if (charMatch) {
                    scannerid = i;
                    break;
                }
            }
        }
        Log.i("getScannerIdFromCamera2"," scannerid="+scannerid);
        return scannerid;
    }



	/**
	 * Switches to no-display mode before every decode start. The log line is written even when no
	 * reader is held, in which case nothing else happens.
	 */
	public synchronized void scan()
	{
		Log.i(TAG, "scan() ok");
		if (bcr != null)
		{
			setNoDisplayMode();
			bcr.startDecode();
		}
	}

	public synchronized void stopScan()
	{
		if (bcr != null)
		{
			bcr.stopDecode();
		}
	}

	/**
	 * Must be called after open: with no reader the callback is discarded, and this wrapper does
	 * not pass it on to a reader opened later.
	 */
	public synchronized void setScanCallback(final ScanCallback sc)
	{
		if (bcr != null)
		{
			bcr.setDecodeCallback(new BarCodeReader.DecodeCallback()
			{

				// Reader events are dropped and never reach the ScanCallback.
				@Override
				public void onEvent(int event, int info, byte[] data,
						BarCodeReader reader)
				{
				}

				@Override
				public void onDecodeComplete(int symbology, int length,
						byte[] data, BarCodeReader reader)
				{
					// -3: DECODE_STATUS_MULTI_DEC_COUNT
					if (length == -3)
					{
						Log.i(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
						return;
					}
					// Every other length, including other negative values, is forwarded unchanged.
					// The callback is invoked without a null check, so sc must be non-null.
					sc.onScanComplete(symbology, length, data);
				}
			});
		}

	}

	/**
	 * Unlike scan, this method is not synchronized; scan calls it before each decode.
	 */
	public void setNoDisplayMode()
	{
		if (bcr != null)
		{
			bcr.setNoDisplayMode();
		}
	}

	/**
	 * Returns true only when the reader reports status 0. A missing reader and any nonzero status
	 * both give false, so a caller cannot tell them apart.
	 */
	public boolean setParameter(int paramNum, int paramVal)
	{
		int v = -1;
		if (bcr != null)
		{
			v = bcr.setParameter(paramNum, paramVal);
			if (v == 0)
			{
				return true;
			}
		}
		return false;
	}

	public boolean setParameter(int paramNum, String paramVal)
	{
		int v = -1;
		if (bcr != null)
		{
			v = bcr.setParameter(paramNum, paramVal);
			if (v == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * -1 stands for "no reader", so a reader value of -1 looks the same to the caller.
	 */
	public int getNumParameter(int paramNum)
	{
		if (bcr != null)
		{
			return bcr.getNumParameter(paramNum);
		}
		return -1;
	}

	/**
	 * Without a reader the string "-1" is returned rather than null.
	 */
	public String getStrParameter(int paramNum)
	{
		if (bcr != null)
		{
			return bcr.getStrParameter(paramNum);
		}
		return "-1";
	}

	public void setDefaultParameters()
	{
		if (bcr != null)
		{
			bcr.setDefaultParameters();
		}
	}

	public int getNumProperty(int propNum)
	{
		if (bcr != null)
		{
			return bcr.getNumProperty(propNum);
		}
		return -1;
	}

	public String getStrProperty(int propNum)
	{
		if (bcr != null)
		{
			return bcr.getStrProperty(propNum);
		}
		return "-1";
	}

	public void enableAllCodeTypes()
	{
		if (bcr != null)
		{
			bcr.enableAllCodeTypes();
		}
	}

	public void disableAllCodeTypes()
	{
		if (bcr != null)
		{
			bcr.disableAllCodeTypes();
		}
	}

	/**
	 * The adapter drops the reader argument and passes the image on; cb is dereferenced without a
	 * check when the picture arrives.
	 */
	public void takePicture(final PictureCallback cb)
	{
		if (bcr != null)
		{
			bcr.takePicture(new BarCodeReader.PictureCallback()
			{

				@Override
				public void onPictureTaken(int format, int width, int height,
						byte[] data, BarCodeReader reader)
				{
					cb.onPictureTaken(format, width, height, data);
				}
			});
		}
	}

	/**
	 * An IOException from the reader propagates to the caller; without a reader the call does
	 * nothing.
	 */
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException
	{
		if (bcr != null)
		{
			bcr.setPreviewDisplay(holder);
		}
	}

	/**
	 * Each frame is handed to cb with its format, size and bytes, and the reader argument is
	 * dropped.
	 */
	public void startViewFinder(final VideoCallback cb)
	{
		if (bcr != null)
		{
			bcr.startViewFinder(new BarCodeReader.VideoCallback()
			{
				@Override
				public void onVideoFrame(int format, int width, int height,
						byte[] data, BarCodeReader reader)
				{
					cb.onVideoFrame(format, width, height, data);
				}
			});
		}
	}

	public void startPreview()
	{
		if (bcr != null)
		{
			bcr.startPreview();
		}
	}

	public void stopPreview()
	{
		if (bcr != null)
		{
			bcr.stopPreview();
		}
	}

	/**
	 * Calling close again, or before open, does nothing but return true; the result is never
	 * false.
	 */
	public synchronized boolean close()
	{
		if (bcr != null)
		{
			bcr.release();
			bcr = null;
			Log.i(TAG, "close() succ");
		}
		return true;
	}

	/**
	 * Receives the symbology, length and bytes as the reader reports them, except for the -3
	 * status, which is filtered out.
	 */
	public interface ScanCallback
	{
		public void onScanComplete(int symbology, int length, byte[] data);
	}

	public interface PictureCallback
	{
		public void onPictureTaken(int format, int width, int height,
				byte[] data);
	}

	public interface VideoCallback
	{
		public void onVideoFrame(int format, int width, int height, byte[] data);
	}

	/**
	 * These three empty subclasses expose BarCodeReader.ParamNum, PropertyNum and ParamVal under
	 * names nested in this class, and add nothing of their own.
	 */
	public static class ScanerParamNum extends BarCodeReader.ParamNum
	{
	}

	public static class ScanerPropertyNum extends BarCodeReader.PropertyNum
	{
	}

	public static class ScanerParamVal extends BarCodeReader.ParamVal
	{
	}
}
