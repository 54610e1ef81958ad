/*
 * Title-less activity that starts MsgDlgService with the number and channel from its own extras,
 * then stays open until an EXIT_ACTION broadcast finishes it. The exit receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package cn.calvoro.ipcall.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

/**
 * 负责启动MsgDlgService服务.
 *
 */

public class MsgDlgActivity extends Activity {
	
	public static final String EXIT_ACTION = "com.sqt001.exit.action";
	public final static String NUMBER_KEY = "number";
	public final static String CHANNEL_KEY = "channel";
	ExitReceiver mExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must come before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//无标题栏
		Intent it = new Intent(this, MsgDlgService.class);
		// getExtras returns null when the intent has none, so the launching intent must carry
		// extras; a missing channel reads as 0.
		Bundle bundle = this.getIntent().getExtras();
		it.putExtra(NUMBER_KEY, bundle.getString(NUMBER_KEY));
		it.putExtra(CHANNEL_KEY, bundle.getInt(CHANNEL_KEY));
		startService(it);

		mExit = new ExitReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EXIT_ACTION);
		this.registerReceiver(mExit, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mExit);
		super.onDestroy();
	}

	class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for EXIT_ACTION, and the action is checked again
			// before finishing.
			if (intent.getAction().equals(EXIT_ACTION)) {
				exitNow();
			}
		}
	}

	void exitNow() {
		finish();
	}
}
