/*
 * Registers an account by phone number. The register button reads the number field, check()
 * validates it against three patterns, and a confirmation dialog names the delivery channel from
 * UserSetting before RegisterManuTask runs. On success the task either sends the user to
 * RegisterVerifyActivity with the number, or marks the user logged in and opens MainActivity. On
 * failure a dialog offers LoginActivity or GetPwdActivity, both given the number under ACCOUNT. A
 * number passed in under ACCOUNT prefills the field, and the login link passes the field's current
 * text on the same way.
 */
package cn.calvoro.ipcall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.RegisterManuTask;
import cn.calvoro.ipcall.task.RegisterTask;
import cn.calvoro.ipcall.task.RegverifyTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册页面手动注册
 */
public class RegisterManuActivity extends StatisticsActivity {
	/**
	 * Intent extra key for the phone number, used both to read the prefill and to hand the number
	 * to LoginActivity and GetPwdActivity.
	 */
	public static final String ACCOUNT = "ACCOUNT";

	
	EditText accountInput;
	
	RegisterManuTask mRegisterManuTask = null;
	RegverifyTask mRegverifyTask = null;
	/** 过程显示 **/
	ProgressDialog mProcess = null;
	boolean keeping = true;

	String mAccount;
	RegisterTask mRegTask;
	String mNumber = "";
	String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_manu_activity);
		if (Strings.notEmpty(ACCOUNT)) {
			// The extra may be absent, leaving mNumber null; initInput only fills the field when
			// it is non-empty.
			mNumber = (String) getIntent().getSerializableExtra(ACCOUNT);
		}
		initViews();
	}

	void initViews() {
		initInput();
		startRegManu();
		initFetchButton();

	}

	/**
	 * 注册或设置页面的手机号码
	 */
	private void initInput() {
		accountInput = (EditText) findViewById(R.id.register_num_edit);
		if (Strings.notEmpty(mNumber)) {
			accountInput.setText(mNumber);
		}
	}

	private void startRegManu() {
		initRegisterManu();

	}

	/**
	 * 进入主页
	 */
	void gotoMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void initRegisterManu() {

		Button registerButton = (Button) findViewById(R.id.register_register_btn);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView numberInput = (TextView) findViewById(R.id.register_num_edit);
				// mNumber is set here and read again by the dialog's yes handler, so the number
				// registered is the one just checked.
				mNumber = numberInput.getText().toString();

				checkNum(mNumber);
			}

		});
	}

	/**
	 * 检查手机号码
	 */
	protected void checkNum(final String number) {
		
		boolean check = this.check(number);
		if (!check) {
			AlertDialogUtils.mAlertDialog(this, R.string.common_input_error, R.string.number_format_err);
			
		} else {
			String way;

			String mWay = UserSetting.getVerifyWay();
			// A verify way of "2" selects voice; any other value selects SMS.
			if (Strings.equals("2", mWay)) {
				way = "语音";
			} else {
				way = "短信";
			}

			new BaseDialog.Builder(this).setTitle("获取验证码")

					.setMessage(
							"验证码将以" + way + "的形式发送到：\n" + number + "\n" + "如需修改手机号码请点击取消")

					.setYesListener(new BaseDialog.YesListener() {
						@Override
						public void doYes() {

							register(mNumber);

						}
					}).setCancelListener(new BaseDialog.CancelListener() {
						@Override
						public void doCancel() {
						}

					}).show();
		}
	}

	private void register(String number) {
		startRegisterManuTask(number);
	}

	/**
	 * 注册初始化
	 */
	private void startRegisterManuTask(final String number) {
		mRegisterManuTask = new RegisterManuTask(this).execute(number, new RegisterManuTask.Listener() {
			@Override
			public void onCancelled() {
				cancelRegisterManuTask();
			}

			@Override
			public void onSuccess(String reason, String verify) {
				// Both broadcasts go out before the isFinishing check, so they are sent even when
				// the screen is closing.
				RegisterManuActivity.this.sendBroadcast(new Intent("setting.refresh.info"));
				RegisterManuActivity.this.sendBroadcast(new Intent("com.sqt.getting.sipres"));
				if (Strings.notEmpty(reason)) {
					msg = reason;
				} else {
					msg = "注册成功！已获得赠送话费.\n立即体验高质量通话吧！";
				}
				if (!isFinishing()) {
					// When verify is the string "true", the number goes to RegisterVerifyActivity
					// and the user is not marked logged in; any other value marks the login and
					// opens MainActivity.
					if (Strings.equals("true", verify)) {
						EditText input = new EditText(RegisterManuActivity.this);
						input.setInputType(InputType.TYPE_CLASS_PHONE);
						Intent i = new Intent(RegisterManuActivity.this, RegisterVerifyActivity.class);
						i.putExtra(RegisterVerifyActivity.INTENT_NUMBER, number);
						startActivity(i);
						finish();
					} else {
						UserSetting.markLogined();
						gotoMainActivity();
					}
				}
			}

			@Override
			public void onFail(final String reason) {
				// No dialog is shown once the activity is finishing. The positive button leads to
				// login and the cancel button to password recovery, and each closes this screen.
				if (!isFinishing()) {
					new BaseDialog.Builder(RegisterManuActivity.this)
							.setTitle("品优通")
							.setMessage(reason)
							.setYesListener("登录", new BaseDialog.YesListener() {
								@Override
								public void doYes() {
									Intent intent = new Intent(RegisterManuActivity.this, LoginActivity.class);
									intent.putExtra(ACCOUNT, number);
									startActivity(intent);
									finish();
								}
							})
							.setCancelListener("找回密码", new BaseDialog.CancelListener() {
								@Override
								public void doCancel() {
									Intent intent = new Intent(RegisterManuActivity.this, GetPwdActivity.class);
									intent.putExtra(ACCOUNT, number);
									startActivity(intent);
									finish();
								}
							})
							.show();
				}
			}

			@Override
			public void onException(Exception e) {
				// A non-null exception gets the network error toast; in either case the task is
				// cancelled if it is still running.
				if(e!=null){
					ToastUtils.showLong(RegisterManuActivity.this, R.string.net_exception);
				}else{
					Exceptions.ignore(e);
					Log.i("see", "startRegisterManuTask is wrong?");
				}
				cancelRegisterManuTask();
			}
		});
	}

	/**
	 * 立即登录链接
	 */
	private void initFetchButton() {
		TextView login = (TextView) findViewById(R.id.register_tips_text);
		login.setText(Html.fromHtml("<a><u>立即登录</u></a>"));
		login.setMovementMethod(LinkMovementMethod.getInstance());
		login.setTextColor(Color.BLUE);

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mAccount = accountInput.getText().toString();
				Intent i = new Intent(RegisterManuActivity.this, LoginActivity.class);
				i.putExtra(ACCOUNT, mAccount);

				startActivity(i);
				finish();

			}
		});
	}

	/**
	 * 取消注册任务
	 */
	private void cancelRegisterManuTask() {
		// Cancels and clears only a running task; a finished one stays referenced.
		if (mRegisterManuTask != null && mRegisterManuTask.isRunning()) {
			mRegisterManuTask.cancel(true);
			mRegisterManuTask = null;
		}

	}
	/**
	 * 校验手机号码基本格式- 三个正则
	 */
	private boolean check(String number) {
		// The number passes if any pattern matches, and each later pattern is tried only when the
		// earlier ones failed. For example '13812345678' matches the mobile pattern and
		// '0105551234' the fixed-line one. '008613812345678' matches only the international one,
		// because 14 digits after the first 0 are too many for fixed-line. Matching is on the raw
		// input, so spaces, '+' or dashes make it fail.
		boolean result =false;
		String fixedLineRegex = "^(0)\\d{9,11}$";//含有前缀0的固宽局号，10-12位
		String mobileRegex = "^(1)\\d{10}$";//11位移动号码
		String internationalRegex = "^(00)\\d{9,14}$";//国际号码，带国号的（号码没有+号），11-16位
		Pattern pattern = Pattern.compile(fixedLineRegex);
	    Matcher matcher = pattern.matcher(number);
	    result= matcher.matches();
	    pattern = Pattern.compile(mobileRegex);
	    matcher = pattern.matcher(number);
	    result = result?result:matcher.matches();
	    pattern = Pattern.compile(internationalRegex);
	    matcher = pattern.matcher(number);
	    result = result?result:matcher.matches();
		return result;
	}
}
