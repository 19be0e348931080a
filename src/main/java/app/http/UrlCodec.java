/*
 * Percent-encodes and decodes URL text over the bytes of a chosen Xml.Encoding, and reads whole
 * streams into byte arrays. Encoding goes through encodeCore, which keeps unreserved ASCII, turns
 * a space into '+' and turns every other byte into lowercase %xx. Setting the static enabled flag
 * to false makes encodeCore return its input unchanged. Decoding turns '+' into a space, %uXXXX
 * into one UTF-16 char and %xx into a byte, and UrlDecodeBuffer turns runs of bytes into text with
 * the given encoding.
 */
package app.http;

import android.util.Xml;

import app.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class UrlCodec 
{
	public static boolean enabled = true;
	
	/**
	 * The unreserved set is ASCII letters, digits and ! _ - . * ' ( ); every other character,
	 * including space, is escaped by encodeCore.
	 */
	public static boolean isUnreserved(char input)
	{
		return (input >= 'a' && input <= 'z') ||
			   (input >= 'A' && input <= 'Z') ||
			   (input >= '0' && input <= '9') ||
			   input == '!' || input == '_' || input == '-' || input == '.' || input == '*' || input == '\'' || input == '(' || input == ')';
	}
	
	/**
	 * Expects 0 to 15; 10 to 15 map to lowercase 'a' to 'f', so 12 gives 'c'.
	 */
	public static char toHexDigit(int number)
	{
        if (number <= 9) {
            return (char) (number + '0');
        } else {
            return (char) ((number - 10) + 'a');
        }
	}
	
	/**
	 * Accepts either letter case and returns -1 for any non-hex character, which decodeChars uses
	 * to keep a bad escape as literal text.
	 */
	private static int fromHexDigit(char c)
	{
		int i = -1;

        if (c >= '0' && c <= '9') {
            i = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            i = c - 'a' + 10;
        } else if (c >= 'A' && c <= 'F') {
            i = c - 'A' + 10;
        }

        return i;

	}
	
	/**
	 * A null array gives an empty string, and so does a charset the platform does not support.
	 */
	private static String toAscii(byte[] bytes)
	{
		if(bytes == null)
			return "";
		try {
			return new String(bytes, 0, bytes.length, Xml.Encoding.US_ASCII.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Characters up to 0x7f are stored as bytes, so they are decoded together with any pending
	 * percent-decoded bytes in the buffer's encoding. Higher characters flush the pending bytes
	 * and go in as chars.
	 */
	public static void appendChar(UrlDecodeBuffer stringBuilder, char c)
	{
		if ((c & ~0x7f) == 0)
		{
			stringBuilder.appendByte((byte) c);
		}
		else
		{
			stringBuilder.appendChar(c);
		}
	}

	
	/**
	 * The first pass counts spaces and unsafe bytes to size the output: each unsafe byte grows by
	 * two, and a space stays one byte. For example, "a b&" gives spaceCount 1 and unsafeCount 1,
	 * so the result has 6 bytes: "a+b%26".
	 */
	private static byte[] encodeCore(byte[] data, int offset, int length, boolean isWriting)
	{
		// When disabled, data is returned as given, with offset and length ignored.
		if(enabled == false)
			return data;

		int spaceCount = 0;
		int unsafeCount = 0;

		for (int i=0; i < length; i++)
		{
			char currentUnit = (char) (0xff & (data[offset + i]));
			if (currentUnit == ' ')
			{
				spaceCount++;
			}
			else if (!isUnreserved(currentUnit))
			{
				unsafeCount++;
			}
		}

		// If we don't have anything to encode, just return original bytes
		if (!isWriting && (spaceCount == 0) && (unsafeCount == 0))
		{
			return data;
		}

		// With isWriting set, callers get a new array even when nothing needs escaping.
		byte[] result = new byte[length + unsafeCount * 2];
		int index = 0;
		for(int i = 0; i < length; ++i)
		{
			byte s = data[offset + i];
			// A byte above 0x7f becomes a sign-extended char here, so it is never unreserved and
			// is written as %xx; byte 0xC3 gives "%c3".
			char c = (char)s;
			if (isUnreserved(c))
			{
				result[index++] = s;
			}
			else if (c == ' ' )
			{
				result[index++] = '+';
			}
			else
			{
				result[index++] = (byte) '%';
				result[index++] = (byte) toHexDigit((0xf0 & s) >> 4);
				result[index++] = (byte) toHexDigit(  0x0f & s);
			}
		}
		return result;
	}	
	// Escapes the Url and returns it as string.
	public static String encodeUrl(String url, Xml.Encoding encoding)
	{
		if (url != null)
		{
			String encodeUrl = toAscii(encodeUrlBytes(url, encoding)); 
			Logger.getInstance().logDev(String.format("\nString: %s\nUrlEncoded by: %s\nTo: %s", url, encoding, encodeUrl));
			return encodeUrl;
		}
		return null;
	}
	
	// Escapes the Url and returns it as bytes
	public static byte[] encodeUrlBytes(String url, Xml.Encoding encoding)
	{
		if (url == null)
		{
			return null;
		}

		byte[] bytes = null;
		// An encoding name the platform does not support prints the stack trace and yields null.
		try {
			bytes = url.getBytes(encoding.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
	    // isWriting false lets encodeCore return this newly made array unchanged when nothing
	    // needs escaping.
	    return encodeCore(bytes, 0, bytes.length, false);
	}
	
	public static String decodeUrl(String url, Xml.Encoding encoding)
	{
		return url == null ? null : decodeChars(url, encoding);
	}
	
	/**
	 * Example in UTF-8: "a+%C3%A9" yields 'a' and a space as bytes, then bytes C3 and A9, and the
	 * buffer decodes them all to "a é".
	 */
	private static String decodeChars(String url, Xml.Encoding encoding)
	{
		int length = url.length();
		UrlDecodeBuffer stringBuilder = new UrlDecodeBuffer(length, encoding);

		for (int i=0; i < length; i++)
		{
			char currentChar = url.charAt(i);
			if (currentChar == '+')
			{
				currentChar = ' ';
			}
			else if (currentChar == '%' && i + 2 < length)
			{
				// %u needs four more characters. If any of them is not hex, only the '%' is
				// appended and the 'u' and digits are read again as plain text. A "%u" too short
				// for four digits falls to the two-digit branch, where 'u' is not hex, so the '%'
				// is again kept.
				if (url.charAt(i+1) == 'u' && i + 5 < length)
					{
						int digit1 = fromHexDigit(url.charAt(i + 2));
						int digit2 = fromHexDigit(url.charAt(i + 3));
						int digit3 = fromHexDigit(url.charAt(i + 4));
						int digit4 = fromHexDigit(url.charAt(i + 5));
						if (digit1 >= 0 && digit2 >= 0 && digit3 >= 0 && digit4 >= 0)
						{
							// The four digits form one UTF-16 code unit, which is appended as a
							// char after pending bytes are flushed; %u00e9 gives 'é'.
							stringBuilder.appendChar((char) ((digit1 << 12) | (digit2 << 8) | (digit3 << 4) | digit4));
							i = i + 5;
							continue;
						}
						else
						{
							appendChar(stringBuilder, currentChar);
							continue;
						}
					}
					else
					{	
						int digit1 = fromHexDigit(url.charAt(i+1));
						int digit2 = fromHexDigit(url.charAt(i+2));
						if (digit1 >= 0 && digit2 >= 0)
						{
							// Decoded bytes are held until the next char or the end, so a
							// multi-byte sequence spread over several %xx escapes is decoded as a
							// whole.
							stringBuilder.appendByte((byte) ((digit1 << 4) | digit2));							
							i = i + 2;
							continue;
						}
					}
			}
			appendChar(stringBuilder, currentChar);
		}

		return stringBuilder.buildString();
	}
	
	public static String encodeSpaces(String src)
	{
		// Replaces only spaces with %20, and returns src itself when it is null or has no spaces.
		if (src != null && src.indexOf(' ') >= 0)
			return src.replace(" ", "%20");
		else
			return src;
	}
	
	public static byte[] encodeAllBytes(byte[] bytes)
	{
		if (bytes == null) {
			return null;
		}
		return encodeRange(bytes, 0, bytes.length);
	}
	
	public static byte[]encodeRange(byte[] data, int offset, int length)
	{
		// Returns null only when data is null and length is 0. Otherwise isWriting is true, so
		// while encoding is enabled an escaped copy of the range is returned.
		if (data == null && length == 0) {
			return null;
		}

		// the array length is read here but the range is not enforced
		if (offset >= 0) {
			int dataLength = data.length;
		}
		if (length >= 0) {
			int dataLength = data.length;
		}

		return encodeCore(data, offset, length, true);
	}
	
	public static String encodeToString(byte[] bytes)
	{
		if (bytes == null)
			return null;
		return toAscii(encodeAllBytes(bytes));
	}

	public static String decodeSpaces(String url)
	{
		// Reverses encodeSpaces only; other escapes stay as they are.
		return url == null ? null : url.replace("%20", " ");
	}

	/**
	 * Reads until read returns 0 or less. An IOException is passed on, and the stream is closed
	 * only when reading succeeds.
	 */
	public static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Reads in 2048-byte chunks into a growing in-memory buffer, so the whole stream ends up
		// held in memory.
		byte buffer[] = new byte[2048];
		int size;

		try
		{
			while ((size = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, size);
			}

			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

		return os.toByteArray();
	}
}
