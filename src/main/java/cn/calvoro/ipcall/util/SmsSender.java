package cn.calvoro.ipcall.util;

import android.content.Context;
import android.telephony.SmsManager;

public class SmsSender {

	public SmsSender(Context context) {
	}

	/**
	 * Sends one text message; the text must fit in one.
	 */
	public void sendSMS(String destination, String text) {
		SmsManager.getDefault().sendTextMessage(destination, null, text, null, null);
	}
}
