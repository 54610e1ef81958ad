/*
 * Shows a registration start screen with two buttons: the guide button opens NewerGuideActivity on
 * top of it, and the OK button closes it.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.calvoro.ipcall.R;

/**
 * 注册页面开机向导
 */
public class RegisterBootActivity extends StatisticsActivity {
	Button mGuide;
	TextView AboutTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_boot_activity);
		initBtn();
		initGuide();
	}

	/**
	 * Only stores the guide button in mGuide; its click handler is set by guideHandle.
	 */
	private void initGuide() {
		// 新手指南
		mGuide = (Button) findViewById(R.id.register_boot_guide_btn);
	}

	private void initBtn() {
		guideHandle();

		okHandle();

	}

	private void okHandle() {
		Button ok = (Button) findViewById(R.id.register_boot_ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void guideHandle() {
		Button guide = (Button) findViewById(R.id.register_boot_guide_btn);
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterBootActivity.this, NewerGuideActivity.class);
				startActivity(intent);
			}
		});
	}
}
