/*
 * The start command (test scope): runs the app in its host here, Robolectric, as a first start on a
 * device would, and shows what is on screen. Run with: mvn -q test -Dtest=AppLauncher
 * The host's part only (see Host): stand-ins up, device set up, launcher activity started, each
 * activity the app asks for shown, the main looper run until the app's background work is done.
 * Then it prints the screens (activity names, the texts they show, the top one last), the toasts
 * and notifications, the account the app stored, and saves screenshots under target/screens/.
 */
package cn.calvoro.ipcall.host;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import cn.calvoro.ipcall.setting.UserSetting;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Host host = Host.start();
		try {
			host.launch();
			boolean settled = host.settle(60_000);
			System.out.println();
			for (String line : host.log) {
				System.out.println("| " + line);
			}
			if (!settled) {
				System.out.println("| (background work still running after 60 s)");
			}
			int n = 0;
			for (Activity a : host.activities()) {
				n++;
				System.out.println();
				System.out.println("== " + a.getClass().getSimpleName() + (a == host.top() ? " (on top)" : ""));
				if (a instanceof TabActivity) {
					TabActivity t = (TabActivity) a;
					Activity tab = t.getLocalActivityManager().getCurrentActivity();
					System.out.println("   tab " + t.getTabHost().getCurrentTabTag() + ": "
							+ (tab == null ? "-" : tab.getClass().getSimpleName()));
				}
				System.out.println("   texts: " + String.join(" | ", Host.texts(a)));
				File png = Host.screenshot(a, new File("target/screens/" + n + "-" + a.getClass().getSimpleName() + ".png"));
				System.out.println("   screenshot: " + png.getPath());
			}
			System.out.println();
			for (Toast toast : Shadows.shadowOf(host.app).getShownToasts()) {
				String text = ReflectionHelpers.getField(Shadows.shadowOf(toast), "text");
				System.out.println("toast: " + (text != null ? text : toast.getView() == null ? "" : Host.collect(toast.getView(), new ArrayList<String>())));
			}
			NotificationManager nm = host.app.getSystemService(NotificationManager.class);
			for (StatusBarNotification sbn : Shadows.shadowOf(nm).getActiveNotifications()) {
				Notification nt = sbn.getNotification();
				System.out.println("notification: " + nt.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ nt.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			System.out.println("account: uid " + UserSetting.getUid() + ", pwd " + UserSetting.getPwd()
					+ ", bound number " + UserSetting.getBindnum());
		} finally {
			host.stop();
		}
	}
}
