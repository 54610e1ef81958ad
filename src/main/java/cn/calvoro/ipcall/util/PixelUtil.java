package cn.calvoro.ipcall.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public final class PixelUtil {

	private PixelUtil() {
	}

	public static int dip2px(Context context, float dp) {
		return UnitTransformUtil.dip2px(context, dp);
	}

	/**
	 * Returns a new bitmap of the same size as src with its corners rounded to roundPx pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap src, float roundPx) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// Only the pixels inside the rounded rectangle keep the picture.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return output;
	}
}
