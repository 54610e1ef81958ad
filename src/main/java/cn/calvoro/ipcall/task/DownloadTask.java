/*
 * Downloads a file over HTTP into a folder on external storage while a horizontal progress dialog
 * shows the percentage, then asks whether to open it as an Android package. onPreExecute shows the
 * dialog, doInBackground copies the stream and posts progress to the main thread, and
 * onPostExecute or onCancelled closes the dialog; a failure or a cancel deletes the partial file.
 */
package cn.calvoro.ipcall.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.UserTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package to the SD card under a progress dialog, then offers to install it.
 * Cancelling the dialog stops the download.
 */
public class DownloadTask extends UserTask<Void, Integer, File> {

	static final String DOWNLOAD_DIR = "sqtDownload";
	static final String APK_TYPE = "application/vnd.android.package-archive";

	private final Context mContext;
	private final String mUrl;
	private final File mFile;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mDialog;

	public DownloadTask(Context context, String url) {
		mContext = context;
		mUrl = url;
		File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR);
		// The file name is whatever follows the last '/', e.g. ".../app.apk" gives "app.apk"; a
		// URL without any '/' uses the whole string.
		mFile = new File(dir, url.substring(url.lastIndexOf('/') + 1));
	}

	@Override
	public void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMessage(mContext.getString(R.string.update_downloading));
		mDialog.setMax(100);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// The copy loop checks isCancelled before each read, so a cancel stops it after
				// the current buffer.
				cancel(true);
			}
		});
		mDialog.show();
	}

	@Override
	public File doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			mFile.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// -1 when the server sends no length, and then no progress is shown.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(mFile);
			try {
				byte[] buffer = new byte[4096];
				int count;
				int total = 0;
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					if (length > 0) {
						// Multiplied as a long so large files cannot overflow int, e.g. 30,000,000
						// × 100 exceeds Integer.MAX_VALUE; 2,048 of 4,096 bytes gives 50.
						showProgress((int) (total * 100L / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return mFile;
		} catch (IOException e) {
			Exceptions.ignore(e);
			// An I/O failure removes the partial file and returns null, which onPostExecute
			// reports as a failed download.
			mFile.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void showProgress(final int percent) {
		// The background thread cannot touch the dialog, so each update is posted to the main
		// looper.
		mHandler.post(new Runnable() {
			public void run() {
				mDialog.setProgress(percent);
			}
		});
	}

	@Override
	public void onPostExecute(final File file) {
		mDialog.dismiss();
		if (file == null) {
			AlertDialogUtils.mAlertDialog(mContext, R.string.land_tip, R.string.update_download_fail);
			return;
		}
		new BaseDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.confirm_install_hint))
				.setMessage(mContext.getString(R.string.confirm_install))
				.setYesListener(new BaseDialog.YesListener() {
					public void doYes() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Starting an activity from a context that is not an Activity needs a new
						// task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
						mContext.startActivity(intent);
					}
				})
				.show();
	}

	@Override
	public void onCancelled() {
		mDialog.dismiss();
		mFile.delete();
	}
}
