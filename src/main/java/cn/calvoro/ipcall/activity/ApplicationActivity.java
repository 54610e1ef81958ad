/*
 * Builds the apps page by wiring each row to an activity. Booking and the charge description open
 * their own screens, six rows open AppStoreActivity with a URL from a string resource, and the
 * hot-apps row opens UmengSdkActivity. The "new" badge on the hot-apps row shows while MsgSetting
 * reports something new, and is cleared on the first click.
 */
package cn.calvoro.ipcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.setting.MsgSetting;

/**
 * 应用: 订票, 资费说明, 热门应用, 其余各行在应用商城中打开其网页
 */
public class ApplicationActivity extends StatisticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_activity);
		rowStarts(R.id.app_booking_layout, new Intent(this, BookingActivity.class));
		rowStarts(R.id.setting_charge_declare_layout, new Intent(this, ChargeDeclareActivity.class));
		webApp(R.id.app_game_layout, R.string.app_game_url);
		webApp(R.id.app_group_buy_layout, R.string.app_buy_url);
		webApp(R.id.app_ps_layout, R.string.app_ps_url);
		webApp(R.id.app_read_layout, R.string.app_read_url);
		webApp(R.id.app_stars_layout, R.string.app_stars_url);
		webApp(R.id.app_wap_shop_info_layout, R.string.app_store_url);

		final View umengNew = findViewById(R.id.app_hot_umeng_new);
		umengNew.setVisibility(MsgSetting.isNewUmeng() ? View.VISIBLE : View.GONE);
		findViewById(R.id.app_hot_umeng_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the tip as seen before navigating, so the badge stays hidden on return.
				MsgSetting.finishUmengTip();
				umengNew.setVisibility(View.GONE);
				startActivity(new Intent(ApplicationActivity.this, UmengSdkActivity.class));
			}
		});
	}

	/**
	 * The URL string is resolved once here, when the row is wired, not at click time.
	 */
	void webApp(int rowId, int urlId) {
		rowStarts(rowId, new Intent(this, AppStoreActivity.class).putExtra(AppStoreActivity.URL, getString(urlId)));
	}

	/**
	 * The intent is built once and reused for every click on the row.
	 */
	void rowStarts(int rowId, final Intent intent) {
		findViewById(rowId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}
}
