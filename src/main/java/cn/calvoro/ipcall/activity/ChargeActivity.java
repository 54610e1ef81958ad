/*
 * Shows the recharge options: four card top-ups, a payment-app entry, a web page of further
 * options, and below them a WebView of promotional text. One shared touch listener highlights
 * whichever option is touched. On release it does one of three things, each time first sending the
 * user to log in when LoginUtils says that is needed: it opens ChargeEntryActivity with the card
 * type, title and info text, it checks the payment service, or it opens the web page. On each
 * resume the info WebView is filled from the favour message in MsgSetting, or from a raw resource,
 * and one extra reload is allowed once the page finishes. dispatchTouchEvent pins shallow drags to
 * their starting height.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.alipay.MobileSecurePayHelper;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.IOUtils;
import cn.calvoro.ipcall.util.LoginUtils;
import cn.calvoro.ipcall.util.ResourceUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.WebUtils;

import com.umeng.analytics.MobclickAgent;

public class ChargeActivity extends ExitHintActivity {
	/**
	 * Card type codes sent as the charge_type extra to ChargeEntryActivity; the touch listener
	 * uses -1 to mean that no card type was chosen.
	 */
	public static final int MOBILE = 0;
	public static final int UNION = 1;
	public static final int TELECOM = 2;
	public static final int SQT = 3;
	/**
	 * Counts the reloads started when the info page finishes loading; it is reset to 0 only when
	 * MsgSetting reports a new message view.
	 */
	int times = 0;
	ImageView[] mImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_activity);
		setupChargeEnty();
	}

	private void getChargeInfo() {
		final ScrollView chargeScroll = (ScrollView) findViewById(R.id.charge_scroll);
		final LinearLayout chargeLayout = (LinearLayout) findViewById(R.id.charge_layout);
		// Returning false leaves the touch to the ScrollView, so scrolling still works; each
		// resume attaches a new listener that replaces the previous one.
		chargeScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int scrollY = chargeScroll.getScrollY();
					int height = chargeLayout.getHeight();
					int scrollViewMeasuredHeight = chargeScroll.getHeight();
				}
				return false;
			}
		});
	}

	/**
	 * All six option layouts share one listener instance, which tells them apart by view id.
	 */
	void setupChargeEnty() {
		View.OnTouchListener innerListener = new ChargeEntryClickListener();
		int[] ids = { R.id.charge_mobile_layout, R.id.charge_union_layout,
				R.id.charge_telecom_layout, R.id.charge_sqt_layout,
				R.id.charge_alipay_layout, R.id.charge_more_layout };
		for (int id : ids) {
			findViewById(id).setOnTouchListener(innerListener);
		}
	}

	/**
	 * isClick true gives the highlighted icon and white label shown while a finger is down; false
	 * restores the normal icon and black label. An id outside the six options hits the default
	 * case and changes nothing.
	 */
	public void setImageRes(final View v, boolean isClick) {
		switch (v.getId()) {
		case R.id.charge_mobile_layout:
			ImageView mobileImage = (ImageView) findViewById(R.id.charge_mobile_image);
			TextView moblieText = (TextView) findViewById(R.id.charge_mobile_item);
			if (isClick) {
				mobileImage.setBackgroundResource(R.drawable.charge_yidong_click);
				moblieText.setTextColor(getResources().getColor(R.color.white));
			} else {
				mobileImage.setBackgroundResource(R.drawable.charge_yidong);
				moblieText.setTextColor(getResources().getColor(R.color.black));
			}
			break;
		case R.id.charge_union_layout:
			ImageView unionImage = (ImageView) findViewById(R.id.charge_union_image);
			TextView unionText = (TextView) findViewById(R.id.charge_union_item);
			if (isClick) {
				unionImage
						.setBackgroundResource(R.drawable.charge_liantong_click);
				unionText.setTextColor(getResources().getColor(R.color.white));
			} else {
				unionImage.setBackgroundResource(R.drawable.charge_liantong);
				unionText.setTextColor(getResources().getColor(R.color.black));
			}
			break;
		case R.id.charge_telecom_layout:
			ImageView telecomImage = (ImageView) findViewById(R.id.charge_telecom_image);
			TextView telecomText = (TextView) findViewById(R.id.charge_telecom_item);
			if (isClick) {
				telecomImage
						.setBackgroundResource(R.drawable.charge_dianxin_click);
				telecomText.setTextColor(getResources().getColor(R.color.white));
			} else {
				telecomImage.setBackgroundResource(R.drawable.charge_dianxin);
				telecomText.setTextColor(getResources().getColor(R.color.black));
			}
			break;
		case R.id.charge_sqt_layout:
			ImageView sqtImage = (ImageView) findViewById(R.id.charge_sqt_image);
			TextView sqtText = (TextView) findViewById(R.id.charge_sqt_item);
			if (isClick) {
				sqtImage.setBackgroundResource(R.drawable.charge_pyt_card_click);
				sqtText.setTextColor(getResources().getColor(R.color.white));
			} else {
				sqtImage.setBackgroundResource(R.drawable.charge_pyt_card);
				sqtText.setTextColor(getResources().getColor(R.color.black));
			}
			break;
		case R.id.charge_alipay_layout:
			ImageView alipayImage = (ImageView) findViewById(R.id.charge_alipay_image);
			TextView alipayText = (TextView) findViewById(R.id.charge_alipay_item);
			if (isClick) {
				alipayImage.setBackgroundResource(R.drawable.charge_alipy);
				alipayText.setTextColor(getResources().getColor(R.color.white));
			} else {
				alipayImage.setBackgroundResource(R.drawable.charge_alipy);
				alipayText.setTextColor(getResources().getColor(R.color.black));
			}
			break;
		case R.id.charge_more_layout:
			ImageView moreImage = (ImageView) findViewById(R.id.charge_more_image);
			TextView moreText = (TextView) findViewById(R.id.charge_more_item);
			if (isClick) {
				moreImage.setBackgroundResource(R.drawable.charge_more_click);
				moreText.setTextColor(getResources().getColor(R.color.white));
			} else {
				moreImage.setBackgroundResource(R.drawable.charge_more);
				moreText.setTextColor(getResources().getColor(R.color.black));
			}
			break;
		default:
			break;
		}
	}

	void detectalipayService() {
		MobileSecurePayHelper secureHelper = new MobileSecurePayHelper(this);
		// Nothing happens unless the secure-pay helper reports success. Login is checked only
		// after that, and a user who must log in is sent to the login flow instead of the payment
		// screen.
		if (secureHelper.detectMobile_sp()) {
			if (LoginUtils.needsLogin(this)) {
				LoginUtils.login(ChargeActivity.this);
				return;
			}
			Intent intent = new Intent(ChargeActivity.this, AlipyActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds the web URL with the user id and password from UserSetting as query parameters; when
	 * login is needed, the login flow runs instead and the page is not opened.
	 */
	void moreCharge() {
		String url = "https://pay.example/czwap/r.aspx?userid="
				+ UserSetting.getUid() + "&pwd=" + UserSetting.getPwd();
		if(LoginUtils.needsLogin(ChargeActivity.this)){
			LoginUtils.login(ChargeActivity.this);
		}else{
			UserSetting.markisNeedBalance(true);
			WebUtils.open(ChargeActivity.this, url);
		}

	}

	/**
	 * Takes string resource ids and resolves them here with getString, so the extras carry text
	 * rather than ids.
	 */
	void startChargeEntry(int chargeType, int titleResId, int inforResId) {
		if(LoginUtils.needsLogin(ChargeActivity.this)){
			LoginUtils.login(ChargeActivity.this);
		}else{
			Intent intent = new Intent(ChargeActivity.this,
					ChargeEntryActivity.class);
			intent.putExtra("charge_type", chargeType);
			intent.putExtra("charge_title", getString(titleResId));
			intent.putExtra("charge_infor", getString(inforResId));
			startActivity(intent);
		}

	}

	/**
	 * On touch-down it shows the pressed look. On touch-up it restores the look and then acts on
	 * the option. On any other action except a move, it only restores the look.
	 */
	class ChargeEntryClickListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Looks the touched layout up again by its id so that its background can be changed.
			final LinearLayout entryLayout = (LinearLayout) findViewById(v.getId());
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				entryLayout.setBackgroundResource(R.drawable.support_card_extend_bk_click);
				setImageRes(v, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				entryLayout.setBackgroundResource(R.drawable.support_card_extend_bk);
				setImageRes(v, false);
				// -1 means that no card was chosen. Only the four card cases overwrite it; the
				// payment and more cases act and then return early.
				int chargeType = -1;
				int titleResId = -1;
				int inforResId = -1;
				switch (v.getId()) {
				case R.id.charge_mobile_layout:
					chargeType = MOBILE;
					titleResId = R.string.charge_mobile_card;
					inforResId = R.string.charge_mobile_info;
					break;

				case R.id.charge_union_layout:
					chargeType = UNION;
					titleResId = R.string.charge_union_card;
					inforResId = R.string.charge_union_info;
					break;

				case R.id.charge_telecom_layout:
					chargeType = TELECOM;
					titleResId = R.string.charge_telecom_card;
					inforResId = R.string.charge_telecom_info;
					break;

				case R.id.charge_sqt_layout:
					chargeType = SQT;
					titleResId = R.string.charge_sqt_card;
					inforResId = R.string.charge_sqt_info;
					break;
				case R.id.charge_alipay_layout:
					detectalipayService();
					return true;
				case R.id.charge_more_layout:
					moreCharge();
					return true;
				}
				// Example: releasing on the telecom layout sets chargeType 2 with the telecom
				// title and info strings and opens the entry screen; an id matching no case leaves
				// -1 and nothing starts.
				if (chargeType != -1) {
					startChargeEntry(chargeType, titleResId, inforResId);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				return false;
			} else {
				// Reached for actions other than down, up and move, such as a cancel, so the
				// option never stays highlighted.
				entryLayout.setBackgroundResource(R.drawable.support_card_extend_bk);
				setImageRes(v, false);
				return false;
			}
			return true;
		}
	}

	/**
	 * Uses the stored favour message when it is not empty, converting its line endings with
	 * IOUtils.toUnixString; otherwise it uses the bundled raw text. Either way the result is shown
	 * as a normal page, not an error page.
	 */
	void showPrivilegeInfo() {
		String msg = MsgSetting.getFavour();
		if (Strings.isEmpty(msg)) {
			ResourceUtils res = new ResourceUtils(this);
			msg = res.getStringFromRawResource(R.raw.secret_txt);
		} else {
			msg = IOUtils.toUnixString(msg);
		}
		showWebView(msg, false);
	}

	void showWebView(String msg, final boolean isErroePage) {
		WebView webView = (WebView) findViewById(R.id.charge_new_info);
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a new message the cached copy is preferred. With one, the cache is bypassed and
		// the reload counter restarts at 0.
		if (!MsgSetting.isNewMsgView()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webView.getSettings().setBlockNetworkImage(false);
		} else {
			times = 0;
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		// a message wrapped in a single <p>...</p> carries the content to load
		boolean isNet = false;
		String msgCopy = msg.trim();
		if (msgCopy.startsWith("<p>") == true
				&& msgCopy.endsWith("</p>") == true) {
			// Counts "<p>" occurrences by how much the string shrinks when they are removed,
			// divided by 3, the tag length. Example: "<p>a</p><p>b</p>" has 16 characters and 10
			// after removal, so the count is 2 and the text is loaded as it is; "<p>a</p>" gives 1
			// and is unwrapped.
			int count = (msgCopy.length() - msgCopy.replace("<p>", "")
					.length()) / 3;
			if (count == 1) {
				isNet = true;
			}
		}
		if (isNet) {
			msgCopy = msgCopy.replace("\n", "").replace("\t", "").replace("\r",
					"");
			// Keeps the text between the first "<p>" and the first "</p>" after stripping
			// newlines, tabs and carriage returns; if the result starts with http or https, it is
			// loaded as a URL.
			msg = msgCopy.substring(msgCopy.indexOf("<p>") + 3,
					msgCopy.indexOf("</p>"));
		}
		if (msg.startsWith("http://") || msg.startsWith("https://")) {
			webView.loadUrl(msg);
			webView.removeCallbacks(null);
		} else {
			// Any other text is rendered as HTML with the app's assets folder as its base, so
			// relative links and images resolve there.
			webView.loadDataWithBaseURL("file:///android_asset/", msg,
					"text/html", "utf-8", null);
			webView.removeCallbacks(null);
		}
		webView.setFocusable(false);
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar_charge);
		bar.setMax(100);
		webView.clearFocus();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				((ProgressBar) findViewById(R.id.progressBar_charge))
						.setProgress(progress);
				// On a full load, a normal page clears the new-message flag, so the next
				// showWebView uses the cache and leaves times alone; an error page leaves the flag
				// set. Trace from a new message: times is 0, so it becomes 1 and the info loads
				// again; on that second completion 1 is not below 1, so loading stops.
				if (progress == 100) {
					if (!isErroePage) {
						MsgSetting.setNewMsgView(false);
					}
					if (times < 1) {
						times++;
						showPrivilegeInfo();
					}
					setProgressBarVisibility(View.GONE);
					setWebViewVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, progress);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				ResourceUtils res = new ResourceUtils(ChargeActivity.this);
				String msg = res.getStringFromRawResource(R.raw.secret_txt);
				showWebView(msg, true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					viewWebIntent.setData(uri);
					startActivity(viewWebIntent);
				} catch (Exception e) {
					Exceptions.ignore(e);
				}
				return true;
			}
		});
	}

	void setProgressBarVisibility(int visibility) {
		((ProgressBar) findViewById(R.id.progressBar_charge))
				.setVisibility(visibility);
	}

	void setWebViewVisibility(int visibility) {
		((WebView) findViewById(R.id.charge_new_info)).setVisibility(visibility);
	}

	@Override
	public void onResume() {
		super.onResume();
		getChargeInfo();
		showPrivilegeInfo();
		// Paired with MobclickAgent.onPause so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Coordinates of the latest touch-down, used as the origin when measuring the angle of a move.
	 */
	float x, y;
	/**
	 * Threshold in radians, about 34 degrees, between a drag's direction and the horizontal.
	 */
	final float ANGLE = 0.6f;

	// moves flatter than ANGLE keep their starting y
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			y = ev.getY();
			x = ev.getX();
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Example: a move 100 px right and 50 px down gives atan(0.5) ≈ 0.46, which is below
			// 0.6, so the event's y is shifted back to the down y; 100 right and 100 down gives ≈
			// 0.79 and passes unchanged. A purely vertical move yields ±π/2 and is never
			// flattened.
			double angle = Math.atan((ev.getY() - y) / (ev.getX() - x));
			if (Math.abs(angle) - ANGLE < 0) {
				ev.offsetLocation(0, y - ev.getY());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
