/*
 * Converts RTF text to plain text in one pass over its characters, appending the output to the
 * caller's StringBuilder. parse handles braces and plain characters itself and hands each
 * backslash sequence to readControlWord. readControlWord reads the name and numeric parameter and
 * passes them to handleControlWord for lookup in controlWords. By the word's type, a symbol is
 * appended, a destination suppresses text, a property is checked against charMappings, or a
 * special word switches parseMode or records font data. textState and parseMode are the shared
 * state: pushGroup saves them on '{' and popGroup restores them on '}', so suppression ends with
 * the group that began it. The first result other than OK stops parsing and is returned.
 */
package app.common;

import android.util.SparseArray;

import com.prirara.java.elemnts.TextUtils;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A parser for converting an RTF document to plain text.
 */
public class RtfParser {

	/**
	 * Index of the next character of the text being parsed. parse and readChar advance it, and
	 * readControlWord steps it back to unread a delimiter or forward to skip a line break.
	 */
	private int position;

	/**
	 * Number of groups open now. It rises in pushGroup and falls in popGroup, and parse reports
	 * UNCLOSED if it is above zero when the text ends.
	 */
	private long groupDepth;

	/**
	 * Characters still to be taken raw after \binN. appendVisibleChar counts it down and ends
	 * BINARY mode when it reaches zero or below.
	 */
	private long binaryBytesLeft;

	private long lastNumber;

	/**
	 * Set by \*. If the next control word is missing from controlWords, handleControlWord
	 * suppresses text for the current group. Any looked-up word clears it.
	 */
	private boolean pendingStar;

	/**
	 * Set when a par word is followed by CR LF in the source, so that the line break is consumed
	 * together with the word.
	 */
	private boolean skipNextNewline;

	/**
	 * Decides whether plain characters reach the output: only NORMAL appends, and every other
	 * state drops them. It is saved and restored per group.
	 */
	private TextState textState;

	private ParseMode parseMode;

	/**
	 * Charset number from \fcharsetN, keyed by the font index last set by \fN. A repeated index
	 * overwrites the earlier value.
	 */
	private final Hashtable valuesByIndex = new Hashtable();

	private int fontIndex;

	/**
	 * One SavedState per open group, pushed on '{' and popped on '}'.
	 */
	private Stack groupStack;

