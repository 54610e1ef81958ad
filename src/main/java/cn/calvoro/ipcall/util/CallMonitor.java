package cn.calvoro.ipcall.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import cn.calvoro.ipcall.setting.UserSetting;

/**
 * Watches the phone state for the call the server places back after a callback request, answers
 * it when the call handling setting is on, and reports how it went. Create it and call
 * listenAndAnswer on the main thread: the reports arrive there.
 */
public class CallMonitor {

	public interface Listener {
		void onListenTimeOvered();

		void onCallRingWithoutAnswer();

		void onCallEnd();

		void onCallAnswered();
	}

	/** How long the server's call may take to ring. */
	static final long LISTEN_TIME = 60 * 1000L;

	private final Context mContext;
	private final TelephonyManager mTelephony;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PhoneStateListener mStateListener = null;
	private Listener mListener = null;
	private boolean mRang = false;
	private boolean mAnswered = false;

	private final Runnable mTimeOver = new Runnable() {
		public void run() {
			Listener l = mListener;
			cancel();
			if (l != null) {
				l.onListenTimeOvered();
				l.onCallEnd();
			}
		}
	};

	public CallMonitor(Context ctx) {
		mContext = ctx;
		mTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void listenAndAnswer(Listener l) {
		cancel();
		mListener = l;
		mRang = false;
		mAnswered = false;
		mStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				onState(state);
			}
		};
		mTelephony.listen(mStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		mHandler.postDelayed(mTimeOver, LISTEN_TIME);
	}

	public void cancel() {
		mHandler.removeCallbacks(mTimeOver);
		if (mStateListener != null) {
			mTelephony.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
			mStateListener = null;
		}
		mListener = null;
	}

	/**
	 * The state on registration (idle, or a call already going on) is not the server's call: only
	 * a ring starts it. Ringing then off-hook is answered, off-hook then idle has ended, and
	 * ringing then idle rang without an answer. The screens close on onCallEnd, so every way the
	 * watch finishes ends with it.
	 */
	void onState(int state) {
		Listener l = mListener;
		if (l == null) {
			return;
		}
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			if (!mRang) {
				mRang = true;
				mHandler.removeCallbacks(mTimeOver);
				if (Strings.equals("1", UserSetting.getCallHandle())) {
					answer();
				}
			}
		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			if (mRang && !mAnswered) {
				mAnswered = true;
				l.onCallAnswered();
			}
		} else if (state == TelephonyManager.CALL_STATE_IDLE && mRang) {
			cancel();
			if (!mAnswered) {
				l.onCallRingWithoutAnswer();
			}
			l.onCallEnd();
		}
	}

	private void answer() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
			} else {
				// Older phones answer a ringing call on the headset button.
				sendHeadsetHook(KeyEvent.ACTION_DOWN);
				sendHeadsetHook(KeyEvent.ACTION_UP);
			}
		} catch (SecurityException e) {
			// Without the permission to answer, the user answers by hand.
			Log.i("CallMonitor", "answer: " + e);
		}
	}

	private void sendHeadsetHook(int action) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
		mContext.sendOrderedBroadcast(intent, null);
	}
}
