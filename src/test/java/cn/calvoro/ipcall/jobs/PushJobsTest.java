/*
 * Drives the app's push handling end to end under Robolectric. Each test launches the app through
 * the Host and sends the broadcasts the push service would send: a new token through HANDLE, a
 * payload through HANDLEMSG. It then polls the stored pulled items, the PushID queue,
 * notifications and screens until the expected state appears. Pulled items are found by position
 * key ("hang", "open", "exit", "idle") through DbPullMessage, and several tests edit and save them
 * to drive the display rules. setUp clears the static singletons before Host.start, and start()
 * must run before any helper that uses main.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.AboutUsActivity;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.activity.ContactActivity;
import cn.calvoro.ipcall.activity.DialActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.activity.VipDeclareActivity;
import cn.calvoro.ipcall.activity.WelcomeActivity;
import cn.calvoro.ipcall.db.Db;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.main.Settings;
import cn.calvoro.ipcall.push.DbPullMessage;
import cn.calvoro.ipcall.push.DbPushMsg;
import cn.calvoro.ipcall.push.DistributeMsg;
import cn.calvoro.ipcall.push.PullMessage;
import cn.calvoro.ipcall.push.PullResourceUtil;
import cn.calvoro.ipcall.push.PushHandlerReceiver;
import cn.calvoro.ipcall.push.PushMessage;
import cn.calvoro.ipcall.push.WebLoad;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.util.Strings;

/** The push, pulled-content and background jobs, run through the receiver and screens. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	/**
	 * Per-test harness, created in setUp and stopped in tearDown. Its backend publishes the
	 * server's answers, and until() polls a condition for up to the given milliseconds; with a
	 * condition of false it serves as a plain wait.
	 */
	Host host;
	/**
	 * Set only by start(). failingPullIsRetriedThenDropped never calls it, so helpers that reach
	 * the tab screen can't be used there.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps static singletons between tests; a new process would start without them.
		ReflectionHelpers.setStaticField(DbPullMessage.class, "dbpull", null);
		ReflectionHelpers.setStaticField(PullResourceUtil.class, "sInstance", null);
		ReflectionHelpers.setStaticField(DistributeMsg.class, "db", null);
		ReflectionHelpers.setStaticField(DistributeMsg.class, "mTimer", null);
		ReflectionHelpers.setStaticField(WebLoad.class, "webLoad", null);
		ReflectionHelpers.setStaticField(SQTSipManger.class, "sqtsipmanger", null);
		// Runs after the resets, so the app it brings up builds new singletons instead of reusing
		// the previous test's database handles and timer.
		host = Host.start();
		// The framework's clock (DateUtils.isToday) is Robolectric's; the app's is the real one.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void newTokenIsStoredRecordedAndPulls() {
		start();
		token("tok-1");
		// push_record turns true once the first token has been handled, and that token is the one
		// stored.
		assertTrue(host.until(() -> Settings.getBoolean("push_record", false), 10_000));
		assertEquals("tok-1", UserSetting.gettoken());

		host.backend.publishPush("hang", 1, "感谢使用", "新活动", "通话送好礼");
		// The hang item is published after the first token was handled, so only this second
		// token's handling can fetch it.
		token("tok-2");
		assertTrue(host.until(() -> stored("hang").isHandlerState(), 10_000));
		assertEquals("感谢使用", stored("hang").getBody());
		assertTrue(host.until(() -> notification("新活动") != null, 5_000));
		// The notify texts published with the item become a notification whose saved content
		// intent carries the data tab:0.
		assertEquals("tab:0", shadowOf(notification("新活动").contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void pushMessageQueuesPullAndNotifies() {
		start();
		host.backend.publishPush("exit", 1, "真的要走吗", null, null);
		// The payload asks for a pull (delay 1, retry 3, wait 1) and a notification delayed by 1.
		// The pull is queued in the PushID table before it runs.
		push("{\"v\":\"1\",\"pushid\":\"p1\",\"pull\":{\"delay\":1,\"retry\":3,\"wait\":1},"
				+ "\"notify\":{\"title\":\"充值优惠\",\"body\":\"今日充值送话费\",\"intent\":\"charge\",\"url\":\"\",\"delay\":1}}");
		assertTrue(host.until(() -> !queue().isEmpty(), 2_000));
		assertEquals("p1", queue().get(0).mId);
		// The exit item published before the push is not stored while its pull is still queued.
		assertFalse(stored("exit").isHandlerState());
		// A second notification, still pending when the first one shows.
		host.until(() -> false, 200);
		// Its delay of 2 keeps this notification pending while the first one shows; its web target
		// with an address gives an ACTION_VIEW intent.
		push("{\"v\":\"1\",\"pushid\":\"p2\",\"notify\":{\"title\":\"活动\",\"body\":\"看看新活动\",\"intent\":\"web\","
				+ "\"url\":\"http://www.service.example/a\",\"delay\":2}}");
		// Once the pull succeeds, its queue row is removed and the exit item is stored.
		assertTrue(host.until(() -> stored("exit").isHandlerState() && queue().isEmpty(), 10_000));
		assertTrue(host.until(() -> notification("充值优惠") != null && notification("活动") != null, 5_000));
		Intent web = shadowOf(notification("活动").contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, web.getAction());

		host.open(shadowOf(notification("充值优惠").contentIntent).getSavedIntent());
		// The charge target opens the third tab, index 2.
		assertEquals(2, main.getTabHost().getCurrentTab());

		// a notification with no target and no address shows too
		push("{\"v\":\"1\",\"pushid\":\"p3\",\"notify\":{\"title\":\"话费到账\",\"body\":\"充值已到账\",\"delay\":1}}");
		assertTrue(host.until(() -> notification("话费到账") != null, 5_000));
	}

	@Test
	public void failingPullIsRetriedThenDropped() {
		// No account yet: the server refuses the pull.
		push("{\"v\":\"1\",\"pushid\":\"p9\",\"pull\":{\"delay\":0,\"retry\":2,\"wait\":1}}");
		// retries() joins each queued row's retry count. "1" means one row is left, its count down
		// from 2 after the refused first attempt.
		assertTrue(host.until(() -> retries().equals("1"), 10_000));
		// With no retries left, the row is deleted rather than kept.
		assertTrue(host.until(() -> queue().isEmpty(), 10_000));
	}

	@Test
	public void splashShowsThePulledOpenImageWhileItsCountLasts() {
		host.backend.publishPush("open", 2, "http://www.service.example/push/open.png", null, null);
		start();
		token("tok-1");
		assertTrue(host.until(() -> stored("open").isHandlerState(), 10_000));
		// Lets every pull still in flight finish first, so none of them rewrites the count between
		// the relaunches below.
		host.settle(10_000);
		assertEquals(1, stored("open").getCount());

		// Shown (the count drops only when the pulled image was set on the splash), then used up.
		relaunch();
		// The showing takes the stored count from 1 to 0. The second relaunch leaves it at 0, so a
		// used-up item is no longer shown and does not go below zero.
		assertEquals(0, stored("open").getCount());
		relaunch();
		assertEquals(0, stored("open").getCount());
	}

	@Test
	public void backShowsThePulledExitDialogWithinItsLimits() throws Exception {
		host.backend.publishPush("exit", 1, "真的要走吗", null, null);
		start();
		token("tok-1");
		assertTrue(host.until(() -> stored("exit").isHandlerState(), 10_000));
		host.settle(10_000); // each pull in flight has stored the item: none stores it again over the changes below

		PullMessage m = stored("exit");
		String end = m.getEnd();
		// An end time in the past makes the item expired, so back falls through to the
		// double-press toast and no BaseDialog shows.
		m.setEnd("2000-01-01 00:00:00");
		save(m);
		back();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof BaseDialog);

		// Shown once today already, and one a day allowed: not again before tomorrow.
		m.setEnd(end);
		m.setCount(5);
		m.setDisplaycount(1);
		save(m);
		// Records the last showing as now. With displaycount 1, today's quota is used and the
		// dialog is withheld even with 5 showings left.
		UserSetting.putwhen(System.currentTimeMillis());
		// The wait goes past the one-second double-press window, so the next back is a first press
		// again and main must not finish.
		host.until(() -> false, 2_000);
		back();
		assertFalse(ShadowDialog.getLatestDialog() instanceof BaseDialog);
		assertFalse(main.isFinishing());

		// A showing 24 hours ago falls on an earlier day, so the dialog shows and the count drops
		// from 5 to 4.
		UserSetting.putwhen(System.currentTimeMillis() - 86_400_000L);
		host.until(() -> false, 2_000);
		back();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("真的要走吗", ((TextView) exit.findViewById(R.id.dialog_message_tv)).getText().toString());
		assertEquals(4, stored("exit").getCount());
		// Backing out of the exit dialog closes the app.
		exit.onBackPressed();
		host.step();
		assertTrue(exited());
	}

	@Test
	public void backTwiceWithinASecondExits() {
		start();
		back();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// At 1.1 seconds the window has passed, so this press only toasts again; the press right
		// after it, inside the window, exits.
		host.until(() -> false, 1_100);
		back();
		assertFalse(main.isFinishing());
		back();
		assertTrue(exited());
	}

	@Test
	public void idleContentShowsAfterTheIdleTime() {
		host.backend.publishPush("idle", 1, "充值送好礼", null, null);
		start();
		token("tok-1");
		assertTrue(host.until(() -> stored("idle").isHandlerState(), 10_000));
		host.settle(10_000); // each pull in flight has stored the item: none stores it again over the changes below
		// With display set to -1 and the count at 4, each showing below takes one: 3 on the touch,
		// 2 on the reshow after closing, then 1 on the about screen.
		PullMessage m = stored("idle");
		m.setCount(4);
		m.setDisplay(-1);
		save(m);

		// A touch on main counts as user activity and starts the idle countdown.
		touch(main);
		assertTrue(host.until(() -> idleText() != null, 3_000));
		assertEquals("充值送好礼", idleText());
		ShadowDialog.getLatestDialog().findViewById(R.id.fullscreen_close).performClick();
		// Closing it starts the idle time again; with no idle time it shows at once.
		assertTrue(host.until(() -> stored("idle").getCount() == 2 && idleText() != null, 3_000));

		// A screen of its own (a StatisticsActivity) shows it after the idle time too.
		main.startActivity(new Intent(main, AboutUsActivity.class));
		// AboutUsActivity gets its own idle dialog, which takes the count to 1.
		assertTrue(host.until(() -> host.top() instanceof AboutUsActivity && stored("idle").getCount() == 1, 5_000));
		assertEquals("充值送好礼", idleText());
		// A screen that comes back while its dialog still shows puts no second dialog over it.
		Activity about = host.top();
		about.startActivity(new Intent(about, VipDeclareActivity.class));
		host.step();
		host.finishAbove(about);
		// until returns false here: the count stays at 1 for the whole second, so the returning
		// screens add no second showing.
		assertFalse(host.until(() -> stored("idle").getCount() == 0, 1_000));
		host.finishAbove(main);
		assertFalse(host.until(() -> stored("idle").getCount() == 0, 1_000));
	}

	@Test
	public void callScreenHearsTheAnswerPushAndEndsWithTheHangToast() {
		host.backend.publishPush("hang", 1, "感谢使用", null, null);
		start();
		token("tok-1");
		assertTrue(host.until(() -> stored("hang").isHandlerState(), 10_000));

		// MainActivity given tel: data starts a callback call, which opens the call screen with
		// its waiting text.
		host.open(new Intent(main, MainActivity.class).setData(Uri.parse("tel:13800138000")));
		assertTrue(host.until(() -> host.top() instanceof SipCallScreenActivity
				&& Host.texts(host.top()).contains("正在回拨，请稍候"), 10_000));
		// A push with sip 2 makes the call screen vibrate for 500 ms.
		push("{\"v\":\"1\",\"pushid\":\"\",\"sip\":\"2\"}");
		Vibrator vibrator = host.app.getSystemService(Vibrator.class);
		assertTrue(host.until(() -> shadowOf(vibrator).getMilliseconds() == 500, 3_000));

		ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
		// Ringing, then off-hook, then idle ends the call. The call screen closes and the hang
		// text shows as a toast, using its single count.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "075500000000");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.until(() -> !(host.top() instanceof SipCallScreenActivity), 3_000));
		assertEquals("感谢使用", ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored("hang").getCount());
	}

	@Test
	public void sipPushRegistersForTheIncomingCall() throws Exception {
		// Gives every media source an empty MediaInfo, so the shadow player accepts whatever
		// source the app prepares.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		start();
		// Reports a connected Wi-Fi network to the app.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// The SIP password arrives with the account. Until the sip 1 push below, no SIP manager
		// exists.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getSippwd()), 10_000));
		assertTrue(SQTSipManger.getInstance(host.app).getSipManager() == null);
		push("{\"v\":\"1\",\"pushid\":\"\",\"sip\":\"1\"}");
		assertTrue(host.until(() -> SQTSipManger.getInstance(host.app).getSipManager() != null, 3_000));
		host.settle(3_000);
		SQTSipManger.getInstance(host.app).getSipManager().ringIn("13800138000");
		assertTrue(host.until(() -> host.top() instanceof SipCallScreenActivity, 3_000));
	}

	@Test
	public void offerReminderOnceTheOfferHasEnded() {
		host.backend.publishMessage("1", "话费优惠", "充值送话费", "2099-01-01 00:00:00");
		start();
		present();
		// An offer that ends far ahead posts no reminder on unlock.
		assertEquals(null, notification("优惠提醒"));

		// The next answer from the server (here a pull) brings an offer that has ended.
		host.backend.publishMessage("1", "话费优惠", "充值送话费", "2000-01-01 00:00:00");
		token("tok-1");
		// The ended offer moves the next reminder time into the past, so the next unlock posts the
		// reminder.
		assertTrue(host.until(() -> MsgSetting.getNextNotificationTime() != null
				&& MsgSetting.getNextNotificationTime().getTime() < System.currentTimeMillis(), 10_000));
		present();
		host.open(shadowOf(notification("优惠提醒").contentIntent).getSavedIntent());
		assertEquals(2, main.getTabHost().getCurrentTab());
		// Opening the reminder clears the scheduled time.
		assertEquals(null, MsgSetting.getNextNotificationTime());
	}

	@Test
	public void contactAndCallLogChangesMarkTheListsForReload() {
		start();
		// The contact watcher service starts at launch. The flags are cleared so the assertions
		// see only the changes below.
		assertTrue(host.log.contains("start ContactUpdteService"));
		DialActivity.isUpdateContact = DialActivity.isUpdateCallLog = ContactActivity.isUpdateContact = false;

		host.contacts.addContact("李四", null, "13700000000");
		host.step();
		assertTrue(DialActivity.isUpdateContact && ContactActivity.isUpdateContact);
		// A contact change alone leaves the call-log flag as it was.
		assertFalse(DialActivity.isUpdateCallLog);
		host.callLog.addCall("13700000000", "李四", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 30);
		host.step();
		assertTrue(DialActivity.isUpdateCallLog);
	}

	// ---- helpers ----

	/** Starts the app again from the launcher, as the home screen does. */
	void relaunch() {
		// The index of the first screen this launch shows. The splash must come first, then the
		// wait lets main return to the top.
		int from = host.shown.size();
		host.launch();
		assertTrue(host.shown.get(from) instanceof WelcomeActivity);
		host.until(() -> host.top() == main, 3_000);
	}

	void save(PullMessage m) {
		// Writes the edited item back through the same DbPullMessage the app reads from.
		DbPullMessage.getDbInstance(host.app).save(m);
	}

	/** Back on the current tab's screen, as the key reaches it. */
	void back() {
		// Sends down then up to the current tab's screen, not to main. step then runs the queued
		// looper work, such as toasts and finishes.
		tab().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tab().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.step();
	}

	/** The tab's screen called finish(), which Android hands on to the tab host: the app closes. */
	boolean exited() {
		// main must be destroyed and gone from the host's list, not merely finishing.
		return main.isDestroyed() && !host.activities().contains(main);
	}

	Activity tab() {
		// The tabs are child activities under main's LocalActivityManager, so this returns the
		// screen that receives keys and touches.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	void touch(Activity a) {
		long t = SystemClock.uptimeMillis();
		// A 50 ms down-up pair at (10,10), timed on the uptime clock that touch events use.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The text of the idle full-screen dialog when one shows. */
	String idleText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null when no dialog has shown, when the latest one is dismissed, or when it has no
		// fullscreen_TextView.
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.fullscreen_TextView);
		return t == null ? null : t.getText().toString();
	}

	void present() {
		// Limited to the app's package, so only its own receivers get the unlock.
		host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(host.app.getPackageName()));
		host.step();
	}

	/** Launches the app, waits for its account and closes the guide. */
	void start() {
		host.launch();
		// A non-empty uid marks the end of account registration; up to 15 seconds are allowed.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getUid()), 15_000));
		main = (MainActivity) find(MainActivity.class);
		// Closes the guide and any other screens stacked above main.
		host.finishAbove(main);
	}

	void token(String t) {
		// The token travels as the TMID extra, as the push receiver expects it.
		host.app.sendBroadcast(new Intent(PushHandlerReceiver.HANDLE).setPackage(host.app.getPackageName())
				.putExtra(PushHandlerReceiver.TMID, t));
	}

	void push(String content) {
		// The JSON payload travels as the PUSH_CONTENT extra. An empty pushid with a sip field
		// carries no pull.
		host.app.sendBroadcast(new Intent(PushHandlerReceiver.HANDLEMSG).setPackage(host.app.getPackageName())
				.putExtra(PushHandlerReceiver.PUSH_CONTENT, content));
	}

	PullMessage stored(String pos) {
		// Looks up the item stored for a position key. The callers expect it to be non-null once
		// isHandlerState has been awaited.
		return DbPullMessage.getDbInstance(host.app).getMessageShow(pos);
	}

	List<PushMessage> queue() {
		// A new DbPushMsg on each call, so every poll reads the current queue.
		return new DbPushMsg(host.app).getAll();
	}

	/** The retries left of the queued pulls, as the PushID table holds them. */
	String retries() {
		StringBuilder sb = new StringBuilder();
		// try-with-resources closes the cursor. The digits are joined with no separator, one per
		// row, so an empty table gives "".
		try (Cursor c = Db.getInstance(host.app).getReadableDatabase().rawQuery("SELECT retry FROM PushID", null)) {
			while (c.moveToNext()) {
				sb.append(c.getInt(0));
			}
		}
		return sb.toString();
	}

	Notification notification(String title) {
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing title into "null", so a notification without a title
			// never matches, and never throws.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n;
			}
		}
		return null;
	}

	Activity find(Class<? extends Activity> c) {
		// Returns the first activity of the class in the host's list, or null.
		for (Activity a : host.activities()) {
			if (c.isInstance(a)) {
				return a;
			}
		}
		return null;
	}
}
