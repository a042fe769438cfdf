/*
 * Drives a camera-based 2D barcode engine behind the BarcodeDecoder interface, as one shared
 * instance. open() gets the shared DecoderLibrary, registers the result and timeout callbacks,
 * applies fixed settings and starts the camera preview. startScan() then begins a decode, and the
 * engine answers through ReceivedDataCallback or ScanTimeoutCallback, which build BarcodeEntity
 * objects for the registered DecodeCallback. The isIdle flag, shared by the synchronized scan
 * methods and those callbacks, lets only one decode run at a time, and scanStartTime gives the
 * elapsed time reported with each result. close() stops decoding, closes the camera and releases
 * the shared engine object.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.hardware.Camera;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/* *
 * @package com.rscja.barcode.barcode2d
 * @description 实现对于 CoAsia (高科技) 解码模块的操作接口
 */
public class CoAsia2DDecoder extends BarcodeDecoder {
    String tag = "CoAsia2DDecoder";
    /**
     * True means no decode is running. startScan clears it, and both callbacks, stopScan and close
     * set it again. It is atomic because the unsynchronized engine callbacks write it as well as
     * the synchronized methods.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);
    /**
     * Reset by every startScan, and each callback subtracts it from the current time. Until the
     * first scan it holds construction time, so an earlier callback would report time since
     * construction.
     */
    private long scanStartTime = System.currentTimeMillis();
    Context context;
    DecodeCallback decodeCallback;
    private ScanLed scanLed = null;

    /**
     * Eagerly created singleton; the private constructor below makes getInstance() the only way to
     * reach it.
     */
    private static CoAsia2DDecoder instance = new CoAsia2DDecoder();

    private CoAsia2DDecoder() {
    }

    public static CoAsia2DDecoder getInstance() {
        return instance;
    }

    /**
     * Null until the first open() gets it. close() does not reset it, so a later open() reuses
     * this reference without calling sharedObject() again.
     */
    private DecoderLibrary decodeLibrary;

    /**
     * Applied on every open(): vibrator off, aimer and torch enabled, camera picked by count, save
     * mode 0 (no images saved) and a fixed scan head.
     */
    private void initConfig2(DecoderLibrary decodeLibrary) {//配置解码设置
        LogUtility.myLogDebug(tag, "initConfig()");
        decodeLibrary.setIsTurnOnVibrator(false);
        decodeLibrary.isNeedAimer(true);//true为打开瞄准器功能，false为关闭瞄准器功能。
        decodeLibrary.isNeedTorch(true);//true为打开闪光灯功能，false为关闭闪光灯功能。
        setupCamera(decodeLibrary);
        setSaveMode(0, decodeLibrary);
        decodeLibrary.setScanner(DecoderLibrary.ScanHead.IMAGE_LAB_100);
    }

