/*
 * Holds a data-view row's base state (id, pending RowOperation, flags, field spans) and static
 * routines that move field values between strings, a text wire form and a byte form. formatField
 * writes the text form and readField reads it, passing multi-chunk values to readSpannedField;
 * toBytes builds a byte form and readValue parses one, using readSpannedBytes. Variable-length
 * values carry a four-hex-digit length before each chunk, and a set high bit (32768) in it marks
 * that more chunks follow. Encodings come from the form event handler, or from TextWidth when
 * multibyte text is on, so results depend on that global setting.
 */
package app.data.view;

import android.util.Xml;

import app.common.CommonUtils;
import app.common.FieldType;
import app.common.FieldType2;
import app.common.TextUtils;
import app.common.TextWidth;
import app.bridge.ClientManager;
import app.command3.Base642;
import app.field.DataView;
import com.prirara.java.elemnts.Holder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Row identity and status live in offset and type; getId, getKey and getRowCount all read offset,
 * and getCursor, getMode and getOperation all read type.
 */
public abstract class Record implements DataView2, Comparable {

	/**
	 * Starts at Integer.MIN_VALUE until setId assigns an id.
	 */
	protected int offset = Integer.MIN_VALUE;	
	protected int spanCount = 0;	
	/**
	 * NONE by default; INSERT makes isNewRec and isInserted true, DELETE makes isMarked true.
	 */
	protected RowOperation type = RowOperation.NONE;
	/**
	 * Returned by isModified.
	 */
	protected boolean nullable;	
	protected boolean hidden;
	protected boolean dirty;
	/**
	 * Supplies the DcValues for each type index in parseFields, so it must be set before that
	 * call.
	 */
	protected DataView encoder;
		
