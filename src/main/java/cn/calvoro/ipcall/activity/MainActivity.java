package cn.calvoro.ipcall.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.adapter.SpeedScroller;
import cn.calvoro.ipcall.main.BuildConfig;
import cn.calvoro.ipcall.main.Constants;
import cn.calvoro.ipcall.main.Debugs;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.push.PullResourceUtil;
import cn.calvoro.ipcall.push.PullTask;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.task.BalanceTask;
import cn.calvoro.ipcall.task.LoginTask;
import cn.calvoro.ipcall.task.RegisterTask;
import cn.calvoro.ipcall.task.RegverifyTask;
import cn.calvoro.ipcall.util.DialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.PhoneUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.ot24.sip.ua.SipRegistrationListener;

public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {
	static final int DELAY_TIME = 1000;

	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	private static int systemRootState = kSystemRootStateUnknow;

	static final String TAB_LABEL_DIAL = "dial";
	static final String TAB_LABEL_CONTACT = "contact";
	static final String TAB_LABEL_CHARGE = "charge";
	static final String TAB_LABEL_SETTING = "more";

	public static final int DIAL_PAD_SHOW = 1;
	public static final int DIAL_PAD_HIDE = 2;
	public static final int DIAL_PAD_OTHER = 3;
	public static final int CONTACT_CLICK = 4;
	public static final int CONTACT_MOVE = 5;
	public static final int CHARGE_CLICK = 6;
	public static final int CHARGE_MOVE = 7;
	public static final int SETTING_CLICK = 8;
	public static final int SETTING_MOVE = 9;
	public static final int CLOSEGUIDE = 10;

	static boolean isFirst = true;
	static boolean hasNumber = false;
	private static Timer timer;
	static boolean isStartIdleTimer = true;
	public static final String BACK_DIAL_NUMBER = "back.dial.number";

	final boolean mEnableSlide = false;
	private PullResourceUtil util;

	ViewPager mViewPager = null;
	SpeedScroller mScroller = null;
	List<View> mPageList = null;
	ViewGroup mGroup = null;
	ViewGroup mGuideLayout = null;
	ImageView mIndicator = null;

	LayoutInflater mInflater = null;

	boolean isGuideOver = false;
	
	int GUIDE_NUM = 5;

	int mCurrentViewID = 0;

	int mDuration = 10;
	int xStartPos = 0;
	int xEndPos = 0;
	Animation mAnimation;
	View mAnimationView;
	View settingView;
	View appView;

	public static final int SIPSUCCEED = 0;
	public static final int SIPFAILED = 1;
	public static int SIPState = SIPFAILED;
	private SQTSipManger manage;
	SQTSipManger sip;
	private Dialog dialog;

	int mTime = 0;
	String SAFE = "0";
	String UNSAFE = "1";

	RegisterTask mRegTask = null;
	LoginTask mLoginTask = null;
	ArrayList<PInfo> res = new ArrayList<PInfo>();
	public static final String CALL_SCREEN = "dial.screen.tab";
	public static final String CONTACT_SCREEN = "contact.screen.tab";
	public static final String CHARGE_SCREEN = "charge.screen.tab";
	public static final String SETTING_SCREEN = "more.screen.tab";
	public static final String GUIDE_CLOSE = "com.sqt001.guide.close";
	public static final String GETTING_SIPRES = "com.sqt.getting.sipres";

	public static final String GUIDE_NORMAL_FINISH = "com.sqt.guide.normal.finish";

	final int SQT = 3;
	float toXValue = 0;
	float fromXValue = 0;
	int mCurrTabId = 0;

	ChangeDialTabReceiver mReceiver = new ChangeDialTabReceiver();

	GestureDetector gestureDetector;

	ImageView dialImg;
	TextView dialTv;
	ImageView mCallBtn;

	MainSlideHost mTabHost;

	class ChangeDialTabReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CALL_SCREEN);
			intentFilter.addAction(CONTACT_SCREEN);
			intentFilter.addAction(CHARGE_SCREEN);
			intentFilter.addAction(SETTING_SCREEN);
			intentFilter.addAction(GUIDE_CLOSE);
			intentFilter.addAction(GETTING_SIPRES);
			registerReceiver(this, intentFilter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(GETTING_SIPRES)){
				getSipRes();
			}

			if (action.equals(CHARGE_SCREEN)) {
				mTabHost.setCurrentTabByTag(TAB_LABEL_CHARGE);
			}  else if (action.equals(CALL_SCREEN)) {
				mTabHost.setCurrentTabByTag(TAB_LABEL_DIAL);
			}else if (action.equals(CONTACT_SCREEN)) {
				mTabHost.setCurrentTabByTag(TAB_LABEL_CONTACT);

				sendBroadcast(new Intent("groupcall.screen.tab"));
			}  else if (action.equals(SETTING_SCREEN)) {
				mTabHost.setCurrentTabByTag(TAB_LABEL_SETTING);
			} else if (action.equals(GUIDE_CLOSE)) {
				if (null != mGuideLayout && View.VISIBLE == mGuideLayout.getVisibility()) {
					closeGuideParts();
					isGuideOver = true;
				}
			}

		}

	}

	class OnDialpadClickListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mTabHost.setCurrentTabByTag(TAB_LABEL_DIAL);
			boolean handled = false;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				changeDialShowState();
				handled = true;
				return handled;
			}
			return handled;
		}
	}

	class PInfo {
		private String appname = "";
		private String pname = "";
	}
	
	class TabHostTouch extends GestureDetector.SimpleOnGestureListener {
		static final int ON_TOUCH_DISTANCE = 96;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if ((e1.getX() - e2.getX()) <= -ON_TOUCH_DISTANCE) {

				mCurrTabId = mTabHost.getCurrentTab() - 1;// pre view

				if (mCurrTabId < 0) {
					mCurrTabId = mTabHost.getTabCount() - 1;
				}
			} else if ((e1.getX() - e2.getX()) >= ON_TOUCH_DISTANCE) {
				mCurrTabId = mTabHost.getCurrentTab() + 1;// next view

				if (mCurrTabId == mTabHost.getTabCount()) {
					mCurrTabId = 0;
				}
			} else {
				mCurrTabId = mTabHost.getCurrentTab();
			}

			mTabHost.setCurrentTab(mCurrTabId);
			
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		loadLayout();
		

		setupTabs();
		onNewIntent(getIntent());
		checkAccount();
		initPush();
		showGuideTip();

		PullResourceUtil.getPullResourceUtil(getApplicationContext()).createWebDialog(this).getdialog().dismiss();
		
		initSIP(); 
	}
	
	@Override
	protected void onDestroy() {
		sip = SQTSipManger.getInstance(this.getApplicationContext());
		if(sip!=null){
			sip.closeSip(); 
		} 
		super.onDestroy();
	}

	private void initPush() {
	}

	private void showGuideTip() {
		int times = AppSetting.getguideTimes();
		if (times < 7) {
			AppSetting.setguideTimes(times + 1);
		}
	}

	void checkAccount() {
		setPhoneSafe();
		if (Debugs.register()) {
			startRegister();
		} else {
			if (!isRegistered()) {
				if (AppSetting.isUpdateApn()) {
					
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							Looper.prepare();
							startRegister();
							Looper.loop();
						}
					}, 5 * 1000);
				} else {
					startRegister();
				}
			}
		}
	}
	
	/**
	 * 设置数据
	 */
	private void setPhoneSafe(){
		String mChan = BuildConfig.getChan();
		if(Strings.equals("724", mChan)){
			AppSetting.putSafe("1");
		}else {
			String mSafe = getPhoneSafe();
			AppSetting.putSafe(mSafe);
		}
	}
	
	private String getPhoneSafe() {
		String Product = Build.PRODUCT;
		String DEVICE = Build.DEVICE;
		String ID = Build.ID;
		String MANUFACTURER = Build.MANUFACTURER;
		String result = SAFE;
		if(Strings.equals("MIUI",ID)){
			result = UNSAFE;
		} else if(Strings.equals("Xiaomi", MANUFACTURER)){
			result = UNSAFE;
		} else if(Strings.equals("mione_plus", Product)){
			result = UNSAFE;
		} else if(Strings.equals("mione_plus", DEVICE)){
			result = UNSAFE;
		} else {
			
			boolean isRootSystem = isRootSystem();
			if(isRootSystem){
				getInstalledApps(false);
				String safe = AppSetting.getSafe();
				if(Strings.equals("0", safe)){
					result = SAFE;
				} else if(Strings.equals("1", safe)){
					result = UNSAFE;
				} else {
					result = SAFE;
				}
			} else{
				result = SAFE;
			}
		}
		
		return result;
	}
	
	public static boolean isRootSystem(){
		if (systemRootState == kSystemRootStateEnable) {
			return true;
		} else if (systemRootState == kSystemRootStateDisable) {
			return false;
		}
		
		String kSuSearchPaths[];
		kSuSearchPaths = new String[] { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
		File f = null;
		final int kSuSearchPathsLen = kSuSearchPaths.length;
		try{
			for (int i = 0; i < kSuSearchPathsLen; i++) {
				f = new File(kSuSearchPaths[i] + "su");
				if (f != null && f.exists()) {
					systemRootState = kSystemRootStateEnable;
					return true;
				}
			}
		}catch (Exception e) {
			Exceptions.ignore(e);
		}
		systemRootState = kSystemRootStateDisable;
		return false;
	}
	
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((!getSysPackages) && (p.versionName == null)) {
				continue;
			}
			PInfo newInfo = new PInfo();
			newInfo.appname = p.applicationInfo.loadLabel(getPackageManager())
					.toString();
			newInfo.pname = p.packageName;
			res.add(newInfo);
			
			// 发现安全软件后不再查看下一个
			if(Strings.equals("com.lenovo.safecenter", newInfo.pname)){
				putSafeState("1");
				break;
			}else if(Strings.equals("com.qihoo360.mobilesafe", newInfo.pname)){
				putSafeState("1");
				break;
			}else if(Strings.equals("com.tencent.qqpimsecure", newInfo.pname)){
				putSafeState("1");
				break;
			}else if(Strings.equals("com.wandoujia.phoenix2", newInfo.pname)){
				putSafeState("1");
				break;
			}
			
		}
		return res;
	}
	
	private void putSafeState(String safe){
		AppSetting.putSafe(safe);
	}

	boolean isRegistered() {
		return Strings.notEmpty(UserSetting.getUid())
				&& Strings.notEmpty(UserSetting.getPwd());
	}

	final int SHOW = 1;

	private Handler fullScreenHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW:
				showfullScreenDialog();
				break;
			default:
				break;
			}
		};
	};

	void loadLayout() {
		String nowApp = BuildConfig.getAppVer();
		String mApp = AppSetting.getAppVer();
		if (Strings.notEquals(mApp,nowApp) || Debugs.guide()) {
			setContentView(R.layout.guide_main_activity);
			isStartIdleTimer = false;
			startGuideActivity();
			AppSetting.putAppVer(nowApp);
		}else{
			setContentView(R.layout.main_activity);
			hintRegister();
			isGuideOver = true;
		}
		mAnimationView = findViewById(R.id.main_tab_animation);

	}

	boolean isFirstStart() {
		return AppSetting.isFirstBoot();
	}

	void startRegister() {
		mRegTask = new RegisterTask(this).execute(new RegisterTask.Listener() {
			@Override
			public void onManuReg() {
				regManu();
			}

			@Override
			public void onException(Exception e) {
				regException(e);
			}

			@Override
			public void onFail(String reason) {
				regFail(reason);
			}

			@Override
			public void onSuccess() {
				sendBroadcast(new Intent("setting.refresh.info"));
				sendBroadcast(new Intent(GETTING_SIPRES));
				UserSetting.isNewUser();
				regSuccess();
				if(!Strings.isEmpty(UserSetting.gettoken())){
					new PullTask(getApplicationContext()).execute("", null);
				}
				
				boolean updateApn = UserSetting.isupdateAPN();
				if (updateApn) {
					UserSetting.markupdateAPN(false);
				}
			}

			@Override
			public void onCancelled() {
				cancelRegTask();
			}

			public void onGetNumFinish() {
			}
		});
	}

	void cancelRegTask() {
		if (mRegTask != null && mRegTask.isRunning()) {
			mRegTask.cancel(true);
			mRegTask = null;
		}
	}

	void regSuccess() {
		UserSetting.markLogined();
	}

	void regFail(String reason) {
	}

	void regException(Exception e) {
		ToastUtils.showLong(Runtimes.getContext(),
				getString(R.string.net_exception));
		if (AppSetting.isUpdateApn()) {
			Log.i("see", "apn is change!!!"); 
			mTime ++; 
			if(mTime < 3){
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Looper.prepare();
						startRegister();
						Looper.loop();
					}
				}, 3 * 1000);
			}
		}
	}
	
	void regManu() {
		AppSetting.markManuReg(true);
	}

	void closeGuideParts() {
		isStartIdleTimer = true;
		sendBroadcast(new Intent(GUIDE_NORMAL_FINISH));
		AppSetting.finishGuidePage();
		String mUid = UserSetting.getUid();
		if (Strings.isEmpty(mUid)) {
			if (AppSetting.isManuReg()) {
				Intent intent = new Intent(MainActivity.this,
						RegisterManuActivity.class);
				startActivity(intent);
			}
		} else {
			
			hintRegister();
		}
	}

	void hintRegister() {
		System.out.println("hintRegister");
		if (RegverifyTask.isDoRegister()) {
			RegverifyTask.markDoRegisterFinish();

			if (UserSetting.isRegistering()) {
				String welcome = getString(R.string.register_registering);
				ToastUtils.showShort(Runtimes.getContext(), welcome);
				UserSetting.isDoRegister();
			} else if (RegverifyTask.isRegSuccess()) {
				String isLogin = UserSetting.isLogin();
				if (Strings.equals("1", isLogin)) {
					String welcome = getString(R.string.common_welcome);
					ToastUtils.showLong(Runtimes.getContext(), welcome);
					UserSetting.markIsLogin("0");
				} else {
					Boolean isNewUser = UserSetting.isNewUser();
					if (isNewUser) {
						Intent intent = new Intent(MainActivity.this,
								RegisterBootActivity.class);
						startActivity(intent);
					} else {
						String welcome = getString(R.string.common_welcome);
						ToastUtils.showLong(Runtimes.getContext(), welcome);
					}

				}
			} else {
				String mUid = UserSetting.getUid();
				if (!Strings.notEmpty(mUid)) {
					new BaseDialog.Builder(this).setTitle("示例电话")
							.setMessage("现在注册即可最高获赠50元免费话费")
							.setYesListener("已有账户", new BaseDialog.YesListener() {
								@Override
								public void doYes() {
									String mUid = UserSetting.getUid();
									if (Strings.notEmpty(mUid)) {
										Boolean isNewUser = UserSetting
												.isNewUser();
										if (isNewUser) {
											Intent intent = new Intent(MainActivity.this,
													RegisterBootActivity.class);
											startActivity(intent);
										} else {
											String welcomes = getString(R.string.common_welcome);
											ToastUtils.showLong(
													Runtimes.getContext(),
													welcomes);
										}
									} else {
										Intent intent = new Intent(MainActivity.this, LoginActivity.class);
										startActivity(intent);
									}
								}
							})
							.setCancelListener("立即注册", new BaseDialog.CancelListener() {
								@Override
								public void doCancel() {
									Intent register = new Intent(MainActivity.this, RegisterManuActivity.class);
									startActivity(register);
								}
							}).show();
				}

			}
		}

	}

	void changeIndicator(int pos) {
		if (pos != GUIDE_NUM - 1) {
			for (int i = 0; i < GUIDE_NUM - 1; i++) {
				mGroup.getChildAt(pos).setBackgroundResource(
						R.drawable.guide_focus);
				if (pos != i) {
					mGroup.getChildAt(i).setBackgroundResource(
							R.drawable.guide_default);
				}
			}
		}
	}

	void setupTabs() {
		addTab(TAB_LABEL_DIAL, getString(R.string.main_tab_item_call),
				R.drawable.main_tab_item_dial_disabled, DialActivity.class);
		
		addTab(TAB_LABEL_CONTACT,getString(R.string.main_tab_item_contact),
				R.drawable.main_tab_item_contact,
				AccountActivity.class);
		
		addTab(TAB_LABEL_CHARGE, getString(R.string.main_tab_item_charge),
				R.drawable.main_tab_item_charge, ChargeActivity.class);
		
		addTab(TAB_LABEL_SETTING,getString(R.string.main_tab_item_more),
				R.drawable.main_tab_item_setting,
				SettingActivity.class);
		changeDialIcon(DIAL_PAD_SHOW);
		
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTabByTag(TAB_LABEL_DIAL);

		onTabChanged(TAB_LABEL_DIAL);
		mTabHost.setOpenAnimation(false);
	}
	
	void addTab(String tabLabel, String tabText, int drawableId, Class<?> c) {
		mTabHost = (MainSlideHost)findViewById(android.R.id.tabhost);
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = mTabHost.newTabSpec(tabLabel);
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.main_tab_indicator, null);
		
		if (TAB_LABEL_SETTING.equals(tabLabel)) {
			settingView = tabIndicator;
			ImageView main_tab_msg_new = (ImageView) tabIndicator.findViewById(R.id.main_tab_msg_new);
			main_tab_msg_new.setBackgroundResource(R.drawable.new_msg_tab);
			main_tab_msg_new.setVisibility(View.VISIBLE);
		}
		
		if (TAB_LABEL_CONTACT.equals(tabLabel)) {
			appView = tabIndicator;
		}

		TextView title = (TextView) tabIndicator
				.findViewById(R.id.main_tab_title);
		title.setText(tabText);

		ImageView icon = (ImageView) tabIndicator
				.findViewById(R.id.main_tab_icon);
		icon.setImageResource(drawableId);

		if (tabLabel.equals(TAB_LABEL_DIAL)) {
			setOnDialTabClickListener(tabIndicator, icon, title);
		}

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);

		mTabHost.addTab(spec);
	}

	void setOnDialTabClickListener(View tabView, ImageView icon, TextView title) {
		View.OnTouchListener listener = new OnDialpadClickListener();
		tabView.setOnTouchListener(listener);
		icon.setOnTouchListener(listener);
		title.setOnTouchListener(listener);
	}

	int mDialShowType;

	void changeDialShowState() {
		DialActivity dialer = (DialActivity) getCurrentActivity();
		if (mDialShowType != DIAL_PAD_SHOW) {
			dialer.showDialPad();
		} else {
			dialer.hideDialPad();
		}
	}

	void changeDialIcon(int type) {
		if (type <= DIAL_PAD_OTHER) {
			mDialShowType = type;
		}
		dialTv = (TextView) mTabHost.getTabWidget().getChildAt(0)
				.findViewById(R.id.main_tab_title);
		dialImg = (ImageView) mTabHost.getTabWidget().getChildAt(0)
				.findViewById(R.id.main_tab_icon);
		switch (type) {
		case DIAL_PAD_SHOW:
			dialImg.setImageDrawable(getResources().getDrawable(
					R.drawable.arrow_down));
			dialTv.setText(getString(R.string.main_tab_item_hide));
			dialTv.setTextColor(getResources().getColor(R.color.white));
			dialTv.setTextSize(12);
			break;
		case DIAL_PAD_HIDE:
			dialImg.setImageDrawable(getResources().getDrawable(
					R.drawable.arrow_up));
			dialTv.setText(getString(R.string.main_tab_item_show));
			dialTv.setTextColor(getResources().getColor(R.color.white));
			dialTv.setTextSize(12);
			break;
		case DIAL_PAD_OTHER:
			dialImg.setImageDrawable(getResources().getDrawable(
					R.drawable.main_tab_item_dial_src));
			dialTv.setText(getString(R.string.main_tab_item_call));
			dialTv.setTextColor(getResources().getColor(R.color.light_gray));
			dialTv.setTextSize(12);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		boolean openDialBalance = true;
		mTabHost.setCurrentTabByTag(TAB_LABEL_DIAL);
		try {
			final Uri uriData = newIntent.getData();
			if (uriData != null) {
				final String data = uriData.toString();
				if (data.contains("tel")) {
					String tel = data.substring(4);// tel:1231
					if (null != tel && !tel.trim().equals("")) {
						tel = URLDecoder.decode(tel, "utf8").replaceAll(
								"[^0-9]", "");
						if (tel.length() > 0) {
							call("", tel, 0);
						}
					}
				}
				if (data.contains("tab")) {
					String tab = data.substring(4);// tab:1231 ; 1(0,1,2,3)
					mTabHost.setCurrentTab(Integer.parseInt(tab));
					if (Integer.parseInt(tab) != 2
							&& Integer.parseInt(tab) != 0) {
						getNewType1Msg();
					} else {
						// send broadcast to open full screen dialog when open
						// app from icon
						sendMstToShowFullscreen();
					}
					openDialBalance = false;
				}
			}
		} catch (Exception e) {
			Exceptions.ignore(e);
		}

		if (openDialBalance) {
			entryBroadToNotify();
		}

	}

	private void getNewType1Msg() {
		BalanceTask bt = new BalanceTask(this);
		bt.execute(new BalanceTask.Listener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onException(IOException e) {
				new DialogUtils(MainActivity.this).setCancelable(false)
						.setTitle(R.string.new_favorable_err_title)
						.setMessage(R.string.new_favorable_err_message)
						.showButtonDialog(
								new String[] {
										getString(R.string.new_favorable_err_but_retry),
										getString(R.string.new_favorable_err_but_service),
										getString(R.string.new_favorable_err_but_cancel) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										DialogUtils.distoryDialog(dialog);
										getNewType1Msg();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										DialogUtils.keepDialog(dialog);
										PhoneUtils.dial(MainActivity.this, AppSetting
												.getServiceCall());
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										DialogUtils.distoryDialog(dialog);
										ToastUtils
												.showLong(
														MainActivity.this,
														R.string.new_favorable_err_cancel_info);
									}
								});
			}

			@Override
			public void onCancelled() {
				ToastUtils.showShort(MainActivity.this,
						R.string.new_favorable_net_cancel);
			}
		});
		bt.showProcess();
	}

	void call(String name, String number, long cid) {
		final Context c = getApplicationContext();
		SipCallScreenActivity.showSipCallScreenActivity(c, null, number, true);
	}

	void entryBroadToNotify() {
		if (null != mGuideLayout) {
			isFirst = true;
		} else {
			isFirst = false;
		}
		Intent intent = new Intent(Constants.DIAL_TITLT_ANIM_OPEN);
		intent.putExtra("isFirst", isFirst);
		sendBroadcast(intent);
	}

	public static boolean isHasNumber() {
		return hasNumber;
	}

	public void onTabChanged(String tabId) {
		fromXValue = toXValue;
		
		TextView appTextView = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.main_tab_title);
		TextView chargeTextView = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.main_tab_title);
		TextView settingTextView = (TextView) mTabHost.getTabWidget().getChildAt(3).findViewById(R.id.main_tab_title);
		appTextView.setTextSize(12);
		chargeTextView.setTextSize(12);
		settingTextView.setTextSize(12);
		if (TAB_LABEL_DIAL.equals(tabId)) {
			appTextView.setTextColor(getResources().getColor(R.color.light_gray));
			chargeTextView.setTextColor(getResources().getColor(R.color.light_gray));
			settingTextView.setTextColor(getResources().getColor(R.color.light_gray));
			toXValue = 0 * 0.25f; 
		} else {
			appTextView.setTextColor(getResources().getColor(R.color.light_gray));
			chargeTextView.setTextColor(getResources().getColor(R.color.light_gray));
			settingTextView.setTextColor(getResources().getColor(R.color.light_gray));
			changeDialIcon(DIAL_PAD_OTHER);
			ImageView reImageView= (ImageView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.main_tab_icon);
			reImageView.setVisibility(View.VISIBLE);
			Intent intent = new Intent(Constants.DIAL_TITLT_ANIM_CLOSE);
			sendBroadcast(intent);
		}
		if (TAB_LABEL_CONTACT.equals(tabId)) {
			appTextView.setTextColor(getResources().getColor(R.color.white));
			chargeTextView.setTextColor(getResources().getColor(R.color.light_gray));
			settingTextView.setTextColor(getResources().getColor(R.color.light_gray));
			toXValue = 1 * 0.25f;
		}
		if (TAB_LABEL_CHARGE.equals(tabId)) {
			appTextView.setTextColor(getResources().getColor(R.color.light_gray));
			chargeTextView.setTextColor(getResources().getColor(R.color.white));
			settingTextView.setTextColor(getResources().getColor(R.color.light_gray));
			toXValue = 2 * 0.25f;
		} else {
			changeDialIcon(CHARGE_MOVE);
		}
		if (TAB_LABEL_SETTING.equals(tabId)) {
			appTextView.setTextColor(getResources().getColor(R.color.light_gray));
			chargeTextView.setTextColor(getResources().getColor(R.color.light_gray));
			settingTextView.setTextColor(getResources().getColor(R.color.white));
			toXValue = 3 * 0.25f;
		} else {
			changeDialIcon(SETTING_MOVE);
		}
		

		/***** 动画 ******/
		float times = 1;
		long duration = (long)(500 * ((toXValue - fromXValue) / times));
		if(duration < 0){
			duration = duration * -1;
		}
		mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				fromXValue, Animation.RELATIVE_TO_PARENT, toXValue,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		mAnimation.setFillAfter(true);
		mAnimation.setDuration(duration);
		mAnimationView.setAnimation(mAnimation);
		mAnimation.start();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		mReceiver.register();
	}

	@Override
	protected void onStop() {
		if (null != mReceiver) {
			mReceiver.unRegister();
		}
		super.onStop();
	}

	private void checkRegister() {
		if(isGuideOver){
			hintRegister();			
		}
	}

	public void getSipRes(){
		String mUid = UserSetting.getUid();
		if(Strings.isEmpty(mUid)){
			return;
		}
		String mPwd = UserSetting.getPwd();
		if(Strings.isEmpty(mPwd)){
			return;
		}
		mLoginTask = new LoginTask(this).execute(mUid, mPwd, new LoginTask.Listener() {

			@Override
			public void onException(Exception e) {
			}

			@Override
			public void onSuccess() {
				initSIP();
			}

			@Override
			public void onCancelled() {
				cancelLoginTask();
			}
		});
	}
	
	private void cancelLoginTask(){
		if (mLoginTask != null && mLoginTask.isRunning()) {
			mLoginTask.cancel(true);
			mLoginTask = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshMsgNum();
		refreshSipState();
		checkRegister();
		restartTimer();
		boolean is = AppSetting.isFreeze();
		if(is){
			sendBroadcast(new Intent(CHARGE_SCREEN));
		}
	}

	private void startGuideActivity(){
		overridePendingTransition(R.anim.anim_right,
				R.anim.anim_left);
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(),GuideActivity.class);
		startActivityForResult(intent, CLOSEGUIDE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {

		case CLOSEGUIDE:

			System.out.println("MainActivity onActivityResult");

			closeGuideParts();
			isGuideOver = true;

			break;

		default:

			break;

		}

	}
	
	private void refreshSipState(){
		boolean refresh = UserSetting.isRefresh();
		if(refresh){
			loginSIP();
		}
	}
	
	private void refreshMsgNum() {
		boolean hasNewMsg = MsgSetting.isNewMsg();
		if (hasNewMsg) {
			ImageView main_tab_msg_new = (ImageView) settingView.findViewById(R.id.main_tab_msg_new);
			main_tab_msg_new.setVisibility(View.VISIBLE);
		} else {
			ImageView main_tab_msg_new = (ImageView) settingView.findViewById(R.id.main_tab_msg_new);
			main_tab_msg_new.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		cancelEventTimer();
	}

	private void showfullScreenDialog() {

		util = PullResourceUtil.getPullResourceUtil(getApplicationContext());
		if (util.isShowable("idle")
				&& util.handlerState("idle", getApplicationContext())) {
			dialog = util.showFullScreen(this, "idle");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					startEventTimer();
				}
			});

			cancelEventTimer();

			util.minusCount("idle");
		} else {
			cancelEventTimer();
		}

	}

	private void restartTimer() {
		if (isStartIdleTimer) {
			if (dialog != null) {
				if (!dialog.isShowing()) {
					startEventTimer();
				}
			} else {
				startEventTimer();
			}
		}
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			cancelEventTimer();
		}
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			startEventTimer();
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			cancelEventTimer();
		}
		
		return super.dispatchKeyEvent(event);
	}

	private void startEventTimer() {
		if (isStartIdleTimer) {
			util = PullResourceUtil.getPullResourceUtil(getApplicationContext());
			cancelEventTimer();
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					sendMstToShowFullscreen();
				}
			}, util.getfree("idle"));
		}

	}

	private void sendMstToShowFullscreen() {
		Message msg = Message.obtain();
		msg.what = SHOW;
		fullScreenHandler.sendMessage(msg);
	}

	public static void cancelEventTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void initSIP() {
		new Thread(new Runnable() {
			public void run() {
				loginSIP();
			}
		}).start(); 
	}
	
	private void loginSIP(){
		manage = SQTSipManger.getInstance(this.getApplicationContext());
		int netState = Runtimes.getNetWorkState();
		String mCallMode = UserSetting.getCallMode();
		if(netState == Runtimes.NET_WIFI && Strings.equals("wifi", mCallMode)){   
			handleSIP();
		}
		if(netState == Runtimes.NET_3G && Strings.equals("3g", mCallMode)){
			handleSIP();
		}
	}
	
	private void handleSIP(){
		UserSetting.markRefresh(false);
		Log.i("see", "openSip");
		SipRegistrationListener sipLisener = new SipRegistrationListener() {
			
			@Override
			public void onRegistrationFailed(String localProfileUri, int errorCode,
					String errorMessage) {
				Log.i("see", "主界面登录失败");
				SIPState = SIPFAILED;
			}
			
			@Override
			public void onRegistrationDone(String localProfileUri, long expiryTime) {
				Log.i("see", "主界面登录成功");
				SIPState = SIPSUCCEED;
			}
			 
			@Override
			public void onRegistering(String localProfileUri) {
				Log.i("see", "主界面onRegistering");
				
			}
		};
		manage = SQTSipManger.getInstance(this.getApplicationContext());
		manage.regSipCall(this.getApplicationContext());
		manage.setSipLisener(sipLisener);
		manage.openSip();
		
	}
}
