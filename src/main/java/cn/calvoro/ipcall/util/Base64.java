/*
 * Encodes bytes as Base64 over a given 64-character table with '=' padding, and decodes the
 * standard alphabet back to bytes.
 */
package cn.calvoro.ipcall.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 without line breaks. encode(String, String) groups the bits the same way over another
 * table of 64 characters.
 */
public class Base64 {

	private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] encodeToByte(byte[] data) {
		return encode(data, STANDARD).getBytes();
	}

	public static String encode(String data, String table) {
		return encode(data.getBytes(), table);
	}

	private static String encode(byte[] data, String table) {
		// Four output chars per started group of three bytes, e.g. 4 bytes give 8.
		StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			out.append(table.charAt((n >> 18) & 63));
			out.append(table.charAt((n >> 12) & 63));
			// A final group of one byte writes two '=' and one of two bytes writes one, so the
			// output length is always a multiple of four.
			out.append(i + 1 < data.length ? table.charAt((n >> 6) & 63) : '=');
			out.append(i + 2 < data.length ? table.charAt(n & 63) : '=');
		}
		return out.toString();
	}

	/**
	 * Decodes standard Base64, skipping white space; null on bad input.
	 */
	public static byte[] decodeFromByte(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
		int n = 0;
		int bits = 0;
		boolean end = false;
		for (byte b : data) {
			if (b == '\r' || b == '\n' || b == ' ' || b == '\t') {
				continue;
			}
			if (b == '=') {
				end = true;
				continue;
			}
			int v = STANDARD.indexOf(b);
			// Any data char after a '=' makes the input invalid.
			if (v < 0 || end) {
				return null;
			}
			n = (n << 6) | v;
			bits += 6;
			// A byte is written once 8 bits are pending; leftover padding bits of a final group
			// are dropped, and high bits shifted out of n are never read.
			if (bits >= 8) {
				bits -= 8;
				out.write((n >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
