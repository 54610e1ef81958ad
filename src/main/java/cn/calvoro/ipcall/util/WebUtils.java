/*
 * Opens a URI in whatever app handles ACTION_VIEW; if starting it throws, for example when no app
 * handles it, a short toast is shown instead.
 */
package cn.calvoro.ipcall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class WebUtils {

	WebUtils() {
	}

	public static void open(final Context ctx, final String uri) {
		try {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ctx.startActivity(viewIntent);
		} catch (Exception e) {
			Exceptions.ignore(e);
			Toast.makeText(ctx, "网络地址错误", Toast.LENGTH_SHORT).show();
		}
	}

}
