/*
 * Posts a notification that opens a given activity in a new task when tapped. The class-based and
 * resource-id overloads both end in the four-argument String form, which always posts under
 * notification id 0. The five-argument form posts under an id the caller chooses. The String forms
 * check their arguments through Contract.require before building anything.
 */
package cn.calvoro.ipcall.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.calvoro.ipcall.R;

public final class Notifications {

	Notifications() {
	}

	public static void show(final Context ctx, final String title,
			final String msg, final Class<?> activity) {
		Contract.require(ctx != null, "ctx == null");
		Contract.require(activity != null, "activity == null");
		// The Intent is built from ctx here, so both checks have to run first.
		show(ctx, title, msg, new Intent(ctx, activity));
	}

	public static void show(final Context ctx, final int title,
			final int msg, final Intent intent) {
		// Resolves both string resources and passes them to the String form, which then rejects an
		// empty title or message.
		show(ctx, ctx.getString(title), ctx.getString(msg), intent);
	}

	public static void show(final Context ctx, final String title,
			final String msg, final Intent intent) {
		Contract.require(ctx != null, "ctx == null");
		Contract.require(Strings.notEmpty(title), "title is null or empty");
		Contract.require(Strings.notEmpty(msg), "msg is null or empty");
		Contract.require(intent != null, "intent == null");
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// The new-task flag is needed because ctx may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A matching PendingIntent that already exists takes this intent's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,
					R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(R.drawable.icon,
					title, System.currentTimeMillis());
			notification.setLatestEventInfo(ctx, title, msg, contentIntent);
			// Replaces any earlier flags, so the entry is removed when tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			try {
				// The fixed id 0 means each call replaces the notification left by the previous
				// one.
				nm.notify(0, notification);
			} catch (Exception e) {
				Exceptions.ignore(e);
			}
		}
	}

	public static void show(final Context ctx, final String title,
			final String msg, final Intent intent, final int id) {
		Contract.require(ctx != null, "ctx == null");
		Contract.require(Strings.notEmpty(title), "title is null or empty");
		Contract.require(Strings.notEmpty(msg), "msg is null or empty");
		Contract.require(intent != null, "intent == null");
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Each id has its own PendingIntent, with its own extras.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,
					id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(R.drawable.icon,
					title, System.currentTimeMillis());
			notification.setLatestEventInfo(ctx, title, msg, contentIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Calls with the same id replace one another, while different ids stay side by side.
			nm.notify(id, notification);
		}
	}
}