	/**
	 * Throws the given throwable unchanged; since T is inferred as an unchecked type at each call,
	 * checked exceptions escape methods that do not declare them, and the RuntimeException return
	 * type lets callers write throw rethrow(e) so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	@Override
	public final int getRowCount() {
		return offset;
	}

	@Override
	public final RowOperation getCursor() {
		return type;
	}
	
	@Override
	public boolean isModified(){
		return nullable;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Encodes str by field type: ALPHA and UNICODE get a four-hex-digit length header, BLOB is
	 * split into chunks with a chunk count in front, BOOLEAN is raw text, NUMERIC, DATE and TIME
	 * use DecimalNumber digits, and other types give null. Asserts str is not null.
	 */
	public static byte[] toBytes(String str, FieldType type) {

		CommonUtils.assertTrue(str != null);	
		byte[] widthBytes = null;
		String encodeStr = null;	
		byte[] numbers = null;
		byte[] everything = null;
		String dataEncoding = new String();
		String widthStr = new String();
		String hexaString = new String();
		// ALPHA text uses the multibyte encoding when enabled; headers always use the form
		// handler's encoding.
		String fieldEncoding = TextWidth.isMultibyte() ? 
		TextWidth.getEncoding() : ClientManager.getFormEventHandler().getEncoding();

		try {
		switch (type) {

		case ALPHA: 

			str = TextUtils.trimTrailing(str);
			hexaString = str;
			// The header counts display width in multibyte mode, otherwise chars, as uppercase
			// hex; e.g. "AB  " trims to "AB" and yields header "0002" followed by the bytes of
			// "AB".
			String fieldStrSize = com.prirara.java.elemnts.TextUtils.toRadixString(TextWidth.isMultibyte() ? 
			TextWidth.displayWidth(str) : str.length(), 16).toUpperCase();
			int len = fieldStrSize.length();
			// Left-pads the hex length to four digits; adds nothing when it already has four or
			// more, so lengths above 0xFFFF give a longer header.
			for (int i = 0; i < 4 - len; i++) {
				dataEncoding += '0';
			}
			dataEncoding += fieldStrSize;
			widthBytes = dataEncoding.getBytes(ClientManager.getFormEventHandler().getEncoding().
			toString());
			numbers = hexaString.getBytes(fieldEncoding);
			everything = new byte[widthBytes.length + numbers.length];
			System.arraycopy(widthBytes, 0, everything, 0, widthBytes.length);
			System.arraycopy(numbers, 0, everything, widthBytes.length,
					numbers.length);
			break;
			
		case BLOB:

			// ISO-8859-1 maps each char to one byte, so char offsets into str below equal byte
			// offsets into numbers.
			numbers = str.getBytes(Xml.Encoding.ISO_8859_1.toString());
			int totalLen = numbers.length;	
			widthStr = "FFFF";
			// Number of full 65535-byte chunks, each written after the header FFFF.
			int times = (int) (totalLen / 65535);	
			int startIndex = 0;	
			// the first four bytes are reserved for the chunk count
			int finalPos = 4;
			byte[] tmp = null;
			byte[] value = null;

			encodeStr = str;
			// Room for the data, one four-byte header per full chunk plus one for a remainder, and
			// the four-byte chunk count at the front. E.g. 70000 bytes: times 1, size 70000 + 8 +
			// 4 = 70012; when the length is an exact multiple of 65535 the last four bytes stay
			// zero.
			int finalSize = totalLen + (4 * (times + 1)) + 4;

			everything = new byte[finalSize];

			byte[] width = widthStr.getBytes(ClientManager.getFormEventHandler().getEncoding().
			toString());	

			for (int i = 0; i < times; i++) {

				startIndex = i * 65535;
				String tmptmp = str.substring(startIndex,
						startIndex + 65535);

				tmp = tmptmp.getBytes(Xml.Encoding.ISO_8859_1.toString());

				System.arraycopy(width, 0, everything, finalPos, width.length);
				finalPos += width.length;
				System.arraycopy(tmp, 0, everything, finalPos, tmp.length);
				finalPos += tmp.length;
			}
			// The remainder, 70000 - 65535 = 4465 bytes in the example, becomes a final chunk
			// headed by its own length.
			if (totalLen % 65535 > 0) {
				String last = encodeStr.substring(times * 65535, times * 65535
						+ totalLen - (times * 65535));
				value = last.getBytes(Xml.Encoding.ISO_8859_1.toString());
				int valueSize = Integer.toHexString(value.length).length();
				final String repeat = "0000";
				int finalLen = value.length;
				String hexString = Integer.toHexString(finalLen);
				// Prefixing "0000" and dropping as many chars as the hex has keeps the last four,
				// zero-padded: 4465 gives "1171", 10 gives "000a". Integer.toHexString yields
				// lowercase digits, unlike the uppercase ALPHA header.
				final String substring = (repeat + hexString).substring(valueSize);
				byte[] substringValue = substring.getBytes(ClientManager.getFormEventHandler().
				getEncoding().toString());
				
				System.arraycopy(substringValue, 0, everything, finalPos,
						substringValue.length);
				finalPos += substringValue.length;
				System.arraycopy(value, 0, everything, finalPos, value.length);
				finalPos += value.length;
				// The count written below includes this remainder chunk, so 70000 bytes give a
				// count of 2.
				times++;
			}
			final String repeat = "0000";
			final int finalLengthHexa = Integer.toHexString(times).length();
			String timeBytes = Integer.toHexString(times);
			timeBytes = repeat + timeBytes;
			final String finalTimesBites = timeBytes.substring(finalLengthHexa);
			byte[] finalBytes = finalTimesBites.getBytes(ClientManager.getFormEventHandler().
			getEncoding().toString());
			// Fills the four bytes reserved at the front with the chunk count.
			System.arraycopy(finalBytes, 0, everything, 0, finalBytes.length);

			break;

		case BOOLEAN:

			// BOOLEAN is the text itself in the handler encoding, with no header.
			dataEncoding = ClientManager.getFormEventHandler().getEncoding().toString();
			numbers = str.getBytes(dataEncoding);
			everything = numbers;
			break;

		case UNICODE:

			str = TextUtils.trimTrailing(str);
			numbers = str.getBytes("UTF-16LE");
			// The header counts UTF-16 code units, half the byte count: "Hi" is four bytes and
			// gets header "0002".
			int size = numbers.length / 2;
			fieldStrSize = com.prirara.java.elemnts.TextUtils.toRadixString(size, 16).toUpperCase();
			len = fieldStrSize.length();

			for (int i = 0; i < 4 - len; i++) {
				dataEncoding += '0';
			}

			dataEncoding += fieldStrSize;
			widthBytes = dataEncoding.getBytes(ClientManager.getFormEventHandler().getEncoding()
			.toString());
			everything = new byte[widthBytes.length + numbers.length];
			System.arraycopy(widthBytes, 0, everything, 0, widthBytes.length);
			System.arraycopy(numbers, 0, everything, widthBytes.length,
					numbers.length);
			break;

		case NUMERIC:
		case DATE:
		case TIME:

			// Uses the digits array of a DecimalNumber built from str.
			everything = new DecimalNumber(str).digits;
			break;

		default:
			break;
		}

		} catch (Exception e) {
		}

		// Any exception in the switch is caught, so the result is null when encoding failed before
		// everything was assigned.
		return everything;
	}

