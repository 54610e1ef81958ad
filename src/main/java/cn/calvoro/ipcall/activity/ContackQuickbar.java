/*
 * Vertical index bar beside the contact list. It draws 28 symbols and maps a touch's y position to
 * one of them, then scrolls the list to that symbol's first entry from firstIndexer. An overlay
 * shows the symbol and up to five name heads taken from secondIndexer, most frequent first.
 * Tapping a head jumps to its first entry. init must run before anything works; mInited guards
 * drawing and touch handling. The overlay is shown and hidden by one reusable runnable on a
 * Handler, and hides 2 s after the last interaction.
 */
package cn.calvoro.ipcall.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.util.ArrayUtils;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.util.UnitTransformUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 快速滚动条，用户点击和滚动时显示当前锁定的字母
 */
public class ContackQuickbar extends View implements View.OnClickListener {
	/**
	 * Milliseconds the overlay stays after the last touch, tap or letter change before the delayed
	 * hide runs.
	 */
	private static final int BAR_SHOW_TIME = 2000;
	/** * 画笔 */
	static Paint mPaint = new Paint();
	/** * 字母不需要添加，内部实现 */
	String[] mLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "?" };
	/** * 手机联系人的字母和他们首次出现的为止 */
	Map<String, Integer> mFirstIndexer;
	/** * 字母下的联系人名字和他们在列表中的位置 */
	Map<String, HashMap<String, List<Integer>>> mSecondIndexer;
	/** * 显示英文内容 */
	TextView mEnglishCharTextView;
	/** * 中文显示内容 */
	List<TextView> mSecondTextViewList;
	/**
	 * Created in init and used both to move the list and to show or hide the overlay.
	 */
	Handler mHandler;
	/** * 联系人的listview */
	ListView mList;
	/**
	 * One shared instance; its visible flag is read when it runs, so the last setVisible before
	 * that moment decides the result.
	 */
	ShowDialogRunnable mShowDialog;
	MoveListRunnable mMoveList;
	/** * 当前锁定的字母 */
	int nowPosition = 0;
	/**
	 * Horizontal inset of the highlight rectangle on each side, 5dp.
	 */
	int mAdjustWidth = 0;
	/** * 初期加载成功 */
	boolean mInited = false;

	static {
		// The paint is static and shared by all bars; init also sets its text size, so the last
		// init decides it.
		mPaint.setColor(Color.parseColor("#585858"));
		mPaint.setLinearText(true);
		mPaint.setTypeface(Typeface.MONOSPACE);
		mPaint.setAntiAlias(true);
	}

	public ContackQuickbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContackQuickbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContackQuickbar(Context context) {
		super(context);
	}

	/**
	 * * 初期化右边的bar ，用String[] 的字母相比较。
	 * 
	 * @param context
	 * @param keys
	 * @param list
	 */
	public void init(Activity context, List<String> keys, Map<String, Integer> firstIndexer, Map<String, HashMap<String, List<Integer>>> secondIndexer, ListView list) {
		// All five name views and the overlay views must exist in the given activity's layout.
		mEnglishCharTextView = (TextView) context.findViewById(R.id.contact_seek_overlay);
		mSecondTextViewList = new ArrayList<TextView>();
		TextView secondTextView1 = (TextView) context.findViewById(R.id.contact_second_textView1);
		TextView secondTextView2 = (TextView) context.findViewById(R.id.contact_second_textView2);
		TextView secondTextView3 = (TextView) context.findViewById(R.id.contact_second_textView3);
		TextView secondTextView4 = (TextView) context.findViewById(R.id.contact_second_textView4);
		TextView secondTextView5 = (TextView) context.findViewById(R.id.contact_second_textView5);
		secondTextView1.setOnClickListener(this);
		secondTextView2.setOnClickListener(this);
		secondTextView3.setOnClickListener(this);
		secondTextView4.setOnClickListener(this);
		secondTextView5.setOnClickListener(this);
		mSecondTextViewList.add(secondTextView1);
		mSecondTextViewList.add(secondTextView2);
		mSecondTextViewList.add(secondTextView3);
		mSecondTextViewList.add(secondTextView4);
		mSecondTextViewList.add(secondTextView5);
		LinearLayout layout = (LinearLayout) context.findViewById(R.id.contact_hotwork_layout);
		mHandler = new Handler();
		mFirstIndexer = firstIndexer;
		mSecondIndexer = secondIndexer;
		mList = list;
		mMoveList = new MoveListRunnable(mList);
		layout.setVisibility(INVISIBLE);
		mShowDialog = new ShowDialogRunnable(layout);
		mInited = true;
		mPaint.setTextSize(UnitTransformUtil.dip2px(context, 13));
		mAdjustWidth = UnitTransformUtil.dip2px(context, 5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mInited) {
			return;
		}
		// 如果被点击了的话，显示阴影效果，没有被点击是没有阴影效果的。
		if (isPressed()) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		if (ArrayUtils.isEmpty(mLetters)) {
			return;
		}
		final float barWidth = getWidth();
		final float height = getHeight();
		// Each symbol gets a slot of height/28, and characterHeight is half a slot. For example,
		// with a height of 560, characterHeight is 10 and "B" (i=2) gets a baseline of 10*5+5=55
		// inside its 40–60 slot.
		float characterHeight = height / (mLetters.length * 2);

		float coordinateX;
		float coordinateY;

		for (int i = 0; i < mLetters.length; i++) {
			final String character = mLetters[i];
			if (!Strings.notEmpty(character)) {
				continue;
			}
			// Centres the symbol horizontally by subtracting half its measured width.
			coordinateX = (barWidth / 2) - (mPaint.measureText(character) / 2);
			coordinateY = characterHeight * (1 + 2 * i) + 5;
			if (nowPosition == i) {
				mPaint.setColor(Color.parseColor("#67A8DB"));
				// The rectangle runs from the text top (baseline minus text size, plus 1) to 2px
				// under the baseline.
				RectF highlightRect = new RectF(mAdjustWidth, coordinateY - mPaint.getTextSize() + 1, barWidth - mAdjustWidth, coordinateY + 2);
				int radius = UnitTransformUtil.dip2px(getContext(), 3);
				canvas.drawRoundRect(highlightRect, radius, radius, mPaint);
				// White text on the blue box; the next unselected symbol sets grey again.
				mPaint.setColor(Color.parseColor("#ffffff"));
			} else {
				mPaint.setColor(Color.parseColor("#585858"));
			}
			canvas.drawText(mLetters[i], coordinateX, coordinateY, mPaint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!mInited) {
			return super.dispatchTouchEvent(event);
		}
		if (ArrayUtils.isEmpty(mLetters)) {
			return super.dispatchTouchEvent(event);
		}
		// The index is truncated. For example, with a height of 560 and y=45, 45/560*28 = 2.25, so
		// index 2 is "B". A touch far outside the view falls out of range and only updates the
		// pressed state below.
		int i = (int) (event.getY() / getHeight() * mLetters.length); // 解析当前触摸的哪个字母
		if (i < mLetters.length && i >= 0) {
			String key = mLetters[i]; // 设置当前字母
			setLetter(key);
			if (mFirstIndexer.get(key) != null) {
				// The list scrolls only when its first visible row is above
				// ContactActivity.mLastFirstVisible, or when that stored value exceeds the
				// letter's first index.
				if (mMoveList.list.getFirstVisiblePosition() < ContactActivity.mLastFirstVisible || ContactActivity.mLastFirstVisible > mFirstIndexer.get(key)) {
					if (mFirstIndexer.get(key) != null) {
						mMoveList.setPos(mFirstIndexer.get(key));
					}
					mHandler.post(mMoveList);
				}
			}
		}
		// DOWN shows the overlay at once. setLetter's delayed run also finds visible true, so it
		// does not hide it. UP and CANCEL clear the flag and hide it after BAR_SHOW_TIME. Every
		// touch is consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true); // 设置阴影
			mShowDialog.setVisible(true);
			mHandler.post(mShowDialog);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false); // 去除阴影
			mShowDialog.setVisible(false);
			mHandler.postDelayed(mShowDialog, BAR_SHOW_TIME);
			break;
		}
		return true;
	}

	/**
	 * 根据列表位置设置当前字母
	 */
	public void positionToLetter(int position) {
		// The flag is cleared before the layout is shown, so the delayed run that setLetter posts
		// hides the layout again.
		if (mShowDialog != null) {
			mShowDialog.setVisible(false);
		}
		// Picks the letter whose first index is the greatest one not beyond the list position.
		String key = getKey(mFirstIndexer, position);
		if (Strings.notEmpty(key)) {
			setLetter(key);
		}
		mShowDialog.layout.setVisibility(VISIBLE);
	}

	/**
	 * 获取position在map当中的key
	 */
	public String getKey(Map<String, Integer> map, int position) {
		String key = "?";
		int bestPos = 0;
		for (String recKey : map.keySet()) {
			Integer recPos = map.get(recKey);
			if (recPos <= position && recPos >= bestPos) {
				key = recKey;
				bestPos = recPos;
			}
		}
		return key;
	}

	/**
	 * 设置seek的文本
	 * 
	 * @param
	 */
	void setLetter(String key) {
		mEnglishCharTextView.setText(key);
		for (int i = 0; i < mLetters.length; i++) {
			final String character = mLetters[i];
			if (character != null && character.equals(key)) {
				nowPosition = i;
				invalidate();
			}
		}
		Map<String, List<Integer>> map = mSecondIndexer.get(key);
		List<SortName> sortNameList = new ArrayList<SortName>();
		if (map != null) {
			for (String contackHead : map.keySet()) {
				SortName sortName = new SortName();
				int num = map.get(contackHead).size();
				sortName.key = contackHead;
				sortName.size = num;
				sortNameList.add(sortName);
			}
		}
		Comparator<Object> comparatorUser = new ComparatorUser();
		Collections.sort(sortNameList, comparatorUser);
		// Exactly five views; missing heads become blank. For example, {Li:3, Wang:5} gives
		// "Wang", "Li", "", "", "".
		for (int i = 0; i < 5; i++) {
			String keyName = "";
			if (sortNameList.size() > i) {
				keyName = sortNameList.get(i).key;
			}
			mSecondTextViewList.get(i).setText(keyName);
		}
		// Removing first leaves only one pending hide, counted from this call.
		mHandler.removeCallbacks(mShowDialog);
		mHandler.postDelayed(mShowDialog, BAR_SHOW_TIME);
	}

	/**
	 * 排序联系人的。 * 重写比较方法
	 */
	class ComparatorUser implements Comparator<Object> {
		@Override
		public int compare(Object lhs, Object rhs) {
			SortName user0 = (SortName) lhs;
			SortName user1 = (SortName) rhs;
			return user1.size.compareTo(user0.size);
		}
	}

	@Override
	public void onClick(View view) { // 实现第二列表名字的点击监听
		int id = view.getId();
		// A tap on a name also restarts the hide timer, keeping the overlay up for another
		// BAR_SHOW_TIME.
		mHandler.removeCallbacks(mShowDialog);
		mHandler.postDelayed(mShowDialog, BAR_SHOW_TIME);
		if (mEnglishCharTextView.getText() == null) { // 如果显示的是null
			return;
		}
		switch (id) {
		case R.id.contact_second_textView1:
			secondBarToListView(0); // 调整显示
			break;
		case R.id.contact_second_textView2:
			secondBarToListView(1);
			break;
		case R.id.contact_second_textView3:
			secondBarToListView(2);
			break;
		case R.id.contact_second_textView4:
			secondBarToListView(3);
			break;
		case R.id.contact_second_textView5:
			secondBarToListView(4);
			break;
		}
	}

	/**
	 * Looks up the current letter, then the tapped head, and scrolls to the first stored position
	 * for it. A blank view finds no entry, so nothing moves.
	 */
	private void secondBarToListView(int position) { // 通过点击的第几个名字确定第几个联系人
		String firstString = (String) mEnglishCharTextView.getText();
		String secondString = mSecondTextViewList.get(position).getText().toString();
		if (secondString == null || firstString == null) {
			return;
		}
		Map<String, List<Integer>> map = mSecondIndexer.get(firstString);
		if (map != null) {
			List<Integer> list = map.get(secondString);
			if (list != null) {
				int listPos = list.get(0);
				mMoveList.setPos(listPos);
				mHandler.post(mMoveList);
			}
		}
	}

	/** * 移动list view */
	static class MoveListRunnable implements Runnable {
		int pos;
		final ListView list;

		public MoveListRunnable(ListView list1) {
			list = list1;
		}

		public void setPos(int pos1) {
			this.pos = pos1;
		}

		public void run() {
			int headserViewCount = list.getHeaderViewsCount();
			if (headserViewCount > 0) {
				list.setSelectionFromTop(pos + headserViewCount, 0);
			} else {
				list.setSelectionFromTop(pos, 0);
			}

		}
	}

	/** * 显示或隐藏第二列表 */
	static class ShowDialogRunnable implements Runnable {
		final LinearLayout layout;
		boolean visible;

		ShowDialogRunnable(LinearLayout layout1) {
			this.layout = layout1;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void run() {
			if (visible) {
				layout.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * One name head and the number of list positions filed under it; Integer so that compareTo can
	 * order them.
	 */
	class SortName {
		String key;
		Integer size;
	}
}
