/*
 * Reads one contact's photo from the contacts provider and decodes it to a bitmap.
 */
package cn.calvoro.ipcall.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.Contacts;

import java.io.IOException;
import java.io.InputStream;

/**
 * 联系人的照片。
 */
public class PhotoColumn {
	final ContentResolver mResolver;

	PhotoColumn(ContentResolver resolver) {
		mResolver = resolver;
	}

	public static PhotoColumn create(Context ctx) {
		return new PhotoColumn(ctx.getContentResolver());
	}

	/** 没有照片（或 id <= 0）时返回 null */
	public Bitmap query(long contactId) {
		if (contactId <= 0) {
			return null;
		}
		// The stream is null when the contact has no photo, which the check below turns into a
		// null result.
		InputStream in = Contacts.openContactPhotoInputStream(mResolver, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
		if (in == null) {
			return null;
		}
		try {
			// decodeStream itself gives null for data it cannot decode; the stream is closed in
			// either case.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// 读完了，关闭失败无关紧要
			}
		}
	}
}
