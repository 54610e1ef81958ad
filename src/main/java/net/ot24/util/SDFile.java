/*
 * Opens a file under /sdcard/ for reading, writing or both, as the mode flag selects, and turns
 * most I/O failures into unchecked exceptions. A write mode deletes any existing file and creates
 * it again before opening the output stream, so writing starts from an empty file. close releases
 * whichever streams were opened.
 */
package net.ot24.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDFile {
	// OpenFlag
	public static final int MODE_READ_ONLY = 0;
	public static final int MODE_WRITE_ONLY = 1;
	public static final int MODE_READ_WRITE = 2;

	FileInputStream mIns;
	FileOutputStream mOuts;

	File mFile;

	public SDFile(String path, int openFlag) {
		mFile = new File("/sdcard/" + path);
		boolean in, out;
		in = out = false;

		switch (openFlag) {
		case MODE_READ_ONLY:
			in = true;
			break;
		case MODE_WRITE_ONLY:
			out = true;
			break;
		case MODE_READ_WRITE:
			in = true;
			out = true;
			break;
		default:
			// Any other flag is rejected before the file is touched.
			throw new IllegalArgumentException("flag:" + openFlag);
		}

		if (in) {
			try {
				// Read-write opens a file that is not there yet as a new one.
				if (out && !mFile.exists()) {
					mFile.createNewFile();
				}
				mIns = new FileInputStream(mFile);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		if (out) {
			if (!mFile.exists()) {
				try {
					mFile.createNewFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			try {
				if (mFile.exists()) {
					mFile.delete();
					try {
						mFile.createNewFile();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				mOuts = new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Each stream is closed in its own try block, so a failure on one does not stop the other from
	 * being closed.
	 */
	public void close() {
		if (mOuts != null)
			try {
				mOuts.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (mIns != null)
			try {
				mIns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Needs a write mode, and writes the first len bytes of data.
	 */
	public void write(byte[] data, int len) {
		try {
			mOuts.write(data, 0, len);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void write(short[] data) {
		// Writes two bytes per short, low byte first.
		write(shortToByte(data), data.length * 2);
	}

	/**
	 * Returns the count given by FileInputStream.read, which is -1 at end of file, or 0 when
	 * reading throws.
	 */
	public int read(byte[] data) {
		int readed = 0;
		try {
			readed = mIns.read(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return readed;
	}

	/**
	 * Splits each short little-endian, e.g. 0x1234 becomes the bytes 0x34 then 0x12, so the output
	 * is twice the input length.
	 */
	byte[] shortToByte(short[] input) {
		int index;
		int iterations = input.length;

		byte[] buffer = new byte[input.length * 2];

		int byte_index = 0;
		for (index = 0; index != iterations; ++index) {

			buffer[byte_index] = (byte) (input[index] & 0x00FF);
			buffer[byte_index + 1] = (byte) ((input[index] & 0xFF00) >> 8);

			++byte_index;
			++byte_index;
		}

		return buffer;
	}
}
