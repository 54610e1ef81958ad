package cn.calvoro.ipcall.main;

public final class BuildConfig {
	BuildConfig() {
	}

	private static final boolean DEBUG = false;

	public static boolean debugOn() {
		return DEBUG;
	}

	private static final String MAIN_VER = "2.1.0";

	public static String getAppVer() {
		return MAIN_VER;
	}

	private static final String MAIN_URI = "voip.service.example";

	public static String getUrlBase() {
		return MAIN_URI;
	}

	private static final String GUI_PATH = "netcall.aspx";

	public static String getUrlPath() {
		return GUI_PATH;
	}

	private static final String WEB_URI = "http://www.service.example/";

	public static String getWebUri() {
		return WEB_URI;
	}

	private static final String BUILD_CHAN = "1";

	public static String getChan() {
		return BUILD_CHAN;
	}

	private static final String B64MAP = "abcdVWXefgQRSTUYZhijKLMNOPuvwxyzGHIJklmnopDEFstABCqr2345601789!.";
	public static String getBase64ForSms() {
		return B64MAP;
	}
}
