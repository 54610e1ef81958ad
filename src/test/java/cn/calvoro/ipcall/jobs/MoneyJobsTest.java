/*
 * Drives the balance, gift, VIP and recharge screens under Robolectric as taps on a running app
 * whose server side is reached through host.backend. Each test gets a new Host in setUp and stops
 * it in tearDown, and MobileSecurePayHelper.setPayForTest(false) is called on both sides. Most
 * tests first call registered(), which waits for a user id and then closes everything above
 * MainActivity, so the tab helpers work on the main screen. The helpers act on a view and then
 * call host.step(). The waiting helpers (opened, dialog and the until conditions) poll for up to
 * WAIT, so the assertions that follow see the screen after the background work has run.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.AlipyActivity;
import cn.calvoro.ipcall.activity.BalanceActivity;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.activity.ChargeEntryActivity;
import cn.calvoro.ipcall.activity.GiftActivity;
import cn.calvoro.ipcall.activity.GiftHistoryActivity;
import cn.calvoro.ipcall.activity.LoginActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.VipActivity;
import cn.calvoro.ipcall.activity.VipDeclareActivity;
import cn.calvoro.ipcall.alipay.MobileSecurePayHelper;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

/**
 * Balance, gifts, VIP and recharge, run as a user runs them: through the screens of a device the
 * backend stand-in has registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
	/**
	 * Upper bound for every wait on a screen, dialog or setting, in the milliseconds host.until
	 * takes. A wait that runs out returns false and fails the assertTrue around it rather than
	 * blocking.
	 */
	static final long WAIT = 10_000;

	Host host;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Pay stays off until a test turns it on, as rechargeByAlipay does halfway through.
		// Resetting it here and again in tearDown keeps the flag from carrying into the next test.
		MobileSecurePayHelper.setPayForTest(false);
		host = Host.start();
	}

	@After
	public void tearDown() {
		MobileSecurePayHelper.setPayForTest(false);
		host.stop();
	}

	@Test
	public void withoutAnAccountTheMoneyRowsOpenLogin() {
		// With the backend stopped the launch cannot register, so the uid stays empty and the
		// money rows must lead to LoginActivity instead of the money screens.
		host.backend.stop();
		host.launch();
		assertTrue(host.until(() -> !host.activities().isEmpty() && host.activities().get(0) instanceof MainActivity, WAIT));
		main = (MainActivity) host.activities().get(0);
		// Whatever the launch stacked above the main screen is closed, so tab() finds its
		// activities on main.
		host.finishAbove(main);
		assertTrue(Strings.isEmpty(UserSetting.getUid()));
		touch(tab("more").findViewById(R.id.setting_total_amount_layout));
		opened(LoginActivity.class);
		// Login is closed again before the next tap, otherwise the leftover LoginActivity on top
		// would satisfy opened() without the charge row doing anything.
		host.finishAbove(main);
		touch(tab("charge").findViewById(R.id.charge_mobile_layout));
		opened(LoginActivity.class);
	}

	@Test
	public void balanceShowsTheFiguresAndAGiftIsClaimed() {
		registered();
		BalanceActivity balance = balanceFromSettings();
		// the screen's own refresh shows the figures and the gift waiting
		assertTrue(host.until(() -> text(balance, R.id.balance_total_amount_item).endsWith(" 0.00")
				&& balance.findViewById(R.id.get_gift).getVisibility() == View.VISIBLE, WAIT));
		// The gift and score rows show their label string followed by the figure. A new account
		// has no gift money and no score yet.
		assertEquals(s(R.string.setting_check_gift_amount) + " 0.00", text(balance, R.id.balance_gift_amount_item));
		assertEquals(s(R.string.balance_score) + " 0", text(balance, R.id.balance_scroe_item));

		// With nothing claimed, the history screen shows its empty view and hides the list.
		balance.findViewById(R.id.balance_gift_amount_layout).performClick();
		Activity history = opened(GiftHistoryActivity.class);
		assertEquals(View.VISIBLE, history.findViewById(R.id.gift_history_empty).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.gift_history_expandablelstview).getVisibility());
		host.finishAbove(balance);

		balance.findViewById(R.id.get_gift).performClick();
		GiftActivity gift = opened(GiftActivity.class);
		List<String> texts = Host.texts(gift);
		assertTrue(texts.toString(), texts.contains(s(R.string.gift_can)) && texts.contains("注册礼包 5.00元"));
		AdapterView<?> list = gift.findViewById(R.id.expand_expandablelstview);
		// Clicking list position 1 picks the package, and the app asks for confirmation in its own
		// dialog.
		list.performItemClick(null, 1, 0);
		assertEquals(s(R.string.gift_makesure), message(dialog()));
		// Confirming starts the claim. The success message then needs its own yes before the flow
		// returns to the balance screen.
		yes(dialog());
		assertTrue(host.until(() -> s(R.string.gift_success_msg).equals(shown()), WAIT));
		yes(dialog());
		// After the claim the balance screen is on top again, with the gift figure at 5.00.
		// Get-gift is hidden because nothing is left to claim.
		assertTrue(host.until(() -> host.top() == balance
				&& text(balance, R.id.balance_gift_amount_item).endsWith(" 5.00"), WAIT));
		assertEquals(View.GONE, balance.findViewById(R.id.get_gift).getVisibility());

		// The history now lists the claimed package and hides its empty view.
		balance.findViewById(R.id.balance_gift_amount_layout).performClick();
		history = opened(GiftHistoryActivity.class);
		assertTrue(Host.texts(history).contains("注册礼包 5.00元"));
		assertEquals(View.GONE, history.findViewById(R.id.gift_history_empty).getVisibility());
		host.finishAbove(balance);

		// a second package: claimable on top, the used one below
		host.backend.addGift(UserSetting.getUid(), "活动礼包", 3);
		// Refresh re-reads the account, which is how the package just added to the backend makes
		// get-gift visible again.
		balance.findViewById(R.id.balance_refresh).performClick();
		assertTrue(host.until(() -> balance.findViewById(R.id.get_gift).getVisibility() == View.VISIBLE, WAIT));
		balance.findViewById(R.id.get_gift).performClick();
		gift = opened(GiftActivity.class);
		list = gift.findViewById(R.id.expand_expandablelstview);
		((android.widget.ExpandableListView) list).expandGroup(1);
		host.step();
		texts = Host.texts(gift);
		// indexOf returns -1 for a missing text, so the >= 0 check stops an absent new package
		// from passing the ordering check.
		assertTrue(texts.toString(), texts.indexOf("活动礼包 3.00元") < texts.indexOf("注册礼包 5.00元")
				&& texts.indexOf("活动礼包 3.00元") >= 0);
	}

	@Test
	public void theDialTabsGiftButtonOpensTheGiftsOnceOneCanBeClaimed() {
		registered();
		// While no gift is known, the dial tab's button only switches to the charge tab.
		tab("dial").findViewById(R.id.dial_charge_btn).performClick();
		host.step();
		assertEquals("charge", main.getTabHost().getCurrentTabTag());
		// Opening the balance fetches the account, which sets the new-gift flag to "1". After
		// that, the same button opens GiftActivity.
		balanceFromSettings();
		assertTrue(host.until(() -> "1".equals(UserSetting.isNewGift()), WAIT));
		host.finishAbove(main);
		tab("dial").findViewById(R.id.dial_charge_btn).performClick();
		assertTrue(Host.texts(opened(GiftActivity.class)).contains("注册礼包 5.00元"));
	}

	@Test
	public void withoutNetworkTheBalanceFailsAndNothingOpens() {
		registered();
		// The backend stops after registration, so the balance is still the initial "0" and the
		// screen's refresh ends in the net_exception dialog.
		host.backend.stop();
		assertEquals("0", UserSetting.getBalance());
		BalanceActivity balance = balanceFromSettings();
		assertTrue(host.until(() -> s(R.string.net_exception).equals(shown()), WAIT));
		yes(dialog());
		// With no figures loaded, neither the VIP row nor the gift row opens anything, so the
		// balance screen stays on top.
		balance.findViewById(R.id.balance_vip_lv_layout).performClick();
		balance.findViewById(R.id.balance_gift_amount_layout).performClick();
		host.step();
		assertTrue(host.top() == balance);
	}

	@Test
	public void aFrozenAccountLeavesTheBalanceForTheChargeTab() {
		registered();
		host.backend.freeze(UserSetting.getUid());
		BalanceActivity balance = balanceFromSettings();
		// The balance refresh learns of the freeze and stores it in AppSetting.
		assertTrue(host.until(AppSetting::isFreeze, WAIT));
		// The tap waits until host.settle returns, so it lands after the refresh that set the
		// freeze flag.
		host.settle(WAIT);
		balance.findViewById(R.id.balance_total_amount_item).performClick();
		// For a frozen account the total row returns to MainActivity and selects the charge tab.
		assertTrue(host.until(() -> host.top() == main && "charge".equals(main.getTabHost().getCurrentTabTag()), WAIT));
	}

	@Test
	public void vipLevelPrivilegesAndAFamilyNumber() {
		registered();
		tab("more").findViewById(R.id.setting_account_ID_layout).performClick();
		Activity declare = opened(VipDeclareActivity.class);
		// The two arrays are parallel: each image view on the declaration screen must show the
		// drawable at the same index.
		int[] images = { R.id.vip_new_image, R.id.vip1_image, R.id.vip2_image, R.id.vip3_image };
		int[] levels = { R.drawable.level_new, R.drawable.level_vip1, R.drawable.level_vip2, R.drawable.level_vip3 };
		for (int i = 0; i < images.length; i++) {
			ImageView image = declare.findViewById(images[i]);
			assertNotNull(image.getDrawable());
			assertEquals(levels[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		host.finishAbove(main);

		BalanceActivity balance = balanceFromSettings();
		// Waits until the fetched balance replaces the initial "0", so the VIP screen has account
		// data to show.
		assertTrue(host.until(() -> !"0".equals(UserSetting.getBalance()), WAIT));
		balance.findViewById(R.id.balance_vip_lv_layout).performClick();
		VipActivity vip = opened(VipActivity.class);
		// Before any recharge the level text is vip_lose0, the first privilege title is drawn in
		// COLOR_ENABLED_FALSE, and the first family-number row cannot be tapped.
		assertEquals(s(R.string.vip_lose0), text(vip, R.id.expand_vip_level));
		assertEquals(VipActivity.COLOR_ENABLED_FALSE, ((TextView) vip.findViewById(R.id.expand_title_item_title1)).getCurrentTextColor());
		assertFalse(vip.findViewById(R.id.expand_num_item_phone1).isEnabled());
		vip.findViewById(R.id.expand_title_item_lay_title2).performClick();
		assertEquals("会员特权", title(dialog()));
		yes(dialog());
		host.finishAbove(main);

		// A 100 card added to the backend and recharged lifts the account. The later checks expect
		// vip_level2 and an expiry shaped like (yyyy-MM-dd).
		host.backend.addValidCard("88880001", "123456", 100);
		recharge("88880001", "123456");
		assertTrue(host.until(() -> s(R.string.charge_success_msg).equals(shown()), WAIT));
		yes(dialog());
		host.finishAbove(main);

		balance = balanceFromSettings();
		// balance is reassigned in this method, so the lambda below needs this effectively final
		// copy.
		BalanceActivity shown = balance;
		assertTrue(host.until(() -> text(shown, R.id.balance_total_amount_item).endsWith(" 100.00"), WAIT));
		balance.findViewById(R.id.balance_vip_lv_layout).performClick();
		vip = opened(VipActivity.class);
		assertEquals(s(R.string.vip_level2), text(vip, R.id.expand_vip_level));
		assertTrue(text(vip, R.id.expand_vip_expire).matches("\\(\\d{4}-\\d\\d-\\d\\d\\)"));
		vip.findViewById(R.id.expand_title_item_lay_title2).performClick();
		assertEquals(s(R.string.vip_free), title(dialog()));
		// Quoted from the free-privilege dialog exactly as the VIP screen fills it.
		assertEquals("60", message(dialog()));
		yes(dialog());
		View numbers = vip.findViewById(R.id.expand_title_item_phone);
		// Title 1 toggles the number panel, so the expected state is the opposite of whatever it
		// was before the click.
		int was = numbers.getVisibility();
		vip.findViewById(R.id.expand_title_item_lay_title1).performClick();
		assertEquals(was == View.VISIBLE ? View.GONE : View.VISIBLE, numbers.getVisibility());
		// The third number slot stays locked, and its text puts 3 between vip_need_h and
		// vip_need_e.
		assertEquals(s(R.string.vip_need_h) + "3" + s(R.string.vip_need_e), text(vip, R.id.expand_num_item_phone3));
		assertFalse(vip.findViewById(R.id.expand_num_item_phone3).isEnabled());

		vip.findViewById(R.id.expand_num_item_phone1).performClick();
		Dialog input = dialog();
		((EditText) input.findViewById(R.id.dialog_utils_input_edit)).setText("12345");
		yes(input);
		assertEquals(s(R.string.vip_num_err_info), ShadowToast.getTextOfLatestToast());
		assertTrue(input.isShowing());
		((EditText) input.findViewById(R.id.dialog_utils_input_edit)).setText("13800138000");
		yes(input);
		// vip was reassigned earlier, so the lambda needs this final copy.
		VipActivity screen = vip;
		assertTrue(host.until(() -> "13800138000".equals(text(screen, R.id.expand_num_item_phone1)), WAIT));
		assertEquals(s(R.string.vip_click_set), text(vip, R.id.expand_num_item_phone2));
		vip.onBackPressed();
		// Back returns to the balance screen, and the refreshed account data held by
		// UserSetting.getBalance now carries the new number.
		assertTrue(host.until(() -> host.top() == shown && UserSetting.getBalance().contains("13800138000"), WAIT));
		// The closed screen's level animation stops ticking (a tick every 2 s).
		int ticks = ReflectionHelpers.getField(vip, "clo");
		// A condition that is never true makes until wait the full 2.5 s, longer than one tick, so
		// an unchanged clo shows the timer has stopped.
		host.until(() -> false, 2_500);
		assertEquals(ticks, (int) ReflectionHelpers.getField(vip, "clo"));
	}

	@Test
	public void rechargeByCard() {
		registered();
		// Empty serial and password only produce the charge_serial_pwd_error toast, with no
		// dialog. The screen starts on the mobile-card type.
		Activity entry = recharge("", "");
		assertEquals(s(R.string.charge_mobile_card), text(entry, R.id.charge_title));
		assertEquals(s(R.string.charge_mobile_info), text(entry, R.id.charge_tip_text));
		assertEquals(s(R.string.charge_serial_pwd_error), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// The type spinner opens the popup held in the activity's mPopWindow field. Choosing the
		// union card changes both the title and the tip.
		touch(entry.findViewById(R.id.charge_spinner_layout));
		View popup = popup(entry, "mPopWindow");
		popup.findViewById(R.id.spinner_union).performClick();
		assertEquals(s(R.string.charge_union_card), text(entry, R.id.charge_title));
		assertEquals(s(R.string.charge_union_info), text(entry, R.id.charge_tip_text));

		// An unknown card comes back as the server's error text in a resphandler_errors dialog.
		fill(entry, "77770001", "999999");
		assertTrue(host.until(() -> "充值卡无效，请核对卡号和密码".equals(shown()), WAIT));
		assertEquals(s(R.string.resphandler_errors), title(dialog()));
		yes(dialog());

		host.backend.addValidCard("77770001", "999999", 50);
		// Once the card exists on the backend, the same input succeeds, and confirming the success
		// dialog finishes the entry screen.
		fill(entry, "77770001", "999999");
		assertTrue(host.until(() -> s(R.string.charge_success_msg).equals(shown()), WAIT));
		assertEquals(s(R.string.charge_success_title), title(dialog()));
		yes(dialog());
		host.step();
		assertTrue(entry.isFinishing());

		// The charge-more row starts a view intent whose URL is built from the stored uid and
		// password.
		press(tab("charge").findViewById(R.id.charge_more_layout));
		assertEquals("https://pay.example/czwap/r.aspx?userid=" + UserSetting.getUid() + "&pwd=" + UserSetting.getPwd(),
				shadowOf(host.app).peekNextStartedActivity().getDataString());
		entry = recharge("", "");
		touch(entry.findViewById(R.id.charge_spinner_layout));
		popup(entry, "mPopWindow").findViewById(R.id.spinner_more).performClick();
		// The spinner's more entry uses a different URL that carries the uid only, and it finishes
		// the entry screen.
		assertEquals("http://pay.charge.example/czwap/r.aspx?userid=" + UserSetting.getUid(),
				shadowOf(host.app).peekNextStartedActivity().getDataString());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void rechargeByAlipay() {
		registered();
		balanceFromSettings();
		// A balance fetch clears the need-balance flag before the payment runs.
		assertTrue(host.until(() -> !UserSetting.isNeedBalance(), WAIT));
		host.finishAbove(main);
		touch(tab("charge").findViewById(R.id.charge_alipay_layout));
		AlipyActivity alipay = opened(AlipyActivity.class);
		alipay.findViewById(R.id.alipay_charge_spinner_amount_layout).performClick();
		((AdapterView<?>) popup(alipay, "mAmountPop")).performItemClick(null, 3, 0);
		assertEquals("50元", text(alipay, R.id.alipay_charge_spinner_amount_text));
		alipay.findViewById(R.id.alipay_charge_ok_button).performClick();
		// With pay off, the call fails with alipay_remote_call_failed and the need-balance flag
		// stays false.
		assertTrue(host.until(() -> s(R.string.alipay_remote_call_failed).equals(shown()), WAIT));
		yes(dialog());
		assertFalse(UserSetting.isNeedBalance());

		// With pay on, the same button succeeds and sets the need-balance flag.
		MobileSecurePayHelper.setPayForTest(true);
		alipay.findViewById(R.id.alipay_charge_ok_button).performClick();
		assertTrue(host.until(() -> s(R.string.alipay_pay_success).equals(shown()), WAIT));
		assertTrue(UserSetting.isNeedBalance());
		host.finishAbove(main);

		Activity entry = recharge("", "");
		touch(entry.findViewById(R.id.charge_spinner_layout));
		// The spinner's alipay entry on the card screen opens AlipyActivity and finishes the card
		// screen.
		popup(entry, "mPopWindow").findViewById(R.id.spinner_alipay).performClick();
		opened(AlipyActivity.class);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void theChargeTabShowsTheOfferABalanceRefreshBrings() {
		registered();
		WebView web = tab("charge").findViewById(R.id.charge_new_info);
		// Before any message arrives, the charge tab's web view shows fallback HTML loaded as
		// data.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("内容暂时无法显示"));

		Activity balance = balanceFromSettings();
		assertTrue(host.until(() -> !"0".equals(UserSetting.getBalance()), WAIT));
		// A published message reaches MsgSetting.getFavour through the balance refresh.
		host.backend.publishMessage("1", "充值优惠", "<p>http://offer.example/a</p>", "2099-01-01 00:00:00");
		balance.findViewById(R.id.balance_refresh).performClick();
		assertTrue(host.until(() -> Strings.notEmpty(MsgSetting.getFavour()), WAIT));
		host.finishAbove(main);
		// Switching away and back shows the charge tab again, which loads the URL taken from the
		// stored message body.
		tab("dial");
		tab("charge");
		assertEquals("http://offer.example/a", shadowOf(web).getLastLoadedUrl());

		// A load error (code -2) puts the fallback content back.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no network", "http://offer.example/a");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("内容暂时无法显示"));
	}

	// ---- the user's hands ----

	void registered() {
		// The launch registers the device, and the wait needs both the uid and an activity stacked
		// above main before closing everything above it.
		host.launch();
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getUid()) && host.activities().size() > 1, WAIT));
		main = (MainActivity) host.activities().get(0);
		host.finishAbove(main);
	}

	Activity tab(String tag) {
		// The tab host switches, host.step() lets the switch run, and the activity hosted by the
		// current tab is read from main's LocalActivityManager.
		main.getTabHost().setCurrentTabByTag(tag);
		host.step();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	BalanceActivity balanceFromSettings() {
		touch(tab("more").findViewById(R.id.setting_total_amount_layout));
		return opened(BalanceActivity.class);
	}

	/** The charge tab's mobile card row, then the serial and password typed and sent. */
	ChargeEntryActivity recharge(String num, String pwd) {
		touch(tab("charge").findViewById(R.id.charge_mobile_layout));
		ChargeEntryActivity entry = opened(ChargeEntryActivity.class);
		fill(entry, num, pwd);
		return entry;
	}

	/**
	 * Types both fields and taps OK. Callers pass empty strings to reach the empty-input check.
	 */
	void fill(Activity entry, String num, String pwd) {
		((EditText) entry.findViewById(R.id.charge_serial_number_editview)).setText(num);
		((EditText) entry.findViewById(R.id.charge_password_editview)).setText(pwd);
		entry.findViewById(R.id.charge_ok_button).performClick();
		host.step();
	}

	void touch(View v) {
		press(v);
		host.step();
	}

	/**
	 * A down and an up at (1,1), both stamped with the same down time and 50 ms apart, make a tap
	 * for views that react to touch events rather than to performClick.
	 */
	static void press(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T opened(Class<T> c) {
		// The failure message appends host.log, so a screen that never opened shows what the host
		// recorded.
		assertTrue(c.getSimpleName() + " not shown: " + host.log, host.until(() -> c.isInstance(host.top()), WAIT));
		return (T) host.top();
	}

	View popup(Activity a, String field) {
		// The popup is a private field read by reflection, and it must already be showing before
		// its content view is used.
		PopupWindow pop = ReflectionHelpers.getField(a, field);
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	/** The dialog on top, once one of the app's own dialogs is showing. */
	Dialog dialog() {
		assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog
				&& ShadowDialog.getLatestDialog().isShowing(), WAIT));
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the dialog shown last, while it shows. */
	static String shown() {
		return message(ShadowDialog.getLatestDialog());
	}

	static String message(Dialog d) {
		// Returns null for any dialog that is not a BaseDialog or has been dismissed, so shown()
		// stays null and the until conditions keep polling.
		return d instanceof BaseDialog && d.isShowing() ? text(d.findViewById(R.id.dialog_message_tv)) : null;
	}

	static String title(Dialog d) {
		return text(d.findViewById(R.id.dialog_title_text));
	}

	void yes(Dialog d) {
		// Steps after the click so the dialog's action runs before the caller checks anything.
		d.findViewById(R.id.dialog_yes).performClick();
		host.step();
	}

	static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	String s(int id) {
		return host.app.getString(id);
	}
}
