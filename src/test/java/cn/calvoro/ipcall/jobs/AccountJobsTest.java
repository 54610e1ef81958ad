/*
 * Drives the app's account screens the way a user would, on a fresh Host for each test. The tests
 * cover registering by number with an SMS code, logging in after a cancelled registration,
 * recovering a password, changing it, binding the number from settings and setting the callback
 * number. Each test first reaches the main screen through launch or startRegistered. It then works
 * through helpers that type into views, click, touch settings rows and wait with host.until for
 * the next screen or the app's dialog. Clicks, touches and answers call host.step before the next
 * check, and the tests read UserSetting afterwards to see what the app stored.
 */
package cn.calvoro.ipcall.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.AnswerNumberActivity;
import cn.calvoro.ipcall.activity.GetPwdActivity;
import cn.calvoro.ipcall.activity.LoginActivity;
import cn.calvoro.ipcall.activity.MainActivity;
import cn.calvoro.ipcall.activity.ModifyPwdActivity;
import cn.calvoro.ipcall.activity.NewerGuideActivity;
import cn.calvoro.ipcall.activity.RegisterBootActivity;
import cn.calvoro.ipcall.activity.RegisterManuActivity;
import cn.calvoro.ipcall.activity.RegisterVerifyActivity;
import cn.calvoro.ipcall.activity.SettingActivity;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

