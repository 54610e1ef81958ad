/*
 * Broadcast handler that posts one notification once the stored next-notification time has passed,
 * or on every broadcast in debug builds. The notification opens MainActivity with data "tab=2".
 * The stored time is then cleared, so each scheduled time fires at most once.
 */
package cn.calvoro.ipcall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.util.Notifications;

import java.util.Date;

public class CheckNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Date nextTime = MsgSetting.getNextNotificationTime();
		boolean isDebug = BuildConfig.debugOn();

		// && binds tighter than ||, so debug mode alone is enough. A null time means nothing is
		// scheduled.
		if (isDebug || nextTime != null
				&& nextTime.getTime() < new Date().getTime()) {
			Intent pIntent = new Intent(context, MainActivity.class);
			pIntent.setData(Uri.parse("tab=2"));

			Notifications.show(context, R.string.notification_title,
					R.string.notification_msg, pIntent);

			MsgSetting.putNextNotificationTime(null);
		}
	}
}
