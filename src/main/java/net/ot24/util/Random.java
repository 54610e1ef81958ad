package net.ot24.util;

public final class Random {
	static final java.util.Random sRandom = new java.util.Random();

	Random() {
	}

	/**
	 * Uniform over all 32-bit values, negative ones included.
	 */
	public static int nextInt() {
		return sRandom.nextInt();
	}
}