/**
 * The account jobs run as a user runs them: through the screens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The number typed into the registration screen; registerByNumberThenWelcomeAndGuide expects
	 * it to end up as both the bound number and the caller number.
	 */
	static final String OTHER = "13800138000";

	Host host;
	/**
	 * Set by launch to the live main screen. settings() and every wait for host.top() == main use
	 * it, so launch or startRegistered must run first.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void logInAfterACancelledRegistration() {
		// A registration by number is started and cancelled. The register screen's tip then leads
		// to login, where input checks run before a login with the bound number.
		startRegistered();
		String uid = UserSetting.getUid(), pwd = UserSetting.getPwd();
		// With null, finishAbove is used to leave the app entirely, so the next launch is a second
		// start.
		host.finishAbove(null);
		launch(); // the second start: the main screen now gives its hints when it comes back
		click(settings(), R.id.setting_account_btn);
		click(top(LoginActivity.class), R.id.login_register);
		RegisterManuActivity reg = top(RegisterManuActivity.class);
		type(reg, R.id.register_num_edit, OTHER);
		click(reg, R.id.register_register_btn);
		// Confirming starts the registration, so the registering flag is set. backOut then cancels
		// its spinner before any reply, and the flag must clear within 10 s.
		dialog().findViewById(R.id.dialog_yes).performClick();
		assertTrue(UserSetting.isRegistering());
		backOut(ShadowDialog.getLatestDialog());
		assertTrue(host.until(() -> !UserSetting.isRegistering(), 10_000));
		// The tips text hands over to the login screen with OTHER already filled in as the
		// account.
		click(reg, R.id.register_tips_text);

		LoginActivity login = top(LoginActivity.class);
		assertEquals(OTHER, text(login, R.id.login_name_input));
		// Three failing logins, each answered by a dialog: an account containing a letter, an
		// empty password, and the right account with one extra password digit. The last dialog is
		// dismissed before the forgot-password screen opens, prefilled with uid, the account typed
		// last.
		logIn(login, "12a456", pwd);
		assertTrue(shows(R.string.number_format_err));
		logIn(login, uid, "");
		assertTrue(shows(R.string.modify_password_length_error));
		logIn(login, uid, pwd + "1");
		assertTrue(shows("账号或密码错误"));
		answer(R.id.dialog_yes);
		click(login, R.id.login_forget_pwd_btn);
		assertEquals(uid, text(top(GetPwdActivity.class), R.id.forget_num_input));
		click(host.top(), R.id.forget_back);

		// Logging in with the bound number and the original password must reach main with the
		// welcome toast and not the registering one. It must keep the same uid and password, and
		// the SIP id and password must equal them.
		logIn(top(LoginActivity.class), Host.PHONE_NUMBER, pwd);
		assertTrue(host.until(() -> host.top() == main, 10_000));
		assertTrue(host.until(() -> ShadowToast.showedToast(str(R.string.common_welcome)), 5_000));
		assertFalse(ShadowToast.showedToast(str(R.string.register_registering)));
		assertEquals(uid, UserSetting.getUid());
		assertEquals(pwd, UserSetting.getPwd());
		assertEquals(Host.PHONE_NUMBER, UserSetting.getBindnum());
		assertEquals(uid, UserSetting.getSipid());
		assertEquals(pwd, UserSetting.getSippwd());
		assertTrue(Strings.notEmpty(UserSetting.getSipurl()));
	}

	@Test
	public void registerByNumberThenWelcomeAndGuide() {
		// With automatic registration off, the first launch ends with manual registration chosen,
		// so a register screen lies beneath the guide.
		host.backend.autoRegistration(false);
		launch();
		assertTrue(host.until(AppSetting::isManuReg, 10_000));
		host.top().finish(); // the guide
		top(RegisterManuActivity.class);
		host.finishAbove(main); // back on the main screen, still in the first session
		assertFalse(UserSetting.isLastLogined()); // the screen was left with no account
		// Back on main with no account, the main screen's dialog offers registration; its yes
		// button leads to login.
		assertEquals("现在注册即可最高获赠50元免费话费", text(dialog(), R.id.dialog_message_tv));
		assertEquals("立即注册", text(dialog(), R.id.dialog_cancel));
		answer(R.id.dialog_yes); // "已有账户"
		click(top(LoginActivity.class), R.id.login_register);
		RegisterManuActivity reg = top(RegisterManuActivity.class);
		// A five-digit number fails the format check. OTHER passes, and once confirmed an SMS code
		// is sent to it.
		type(reg, R.id.register_num_edit, "12345");
		click(reg, R.id.register_register_btn);
		assertTrue(shows(R.string.number_format_err));
		type(reg, R.id.register_num_edit, OTHER);
		click(reg, R.id.register_register_btn);
		answer(R.id.dialog_yes);

		RegisterVerifyActivity verify = top(RegisterVerifyActivity.class);
		// Keeps only the digits of the SMS text as the code. With a 0 in front it becomes a wrong,
		// longer code that must be refused before the right one is typed.
		String code = host.backend.lastSmsTo(OTHER).replaceAll("\\D", "");
		type(verify, R.id.register_verify_num_edit, "0" + code);
		click(verify, R.id.register_verify_btn);
		assertTrue(shows("验证码错误"));
		answer(R.id.dialog_yes);
		type(verify, R.id.register_verify_num_edit, code);
		click(verify, R.id.register_verify_btn);

		// After verification the boot screen sits above main, and the account is stored as logged
		// in with OTHER as both bound and caller number.
		RegisterBootActivity boot = top(RegisterBootActivity.class);
		assertTrue(host.activities().contains(main));
		assertTrue(Strings.notEmpty(UserSetting.getUid()));
		assertTrue(UserSetting.isLastLogined());
		assertEquals(OTHER, UserSetting.getBindnum());
		assertEquals(OTHER, UserSetting.getCaller());
		click(boot, R.id.register_boot_guide_btn);
		NewerGuideActivity guide = top(NewerGuideActivity.class);
		// The newcomer guide has three pages; it is closed from its last one (index 2), and the
		// boot screen's ok then returns to main.
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		click(guide, R.id.close);
		click(top(RegisterBootActivity.class), R.id.register_boot_ok_btn);
		assertTrue(host.top() == main);
	}

	@Test
	public void boundNumberOffersToFindThePassword() {
		// Registering the number the device already has bound offers login or password recovery;
		// the cancel button, "找回密码", opens recovery with that number filled in.
		startRegistered();
		String pwd = UserSetting.getPwd();
		click(settings(), R.id.setting_account_btn);
		click(top(LoginActivity.class), R.id.login_register);
		RegisterManuActivity reg = top(RegisterManuActivity.class);
		type(reg, R.id.register_num_edit, Host.PHONE_NUMBER);
		click(reg, R.id.register_register_btn);
		answer(R.id.dialog_yes);
		assertTrue(shows("该号码已注册，请直接登录或找回密码"));
		assertEquals("登录", text(dialog(), R.id.dialog_yes));
		answer(R.id.dialog_cancel); // "找回密码"

		GetPwdActivity get = top(GetPwdActivity.class);
		assertEquals(Host.PHONE_NUMBER, text(get, R.id.forget_num_input));
		// Recovery first refuses a six-digit number by format, then a number that is not
		// registered. For the bound number it sends the password by SMS, which the test reads back
		// from host.backend.
		type(get, R.id.forget_num_input, "139123");
		click(get, R.id.forget_ok_btn);
		assertTrue(shows(R.string.number_format_err));
		type(get, R.id.forget_num_input, "13900000000");
		click(get, R.id.forget_ok_btn);
		assertTrue(shows("该号码未注册"));
		answer(R.id.dialog_yes);
		type(get, R.id.forget_num_input, Host.PHONE_NUMBER);
		click(get, R.id.forget_ok_btn);
		assertTrue(shows(R.string.forget_received));
		assertEquals("您的密码是" + pwd, host.backend.lastSmsTo(Host.PHONE_NUMBER));
		answer(R.id.dialog_yes);
		assertTrue(host.until(() -> host.top() == main, 5_000));
	}

	@Test
	public void changePassword() {
		startRegistered();
		String old = UserSetting.getPwd();
		touch(settings().findViewById(R.id.setting_modify_password_layout));
		ModifyPwdActivity m = top(ModifyPwdActivity.class);
		// Each modify call types the old password and the new one twice, then presses ok. In turn
		// the tries get the point message for a digits-and-letter password, the refusal of new
		// equal to old, a mismatch, a five-character password and a wrong old password, before a
		// valid change is stored.
		modify(m, old, "12345a", "12345a");
		assertTrue(shows(R.string.modify_password_point));
		modify(m, old, old, old);
		assertTrue(shows(R.string.modify_input_err));
		modify(m, old, "7654321", "7654320");
		assertTrue(shows(R.string.modify_input_pwd_err));
		modify(m, old, "76543", "76543");
		assertTrue(shows(R.string.modify_password_length_error));
		modify(m, old + "1", "7654321", "7654321");
		assertTrue(shows("原密码错误"));
		answer(R.id.dialog_yes);
		modify(m, old, "7654321", "7654321");
		assertTrue(shows(str(R.string.modify_new_password) + "7654321"));
		assertEquals("7654321", UserSetting.getPwd());
		answer(R.id.dialog_yes);
		assertTrue(host.until(() -> host.top() == main, 5_000));

		// the next request goes with the new password: the server takes it only from the account
		touch(settings().findViewById(R.id.setting_modify_password_layout));
		m = top(ModifyPwdActivity.class);
		modify(m, "7654321", "8765432", "8765432");
		assertTrue(shows(str(R.string.modify_new_password) + "8765432"));
	}

	@Test
	public void bindNumberFromSettings() {
		// With the SMS gateway off, the first start leaves the number unbound. The test waits for
		// the log line about that, and the settings row shows its empty text.
		host.backend.smsGateway(false);
		startRegistered();
		assertTrue(host.until(() -> logged("(not understood)"), 10_000));
		SettingActivity s = settings();
		assertEquals(str(R.string.setting_phone_number_empty), text(s, R.id.setting_phone_number_item));

		// the user backs out of the "binding" spinner
		touch(s.findViewById(R.id.setting_phone_number_layout));
		dialog().findViewById(R.id.dialog_yes).performClick();
		assertTrue(UserSetting.isRegistering());
		backOut(ShadowDialog.getLatestDialog());
		assertTrue(host.until(() -> !UserSetting.isRegistering(), 10_000));

		// the service asks for registration by number: the bind screen hands over
		host.backend.autoRegistration(false);
		touch(s.findViewById(R.id.setting_phone_number_layout));
		answer(R.id.dialog_yes);
		// The spinner is taken before the hand-over; it must no longer be showing once the
		// register screen is on top.
		Dialog spinner = ShadowDialog.getLatestDialog();
		top(RegisterManuActivity.class);
		assertFalse(spinner.isShowing());
		host.finishAbove(main);

		// With both backend switches back on, binding from settings must succeed within 30 s. The
		// row then shows its label, a space and the bound number.
		host.backend.autoRegistration(true);
		host.backend.smsGateway(true);
		s = settings();
		touch(s.findViewById(R.id.setting_phone_number_layout));
		answer(R.id.dialog_yes);
		assertTrue(host.until(() -> ShadowToast.showedToast(str(R.string.bindnum_success)), 30_000));
		assertEquals(Host.PHONE_NUMBER, UserSetting.getBindnum());
		assertEquals(str(R.string.setting_phone_number) + " " + Host.PHONE_NUMBER, text(s, R.id.setting_phone_number_item));
	}

	@Test
	public void callbackNumber() {
		startRegistered();
		// The answer screen shows the caller number, or the bound number when no caller is set.
		String now = Strings.isEmpty(UserSetting.getCaller()) ? UserSetting.getBindnum() : UserSetting.getCaller();
		touch(settings().findViewById(R.id.setting_local_phone_number_layout));
		AnswerNumberActivity a = top(AnswerNumberActivity.class);
		assertEquals(now, text(a, R.id.answer_number_now_text));
		// 0201234 is refused with a toast and the screen stays on top. 02012345678 is stored as
		// the caller, and the settings row shows it right after the label with no space.
		type(a, R.id.answer_number_new_input, "0201234");
		click(a, R.id.answer_num_btn_ok_modify);
		assertTrue(ShadowToast.showedToast(str(R.string.number_format_err)));
		assertTrue(host.top() == a);
		type(a, R.id.answer_number_new_input, "02012345678");
		click(a, R.id.answer_num_btn_ok_modify);
		assertTrue(host.until(() -> host.top() == main, 5_000));
		assertEquals("02012345678", UserSetting.getCaller());
		SettingActivity s = settings();
		assertEquals(str(R.string.setting_mcaller) + "02012345678", text(s, R.id.setting_local_phone_number_item));
		touch(s.findViewById(R.id.setting_local_phone_number_layout));
		assertEquals("02012345678", text(top(AnswerNumberActivity.class), R.id.answer_number_now_text));
	}

	// ---- the user's hands ----

	/** Starts the app from the launcher and waits for the main screen. */
	MainActivity launch() {
		host.launch();
		assertTrue(host.until(() -> find() != null, 10_000));
		// Keeps the found main screen in main for the other helpers.
		return main = find();
	}

	/** The first start: the device is registered and the guide (and the welcome) closed. */
	void startRegistered() {
		launch();
		// Waits for a uid and a log line containing " -> gateway ", lets the app's work settle for
		// up to 20 s, then closes every screen above main.
		assertTrue(host.until(() -> Strings.notEmpty(UserSetting.getUid()) && logged(" -> gateway "), 10_000));
		host.settle(20_000);
		host.finishAbove(main);
	}

	/**
	 * The first MainActivity among the live activities, or null.
	 */
	MainActivity find() {
		for (Activity a : host.activities()) {
			if (a instanceof MainActivity) {
				return (MainActivity) a;
			}
		}
		return null;
	}

	boolean logged(String part) {
		// Scans host.log while holding the host's monitor; it returns true as soon as any line
		// contains part.
		synchronized (host) {
			for (String line : host.log) {
				if (line.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	SettingActivity settings() {
		// Switches main's tabs to "more", steps, then casts the activity that tab hosts to
		// SettingActivity.
		main.getTabHost().setCurrentTabByTag("more");
		host.step();
		return (SettingActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	<T extends Activity> T top(Class<T> c) {
		// Waits up to 10 s for an activity of type c on top; otherwise it fails with the class's
		// simple name.
		assertTrue(c.getSimpleName() + " is not on top", host.until(() -> c.isInstance(host.top()), 10_000));
		return c.cast(host.top());
	}

	void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	void click(Activity a, int id) {
		// performClick returns true only when the view has a click listener, so the assert fails
		// for a view that reacts to nothing.
		assertTrue(a.findViewById(id).performClick());
		host.step();
	}

	/** A finger on a settings row: down, then up. */
	void touch(View v) {
		// Down and up at (1,1) with the same down time and 80 ms apart, dispatched straight to the
		// view as one tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
		host.step();
	}

	void logIn(LoginActivity login, String account, String pwd) {
		type(login, R.id.login_name_input, account);
		type(login, R.id.login_pwd_input, pwd);
		click(login, R.id.login_login_btn);
	}

	void modify(ModifyPwdActivity m, String old, String pwd, String again) {
		type(m, R.id.modify_pwd_old_pwd_input, old);
		type(m, R.id.modify_pwd_new_pwd_input, pwd);
		type(m, R.id.modify_pwd_new_pwd_input_again, again);
		click(m, R.id.modify_pwd_btn_ok);
	}

	/** The app's own dialog shown last and still up, or null. */
	static Dialog shown() {
		// Walks from the newest dialog back and takes the first still showing that has the app's
		// message view, which skips other dialogs such as spinners.
		List<Dialog> all = ShadowDialog.getShownDialogs();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).isShowing() && all.get(i).findViewById(R.id.dialog_message_tv) != null) {
				return all.get(i);
			}
		}
		return null;
	}

	Dialog dialog() {
		assertTrue("no dialog", host.until(() -> shown() != null, 5_000));
		return shown();
	}

	boolean shows(int message) {
		return shows(str(message));
	}

	/** Whether the app's dialog comes up with this message. */
	boolean shows(String message) {
		// The message must equal the dialog's text exactly; false if no such dialog shows within
		// 10 s.
		return host.until(() -> shown() != null && message.equals(text(shown(), R.id.dialog_message_tv)), 10_000);
	}

	void answer(int button) {
		dialog().findViewById(button).performClick();
		host.step();
	}

	/** Back on a spinner before the reply is in: its cancel reaches the app first. */
	void backOut(Dialog spinner) {
		// Invokes the cancel listener directly, then dismisses. The dialog passed in must have a
		// cancel listener.
		shadowOf(spinner).getOnCancelListener().onCancel(spinner);
		spinner.dismiss();
		host.step();
	}

	String str(int id) {
		return host.app.getString(id);
	}
}
