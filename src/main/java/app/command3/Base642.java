/*
 * Encodes bytes into a 64-symbol text form and decodes it back, packing each 3 input bytes into 4
 * six-bit symbols and padding the final group with '='. The string helpers turn text into bytes
 * with a given charset before encoding. They decode by reading the text as ISO_8859_1 bytes,
 * running decodeBytes, then building a string in the requested charset, or ISO_8859_1 when none is
 * given. decodeBytes depends on decodeTable, which the static block fills from alphabet before any
 * call.
 */
package app.command3;

import android.util.Xml;

import app.common.CommonUtils;
import app.common.TextUtils;

import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

public final class Base642 {
    /**
     * 64 entries; a 6-bit value 0..63 is the index of the byte written for it.
     */
    private static byte[] alphabet = new byte[] {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
        75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
        85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
        111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
        121, 122, 48, 49, 50, 51, 52, 53, 54, 55,
        56, 57, 43, 47
    };
    /**
     * Reverse of alphabet, indexed by the symbol byte; only the 64 slots the static block fills
     * hold meaningful values, and the rest stay 0.
     */
    private static byte[] decodeTable = new byte[128];

    // Static Initializer
    static {
        for (int i = 0; i < alphabet.length; i++)
            decodeTable[alphabet[i]] = (byte) i;
    } // end static initializer

