/*
 * Provides two-dimensional decoding by driving a separate scanning service through BarcodeUtility
 * and taking its results back as broadcasts. open points the service's result broadcast at the
 * "com.scanner.broadcast" action, switches off sounds, vibration, prefixes, suffixes, trimming and
 * filtering, waits one second, then registers a receiver for that action. The receiver reads
 * either of two extra layouts into a BarcodeEntity for the callback. startScan and stopScan only
 * forward to the service, so results arrive asynchronously through the receiver. The context
 * stored by open is shared by every later call, and close unregisters the receiver and clears that
 * context.
 */
package com.rscja.barcode.barcode2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.utility.LogUtility;

/**
 * 键盘模拟
 */
public class KeyboardEmulator2DDecoder extends BarcodeDecoder {

    static String logTag = "KeyboardEmulator2DDecoder";
    private BarcodeUtility barcodeUtility = null;
    private Context context = null;
    private BroadcastReceiver receiver = null;
    private DecodeCallback decodeCallback = null;
    /**
     * Passed to the service in open and matched by the receiver's filter, so both must stay in
     * step.
     */
    private static final String scanBroadcastAction = "com.scanner.broadcast";
    private static final String dataExtraKey = "data";
    private static KeyboardEmulator2DDecoder instance = new KeyboardEmulator2DDecoder();
    /**
     * Set from SDK_INT at class load, with 24 as the cut-off; within this class it is only read
     * and written through the static accessors.
     */
    private static boolean androidNOrLater = true;

    static {
        if (Build.VERSION.SDK_INT < 24) {
            androidNOrLater = false;
        }
    }

    private KeyboardEmulator2DDecoder() {
        barcodeUtility = BarcodeUtility.getInstance();
    }

    public static KeyboardEmulator2DDecoder getInstance() {
        return instance;
    }

    public static boolean getAndroidNOrLater() {
        return androidNOrLater;
    }

    public static void setAndroidNOrLater(boolean androidNOrLater) {
        KeyboardEmulator2DDecoder.androidNOrLater = androidNOrLater;
    }

    class ResultDataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving with no callback set are dropped without being parsed.
            if (decodeCallback == null) {
                return;
            }
            BarcodeEntity barcodeEntity = new BarcodeEntity();

            byte[] bytes = null;
            String data = null;
            String state = null;
            // These defaults survive when an extra is missing, because getIntExtra returns the
            // supplied default.
            int decodeTime = -1;
            String codeName = null;
            int codeID = -1;
            int code = -2;
            // the new broadcast format carries "resultStatus", the old one does not
            String stateNew = intent.getStringExtra("resultStatus");
            if (stateNew != null) {
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  new ");
                // The new layout carries its own result code and symbology id, each falling back
                // to -2 and -1.
                code = intent.getIntExtra("barcodeResultCode", code);
                data = intent.getStringExtra("barcodeStringData");
                bytes = intent.getByteArrayExtra("barcodeByteData");
                state = stateNew;
                decodeTime = intent.getIntExtra("barcodeDecodeTime", decodeTime);
                codeID = intent.getIntExtra("barcodeCode", codeID);
                codeName = intent.getStringExtra("barcodeNAME");
            } else {
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  old ");
                data = intent.getStringExtra("data");
                bytes = intent.getByteArrayExtra("dataBytes");
                state = intent.getStringExtra("SCAN_STATE");
                decodeTime = intent.getIntExtra("DecodeTime", decodeTime);
                codeName = intent.getStringExtra("CODE_TYPE");
                // The old layout has no result code, so the presence of the data string decides
                // it: 1 if present, otherwise -2; the symbology stays -1.
                if (data != null) {
                    code = 1;
                }
            }

