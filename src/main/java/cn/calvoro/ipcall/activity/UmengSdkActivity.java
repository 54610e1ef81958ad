/*
 * Screen showing an example layout on top of StatisticsActivity, so it gets the same analytics and
 * idle-timer behaviour; its back button just finishes the activity.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.calvoro.ipcall.R;

/**
 * UMeng 使用参考的例子
 */
public class UmengSdkActivity extends StatisticsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_example_xp_container_activity);

		Button back = (Button) findViewById(R.id.setting_umeng_back);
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
}
