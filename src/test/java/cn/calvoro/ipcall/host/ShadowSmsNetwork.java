/*
 * Host glue (test scope): the mobile network's part in sending an SMS. Robolectric's SmsManager
 * shadow only records the last text; this one also hands each text the app sends to the running
 * Host, which delivers it to the backend stand-in's SMS gateway when that is the addressee, and
 * splits a long text into parts (the real divideMessage needs the phone's SMS service, which
 * Robolectric lacks). Listed in robolectric.properties (shadows=).
 */
package cn.calvoro.ipcall.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowSmsNetwork extends ShadowSmsManager {

	/** 160 characters a part for a 7-bit text, 70 for one with other characters. */
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		int size = text.chars().allMatch(c -> c < 0x80) ? 160 : 70;
		ArrayList<String> parts = new ArrayList<>();
		for (int i = 0; i < text.length(); i += size) {
			parts.add(text.substring(i, Math.min(text.length(), i + size)));
		}
		if (parts.isEmpty()) {
			parts.add(text);
		}
		return parts;
	}

	@Override
	@Implementation
	protected void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		Host.smsSent(destinationAddress, text);
	}

	@Override
	@Implementation
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
			ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents) {
		super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
		Host.smsSent(destinationAddress, String.join("", parts));
	}
}
