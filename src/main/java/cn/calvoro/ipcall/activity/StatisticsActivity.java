/*
 * Base activity that reports resume and pause to MobclickAgent and shows a full-screen 'idle'
 * resource dialog after inactivity. A Timer fires after PullResourceUtil.getfree("idle") and posts
 * message 1 to mHander so showfullScreenDialog runs on the main thread. Touch down, the back key
 * and onPause cancel the timer; touch up or cancel, onResume and dialog dismissal restart it. At
 * most one timer exists because startEventTimer cancels the previous one first.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.calvoro.ipcall.push.PullResourceUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class StatisticsActivity extends Activity{
	private Timer timer = null;
	private Dialog dialog;
	private PullResourceUtil util;

	/**
	 * Created on the main thread, so the timer's message is handled, and the dialog built, on the
	 * UI thread.
	 */
	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 展示资源
				showfullScreenDialog();
				break;
			}
		}
	};
	
	public void onResume() {
		super.onResume();
		restartTimer();
		MobclickAgent.onResume(this);
		
	}
	
	public void onPause() {
		super.onPause();
		cancelEventTimer();
		MobclickAgent.onPause(this);
		
	}

	private void restartTimer() {

		// No timer is started while the idle dialog is still showing; its dismiss listener
		// restarts the timer instead.
		if (dialog != null) {
			if (dialog.isShowing()) {

			} else {
				startEventTimer();
			}
		} else {
			startEventTimer();
		}

	}

	private void showfullScreenDialog() {
		util = PullResourceUtil.getPullResourceUtil(getApplicationContext());
		// The dialog appears only if the resource is showable and handlerState allows it; the
		// timer is cancelled on every path, and after showing, the 'idle' count is decreased.
		if (util.isShowable("idle")) {
			if (util.handlerState("idle", getApplicationContext())) {

				dialog = util.showFullScreen(this, "idle");

				dialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								startEventTimer();

							}
						});
				cancelEventTimer();
				util.minusCount("idle");

			} else {

				cancelEventTimer();
			}
		} else {

			cancelEventTimer();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Touch down stops the countdown and touch up or cancel restarts it, so the delay is
		// counted from the end of the last touch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			cancelEventTimer();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {

			startEventTimer();
		}
		return super.dispatchTouchEvent(ev);
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			cancelEventTimer();
		}
		return super.dispatchKeyEvent(event);
	}

	private void startEventTimer() {
		cancelEventTimer();
		timer = new Timer();
		util = PullResourceUtil.getPullResourceUtil(getApplicationContext());

		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1;
				mHander.sendMessage(msg);
			}
		}, util.getfree("idle"));

	}

	private void cancelEventTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;

		}
	}

}
