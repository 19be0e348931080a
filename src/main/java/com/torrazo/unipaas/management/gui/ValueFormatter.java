/*
 * Converts field values between their stored form and the text a picture shows, and checks typed
 * text. All the differently named format and parse methods funnel into toDisplay or toInternal,
 * which switch on the picture's FieldType; dates and times then go through formatDate and
 * parseDate or formatTime and parseTime, whose masks are made of YYYY, YY, MM, DD or HH, MM, SS
 * plus literals. Day numbers become java.time dates by offsetting them by EPOCH_DAY_NUMBER. One
 * shared instance comes from getInstance, and its date separator is seen by every caller until
 * releaseInstance drops it.
 */
package com.torrazo.unipaas.management.gui;

import app.common.FieldType;
import app.data.view.DecimalNumber;

import com.prirara.java.elemnts.Bounds;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

/**
 * Converts field values between their internal form and the text shown by a picture, and back
 * from typed text. Internal forms: a number, a date (its day number, 1 = 0001/01/01, 0 = empty)
 * and a time (seconds from midnight) are the hex form of a DecimalNumber; a logical is "1" or "0";
 * alpha text is kept as it is.
 */
public class ValueFormatter {

	/** Parts of a date; weekDay and weekday are the same day of the week, 1 = Sunday. */
	public static class DateParts {
		public int year, month, day, dayOfYear, weekDay, weekday;
	}

	/**
	 * Hours are not wrapped at 24: splitSeconds(90000) gives hour 25, minute 0, second 0.
	 */
	public static class TimeParts {
		public int hour, minute, second;
	}

	// day number of 1970/01/01
	private static final long EPOCH_DAY_NUMBER = 719163;

	private static ValueFormatter instance;

	/**
	 * Replaces each '/' of a date mask when formatting; parsing accepts any non-digit in that
	 * place, so it does not depend on this.
	 */
	private char dateSeparator = '/';

	/**
	 * Synchronized so two threads asking at once get the same instance.
	 */
	public static synchronized ValueFormatter getInstance() {
		if (instance == null)
			instance = new ValueFormatter();
		return instance;
	}

	/**
	 * The next getInstance builds a new instance, whose separator is back to '/'.
	 */
	public static synchronized void releaseInstance() {
		instance = null;
	}

	// ---- logical values ----

	/** True for the internal true value "1". */
	public static boolean isTrueFlag(String value) {
		// Strict: only "1", after trimming, is true, so "T" or "TRUE" give false here though
		// toBoolean accepts them.
		return value != null && value.trim().equals("1");
	}

	/** True for typed or stored true text: 1, T, TRUE, Y, YES in any case. */
	public static boolean toBoolean(String value) {
		if (value == null)
			return false;
		String v = value.trim().toUpperCase();
		return v.equals("1") || v.equals("T") || v.equals("TRUE") || v.equals("Y") || v.equals("YES");
	}

	private static boolean isFalseText(String value) {
		String v = value.trim().toUpperCase();
		// Blank text counts as false, so an empty typed logical is stored as "0".
		return v.equals("0") || v.equals("F") || v.equals("FALSE") || v.equals("N") || v.equals("NO") || v.length() == 0;
	}

	// ---- the two conversions all named forms go through ----

	/** The text the picture shows for an internal value; null stays null. */
	public String toDisplay(String value, Picture pic) {
		// A missing picture passes the value through untouched, as does any FieldType not handled
		// below.
		if (value == null || pic == null)
			return value;
		FieldType type = pic.getType();
		if (type == FieldType.NUMERIC)
			return new DecimalNumber(value).toDisplayString(pic);
		if (type == FieldType.DATE)
			return formatDate(new DecimalNumber(value).intValue(), pic.getPattern());
		if (type == FieldType.TIME)
			return formatTime(new DecimalNumber(value).intValue(), pic.getPattern());
		if (type == FieldType.BOOLEAN) {
			String text = isTrueFlag(value) ? "True" : "False";
			int len = pic.getDisplayLength();
			// Cut to the display length: length 1 gives "T" or "F", length 4 gives "True" or
			// "Fals", and 0 keeps the whole word.
			return len > 0 && len < text.length() ? text.substring(0, len) : text;
		}
		if (type == FieldType.ALPHA || type == FieldType.UNICODE)
			return maskAlpha(value, pic, false);
		return value;
	}

