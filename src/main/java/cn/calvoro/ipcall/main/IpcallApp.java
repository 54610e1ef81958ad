/*
 * Sets up the app's shared singletons once when the Application is created, but only in the
 * process whose name equals the package name, and on terminate closes the call log helper and the
 * shared Db.
 */
package cn.calvoro.ipcall.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import cn.calvoro.ipcall.contact.ContactLoader;
import cn.calvoro.ipcall.db.Db;
import cn.calvoro.ipcall.record.CallLogDbHelper;
import cn.calvoro.ipcall.setting.MsgSetting;
import cn.calvoro.ipcall.setting.UserSetting;
import cn.calvoro.ipcall.util.NotificationUtil;

import java.util.List;

public class IpcallApp extends Application {

	/**
	 * Static flag that turns init into a no-op after its first call, so a second call from
	 * elsewhere does nothing.
	 */
	static boolean mIsInited = false;

	@Override
	public void onCreate() {
		super.onCreate();
		String process = getCurProcessName(this.getApplicationContext());
		if (this.getApplicationInfo().packageName.equals(process)) {
			init(this);
		}
	}

	public static void init(Application ctx) {
		if (!mIsInited) {
			mIsInited = true;
			// Runtimes.getContext throws until this runs, so it comes first.
			Runtimes.init(ctx);
			Settings.init(ctx);
			UserSetting.init();
			MsgSetting.init(ctx);
			ContactLoader.getInstance().startLoad(ctx);
			CallLogDbHelper.initialize(ctx);
			NotificationUtil.init(ctx);
		}
	}

	@Override
	public void onTerminate() {
		CallLogDbHelper.terminate();
		Db.getInstance(this).close();
		super.onTerminate();
	}

	/**
	 * Finds this pid among the running processes; returns null when the list is null or lacks it,
	 * and onCreate then skips init.
	 */
	String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		for (int i = 0; processes != null && i < processes.size(); i++) {
			if (processes.get(i).pid == pid) {
				return processes.get(i).processName;
			}
		}
		return null;
	}
}
