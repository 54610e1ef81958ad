package cn.calvoro.ipcall.util;

import android.content.Context;

import cn.calvoro.ipcall.activity.BaseDialog;

/**
 * A notice with a title, a message and one button that closes it.
 */
public final class AlertDialogUtils {

	private AlertDialogUtils() {
	}

	public static void mAlertDialog(Context ctx, int titleId, int messageId) {
		mAlertDialog(ctx, titleId, ctx.getString(messageId));
	}

	public static void mAlertDialog(Context ctx, int titleId, String message) {
		new BaseDialog.Builder(ctx)
				.setTitle(ctx.getString(titleId))
				.setMessage(message)
				.setNoCancel(true)
				.show()
				// Back still closes a notice.
				.setCancelable(true);
	}
}
