package cn.calvoro.ipcall.util;

import java.util.ArrayList;

import android.content.Context;
import android.telephony.SmsManager;

public class SmsSender {

	public SmsSender(Context context) {
	}

	public void sendSMS(String destination, String text) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(text);
		if (parts.size() > 1) {
			sms.sendMultipartTextMessage(destination, null, parts, null, null);
		} else {
			sms.sendTextMessage(destination, null, text, null, null);
		}
	}
}
