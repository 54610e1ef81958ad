/*
 * Runs the full-screen call interface for both outgoing and incoming SIP calls. For an outgoing
 * call (ISCALL true) it reads the dialed number, checks login and a caller number, then picks a
 * route from Runtimes.getCallMode. Callback calls start a CallTask directly. Network calls first
 * check MainActivity.SIPState, logging in and registering SIP when needed, and fall back to a
 * callback through mHandler if registration fails. For an incoming call it wakes and unlocks the
 * screen, rings and vibrates until the user answers or refuses through the static AnswerLisenter;
 * ENDSIPCALL and ANSERSIPCALL broadcasts let other code end the screen or start the talk timer.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.ContactLookup;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.push.PullResourceUtil;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.task.CallTask;
import cn.calvoro.ipcall.task.LoginTask;
import cn.calvoro.ipcall.util.CallMonitor;
import cn.calvoro.ipcall.util.CallerNumberSetter;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.LoginUtils;
import cn.calvoro.ipcall.util.NotificationUtil;
import cn.calvoro.ipcall.util.PixelUtil;
import cn.calvoro.ipcall.util.Strings;

import java.io.IOException;

import net.ot24.sip.ua.SipRegistrationListener;

public class SipCallScreenActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key: true for an outgoing call screen, false for an incoming one; read in
	 * setAnswerOrCallByIntent with false as the default.
	 */
	public static final String ISCALL = "SipCallScreenActivity_isCall";
	
	/**
	 * Intent extra key carrying the caller's number for an incoming call.
	 */
	public static final String COMINGCALLNUMBER = "sipcomingcallnumber";
	
	/**
	 * Intent extra key carrying the dialed number for an outgoing call; the value is passed
	 * through filterPhoneNum before use.
	 */
	public static final String CALLEDNUMBER = "SipCalledNumber";
	
	/**
	 * Broadcast action that makes EndCallReceiver finish this screen; sent by
	 * sendBroadcastToendActivity.
	 */
	public static final String ENDSIPCALL = "SipCallScreenActivity_endCall";
	
	/**
	 * Broadcast action that makes EndCallReceiver vibrate once and restart the talk timer; sent by
	 * sendBroadcastOnAnser.
	 */
	public static final String ANSERSIPCALL = "SipCallScreenActivity_ansersipcalll";
	
	/**
	 * mHandler message code posted when SIP registration fails.
	 */
	private static final int REGISTER_CANCEL = 2; 
	
	/**
	 * Call-method codes matched against Runtimes.getCallMode() in callNumber; NORMAL_CALL and
	 * CAN_NOT_CALL have no case there, so those values place no call.
	 */
	public static final int CAN_NOT_CALL =-1;
	
	public static final int DIS_CALL = -2;
	
	public static final int NORMAL_CALL =1;

	public static final int BACK_CALL =2;
	
	public static final int NET_WIFI_CALL =3;
	
	public static final int NET_3G_CALL = 5;
	
	private EndCallReceiver mCallReceiver = null;
	
	private  SQTSipManger manage = null;
	
	private String mCalledNumber;
	
	private String mComingCallNumber;
	
	private LinearLayout mBlackScreen;

	private Context mContext;

	private ImageView mPhoto;

	private TextView mPhoneNumhead;
	
	private TextView mPhoneNumtail;
	
	private TextView mName;

	private TextView mConnect;

	private KeyguardManager.KeyguardLock mKeyLock;
	
	private MyProxSensor mProxSensor;
	
	private MyLightSensor mLightSensor;
	
	PowerManager.WakeLock mProximityWakeLock;

	private PowerManager.WakeLock mWakeUplock;

	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	private boolean openProxSensor = true;
	
	private boolean openLightSensor=true;
	
	/**
	 * Static because the show methods set it before the activity exists; onCreate installs
	 * defaultlistener only while it is still null, and each later launch overwrites it.
	 */
	private static AnswerLisenter clickLisenter;

	private TextView mCallNotify;

	private View mPhoneNumberView;

	private ImageView mSignal;
	
	private TextView mRates;

	private Chronometer mChronometer;

	private View mRefuseView;

	private View mAnswerView;

	private LoginTask mLoginTask;

	private String mNetWork;

	/**
	 * Call-mode string chosen in callNumber, or forced to the callback mode on registration
	 * failure, then copied into mNetWork as CallTask's network argument.
	 */
	private String mCallModes = "";

	private CallTask mCallTask;

	/**
	 * Chronometer base captured on the first answer in updatetext; zero means it has not been
	 * captured yet.
	 */
	private long connectTime=0;
	
	CallMonitor mCallMonitor = null;

	/**
	 * Copy of the ISCALL extra; writeCallLog uses it to choose an outgoing or an incoming log
	 * entry.
	 */
	private boolean isCall = false;
	
	public interface AnswerLisenter {
		
		public void onClickAnswer();

		public void onClickCancel();
		
		public void OnClickrefuse();
	}

	private MediaPlayer mediaPlayer;
	
	/**
	 * Set once CallMonitor reports the call was answered, so onCallEnd shows the hang-up toast
	 * only for calls that connected.
	 */
	private boolean mCalling = false;

	private String mCallerNumber;
	
	private View mAnswerLayout;

	private View mCallLayout;

	/**
	 * Cleared by EndCallReceiver after finishing, so a repeated ENDSIPCALL broadcast does not
	 * finish the activity again.
	 */
	private SipCallScreenActivity self = null;

	// Falls back to a callback call when the network call could not be registered
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posting through mHandler moves the fallback onto the thread that created the
			// activity, where the Toast and the view changes in backCallTask run.
			case REGISTER_CANCEL:
				Toast.makeText(mContext, "网络直拨失败", Toast.LENGTH_SHORT).show();
				mCallModes = CallModeActivity.CALL_MODE_BACK;
				backCallTask();
				break;
			}
		}
	};


	/**
	 * Incoming-call launcher: stores the listener statically and passes the number under
	 * COMINGCALLNUMBER. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. The
	 * boolean-before-String parameter order is what separates this overload from the outgoing one.
	 */
	public static void showSipCallScreenActivity(Context context, AnswerLisenter clickLisenter,
			boolean isCall, String PhoneNumber) 
	{
		SipCallScreenActivity.clickLisenter = clickLisenter;

		Intent intent = new Intent(context, SipCallScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(SipCallScreenActivity.ISCALL, isCall);
		intent.putExtra(COMINGCALLNUMBER, PhoneNumber);

		context.startActivity(intent);
		Log.i("see", "PhoneNumber=====>"+PhoneNumber);
	}
	
	/**
	 * Outgoing-call launcher: String comes before the boolean, and the number travels under
	 * CALLEDNUMBER instead.
	 */
	public static void showSipCallScreenActivity(Context context, AnswerLisenter clickLisenter,
			String PhoneNumber,  boolean isCall) 
	{
		SipCallScreenActivity.clickLisenter = clickLisenter;

		Intent intent = new Intent(context, SipCallScreenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(SipCallScreenActivity.ISCALL, isCall);
		intent.putExtra(SipCallScreenActivity.CALLEDNUMBER, PhoneNumber);
		context.startActivity(intent);
	}
	
	/**
	 * Fallback when no listener was supplied: only cancel acts, closing the current SIP call and
	 * finishing the screen; answer and refuse do nothing.
	 */
	private AnswerLisenter defaultlistener = new AnswerLisenter() {

		@Override
		public void onClickAnswer() {

		}

		@Override
		public void onClickCancel() {
			if (manage != null) 
			{
				manage.closeCall();
			}
			endCallScreen();
		}

		@Override
		public void OnClickrefuse() {
			
			
		}
	};

	private void setdefaultlistener() {
		if (clickLisenter == null) 
		{
			clickLisenter = defaultlistener;
		} 
	}


	/**
	 * Returns the display name of the first matching contact, or the number itself when the cursor
	 * has no rows; the cursor is closed on both paths.
	 */
	public static String getNameByPhoneNumber(Context context, String comingNumber) {

		String name = "";
		
		Cursor cursor =  ContactLookup.create(context).getContacts(comingNumber);
		
		if (cursor.getCount() > 0) 
		{
			cursor.moveToPosition(0);
			int nameFieldColumnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			name = cursor.getString(nameFieldColumnIndex);
			System.out.println("xwxTest " + name + " .... " + nameFieldColumnIndex);
		}
		else
		{
			name = comingNumber;
		}
		cursor.close();
		
		return name;
	
	}
	
	/**
	 * Collects the display name of every matching contact in cursor order; the array length equals
	 * the row count, so no match yields an empty array.
	 */
	public static String[] getAllNameByPhoneNumber(Context context, String comingNumber) {

		Cursor cursor =  ContactLookup.create(context).getContacts(comingNumber);
		
		String[] nameArray=new String[cursor.getCount()];
		
		for (int i = 0; i < cursor.getCount(); i++) 
		{
			cursor.moveToPosition(i);
			int nameFieldColumnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			nameArray[i] = cursor.getString(nameFieldColumnIndex);
			System.out.println("xwxTest " + nameArray[i] + " .... " + nameFieldColumnIndex);
		}
		cursor.close();
		
		return nameArray;
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sip_call_activity);
		
		// The same application context is used for both registerReceiver and unregisterReceiver,
		// which must match, as well as for SIP and contact lookups.
		mContext = this.getApplicationContext();
		
		manage = SQTSipManger.getInstance(mContext);
		
		self = this;
		// Views must be bound before setAnswerOrCallByIntent, which fills the name and number
		// fields and may start the call immediately.
		initView();
		
		setdefaultlistener();
		setOnclickListener();
		pauseMusic();
		initSensor();
		setAnswerOrCallByIntent();

		NotificationUtil.getInstance().showCallNotification();
		
	}

	/**
	 * Dispatches on the runtime call method: callback goes straight to CallTask, 3G and Wi-Fi
	 * first confirm SIP registration, DIS_CALL shows the network error dialog. Nothing happens
	 * when no number was dialed or the method matches no case.
	 */
	void callNumber() {
		
		if(mCalledNumber!= null)
		{
			int mCallMethod = Runtimes.getCallMode();
			Log.i("see", "bohaofangshi shi shenme "+mCallMethod );
			switch(mCallMethod)
			{
			case BACK_CALL:
				mCallModes =CallModeActivity.CALL_MODE_BACK;
				backCallTask();
				break;
			case NET_3G_CALL:
				mCallModes =CallModeActivity.CALL_MODE_3G;
				checksipRegister();
				break;
			case NET_WIFI_CALL:
				mCallModes =CallModeActivity.CALL_MODE_WIFI;
				checksipRegister();
				break;
			case DIS_CALL:
				showNetworkExceptionDialog();
				break;
			}
		}else{
			return;
		}
	}
	
	/**
	 * Skipped while finishing; the yes button is the only way the dialog ends the screen.
	 */
	private void showNetworkExceptionDialog(){
		if (isFinishing()) {
		    return;
		}
		new BaseDialog.Builder(this)
				.setTitle(getResources().getString(R.string.land_tip))
				.setMessage(getResources().getString(R.string.net_exception))
				.setYesListener(new BaseDialog.YesListener() {
					public void doYes() {
						endCallScreen();
					}
				}).setNoCancel(true).show();
	}
	
	/**
	 * If SIP is registered, auto call is enabled and the call task starts now; if not, login runs
	 * first and the call continues from handleSIP's registration callback. Any other state does
	 * nothing.
	 */
	private void checksipRegister(){
		// 0: registered, 1: not registered
		switch(MainActivity.SIPState)
		{
		case MainActivity.SIPSUCCEED:
			manage.setAutoCall(true);
			sipCallTask();
			
			break;
		case MainActivity.SIPFAILED:
			login();
			break;
		}
	}
	
	/**
	 * Logs in with the stored uid and password; on success the user is marked logged in and SIP
	 * registration follows.
	 */
	private void login() {
		
	
        mLoginTask = new LoginTask(this).execute(
                UserSetting.getUid(),
                UserSetting.getPwd(),
                new LoginTask.Listener() {
                    @Override
                    public void onCancelled() {
                        cancelLoginTask();
                    }

                    @Override
                    public void onSuccess() {
                        
                        UserSetting.markIsLogin("1");
                        loginSIP();
                    }

                    @Override
                    public void onException(Exception e) {
                      
                    }
                });

	}
	
    /**
     * Only a task that is still running is cancelled and cleared.
     */
    private void cancelLoginTask() {
        if (mLoginTask != null && mLoginTask.isRunning()) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }
    
	/**
	 * Registers SIP only when the network type matches the saved call mode, Wi-Fi with the Wi-Fi
	 * mode or 3G with the 3G mode; any other pairing returns without registering, so no call is
	 * placed.
	 */
	private void loginSIP() {

		manage = SQTSipManger.getInstance(getApplicationContext());
		
		String mType;
		int nettype = Runtimes.getNetWorkState();
		mType = UserSetting.getCallMode();

		if(nettype==Runtimes.NET_WIFI && Strings.equals(CallModeActivity.CALL_MODE_WIFI, mType))
		{
			handleSIP();
		}
		if (nettype==Runtimes.NET_3G && Strings.equals(CallModeActivity.CALL_MODE_3G, mType)) {
			handleSIP();
		}
		
	}

	/**
	 * The listener records the outcome in the shared MainActivity.SIPState. Success starts the SIP
	 * call task; failure posts REGISTER_CANCEL so the call falls back to callback. The listener is
	 * attached before openSip so registration results reach it.
	 */
	private void handleSIP() {
		Log.i("see", "openSip");

		SipRegistrationListener sipLisener = new SipRegistrationListener() {
			
			@Override
			public void onRegistering(String localProfileUri) {
				Log.i("see", "拨号界面登录中");
			}

			@Override
			public void onRegistrationDone(String localProfileUri, long expiryTime) {
				MainActivity.SIPState = MainActivity.SIPSUCCEED;
				Log.i("see", "拨号界面登录成功");

				sipCallTask();
			}

			@Override
			public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
				// On failure the state is reset so the next attempt logs in again, and the call
				// falls back to a callback call.
				MainActivity.SIPState = MainActivity.SIPFAILED;
				Log.i("see", "拨号界面登录失败");
				mHandler.sendEmptyMessage(REGISTER_CANCEL);
			}
		};
		
		manage = SQTSipManger.getInstance(getApplicationContext());
		
		manage.regSipCall(getApplicationContext());

		manage.setSipLisener(sipLisener);
		
		manage.openSip();
	}

	/**
	 * Both updateStatus overloads post to the UI thread, so callers on other threads can change
	 * the status line.
	 */
	public void updateStatus(final String status) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mConnect.setText(status);
			}
		});
	}

	public void updateStatus(final int resid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnect.setText(resid);
			}
		});
	}
	
	private void initView() {
		mPhoto = (ImageView) findViewById(R.id.sip_call_photo);

		mName = (TextView) findViewById(R.id.sipcall_name);

		mConnect = (TextView) findViewById(R.id.sipcall_content);
		
		mRates = (TextView) findViewById(R.id.sipcall_rates_text);

		mChronometer = (Chronometer) findViewById(R.id.sipcall_chronometer);

		mSignal = (ImageView) findViewById(R.id.sipcall_signal_content);

		mPhoneNumhead = (TextView) findViewById(R.id.sipcall_number_head);
		
		mPhoneNumtail = (TextView) findViewById(R.id.sipcall_number_tail);
		
		mAnswerLayout = findViewById(R.id.sipcall_anwser);

		mCallLayout = findViewById(R.id.sipcall_onlyend);

		mRefuseView = findViewById(R.id.refuse_sipcall);

		mAnswerView = findViewById(R.id.answer_sipcall);

		mPhoneNumberView = findViewById(R.id.sipcall_photo_text_bg);

		mCallNotify = (TextView) findViewById(R.id.sipcall_notify_text);

		mBlackScreen = (LinearLayout) findViewById(R.id.just_black_screen);

		// Placeholder texts shown until the call task result replaces them.
		mConnect.setText("呼叫中");
		
		mChronometer.setText("连接中");

	}

	private void updateConnectText(String content) {
		mConnect.setText(content);

	}

	/**
	 * Cancels any running task first so only one CallTask is active, then passes caller, callee
	 * and the call-mode string held in mNetWork.
	 */
	private void startCallTask() {
		
		cancelCallTask();
	    
        mCallTask = new CallTask(this).execute(mCallerNumber, mCalledNumber, mNetWork, new CallTask.Listener(){

		
			@Override
			public void onCancel() {
				cancelCallTask();
			}

			@Override
			public void onSuccess(String mIvr, String callMode) {

				if(Strings.notEmpty(callMode))
				{
					if(Strings.equals("1", callMode))
					{
						startCallMonitor();
						
						mChronometer.stop();
						mChronometer.setText(R.string.calling_sipback);
						mCallNotify.setText(R.string.calling_back_to_back);
					}
					if(Strings.equals("2", callMode))
					{
						mChronometer.setBase(SystemClock.elapsedRealtime());
		                mChronometer.start();
		                mCallNotify.setText(R.string.calling_wifi_to_net);
					}
					if(Strings.equals("3", callMode))
					{
						mChronometer.setBase(SystemClock.elapsedRealtime());
		                mChronometer.start();
		                mCallNotify.setText(R.string.calling_wifi_to_back);
					}
					if(Strings.equals("4", callMode))
					{
						mChronometer.setBase(SystemClock.elapsedRealtime());
		                mChronometer.start();
		                mCallNotify.setText(R.string.calling_3g_to_net);
					}
					if(Strings.equals("5", callMode))
					{
						mChronometer.setBase(SystemClock.elapsedRealtime());
		                mChronometer.start();
		                mCallNotify.setText(R.string.calling_3g_to_back);
					}
					if(Strings.equals("6", callMode))
					{
						startCallMonitor();
						
						mChronometer.stop();
						mChronometer.setText(R.string.calling_sipback);
						mCallNotify.setText(R.string.calling_back_to_net);
					}
				}else{
					startCallMonitor();
					
					mChronometer.stop();
					mChronometer.setText(R.string.calling_resp);
					mCallNotify.setText("");
				}
				
				mRates.setText(mIvr);
				
				UserSetting.markisNeedBalance(true);
			}

			@Override
			public void onFail(String reason) {
				if (isFinishing()) {
				    return;
				}
				
				new BaseDialog.Builder(SipCallScreenActivity.this)
						.setTitle(getResources().getString(R.string.land_tip))
						.setMessage(reason)
						.setYesListener(new BaseDialog.YesListener() {
							public void doYes() {
								cancelCallTask();
								cancelCallMonitor();
								endCallScreen();
							}
						}).setNoCancel(true).show();
				
				mCallTask = null;
			}

			@Override
			public void onException(IOException e) {
				if (isFinishing()) {
				    return;
				}
				new BaseDialog.Builder(SipCallScreenActivity.this)
						.setTitle(getResources().getString(R.string.land_tip))
						.setMessage(getResources().getString(R.string.net_exception))
						.setYesListener(new BaseDialog.YesListener() {
							public void doYes() {
								endCallScreen();
							}
						}).setNoCancel(true).show();
			
				mCallTask = null;
			}	
        });
	}
	/**
	 * Auto call is switched off before finishing, undoing sipCallTask and checksipRegister, which
	 * switch it on.
	 */
	void endCallScreen() {
		manage.setAutoCall(false);
		finish();
	}
	
	/**
	 * Replaces any existing monitor with a new one. When the monitored call ends the screen
	 * finishes, and the hang-up toast appears only if onCallAnswered fired first.
	 */
	void startCallMonitor() {
		cancelCallMonitor();
		
		if (mCallMonitor == null) {
			mCallMonitor = new CallMonitor(this);
		}
		
		mCallMonitor.listenAndAnswer(new CallMonitor.Listener() {
			
			@Override
			public void onListenTimeOvered() {
			}
			
			@Override
			public void onCallRingWithoutAnswer() {
			}
			
			@Override
			public void onCallEnd() {
				endCallScreen();
	
				if (mCalling) {
					PullResourceUtil.getPullResourceUtil(SipCallScreenActivity.this).showToast("hang");
				}
			}

			@Override
			public void onCallAnswered() {
				mCalling = true;
			}
		});
	}
	
	void cancelCallMonitor() {
        if (mCallMonitor != null) {
            mCallMonitor.cancel();
            mCallMonitor = null;
        }
	}
	
	private void cancelCallTask() {
        if (mCallTask != null && mCallTask.isRunning()) {
            mCallTask.cancel(true);
            mCallTask = null;
        }
    }
	
	/**
	 * Caller number comes from the saved caller, else the bound number, and needs at least 4
	 * characters: "123" fails, "1234" passes. On failure a CallerNumberSetter prompt opens and
	 * false is returned; a typed number resumes through continueCall, while bad input or cancel
	 * finishes the screen.
	 */
	boolean ensureCaller() {
	
	        mCallerNumber = UserSetting.getCaller();
	        if (Strings.isEmpty(mCallerNumber))
	            mCallerNumber = UserSetting.getBindnum();
	
	        boolean okToCall;

	        if (Strings.notEmpty(mCallerNumber) && mCallerNumber.length() >= 4) {
	            okToCall = true;
	
	        } else {
	            okToCall = false;
	
	            CallerNumberSetter setter = new CallerNumberSetter();
	            setter.show(this, new CallerNumberSetter.Listener() {
	                @Override
	                public void onOk(String number) {
	                	continueCall(number);
	                }

	                @Override
	                public void onInputError() {
	                	finish();
	                }

					@Override
					public void onCancel() {
						finish();
						
					}
	            });
	        }
	
	        return okToCall;
	}
	
	/**
	 * Assigns the typed number to mCallerNumber and runs makecall again, so the login and caller
	 * checks repeat.
	 */
	private void continueCall(String number) {
        mCallerNumber = number;
        
        makecall();
    }
	
	/**
	 * Reads the launch extras, sets up the answer or in-call layout and registers the broadcast
	 * receiver. Incoming: wake and unlock, ring only in normal ringer mode, vibrate, show the
	 * caller. Outgoing: filter the dialed number, show it and start calling.
	 */
	private void setAnswerOrCallByIntent() {
		isCall = getIntent().getBooleanExtra(SipCallScreenActivity.ISCALL, false);

		mComingCallNumber = getIntent().getStringExtra(SipCallScreenActivity.COMINGCALLNUMBER);

		setAnswerOrCall(isCall);
		regSipCall(mContext);
		if (!isCall) 
		{	
			openphone();
			playRingwhenNormal();
			makevibrator();
			setCominginfo(mComingCallNumber);
		}
		else
		{
			mCalledNumber = SQTSipManger.filterPhoneNum(getIntent().getStringExtra(SipCallScreenActivity.CALLEDNUMBER));
			setCominginfo(mCalledNumber);
		
			makecall();
		}

	}
	
	/**
	 * Either login or the call proceeds, never both; a failed ensureCaller leaves the call to its
	 * prompt.
	 */
	private void makecall() {
		
        // While LoginUtils.needsLogin is true, the call-screen login flow runs instead and no call is
        // placed here.
        if (LoginUtils.needsLogin(this)) {
            LoginUtils.logininCallscreen(this);

        } else if (ensureCaller()) {
        	callNumber();
        }

    }
	
	/**
	 * A null or empty number leaves the name and number views untouched.
	 */
	private void setCominginfo(String number) {

		if (Strings.notEmpty(number)) {
			setPhoneNumber(number);
			setphotoText(number);
		}
		
		
	}
	
	/**
	 * Shows the contact name, or the raw number when the lookup gives an empty name.
	 */
	private void setPhoneNumber(String comingNumber) {
		String name = getNameByPhoneNumber(mContext, comingNumber);
		if (Strings.isEmpty(name)) {
			mName.setText(comingNumber);
		} else {
			mName.setText(name);
		}
	}
	
	/**
	 * Hides the photo and splits the number after its first three characters, e.g. "5551234" shows
	 * "555" and "1234". Shorter numbers leave both fields as they were.
	 */
	private void setphotoText(String comingNumber) {
		mPhoto.setVisibility(View.GONE);

		mPhoneNumberView.setBackgroundDrawable(getTextBackground());	

		mPhoneNumberView.setVisibility(View.VISIBLE);
		if (comingNumber.length() >= 3) {
			mPhoneNumhead.setText(comingNumber.substring(0, 3));
			mPhoneNumtail.setText(comingNumber.substring(3));
		}
	}
	/**
	 * Background is call_friends_bg decoded and given rounded corners by PixelUtil.
	 */
	private BitmapDrawable getTextBackground() {

		return new BitmapDrawable(PixelUtil.getRoundedCornerBitmap(
				SipCallScreenActivity.this, BitmapFactory.decodeResource(
						getResources(), R.drawable.call_friends_bg), 20));
	}

	private void setphoto() {
		mPhoto.setVisibility(View.VISIBLE);

		mPhoneNumberView.setVisibility(View.GONE);
	}

	/**
	 * Outgoing or answered calls show only the end-call bar; incoming calls show the answer and
	 * refuse buttons.
	 */
	private void setAnswerOrCall(boolean isCall) {
		if (isCall) {
			mAnswerLayout.setVisibility(View.GONE);
			mCallLayout.setVisibility(View.VISIBLE);

			mCallLayout.setClickable(true);
		} else {
			mAnswerLayout.setVisibility(View.VISIBLE);
			mCallLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * On the end-call bar, ACTION_UP fires onClickCancel, logs the call and stops ring and
	 * vibration, then returns true so the view's own click handling never sees that tap.
	 * ACTION_DOWN returns false so the press still reaches the view.
	 */
	private void setOnclickListener() {
		
		mCallLayout.setOnClickListener(this);
		mRefuseView.setOnClickListener(this);
		mAnswerView.setOnClickListener(this);
		mCallLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (clickLisenter != null)
                        clickLisenter.onClickCancel();
                    
                    writeCallLog();
                    stopRing();
                    cancelVibrator();
                    
                    return true;
                }
                
				return false;
			}
		});
	}

	/**
	 * Logs the dialed number as outgoing or the caller as incoming, based on isCall; insertCallLog
	 * always records a duration of 0.
	 */
	private void writeCallLog() {
        if (isCall) {
            insertCallLog(mCalledNumber, CallLog.Calls.OUTGOING_TYPE);
        } else {
            insertCallLog(mComingCallNumber, CallLog.Calls.INCOMING_TYPE);
        }
    }
	
	/**
	 * Refuse logs an incoming entry; answer switches to the in-call layout and starts the timer.
	 * Ring and vibration are stopped after the switch for every view, including ones outside the
	 * three cases.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.sipcall_onlyend:

			stopRing();
			cancelVibrator();
			break;
		case R.id.refuse_sipcall:
			clickLisenter.OnClickrefuse();
			insertCallLog(mComingCallNumber, CallLog.Calls.INCOMING_TYPE);
			stopRing();
			cancelVibrator();
			break;
		case R.id.answer_sipcall:
			clickLisenter.onClickAnswer();
			setAnswerOrCall(true);
			updatetext();
			stopRing();
			cancelVibrator();
			break;

		}
		stopRing();
		cancelVibrator();
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		return super.onTouchEvent(event);
	};

	/**
	 * Callback route: the call-mode string becomes the network argument and the callback notice is
	 * shown.
	 */
	private void backCallTask()
	{
		mNetWork = mCallModes;
		startCallTask();
		mCallNotify.setText(R.string.calling_back_notify);
		
	}


	/**
	 * SIP route: same task path as backCallTask, but with auto call on and the SIP notice.
	 */
	private void sipCallTask()
	{	
		manage.setAutoCall(true);
		
		mNetWork = mCallModes;
		startCallTask();
		mCallNotify.setText(R.string.calling_sip_notify);
		
	}
	
	/**
	 * Keeps the first base seen in connectTime before the reset, then restarts the chronometer
	 * from now to count talk time.
	 */
	private void updatetext()
	{
		if(connectTime == 0)
		{
			connectTime = mChronometer.getBase();
		}
		mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        
    
	}
	private long getconnectTime()
	{
		long temp = mChronometer.getBase();
		temp = (temp-connectTime)/1000;
		
		return temp;
	}

	/**
	 * Unregisters the receiver, closes the SIP call, cancels monitor and tasks, stops and releases
	 * the ringer, stops vibration and removes the call notification. The wake lock and keyguard
	 * lock exist only for incoming calls, hence the null check before releasing and re-enabling.
	 */
	@Override
	protected void onDestroy() {
		unRegSipCall(mContext);
		if (manage != null) {
			manage.setAutoCall(false);
			manage.closeCall();
		}
		cancelCallMonitor();
		cancelCallTask(); 
		cancelLoginTask();
		stopRing();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		cancelVibrator();
		NotificationUtil.getInstance().cancleCallNotification();
		mProximityWakeLock.setReferenceCounted(true);
		if (mWakeUplock != null) {
			mWakeUplock.release();
			mKeyguardLock.reenableKeyguard();
		}
		super.onDestroy();
	}
	
	private void closesip()
	{
		if(!isCall)
		{
			if(manage!=null)
			{
				manage.unRegSipCall(mContext);
				manage.closeSip();
			}
		}
	}

	/**
	 * Any registered EndCallReceiver finishes its screen on this action.
	 */
	public static void sendBroadcastToendActivity(Context context) {
		Intent i = new Intent();
		i.setAction(ENDSIPCALL);
		context.sendBroadcast(i);
	}
	
	/**
	 * Any registered EndCallReceiver buzzes and starts its talk timer on this action.
	 */
	public static void sendBroadcastOnAnser(Context context) {
		Intent i = new Intent();
		i.setAction(ANSERSIPCALL);
		context.sendBroadcast(i);
	}
	
	/**
	 * Registered here and removed in onDestroy through unRegSipCall, both with mContext.
	 */
	public void regSipCall(Context context ) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ENDSIPCALL);
		filter.addAction(ANSERSIPCALL);
		mCallReceiver = new EndCallReceiver();
		context.registerReceiver(mCallReceiver, filter);
	}

	private void unRegSipCall(Context context) {
		if (mCallReceiver != null) {
			context.unregisterReceiver(mCallReceiver);
		}
	}
	
	/**
	 * ENDSIPCALL finishes the activity once; ANSERSIPCALL gives a 500 ms buzz and restarts the
	 * chronometer from now.
	 */
	private class EndCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ENDSIPCALL)) {
				if(self!= null)
				{
					self.finish();
					self = null;
				}
			}
			if(intent.getAction().equals(ANSERSIPCALL))
			{
				
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(500);
				mChronometer.setBase(SystemClock.elapsedRealtime());
		        mChronometer.start();
		        
			}
		}
	}
	
	/**
	 * First value is the delay before vibrating, then on and off times alternate; repeat index 0
	 * loops the pattern until cancelVibrator.
	 */
	private void makevibrator()
	{
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {500,500,1000,500,500};
		vibrator.vibrate(pattern, 0);
	}
	
	private void cancelVibrator()
	{
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}
	private void playRingwhenNormal() {
		
		if (ispalysound()) {
			playRing();
		}
	}

	/**
	 * Rings only in RINGER_MODE_NORMAL; silent and vibrate modes skip the ringtone while
	 * makevibrator still runs.
	 */
	public boolean ispalysound() {
		if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			return true;
		}
		return false;
	}

	public int getRingerMode() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		return audio.getRingerMode();
	}

	/**
	 * Loops the default ringtone on the ring stream; any setup error is printed and the screen
	 * continues without sound. mediaPlayer is kept for stopRing and released in onDestroy.
	 */
	private void playRing() {

		Uri alert = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(mContext, alert);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops only while playing; releasing the player happens in onDestroy.
	 */
	private void stopRing() {

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		
	}

	/**
	 * Acquires a dim-screen wake lock that turns the screen on, then disables the keyguard so the
	 * incoming call shows over the lock screen; both are undone in onDestroy.
	 */
	private void openphone() {

		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeUplock = mPowerManager.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.SCREEN_DIM_WAKE_LOCK, "SipCallScreenActivity");

		mWakeUplock.acquire();

		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager
				.newKeyguardLock("SipCallScreenActivity");

		// 解开锁屏
		mKeyguardLock.disableKeyguard();

	}
	
	/**
	 * Proximity callbacks: closeScreen shows the black overlay, openScreen removes it.
	 */
	private class MyListenerProx implements MyProxSensor.Listener
	{

		@Override
		public void openScreen() {

			simulateProximitySensorNearby(SipCallScreenActivity.this, false);
		}

		@Override
		public void closeScreen() {
			simulateProximitySensorNearby(SipCallScreenActivity.this, true);
		}
		
	}
	
	
	/**
	 * The proximity wake lock is created without reference counting; the sensor wrapper built here
	 * is started in onResume and stopped in onPause.
	 */
	private void initSensor()
	{
		mProximityWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
				"SipCallScreenActivity");
		mProximityWakeLock.setReferenceCounted(false);
		mKeyLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("SipCallScreenActivity");
		
        mProxSensor = new MyProxSensor(this,new MyListenerProx());

	}
	
	private void handleSensorSet() {
		Log.i("see", "openLightSensor is-------->"+openLightSensor);
		Log.i("see", "openProxSensor is-------->"+openProxSensor);
		
		if (!openLightSensor && !openProxSensor) 
		{
			simulateProximitySensorNearby(SipCallScreenActivity.this,true);
		}
		
		else 
		{
			simulateProximitySensorNearby(SipCallScreenActivity.this,false);
		}
		
		
	}
	
	/**
	 * The proximity sensor runs only while the activity is in the foreground.
	 */
	@Override
		protected void onResume() {
			super.onResume();
			if (mProxSensor != null) {
				mProxSensor.start();
			}
		}

	@Override
		protected void onPause() {
			super.onPause();
			if (mProxSensor != null) {
				mProxSensor.stop();
			}
			
		}

	/**
	 * Emulates screen-off with a black overlay instead of turning the display off; the click
	 * listener makes the overlay clickable so it consumes taps rather than letting them pass
	 * through.
	 */
	private void simulateProximitySensorNearby(Activity activity, boolean sutdown) {

		Window window = activity.getWindow();
		WindowManager.LayoutParams windowParams = activity.getWindow().getAttributes();

		View decorView = window.getDecorView();
		
		if (sutdown) {
			mBlackScreen.setVisibility(View.VISIBLE);

			mBlackScreen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("see", "mBlackScreen is click !!!");
				}
			});
		} 
		else 
		{
			mBlackScreen.setVisibility(View.GONE);
		}

	}
	
	private void setBritness(float brightness)
	{
			WindowManager.LayoutParams params = getWindow().getAttributes();
		    params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		    params.screenBrightness = brightness / 255.0f;
		    getWindow().setAttributes(params);
	}
	
	/**
	 * Broadcasts the music-service pause command so a playing music app stops for the call.
	 */
	private void pauseMusic()
	{	
		Intent freshIntent = new Intent();
		freshIntent.setAction("com.android.music.musicservicecommand.pause");
		freshIntent.putExtra("command", "pause");
		sendBroadcast(freshIntent);
	}

	 
	
	/**
	 * Inserts a zero-duration entry stamped with the current time and the cached contact name;
	 * empty numbers are skipped and insert failures are ignored.
	 */
	void insertCallLog(String number, int type) {
        if (Strings.notEmpty(number)) {
            try {
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, number);
                values.put(CallLog.Calls.TYPE, type);
                values.put(CallLog.Calls.DATE, System.currentTimeMillis());
                values.put(CallLog.Calls.DURATION, 0);
                values.put(CallLog.Calls.CACHED_NAME, getNameByPhoneNumber(mContext, number));
                getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            } catch (Exception e) {
                Exceptions.ignore(e);
            }
        }
    }
	
	/**
	 * Back does not leave the screen: it only removes the black overlay and stops the proximity
	 * sensor, so the call stays up.
	 */
	@Override
	public void onBackPressed() {
		mBlackScreen.setVisibility(View.GONE);
		if (mProxSensor != null) {
			mProxSensor.stop();
		}
	}
	

}
