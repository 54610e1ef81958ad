/*
 * Shows pushed content for four screen positions (exit, hang, open, idle) whose records come from
 * DbPullMessage: exit-confirmation dialogs, full-screen popups and long toasts, each as web, text
 * or image. A single instance bound to the application context re-reads the PullMessage for a
 * position on every getter call. isShowable combines a date window, a remaining-count check and a
 * per-day display limit, and minusCount records each showing. Image and web content must first be
 * fetched: handlerState starts the download when a record is not yet handled, and getDrawable
 * reads the saved file from external storage or the app files directory. Dialogs and their views
 * are held in static fields and reused.
 */
package cn.calvoro.ipcall.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.BaseDialogUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PullResourceUtil {
	/**
	 * Type codes compared with PullMessage.getType.
	 */
	public static final int TYPE_TXT = 1;
	public static final int TYPE_IMG = 2;
	public static final int TYPE_WEB = 3;

	/**
	 * Position keys, used both to look up records and as file names for downloaded resources.
	 */
	public static final String EXIT = "exit";
	public static final String HANG = "hang";
	public static final String OPEN = "open";
	public static final String IDLE = "idle";

	public static final String sFileDIR = "ipcall";

	private static PullResourceUtil sInstance;

	private Context mContext;

	private DbPullMessage db;

	/**
	 * The web exit dialog is built once and reused on later calls, while the image exit dialog is
	 * rebuilt on each call.
	 */
	private static BaseDialogUtils sExitDialog = null;

	private static WebView sExitWebView = null;
	private static BaseDialogUtils imageDialog = null;
	private static ImageView sExitImageview = null;
	private static View view = null;

	private static Dialog fullScreenDialog = null;
	private static WebView fullScreenWebView = null;
	private static TextView fullScreenTextView = null;
	private static ImageView fullScreenImageView = null;

	private Drawable fullscreenDr;

	/**
	 * Reload counter for loadUrlByPos, shared by every WebView loaded through this instance.
	 */
	private int times = 0;

	private PullResourceUtil(Context context) {
		mContext = context;
		db = DbPullMessage.getDbInstance(context);
	}

	/**
	 * Stores the application context so the shared instance does not hold on to the calling
	 * activity.
	 */
	public static PullResourceUtil getPullResourceUtil(Context context) {
		if (sInstance == null) {
			sInstance = new PullResourceUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private PullMessage getMessage(String pos) {

		return db.getMessageShow(pos);
	}

	public BaseDialog showExitDialog(final Activity act) {

		BaseDialog dialog = null;
		if (getContentBody(EXIT).startsWith("http://")
				&& getType(EXIT) == TYPE_WEB) {
			if (sExitDialog == null) {
				createWebDialog(act);
			}
			// The URL is reloaded after showing, so a reused dialog always fetches the current
			// body.
			dialog = sExitDialog.getdialog();
			sExitDialog.show();
			loadUrlByPos(sExitWebView, EXIT);
		} else {
			if (getType(EXIT) == TYPE_TXT) {
				BaseDialog.Builder dialogbuilder = showTextDialog(act);
				dialog = dialogbuilder.getDialog();
				dialogbuilder.show();
			} else {
				if (getType(EXIT) == TYPE_IMG) {
					imageDialog = createImageDialog(act);
					dialog = imageDialog.getdialog();
					imageDialog.show();
				}
			}
		}
		return dialog;
	}

	/**
	 * The back-press listener is attached only when a dialog was actually shown.
	 */
	public BaseDialog showExitDialog(final Activity act, BaseDialog.BackPressedListener listener) {
		BaseDialog dialog = showExitDialog(act);
		if (dialog != null) {
			dialog.setBackPressedListener(listener);
		}
		return dialog;
	}

	/**
	 * The yes button finishes the calling activity, completing the exit.
	 */
	private BaseDialog.Builder showTextDialog(final Activity act) {

		BaseDialog.Builder baseDialogBuilder = new BaseDialog.Builder(
				act)
				.setTitle(
						act.getResources().getString(
								R.string.common_exit_title)).setMessage(
						getContentBody(EXIT));
		baseDialogBuilder.setYesListener(new BaseDialog.YesListener() {
			public void doYes() {
				act.finish();
			}
		});
		return baseDialogBuilder;
	}

	/**
	 * A fresh ImageView is sized and given its image before it is placed in the dialog.
	 */
	private BaseDialogUtils createImageDialog(final Activity act) {
		sExitImageview =new ImageView(act);
		BaseDialogUtils tmpdialog = new BaseDialogUtils(act);
		setImageViewAttribute(act);
		tmpdialog.setDialogContent(sExitImageview);
		tmpdialog.setTitle(act.getResources().getString(
				R.string.common_exit_title));
		tmpdialog.setYesListener(new BaseDialog.YesListener() {

			@Override
			public void doYes() {
				act.finish();
			}
		});
		sExitImageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		return tmpdialog;
	}

	@SuppressWarnings("deprecation")
	private void setImageViewAttribute(Activity act) {
		// The cap is 3/7 of the screen height with integer division first, e.g. height 1920 gives
		// 274*3 = 822; a 600x1200 image is then scaled to width 600/1200*822 = 411, while smaller
		// images keep default layout params.
		int height = act.getWindowManager().getDefaultDisplay().getHeight();
		Drawable dr = getDrawable(EXIT);
		if(dr!=null){
			if (dr.getMinimumHeight() > height / 7 * 3) {
				int tmpwidth = (int) (dr.getIntrinsicWidth()/((float)dr.getIntrinsicHeight())*(height/7*3));
				sExitImageview.setLayoutParams(new ViewGroup.LayoutParams(tmpwidth,
						height / 7 * 3));
			}
			// Calls getDrawable again, so the image file is decoded a second time.
			sExitImageview.setBackgroundDrawable(getDrawable(EXIT));
		}
	}

	public BaseDialogUtils createWebDialog(final Activity act) {
		// The web view spans the full width and 3/7 of the screen height.
		int height = act.getWindowManager().getDefaultDisplay().getHeight();
		sExitWebView = new WebView(act);
		sExitWebView.setVerticalScrollBarEnabled(false);
		sExitWebView
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, height/7*3));
		sExitWebView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		sExitDialog = new BaseDialogUtils(act);
		sExitDialog.setDialogContent(sExitWebView);
		sExitDialog.setTitle(act.getResources().getString(
				R.string.common_exit_title));
		sExitDialog.setYesListener(new BaseDialog.YesListener() {

			@Override
			public void doYes() {
				act.finish();
			}
		});
		return sExitDialog;
	}

	private Dialog initfullScreenDialog(Activity activity, String pos) {
		// The inflated layout holds web, text and image views; selectTypeFullScreen decides which
		// one becomes visible.
		final Dialog dialog = new Dialog(activity, R.style.fullscreen);
		view = initfullScreenView(activity);
		fullScreenWebView = (WebView) view
				.findViewById(R.id.fullscreen_webView);
		fullScreenTextView = (TextView) view
				.findViewById(R.id.fullscreen_TextView);
		fullScreenImageView = (ImageView) view
				.findViewById(R.id.fullscreen_imageView);
		fullScreenWebView = loadUrlByPos(fullScreenWebView, pos);
		ImageView closebtn = (ImageView) view
				.findViewById(R.id.fullscreen_close);
		closebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return dialog;
	}

	private View initfullScreenView(Activity act) {
		return LinearLayout.inflate(act, R.layout.fullscreen_dialog, null);
	}

	/**
	 * A new dialog is built on every call and shown only when content is ready and the activity is
	 * not finishing; it is returned even when not shown.
	 */
	public Dialog showFullScreen(Activity activity, String pos) {

		fullScreenDialog = initfullScreenDialog(activity, pos);

		if (selectTypeFullScreen(pos)) {
			setDialogAttribute(activity, fullScreenDialog, pos);
			if (!activity.isFinishing())
				fullScreenDialog.show();
		}

		return fullScreenDialog;
	}

	/**
	 * All three views are hidden first so only one is visible; an image that is not downloaded yet
	 * returns false, and getDrawable has by then started its download.
	 */
	private boolean selectTypeFullScreen(String pos) {
		int type;
		boolean showflag = false;
		PullMessage msg = getMessage(pos);
		type = msg.getType();
		fullScreenWebView.setVisibility(View.GONE);
		fullScreenImageView.setVisibility(View.GONE);
		fullScreenTextView.setVisibility(View.GONE);
		switch (type) {
		case TYPE_WEB:
			fullScreenWebView = loadUrlByPos(fullScreenWebView, pos);
			fullScreenWebView.setVisibility(View.VISIBLE);
			showflag = true;
			fullScreenWebView
					.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
			break;
		case TYPE_TXT:
			fullScreenTextView.setText(getContentBody(pos));
			fullScreenTextView.setVisibility(View.VISIBLE);
			showflag = true;
			fullScreenTextView
					.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
			break;
		case TYPE_IMG:
			fullscreenDr = getDrawable(pos);
			if (fullscreenDr != null) {
				fullScreenImageView.setBackgroundDrawable(fullscreenDr);
				fullScreenImageView.setVisibility(View.VISIBLE);
				showflag = true;
				fullScreenImageView
						.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
							}
						});
			}
			break;
		default:
			break;
		}
		return showflag;
	}

	/**
	 * Window width is 90% of the screen. Web uses 90% height; text wraps its content with the text
	 * view capped at 3/5 of the height. For an image, width 1080 gives 972, less 14 is 958; a
	 * 400x300 image gives height 300/400*958 = 718, and if that is below 4/5 of the height (1536
	 * for 1920) the window height is 718 plus 40dp.
	 */
	private void setDialogAttribute(Activity activity, Dialog dialog, String pos) {
		int height = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = width / 10 * 9;
		switch (getType(pos)) {
		case TYPE_WEB:
			lp.height = height / 10 * 9;
			lp.width = width / 10 * 9;
			break;
		case TYPE_TXT:
			fullScreenTextView.setMaxHeight(height / 5 * 3);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			break;
		case TYPE_IMG:
			// Relies on fullscreenDr being set by selectTypeFullScreen earlier in the same
			// showFullScreen call.
			int tmpheight = (int) (fullscreenDr.getIntrinsicHeight()
					/ (float) fullscreenDr.getIntrinsicWidth() * (width / 10 * 9 - 14));
			if(tmpheight < height/5*4){
				lp.height = tmpheight + dip2px(activity, 40);
			}else{
				lp.height = height / 5 * 4;
			}
			
			break;
		default:
			break;
		}
		lp.dimAmount = (float) 0.3;
	}

	// 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 15dp at density 1.5 is
		// 22.5 + 0.5 = 23.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView loadUrlByPos(final WebView webView, final String pos) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		String url = getContentBody(pos);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// reload the page up to three times once it has finished loading
				if (progress == 100) {
					if (times < 3) {
						times++;
						loadUrlByPos(webView, pos);
					} else {
						times = 0;
					}

				}
				super.onProgressChanged(view, progress);
			}
		});
		webView.loadUrl(url);
		return webView;
	}

	/**
	 * The toast needs both a showable position and a handled resource; each showing is then
	 * consumed through minusCount.
	 */
	public void showToast(String pos) {
		if (isShowable(pos)) {
			if (getHandlerState(pos)) {
				new LongTimeToast(mContext).show(getContentBody(pos), 5);
				minusCount(pos);
			}
		}
	}

	public boolean IsInShowValid(String pos) {
		return (IsValidDate(pos) && IsValidCount(pos));
	}

	public boolean isShowable(String pos) {
		return IsInShowValid(pos) && isValidDisplay(pos);
	}

	/**
	 * True only when now lies strictly between start and end; a missing or unparsable time makes
	 * it false.
	 */
	private boolean IsValidDate(String pos) {
		Date endTime = getEndTime(pos);
		Date startTime = getStartTime(pos);
		Date now = new Date();
		return (endTime != null && startTime != null) && (startTime.before(now))
				&& (endTime.after(now));
	}

	/**
	 * Any non-zero count passes, including -1, which minusCount treats as unlimited.
	 */
	public boolean IsValidCount(String pos) {
		int count;
		count = getCount(pos);

		return count == 0 ? false : true;
	}

	/**
	 * A display value of -1 means no daily limit; otherwise counters are reset on a new day and
	 * then compared, e.g. display 2 with two showings today returns false.
	 */
	public boolean isValidDisplay(String pos) {
		int display = getDisplay(pos);
		if (display != -1) {
			reSetEverydayCount(pos);
			int displaycount = getDisplayCount(pos);
			if (displaycount >= display)
				return false;
		}
		return true;

	}

	private void reSetEverydayCount(String pos) {
		long msec = UserSetting.getwhen();
		// On the first check of a new day the stored timestamp is updated and all four positions'
		// display counts go back to zero.
		if (!DateUtils.isToday(msec)) {
			UserSetting.putwhen(System.currentTimeMillis());
			reSetAllDisplayCount();
		}
	}

	// 显示一次，消耗一次
	public int minusCount(String pos) {
		int count;
		PullMessage msg = getMessage(pos);
		count = msg.getCount();
		// -1 is never decremented, only the daily display count grows; otherwise, e.g., 3 is saved
		// as 2 and 2 is returned.
		if (count == -1) {
			addDidplayCount(pos);
		} else {
			msg.setCount(--count);
			db.save(msg);
			addDidplayCount(pos);
		}
		return count;
	}

	private boolean getHandlerState(String pos) {
		PullMessage msg = getMessage(pos);
		return msg.isHandlerState();
	}

	/**
	 * True when the resource is already handled; otherwise the download starts and false is
	 * returned, so callers retry on a later call.
	 */
	public boolean handlerState(String pos, Context context) {
		if (getHandlerState(pos)) {
			return true;
		}
		PullMessage msg = getMessage(pos);
		downResource(msg, context);
		return false;
	}

	private void setHandlerState(String pos, boolean state) {
		PullMessage entity = getMessage(pos);
		entity.setHandlerState(state);
		db.save(entity);
	}

	/**
	 * The open position is always fetched as a file regardless of type; others go by type: image
	 * to file, web through WebLoad, and text marked handled at once since it needs nothing
	 * fetched.
	 */
	private void downResource(PullMessage msg, Context context) {
		if (msg.getPos() != null) {
			if (msg.getPos().equals(PullResourceUtil.OPEN)) {
				new DownLoadResourceTask(context, msg.getBody(), msg.getPos())
						.execute();
			} else {
				switch (msg.getType()) {
				case TYPE_IMG:
					new DownLoadResourceTask(context, msg.getBody(),
							msg.getPos()).execute();
					break;
				case TYPE_WEB:
					WebLoad.getWebLoad(context).sendLoadWebMsg(msg.getBody(),
							msg.getPos());
					break;
				case TYPE_TXT:
					DbPullMessage.getDbInstance(context).handleSuccess(msg.getPos());
					break;
				default:
					break;
				}
			}
		}
	}

	public Date getStartTime(String pos) {
		PullMessage msg = getMessage(pos);
		return getTime(msg.getBegin());
	}

	public Date getEndTime(String pos) {
		PullMessage msg = getMessage(pos);
		return getTime(msg.getEnd());
	}

	private Date getTime(String time) {
		Date date = null;
		// Times must match "yyyy-MM-dd HH:mm:ss"; a parse failure leaves the result null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (time != null) {
			try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	public int getType(String pos) {
		PullMessage msg = getMessage(pos);
		return msg.getType();
	}

	public String getContentBody(String pos) {
		PullMessage msg = getMessage(pos);
		return msg.getBody();
	}

	public int getCount(String pos) {
		int count = 0;
		PullMessage msg = getMessage(pos);
		count = msg.getCount();
		return count;
	}

	public int getfree(String pos) {
		PullMessage msg = getMessage(pos);
		// Seconds to milliseconds.
		return msg.getFree() * 1000;
	}

	public int getDisplay(String pos) {
		PullMessage msg = getMessage(pos);
		return msg.getDisplay();
	}

	public int getDisplayCount(String pos) {
		PullMessage msg = getMessage(pos);
		return msg.getDisplaycount();
	}

	public void addDidplayCount(String pos) {
		int count = getDisplayCount(pos);
		PullMessage msg = getMessage(pos);
		// Increments from the stored value and saves, so counts persist across runs.
		msg.setDisplaycount(++count);
		db.save(msg);
	}

	public void reSetAllDisplayCount() {
		reSetDisplayCount(EXIT);
		reSetDisplayCount(HANG);
		reSetDisplayCount(OPEN);
		reSetDisplayCount(IDLE);
	}

	public void reSetDisplayCount(String pos) {
		PullMessage msg = getMessage(pos);
		msg.setDisplaycount(0);
		db.save(msg);
	}

	public Drawable getDrawable(String pos) {
		Drawable drawable;
		// Null until the resource is handled; the file is named after the position.
		if (handlerState(pos, mContext)) {
			String pathName = getResourseFilePath(mContext, pos);
			drawable = Drawable.createFromPath(pathName);
		} else {
			drawable = null;
		}

		return drawable;
	}

	public String getResourseFilePath(Context context, String fileName) {
		String FileDir = getResoursePath(context);
		String FilePath = FileDir + File.separator + fileName;

		return FilePath;
	}

	public boolean ResourceExist(Context context, String fileName) {

		File file = new File(getResourseFilePath(context, fileName));

		return file.exists();
	}

	private String getResoursePath(Context context) {
		String SDcardPath = SDcardPath();
		// External storage is used when mounted and writable, giving <external>/ipcall/<pos>;
		// otherwise files go directly in the app files directory.
		if (SDcardPath != null) {
			return SDcardPath + File.separator + sFileDIR;
		} else {
			return context.getFilesDir().getAbsolutePath();
		}
	}

	private String SDcardPath() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (Environment.getExternalStorageDirectory().canWrite()) {
				return Environment.getExternalStorageDirectory().getPath();
			}
		}

		return null;
	}
}
