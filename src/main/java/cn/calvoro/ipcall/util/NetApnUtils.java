/*
 * Identifies the current data connection and switches the preferred APN through the telephony
 * content provider. get returns "wifi" when the active network is Wi-Fi. Otherwise it matches the
 * mobile network's extra info against the known APN names and falls back to "unknow".
 * updateCurrentAPN looks up a current carriers row by APN name and writes that row's id to the
 * preferred-APN URI.
 */
package cn.calvoro.ipcall.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import cn.calvoro.ipcall.main.Runtimes;

public final class NetApnUtils {

	/**
	 * Writing apn_id to this URI selects which carriers row is the preferred APN.
	 */
	public static final Uri CURRENT_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");
	public static final Uri APN_LIST_URI = Uri
			.parse("content://telephony/carriers");

	public static final String MOBILE_SERVICE_CM_NET = "cmnet";
	public static final String MOBILE_SERVICE_CM_WAP = "cmwap";

	public static final String MOBILE_SERVICE_CT_NET = "ctnet";
	public static final String MOBILE_SERVICE_CT_WAP = "ctwap";

	public static final String MOBILE_SERVICE_UN_NET = "uninet";
	public static final String MOBILE_SERVICE_UN_WAP = "uniwap";

	public static final String MOBILE_SERVICE_3G_NET = "3gnet";
	public static final String MOBILE_SERVICE_3G_WAP = "3gwap";

	public static final String MOBILE_SERVICE_UNKNOW = "unknow";

	public static final String MOBILE_SERVICE_WIFI = "wifi";
	/**
	 * Only the starting value of get's result, because every path through get replaces it.
	 */
	final static public String DEFAULT_NET = "";

	NetApnUtils() {
	}

	public static final String get() {
		String apn = DEFAULT_NET;
		try {
			ConnectivityManager conn = (ConnectivityManager) Runtimes
					.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = conn
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// If no network is active, getActiveNetworkInfo returns null and this call throws, so
			// the catch reports unknow; a null extra info on the mobile network ends the same way.
			if ("WIFI".equalsIgnoreCase(conn.getActiveNetworkInfo()
					.getTypeName())) {
				apn = NetApnUtils.MOBILE_SERVICE_WIFI;
			} else {
				// The name is lowercased before matching, so an extra info of "CMWAP" gives
				// "cmwap", while a name outside the eight known ones, such as "internet", gives
				// "unknow".
				String info = mobileInfo.getExtraInfo().toLowerCase();
				if (NetApnUtils.MOBILE_SERVICE_CM_NET.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_CM_NET;
				} else if (NetApnUtils.MOBILE_SERVICE_CM_WAP.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_CM_WAP;
				} else if (NetApnUtils.MOBILE_SERVICE_3G_NET.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_3G_NET;
				} else if (NetApnUtils.MOBILE_SERVICE_3G_WAP.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_3G_WAP;
				} else if (NetApnUtils.MOBILE_SERVICE_UN_NET.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_UN_NET;
				} else if (NetApnUtils.MOBILE_SERVICE_UN_WAP.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_UN_WAP;
				} else if (NetApnUtils.MOBILE_SERVICE_CT_NET.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_CT_NET;
				} else if (NetApnUtils.MOBILE_SERVICE_CT_WAP.equals(info)) {
					apn = NetApnUtils.MOBILE_SERVICE_CT_WAP;
				} else {
					apn = NetApnUtils.MOBILE_SERVICE_UNKNOW;
				}

			}
		} catch (Exception ignored) {
			Exceptions.ignore(ignored);
			Log.i("see", "ConnectivityManager is null");
			apn = NetApnUtils.MOBILE_SERVICE_UNKNOW;
		}
		return apn;
	}

	public static final int updateCurrentAPN(ContentResolver contentResolver,
			String apnname) {
		Log.i("see", "updateCurrentAPN is start?");
		// Stays null unless the query finds a row, and that decides which value is returned.
		String apnId = null;
		Cursor cursor = null;
		try {
			// Matches only rows whose apn column equals the lowercased name and that are flagged
			// current; the first such row is taken.
			cursor = contentResolver.query(APN_LIST_URI, null,
					" apn = ? and current = 1",
					new String[] { apnname.toLowerCase() }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int nameId = cursor.getColumnIndex("_id");
				apnId = cursor.getString(nameId);
				cursor.close();
			}
			if (apnId != null) {
				ContentValues values = new ContentValues();
				values.put("apn_id", apnId);
				// Points the preferred APN at the found row by writing its _id as apn_id.
				contentResolver.update(NetApnUtils.CURRENT_APN_URI, values,
						null, null);
				IntentFilter upIntentFilter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				Log.i("see", "upIntentFilter is change " + upIntentFilter);
				// 1 means a row was found and the update was issued.
				return 1;
			}
			Log.i("see", "apn id not found, return 0.");
			// 0 means no current row has that APN name, and nothing was written.
			return 0;

		} catch (SQLException ignored) {
			Exceptions.ignore(ignored);
			Log.i("see", "upIntentFilter is wrong ");
			return 1;
		} finally {
			// Closes the cursor on every path, including when the query throws.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

}
