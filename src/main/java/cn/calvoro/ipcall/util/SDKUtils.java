/*
 * Reads the platform API level once, when the class loads, and serves it from a static field.
 */
package cn.calvoro.ipcall.util;

import android.os.Build;

public final class SDKUtils {

	final static int DEFAULT_VERSION = Build.VERSION_CODES.HONEYCOMB_MR1;
	static int version = DEFAULT_VERSION;

	static {
		// Uses SDK_INT where that field exists and otherwise parses the SDK string; a string that
		// cannot be parsed leaves the HONEYCOMB_MR1 default.
		if (ReflectionUtils.isFieldExist(Build.VERSION.class, "SDK_INT")) {
			version = Build.VERSION.SDK_INT; // SDk >= 4
		} else {
			try {
				version = Integer.parseInt(Build.VERSION.SDK); // SDk<4
			} catch (NumberFormatException e) {
				version = DEFAULT_VERSION;
			}
		}
	}

	private SDKUtils() {
	}

	public static final int getVersionCode() {
		return version;
	}

	public static final boolean isEclairOrLater() {
		return getVersionCode() < Build.VERSION_CODES.HONEYCOMB_MR1;
	}

}
