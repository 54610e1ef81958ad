/*
 * Loads a raw resource of the given context as text.
 */
package cn.calvoro.ipcall.util;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

public class ResourceUtils {

	private Context mContext;

	public ResourceUtils(Context context) {
		mContext = context;
	}

	/**
	 * The raw resource as UTF-8 text; "" when it can't be read.
	 */
	public String getStringFromRawResource(int rawId) {
		try {
			InputStream in = mContext.getResources().openRawResource(rawId);
			try {
				// Reuses FileUtils.readAll; any failure, a missing resource id included, is caught
				// below and gives an empty string.
				return new String(FileUtils.readAll(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Exceptions.ignore(e);
			return "";
		}
	}
}