	/** The internal value of text typed under the picture, or null when the picture rejects it. */
	public String toInternal(String text, Picture pic) {
		if (text == null || pic == null)
			return text;
		FieldType type = pic.getType();
		if (type == FieldType.NUMERIC)
			return new DecimalNumber(text, pic, 0).toHex();
		if (type == FieldType.DATE) {
			int day = parseDate(text, pic.getPattern(), 0);
			// An empty date, day 0, is still stored; only -1 means the text was rejected.
			return day < 0 ? null : numberToInternal(day);
		}
		if (type == FieldType.TIME) {
			int seconds = parseTime(text, pic.getPattern());
			return seconds < 0 ? null : numberToInternal(seconds);
		}
		if (type == FieldType.BOOLEAN) {
			if (toBoolean(text))
				return "1";
			// Text that is neither a true nor a false word is rejected with null.
			return isFalseText(text) ? "0" : null;
		}
		if (type == FieldType.ALPHA || type == FieldType.UNICODE)
			return maskAlpha(text, pic, true);
		return text;
	}

	/**
	 * Alpha text under an alpha picture: each character in its position's case (U upper, L lower; a
	 * # position takes digits), the picture's literals shown between them, or passed over in typed
	 * text; null when a typed character does not fit its position.
	 */
	private static String maskAlpha(String text, Picture pic, boolean typed) {
		String positions = pic.getBufferString();
		StringBuilder sb = new StringBuilder();
		// Stops when either the picture or the text runs out, so literals after the last character
		// are not shown and text longer than the picture is dropped; e.g. under positions "##-##"
		// the display of "1234" is "12-34", and typed "12-34" or "1234" both give "1234", since a
		// literal is passed over only when the typed character equals it.
		for (int at = 0, i = 0; at < pic.getFilledLength() && i < text.length(); at++) {
			if (pic.isSignificantAt(at)) { // a literal
				if (!typed)
					sb.append(positions.charAt(at));
				else if (text.charAt(i) == positions.charAt(at))
					i++;
				continue;
			}
			char c = pic.mapCase(text.charAt(i), at);
			// A character that does not fit its position rejects typed text, but in display mode
			// it is shown as it is.
			if (c == 0 && typed)
				return null;
			sb.append(c == 0 ? text.charAt(i) : c);
			i++;
		}
		return sb.toString();
	}

	private static String numberToInternal(int value) {
		DecimalNumber num = new DecimalNumber();
		num.setInt(value);
		return num.toHex();
	}

	// ---- internal to display, as callers name it ----

	public String formatText(String value, String list, Picture pic, int compIdx, boolean keepLength) {
		return toDisplay(value, pic);
	}

	public String formatDisplay(String value, String list, Picture pic, boolean choice, int compIdx, boolean inList) {
		return toDisplay(value, pic);
	}

	public String formatByType(String value, String list, Picture pic, boolean choice, int compIdx, boolean trim,
							   boolean inList) {
		String text = toDisplay(value, pic);
		// Trimmed after formatting; a null result stays null.
		return trim && text != null ? text.trim() : text;
	}

	public String formatTextWithFlag(String value, String list, Picture pic, boolean choice, int compIdx,
									 boolean inList) {
		return toDisplay(value, pic);
	}

	public String formatWithMask(String value, Picture pic, boolean trim) {
		return toDisplay(value, pic);
	}

	public String formatKeyed(String value, Picture pic, int compIdx, boolean trim) {
		return toDisplay(value, pic);
	}

