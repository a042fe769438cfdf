package com.rscja.scanner;

import android.content.Context;

/**
 * Commands to the device's keyboard-helper (scanner) service. The function argument selects the
 * module: barcode=1, RFID=2.
 */
public interface IScanner {
    void open(Context context);
    void close(Context context);
    void enableFunction(Context context, int function);
    void disableFunction(Context context, int function);
    void startScan(Context context, int function);
    void stopScan(Context context, int function);
    void enablePlaySuccessSound(Context context, boolean successSound);
    void enablePlayFailureSound(Context context, boolean failureSound);
    void enableVibrate(Context context, boolean vibrate);
    void setOutputMode(Context context, int mode);
    void setBarcodeEncodingFormat(Context context, int format);
    void setRFIDEncodingFormat(Context context, int format);
    void enableEnter(Context context, boolean enter);
    void enableTAB(Context context, boolean tab);
    void setSuffix(Context context, String suffix);
    void setPrefix(Context context, String prefix);
    void interceptTrimLeft(Context context, int num);
    void interceptTrimRight(Context context, int num);
    void setScanOutTime(Context context, int time);
    void filterCharacter(Context context, String chars);
    void setContinuousScanRFID(Context context, boolean isContinuous);
    void setContinuousScanIntervalTimeRFID(Context context, int intervalTime);
    void setUHFPower(Context context, int power);
    void setContinuousScan(Context context, boolean isContinuous);
    void setContinuousScanIntervalTime(Context context, int intervalTime);
    void setContinuousScanTimeOut(Context context, int timeOut);
    void setContinuousScanTimeOutRFID(Context context, int timeOut);
    void resetScan(Context context);
    void setScanKey(Context context, int type, int[] scanKey);
    void setScanFailureBroadcast(Context context, boolean enable);
    void setScanResultBroadcast(Context context, String resultAction, String data);
    void setScanResultBroadcastRFID(Context context, String resultAction, String data);
    void setGroupSeparator(Context context, boolean disable);
    void setReleaseScan(Context context, boolean enable);
    void enableAuxiliaryLight(Context context, boolean enable);
    void enableBarcodeNotRepeat(Context context, boolean enable);
    void setParam_zebra(Context context, int paramId, int paramValue);
    void setUHFMode(Context context, int mode);
    void setBarcodeContinuousMode(Context context, int mode);
    void enableBlockScankey(Context context, boolean enable);
    boolean isUhfWorking(Context context);
    void setOnUhfWorkStateListener(Context context, OnUhfWorkStateListener listener);
}
