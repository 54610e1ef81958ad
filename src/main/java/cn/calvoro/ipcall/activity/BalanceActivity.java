/*
 * Shows the user's base, gift and score amounts from UserSetting, refreshes them through
 * BalanceTask, and opens the gift, gift-history and VIP screens. Each of those screens gets a
 * Balance parsed from the stored balance JSON; if parsing throws, the tap does nothing. A refresh
 * first checks login and sends the user to log in instead when needed. After a successful fetch
 * the amounts are redrawn and the gift icon appears only when the stored new-gift flag is "1".
 * Returning from the gift or VIP screen with result 1 triggers another fetch.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.AppSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.task.BalanceTask;
import cn.calvoro.ipcall.util.AlertDialogUtils;
import cn.calvoro.ipcall.util.Exceptions;
import cn.calvoro.ipcall.util.LoginUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.vo.Balance;

import java.io.IOException;

import org.json.JSONException;

public class BalanceActivity extends StatisticsActivity {

	/**
	 * Request codes for screens whose result can trigger a balance refresh in onActivityResult.
	 */
	private static final int REQUEST_CODE_GIFT = 1;

	private static final int REQUEST_CODE_VIP = 2;

	private ImageView mGift;

	BalanceTask balanceTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_activity);
		// Starts a fetch and then fills the views from stored values; populateBalance runs again
		// when the task reports success.
		getBalance();
		populateBalance();
		infoItemListener();
		// initView sets mGift, which checkGift needs before onResume or the task's success
		// callback reaches it.
		initView();
	}

	void initView() {
		backhandle();
		getgift();
		refreshInfor();
	}

	void backhandle() {
		Button back = (Button) findViewById(R.id.balance_back);
		backHandle(back);
	}

	private void backHandle(Button back) {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	void getgift() {
		mGift = (ImageView) findViewById(R.id.get_gift);
		viewHandle(mGift, R.drawable.get_gift);
	}

	private void viewHandle(ImageView view, int id) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				giftImgListener();
			}
		});
		view.setImageResource(id);
	}

	protected void giftImgListener() {
		// Parse errors are swallowed, so with missing or malformed stored JSON the gift screen
		// does not open.
		String resp = UserSetting.getBalance();
		Intent i = new Intent(this, GiftActivity.class);
		try {
			Balance b = Balance.createFromJsonString(resp);
			i.putExtra(GiftActivity.INTENT_BALANCE, b);
			startActivityForResult(i, REQUEST_CODE_GIFT);
		}catch (IllegalArgumentException e) {
			Exceptions.ignore(e);
		}catch (JSONException e) {
			Exceptions.ignore(e);
		}
	}

	void getBalance() {
		startBalanceTask();
	}

	void refreshInfor() {
		Button refresh = (Button) findViewById(R.id.balance_refresh);
		refreshHandle(refresh);		
	}
	
	private void refreshHandle(Button refresh) {
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startBalanceTask();				
			}
		});		
	}	

	/**
	 * A label is only rewritten when its stored value is non-empty, so an empty value leaves the
	 * layout's default text.
	 */
	void populateBalance() {

		TextView capitalValue = (TextView) findViewById(R.id.balance_total_amount_item);
		String baseValue = UserSetting.getCapitalValue();
		if (baseValue.length() != 0) {
			capitalValue.setText(getString(R.string.setting_check_basis_amount)
					+ " " + baseValue);
		}

		// While the app is frozen, tapping the base amount closes this screen.
		boolean isFreeze = AppSetting.isFreeze();
		if (isFreeze) {
			capitalValue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		TextView giftValues = (TextView) findViewById(R.id.balance_gift_amount_item);
		String giftValue = UserSetting.getGiftValue();
		if (giftValue.length() != 0) {
			giftValues.setText(getString(R.string.setting_check_gift_amount)
					+ " " + giftValue);
		}

		TextView scoreValues = (TextView) findViewById(R.id.balance_scroe_item);
		String scoreValue = UserSetting.getScoreValue();
		if (scoreValue.length() != 0) {
			scoreValues.setText(getString(R.string.balance_score) + " "
					+ scoreValue);
		}
	}

	void infoItemListener() {
		giftItemInit();
		levelItemInit();
	}

	/**
	 * 有效余额
	 */
	void balanceItemInit() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.balance_total_amount_layout);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String resp = UserSetting.getBalance();
				Intent i = new Intent(BalanceActivity.this, GiftActivity.class);
				try {
					Balance b = Balance.createFromJsonString(resp);
					i.putExtra(GiftActivity.INTENT_BALANCE, b);
					startActivityForResult(i, REQUEST_CODE_GIFT);
				}catch (IllegalArgumentException e) {
					Exceptions.ignore(e);
				}catch (JSONException e) {					
					Exceptions.ignore(e);
				}
			}
		});
	}

	/**
	 * When login is needed, the user is sent to log in and no fetch is made.
	 */
	private void startBalanceTask() {
		if (LoginUtils.needsLogin(BalanceActivity.this)) {
			LoginUtils.login(this);
		} else {
			balanceTask = new BalanceTask(this).execute(new BalanceTask.Listener() {
				
				@Override
				public void onCancelled() {
					cancelBalanceTask();
				}

				@Override
				public void onSuccess() {
					populateBalance();
					checkGift();
					
				}
				
				@Override
				public void onException(IOException e) {
					AlertDialogUtils.mAlertDialog(BalanceActivity.this, R.string.exception, R.string.net_exception);
				}
			});
			// Shows the task's progress once the task has been handed its listener.
			balanceTask.showProcess();
		}
	}
	
	/**
	 * Only a running task is cancelled and cleared; otherwise the reference stays as it is.
	 */
	private void cancelBalanceTask() {
		if (balanceTask != null && balanceTask.isRunning()) {
			balanceTask.cancel(true);
			balanceTask = null;
		}
	}

	/**
	 * 礼物使用记录
	 */
	void giftItemInit() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.balance_gift_amount_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String resp = UserSetting.getBalance();
				Intent i = new Intent(BalanceActivity.this, GiftHistoryActivity.class);
				try {
					Balance b = Balance.createFromJsonString(resp);
					i.putExtra(GiftHistoryActivity.INTENT_BALANCE, b);
					startActivity(i);
				}catch (IllegalArgumentException e) {
					Exceptions.ignore(e);
				}catch (JSONException e) {
					Exceptions.ignore(e);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gift and VIP screens share handling: result code 1 refreshes the balance, and any
		// other result leaves it alone.
		switch (requestCode) {
		case REQUEST_CODE_GIFT:
		case REQUEST_CODE_VIP:
			if (resultCode == 1) {
				startBalanceTask();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 等级充值
	 */
	void levelItemInit() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.balance_vip_lv_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String resp = UserSetting.getBalance();
				Intent i = new Intent(BalanceActivity.this, VipActivity.class);
				try {
					Balance b = Balance.createFromJsonString(resp);
					i.putExtra(VipActivity.INTENT_BALANCE, b);
					startActivityForResult(i, REQUEST_CODE_VIP);
				}catch (IllegalArgumentException e) {
					Exceptions.ignore(e);
				}catch (JSONException e) {
					Exceptions.ignore(e);
				}
			}
		});
	}

	/**
	 * Only the exact string "1" shows the gift icon; any other value hides it.
	 */
	void checkGift() {
		String newGift = UserSetting.isNewGift();
		if (Strings.equals("1", newGift)) {
			setViewVisible(mGift, View.VISIBLE);
		} else {
			setViewVisible(mGift, View.GONE);
		}
	}

	void setViewVisible(ImageView view, int visibility) {
		view.setVisibility(visibility);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the flag on every return to this screen, since another screen may have changed
		// it.
		checkGift();
	}
}
