/*
 * Static string helpers for overwriting, splicing, trimming, padding, hex conversion, literal
 * replacement, wildcard conversion and separator escaping. replaceEach and indexOfEarliest do the
 * multi-term scan beneath escapeSpecial, escapeAll and unescapeItem; truncate relies on
 * skipSpacesBefore; padLeft shares one static padding cache.
 */
package app.common;

import java.util.ArrayList;
import java.util.regex.Pattern;

import com.prirara.java.elemnts.Holder;

/**
 *TextUtils holds operations required for strings
 */
public class TextUtils {
	/**
	 * replaces segment in text
	 */
	public static String replaceSegment(String text, int updatePos,
			String replText, int replPos , int replLen) {
		// Overwrites rather than inserts: keeps text up to updatePos, adds at most replLen chars
		// of replText from replPos, then resumes text at updatePos + replLen. E.g. "abcdef", 2,
		// "XY", 0, 2 gives "ab" + "XY" + "ef".
		StringBuilder updText = new StringBuilder(text.substring(0, updatePos));
		if (replPos + replLen < replText.length())
			updText.append(replText.substring(replPos, replPos + replLen));
		else
			updText.append(replText.substring(replPos));
		if (text.length() - updatePos - replLen > 0)
			updText.append(text.substring(updatePos + replLen));
		return updText.toString();
	}

	/**
	 * skip spaces before position returns their position 
	 * @return -1 if pos is beyond the text, else the position of the first of the spaces before pos
	 */
	public static int skipSpacesBefore(String text, int pos) {
		char ch;
		if (pos <= 0)
			return pos;
		if (pos > text.length())
			return -1;
		// For "123 5" and pos 4 the space at index 3 moves pos to 3, then '3' stops the scan.
		while ((pos > 0) && ((ch = text.charAt(pos - 1)) == ' '))
			pos--; 
		return pos;
	}

	public static String trimTrailing(String text) {
		// Only spaces are removed; null or empty text is returned as is, and an all-space string
		// becomes empty.
		if ((text != null) && (text.length() != 0)){
			int i = text.length() - 1;
			while ((i >= 0) && (text.charAt(i) == ' ')) {
				i--;
			}
			i++;
			if (i < text.length())
				text = text.substring(0, i);
		}
		return text;
	}


	protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();


	/** converts given text to hex string, if size is 2 then the low byte of
	    each char in original text is converted to 2 hex digits;
	    for char 'ש' the returned hex string is "E9". If size is 4
	    the returned string is "00E9" */
	public static String toHex(String text, int size) {
		int i;
		CommonUtils.assertTrue(size == 2 || size == 4);
		char[] lengthTxt = text.toCharArray();
		char[] hexEquivalentID = new char[text.length() * size];
		if (size == 2) {
			for (i = 0; i < text.length(); i++) {
				// Only the low byte is kept, so 'A' (0x41) becomes "41", or "0041" with size 4;
				// any higher byte is dropped.
				int current = lengthTxt[i] & 0xFF;	          		
				hexEquivalentID[i * 2]  = hexDigits[current >>> 4 ];
				hexEquivalentID[i * 2+1] = hexDigits[current & 0xF ];
			}
		} else {
			for (i = 0; i < text.length(); i++) {
				int current = lengthTxt[i] & 0xFF;
				hexEquivalentID[i * 4]  = '0';
				hexEquivalentID[i * 4+1] = '0';
				hexEquivalentID[i * 4+2]  = hexDigits[current >>> 4 ];
				hexEquivalentID[i * 4+3] = hexDigits[current & 0xF ];
			}
		}
		return new String(hexEquivalentID);
	}

	public static String spliceInto(String paramName, int column, String splice, int start, int len) {
		StringBuilder paramNameBuilder  = new StringBuilder(paramName.length() + len);
		// Copies paramName up to column, then len chars of splice, then paramName from the
		// builder's length, so the splice overwrites as many chars: "abcdef", 2, "XY", 0, 2 gives
		// "abXYef". In Japanese mode a paramName shorter than column becomes column spaces.
		if (TextWidth.isJapanese() && paramName.length() < column) {
			for (int i = 0; i < column; i++)
				paramNameBuilder.append(' ');
		} else
			paramNameBuilder.append(paramName.substring(0, column));
		paramNameBuilder.append(splice.substring(start, start + len));
		// A tail position past paramName makes substring throw; the exception is caught and
		// nothing more is appended.
		try {
			paramNameBuilder.append(paramName.substring(paramNameBuilder.length()));
		} catch (Exception ex) { }
		return paramNameBuilder.toString();
	}

