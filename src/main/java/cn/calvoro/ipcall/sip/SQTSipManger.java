/*
 * Manages a single SIP session for the app. openSip creates the SIP manager, whose connect
 * callback calls tryRegister to build and open a profile from the SIP values in UserSetting. The
 * opened profile broadcasts incoming calls under INCOMING_CALL, and the receiver installed by
 * regSipCall turns each one into an answered, refused or on-screen call. makeSipCall places
 * outgoing calls through the same manager and profile, so openSip has to run and registration has
 * to succeed first. All this state lives in one lazily created instance shared by every caller.
 */
package cn.calvoro.ipcall.sip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

import java.text.ParseException;

import net.ot24.sip.ua.SipAudioCall;
import net.ot24.sip.ua.SipException;
import net.ot24.sip.ua.SipManager;
import net.ot24.sip.ua.SipProfile;
import net.ot24.sip.ua.SipRegistrationListener;

public class SQTSipManger {
	private static SQTSipManger sqtsipmanger;
	private IncomingCallReceiver mCallReceiver = null;
	private SipManager mManager = null;
	private SipProfile mProfile = null;
	private SipAudioCall mCall = null;
	private SipRegistrationListener sipLisener = null;
	/**
	 * When true, the next incoming call is answered without showing the call screen. It is cleared
	 * after that call, when a call ends, or when the screen opens.
	 */
	private boolean isAutoCall = false;
	private Context mContext;

	public SipRegistrationListener getSipLisener() {
		return sipLisener;
	}

	public void setSipLisener(SipRegistrationListener sipLisener) {
		this.sipLisener = sipLisener;
	}

	private SQTSipManger(Context context) {
		this.mContext = context;
	}

	public boolean isAutoCall() {
		return isAutoCall;
	}

	public void setAutoCall(boolean isAutoCall) {
		this.isAutoCall = isAutoCall;
	}

	/**
	 * The first context passed is kept for the life of the instance, and contexts passed on later
	 * calls are ignored.
	 */
	public static SQTSipManger getInstance(Context context) {
		if (sqtsipmanger == null) {
			sqtsipmanger = new SQTSipManger(context);
		}
		return sqtsipmanger;
	}

	private boolean initRegSipCall;

	/**
	 * Registers the receiver once; after unRegSipCall it registers it again.
	 */
	public void regSipCall(Context context) {
		if (!initRegSipCall) {
			initRegSipCall = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(INCOMING_CALL);
			mCallReceiver = new IncomingCallReceiver();
			context.registerReceiver(mCallReceiver, filter);
		}
	}

	public void unRegSipCall(Context context) {
		if (mCallReceiver != null) {
			// Android requires the receiver to be unregistered on the same context it was
			// registered with, so pass that context here.
			context.unregisterReceiver(mCallReceiver);
			mCallReceiver = null;
			initRegSipCall = false;
		}
	}

