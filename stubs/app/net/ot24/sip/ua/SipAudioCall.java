/*
 * Part of the stand-in for the SIP user agent library net.ot24.sip.ua (see SipManager): one voice
 * call. No audio flows; the call keeps its state and reports it to its listener on the main
 * looper.
 */
package net.ot24.sip.ua;

import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {

	/** Callbacks of a call; each does nothing unless overridden. */
	public static class Listener {

		public void onRinging(SipAudioCall call, SipProfile caller) {
		}

		public void onCallEstablished(SipAudioCall call) {
		}

		public void onCallEnded(SipAudioCall call) {
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SipProfile mPeer;
	private Listener mListener;
	private boolean mInCall = false;
	private boolean mEnded = false;
	private boolean mAudioStarted = false;
	private boolean mMuted = false;

	SipAudioCall(SipProfile peer, Listener listener) {
		mPeer = peer;
		mListener = listener;
	}

	void setListener(Listener listener) {
		mListener = listener;
	}

	public SipProfile getPeerProfile() {
		return mPeer;
	}

	public void answerCall(int timeout) throws SipException {
		if (mEnded) {
			throw new SipException("the call has ended");
		}
		if (mInCall) {
			return;
		}
		mInCall = true;
		final Listener listener = mListener;
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onCallEstablished(SipAudioCall.this);
				}
			}
		});
	}

	/** Ends the call; on a call that has already ended it does nothing. */
	public void endCall() throws SipException {
		if (mEnded) {
			return;
		}
		mEnded = true;
		mInCall = false;
		mAudioStarted = false;
		final Listener listener = mListener;
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onCallEnded(SipAudioCall.this);
				}
			}
		});
	}

	public void startAudio() {
		mAudioStarted = !mEnded;
	}

	public boolean isAudioStarted() {
		return mAudioStarted;
	}

	public boolean isInCall() {
		return mInCall;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void toggleMute() {
		mMuted = !mMuted;
	}

	/** Frees the call without reporting anything; it is ended from then on. */
	public void close() {
		mEnded = true;
		mInCall = false;
		mAudioStarted = false;
		mListener = null;
	}
}
