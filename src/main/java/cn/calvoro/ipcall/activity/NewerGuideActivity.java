/*
 * Shows three full-screen images as the pages of the newcomer guide, using
 * GuideActivity.setupPager for paging and dots; a close button finishes the screen.
 */
package cn.calvoro.ipcall.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.calvoro.ipcall.R;

/**
 * 新手指南
 */
public class NewerGuideActivity extends StatisticsActivity {
	static final int[] PAGES = { R.drawable.guide_flip_1, R.drawable.guide_flip_2,
			R.drawable.guide_flip_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newer_guide_activity);

		View[] pages = new View[PAGES.length];
		for (int i = 0; i < PAGES.length; i++) {
			// Plain views with the image as their background, so the picture stretches to fill the
			// page.
			pages[i] = new View(this);
			pages[i].setBackgroundResource(PAGES[i]);
		}
		// The dot count equals the page count here, so unlike the version guide, every page shows
		// the indicator, the last one included.
		GuideActivity.setupPager((ViewPager) findViewById(R.id.guidePages), pages,
				(ViewGroup) findViewById(R.id.viewGroup), PAGES.length);

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
