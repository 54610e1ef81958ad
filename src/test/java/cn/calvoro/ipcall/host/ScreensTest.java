/*
 * Opens every activity the app's manifest declares under Robolectric and checks that each one
 * shows the views its code looks up. A fresh Host is started before the test and stopped after it.
 * The single test launches the app, waits for a user id, and checks the welcome, main and guide
 * screens. It then checks the main tab host's four tabs, and opens every other screen from
 * MainActivity through an intent or a static start helper. Each screen whose views are checked is
 * recorded by class name in checked, and the test ends by requiring that set to equal the
 * manifest's activity list.
 */
package cn.calvoro.ipcall.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.*;
import cn.calvoro.ipcall.service.MsgDlgActivity;
import cn.calvoro.ipcall.service.MsgDlgService;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.vo.Balance;
import cn.calvoro.ipcall.vo.Sms;
import cn.calvoro.ipcall.vo.SmsPeople;

/**
 * Opens every activity the manifest declares the way its callers open it (their extras, or the tab
 * that holds it) on a registered device, and finds the views its code looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Name and number of the single contact that the test adds; the same values go into every
	 * extra that needs a person.
	 */
	static final String NAME = "张三";
	static final String NUMBER = "13800138000";

	Host host;
	MainActivity main;
	/**
	 * Fully qualified class names of the activities seen so far; a TreeSet, so the final
	 * comparison with the manifest ignores order and duplicates.
	 */
	final TreeSet<String> checked = new TreeSet<>();

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void everyDeclaredScreenOpensWithItsViews() throws Exception {
		// The contact's id (cid) is passed on to screens that take a contact id, such as
		// ContactDetailActivity, SmsSendActivity and RecommendActivity.
		long cid = host.contacts.addContact(NAME, null, NUMBER);
		host.launch();
		// 10_000 is the wait limit given to until; a non-empty uid shows that the startup flow has
		// produced a user id before any screen is opened.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getUid()), 10_000));
		// Relies on the launch showing the welcome screen first, MainActivity second and the guide
		// third; any other order fails this cast or the view checks below.
		main = (MainActivity) host.shown.get(1);
		views(host.shown.get(0), R.id.welcome_main_img);
		views(main, android.R.id.tabhost, R.id.main_tab_animation);
		views(host.shown.get(2), R.id.guide_viewpager, R.id.guide_indicator);
		// Closes everything above main, so each tab switch and each open call below starts from
		// MainActivity alone.
		host.finishAbove(main);

		views(tab("dial"), R.id.dialer_and_call_logs_layout, R.id.dialer_call_logs_listView);
		AccountActivity account = (AccountActivity) tab("contact");
		views(account, android.R.id.tabhost);
		// The contact tab is itself a tab host, so the inner screen with the list is reached
		// through AccountActivity's own LocalActivityManager.
		views(account.getLocalActivityManager().getCurrentActivity(), R.id.contact_listView, R.id.contact_quickbar);
		views(tab("charge"), R.id.charge_scroll, R.id.charge_mobile_item);
		views(tab("more"), R.id.setting_more, R.id.setting_account_ID_item);

		// One SmsPeople built from the added contact, passed as the selected people to
		// ContactCallOrSmsToFriendActivity.
		Sms sms = new Sms();
		sms.setSmsPeople(new SmsPeople[] { new SmsPeople(cid, NAME, NUMBER) });
		open(CallFriendsActivity.class, intent(CallFriendsActivity.class), R.id.call_friend_gridView, R.id.call_friend_call);
		// Screens that are started through their own static helpers are opened through the
		// Runnable overload of open, so the helper builds its own intent.
		open(SipCallScreenActivity.class,
				() -> SipCallScreenActivity.showSipCallScreenActivity(main, null, NUMBER, true),
				R.id.sipcall_name, R.id.sipcall_chronometer);
		open(GroupCallActivity.class, () -> GroupCallActivity.start(main, new String[] { NUMBER }, new ArrayList<>()),
				R.id.call_friend_gridView, R.id.sipcall_onlyend);
		open(CallModeActivity.class, intent(CallModeActivity.class), R.id.call_mode_normal_layout, R.id.call_mode_wifi_layout);
		open(CallHandleActivity.class, intent(CallHandleActivity.class), R.id.call_handle_btn, R.id.call_open);
		open(LoginActivity.class, intent(LoginActivity.class).putExtra(LoginActivity.ACCOUNT, NUMBER),
				R.id.login_name_input, R.id.login_login_btn);
		open(RegisterManuActivity.class, intent(RegisterManuActivity.class), R.id.register_num_edit, R.id.register_register_btn);
		open(RegisterVerifyActivity.class, intent(RegisterVerifyActivity.class).putExtra(RegisterVerifyActivity.INTENT_NUMBER, NUMBER),
				R.id.register_verify_num_edit, R.id.register_verify_btn);
		open(RegisterBootActivity.class, intent(RegisterBootActivity.class), R.id.register_boot_guide_btn, R.id.register_boot_ok_btn);
		open(NewerGuideActivity.class, intent(NewerGuideActivity.class), R.id.guidePages, R.id.close);
		open(GetPwdActivity.class, intent(GetPwdActivity.class).putExtra(GetPwdActivity.ACCOUNT, NUMBER),
				R.id.forget_num_input, R.id.forget_ok_btn);
		open(ModifyPwdActivity.class, intent(ModifyPwdActivity.class), R.id.modify_pwd_old_pwd_input, R.id.modify_pwd_btn_ok);
		open(ContactDetailActivity.class, intent(ContactDetailActivity.class).putExtra("id", cid).putExtra("name", NAME)
				.putExtra("numbers", new String[] { NUMBER }), R.id.contact_detail_name_textView, R.id.contact_detail_numbers_listView);
		open(ContactScreenActivity.class, intent(ContactScreenActivity.class).putExtra(ContactScreenActivity.INTENT_TYPE,
				ContactScreenActivity.INTENT_TYPE_SMS), R.id.contactscreen_list, R.id.contactscreen_ok);
		open(ContactCallOrSmsToFriendActivity.class, intent(ContactCallOrSmsToFriendActivity.class)
				.putExtra(ContactCallOrSmsToFriendActivity.INTENT_TYPE, ContactCallOrSmsToFriendActivity.INTENT_TYPE_SMS)
				.putExtra(ContactCallOrSmsToFriendActivity.INTENT_SELECT_PEOPLE, sms), R.id.contactscreen_list, R.id.contactscreen_ok);
		open(SmsSendActivity.class, () -> SmsSendActivity.start(main, NAME, NUMBER, cid), R.id.sms_send_content, R.id.sms_send_ok);
		open(SmsListActivity.class, intent(SmsListActivity.class), R.id.sms_list_listview, R.id.sms_list_send_but);
		open(RecommendActivity.class, () -> RecommendActivity.start(main, NAME, NUMBER, cid),
				R.id.recommend_send_content, R.id.recommend_send_ok);
		open(RecommendBookingActivity.class, intent(RecommendBookingActivity.class), R.id.recommend_send_content, R.id.recommend_send_ok);
		open(BookingActivity.class, intent(BookingActivity.class), R.id.booking_back_btn, R.id.booking_recommoend_btn);

		open(BalanceActivity.class, intent(BalanceActivity.class), R.id.balance_total_amount_item, R.id.balance_refresh);
		// The balance screen is expected to store the balance in UserSetting; the gift, gift
		// history and VIP screens below take a Balance parsed from that JSON as their
		// INTENT_BALANCE extra.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getBalance()), 10_000));
		host.finishAbove(main);
		Balance balance = Balance.createFromJsonString(UserSetting.getBalance());
		open(GiftActivity.class, intent(GiftActivity.class).putExtra(GiftActivity.INTENT_BALANCE, balance), R.id.expand_expandablelstview);
		open(GiftHistoryActivity.class, intent(GiftHistoryActivity.class).putExtra(GiftActivity.INTENT_BALANCE, balance),
				R.id.gift_history_expandablelstview);
		open(VipActivity.class, intent(VipActivity.class).putExtra(GiftActivity.INTENT_BALANCE, balance), R.id.expand_vip_level);
		open(VipDeclareActivity.class, intent(VipDeclareActivity.class), R.id.vip_declare_btn);
		open(ChargeEntryActivity.class, intent(ChargeEntryActivity.class).putExtra("charge_type", ChargeActivity.MOBILE)
				.putExtra("charge_title", main.getString(R.string.charge_mobile_card))
				.putExtra("charge_infor", main.getString(R.string.charge_mobile_info)),
				R.id.charge_serial_number_editview, R.id.charge_password_editview);
		open(ChargeDeclareActivity.class, intent(ChargeDeclareActivity.class), R.id.charge_declare_web, R.id.charge_declare_back);
		open(AlipyActivity.class, intent(AlipyActivity.class), R.id.alipay_charge_ok_button, R.id.alipay_charge_spinner_amount_text);

		open(MessageCenterActivity.class, intent(MessageCenterActivity.class), R.id.msglistView, R.id.message_center_back);
		open(OtherActivity.class, intent(OtherActivity.class), R.id.setting_other_help_info_layout, R.id.setting_other_about_us_layout);
		open(AboutUsActivity.class, intent(AboutUsActivity.class), R.id.about_us_back, R.id.about_us_service_layout);
		// No view ids are listed, so this only proves that the screen opens and records its class.
		open(FeedBackActivity.class, intent(FeedBackActivity.class));
		open(ApplicationActivity.class, intent(ApplicationActivity.class), R.id.app_booking_layout, R.id.app_hot_umeng_new);
		open(AppStoreActivity.class, intent(AppStoreActivity.class), R.id.web_bottom_back, R.id.web_bottom_home);
		open(UmengSdkActivity.class, intent(UmengSdkActivity.class), R.id.setting_umeng_back, R.id.list);
		open(HelpActivity.class, intent(HelpActivity.class), R.id.help_expandableListView);
		open(HelpSimpleActivity.class, intent(HelpSimpleActivity.class), R.id.help_text);
		open(LogActivity.class, intent(LogActivity.class), R.id.LogViewText);
		open(ShowNumberActivity.class, intent(ShowNumberActivity.class), R.id.show_number_btn, R.id.show_number_open_info);
		open(AnswerNumberActivity.class, intent(AnswerNumberActivity.class), R.id.answer_number_now_text, R.id.answer_num_btn_ok_modify);
		open(MsgDlgActivity.class, intent(MsgDlgActivity.class).putExtra(MsgDlgService.NUMBER_KEY, NUMBER)
				.putExtra(MsgDlgService.CHANNEL_KEY, -1));

		TreeSet<String> declared = new TreeSet<>();
		// GET_ACTIVITIES fills the activities array from the manifest; each ActivityInfo.name is
		// fully qualified, matching the getClass().getName() values that views records.
		for (ActivityInfo info : host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			declared.add(info.name);
		}
		// Fails if a declared activity was never checked, or if a checked one is not declared.
		assertEquals(declared, checked);
	}

	Activity tab(String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		// Steps the host so the tab switch takes effect before the current child is read.
		host.step();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Explicit intent with main as its context; main must already be set, so this only works after
	 * the launch above.
	 */
	Intent intent(Class<? extends Activity> c) {
		return new Intent(main, c);
	}

	void open(Class<? extends Activity> c, Intent intent, int... ids) {
		open(c, () -> main.startActivity(intent), ids);
	}

	/** The caller starts the screen from MainActivity; it is checked, then closed again. */
	void open(Class<? extends Activity> c, Runnable caller, int... ids) {
		// Remembers how many activities had been shown, so only ones shown after this start are
		// searched and an older instance of the same class cannot match.
		int from = host.shown.size();
		caller.run();
		List<Activity> found = new ArrayList<>();
		// The first new activity of class c wins; it is kept in a list because the lambda cannot
		// assign a local variable. The wait limit passed to until is 5_000.
		assertTrue(c.getSimpleName() + " was not shown", host.until(() -> {
			for (Activity a : host.shown.subList(from, host.shown.size())) {
				if (c.isInstance(a)) {
					found.add(a);
					return true;
				}
			}
			return false;
		}, 5_000));
		// found holds exactly one activity here, because the assertion above passed only after one
		// was added.
		views(found.get(0), ids);
		// Closes the screen and anything it started, returning to main for the next call.
		host.finishAbove(main);
	}

	void views(Activity a, int... ids) {
		assertNotNull(a);
		// The class is recorded before its views are checked, even when no ids are given.
		checked.add(a.getClass().getName());
		for (int id : ids) {
			// The resource entry name makes the failure message name the missing view, for example
			// "LoginActivity has no login_name_input".
			assertNotNull(a.getClass().getSimpleName() + " has no " + a.getResources().getResourceEntryName(id),
					a.findViewById(id));
		}
	}
}
