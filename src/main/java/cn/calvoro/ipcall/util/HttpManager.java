/*
 * Works out the HTTP proxy for the current connection from the platform's connectivity state and
 * its default proxy settings.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

public class HttpManager {

	/**
	 * "host:port" of the mobile network's proxy; null on wifi or when there is none.
	 */
	public static String getSystemProxy(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A wifi link that is connected or still connecting means no proxy, even when a mobile
			// proxy is set.
			if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING)) {
				return null;
			}
		}
		String host = Proxy.getDefaultHost();
		if (host == null) {
			return null;
		}
		int port = Proxy.getDefaultPort();
		// A proxy with no port (-1) gets 80, so host h with port -1 gives "h:80".
		return host + ":" + (port == -1 ? 80 : port);
	}
}
