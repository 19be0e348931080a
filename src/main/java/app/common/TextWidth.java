/*
 * Measures and edits strings by display columns. A character is one column if it is at most '~' or
 * half-width katakana (U+FF61 to U+FF9F), and two columns otherwise. A static initializer reads
 * the device language once and sets the multibyte flag and the charset used for byte conversions.
 * computeRange maps a column window to character indexes and findCut finds where a string passes a
 * column limit; the cut, insert, pad and splice methods build on them and put a space wherever a
 * two-column character is split. widthOfPrefix, and with it displayWidth and columnOfSubstring,
 * counts wide characters as two columns only in a multibyte locale.
 */
package app.common;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

// 文字幅
public final class TextWidth {

	private static boolean isJapanese = false;
	private static boolean isKorean = false;
	private static boolean isChinese = false;
	private static String sstencd = null;	// エンコード
	private static boolean isMultibyte = false;	//　装置の言語は２バイト文字使用

	static {
		// 端末側の言語環境を取得
		String lang = Locale.getDefault().getISO3Language();

		// The locale is read once, when the class loads; "chi" and "zho" are both ISO 639-2 codes
		// for Chinese.
		if (lang.equals("jpn")) {
			isJapanese = true;
			sstencd = "Shift_JIS";
		} else if (lang.equals("kor")) {
			isKorean = true;
			sstencd = "euc-kr";
		} else if (lang.equals("chi") || lang.equals("zho")) {
			isChinese = true;
			sstencd = "big5";
		} else {
			// ISO-8859-1 is the single-byte fallback for any non-CJK locale.
			sstencd = "ISO-8859-1";
		}

		isMultibyte = (isJapanese || isChinese || isKorean);
	}

	// エンコードを求める
	public static final String getEncoding() {
		return sstencd;
	}

	// 端末側の言語環境でマルチバイトが指定されているか否か
	public static final boolean isMultibyte() {
		return isMultibyte;
	}

	// 装置は日本語か否か
	public static final boolean isJapanese() {
		return isJapanese;
	}

	// 装置は韓国語か否か
	public static final boolean isKorean() {
		return isKorean;
	}

	// プレフィクスの幅計算
	private static int widthOfPrefix(String s, int index) {
		// In a multibyte locale "aあb" with index 2 gives 1 + 2 = 3; in any other locale the result
		// is just index.
		int cols = 0;

		if (!isMultibyte()) {
			cols = index;
		} else {
			for (int i = 0; i < index; i++) {
				if (s.charAt(i) <= 0x007E || (0xFF61 <= s.charAt(i) && s.charAt(i) <= 0xFF9F)) {
					// 半角
					cols++;
				} else {
					cols += 2;
				}
			}
		}

		return cols;
	}

	//右寄幅計算
	public static String tailByWidth(String s, int cols) {
		int ii = 0;
		int width = 0;

		if (cols <= 0) {
			return "";
		}

		if (s == null) {
			return "";
		}

		int count = s.length();
		int sum = s.length();
		if (s.length() <= 0) {
			return "";
		}

		// Walks back from the end adding widths, and a wide character that would overshoot cols
		// becomes a leading space. "abあ" with cols 3 gives "bあ", and with cols 1 gives " ". A
		// string narrower than cols comes back whole, unpadded.
		for (ii = count - 1; ii >= 0; ii--) {
			if (s.charAt(ii) > '~' && (0xFF61 > s.charAt(ii) || s.charAt(ii) > 0xFF9F)) {
				width += 2;
			} else {
				width++;
			}
			if (width == cols) {
				return s.substring(ii, sum);	// マルチバイト
			} else if (width > cols) {
				// ２バイト分なので、１カラム分右に移動
				return " " + s.substring(ii + 1, sum);
			}
		}

		return s;
	}

