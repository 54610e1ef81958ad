/*
 * Drives the apps screen and the screens it opens under Robolectric. Most tests reach the apps
 * screen through SettingJobsTest's helpers (settings, opens, tap), while the store tests start
 * AppStoreActivity directly with host.open. Pages are driven by calling the WebViewClient and
 * WebChromeClient the app installed on its WebView. Downloads go through the store's
 * DownloadListener, with storage faked by ShadowEnvironment and ShadowStatFs, and booking calls
 * end through a TelephonyManager state plus broadcast. Each test gets a new Host in setUp and
 * stops it in tearDown.
 */
package cn.calvoro.ipcall.jobs;

import static cn.calvoro.ipcall.jobs.SettingJobsTest.opens;
import static cn.calvoro.ipcall.jobs.SettingJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.*;
import cn.calvoro.ipcall.host.Host;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.ResourceUtils;
import cn.calvoro.ipcall.util.Strings;

/**
 * The apps screen (from Settings' "more apps") and what it opens: the app store with its downloads,
 * booking, the charge declaration and the hot apps.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest {
	/**
	 * MIME type passed to every download and required on the installer intent.
	 */
	static final String APK = "application/vnd.android.package-archive";

	Host host;

	@Before
	public void setUp() throws Exception {
		host = Host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void appsScreenOpensBookingChargeDeclarationHotAppsAndTheWebApps() {
		// The published message must reach MsgSetting before the apps screen opens. Its body is
		// later loaded verbatim as data by the charge declaration page.
		host.backend.publishMessage("1", "资费说明", "<b>国内通话0.10元/分钟</b>", "2030-01-01 00:00:00");
		SettingActivity settings = SettingJobsTest.settings(host);
		assertTrue(host.until(() -> Strings.notEmpty(MsgSetting.getFavour()), 10_000));
		ApplicationActivity apps = opens(host, () -> settings.findViewById(R.id.setting_more).performClick(),
				ApplicationActivity.class);
		// The hot-app dot shows until that row is opened. Opening it also clears
		// MsgSetting.isNewUmeng.
		View dot = apps.findViewById(R.id.app_hot_umeng_new);
		assertEquals(View.VISIBLE, dot.getVisibility());
		open(apps, R.id.app_hot_umeng_layout, UmengSdkActivity.class);
		assertEquals(View.GONE, dot.getVisibility());
		assertFalse(MsgSetting.isNewUmeng());
		open(apps, R.id.app_booking_layout, BookingActivity.class);
		WebView declare = open(apps, R.id.setting_charge_declare_layout, ChargeDeclareActivity.class)
				.findViewById(R.id.charge_declare_web);
		assertEquals("<b>国内通话0.10元/分钟</b>", shadowOf(declare).getLastLoadDataWithBaseURL().data);

		// The two arrays are parallel: each row must open AppStoreActivity with the URL string at
		// the same index.
		int[] rows = { R.id.app_game_layout, R.id.app_group_buy_layout, R.id.app_ps_layout, R.id.app_read_layout,
				R.id.app_stars_layout, R.id.app_wap_shop_info_layout };
		int[] urls = { R.string.app_game_url, R.string.app_buy_url, R.string.app_ps_url, R.string.app_read_url,
				R.string.app_stars_url, R.string.app_store_url };
		for (int i = 0; i < rows.length; i++) {
			WebView page = open(apps, rows[i], AppStoreActivity.class).findViewById(R.id.application_store_sqt);
			assertEquals(apps.getString(urls[i]), shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void appStoreBrowsesItsPageAndShowsTheErrorPageWhenLoadingFails() {
		AppStoreActivity store = (AppStoreActivity) host.open(new Intent(host.app, AppStoreActivity.class));
		WebView web = store.findViewById(R.id.application_store_sqt);
		ShadowWebView page = shadowOf(web);
		String home = store.getString(R.string.app_store_url);
		assertEquals(home, page.getLastLoadedUrl());
		// The web view stays hidden until progress reaches 100. loaded() reports that progress,
		// which shows the page and hides the progress bar.
		assertEquals(View.GONE, web.getVisibility());
		loaded(web, home);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.progressBar_appstore).getVisibility());

		// a link opens in place, a phone link goes to the dialer
		page.getWebViewClient().shouldOverrideUrlLoading(web, home + "/game");
		assertEquals(home + "/game", page.getLastLoadedUrl());
		loaded(web, home + "/game");
		// A tel: link is not loaded in the page but handed to the dialer as ACTION_DIAL.
		page.getWebViewClient().shouldOverrideUrlLoading(web, "tel:4000000000");
		Intent dial = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		// Back and forward move through the history that loaded() pushed, and the page's original
		// URL follows.
		store.findViewById(R.id.web_bottom_back).performClick();
		assertEquals(home, web.getOriginalUrl());
		store.findViewById(R.id.web_bottom_go).performClick();
		assertEquals(home + "/game", web.getOriginalUrl());
		store.findViewById(R.id.web_bottom_refresh).performClick();
		assertEquals(1, page.getReloadInvocations());

		// A load error replaces the page with the raw resource secret_txt, loaded as data.
		page.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", home + "/game");
		assertEquals(new ResourceUtils(store).getStringFromRawResource(R.raw.secret_txt),
				page.getLastLoadDataWithBaseURL().data);
		// on the error page Back leaves the store instead of going back in its history
		store.onBackPressed();
		host.step();
		assertFalse(host.activities().contains(store));
	}

	@Test
	public void appStoreDownloadsAnAppThenItsInstallerOpens() {
		AppStoreActivity store = (AppStoreActivity) host.open(new Intent(host.app, AppStoreActivity.class));
		DownloadListener download = shadowOf((WebView) store.findViewById(R.id.application_store_sqt))
				.getDownloadListener();
		String url = "http://www.service.example/download/update-2.1.0.apk";
		// Character count of a fixed text. The test later requires the downloaded file to have
		// exactly this length.
		long size = "stand-in update package update-2.1.0.apk".length();
		File apk = new File(Environment.getExternalStorageDirectory(), "sqtDownload/update-2.1.0.apk");

		// Storage is not mounted yet, so the download only toasts, and host.log shows that no
		// service was started.
		download.onDownloadStart(url, "", "", APK, size);
		host.step();
		assertEquals("SD卡空间不足或SD卡不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(host.log.contains("start DownloadService"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounting storage and registering free blocks lets the size checks pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
		// 5 MB or more asks first
		long big = 6 * 1024 * 1024;
		download.onDownloadStart(url, "", "", APK, big);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(store.getString(R.string.download_notify_Content), SettingJobsTest.message(ask));
		// Cancel closes the question and starts nothing.
		ask.findViewById(R.id.dialog_cancel).performClick();
		host.step();
		assertFalse(ask.isShowing());
		assertFalse(host.log.contains("start DownloadService"));
		download.onDownloadStart(url, "", "", APK, big);
		// Clearing started activities before the yes makes the installer the next activity to be
		// started.
		shadowOf(host.app).clearNextStartedActivities();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
		host.step();
		assertTrue(host.log.contains("start DownloadService"));
		// the service fetches the package and shows its progress under the size the server gave
		NotificationManager notes = host.app.getSystemService(NotificationManager.class);
		// (int) big is 6291456, the id the notification is looked up under.
		assertTrue(host.until(() -> shadowOf(notes).getNotification((int) big) != null, 15_000));
		assertTrue(host.until(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15_000));
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(apk.length(), size);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(APK, install.getType());
		assertEquals("下载已经完成", ShadowToast.getTextOfLatestToast());

		// the same file again is not fetched: its installer opens at once
		int starts = host.log.size();
		download.onDownloadStart(url, "", "", APK, size);
		host.step();
		assertFalse(host.log.subList(starts, host.log.size()).contains("start DownloadService"));
		assertEquals(apk.getPath(), shadowOf(host.app).getNextStartedActivity().getData().getPath());
		assertEquals("该安装包已经存在，准备安装", ShadowToast.getTextOfLatestToast());

		// The home button closes the store.
		store.findViewById(R.id.web_bottom_home).performClick();
		host.step();
		assertFalse(host.activities().contains(store));
	}

	@Test
	public void bookingDialsAgainWhenTheCallEndsUntilStoppedAndRecommendInvitesByText() {
		SettingActivity settings = SettingJobsTest.settings(host);
		ApplicationActivity apps = opens(host, () -> settings.findViewById(R.id.setting_more).performClick(),
				ApplicationActivity.class);
		BookingActivity booking = opens(host, () -> apps.findViewById(R.id.app_booking_layout).performClick(),
				BookingActivity.class);
		// Both options start checked: the call-along option and hands-free.
		assertTrue(((CheckBox) booking.findViewById(R.id.booking_call_along)).isChecked());
		assertTrue(((CheckBox) booking.findViewById(R.id.booking_hand_free)).isChecked());
		AudioManager audio = host.app.getSystemService(AudioManager.class);
		// Views the app adds to the window manager are read through this shadow to find its
		// overlay button.
		ShadowWindowManagerImpl screen = Shadow.extract(host.app.getSystemService(WindowManager.class));

		// Cleared so the next started activity is the call that the tap starts.
		shadowOf(host.app).clearNextStartedActivities();
		tap(booking.findViewById(R.id.booking_hot_line_layout));
		assertCalled("tel:95105105");
		// The overlay button appears while calling, with the speaker on and the audio mode set to
		// in-call.
		Button stop = overlay(screen);
		assertEquals("关闭自动抢票", stop.getText().toString());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

		// A call ending while the button is up dials the same line again and restores the normal
		// audio mode.
		callEnds();
		assertCalled("tel:95105105");
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		// The screen is left with its button still up and opened again: the new screen's line is
		// the one dialled, and its button stops the dialling.
		booking.finish();
		host.step();
		BookingActivity again = opens(host, () -> apps.findViewById(R.id.app_booking_layout).performClick(),
				BookingActivity.class);
		shadowOf(host.app).clearNextStartedActivities();
		tap(again.findViewById(R.id.booking_guang_tie_layout));
		assertCalled("tel:96020088");
		// Tapping the overlay removes it, after which a call ending starts nothing.
		tap(overlay(screen));
		assertNull(overlay(screen));
		callEnds();
		assertNull(shadowOf(host.app).getNextStartedActivity());

		RecommendBookingActivity recommend = opens(host,
				() -> again.findViewById(R.id.booking_recommoend_btn).performClick(), RecommendBookingActivity.class);
		((EditText) recommend.findViewById(R.id.recommend_send_smspeople_edit)).setText("13800138000 ;###13900139000;");
		((EditText) recommend.findViewById(R.id.recommend_send_content)).setText("一起来抢票");
		recommend.findViewById(R.id.recommend_send_ok).performClick();
		assertEquals("13800138000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("一起来抢票", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(ShadowToast.showedToast("向13900139000发送操作完毕"));
		// the server counted the two invitations: they show in the account's score
		host.finishAbove(SettingJobsTest.main(host));
		opens(host, () -> tap(settings.findViewById(R.id.setting_total_amount_layout)), BalanceActivity.class);
		assertTrue(host.until(() -> "2".equals(UserSetting.getScoreValue()), 10_000));
	}

	/** Taps a row of the apps screen and returns the screen it opens, closed again. */
	<T extends android.app.Activity> T open(ApplicationActivity apps, int row, Class<T> c) {
		T a = opens(host, () -> apps.findViewById(row).performClick(), c);
		host.finishAbove(apps);
		return a;
	}

	/** The button the app lays over other apps' screens, or null. */
	static Button overlay(ShadowWindowManagerImpl screen) {
		// The first Button among the added views is taken as the overlay.
		for (View v : screen.getViews()) {
			if (v instanceof Button) {
				return (Button) v;
			}
		}
		return null;
	}

	/** What the web engine does when a page has loaded. */
	static void loaded(WebView web, String url) {
		// Pushing history gives back, forward and getOriginalUrl an entry, and progress 100 is
		// what the app treats as a finished load.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
	}

	/** The phone reports the call over (the state and its broadcast). */
	void callEnds() {
		// Sets the idle state first, then sends it in the broadcast's EXTRA_STATE, then steps so
		// the receiver runs.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		host.step();
	}

	void assertCalled(String tel) {
		// Steps first so a pending call start has run. The store's tel link used ACTION_DIAL, but
		// booking must start ACTION_CALL.
		host.step();
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(tel, call.getDataString());
	}
}
