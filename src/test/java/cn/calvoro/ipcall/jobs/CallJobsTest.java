/*
 * Drives calls through the app, borrowing DialJobsTest's start-up, host and press helpers. The
 * tests cover callback calls with the caller-number prompt, SIP calls over wifi and 3G, the
 * fallback when SIP registration fails, and incoming SIP calls. They also cover the call mode and
 * call handling settings, and the interception of the phone's own outgoing calls. The Phone shadow
 * stands in for TelecomManager: accepting a ringing call counts up and takes the line off-hook.
 * Helpers set the network and the line state, pick a call mode, dial on the pad and read the call
 * log.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.CallHandleActivity;
import cn.calvoro.ipcall.activity.CallModeActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.service.MsgDlgActivity;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.util.NotificationUtil;
import cn.calvoro.ipcall.util.Strings;

import net.ot24.sip.ua.SipAudioCall;
import net.ot24.sip.ua.SipException;
import net.ot24.sip.ua.SipManager;

/** Calls: callback and SIP routes, incoming SIP calls, the call settings and outgoing-call interception. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallJobsTest.Phone.class)
public class CallJobsTest {
	/**
	 * The number dialled in these tests; the call-log checks and the outgoing-call broadcast use
	 * it too.
	 */
	static final String CALLED = "13800138000";

	/** The phone's telecom service: answering a ringing call takes the line off-hook. */
	@Implements(TelecomManager.class)
	public static class Phone extends ShadowTelecomManager {
		/**
		 * Static because Robolectric creates the shadow instance itself; setUp resets it to 0
		 * before each test.
		 */
		static int answered;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			answered++;
			// Puts the telephony state off-hook, as answering on a real phone would.
			line().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		}
	}

	/**
	 * Its setUp and tearDown run from here, so its host, main and dial fields and press/yes
	 * helpers are ready for these tests.
	 */
	final DialJobsTest ui = new DialJobsTest();
	Host host;

	@Before
	public void setUp() throws Exception {
		ui.setUp();
		host = ui.host;
		Phone.answered = 0;
	}

	@After
	public void tearDown() {
		ui.tearDown();
	}

	@Test
	public void callbackCallAsksForTheCallerNumberThenTheServerCallsBack() {
		// The number is not bound: the app has no caller number.
		host.backend.smsGateway(false);
		ui.start(DialJobsTest.UID);
		SipCallScreenActivity call = dial(CALLED);
		// With no caller number the call screen asks for one. A seven-digit entry is refused with
		// a toast and the dialog stays; an eleven-digit one closes it, is stored as caller and
		// starts the callback.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("请输入接听号码", DialJobsTest.dialogTitle(ask));
		EditText caller = (EditText) ask.findViewById(R.id.callersetter_dialog_edit);
		caller.setText("1370000");
		ui.yes(ask);
		assertEquals("号码格式不正确，请检查", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		caller.setText("13700000000");
		ui.yes(ask);
		assertFalse(ask.isShowing());
		assertTrue(host.until(() -> Strings.notEmpty(DialJobsTest.text(call, R.id.sipcall_rates_text)), 5_000));
		assertEquals("拨打手机 0.10元/分钟", DialJobsTest.text(call, R.id.sipcall_rates_text));
		assertEquals("正在回拨，请稍候", DialJobsTest.text(call, R.id.sipcall_notify_text));
		assertEquals("等待回拨", DialJobsTest.text(call, R.id.sipcall_chronometer));
		assertEquals("13700000000", UserSetting.getCaller());

		// The server calls the phone back; with call handling on the app answers it itself.
		line().setCallState(TelephonyManager.CALL_STATE_RINGING, "075512345678");
		assertEquals(1, Phone.answered);
		line().setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.step();
		assertTrue(call.isDestroyed());
	}

	@Test
	public void sipCallOn3gLogsInRegistersAndTheServersCallIsAnsweredOverSip() throws Exception {
		network(true);
		ui.start(DialJobsTest.NUMBER);
		// Chooses 3G mode while on wifi, then takes wifi away so the active link is the mobile
		// UMTS one.
		callMode(R.id.call_mode_3G_layout);
		network(false);
		// Hung up while the screen still logs in (the server is out of reach for its first try): no
		// call goes out when the login would answer.
		SipManager.setServerDown(true); // the main screen's own SIP registration fails
		// While the server is down, the main screen's registration settles as failed; the server
		// is back before the first dial.
		host.settle(10_000);
		SipManager.setServerDown(false);
		assertEquals(MainActivity.SIPFAILED, MainActivity.SIPState);
		// Points the HTTP proxy port at a port bound and then closed, so nothing listens there
		// during the first call. The saved value is put back after the hang-up.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		SipCallScreenActivity first = dial(CALLED);
		DialJobsTest.touch(first.findViewById(R.id.sipcall_onlyend));
		host.step();
		System.setProperty("http.proxyPort", port);
		assertTrue(first.isDestroyed());
		// A condition that is never true makes until wait the full 2 s, so late work of the first
		// call runs before the check that no ring reached the backend.
		host.until(() -> false, 2_000);
		host.settle(10_000);
		assertNull(host.backend.lastRing());

		SipCallScreenActivity call = dial(CALLED);
		assertTrue(host.until(() -> "正在通过3G网络直拨".equals(DialJobsTest.text(call, R.id.sipcall_notify_text)), 5_000));
		// The second call logs in, registers and rings the backend, where the call is in progress
		// with audio, and registration now counts as succeeded.
		SipAudioCall sip = host.backend.lastRing();
		assertTrue(sip.isInCall() && sip.isAudioStarted());
		assertEquals(MainActivity.SIPSUCCEED, MainActivity.SIPState);
		assertEquals("拨打手机 0.10元/分钟", DialJobsTest.text(call, R.id.sipcall_rates_text));

		DialJobsTest.touch(call.findViewById(R.id.sipcall_onlyend));
		host.step();
		assertTrue(call.isDestroyed());
		assertFalse(sip.isInCall());
		// Both calls are logged as outgoing, the first hung-up one included.
		assertEquals("[" + CALLED + " " + Calls.OUTGOING_TYPE + ", " + CALLED + " " + Calls.OUTGOING_TYPE + "]",
				log().toString());
	}

	@Test
	public void sipRegistrationFailureFallsBackToACallbackCall() {
		network(true);
		ui.start(DialJobsTest.NUMBER);
		// With the SIP server down, choosing wifi mode fails registration. The call falls back to
		// a callback with a toast, and nothing rings at the backend.
		SipManager.setServerDown(true);
		callMode(R.id.call_mode_wifi_layout);
		SipCallScreenActivity call = dial(CALLED);
		assertTrue(host.until(() -> "正在回拨，请稍候".equals(DialJobsTest.text(call, R.id.sipcall_notify_text)), 5_000));
		assertEquals("网络直拨失败", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.SIPFAILED, MainActivity.SIPState);
		assertNull(host.backend.lastRing());
	}

	@Test
	public void incomingSipCallRingsTheCallScreenAndIsAnsweredOrRefused() throws Exception {
		// The contact lets the call screen show a name. ShadowMediaPlayer needs media info
		// registered for a data source, here a 30 s default ringtone.
		host.contacts.addContact("张三", null, CALLED);
		// The phone's ringtone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(30_000, 0));
		network(true);
		ui.start(DialJobsTest.NUMBER);
		callMode(R.id.call_mode_wifi_layout);
		assertEquals(MainActivity.SIPSUCCEED, MainActivity.SIPState);
		// The server rings the app: the call screen comes on top holding a wake lock and shows the
		// contact name, with "138" as the number's head.
		SipAudioCall in = sip().ringIn(CALLED);
		host.step();
		SipCallScreenActivity call = (SipCallScreenActivity) host.top();
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOn.isHeld());
		assertEquals("张三", DialJobsTest.text(call, R.id.sipcall_name));
		assertEquals("138", DialJobsTest.text(call, R.id.sipcall_number_head));
		ui.press(call, R.id.answer_sipcall);
		assertTrue(in.isInCall() && in.isAudioStarted());
		assertEquals(View.GONE, call.findViewById(R.id.sipcall_anwser).getVisibility());
		// The ongoing-call notification brings back this call screen, not a second, ringing one.
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		// Takes the intent saved in the call-view notification's pending intent and opens it; the
		// same screen instance must be on top.
		Intent back = shadowOf(shadowOf(nm).getNotification(NotificationUtil.CALL_VIEW_NOTIFI).contentIntent).getSavedIntent();
		host.open(back);
		assertEquals(call, host.top());
		DialJobsTest.touch(call.findViewById(R.id.sipcall_onlyend));
		host.step();
		assertFalse(in.isInCall());
		assertTrue(call.isDestroyed());
		assertFalse(screenOn.isHeld());

		// A second incoming call is refused and main comes back. A call from 8001 leaves host.log
		// unchanged and its answerCall throws SipException. Only the two earlier calls are logged,
		// newest first, both with type 1.
		SipAudioCall second = sip().ringIn("01062345678");
		host.step();
		ui.press(host.top(), R.id.refuse_sipcall);
		assertFalse(second.isInCall());
		assertEquals(ui.main, host.top());
		SipManager sip = sip();
		List<String> before = new ArrayList<>(host.log);
		SipAudioCall robot = sip.ringIn("8001");
		host.step();
		assertEquals(before, host.log);
		assertThrows(SipException.class, () -> robot.answerCall(30));
		assertEquals("[01062345678 1, " + CALLED + " 1]", log().toString());
	}

	@Test
	public void callModeAndCallHandlingSettingsDecideHowTheNextCallGoes() {
		network(true);
		ui.start(DialJobsTest.NUMBER);
		// With SIP credentials from the login after registration, choosing wifi registers at once.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getSippwd()), 5_000));
		callMode(R.id.call_mode_wifi_layout);
		assertEquals(MainActivity.SIPSUCCEED, MainActivity.SIPState);
		// A wifi call rings the backend and is in progress; rotate must return the very same
		// screen instance and leave the same ring active.
		SipCallScreenActivity call = dial(CALLED);
		assertTrue(host.until(() -> "正在通过WiFi直拨".equals(DialJobsTest.text(call, R.id.sipcall_notify_text)), 5_000));
		SipAudioCall ring = host.backend.lastRing();
		assertTrue(ring.isInCall());
		// Turning the phone keeps the call and its screen, and places no second call.
		assertSame(call, host.rotate());
		host.settle(5_000);
		assertSame(ring, host.backend.lastRing());
		assertTrue(ring.isInCall());
		DialJobsTest.touch(call.findViewById(R.id.sipcall_onlyend));
		host.step();

		// Call handling is switched off on its screen, stored as "0", and normal mode is chosen so
		// the next call is a callback.
		openSetting(R.id.setting_call_auto_layout);
		CallHandleActivity handle = (CallHandleActivity) host.top();
		handle.findViewById(R.id.call_close).performClick();
		ui.press(handle, R.id.call_handle_btn);
		assertEquals("0", UserSetting.getCallHandle());
		callMode(R.id.call_mode_normal_layout);
		SipCallScreenActivity back = dial(CALLED);
		assertTrue(host.until(() -> "正在回拨，请稍候".equals(DialJobsTest.text(back, R.id.sipcall_notify_text)), 5_000));
		// Call handling off: the server's call rings unanswered until it stops, and the screen closes.
		line().setCallState(TelephonyManager.CALL_STATE_RINGING, "075512345678");
		line().setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.step();
		// answered stays 0 because the app never accepted the ring through TelecomManager.
		assertEquals(0, Phone.answered);
		assertTrue(back.isDestroyed());
	}

	@Test
	public void outgoingCallIsOfferedToTheAppOrPassedToThePhoneOnItsSimChannel() {
		ui.start(DialJobsTest.UID);
		// The first broadcast comes back null and the app's chooser opens; item 0 opens the call
		// screen for CALLED.
		assertNull(outgoingCall(1));
		assertTrue(host.top() instanceof MsgDlgActivity);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		assertTrue(host.top() instanceof SipCallScreenActivity);
		assertEquals(CALLED, host.top().getIntent().getStringExtra(SipCallScreenActivity.CALLEDNUMBER));
		host.finishAbove(ui.main);

		// Item 1 hands the call back to the phone: an ACTION_CALL for tel:CALLED on SIM channel 1.
		// The next broadcast then passes with CALLED and no chooser, but only once; the one after
		// comes back null again.
		assertNull(outgoingCall(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent dial = shadowOf(host.app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + CALLED, dial.getDataString());
		assertEquals(1, dial.getIntExtra("android.intent.extra.PHONE_CHANNEL", -1));
		host.step();
		assertEquals(ui.main, host.top());
		// The phone app's call is let through once.
		assertEquals(CALLED, outgoingCall(1));
		assertEquals(ui.main, host.top());
		assertNull(outgoingCall(1));
	}

	// ---- helpers ----

	/** The phone line's state, as the telephony service reports it. */
	static ShadowTelephonyManager line() {
		// Uses RuntimeEnvironment's application, so this static helper can also run from the Phone
		// shadow, which has no host.
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** The device on wifi, or off it on a 3G (UMTS) mobile link. */
	void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The wifi info is connected or disconnected, and its connected flag follows wifi. The
		// mobile info is always a connected UMTS link and becomes active only when wifi is off.
		NetworkInfo w = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
		NetworkInfo m = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, w);
		shadowOf(cm).setActiveNetworkInfo(wifi ? w : m);
	}

	/** The SIP server's side of the app's registration, once the app's own work is done (it may register anew). */
	SipManager sip() {
		// Settles first so any new registration by the app finishes before the manager is taken
		// from SQTSipManger.
		host.settle(10_000);
		return SQTSipManger.getInstance(host.app).getSipManager();
	}

	/** Types the number on the dial pad and presses call, once the app's own work is done; returns the call screen. */
	SipCallScreenActivity dial(String number) {
		host.settle(10_000);
		ui.main.getTabHost().setCurrentTabByTag("dial");
		host.step();
		// A long press on delete is used to clear the pad before the digits are typed.
		ui.dial.findViewById(R.id.num_delete).performLongClick();
		for (char c : number.toCharArray()) {
			// c - '0' turns a digit character into its button index, e.g. '8' to 8; any other
			// character would index outside DIGITS.
			ui.dial.findViewById(DIGITS[c - '0']).performClick();
		}
		ui.press(ui.dial, R.id.num_call);
		return (SipCallScreenActivity) host.top();
	}

	/**
	 * Button ids indexed by digit value, 0 to 9.
	 */
	static final int[] DIGITS = { R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6,
			R.id.num_7, R.id.num_8, R.id.num_9 };

	/** Opens a row of the Settings tab. */
	void openSetting(int row) {
		ui.main.getTabHost().setCurrentTabByTag("more");
		host.step();
		DialJobsTest.touch(ui.main.getLocalActivityManager().getCurrentActivity().findViewById(row));
		host.step();
	}

	/** Settings, call mode: picks a mode and goes back to the main screen. */
	void callMode(int mode) {
		openSetting(R.id.setting_sip_call_layout);
		CallModeActivity screen = (CallModeActivity) host.top();
		DialJobsTest.touch(screen.findViewById(mode));
		ui.press(screen, R.id.call_mode_back);
		host.settle(5_000);
	}

	/** The phone dials CALLED on a SIM channel; returns the number the call goes on with (null: cancelled). */
	String outgoingCall(int channel) {
		// A final receiver reads the result data after the app's receivers. The initial data is
		// CALLED, and "not delivered" stays only if that receiver never runs.
		final String[] result = { "not delivered" };
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, CALLED)
				.putExtra("android.intent.extra.PHONE_CHANNEL", channel);
		host.app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, CALLED, null);
		host.step();
		return result[0];
	}

	/** The call log, newest first: number and type. */
	List<String> log() {
		List<String> out = new ArrayList<>();
		// Queries host.callLog in the default sort order, newest first, and closes the cursor
		// through try-with-resources.
		try (Cursor c = host.callLog.query(Calls.CONTENT_URI, null, null, null, Calls.DEFAULT_SORT_ORDER)) {
			while (c.moveToNext()) {
				out.add(c.getString(c.getColumnIndex(Calls.NUMBER)) + " " + c.getInt(c.getColumnIndex(Calls.TYPE)));
			}
		}
		return out;
	}
}
