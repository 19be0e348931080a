/*
 * Handles blob strings made of a five-field prefix ending in ';' followed by the data, where each
 * data character holds one byte through ISO-8859-1. The fifth prefix field is a one-character
 * content type from '0' to '3', which getContentType reads and setContentType rewrites. getText
 * and encodeBlob convert between such blobs and text: type '2' uses UTF-16LE and every other type
 * takes the UTF-8 path. copyBlob re-encodes one blob's data under another blob's type. Failures in
 * the converters are swallowed and come back as null or empty results.
 */
package app.data.view;

import android.util.Xml;

import app.bridge.ClientManager;
import app.common.CommonUtils;
import app.common.TextWidth;
import app.common.Logger;
import app.common.TextUtils;

public class BlobType {
	/**
	 * Content-type characters for the fifth prefix field; typeCodeOf maps the numbers 0 to 3 onto
	 * them.
	 */
	public static char ansiCode = '0';
	public static char utf8Code = '1';
	public static char utf16Code = '2';
	public static char binaryCode = '3';

	public static String typePrefix(char contentType) {
		return "0,0," + '\0' + "," + '\0' + "," + contentType + ";";
	}

	public static String typeSuffix(char contentType) {
		return "0,0," + '\0' + "," + contentType + ",0";
	}

	/**
	 * Returns the text up to and including the first ';'; with no ';' the result is empty, because
	 * indexOf gives -1.
	 */
	public static String getPrefix(String data) {
		return data.substring(0, data.indexOf(';') + 1);
	}

	public static String getText(String blob) {
		boolean valid = isValidBlob(blob);
		String result = null;
		if (valid) {
			try {
				char contentType = getContentType(blob);
				char enc = (contentType == utf16Code ? contentType : utf8Code);
				byte[] bytes = getBytes2(blob);
				String charset = charsetName(enc);
				String text = new String(bytes, 0, bytes.length, charset.toString());
				// the text ends at the first NULL char
				int nullIndex = text.indexOf('\0');
				result = nullIndex != -1 ? text.substring(0, nullIndex) : text;
			} catch (Exception e) {
			}
		} else {
			CommonUtils.assertTrue(false);
		}
		return result;
	}

	/**
	 * True only for a non-null blob that has a ';' and whose fifth field is one of the four type
	 * codes; a prefix too short to read is logged and reported as false.
	 */
	public static boolean isValidBlob(String blob) {
		boolean valid = false;
		boolean hasPrefix;
		if (blob != null && blob.indexOf(';') >= 0)
			hasPrefix = true;
		else
			hasPrefix = false;
		if (hasPrefix) {
			try {
				char contentType = getContentType(blob);
				if (contentType != utf8Code && contentType != binaryCode
						&& contentType != utf16Code && contentType != ansiCode)
					return valid;
			} catch (Exception e) {
				e.printStackTrace();
				return valid;
			}
		}
		valid = hasPrefix;
		return valid;
	}

	/**
	 * With no ';' this returns hasPrefix, which is false, and otherwise isNull, which stays false.
	 */
	public static boolean isNullBlob(String blob) {
		int index = blob.indexOf(';');
		boolean isNull = false;
		boolean hasPrefix;
		if (index < 0)
			hasPrefix = false;
		else
			hasPrefix = true;
		return !hasPrefix ? hasPrefix : isNull;
	}

	private static String charsetName(char type) {
		// The multibyte setting only affects the UTF-8 branch, where it swaps in TextWidth's
		// encoding; any code other than '1' or '2' maps to ISO_8859_1.
		return type == utf16Code ? "UTF_16LE" : (type == utf8Code ? (TextWidth.isMultibyte() ? TextWidth.getEncoding() : "UTF_8") : "ISO_8859_1");
	}

	private static byte[] toUtf8Bytes(byte[] data) {
		byte[] result = null;
		try {
			result = (new String(data, 0, data.length, ClientManager
					.getFormEventHandler().getEncoding())).getBytes(Xml.Encoding.UTF_8
					.toString());
		} catch (Exception e) {
		}
		return result;
	}

	private static byte[] fromUtf16Bytes(byte[] data) {
		byte[] result = null;
		try {
			result = (new String(data, 0, data.length, "UTF-16LE"))
					.getBytes(ClientManager.getFormEventHandler().getEncoding());
		} catch (Exception e) {
		}
		return result;
	}

