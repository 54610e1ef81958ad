/*
 * Shows vertically centered toasts by posting them to a Handler, so callers on any thread can use
 * it.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast工具类
 * 
 */
public final class ToastUtils {

	/**
	 * new Handler() binds to the looper of the thread that first loads this class, so that thread
	 * needs a looper, normally the main one; every toast runs on that thread.
	 */
	static Handler mHandler = new Handler();

	ToastUtils() {
	}

	static void show(final Context context, final String msg, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The int overloads resolve msgId on the caller's thread before posting.
				Toast toast = Toast.makeText(context, msg, duration);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		});
	}

	public static void showLong(final Context context, final String msg) {
		show(context, msg, Toast.LENGTH_LONG);
	}

	public static void showLong(final Context context, final int msgId) {
		show(context, context.getString(msgId), Toast.LENGTH_LONG);
	}

	public static void showShort(final Context context, final String msg) {
		show(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showShort(final Context context, final int msgId) {
		show(context, context.getString(msgId), Toast.LENGTH_SHORT);
	}

}
