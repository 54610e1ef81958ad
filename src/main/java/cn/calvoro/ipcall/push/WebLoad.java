/*
 * Loads pushed web pages in a hidden WebView on a dedicated looper thread and marks the page's
 * position handled in DbPullMessage once loading reaches 100% without an error. One shared
 * instance serves all callers; sendLoadWebMsg records the position and posts the URL to the
 * thread's handler.
 */
package cn.calvoro.ipcall.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebLoad {

	private Context ctx;
	private String pos;
	private boolean pageLoadOk = true;
	private static WebLoad webLoad;

	private WebLoad(Context ctx) {
		this.ctx = ctx;
		initHander();
	}

	private Handler mHandler;

	/**
	 * The first caller's context is kept for every later load.
	 */
	public static WebLoad getWebLoad(Context ctx) {
		if (webLoad == null) {
			webLoad = new WebLoad(ctx);
		}
		return webLoad;
	}

	/**
	 * mHandler is created on the new thread. The caller sleeps 2 seconds so that sendLoadWebMsg
	 * finds it assigned.
	 */
	public void initHander() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							loadurlInhandler((String) msg.obj);
							break;
						default:
							break;
						}
					}
				};
				Looper.loop();
			}
		}, "loadurl").start();

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public void sendLoadWebMsg(String body,String pos) {
		// pos is a single shared field, so completion marks whichever position was sent last.
		this.pos =pos;
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = body;
		mHandler.sendMessage(msg);
	}

	private void loadurlInhandler(String url) {
		// Reset for each load; onReceivedError clears it so this page is not marked handled.
		pageLoadOk = true;
		WebView webView = new WebView(ctx);
		
		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				pageLoadOk = false;
				super.onReceivedError(view, errorCode, description, failingUrl);
			};
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Success is recorded only at 100% progress and only if no error arrived.
				if (newProgress == 100) {
					DbPullMessage dbPullUpDateStatus;
					
					System.out.println("page load ok");
					if(pageLoadOk)
					{
				        dbPullUpDateStatus = DbPullMessage.getDbInstance(ctx);
					    dbPullUpDateStatus.handleSuccess(pos);
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// Cached content is used when present, so a page already cached can complete without the
		// network.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.loadUrl(url);
	}

}