	private class IncomingCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("see", "onReceive=======================>");
			// This is declared outside the try so the catch can close a call that was taken but
			// failed afterwards, for example when reading the display name throws.
			SipAudioCall taken = null;
			try {
				SipAudioCall.Listener listener = new SipAudioCall.Listener() {
					@Override
					public void onRinging(SipAudioCall call, SipProfile caller) {
						try {
							// A ringing call is answered with a 30-second timeout.
							call.answerCall(30);
						} catch (Exception e) {
							Log.i("see", "answerCall fail:" + e.toString());
						}
					}

					@Override
					public void onCallEnded(SipAudioCall call) {
						Log.i("see", "Ready");

						// A finished call resets auto-answer and tells the call screen to close.
						isAutoCall = false;
						SipCallScreenActivity.sendBroadcastToendActivity(context);
					}
				};
				taken = mManager.takeAudioCall(intent, listener);
				// The call is kept in the field so closeCall can end it later; it replaces any
				// earlier incoming call reference.
				incomingCall = taken;
				String displayName = incomingCall.getPeerProfile().getDisplayName().trim();
				Log.i("see", "called  number  ===>" + displayName);
				// Auto-answer is checked before the 8001 rule, and only a peer whose trimmed name
				// is exactly "8001" is refused.
				if (isAutoCall) {
					answer(incomingCall);
					setAutoCall(false);
				} else {
					if (Strings.equals("8001", displayName)) {
						Log.i("see", "8001挂断了");
						refuse(incomingCall);
					} else {
						// The display name is reduced to digits before it is shown.
						openAnswerActivity(context, incomingCall, intent, listener, filterPhoneNum(displayName));
					}
				}
				Log.i("Sip", "answered");
			} catch (Exception e) {
				// Only the call taken here is closed; an earlier call goes on.
				if (taken != null) {
					taken.close();
				}
				Log.i("Sip", "onReceive:" + e.toString());
			}
		}
	}

	private static final String INCOMING_CALL = "com.sqt001.testsip.activity.INCOMING_CALL";
	static final String SIP_IP = "192.168.1.84:5060";
	private String mUrl;
	SipAudioCall incomingCall = null;

	private void openAnswerActivity(final Context context, final SipAudioCall incomingCall, Intent intent, SipAudioCall.Listener listener, String phonenumber) {
		// The screen is started with the application context, while the original context is kept
		// for the end broadcast.
		SipCallScreenActivity.showSipCallScreenActivity(context.getApplicationContext(), new SipCallScreenActivity.AnswerLisenter() {

			// Cancel and refuse both end the call and close the screen, whereas answer only picks
			// the call up.
			@Override
			public void onClickCancel() {
				refuse(incomingCall);
				SipCallScreenActivity.sendBroadcastToendActivity(context);
				Log.i("xwx", "onClickCancel");
			}

			@Override
			public void onClickAnswer() {
				answer(incomingCall);
				Log.i("xwx", "onClickAnswer");
			}

			@Override
			public void OnClickrefuse() {
				refuse(incomingCall);
				SipCallScreenActivity.sendBroadcastToendActivity(context);
				Log.i("xwx", "OnClickrefuse");
			}
		}, false, phonenumber);
		// Auto-answer is cleared once the screen has been shown.
		isAutoCall = false;
	}

	public static String filterPhoneNum(String commingphone) {
		if (commingphone == null) {
			return "";
		}
		// Every non-digit is removed; for example "<12 34>" becomes "1234".
		String regex = "[^\\d]";
		return commingphone.replaceAll(regex, "");
	}

	public void closeCall() {
		// Only the latest incoming call is ended; an outgoing call held in mCall is left alone.
		if (incomingCall != null) {
			try {
				incomingCall.endCall();
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
	}

	private void answer(SipAudioCall incomingCall) {
		try {
			// Audio is started after answering, and the call is unmuted if needed; a SipException
			// is only printed.
			incomingCall.answerCall(30);
			incomingCall.startAudio();
			if (incomingCall.isMuted()) {
				incomingCall.toggleMute();
			}

			Log.i("Sip", "answered");
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	private void refuse(SipAudioCall incomingCall) {
		try {
			incomingCall.endCall();
		} catch (SipException e) {
			e.printStackTrace();
		}
		Log.i("Sip", "answered");

	}

	public void openSip() {
		// Registration happens only in the connect callback, so tryRegister never runs before the
		// manager exists.
		mManager = SipManager.newInstance(mContext, new SipManager.Listener() {
			@Override
			public void onConnected() {
				try {
					tryRegister();
				} catch (ParseException e) {
					Log.i("Sip", e.toString());
				} catch (SipException e) {
					Log.i("Sip", e.toString());
				}
			}

			@Override
			public void onDisConnected() {

			}
		});
	}

	void initSpeaker(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			audioManager.isSpeakerphoneOn();
		}
	}

	/**
	 * mUrl is set only by tryRegister, so this reports false until a non-empty SIP URL has been
	 * read.
	 */
	public boolean isOpened() {
		boolean opened = false;
		if (Strings.notEmpty(mUrl)) {
			try {
				opened = mManager.isOpened(mUrl);
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
		return opened;
	}

	public SipManager getSipManager() {
		return mManager;
	}

	/**
	 * The stored URL is read as "host:port". For example, "host:5060" gives url "host" and port
	 * 5060. Without a colon the whole URL is the host, on the SIP port 5060, and a non-numeric port
	 * throws NumberFormatException.
	 */
	private void tryRegister() throws ParseException, SipException {
		String sipUrl, sipId, sipPwd;
		sipUrl = sipId = sipPwd = "";
		char c = ':';
		String domain, url;
		domain = url = "";
		int port = 5060;
		sipUrl = UserSetting.getSipurl();
		sipId = UserSetting.getSipid();
		sipPwd = UserSetting.getSippwd();
		if (sipUrl.indexOf(c) != -1) {
			url = sipUrl.substring(0, sipUrl.indexOf(c));
			port = Integer.parseInt(sipUrl.substring(sipUrl.indexOf(c) + 1));
		} else {
			url = sipUrl;
		}
		// domain and mUrl take the host only when a URL is stored; otherwise mUrl keeps its
		// previous value.
		if (Strings.notEmpty(sipUrl)) {
			domain = url;
			mUrl = url;

		}
		String username = "";
		if (Strings.notEmpty(sipId)) {
			username = sipId;
		}
		String password = "";
		if (Strings.notEmpty(sipPwd)) {
			password = sipPwd;
		}
		System.out.println("---------------------------------------------");
		Log.i("xwx", domain + "    xwx");
		Log.i("xwx", username + "    xwx");
		Log.i("xwx", url + "    xwx");
		Log.i("xwx", port + "    xwx");
		// If the id, password or URL is missing, registration ends quietly after the values are
		// logged; the password itself is not logged.
		if (Strings.isEmpty(sipPwd) || Strings.isEmpty(sipId) || Strings.isEmpty(sipUrl)) {
			return;
		}

		// A profile that is already opened is only re-registered, with a 60-second expiry.
		// Otherwise a new profile is built from the stored values and opened.
		if (mManager != null && mProfile != null && mManager.isOpened(mProfile.getUriString())) {
			mManager.register(mProfile, 60, sipLisener);
		} else {
			// sip id
			SipProfile.Builder builder = new SipProfile.Builder(username, domain);
			builder.setPort(port);
			// sip pwd
			builder.setPassword(password);
			mProfile = builder.build();
			Intent intent = new Intent();
			intent.setAction(INCOMING_CALL);
			// The pending intent carries the INCOMING_CALL action that the regSipCall receiver
			// listens for, so that receiver must be registered before incoming calls can arrive.
			PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, Intent.FILL_IN_DATA);
			mManager.open(mProfile, pi, null);

			mManager.setRegistrationListener(mProfile.getUriString(), sipLisener);
		}
	}

	public void closeSip() {
		// The outgoing call is closed first, then the profile, then the manager. mManager is not
		// cleared here; openSip assigns a new one.
		if (mCall != null) {
			mCall.close();
			mCall = null;
		}
		if (mManager != null) {
			try {
				if (mProfile != null) {
					mManager.close(mProfile.getUriString());
				}

				mManager.destroy();
			} catch (Exception ee) {
				Log.d("TestSipActivity/onDestroy", "Failed to close local profile.", ee);
			}
		}

	}

	public void makeSipCall(String num) {
		// Every call goes to the fixed SIP_IP host; for example, num "100" gives "sip:100@"
		// followed by that host.
		String called = "sip:" + num + "@" + SIP_IP;
		Log.i("Sip", called);
		SipAudioCall.Listener listener = new SipAudioCall.Listener() {

			@Override
			public void onCallEnded(SipAudioCall call) {
				Log.i("Sip", "Ready.");
			}

			@Override
			public void onCallEstablished(SipAudioCall call) {
				call.startAudio();
				if (call.isMuted()) {
					call.toggleMute();
				}
				Log.i("Sip", "onCallEstablished");
			}
		};
		try {
			// A null profile or manager throws here and lands in the catch, which closes the
			// profile if one exists.
			mCall = mManager.makeAudioCall(mProfile.getUriString(), called, listener, 30);
		}

		catch (Exception e) {
			Log.i("WalkieTalkieActivity/InitiateCall", "Error when trying to close manager.", e);
			if (mProfile != null) {
				try {
					mManager.close(mProfile.getUriString());
				} catch (Exception ee) {
					Log.i("WalkieTalkieActivity/InitiateCall", "Error when trying to close manager.", ee);
					ee.printStackTrace();
				}
			}
			if (mCall != null) {
				mCall.close();
			}
		}
	}

	private void setSpeaker(Context context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {

				boolean speakerOn = audioManager.isSpeakerphoneOn();
				// The speaker state is toggled; switching the speaker off also sets in-call mode
				// and routes audio to the earpiece.
				if (!speakerOn) {
					audioManager.setSpeakerphoneOn(true);
				} else {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_IN_CALL); // 通话模式
					audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
