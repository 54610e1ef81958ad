/*
 * Shows the recharge declaration page in a WebView. The content is the stored favour message from
 * MsgSetting, or a bundled raw text when that is empty, and a progress bar takes the WebView's
 * place while a new message loads. initMsgView runs on every resume and again whenever a page
 * finishes loading. It calls showWebView, which installs the clients that report progress, fall
 * back on load errors and hand clicked links to other apps. A back button closes the screen, and
 * dispatchTouchEvent pins shallow drags to their starting height.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.IOUtils;
import cn.calvoro.ipcall.util.MyProgress;
import cn.calvoro.ipcall.util.ResourceUtils;
import cn.calvoro.ipcall.util.Strings;

public class ChargeDeclareActivity extends StatisticsActivity {
	private WebView webview;
	/**
	 * Counts calls to initMsgView over the activity's lifetime and is never reset, so once two
	 * loads have happened, later resumes no longer reload.
	 */
	int times = 0;
	MyProgress progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.charge_declare_activity);
		initView();
	}
	
	static final int DEFAULT_VERSION = 12;
	/**
	 * True only when Build.MANUFACTURER equals the one string compared here and the API level is
	 * at least DEFAULT_VERSION, 12.
	 */
	public boolean handleWebViewBgc() {
		if(Strings.equals("HTC", Build.MANUFACTURER) && Build.VERSION.SDK_INT >= DEFAULT_VERSION){
			return true;
		}else{
			return false;
		}
	}

	void initView() {
		progressBar = (MyProgress) findViewById(R.id.progressBar_change_loading);
		webview = (WebView) findViewById(R.id.charge_declare_web);
		initBtn();
	}

	void initBtn() {
		Button back = (Button) findViewById(R.id.charge_declare_back);
		backHandle(back);
	}

	private void backHandle(Button back) {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	// loads at most twice: the initial load and one reload after it finishes
	void initMsgView() {
		times++;
		if (times <= 2) {
			webview.getSettings().setJavaScriptEnabled(true);
			webview.removeCallbacks(null);
			String msg = MsgSetting.getFavour();
			showWebView(msg,false);
		}
	}
	
	void showWebView(String msg,final boolean isErroePage) {
		// a message wrapped in a single <p>...</p> carries the content to load
		boolean isNet = false;
		// Unwrapping runs before the empty check here, so "<p></p>" (count 1) becomes an empty
		// string and meets the same empty check as a missing message.
		String msgCopy = msg == null ? "" : msg.trim();
		if (msgCopy.startsWith("<p>") == true
				&& msgCopy.endsWith("</p>") == true) {
			int count = (msgCopy.length() - msgCopy.replace("<p>", "")
					.length()) / 3;
			if (count == 1) {
				isNet = true;
			}
		}
		if (isNet) {
			msgCopy = msgCopy.replace("\n", "").replace("\t", "").replace("\r",
					"");
			msg = msgCopy.substring(msgCopy.indexOf("<p>") + 3,
					msgCopy.indexOf("</p>"));
		}
		
		if (Strings.isEmpty(msg)) {
			ResourceUtils res = new ResourceUtils(ChargeDeclareActivity.this);
			msg = res.getStringFromRawResource(R.raw.secret_txt);
		} else {
			msg = IOUtils.toUnixString(msg);
		}
		// When a new message is pending, the cache is bypassed and the progress bar stands in for
		// the WebView until loading reaches 100.
		if(!MsgSetting.isNewMsgView()){
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			setProgressBarVisibility(View.VISIBLE);
			setWebViewVisibility(View.GONE);
		}
		if (msg.startsWith("http://") || msg.startsWith("https://")) {
			webview.loadUrl(msg);
		} else {
			webview.loadDataWithBaseURL("file:///android_asset/", msg,
					"text/html", "utf-8", null);
		}
		webview.setFocusable(false);
		webview.clearFocus();
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {		
				progressBar.setProgress(progress);
				// On a full load, a normal page clears the new-message flag, so the reload that
				// initMsgView starts prefers the cache; an error page leaves the flag set. The
				// times counter keeps this completion-driven reload from happening more than once.
				if(progress == 100){
					if(!isErroePage){
						MsgSetting.setNewMsgView(false);
					}
					initMsgView();
					setProgressBarVisibility(View.GONE);
					setWebViewVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, progress);
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error the bundled raw text is shown instead, marked as an error page
				// so that the new-message flag is not cleared.
				ResourceUtils res = new ResourceUtils(ChargeDeclareActivity.this);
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
	
	void setProgressBarVisibility(int visibility){
		progressBar.setVisibility(visibility);
	}
	
	void setWebViewVisibility(int visibility){
		webview.setVisibility(visibility);
	}

	@Override
	public void onResume() {
		super.onResume();
		initMsgView();
	}
	
	float x, y;
	/**
	 * Threshold in radians, about 34 degrees, below which a drag counts as horizontal.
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
			// A move flatter than 0.6 rad from its down point has its y reset to the down y; for
			// example, 100 px right and 50 px down gives ≈ 0.46 and is flattened.
			double angle = Math.atan((ev.getY() - y) / (ev.getX() - x));
			if (Math.abs(angle) - ANGLE < 0) {
				ev.offsetLocation(0, y - ev.getY());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