	// 全角・半角混在での文字単位規定カラムの文字得計算
	private static final TextRange computeRange(String s, int intScol, int maxColumns) {
		// Maps the 0-based column window [intScol, intScol + maxColumns) to characters: the start
		// is the first character ending past intScol, and the end is the first character ending
		// past the window. For "aあb", window 1 of width 2 gives [1, 2), the "あ".
		TextRange result = null;

		int ii = 0;
		int occured = 0;
		int spos = -1;
		boolean begins = true;
		boolean begpad = false;
		boolean endpad = false;
		int epos = -1;
		int cols = 0;

		int len = s.length();

		if (intScol < 0) {
			intScol = 0;
		}

		int ezpos = intScol + maxColumns;
		for (ii = 0; ii < len; ii++) {
			char ch = s.charAt(ii);
			int inc = 0;
			// 半角
			if (ch <= 0x007E
					|| (0xFF61 <= ch && ch <= 0xFF9F)) {
				// 半角データ
				inc = 1;
			} else {
				// 全角データ:ETB_FLAG/CAN_FLAGを考慮しない
				inc = 2;
			}

			cols += inc;
			if (begins && intScol < cols) {
				// A wide character whose right half is the window's first column is skipped and
				// padLeft set: "aあb" from column 2 starts at index 2.
				if (inc == 2
						&& (intScol == cols - 1)) {
					spos = ii + 1;
					begpad = true;
				} else {
					spos = ii;
				}
				begins = false;
			}

			// 範囲終端を超えた場合
			if (!begins && ezpos < cols) {
				// A wide character straddling the window end is left out and padRight set, so the
				// caller can use a space for its half inside the window.
				if (inc == 2
						&& (ezpos == cols - 1)) {
					epos = ii;
					endpad = true;
				} else {
					epos = ii;
				}
				occured = 1;
				break;
			}
		}

		if (spos < 0) {
			// 範囲内の文字なし
			result = new TextRange();
			result.startIndex = len;
			result.endIndex = len;
			return result;
		}

		// null means the window starts at the first character and reaches past the end, covering
		// the whole string.
		if (occured == 0 && spos == 0) {
			return null;
		}

		int epos2 = occured == 0 ? len : epos;

		result = new TextRange();
		result.startIndex = spos;
		result.endIndex = epos2;
		result.padLeft = begpad;
		result.padRight = endpad;

		return result;
	}

	// 文字長→カラム数変換
	public static final int displayWidth(String s) {
		return widthOfPrefix(s, s.length());
	}

	// 指定カラム範囲の文字列を得る
	public static final String midByWidth(String s, int startCol, int maxColumns) {
		String linkresult = "";

		// startCol is 0-based here, while cutByWidth and insertWidth subtract 1 first; null, empty
		// or non-positive maxColumns gives "".
		if (maxColumns > 0 && s != null && s.length() > 0) {
			TextRange range = computeRange(s, startCol, maxColumns);

			if (range == null) {
				return s;
			}

			int epos = range.endIndex;
			// The end index is 0 when the first character already crosses the window end, as for
			// "あ" with startCol 0 and maxColumns 1, and the result is "" without padding.
			if (epos <= 0) {
				return "";
			}

			int spos = range.startIndex;
			if (spos < epos) {
				linkresult = s.substring(spos, epos);
			}

			if (range.padLeft && range.padRight) {
				linkresult = " " + linkresult + " ";
			} else if (range.padLeft) {
				linkresult = " " + linkresult;
			} else if (range.padRight) {
				linkresult = linkresult + " ";
			}
		}

		return linkresult;
	}

	// 文字単位の範囲指定
	public static String cutByWidth(String s, int intScol, int maxColumns) {
		// 全角、半角混在の場合に補整のブランクが入る

		if (s == null) {
			return "";
		}

		if (maxColumns <= 0) {
			return s;
		}

		// intScol is 1-based, and a negative value counts as 1; the window's columns are removed
		// and the text on either side is kept.
		TextRange  range = computeRange(s, (intScol < 0 ? 1 : intScol) - 1, maxColumns);

		// A null range means the window covers the whole string, so nothing is left.
		if (range == null) {
			return "";
		}

		StringBuilder linkresult = new StringBuilder();
		int epos = range.endIndex;

		linkresult.append(s.substring(0, range.startIndex));
		if (range.padLeft) {
			linkresult.append(' ');
		}

		int len = s.length();
		if (range.padRight) {
			linkresult.append(' ');
			// Skips the wide character cut at the window end, whose right half survives as the
			// space just appended: "aあb" with intScol 2 and maxColumns 1 gives "a b".
			epos++;
		}
		if (epos < len) {
			linkresult.append(s.substring(epos, len));
		}

		return linkresult.toString();
	}

