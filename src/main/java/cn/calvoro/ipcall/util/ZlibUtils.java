package cn.calvoro.ipcall.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib工具类
 * 
 */
public final class ZlibUtils {

	private ZlibUtils() {
		// 默认的构造方法
	}

	/**
	 * 解压缩
	 * 
	 * @param data
	 * @return 返回一个解压缩后的字节数组
	 * @throws DataFormatException
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException, IOException {
		byte[] output = null;
		Inflater decompresser = new Inflater();
		ByteArrayOutputStream o = null;
		try {
			decompresser.setInput(data);
			// The input length is only the starting capacity, and the stream grows as the output
			// needs.
			o = new ByteArrayOutputStream(data.length);
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				// 数据不完整时无法继续解压
				if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					// Without this check, a truncated stream or one that needs a preset dictionary
					// would loop forever, since inflate keeps returning 0.
					throw new DataFormatException("incomplete zlib data");
				}
				o.write(buf, 0, i);
			}
			o.close();
			output = o.toByteArray();
		} finally {
			// end() frees the native zlib memory, so it runs even when inflating throws.
			decompresser.end();
			closeQuietly(o);
		}
		return output;
	}

	/**
	 * 压缩
	 * 
	 * @param data
	 * @return 返回一个压缩后的字节数组
	 * @throws IOException
	 */
	public static byte[] compress(byte[] data) throws IOException {
		byte[] output = null;
		Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION);
		ByteArrayOutputStream o = null;
		try {
			compresser.setInput(data);
			// finish() must come before the loop. Without it, deflate never writes the stream
			// trailer, finished() stays false and the loop spins.
			compresser.finish();
			o = new ByteArrayOutputStream(data.length);
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int i = compresser.deflate(buf);
				o.write(buf, 0, i);
			}
			output = o.toByteArray();
		} finally {
			compresser.end();
			closeQuietly(o);
		}
		return output;
	}

	/**
	 * Unconditionally close a <code>InputStream</code>.
	 * <p>
	 * Equivalent to {@link InputStream#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param input
	 *            the InputStream to close, may be null or already closed
	 */
	static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	/**
	 * Unconditionally close an <code>OutputStream</code>.
	 * <p>
	 * Equivalent to {@link OutputStream#close()}, except any exceptions will be
	 * ignored. This is typically used in finally blocks.
	 * 
	 * @param output
	 *            the OutputStream to close, may be null or already closed
	 */
	static void closeQuietly(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}
}
