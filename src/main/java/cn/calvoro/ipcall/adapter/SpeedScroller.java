package cn.calvoro.ipcall.adapter;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all take the duration set here, so a ViewPager can turn its pages slower
 * or faster than the default.
 */
public class SpeedScroller extends Scroller {

	private int mDuration = 500;

	public SpeedScroller(Context context) {
		super(context);
	}

	public SpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
