/*
 * Receives the broadcasts sent when a download finishes, or the exists action, and shows a toast.
 * It then posts a notification that opens the file and, for APK mime types, starts the installer
 * at once. onReceive picks the toast text by action, and initParams copies the intent extras into
 * fields. The view intent and the notification are built from those fields, so initParams must run
 * before them.
 */
package cn.calvoro.ipcall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cn.calvoro.ipcall.R;

import java.io.File;

/**
 * 该类用于下载完成后,打开该apk package.
 * 
 * 
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

	public static String DOWNLOAD_COMPLETE = "com.sqt001.download.complete";
	public final static String DOWNLOAD_EXISTS = "com.sqt001.download.exists";

	private String url = null;
	private String path = null;
	private String packagename = null;
	private String localmimetype = null;
	private int notifyid = -1;

	
	@Override
	public void onReceive(Context context, Intent intent) {

		System.out.println("BroadcastReceiver" + intent.getAction());

		// Actions are compared as exact strings, and any other action is ignored.
		if (intent.getAction().equals(DOWNLOAD_COMPLETE)) {
			openApkPackage(context, intent, "下载已经完成");
		} else if (intent.getAction().equals(DOWNLOAD_EXISTS)) {
			openApkPackage(context, intent, "该安装包已经存在，准备安装");
		}
	}

	private void openApkPackage(Context context, Intent intent,
			String remindString) {

		initParams(intent);
		Toast.makeText(context, remindString, Toast.LENGTH_SHORT).show();
		if (packagename != null)
			showdownLoadfinishNotify(packagename, notifyid, context);
	}

	private void initParams(Intent intent) {
		url = intent.getStringExtra("url");
		path = intent.getStringExtra("path");
		// The file name is the text after the last '/', so a URL ending in /dir/app.apk gives
		// app.apk. With no '/', lastIndexOf is -1 and the whole URL is kept.
		packagename = url.substring(url.lastIndexOf('/') + 1);
		localmimetype = intent.getStringExtra("localmimetype");
		// The notification id comes from the sender, so this notification replaces the progress
		// notification posted under the same id.
		notifyid = intent.getIntExtra("notify", -1);
	}

	private void showdownLoadfinishNotify(String apkname, int notifyid,
			Context context) {

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = InstallAPK(apkname);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				R.string.app_name, intent, 0);
		int icon = R.drawable.icon;
		CharSequence contentTitle = "下载完成";
		CharSequence contentText = apkname;
		Notification notification = new Notification(icon, contentTitle,
				System.currentTimeMillis());
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(notifyid, notification);

		// When the mime type ends with the APK type, the notification just posted is cancelled and
		// the installer opens directly instead.
		if (localmimetype.endsWith("application/vnd.android.package-archive")) {
			nm.cancel(notifyid);
			context.startActivity(intent);
		}
	}

	private Intent InstallAPK(String apkname) {
		// Joins path, a '/' and the name from the URL, which is the same location DownloadService
		// writes to.
		String fileName = path + "/" + apkname;
		Log.i("see", "downLoad  's" + fileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(fileName)), localmimetype);
		return intent;
	}

}
