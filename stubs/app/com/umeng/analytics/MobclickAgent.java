/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), a closed library that
 * reports page visits and crashes to Umeng's servers. It records nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
