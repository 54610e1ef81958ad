package cn.calvoro.ipcall.util;

import android.content.Context;

public final class UnitTransformUtil {

	private UnitTransformUtil() {
	}

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5.
		return (int) (dp * density + 0.5f);
	}
}
