// Stand-in for the system app com.rscja.p80.customized that powers the handheld's UHF module: it takes the
// UHF_POWER_ON/OFF broadcasts that Module sends, switches the module and records the state in the setting
// com.rscja.uhf_power_status that Module reads. It answers on its own thread, as the system app would.
package com.rscja.p80.customized;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.rscja.deviceapi.DeviceAPI;

public class UhfPowerReceiver extends BroadcastReceiver {
    private static final String ON = "com.rscja.action.UHF_POWER_ON";

    public static UhfPowerReceiver register(Context context) {
        HandlerThread thread = new HandlerThread("uhf-power");
        thread.start();
        IntentFilter filter = new IntentFilter(ON);
        filter.addAction("com.rscja.action.UHF_POWER_OFF");
        UhfPowerReceiver receiver = new UhfPowerReceiver();
        context.registerReceiver(receiver, filter, null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean on = ON.equals(intent.getAction());
        if (on) {
            DeviceAPI.getInstance().ModulePowerOn("UHF", 3);
        } else {
            DeviceAPI.getInstance().ModulePowerOff("UHF", 3);
        }
        Settings.System.putString(context.getContentResolver(), "com.rscja.uhf_power_status", on ? "1" : "0");
    }
}