	public static String encodeBlob(String data, char encoding) {
		// The charset is chosen between UTF-16 and UTF-8 only, but the original encoding char goes
		// into the prefix, so '0' or '3' still get UTF-8 bytes.
		char enc = (encoding == utf16Code ? encoding : utf8Code);
		String result = null;
		try {
			result = buildBlob(data.getBytes(charsetName(enc).toString()),
					encoding);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Keeps the first four prefix fields and everything after the first ';', and replaces only the
	 * fifth field. For example, '0,0,a,b,1;xyz' with '2' becomes '0,0,a,b,2;xyz'. Fields past the
	 * fifth are dropped. A missing ';' or fewer than four fields causes an out-of-range error,
	 * which surfaces as the checked 'invalid format' Exception.
	 */
	public static String setContentType(String blob, char contentType)
			throws Exception {
		try {
			int prefixLength = blob.indexOf(";");
			String prefix = blob.substring(0, prefixLength);
			int dataLength = blob.length() - (prefix.length() + 1);
			String data = blob.substring(prefixLength + 1, prefixLength + 1
					+ dataLength);

			String[] vals = TextUtils.splitBy(prefix, ",;");
			String res = "";
			for (int i = 0; i < 5; i++)
				if (i == 4)
					res += contentType + ",";
				else
					res += vals[i] + ",";
			res = res.substring(0, res.length() - 1);
			res += ";" + data;
			return res;
		} catch (java.lang.RuntimeException e) {
			throw new Exception(" in BlobType.setContentType : invalid format");
		}
	}

	public static byte[] getBytes2(String blob) {
		String data = stripPrefix(blob);
		byte[] result = null;
		try {
			result = data.getBytes(Xml.Encoding.ISO_8859_1.toString());
		} catch (Exception e) {
		}
		return result;
	}

	public static String buildBlob(byte[] bytes, char contentType) {
		String prefix = typePrefix(contentType);
		String savedData = null;
		try {
			Xml.Encoding data = Xml.Encoding.ISO_8859_1;
			savedData = new String(bytes, 0,
					bytes.length, data.toString());
		} catch (Exception e) {
		}
		return prefix + savedData;
	}

	/**
	 * Returns target's data stamped with source's type. When the target is UTF-8 and the source
	 * UTF-16, the bytes go through toUtf8Bytes; in the reverse case they go through
	 * fromUtf16Bytes. For any other UTF-8 source, the data is only decoded to check for an
	 * embedded NUL. A null target gives null, a null source returns target unchanged, and any
	 * failure gives an empty string.
	 */
	public static String copyBlob(String source, String target) {
		char fd = ' ';
		if (target == null)
			return null;
		if (source == null)
			return target;
		byte[] blob = getBytes2(target);
		try {
			fd = getContentType(source);
			char ft = getContentType(target);
			if (ft == utf8Code && fd == utf16Code) {
				blob = toUtf8Bytes(blob);
			} else if (ft == utf16Code && fd == utf8Code) {
				blob = fromUtf16Bytes(blob);
			} else if (fd == utf8Code) {
				String s = new String(blob, 0, blob.length, charsetName(ft)
						.toString());
				// A NUL before the last byte position would cut the text short, since getText
				// stops at the first NUL.
				if (s.indexOf('\0') >= 0
						&& s.indexOf('\0') < blob.length - 1) {
					Logger.getInstance().warn(
							String.format("BlobType.copyBlob(): NULL char present in between ANSI blob contents, which may cause loss of data."));
				}
			}
			return buildBlob(blob, fd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Takes the first character of the fifth token from TextUtils.splitBy with ",;". A short or
	 * malformed blob becomes a checked Exception, thrown without a throws clause.
	 */
	public static char getContentType(String blob) {
		try {
			String[] splits = TextUtils.splitBy(blob, ",;");
			return splits[4].charAt(0);
		} catch (RuntimeException e) {
			throw BlobType.<RuntimeException>sneakyThrow(new Exception(
					" in BlobType.getContentType blob is in invalid format"));
		}
	}

	public static int getFirstInt(String blob) {
		String[] splits = TextUtils.splitBy(blob, ",;");
		int res = 0;
		if (splits.length > 5)
			try {
				res = Integer.parseInt(splits[0]);
			} catch (RuntimeException e) {
			}
		return res;
	}


	/**
	 * Subtracts each of the first five tokens plus one separator from the blob length, which
	 * leaves the count of characters after the prefix. For '12,0,a,b,1;xyz' that is 14 -
	 * (2+1+1+1+1) - 5 = 3. Five or fewer tokens give 0.
	 */
	public static int getDataOffset(String blob) {
		int offset = 0;
		try {
			String[] splits = TextUtils.splitBy(blob, ",;");
			if (splits.length <= 5)
				return offset;
			offset = blob.length();
			for (int i = 0; i < 5; i++) {
				offset -= splits[i].length();
				offset--;
			}
		} catch (java.lang.RuntimeException e) {
			;
		}

		return offset;
	}

	public static char typeCodeOf(int type) {
		switch (type) {
		case 0:
			return ansiCode;
		case 1:
			return utf8Code;
		case 2:
			return utf16Code;
		case 3:
			return binaryCode;
		}
		return ' ';
	}


	/**
	 * Returns the prefix length including ';' when the part before it splits into exactly five
	 * comma-separated fields, e.g. 10 for '0,0,a,b,1;xyz'; otherwise it throws.
	 */
	public static int blobPrefixLength(String blob) throws Exception {
		try {
			int index = blob.indexOf(';') + 1;
			String data = blob.substring(0, index);
			if (index > 0) {
				String[] splits = TextUtils.splitBy(data, ",");

				if (splits.length == 5) {
					return index;
				}
			}
		} catch (java.lang.RuntimeException e) {
			;
		}

		throw new Exception(" in XMLparser.blobPrefixLength invalid format");
	}

	public static String makePrefix(int length) {
		return "" + length + ",0," + '\0' + ',' + '\0' + ',' + ansiCode + ';';
	}

	/**
	 * Without a ';' the message is printed and the whole string is returned, since indexOf gives
	 * -1 and substring(0) keeps everything.
	 */
	public static String stripPrefix(String data) {
		int pi = 0;
		if (data != null) {
			pi = data.indexOf(';');
			if (pi < 0)
				System.out.println("Error: invalid blob prefix");
			return data.substring(pi + 1);
		} else {
			return null;
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
