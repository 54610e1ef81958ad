/*
 * Lets the user pick one of three call modes by tapping a card layout. Each tap saves the mode
 * through UserSetting and then redraws the three radio buttons from the saved value, so the screen
 * matches what was stored. All three card listeners follow one pattern: a pressed background on
 * touch-down, and on touch-up a restored background plus the save. Any other action except a move
 * restores the background and saves nothing. setRadioButton runs once at creation and again after
 * each save, and analytics sessions open and close in onResume and onPause.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

import com.umeng.analytics.MobclickAgent;

public class CallModeActivity extends Activity {
	/**
	 * These are the stored call-mode values, written by the card listeners and compared in
	 * setRadioButton; the three strings differ, so at most one branch there can match.
	 */
	public static final String CALL_MODE_BACK = "back";
	public static final String CALL_MODE_WIFI = "wifi";
	public static final String CALL_MODE_3G = "3g";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_mode_activity);
		initView();
		initBackBtn();
		// Checks the radio that matches the mode already saved, so a reopened screen shows the
		// earlier choice.
		setRadioButton();
	}

	private void initBackBtn() {
		Button backButton = (Button) findViewById(R.id.call_mode_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		final LinearLayout callBackLy = (LinearLayout) findViewById(R.id.call_mode_normal_layout);
		final LinearLayout callWifiLy = (LinearLayout) findViewById(R.id.call_mode_wifi_layout);
		final LinearLayout call3GLy = (LinearLayout) findViewById(R.id.call_mode_3G_layout);

		callBackLy.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming the down event keeps this card receiving the rest of the gesture, up
				// to the touch-up that saves the mode.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(callBackLy, R.drawable.support_card_bk_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(callBackLy, R.drawable.support_card_bk);
					// The mode must be saved before setRadioButton runs, because that method reads
					// the mode back from UserSetting rather than taking it as an argument.
					UserSetting.setCallMode(CALL_MODE_BACK);
					setRadioButton();
					// Raised after every selection, even when the mode tapped is the one already
					// saved.
					UserSetting.markRefresh(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else {
					setBackgroundResource(callBackLy, R.drawable.support_card_bk);
					return false;
				}
				return true;
			}
		});

		callWifiLy.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(callWifiLy, R.drawable.support_card_bk_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(callWifiLy, R.drawable.support_card_bk);
					UserSetting.setCallMode(CALL_MODE_WIFI);
					setRadioButton();
					UserSetting.markRefresh(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else {
					setBackgroundResource(callWifiLy, R.drawable.support_card_bk);
					return false;
				}
				return true;
			}
		});

		call3GLy.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setBackgroundResource(call3GLy, R.drawable.support_card_bk_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					setBackgroundResource(call3GLy, R.drawable.support_card_bk);
					UserSetting.setCallMode(CALL_MODE_3G);
					setRadioButton();
					UserSetting.markRefresh(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else {
					setBackgroundResource(call3GLy, R.drawable.support_card_bk);
					return false;
				}
				return true;
			}
		});
	}

	void setRadioButton() {
		RadioButton radioCallback = (RadioButton) findViewById(R.id.call_mode_normal_radio);
		RadioButton radioWifi = (RadioButton) findViewById(R.id.call_mode_wifi_radio);
		RadioButton radio3G = (RadioButton) findViewById(R.id.call_mode_3G_radio);
		// If the saved mode matches none of the three constants, no branch runs and the radios
		// keep whatever checked state they already had.
		String currentMode = UserSetting.getCallMode();
		if (Strings.equals(CallModeActivity.CALL_MODE_BACK, currentMode)) {
			radioCallback.setChecked(true);
			radioWifi.setChecked(false);
			radio3G.setChecked(false);
		}
		if (Strings.equals(CallModeActivity.CALL_MODE_WIFI, currentMode)) {
			radioCallback.setChecked(false);
			radioWifi.setChecked(true);
			radio3G.setChecked(false);
		}

		if (Strings.equals(CallModeActivity.CALL_MODE_3G, currentMode)) {
			radioCallback.setChecked(false);
			radioWifi.setChecked(false);
			radio3G.setChecked(true);
		}
	}

	/**
	 * All three card listeners use this to switch between the pressed and the normal card
	 * background.
	 */
	void setBackgroundResource(View v, int id) {
		v.setBackgroundResource(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
