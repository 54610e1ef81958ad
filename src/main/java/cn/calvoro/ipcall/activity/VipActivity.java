/*
 * Shows the member's VIP status and perks from a Balance passed in the launching Intent, and gates
 * each perk on the numeric VIP grade. onCreate reads the Balance and grade, then initView finds
 * the views in three groups, each followed by the setter that fills that group. Active members get
 * a repeating slide animation, driven by a Timer whose ticks hop to the UI thread. The three bound
 * phone slots can be filled from the Balance or, when empty, set by the user through an input
 * dialog and VipNumTask. A successful save sets mRefresh, so going back returns
 * RESULT_CODE_REFRESH.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.task.VipNumTask;
import cn.calvoro.ipcall.util.BaseDialogUtils;
import cn.calvoro.ipcall.util.Contract;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.ToastUtils;
import cn.calvoro.ipcall.util.VerifyUtils;
import cn.calvoro.ipcall.vo.Balance;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * vip主界面
 */
public class VipActivity extends Activity {

	Context mContext = this;

	public static final String INTENT_BALANCE = "INTENT_BALANCE";
	/**
	 * Loaded once in onCreate from the INTENT_BALANCE extra and read by every setter; onCreate
	 * requires it to be non-null.
	 */
	Balance mBalance;
	/**
	 * Parsed VIP grade that gates everything on this screen: values of 0 and below count as no
	 * active membership, and 1 to 3 unlock the matching number of phone slots.
	 */
	int mLevel;
	/**
	 * Becomes true only after a phone number is saved successfully; onBackPressed reads it to
	 * decide whether to report RESULT_CODE_REFRESH.
	 */
	boolean mRefresh;

	public static final int RESULT_CODE_REFRESH = 1;
	public static final int RESULT_CODE_NO_REFRESH = 2;

	/**
	 * Grey marks locked or lapsed entries and blue marks usable ones; both are applied as text
	 * colours, never as backgrounds.
	 */
	public static final int COLOR_ENABLED_FALSE = Color.parseColor("#a2a2a2");
	public static final int COLOR_ENABLED_TRUE = Color.parseColor("#5280bd");

	private TextView expand_vip_level, expand_vip_level2, expand_vip_expire;

	private LinearLayout expand_vip_levelLayout;
	private LinearLayout expand_title_item_lay_title1, expand_title_item_lay_title2, expand_title_item_lay_title3;

	private TextView expand_title_item_title1, expand_title_item_info1, expand_title_item_title2,
			expand_title_item_info2, expand_title_item_title3, expand_title_item_info3;

	private View expand_title_item_phone;

	private TextView expand_num_item_phone1, expand_num_item_phone2, expand_num_item_phone3;

