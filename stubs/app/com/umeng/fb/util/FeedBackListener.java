/*
 * Stand-in for the Umeng feedback SDK's listener interface (com.umeng.fb.util.FeedBackListener):
 * the feedback screen calls it when the user submits or resets a feedback.
 */
package com.umeng.fb.util;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {

	void onSubmitFB(Activity activity);

	void onResetFB(Activity activity, Map<String, String> contactMap, Map<String, String> remarkMap);
}
