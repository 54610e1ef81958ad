/*
 * Presents a balance's base packages as a two-group expandable list. The constructor splits the
 * packages once into two lists: group 0 shows the first list and group 1 the second. Child counts
 * and child rows both index into these lists, so childPosition must stay below the count
 * getChildrenCount reports for the same group. Rows are inflated fresh on every call, and only
 * group 0 children are selectable.
 */
package cn.calvoro.ipcall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.util.Strings;
import cn.calvoro.ipcall.vo.Balance;
import cn.calvoro.ipcall.vo.Balance.BasePackage;

import java.util.ArrayList;
import java.util.List;

public class GiftAdapter extends BaseExpandableListAdapter{

	Context mContext;
	Balance mBalance ;
	
	/**
	 * Holds the packages whose getV() value converts to Boolean true and backs group 0, while
	 * mBpFalse holds the rest and backs group 1.
	 */
	List<BasePackage> mBpTrue;
	List<BasePackage> mBpFalse;
	
	public GiftAdapter(Context context , Balance balance) {
		
		mContext = context ;
		mBalance = balance ;
		
		
		BasePackage[] basePackages = mBalance.getBasePackage();
		
		mBpTrue = new ArrayList<Balance.BasePackage>();
		mBpFalse = new ArrayList<Balance.BasePackage>();
		
		// Each package lands in exactly one list, so the two child counts add up to the array
		// length; e.g. values true, false, true give two rows in group 0 and one in group 1.
		for(BasePackage bp :basePackages){
			
			if(new Boolean(bp.getV())){
				mBpTrue.add(bp);
			}else {
				mBpFalse.add(bp);
			}
			
		}
		
		
	}
	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		int re = 0;
		if(groupPosition == 0){
			re = mBpTrue.size();
		}else if (groupPosition == 1) {
			re = mBpFalse.size();
		}
		
		return re;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = View.inflate(mContext, R.layout.expand_title_item, null);
		String text = null;
		
		if(groupPosition == 0){
			text =mContext.getString(R.string.gift_can);
		}else if (groupPosition == 1) {
			text = mBalance.getBaseHint();
			// An empty base hint falls back to a fixed label so the second header is not left
			// blank.
			if(Strings.isEmpty(mBalance.getBaseHint())){
				text = "暂无赠送";
			}
 		}
		TextView tx = (TextView) v.findViewById(R.id.expand_title_item_title);
		tx.setText(text);
		
		return v;
	}

	/**
	 * These are shared across getChildView calls, and each call overwrites both before use for
	 * groups 0 and 1.
	 */
	String text = null;
	String text2 = null;
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = View.inflate(mContext, R.layout.gift_history_item, null);
		
		View pading = v.findViewById(R.id.gift_history_item_pading);
		
		
		if(childPosition == 0){
			v.setPadding(0, 0, 0, 0);
		}else if (childPosition +1 == getChildrenCount(groupPosition)) {
			v.setPadding(0, 0, 0, 0);
		}else{
			v.setPadding(0, 0, 0, 0);
		}
		
		TextView tx =  (TextView) v.findViewById(R.id.gift_history_item_tv);
		TextView tx2 = (TextView) v.findViewById(R.id.gift_history_item_tv2);
		if(groupPosition == 0){    // 0 : 可用   1 :不可用
			text = mBpTrue.get(childPosition).getS();
			text2 =  mBpTrue.get(childPosition).getE();
		}else if (groupPosition == 1) {
			text = mBpFalse.get(childPosition).getS();
			text2 =  mBpFalse.get(childPosition).getE();
		}
		
		
		tx.setText(text);
		tx2.setText("("+text2+")");
		
		// Rows of group 1 are drawn grey (#a2a2a2) to set them apart from the selectable rows of
		// group 0.
		if(groupPosition == 1){
			tx.setTextColor(Color.parseColor("#a2a2a2"));
			tx2.setTextColor(Color.parseColor("#a2a2a2"));
		}
		
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// 只有可用的为真
		return groupPosition == 0 ? true : false ;
	}
	
	/**
	 * Exposes the live group 0 list itself, so changes made by a caller show up in this adapter's
	 * rows.
	 */
	public List<BasePackage> getmBpTrue(){
		return mBpTrue;
	}
	

	
}