    private void setupCamera(DecoderLibrary decodeLibrary) {
        LogUtility.myLogDebug(tag, "settingCamera()");
        // Picks the highest camera index up to 2. For example, 3 or more cameras give 2, exactly 2
        // give 1, and 1 or none give 0.
        int cameraId = Camera.getNumberOfCameras() > 2 ? 2 : Camera.getNumberOfCameras() > 1 ? 1 : 0;
        LogUtility.myLogDebug(tag, "CameraID =" + cameraId);
        if (cameraId == 0) {
            decodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera0);
        } else if (cameraId == 1) {
            decodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera1);
        } else if (cameraId == 2) {
            decodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera2);
        }
    }

    /**
     * Maps 0 to 4 onto SaveMode values; any other value leaves the engine's mode unchanged. Only 0
     * is passed here.
     */
    private void setSaveMode(int which, DecoderLibrary decodeLibrary) {
        LogUtility.myLogDebug(tag, "savaImg()  which=" + which);
        if (which == 0) {
            decodeLibrary.setSaveMode(SaveMode.NOTSAVE);
        } else if (which == 1) {
            decodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWLASTBMP);
        } else if (which == 2) {
            decodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSLASTBMP);
        } else if (which == 3) {
            decodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWALLBMP);
        } else if (which == 4) {
            decodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSALLBMP);
        }
    }

    private void stopScanning2(DecoderLibrary decodeLibrary) {
        LogUtility.myLogDebug(tag, "stopScanning()");
        decodeLibrary.stopDecoding();
    }

    /**
     * Decoding stops first, then the preview, then the camera is closed.
     */
    private void closeCamera2(DecoderLibrary decodeLibrary) {
        LogUtility.myLogInfo(tag, "closeCamera()");
        decodeLibrary.stopDecoding();
        decodeLibrary.stopCameraPreview();
        decodeLibrary.closeCamera();
    }

    //扫描结果处理
    class ReceivedDataCallback implements DecoderLibrary.DecoderLibraryCallBack {
        /**
         * The engine passes decode results here. Idle is restored before the callback check, so a
         * new startScan is accepted even when no DecodeCallback is set. Each SymbologyData gets
         * its own entity and its own onDecodeComplete call, and all share one decodeTime. A null
         * or empty list gives a single entity with result code -2.
         */
        public void receivedDecodedData(ArrayList<SymbologyData> symbologyDatas) {
            LogUtility.myLogDebug(tag, "receivedDecodedData()");
            isIdle.set(true);
            if (decodeCallback != null) {
                // Milliseconds since the last startScan, narrowed to int.
                int decodeTime = (int) (System.currentTimeMillis() - scanStartTime);
                LogUtility.myLogDebug(tag, "decodeTime =" + decodeTime);
                BarcodeEntity entity;
                if (symbologyDatas != null && symbologyDatas.size() > 0) {
                    for (int i = 0; i < symbologyDatas.size(); i++) {
                        SymbologyData symbologyData = symbologyDatas.get(i);
                        if (LogUtility.isDebug()) {
                            LogUtility.myLogDebug(tag, "decode success " + "symbologyData.getDecodeTime()=" + symbologyData.getDecodeTime());
                            LogUtility.myLogDebug(tag, "decode success " + "symbologyData.getByteCount()=" + symbologyData.getByteCount());
                            LogUtility.myLogDebug(tag, "decode success " + "symbologyData.getCode()=" + symbologyData.getCode());
                            LogUtility.myLogDebug(tag, "decode success " + "symbologyData.getName()=" + symbologyData.getName());
                            LogUtility.myLogDebug(tag, "decode success " + "symbologyData.getData()=" + symbologyData.getData());
                        }
                        if (scanLed != null) {
                            // Blinks once per decoded barcode, so a list of two results blinks
                            // twice.
                            scanLed.blink();
                        }
                        // Keeps only the first getByteCount() bytes. A 64-byte buffer with a count
                        // of 12 gives a 12-byte array; a count above the buffer length would pad
                        // with zero bytes.
                        byte[] barcodeBytes = Arrays.copyOf(symbologyData.getBytes(), symbologyData.getByteCount());
                        entity = new BarcodeEntity();
                        entity.setBarcodeBytesData(barcodeBytes);
                        // This String constructor decodes with the platform default charset.
                        entity.setBarcodeData(new String(barcodeBytes, 0, barcodeBytes.length));
                        entity.setDecodeTime(decodeTime);
                        // 1 marks success, unlike -2 for an empty result and 0 for a timeout.
                        entity.setResultCode(1);
                        entity.setBarcodeSymbology(symbologyData.getCode());
                        decodeCallback.onDecodeComplete(entity);
                    }
                } else {
                    LogUtility.myLogDebug(tag, "decode fail " + " symbologyData==null ");
                    entity = new BarcodeEntity(-2, decodeTime);
                    decodeCallback.onDecodeComplete(entity);
                }
            } else {
                LogUtility.myLogDebug(tag, "scanCallbackListener == null");
            }
        }
    }

    class ScanTimeoutCallback implements DecoderLibrary.DecodeLibraryScanTimeoutCallBack {
        /**
         * No barcode was found in time: idle is restored and one entity with result code 0 and the
         * elapsed time is delivered.
         */
        public void scanTimeoutCallBack() {
            isIdle.set(true);
            LogUtility.myLogDebug(tag, "timeoutCallBack()");

            if (decodeCallback != null) {
                int decodeTime = (int) (System.currentTimeMillis() - scanStartTime);
                LogUtility.myLogDebug(tag, "decodeTime = " + decodeTime);
                BarcodeEntity entity = new BarcodeEntity(0, decodeTime);
                decodeCallback.onDecodeComplete(entity);
            } else {
                LogUtility.myLogDebug(tag, "scanCallbackListener == null");
            }
        }
    }

    @Override
    public synchronized boolean open(Context context) {
        if (isOpen()) {
            LogUtility.myLogInfo(tag, "open() 扫描头已经打开!");
            return true;
        }

        LogUtility.myLogInfo(tag, "open()!");

        this.context = context;

        try {
            if (decodeLibrary == null) {
                LogUtility.myLogInfo(tag, "DecoderLibrary.sharedObject()");
                decodeLibrary = DecoderLibrary.sharedObject(context);
            }
        } catch (Exception ex) {
            LogUtility.myLogErr(tag, "getDecoderLibrary ex=" + ex.toString());
            return false;
        }

        decodeLibrary.setCallback(new ReceivedDataCallback());
        decodeLibrary.setScanTimeoutCallback(new ScanTimeoutCallback());

        initConfig2(decodeLibrary);//配置解码设置
        LogUtility.myLogInfo(tag, "startCameraPreview()");
        decodeLibrary.startCameraPreview(); // 开启预览

        if (scanLed == null) {
            scanLed = ScanLedManage.getInstance().getScanLed();
        }
        if (scanLed != null) {
            scanLed.init(context);
        }
        setOpen(true);
        return true;
    }

    @Override
    public synchronized void close() {
        LogUtility.myLogInfo(tag, "close()!");
        if (decodeLibrary != null) {
            stopScanning2(decodeLibrary);//停止解码
            closeCamera2(decodeLibrary);//关闭相机
            LogUtility.myLogInfo(tag, "mDecodeLibrary.closeSharedObject()");
            decodeLibrary.closeSharedObject();//关闭共享对象
        } else {
            LogUtility.myLogInfo(tag, "mDecodeLibrary == null!");
        }

        if (scanLed != null) {
            scanLed.free();
        }

        isIdle.set(true);
        setOpen(false);
    }

    @Override
    public synchronized boolean startScan() {
        LogUtility.myLogDebug(tag, "startScan()");
        if (decodeLibrary != null) {
            if (isIdle.get()) {
                isIdle.set(false);
                // Taken before startDecoding so the reported decodeTime counts from this request.
                scanStartTime = System.currentTimeMillis();
                LogUtility.myLogDebug(tag, "mDecodeLibrary.startDecoding()");
                decodeLibrary.startDecoding();

                return true;
            } else {
                LogUtility.myLogDebug(tag, "isIdle.get()=" + isIdle.get());
            }
        } else {
            LogUtility.myLogDebug(tag, "mDecodeLibrary == null!");
        }

        return false;
    }

    @Override
    public synchronized void stopScan() {
        LogUtility.myLogDebug(tag, "stopScan()");
        if (decodeLibrary != null) {
            stopScanning2(decodeLibrary);//停止解码
        } else {
            LogUtility.myLogDebug(tag, "mDecodeLibrary == null!");
        }

        // Set even when no engine exists, so the next startScan is not refused because a scan
        // seemed to be running.
        isIdle.set(true);
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    @Override
    public void setTimeOut(int delay) {
        LogUtility.myLogDebug(tag, "setTimeOut(timeOut=" + delay + ")");
        if (decodeLibrary != null) {
            // The value goes to the engine unchanged. Before the first open() it is only logged
            // and dropped, so call this after open.
            decodeLibrary.setScanTimeout(delay);
        } else {
            LogUtility.myLogDebug(tag, "mDecodeLibrary == null!");
        }
    }

    /* *
     * @description 认证接口
     */
    public void activateLicense2(Context context, String license) {
        // A null or empty license does nothing. Otherwise the engine is initialised with the
        // license and a fixed working directory. The registration result arrives later and is only
        // logged, and this method reports nothing back. It uses decodeLibrary, so it needs a prior
        // open().
        LogUtility.myLogDebug(tag, "activateLicense()");
        if (license != null && license.length() > 0) {
            LogUtility.myLogDebug(tag, "DecodeEngine.init()");
            decodeLibrary.init(license, "/mnt/sdcard/decodeEngine", new DecodeEngine.RegisterCallback() {
                public void registerStatus(boolean register) {
                    LogUtility.myLogDebug(tag, "license result=" + register);
                }
            });
        }
    }

    /**
     * 1 enables the symbology and any other value, such as 0 or 2, disables it. It calls the
     * static DecodeEngine directly, not decodeLibrary, and returns the engine's result.
     */
    public boolean setCodeTypeOnOff(String barcodeType, int bOnOff) {
        LogUtility.myLogDebug(tag, "setCodeTypeOnAndOff() barcodeType=" + barcodeType + "  OnOff=" + bOnOff);
        boolean result;
        if (bOnOff == 1) {
            result = DecodeEngine.setSymbologyOn(barcodeType);
        } else {
            result = DecodeEngine.setSymbologyOff(barcodeType);
        }
        LogUtility.myLogDebug(tag, "setCodeTypeOnAndOff() result=" + result);
        return result;
    }

    public SymbologySettingItem[] listSymbologies() {
        // Each item is logged only in debug mode and only for a non-empty list. The array is
        // returned as received, including null.
        SymbologySettingItem[] allCodeTypeList = DecodeEngine.getSymbologyList();
        if (allCodeTypeList != null && allCodeTypeList.length > 0 && LogUtility.isDebug()) {
            for (int i = 0; i < allCodeTypeList.length; i++) {
                SymbologySettingItem symbologySettingItem = allCodeTypeList[i];
                LogUtility.myLogDebug(tag, "GetCodeTypeList() " + " " + (i + 1) + "  " + "name=" + symbologySettingItem.getName() + "  value=" + symbologySettingItem.getValue());
            }
        }
        return allCodeTypeList;
    }

    public void setAimer(boolean isNeedAimer) {
        // Same call as in initConfig2, so it can override the aimer setting applied at open. It
        // needs decodeLibrary from a prior open().
        decodeLibrary.isNeedAimer(isNeedAimer);//true为打开瞄准器功能，false为关闭瞄准器功能。
    }

    public void setTorch(boolean isNeedTorch) {
        // Uses setTorch, whereas initConfig2 uses isNeedTorch, and likewise needs a prior open().
        decodeLibrary.setTorch(isNeedTorch);//true为打开闪光灯功能，false为关闭闪光灯功能。
    }
}
