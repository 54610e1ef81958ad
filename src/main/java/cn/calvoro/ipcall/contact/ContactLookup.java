/*
 * Finds, through the contacts provider's phone lookup, the contacts whose numbers match a given
 * number, returning their ids and display names.
 */
package cn.calvoro.ipcall.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import cn.calvoro.ipcall.util.Strings;

/**
 * 按号码查联系人。
 */
public class ContactLookup {
	static final String[] COLUMNS = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };
	final ContentResolver mResolver;

	ContactLookup(ContentResolver resolver) {
		mResolver = resolver;
	}

	public static ContactLookup create(Context ctx) {
		return new ContactLookup(ctx.getContentResolver());
	}

	/**
	 * 每个有这个号码的联系人一行，有 display_name 列；从不返回 null，没有时是空的 Cursor。
	 */
	public Cursor getContacts(String number) {
		Cursor cursor = null;
		if (Strings.notEmpty(number)) {
			// Uri.encode escapes the number so characters such as '#' or '/' stay inside the path
			// segment.
			cursor = mResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), COLUMNS, null, null, null);
		}
		// An empty number and a null provider result both give an empty cursor with the same
		// columns.
		return cursor != null ? cursor : new MatrixCursor(COLUMNS);
	}
}
