/*
 * Converts between Date values and day-first text in the US locale. parseDate first tries
 * SimpleDateFormat with "dd/MM/yyyy HH:mm:ss"; when that throws, it splits the text on slash,
 * space, colon or dash and builds the date from the numeric parts. formatDate formats with the
 * given pattern. When SimpleDateFormat throws a RuntimeException, it builds four known patterns by
 * hand from calendar fields, using padTwo for two-digit fields.
 */
package app.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DateUtils {

	public static java.util.Date parseDate(String selectedDate) {
		java.util.Date cDate;
		java.text.SimpleDateFormat dateFormat;
		// The epoch is what comes back when the pattern fails on an empty string.
		cDate = new java.util.Date(0);
		try {
			dateFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.US);
			cDate = dateFormat.parse(selectedDate);
		} catch (Exception ex) {
			if (selectedDate.length() > 0) {
				char[] delimit = { '/', ' ', ':', '-' };
				// Fallback for text the pattern rejects. For example, "5-3-1999 7:08" splits into
				// 5, 3, 1999, 7, 8, giving 5 March 1999 07:08:00, because the Date constructor
				// counts years from 1900 and months from 0. Missing time parts default to 0. Fewer
				// than three parts, or a non-numeric part, throws out of the method.
				String[] parts = selectedDate.split("[" + Pattern.quote(new String(delimit)) + "]", -1);
				cDate = new java.util.Date(Integer.parseInt(parts[2]) - 1900, Integer.parseInt(parts[1]) - 1,
						Integer.parseInt(parts[0]), parts.length > 3 ? Integer.parseInt(parts[3]) : 0,
						parts.length > 4 ? Integer.parseInt(parts[4]) : 0, parts.length > 5 ? Integer.parseInt(parts[5]) : 0);
			}
		}
		return cDate;
	}

	/**
	 * Formats date fields like 5/3/99 to read 05/03/99 for convenience.
	 * 
	 * @param value Value to format.
	 * @return Formated value.
	 */
	private static String padTwo(int value) {
		String result;
		if (value > 9) {
			result = Integer.valueOf(value).toString();
		} else {
			result = "0" + value;
		}
		return result;
	}

	public static String formatDate(java.util.Date date, String format) {
		String result;
		try {
			// An invalid pattern makes the SimpleDateFormat constructor throw
			// IllegalArgumentException, which the catch below handles for four known patterns.
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
			result = dateFormat.format(date);
		} catch (RuntimeException ex) {
			if (format.equals("dd/MM/yyyy HH:mm:ss")) {
				result = padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.DAY_OF_MONTH, date, false)) + "/"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MONTH, date, false)) + "/"
						+ com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.YEAR, date, false) + " "
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.HOUR_OF_DAY, date, false)) + ":"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MINUTE, date, false)) + ":"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.SECOND, date, false));
			} else if (format.equals("HH:mm:ss.f")) {
				// 'f' is not a SimpleDateFormat pattern letter, so this format always arrives
				// here. The fraction is milliseconds rounded to tenths: 345 ms gives .3, and 360
				// ms gives .4.
				result = padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.HOUR_OF_DAY, date, false)) + ":"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MINUTE, date, false)) + ":"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.SECOND, date, false)) + ".";
				if (com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MILLISECOND, date, false) % 100 > 50) {
					result += (com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MILLISECOND, date, false) / 100 + 1);
				} else {
					result += com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MILLISECOND, date, false) / 100;
				}
			} else if (format.equals("dd/MM/yyyy")) {
				result = padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.DAY_OF_MONTH, date, false)) + "/"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MONTH, date, false)) + "/"
						+ com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.YEAR, date, false);
			} else if (format.equals("HH:mm:ss")) {
				result = padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.HOUR_OF_DAY, date, false)) + ":"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.MINUTE, date, false)) + ":"
						+ padTwo(com.prirara.java.elemnts.DateUtils.getCalendarField(Calendar.SECOND, date, false)) + ".";
			} else {
				// Any other failing pattern prints the exception message and gives an empty
				// string.
				System.out.println(ex.getMessage());
				result = "";
			}
		}
		return result;
	}
}
