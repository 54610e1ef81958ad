/*
 * Appends lines of UTF-8 text to a log file on external storage, can add a time stamp line, and
 * can delete the file.
 */
package cn.calvoro.ipcall.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.os.Environment;

/**
 * The debug log file, <sdcard>/ipcall/log.txt. Never throws.
 */
public class LogUtil {

	public static File getFile() {
		return new File(Environment.getExternalStorageDirectory(), "ipcall/log.txt");
	}

	/**
	 * Writes a time line.
	 */
	public static void t() {
		w("---- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/**
	 * Synchronized together with clear, so a write and a delete never interleave; each call opens
	 * the file for appending and closes it again.
	 */
	public static synchronized void w(String text) {
		try {
			File file = getFile();
			// Creates the folder on the first write; when storage is missing, the open below
			// throws and the catch drops it.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				out.write((text + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Exceptions.ignore(e);
		}
	}

	public static synchronized void clear() {
		getFile().delete();
	}
}
