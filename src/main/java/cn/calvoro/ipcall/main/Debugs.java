/*
 * Debug switches that each return a fixed choice only while BuildConfig.debugOn() is true; with
 * DEBUG set to false, every one returns false.
 */
package cn.calvoro.ipcall.main;

public final class Debugs {
	Debugs() {
	}

	/**
	 * E.g. guide() is true only in a debug build, and register() stays false either way.
	 */
	static boolean debug(boolean whenDebugOn) {
		if (!BuildConfig.debugOn())
			return false;
		return whenDebugOn;
	}

	public static boolean guide() {
		return debug(true);
	}

	public static boolean register() {
		return debug(false);
	}

	public static boolean getNum() {
		return debug(false);
	}

	public static boolean noImsi() {
		return debug(false);
	}
	
	public static boolean forceUpdate() {
		return debug(false);
	}

	public static boolean getNewbie() {
		return debug(false);
	}

}
