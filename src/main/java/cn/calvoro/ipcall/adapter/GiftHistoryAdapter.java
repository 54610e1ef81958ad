/*
 * Shows a balance's gift detail as one expandable group whose header is an invisible blank view,
 * so only the rows are seen. The child count is the detail array's length, or 0 when the array is
 * null. Each row reads the array entry at its position and displays column 0 and column 1.
 */
package cn.calvoro.ipcall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.vo.Balance;

public class GiftHistoryAdapter extends BaseExpandableListAdapter {

	Context mContext;
	Balance mBalance;
	
	public GiftHistoryAdapter(Context context ,Balance balance ) {
		mContext = context;
		mBalance = balance;
	}
	
	
	
	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		// A null detail array yields no rows, so getChildView is not asked to index into it.
		return mBalance.getGiftDetail()== null ? 0 :mBalance.getGiftDetail().length;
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
		
		TextView tv = new TextView(mContext);
		tv.setBackgroundColor(Color.WHITE);
		tv.setVisibility(View.INVISIBLE);
		
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = View.inflate(mContext, R.layout.gift_history_item, null);
		
		if(childPosition == 0){
			v.setPadding(0, 0, 0, 0);
		}else if (childPosition + 1 == getChildrenCount(groupPosition)) {
			v.setPadding(0, 0, 0, 0);
		}else{
			v.setPadding(0, 0, 0, 0);
		}
		
		
		TextView tx =  (TextView) v.findViewById(R.id.gift_history_item_tv);
		TextView tx2 = (TextView) v.findViewById(R.id.gift_history_item_tv2);
		
		
		// Each entry needs at least two columns, and column 1 is shown after a leading space.
		tx.setText(mBalance.getGiftDetail()[childPosition][0]);
		tx2.setText(" "+mBalance.getGiftDetail()[childPosition][1]);
		
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Group 0 is the only group, so every row is selectable.
		return groupPosition == 0 ? true : false;
	}

}
