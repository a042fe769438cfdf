package com.rscja.system;

import android.util.Log;

/**
 * Reads and writes persist.sys flags through android.os.SystemProperties by reflection, because
 * that class is not part of the public SDK.
 */
public class SystemPropertyHelper {

	private static SystemPropertyHelper instance = null;

	/**
	 * These values are inverted: "0" means enabled and "1" means disabled. This holds for every
	 * flag except the screenshot flag.
	 */
	private final String ON_VALUE = "0";
	private final String OFF_VALUE = "1";

	private static final String CAMERA_PROP = "persist.sys.camera";
	private static final String WIFI_PROP = "persist.sys.wifiable";
	private static final String WHITE_APP_PROP = "persist.sys.whiteapp";
	private static final String SCREENSHOT_PROP = "persist.sys.screenshot";

	private static final String VOLUME_PROP = "persist.sys.volsetting";
	private static final String BLUETH_PROP = "persist.sys.blueth";
	private static final String NAVBAR_PROP = "persist.sys.nvbshow";
	private static final String DATA_PROP = "persist.sys.dataable";
	private static final String OTG_PROP = "persist.sys.otgable";
	private String TAG = "SystemPropUtils";

	private SystemPropertyHelper() {
	}

	/**
	 * Created lazily, without locking.
	 */
	public static SystemPropertyHelper getInstance() {
		if (instance == null) {
			instance = new SystemPropertyHelper();
		}
		return instance;
	}

	/**
	 * Any failure, such as a missing class or method, falls back to "0". Most getters read that as
	 * enabled, but the screenshot getter reads it as disabled.
	 */
	private String getProperty(String paramString) {
		try {
			Class localClass = Class.forName("android.os.SystemProperties");
			return (String) localClass.getMethod("get", new Class[] {String.class }).invoke(null, paramString);
		} catch (Exception localException) {

		}
		return "0";
	}

	/**
	 * set is static, so the receiver passed to invoke is ignored. Failures are logged and returned
	 * as false rather than thrown.
	 */
	private boolean setProperty(String paramString1, String paramString2) {
		try {
			Class localClass = Class.forName("android.os.SystemProperties");
			localClass.getMethod("set", new Class[] {String.class, String.class })
					.invoke(localClass, paramString1, paramString2);
			return true;
		} catch (Exception localException) {
			Log.e(TAG, "set prop==> e:" + localException.toString());
			return false;
		}
	}

	public boolean setCameraEnabled(boolean paramBoolean) {
		String str = "persist.sys.camera";
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);

	}

	public boolean isCameraEnabled() {
		return this.ON_VALUE.equals(getProperty(CAMERA_PROP));
	}

	public boolean setOtgEnabled(boolean paramBoolean) {
		String str = "persist.sys.otgable";
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);

	}

	public boolean isOtgEnabled() {
		return this.ON_VALUE.equals(getProperty(OTG_PROP));
	}

	/**
	 * Stores the mode as a decimal string, so 2 is written as "2".
	 */
	public boolean setWhiteAppMode(int mode) {
		return setProperty(WHITE_APP_PROP, String.valueOf(mode));
	}

	public int getWhiteAppMode() {
		String mode = getProperty(WHITE_APP_PROP);
		return mode.matches("\\d+") ? Integer.parseInt(mode) : 0;
	}

	public boolean setWifiEnabled(boolean paramBoolean) {
		String str = "persist.sys.wifiable";
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);

	}

	public boolean isWifiEnabled() {
		return this.ON_VALUE.equals(getProperty(WIFI_PROP));
	}

	/**
	 * The encoding is reversed from the other flags: enabled stores "1" and disabled stores "0".
	 */
	public boolean setScreenshotEnabled(boolean paramBoolean) {
		String str = SCREENSHOT_PROP;
		if (paramBoolean) {
			return setProperty(str, this.OFF_VALUE);
		}
		return setProperty(str, this.ON_VALUE);

	}

	/**
	 * Matches the reversed encoding, so only a stored "1" reads as enabled.
	 */
	public boolean isScreenshotEnabled() {
		return this.OFF_VALUE.equals(getProperty(SCREENSHOT_PROP));
	}

	public boolean setVolumeSettingEnabled(boolean paramBoolean) {
		String str = VOLUME_PROP;
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);
	}

	public boolean isVolumeSettingEnabled() {
		return this.ON_VALUE.equals(getProperty(VOLUME_PROP));
	}

	public boolean setBluethEnabled(boolean paramBoolean) {
		String str = BLUETH_PROP;
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);

	}

	public boolean isBluethEnabled() {
		return this.ON_VALUE.equals(getProperty(BLUETH_PROP));
	}

	public boolean isNavBarShown() {
		return this.ON_VALUE.equals(getProperty(NAVBAR_PROP));
	}

	public boolean setNavBarShown(boolean paramBoolean) {
		String str = NAVBAR_PROP;
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);

	}

	public boolean isDataEnabled() {
		return this.ON_VALUE.equals(getProperty(DATA_PROP));
	}

	public boolean setDataEnabled(boolean paramBoolean) {
		String str = DATA_PROP;
		if (paramBoolean) {
			return setProperty(str, this.ON_VALUE);
		}
		return setProperty(str, this.OFF_VALUE);

	}
}
