/*
 * Loads every contact that has a phone number, turns each name into pinyin and T9 digit strings,
 * and sorts the contacts by index letter and pinyin. startLoad reads on a new thread and hands the
 * sorted list to publish on the main thread, which builds the letter indexes, swaps all lists in
 * together and then calls the Listener. matcher scans the published list for the dial pad, and its
 * hits are copies, so the shared list is never altered.
 */
package cn.calvoro.ipcall.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import cn.calvoro.ipcall.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人加载器（全进程一个）：在后台线程读取有号码的联系人，按拼音排序，建立字母索引，
 * 然后在主线程通知 Listener。matcher 做拨号盘的 T9 查找。
 */
public class ContactLoader {

	public interface Listener {
		void onContactLoaded();
	}

	static final ContactLoader sInstance = new ContactLoader();
	/** a 到 z 在 T9 键盘上的数字 */
	static final String T9 = "22233344455566677778889999";
	static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** 先按索引字母（"#" 在 A 之前），再按拼音、名字、id */
	static final Comparator<ContactEntity> ORDER = new Comparator<ContactEntity>() {
		@Override
		public int compare(ContactEntity a, ContactEntity b) {
			// The index letter comes first, so all contacts filed under one letter sit together;
			// e.g. "Tom" (sortKey "TOM") files under "T" and "123" under "#".
			int r = letter(a.sortKey).compareTo(letter(b.sortKey));
			if (r == 0)
				r = a.sortKey.compareTo(b.sortKey);
			if (r == 0)
				r = a.name.compareTo(b.name);
			// The id breaks full ties, so two contacts with the same name and pinyin still get a
			// fixed order.
			return r != 0 ? r : (a.id < b.id ? -1 : (a.id == b.id ? 0 : 1));
		}
	};

	Listener mListener;
	/** 最近一次 startLoad 的编号；较早开始、较晚读完的结果丢掉 */
	int mGeneration;
	List<ContactEntity> mContacts = new ArrayList<ContactEntity>();
	List<String> mSortkeys = new ArrayList<String>();
	List<String> mFirstLetters = new ArrayList<String>();
	Map<String, Integer> mFirstIndexer = new HashMap<String, Integer>();
	Map<String, HashMap<String, List<Integer>>> mSecondIndexer = new HashMap<String, HashMap<String, List<Integer>>>();

