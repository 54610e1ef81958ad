/*
 * Drives the app's contact features end to end under Robolectric, through a Host that owns the
 * fake phone contacts, the backend and the activity stack. Each test adds contacts to
 * host.contacts, opens the app with startApp or contactTab, then acts through click, pick, touch
 * and popupButton, which all call host.step so queued work runs before the next assertion.
 * Outcomes that arrive later, such as loaded lists, photos and sent messages, are polled with
 * host.until(condition, timeout). startApp sets the main field, which tab and finishAbove calls
 * rely on, so it must run before them.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.AccountActivity;
import cn.calvoro.ipcall.activity.CallFriendsActivity;
import cn.calvoro.ipcall.activity.ContactCallOrSmsToFriendActivity;
import cn.calvoro.ipcall.activity.ContactScreenActivity;
import cn.calvoro.ipcall.activity.GroupCallActivity;
import cn.calvoro.ipcall.activity.SmsListActivity;
import cn.calvoro.ipcall.activity.SmsSendActivity;
import cn.calvoro.ipcall.activity.ContactActivity;
import cn.calvoro.ipcall.activity.ContactDetailActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.RecommendActivity;
import cn.calvoro.ipcall.activity.SipCallScreenActivity;
import cn.calvoro.ipcall.contact.PhotoCacher;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

/**
 * The contact jobs run as a user runs them: the contacts tab, the contact details, the photo menu,
 * an SMS through the server, a group call and the recommendation.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
	/**
	 * Phone numbers shared by the tests; where 李四 is added with two numbers, LI is his first and
	 * LI2 his second.
	 */
	static final String LI = "13800000001", LI2 = "13800000002", ZHANG = "13800000003";

	Host host;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// A fresh host for each test; tearDown stops it, so no screens or contacts carry over.
		host = Host.start();
		// a new process: no photos known yet
		((Map<?, ?>) ReflectionHelpers.getField(PhotoCacher.getInstance(), "mPhotos")).clear();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void browseSortedByPinyinJumpWithTheBarAndReloadOnceAfterAChange() {
		// contactTab runs before any contact exists, so the empty-list view must be showing at
		// this point.
		ContactActivity contacts = contactTab();
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.contact_no_contact).getVisibility());

		host.contacts.addContact("张三", photo(), ZHANG);
		host.contacts.addContact("王五", null, "13800000004");
		host.contacts.addContact("Alice", null, "13800000005");
		host.contacts.addContact("赵六", null, "13800000006");
		host.contacts.addContact("李四", null, LI, LI2);
		// Ten Zoe contacts bring the total to 15, the count the list must reach below.
		for (int i = 0; i < 10; i++) {
			host.contacts.addContact("Zoe" + i, null, "1390000000" + i);
		}
		// Runs the contact-change work; the adapter read next is the one built before the change,
		// for the comparison further down.
		host.step();
		Object before = ReflectionHelpers.getField(contacts, "adapter");
		// Leaving the tab and coming back is what makes the contacts tab show again and reload
		// after the change.
		tab("dial");
		tab("contact");
		ListView list = contacts.findViewById(R.id.contact_listView);
		assertTrue(host.until(() -> list.getCount() == 15, 10_000));
		assertEquals(View.GONE, contacts.findViewById(R.id.contact_no_contact).getVisibility());
		// Chinese names sort by their pinyin among the Latin names: Alice, Li, Wang, Zhang, Zhao,
		// then Zoe0, because "Zo" comes after "Zh".
		assertEquals("[Alice, 李四, 王五, 张三, 赵六, Zoe0]", names(list, R.id.contact_item_name, 6).toString());
		// Row 3 is 张三, the only contact with a photo; the photo loads later, so this waits until
		// the image background is no longer the default resource.
		assertTrue(host.until(() -> fromResource(row(list, 3), R.id.contact_item_img) != R.drawable.contact_item_default, 5_000));
		// Row 2 is 王五, who has no photo, so his row keeps the default image.
		assertEquals(R.drawable.contact_item_default, fromResource(row(list, 2), R.id.contact_item_img));

		View bar = contacts.findViewById(R.id.contact_quickbar);
		// The bar is treated as 28 equal slots; 23.5/28 of its height is the middle of slot 23,
		// which the code marks as W. 王五 is the first W name, at position 2.
		touch(bar, 23.5f / 28 * bar.getHeight()); // W
		assertTrue(host.until(() -> list.getFirstVisiblePosition() == 2, 2_000));
		touch(bar, 26.5f / 28 * bar.getHeight()); // Z: the hot words are the name heads under Z
		// Under Z the hot words are 张 and 赵; tapping 赵 scrolls to 赵六 at position 4.
		click(byText(contacts.findViewById(R.id.contact_hotwork_layout), "赵"));
		assertTrue(host.until(() -> list.getFirstVisiblePosition() == 4, 2_000));

		// The change made the tab build a new adapter; the tab switch that follows, with no change
		// in between, must keep this same one.
		Object reloaded = ReflectionHelpers.getField(contacts, "adapter");
		assertNotSame(before, reloaded);
		tab("dial");
		tab("contact");
		host.settle(2_000);
		assertSame(reloaded, ReflectionHelpers.getField(contacts, "adapter"));
	}

	@Test
	public void detailsCallTheLeftHalfTextTheRightHalfAndRecommendTheChosenNumbers() {
		host.contacts.addContact("李四", photo(), LI, LI2);
		ListView list = contactTab().findViewById(R.id.contact_listView);
		assertTrue(host.until(() -> list.getCount() == 1, 5_000));
		pick(list, 0);
		ContactDetailActivity detail = (ContactDetailActivity) host.top();
		assertEquals("李四", text(detail, R.id.contact_detail_name_textView));
		ImageView photo = detail.findViewById(R.id.contact_detail_photo);
		// photo() makes a 48-pixel-wide bitmap, so a width of 48 shows the contact's own photo is
		// displayed.
		assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // the contact's, not the default
		ListView numbers = detail.findViewById(R.id.contact_detail_numbers_listView);
		assertEquals("[" + LI + ", " + LI2 + "]", names(numbers, R.id.contact_detail_item_number, 2).toString());

		// The left half of a number row calls that number; row 1 holds LI2, which reaches the call
		// screen as CALLEDNUMBER.
		click(row(numbers, 1).findViewById(R.id.contact_detail_number_layout_left));
		assertEquals(LI2, host.top().getIntent().getStringExtra(SipCallScreenActivity.CALLEDNUMBER));
		// Closes the call screen so the details screen is on top again.
		host.finishAbove(detail);
		click(row(numbers, 0).findViewById(R.id.contact_detail_number_layout_right));
		// The SMS intent goes to another app, so it is read from the started-activity queue rather
		// than from the top screen.
		Intent sms = shadowOf(host.app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + LI, sms.getDataString());

		click(detail.findViewById(R.id.contact_detail_recommend_button));
		Dialog choose = ShadowDialog.getLatestDialog();
		// Ticking every checkbox in the dialog selects both of 李四's numbers.
		for (View box : all(choose.findViewById(R.id.dialog_content), R.id.contact_sms_checkBox)) {
			click(box);
		}
		click(choose.findViewById(R.id.dialog_yes));
		RecommendActivity recommend = (RecommendActivity) host.top();
		// Each chosen number is written as " ;###<number>;", the entries joined in list order.
		assertEquals(" ;###" + LI + "; ;###" + LI2 + ";", text(recommend, R.id.recommend_send_smspeople_edit));
	}

	@Test
	public void photoMenuCallsAndRecommendsTheChosenNumber() {
		host.contacts.addContact("李四", null, LI, LI2);
		ContactActivity contacts = contactTab();
		ListView list = contacts.findViewById(R.id.contact_listView);
		assertTrue(host.until(() -> list.getCount() == 1, 5_000));

		popupButton(list, 0, R.id.contact_item_img_popup_phone);
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		// The number dialog's title is the call label, two spaces, then the contact's name.
		assertEquals("呼叫  李四", shadowOf(numbers).getTitle().toString());
		// Item 1 is LI2, so the call must go to the second number.
		shadowOf(numbers).clickOnItem(1);
		host.step();
		assertEquals(LI2, host.top().getIntent().getStringExtra(SipCallScreenActivity.CALLEDNUMBER));
		host.finishAbove(main);

		popupButton(list, 0, R.id.contact_item_img_popup_recommend);
		// Item 0 is LI; the recommendation goes out directly through SmsManager with the
		// setting_recommend text, with no screen opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		assertEquals(LI, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(main.getString(R.string.setting_recommend),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("向" + LI + "发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsThroughTheServerWithItsChecksThenTheSentHistory() {
		// addContact returns the contact's id, which the SMS recipient field uses in place of a
		// number.
		long zhang = host.contacts.addContact("张三", null, ZHANG);
		long li = host.contacts.addContact("李四", null, LI, LI2);
		ListView list = contactTab().findViewById(R.id.contact_listView);
		assertTrue(host.until(() -> list.getCount() == 2, 10_000));
		// Sorted by pinyin, 李四 is row 0 and 张三 row 1, so this opens 张三's menu.
		popupButton(list, 1, R.id.contact_item_img_popup_message);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
		SmsSendActivity send = (SmsSendActivity) host.top();
		EditText to = send.findViewById(R.id.sms_send_smspeople_edit);
		// The recipient field holds " ;###<contact id>;", here 张三's id.
		assertEquals(" ;###" + zhang + ";", to.getText().toString());

		click(send.findViewById(R.id.sms_send_select_contact));
		ContactScreenActivity screen = (ContactScreenActivity) host.top();
		ListView people = screen.findViewById(R.id.contactscreen_list);
		assertTrue(host.until(() -> people.getAdapter() != null, 5_000));
		// Row 0 is 李四, who has two numbers, so a dialog asks which; picking its item 1 chooses LI2
		// and the OK button counts one picked contact.
		pick(people, 0);
		pick(listIn(ShadowDialog.getLatestDialog()), 1);
		assertEquals(send.getString(R.string.ok) + "(1)", text(screen, R.id.contactscreen_ok));
		click(screen.findViewById(R.id.contactscreen_ok));
		assertSame(send, host.top());
		// Returning from the picker appends 李四's entry after 张三's in the same field.
		assertEquals(" ;###" + zhang + "; ;###" + li + ";", to.getText().toString());

		EditText content = send.findViewById(R.id.sms_send_content);
		EditText sign = send.findViewById(R.id.sms_send_sign);
		// With no content the send button only shows the content error.
		assertToast(send, R.id.sms_send_ok, R.string.sms_send_err_content);
		// The content is 68 characters long: three 18-character sentences and 14 more.
		content.setText("周末一起吃饭吧，老地方见，不见不散。周末一起吃饭吧，老地方见，不见不散。周末一起吃饭吧，老地方见，不见不散。周末一起吃饭吧，老地方见，不");
		assertToast(send, R.id.sms_send_ok, R.string.sms_send_err_sign);
		sign.requestFocus();
		sign.setText("小王");
		assertEquals("68(2)", text(send, R.id.sms_send_sms_count)); // the signature counts: 68 + 1 + 2 > 70
		// " 123" is a typed number too short to pass, so the number check fails.
		to.append(" 123");
		assertToast(send, R.id.sms_send_ok, R.string.sms_send_err_num);
		// Replaces the last three characters, "123", with a valid number.
		to.getText().replace(to.length() - 3, to.length(), "13700000007");
		click(send.findViewById(R.id.sms_send_ok));
		assertTrue(host.until(() -> host.top() instanceof SmsListActivity, 10_000));
		String first = content.getText().toString();
		// Each recipient gets the content with the signature appended in parentheses; 李四's message
		// goes to LI2, the number chosen in the picker, not to LI.
		for (String n : new String[] { ZHANG, LI2, "13700000007" }) {
			assertEquals("周末一起吃饭吧，老地方见，不见不散。周末一起吃饭吧，老地方见，不见不散。周末一起吃饭吧，老地方见，不见不散。周末一起吃饭吧，老地方见，不(小王)",
					host.backend.lastSmsTo(n));
		}
		assertEquals(send.getString(R.string.sms_send_ok_show), ShadowToast.getTextOfLatestToast());
		ListView history = host.top().findViewById(R.id.sms_list_listview);
		// The history shows contact names for picked recipients and the number itself for a typed
		// one, each followed by a space.
		assertEquals("张三 李四 13700000007 ", ((TextView) row(history, 0).findViewById(R.id.sms_list_item_smsPeople)).getText().toString());

		click(host.top().findViewById(R.id.sms_list_send_but));
		// The history's send button returns to the same send screen, not a new one.
		assertSame(send, host.top());
		content.setText("第二条");
		sign.requestFocus();
		sign.setText("小王");
		// The recipients were not kept after the first send, so this time the missing-number check
		// fires.
		assertToast(send, R.id.sms_send_ok, R.string.sms_send_err_no_num);
		to.requestFocus();
		to.setText("13700000008");
		click(send.findViewById(R.id.sms_send_ok));
		assertTrue(host.until(() -> host.top() instanceof SmsListActivity, 10_000));
		SmsListActivity sent = (SmsListActivity) host.top();
		ListView rows = sent.findViewById(R.id.sms_list_listview);
		// The history now holds both messages, newest first.
		assertEquals(2, rows.getCount());
		assertEquals("第二条", ((TextView) row(rows, 0).findViewById(R.id.sms_list_item_msg)).getText().toString());

		// A long press on a row asks to delete it; confirming removes only that message.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 0), 0, rows.getItemIdAtPosition(0));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes));
		assertEquals(1, rows.getCount());
		assertTrue(((TextView) row(rows, 0).findViewById(R.id.sms_list_item_msg)).getText().toString().startsWith("周末"));
		// Menu item 1 clears the whole history after confirmation, leaving the empty view showing.
		shadowOf(sent).clickMenuItem(1);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes));
		assertEquals(0, rows.getCount());
		assertEquals(View.VISIBLE, sent.findViewById(R.id.sms_list_no_msg).getVisibility());
	}

	@Test
	public void groupCallWithTypedAndPickedMembersAndItsChecks() {
		host.contacts.addContact("Alice", null, "13800000005");
		// Bob has the phone's own number, which the group call refuses as a member.
		host.contacts.addContact("Bob", null, Host.PHONE_NUMBER);
		host.contacts.addContact("李四", null, LI);
		host.contacts.addContact("王五", null, "13800000004");
		host.contacts.addContact("张三", null, ZHANG);
		// 赵六's number matches the one typed into the grid later, so he is refused as a duplicate.
		host.contacts.addContact("赵六", null, "13700000007");
		contactTab();
		AccountActivity account = (AccountActivity) main.getLocalActivityManager().getCurrentActivity();
		click(account.getTabWidget().getChildTabViewAt(1));
		CallFriendsActivity group = (CallFriendsActivity) account.getLocalActivityManager().getCurrentActivity();
		// Calling with no members only shows the empty-members toast.
		assertToast(group, R.id.call_friend_call, R.string.groupcall_emptypeople);

		GridView grid = group.findViewById(R.id.call_friend_gridView);
		// Tapping the grid's empty slot offers to type a number or pick contacts.
		pick(grid, 0);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.call_friends_inputtablerow));
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.dialog_utils_input_edit)).setText("123");
		click(input.findViewById(R.id.dialog_yes));
		// "123" is rejected as a number, and the dialog stays open for another try.
		assertEquals(group.getString(R.string.groupcall_input_err), ShadowToast.getTextOfLatestToast());
		((EditText) input.findViewById(R.id.dialog_utils_input_edit)).setText("13700000007");
		click(input.findViewById(R.id.dialog_yes));
		// One typed member plus the empty slot gives two grid cells.
		assertEquals(2, grid.getCount());

		pick(grid, 1);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.call_friends_addtablerow));
		ContactCallOrSmsToFriendActivity picker = (ContactCallOrSmsToFriendActivity) host.top();
		ListView people = picker.findViewById(R.id.contactscreen_list);
		assertTrue(host.until(() -> people.getAdapter() != null, 5_000));
		// The picker is sorted Alice, Bob, 李四, 王五, 张三, 赵六; picking Alice, Bob, 王五 and 赵六 makes
		// five with the typed member, so the fifth pick, 张三, is refused.
		for (int i : new int[] { 0, 1, 3, 5, 4 }) {
			pick(people, i);
		}
		assertEquals("最多只能添加5个联系人", ShadowToast.getTextOfLatestToast());
		assertEquals(group.getString(R.string.ok) + "(4)", text(picker, R.id.contactscreen_ok));
		click(picker.findViewById(R.id.contactscreen_ok));
		assertTrue(ShadowToast.showedToast(group.getString(R.string.groupcall_nocallerNum)));
		assertTrue(ShadowToast.showedToast(group.getString(R.string.groupcall_nosameNum)));
		// Bob and 赵六 are dropped, leaving the typed number, Alice and 王五, then the empty slot.
		assertEquals("[13700000007, Alice, 王五,   ]", names(grid, R.id.call_friends_gridview_text, 4).toString());

		pick(grid, 1);
		// Tapping Alice's cell shows its delete button; deleting her leaves three cells.
		click(row(grid, 1).findViewById(R.id.call_friends_gridview_delete));
		assertEquals(3, grid.getCount());
		// Cleared first so the wait below proves the group call set the flag again.
		UserSetting.markisNeedBalance(false);
		click(group.findViewById(R.id.call_friend_call));
		GroupCallActivity call = (GroupCallActivity) host.top();
		assertTrue(host.until(UserSetting::isNeedBalance, 10_000));
		ShadowTelephonyManager phone = shadowOf(call.getSystemService(TelephonyManager.class));
		// Ringing, then off-hook, then idle ends the call, and the app must return to the main
		// screen.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "075500000000");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.until(() -> host.top() == main, 2_000));
	}

	@Test
	public void recommendFromSettingsToPickedAndTypedNumbers() {
		host.contacts.addContact("张三", null, ZHANG);
		host.contacts.addContact("李四", null, LI, LI2);
		for (int i = 0; i < 10; i++) {
			host.contacts.addContact("Zoe" + i, null, "1390000000" + i);
		}
		startApp();
		// a new process: the contacts tab has not been shown
		ReflectionHelpers.setStaticField(ContactActivity.class, "mLastFirstVisible", 0);
		touch(tab("more").findViewById(R.id.setting_recommend_friends_layout), 1);
		RecommendActivity recommend = (RecommendActivity) host.top();
		click(recommend.findViewById(R.id.recommend_send_ok));
		assertEquals("没有号码", ShadowToast.getTextOfLatestToast());

		click(recommend.findViewById(R.id.recommend_send_select_contact));
		ContactCallOrSmsToFriendActivity picker = (ContactCallOrSmsToFriendActivity) host.top();
		ListView people = picker.findViewById(R.id.contactscreen_list);
		assertTrue(host.until(() -> people.getAdapter() != null, 5_000));
		View bar = picker.findViewById(R.id.contact_quickbar);
		touch(bar, 26.5f / 28 * bar.getHeight()); // Z
		// In the picker, 李四 is row 0 and 张三 row 1, the first Z name.
		assertTrue(host.until(() -> people.getFirstVisiblePosition() == 1, 2_000));
		// 张三 is picked first, then 李四, who has two numbers; the dialog's item 1 is LI2.
		pick(people, 1);
		pick(people, 0);
		pick(listIn(ShadowDialog.getLatestDialog()), 1);
		click(picker.findViewById(R.id.contactscreen_ok));
		recommend = (RecommendActivity) host.rotate(); // the screen is made again: its fields keep their text
		EditText to = recommend.findViewById(R.id.recommend_send_smspeople_edit);
		// The numbers appear in list order, LI2 before ZHANG, though 张三 was picked first.
		assertEquals(" ;###" + LI2 + "; ;###" + ZHANG + ";", to.getText().toString());
		((EditText) recommend.findViewById(R.id.recommend_send_content)).setText("一起用网络电话吧");

		// Five digits are too few, so the send is refused with the number-error toast.
		to.append(" 12345");
		click(recommend.findViewById(R.id.recommend_send_ok));
		assertEquals("号码错误", ShadowToast.getTextOfLatestToast());
		to.getText().replace(to.length() - 5, to.length(), "13700000009");
		click(recommend.findViewById(R.id.recommend_send_ok));
		for (String n : new String[] { LI2, ZHANG, "13700000009" }) {
			assertTrue(ShadowToast.showedToast("向" + n + "发送操作完毕"));
		}
		assertEquals("一起用网络电话吧", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The backend records every recommended number as a friend of this account, in the order
		// they were sent.
		assertTrue(host.until(() -> "[13800000002, 13800000003, 13700000009]".equals(friends().toString()), 5_000));
	}

	// ---- the user's hands and eyes ----

	/** Starts the app and lets it register. */
	void startApp() {
		// Registration runs in the background; waiting for both uid and caller means it has
		// finished.
		host.launch();
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getUid()) && Strings.notEmpty(UserSetting.getCaller()), 10_000));
		// The second activity the host recorded is the main screen; finishAbove then closes
		// whatever it opened on top.
		main = (MainActivity) host.shown.get(1);
		host.finishAbove(main);
	}

	/** Starts the app and opens the contacts tab; its list has loaded. */
	ContactActivity contactTab() {
		startApp();
		// The contact tab hosts an AccountActivity, which in turn holds the contacts screen as its
		// current child.
		AccountActivity account = (AccountActivity) tab("contact");
		ContactActivity contacts = (ContactActivity) account.getLocalActivityManager().getCurrentActivity();
		assertTrue(host.until(() -> ((ListView) contacts.findViewById(R.id.contact_listView)).getAdapter() != null, 5_000));
		return contacts;
	}

	Activity tab(String tag) {
		// Switching tabs takes effect only after host.step, so the child read afterwards is the
		// new tab's.
		main.getTabHost().setCurrentTabByTag(tag);
		host.step();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	void popupButton(ListView list, int position, int button) {
		// Tapping a row's photo opens a PopupWindow; the chosen button inside it is then clicked.
		click(row(list, position).findViewById(R.id.contact_item_img));
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		click(popup.getContentView().findViewById(button));
	}

	void assertToast(Activity a, int button, int message) {
		click(a.findViewById(button));
		assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/** The account's recommended friends at the backend stand-in. */
	Object friends() {
		// The backend state is read under its own lock and copied, so the comparison sees a
		// snapshot even while the backend keeps writing.
		Object st = ReflectionHelpers.getField(host.backend, "st");
		synchronized (st) {
			Object account = ((Map<?, ?>) ReflectionHelpers.getField(st, "byUid")).get(UserSetting.getUid());
			return new ArrayList<>((List<?>) ReflectionHelpers.getField(account, "friends"));
		}
	}

	void click(View v) {
		v.performClick();
		host.step();
	}

	void pick(AbsListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		host.step();
	}

	void touch(View v, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, centred horizontally at height y, make one tap; the
		// quick bar reads its letter from y.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, v.getWidth() / 2f, y, 0));
		host.step();
	}

	static View row(AbsListView list, int position) {
		// getChildAt takes the index among the visible rows, so the first visible position is
		// subtracted; a row off screen is null and is built fresh from the adapter.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getAdapter().getView(position, null, list);
	}

	static ListView listIn(Dialog d) {
		// Searches depth first from dialog_content and returns the first ListView that already has
		// an adapter.
		for (View v : all(d.findViewById(R.id.dialog_content), 0)) {
			if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
				return (ListView) v;
			}
		}
		throw new AssertionError("no list");
	}

	/**
	 * Reads the given text view from each of the first n rows, building rows off screen through
	 * row.
	 */
	static List<String> names(AbsListView list, int id, int n) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			out.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return out;
	}

	static int fromResource(View row, int id) {
		// Returns the resource id the image's background drawable was made from, as the
		// Robolectric shadow records it.
		return shadowOf(((ImageView) row.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View byText(View root, String text) {
		for (View v : all(root, 0)) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The views under root with this id (0: all). */
	static List<View> all(View root, int id) {
		List<View> out = new ArrayList<>();
		// An id of 0 matches every view; the root comes before its children, so the order is depth
		// first.
		if (id == 0 || root.getId() == id) {
			out.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(all(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return out;
	}

	static byte[] photo() {
		// A solid 48 by 48 bitmap stored as PNG, the photo bytes given to addContact.
		Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
