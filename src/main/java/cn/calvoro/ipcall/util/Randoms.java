/*
 * Makes random values: an int from 0 to 65535 inclusive, its decimal string, and a random UUID
 * string.
 */
package cn.calvoro.ipcall.util;

import java.util.Random;
import java.util.UUID;

public final class Randoms {

	Randoms() {
	}

	public static String nextIntString() {
		return Integer.toString(nextInt());
	}

	public static int nextInt() {
		return new Random().nextInt(0x10000);
	}

	public static String guid() {
		return UUID.randomUUID().toString();
	}
}