            barcodeEntity.setBarcodeBytesData(bytes);
            barcodeEntity.setBarcodeSymbology(codeID);
            barcodeEntity.setBarcodeData(data);
            barcodeEntity.setBarcodeName(codeName);
            barcodeEntity.setDecodeTime(decodeTime);
            barcodeEntity.setResultCode(code);
            if (LogUtility.isDebug()) {
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeCode =" + barcodeEntity.getBarcodeSymbology());
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeData =" + barcodeEntity.getBarcodeData());
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeName =" + barcodeEntity.getBarcodeName());
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getDecodeTime =" + barcodeEntity.getDecodeTime());
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getResultCode =" + barcodeEntity.getResultCode());
                LogUtility.myLogDebug(logTag, "ResultDataBroadcastReceiver ==>  getBarcodeByteData =" + barcodeEntity.getBarcodeBytesData());
            }
            // Only the "cancel" state is suppressed; failure broadcasts, enabled in open, still
            // reach the callback.
            if (!"cancel".equals(state)) {
                decodeCallback.onDecodeComplete(barcodeEntity);
            }
        }
    }

    private void registerReceiver() {
        // Guarded so a second open does not register a second receiver.
        if (receiver == null && context != null) {
            receiver = new ResultDataBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(scanBroadcastAction);
            context.registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
            // Cleared so the next open registers a new receiver.
            receiver = null;
        }
    }

    @Override
    synchronized public boolean open(Context context) {
        LogUtility.myLogInfo(logTag, "open()");
        if (context == null) {
            return false;
        }
        this.context = context;
        // The result broadcast target is set before the module is opened, and the output options
        // follow.
        barcodeUtility.setScanResultBroadcast(context, scanBroadcastAction, dataExtraKey);
        barcodeUtility.open(context, BarcodeUtility.ModuleType.BARCODE_2D);
        barcodeUtility.setScanFailureBroadcast(context, true);
        barcodeUtility.setReleaseScan(context, false);
        barcodeUtility.enablePlaySuccessSound(context, false);
        barcodeUtility.enablePlayFailureSound(context, false);
        barcodeUtility.enableVibrate(context, false);
        barcodeUtility.setOutputMode(context, 2);
        barcodeUtility.enableEnter(context, false);
        barcodeUtility.enableTAB(context, false);
        barcodeUtility.setBarcodeEncodingFormat(context, 0);
        barcodeUtility.setPrefix(context, "");
        barcodeUtility.setSuffix(context, "");
        barcodeUtility.interceptTrimLeft(context, 0);
        barcodeUtility.interceptTrimRight(context, 0);
        barcodeUtility.filterCharacter(context, "");
        barcodeUtility.enableContinuousScan(context, false);
        // Blocks the calling thread for one second while holding the object lock; once the context
        // is non-null, open always returns true.
        SystemClock.sleep(1000);
        setOpen(true);
        registerReceiver();
        return true;
    }

    @Override
    synchronized public void close() {
        LogUtility.myLogInfo(logTag, "close()");
        unregisterReceiver();
        barcodeUtility.close(context, BarcodeUtility.ModuleType.BARCODE_2D);
        setOpen(false);
        if (context != null) {
            // After close, the receiver cannot be registered again until open supplies a context.
            context = null;
        }
    }

    @Override
    synchronized public boolean startScan() {
        LogUtility.myLogDebug(logTag, "startScan()");
        barcodeUtility.startScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
        // Always true; whether a barcode was read is reported only through the broadcast.
        return true;
    }

    @Override
    synchronized public void stopScan() {
        LogUtility.myLogDebug(logTag, "stopScan()");
        barcodeUtility.stopScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
    }

    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    @Override
    public void setTimeOut(int timeOut) {
        LogUtility.myLogInfo(logTag, "setTimeOut timeOut=" + timeOut);
        // Whole seconds from 1 to 10 are passed straight to the service rather than stored
        // locally.
        if (timeOut < 1 || timeOut > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }

        barcodeUtility.setScanOutTime(context, timeOut);
    }

    @Override
    synchronized public boolean setParameter(int paramNum, int paramVal) {
        LogUtility.myLogDebug(logTag, "setParameter() paramNum=" + paramNum + "  paramVal=" + paramVal);
        // The service call's outcome is not checked, so this always returns true.
        barcodeUtility.setParam_zebra(context, paramNum, paramVal);
        return true;
    }
}
