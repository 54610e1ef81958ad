/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb.UMFeedbackService), a closed library whose own
 * screen sends the user's feedback to Umeng's servers. This one shows no screen and sends nothing:
 * it keeps what the app gives it, and submit() does what the vendor screen does when the user
 * sends a feedback, so a test can read the contact and remark the app attached.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;

import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {

	private static FeedBackListener sListener;
	private static Map<String, String> sContactMap;
	private static Map<String, String> sRemarkMap;
	private static boolean sOpened;

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
		sOpened = true;
	}

	public static void setFeedBackListener(FeedBackListener listener) {
		sListener = listener;
	}

	public static void setContactMap(Map<String, String> contactMap) {
		sContactMap = contactMap;
	}

	public static void setRemarkMap(Map<String, String> remarkMap) {
		sRemarkMap = remarkMap;
	}

	/** What the feedback screen does on send: the listener adds the contact and remark. */
	public static void submit(Activity activity) {
		if (sListener != null) {
			sListener.onSubmitFB(activity);
		}
	}

	public static boolean isOpened() {
		return sOpened;
	}

	public static Map<String, String> getContactMap() {
		return sContactMap;
	}

	public static Map<String, String> getRemarkMap() {
		return sRemarkMap;
	}
}
