/*
 * Drives the dial tab under Robolectric as a user would: the number pad with its tones, T9 search
 * of contacts, the grouped call log, and the account drawer with the version offer. setUp starts a
 * fresh Host and resets static call state, and start(account) launches the app and waits until the
 * main screen exists and, when asked, until registration or number binding has finished. Helpers
 * press views, tap popup items and confirm dialogs, and most of them call host.step afterwards so
 * queued work runs before assertions. The dial field holds the main screen's current child and is
 * set by start.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.DialActivity;
import cn.calvoro.ipcall.activity.GiftActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.contact.ContactLoader;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.service.ServiceFlags;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.util.Strings;

import net.ot24.sip.ua.SipManager;

/** The dial tab's jobs: the pad, T9 search, the call log and the account drawer. */
@RunWith(RobolectricTestRunner.class)
public class DialJobsTest {
	Host host;
	MainActivity main;
	DialActivity dial;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
		// A new process: the app's call state as the classes declare it.
		ReflectionHelpers.setStaticField(SQTSipManger.class, "sqtsipmanger", null);
		ReflectionHelpers.setStaticField(ServiceFlags.class, "instance", null);
		MainActivity.SIPState = MainActivity.SIPFAILED;
		DialActivity.isUpdateCallLog = true;
	}

	@After
	public void tearDown() {
		// Sets the server-down flag back to false before the host stops.
		SipManager.setServerDown(false);
		host.stop();
	}

	@Test
	public void padTypesWithTonesDeletesClearsAndAddsTheNumberToContacts() {
		start(0);
		// The dial tab's own button hides the pad and shows it again.
		View dialTab = main.getTabHost().getTabWidget().getChildAt(0);
		TextView dialTabTitle = dialTab.findViewById(R.id.main_tab_title);
		// The dial tab's title reads "收起" while the pad is showing and "展开" while it is hidden.
		assertEquals("收起", dialTabTitle.getText().toString());
		touch(dialTab);
		assertEquals(View.GONE, dial.findViewById(R.id.main_dial_pad_layout).getVisibility());
		assertEquals("展开", dialTabTitle.getText().toString());
		touch(dialTab);
		assertEquals(View.VISIBLE, dial.findViewById(R.id.main_dial_pad_layout).getVisibility());
		// All five keys are clicked before a single step; the digits and their tones follow in
		// pressing order.
		press(dial, R.id.num_1, R.id.num_3, R.id.num_8, R.id.num_star, R.id.num_jing);
		assertEquals("138*#", digits());
		assertTrue(host.until(() -> tones().size() == 5, 2_000));
		// Tone 3 belongs to the fourth key, the star, so it must be TONE_DTMF_S.
		assertEquals(ToneGenerator.TONE_DTMF_S, (int) tones().get(3));
		// Another tab pauses the dial tab and releases the tone player; coming back sets it up again.
		main.getTabHost().setCurrentTabByTag("more");
		host.step();
		main.getTabHost().setCurrentTabByTag("dial");
		host.step();
		press(dial, R.id.num_5);
		// The sixth tone plays only if the tone player was set up again after the tab came back.
		assertTrue(host.until(() -> tones().size() == 6 && tones().get(5) == ToneGenerator.TONE_DTMF_5, 2_000));

		// The digits are "138*#5" here, so two deletes leave "138*".
		press(dial, R.id.num_delete, R.id.num_delete);
		assertEquals("138*", digits());
		press(dial, R.id.num_delete, R.id.num_delete);
		dial.findViewById(R.id.num_contact).performClick();
		Intent edit = shadowOf(dial).peekNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
		// After two more deletes "13" is left, and the add-contact intent carries it in the
		// "phone" extra.
		assertEquals("13", edit.getStringExtra("phone"));
		host.step();
		// A long press on delete clears every digit at once.
		dial.findViewById(R.id.num_delete).performLongClick();
		assertEquals("", digits());
		press(dial, R.id.num_contact);
		// With nothing typed, the contact button only shows a toast.
		assertEquals("诶~填个号码吧？", ShadowToast.getTextOfLatestToast());

		// the app is closed: the tone player's thread ends with its screen
		Thread tonePlayer = ReflectionHelpers.getField(dial, "mTonePlayer");
		host.finishAbove(null);
		assertTrue(dial.isDestroyed());
		assertTrue(host.until(() -> !tonePlayer.isAlive(), 2_000));
	}

	@Test
	public void typedDigitsFindContactsBestFirstAndTappingOneCallsIt() {
		host.contacts.addContact("张三", null, "13800138000");
		host.contacts.addContact("李四", null, "13912340000", "01062345678");
		host.contacts.addContact("金花", null, "15000000000");
		host.contacts.addContact("王五", null, "13354000000");
		// A two-digit number, used later to show that short numbers are not called.
		host.contacts.addContact("查询", null, "95");
		start(0);
		// The phone's contacts exist before the app starts: the app loads them at its start.
		ContactLoader.getInstance().startLoad(host.app);
		assertTrue(host.until(() -> ContactLoader.getInstance().getContacts().size() == 5, 5_000));

		// "54" matches 金花 and 李四 through their pinyin (jin hua, li si) and 王五 through his number;
		// 张三 and 查询 do not match.
		press(dial, R.id.num_5, R.id.num_4);
		ListView list = (ListView) dial.findViewById(R.id.dialer_and_call_logs_contact_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, dial.findViewById(R.id.dialer_call_logs_listView).getVisibility());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(marked(row, R.id.name) + " " + marked(row, R.id.phone));
		}
		// Brackets mark the highlighted part; 李四's row lists both his numbers, separated by a
		// comma.
		assertEquals("[[金花] 15000000000, [李]四 13912340000,01062345678, 王五 133[54]000000]", rows.toString());

		// Row 1 is 李四; with two numbers, the app asks which one to call.
		list.performItemClick(null, 1, 0);
		Dialog choose = ShadowDialog.getLatestDialog();
		assertEquals("选择呼叫号码", ((TextView) choose.findViewById(R.id.dialog_title_text)).getText().toString());
		ListView numberList = list(choose);
		// Item 1 is his second number, which must reach the call screen.
		numberList.performItemClick(null, 1, 1);
		host.step();
		assertTrue(host.top() instanceof SipCallScreenActivity);
		assertEquals("01062345678", host.top().getIntent().getStringExtra(SipCallScreenActivity.CALLEDNUMBER));
		host.finishAbove(main);

		// Numbers shorter than 3 are not called, from the pad or from a contact.
		press(dial, R.id.num_delete);
		press(dial, R.id.num_delete);
		press(dial, R.id.num_9, R.id.num_5, R.id.num_call);
		assertEquals(1, list.getAdapter().getCount());
		// The only match for "95" is 查询, whose number is two digits long, so the call is refused
		// and the main screen stays on top.
		list.performItemClick(null, 0, 0);
		host.step();
		assertEquals("号码有误，请检查后重拨", ShadowToast.getTextOfLatestToast());
		assertEquals(main, host.top());
	}

	@Test
	public void callLogIsGroupedNewestFirstFilteredExpandedAndDeleted() {
		long now = System.currentTimeMillis();
		long day = 24 * 3600 * 1000L;
		start(0);
		host.callLog.addCall("13800138000", "张三", Calls.OUTGOING_TYPE, now - 2 * day, 125);
		host.callLog.addCall("13800138000", "张三", Calls.INCOMING_TYPE, now - 3 * day, 60);
		host.callLog.addCall("13800138000", "张三", Calls.MISSED_TYPE, now - 4 * day, 0);
		long oldest = host.callLog.addCall("13800138000", "张三", Calls.INCOMING_TYPE, now - 5 * day, 5);
		// One minute newer than 张三's newest call, so this number's group comes first.
		host.callLog.addCall("01062345678", null, Calls.MISSED_TYPE, now - 2 * day + 60_000, 0);
		host.callLog.addCall("13912340000", null, Calls.OUTGOING_TYPE, now - 6 * day, 0);
		// The phone's calls change the log: the dial tab reloads it when it shows again.
		main.getTabHost().setCurrentTabByTag("more");
		host.step();
		main.getTabHost().setCurrentTabByTag("dial");
		host.step();
		ExpandableListView log = (ExpandableListView) dial.findViewById(R.id.dialer_call_logs_listView);
		String d2 = new SimpleDateFormat("M/d").format(new Date(now - 2 * day));
		String s4 = new SimpleDateFormat("M/d").format(new Date(now - 4 * day));
		String d6 = new SimpleDateFormat("M/d").format(new Date(now - 6 * day));
		// Groups are newest first; a count in parentheses shows only for a group with more than
		// one call; dates use month/day.
		assertEquals("[01062345678 " + d2 + ", 张三(4) " + d2 + ", 13912340000 " + d6 + "]", groups(log).toString());

		press(dial, R.id.call_log_menu_type_layout);
		menu(R.id.call_log_type_miss);
		assertEquals("未接来电", text(dial, R.id.call_log_menu_type_name));
		// The missed filter keeps one call per group, so 张三 shows no count and his missed call's
		// date.
		assertEquals("[01062345678 " + d2 + ", 张三 " + s4 + "]", groups(log).toString());
		press(dial, R.id.call_log_menu_type_layout);
		menu(R.id.call_log_type_all);
		assertEquals(3, groups(log).size());

		// Expanding 张三 shows his three newest calls and the row that opens all of them.
		groupRow(log, 1).findViewById(R.id.call_log_right_layout).performClick();
		host.step();
		assertTrue(log.isGroupExpanded(1));
		ViewGroup calls = (ViewGroup) log.getExpandableListAdapter().getChildView(1, 0, true, null, log)
				.findViewById(R.id.children_layout);
		// Durations of 125 s and 60 s show as minutes and seconds; the missed call shows its ring
		// time of 0 seconds.
		assertEquals("[通话时长： 2分5秒, 通话时长： 1分, 响铃： 0秒, 全部通话记录]", durations(calls).toString());
		// Child 6 of this layout is the row that opens all of 张三's records.
		calls.getChildAt(6).performClick();
		Dialog records = ShadowDialog.getLatestDialog();
		ListView recordList = list(records);
		assertEquals(4, recordList.getAdapter().getCount());
		// The records are newest first, so item 3 is the oldest call; confirming deletes it from
		// the call log.
		recordList.performItemClick(null, 3, 3);
		yes(ShadowDialog.getLatestDialog());
		assertFalse(records.isShowing());
		try (Cursor c = host.callLog.query(Calls.CONTENT_URI, null, "_id=" + oldest, null, null)) {
			assertEquals(0, c.getCount());
		}
		assertEquals("张三(3) " + d2, groups(log).get(1));

		// A long press on group 0, the lone 01062345678 call, deletes the whole group after
		// confirmation.
		groupRow(log, 0).findViewById(R.id.call_log_right_layout).performLongClick();
		yes(ShadowDialog.getLatestDialog());
		assertEquals("[张三(3) " + d2 + ", 13912340000 " + d6 + "]", groups(log).toString());
	}

	@Test
	public void drawerShowsTheAccountAndTheServersNewVersionIsOffered() {
		// An earlier test's dial tab offers a version 2 s after its start, from its own timer and on
		// this test's settings; each offer counts towards the two the app makes. Let that pass first.
		host.until(() -> false, 2_100);
		// The backend offers version 9.0.0 with this note from now on.
		host.backend.publishVersion("9.0.0", "修复了一些问题");
		start(UID);
		SlidingDrawer drawer = (SlidingDrawer) dial.findViewById(R.id.detial_layout);
		drawer.animateOpen();
		// The balance arrives from the backend later, so the drawer's text is polled.
		assertTrue(host.until(() -> "基本账户：0.00".equals(text(dial, R.id.dial_title_base_account)), 5_000));
		assertEquals("赠送账户：0.00", text(dial, R.id.dial_title_gift_value));
		assertEquals(": " + UserSetting.getUid(), text(dial, R.id.dial_title_user_ID));
		// A new account shows the vip_new rank icon.
		assertEquals(R.drawable.vip_new, shadowOf(((ImageView) dial.findViewById(R.id.dial_title_rank_icon))
				.getDrawable()).getCreatedFromResId());
		// The registration gift waits: the button opens the gifts.
		press(dial, R.id.dial_charge_btn);
		assertEquals(GiftActivity.class, host.top().getClass());
		host.finishAbove(main);

		// The version check in Settings finds the new version; the user leaves it for later.
		main.getTabHost().setCurrentTabByTag("more");
		host.step();
		touch(main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.setting_check_update_layout));
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& "发现新版本".equals(dialogTitle(ShadowDialog.getLatestDialog())), 5_000));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		// The next start of the app offers it on the dial tab.
		host.finishAbove(null);
		start(0);
		// the new dial tab's own offer (the first start's timer may still show one on its closed tab)
		assertTrue(host.until(() -> "有新的版本".equals(dialogTitle(ShadowDialog.getLatestDialog()))
				&& ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == dial, 5_000));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("修复了一些问题", ((TextView) offer.findViewById(R.id.dialog_message_tv)).getText().toString());
		String url = AppSetting.getVerUrl();
		int from = host.log.size();
		yes(offer);
		// Only the log entries written after the tap are searched; the intent opens the offered
		// URL in another app.
		assertTrue(host.log.subList(from, host.log.size()).contains("for another app: " + new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
		// The stored update URL is cleared once the user takes the offer.
		assertEquals("", AppSetting.getVerUrl());
	}

	// ---- helpers ----

	static final int UID = 1, NUMBER = 2;

	/** Starts the app from the launcher: to its main screen (0), registered (UID), its number bound (NUMBER). */
	void start(int account) {
		host.launch();
		assertTrue(host.until(() -> find(MainActivity.class) != null
				&& (account < UID || Strings.notEmpty(UserSetting.getUid()))
				&& (account < NUMBER || Strings.notEmpty(UserSetting.getBindnum())), 30_000));
		main = find(MainActivity.class);
		host.finishAbove(main);
		dial = (DialActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T find(Class<T> c) {
		// Returns the first activity in the host's order that is an instance of the class, or null
		// when none is.
		for (Activity a : host.activities()) {
			if (c.isInstance(a)) {
				return (T) a;
			}
		}
		return null;
	}

	/** The list a dialog shows. */
	static ListView list(Dialog d) {
		// May return null when the dialog holds no ListView with an adapter.
		return list(d.findViewById(R.id.dialog_content));
	}

	static ListView list(View v) {
		// Depth first: a ListView is returned only once it has an adapter; otherwise its children
		// are searched.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	void press(Activity a, int... ids) {
		// Every view is clicked before the single step, so the effects of all the clicks run
		// together.
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
		host.step();
	}

	/** Taps an item of the call-log filter menu that the selector shows. */
	void menu(int id) {
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		host.step();
	}

	static String dialogTitle(Dialog d) {
		// Returns null when there is no dialog or it has no title view, so it is safe to poll
		// before a dialog exists.
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.dialog_title_text);
		return t == null ? null : t.getText().toString();
	}

	void yes(Dialog d) {
		d.findViewById(R.id.dialog_yes).performClick();
		host.step();
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// The up comes 50 ms after the down at the same point; no step runs afterwards, so callers
		// step when they need to.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String digits() {
		return text(dial, R.id.dialer_and_call_logs_title);
	}

	static List<Integer> tones() {
		List<Integer> out = new ArrayList<>();
		// Every tone Robolectric recorded, in playing order; earlier tests' tones count too unless
		// the shadow resets them.
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) {
			out.add(t.type());
		}
		return out;
	}

	/** The text of a row's view, its highlighted part in brackets. */
	static String marked(View row, int id) {
		CharSequence t = ((TextView) row.findViewById(id)).getText();
		// Only the first span is marked; text without spans comes back unchanged.
		if (!(t instanceof Spanned) || ((Spanned) t).getSpans(0, t.length(), Object.class).length == 0) {
			return t.toString();
		}
		Spanned s = (Spanned) t;
		Object span = s.getSpans(0, t.length(), Object.class)[0];
		int a = s.getSpanStart(span), b = s.getSpanEnd(span);
		return t.subSequence(0, a) + "[" + t.subSequence(a, b) + "]" + t.subSequence(b, t.length());
	}

	/** A group's call rows by their duration text, and the row for all of them. */
	static List<String> durations(ViewGroup calls) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < calls.getChildCount(); i++) {
			View row = calls.getChildAt(i);
			if (row instanceof ViewGroup) {
				// Call rows are view groups whose third child holds the duration; the plain text
				// row is the "all records" row; other children are skipped.
				out.add(((TextView) ((ViewGroup) row).getChildAt(2)).getText().toString());
			} else if (row instanceof TextView) {
				out.add(((TextView) row).getText().toString());
			}
		}
		return out;
	}

	View groupRow(ExpandableListView log, int group) {
		// Builds a fresh row from the adapter, so it reflects the current data even when the row
		// is not on screen.
		return log.getExpandableListAdapter().getGroupView(group, log.isGroupExpanded(group), null, log);
	}

	/** Each group as the row shows it: name (or number), count and date. */
	List<String> groups(ExpandableListView log) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < log.getExpandableListAdapter().getGroupCount(); i++) {
			View row = groupRow(log, i);
			// Name and count are joined with no space between them, then a space and the date,
			// such as "张三(4) 3/5".
			out.add(((TextView) row.findViewById(R.id.call_log_name)).getText() + ""
					+ ((TextView) row.findViewById(R.id.call_log_count)).getText() + " "
					+ ((TextView) row.findViewById(R.id.call_log_date)).getText());
		}
		return out;
	}
}
