/*
 * Switches an indicator light on and off through native DeviceAPI calls that take the configured
 * model and the value 1. open and close set or clear the inherited power flag only when the native
 * result is positive, and log the result otherwise. Instances come from the lazily created
 * singleton.
 */
package com.rscja.deviceapi;

import android.util.Log;

/**
 * 指示灯控制类
 */
public class LedLight extends Device {
    private static final String TAG = LedLight.class.getSimpleName();
    private static LedLight single = null;

    /**
     * 返回单例模式实例
     */
    public synchronized static LedLight getInstance() {
        if (single == null) {
            synchronized (LedLight.class) {
                if (single == null) {
                    single = new LedLight();
                }
            }
        }
        return single;
    }

    /**
     * 打开指示灯
     */
    public synchronized boolean open() {
        // Success here is any positive result, not just 1 as in Infrared.
        int result = DeviceAPI.getInstance().LedOn(DeviceConfiguration.getModel(), 1);
        if (result > 0) {
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "open() err:" + result);
            return false;
        }
    }

    /**
     * 关闭指示灯
     */
    public synchronized boolean close() {
        int result = DeviceAPI.getInstance().LedOff(DeviceConfiguration.getModel(), 1);
        // On failure the power flag keeps its previous value.
        if (result > 0) {
            setPowerOn(false);
            return true;
        } else {
            Log.e(TAG, "close() err:" + result);
            return false;
        }
    }

}
