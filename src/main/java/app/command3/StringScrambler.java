package app.command3;

import java.util.Random;

public class StringScrambler {

    public static Boolean enabled = true;
    private static Random rndGen = new Random();

    /**
     * scrambles a string
     * 
     * @param input
     *            String to scramble
     * @return scrambled string
     */
    public static String scramble(String input) {
	if (!enabled)
	    return input;
	int len = input.length();
	int ch = randomShift(len);
	int colCount = (int) Math.sqrt(len);
	// Column count is sqrt(len) plus the shift; e.g. len 16 and ch 1 give 5 columns, read column
	// by column.
	int colCount2 = ch + colCount;
	StringBuilder sb = new StringBuilder(len + 1);
	// The first char records the random shift, ch + 'Q', which unscramble reads back.
	sb.append((char) (ch + 'Q'));
	for (int i = 0; i < colCount2; ++i) {
	    for (int j = i; j < len; j += colCount2) {
		sb.append(input.charAt(j));
	    }
	}
	// The trailing '_' is dropped again by unscramble, which treats the last char as invalid.
	sb.append('_');
	return sb.toString();
    }

    private static int skipWhitespace(String str, int i) {
	for (; i < str.length(); ++i) {
	    if (!Character.isWhitespace(str.charAt(i)))
		break;
	}
	// Returns the index just past the marker char that follows the whitespace.
	return i + 1;// consumes next sign after whitespace block
    }

    private static int randomShift(int i) {
	double k = Math.sqrt(i);
	int k1 = (int) (-1d * k / 2);
	k1 = k1 < -48 ? -48 : k1;
	int k2;
	k2 = (int) (k / 2);
	k2 = k2 > 47 ? 47 : k2;
	// The shift lies roughly within ±sqrt(len)/2, clamped to [-48, 47].
	i = (int) (rndGen.nextDouble() * (k2 - k1)) + k1;
	// skip -21: its marker char (-21 + 'Q') would be '<'
	return i != -21 ? i : i + 1;
    }

    /**
     * unscrambles a string previously scrambled
     * 
     * @param input
     *            the scrambled string
     * @return unscrambled string
     */
    public static String unscramble(String input, int offset, int endOffset) {// endOffset
													// -
													// inclusive
	if (!enabled)
	    return input.substring(offset, endOffset - offset + 1);
	// advance to offset
	int offset2 = skipWhitespace(input, offset);
	char functionCodeChar = input.charAt(offset2 - 1);
	offset = offset2;

	int inputLength = endOffset - 1 - offset + 1;// last char is invalid

	// This must reproduce colCount2 from scramble, using the length without marker and terminator.
	int colCount = (functionCodeChar - 'Q') + (int) Math.sqrt(inputLength);

	char resultSeg[] = new char[inputLength];

	// The first rem columns are one char longer, so their stride is incr + 1.
	for (int i = 0, si = 0, incr = inputLength / colCount, rem = inputLength % colCount; si < inputLength; ++i) {
	    int ei = i;
	    for (int j = 1; ei < inputLength && si < inputLength; ++si, ++j) {
		resultSeg[si] = input.charAt(ei + offset);
		ei += incr;
		if (j <= rem)
		    ++ei;
	    }
	}
	return new String(resultSeg);
    }

}