	// カラム位置算出（１ベース）
	public static int columnOfSubstring(String s, String subString) {
		// Returns the 1-based column of the first occurrence, or 0; "b" in "aあb" is at column 4 in
		// a multibyte locale.
		if (subString.length() == 0) {
			return 0;
		}

		int strIndex = s.indexOf(subString);

		if (strIndex < 0) {
			return 0;	// 文字列に含まれていない
		}

		// 文字長より文字幅を求める
		int col = widthOfPrefix(s, strIndex);

		return col + 1;	// １ベースに変換
	}

	// 文字幅制限
	public static String leftByWidth(String s, int cols) {
		String linkresult = "";

		if (cols <= 0) {
			return linkresult;
		}

		if (s == null || s.length() <= 0) {
			return linkresult;
		}

		// "aあ" with cols 2 gives "a ", the space standing for the cut "あ"; a string that fits is
		// returned unpadded.
		CutPoint cutp = findCut(s, cols);

		if (cutp == null || cutp.beyondEnd) {
			return s;
		}

		if (cutp.index > 0) {
			linkresult = s.substring(0, cutp.index);
		}

		if (cutp.splitWide) {
			linkresult += " ";
		}

		return linkresult;
	}

	// 指定位置への文字挿入
	public static String insertWidth(String str, String subStr, int startCol, int maxColumns) {

		if (str == null) {
			return "";
		}

		if (maxColumns <= 0) {
			return str;
		}

		if (subStr == null || subStr.length() == 0) {
			return str;
		}

		// Replaces the 1-based column window of str with subStr cut to maxColumns columns, keeping
		// the text before and after the window.
		TextRange range = computeRange(str,
				(startCol < 0 ? 1 : startCol) - 1, maxColumns);

		CutPoint cutp = findCut(subStr, maxColumns);

		// When the window covers all of str, only the cut subStr is returned, without a splitWide
		// space.
		if (range == null) {
			if (cutp == null || cutp.beyondEnd) {
				return subStr;
			}

			return subStr.substring(0, cutp.index);
		}

		StringBuilder linkresult = new StringBuilder();
		linkresult.append(str.substring(0, range.startIndex));

		if (range.padLeft) {
			linkresult.append(' ');
		}

		if (cutp == null || cutp.beyondEnd) {
			linkresult.append(subStr);
		} else {
			linkresult.append(subStr.substring(0, cutp.index));
			if (cutp.splitWide) {
				linkresult.append(' ');
			}
		}

		int epos = range.endIndex;
		int len = str.length();
		if (range.padRight) {
			linkresult.append(' ');
			epos = epos + 1;
		}

		if (epos < len) {
			linkresult.append(str.substring(epos, len));	// マルチバイト
		}

		return linkresult.toString();
	}

	// 文字長に関係なく文字の位置間上書き（桁すれを発生させない）
	public static String overwriteWidth(String str, String subStr, int targetIndex, int maxColumns) {

		StringBuilder linkresult = new StringBuilder();

		// Works in characters, not columns: targetIndex is 1-based, with 0 and negative values
		// meaning the first character. "abcdef", "XY", 3, 3 gives "abXY f".
		targetIndex = targetIndex >= 1 ? targetIndex - 1: targetIndex < 0 ? 0 : targetIndex;

		if (maxColumns < 0) {
			maxColumns = 0;
		}

		linkresult.append(str.substring(0, Math.min(targetIndex, str.length())));
		// 桁あふれがある場合は ...
		for (int ii = targetIndex - str.length(); ii > 0; ii--) {
			linkresult.append(' ');
		}

		// A subStr shorter than maxColumns is padded with spaces up to maxColumns.
		linkresult.append(subStr.substring(0, Math.min(maxColumns, subStr.length())));

		int reps = maxColumns - subStr.length();
		while (reps > 0) {
			linkresult.append(' ');
			reps--;
		}

		int gsize = str.length();
		int moved = maxColumns + targetIndex;
		if ((gsize - moved) > 0) {
			// さらに長い文字列の場合
			linkresult.append(str.substring(moved));
		}

		return linkresult.toString();
	}

