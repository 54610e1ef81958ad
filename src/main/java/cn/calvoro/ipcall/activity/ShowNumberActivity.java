/*
 * Lets the user pick the outgoing caller-ID service. The service names come from UserSetting as
 * one string split on ^, and the chosen index is stored as a string. showBusiness draws from the
 * saved values at once, and GetBusinessTask then refreshes them and redraws. The button sends the
 * checked index through SetBusinessTask, which saves it locally only after the server accepts.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.GetBusinessTask;
import cn.calvoro.ipcall.task.SetBusinessTask;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;

import java.io.IOException;

/**
 * 去电显号: 服务器给出可选业务(用^隔开)和当前选中的序号
 */
public class ShowNumberActivity extends StatisticsActivity {
	GetBusinessTask mGetTask;
	SetBusinessTask mSetTask;
	RadioGroup mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_number_activity);
		mMenu = (RadioGroup) findViewById(R.id.menu);
		findViewById(R.id.show_number_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.show_number_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RadioButton ids equal their list positions, so the checked id is the service
				// index; -1 means nothing is checked, and nothing is sent.
				int checked = mMenu.getCheckedRadioButtonId();
				if (checked >= 0) {
					setBusiness(String.valueOf(checked));
				}
			}
		});
		showBusiness();
		mGetTask = new GetBusinessTask(this).execute(new GetBusinessTask.Listener() {
			@Override
			public void onSuccess() {
				showBusiness();
			}

			@Override
			public void onException(IOException e) {
				ToastUtils.showShort(ShowNumberActivity.this, R.string.net_exception);
			}

			@Override
			public void onCancelled() {
				mGetTask.cancel(true);
			}
		});
	}

	private void setBusiness(final String s) {
		mSetTask = new SetBusinessTask(this).execute(s, new SetBusinessTask.Listener() {
			@Override
			public void onSuccess(String msg) {
				// Saved only on success, so a failed request leaves the previous choice in place.
				UserSetting.putBusinessSet(s);
				showBusiness();
				ToastUtils.showShort(ShowNumberActivity.this,
						Strings.notEmpty(msg) ? msg : getString(R.string.business_success_set));
			}

			@Override
			public void onException(IOException e) {
				ToastUtils.showShort(ShowNumberActivity.this, R.string.net_exception);
			}

			@Override
			public void onCancelled() {
				mSetTask.cancel(true);
			}
		});
	}

	/**
	 * 每个业务一个选项, 并显示当前设置
	 */
	private void showBusiness() {
		String business = UserSetting.getBusiness();
		// E.g. "A^B^C" gives three options with ids 0, 1 and 2; an empty value gives none.
		String[] items = Strings.isEmpty(business) ? new String[0] : business.split("\\^");
		// A missing or unparseable value becomes -1, meaning no choice.
		int set = Strings.parseInt(UserSetting.getBusinessSet(), -1);
		// The old buttons are cleared so a redraw after the task does not duplicate options.
		mMenu.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			RadioButton item = new RadioButton(this);
			// Ids are set to indices so that check(set) and getCheckedRadioButtonId work by
			// position.
			item.setId(i);
			item.setText(items[i]);
			item.setTextColor(getResources().getColor(R.color.black));
			mMenu.addView(item);
		}
		// A saved index out of range, e.g. 3 with three options, counts as not set, and the tip
		// shows the not-set text.
		boolean known = set >= 0 && set < items.length;
		if (known) {
			mMenu.check(set);
		}
		((TextView) findViewById(R.id.show_number_open_info)).setText(
				getString(R.string.business_text_show_tip) + (known ? items[set] : getString(R.string.business_no_set)));
	}
}
