/*
 * Times code: log prints the milliseconds since the timestamp that start returned, so 1000 then
 * 1250 logs "time = 250".
 */
package cn.calvoro.ipcall.util;

import android.util.Log;

public final class StatsUtils {

	StatsUtils() {
	}

	static long current() {
		return System.currentTimeMillis();
	}

	public static long start() {
		return System.currentTimeMillis();
	}

	public static void log(final String tag, final long start) {
		Log.i(tag, "time = " + (current() - start));
	}
}
