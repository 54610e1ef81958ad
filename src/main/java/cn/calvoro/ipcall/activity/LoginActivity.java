/*
 * Runs the login screen: a digits-only account and password are checked locally, then handed to
 * LoginTask, whose listener decides what follows. On success it sets the login flags in
 * UserSetting, opens MainActivity and finishes itself. It then registers SIP when the network type
 * matches the stored call mode, and starts a PullTask sync when a token exists. Separate links
 * lead to password recovery and registration, each carrying the account typed so far.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.main.Runtimes;
import cn.calvoro.ipcall.push.PullTask;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.sip.SQTSipManger;
import cn.calvoro.ipcall.task.LoginTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Strings;

import net.ot24.sip.ua.SipRegistrationListener;

public class LoginActivity extends StatisticsActivity {

	public static final String ACCOUNT = "ACCOUNT";
	EditText accountInput;
	String mAccount;
	LoginTask mLoginTask = null;
	String mNumber;
	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK and puts no ACCOUNT extra, so a screen opened this way starts
	 * with the name field as the layout defines it.
	 */
	public static void startLoginActivity(Activity ctx) {
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		
		
		if (Strings.notEmpty(ACCOUNT)) {
			// Yields null when the intent has no ACCOUNT extra; initInput then leaves the name
			// field untouched.
			mNumber = (String) getIntent().getSerializableExtra(ACCOUNT);
		}
		
		initAccountEdit();
		initViews();
		
	}

	/* 初始化Edittext */
    private void initAccountEdit() {
    	accountInput = (EditText)findViewById(R.id.login_name_input);
    	// Captured once at creation; the forget-password and register handlers read the field
    	// again before forwarding it, so later typing is not lost.
    	mAccount = accountInput.getText().toString();
	}

	
	void initViews() {
		initInput();
		initLoginBtn();
		initForgetPwdView();
		initFetchButton();
		initRegisterTip();
	}
	
	private void initRegisterTip(){
		LinearLayout registerTipLayout = (LinearLayout)findViewById(R.id.login_register_tip_layout);
		TextView mTip = (TextView) findViewById(R.id.login_tip);
		// When UserSetting holds a non-empty uid the register prompt is hidden and the login tip
		// is shown; otherwise the register prompt and tip appear.
		String mUid = UserSetting.getUid();
		if(Strings.notEmpty(mUid)){
			registerTipLayout.setVisibility(View.GONE);
			mTip.setText(R.string.login_login_tip);
		}else{
			registerTipLayout.setVisibility(View.VISIBLE);
			mTip.setText(R.string.login_register_tip);
		}
	}

	/** 初始化填入 */
	private void initInput() {
		EditText mInput = (EditText)findViewById(R.id.login_name_input);
		if(Strings.notEmpty(mNumber)){
			mInput.setText(mNumber);
		}
	}
	
	/** 初始化忘记密码按钮 */
	private void initForgetPwdView(){
		Button forgetPwd = (Button) findViewById(R.id.login_forget_pwd_btn);
		
		forgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onForgetPwdClick();
			}
		});
	}
	
	/** 忘记密码 */
	private void onForgetPwdClick(){
		mAccount = accountInput.getText().toString();
		Intent intent = new Intent(LoginActivity.this,GetPwdActivity.class);
		intent.putExtra(ACCOUNT, mAccount);
		startActivity(intent);
	}


	/** 初始化登陆按钮 */
	private void initLoginBtn() {
		Button login = (Button) findViewById(R.id.login_login_btn);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onLoginBtnClick();
			}
		});
	}
	/** 登陆按钮点击事件 */
	private void onLoginBtnClick() {
		EditText nameInput = (EditText) findViewById(R.id.login_name_input);
		String name = nameInput.getText().toString();
		// The name is checked first and the password only after it passes; a LoginTask starts only
		// when both pass.
		if (!validateLoginName(name)) {
			AlertDialogUtils.mAlertDialog(this, R.string.common_input_error,
					R.string.number_format_err);
		} else {
			EditText pwdInput = (EditText) findViewById(R.id.login_pwd_input);
			String pwd = pwdInput.getText().toString();
			if (!validateLoginPwd(pwd)) {
				AlertDialogUtils.mAlertDialog(this,
						R.string.common_input_error,
						R.string.modify_password_length_error);
			} else {
				// execute returns the task itself, and it is kept in mLoginTask so the onCancelled
				// callback can stop it.
				mLoginTask = new LoginTask(this).execute(name, pwd,
						new LoginTask.Listener() {

							@Override
							public void onCancelled() {
								cancelLoginTask();
							}

							@Override
							public void onSuccess() {
								// The flags are written before loginSuccess starts MainActivity,
								// so the next screen sees them set. loginSIP and the sync still
								// run after finish() because finish only schedules the close.
								UserSetting.markDoRegister(true);
								UserSetting.markisNeedBalance(true);
								UserSetting.markIsLogin("1");
								loginSuccess();
								loginSIP();
								//执行同步
								if(!Strings.isEmpty(UserSetting.gettoken())){
									new PullTask(getApplicationContext()).execute("", null);
								}
							}

							@Override
							public void onException(Exception e) {
								AlertDialogUtils.mAlertDialog(
										LoginActivity.this,
										R.string.login_result,
										R.string.net_exception);
							}
						});
				mLoginTask.showProcess();
			}
		}
	}

	/** 验证登录用户名是否合法（长度和位数） */
	private boolean validateLoginName(String name) {
		// Accepts 6 to 13 ISO digits: 12345678901 (11 digits) passes, while 12345 (5 digits) or
		// any string with a letter fails.
		return Strings.isISODigits(name) && name.length() >= 6
				&& name.length() <= 13;
	}

	/** 验证登录密码是否合法（长度和位数） */
	private boolean validateLoginPwd(String pwd) {
		// Same digit rule with a 6 to 12 length range, so a 13-digit value accepted as a name is
		// rejected as a password.
		return Strings.isISODigits(pwd) && pwd.length() >= 6
				&& pwd.length() <= 12;
	}

	/** 取消登陆任务 */
	private void cancelLoginTask() {
		// Does nothing when no task exists or it has already stopped; otherwise it cancels the
		// task and drops the reference, so a later click builds a new one.
		if (mLoginTask == null || !mLoginTask.isRunning())
			return;
		mLoginTask.cancel(true);
		mLoginTask = null;
	}

	private void loginSuccess() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	
	private void initFetchButton() {

		TextView register = (TextView) findViewById(R.id.login_register);
		// The text is drawn as an underlined blue link, but navigation comes from the click
		// listener set in startRegister; the anchor has no href.
		register.setText(Html.fromHtml("<a><u>立即注册</u></a>"));
		register.setMovementMethod(LinkMovementMethod.getInstance());
		register.setTextColor(Color.BLUE);

		startRegister(register);

	}


	private void startRegister(TextView register) {
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the field at click time, so registration receives the current account.
				// This screen then finishes, unlike the forget-password path, which keeps it on
				// the back stack.
				mAccount = accountInput.getText().toString();
				Intent intent = new Intent(LoginActivity.this,
						RegisterManuActivity.class);
				intent.putExtra(ACCOUNT, mAccount);
				startActivity(intent);
				finish();
			}
		});
	}
    
	private SQTSipManger manage = null;
	private void loginSIP() {
		manage = SQTSipManger.getInstance(getApplicationContext());
		int netState = Runtimes.getNetWorkState();
		String mCallMode = UserSetting.getCallMode();
		// Registration happens only when the current network and the stored call mode agree: Wi-Fi
		// with "wifi" or 3G with "3g". Any other pairing skips SIP entirely.
		if (netState == Runtimes.NET_WIFI && Strings.equals("wifi", mCallMode)) {
			handleSIP();
		}
		if (netState == Runtimes.NET_3G && Strings.equals("3g", mCallMode)) {
			handleSIP();
		}
	}
	private void handleSIP() {
		Log.i("see", "openSip");
		// The callbacks only log and write MainActivity.SIPState, a static that outlives this
		// finished activity and holds the last registration outcome.
		SipRegistrationListener sipLisener = new SipRegistrationListener() {	 
			@Override
			public void onRegistering(String localProfileUri) {
				Log.i("see", "LoginActivity's sip登录中");
			}
			@Override
			public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
				Log.i("see", "LoginActivity's sip登录失败");
				MainActivity.SIPState = MainActivity.SIPFAILED;
			}
 
			@Override
			public void onRegistrationDone(String localProfileUri, long expiryTime) {
				Log.i("see", "LoginActivity's sip登录成功");
				MainActivity.SIPState = MainActivity.SIPSUCCEED;
			}
		};		
		manage = SQTSipManger.getInstance(getApplicationContext());
		// The account is registered and the listener attached before openSip is called, so the
		// listener is in place when SIP opens.
		manage.regSipCall(getApplicationContext());//自动注册SIP账号
		manage.setSipLisener(sipLisener);
		manage.openSip();
	}
	

	
}