	TextView[] mPhones;
	/**
	 * Counts animation ticks and is touched only on the UI thread, so it needs no locking; its
	 * value modulo 6 picks the slide step.
	 */
	private int clo = 0;
	/**
	 * Created only when the grade is above 0, so it stays null otherwise; onDestroy checks for
	 * that.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_activity);
		mBalance = (Balance) getIntent().getSerializableExtra(INTENT_BALANCE);
		Contract.require(mBalance != null, "INTENT_BALANCE==null");
		// parseInt throws NumberFormatException if the grade string is not a plain integer, so the
		// Balance must carry a numeric grade.
		mLevel = Integer.parseInt(mBalance.getVipGrade());
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {

		expand_vip_levelLayout = (LinearLayout) findViewById(R.id.expand_vip_levelLayout);

		expand_vip_level = (TextView) findViewById(R.id.expand_vip_level);
		expand_vip_level2 = (TextView) findViewById(R.id.expand_vip_level2);
		expand_vip_expire = (TextView) findViewById(R.id.expand_vip_expire);
		// Each setter runs only after its own views are found, because it writes to them straight
		// away.
		setVipLevel();

		expand_title_item_lay_title1 = (LinearLayout) findViewById(R.id.expand_title_item_lay_title1);
		expand_title_item_title1 = (TextView) findViewById(R.id.expand_title_item_title1);
		expand_title_item_info1 = (TextView) findViewById(R.id.expand_title_item_info1);

		expand_title_item_lay_title2 = (LinearLayout) findViewById(R.id.expand_title_item_lay_title2);
		expand_title_item_title2 = (TextView) findViewById(R.id.expand_title_item_title2);
		expand_title_item_info2 = (TextView) findViewById(R.id.expand_title_item_info2);

		expand_title_item_lay_title3 = (LinearLayout) findViewById(R.id.expand_title_item_lay_title3);
		expand_title_item_title3 = (TextView) findViewById(R.id.expand_title_item_title3);
		expand_title_item_info3 = (TextView) findViewById(R.id.expand_title_item_info3);
		setTitleItem();

		expand_title_item_phone = findViewById(R.id.expand_title_item_phone);

		expand_num_item_phone1 = (TextView) findViewById(R.id.expand_num_item_phone1);
		expand_num_item_phone2 = (TextView) findViewById(R.id.expand_num_item_phone2);
		expand_num_item_phone3 = (TextView) findViewById(R.id.expand_num_item_phone3);
		setPhone();
	}

	private void setVipLevel() {
		String level = "";
		String exp = "";
		// Grades -3 to 0 show a lapsed label with no expiry, and 1 to 3 show the level plus the
		// expiry in parentheses; any other value leaves both labels blank.
		switch (mLevel) {
		case -3:
			level = getString(R.string.vip_lose3);
			break;
		case -2:
			level = getString(R.string.vip_lose2);
			break;
		case -1:
			level = getString(R.string.vip_lose1);
			break;
		case 0:
			level = getString(R.string.vip_lose0);
			break;
		case 1:
			level = getString(R.string.vip_level1);
			exp = "(" + mBalance.getVipExpire() + ")";
			break;
		case 2:
			level = getString(R.string.vip_level2);
			exp = "(" + mBalance.getVipExpire() + ")";
			break;
		case 3:
			level = getString(R.string.vip_level3);
			exp = "(" + mBalance.getVipExpire() + ")";
			break;
		}

		expand_vip_level.setText(level);
		expand_vip_expire.setText(exp);
		expand_vip_level2.setText(mBalance.getVipRank());
		// Only active members get the sliding level banner.
		if (mLevel > 0) {
			beginAnimation();
		}
	}
	
	private void beginAnimation() {
		timer = new Timer();
		TimerTask slideTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// One cycle is six 2-second ticks. Tick 0 slides the layout up by half its
						// height, tick 2 slides it back, and ticks 1, 3, 4 and 5 leave it still.
						// For example, ticks at 2 s and 6 s move it, and the next upward slide
						// comes at 14 s.
						if (clo % 6 == 0) {
							TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
									-expand_vip_levelLayout.getHeight() / 2);
							ta.setDuration(2 * 1000);
							ta.setFillEnabled(true);
							// Fill-after holds the layout at the end position between ticks, so it
							// doesn't snap back while the counter is on an idle tick.
							ta.setFillAfter(true);
							expand_vip_levelLayout.startAnimation(ta);
						} else if (clo % 6 == 2) {
							TranslateAnimation ta = new TranslateAnimation(0, 0,
									-expand_vip_levelLayout.getHeight() / 2, 0);
							ta.setDuration(2 * 1000);
							ta.setFillEnabled(true);
							ta.setFillAfter(true);
							expand_vip_levelLayout.startAnimation(ta);
						}
						clo++;
					}
				});
			}
		};
		// The first tick comes after 2 s and then one every 2 s. The task runs on the Timer's own
		// thread, which is why the view work goes through runOnUiThread.
		timer.schedule(slideTask, 2 * 1000, 2 * 1000);
	}

	private void setTitleItem() {
		final TextView[][] tvs = new TextView[3][3];
		tvs[0][0] = expand_title_item_title1;
		tvs[0][1] = expand_title_item_info1;
		tvs[1][0] = expand_title_item_title2;
		tvs[1][1] = expand_title_item_info2;
		tvs[2][0] = expand_title_item_title3;
		tvs[2][1] = expand_title_item_info3;

		final LinearLayout[] layouts = { expand_title_item_lay_title1, expand_title_item_lay_title2,
				expand_title_item_lay_title3 };

		// Every info label asks for level 1. Below that, both labels are greyed and the info is
		// made visible, while active members keep the layout's default visibility.
		for (int i = 0; i < layouts.length; i++) {
			// every title item requires VIP level 1
			tvs[i][1].setText("(" + getString(R.string.vip_need_h) + "1" + getString(R.string.vip_need_e) + ")");

			if (mLevel <= 0) {
				tvs[i][0].setTextColor(COLOR_ENABLED_FALSE);
				tvs[i][1].setTextColor(COLOR_ENABLED_FALSE);
				tvs[i][1].setVisibility(View.VISIBLE);
			}
		}

		expand_title_item_lay_title1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An active member toggles the bound-number panel open or shut; anyone else gets
				// the upgrade prompt instead.
				if (mLevel >= 1) {
					if (expand_title_item_phone.getVisibility() == View.VISIBLE)
						expand_title_item_phone.setVisibility(View.GONE);
					else
						expand_title_item_phone.setVisibility(View.VISIBLE);
				} else {
					showUpdateVIP();
				}
			}
		});

		expand_title_item_lay_title2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLevel >= 1) {

					// Shows the free-call allowance text from the Balance in a dialog whose Yes
					// button only dismisses it.
					final BaseDialog.Builder builder = new BaseDialog.Builder(mContext);
					builder.setTitle(getResources().getString(R.string.vip_free))
							.setMessage(mBalance.getVipDay())
							.setYesListener(new BaseDialog.YesListener() {
								public void doYes() {
								}
							}).setNoCancel(true).show();

				} else {
					showUpdateVIP();
				}
			}
		});

		expand_title_item_lay_title3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLevel >= 1) {

					// Same as the second item, but it shows the time allowance text from the
					// Balance.
					final BaseDialog.Builder builder = new BaseDialog.Builder(mContext);
					builder.setTitle(getResources().getString(R.string.vip_time))
							.setMessage(mBalance.getVipHour())
							.setYesListener(new BaseDialog.YesListener() {
								public void doYes() {
								}
							})
							.setNoCancel(true).show();

				} else {
					showUpdateVIP();
				}
			}
		});
	}

	/**
	 * Informational dialog shown whenever a locked perk is tapped; its Yes handler does nothing
	 * beyond closing it.
	 */
	private void showUpdateVIP() {
		String title = "会员特权";
		String message = "更多vip信息请查看：";
		String url = "http://www.vipinfo.example";
		final BaseDialog.Builder builder = new BaseDialog.Builder(mContext);
		builder.setTitle(title).setMessage(message + "\r\n" + url).setYesListener(new BaseDialog.YesListener() {
			public void doYes() {

			}
		}).setNoCancel(true);
		builder.show();
	}

