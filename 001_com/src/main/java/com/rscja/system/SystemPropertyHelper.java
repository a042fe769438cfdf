/*
 * Reads and writes persistent Android system properties through reflection on the hidden
 * android.os.SystemProperties class, mapping each feature flag to a string value. Most flags store
 * "0" for enabled and "1" for disabled, while the screenshot flag uses the opposite mapping. A
 * separate integer-valued property holds a mode that is validated as digits on read. All access
 * goes through a lazily created singleton.
 */
package com.rscja.system;

import android.util.Log;

public class SystemPropertyHelper {

	private static SystemPropertyHelper instance = null;

	/**
	 * The encoding is "0" for on and "1" for off. For flags compared against ON_VALUE, any other
	 * stored value, including "1", reads as off.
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

	public static SystemPropertyHelper getInstance() {
		if (instance == null) {
			instance = new SystemPropertyHelper();
		}
		return instance;
	}

	/**
	 * Invokes the static SystemProperties.get(String) reflectively. If the class or method cannot
	 * be reached, it returns "0", which the ON_VALUE comparisons read as enabled and the
	 * screenshot check reads as disabled.
	 */
	private String getProperty(String key) {
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			return (String) systemProperties.getMethod("get", new Class[] {String.class }).invoke(null, key);
		} catch (Exception e) {

		}
		return "0";
	}

	private boolean setProperty(String key, String value) {
		try {
			Class systemProperties = Class.forName("android.os.SystemProperties");
			// Passing the Class object as the receiver works because the method is static and
			// Method.invoke ignores the receiver. True means only that no exception was thrown;
			// exceptions are logged and reported as false.
			systemProperties.getMethod("set", new Class[] {String.class, String.class })
					.invoke(systemProperties, key, value);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "set prop==> e:" + e.toString());
			return false;
		}
	}

	public boolean setCameraEnabled(boolean enabled) {
		if (enabled) {
			return setProperty(CAMERA_PROP, this.ON_VALUE);
		}
		return setProperty(CAMERA_PROP, this.OFF_VALUE);

	}

	public boolean isCameraEnabled() {
		return this.ON_VALUE.equals(getProperty(CAMERA_PROP));
	}

	public boolean setOtgEnabled(boolean enabled) {
		if (enabled) {
			return setProperty(OTG_PROP, this.ON_VALUE);
		}
		return setProperty(OTG_PROP, this.OFF_VALUE);

	}

	public boolean isOtgEnabled() {
		return this.ON_VALUE.equals(getProperty(OTG_PROP));
	}

	/**
	 * The integer is stored as its decimal string, so mode 2 becomes "2".
	 */
	public boolean setWhiteAppMode(int mode) {
		return setProperty(WHITE_APP_PROP, String.valueOf(mode));
	}

	public int getWhiteAppMode() {
		String mode = getProperty(WHITE_APP_PROP);
		// Only an all-digit value is parsed. Anything else, such as "-1" or "abc", falls back to
		// 0, and so does the "0" returned when reflection fails.
		return mode.matches("\\d+") ? Integer.parseInt(mode) : 0;
	}

	public boolean setWifiEnabled(boolean enabled) {
		if (enabled) {
			return setProperty(WIFI_PROP, this.ON_VALUE);
		}
		return setProperty(WIFI_PROP, this.OFF_VALUE);

	}

	public boolean isWifiEnabled() {
		return this.ON_VALUE.equals(getProperty(WIFI_PROP));
	}

	public boolean setScreenshotEnabled(boolean enabled) {
		// This is inverted relative to the other flags: enabling screenshots writes OFF_VALUE
		// ("1") and disabling writes ON_VALUE ("0"). isScreenshotEnabled checks for "1" to match.
		if (enabled) {
			return setProperty(SCREENSHOT_PROP, this.OFF_VALUE);
		}
		return setProperty(SCREENSHOT_PROP, this.ON_VALUE);

	}

	public boolean isScreenshotEnabled() {
		return this.OFF_VALUE.equals(getProperty(SCREENSHOT_PROP));
	}

	public boolean setVolumeSettingEnabled(boolean enabled) {
		if (enabled) {
			return setProperty(VOLUME_PROP, this.ON_VALUE);
		}
		return setProperty(VOLUME_PROP, this.OFF_VALUE);
	}

	public boolean isVolumeSettingEnabled() {
		return this.ON_VALUE.equals(getProperty(VOLUME_PROP));
	}

	public boolean setBluethEnabled(boolean enabled) {
		if (enabled) {
			return setProperty(BLUETH_PROP, this.ON_VALUE);
		}
		return setProperty(BLUETH_PROP, this.OFF_VALUE);

	}

	public boolean isBluethEnabled() {
		return this.ON_VALUE.equals(getProperty(BLUETH_PROP));
	}

	public boolean isNavBarShown() {
		return this.ON_VALUE.equals(getProperty(NAVBAR_PROP));
	}

	public boolean setNavBarShown(boolean enabled) {
		if (enabled) {
			return setProperty(NAVBAR_PROP, this.ON_VALUE);
		}
		return setProperty(NAVBAR_PROP, this.OFF_VALUE);

	}

	public boolean isDataEnabled() {
		return this.ON_VALUE.equals(getProperty(DATA_PROP));
	}

	public boolean setDataEnabled(boolean enabled) {
		if (enabled) {
			return setProperty(DATA_PROP, this.ON_VALUE);
		}
		return setProperty(DATA_PROP, this.OFF_VALUE);

	}
}
