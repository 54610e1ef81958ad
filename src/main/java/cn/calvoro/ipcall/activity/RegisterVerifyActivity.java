/*
 * Takes the phone number from the intent, tells the user how the code was sent, and sends the
 * typed code together with the number to RegverifyTask. On success the user is marked logged in,
 * two broadcasts ask other parts of the app to refresh, and the main screen replaces this one. A
 * link back to manual registration passes the number along so a new code can be requested.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.RegverifyTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

/**
 * 注册验证: 输入收到的验证码
 */
public class RegisterVerifyActivity extends StatisticsActivity {
	public static final String INTENT_NUMBER = "INTENT_NUMBER";

	String mNumber;
	RegverifyTask mRegverifyTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_verify_activity);
		mNumber = getIntent().getStringExtra(INTENT_NUMBER);

		// "2"为语音验证, 其余为短信
		String way = getString(Strings.equals("2", UserSetting.getVerifyWay())
				? R.string.register_verify_voice : R.string.register_verify_sms);
		TextView tip = (TextView) findViewById(R.id.register_verify_tip_text);
		// The tip is filled with the way word and then the number, in that order.
		tip.setText(getString(R.string.register_verify_tip, way, mNumber));

		findViewById(R.id.register_verify_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText code = (EditText) findViewById(R.id.register_verify_num_edit);
				// Trimmed so stray spaces neither count as a non-empty code nor reach the server.
				verify(code.getText().toString().trim());
			}
		});

		// 重新获取验证码: 回到手动注册
		findViewById(R.id.register_verify_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RegisterVerifyActivity.this, RegisterManuActivity.class);
				i.putExtra(RegisterManuActivity.ACCOUNT, mNumber);
				startActivity(i);
				finish();
			}
		});
	}

	private void verify(String code) {
		// An empty code is rejected here, without starting the task.
		if (Strings.isEmpty(code)) {
			AlertDialogUtils.mAlertDialog(this, R.string.common_input_error, R.string.forget_auth_input);
			return;
		}
		mRegverifyTask = new RegverifyTask(this).execute(mNumber, code, new RegverifyTask.Listener() {
			@Override
			public void onSuccess() {
				UserSetting.markLogined();
				sendBroadcast(new Intent("setting.refresh.info"));
				sendBroadcast(new Intent("com.sqt.getting.sipres"));
				// The task can finish after the user has left; starting an activity is then
				// skipped, while the login state and the broadcasts still happen.
				if (!isFinishing()) {
					startActivity(new Intent(RegisterVerifyActivity.this, MainActivity.class));
					finish();
				}
			}

			@Override
			public void onException(Exception e) {
				ToastUtils.showLong(RegisterVerifyActivity.this, R.string.net_exception);
				cancelTask();
			}

			@Override
			public void onCancelled() {
				cancelTask();
			}
		});
	}

	/**
	 * Only a running task is cancelled and cleared; otherwise the reference is kept.
	 */
	private void cancelTask() {
		if (mRegverifyTask != null && mRegverifyTask.isRunning()) {
			mRegverifyTask.cancel(true);
			mRegverifyTask = null;
		}
	}
}
