/*
 * Exercises the Settings tab as a user would. settings(host) launches the app, waits for the uid,
 * closes the guide and switches main to the "more" tab. Each test then taps rows, waits for new
 * screens with opens and for the app's own dialogs with dialog. What the backend has published
 * (messages, versions, service answers) decides what the screens show. The tests check stored
 * settings, row and dialog texts, toasts and the intents handed to other apps. Some helpers are
 * static so they take any Host; the instance ones use the host field that setUp sets before every
 * test.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.*;
import cn.calvoro.ipcall.db.DbMsg;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.LogUtil;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.vo.Msg;

import com.umeng.fb.UMFeedbackService;

/**
 * The Settings tab and the screens it opens, run as a user runs them against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
	/**
	 * Release note published with version 2.2.0. Both update screens must show it unchanged.
	 */
	static final String NOTE = "新版本修复了通话问题";

	Host host;
	/**
	 * Set by each test from settings(host); it is the tab's child screen, not main.
	 */
	SettingActivity settings;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void settingsShowWhatIsStoredAndEachRowOpensItsScreen() {
		settings = settings(host);
		// The account row reads the label, a space, then the uid.
		assertEquals(settings.getString(R.string.setting_ID) + " " + UserSetting.getUid(),
				text(settings, R.id.setting_account_ID_item));
		// With nothing set yet, the new-user level mark shows.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.level_new).getVisibility());

		UserSetting.putBindnum("13800138000");
		UserSetting.putCaller("13700137000");
		UserSetting.putVipValue("-2");
		MsgSetting.setNewMsg(true);
		// REFRESH_INFO makes the screen reread the stored values, and step lets that run. VIP
		// value -2 then shows the failed mark and hides the new mark.
		settings.sendBroadcast(new Intent(SettingActivity.REFRESH_INFO));
		host.step();
		assertEquals(settings.getString(R.string.setting_phone_number) + " 13800138000",
				text(settings, R.id.setting_phone_number_item));
		// This label has no space before the number, unlike the bound-number row above.
		assertEquals(settings.getString(R.string.setting_mcaller) + "13700137000",
				text(settings, R.id.setting_local_phone_number_item));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.level_vip2_failure).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.level_new).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_new_msg_remind).getVisibility());

		int[] rows = { R.id.setting_account_ID_layout, R.id.setting_total_amount_layout, R.id.setting_message_center_layout,
				R.id.setting_local_phone_number_layout, R.id.setting_local_phone_number_layouts,
				R.id.setting_getback_password_layout, R.id.setting_modify_password_layout, R.id.setting_account_btn,
				R.id.setting_call_auto_layout, R.id.setting_call_out_show_number_layout, R.id.setting_sip_call_layout,
				R.id.setting_recommend_friends_layout, R.id.setting_more_layout, R.id.setting_help_info_layout,
				R.id.setting_about_us_layout, R.id.setting_more, R.id.setting_feedback_layout };
		Class<?>[] screens = { VipDeclareActivity.class, BalanceActivity.class, MessageCenterActivity.class,
				AnswerNumberActivity.class, LogActivity.class, GetPwdActivity.class, ModifyPwdActivity.class,
				LoginActivity.class, CallHandleActivity.class, ShowNumberActivity.class, CallModeActivity.class,
				RecommendActivity.class, OtherActivity.class, HelpActivity.class, AboutUsActivity.class,
				ApplicationActivity.class, FeedBackActivity.class };
		// rows and screens pair up by index. finishAbove returns to main after each one, so every
		// tap lands on the settings screen again.
		for (int i = 0; i < rows.length; i++) {
			opens(settings.findViewById(rows[i]), screens[i].asSubclass(Activity.class));
			host.finishAbove(main(host));
		}
		// the vendor's feedback screen, on send, gets the bound number and the uid from the app
		UMFeedbackService.submit(settings);
		assertEquals(UserSetting.getBindnum(), UMFeedbackService.getContactMap().get("phone"));
		assertEquals(UserSetting.getUid(), UMFeedbackService.getRemarkMap().get("uid"));

		tap(settings.findViewById(R.id.setting_consulting_service_layout));
		// The consulting row starts a call intent directly.
		assertStarted(Intent.ACTION_CALL, "tel:012345678900");
	}

	@Test
	public void messageCenterShowsServerMessagesAndClearsTheDotOnceAllAreRead() {
		host.backend.publishMessage("2", "系统通知", "第一条", null);
		host.backend.publishMessage("1", "优惠活动", "充值送话费", "2030-01-01 00:00:00");
		host.backend.publishMessage("2", "维护通知", "第二条", null);
		settings = settings(host);
		// All three published messages end up in DbMsg.
		assertTrue(host.until(() -> new DbMsg(settings).getAll().size() == 3, 10_000));
		// Leaving twice and coming back must not clear either unread dot.
		for (int i = 0; i < 2; i++) { // away and back: both dots stay while messages are unread
			opens(settings.findViewById(R.id.setting_help_info_layout), HelpActivity.class);
			host.finishAbove(main(host));
		}
		View tabDot = main(host).getTabHost().getCurrentTabView().findViewById(R.id.main_tab_msg_new);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_new_msg_remind).getVisibility());
		assertEquals(View.VISIBLE, tabDot.getVisibility());
		MessageCenterActivity center = opens(settings.findViewById(R.id.setting_message_center_layout),
				MessageCenterActivity.class);
		ListView list = center.findViewById(R.id.msglistView);
		List<String> heads = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			heads.add(((Msg) list.getItemAtPosition(i)).getHead());
		}
		// The list is not in publish order: the offer comes first, then the later of the two
		// type-2 messages before the earlier one.
		assertEquals(List.of("优惠活动", "维护通知", "系统通知"), heads);

		// The first click shows the body of position 1 and the second hides it. The new flag stays
		// until position 2 is also clicked.
		click(list, 1);
		assertTrue(host.until(() -> Host.texts(center).contains("第二条"), 2_000));
		click(list, 1);
		assertTrue(host.until(() -> !Host.texts(center).contains("第二条"), 2_000));
		assertTrue(MsgSetting.isNewMsg());
		click(list, 2);
		assertFalse(MsgSetting.isNewMsg());

		// Menu choice 0 on a message opens the browser at the app's address. Choice 1 asks to
		// delete, and yes removes it; three rounds empty the list.
		longPress(list, 0, 0);
		assertStarted(Intent.ACTION_VIEW, "http://www.ipcall.example");
		for (int n = 3; n > 0; n--) {
			longPress(list, 0, 1);
			yes(ShadowDialog.getLatestDialog());
			assertEquals(n - 1, list.getCount());
		}
		assertEquals(View.VISIBLE, center.findViewById(R.id.msg_empty_text).getVisibility());
		host.finishAbove(main(host));
		// Back on settings, the settings dot and the tab dot are both gone because nothing unread
		// is left.
		assertEquals(View.GONE, settings.findViewById(R.id.setting_new_msg_remind).getVisibility());
		assertEquals(View.GONE, tabDot.getVisibility());
	}

	@Test
	public void settingsUpdateCheckTellsNewestOrOpensTheNewVersionInTheBrowser() throws Exception {
		settings = settings(host);
		View row = settings.findViewById(R.id.setting_check_update_layout);
		Dialog d = dialog(() -> tap(row));
		assertEquals("当前已是最新版本", message(d));
		d.dismiss();

		// cancelling the check cancels it: no answer comes after (a server that holds its answer)
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			String port = System.getProperty("http.proxyPort");
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			tap(row);
			Dialog fetching = ShadowDialog.getLatestDialog();
			fetching.cancel();
			host.until(() -> false, 1_000);
			System.setProperty("http.proxyPort", port);
			// Even a second later, the latest dialog is still the cancelled progress dialog, so no
			// result arrived.
			assertSame(fetching, ShadowDialog.getLatestDialog());
		}
		host.settle(10_000);
		// Settling longer still brings no answer dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);

		host.backend.publishVersion("2.2.0", NOTE);
		d = dialog(() -> tap(row));
		assertEquals(NOTE, message(d));
		d = dialog(() -> yes(ShadowDialog.getLatestDialog()));
		// With storage not mounted, yes on the offer gives the sd-card-not-ready message instead
		// of a download.
		assertEquals(settings.getString(R.string.update_sdcard_not_ready), message(d));
		yes(d);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		yes(dialog(() -> tap(row)));
		// With storage mounted, the settings row opens the package address from the backend's port
		// in the browser.
		assertTrue(lastStarted().getDataString().endsWith(":" + host.backend.port() + "/download/update-2.2.0.apk"));
		assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());

		// a forced update (err 4): the server's note, then the browser
		while (shadowOf(host.app).getNextStartedActivity() != null) {
		}
		host.backend.forceUpdate(true);
		d = dialog(() -> tap(row));
		// A forced update changes the dialog title to the forced-update string but still shows the
		// server's note.
		assertEquals(settings.getString(R.string.resphandler_update), ((TextView) d.findViewById(R.id.dialog_title_text)).getText().toString());
		assertEquals(NOTE, message(d));
		yes(d);
		assertTrue(lastStarted().getDataString().endsWith(":" + host.backend.port() + "/download/update-2.2.0.apk"));
	}

	@Test
	public void otherScreenDownloadsTheNewVersionAndOffersToInstallIt() throws Exception {
		host.backend.publishVersion("2.2.0", NOTE);
		settings = settings(host);
		Activity other = opens(settings.findViewById(R.id.setting_more_layout), OtherActivity.class);
		View row = other.findViewById(R.id.setting_other_check_update_layout);
		Dialog d = dialog(() -> tap(row));
		assertEquals(NOTE, message(d));
		// On this screen, yes downloads the package itself rather than opening a browser.
		d = dialog(() -> yes(ShadowDialog.getLatestDialog()));
		assertEquals(other.getString(R.string.update_sdcard_not_ready), message(d));
		yes(d);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dialog(() -> tap(row));
		d = dialog(() -> yes(ShadowDialog.getLatestDialog()));
		// The download lands in sqtDownload on external storage with the server's body, and then
		// install is offered.
		assertEquals(other.getString(R.string.confirm_install), message(d));
		File apk = new File(Environment.getExternalStorageDirectory(), "sqtDownload/update-2.2.0.apk");
		assertEquals("stand-in update package update-2.2.0.apk", Files.readString(apk.toPath()));
		yes(d);
		// Install starts a view of the saved file with the package-archive MIME type.
		assertEquals(apk.getPath(), lastStarted().getData().getPath());
		assertEquals("application/vnd.android.package-archive", lastStarted().getType());
	}

	@Test
	public void callerIdShowsTheCurrentServiceAndChangesIt() {
		settings = settings(host);
		ShowNumberActivity screen = opens(settings.findViewById(R.id.setting_call_out_show_number_layout),
				ShowNumberActivity.class);
		RadioGroup menu = screen.findViewById(R.id.menu);
		TextView now = screen.findViewById(R.id.show_number_open_info);
		String tip = screen.getString(R.string.business_text_show_tip);
		// before the services arrive nothing can be chosen, and OK sends nothing
		screen.findViewById(R.id.show_number_btn).performClick();
		// Before the choices load, OK shows no BaseDialog. Three choices then arrive, and the info
		// line shows the tip and the current service.
		assertTrue(host.until(() -> menu.getChildCount() == 3, 5_000));
		host.settle(2_000);
		assertFalse(ShadowDialog.getLatestDialog() instanceof BaseDialog);
		assertEquals(tip + "不显示号码", now.getText().toString());

		// Choosing the second option and pressing OK stores business set 1, updates the info line
		// and confirms with a toast.
		menu.getChildAt(1).performClick();
		screen.findViewById(R.id.show_number_btn).performClick();
		assertTrue(host.until(() -> "1".equals(UserSetting.getBusinessSet()), 5_000));
		assertEquals(tip + "显示本机号码", now.getText().toString());
		assertTrue(host.until(() -> "已设置为显示本机号码".equals(ShadowToast.getTextOfLatestToast()), 2_000));
	}

	@Test
	public void helpByModelAndTheLogViewerWithClearLog() throws Exception {
		settings = settings(host);
		HelpActivity help = opens(settings.findViewById(R.id.setting_help_info_layout), HelpActivity.class);
		ExpandableListView qa = help.findViewById(R.id.help_expandableListView);
		assertTrue(qa.getExpandableListAdapter().getGroupCount() > 1);
		// Each answer is a child map under key "t", and it starts with the answer prefix.
		String answer = ((java.util.Map<?, ?>) qa.getExpandableListAdapter().getChild(0, 0)).get("t").toString();
		assertTrue(answer.startsWith("答："));
		// the questions are readable on the screen's background
		int back = ((ColorDrawable) help.findViewById(R.id.help_activity_layout).getBackground()).getColor();
		int text = ((TextView) qa.getChildAt(0).findViewById(android.R.id.text1)).getCurrentTextColor();
		// Background and text luminance, each on a 0 to 1 scale, must differ by more than 0.5.
		assertTrue(Math.abs(Color.luminance(back) - Color.luminance(text)) > 0.5f);
		// Clicking the first group shows its answer on the screen.
		qa.performItemClick(qa.getChildAt(0), 0, qa.getItemIdAtPosition(0));
		assertTrue(host.until(() -> Host.texts(host.top()).contains(answer), 2_000));
		host.finishAbove(main(host));

		// With model C8500, both the settings help row and the other screen's help row open the
		// simple help screen.
		ShadowBuild.setModel("C8500");
		TextView simple = opens(settings.findViewById(R.id.setting_help_info_layout), HelpSimpleActivity.class)
				.findViewById(R.id.help_text);
		assertTrue(simple.getText().length() > 0);
		host.finishAbove(main(host));
		Activity other = opens(settings.findViewById(R.id.setting_more_layout), OtherActivity.class);
		tap(other.findViewById(R.id.setting_other_help_info_layout));
		assertTrue(host.until(() -> host.top() instanceof HelpSimpleActivity, 2_000));
		host.finishAbove(main(host));

		// the number fetch writes the log
		assertTrue(host.until(() -> LogUtil.getFile().exists(), 20_000));
		TextView log = opens(settings.findViewById(R.id.setting_local_phone_number_layouts), LogActivity.class)
				.findViewById(R.id.LogViewText);
		// The viewer shows the file's text unchanged, beginning with the "---- " header.
		assertEquals(Files.readString(LogUtil.getFile().toPath()), log.getText().toString());
		assertTrue(log.getText().toString().startsWith("---- "));
		host.finishAbove(main(host));
		// The layoutss row deletes the log file, after which the viewer shows empty text.
		tap(settings.findViewById(R.id.setting_local_phone_number_layoutss));
		assertFalse(LogUtil.getFile().exists());
		log = opens(settings.findViewById(R.id.setting_local_phone_number_layouts), LogActivity.class)
				.findViewById(R.id.LogViewText);
		assertEquals("", log.getText().toString());
	}

	@Test
	public void aboutShowsTheVersionCopiesTheQqNumberAndCallsTheService() {
		settings = settings(host);
		Activity about = opens(settings.findViewById(R.id.setting_about_us_layout), AboutUsActivity.class);
		// The about screen shows the app version followed by the version suffix.
		assertTrue(Host.texts(about).contains("2.1.0版"));
		Dialog d = dialog(() -> about.findViewById(R.id.about_us_qq_layout).performClick());
		assertEquals("您已复制该QQ号码！", message(d));
		// The copied number is on the system clipboard as the primary clip's first item.
		assertEquals("4000000000", about.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		yes(d);
		about.findViewById(R.id.about_us_service_layout).performClick();
		assertStarted(Intent.ACTION_CALL, "tel:012345678900");
	}

	// ---- a user's hands on the screens ----

	/** Starts the app as a user does, waits for its account and shows the Settings tab. */
	static SettingActivity settings(Host host) {
		host.launch();
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getUid()), 15_000));
		// Assumes launch shows exactly one screen before main, the splash at index 0.
		MainActivity main = (MainActivity) host.shown.get(1);
		host.finishAbove(main);
		main.getTabHost().setCurrentTabByTag("more");
		host.step();
		// The tab's screen is the LocalActivityManager's current activity once step has run the
		// tab switch.
		return (SettingActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	static MainActivity main(Host host) {
		// Assumes main is first in the host's activity list, which holds while the other screens
		// sit above it.
		return (MainActivity) host.activities().get(0);
	}

	/** A finger down and up on the view (the screens act on touch or on click). */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Targets the view's center, so both events fall inside its bounds.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the row and waits for the screen it opens. */
	<T extends Activity> T opens(View row, Class<T> c) {
		return opens(host, () -> tap(row), c);
	}

	static <T extends Activity> T opens(Host host, Runnable action, Class<T> c) {
		// Only screens shown after this index count, so an older screen of the same class is never
		// returned.
		int from = host.shown.size();
		action.run();
		Supplier<T> found = () -> {
			// Copies the sublist on each poll, because the host adds screens while the app runs.
			for (Activity a : new ArrayList<>(host.shown.subList(from, host.shown.size()))) {
				if (c.isInstance(a)) {
					return c.cast(a);
				}
			}
			return null;
		};
		assertTrue("opens " + c.getSimpleName(), host.until(() -> found.get() != null, 5_000));
		return found.get();
	}

	void click(ListView list, int position) {
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		host.step();
	}

	/** A long press on the message, then the choice in the menu it opens. */
	void longPress(ListView list, int position, int choice) {
		// Calls the long-click listener directly, and the resulting menu must be a new BaseDialog.
		Dialog menu = dialog(() -> list.getOnItemLongClickListener().onItemLongClick(list,
				list.getChildAt(position), position, list.getItemIdAtPosition(position)));
		ViewGroup content = menu.findViewById(R.id.dialog_content);
		// The options list is the last child of the menu's content.
		ListView options = (ListView) content.getChildAt(content.getChildCount() - 1);
		// A null view is enough here: the listener uses only the position and id.
		options.performItemClick(null, choice, choice);
		host.step();
	}

	/** Runs the action and waits for the app's next dialog of its own kind. */
	Dialog dialog(Runnable action) {
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		// Accepts only a dialog that is new, of the app's BaseDialog kind, and showing. Progress
		// dialogs and the previous dialog never count.
		assertTrue("a dialog", host.until(() -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof BaseDialog && ShadowDialog.getLatestDialog().isShowing(), 10_000));
		return ShadowDialog.getLatestDialog();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.dialog_message_tv)).getText().toString();
	}

	void yes(Dialog d) {
		d.findViewById(R.id.dialog_yes).performClick();
		// step lets the click's follow-up work run before the caller asserts.
		host.step();
	}

	/** The intent the app started last (the host only logs those for other apps). */
	Intent lastStarted() {
		// step first, so any start posted to the looper has happened. peek leaves the intent
		// queued for later checks.
		host.step();
		return shadowOf(host.app).peekNextStartedActivity();
	}

	void assertStarted(String action, String data) {
		Intent i = lastStarted();
		assertEquals(action, i.getAction());
		assertEquals(data, i.getDataString());
	}
}
