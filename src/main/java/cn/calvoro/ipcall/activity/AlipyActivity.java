/*
 * Shows a recharge screen with two drop-down popups: one for the payment style, where the four
 * card choices open ChargeEntryActivity and close this screen, and one for the amount from a fixed
 * list. The OK button builds an order string from the user id, the current time and the chosen
 * amount, and hands it to MobileSecurePayHelper together with mHandler. The reply arrives as a PAY
 * message whose text showResult parses. A successful payment flags the balance for refresh, and a
 * dialog reports the outcome.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.alipay.MobileSecurePayHelper;
import cn.calvoro.ipcall.main.Constants;
import cn.calvoro.ipcall.setting.UserSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝充值: 选择金额后交给支付宝插件支付
 */
public class AlipyActivity extends StatisticsActivity {
	static final int PAY = 1;
	/**
	 * Amounts in yuan offered in the amount list; the list position indexes this array directly.
	 */
	static final int[] AMOUNTS = { 10, 20, 30, 50, 100 };

	/**
	 * Starts at the first amount, so paying without opening the list charges 10.
	 */
	int mAmount = AMOUNTS[0];
	TextView mAmountText;
	PopupWindow mStylePop, mAmountPop;

	/**
	 * Receives the pay helper's reply; only messages with what == PAY are handled, and msg.obj is
	 * read as the result text.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PAY) {
				showResult((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alipay_charge_layout);
		initStyle();
		initAmount();
		findViewById(R.id.alipay_charge_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	/**
	 * Builds a focusable full-width popup and makes anchor open it below itself on each click.
	 * Setting a background drawable is what lets a PopupWindow close on an outside touch or the
	 * back key.
	 */
	PopupWindow popup(View content, final View anchor) {
		final PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		anchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.showAsDropDown(anchor);
			}
		});
		return pop;
	}

	/**
	 * 充值方式: 选择充值卡转到充值卡页面
	 */
	void initStyle() {
		View content = getLayoutInflater().inflate(R.layout.spinner_charge_category, null);
		mStylePop = popup(content, findViewById(R.id.alipay_charge_spinner_style_layout));
		int[] ids = { R.id.spinner_mobile, R.id.spinner_union, R.id.spinner_telecom, R.id.spinner_sqt };
		final int[] titles = { R.string.charge_mobile_card, R.string.charge_union_card,
				R.string.charge_telecom_card, R.string.charge_sqt_card };
		final int[] infos = { R.string.charge_mobile_info, R.string.charge_union_info,
				R.string.charge_telecom_info, R.string.charge_sqt_info };
		for (int i = 0; i < ids.length; i++) {
			// Copied into a final local so each listener keeps its own index; type selects the
			// title and info strings and is sent as the TYPE_KEY extra, e.g. 2 for the telecom
			// card.
			final int type = i;
			content.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mStylePop.dismiss();
					Intent it = new Intent(AlipyActivity.this, ChargeEntryActivity.class);
					it.putExtra(Constants.TYPE_KEY, type);
					it.putExtra(Constants.TITLE_KEY, getString(titles[type]));
					it.putExtra(Constants.INFOR_KEY, getString(infos[type]));
					startActivity(it);
					// Card recharge replaces this screen rather than stacking on top of it.
					finish();
				}
			});
		}
		// Alipay is already the current style, so choosing it only closes the popup.
		content.findViewById(R.id.spinner_alipay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStylePop.dismiss();
			}
		});
	}

	/**
	 * 充值金额
	 */
	void initAmount() {
		mAmountText = (TextView) findViewById(R.id.alipay_charge_spinner_amount_text);
		final String[] labels = new String[AMOUNTS.length];
		for (int i = 0; i < AMOUNTS.length; i++) {
			// Each label is the amount formatted into the yuan string, kept in the same order as
			// AMOUNTS so one position maps to both.
			labels[i] = getString(R.string.alipay_charge_yuan, AMOUNTS[i]);
		}
		mAmountText.setText(labels[0]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_list_amount, labels));
		mAmountPop = popup(list, findViewById(R.id.alipay_charge_spinner_amount_layout));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAmount = AMOUNTS[position];
				mAmountText.setText(labels[position]);
				mAmountPop.dismiss();
			}
		});
	}

	void pay() {
		// The values are quoted and joined with &; out_trade_no is uid_millis, e.g. uid 123 at
		// time 5000 gives "123_5000".
		String order = "out_trade_no=\"" + UserSetting.getUid() + "_" + System.currentTimeMillis()
				+ "\"&subject=\"" + getString(R.string.alipay_charge_title)
				+ "\"&total_fee=\"" + mAmount + "\"";
		new MobileSecurePayHelper(this).pay(order, mHandler, PAY);
	}

	/**
	 * 支付结果: resultStatus={9000}为支付成功, 余额需要刷新
	 */
	void showResult(String result) {
		// A null result is matched against an empty string and so counts as failed. For example,
		// "resultStatus={9000};memo={}" yields group "9000" and paid is true, while
		// "resultStatus={6001}" or text with no match gives false.
		Matcher m = Pattern.compile("resultStatus=\\{(\\d*)\\}").matcher(result == null ? "" : result);
		boolean paid = m.find() && "9000".equals(m.group(1));
		if (paid) {
			UserSetting.markisNeedBalance(true);
		}
		// The reply can arrive after the activity has finished, when there is no live window to
		// show a dialog in.
		if (!isFinishing()) {
			new BaseDialog.Builder(this).setTitle(getString(R.string.alipay_point_out))
					.setMessage(getString(paid ? R.string.alipay_pay_success : R.string.alipay_remote_call_failed))
					.setYesListener(null).setNoCancel(true).show();
		}
	}
}
