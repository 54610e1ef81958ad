/*
 * Wraps one private SharedPreferences file held in a static field that init fills. Each getter and
 * putter first checks through Contract.require that the key is non-empty, and any call before init
 * dereferences a null prefer.
 */
package cn.calvoro.ipcall.main;

import android.content.Context;
import android.content.SharedPreferences;

import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Strings;

public final class Settings {
	Settings() {
	}

	static SharedPreferences prefer = null;

	public static void init(Context ctx) {
		// Later calls keep the first instance, whatever context they pass.
		if (prefer == null)
			prefer = ctx.getSharedPreferences("ipcall_main_prefer",
					Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		return prefer.getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		return prefer.getInt(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		return prefer.getBoolean(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		return prefer.getLong(key, defValue);
	}

	public static void putString(String key, String value) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		// Only putString checks its value for null, since the other types are primitives.
		Contract.require(value != null, "value == null");
		// commit writes synchronously on the calling thread, and its boolean result is not used.
		prefer.edit().putString(key, value).commit();
	}

	public static void putInt(String key, int value) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		prefer.edit().putInt(key, value).commit();
	}

	public static void putBoolean(String key, boolean value) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		prefer.edit().putBoolean(key, value).commit();
	}

	public static void putLong(String key, long value) {
		Contract.require(Strings.notEmpty(key), "key is nullOrEmpty");
		prefer.edit().putLong(key, value).commit();
	}
}