	/**
	 * Run of spaces reused by padLeft; it only grows, by appending, so its prefix stays all
	 * spaces.
	 */
	private static String paddingCache = null;
	public static String padLeft(String s, int maxlen) {
		// Appends spaces after s until it reaches maxlen, e.g. "ab" with 5 gives "ab   "; a longer
		// s is returned unchanged, not cut.
		int diff = maxlen - s.length();
		if (diff > 0) {
			if ((paddingCache == null) || paddingCache.length()<diff)
				paddingCache = repeatAppend(paddingCache,' ',diff);
			StringBuilder sb = new StringBuilder(maxlen);
			sb.append(s);
			sb.append(paddingCache, 0, diff);
			return sb.toString();
		} else {
			return s;
		}
	}

	public static void copyChars(char[] dst, int valOff, char[] src, int srcOff, int length) {
		// Stops at length chars or at the end of either array, so an overrun copies less instead
		// of throwing.
		while ((length > 0) && (valOff < dst.length) && (srcOff < src.length)) {
			dst[valOff] = src[srcOff];
			length--;
			valOff++;
			srcOff++;
		}
	}

	public static String insertChars(String text, int updatePos, char insertChar, int repetitions) {
		// Inserted chars overwrite the text after updatePos instead of shifting it: "abcdef", 1,
		// 'x', 2 gives "a" + "xx" + "def", keeping the length unless the run passes the end.
		StringBuilder updText = new StringBuilder(text.substring(0, updatePos));
		while (repetitions > 0) {
			updText.append(insertChar);
			repetitions--;
		}
		if (updText.length() < text.length())
			updText.append(text.substring(updText.length()));
		return updText.toString();
	}

	public static String substringFrom(String templateOff, String startText) {
		String operatorName;
		// Returns the tail from the first match, e.g. "a=b" with "=" gives "=b", or null when
		// absent.
		int operatorStartPos = templateOff.indexOf(startText);
		if (operatorStartPos < 0) 
			return null;
		else {
			operatorName = templateOff.substring(operatorStartPos);
			return operatorName;
		}
	}
	public static String[] splitBy(String text, String seperator) {
		// A one-char separator is matched literally; a longer one becomes a character class, so
		// each of its chars splits alone: "a;b,c" with ";," gives a, b, c. Limit -1 keeps trailing
		// empty strings.
		if (seperator.length() == 1)
			return text.split(Pattern.quote(seperator), -1);
		else {
			return text.split("[" + seperator + "]",-1);
		}
	}

	public static void fillChars(char[] dst, int valOff, char insertChar, int repetitions) {
		while ((repetitions > 0) && (valOff < dst.length)) {
			dst[valOff] = insertChar;
			repetitions--;
			valOff++;
		}
	}

	public static StringBuilder reverse(StringBuilder sb) {
		// StringBuilder.reverse works in place, so the caller's builder is reversed too; the
		// returned builder is a separate one.
		String str = sb.reverse().toString();
		char[] chars = str.toCharArray();
		return new StringBuilder(new String(chars));
	}

	public static String trimLeading(String text) {
		int len = text == null ? 0 : text.length();
		if (text != null && len != 0) {
			int i = 0;
			while ((i < len) && (text.charAt(i) == ' ')) {
				i ++; 							
			}

			if (i > 0) 
				text = text.substring(i);
		}
		return text;
	}

	/**
	 * strips delimiter from start and end of String
	 * @param text the text to strip
	 * @param delimiter the delimiter to remove
	 * @return the text after removing delimiter
	 */
	public static String stripDelimiter(String text, String delimiter) {
		if (text.startsWith(delimiter))
			text = text.substring(delimiter.length());
		if (text.endsWith(delimiter))
			text = text.substring(0, text.length() - delimiter.length());
		// Whatever remains empty becomes null: "''" with "'" strips both quotes and returns null.
		if (text.length() == 0)
			text = null;
		return text;
	}

	public static String repeatAppend(String text, char charToRepeat, int times) {
		StringBuilder sb = new StringBuilder(text==null?"":text);
		for (int i=0;i<times;i++)
			sb.append(charToRepeat);
		return sb.toString();
	}