	// 検出用カットポイント
	public static final CutPoint findCut(String str, int maxColumns) {
		// index is the length of the prefix that fits, and splitWide marks a wide character
		// overshooting by one column, so "abあ" with 3 gives index 2 and splitWide. If everything
		// fits, beyondEnd is set and width holds the total. With maxColumns 0, a wide first
		// character overshoots by two and splitWide stays false.
		CutPoint result = null;

		int len = str.length();
		int epos = -1;
		int cols = 0;

		if (maxColumns < 0) {
			maxColumns = 0;
		}

		boolean endpad = false;
		for (int ii = 0; ii < len; ii++) {
			char ch = str.charAt(ii);
			int inc = 1;
			//半角
			if (ch <= 0x007E
					|| (0xFF61 <= ch && ch <= 0xFF9F)) {
				//半角データ
				inc = 1;
			} else {
				// 全角データ:ETB_FLAG/CAN_FLAGを考慮しない
				inc = 2;
			}

			cols += inc;
			if (maxColumns >= cols){
				continue;
			}

			if (inc == 2
					&& (maxColumns + 1 == cols)) {
				endpad = true;
				epos = ii;
			} else {
				epos = ii;
			}

			break;
		}

		result = new CutPoint();
		if (epos < 0) {
			result.beyondEnd = true;
			result.width = cols;
		} else {
			result.index = epos;
			result.splitWide = endpad;
		}
		return result;
	}

	// パディング
	public static String padToWidth(String str, int maxColumns) {

		if (str == null) {
			return "";
		}

		if (maxColumns <= 0) {
			return "";
		}

		// maxColumns + 1 chars is enough, because each copied character takes at least one column.
		char[] padResult = new char[maxColumns + 1];
		int ii = 0;
		int colsFail = 0;
		int len = str.length();
		int cols = 0;

		for (; ii < len; ii++) {
			char ch = str.charAt(ii);
			int inc = 1;

			if (ch <= 0x007E
					|| (0xFF61 <= ch && ch <= 0xFF9F)) {
				// 半角データ
				inc = 1;

			} else {
				// 全角データ:ETB_FLAG/CAN_FLAGを考慮しない
				inc = 2;
			}

			if (cols + inc > maxColumns) {
				break;
			}
			cols += inc;
			padResult[ii] = ch;
		}

		// "あい" with maxColumns 3 copies "あ" (2 columns, 1 character) and adds 3 - 2 = 1 space,
		// giving "あ ".
		colsFail = maxColumns - cols + ii;
		for (; ii < colsFail; ii++) {
			padResult[ii] = ' ';
		}

		return new String(padResult, 0, colsFail);
	}

	// str文字列にsubStrに指定の文字列を入れ込む
	// startColで指定されたカラム位置にsubStr文字列を再配置する
	public static String spliceWidth(String str, String subStr, int startCol, int maxColumns) {
		if (str == null) {
			return "";
		}

		if (subStr == null || maxColumns <= 0) {
			return str;
		}

		// str is cut at column startCol - 1, subStr is fitted to maxColumns columns and inserted
		// there, and the rest of str follows: "abcd", "XY", 3, 2 gives "abXYcd".
		int strCep = startCol - 1;

		CutPoint cutp = null;
		CutPoint scutp = null;

		cutp = findCut(str, strCep);
		scutp = findCut(subStr, maxColumns);

		StringBuilder linkresult = new StringBuilder();

		// strCep までに文字列の終端がある場合

		if (cutp == null || cutp.beyondEnd) {
			linkresult.append(str);
			// A str narrower than startCol - 1 is padded up to that column: "ab" with startCol 5
			// gets two spaces.
			for (int ii = cutp.width; ii < strCep; ii++) {
				linkresult.append(' ');
			}
		} else {
			if (cutp.index > 0) {
				linkresult.append(str.substring(0, cutp.index));
			}
			if (cutp.splitWide) {
				linkresult.append(' ');
			}
		}

		// subStrの内容を際限し記録
		if (scutp == null || scutp.beyondEnd) {
			linkresult.append(subStr);
			for (int ii = scutp.width; ii < maxColumns; ii++) {
				linkresult.append(' ');
			}
		} else {
			if (scutp.index > 0) {
				linkresult.append(subStr.substring(0, scutp.index));
			}
			if (scutp.splitWide) {
				linkresult.append(' ');
			}
		}

		// strの残りの内容を再記録（strより短い場合は出てこない）
		if (cutp == null || cutp.beyondEnd) {
			// なにもしない
		} else {
			int epos = cutp.index;
			int len = str.length();

			// A wide character cut at the insertion point is dropped, with one space before subStr
			// and one after.
			if (cutp.splitWide) {
				// 片側余分に出力
				epos = epos + 1;
				linkresult.append(' ');
			}

			if (epos < len) {
				linkresult.append(str.substring(epos, len));
			}
		}
		return linkresult.toString();
	}