	public static ContactLoader getInstance() {
		return sInstance;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * 每次调用都重新读取；最近一次的结果在主线程替换现有数据后通知 Listener。
	 */
	public void startLoad(Context context) {
		// Taken on the caller's thread before the reader starts; e.g. if loads 1 and 2 start in
		// turn, load 1's list arrives when mGeneration is already 2 and is not published.
		final int generation = ++mGeneration;
		final ContentResolver resolver = context.getContentResolver();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread("ContactLoader") {
			@Override
			public void run() {
				final List<ContactEntity> contacts = query(resolver);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (generation == mGeneration) {
							publish(contacts);
						}
					}
				});
			}
		}.start();
	}

	static List<ContactEntity> query(ContentResolver resolver) {
		Map<Long, ContactEntity> byId = new LinkedHashMap<Long, ContactEntity>();
		// Rows come grouped by contact and in row-id order, so each contact's numbers keep the
		// provider's order.
		Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.CONTACT_ID + "," + Phone._ID);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String number = cursor.getString(2);
					if (Strings.isEmpty(number)) {
						continue;
					}
					// 去掉空格和横线，号码的 T9 匹配和列表里的高亮都用这个形式
					number = number.replaceAll("[ -]", "");
					long id = cursor.getLong(0);
					ContactEntity contact = byId.get(id);
					// The first usable row of a contact creates its entry; a blank display name
					// falls back to that row's number as the name.
					if (contact == null) {
						String name = cursor.getString(1);
						contact = spell(id, Strings.isEmpty(name) ? number : name);
						byId.put(id, contact);
					}
					contact.phones.add(number);
				}
			} finally {
				cursor.close();
			}
		}
		List<ContactEntity> contacts = new ArrayList<ContactEntity>(byId.values());
		Collections.sort(contacts, ORDER);
		return contacts;
	}

	/**
	 * 名字的拼音：每个字一个 T9 首字母，全拼的 T9 串和每个字在其中的起点，排序用的大写拼音。
	 * 英文字母和数字按自身算，其他字符没有拼音。
	 */
	static ContactEntity spell(long id, String name) {
		StringBuilder sortKey = new StringBuilder();
		StringBuilder first = new StringBuilder();
		StringBuilder full = new StringBuilder();
		// One slot per char of the name, including chars that have no pinyin.
		int[] positions = new int[name.length()];
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			String pinyin = pinyin(ch);
			// Recorded before appending, so it is the char's start in full; a char with no pinyin
			// gets the same start as the char after it.
			positions[i] = full.length();
			if (pinyin.length() == 0) {
				// Chars without pinyin go into first as themselves, not as a T9 digit, and add
				// nothing to full.
				first.append(ch);
				sortKey.append(Character.toUpperCase(ch));
				continue;
			}
			// e.g. "张三" gives first "97", full "94264726" and positions {0, 5}.
			first.append(t9(pinyin.charAt(0)));
			for (int j = 0; j < pinyin.length(); j++) {
				full.append(t9(pinyin.charAt(j)));
			}
			sortKey.append(pinyin.toUpperCase());
			// Only non-ASCII chars are followed by a space, so "Tom" sorts as "TOM" while "张三"
			// sorts as "ZHANG SAN" after the trim.
			if (ch >= 128) {
				sortKey.append(' ');
			}
		}
		return new ContactEntity(id, name, new ArrayList<String>(), sortKey.toString().trim(), first.toString(), full.toString(), positions);
	}

	static String pinyin(char ch) {
		if (ch < 128) {
			// ASCII letters and digits count as their own one-letter pinyin; other ASCII, such as
			// spaces and punctuation, has none.
			return Character.isLetterOrDigit(ch) ? String.valueOf(Character.toLowerCase(ch)) : "";
		}
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(ch, FORMAT);
			if (all != null && all.length > 0) {
				// A char with several readings uses only the first.
				return all[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// FORMAT 是合法的组合，不会发生
		}
		return "";
	}

	static char t9(char c) {
		// Maps a lowercase letter to its key through T9, e.g. 's' at index 18 gives '7'; digits
		// and other chars pass through unchanged.
		return c >= 'a' && c <= 'z' ? T9.charAt(c - 'a') : c;
	}

	static String letter(String sortKey) {
		// An empty sortKey, or one starting with a digit or any char outside A to Z, files under
		// "#".
		char c = sortKey.length() > 0 ? sortKey.charAt(0) : '#';
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	void publish(List<ContactEntity> contacts) {
		List<String> sortkeys = new ArrayList<String>();
		List<String> letters = new ArrayList<String>();
		Map<String, Integer> firstIndexer = new HashMap<String, Integer>();
		Map<String, HashMap<String, List<Integer>>> secondIndexer = new HashMap<String, HashMap<String, List<Integer>>>();
		for (int i = 0; i < contacts.size(); i++) {
			ContactEntity contact = contacts.get(i);
			String letter = letter(contact.sortKey);
			sortkeys.add(contact.sortKey);
			letters.add(letter);
			// The list is sorted by letter first, so the first index seen for a letter is where
			// its block begins, e.g. letters "#", "A", "A", "B" give {#=0, A=1, B=3}.
			if (!firstIndexer.containsKey(letter)) {
				firstIndexer.put(letter, i);
			}
			HashMap<String, List<Integer>> heads = secondIndexer.get(letter);
			if (heads == null) {
				heads = new HashMap<String, List<Integer>>();
				secondIndexer.put(letter, heads);
			}
			// 名字的第一个字（中文名即姓）
			String head = contact.name.length() > 0 ? contact.name.substring(0, 1) : "";
			List<Integer> positions = heads.get(head);
			if (positions == null) {
				positions = new ArrayList<Integer>();
				heads.put(head, positions);
			}
			positions.add(i);
		}
		// All five fields are replaced only after the new indexes are complete, so the getters
		// never return a list that disagrees with its indexes.
		mContacts = contacts;
		mSortkeys = sortkeys;
		mFirstLetters = letters;
		mFirstIndexer = firstIndexer;
		mSecondIndexer = secondIndexer;
		if (mListener != null) {
			mListener.onContactLoaded();
		}
	}

	public List<ContactEntity> getContacts() {
		return mContacts;
	}

	public List<String> getSortkeys() {
		return mSortkeys;
	}

	/** 每个位置的联系人的索引字母 */
	public List<String> getAllFirstLetter() {
		return mFirstLetters;
	}

	/** 索引字母 -> 第一个位置 */
	public Map<String, Integer> getFirstIndexer() {
		return mFirstIndexer;
	}

	/** 索引字母 -> 名字的第一个字 -> 位置 */
	public Map<String, HashMap<String, List<Integer>>> getSecondIndexer() {
		return mSecondIndexer;
	}

	/**
	 * T9 查找，返回新的列表，每个命中是一份带匹配信息的副本：3 = 数字串在首字母中，
	 * 2 = 数字串从某个字的全拼开头匹配，1 = 数字串在某个号码中。
	 */
	public List<ContactEntity> matcher(String typed) {
		List<ContactEntity> hits = new ArrayList<ContactEntity>();
		// Scans the published contacts in order, so the hits keep the sorted order.
		for (ContactEntity contact : mContacts) {
			ContactEntity hit = match(contact, typed);
			if (hit != null) {
				hits.add(hit);
			}
		}
		return hits;
	}

	static ContactEntity match(ContactEntity contact, String typed) {
		// The checks run in a fixed order, so a contact yields at most one hit, of the highest
		// type that fits; an empty typed string is found at 0, making every contact a type 3 hit.
		int index = contact.mapingPinYinFirst.indexOf(typed);
		if (index != -1) {
			return contact.hit(3, index, 0);
		}
		int[] positions = contact.pinYinFirstPosition;
		for (int i = 0; i < positions.length; i++) {
			// end is where the next char's pinyin starts, or the end of full for the last char.
			int end = i + 1 < positions.length ? positions[i + 1] : contact.mapingPinYin.length();
			// 只从有拼音的字开头
			if (positions[i] < end && contact.mapingPinYin.startsWith(typed, positions[i])) {
				// e.g. typed "726" on "张三" is not in "97", fails at position 0 but matches at
				// position 5, giving a type 2 hit with nameStart 1.
				return contact.hit(2, i, 0);
			}
		}
		// Reached only when the name matches neither way; the first number containing the digits
		// wins.
		for (int i = 0; i < contact.phones.size(); i++) {
			if (contact.phones.get(i).contains(typed)) {
				return contact.hit(1, 0, i);
			}
		}
		return null;
	}
}
