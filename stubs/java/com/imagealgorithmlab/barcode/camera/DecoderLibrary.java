// Stand-in for the image-algorithm-lab decoder SDK's camera decoder. Without a registered licence
// (DecodeEngine refuses every one) a decode finds nothing and ends in the scan timeout.
package com.imagealgorithmlab.barcode.camera;

import android.content.Context;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;

import java.util.ArrayList;

public class DecoderLibrary {
    public enum ScanHead {IMAGE_LAB_100}

    public enum CameraType {Camera0, Camera1, Camera2}

    public interface DecoderLibraryCallBack {
        void receivedDecodedData(ArrayList<SymbologyData> symbologyDatas);
    }

    public interface DecodeLibraryScanTimeoutCallBack {
        void scanTimeoutCallBack();
    }

    private static DecoderLibrary shared;
    private DecoderLibraryCallBack callback;
    private DecodeLibraryScanTimeoutCallBack timeoutCallback;
    private int scanTimeout = 5000;
    private boolean previewing, aimer, torch;
    private CameraType cameraType;
    private Thread decoding;

    public static synchronized DecoderLibrary sharedObject(Context context) {
        if (shared == null)
            shared = new DecoderLibrary();
        return shared;
    }

    public synchronized void closeSharedObject() {
        shared = null;
    }

    public void setIsTurnOnVibrator(boolean on) {
    }

    public void isNeedAimer(boolean need) {
        aimer = need;
    }

    public boolean isAimerOn() {
        return aimer;
    }

    public void isNeedTorch(boolean need) {
        torch = need;
    }

    public void setTorch(boolean on) {
        torch = on;
    }

    public boolean isTorchOn() {
        return torch;
    }

    public void setSaveMode(SaveMode mode) {
    }

    public void setScanner(ScanHead head) {
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    public void setCallback(DecoderLibraryCallBack callback) {
        this.callback = callback;
    }

    public void setScanTimeoutCallback(DecodeLibraryScanTimeoutCallBack callback) {
        this.timeoutCallback = callback;
    }

    public void setScanTimeout(int ms) {
        scanTimeout = ms;
    }

    /**
     * No camera is opened in this stub; preview counts as running as soon as a camera type is set.
     * The SDK starts the chosen camera's preview here, and startDecoding depends on this flag.
     */
    public synchronized void startCameraPreview() {
        previewing = cameraType != null;
    }

    public synchronized void stopCameraPreview() {
        previewing = false;
    }

    public void closeCamera() {
        cameraType = null;
    }

    public synchronized void startDecoding() {
        if (!previewing || decoding != null)
            return;
        final int wait = scanTimeout;
        decoding = new Thread(() -> {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (DecoderLibrary.this) {
                decoding = null;
            }
            if (timeoutCallback != null)
                timeoutCallback.scanTimeoutCallBack();
        });
        decoding.start();
    }

    public synchronized void stopDecoding() {
        if (decoding != null)
            decoding.interrupt();
        decoding = null;
    }

    public void init(String license, String dir, DecodeEngine.RegisterCallback callback) {
        callback.registerStatus(false);
    }
}
