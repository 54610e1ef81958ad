/*
 * Feeds search results to a list, one row per ContactEntity, and colours the part of the name and
 * phone text that matched the query mText. Each entity records how its name matched (2 for pinyin
 * initials, 3 for full pinyin, any other value for no name highlight), and getView turns that into
 * span bounds. Phone highlighting is independent of that type and uses a plain substring search.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.calvoro.ipcall.R;
import cn.calvoro.ipcall.contact.ContactEntity;

import java.util.List;

/**
 * 适配器
 */
public class MatcherAdapter extends BaseAdapter {
	List<ContactEntity> showList = null;
	private ForegroundColorSpan highlightSpan;
	Context context = null;
	LayoutInflater inflater = null;
	private String mText;
	public MatcherAdapter(Context context ,List<ContactEntity> list,String text) {
		this.context = context;
		mText = text;
		inflater = LayoutInflater.from(context);
		showList = list;
		highlightSpan= new ForegroundColorSpan(context.getResources().getColor(R.color.light_blue));
	}

	@Override
	public int getCount() {
		return showList == null ? 0 : showList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null and id 0 for every row, so entries must be read from the list passed to the
		// constructor.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Rows are recycled: a layout is inflated only when no convertView is offered, and a
		// holder kept in the tag caches its two TextViews.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_item_layout, null);
			holder = new ViewHolder();
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactEntity matcher = showList.get(position);
		List<String> list = matcher.getPhones();
		//要显示的号码
		String phones = "";
		//要显示的名字
		String name = matcher.getName();
		//名字中要变色的第一个位置
		int nameStart = 0;
		//名字中要变色的最后一个位置
		int nameEnd = 0;
		//号码中要变色的第一个位置
		int phoneStart = 0;
		//号码中要变色的最后一个位置
		int phoneEnd = 0;
		/**搜索文本长度*/
		int length = mText.length();
		/**子序列首位符*/
		String mapingPinYinFirst = matcher.getMapingPinYinFirst();
		/**字符串类型：1.汉字   2.拼音子序列    3.拼音全拼*/
		int matcherType = matcher.getMatcherTpye();
		switch (matcherType) {
		case 2:/**拼音子序列*/
			int[] pinYinFirstPosition = matcher.getPinYinFirstPosition();
			nameStart = matcher.getNameStart();
			nameEnd = name.length();
			// Walks the per-character pinyin start offsets from nameStart and stops at the first
			// character that begins at or after the matched run. For example, offsets {0,3,6},
			// nameStart 0 and query length 4 give nameEnd 2, highlighting two characters. With no
			// such character the highlight runs to the end of the name.
			for (int i = nameStart; i < pinYinFirstPosition.length; i++) {
				if (pinYinFirstPosition[i] >= pinYinFirstPosition[nameStart] + mText.length()) {
					nameEnd = i;
					break;
				}
			}
			break;
		case 3:/**拼音全拼*/
			// The offset found in the mapped string is used directly as a character index into
			// name, covering length characters from there.
			int indexOf = mapingPinYinFirst.indexOf(mText);
			if (indexOf != -1) {
				nameStart = indexOf;
				nameEnd = indexOf + length;
			}
			break;
		default:
			break;
		}
        Integer phonePosition = matcher.getMatcherPhonePosition();
        
		// A nonzero phonePosition selects that single number; zero shows every number joined by
		// commas, so [a, b, c] becomes "a,b,c".
		if (phonePosition != 0) {
			phones = list.get(phonePosition);
		} else {
			for (int i = 0; i < list.size(); i++) {
				phones = phones + list.get(i);
				if (i != list.size() - 1) {
					phones = phones + ",";
				}
			}
		}
		// Only the first occurrence is highlighted; a miss leaves both bounds at 0.
		if (phones.contains(mText)) {
			phoneStart = phones.indexOf(mText);
			phoneEnd = phoneStart + mText.length();
		}
		SpannableString nameSp = new SpannableString(name);
		nameSp.setSpan(highlightSpan, nameStart, nameEnd,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Bounds of 0 and 0 mean no highlight, so plain text is set. A match at index 0 still has
		// a nonzero end and keeps its span.
		if (nameStart == 0 && nameEnd == 0) {
			holder.name.setText(name);

		} else {
			holder.name.setText(nameSp);

		}

		SpannableString phoneSp = new SpannableString(phones);
		phoneSp.setSpan(highlightSpan, phoneStart, phoneEnd,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (phoneStart == 0 && phoneEnd == 0) {
			holder.phone.setText(phones);
		} else {
			holder.phone.setText(phoneSp);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView phone;
		TextView name;
	}

}
