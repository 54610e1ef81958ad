/*
 * Shows a toast that stays up longer than the platform durations by re-showing it every 3 seconds
 * on the handler until hide() is called. The mCanceled flag marks whether a repeat loop is
 * running, keeps a second show from starting another loop, and stops the loop once hide() sets it.
 */
package cn.calvoro.ipcall.push;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class LongTimeToast {

	public static final int LENGTH_MAX = -1;

	private Context mContext;
	private Handler mHandler;
	private Toast mToast;
	private boolean mCanceled = true;

	public LongTimeToast(Context context, Handler h) {
		mContext = context;
		mHandler = h;
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.BOTTOM, 0, 0);
	}

	public LongTimeToast(Context context) {
		this(context, new Handler());
	}

	public void show(int resId, int duration) {
		mToast.setText(resId);

		// LENGTH_MAX repeats the toast until hide() is called; any other value is passed straight
		// to the toast.
		if (duration != LENGTH_MAX) {
			mToast.setDuration(duration);
			mToast.show();
		} else {
			if (mCanceled) {
				mToast.setDuration(Toast.LENGTH_LONG);
				mCanceled = false;
				showUntilCancel();
			}
		}
	}
	
	public void show(String text , int duration) {
		mToast.setText(text);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		if (mCanceled) {
			mToast.setDuration(Toast.LENGTH_LONG);
			mCanceled = false;
			showUntilCancel();
			// duration is in seconds: for example, 5 schedules hide() after 5000 ms on a new Timer
			// thread.
			setDurationCancel(duration);
		}
	}
	
	private void setDurationCancel(int duration){
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				LongTimeToast.this.hide();
			}
		}, duration * 1000);
	}

	public void hide() {
		mToast.cancel();
		mCanceled = true;
	}

	public boolean isShowing() {
		return !mCanceled;
	}

	// Re-shows the toast every 3 seconds until hide() is called
	private void showUntilCancel() {
		if (!mCanceled) {
			mToast.show();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					showUntilCancel();
				}
			}, 3000);
		}
	}
}
