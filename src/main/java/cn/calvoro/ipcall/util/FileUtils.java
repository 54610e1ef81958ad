/*
 * Reads and writes whole files as UTF-8 text and tells whether external storage is mounted;
 * readAll drains any stream into a byte array, and ResourceUtils uses it as well.
 */
package cn.calvoro.ipcall.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.os.Environment;

public class FileUtils {

	public static boolean isSDCardReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String readFileToString(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The whole file is decoded at once, so it must fit in memory; the finally closes the
			// stream even when reading or decoding throws.
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	public static void writeStringToFile(File file, String text) throws IOException {
		// Opening without append truncates an existing file before anything is written.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads 4 KB at a time until read returns -1 and leaves the stream open: the caller closes it.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bytes.write(buf, 0, len);
		}
		return bytes.toByteArray();
	}
}
