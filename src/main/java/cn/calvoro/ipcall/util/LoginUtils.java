/*
 * Sends the user to sign in. needsLogin reports whether a user id is stored in UserSetting, login
 * opens LoginActivity, and logininCallscreen shows a two-button dialog that leads either to login
 * or to registration.
 */
package cn.calvoro.ipcall.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.activity.BaseDialog;
import cn.calvoro.ipcall.activity.LoginActivity;
import cn.calvoro.ipcall.activity.RegisterManuActivity;
import cn.calvoro.ipcall.setting.UserSetting;

public final class LoginUtils {

	LoginUtils() {
	}

	/**
	 * True when the stored uid is null or empty; the context argument is not read.
	 */
	public static boolean needsLogin(final Context ctx) {
		String uid = UserSetting.getUid();
		return Strings.isEmpty(uid);

	}
	public static void login(final Context ctx) {
		Intent intent = new Intent(ctx, LoginActivity.class);
		ctx.startActivity(intent);
	}
	/**
	 * setCancelable(false) is applied to what show() returns, which leaves the user to choose one
	 * of the two buttons.
	 */
	public static void logininCallscreen(final Context ctx) {
		new BaseDialog.Builder(ctx)
	    .setTitle(ctx.getResources().getString(R.string.land_tip))
	    .setMessage(ctx.getResources().getString(R.string.setting_login_tip))
	    .setYesListener("已有账户", new BaseDialog.YesListener() {

			@Override
			public void doYes() {
				Intent intent = new Intent(ctx, LoginActivity.class);
				ctx.startActivity(intent);
				// When the caller is an Activity, it is finished so it does not stay behind the
				// new screen; a plain Context is only used to start it.
				if (ctx instanceof Activity){
					((Activity)ctx).finish();
				}
			}

			

		}).setCancelListener("立即注册", new BaseDialog.CancelListener() {

			@Override
			public void doCancel() {
				Intent intent = new Intent(ctx, RegisterManuActivity.class);
				ctx.startActivity(intent);
				if (ctx instanceof Activity){
					((Activity)ctx).finish();
				}

				
			}
		})
	    .show()
	    .setCancelable(false) ;
	}

}