	/**
	 * Turns each pair of hex digits into one char: "4142" gives "AB". An odd-length string makes
	 * the last charAt(k + 1) throw StringIndexOutOfBoundsException.
	 */
	public static String fromHex(String str) {
		StringBuilder sb = new StringBuilder(str);
		return decodeHex(sb);
	}
	
	private static String decodeHex(StringBuilder sb) {
		
		final int c = 2;
		StringBuilder result = new StringBuilder(sb.length() / c);
		
		for (int k = 0; k < sb.length(); k += c) {
			String bit = "" + sb.charAt(k) + sb.charAt(k + 1);
			result.append((char) com.prirara.java.elemnts.TextUtils.parseInt(bit, 16));
		}
		
		return result.toString();
	}
	
	/**
	 * Builds the text wire form of one field value. Length-bearing types get a four-hex-digit
	 * header per chunk, with full chunks marked by the high bit and followed by "0000"; the last
	 * chunk's body stays in fieldString and is appended at the end. isHex picks Base642 encoding
	 * for blob chunks and numeric values, otherwise TextUtils.toHex for blobs; ALPHA and UNICODE
	 * text is written as is.
	 */
	public static String formatField(String fieldString, FieldType fieldType, FieldType subType, boolean isHex) {

		CommonUtils.assertTrue(fieldString != null);
		// Two hex characters per byte of the numeric size (getWidth).
		int size = ClientManager.getFormEventHandler().getSignificantNumSize() * 2;
		int s = 0;
		int position = s;

		StringBuilder result = new StringBuilder();
		StringBuilder sb = null;
		String temp = null;
		
		switch (fieldType) {
		case BLOB_VECTOR:
		case DOTNET:
		case BLOB:

			// Multibyte BLOB_VECTOR values of ALPHA or MEMO subtype are chunked with display-width
			// headers; all other blobs use char-count headers.
			boolean isCharWise = TextWidth.isMultibyte() && fieldType == FieldType.BLOB_VECTOR && 
			(subType == FieldType.ALPHA || subType == FieldType.MEMO);
			// Taken before truncateBlob may shorten fieldString; the char-wise loop ends when
			// position reaches this original length.
			int sizeBlob = fieldString.length();
			if (isCharWise) {
				fieldString = BlobVector.truncateBlob(fieldString);
				final String encodingCharset = (TextWidth.isMultibyte() ? TextWidth.getEncoding() : ClientManager.getFormEventHandler().
				getEncoding());
				temp = null;
				position = 0;
				do {
					int sz = fieldString.length();
					String t = null;
					// Remainder shorter than 16383 chars: write its display width as a plain
					// header and leave its encoding in fieldString; setting position to sizeBlob
					// ends the loop.
					if (sz < position + 16383) {
						if (position > 0) {
							fieldString = fieldString.substring(position);
						}
						t = com.prirara.java.elemnts.TextUtils.toRadixString(TextWidth.displayWidth(fieldString), 16).toUpperCase();
						int l = t.length();
						for (int i = 0; i < 4 - l; i++) {
							result.append('0');
						}
						result.append(t);

						try {
							if (!isHex) {
								fieldString = TextUtils.toHex(fieldString, 4);
							} else {
								temp = Base642.encodeString(fieldString, true, encodingCharset);
								fieldString = temp;
							}
							position = sizeBlob;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String stringPart = fieldString.substring(position, position + 16383);

						// Full 16383-char chunk: adding 32768 sets the high bit, e.g. a width of
						// 16383 gives "BFFF".
						t = com.prirara.java.elemnts.TextUtils.toRadixString(TextWidth.displayWidth(stringPart) + 32768, 16).toUpperCase();
						result.append(t);
						try {
							if (!isHex) {
								temp = TextUtils.toHex(stringPart, 4);
							} else {
								temp = Base642.encodeString(stringPart, true, encodingCharset);
							}

							result.append(temp);
							// An empty NUL-run count after each marked chunk, since
							// readSpannedField reads a four-digit count and that many char pairs
							// before the next header.
							result.append("0000");
							position += 16383;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} while (position < sizeBlob);
			} else {
				position = 0;
				do {
					// Final or only chunk; an empty value still writes the header "0000".
					if (sizeBlob < position + 32767) {
						String t = com.prirara.java.elemnts.TextUtils.toRadixString(sizeBlob - position, 16).toUpperCase();
						int l = t.length();
						for (int i = 0; i < 4 - l; i++) {
							result.append('0');
						}
						result.append(t);

						if (position > 0) {
							fieldString = fieldString.substring(position, sizeBlob);
						}

						if (!isHex) {
							fieldString = TextUtils.toHex(fieldString, 4);
						} else {
							fieldString = Base642.encodeOrEmpty(fieldString, ClientManager.getFormEventHandler().
							getEncoding());
						}
						position = sizeBlob;
					} else {
						// 32767 with the high bit set is FFFF. E.g. 40000 chars: "FFFF", the first
						// 32767 encoded, "0000", then header "1C41" (7233) and the rest left in
						// fieldString.
						result.append("FFFF");

						if (!isHex) {
							result.append(TextUtils.toHex(fieldString.substring(position, position + 32767), 4));
						} else {
							result.append(Base642.encodeOrEmpty(fieldString.substring(position, position
									+ 32767), ClientManager.getFormEventHandler().getEncoding()));
						}
						result.append("0000");
						position += 32767;
					}
				} while (position < sizeBlob);
			}
			break;

		case ALPHA:
		case UNICODE:

			// Text is chunked at NUL chars rather than by size, and written unencoded.
			fieldString = TextUtils.trimTrailing(fieldString);
			sizeBlob = fieldString.length();
			position = 0;

			sb = null;
			temp = null;
			
			do {
				int l;
				int count;

				// Looks for the next NUL from position; with none, the rest becomes the final
				// chunk with a plain length header.
				int s1 = fieldString.indexOf((char) 0, position);
				if (s1 == -1) {
					temp = com.prirara.java.elemnts.TextUtils.toRadixString(sizeBlob - position, 16).toUpperCase();
					l = temp.length();
					for (int i = 0; i < 4 - l; i++) {
						result.append('0');
					}
					result.append(temp);

					if (position > 0) {
						fieldString = fieldString.substring(position, sizeBlob);
					}

					position = sizeBlob;
				} else {
					// a run of NUL characters is written as a marked chunk followed by its length
					temp = com.prirara.java.elemnts.TextUtils.toRadixString(s1 - position + 32768, 16).toUpperCase();
					result.append(temp);

					// Text before the NUL follows the marked header, then the NUL run is written
					// as a four-digit count and two hex digits per NUL. E.g. "A\0\0B" gives
					// "8001A", "0002", "0000", then "0001" and "B" appended at the end.
					String t = fieldString.substring(position, s1);
					result.append(t);

					position = s1;
					count = 1;

					while ((count < (sizeBlob - position)) && fieldString.charAt(position + count) == 0) {
						count++;
					}

					sb = new StringBuilder(count);
					sb.append("0000" + com.prirara.java.elemnts.TextUtils.toRadixString(count, 16).toUpperCase());
					String compress = sb.substring(sb.length() - 4);
					result.append(compress);
					while (count > 0) {
						// Every char consumed here is a NUL, so each pair written is "00".
						temp = "0" + com.prirara.java.elemnts.TextUtils.toRadixString(fieldString.charAt(position), 16);
						result.append(temp.substring(temp.length() - 2));
						position++;
						count--;
					}
					// The string ended in NULs: an empty final chunk "0000" closes the value and
					// fieldString is cleared so nothing more is appended.
					if (position >= sizeBlob) {
						result.append("0000");
						fieldString = "";
						break;
					}
				}
			} while (position < sizeBlob);

			break;

		case NUMERIC:
		case DATE:
		case TIME:

			// Keeps the first size chars, the hex digits of the numeric value; with isHex they are
			// instead decoded to chars and Base642-encoded. Input shorter than size throws
			// StringIndexOutOfBoundsException.
			if (!isHex) {
				fieldString = fieldString.substring(0, size);
			} else {
				temp = fieldString.substring(0, size);
				temp = fromHex(temp);
				fieldString = Base642.encodeOrEmpty(temp, ClientManager.getFormEventHandler().
				getEncoding());
			}
			break;

		default:
			break;
		}
		
		// result holds headers and completed chunks, fieldString the final chunk body or, for
		// other types, the whole value.
		return result.append(fieldString).toString();
	}
	
	/**
	 * Parses one field from the start of text, returns its decoded string and sets position.value
	 * to the chars consumed. Length-bearing types begin with a four-hex-digit header, BOOLEAN is
	 * one char, and other types have a fixed width from the significant numeric size. Short data
	 * throws through rethrow.
	 */
	public static String readField(String text, FieldType fieldType, int originalSize, boolean isHex, FieldType subType
	, Holder<Integer> position) {
		
		try {
		int n = 0;
		String fieldString = null;
		int size = 0;
		int s = 0;
		
		if ((fieldType == FieldType.ALPHA) || (fieldType == FieldType.UNICODE)
		 || (fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR)
		 || (fieldType == FieldType.DOTNET)) {

			size = com.prirara.java.elemnts.TextUtils.parseInt(text.substring(0, 4), 16);
			s = 4;
		} else if (fieldType == FieldType.BOOLEAN) {
			size = 1;
		} else {
			size = ClientManager.getFormEventHandler().getSignificantNumSize();
			// Numeric width in chars: two per byte as hex, or the Base64 length otherwise; e.g. 8
			// bytes give 16 hex chars or ((2 + 8) / 3) * 4 = 12 chars.
			if (isHex)
				size *= 2;			
			else
				size = ((2 + size) / 3) * 4;
		}

		// the high bit of the size marks a field spread over several chunks
		if ((size & 32768) > 0) {
			StringBuilder sb = new StringBuilder();
			// Strips the marker to get the first chunk's length; blob lengths count raw bytes and
			// are scaled to encoded chars like numeric widths.
			n = size & 32767;

			if ((fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR) || (fieldType == FieldType.DOTNET)) {
				if (isHex)
					n *= 2;
				else
					n = ((2 + n) / 3) * 4;
			}
			// readSpannedField returns chars used from s onward, so n becomes the offset just past
			// the whole value; e.g. for "8001A000200000001B" it returns 14 and n = 4 + 14 = 18.
			position.value = readSpannedField(text, n, s, fieldType, sb, isHex);
			fieldString = sb.toString();
			n = s + position.value;
		} else {
			if ((fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR) || (fieldType == FieldType.DOTNET)) {
				if (isHex)
					size *= 2;
				else
					size = ((2 + size) / 3) * 4;
			}
			n = s + size;

			if (n > text.length()) {
				throw new Exception("in Record.fillFieldsData() data string too short:\n" + text);
			}

			// Multibyte BLOB_VECTOR passes doTransliteration as true when the subtype is ALPHA;
			// other values go through encodeField, which passes false.
			if ((TextWidth.isMultibyte()) && (fieldType == FieldType.BLOB_VECTOR))
				fieldString = convertField(text.substring(s, n), fieldType, isHex, subType == FieldType.ALPHA);
			else {
				fieldString = encodeField(text.substring(s, n), fieldType, isHex);
			}
		}

		if ((fieldType == FieldType.ALPHA) || (fieldType == FieldType.UNICODE)) {
			// ALPHA and UNICODE results are brought to originalSize with padLeft; multibyte ALPHA
			// is then cut to originalSize display columns.
			fieldString = TextUtils.padLeft(fieldString, originalSize);
			if ((fieldType == FieldType.ALPHA) && TextWidth.isMultibyte()) {
				fieldString = TextWidth.leftByWidth(fieldString, originalSize);
			}
		}

		// Replaces the value readSpannedField left here with the total consumed, header included.
		position.value = n;
		return fieldString;
		
		} catch (java.lang.Throwable $ex) {
			throw rethrow($ex);
		}
	}
	
	public static String encodeField(String text, FieldType fieldType, boolean isHex) {
		return convertField(text, fieldType, isHex, false);
	}

	/**
	 * Decodes one chunk: hex blob chunks go through fromHex, hex non-blob chunks come back
	 * unchanged, Base64 blob chunks use Base642.decodeString and other Base64 text
	 * Base642.decodeText.
	 */
	protected static String convertField(String text, FieldType fieldType, boolean isHex, boolean doTransliteration) {

		if (isHex) {
			if ((fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR) || (fieldType == FieldType.DOTNET)) {
				text = fromHex(text);
			}
		} else if ((fieldType == FieldType.BLOB) || (fieldType == FieldType.BLOB_VECTOR) || (fieldType == FieldType.DOTNET)) {
			text = Base642.decodeString(text);
		} else {
			text = Base642.decodeText(text);
		}

		return (text);
	}

	/**
	 * Reads a value stored as linked chunks, starting with a chunk of i chars at index j whose
	 * header was already consumed. After each marked chunk come a four-digit NUL count and that
	 * many hex pairs, then the next header; a marked header recurses, a plain one ends the value.
	 * Decoded text collects in stringBuilder and the return value is chars consumed from j.
	 */
	public static int readSpannedField(String recStr, int i, int j, FieldType type, StringBuilder stringBuilder, boolean isHex) {
		
		try {
		int totalSize = i + j;

		if (totalSize > recStr.length())
			throw new Exception("in Record.getSpannedField() data string too short:\n" + recStr);

		stringBuilder.delete(0, stringBuilder.length());
		String temp = recStr.substring(j, totalSize);
		temp = encodeField(temp, type, isHex);
		stringBuilder.append(temp);

		int l_pos = totalSize;
		temp = recStr.substring(l_pos, l_pos + 4);
		int l_sLen = com.prirara.java.elemnts.TextUtils.parseInt(temp, 16);

		// The count is scaled to two chars per raw char before use as a span of chars.
		l_sLen *= 2;
		l_pos += 4;
		int temCount = l_pos + l_sLen;
		
		if (temCount > recStr.length())
			throw new Exception("in Record.getSpannedField() data string too short:\n" + recStr);

		while (l_pos < temCount) {
			char ch;
			temp = recStr.substring(l_pos, l_pos + 2);
			ch = (char) com.prirara.java.elemnts.TextUtils.parseInt(temp, 16);
			stringBuilder.append(ch);
			l_pos += 2;
		}

		// Header of the next chunk; truncated input throws StringIndexOutOfBoundsException here.
		temp = recStr.substring(l_pos, l_pos + 4);
		l_sLen = com.prirara.java.elemnts.TextUtils.parseInt(temp, 16);
		int l_offset = l_pos + 4;

		if ((l_sLen & 32768) > 0) {
			StringBuilder l_sb = new StringBuilder();
			l_sLen &= 32767;

			if ((type == FieldType.BLOB)	|| (type == FieldType.BLOB_VECTOR) || (type == FieldType.DOTNET)) {
				if (isHex)
					l_sLen *= 2;
				else
					l_sLen = ((2 + l_sLen) / 3) * 4;
			}

			l_pos = readSpannedField(recStr, l_sLen, l_offset, type, l_sb, isHex);
			stringBuilder.append(l_sb.toString());
			// The recursive call counts from l_offset, so adding l_offset makes l_pos absolute
			// again before j is subtracted.
			l_pos += l_offset;
		} else {
			// Plain header: the final chunk, with blob lengths scaled to encoded chars as in
			// readField.
			if ((type == FieldType.BLOB) || (type == FieldType.BLOB_VECTOR) || (type == FieldType.DOTNET)) {
				if (isHex)
					l_sLen *= 2;
				else
					l_sLen = ((2 + l_sLen) / 3) * 4;
			}

			l_pos = l_offset + l_sLen;

			if (l_pos > recStr.length())
				throw new Exception("in Record.fillFieldsData() data string too short:\n" + recStr);

			temp = recStr.substring(l_offset, l_pos);
			temp = encodeField(temp, type, isHex);
			stringBuilder.append(temp);

		}

		return l_pos - j;
		
		} catch (java.lang.Throwable $ex) {
			throw rethrow($ex);
		}
	}

	/**
	 * Byte-array form of readSpannedField for the BLOB layout. numberOfSpans limits how many
	 * chunks are read. Returns the bytes consumed from j.
	 */
	public static int readSpannedBytes(byte[] recStr, int i, int j, FieldType type, StringBuilder stringBuilder
	, boolean isHex, short numberOfSpans) throws Exception {
				
		// The first chunk is i bytes from j, decoded in the handler encoding with no hex or Base64
		// step; isHex is only passed on.
		int totalSize = i + j;

		if (totalSize > recStr.length) {
			throw new Exception("in Record.getSpannedField() data string too short:\n" + recStr);
		}

		stringBuilder.delete(0, stringBuilder.length());
		String temp = new String(recStr, j, i, ClientManager.getFormEventHandler().getEncoding().
		toString());
		stringBuilder.append(temp);

		int l_pos = totalSize;
		// One chunk used up; with a count of 1 the method stops after the first chunk and returns
		// i.
		--numberOfSpans;

		if (numberOfSpans <= 0) {
			return l_pos - j;
		}

		// The four bytes after the chunk are passed over: the value parsed from them is replaced
		// by the next four, which hold the next chunk's header.
		String tempString = new String(recStr, l_pos , 4, ClientManager.getFormEventHandler().getEncoding().toString());
		int l_sLen = Integer.valueOf(tempString, 16);
		int l_offset = l_pos + 4;

		if (l_offset > recStr.length)
			throw new Exception("in Record.getSpannedField() data string too short:\n" + recStr);

		tempString = new String(recStr, l_offset , 4, ClientManager.getFormEventHandler().getEncoding().toString());
		l_sLen = Integer.valueOf(tempString, 16);

		l_pos = l_offset + 4;

		if ((l_sLen & 32768) > 0) {
			StringBuilder l_sb = new StringBuilder();
			// Marked header: recurse on the low 15 bits from l_pos with the remaining span count,
			// then add the bytes it consumed.
			int spannedLength = readSpannedBytes(recStr, l_sLen & 32767, l_pos, type, l_sb, isHex, numberOfSpans);
			stringBuilder.append(l_sb.toString());
			l_pos += spannedLength;
		} else {
			l_pos += l_sLen;

			if (l_pos > recStr.length)
				throw new Exception("in Record.fillFieldsData() data string too short:\n" + recStr);

			// Plain header: l_sLen bytes just after the header end the value.
			temp = new String(recStr, l_offset + 4, l_sLen, ClientManager.getFormEventHandler().getEncoding().
			toString());
			stringBuilder.append(temp);

		}

		return l_pos - j;
	}

	/**
	 * Splits s on "$" into "start,typeIndex" pairs and adds a Span for each to fieldSet, e.g.
	 * "0,3$12,5" gives spans at 0 and 12. Null or empty s adds nothing; fieldSet and encoder must
	 * be set beforehand.
	 */
	public void parseFields(String s) {

		if (!com.prirara.java.elemnts.TextUtils.isNullOrEmpty(s)) {
			String fieldsData[] = TextUtils.splitBy(s, "$");
			for (int i = 0, n = fieldsData.length; i < n; i++)
				fieldSet.addReference(Span.parse(fieldsData[i], encoder));
		}
	}
	
	/**
	 * Field layout filled by parseFields; not created in this class.
	 */
	protected ReferenceList fieldSet;
	
	/**
	 * This base implementation gives null for every position.
	 */
	@Override
	public String getCellText(int fieldPos, boolean isHex) {	
		return null;
	}
	
	/**
	 * Reads one typed value from bytes at i.value and moves i.value past it. Each type starts with
	 * a four-hex-digit length header in the handler encoding; exact selects how the payload is
	 * decoded, and BLOB values also begin with a two-byte little-endian span count. Any exception
	 * returns null and leaves i.value where it was last set, since the final advance is skipped.
	 */
	public static Object readValue(byte[] bytes, FieldType fieldType, int length, 
	FieldType2 exact, Holder<Integer> i) {

		Object result = null;
		String encoding = TextWidth.isMultibyte() ? TextWidth.getEncoding() :
						  ClientManager.getFormEventHandler().getEncoding();

		try {

		int len = 0;
		int l_len;
		String header;
		byte[] binData;

		switch(fieldType) {

		case UNICODE:

			l_len = i.value + 4;
			header = new String(bytes, i.value, 4,
					ClientManager.getFormEventHandler().getEncoding().toString());
			
			len = com.prirara.java.elemnts.TextUtils.parseInt(header, 16);
			i.value = l_len;
			// UNICODE headers count chars, so the payload is two bytes each and len becomes the
			// byte count; e.g. header "0003" reads six bytes.
			l_len = len * 2;
			result = new String(bytes, i.value, l_len, "UTF-16LE");
			len = l_len;
			break;		

		case ALPHA:

			l_len = i.value + 4;
			header = new String(bytes, i.value, 4,
					ClientManager.getFormEventHandler().getEncoding().toString());
			
			len = com.prirara.java.elemnts.TextUtils.parseInt(header, 16);
			i.value = l_len;
			// ALPHA headers count bytes, decoded in the multibyte encoding when it is enabled.
			result = new String(bytes, i.value, len, encoding);			
			break;
			
		case TIME:
		case DATE:

			l_len = i.value + 4;
			header = new String(bytes, i.value, 4,
					ClientManager.getFormEventHandler().getEncoding().toString());

			len = com.prirara.java.elemnts.TextUtils.parseInt(header, 16);
			i.value = l_len;

			switch(exact) {

			case TIME_INTEGER:
			case DATE_INTEGER:

				binData = new byte[len];
				System.arraycopy(bytes, i.value, binData, 0, len);
				// getInt reads the first four payload bytes little-endian; a shorter payload
				// throws BufferUnderflowException, giving null.
				result = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN).getInt();
				binData = null;
				break;

			case TIME_STRING:
			case DATE_STRING:

				result = new String(bytes, i.value, len,
						ClientManager.getFormEventHandler().getEncoding().toString());
				break;

			default:					
				break;
			}
			break;

		case BOOLEAN:

			l_len = i.value + 4;
			header = new String(bytes, i.value, 4,
					ClientManager.getFormEventHandler().getEncoding().toString());

			len = com.prirara.java.elemnts.TextUtils.parseInt(header, 16);
			i.value = l_len;

			binData = new byte[len];
			System.arraycopy(bytes, i.value, binData, 0, len);
			// The BOOLEAN payload is a little-endian short from its first two bytes.
			result = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN).getShort();
			binData = null;
			break;

		case NUMERIC:

			l_len = i.value + 4;
			header = new String(bytes, i.value, 4,
					ClientManager.getFormEventHandler().getEncoding().toString());
			
			len = com.prirara.java.elemnts.TextUtils.parseInt(header, 16);
			i.value = l_len;

			switch(exact) {

			case NUMERIC_SIGNED:

				binData = new byte[len];
				System.arraycopy(bytes, i.value, binData, 0, len);
				result = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN).getInt();
				binData = null;
				break;

			case NUMERIC_FLOAT:

				binData = new byte[len];
				System.arraycopy(bytes, i.value, binData, 0, len);
				// NUMERIC_FLOAT needs at least eight payload bytes for getDouble.
				result = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
				binData = null;
				break;

			case NUMERIC_PACKED_DEC:
			case NUMERIC_STRING:

				result = new String(bytes, i.value, len,
						ClientManager.getFormEventHandler().getEncoding().toString());
				break;

			default:

				break;
			}
			break;

		case BLOB:

			boolean spanned = false;	
			String blobText;
			l_len = i.value + 2;
			
			new String(bytes, i.value, 2,
					ClientManager.getFormEventHandler().getEncoding().toString());

			binData = new byte[2];
			System.arraycopy(bytes, i.value, binData, 0, 2);
			// Two-byte little-endian chunk count, handed to readSpannedBytes to bound how many
			// chunks it reads.
			short numberOfSpans = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN).getShort();
			binData = null;

			i.value = l_len;

			l_len = i.value + 4;
			header = new String(bytes, i.value, 4,
					ClientManager.getFormEventHandler().getEncoding().toString());

			len = com.prirara.java.elemnts.TextUtils.parseInt(header, 16);
			i.value = l_len;
			// A set high bit means the value continues over more chunks.
			spanned = (len & 32768) > 0;

			if (!spanned) {
				blobText = new String(bytes, i.value, len,
						ClientManager.getFormEventHandler().getEncoding().toString());
			} else {
				StringBuilder sb = new StringBuilder();
				// len becomes the bytes consumed by all chunks, so the final advance skips the
				// whole value.
				len = readSpannedBytes(bytes, len & 32767, i.value, fieldType, sb, 
							   false, numberOfSpans);
				blobText = sb.toString();
				sb = null;
			}

			// Other exact kinds leave result null while i.value still advances.
			switch(exact) {

			case ANSI_BLOB:
			case UNICODE_BLOB:

				result = BlobType.getText(blobText);
				break;

			case BLOB:

				result = BlobType.stripPrefix(blobText).
						getBytes(ClientManager.getFormEventHandler().getEncoding().toString());
				break;

			default:	

				break;				
			}

			break;

		default:
			
			break;
		}

		// Moves past the payload; for unhandled field types len is 0 and i.value stays put.
		i.value = i.value + len;

		} catch (Exception e) {	
		}
		return result;
	}
	
	public final int getId() {
		return offset;
	}

	public final void setId(int id) {
		offset = id;
	}

	public final Integer getKey() {
		return Integer.valueOf(offset);
	}

	public final RowOperation getMode() {
		return type;
	}

	/**
	 * getCursor, getMode and getOperation all return the same operation.
	 */
	public final RowOperation getOperation() {
		return type;
	}

	public final boolean isNewRec() {
		return type == RowOperation.INSERT;
	}

	public final boolean isInserted() {
		return type == RowOperation.INSERT;
	}

	public final boolean isMarked() {
		return type == RowOperation.DELETE;
	}

	/**
	 * A field position entry: start is the field's position in the row and the referent holds its
	 * DcValues type.
	 */
	public static class Span extends Reference {

		public final int start;

		public Span(int startPos, DcValues type) {

			super(type);
			start = startPos;
		}

		/**
		 * Parses "start,typeIndex" and resolves the type through the DataView; a string without a
		 * comma throws StringIndexOutOfBoundsException, and non-numeric parts throw
		 * NumberFormatException.
		 */
		public static Span parse(String s, DataView encoddie) {

			int comma = s.indexOf(",");
			int start = Integer.parseInt(s.substring(0, comma));
			int typeIndex = Integer.parseInt(s.substring(comma + 1));
			return new Span(start, encoddie.getValues(typeIndex));
		}

		public DcValues getFieldType() {
			return (DcValues) getReferent();
		}

		@Override
		public Reference clone() {
			// The copy shares the original's DcValues referent.
			return new Span(start, (DcValues) this.getReferent());
		}
	}
}
