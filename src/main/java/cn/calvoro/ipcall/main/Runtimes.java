/*
 * Gives static access to device and network facts through the Context stored by init: screen size,
 * MAC address, network type, call mode, SDK level, IMSI, IMEI, line number and an APN code.
 * Lookups that need the context go through getContext, which throws until init has run;
 * getPhoneModel, getOsName and Sdk need none. Nested classes group the lookups, and none of the
 * classes can be instantiated.
 */
package cn.calvoro.ipcall.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.ReflectionUtils;
import cn.calvoro.ipcall.util.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Runtimes {
	/**
	 * Set by init and read by getContext; null until then.
	 */
	static Context appContext = null;

	public static void init(Context ctx) {
		appContext = ctx;
	}

	private Runtimes() {
	}

	public static final Context getContext() {
		if (appContext == null)
			throw new RuntimeException(
					"You should init Runtime once by call Runtime.init().");
		return appContext;
	}

	static final TelephonyManager getTelephoneManager() {
		return (TelephonyManager) getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
	}

	public static final String getPhoneModel() {
		return Build.MODEL + '/' + Build.VERSION.RELEASE;
	}

	public static String getOsName() {
		return "android";
	}

	public static String getScreenSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		if (wm == null)
			return "";
		final Display display = wm.getDefaultDisplay();
		// E.g. a 480 by 800 display gives "480x800".
		int width = display.getWidth();
		int height = display.getHeight();
		return width + "x" + height;
	}

	public static String getLocalMacAddress() {
		final WifiManager wifi = (WifiManager) Runtimes.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return "";
		}
		try {
			final WifiInfo info = wifi.getConnectionInfo();
			final String macAddress = info.getMacAddress();
			if (Strings.isEmpty(macAddress)) {
				return "";
			}
			return macAddress;
		} catch (Exception e) {
			Exceptions.ignore(e);
			return "";
		}
	}

	/**
	 * Codes returned by getNetWorkState.
	 */
	public static final int NET_2G = 0;
	public static final int NET_3G = 1;
	public static final int NET_WIFI = 2;
	public static final int NET_DIS = -1;

	public static int getNetWorkState() {
		// Starts as NET_3G, kept for the listed 3G subtypes and replaced by NET_WIFI, NET_DIS or
		// NET_2G otherwise.
		int result = NET_3G;
		ConnectivityManager conMan = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo.State wifi = conMan.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// A connected Wi-Fi wins even when another network is active.
		if (wifi.toString().equals("CONNECTED")) {
			result = NET_WIFI;
		} else {
			android.net.NetworkInfo info = conMan.getActiveNetworkInfo();
			if (info == null) {
				result = NET_DIS;
			} else {
				Log.i("see", "shifou 3g :" + info.getSubtype());
				// Any subtype not listed, including unknown ones, counts as 2G.
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					break;
				default:
					result = NET_2G;
					break;
				}
			}
		}
		return result;
	}

	// -2: no network, 3: sip over wifi, 5: sip over 3g, 2: default
	public static int getCallMode() {
		// E.g. the setting "wifi" while on Wi-Fi gives 3, but "wifi" on a 3G link falls through to
		// 2; no network gives -2 whatever the setting.
		int netState = getNetWorkState();
		String callMode = UserSetting.getCallMode();
		if (netState == NET_DIS) {
			return -2;
		} else if (Strings.equals("wifi", callMode)
				&& netState == NET_WIFI) {
			return 3;
		} else if (Strings.equals("3g", callMode)
				&& netState == NET_3G) {
			return 5;
		} else {
			return 2;
		}
	}

	public static final class Sdk {
		private Sdk() {
		}

		static final int DEFAULT_VERSION = 3;
		static final int ECLAIR_VERSION = 5;
		static final int FROYO_VERSION = 8;
		static final int GINGERBREAD_VERSION = 9;
		/**
		 * Stays 3 if neither SDK_INT nor the SDK string yields a number.
		 */
		static int version = DEFAULT_VERSION;
		static {
			// Checks through reflection that SDK_INT exists before reading it, and otherwise
			// parses the SDK string.
			if (ReflectionUtils.isFieldExist(Build.VERSION.class, "SDK_INT")) {
				version = Build.VERSION.SDK_INT;
			} else {
				try {
					version = Integer.parseInt(Build.VERSION.SDK);
				} catch (NumberFormatException e) {
					version = DEFAULT_VERSION;
				}
			}
		}

		public static final int getVersionCode() {
			return version;
		}


		/**
		 * Each check compares against the level read once in the static block; e.g. level 8 passes
		 * isEclairOrLater and isFroyoOrLater but not isGingerbreadOrLater.
		 */
		public static final boolean isEclairOrLater() {
			return getVersionCode() >= ECLAIR_VERSION;
		}

		public static final boolean isGingerbreadOrLater() {
			return getVersionCode() >= GINGERBREAD_VERSION;
		}

		public static final boolean isFroyoOrLater() {
			return getVersionCode() >= FROYO_VERSION;
		}
	}

	public static final class Imsi {

		private Imsi() {
		}

		static final String DEFAULT_IMSI = "";

		public static final String get() {
			String imsi = "";
			// The debug switch skips the telephony lookup and returns the empty default.
			if (Debugs.noImsi()) {
				imsi = DEFAULT_IMSI;
			} else {
				TelephonyManager tm = getTelephoneManager();
				// getSubscriberId may itself return null, which is passed on.
				imsi = tm != null ? tm.getSubscriberId() : DEFAULT_IMSI;
			}
			return imsi;
		}
	}

	public static final class Imei {
		private Imei() {
		}

		static final String DEFAULT_IMEI = "";

		public static final String get() {
			TelephonyManager tm = getTelephoneManager();
			return tm != null ? tm.getDeviceId() : DEFAULT_IMEI;
		}
	}

	public static final class SimNum {
		private SimNum() {
		}

		public static final String get() {
			String msisdn = "";
			try {
				try {
					TelephonyManager tm = (TelephonyManager) getContext()
							.getSystemService(Context.TELEPHONY_SERVICE);
					msisdn = tm.getLine1Number();

					// Only an 11-character number is checked and stored; any other non-empty value
					// is returned unchanged and not saved.
					if (Strings.notEmpty(msisdn) && msisdn.length() == 11) {
						// matches() needs the whole string to fit, so together with the length
						// check only exactly 11 digits pass.
						Pattern p = Pattern.compile("[0-9]{1,11}?$");
						Matcher m = p.matcher(msisdn);

						if (m.matches()) {
							UserSetting.putSimNum(msisdn);
							int simnumTime = UserSetting.getSimnumTime();
							// Raised only while below 1, so the first stored number moves it from
							// 0 to 1 and later calls leave it.
							if (simnumTime < 1) {
								UserSetting.putSimnumTime(++simnumTime);
							}
							Log.i("see", "It is living in the sim?!---:"
									+ msisdn);
						} else {
							msisdn = "";
						}
					}
				} catch (Exception e) {
					// Any failure, such as a null TelephonyManager, yields an empty string.
					msisdn = "";
					Log.i("see", "TelephonyManager has wrong?");
					Exceptions.ignore(e);
				}
			} catch (Throwable e) {
			}
			return msisdn;
		}

	}

	public static final class Net {

		static final String DEFAULT_NET = "";
		final static String MOBILE_SERVICE_UNKNOW = "00";
		final static String MOBILE_SERVICE_WIFI = "01";
		final static String MOBILE_SERVICE_CM_WAP = "11";
		final static String MOBILE_SERVICE_CM_NET = "12";
		final static String MOBILE_SERVICE_UN_WAP = "21";
		final static String MOBILE_SERVICE_UN_NET = "22";
		final static String MOBILE_SERVICE_CT_WAP = "31";
		final static String MOBILE_SERVICE_CT_NET = "32";

		private Net() {
		}

		/**
		 * Returns a two-digit code: "01" for Wi-Fi, else one chosen from the mobile network's
		 * extra info in lower case; e.g. "3gnet" and "uninet" both give "22".
		 */
		public static final String get() {
			try {
				android.net.NetworkInfo.State wifi = ((ConnectivityManager) getContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState();
				if (wifi.toString().equals("CONNECTED")) {
					return MOBILE_SERVICE_WIFI;
				} else {
					android.net.NetworkInfo NetworkInfo = ((ConnectivityManager) getContext()
							.getSystemService(Context.CONNECTIVITY_SERVICE))
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					// A null extra info throws here and, like any unmatched name, ends in "00".
					String info = NetworkInfo.getExtraInfo().toLowerCase();
					if ("cmnet".equals(info)) {
						return MOBILE_SERVICE_CM_NET;
					} else if ("cmwap".equals(info)) {
						return MOBILE_SERVICE_CM_WAP;
					} else if ("3gnet".equals(info)
							|| "uninet".equals(info)) {
						return MOBILE_SERVICE_UN_NET;
					} else if ("3gwap".equals(info)
							|| "uniwap".equals(info)) {
						return MOBILE_SERVICE_UN_WAP;
					} else if ("ctnet".equals(info)) {
						return MOBILE_SERVICE_CT_NET;
					} else if ("ctwap".equals(info)) {
						return MOBILE_SERVICE_CT_WAP;
					}
				}
			} catch (Exception e) {
				Exceptions.ignore(e);
				Log.i("see", "ConnectivityManager is null");
			}
			return MOBILE_SERVICE_UNKNOW;
		}

	}

}
