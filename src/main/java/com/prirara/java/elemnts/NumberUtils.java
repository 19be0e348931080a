/*
 * Number helpers: an unsigned widening of an int, e.g. -1 gives 4294967295, and radix parsing
 * handed to TextUtils.
 */
package com.prirara.java.elemnts;

public class NumberUtils {

	/** The 32 bits of value read as an unsigned number. */
	public static long toUnsignedLong(int value) {
		return value & 0xFFFFFFFFL;
	}

	/** The number the digits of text give in the radix, e.g. "01F4" in 16 gives 500. */
	public static int parseInt(String text, int radix) {
		return TextUtils.parseInt(text, radix);
	}
}