	/**
	 * Each slot goes through three passes in order, and later passes can overwrite earlier ones.
	 * Example, grade 2 with nums {"A"}: slot 0 shows A in blue, slot 1 has no number, so it is
	 * left empty and becomes the click-to-set prompt, and slot 2 shows the level 3 requirement and
	 * stays disabled.
	 */
	private void setPhone() {
		mPhones = new TextView[3];
		mPhones[0] = expand_num_item_phone1;
		mPhones[1] = expand_num_item_phone2;
		mPhones[2] = expand_num_item_phone3;
		String[] nums = mBalance.getVipNum();
		for (int i = 0; i < mPhones.length; i++) {
			// Slot i (0-based) needs grade i+1, so grade 1 opens only the first slot.
			if (mLevel < i + 1) {
				mPhones[i].setText(getString(R.string.vip_need_h) + (i + 1) + getString(R.string.vip_need_e));
				mPhones[i].setTextColor(COLOR_ENABLED_FALSE);
				mPhones[i].setEnabled(false);
			}

			// A number from the Balance replaces the lock text, but the slot keeps its disabled
			// state if it was locked; the colour follows only whether the grade is above 0.
			if (nums != null && nums.length > i) {
				mPhones[i].setText(nums[i]);
				if (mLevel <= 0)
					mPhones[i].setTextColor(COLOR_ENABLED_FALSE);
				else
					mPhones[i].setTextColor(COLOR_ENABLED_TRUE);
			}

			// Text is still empty only when neither pass above wrote to it, or when the Balance
			// held an empty number; only then does the slot become tappable.
			if (Strings.isEmpty(mPhones[i].getText().toString())) {
				mPhones[i].setText(R.string.vip_click_set);
				mPhones[i].setTextColor(COLOR_ENABLED_TRUE);
				mPhones[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView tv = (TextView) v;
						final String nowText = tv.getText().toString();
						// The tap does anything only while the prompt is still shown, so after a
						// number is saved into this slot, further taps are ignored.
						if (getString(R.string.vip_click_set).equals(nowText)) {
							BaseDialogUtils baseDialogUtils = new BaseDialogUtils(mContext);
							baseDialogUtils.setTitle(getString(R.string.vip_click_num))
									.setInputMsg(R.string.vip_set_num_info)
									.showInputDialog(new BaseDialogUtils.InputListener() {
										public void ok(String input) {
											VipNumTask vipNumTask = new VipNumTask(mContext);
											vipNumTask.execute(new String[] { input }, new VipNumTask.Listener() {
												public void onSuccess(String[] nums) {
													if (nums == null)
														return;
													// The returned array is written into the slots by
													// index starting at 0, replacing what they showed
													// before.
													for (int i = 0; i < nums.length; i++) {
														mPhones[i].setText(nums[i]);
														mPhones[i].setTextColor(COLOR_ENABLED_TRUE);
													}

													mRefresh = true;
													ToastUtils.showLong(mContext,"设置成功");

												}

												public void onException(IOException e) {
													ToastUtils.showLong(mContext,R.string.net_exception);
												}

												public void onCancelled() {
													ToastUtils.showShort(mContext,R.string.canceled);
												}
											});
										}

										public boolean isInputTrue(String input) {
											return VerifyUtils.checkPhone(input);
										}

										public String getErrMsg() {
											return getString(R.string.vip_num_err_info);
										}

										public int getInputType() {
											return InputType.TYPE_CLASS_NUMBER;
										}
									});
						}
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Without a save, no result is set, so the caller gets the platform's default result.
		if (mRefresh) {
			setResult(RESULT_CODE_REFRESH);
		}
		finish();
	}

	// 友盟统计------------------S--------------
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	// ------------------E友盟统计--------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer exists only if the animation started; cancelling it stops ticks from posting
		// to a destroyed activity.
		if (timer != null) {
			timer.cancel();
		}
	}
}