	/** The plain text of an internal value of the given type, with no picture. */
	public String format(String value, String list, FieldType type, int compIdx, boolean keepLength) {
		if (value == null)
			return null;
		// These three all come out as the plain integer of the stored number, e.g. a date as its
		// day number.
		if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME)
			return Integer.toString(new DecimalNumber(value).intValue());
		// Any stored logical other than "1" prints as "0".
		if (type == FieldType.BOOLEAN)
			return isTrueFlag(value) ? "1" : "0";
		return value;
	}

	// ---- display to internal, as callers name it ----

	public String format(String text, String list, Picture pic, int compIdx, char contentType) {
		return toInternal(text, pic);
	}

	public String toInternal(String text, String list, Picture pic, int compIdx, char contentType) {
		return toInternal(text, pic);
	}

	public String formatWithFill(String text, String list, Picture pic, int compIdx, char contentType) {
		return toInternal(text, pic);
	}

	public String formatWithDecimals(String text, Picture pic, int compIdx) {
		return toInternal(text, pic);
	}

	public String formatTrimmed(String text, Picture pic) {
		// text must not be null: it is trimmed before toInternal's null check.
		return toInternal(text.trim(), pic);
	}

	public String formatTextByKey(String text, Picture pic, int compIdx) {
		return toInternal(text, pic);
	}

	/** The day, second or whole number of typed text under the picture; -1 when rejected. */
	public int parseWithFormat(String text, Picture pic, String buffer, int compIdx) {
		FieldType type = pic.getType();
		// compIdx serves as the date mode here; numbers and other types take the toInternal route
		// and its integer value.
		if (type == FieldType.DATE)
			return parseDate(text, pic.getPattern(), compIdx);
		if (type == FieldType.TIME)
			return parseTime(text, pic.getPattern());
		String internal = toInternal(text, pic);
		return internal == null ? -1 : new DecimalNumber(internal).intValue();
	}

	public int parseNumeric(char[] text, int length, Picture pic, char[] buffer, int compIdx) {
		// Only the first length characters of text are read; buffer is taken whole.
		return parseWithFormat(new String(text, 0, length), pic, new String(buffer), compIdx);
	}

	/** Seconds of a typed time under the picture; -1 when rejected. */
	public int countMatchedChars(String text, Picture pic, boolean shortForm) {
		return parseTime(text, pic.getPattern());
	}

	public int stringToTime(String text, Picture pic, boolean shortForm) {
		return parseTime(text, pic.getPattern());
	}

	// ---- dates ----

	public DateParts createDateParts() {
		return new DateParts();
	}

	public TimeParts createTimeParts() {
		return new TimeParts();
	}

	/** Fills the parts of a day number; day number 0 gives all parts 0. */
	public void fillDateParts(DateParts parts, int dayNumber, boolean alwaysGregorian, int mode) {
		// Negative day numbers are treated like 0.
		if (dayNumber <= 0) {
			parts.year = parts.month = parts.day = parts.dayOfYear = parts.weekDay = parts.weekday = 0;
			return;
		}
		// Day 719163 is epoch day 0, 1970/01/01; day 1 is 0001/01/01.
		LocalDate date = LocalDate.ofEpochDay(dayNumber - EPOCH_DAY_NUMBER);
		parts.year = date.getYear();
		parts.month = date.getMonthValue();
		parts.day = date.getDayOfMonth();
		parts.dayOfYear = date.getDayOfYear();
		// DayOfWeek counts Monday as 1 and Sunday as 7; % 7 + 1 turns that into Sunday 1, Monday
		// 2, Saturday 7.
		parts.weekDay = parts.weekday = date.getDayOfWeek().getValue() % 7 + 1;
	}

	public void splitDate(DateParts parts, int dayNumber, boolean alwaysGregorian, int mode) {
		fillDateParts(parts, dayNumber, alwaysGregorian, mode);
	}

	/**
	 * The day number of a date; a month past its end rolls over into the next year. Returns 0 for
	 * an invalid year and 1000000000 for a day past the end of its month (the evaluator's callers
	 * step the day back until the date is valid).
	 */
	public int dateSerial(int year, int month, int day, int mode, boolean alwaysGregorian) {
		if (year < 1)
			return 0;
		// Months past 12 or below 1 roll the year: month 13 gives January of the next year, month
		// 0 December of the previous one.
		LocalDate first = LocalDate.of(year, 1, 1).plusMonths(month - 1);
		// Checked against the rolled month, so (2023, 2, 29) gives 1000000000.
		if (day > first.lengthOfMonth())
			return 1000000000;
		// A day of 0 or less steps back from the first: day 0 gives the last day of the month
		// before.
		LocalDate date = first.plusDays(day - 1);
		return (int) (date.toEpochDay() + EPOCH_DAY_NUMBER);
	}

	public int toDays(int year, int month, int day, int mode, boolean alwaysGregorian) {
		return dateSerial(year, month, day, mode, alwaysGregorian);
	}

	/** The text of a day number under a date mask of YYYY, YY, MM, DD and literal characters. */
	public String formatDateSlice(String buffer, int length, int dayNumber, String mask, int mode) {
		String text = formatDate(dayNumber, mask);
		// Only cut to length, never padded when shorter.
		return text.length() > length ? text.substring(0, length) : text;
	}

	private String formatDate(int dayNumber, String mask) {
		DateParts parts = createDateParts();
		fillDateParts(parts, dayNumber, false, 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mask.length(); ) {
			// YYYY is tested before YY so a four-letter year is not read as two two-digit years;
			// parseDate does the same.
			if (mask.startsWith("YYYY", i)) {
				sb.append(pad(parts.year, 4));
				i += 4;
			} else if (mask.startsWith("YY", i)) {
				sb.append(pad(parts.year % 100, 2));
				i += 2;
			} else if (mask.startsWith("MM", i)) {
				sb.append(pad(parts.month, 2));
				i += 2;
			} else if (mask.startsWith("DD", i)) {
				sb.append(pad(parts.day, 2));
				i += 2;
			} else {
				char c = mask.charAt(i++);
				// Only '/' becomes the separator; other literals are copied as they are.
				sb.append(c == '/' ? dateSeparator : c);
			}
		}
		return sb.toString();
	}

	/**
	 * The day number of text typed under a date mask; an empty date gives 0, a date that does not
	 * exist or text that does not fit the mask gives -1. A two-digit year is taken in 1900-1999
	 * from 30 on and in 2000-2029 below.
	 */
	public int parseDate(String text, String mask, int mode) {
		if (text == null)
			return -1;
		int year = 0, month = 0, day = 0, pos = 0;
		boolean shortYear = false;
		for (int i = 0; i < mask.length(); ) {
			int len;
			char field;
			if (mask.startsWith("YYYY", i)) {
				len = 4;
				field = 'Y';
			} else if (mask.startsWith("YY", i)) {
				len = 2;
				field = 'Y';
				shortYear = true;
			} else if (mask.startsWith("MM", i)) {
				len = 2;
				field = 'M';
			} else if (mask.startsWith("DD", i)) {
				len = 2;
				field = 'D';
			} else {
				// A literal consumes one non-digit if there is one; a digit there is left for the
				// next field, so "1231" under "MM/DD" reads month 12 and day 31.
				if (pos < text.length() && !Character.isDigit(text.charAt(pos)))
					pos++;
				i++;
				continue;
			}
			int start = pos;
			// Reads up to len digits and stops early at a non-digit: "1/5" under "MM/DD" gives
			// month 1 and day 5.
			while (pos < text.length() && pos - start < len && Character.isDigit(text.charAt(pos)))
				pos++;
			int value = pos > start ? Integer.parseInt(text.substring(start, pos)) : 0;
			if (field == 'Y')
				year = value;
			else if (field == 'M')
				month = value;
			else
				day = value;
			i += len;
		}
		// Text left over after the mask gives -1, while trailing spaces pass because the length
		// compared is that of the trimmed text.
		if (pos < text.trim().length())
			return -1;
		// Blank text reads all zeros and is the empty date; a partial date such as a month with
		// day 0 fails the check below.
		if (year == 0 && month == 0 && day == 0)
			return 0;
		if (shortYear)
			year += year < 30 ? 2000 : 1900;
		if (year < 1 || month < 1 || month > 12 || day < 1 || day > LocalDate.of(year, month, 1).lengthOfMonth())
			return -1;
		return (int) (LocalDate.of(year, month, day).toEpochDay() + EPOCH_DAY_NUMBER);
	}

	public void setDateSeparator(char separator) {
		dateSeparator = separator;
	}

	public void setPosition(char separator) {
		setDateSeparator(separator);
	}

	public char getPosition() {
		return dateSeparator;
	}

	public int getCurrentDate(boolean utc) {
		// Without utc, today in the system default time zone.
		LocalDate today = utc ? LocalDate.now(ZoneOffset.UTC) : LocalDate.now();
		return (int) (today.toEpochDay() + EPOCH_DAY_NUMBER);
	}

	// ---- times ----

	public int toSeconds(int hours, int minutes, int seconds) {
		// No range check: toSeconds(25, 0, 0) is 90000.
		return hours * 3600 + minutes * 60 + seconds;
	}

	public static void splitSeconds(TimeParts parts, int seconds) {
		parts.hour = seconds / 3600;
		// E.g. 45000 seconds: hour 12, minute 750 % 60 = 30, second 0.
		parts.minute = seconds / 60 % 60;
		parts.second = seconds % 60;
	}

	public int getCurrentTime(boolean utc) {
		LocalTime now = utc ? LocalTime.now(ZoneOffset.UTC) : LocalTime.now();
		return now.toSecondOfDay();
	}

	public int getCurrentPreciseTime(boolean utc) {
		LocalTime now = utc ? LocalTime.now(ZoneOffset.UTC) : LocalTime.now();
		// Milliseconds since midnight, below 86400000, so the int cannot overflow.
		return (int) (now.toNanoOfDay() / 1000000);
	}

	/** The text of seconds under a time mask of HH, MM, SS and literal characters. */
	public String formatTimeSlice(String buffer, int length, int seconds, String mask, int mode, boolean shortForm) {
		String text = formatTime(seconds, mask);
		return text.length() > length ? text.substring(0, length) : text;
	}

	private String formatTime(int seconds, String mask) {
		TimeParts parts = createTimeParts();
		splitSeconds(parts, seconds);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mask.length(); ) {
			if (mask.startsWith("HH", i)) {
				sb.append(pad(parts.hour, 2));
				i += 2;
			} else if (mask.startsWith("MM", i)) {
				sb.append(pad(parts.minute, 2));
				i += 2;
			} else if (mask.startsWith("SS", i)) {
				sb.append(pad(parts.second, 2));
				i += 2;
			} else {
				// Every literal is copied; the date separator is not applied to times.
				sb.append(mask.charAt(i++));
			}
		}
		return sb.toString();
	}

	/** Seconds of text typed under a time mask; -1 when it does not fit or is out of range. */
	private int parseTime(String text, String mask) {
		if (text == null)
			return -1;
		int[] parts = new int[3];
		int pos = 0;
		for (int i = 0; i < mask.length(); ) {
			// Slot 0, 1 or 2 for hour, minute or second; anything else is a literal.
			int slot = mask.startsWith("HH", i) ? 0 : mask.startsWith("MM", i) ? 1 : mask.startsWith("SS", i) ? 2 : -1;
			if (slot < 0) {
				if (pos < text.length() && !Character.isDigit(text.charAt(pos)))
					pos++;
				i++;
				continue;
			}
			int start = pos;
			while (pos < text.length() && pos - start < 2 && Character.isDigit(text.charAt(pos)))
				pos++;
			// A field with no digits counts as 0, so "12" under "HH:MM" gives 43200.
			parts[slot] = pos > start ? Integer.parseInt(text.substring(start, pos)) : 0;
			i += 2;
		}
		if (pos < text.trim().length() || parts[1] > 59 || parts[2] > 59) // any two-digit hour, as FieldValidator takes it
			return -1;
		return toSeconds(parts[0], parts[1], parts[2]);
	}

	private static String pad(int value, int digits) {
		// Longer numbers are not cut: pad(12345, 4) gives "12345".
		StringBuilder sb = new StringBuilder(Integer.toString(value));
		while (sb.length() < digits)
			sb.insert(0, '0');
		return sb.toString();
	}

	// ---- lists, ranges and placements ----

	/** The entry equal to the value, ignoring case, or else the only entry it starts. */
	public String findBestMatch(ArrayList<String> list, String value) {
		// list and value must not be null.
		String found = null;
		boolean ambiguous = false;
		for (String item : list) {
			// An exact match returns at once, even after a prefix match was found.
			if (item.trim().equalsIgnoreCase(value.trim()))
				return item;
			// Only value is trimmed here; with ["Apple", "Apricot"], "ap" matches both and gives
			// null, while "app" gives "Apple".
			if (item.toUpperCase().startsWith(value.trim().toUpperCase())) {
				if (found != null)
					ambiguous = true;
				found = item;
			}
		}
		return ambiguous ? null : found;
	}

	/** The first entry the value starts, ignoring case; null when none. */
	public String findPrefixMatch(ArrayList<String> list, String value) {
		// A null list gives null; when several entries match, the first in list order wins.
		if (list != null)
			for (String item : list)
				if (item.toUpperCase().startsWith(value.trim().toUpperCase()))
					return item;
		return null;
	}

	/** The value itself when it falls in one of the "from-to" ranges; null when in none. */
	public String findRangeMatch(ArrayList<String> ranges, String value) {
		if (ranges != null)
			for (String range : ranges) {
				int dash = range.indexOf('-');
				// A range with no dash is a single value, with both bounds the same.
				String from = dash < 0 ? range : range.substring(0, dash);
				String to = dash < 0 ? range : range.substring(dash + 1);
				// Compares text, not numbers, and value is not trimmed: "10" falls inside "1-5"
				// because it sorts between "1" and "5".
				if (value.compareTo(from.trim()) >= 0 && value.compareTo(to.trim()) <= 0)
					return value;
			}
		return null;
	}

	/** An alpha value filled up to the size with the pad character, as a range bound. */
	public static String createValue(String value, FieldType type, char padChar, int size) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		// Pads on the right only; a value already as long as size is returned unchanged; e.g.
		// ("AB", 'Z', 4) gives "ABZZ".
		while (sb.length() < size)
			sb.append(padChar);
		return sb.toString();
	}

	/** A placement "x,y,width,height"; missing parts are 0. */
	public static Bounds parsePlacement(String value) {
		int[] v = new int[4];
		// E.g. "10,20" gives 10, 20, 0, 0; parts after the fourth are ignored, and each one read
		// must be an integer or parseInt throws NumberFormatException.
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length && i < 4; i++)
			v[i] = Integer.parseInt(parts[i].trim());
		return new Bounds(v[0], v[1], v[2], v[3]);
	}
}