	public static String replaceAll(String text, String str2Replace,
			String replStr) {
		StringBuilder sb;
		String curChar;
		int prevPos = 0;

		// Literal, non-regex replacement from left to right; replaced text is not rescanned, e.g.
		// "a-b-c", "-", "+" gives "a+b+c".
		if (text.indexOf(str2Replace) == -1)
			return text;

		sb = new StringBuilder(text.length());
		int nextPos = text.indexOf(str2Replace); 
		while(nextPos != -1) {
			curChar = text.substring(prevPos, prevPos + nextPos - prevPos);
			sb.append(curChar + replStr);
			prevPos = nextPos + str2Replace.length();
			nextPos = text.indexOf(str2Replace, prevPos);
		}
		sb.append(text.substring(prevPos));
		return sb.toString();
	}

	

	public static String convertWildcards(String text2Convert, int length,
			char _wildChar) {
		String text = com.prirara.java.elemnts.TextUtils.padRight(text2Convert, length, ' ');
		StringBuilder convStr = new StringBuilder(length);
		boolean escapeMode = false;
		boolean finished = false;
		for (int i = 0; i < length; i++) {
			switch (text.charAt(i)) {
			case '?':
				convStr.append(_wildChar);
				escapeMode = false;
				break;
			// An unescaped '*' fills the remaining width with _wildChar and ends the scan: "ab*"
			// with length 5 asks appendRepeated for 3 more.
			case '*': {
				if (!escapeMode) {
					convStr = com.prirara.java.elemnts.TextUtils.appendRepeated(convStr, _wildChar, (length - convStr.length()));
					finished = true;
				} else {
					convStr.append(text.charAt(i));
				}
				escapeMode = false;
				break;
			}
			case '\\': {
				// A backslash is dropped only when it precedes '*', a backslash or the end and is
				// not itself escaped: \* yields *, \\ yields \, while \a keeps both chars.
				boolean lastEscaped = i+1 >= length || text.charAt(i+1) == '*' || text.charAt(i+1) == '\\';
				if (escapeMode || !lastEscaped) {
					convStr.append(text.charAt(i));
				}
				escapeMode = !escapeMode;
				break;
			}
			default:
				convStr.append(text.charAt(i));
				escapeMode = false;
			}
			if (finished)
				break;
		}
		return com.prirara.java.elemnts.TextUtils.trimTrailing(convStr.toString(), '\0');
	}

	public static String replaceEach(String text, String[] searchList,
			String[] replacementList) {
		// Works on a copy because indexOfEarliest nulls out terms that no longer occur, leaving
		// the caller's array intact.
		String[] tmpSearchList = new String[searchList.length];
		System.arraycopy(searchList, 0, tmpSearchList, 0, searchList.length);
		StringBuilder sb;
		int prevPos = 0;
		Holder<Integer> selectedElementHolder = new Holder<Integer>(0);
		int nextPos = indexOfEarliest(text, tmpSearchList, 0, selectedElementHolder); 
		boolean eof = nextPos == -1;
		int selectedElement = selectedElementHolder.value;
		if (eof)
			return text;
		sb = new StringBuilder(text.length());
		// Each round replaces the earliest match among all terms and resumes after it, so
		// replacements are never rescanned.
		while(nextPos != -1) {
			String subStr = text.substring(prevPos, prevPos + nextPos - prevPos);
			sb.append(subStr + replacementList[selectedElement]);
			prevPos = nextPos + tmpSearchList[selectedElement].length();
			selectedElementHolder = new Holder<Integer>(selectedElement);
			nextPos = indexOfEarliest(text, tmpSearchList, prevPos, selectedElementHolder);
			selectedElement = selectedElementHolder.value;
		}
		sb.append(text.substring(prevPos));
		return sb.toString();
	}

	/**
	 * Returns the smallest match position at or after startPos and stores its index in
	 * selectedElement, or -1 in both when none matches; ties keep the lower index. A term missing
	 * from startPos cannot appear later, so nulling it skips it in later rounds.
	 */
	private static int indexOfEarliest(String text, String[] searchList, int startPos, Holder<Integer> selectedElement) {
		int min = -1;
		for (int i=0;i<searchList.length;i++) {
			if (searchList[i] == null)
				continue;
			int pos = text.indexOf(searchList[i], startPos);
			if (pos == -1) 
				searchList[i] = null;
			else {
				if ((pos < min) || (min == -1)) {
					selectedElement.value = i;
					min = pos;
				}
			}
		}
		if (min > -1)
			return min;
		else {
			selectedElement.value = -1;
			return -1;
		}
	}

