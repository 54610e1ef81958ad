/*
 * Places a call to the given number with ACTION_CALL and can tag the intent with a channel extra.
 * The two-argument form passes -1, which adds no extra, and swallows any exception.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PhoneUtils {

	PhoneUtils() {
	}

	public static void dial(final Context ctx, final String called) {
		try {
			dial(ctx, called, -1);
		} catch (Exception e) {
			Exceptions.ignore(e);
		}
	}

	public static void dial(final Context ctx, final String called,
			final int channel) {
		final Uri uri = Uri.parse("tel:" + called);
		final Intent i = new Intent(Intent.ACTION_CALL, uri);
		if (channel >= 0) {
			i.putExtra("android.intent.extra.PHONE_CHANNEL", channel);
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}
}
