/*
 * Splash screen that starts up the app and then hands over to MainActivity. onCreate initialises
 * the application, picks a background bitmap for the screen size (which a pushed "open" image can
 * override) and schedules a NEXT message 150 ms later. A Timer task sends that message to a
 * Handler, which starts MainActivity and finishes this one. During the wait it may switch net APNs
 * to their wap versions for users not yet registered, starts the contact update service and
 * creates a home-screen shortcut once. Back presses are swallowed, so the handoff can't be
 * interrupted.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.main.IpcallApp;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.push.PullResourceUtil;
import cn.calvoro.ipcall.service.ContactUpdteService;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.task.BalanceTask;
import cn.calvoro.ipcall.task.RegisterTask;
import cn.calvoro.ipcall.util.NetApnUtils;
import cn.calvoro.ipcall.util.SDKUtils;
import cn.calvoro.ipcall.util.Strings;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Welcome界面
 * 
 */
public class WelcomeActivity extends Activity {

	/**
	 * Delay in milliseconds before the splash moves on.
	 */
	final static int DURATION = 150;
	final static int NEXT = 1;
	public static final Uri CURRENT_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	public static final Uri APN_LIST_URI = Uri.parse("content://telephony/carriers");

	private SQTSipManger sip;

	RegisterTask mRegTask = null;
	BalanceTask mBalanceTask = null;
	Bitmap bm = null;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IpcallApp.init(getApplication());
		MobclickAgent.onError(this);	
		setContentView(R.layout.welcome_activity);
		checkoutBg();
		
		scheduleNext(DURATION, NEXT);
		checkSDK();
		startService(new Intent(WelcomeActivity.this, ContactUpdteService.class));// 启动更新通讯录服务

		createShortcut();
		
		checkFirstBoot();
		
	}

	private void checkSDK() {
		//SDK版本为Eclair及以上时，将运营商的net apn自动切换成对应的wap apn
		if (SDKUtils.isEclairOrLater()) {
			checkCurrentAPN();
		}
	}

	private void checkCurrentAPN() {
		//将未注册前applation内的apn设置成不是cmnet，uninet，3gnet的各种wap
		String mUid = UserSetting.getUid();
		// Acts only while no uid is stored, that is, before registration; a matching APN is
		// rewritten to its wap counterpart, e.g. "3gnet" becomes "3gwap".
		if (Strings.isEmpty(mUid)) {
			String mApn = NetApnUtils.get();
			if (Strings.equals("cmnet", mApn)) {
				ContentResolver contentResolvers = getContentResolver();
				updateCurrentAPN(contentResolvers, "cmwap");
			}
			if (Strings.equals("3gnet", mApn)) {
				ContentResolver contentResolvers = getContentResolver();
				updateCurrentAPN(contentResolvers, "3gwap");
			}
			if (Strings.equals("uninet", mApn)) {
				ContentResolver contentResolvers = getContentResolver();
				updateCurrentAPN(contentResolvers, "uniwap");
			}
			Log.i("see", "mApn-------:" + mApn);
		}
	}

	public void updateCurrentAPN(ContentResolver resolver, String newAPN) {
		// Flags are set around the rewrite so other code can tell the APN was changed by the app.
		AppSetting.setUpdateApn(true);
		NetApnUtils.updateCurrentAPN(resolver, newAPN);
		UserSetting.markupdateAPN(true);
	}

	
	private void checkoutBg(){
		ImageView welcomeLy = (ImageView) findViewById(R.id.welcome_main_img);
		String mScreen=Runtimes.getScreenSize();
		// Exact size strings choose the smaller artwork; any other size uses the default image.
		if(Strings.equals("240x320",mScreen)){
			bm=getwelcomBitmap(R.drawable.welcome_main_limg);
		}else if (Strings.equals("320x480",mScreen)){
			bm=getwelcomBitmap(R.drawable.welcome_main_mimg);
		}else{
			bm=getwelcomBitmap(R.drawable.welcome_main_img);
		}
		welcomeLy.setImageBitmap(bm);
		updateOpenImage(welcomeLy);
	}
	private Bitmap getwelcomBitmap(int resid){
		InputStream is = this.getApplicationContext().getResources().openRawResource(resid);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, halving the splash bitmap's
		// memory.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable =true;
		opt.inInputShareable=true;
		return BitmapFactory.decodeStream(is,null,opt);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is always created in onCreate, and cancelling it stops a pending NEXT from
		// launching MainActivity after this screen is gone.
		timer.cancel();
		if (bm!=null && !bm.isRecycled()) {
			bm.recycle();
			bm=null;
		}
		System.gc();
	}

	private void updateOpenImage(ImageView welcomeLy) {
		PullResourceUtil pullResourceUtil = PullResourceUtil.getPullResourceUtil(getApplicationContext());
		// A pushed image, when allowed and loaded, replaces the bundled one, and its remaining
		// show count is decreased by one.
		if (pullResourceUtil.isShowable("open")) {
			Drawable drawabled = pullResourceUtil.getDrawable("open");
			if (drawabled != null) {
				welcomeLy.setImageDrawable(drawabled);
				pullResourceUtil.minusCount("open");
			}
		}
	}

	/**
	 * The task runs on the Timer's thread, so it only posts a message; the actual navigation
	 * happens in mHandler.
	 */
	void scheduleNext(int duration, final int what) {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = new Message();
				msg.what = what;
				mHandler.sendMessage(msg);
			}
		}, duration);
	}

	/**
	 * Created during field setup on the thread that builds the activity, so handleMessage runs
	 * there, where starting activities is allowed.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEXT:
				processNext();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	void processNext() {
		gotoMainActivity();
	}

	void gotoMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	void createShortcut() {
		// The flag is marked before the broadcast, so the shortcut request is sent at most once
		// per saved setting.
		if (AppSetting.isShortcutCreated()) {
			return;
		}
		// 为程序创建桌面快捷方式
		AppSetting.markShortcutCreated();
		Intent shortcut = new Intent();
		shortcut.setClass(getApplicationContext(), WelcomeActivity.class);
		shortcut.setAction(Intent.ACTION_MAIN);
		shortcut.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// Asks the launcher not to add a second icon if one with the same name already exists.
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
		sendBroadcast(shortcutintent);
	}


	 public void checkFirstBoot(){
	 }

	/**
	 * Left empty so back does nothing while the splash waits to hand over.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onStop() {
		// Marks the shortcut as created again when leaving, even if the broadcast was skipped.
		AppSetting.markShortcutCreated();
		super.onStop();
	}

}
