/*
 * Converts Gregorian years to Japanese era names and era years, and reads an era out of formatted
 * text. The static tables eraSymbols and eraStartDates share one index per era, in ascending start
 * order. Slot 0 is a fallback for years before the first era, and only the first eraCount slots
 * are searched. loadEras fills the spare slots and raises eraCount. parseEraYear finds a marker
 * control character in a format string, takes the matching token from the text with extractToken,
 * and matches it against the era symbols in parseEraStartYear.
 */
package app.common;

// 和暦表現
public class JapaneseCalendar {

	// 有効な年号数（loadErasで追加される）
	private static int eraCount = 6;
	private static String[] weekdayNames = {
		"   ", "日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日"
	};

	private static String[] monthNames = {
		"", " 1月", " 2月", " 3月", " 4月", " 5月", " 6月" ,
		" 7月", " 8月", " 9月", "10月", "11月", "12月"
	};

	// index 0:一文字表現 1:小文字表現 2:漢字表示
	private static String[][] eraSymbols = {
		{"?", "?", "????"}, {"M", "m", "明治"}, {"T", "t", "大正"}, {"S", "s", "昭和"},
		{"H", "h", "平成"}, {"R", "r", "令和"}, {"?", "?", "？？"}, {"?", "?", "？？"},
		{"?", "?", "？？"}
	};

	// index 0:西暦 1:月 2:日 3:年内通算日
	private static int[][] eraStartDates = {
			{1, 1, 1, 1}, {1868, 9, 8, 252}, {1912, 6, 30, 212}, {1926, 12, 25, 359},
			{1989, 1, 8, 8}, {2019, 5, 1, 121}, {0, 0, 0, 0}, {0, 0, 0, 0},
			{0, 0, 0, 0}
	};

	// 曜日名取得
	public static String[] getWeekdayNames() {
		return weekdayNames;
	}

	// 曜日名取得（日付に対応）
	public static String weekdayName(int day) {
		// Index 0 holds a blank name; days 1 to 7 map Sunday to Saturday, and any other value
		// falls back to index 0.
		int sub = 0;
		if (day < 0 || day > 7) {
			sub = 0;
		} else {
			sub = day;
		}
		return weekdayNames[sub];
	}

	// 月名取得
	public static String monthName(int month) {
		int sub = 0;
		if (month < 0 || month > 12) {
			sub = 0;
		} else {
			sub = month;
		}
		return monthNames[sub];
	}

	// 年号フラグ取得
	private static int markerFlags(String eraText, int offset) {
		// Returns the code of the first marker found at or after offset (1, 2 or 4), or 0 if there
		// is none; parseEraStartYear uses the code as a column width.
		int flags = 0;

		for (int ii = offset; ii < eraText.length(); ii++) {
			if (eraText.charAt(ii) == '\u0017') {
				// ETB_FLAG
				// 半角１文字指定
				flags = 1;
			} else if (eraText.charAt(ii) == '\u0018') {
				// CAN_FLAG
				// 全角１文字指定
				flags = 2;
			} else if (eraText.charAt(ii) == '\u0019') {
				// EM_FLAG
				// 漢字表示
				flags = 4;
			}

			if (flags > 0) {
				break;
			}
		}

		return flags;
	}

	// 年号年求値
	public static int eraYear(int year, int doy) {
		int ii = 0;
		int nen = 0;

		if (year < 1 || doy < 1) {
			nen = 0;
		} else {
			// Walks down from the newest era to the last one starting in or before year; slot 0
			// starts in year 1, so the loop stops for any year of 1 or more.
			for (ii = eraCount - 1; year < eraStartDates[ii][0]; ii--);
			// In an era's first year, days before its start day belong to the previous era: 2019
			// with day 100 gives 2019 - 1989 + 1 = 31, and day 121 gives 1.
			if (year == eraStartDates[ii][0] && doy < eraStartDates[ii][3]) {
				ii--;
			}
			nen = year - eraStartDates[ii][0] + 1;
		}

		return nen;
	}

	// 年号名求値
	public static String eraName(int year, int doy, boolean isKanji) {
		int ii = 0;
		// Uses the same era search as eraYear; a year or day below 1 selects the placeholder
		// symbols in slot 0.
		if (year < 1 || doy < 1) {
			ii = 0;
		} else {
			for (ii = eraCount - 1; year < eraStartDates[ii][0]; ii--);
			if (year == eraStartDates[ii][0] && doy < eraStartDates[ii][3]) {
				ii--;
			}
		}

		return isKanji ? eraSymbols[ii][2] : eraSymbols[ii][0];
	}