    /**
     * Null and empty strings come back unchanged. A RuntimeException is rethrown as a plain
     * Exception that keeps only its message, while an unsupported charset name surfaces as its own
     * checked exception.
     */
    public static String encodeString(String s, boolean oemText, String charSet)
        throws Exception {
        if (s == null)
            return null;

        if (s.equals(""))
            return s;

        try {
            String outEncoding = Xml.Encoding.ISO_8859_1.toString();

            byte[] in = s.getBytes(charSet.toString());
            byte[] out = encodeBytes(in);
            String outStr = new String(out, 0, out.length, outEncoding);
            return outStr;
        } catch (RuntimeException ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Same as encodeString, but any failure is printed and turned into an empty string; null input
     * still yields null.
     */
    public static String encodeOrEmpty(String s, String charSet) {
        try {
            return encodeString(s, false, charSet);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes with the default ISO_8859_1 charset, then hands the text to TextUtils.toHex with 2;
     * null and empty input return as is.
     */
    public static String decodeText(String s) {
        if (s == null)
            return null;

        if (s.equals(""))
            return s;

        String out = decodeString(s);
        String result = TextUtils.toHex(out, 2);
        return result;
    }

    public static byte[] encodeBytes(byte[] in) {
        if (in == null)
            return null;

        int x;

        // Each started group of 3 bytes yields 4 output bytes, so 4 input bytes give (6/3)*4 = 8
        // and empty input gives an empty array.
        int outLen = ((in.length + 2) / 3) * 4;
        byte[] out = new byte[outLen];
        // The group loop stops before the last 1 or 2 leftover bytes: with 4 input bytes it runs
        // once at inPos 0 and leaves byte 3 for the tail.
        int inPos = 0;
        int outPos = 0;

        // Do n-1 pieces
        for (; inPos < in.length - 2; inPos += 3) {
            // The first symbol takes the top 6 bits of byte 0. The next three join the low 2 bits
            // of byte 0 with the top 4 of byte 1, then the low 4 of byte 1 with the top 2 of byte
            // 2, and finally take the low 6 of byte 2.
            x = CommonUtils.shiftRightUnsigned(in[inPos], 2) & 0x3f;
            out[outPos++] = alphabet[x];

            x = CommonUtils.shiftRightUnsigned(in[inPos + 1], 4) & 0x0f;
            x |= (in[inPos] << 4) & 0x3f;
            out[outPos++] = alphabet[x];

            x = CommonUtils.shiftRightUnsigned(in[inPos + 2], 6) & 0x03;
            x |= (in[inPos + 1] << 2) & 0x3f;
            out[outPos++] = alphabet[x];

            x = in[inPos + 2] & 0x3f;
            out[outPos++] = alphabet[x];
        }

        // Do the last piece
        if (inPos < in.length) {
            // A tail of 2 bytes produces 3 symbols and a tail of 1 byte produces 2, with the
            // missing low bits left zero.
            x = CommonUtils.shiftRightUnsigned(in[inPos], 2) & 0x3f;
            out[outPos++] = alphabet[x];

            if (inPos < in.length - 1) {
                int t = CommonUtils.shiftRightUnsigned(in[inPos + 1], 4) & 0x0f;
                x = t | (in[inPos] << 4) & 0x3f;
                out[outPos++] = alphabet[x];

                x = (in[inPos + 1] << 2) & 0x3f;
                out[outPos++] = alphabet[x];
            } else {
                x = (in[inPos] << 4) & 0x3f;
                out[outPos++] = alphabet[x];
            }
        }

        // Do padding
        for (; outPos < outLen; outPos++) {
            // Fills whatever the tail left, so 5 input bytes give 4 group symbols, 3 tail symbols
            // and one '='.
            out[outPos] = '=';
        }

        return out;
    }

    public static String decodeString(String s) {
        return decodeString(s, null);
    }

    @SneakyThrows
    public static String decodeString(String s, String charSet) {
        if (s == null)
            return null;

        // A single space is returned unchanged, like the empty string, without decoding.
        if (s.equals("") || s.equals(" "))
            return s;

        try {
            String inEncoding = Xml.Encoding.ISO_8859_1.toString();

            byte[] in = s.getBytes(inEncoding);
            byte[] out = decodeBytes(in);
            // Without a charset, the bytes are read back with the same encoding used to get them
            // from s.
            if (charSet == null) {
                charSet = Xml.Encoding.ISO_8859_1.toString();
            }
            String str = new String(out, 0, out.length, charSet);
            return str;
        } catch (RuntimeException ex) {
            throw new Exception(ex.getMessage());
        }
    }

    @SneakyThrows
    public static byte[] decodeToBytes(String s) {
        if (s == null)
            return null;

        // Empty or single-space input gives a zero-length array rather than being decoded.
        if (s.equals("") || s.equals(" "))
            return new byte[0];

        try {
            String inEncoding = Xml.Encoding.ISO_8859_1.toString();
            byte[] in = s.getBytes(inEncoding);
            byte[] out = decodeBytes(in);
            return out;
        } catch (RuntimeException ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Decodes in place: the loop below overwrites every byte of in with its 6-bit value, so the
     * caller's array no longer holds the text afterwards.
     */
    public static byte[] decodeBytes(byte[] in) {
        if (in == null)
            return null;

        int iLen = in.length;
        int padChars = 0;
        // Counts the trailing '=' characters, walking back from the end.
        for (int ix = in.length - 1; in[ix] == '='; ix--, padChars++)
            ;

        // Each 4 symbols give 3 bytes, less one per '=': 8 symbols with one '=' give (8-1) - 8/4 =
        // 5 bytes.
        int oLen = (iLen - padChars) - iLen / 4;
        byte[] out = new byte[oLen];

        int x;
        int inPos = 0;
        int outPos = 0;

        // Turn the input into purely the 6 bit values indicated by
        // the encoding alphabet
        for (int ix = 0; ix < in.length; ix++)
            in[ix] = decodeTable[in[ix]];

        // Do the n-1 blocks of 3 output bytes
        for (; outPos < (oLen - 2); inPos += 4, outPos += 3) {
            // The group loop runs while at least 3 output bytes remain and leaves a final 1 or 2
            // bytes to the steps below; each output byte joins the low bits of one symbol with the
            // high bits of the next.
            x = in[inPos] << 2;
            x |= CommonUtils.shiftRightUnsigned(in[inPos + 1], 4) & 0x3;
            out[outPos] = (byte) x;
            if (out[outPos] < 0)
                out[outPos] = (byte) (out[outPos] + (byte) 256);

            x = in[inPos + 1] << 4;
            x |= CommonUtils.shiftRightUnsigned(in[inPos + 2], 2) & 0xf;
            out[outPos + 1] = (byte) x;
            if (out[outPos + 1] < 0)
                out[outPos + 1] += (byte) 256;

            x = in[inPos + 2] << 6;
            x |= in[inPos + 3] & 0x3f;
            out[outPos + 2] = (byte) x;
            if (out[outPos + 2] < 0)
                out[outPos + 2] += (byte) 256;
        } // end for: each group of input

        // n-1 input tetrads get n-1 output triplets

        // Do the last block
        if (outPos < oLen) {
            // With 5 output bytes the loop fills 0..2 and stops at outPos 3, so this step writes
            // byte 3 and the next writes byte 4. With 6 bytes the loop fills everything and both
            // steps are skipped.
            x = in[inPos] << 2;
            x |= CommonUtils.shiftRightUnsigned(in[inPos + 1], 4) & 0x3;
            out[outPos] = (byte) x;
        } // end if: more bits are to be had

        if (++outPos < oLen) {
            x = in[inPos + 1] << 4;
            x |= CommonUtils.shiftRightUnsigned(in[inPos + 2], 2) & 0xf;
            out[outPos] = (byte) x;
        }

        return out;
    }
}