	/**
	 * Indexed by PropertyWord.code(), so it needs more entries than the highest code (26); it
	 * holds 30. Each entry gives the group and kind that checkPropertyAllowed tests.
	 */
	private static final SymbolMapping[] charMappings = { new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.MARKER), new SymbolMapping(SymbolGroup.NOTE, SymbolKind.MARKER),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.MARKER), new SymbolMapping(SymbolGroup.NOTE, SymbolKind.BREAK),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.BREAK), new SymbolMapping(SymbolGroup.NOTE, SymbolKind.BREAK),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT), new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT), new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT), new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT),
			new SymbolMapping(SymbolGroup.NOTE, SymbolKind.FORMAT), new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.BREAK),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.BREAK), new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.FORMAT),
			new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.FORMAT), new SymbolMapping(SymbolGroup.CONTROL, SymbolKind.MARKER),
			new SymbolMapping(SymbolGroup.TEXT, SymbolKind.MARKER), new SymbolMapping(SymbolGroup.TEXT, SymbolKind.LETTER),
			new SymbolMapping(SymbolGroup.TEXT, SymbolKind.BREAK) };

	// @formatter:off
	private static final ControlWord[] controlWords = {
			new ControlWord("b", WordType.PROPERTY, PropertyWord.BOLD),
			new ControlWord("ul", WordType.PROPERTY, PropertyWord.UNDERLINE),
			new ControlWord("i", WordType.PROPERTY, PropertyWord.ITALIC),
			new ControlWord("li", WordType.PROPERTY, PropertyWord.LEFT_INDENT),
			new ControlWord("ri", WordType.PROPERTY, PropertyWord.RIGHT_INDENT),
			new ControlWord("fi", WordType.PROPERTY, PropertyWord.FIRST_INDENT),
			new ControlWord("cols", WordType.PROPERTY, PropertyWord.COLUMNS),
			new ControlWord("sbknone", WordType.PROPERTY, PropertyWord.SECTION_BREAK),
			new ControlWord("sbkcol", WordType.PROPERTY, PropertyWord.SECTION_BREAK),
			new ControlWord("sbkeven", WordType.PROPERTY, PropertyWord.SECTION_BREAK),
			new ControlWord("sbkodd", WordType.PROPERTY, PropertyWord.SECTION_BREAK),
			new ControlWord("sbkpage", WordType.PROPERTY, PropertyWord.SECTION_BREAK),
			new ControlWord("pgnx", WordType.PROPERTY, PropertyWord.PAGE_X),
			new ControlWord("pgny", WordType.PROPERTY, PropertyWord.PAGE_Y),
			new ControlWord("pgndec", WordType.PROPERTY, PropertyWord.PAGE_NUMBER_STYLE),
			new ControlWord("pgnucrm", WordType.PROPERTY, PropertyWord.PAGE_NUMBER_STYLE),
			new ControlWord("pgnlcrm", WordType.PROPERTY, PropertyWord.PAGE_NUMBER_STYLE),
			new ControlWord("pgnucltr", WordType.PROPERTY, PropertyWord.PAGE_NUMBER_STYLE),
			new ControlWord("pgnlcltr", WordType.PROPERTY, PropertyWord.PAGE_NUMBER_STYLE),
			new ControlWord("qc", WordType.PROPERTY, PropertyWord.ALIGNMENT),
			new ControlWord("ql", WordType.PROPERTY, PropertyWord.ALIGNMENT),
			new ControlWord("qr", WordType.PROPERTY, PropertyWord.ALIGNMENT),
			new ControlWord("qj", WordType.PROPERTY, PropertyWord.ALIGNMENT),
			new ControlWord("paperw", WordType.PROPERTY, PropertyWord.PAPER_WIDTH),
			new ControlWord("paperh", WordType.PROPERTY, PropertyWord.PAPER_HEIGHT),
			new ControlWord("margl", WordType.PROPERTY, PropertyWord.MARGIN_LEFT),
			new ControlWord("margr", WordType.PROPERTY, PropertyWord.MARGIN_RIGHT),
			new ControlWord("margt", WordType.PROPERTY, PropertyWord.MARGIN_TOP),
			new ControlWord("margb", WordType.PROPERTY, PropertyWord.MARGIN_BOTTOM),
			new ControlWord("pgnstart", WordType.PROPERTY, PropertyWord.PAGE_START),
			new ControlWord("facingp", WordType.PROPERTY, PropertyWord.FACING_PAGES),
			new ControlWord("landscape", WordType.PROPERTY, PropertyWord.LANDSCAPE),
			new ControlWord("par", WordType.SYMBOL, SpecialChar.LF),
			new ControlWord("\n", WordType.SYMBOL, SpecialChar.LF),
			new ControlWord("\r", WordType.SYMBOL, SpecialChar.LF),
			new ControlWord("tab", WordType.SYMBOL, SpecialChar.TAB),
			new ControlWord("ldblquote", WordType.SYMBOL, '\"'),
			new ControlWord("rdblquote", WordType.SYMBOL, '\"'),
			new ControlWord("lquote", WordType.SYMBOL, '\''),
			new ControlWord("rquote", WordType.SYMBOL, '\''),
			new ControlWord("bullet", WordType.SYMBOL, SpecialChar.BULLET),
			new ControlWord("endash", WordType.SYMBOL, '-'),
			new ControlWord("emdash", WordType.SYMBOL, '-'),
			new ControlWord("~", WordType.SYMBOL, SpecialChar.TILDA),
			new ControlWord("-", WordType.SYMBOL, SpecialChar.DASH),
			new ControlWord("{", WordType.SYMBOL, '{'),
			new ControlWord("}", WordType.SYMBOL, '}'),
			new ControlWord("\\", WordType.SYMBOL, '\\'),
			new ControlWord("bin", WordType.SPECIAL, SpecialWord.BINARY),
			new ControlWord("*", WordType.SPECIAL, SpecialWord.STAR),
			new ControlWord("'", WordType.SPECIAL, SpecialWord.HEX_ESCAPE),
			new ControlWord("f", WordType.SPECIAL, SpecialWord.FONT),
			new ControlWord("fcharset", WordType.SPECIAL, SpecialWord.FONT_CHARSET),
			new ControlWord("u", WordType.SPECIAL, SpecialWord.UNICODE),
			new ControlWord("author", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("buptim", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("colortbl", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("comment", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("creatim", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("doccomm", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("fonttbl", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("footer", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("footerf", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("footerl", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("footerr", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("footnote", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("ftncn", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("ftnsep", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("ftnsepc", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("header", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("headerf", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("headerl", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("headerr", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("info", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("keywords", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("operator", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("pict", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("printim", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("private1", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("revtim", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("rxe", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("stylesheet", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("subject", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("tc", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("title", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("txe", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION),
			new ControlWord("xe", WordType.DESTINATION, DestinationWord.GROUP_DESTINATION)
	};
	// @formatter:on

	/**
	 * Instantiates an {@link RtfParser} for converting RTF documents to plain text.
	 */
	public RtfParser() {
		new Hashtable();
		// groupStack is created here because parse only clears it and never creates it.
		groupStack = new Stack();
		groupDepth = 0;
		binaryBytesLeft = 0;
		lastNumber = 0;
		pendingStar = false;
		skipNextNewline = false;
		textState = TextState.NORMAL;
		parseMode = ParseMode.NORMAL;
		fontIndex = 0;
	}

	/**
	 * Appends ch when it is a space or above, or CR or LF. Other control characters, TAB (9) among
	 * them, are dropped, as is character 183. Always returns OK.
	 */
	private ParseResult appendChar(char ch, StringBuilder strBuf) {
		if ((ch >= ' ') || (ch == SpecialChar.CR.code()) || (ch == SpecialChar.LF.code())) {
			if (ch != 183) {
				strBuf.append(ch);
			}
		}
		return ParseResult.OK;
	}

	/**
	 * Looks controlWord up by exact name with a linear scan, first match winning, and acts by the
	 * entry's word type. A name not in the table does nothing unless \* came just before, in which
	 * case the rest of the current group is suppressed. For example, "{\*\foo x}" outputs nothing,
	 * and its closing brace restores the earlier state.
	 */
	private ParseResult handleControlWord(String controlWord, StringBuilder buffer) {
		int index;
		ParseResult result;

		result = ParseResult.OK;
		for (index = 0; index < controlWords.length; ++index) {
			if (TextUtils.compare(controlWord, controlWords[index].name) == 0) {
				break;
			}
		}
		if (index == controlWords.length) {
			if (pendingStar) {
				textState = TextState.SUPPRESSED;
			}
			pendingStar = false;
		} else {
			// Stays UNSUPPORTED for an entry whose word type matches none of the branches below.
			result = ParseResult.UNSUPPORTED;
			// Cleared before dispatch so that \* itself, handled below as a special word, can set
			// it again for the word that follows.
			pendingStar = false;
			if (controlWords[index].wordType == WordType.PROPERTY) {
				result = checkPropertyAllowed((PropertyWord) controlWords[index].value);
			} else if (controlWords[index].wordType == WordType.SYMBOL) {
				Object symbol = controlWords[index].value;
				// symbols are stored either as a SpecialChar or as a plain Character
				char symbolChar = (symbol instanceof SpecialChar) ? (char) ((SpecialChar) symbol).code()
						: (Character) symbol;
				result = appendVisibleChar(symbolChar, buffer);
			} else if (controlWords[index].wordType == WordType.DESTINATION) {
				result = suspendText();
			}

			else if (controlWords[index].wordType == WordType.SPECIAL) {
				result = handleSpecialWord((SpecialWord) controlWords[index].value);
			}
		}
		return result;
	}

	/**
	 * Convert a given RTF document to plain text.
	 *
	 * @param rtfText
	 *            The contents of the file to convert.
	 * @param buffer
	 *            a {@link StringBuilder} to append the plain text output to.
	 * @return a {@link ParseResult} indicating either success or the kind of error.
	 */
	public final ParseResult parse(String rtfText, StringBuilder buffer) {
		int ch;
		ParseResult result;
		long code;
		long hexDigitsLeft;
		long maxLength;
		// Per-parse state is reset here. lastNumber, binaryBytesLeft, fontIndex and valuesByIndex
		// are not reset, so they carry over from an earlier call on the same instance.
		skipNextNewline = false;
		pendingStar = false;
		groupDepth = 0;
		groupStack.clear();
		parseMode = ParseMode.NORMAL;
		maxLength = (rtfText == null) ? 0 : rtfText.length();
		position = 0;
		textState = TextState.NORMAL;
		// Null, empty, or text not starting with "{\rtf" returns OK and leaves buffer untouched.
		if ((rtfText == null) || (maxLength == 0) || !isRtf(rtfText)) {
			return ParseResult.OK;
		}
		// code collects the value of a \'hh escape, and hexDigitsLeft counts its two digits down.
		code = 0;
		hexDigitsLeft = 2;
		// Each pass reads one character. Once the text is used up, the checks after the if run
		// once and return.
		while (true) {
			if (position < maxLength) {
				ch = rtfText.charAt(position);
				position++;
				if (groupDepth < 0) {
					return ParseResult.UNBALANCED;
				}
				// In BINARY mode every character, braces and backslashes included, goes to
				// appendVisibleChar, which also counts the mode down.
				if (parseMode == ParseMode.BINARY) {
					result = appendVisibleChar((char) ch, buffer);
					if (result != ParseResult.OK) {
						return result;
					}
					continue;
				}
				switch (ch) {
				case '\\': {
					// readControlWord moves position past the word, its parameter and a space
					// delimiter.
					result = readControlWord(rtfText, buffer);
					if (result != ParseResult.OK) {
						return result;
					}
					continue;
				}
				case '{': {
					result = pushGroup();
					if (result != ParseResult.OK) {
						return result;
					}
					continue;
				}
				case '}': {
					result = popGroup();
					if (result != ParseResult.OK) {
						return result;
					}
					continue;
				}
				default: {
					// Line breaks in the source carry no meaning in RTF and are ignored.
					if ((ch == SpecialChar.CR.code()) || (ch == SpecialChar.LF.code())) {
						continue;
					}
					if (parseMode == ParseMode.NORMAL) {
						result = appendVisibleChar((char) ch, buffer);
						if (result != ParseResult.OK) {
							return result;
						}
					} else if (parseMode == ParseMode.UNICODE) {
						result = appendVisibleChar((char) lastNumber, buffer);
						if (result != ParseResult.OK) {
							return result;
						}
						parseMode = ParseMode.NORMAL;
					} else if (parseMode == ParseMode.HEX) {
						// Each hex digit shifts in four bits. For "\'e9", e gives 14 and then 9
						// gives 14 * 16 + 9 = 233, which is appended after the second digit.
						code <<= 4;
						if (Character.isDigit((char) ch)) {
							code += (ch - '0');
						} else if (Character.isLowerCase((char) ch)) {
							if ((ch >= 'a') && (ch <= 'f')) {
								code += (ch - 'a' + 10);
							} else {
								return ParseResult.BAD_HEX;
							}
						} else {
							if ((ch >= 'A') && (ch <= 'F')) {
								code += (ch - 'A' + 10);
							} else {
								return ParseResult.BAD_HEX;
							}
						}
						hexDigitsLeft -= 1;
						if (hexDigitsLeft == 0) {
							result = appendVisibleChar((char) code, buffer);
							if (result != ParseResult.OK) {
								return result;
							}
							code = 0;
							hexDigitsLeft = 2;
							parseMode = ParseMode.NORMAL;
						}
					} else {
						// Reached when parseMode is none of the modes handled above.
						// ParseMode.resolve returns null for UNICODE, so a group opened in UNICODE
						// mode restores null when it closes, and the next plain character lands
						// here.
						return ParseResult.INVALID_STATE;
					}
					continue;
				}
				}
			}
			// With the text used up, a negative depth gives UNBALANCED and open groups give
			// UNCLOSED.
			if (groupDepth < 0) {
				return ParseResult.UNBALANCED;
			}
			if (groupDepth > 0) {
				return ParseResult.UNCLOSED;
			}
			// A trailing "\r\n\r" or "\n\r\r" is removed from the buffer, so "Hi\n\r\r" becomes
			// "Hi". Any other ending stays as it is.
			final int n0 = buffer.length();
			if (n0 >= 3) {
				final int n3 = n0 - 3;
				if ((buffer.charAt(n3) == SpecialChar.CR.code()) && (buffer.charAt(n0 - 2) == SpecialChar.LF.code())
						&& (buffer.charAt(n0 - 1) == SpecialChar.CR.code())) {
					buffer.delete(n3, n0); // "\r\n\r" -> ""
				} else if ((buffer.charAt(n3) == SpecialChar.LF.code()) && (buffer.charAt(n0 - 2) == SpecialChar.CR.code())
						&& (buffer.charAt(n0 - 1) == SpecialChar.CR.code())) {
					buffer.delete(n3, n0); // "\n\r\r" -> ""
				}
			}
			return ParseResult.OK;
		}
	}

	/**
	 * True only for text that starts with "{\rtf", case-sensitive. parse returns OK without output
	 * for anything else.
	 */
	public static boolean isRtf(final String rtfText) {
		return (rtfText != null) && rtfText.startsWith("{\\rtf");
	}

	/**
	 * Saves textState and parseMode for the new group and starts it in NORMAL parse mode.
	 * textState is inherited rather than reset, so a group nested inside suppressed text stays
	 * suppressed.
	 */
	private ParseResult pushGroup() {
		SavedState newGroupState;
		newGroupState = new SavedState();
		newGroupState.savedTextState = TextState.resolve(textState);
		newGroupState.savedParseMode = ParseMode.resolve(parseMode);
		parseMode = ParseMode.NORMAL;
		groupStack.push(newGroupState);
		groupDepth += 1;
		return ParseResult.OK;
	}

	/**
	 * Reads a control word after a backslash: letters form the name, then an optional sign and
	 * digits form the parameter. Reading past the end of the text gives a zero character.
	 */
	private ParseResult readControlWord(String rtfText, StringBuilder buffer) {
		String controlWord;
		char ch;
		boolean negative;
		// A backslash at the very end of the text gives a zero character here, and so TRUNCATED.
		ch = readChar(rtfText);
		if (ch == 0) {
			return ParseResult.TRUNCATED;
		}
		// A non-letter right after the backslash is a one-character word such as "{", "'", "*" or
		// a line break. It takes no parameter, and the character after it is read afresh by parse.
		if (!Character.isLetter(ch)) {
			controlWord = "";
			controlWord += String.valueOf(ch);
			return handleControlWord(controlWord, buffer);
		}
		controlWord = "";
		do {
			controlWord += String.valueOf(ch);
			ch = readChar(rtfText);
		} while (Character.isLetter(ch));
		negative = false;
		// A minus sign before the digits makes the parameter negative. A minus at the very end of
		// the text gives TRUNCATED.
		if (ch == '-') {
			negative = true;
			ch = readChar(rtfText);
			if (ch == 0) {
				return ParseResult.TRUNCATED;
			}
		}
		if (Character.isDigit(ch)) {
			String number;
			number = "";
			do {
				number += String.valueOf(ch);
				ch = readChar(rtfText);
			} while (Character.isDigit(ch));
			// Digits beyond the range of long make Long.parseLong throw NumberFormatException,
			// which leaves parse.
			lastNumber = Long.parseLong(number);
			if (negative) {
				lastNumber = -lastNumber;
			}
		}
		// A single space ends the word and is consumed. Any other delimiter is unread: in "\par}"
		// the '}' is read again by parse. Past the end, readChar has moved position one beyond the
		// text, and this step brings it back to the end.
		if (ch != ' ') {
			position--;
		}
		// Looks two characters ahead of the delimiter, within the text.
		if ((TextUtils.compare(controlWord, "par") == 0) && (position + 1 < rtfText.length())
				&& (rtfText.charAt(position) == SpecialChar.CR.code())
				&& (rtfText.charAt(position + 1) == SpecialChar.LF.code())) {
			// position points at the CR here, so the step of two just below passes over the CR LF
			// pair before the word is handled.
			skipNextNewline = true;
		}
		if (skipNextNewline) {
			skipNextNewline = false;
			position += 2;
		}
		return handleControlWord(controlWord, buffer);
	}

	/**
	 * Returns the character at position, or zero past the end, and advances position either way.
	 * The caller's single step back after reading past the end therefore lands exactly at the end.
	 */
	private char readChar(String rtfText) {
		char ch = (position < rtfText.length()) ? rtfText.charAt(position) : 0;
		position++;
		return ch;
	}

	/**
	 * Suppresses output until popGroup restores the state saved when the enclosing group opened.
	 * In "{\fonttbl{\f0 Arial;}}" the name is not output, because the inner group saves and then
	 * restores SUPPRESSED. Always returns OK.
	 */
	private ParseResult suspendText() {
		if (textState == TextState.SUPPRESSED) {
			return ParseResult.OK;
		}
		textState = TextState.SUPPRESSED;
		return ParseResult.OK;
	}

	/**
	 * Counts BINARY characters down before the textState checks, so raw data inside a suppressed
	 * group such as \pict still ends the mode on time. For example, \bin3 leaves BINARY after the
	 * third character.
	 */
	private ParseResult appendVisibleChar(char ch, StringBuilder buffer) {
		ParseResult result;
		result = ParseResult.OK;
		if (parseMode == ParseMode.BINARY) {
			binaryBytesLeft -= 1;
			if (binaryBytesLeft <= 0) {
				parseMode = ParseMode.NORMAL;
			}
		}
		if (textState == TextState.SUPPRESSED) {
			return result;
		}
		// HIDDEN and SKIPPED drop text as SUPPRESSED does; only NORMAL reaches appendChar.
		if (textState != TextState.NORMAL) {
			return result;
		}
		return appendChar(ch, buffer);
	}

	/**
	 * An unmatched '}' finds the stack empty and returns UNBALANCED, which stops parse. Otherwise
	 * the textState and parseMode saved by the matching pushGroup are restored.
	 */
	private ParseResult popGroup() {
		SavedState groupState;
		groupState = groupStack.isEmpty() ? null : (SavedState) groupStack.pop();
		if (groupState == null) {
			return ParseResult.UNBALANCED;
		}
		textState = TextState.resolve(groupState.savedTextState);
		parseMode = ParseMode.resolve(groupState.savedParseMode);
		groupDepth -= 1;
		return ParseResult.OK;
	}

	/**
	 * Gives OK inside suppressed text without a lookup. Otherwise it reads charMappings at the
	 * word's code. It gives OK when the mapping has one of the four kinds or the TEXT group, and
	 * also belongs to CONTROL, NOTE or TEXT. For example, ALIGNMENT (code 26) maps to CONTROL and
	 * MARKER and gives OK.
	 */
	private ParseResult checkPropertyAllowed(PropertyWord word) {
		ParseResult result;
		SymbolMapping mapping;

		result = ParseResult.OK;
		if (textState == TextState.SUPPRESSED) {
			return result;
		}
		mapping = charMappings[word.code()];
		result = ParseResult.UNSUPPORTED;
		if ((mapping.symbolKind == SymbolKind.FORMAT) || (mapping.symbolKind == SymbolKind.BREAK)
				|| (mapping.symbolKind == SymbolKind.MARKER) || (mapping.symbolKind == SymbolKind.LETTER)
				|| (mapping.symbolGroup == SymbolGroup.TEXT)) {
			result = ParseResult.OK;
		}
		if ((mapping.symbolGroup != SymbolGroup.CONTROL) && (mapping.symbolGroup != SymbolGroup.NOTE)
				&& (mapping.symbolGroup != SymbolGroup.TEXT)) {
			result = ParseResult.UNSUPPORTED;
		}
		return result;
	}

	private ParseResult handleSpecialWord(SpecialWord word) {
		ParseResult result;
		result = ParseResult.OK;
		if (!app.common.TextWidth.isMultibyte()) {
			if ((textState == TextState.SUPPRESSED) && (word != SpecialWord.BINARY)) {
				return result;
			}
			if ((word == SpecialWord.FONT) || (word == SpecialWord.FONT_CHARSET) || (word == SpecialWord.UNICODE)) {
				return result;
			}
		} else {
			if ((textState == TextState.SUPPRESSED) && (word != SpecialWord.BINARY) && (word != SpecialWord.FONT)
					&& (word != SpecialWord.FONT_CHARSET) && (word != SpecialWord.UNICODE)) {
				return result;
			}
		}
		if (word == SpecialWord.BINARY) {
			// Entered even in suppressed text, so the raw data that follows is passed over as data
			// rather than parsed as RTF.
			parseMode = ParseMode.BINARY;
			binaryBytesLeft = lastNumber;
		} else if (word == SpecialWord.STAR) {
			// Picked up by handleControlWord for the next control word.
			pendingStar = true;
		} else if (word == SpecialWord.HEX_ESCAPE) {
			parseMode = ParseMode.HEX;
		} else if (word == SpecialWord.FONT) {
			fontIndex = (int) lastNumber;
		} else if (word == SpecialWord.FONT_CHARSET) {
			valuesByIndex.put(fontIndex, lastNumber);
		} else if (word == SpecialWord.UNICODE) {
			parseMode = ParseMode.UNICODE;
		} else {
			result = ParseResult.UNSUPPORTED;
		}
		return result;
	}

	/**
	 * Result constants compared by identity. OK is the only success; each other constant names the
	 * condition that stopped parse.
	 */
	public static class ParseResult {

		public static final ParseResult OK = new ParseResult();

		public static final ParseResult UNBALANCED = new ParseResult();

		public static final ParseResult UNCLOSED = new ParseResult();

		public static final ParseResult BAD_HEX = new ParseResult();

		public static final ParseResult UNSUPPORTED = new ParseResult();

		public static final ParseResult INVALID_STATE = new ParseResult();

		public static final ParseResult TRUNCATED = new ParseResult();
	}

	/**
	 * Snapshot of textState and parseMode, taken by pushGroup and restored by popGroup.
	 */
	private class SavedState {

		public TextState savedTextState;

		public ParseMode savedParseMode;
	}

	private static class SpecialWord {

		public SpecialWord() {
		}

		public static final SpecialWord BINARY = new SpecialWord();

		public static final SpecialWord HEX_ESCAPE = new SpecialWord();

		public static final SpecialWord STAR = new SpecialWord();

		public static final SpecialWord FONT = new SpecialWord();

		public static final SpecialWord FONT_CHARSET = new SpecialWord();
		public static final SpecialWord UNICODE = new SpecialWord();
	}

	/**
	 * Table entry. name is matched exactly, and the type of value follows wordType: a
	 * PropertyWord, a SpecialChar or Character for symbols, a SpecialWord, or a DestinationWord.
	 */
	private static final class ControlWord {

		public String name;
		public WordType wordType;
		public Object value;

		public ControlWord(String name, WordType wordType, Object value) {
			this.name = name;
			this.wordType = wordType;
			this.value = value;
		}
	}

	private static class DestinationWord {

		public DestinationWord() {
		}

		public static final DestinationWord GROUP_DESTINATION = new DestinationWord();
	}

	/**
	 * code indexes charMappings. Several words share one constant: all five sbk words use
	 * SECTION_BREAK (22), and all four alignment words use ALIGNMENT (26).
	 */
	private static class PropertyWord {

		public PropertyWord(int code) {
			this.ALIGN_AND_STYLE = code;
		}

		public final int code() {
			return ALIGN_AND_STYLE;
		}

		private int ALIGN_AND_STYLE;

		public static final PropertyWord BOLD = new PropertyWord(0);

		public static final PropertyWord ITALIC = new PropertyWord(1);

		public static final PropertyWord UNDERLINE = new PropertyWord(2);

		public static final PropertyWord LEFT_INDENT = new PropertyWord(9);

		public static final PropertyWord RIGHT_INDENT = new PropertyWord(10);

		public static final PropertyWord FIRST_INDENT = new PropertyWord(11);

		public static final PropertyWord COLUMNS = new PropertyWord(12);

		public static final PropertyWord PAGE_X = new PropertyWord(13);

		public static final PropertyWord PAGE_Y = new PropertyWord(14);

		public static final PropertyWord PAPER_WIDTH = new PropertyWord(15);

		public static final PropertyWord PAPER_HEIGHT = new PropertyWord(16);

		public static final PropertyWord MARGIN_LEFT = new PropertyWord(17);

		public static final PropertyWord MARGIN_RIGHT = new PropertyWord(18);

		public static final PropertyWord MARGIN_TOP = new PropertyWord(19);

		public static final PropertyWord MARGIN_BOTTOM = new PropertyWord(20);

		public static final PropertyWord PAGE_START = new PropertyWord(21);

		public static final PropertyWord SECTION_BREAK = new PropertyWord(22);

		public static final PropertyWord PAGE_NUMBER_STYLE = new PropertyWord(23);

		public static final PropertyWord FACING_PAGES = new PropertyWord(24);

		public static final PropertyWord LANDSCAPE = new PropertyWord(25);

		public static final PropertyWord ALIGNMENT = new PropertyWord(26);
	}

	private static class SymbolGroup {

		public static final SymbolGroup TEXT = new SymbolGroup();

		public static final SymbolGroup CONTROL = new SymbolGroup();

		public static final SymbolGroup NOTE = new SymbolGroup();
	}

	private static class SymbolKind {

		public static final SymbolKind LETTER = new SymbolKind();

		public static final SymbolKind MARKER = new SymbolKind();

		public static final SymbolKind BREAK = new SymbolKind();

		public static final SymbolKind FORMAT = new SymbolKind();
	}

	private static class WordType {

		public static final WordType SYMBOL = new WordType();

		public static final WordType DESTINATION = new WordType();

		public static final WordType PROPERTY = new WordType();

		public static final WordType SPECIAL = new WordType();
	}

	private enum SpecialChar {

		CR(13),
		LF(10),
		TAB(9),
		BULLET(149),
		TILDA(160),
		DASH(173),
		;

		/**
		 * Has no initializer because enum constants are built before the enum's other static
		 * fields are initialized. An initializer would run after the constructors and replace the
		 * table they filled, so lookupTable creates it on first use instead.
		 */
		private static SparseArray<SpecialChar> lookup;

		/**
		 * @return the lookup
		 */
		private static SparseArray<SpecialChar> lookupTable() {
			if (lookup == null) {
				synchronized (SpecialChar.class) {
					if (lookup == null) {
						lookup = new SparseArray<SpecialChar>();
					}
				}
			}
			return lookup;
		}

		private int code;

		private SpecialChar(int code) {
			this.code = code;
			lookupTable().put(code, this);
		}

		public int code() {
			return code;
		}
	};

	private static final class SymbolMapping {

		public SymbolMapping(SymbolGroup group, SymbolKind kind) {
			this.symbolGroup = group;
			this.symbolKind = kind;
		}

		public SymbolGroup symbolGroup;

		public SymbolKind symbolKind;
	}

	private static class TextState {

		public TextState() {
		}

		public static final TextState NORMAL = new TextState();

		public static final TextState HIDDEN = new TextState();

		public static final TextState SUPPRESSED = new TextState();

		public static final TextState SKIPPED = new TextState();

		/**
		 * Maps each of the four states to itself; anything else, null included, gives null.
		 */
		public static TextState resolve(TextState state) {
			if (state == NORMAL) {
				return NORMAL;
			}
			if (state == HIDDEN) {
				return HIDDEN;
			}
			if (state == SUPPRESSED) {
				return SUPPRESSED;
			}
			if (state == SKIPPED) {
				return SKIPPED;
			}
			return null;
		}
	}

	private static class ParseMode {

		public ParseMode() {
		}

		public static final ParseMode NORMAL = new ParseMode();

		public static final ParseMode BINARY = new ParseMode();

		public static final ParseMode HEX = new ParseMode();

		public static final ParseMode UNICODE = new ParseMode();

		/**
		 * Maps NORMAL, BINARY and HEX to themselves; UNICODE and null give null.
		 */
		public static ParseMode resolve(ParseMode mode) {
			if (mode == ParseMode.NORMAL) {
				return ParseMode.NORMAL;
			}
			if (mode == ParseMode.BINARY) {
				return ParseMode.BINARY;
			}
			if (mode == ParseMode.HEX) {
				return ParseMode.HEX;
			}
			return null;
		}
	}
}
