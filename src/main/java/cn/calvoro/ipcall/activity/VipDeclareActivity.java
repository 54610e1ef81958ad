/*
 * Static page that shows the four membership level badges and a button that closes it. onCreate
 * fills each badge image, then wires the button, which also swaps its colours while it is pressed.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;

import com.umeng.analytics.MobclickAgent;

public class VipDeclareActivity extends Activity {
	TextView PromptTV;
	private ImageView mVip0;
	private ImageView mVip1;
	private ImageView mVip2;
	private ImageView mVip3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_lv_declare);
				
		initView();
		
		initBtn();
		
	}
	private void initBtn() {
		final Button mBtn = (Button) findViewById(R.id.vip_declare_btn);
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VipDeclareActivity.this.finish();
			}
		});
		
		// Pressing gives white text on the dialog button background, and lifting restores black
		// text on the plain background.
		mBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBtn.setTextColor(Color.WHITE);
					mBtn.setBackgroundResource(R.drawable.dialog_all_button);
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					mBtn.setTextColor(Color.BLACK);
					mBtn.setBackgroundResource(R.drawable.apha);
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// and finishes the activity.
				return false;
			}
		});
		
	}
	private void initView() {
		
		mVip0 = (ImageView) findViewById(R.id.vip_new_image);
		mVip1 = (ImageView) findViewById(R.id.vip1_image);
		mVip2 = (ImageView) findViewById(R.id.vip2_image);
		mVip3 = (ImageView) findViewById(R.id.vip3_image);
		
		viewHandle(mVip0, R.drawable.level_new);
		viewHandle(mVip1, R.drawable.level_vip1);
		viewHandle(mVip2, R.drawable.level_vip2);
		viewHandle(mVip3, R.drawable.level_vip3);
	}
	
	/**
	 * Single place that sets a badge's image, used for all four levels.
	 */
	private void viewHandle(ImageView levelImage, int levelDrawable) {
		levelImage.setImageResource(levelDrawable);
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
	public void onDestroy() {
		super.onDestroy();
	}
}
