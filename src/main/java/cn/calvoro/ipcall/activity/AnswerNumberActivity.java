/*
 * Lets the user view and replace the callback answer number. The number shown is the saved caller,
 * or the bound number when no caller is saved. A new number is stored only if it passes check, and
 * then the screen closes.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

import java.util.regex.Pattern;

/**
 * 回拨接听号码设置
 */
public class AnswerNumberActivity extends StatisticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_number_activity);
		findViewById(R.id.answer_number_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String num = UserSetting.getCaller();
		// Fallback for when no caller number has been set yet.
		if (Strings.isEmpty(num)) {
			num = UserSetting.getBindnum();
		}
		((TextView) findViewById(R.id.answer_number_now_text)).setText(num);

		final EditText input = (EditText) findViewById(R.id.answer_number_new_input);
		findViewById(R.id.answer_num_btn_ok_modify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = input.getText().toString();
				// Invalid input keeps the screen open so the user can correct it.
				if (!check(number)) {
					ToastUtils.showLong(AnswerNumberActivity.this, R.string.number_format_err);
					return;
				}
				UserSetting.putCaller(number);
				ToastUtils.showShort(AnswerNumberActivity.this, R.string.set_success);
				finish();
			}
		});
	}

	/**
	 * 与CallerNumberSetter相同: 0开头的固话, 1开头的手机号, 00开头的国际号码
	 */
	private boolean check(String number) {
		// Lengths include the leading digits: 0 plus 9–11 digits gives 10–12 in all, 1 plus 10
		// gives 11, and 00 plus 9–14 gives 11–16. E.g. "13800138000" passes the second pattern,
		// and "12345" fails all three.
		return Pattern.matches("^(0)\\d{9,11}$", number) || Pattern.matches("^(1)\\d{10}$", number)
				|| Pattern.matches("^(00)\\d{9,14}$", number);
	}
}
