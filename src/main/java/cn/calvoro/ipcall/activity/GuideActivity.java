/*
 * Shows the five-page new-version guide in a ViewPager with a dot indicator, and returns
 * CLOSEGUIDE to its caller on exit. setupPager and changeIndicator are static so
 * NewerGuideActivity can reuse them with its own pages and dot count. onCreate inflates every page
 * up front. setupPager then creates one dot per indicated page, installs an adapter over the fixed
 * page array and keeps the dots in step with the selected page.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.calvoro.ipcall.R;

/**
 * 新版本引导页, 由MainActivity启动并等待结果
 */
public class GuideActivity extends Activity {
	static final int[] PAGES = { R.layout.guide_page_first, R.layout.guide_page_second,
			R.layout.guide_page_third, R.layout.guide_page_fourth, R.layout.guide_page_five };

	ViewGroup mIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_activity);
		// 任何方式退出(包括返回键)都通知MainActivity引导已结束
		setResult(MainActivity.CLOSEGUIDE);

		// All pages are created once and the adapter hands out these same views, so a page keeps
		// its state when it leaves and comes back.
		View[] pages = new View[PAGES.length];
		for (int i = 0; i < PAGES.length; i++) {
			pages[i] = getLayoutInflater().inflate(PAGES[i], null);
		}
		// 最后一页点击进入主页
		pages[PAGES.length - 1].findViewById(R.id.view_id_page).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mIndicator = (ViewGroup) findViewById(R.id.guide_indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.guide_viewpager);
		// Passing 4 dots for 5 pages leaves the last page without a dot.
		setupPager(pager, pages, mIndicator, PAGES.length - 1);
	}

	/**
	 * 页面和圆点指示器, 最后一页不显示指示器
	 */
	static void setupPager(ViewPager pager, final View[] pages, final ViewGroup indicator,
			final int dots) {
		// The indicator must start empty, since changeIndicator reads its children 0..dots-1 by
		// index.
		for (int i = 0; i < dots; i++) {
			ImageView dot = new ImageView(pager.getContext());
			dot.setPadding(5, 0, 5, 0);
			indicator.addView(dot, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A page view is in the container only while instantiated; destroyItem removes it
				// so it can be added again later.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changeIndicator(indicator, position, dots);
			}
		});
		// Sets the starting state, because onPageSelected does not fire for the first page.
		changeIndicator(indicator, 0, dots);
	}

	static void changeIndicator(ViewGroup indicator, int pos, int dots) {
		// Example with 4 dots: positions 0–3 show the bar with the dot at pos focused, and
		// position 4 hides the bar but keeps its space (INVISIBLE).
		indicator.setVisibility(pos < dots ? View.VISIBLE : View.INVISIBLE);
		for (int i = 0; i < dots; i++) {
			indicator.getChildAt(i).setBackgroundResource(
					i == pos ? R.drawable.guide_focus : R.drawable.guide_default);
		}
	}
}