	public static String replaceNth(String text, String findStr, int index,
			String replacementText) {
		// index counts matches from 1; a null replacement leaves text unchanged.
		int searchStrLen = findStr.length();
		if (replacementText == null)
			return text;
		int startFrom = 0;
		int pos = startFrom;
		int occurences = 0;
		while ((occurences < index) && (pos != -1)) {
			// Later searches start past the previous match, so matches never overlap: "a_b_c",
			// "_", 2, "-" finds 1, then 3, giving "a_b-c".
			pos = text.indexOf(findStr, pos + (occurences == 0 ? 0 : searchStrLen)); //initial wise don't add search string - only for next occurrence
			occurences++; 
		}
		if (pos == -1)
			return text;
		else {
			StringBuilder text4ReplaceUnderline = new StringBuilder();
			text4ReplaceUnderline.append(text.substring(0, pos));				 
			text4ReplaceUnderline.append(replacementText);
			text4ReplaceUnderline.append(text.substring(pos + searchStrLen,
					pos + searchStrLen + (text.length() - pos - searchStrLen)));
			return text4ReplaceUnderline.toString();	
		}
	}

	public static String escapeSpecial(String text, char fromB) {
		// Parallel tables for backslash, hyphen and comma in raw, backslash-escaped and HTML
		// numeric-reference forms; fromB picks source and target table, and other codes leave text
		// unchanged.
		String [] special = {"\\","-",",",};
		String [] doubleMagic = {"\\\\","\\-","\\,",};
		String [] htmlCodes = {new String("&#092;"),new String("&#045;"),new String("&#044;"),};
		switch (fromB) {
		case '\001':
			text = replaceEach(text, special, htmlCodes);
			break;
		// Escaped to raw; since the earliest match wins, the text \\- becomes \- because the
		// escaped backslash at 0 is taken before the \- at 1.
		case '\005' :
			text = replaceEach(text,doubleMagic,special);
			break;
		case '\002' :
			text = replaceEach(text,doubleMagic, htmlCodes);
			break;
		case '\004' :
			text = replaceEach(text, htmlCodes,doubleMagic);
			break;
		case '\003' :
			text = replaceEach(text, htmlCodes,special);
			break;
		default:
			break;
		}

		return text;
	}
	
	public static void escapeAll(ArrayList<String> text, char fromB) {
		int len = text != null ? text.size() : 0;
		for (int i=0;i<len;i++)
			text.set(i, escapeSpecial(text.get(i), fromB));
	}


	/** truncate the string at given position without taking account trailing spaces found before the 
	 * given position. Therefore if the text is "123 5" and the size to truncate at is 4 then the 
	 * result is "123" not "123 " */
	public static String truncate(String text, int size) {
		// Math.min keeps pos within the text, so skipSpacesBefore never returns -1 here.
		return text.substring(0, skipSpacesBefore(text, Math.min(size, text.length())));
	}
	
	
	/**
	 * checks if text is RTF and in such case converts to plain text
	 * @param text checked text
	 * @return converted text
	 */
	public static String convertIfNeeded(String text) {
		if (RtfParser.isRtf(text)) {
			RtfParser rtfParser = new RtfParser();
			StringBuilder RtfUnFormatted = new StringBuilder("");
			rtfParser.parse(text, RtfUnFormatted);
			text = RtfUnFormatted.toString();
		}
		return text;
	}


	public static String padLeftWith(String text, int numOfPaddings,
			char paddingChar) {
		// Prepends one char per round until text reaches numOfPaddings: "7", 3, '0' gives "007";
		// longer text is unchanged.
		while (numOfPaddings > text.length()) {
			text = paddingChar + text;
		}
		return text;
	}


	/** Turns the escaped forms \\, \- and \, of a list item back into \, - and ,. */
	public static String unescapeItem(String text) {
		return escapeSpecial(text, '\005');
	}

	/** Removes every occurrence of ch from text. */
	public static String deleteChar(String text, char ch) {
		return text.replace(String.valueOf(ch), "");
	}
}
