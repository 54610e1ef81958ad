/*
 * Stand-in for the SIP user agent library net.ot24.sip.ua (SipManager, SipProfile, SipAudioCall,
 * SipRegistrationListener, SipException), which talks to the SIP server and carries the call's
 * audio. No network and no audio here: the manager keeps its profiles in the process and reports
 * on the main looper, as the library does. Registration succeeds for a profile with a password and
 * fails without one or while the host has the server down (setServerDown). Incoming calls come
 * from the host: ringIn() fires the PendingIntent the app gave to open(), and takeAudioCall() hands
 * that call over.
 */
package net.ot24.sip.ua;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SipManager {

	/** The connection to the SIP service. */
	public interface Listener {

		void onConnected();

		void onDisConnected();
	}

	static final String EXTRA_CALL_ID = "net.ot24.sip.ua.CALL_ID";
	static final int ERROR_NO_PASSWORD = -8;
	static final int DEFAULT_EXPIRY = 3600;
	static final int ERROR_SERVER_DOWN = -12;

	/** Host side: while true the SIP server answers no registration. */
	private static volatile boolean sServerDown = false;

	private static class Local {
		SipProfile profile;
		PendingIntent incomingCallPi;
		SipRegistrationListener listener;
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Local> mLocals = new HashMap<String, Local>();
	private final Map<String, SipAudioCall> mIncoming = new HashMap<String, SipAudioCall>();
	private Local mLastOpened = null;
	private int mNextCallId = 1;
	private boolean mDestroyed = false;

	private SipManager(Context context) {
		mContext = context;
	}

	/** The manager is returned at once; the listener hears onConnected later, on the main looper. */
	public static SipManager newInstance(Context context, final Listener listener) {
		final SipManager manager = new SipManager(context);
		manager.mHandler.post(new Runnable() {
			public void run() {
				if (!manager.mDestroyed) {
					listener.onConnected();
				}
			}
		});
		return manager;
	}

	public boolean isOpened(String localProfileUri) throws SipException {
		return mLocals.containsKey(localProfileUri);
	}

	public void open(SipProfile profile, PendingIntent incomingCallPi, SipRegistrationListener listener)
			throws SipException {
		Local local = local(profile);
		local.incomingCallPi = incomingCallPi;
		mLastOpened = local;
		register(profile, DEFAULT_EXPIRY, listener);
	}

	public void register(SipProfile profile, final int expiry, SipRegistrationListener listener)
			throws SipException {
		final Local local = local(profile);
		if (listener != null) {
			local.listener = listener;
		}
		mHandler.post(new Runnable() {
			public void run() {
				report(local, expiry);
			}
		});
	}

	public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
			throws SipException {
		opened(localProfileUri).listener = listener;
	}

	public void close(String localProfileUri) throws SipException {
		Local local = mLocals.remove(localProfileUri);
		if (local == mLastOpened) {
			mLastOpened = null;
		}
	}

	public void destroy() {
		mDestroyed = true;
		mLocals.clear();
		mIncoming.clear();
		mLastOpened = null;
	}

	/** Host side: the SIP server goes down (true) or back up; only a host's own call sets it. */
	public static void setServerDown(boolean down) {
		sServerDown = down;
	}

	/** The call an incoming-call Intent from open()'s PendingIntent announces. */
	public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
			throws SipException {
		SipAudioCall call = mIncoming.remove(incomingCallIntent.getStringExtra(EXTRA_CALL_ID));
		if (call == null) {
			throw new SipException("no incoming call in " + incomingCallIntent);
		}
		call.setListener(listener);
		return call;
	}

	public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
			SipAudioCall.Listener listener, int timeout) throws SipException {
		opened(localProfileUri);
		String user = peerProfileUri.replaceFirst("^sip:", "").replaceFirst("@.*$", "");
		return new SipAudioCall(new SipProfile(user, "", 0, null, user), listener);
	}

	/**
	 * Host side: a peer calls the profile opened last. Its incoming-call PendingIntent is fired
	 * with the call's id filled in, and the returned call is the one takeAudioCall hands over.
	 */
	public SipAudioCall ringIn(String peerDisplayName) throws SipException {
		if (mLastOpened == null || mLastOpened.incomingCallPi == null) {
			throw new SipException("no profile open for incoming calls");
		}
		String id = String.valueOf(mNextCallId++);
		SipProfile peer = new SipProfile(peerDisplayName, mLastOpened.profile.mDomain, 0, null, peerDisplayName);
		SipAudioCall call = new SipAudioCall(peer, null);
		mIncoming.put(id, call);
		try {
			mLastOpened.incomingCallPi.send(mContext, 0, new Intent().putExtra(EXTRA_CALL_ID, id));
		} catch (PendingIntent.CanceledException e) {
			mIncoming.remove(id);
			throw new SipException("incoming-call intent cancelled");
		}
		return call;
	}

	private Local local(SipProfile profile) throws SipException {
		if (mDestroyed) {
			throw new SipException("manager destroyed");
		}
		String uri = profile.getUriString();
		Local local = mLocals.get(uri);
		if (local == null) {
			local = new Local();
			mLocals.put(uri, local);
		}
		local.profile = profile;
		return local;
	}

	private Local opened(String localProfileUri) throws SipException {
		Local local = mLocals.get(localProfileUri);
		if (local == null) {
			throw new SipException(localProfileUri + " is not open");
		}
		return local;
	}

	private void report(Local local, int expiry) {
		String uri = local.profile.getUriString();
		SipRegistrationListener listener = local.listener;
		if (mLocals.get(uri) != local || listener == null) {
			return;
		}
		listener.onRegistering(uri);
		String password = local.profile.mPassword;
		if (sServerDown) {
			listener.onRegistrationFailed(uri, ERROR_SERVER_DOWN, "no answer from the SIP server");
		} else if (password == null || password.length() == 0) {
			listener.onRegistrationFailed(uri, ERROR_NO_PASSWORD, "no password");
		} else {
			listener.onRegistrationDone(uri, System.currentTimeMillis() + expiry * 1000L);
		}
	}
}
