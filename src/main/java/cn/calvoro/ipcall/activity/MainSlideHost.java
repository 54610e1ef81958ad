package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * TabHost that slides the new tab's content in from the side of the tab it replaces.
 */
public class MainSlideHost extends TabHost {

	private static final long SLIDE_DURATION = 300;

	private boolean mOpenAnimation = true;

	public MainSlideHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOpenAnimation(boolean open) {
		mOpenAnimation = open;
	}

	public int getTabCount() {
		return getTabWidget().getTabCount();
	}

	@Override
	public void setCurrentTab(int index) {
		int old = getCurrentTab();
		super.setCurrentTab(index);
		View content = getCurrentView();
		if (!mOpenAnimation || content == null || old < 0 || old == getCurrentTab()) {
			return;
		}
		// A tab to the right comes in from the right edge, a tab to the left from the left edge.
		float from = getCurrentTab() > old ? 1.0f : -1.0f;
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(SLIDE_DURATION);
		content.startAnimation(slide);
	}
}