	// 年号の開始西暦年求値
	private static int parseEraStartYear(String eraText, int markerFlag) {
		int ii = eraCount - 1;
		String zvalu = eraText;

		// Flag 1 compares the token with the one-letter symbol in either case, so "H" gives 1989.
		// Flags 2 and 4 cut both the token and the kanji name to that many columns, so 2 matches
		// the first kanji and 4 matches both. The loop stops before slot 0.
		if (markerFlag > 0) {
			if (markerFlag > 1) {
				zvalu = TextWidth.leftByWidth(eraText, markerFlag);
			}
			// 年号指定文字を引数からサーチ
			for (; ii > 0; ii--) {
				if (markerFlag == 1) {
					if (zvalu.equals(eraSymbols[ii][0]) || zvalu.equals(eraSymbols[ii][1])) {
						break;
					}
				} else if (markerFlag > 1) {
					if (zvalu.equals(TextWidth.leftByWidth(eraSymbols[ii][2], markerFlag))) {
						break;
					}
				}
			}
		}
		if (ii > 0) {
			return eraStartDates[ii][0];
		}

		// With no era matched, any first character other than a space or '?' gives 0.
		zvalu = zvalu.substring(0, 1);
		if (zvalu.equals(" ") || zvalu.equals("?")) {
			// 空白または?で始まる場合は1
			return 1;
		}

		return 0;
	}

	// 和暦区切求値
	private static String extractToken(String eraText, String tokenText, int offset) {
		// offset indexes eraText and offset + shift indexes the format. A wide text character
		// against a narrow format character moves the format one extra place, because the wide
		// character fills two columns. Text "あH" with format "xx" plus U+0017 returns "H"; a
		// format with no marker returns null.
		int shift = 0;
		int found = 0;

		// 区切りトークンへの移動
		while (true) {
			int pos = offset + shift;
			if (pos >= tokenText.length()) {
				return null;
			}
			if (tokenText.charAt(pos) == '\u0017'
					|| tokenText.charAt(pos) == '\u0018') {
				// ETB_FLAG/CAN_FLAG
				found = 1;
				break;
			}
			if (tokenText.charAt(pos) == '\u0019') {
				// 漢字和暦
				found = 2;
				break;
			}
			// 全角文字に対して書式側が半角の場合は書式位置を進める
			if (offset < eraText.length()
					&& !TextWidth.isNarrowChar(eraText.charAt(offset))
					&& TextWidth.isNarrowChar(tokenText.charAt(pos))) {
				shift++;
			}

			offset++;	// シフト
		}

		// found is the length of the era token that starts at offset.
		return eraText.substring(offset, offset + found);
	}

	// 和暦抽出
	public static int parseEraYear(String outerText, String eraFormat) {
		int year = 0;
		// Returns the Gregorian start year of the era found in the text, or 0 when the format has
		// no marker or no era matches.
		String eraStr = extractToken(outerText, eraFormat, 0);
		if (eraStr == null) {
			return 0;
		}
		int eraFlag = markerFlags(eraFormat, 0);
		if (eraFlag == 0) {
			return 0;
		}
		year = parseEraStartYear(eraStr, eraFlag);

		return year;
	}

	// 追加年号限日付情報ロード
	public static void loadEras(String eraText) {
		int ii = 0;
		String[] ymd;
		// Entries are separated by ';' and read year/month/day,day-of-year,symbols: the first
		// symbol character is the one-letter form, the second the lowercase form and the rest the
		// kanji name.
		String[] df = eraText.split(";");

		for (ii = 0; ii < df.length; ii++) {
			// eraYear's downward search needs each loaded era to start after those before it. A
			// non-numeric date or day field makes Integer.parseInt throw NumberFormatException out
			// of this method.
			if (df[ii].length() > 0 && eraCount < eraSymbols.length) {
				String[] elements = df[ii].split(",");
				if (elements.length == 3
						&& elements[0].length() > 0
						&& elements[1].length() > 0
						&& elements[2].length() > 0) {
					ymd = elements[0].split("/");
					if (ymd.length == 3
							&& ymd[0].length() > 0
							&& ymd[1].length() > 0
							&& ymd[2].length() > 0) {
						// Valid entries go into the next free slot at eraCount, so skipped or
						// empty entries use no slot; only three spare slots exist.
						eraSymbols[eraCount][0] = elements[2].substring(0, 1);
						eraSymbols[eraCount][1] = elements[2].substring(1, 2);
						eraSymbols[eraCount][2] = elements[2].substring(2);
						eraStartDates[eraCount][0] = Integer.parseInt(ymd[0]);
						eraStartDates[eraCount][1] = Integer.parseInt(ymd[1]);
						eraStartDates[eraCount][2] = Integer.parseInt(ymd[2]);
						eraStartDates[eraCount][3] = Integer.parseInt(elements[1]);
						// Each call adds to eraCount, so a later call appends after the eras
						// already loaded.
						eraCount++;
					}
				}
			}
		}
	}
}
