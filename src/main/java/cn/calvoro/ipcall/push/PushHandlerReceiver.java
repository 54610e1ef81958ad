/*
 * Reacts to two broadcast actions from the push service. A token broadcast stores a changed token
 * and starts pulls on a new thread. A message broadcast hands its content to DistributeMsg on its
 * own thread.
 */
package cn.calvoro.ipcall.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.Strings;

public class PushHandlerReceiver extends BroadcastReceiver {

	public static final String HANDLE = "com.huawei.android.push.intent.pyt.HANDLE";
	public static final String TMID = "token";
	
	public static final String HANDLEMSG = "com.huawei.android.push.intent.pyt.HANDLEMSG";
	public static final String PUSH_CONTENT = "push_content";

	private void startPullTask(Context context) {
		PullTask pullTask = new PullTask(context);
		pullTask.execute("", null);
	}

	private void startPullTaskForRecord(Context context) {
		PullTask pullTask = new PullTask(context);
		pullTask.execute(PullTask.RECORDMARK, null);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(HANDLE)) {
			// Settings reads and writes and task creation run off the receiver's thread.
			final String token = intent.getStringExtra(TMID);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A re-delivered identical token does nothing, so no pull is repeated.
					if (Strings.notEquals(token, UserSetting.gettoken())) {
						UserSetting.puttoken(token);

						// The ordinary pull needs a logged-in user id; the record pull runs after
						// every token change.
						if(!Strings.isEmpty(UserSetting.getUid())) {
							startPullTask(context);
						}
						startPullTaskForRecord(context);
					}
				}

			}).start();
		} else if (action.equals(HANDLEMSG)) {

			String pushContent = intent.getStringExtra(PUSH_CONTENT);
			if (pushContent != null) {
				DistributeMsg msgDistribute = new DistributeMsg(pushContent,
						context);
				new Thread(msgDistribute, "DistributeMsgThread")
						.start();
			}
		}
	}

}
