/*
 * Downloads files over HTTP on background threads, at most two at once, writing each to the path
 * and name taken from the intent and showing its progress in a notification. onStart wraps the
 * intent in a Downloadinfo and starts a thread only if that URL is not already in the shared set
 * and the set has room. download streams the body while updating the entry's percentage, and one
 * shared Timer repaints the notifications for every entry in the set. When a download ends, by
 * success or error, its entry is removed, and the timer and the service stop once the set is
 * empty.
 */
package cn.calvoro.ipcall.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import cn.calvoro.ipcall.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends Service {

	/**
	 * Maximum number of running downloads; start requests beyond it are dropped, not queued.
	 */
	private static final int DOWNLOADLIMIT = 2;
	private static Timer timer = null;
	/**
	 * Static, synchronized, insertion-ordered set of running downloads, shared by the download
	 * threads and the timer. Entries are equal when they belong to the same service and have the
	 * same URL.
	 */
	private static Set<Downloadinfo> downLoadList = Collections
			.synchronizedSet(new LinkedHashSet<Downloadinfo>());
	/**
	 * Latest start id, passed to stopSelf so the service does not stop while a newer start request
	 * is pending.
	 */
	private int startId = -1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base onStartCommand calls onStart, so this id is stored before onStart runs.
		this.startId = startId;
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onStart(final Intent intent, int startId) {
		
		final Downloadinfo downloadinfo = initParams(intent);

		// A repeat request for a URL that is already downloading, or any request while two are
		// running, is ignored without notice.
		if (!downLoadList.contains(downloadinfo)
				&& downLoadList.size() < DOWNLOADLIMIT) {
			downLoadList.add(downloadinfo);
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(downloadinfo);
				}
			}, "download").start();
		}
	}

	private Downloadinfo initParams(Intent intent) {

		return new Downloadinfo(intent);
	}

	private void download(Downloadinfo downloadinfo) {

		URL fileUrl;
		HttpURLConnection httpconn = null;
		File file = new File(downloadinfo.path + File.separatorChar
				+ downloadinfo.packagename);
		InputStream inStream = null;
		FileOutputStream fos = null;
		try {
			fileUrl = new URL(downloadinfo.url);
			httpconn = (HttpURLConnection) fileUrl.openConnection();
			// Gives up connecting after 5 seconds.
			httpconn.setConnectTimeout(5000);
			httpconn.setRequestMethod("GET");
			inStream = httpconn.getInputStream();
			fos = new FileOutputStream(file);

			// Locks the shared set so only the first download to get here creates the timer; later
			// downloads reuse it.
			synchronized (downLoadList) {
				if (timer == null)
					timer = sendMessageToView(downloadinfo);
			}

			byte[] buffer = new byte[1024];
			int len = 0;
			int size = 0;
			while ((len = inStream.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				size = size + len;
				// Uses the fileLength extra as the divisor, so 512000 bytes read of 1024000 gives
				// 50.0.
				downloadinfo.percentage = (float) size
						/ (float) downloadinfo.filelength * 100;
			}
			// The final 100% notification is stamped with the current time, not the entry's start
			// time.
			showinNotifybyTime("100", downloadinfo.notifyid,
					downloadinfo.url.substring(downloadinfo.url.lastIndexOf('/') + 1), System.currentTimeMillis());
			Thread.sleep(2000L);
			sendCompleteBroadcast(downloadinfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpconn != null) {
				httpconn.disconnect();
			}
			// The finally block runs after success and after each caught failure, so the entry
			// leaves the set and frees a slot either way.
			downLoadList.remove(downloadinfo);
			if (timer != null) {
				if (downLoadList.isEmpty()) {
					timer.cancel();
					timer = null;
				}
			}
			if (downLoadList.isEmpty()) {
				// stopSelf with an id only stops the service if that id is the most recent start.
				this.stopSelf(startId);
			}
		}
	}

	/**
	 * First fires after 200 ms and then every 1.5 s, posting one notification per running
	 * download. Each uses the entry's notifyid, so it updates in place, and the percentage is
	 * truncated, so 49.9 shows as 49.
	 */
	private Timer sendMessageToView(final Downloadinfo downloadinfo) {

		Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// Holds the set's lock while iterating, as a synchronizedSet requires; this also
				// blocks adds and removes during the pass.
				synchronized (downLoadList) {
					for (Downloadinfo tmp : downLoadList)
					showinNotifybyTime(String.valueOf((int) tmp.percentage), tmp.notifyid,
							tmp.packagename, tmp.when);
				}
			}

		}, 200L, 1500L);

		return timer;
	}

	private void sendCompleteBroadcast(Downloadinfo downloadinfo) {

		// The extras use the keys that DownloadCompleteReceiver.initParams reads.
		Intent intent = new Intent();
		intent.setAction(DownloadCompleteReceiver.DOWNLOAD_COMPLETE);
		intent.putExtra("url", downloadinfo.url);
		intent.putExtra("path", downloadinfo.path);
		intent.putExtra("localmimetype", downloadinfo.localmimetype);
		intent.putExtra("notify", downloadinfo.notifyid);
		sendBroadcast(intent);
	}

	/**
	 * Settings for one download taken from its start intent, plus its progress.
	 */
	class Downloadinfo {

		private float percentage = 0;
		private String url = null;
		private String path = null;
		private int notifyid = -1;
		private String packagename = null;
		private String localmimetype = null;
		private long filelength = -1;
		private long when;

		public Downloadinfo(Intent intent) {
			url = intent.getStringExtra("url");
			path = intent.getStringExtra("path");
			notifyid = intent.getIntExtra("notify", -1);
			packagename = url.substring(url.lastIndexOf('/') + 1);
			localmimetype = intent.getStringExtra("localmimetype");
			// Expected size in bytes, used as the percentage divisor; it is -1 when the extra is
			// absent.
			filelength = intent.getLongExtra("fileLength", -1);
			// Start time reused by every progress refresh, so the notification keeps its original
			// timestamp.
			when = System.currentTimeMillis();
		}

		/**
		 * Hashes the same two things equals compares, the outer service and the URL, so set
		 * lookups stay consistent.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Downloadinfo other = (Downloadinfo) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			return true;
		}

		private DownloadService getOuterType() {
			return DownloadService.this;
		}
	}

	/**
	 * Builds a notification on a custom layout showing the percent text, the file name and a
	 * progress bar out of 100. percentage must be an integer string because parseInt reads it, so
	 * "42" fills the bar to 42. Posting under the same notifyid replaces the earlier notification.
	 */
	private void showinNotifybyTime(String percentage, int notifyid,
			String packagename, long start) {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.icon;
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), R.string.app_name, intent, 0);

		CharSequence contentTitle = "开始下载";
		Notification notification = new Notification(icon, contentTitle, start);
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.download_notify);
		notification.contentView.setTextViewText(R.id.download_notify_text,
				percentage + "%");
		notification.contentView.setTextViewText(
				R.id.download_notify_filename_text, packagename);
		Log.i("see", "download 's percentage" + percentage);
		notification.contentView.setProgressBar(R.id.content_view_progress,
				100, Integer.parseInt(percentage), false);
		notification.contentIntent = contentIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(notifyid, notification);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
}
