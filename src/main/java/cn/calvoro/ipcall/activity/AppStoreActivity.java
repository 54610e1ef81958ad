/*
 * Shows a web store page in a WebView and keeps it hidden behind a progress bar until loading
 * reaches 100. It also hands any file download the page starts to DownloadService. Setup runs from
 * onCreate and again from onResume, and a counter limits how often it runs. When a download
 * starts, its URL, length and MIME type are stored in fields, and the download folder is checked
 * for a file with the same name and length. The code then either broadcasts that the file already
 * exists, warns about space, asks before a large download, or starts the service directly.
 */
package cn.calvoro.ipcall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.service.DownloadCompleteReceiver;
import cn.calvoro.ipcall.service.DownloadService;
import cn.calvoro.ipcall.util.MyProgress;
import cn.calvoro.ipcall.util.ResourceUtils;
import cn.calvoro.ipcall.util.Strings;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class AppStoreActivity extends Activity {
	
	private WebView webView=null;
	private MyProgress progress = null;
	
	/**
	 * Counts initView calls; setup only runs while this is at most 2, so the create call and the
	 * first resume both run it and later resumes do nothing.
	 */
	int times = 0;
	
    private static final String DownloadDIR="sqtDownload";
    
	private String mDownloadurl = null;
	private String mPackagename = null;
	private String mLocalmimetype = null;
	/**
	 * Notification id passed to the service and the exists broadcast; it is the download's content
	 * length cast to int.
	 */
	private int mNotifyid = 0;
	private long mFileLength = -1;
	
	/**
	 * 5MB 则提示用户
	 */
	private static final long TARGETSIZE =  5 * 1024 * 1024;
	
	/**
	 * Set once a load error swaps in the bundled page; from then on the back key closes the
	 * activity instead of stepping back through history.
	 */
	private boolean isErroePage = false;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_store_activity);
		initView();
		buttonListener();
		updateButton();
	}
	
	private void buttonListener() {
		Button buttonBack = (Button)findViewById(R.id.web_bottom_back);
		Button buttonGo = (Button)findViewById(R.id.web_bottom_go);
		Button buttonRefresh = (Button)findViewById(R.id.web_bottom_refresh);
		Button buttonHome = (Button)findViewById(R.id.web_bottom_home);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		buttonGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.goForward();
			}
		});
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
		buttonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome();			
			}
		});
	}
	
	/**
	 * Calls the base class back handling directly, skipping this class's override, so the activity
	 * closes rather than navigating the WebView.
	 */
	void goHome() {
		super.onBackPressed();		
	}
	
	void goBack() {
		webView.goBack();
	}
	
	/**
	 * A button shows its normal image when that direction is available and its pressed image
	 * otherwise; this runs at create time and each time a page finishes loading.
	 */
	void updateButton() {
		Button buttonBack = (Button)findViewById(R.id.web_bottom_back);
		Button buttonGo = (Button)findViewById(R.id.web_bottom_go);
		

		if (webView.canGoBack()) {
			buttonBack.setBackgroundResource(R.drawable.webview_back);
		} else {
			buttonBack.setBackgroundResource(R.drawable.webview_back_press);
		}
		if (webView.canGoForward()) {
			buttonGo.setBackgroundResource(R.drawable.webview_go);
		} else {
			buttonGo.setBackgroundResource(R.drawable.webview_go_press);
		}
		

	}
	
	public static final String URL = "url";
	String mUrl;
	private void initView() {
		
		times++;
		if (times <= 2) {
			if (Strings.notEmpty(URL)) {
				this.mUrl = (String) getIntent().getSerializableExtra(URL);
			}
			this.webView = (WebView) findViewById(R.id.application_store_sqt);
			this.webView.setVisibility(View.GONE);
			this.progress = (MyProgress) findViewById(R.id.progressBar_appstore);
			this.progress.setMax(101);
			this.progress.setVisibility(View.VISIBLE);
			
			// A non-empty url extra from the launching intent replaces the default store address.
			String requestUrl = getString(R.string.app_store_url);
			if (Strings.notEmpty(mUrl)) {
				 requestUrl = mUrl;
			}
			
			WebSettings webSetting = this.webView.getSettings(); 
			// Both the app cache and the HTTP cache are off, so every load goes to the network.
			webSetting.setAppCacheEnabled(false);
			webSetting.setBuiltInZoomControls(true); 
			webSetting.setUseWideViewPort(true); 
			webSetting.setJavaScriptEnabled(true);
			webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setFocusable(true);
			
			showWebView(requestUrl);
			
			webView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					mDownloadurl = url;
					mNotifyid = (int) contentLength;
					mLocalmimetype = mimetype;
					mPackagename = url.substring(url.lastIndexOf('/') + 1);
					mFileLength = contentLength ;
					if (isNewFile(mPackagename,contentLength)) {
						// Free space is measured on external storage, whichever folder getdownPath
						// picks.
						if(SDcardAvailableSize() < contentLength) {
							Toast.makeText(getApplicationContext(), "SD卡空间不足或SD卡不存在", Toast.LENGTH_SHORT).show();
						} else {
							// Files of 5 MB or more need the user's confirmation first; smaller
							// ones start at once.
							if (isFilesizeGreater(mFileLength)) {
								showDownloadSelectDialog(url);
							} else {
								downloadByUrl(url);
							}
							
						}
					} else {
						sendCompleteBroadcast();
					}				
				}
			});
		}	
	}
	 
	/**
	 * True from exactly 5,242,880 bytes upward.
	 */
	private boolean isFilesizeGreater(long fileSize) {
		if (fileSize >= TARGETSIZE) {
			return true;
		} else {
			return false;
		}
	}
	
	private void showDownloadSelectDialog(final String url) {
		final BaseDialog.Builder downloadSelect = new BaseDialog.Builder(this);
		
		downloadSelect.setTitle(getResources().getString(R.string.download_notify))
		              .setMessage(getResources().getString(R.string.download_notify_Content))
		              .setYesListener(new BaseDialog.YesListener() {							
						@Override
						public void doYes() {							
							downloadByUrl(url);
						}
					})
					 .setCancelListener(new BaseDialog.CancelListener() {
						 
						@Override
						public void doCancel() {
							// Cancel only closes the dialog; no download starts.
							downloadSelect.getDialog().dismiss();
						}
					}).show();
	}
	
    /**
     * A missing file, or one whose length differs from the reported content length, counts as new
     * and will be downloaded.
     */
    private boolean isNewFile(String packagename,long contentLength) { 
		File file = new File(getdownPath().toString() + File.separatorChar + packagename);
    	if (file.exists() && (file.length() == contentLength)) {
    		return false;   		    		
    	} else {
    		return true;
    	}
    }
    
    @SuppressWarnings("deprecation")
	private long SDcardAvailableSize() {
    	File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }
	void showWebView(String msg) {
		if (msg.startsWith("http://") || msg.startsWith("https://")) {
			Log.i("see", msg);
			webView.loadUrl(msg);
			webView.removeCallbacks(null);
		} else {
			webView.loadDataWithBaseURL("file:///android_asset/", msg,"text/html", "utf-8", null);
			webView.removeCallbacks(null);
		}
		webView.setWebChromeClient(new WebChromeClient() {
			// At 100 the bar is hidden, the WebView is revealed and the navigation buttons are
			// refreshed.
			public void onProgressChanged(WebView view, int progress) {
				setProgressBarStarte(progress);
				if (progress == 100) {
					setProgressBarGone();
					setWebViewVisible();					
					updateButton();
				}
				super.onProgressChanged(view, progress);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// On a load error the page is replaced by HTML read from a raw resource, and the error
			// flag is set.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				String msg = new ResourceUtils(AppStoreActivity.this).getStringFromRawResource(R.raw.secret_txt);
				isErroePage = true;
				showWebView(msg);
			}
			// tel: links open the dialer and every other link loads in this same WebView;
			// returning true tells the WebView the app handled the URL itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					call(url);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
	}
	
	void setProgressBarStarte(int state) {
		this.progress.setProgress(state);
	}
	void setProgressBarVisible() {
		this.progress.setVisibility(View.VISIBLE);
	}
	void setProgressBarGone() {
		this.progress.setVisibility(View.GONE);
	}
	void setWebViewVisible() {
		webView.setVisibility(View.VISIBLE);
	}
	
	void call(String tel) {
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
		startActivity(phoneIntent);
	}
	
	@Override
	public void onBackPressed() {
		if(webView.canGoBack() && !isErroePage) {
			goBack();
		} else {
			goHome();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-runs setup; the counter in initView limits this to the first resume.
		initView();
	}
	
	/**
	 * The service gets the same five extras that sendCompleteBroadcast sends, so both paths
	 * describe the file the same way.
	 */
	private void downloadByUrl(String url) {
		String path = getdownPath().toString();
		Intent service = new Intent(AppStoreActivity.this,DownloadService.class);
		service.putExtra("url", url);
		service.putExtra("path", path);
		service.putExtra("notify", mNotifyid);
		service.putExtra("localmimetype", mLocalmimetype);
		service.putExtra("fileLength", mFileLength);
		startService(service);			
	}
	
	/**
	 * Creates the folder if it is absent, so isNewFile and the service work against an existing
	 * directory.
	 */
	private File getdownPath() {
		String path = getResoursePath(getApplicationContext());
		File filePath = new File(path);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		return filePath;
	}

	/**
	 * Uses sqtDownload under external storage when it is mounted and writable, otherwise the app's
	 * internal files directory.
	 */
	private String  getResoursePath(Context context) {
		
		String SDcardPath = SDcardPath();
		if (SDcardPath != null) {
			return SDcardPath + File.separator + DownloadDIR;
		} else {
			return context.getFilesDir().getAbsolutePath();
		}
	}
	
	/**
	 * 获取 SD卡路径
	 */
	private String SDcardPath() {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (Environment.getExternalStorageDirectory().canWrite()) {
				return  Environment.getExternalStorageDirectory().getPath();
			}
		}
		
		return null;
	}
	
	private void sendCompleteBroadcast() {
		Intent intent = new Intent();
		intent.putExtra("url", mDownloadurl);
		intent.putExtra("path", getdownPath().toString());
		intent.putExtra("notify", mNotifyid);
		intent.putExtra("localmimetype", mLocalmimetype);
		intent.putExtra("fileLength", mFileLength);
		intent.setAction(DownloadCompleteReceiver.DOWNLOAD_EXISTS);
		sendBroadcast(intent);
	}
}