	// 長さによるバイト調整
	public static int paddedWidthOf(String paded, String unpadded, int inputStringLength,
			boolean willAllFill) {

		// Returns how many characters of unpadded fit in the byte length, in the locale charset,
		// of paded's first inputStringLength characters, with leftByWidth using that byte count as
		// a column limit.
		if (inputStringLength < 0) {
			return 0;
		}

		if (inputStringLength > paded.length()) {
			inputStringLength = paded.length();
		}

		// 幅を求める
		int widthDiff = displayWidth(paded) - displayWidth(unpadded);
		// paded "abc", unpadded "ab" and length 3 widen unpadded to "ab ", which is three bytes in
		// ISO-8859-1 and gives 3.
		if (widthDiff > 0) {
			StringBuilder sb = new StringBuilder(unpadded);
			int ii = widthDiff;

			// スペースを追加
			for (; ii > 0; ii--) {
				sb.append(' ');
			}
			unpadded = sb.toString();
		}

		byte[] paddedBytes;
		try {
			paddedBytes = paded.substring(0, inputStringLength).getBytes(sstencd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			paddedBytes = null;
		}

		String rdat = leftByWidth(unpadded, paddedBytes.length);

		int result = rdat.length();
		if (!willAllFill && result > 0) {
			// 全角の切断で補ったスペースは数えない
			if (rdat.charAt(result - 1) == ' ' && unpadded.charAt(result - 1) != ' ') {
				result--;
			}
		}

		return result;
	}

	// 幅の差分を求める
	public static int widthDifference(String paddedString, String unpadded) {

		int result = 0;
		// When unpadded is wider, paddedWidthOf's widening step does nothing, because its width
		// difference is then negative.
		int widthDiff = displayWidth(unpadded) - displayWidth(paddedString);
		if (widthDiff > 0) {
			result = paddedWidthOf(paddedString, unpadded, paddedString.length(), false);
		} else {
			result = unpadded.length();
		}

		return result;
	}

	// 先頭の１バイトを得る
	public static int firstByteValue(String str) {
		int ret = 0;

		try {
			// For a double-byte character only the lead byte is returned; an unsupported charset
			// gives 0.
			byte[] result = str.substring(0, 1).getBytes(sstencd);
			ret = result[0]
					& 0x00FF;	// マイナス値にしない
		} catch (UnsupportedEncodingException e) {
		}

		return ret;
	}

	// 半角１バイトの文字を得る
	public static String byteToString(int pb) {
		byte[] bp = new byte[1];
		bp[0] = (byte)pb;
		String ret = "";

		try {
			// Decodes the low 8 bits of pb as one byte in the locale charset; an unsupported
			// charset gives "".
			ret = new String(bp, sstencd);
		} catch (UnsupportedEncodingException e) {
		}

		return ret;
	}

	// 特殊文字のチェック
	public static boolean isSignChar(char pb) {
		switch (pb) {
		case '+':
		case '-':
		case '*':
		case '/':
		case '.':
		case ',':
			return true;
		default:
			return false;
		}
	}

	// 数字かチェック
	public static boolean isDigit(char pb) {
		return (pb >= '0' && pb <= '9');
	}

	// 半角文字判定
	public static final boolean isNarrowChar(char ch) {
		return ch <= '~' || (0xFF61 <= ch && ch <= 0xFF9F);
	}

	// The names the controls and the blob vectors use for isMultibyte, displayWidth, leftByWidth
	// and midByWidth.




}
