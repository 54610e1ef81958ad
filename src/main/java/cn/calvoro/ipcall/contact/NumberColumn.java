/*
 * Reads all phone numbers stored for one contact id from the contacts provider, in row order.
 */
package cn.calvoro.ipcall.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个联系人的全部号码。
 */
public class NumberColumn {
	final ContentResolver mResolver;

	NumberColumn(ContentResolver resolver) {
		mResolver = resolver;
	}

	public static NumberColumn create(Context ctx) {
		return new NumberColumn(ctx.getContentResolver());
	}

	/** 从不返回 null；没有号码时是空列表 */
	public List<String> query(long contactId) {
		List<String> numbers = new ArrayList<String>();
		// The id is bound as a selection argument and rows are ordered by row id; numbers come
		// back as stored, without the space and dash stripping that ContactLoader applies.
		Cursor cursor = mResolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, Phone._ID);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return numbers;
	}
}
