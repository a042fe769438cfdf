/*
 * Implements the feature toggles by delegating to two singletons. SystemPropertyHelper holds
 * values kept in system properties, and SystemSettingsHelper holds values kept in Settings.System
 * using the stored Context. The navigation bar, mobile data and Bluetooth setters also send a
 * package-targeted broadcast so the named system package can react. Getters only read back the
 * stored value and never query live hardware or service state.
 */
package com.rscja.system;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

class SystemInterfacesImpl implements ISystemInterfaces {

	/**
	 * This context is used for broadcasts, the Wi-Fi system service and Settings.System access.
	 * The factory never passes null here.
	 */
	Context context;

	public SystemInterfacesImpl(Context context) {
		this.context = context;
	}

	/**
	 * Setting an explicit package means only receivers in that package get the action. The
	 * broadcast's delivery has no effect on any setter's return value.
	 */
	private void sendPackageBroadcast(String action, String packageName) {
		Intent intent = new Intent();
		intent.setPackage(packageName);
		intent.setAction(action);
		this.context.sendBroadcast(intent);
	}

	@Override
	public boolean isEnableSystemSettingButton() {
		return SystemPropertyHelper.getInstance().isVolumeSettingEnabled();
	}

	@Override
	public boolean setEnableSystemSettingButton(boolean enabled) {
		return SystemPropertyHelper.getInstance().setVolumeSettingEnabled(enabled);
	}

	@Override
	public boolean isEnableNavigationBar() {
		return SystemPropertyHelper.getInstance().isNavBarShown();
	}

	@Override
	public boolean setEnableNavigationBar(boolean enabled) {
		// The broadcast goes out before the property is written. The return value comes only from
		// the property write, so false means the property write failed even though systemui was
		// already notified.
		String action = "com.chengwei.NavBar_ENABLE";
		if (!enabled)
			action = "com.chengwei.NavBar_DISABLED";
		sendPackageBroadcast(action, "com.android.systemui");
		return SystemPropertyHelper.getInstance().setNavBarShown(enabled);

	}

	@Override
	public boolean isEnableHomeKey() {
		return SystemSettingsHelper.getInstance().isHomeKeyEnabled(this.context);
	}

	@Override
	public boolean setEnableHomeKey(boolean enabled) {
		return SystemSettingsHelper.getInstance().setHomeKeyEnabled(this.context, enabled);
	}

	@Override
	public boolean isEnablePanelBar() {
		return SystemSettingsHelper.getInstance().isPanelBarEnabled(this.context);
	}

	@Override
	public boolean setEnablePanelBar(boolean enabled) {
		return SystemSettingsHelper.getInstance().setPanelBarEnabled(this.context, enabled);
	}

	@Override
	public boolean setEnableWifi(boolean enabled) {
		// The property is written first and its result is ignored. The method returns what
		// WifiManager.setWifiEnabled reports, so a failed property write still yields true if the
		// radio call succeeds.
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		if (enabled) {
			SystemPropertyHelper.getInstance().setWifiEnabled(true);
			return wifiManager.setWifiEnabled(true);
		} else {
			SystemPropertyHelper.getInstance().setWifiEnabled(false);
			return wifiManager.setWifiEnabled(false);
		}
	}

	@Override
	public boolean isEnableWifi() {
		// This reads only the stored property, so it can differ from the actual radio state if
		// Wi-Fi was toggled elsewhere.
		return SystemPropertyHelper.getInstance().isWifiEnabled();
	}

	@Override
	public boolean setEnableMenuKey(boolean enabled) {
		return SystemSettingsHelper.getInstance().setMenuKeyEnabled(context, enabled);
	}

	@Override
	public boolean isEnableMenuKey() {
		return SystemSettingsHelper.getInstance().isMenuKeyEnabled(context);
	}

	@Override
	public boolean setEnable4G(boolean enabled) {
		// The result comes from the property write, which runs before the broadcast. The settings
		// app therefore receives the action even when that write failed.
		boolean result = SystemPropertyHelper.getInstance().setDataEnabled(enabled);
		if (enabled) {
			sendPackageBroadcast("com.chengwei.DATA_ENABLE", "com.android.settings");
		} else {
			sendPackageBroadcast("com.chengwei.DATA_DISABLE", "com.android.settings");
		}
		return result;
	}

	@Override
	public boolean isEnable4G() {
		return SystemPropertyHelper.getInstance().isDataEnabled();
	}

	@Override
	public boolean setEnableCamera(boolean enabled) {
		return SystemPropertyHelper.getInstance().setCameraEnabled(enabled);
	}

	@Override
	public boolean isEnableCamera() {
		return SystemPropertyHelper.getInstance().isCameraEnabled();
	}

	@Override
	public boolean setEnableBlueth(boolean enabled) {
		// The order matches the 4G setter: property write first, then a broadcast to the settings
		// package. The action starts as disable and switches to enable only when enabled is true.
		boolean flag = SystemPropertyHelper.getInstance().setBluethEnabled(enabled);

		String settingsPackage = "com.android.settings";

		String action = "com.chengwei.BT_DISABLE";
		if (enabled)
			action = "com.chengwei.BT_ENABLE";

		sendPackageBroadcast(action, settingsPackage);
		return flag;

	}

	@Override
	public boolean isEnableBlueth() {
		return SystemPropertyHelper.getInstance().isBluethEnabled();
	}

	@Override
	public boolean setEnableOtg(boolean enabled) {
		return SystemPropertyHelper.getInstance().setOtgEnabled(enabled);
	}

	@Override
	public boolean isEnableOtg() {
		return SystemPropertyHelper.getInstance().isOtgEnabled();
	}

	@Override
	public boolean setEnableScreensho(boolean enabled) {
		 // The flag passes through unchanged. The inverted on/off encoding for screenshots is
		 // applied inside SystemPropertyHelper.
		 return SystemPropertyHelper.getInstance().setScreenshotEnabled(enabled);
	}

	@Override
	public boolean isEnableScreensho() {
		return SystemPropertyHelper.getInstance().isScreenshotEnabled();
	}

}
