/*
 * Parses a decimal int into a Holder; on NumberFormatException, which null text also raises, it
 * stores 0 and returns false.
 */
package app.common;

import com.prirara.java.elemnts.Holder;

public class IntParser {
	public static boolean tryParseInt(String text, Holder<Integer> out) {
		Integer obj = out.value;
		boolean result;

		try {
			obj = Integer.parseInt(text);
			result = true;
		} catch (NumberFormatException ex) {
			obj = 0;
			result = false;
		}

		out.value = obj;

		return result;
	}

}
