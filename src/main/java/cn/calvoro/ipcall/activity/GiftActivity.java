/*
 * Shows a two-group expandable list of gift packages built from the Balance in the launching
 * intent. Tapping an entry in group 0 opens a confirm dialog, and confirming claims that package
 * through GetGiftTask using its getT() value. On success a second dialog sets RESULT_CODE_REFRESH
 * and finishes, so the caller knows to reload its data. Both groups start expanded.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.adapter.GiftAdapter;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.GetGiftTask;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.ToastUtils;
import cn.calvoro.ipcall.vo.Balance;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

public class GiftActivity extends Activity {
	/**
	 * Result code the caller receives after a gift has been claimed and the success dialog
	 * dismissed.
	 */
	public static final int RESULT_CODE_REFRESH = 1;
	public static final int RESULT_CODE_NO_REFRESH = 2;
	Context mContext = this;

	public static final String INTENT_BALANCE = "INTENT_BALANCE";
	Balance mBalance;

	ExpandableListView mExpandableListView;
	GiftAdapter adapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expand_activity);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.gift_title);
		// The Balance must arrive under INTENT_BALANCE, and Contract.require rejects a null extra
		// before the adapter is built from it.
		mBalance = (Balance) getIntent().getSerializableExtra(INTENT_BALANCE);
		Contract.require(mBalance != null, "INTENT_BALANCE==null");

		mExpandableListView = (ExpandableListView) findViewById(R.id.expand_expandablelstview);
		adapter = new GiftAdapter(this, mBalance);
		mExpandableListView.setAdapter(adapter);
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				// Only children of the first group open the confirm dialog, and taps in other
				// groups fall through. Both paths return false, so the click is not reported as
				// consumed.
				if (groupPosition == 0) {
					new BaseDialog.Builder(
							GiftActivity.this.mContext)
							.setTitle(
									getResources()
											.getString(R.string.gift_title))
							.setMessage(
									getResources().getString(
											R.string.gift_makesure))
							.setYesListener(new BaseDialog.YesListener() {
								public void doYes() {
									getGift(childPosition);
								}
							}).show();
					return false;
				}
				return false;
			}
		});
		mExpandableListView.expandGroup(0);
		// Expanding group 1 expects the adapter to expose at least two groups.
		mExpandableListView.expandGroup(1);
	}

	private void getGift(int childPosition) {
		// childPosition is a row within group 0, used directly as an index into getmBpTrue(), so
		// that list must match the children of group 0 row for row.
		List<Balance.BasePackage> list = adapter.getmBpTrue();
		Balance.BasePackage bp = list.get(childPosition);
		GetGiftTask getGiftTask = new GetGiftTask(mContext);
		// The balance is flagged for refetching before the task runs, so the flag is set even if
		// the claim is cancelled or fails.
		UserSetting.markisNeedBalance(true);
		getGiftTask.execute(bp.getT(), new GetGiftTask.Listener() {
			@Override
			public void onCancelled() {
				ToastUtils.showLong(mContext, R.string.canceled);
			}

			@Override
			public void onSuccess(String result) {
				new BaseDialog.Builder(
						GiftActivity.this.mContext)
						.setTitle(
								getResources().getString(R.string.gift_title))
						.setMessage(
								getResources().getString(
										R.string.gift_success_msg))
						.setYesListener(new BaseDialog.YesListener() {
							public void doYes() {
								// The refresh result is set only when the user confirms the
								// success dialog, just before the screen closes.
								GiftActivity.this.setResult(RESULT_CODE_REFRESH);
								GiftActivity.this.finish();
							}
						}).show();
			}

			@Override
			public void onException(IOException e) {
				ToastUtils.showLong(mContext, R.string.net_exception);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume and pause pair to the MobclickAgent analytics library.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
