/*
 * Lets the user request a password for an account number. The field is prefilled from the ACCOUNT
 * extra, and the submit button checks the text against three number patterns, starting
 * GetPasswordTask only for a valid number. Success and failure both end in a dialog whose Yes
 * finishes the activity, and a failure or cancellation also cancels the task if it is still
 * running.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.task.GetPasswordTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Strings;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPwdActivity extends StatisticsActivity
{
	public static final String ACCOUNT = "ACCOUNT";
	EditText accountInput;

	private GetPasswordTask mGetPwdTask;
	String mAccount;
	String mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_pwd_activity);

		if (Strings.notEmpty(ACCOUNT))
		{
			mNumber = (String) getIntent().getSerializableExtra(ACCOUNT);
		}
		inputNum();
		initBtn();

	}

	private void initBtn()
	{
		Button submit = (Button) findViewById(R.id.forget_ok_btn);
		fetchPwdHandle(submit);
		Button back = (Button) findViewById(R.id.forget_back);
		backHandle(back);
	}

	private void backHandle(Button back)
	{
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();

			}

		});
	}

	private void inputNum()
	{
		accountInput = (EditText) findViewById(R.id.forget_num_input);
		if (Strings.notEmpty(mNumber))
		{
			accountInput.setText(mNumber);
		}
	}

	private void fetchPwdHandle(Button submit)
	{
		submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkAccount();
			}
		});

	}

	private void checkAccount()
	{
		// This is the same view as accountInput, so the text as edited is what gets validated;
		// invalid input only shows an error dialog.
		TextView name = (TextView) findViewById(R.id.forget_num_input);
		String number = name.getText().toString();
		boolean check = check(number);
		if (!check)
		{
			AlertDialogUtils.mAlertDialog(this, R.string.common_input_error, R.string.number_format_err);
		}
		else
		{
			fetchPwd(number);
		}

	}

	private void fetchPwd(String number)
	{
		startGetPasswordTask(number);
	}

	private void startGetPasswordTask(String number)
	{
		// On exception the error dialog is shown first, then the task is cancelled if still
		// running; success shows the received message.
		mGetPwdTask = new GetPasswordTask(this).execute(number, new GetPasswordTask.Listener()
		{
			@Override
			public void onCancelled()
			{
				cancelFetchPwdTask();
			}

			@Override
			public void onSuccess()
			{
				fetchResultTip(R.string.forget_wrong, R.string.forget_received);
			}

			@Override
			public void onException(IOException e)
			{
				fetchResultTip(R.string.exception, R.string.net_exception);
				cancelFetchPwdTask();
			}
		});
	}

	// Accepts numbers starting with 0, mobile numbers starting with 1, or international numbers starting with 00
	private boolean check(String phone)
	{
		// Accepted lengths: 0 plus 9 to 11 digits is 10 to 12 characters, 1 plus 10 digits is
		// exactly 11, and 00 plus 9 to 14 digits is 11 to 16. An empty string fails all three.
		Pattern pattern = Pattern.compile("^(0)\\d{9,11}$");
		Matcher matcher = pattern.matcher(phone);
		if (matcher.matches())
		{
			return true;
		}
		Pattern pattern1 = Pattern.compile("^(1)\\d{10}$");
		Matcher matcher1 = pattern1.matcher(phone);
		if (matcher1.matches())
		{
			return true;
		}

		Pattern pattern2 = Pattern.compile("^(00)\\d{9,14}$");
		Matcher matcher2 = pattern2.matcher(phone);
		if (matcher2.matches())
		{
			return true;
		}
		return false;
	}

	private void cancelFetchPwdTask()
	{
		// The reference is dropped only when the task was still running and got cancelled; a
		// finished task stays referenced.
		if (mGetPwdTask != null)
		{
			if (mGetPwdTask.isRunning())
			{
				mGetPwdTask.cancel(true);
				mGetPwdTask = null;
			}
		}
	}

	void fetchResultTip(int resId, int msgId)
	{
		// Skipped while the activity is finishing; otherwise the dialog's Yes closes the activity.
		if (!isFinishing())
		{
			new BaseDialog.Builder(this).setTitle(getResources().getString(resId)).setMessage(getResources().getString(msgId))
					.setYesListener(new BaseDialog.YesListener()
					{
						@Override
						public void doYes()
						{
							finish();
						}

					}).setNoCancel(true).show();
		}
	}

}
