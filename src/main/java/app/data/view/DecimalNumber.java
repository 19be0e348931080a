package app.data.view;

import app.bridge.CallbackHub;
import app.bridge.ClientManager;
import app.ui.text.GlyphInfo;
import app.common.CommonUtils;
import app.common.FieldType;
import app.common.Logger;
import app.common.RuntimeState;
import app.common.TextWidth;

import com.prirara.java.elemnts.NumberUtils;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.management.gui.Picture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class DecimalNumber {

    // class attributes
    // marks a number whose value is held as a plain int in digits[1..4]
    protected static byte specialByte = (byte) 0xFF;

    // bias of the exponent held in digits[0]
    protected static byte numBias = 64;

    protected static byte signBit = (byte) 0x80; // 0x80 for negative number

    /** table used in hash function */
    private static final short[] tbl = { 41, 179, 9, 40, 93, 224, 24, 94, 39, 110, 70, 85, 196, 129, 80, 11, 127,
            42, 87, 8, 243, 96, 174, 153, 61, 192, 17, 20, 235, 7, 47, 222, 53, 216, 101, 112, 44, 139, 109, 233,
            108, 57, 240, 229, 160, 219, 251, 15, 221, 245, 239, 104, 182, 33, 138, 59, 166, 247, 146, 190, 31, 125,
            188, 114, 97, 86, 157, 106, 3, 142, 66, 69, 152, 177, 116, 50, 149, 242, 144, 28, 29, 95, 37, 2, 117,
            246, 65, 183, 206, 241, 230, 131, 13, 145, 63, 98, 200, 176, 226, 5, 158, 189, 49, 18, 54, 30, 120, 227,
            68, 48, 91, 89, 252, 210, 185, 203, 140, 171, 155, 56, 162, 249, 201, 134, 244, 67, 197, 148, 248, 82,
            100, 34, 90, 236, 51, 167, 178, 207, 193, 164, 225, 218, 147, 79, 71, 217, 151, 38, 198, 215, 212, 123,
            156, 76, 121, 113, 253, 55, 255, 23, 25, 231, 187, 21, 72, 209, 103, 81, 35, 12, 6, 122, 78, 32, 60, 92,
            14, 202, 83, 128, 195, 135, 223, 211, 181, 84, 0, 119, 173, 165, 234, 45, 208, 107, 136, 199, 126, 141,
            163, 180, 99, 172, 220, 75, 115, 232, 111, 228, 204, 237, 73, 254, 62, 105, 132, 22, 36, 118, 143, 161,
            133, 169, 10, 52, 186, 184, 170, 77, 205, 137, 124, 238, 16, 159, 250, 191, 74, 27, 130, 4, 194, 1, 46,
            58, 102, 64, 168, 150, 88, 214, 175, 213, 154, 26, 43, 19 };

    private int prec;
    // digits[0] holds sign and exponent, the following bytes hold base 100 digit pairs
    public byte[] digits = new byte[20];

    // end of class attributes

    public DecimalNumber() {
        loadSettings();
        setSpecial(); // Set number to the int form with value zero
    }

    public static DecimalNumber remainder(DecimalNumber num1, DecimalNumber num2) {
        if (num1 == null || num2 == null)
            return null;
        DecimalNumber temp1 = new DecimalNumber();
        if (num2.isZero()) {
            temp1.setSpecial();
            return temp1;
        }
        if (num1.isSpecial())
            num1.convertToDigits();

        if (num2.isSpecial())
            num2.convertToDigits();

        temp1 = DecimalNumber.divide(num1, num2);
        temp1.truncateAt(0);
        return subtract(num1, multiply(temp1, num2));
    }

    // Compares two numbers; returns Integer.MIN_VALUE if one of them is null
    public static int compare(DecimalNumber num1, DecimalNumber num2) {
        if (num1 == null || num2 == null)
            return Integer.MIN_VALUE;
        int digitsInUse = ClientManager.getFormEventHandler().getSignificantNumSize();
        int result = 1;

        if (num1.isSpecial()) {
            if (num2.isSpecial()) {

                // try int compare:
                int int1 = num1.readInt();
                int int2 = num2.readInt();
                if (int1 >= 0 && int2 >= 0)
                // special case compare, using only int values
                {
                    int diff = int1 - int2;
                    if (diff == 0)
                        return 0;
                    if (diff > 0)
                        return 1;
                    else
                        return -1;
                } // end int compare
                num2.convertToDigits();
            } // end both operands are special
            num1.convertToDigits();
        } // end num1 is special

        else if (num2.isSpecial()) // only num2 special
        {
            num2.convertToDigits();
        }

        // at this point both operands are not special
        byte firstByte = num1.digits[0];
        byte signMask = DecimalNumber.signBit;
        byte sign_first = (byte) (firstByte & signMask);
        if (sign_first == (byte) (signMask & num2.digits[0])) // if both have same sign
            result = DecimalNumber.compareDigits(num1, 0, num2, 0, digitsInUse);

        if (sign_first != 0)
            result = -result; // num1 negative: invert

        return result;
    } // end compare

    /**
     * Method: subtract Subtract 2 numbers
     */
    public static DecimalNumber subtract(DecimalNumber num1, DecimalNumber num2) {

        DecimalNumber resultNum;

        if (num1 == null || num2 == null)
            return null;

        new DecimalNumber();
        resultNum = new DecimalNumber();

        FieldLayout f = new FieldLayout();
        int g, h;

        if (num1.isSpecial()) {
            if (num2.isSpecial()) {
                g = num1.readInt();
                if ((g < 0 ? -g : g) < (1 << (5 * 6))) // the difference cannot overflow 32 bits
                {
                    h = num2.readInt();
                    if ((h < 0 ? -h : h) < (1 << (5 * 6)))
                    {
                        resultNum.setInt(g - h);
                        return resultNum;
                    }
                } // end can be a int; one of the operands is not int
                num2.convertToDigits();
            }
            num1.convertToDigits();

        } // end num1 is int
        else if (num2.isSpecial())
            num2.convertToDigits();

        // both operands are digits

        byte signMask = DecimalNumber.signBit;
        byte sign1 = (byte) (num1.digits[0] & signMask); // 0x80
        f.decimals = (byte) (num1.digits[0] & (~signMask & 0xFF)); // mask out sign bit
        byte sign2 = (byte) (signMask & num2.digits[0]);
        f.flags = (byte) (num2.digits[0] & (~signMask & 0xFF)); // mask out sign bit

        f.length = f.decimals - f.flags;
        int order = f.length;

        // exponents are equal, compare the digits
        if (order == 0) {
            order = unsignedByte(num1.digits[1]) - unsignedByte(num2.digits[1]);
            if (order == 0)
                order = compareDigits(num1, 2, num2, 2, ClientManager.getFormEventHandler().getSignificantNumSize() - 2);
        }

        if (order >= 0) {
            // field one is larger then field two
            if (sign1 == sign2) // same sign
            {
                resultNum = subtractAligned(num1, num2, f);
            } else {
                resultNum = addAligned(num1, num2, f);
            }
        } // end field 1 bigger

        else
        // field two is larger then field one
        {
            byte byte1 = f.decimals;
            f.decimals = f.flags;
            f.flags = byte1;
            f.length = -f.length;
            if (sign1 == sign2) // same sign
            {
                resultNum = subtractAligned(num2, num1, f);
                sign1 = (byte) (DecimalNumber.signBit ^ sign1); // set sign to opposite of field one
            }

            else
                resultNum = addAligned(num2, num1, f);
        } // end field2 bigger

        if (resultNum.digits[0] != 0)
            resultNum.digits[0] |= sign1;

        return resultNum;
    } // end subtract

    public static DecimalNumber tan(DecimalNumber num) {
        if (num == null)
            return null;
        DecimalNumber dblNum = new DecimalNumber();
        dblNum = DecimalNumber.fromDouble(Math.tan(num.toDouble()));
        return dblNum;
    }

    // 2147483647, the largest positive int
    protected static DecimalNumber thresholdLow() {
        DecimalNumber num1 = new DecimalNumber();
        num1.digits[0] = (byte) (DecimalNumber.numBias + 5);
        num1.digits[1] = 21;
        num1.digits[2] = 47;
        num1.digits[3] = 48;
        num1.digits[4] = 36;
        num1.digits[5] = 47;
        return num1;
    }

    // 2147483648, the magnitude of the smallest negative int
    protected static DecimalNumber thresholdHigh() {
        DecimalNumber num1 = new DecimalNumber();
        num1.digits[0] = (byte) (DecimalNumber.numBias + 5);
        num1.digits[1] = 21;
        num1.digits[2] = 47;
        num1.digits[3] = 48;
        num1.digits[4] = 36;
        num1.digits[5] = 48;
        return num1;
    }

    private void loadSettings() {
        GlyphInfo ti = ClientManager.getFormEventHandler();
        decimalChar = ti.getDecimalChar();
        grThousandsSeparator = ti.getThousandsSeparator();
        prec = ti.getSignificantNumSize();
    }

    protected char decimalChar;
    protected char grThousandsSeparator;

    public final String toDisplayString(Picture pic) {
        return format(pic);
    }

    protected final String formatNumber(Picture pic) {
        char[] chbuff = new char[128];
        int totDigits = pic.getFilledLength();
        boolean fPos = true; // false if the negative texts of the picture are used
        if (pic.isNegativeSign() && this.isNegative())
            fPos = false;
        int intDigits = fPos ? pic.getPositiveIntegerText().length() : pic.getNegativeIntegerText().length();
        int decDigits = fPos ? pic.getPositiveFractionText().length() : pic.getNegativeFractionText().length();

        boolean plusSign = pic.isLeadingSign();
        boolean isreplacesym = pic.isScaled();
        int adjustment = pic.getLiteralLength(); // literal

        // picture or mask symbols
        char[] mask = pic.getBufferString().substring(0, totDigits).toCharArray();
        if (!plusSign && adjustment <= 0) // no leading sign and no literals: write into the picture buffer
            chbuff = mask;
        boolean useMask = !plusSign && adjustment <= 0;

        int posFill = totDigits - intDigits - decDigits;

        char[] cch = new String(chbuff, intDigits, chbuff.length - intDigits).toCharArray();
        int filled;
        if (this.isSpecial())
            filled = fillIntImage(this.readInt(), cch, posFill, pic);
        else
            filled = fillNumImage(cch, posFill, pic);
        for (int i = intDigits; i < chbuff.length; i++)
            chbuff[i] = cch[i - intDigits];

        if (filled < adjustment) { // insufficient destination length
            char[] stars = new char[totDigits];
            for (int i = 0; i < totDigits; i++) {
                stars[i] = (filled == -2) ? pic.getFillChar() : '*'; // -2 => zero shown blank
            }
            return new String(stars);
        }

        int pos;
        if (adjustment > 0) {
            filled -= adjustment;
            pos = intDigits + adjustment;
            posFill -= adjustment;
        } else {
            pos = intDigits;
        }

        char tmpchf;
        if (isreplacesym) // fill with the pad character
        {
            tmpchf = pic.getPadChar();
            if (plusSign) {
                for (int j = 0; j < filled; j++)
                    chbuff[pos + posFill + j] = tmpchf;
                pos += filled;
            } else {
                for (int j = 0; j < filled; j++)
                    chbuff[pos + j] = tmpchf;
            }
        } else {
            tmpchf = ' ';
            pos += filled;
            posFill -= filled;
        }

        // add the fraction text
        if (decDigits > 0) {
            String st1 = fPos ? pic.getPositiveFractionText() : pic.getNegativeFractionText();
            if (decDigits == 1) {
                chbuff[pos + posFill] = st1.charAt(0);
            } else {
                for (int j = 0; j < decDigits; j++)
                    chbuff[pos + posFill + j] = st1.charAt(j);
            }
            posFill += decDigits;
        }

        // add the integer text
        if (intDigits > 0) {
            pos -= intDigits;
            posFill += intDigits;
            String s1 = fPos ? pic.getPositiveIntegerText() : pic.getNegativeIntegerText();
            if (intDigits == 1) {
                chbuff[pos] = s1.charAt(0);
            } else {
                for (int k = 0; k < intDigits; k++)
                    chbuff[pos + k] = s1.charAt(k);
            }
        }

        if (!isreplacesym) {
            int bufLen = chbuff.length;
            if (plusSign) {
                for (int i1 = 0; i1 < filled; i1++) {
                    int kdig = pos + posFill + i1;
                    if (kdig >= bufLen)
                        break;
                    chbuff[kdig] = tmpchf;
                }
            } else {
                pos -= filled;
                for (int i1 = 0; i1 < filled; i1++) {
                    int kdig = pos + i1;
                    if (kdig >= bufLen)
                        break;
                    chbuff[kdig] = tmpchf;
                }
            }
        }
        if (useMask) {
            return new String(chbuff);
        }
        // transfer the number representation to destination string
        if (adjustment == 0)
            return new String(chbuff, pos, totDigits);
        // place the characters on the digit positions of the mask
        for (int i2 = 0; (i2 < totDigits) && (pos < chbuff.length); i2++) {
            if (mask[i2] == '\u0004') {
                mask[i2] = chbuff[pos];
                pos++;
            }
        }
        return new String(mask);
    } // end of formatting a DecimalNumber number

    /**** Keeps only the numDigits low order integer digits ****/
    public final void shiftDigits(int numDigits) {

        if (isSpecial())
            convertToDigits();

        // number of digit groups that will be thrown away
        int digitgrp = ((digits[0] & (byte) ~signBit) - DecimalNumber.numBias - ((numDigits + 1) >> 1));
        int j;

        if (digitgrp < 0) // no moving to do
            return;

        if (digitgrp < prec - 1) {
            if ((numDigits & 1) == 1) // if numDigits is an odd number
                digits[digitgrp + 1] = (byte) (digits[digitgrp + 1] % 0xA);
            // skip zero high order digits
            for (; digitgrp < prec - 1; digitgrp++)
                if (digits[digitgrp + 1] != 0)
                    break;
        }

        if (digitgrp >= prec - 1) // if all digits were truncated
        {
            setSpecial();
            return;
        }

        if (digitgrp > 0) {
            for (j = 0; j < prec - 1 - digitgrp; j++)
                // shift remaining digits left
                digits[j + 1] = digits[digitgrp + 1 + j];

            for (j = 0; j < digitgrp; j++)
                // zero out low order digits
                digits[prec - digitgrp + j] = (byte) 0;

            digits[0] -= (byte) digitgrp;
        }
    }

    /**
     * Method: parse Parse a string and convert it to a DecimalNumber
     */
    public final void parse(String inString) {

        int start = 0, wptr = 0, leadZeros = 0, in_exp = 0, // start = accepted digits, wptr = integer digits
        // in_exp = decimal point found
        sign = 0; // sign = number sign, 0 for +, 1 for -

        char inchar;
        byte b1, b2;
        // working array to process string
        String wrkArray = "";

        for (int i = 0; i < inString.length(); i++) {

            inchar = inString.charAt(i);

            if (TextWidth.isDigit(inchar)) {
                // found a digit
                if (start <= 0 && inchar == '0') {

                    if (in_exp != 0) // count leading zero's after the decimal point
                        ++leadZeros;
                } else // accept digit
                {
                    start++;
                    wrkArray += inchar;
                    if (in_exp == 0) // moving through integer part
                        ++wptr;
                } // end accept digit

            } else if (inchar == decimalChar) {
                in_exp = 1;
            } else if (inchar == '-')
                sign = 1;

        } // end for loop

        // done processing the string

        setSpecial();
        if (start == 0)
            return;

        int pos;
        if (((wptr + leadZeros) & 1) != 0) // odd number: the first digit stands alone
        {
            digits[1] = (byte) (wrkArray.charAt(0) - '0');
            pos = 1;
        } else {
            pos = 0;
        }
        int i = pos + 1;
        int lng = Math.min(start, (prec - 1) * 2 - pos);
        while (pos < lng) {
            int next = pos + 1;
            b1 = DecimalNumber.wrapToByte(wrkArray.charAt(pos) - '0');
            int low;
            if (next < lng) {
                low = wrkArray.charAt(next) - '0';
                next++;
            } else
                low = 0;
            b2 = DecimalNumber.wrapToByte(low);
            digits[i] = DecimalNumber.wrapToByte((DecimalNumber.unsignedByte(b1) * 10) + (DecimalNumber.unsignedByte(b2)));
            pos = next;
            i++;
        }
        if (wptr > 0) {
            digits[0] = DecimalNumber.wrapToByte(DecimalNumber.numBias + ((wptr + 1) >> 1));
        } else {
            digits[0] = DecimalNumber.wrapToByte(DecimalNumber.numBias - (leadZeros >> 1));
        }

        if (sign != 0) {
            digits[0] |= DecimalNumber.signBit;
        }
    } // end parse string

    // value of an unsigned number of at most 10 digits, 0 if it does not fit 32 unsigned bits
    protected final long magnitude() {
        int groups = digits[0] - DecimalNumber.numBias;
        boolean fullWidth = false;
        long result = 0L;
        if (groups > 5)
            return 0L;
        if (groups == 5)
            fullWidth = true;
        if (fullWidth)
            groups = 4;
        long value = 0L;
        for (int i = 1; i <= groups; i++)
            value = value * 100L + unsignedByte(digits[i]);
        if (fullWidth) {
            if (value <= (4294967295L - unsignedByte(digits[5])) / 100L)
                result = value * 100L + unsignedByte(digits[5]);
        } else {
            result = value;
        }
        return result;
    }

    // converts the int form to the digit form
    public final void convertToDigits() {
        int value = readInt();
        if (value >= 0) {
            setLong((long) value);
        } else {
            setLong((long) -value);
            digits[0] |= signBit;
        }
    }

    public final boolean isNegative() {
        if (isSpecial())
            return (digits[4] & 0x80) != 0;
        return (digits[0] & signBit) != 0;
    }

    public final boolean isZero() {
        if (isSpecial())
            return readInt() == 0;
        return digits[0] == 0;
    }

    public final void negate() {
        if (isSpecial()) {
            setInt(-readInt());
            return;
        }
        if (digits[0] != 0)
            digits[0] ^= signBit;
    }

    public final String toHex() {

        char[] vhexDig = new char[prec * 2];
        for (int i = 0; i < prec; i++) { // for each digit in byte array
            char b = DecimalNumber.hexDigits[(digits[i] & 0xFF) >>> 4];
            vhexDig[(i * 2)] = b;
            b = DecimalNumber.hexDigits[digits[i] & 0x0F];
            vhexDig[(i * 2) + 1] = b;
        }
        String hexstring = new String(vhexDig);
        return hexstring;
    }

    // convert digital format to double
    public final double toDouble() {

        if (isSpecial()) {
            return readInt();
        } else {
            return toDoubleImpl(8); // 8= double length
        }
    } // end create a double from a DecimalNumber

    /**
     * decode a number with selected picture and selected language setting
     * 
     * @param stNum
     *            the text to read
     * @param stPict
     *            the picture, or null for digits only
     * @param iPos
     *            length of the picture built when none is given
     */
    private void parseFormatted(String stNum, Picture stPict, int iPos) {

        Picture pict;
        boolean onlyContent = ClientManager.getFormEventHandler().isSpecialValNewPolicy();
        int j = 0; // number of digits read
        boolean onlyDigits = stPict == null;
        String s2 = "";
        String strSign;
        int lenSign;
        boolean signInPict;
        boolean markIsPositive; // the sign text marks a positive number
        String endString;

        if (!onlyDigits) { // read the picture
            endString = stPict.getBufferString();
            if (!onlyContent && (stNum.length() > stPict.getFilledLength())) {
                stNum = stNum.substring(0, stPict.getFilledLength());
            }
            signInPict = stPict.isNegativeSign();
            // if sign present in picture
            if (signInPict) {
                strSign = stPict.getNegativeIntegerText();
                String strSign1 = stPict.getPositiveIntegerText();
                String negFraction = stPict.getNegativeFractionText();
                String posFraction = stPict.getPositiveFractionText();

                boolean prefixDiffers = strSign.length() != strSign1.length()
                        || (strSign.length() != 0 && !strSign.equals(strSign1));
                markIsPositive = (prefixDiffers ? strSign : negFraction).length() == 0;
                if (markIsPositive) {
                    strSign = prefixDiffers ? strSign1 : posFraction;
                } else if (!prefixDiffers) {
                    strSign = negFraction;
                }
                lenSign = strSign.length();
            } else {
                strSign = "";
                lenSign = 0;
                markIsPositive = false;
            }
            pict = stPict;
        } else {
            pict = new Picture("", FieldType.NUMERIC, iPos);
            strSign = "";
            signInPict = false;
            lenSign = 0;
            markIsPositive = false;
            endString = "";
        }

        int i = 0;
        int line1 = 0; // has decimal point been found
        int eLen = 0; // digits read after the decimal point
        int edPict = 0; // sign: 0 not checked, 1 found, -1 not found
        while (i < stNum.length()) {
            // only the digit positions of the picture are read
            if (onlyDigits || (onlyContent && i >= pict.getFilledLength()) || endString.charAt(i) == '\u0004') {
                char temp = stNum.charAt(i);

                if (onlyContent && line1 != 0 && eLen == pict.getFractionDigits()) {
                    // as many decimals read as the picture holds
                    break;
                }
                if (TextWidth.isDigit(temp)) {
                    j++;
                    s2 += temp;
                    if (line1 != 0)
                        eLen++;
                } else if (temp == decimalChar) {
                    s2 += decimalChar;
                    line1 = 1;
                } else if (temp != grThousandsSeparator) {
                    if (!signInPict || edPict != 0) {
                        if (i == 0) {
                            // at the start of the number
                            if (pict.getNegativeIntegerText().length() > 0
                                    && stNum.startsWith(pict.getNegativeIntegerText())) {
                                i += pict.getNegativeIntegerText().length();
                                continue;
                            }
                            if (pict.getPositiveIntegerText().length() > 0
                                    && stNum.startsWith(pict.getPositiveIntegerText())) {
                                i += pict.getPositiveIntegerText().length();
                                continue;
                            }
                        } else // at the end of the number
                        {
                            if (pict.getNegativeFractionText().length() > 0
                                    && stNum.endsWith(pict.getNegativeFractionText())) {
                                i += pict.getNegativeFractionText().length();
                                continue;
                            }
                            if (pict.getPositiveFractionText().length() > 0
                                    && stNum.endsWith(pict.getPositiveFractionText())) {
                                i += pict.getPositiveFractionText().length();
                                continue;
                            }
                        }
                    } else {
                        // look for the sign text
                        int p = i;
                        int matched = 0;
                        while (true) {
                            if (p < stNum.length() && matched < lenSign) {
                                if (!onlyDigits && endString.charAt(p) != '\u0004') {
                                    p++;
                                    continue;
                                }
                                char c = stNum.charAt(p);
                                if (c == strSign.charAt(matched)) {
                                    matched++;
                                    p++;
                                    continue;
                                }
                                if ((c != '-' || markIsPositive) && (c != '+' || !markIsPositive)) {
                                    edPict = -1;
                                    break;
                                }
                            }
                            edPict = 1;
                            break;
                        }
                        if (matched > 0 && matched < lenSign) {
                            edPict = -1; // only part of the sign text found
                        }
                    }
                }
            }
            i++;
        }
        if (edPict == 0 && markIsPositive) {
            edPict = 1;
        }
        boolean isNeg = (edPict == 1 && !markIsPositive) || (edPict != 1 && markIsPositive);
        // conversion of the read value to DecimalNumber
        if ((eLen > 0) || (j > 9)) {
            this.parse((isNeg ? "-" : " ") + s2); // parse with sign of the number
        } else {
            setInt((isNeg ? -1 : 1) * parseDigits(s2));
        }
        // end of formatted->DecimalNumber decoding
    }

    private static int randSeed() {
        byte[] buffer = new byte[100];
        Random rand = new Random();
        rand.nextBytes(buffer);
        long l = CommonUtils.getTimestamp();
        long k = l ^ DecimalNumber.hash64(buffer);

        return (int) k;
    }

    public final void abs() {
        if (isSpecial()) {
            int i = readInt();
            setInt(i < 0 ? -i : i);
        } else {
            digits[0] &= (byte) ~DecimalNumber.signBit;
        }
    }

    /**
     * Converts the number to a floating point value.
     * 
     * @param doubSize
     *            - number of bytes of the result: 4 or 8
     * @return double
     */
    private double toDoubleImpl(int doubSize) {

        byte[] result = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        byte sgn; // sign flag
        DecimalNumber powValue; // lowest mantissa value
        int floatexpo; // binary exponent
        int shift; // number of bits to shift
        long fHigh;
        long fLow;

        byte numBias = DecimalNumber.numBias;
        // 2^23 and 2^52
        byte[] byteArrV2p23 = new byte[] { (byte) (numBias + 4), (byte) 0x8, (byte) 0x26, (byte) 0x56, (byte) 0x8 };
        byte[] byteArrV2p52 = new byte[] { (byte) (numBias + 8), (byte) 0x2d, (byte) 0x3, (byte) 0x3b, (byte) 0x60,
                (byte) 0x1b, (byte) 0x25, (byte) 0x4, (byte) 0x60 };

        // powers of 16: entry n holds 16^n
        byte pow16ByteArr[][] = new byte[15][];
        byte bias;
        bias = numBias;
        pow16ByteArr[0] = new byte[] { (byte) (bias + 1), (byte) 0x1 };
        pow16ByteArr[1] = new byte[] { (byte) (bias + 1), (byte) 0x10 };
        pow16ByteArr[2] = new byte[] { (byte) (bias + 2), (byte) 0x2, (byte) 0x38 };
        pow16ByteArr[3] = new byte[] { (byte) (bias + 2), (byte) 0x28, (byte) 0x60 };
        pow16ByteArr[4] = new byte[] { (byte) (bias + 3), (byte) 0x6, (byte) 0x37, (byte) 0x24 };
        pow16ByteArr[5] = new byte[] { (byte) (bias + 4), (byte) 0x1, (byte) 0x4, (byte) 0x55, (byte) 0x4c };
        pow16ByteArr[6] = new byte[] { (byte) (bias + 4), (byte) 0x10, (byte) 0x4d, (byte) 0x48, (byte) 0x10 };
        pow16ByteArr[7] = new byte[] { (byte) (bias + 5), (byte) 0x2, (byte) 0x44, (byte) 0x2b, (byte) 0x36,
                (byte) 0x38 };
        pow16ByteArr[8] = new byte[] { (byte) (bias + 5), (byte) 0x2a, (byte) 0x5e, (byte) 0x60, (byte) 0x48,
                (byte) 0x60 };
        pow16ByteArr[9] = new byte[] { (byte) (bias + 6), (byte) 0x6, (byte) 0x57, (byte) 0x13, (byte) 0x2f,
                (byte) 0x43, (byte) 0x24 };
        pow16ByteArr[10] = new byte[] { (byte) (bias + 7), (byte) 0x1, (byte) 0x9, (byte) 0x5f, (byte) 0xb, (byte) 0x3e,
                (byte) 0x4d, (byte) 0x4c };
        pow16ByteArr[11] = new byte[] { (byte) (bias + 7), (byte) 0x11, (byte) 0x3b, (byte) 0x15, (byte) 0x56,
                (byte) 0x4, (byte) 0x2c, (byte) 0x10 };
        pow16ByteArr[12] = new byte[] { (byte) (bias + 8), (byte) 0x2, (byte) 0x51, (byte) 0x2f, (byte) 0x31,
                (byte) 0x4c, (byte) 0x47, (byte) 0x6, (byte) 0x38 };
        pow16ByteArr[13] = new byte[] { (byte) (bias + 8), (byte) 0x2d, (byte) 0x3, (byte) 0x3b, (byte) 0x60,
                (byte) 0x1b, (byte) 0x25, (byte) 0x4, (byte) 0x60 };
        pow16ByteArr[14] = new byte[] { (byte) (bias + 9), (byte) 0x7, (byte) 0x14, (byte) 0x39, (byte) 0x3b,
                (byte) 0x28, (byte) 0x25, (byte) 0x5c, (byte) 0x4f, (byte) 0x24, };

        // powers of 2 below 16
        byte[][] valD = { new byte[] { (byte) (bias + 1), (byte) 1 }, new byte[] { (byte) (bias + 1), (byte) 2 },
                new byte[] { (byte) (bias + 1), (byte) 4 }, new byte[] { (byte) (bias + 1), (byte) 8 } };

        if (isSpecial())
        {
            convertToDigits();
        }

        if (digits[0] == 0) // zero
        {
            return 0.00;
        }

        sgn = DecimalNumber.wrapToByte(digits[0] & DecimalNumber.signBit); // 0x80
        digits[0] &= (byte) ~DecimalNumber.signBit; // remove the sign

        int fracSize;

        if (doubSize == 4) {
            fracSize = 24;
            powValue = new DecimalNumber(byteArrV2p23);
        } else {
            fracSize = 53;
            powValue = new DecimalNumber(byteArrV2p52);
        }

        // estimate the binary exponent from the decimal one
        floatexpo = ((digits[0] - DecimalNumber.numBias) << 1);
        floatexpo = (floatexpo < 0) ? 3 * floatexpo + (floatexpo + 1) / 3 : 3 * floatexpo + (floatexpo + 2) / 3;
        shift = fracSize - floatexpo; // number of bits to SHL

        DecimalNumber num1;
        if (shift < 0) // SHR
        {
            int i1 = -shift;
            num1 = new DecimalNumber(pow16ByteArr[i1 >> 2]);

            num1 = DecimalNumber.divide(this, num1);
            num1 = DecimalNumber.divide(num1, new DecimalNumber(valD[i1 & 3]));
        } else // SHL
        {
            num1 = this;
            while (shift >= 60) {
                num1 = DecimalNumber.multiply(num1, new DecimalNumber(pow16ByteArr[14]));
                shift -= 56;
            }
            num1 = DecimalNumber.multiply(num1, new DecimalNumber(pow16ByteArr[shift >> 2]));
            num1 = DecimalNumber.multiply(num1, new DecimalNumber(valD[shift & 3]));
        }

        // double the mantissa until it reaches its lowest value
        while (DecimalNumber.compare(num1, powValue) < 0) {
            floatexpo--;
            num1 = DecimalNumber.add(num1, num1);
        }

        if (doubSize == 4)
        {
            fHigh = num1.magnitude();
            fLow = 0;
        } else
        {
            // split the mantissa at 2^32
            DecimalNumber high = DecimalNumber.divide(num1, new DecimalNumber(pow16ByteArr[8]));
            high.truncateAt(0);
            fHigh = high.magnitude();
            fLow = DecimalNumber.subtract(num1, DecimalNumber.multiply(high, new DecimalNumber(pow16ByteArr[8])))
                    .magnitude();
        }

        if (doubSize == 4) { // single precision result
            floatexpo += 126;
            result[3] = DecimalNumber.wrapToByte(floatexpo >> 1);
            result[2] = DecimalNumber.wrapToByte(lowByte(highWord(fHigh)) & 0x7F | (floatexpo & 1) << 7);
            result[1] = DecimalNumber.wrapToByte(highByte(lowWord(fHigh)));
            result[0] = DecimalNumber.wrapToByte(lowByte(lowWord(fHigh)));
        } else { // double precision result
            floatexpo += 1022;
            result[7] = DecimalNumber.wrapToByte(floatexpo >> 4);
            result[6] = DecimalNumber.wrapToByte(lowByte(highWord(fHigh)) & 0xF | (0xF & floatexpo) << 4);
            result[5] = DecimalNumber.wrapToByte(highByte(lowWord(fHigh)));
            result[4] = DecimalNumber.wrapToByte(lowByte(lowWord(fHigh)));
            result[3] = DecimalNumber.wrapToByte(highByte(highWord(fLow)));
            result[2] = DecimalNumber.wrapToByte(lowByte(highWord(fLow)));
            result[1] = DecimalNumber.wrapToByte(highByte(lowWord(fLow)));
            result[0] = DecimalNumber.wrapToByte(lowByte(lowWord(fLow)));
        }

        if (sgn != 0) {
            result[doubSize - 1] |= DecimalNumber.signBit;
            digits[0] |= DecimalNumber.signBit;
        }

        return bytesToDouble(result);
    }

    // builds a number from its hex representation
    public DecimalNumber(String s) {

        loadSettings(); // load system settings
        try {
            int numberLength = prec;
            for (int i = 0; i < numberLength; i++) {
                digits[i] = (byte) ((TextUtils.digitValue(s.charAt(i * 2)) << 4)
                        + (TextUtils.digitValue(s.charAt((i * 2) + 1))));
            }
        }

        catch (Exception e) {
            CallbackHub.logDebug(e.getMessage());
            setSpecial();
        }
    }

    // reads the int held little endian in digits[1..4]
    protected final int readInt() {

        if (digits[1] == 0 && digits[2] == 0 && digits[3] == 0 && digits[4] == (byte) 0x80) {
            return Integer.MIN_VALUE;
        }

        ByteBuffer bb = ByteBuffer.wrap(digits);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        Integer resultNum = bb.getInt(1);

        return resultNum;
    }

    public static DecimalNumber multiply(DecimalNumber num1, DecimalNumber num2) {

        byte[] fraction = new byte[38];
        if (num1 == null || num2 == null)
            return null;

        DecimalNumber resultNum;
        int digitsInUse = ClientManager.getFormEventHandler().getSignificantNumSize();

        resultNum = new DecimalNumber();
        int g, h;

        FieldLayout f = new FieldLayout();
        if (num1.isSpecial()) {
            if (num2.isSpecial()) {
                g = num1.readInt();
                if ((g < 0 ? -g : g) < 45056) // the product fits in 31 bits
                {
                    h = num2.readInt();
                    if ((h < 0 ? -h : h) < 45056)
                    {
                        resultNum.setInt(g * h);
                        return resultNum;
                    }
                } // end can be a int; one of the operands is not int
                num2.convertToDigits();

            }
            num1.convertToDigits();

        } // end num1 is int
        else if (num2.isSpecial())
            num2.convertToDigits();

        // both operands are digits
        byte valueMask = (byte) ~DecimalNumber.signBit;

        f.decimals = (byte) (num1.digits[0] & valueMask); // mask out sign bit
        f.flags = (byte) (num2.digits[0] & valueMask); // mask out sign bit

        if (f.decimals == 0 || f.flags == 0) // if any of the operands is zero
        {
            resultNum.setSpecial();
            return resultNum;
        }
        digitsInUse = digitsInUse - 1;
        int line, col;
        for (line = digitsInUse; num1.digits[line] == 0; line--)
            ;
        for (col = digitsInUse; num2.digits[col] == 0; col--)
            ;

        for (int i = 0; i < 38; i++) {
            fraction[i] = 0;
        }
        int lim1 = 0;
        // multiplication loop starts here
        for (; line > 0; line--) {

            lim1 = line + col - 1;
            byte digit1 = num1.digits[line];
            int rest = 0;
            for (int k = col; k > 0; k--) {
                int product = ((DecimalNumber.unsignedByte(digit1) * DecimalNumber
                        .unsignedByte(num2.digits[k])) + rest);
                rest = product / 100;
                fraction[lim1] = DecimalNumber.wrapToByte(DecimalNumber.unsignedByte(fraction[lim1])
                        + (product % 100));
                byte byte1 = fraction[lim1];
                --lim1;

                // carry to next digit
                if (DecimalNumber.unsignedByte(byte1) >= 100)
                {
                    fraction[lim1 + 1] = DecimalNumber.wrapToByte(DecimalNumber.unsignedByte(fraction[lim1 + 1])
                            - 100);
                    rest++;
                }
            }

            // store rest in next digit
            fraction[lim1] = DecimalNumber.wrapToByte(rest);
        }
        int exponent = DecimalNumber.unsignedByte(f.decimals) - DecimalNumber.numBias
                + (DecimalNumber.unsignedByte(f.flags) - DecimalNumber.numBias);
        if (fraction[0] == 0) // no carry out, normalize
        {
            lim1++;
            exponent--;
        }

        if ((num1.digits[0] & DecimalNumber.signBit) == (num2.digits[0] & DecimalNumber.signBit)) // same sign
        {
            resultNum.digits[0] = 0; // result is positive
        } else {
            resultNum.digits[0] = DecimalNumber.signBit; // result is negative
        }
        // add exponent bias
        resultNum.digits[0] |= DecimalNumber.wrapToByte(exponent + DecimalNumber.numBias);
        for (int i = 0; i < digitsInUse; i++) {
            resultNum.digits[i + 1] = fraction[i + lim1];
        }

        return resultNum;
    } // end multiplication

    public static DecimalNumber transformWithKeys(DecimalNumber encNum) {
        if (encNum == null)
            return null;
        boolean initialized = RuntimeState.isInitialized();
        DecimalNumber integerValue = new DecimalNumber();
        DecimalNumber nOne;
        DecimalNumber nTwo;
        DecimalNumber nThree;

        if (!initialized)
        {
            // first time running this function; set keys:
            RuntimeState.markInitialized();
            nOne = new DecimalNumber();
            nTwo = new DecimalNumber();
            nThree = new DecimalNumber();
            nOne.parse("100000007");
            nTwo.parse("75000007");
            nThree.parse("12345678");

            RuntimeState.setFirst(nOne.toDouble());
            RuntimeState.setSecond(nTwo.toDouble());
            RuntimeState.setThird(nThree.toDouble());
        } else { // not first run; use remembered keys
            nOne = DecimalNumber.fromDouble(RuntimeState.getFirst());
            nTwo = DecimalNumber.fromDouble(RuntimeState.getSecond());
            nThree = DecimalNumber.fromDouble(RuntimeState.getThird());
        }

        // a non zero argument sets the seed; a negative one seeds at random
        if (!encNum.isZero()) {
            if ((encNum.isNegative())) {
                nThree.setInt(randSeed());
            } else {
                nThree = new DecimalNumber(encNum);
            }
        }

        if (nThree.isNegative()) // positive the key
        {
            integerValue.setInt(-1);
            nThree = DecimalNumber.multiply(nThree, integerValue);
        }

        nThree = DecimalNumber.remainder(DecimalNumber.multiply(nThree, nTwo), nOne);
        DecimalNumber resultNum = DecimalNumber.divide(nThree, nOne);

        RuntimeState.setFirst(nOne.toDouble());
        RuntimeState.setSecond(nTwo.toDouble());
        RuntimeState.setThird(nThree.toDouble()); // persist the new seed

        return resultNum;

    } // end transform

    public final String format(Picture pic) {

        return formatNumber(pic);

    } // end format a DecimalNumber val as defined by picture

    /**
     * Creates a new <code>DecimalNumber</code> instance.
     * 
     * @param data
     *            - bytes of the digit representation
     * @param offset
     *            - position in data to start converting
     * @param len
     *            - number of bytes to take from data
     */
    public DecimalNumber(byte[] data, int offset, int len) {

        this();
        short[] data2 = new short[data.length];

        for (int i = 0; i < data.length; i++) {
            data2[i] = (data[i] >= 0) ? data[i] : (short) (256 + data[i]);
        }

        for (int i = 0; i < len; i++) {
            digits[i] = (byte) data2[i + offset];
        }

    } // end constructor(byte[])

    public static DecimalNumber atan(DecimalNumber num) {
        if (num == null)
            return null;
        DecimalNumber dblNum = new DecimalNumber();
        dblNum = DecimalNumber.fromDouble(Math.atan(num.toDouble()));
        return dblNum;
    }

    /**
     * Creates a new <code>DecimalNumber</code> instance.
     * 
     * @param data
     *            - values of the digit representation
     * @param offset
     *            - position in data to start converting
     * @param len
     *            - number of values to take from data
     */
    public DecimalNumber(short[] data, int offset, int len) {
        this();

        for (int i = 0; i < len; i++) {
            digits[i] = (byte) data[i + offset];
        }

    } // end constructor(short[])

    /**
     * Creates a new <code>DecimalNumber</code> instance.
     * 
     * @param data
     *            - bytes of the digit representation
     */
    public DecimalNumber(byte[] data) {
        this(data, 0, data.length);
    } // end constructor(byte[])

    private int highByte(int wordVal) {
        return (wordVal & 0xFF00) >> 8;
    }

    private int lowByte(int wordVal) {
        return wordVal & 0xFF;
    }

    private int highWord(long dwordVal) {
        return (int) ((dwordVal & ~0xFFFFL) >> 16);
    }

    private int lowWord(long intval) {

        int dwordVal = (int) intval;

        return (dwordVal & 0xFFFF);

    }

    /**
     * Creates a new <code>DecimalNumber</code> instance from a formatted string.
     * 
     * @param stNum
     *            a <code>String</code> value
     * @param stPict
     *            a <code>Picture</code> value, or null
     * @param iPos
     *            an <code>int</code> value
     */
    public DecimalNumber(String stNum, Picture stPict, int iPos) {
        this();
        parseFormatted(stNum, stPict, iPos);

    } // constructor()

    /**
     * Creates a new <code>DecimalNumber</code> instance from the one provided.
     * 
     * @param num
     *            a <code>DecimalNumber</code> value
     */
    public DecimalNumber(DecimalNumber num) {
        loadSettings(); // load system settings
        digits = new byte[num.digits.length];
        copyBytes(num.digits, digits, 0);

    } // end of DecimalNumber constructor()

    public static DecimalNumber divide(DecimalNumber num1, DecimalNumber num2) {
        byte[] dividend = new byte[38];
        byte[] divisor = new byte[20];
        if (num1 == null || num2 == null)
            return null;
        int width = ClientManager.getFormEventHandler().getSignificantNumSize();
        DecimalNumber resultNum = new DecimalNumber();
        FieldLayout f = new FieldLayout();
        if (num1.isSpecial())
            num1.convertToDigits();
        if (num2.isSpecial())
            num2.convertToDigits();

        byte valueMask = (byte) ~DecimalNumber.signBit;
        f.decimals = (byte) (num1.digits[0] & valueMask);
        f.flags = (byte) (valueMask & num2.digits[0]);
        if (f.decimals != 0 && f.flags != 0) {
            int len2 = width - 1;
            int len1;
            for (len1 = len2; num1.digits[len1] == 0; len1--)
                ;
            for (; num2.digits[len2] == 0; len2--)
                ;
            // leading zero pair when the dividend digits are smaller than the divisor's
            int offset = compareDigits(num1, 1, num2, 1, len2) < 0 ? 0 : 1;
            for (int i = 0; i < 38; i++)
                dividend[i] = 0;
            for (int i = 0; i < len1; i++)
                dividend[offset + i] = num1.digits[i + 1];
            for (int i = 1; i <= len2; i++)
                divisor[i] = num2.digits[i];

            resultNum.clear();
            int exponent = unsignedByte(f.decimals) - unsignedByte(f.flags) + offset;
            resultNum.digits[0] = wrapToByte(exponent + numBias);
            if ((num1.digits[0] & signBit) != (num2.digits[0] & signBit))
                resultNum.digits[0] |= signBit;

            // scale both operands so the first divisor digit is large
            int scale = 100 / (unsignedByte(divisor[1]) + 1);
            if (scale > 1) {
                int carry = 0;
                for (int i = len2; i > 0; i--) {
                    int v = unsignedByte(divisor[i]) * scale + carry;
                    carry = v / 100;
                    divisor[i] = wrapToByte(v % 100);
                }
                carry = 0;
                for (int i = len1 + offset - 1; i >= 0; i--) {
                    int v = unsignedByte(dividend[i]) * scale + carry;
                    carry = v / 100;
                    dividend[i] = wrapToByte(v % 100);
                }
            }

            for (int pos = 1; pos < width; pos++) {
                int q = (unsignedByte(dividend[pos - 1]) * 100 + unsignedByte(dividend[pos]))
                        / unsignedByte(divisor[1]);
                if (q >= 100)
                    q = 99;
                if (q != 0) {
                    int start = pos + len2 - 1;
                    int k = start;
                    int borrow = 0;
                    for (int i = len2; i > 0; i--) {
                        int v = unsignedByte(divisor[i]) * q + borrow;
                        borrow = v / 100;
                        dividend[k] = wrapToByte(unsignedByte(dividend[k]) - v % 100);
                        byte b = dividend[k];
                        k--;
                        if (b < 0) {
                            dividend[k + 1] = wrapToByte(unsignedByte(dividend[k + 1]) + 100);
                            borrow++;
                        }
                    }
                    dividend[k] = wrapToByte(unsignedByte(dividend[k]) - borrow);
                    // quotient digit too large: add the divisor back
                    while (dividend[k] < 0) {
                        q--;
                        k = start;
                        for (int i = len2; i > 0; i--) {
                            dividend[k] = wrapToByte(unsignedByte(dividend[k]) + unsignedByte(divisor[i]));
                            byte b = dividend[k];
                            k--;
                            if (unsignedByte(b) >= 100) {
                                dividend[k + 1] = wrapToByte(unsignedByte(dividend[k + 1]) - 100);
                                dividend[k] = wrapToByte(unsignedByte(dividend[k]) + 1);
                            }
                        }
                    }
                }
                resultNum.digits[pos] = wrapToByte(q);
            }
            return resultNum;
        }
        resultNum.setSpecial();
        return resultNum;
    }

    /**
     * @return the signed int value, 0 if it does not fit an int
     */
    protected final int signedMagnitude() {
        int sign = digits[0] & DecimalNumber.signBit;
        digits[0] = (byte) ((byte) ~DecimalNumber.signBit & digits[0]);
        if (sign != 0) {
            if (compareDigits(this, 0, thresholdHigh(), 0, prec) > 0) {
                digits[0] = (byte) ((byte) sign | digits[0]);
                return 0;
            }
        } else if (compareDigits(this, 0, thresholdLow(), 0, prec) > 0) {
            return 0;
        }
        int value = (int) magnitude();
        if (sign != 0) {
            value = -value;
            digits[0] = (byte) ((byte) sign | digits[0]);
        }
        return value;
    }

    public static DecimalNumber log(DecimalNumber num) {
        if (num == null)
            return null;
        DecimalNumber dblNum = new DecimalNumber();
        double value = num.toDouble();
        if (value > 0.0) {
            dblNum = DecimalNumber.fromDouble(Math.log(value));
        } else {
            dblNum.setSpecial();
        }
        return dblNum;
    }

    public static DecimalNumber sin(DecimalNumber num) {
        if (num == null)
            return null;
        DecimalNumber dblNum = new DecimalNumber();
        dblNum = DecimalNumber.fromDouble(Math.sin(num.toDouble()));
        return dblNum;
    }

    public final void clear() {
        resetDigits(false);
    }

    // clears the digits beyond the given number of decimals
    public final void truncateAt(int decimals) {
        if (isSpecial())
            return;
        int intGroups = (digits[0] & ~signBit) - numBias;
        int last = prec - 1;
        int drop = last - intGroups - ((decimals + 1) >> 1); // digit groups to clear
        if (drop < 0)
            return;
        if (drop < last && (decimals & 1) != 0) {
            int pos = last - drop;
            digits[pos] -= digits[pos] % 10;
            if (digits[pos] == 0)
                drop++;
        }
        if (drop >= prec - 1) {
            setSpecial();
            return;
        }
        for (int i = 0; i < drop; i++)
            digits[prec - drop + i] = 0;
    }

    public static DecimalNumber cos(DecimalNumber num) {
        if (num == null)
            return null;
        DecimalNumber dblNum = new DecimalNumber();
        dblNum = DecimalNumber.fromDouble(Math.cos(num.toDouble()));
        return dblNum;
    }

    public static boolean isSpecialHex(String hex) {
        return hex.substring(0, 2).equals("FF");
    }

    public final boolean isSpecial() {
        return digits[0] == specialByte;
    }

    // rounds the number to a multiple of 10^power
    public final void roundToPowerOfTen(int power) {
        if (isSpecial())
            return;
        DecimalNumber half = new DecimalNumber();
        int sign = this.digits[0] & signBit;
        int groups = (power + 1) >> 1;
        half.digits[0] = (byte) (sign | numBias + groups);
        int odd = power & 1;
        half.digits[1] = (byte) (odd != 0 ? 5 : 50);
        DecimalNumber sum = add(this, half);
        this.digits = new byte[sum.digits.length];
        copyBytes(sum.digits, this.digits, 0);
        int keep = (digits[0] & ~signBit) - numBias - groups;
        if (keep >= 0) {
            if (odd != 0) {
                keep++;
                digits[keep] -= digits[keep] % 10;
            }
            for (int i = 0; i < prec - (keep + 1); i++)
                digits[keep + 1 + i] = 0;
            return;
        }
        clear();
    }

    public final int absIntValue() {
        if (isSpecial())
            return Math.abs(readInt());
        DecimalNumber positive = absolute(this);
        return (int) positive.magnitude();
    }

    // subtracts num2 from num1; f holds both exponents and their difference
    protected static DecimalNumber subtractAligned(DecimalNumber num1, DecimalNumber num2, FieldLayout f) {
        if (num1 == null || num2 == null)
            return null;
        int width = ClientManager.getFormEventHandler().getSignificantNumSize();
        DecimalNumber resultNum = new DecimalNumber();
        if (f.flags != 0) {
            int last = width - 1;
            if (f.length < last) {
                // find the last digit in use of each operand
                int pos = width - 2;
                int end1;
                while (true) {
                    if (pos <= 0) {
                        end1 = 1;
                        break;
                    }
                    if (!num1.isPairZero(pos)) {
                        end1 = pos + 1;
                        break;
                    }
                    pos -= 2;
                }
                if (num1.digits[end1] == 0)
                    end1--;
                pos = width - 2;
                int end2;
                while (true) {
                    if (pos <= 0) {
                        end2 = 1;
                        break;
                    }
                    if (!num2.isPairZero(pos)) {
                        end2 = pos + 1;
                        break;
                    }
                    pos -= 2;
                }
                int max = Math.max(end1, (num2.digits[end2] == 0 ? end2 - 1 : end2) + f.length);
                if (max <= last)
                    last = max;
                resultNum.clear();
                int shift = f.length;
                for (int i = last - shift; i > 0; i--) {
                    int k = shift + i;
                    resultNum.digits[k] = wrapToByte(unsignedByte(resultNum.digits[k]) + unsignedByte(num1.digits[k])
                            - unsignedByte(num2.digits[i]));
                    if (resultNum.digits[k] < 0) {
                        resultNum.digits[k] = wrapToByte(unsignedByte(resultNum.digits[k]) + 100);
                        resultNum.digits[k - 1] = -1; // borrow
                    }
                }
                int i;
                for (i = f.length; i > 0; i--) {
                    resultNum.digits[i] = wrapToByte(unsignedByte(resultNum.digits[i]) + unsignedByte(num1.digits[i]));
                    if (resultNum.digits[i] < 0) {
                        resultNum.digits[i] = wrapToByte(unsignedByte(resultNum.digits[i]) + 100);
                        resultNum.digits[i - 1] = -1; // borrow
                    }
                }
                // skip leading zero digits
                while (++i <= last && resultNum.digits[i] == 0) {
                }
                if (i <= last) {
                    if ((f.length = i - 1) > 0) {
                        for (int j = 0; j < last - f.length; j++)
                            resultNum.digits[j + 1] = resultNum.digits[j + i];
                        for (int j = 0; j < f.length; j++)
                            resultNum.digits[last - f.length + 1 + j] = 0;
                    }
                    resultNum.digits[0] = wrapToByte(unsignedByte(f.decimals) - f.length);
                }
                return resultNum;
            }
        }
        // num2 is zero or too small to matter
        DecimalNumber copy = new DecimalNumber(num1);
        copy.digits[0] = f.decimals;
        return copy;
    }

    public final void setInt(int value) {
        setSpecial();
        if (value != 0) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(value);
            byte[] bytes = buffer.array();
            for (int i = 0; i < 4; i++)
                digits[i + 1] = bytes[i];
        }
    }

    // builds a double from its bytes, least significant first
    private double bytesToDouble(byte[] bytes) {
        int length = bytes.length;
        StringBuffer buffer = new StringBuffer(length * 2);
        boolean negative = true;
        for (int i = length - 1; i >= 0; i--) {
            if (unsignedByte(bytes[i]) < 16)
                buffer.append('0');
            buffer.append(Integer.toHexString(unsignedByte(bytes[i])));
        }
        long bits;
        try {
            bits = Long.parseLong(buffer.toString(), 16);
            negative = false;
        } catch (NumberFormatException e1) {
            // sign bit set: parse without it and negate the result
            StringBuffer high = new StringBuffer(buffer.toString().substring(0, 2));
            String s = Integer.toHexString(Integer.parseInt(high.toString(), 16) - 128);
            high.setLength(0);
            StringBuffer unsigned = high.append(s.substring(s.length() - 2)).append(buffer.toString().substring(2));
            try {
                bits = Long.parseLong(unsigned.toString(), 16);
            } catch (NumberFormatException e2) {
                Logger.getInstance()
                        .logError("NUM_TYPE.intArr_2_Double impossible to parse to Long " + buffer.toString());
                bits = 0L;
                negative = false;
            }
        }
        double value = Double.longBitsToDouble(bits);
        return negative ? -value : value;
    }

    // value of the digits found in the string
    public final int parseDigits(String s) {
        int value = 0;
        for (int i = 0; i < s.length(); i++) {
            if (TextWidth.isDigit(s.charAt(i)))
                value = value * 10 + (s.charAt(i) - '0');
        }
        return value;
    }

    /**
     * Writes an int value right aligned into the buffer.
     * 
     * @return index of the first character written, -1 if it does not fit, -2 for a zero shown blank
     */
    protected final int fillIntImage(int value, char[] cs, int width, Picture pic) {
        if (value < 0)
            value = -value;
        boolean grouping = pic.isCredit();
        int decimals = Math.min(pic.getFractionDigits(), width - 1);
        if (decimals > 0)
            width -= decimals + 1;
        int out;
        if (value == 0 && !pic.hasLeadingPadFlag()) {
            if (pic.isZeroSuppressed())
                return -2;
            if (width == 0)
                return -1;
            out = width - 1;
            cs[out] = '0';
        } else {
            out = width;
        }
        if (decimals > 0) {
            cs[width] = decimalChar;
            for (int i = 0; i < decimals; i++)
                cs[width + 1 + i] = '0';
        }
        int group = 0;
        for (; value > 0; value /= 10) {
            out--;
            if (grouping) {
                if (group == 3) {
                    if (out < 0)
                        return -1;
                    cs[out] = grThousandsSeparator;
                    out--;
                    group = 0;
                }
                group++;
            }
            if (out < 0)
                return -1;
            cs[out] = (char) (value % 10 + '0');
        }
        return out;
    }

    public static DecimalNumber power(DecimalNumber base, DecimalNumber exponent) {
        if (base == null || exponent == null)
            return null;
        if (exponent.isSpecial() && !exponent.isNegative()) {
            // integer exponent: repeated multiplication
            double times = exponent.toDouble();
            DecimalNumber result = fromDouble(1.0);
            for (long l = 0L; l < times; l++)
                result = multiply(result, base);
            return result;
        }
        double value = base.toDouble();
        double exp = exponent.toDouble();
        if (value < 0.0 && exp != (long) exp)
            value = 0.0;
        else if (value != 0.0)
            value = Math.pow(value, exp);
        return fromDouble(value);
    }

    public static DecimalNumber asin(DecimalNumber num) {
        if (num == null)
            return null;
        new DecimalNumber();
        double value = num.toDouble();
        return value <= 1.0 && value >= -1.0 ? fromDouble(Math.asin(value)) : fromDouble(0.0);
    }

    /**
     * Writes the number right aligned into the buffer.
     * 
     * @return index of the first character written, -1 if it does not fit, -2 for a zero shown blank
     */
    protected final int fillNumImage(char[] cs, int width, Picture pic) {
        boolean grouping = pic.isCredit();
        int decimals = pic.getFractionDigits();
        if (decimals >= width)
            decimals = width - 1;
        DecimalNumber rounded = new DecimalNumber(this);
        rounded.roundToDecimals(decimals);
        if (rounded.isSpecial())
            return rounded.fillIntImage(rounded.readInt(), cs, width, pic);
        if (pic.isZeroSuppressed() && rounded.digits[0] == 0)
            return -2;
        int out = width - 1;
        byte[] rd = rounded.digits;
        int pointPos = ((rd[0] & ~signBit) - numBias + 1) * 2; // digit index of the first decimal
        int first = pointPos - 1;
        int digit = decimals + first;
        int group = 0;
        if (first > 2) {
            // skip the leading zero of the first digit pair
            first = rd[1] < 10 ? 3 : 2;
        }
        for (; digit >= first; digit--) {
            if (out < 0)
                return -1;
            if (grouping && digit < pointPos) {
                if (group == 3) {
                    cs[out] = grThousandsSeparator;
                    out--;
                    group = 0;
                }
                group++;
            }
            if (out < 0)
                return -1;
            int next;
            if (digit >= 2 && digit < this.prec * 2) {
                if (out < 0)
                    return -1;
                char c = (char) rounded.digits[digit >> 1];
                next = out - 1;
                cs[out] = (char) (((digit & 1) != 0 ? c % 10 : c / 10) + '0');
            } else {
                next = out - 1;
                cs[out] = '0';
            }
            if (digit == pointPos) {
                if (next < 0)
                    return -1;
                out = next - 1;
                cs[next] = decimalChar;
                if (out < 0 && pic.hasLeadingPadFlag())
                    return 0;
            } else {
                out = next;
            }
        }
        return out + 1;
    }

    // test if the digit pair at pos and pos + 1 is zero
    protected final boolean isPairZero(int pos) {
        return digits[pos] == 0 && digits[pos + 1] == 0;
    }

    private static int combinePair(int high, int low) {
        return (Integer.parseInt(String.valueOf((high << 8) | low)));
    }

    public static DecimalNumber fromDouble(double d) {
        return decodeDouble(8, doubleToBytes(d));
    }

    public static DecimalNumber acos(DecimalNumber num) {
        if (num == null)
            return null;
        new DecimalNumber();
        double value = num.toDouble();
        return value <= 1.0 && value >= -1.0 ? fromDouble(Math.acos(value)) : fromDouble(0.0);
    }

    public static DecimalNumber add(DecimalNumber num1, DecimalNumber num2) {
        if (num1 == null || num2 == null)
            return null;
        int digitsInUse = ClientManager.getFormEventHandler().getSignificantNumSize();
        new DecimalNumber();
        DecimalNumber resultNum = new DecimalNumber();
        FieldLayout f = new FieldLayout();
        int g, h;
        if (num1.isSpecial()) {
            if (num2.isSpecial()) {
                g = num1.readInt();
                if ((g < 0 ? -g : g) < (1 << 30)) // the sum cannot overflow 32 bits
                {
                    h = num2.readInt();
                    if ((h < 0 ? -h : h) < (1 << 30)) {
                        resultNum.setInt(g + h);
                        return resultNum;
                    }
                }
                num2.convertToDigits();
            }
            num1.convertToDigits();
        } else if (num2.isSpecial())
            num2.convertToDigits();

        byte signMask = DecimalNumber.signBit;
        byte sign1 = (byte) (num1.digits[0] & signMask);
        f.decimals = (byte) (num1.digits[0] & (~signMask & 0xFF)); // mask out sign bit
        byte sign2 = (byte) (signMask & num2.digits[0]);
        f.flags = (byte) (num2.digits[0] & (~signMask & 0xFF)); // mask out sign bit
        f.length = f.decimals - f.flags;
        int order = f.length;
        // exponents are equal, compare the digits
        if (order == 0) {
            order = unsignedByte(num1.digits[1]) - unsignedByte(num2.digits[1]);
            if (order == 0)
                order = compareDigits(num1, 2, num2, 2, digitsInUse - 2);
        }
        if (order >= 0) {
            if (sign1 == sign2)
                resultNum = addAligned(num1, num2, f);
            else
                resultNum = subtractAligned(num1, num2, f);
            if (resultNum.digits[0] != 0)
                resultNum.digits[0] |= sign1;
        } else {
            byte byte1 = f.decimals;
            f.decimals = f.flags;
            f.flags = byte1;
            f.length = -f.length;
            if (sign1 == sign2)
                resultNum = addAligned(num2, num1, f);
            else
                resultNum = subtractAligned(num2, num1, f);
            if (resultNum.digits[0] != 0)
                resultNum.digits[0] |= sign2;
        }
        return resultNum;
    }

    // copy byte array with starting shift in target array
    public void copyBytes(byte[] from, byte[] to, int start) {
        if (from.length > to.length)
            return;
        if (from.length > (to.length - start))
            return;

        int i;
        for (i = 0; i < (from.length); i++) {
            to[i + start] = from[i];
        }
    }

    /**
     * Method: setLong Convert a non negative long of at most 10 digits to a DecimalNumber number
     * 
     * @param value
     *            to set the number to
     */
    protected final void setLong(long value) {

        clear();

        int digitPosition = 5;
        while (value > 0L) {
            digits[digitPosition] = (byte) (value % 100L);
            value /= 100L;
            digitPosition--;
        } // end of digits loop

        if (digitPosition < 5) {
            if (digitPosition > 0) {
                int used = 5 - digitPosition;
                for (int ix = 0; ix < used; ix++) {
                    digits[ix + 1] = digits[digitPosition + 1 + ix];
                }

                for (int ix = 0; ix < digitPosition; ix++) {
                    digits[used + 1 + ix] = (byte) 0;
                }
            }
            digits[0] = (byte) (5 - digitPosition + DecimalNumber.numBias);
        }
    } // end setLong

    /**
     * @return the signed <code>int</code> value of the number
     */
    public final int intValue() {

        return (isSpecial()) ? readInt() : signedMagnitude(); // signed int value
    }

    // adds num2 to num1; f holds both exponents and their difference
    protected static DecimalNumber addAligned(DecimalNumber num1, DecimalNumber num2, FieldLayout f) {
        if (num1 == null || num2 == null)
            return null;
        int width = ClientManager.getFormEventHandler().getSignificantNumSize();
        DecimalNumber resultNum = new DecimalNumber();
        if (f.flags != 0) {
            int last = width - 1;
            if (f.length < last) {
                // find the last digit in use of each operand
                int pos = width - 2;
                int end1;
                while (true) {
                    if (pos <= 0) {
                        end1 = 1;
                        break;
                    }
                    if (!num1.isPairZero(pos)) {
                        end1 = pos + 1;
                        break;
                    }
                    pos -= 2;
                }
                if (num1.digits[end1] == 0)
                    end1--;
                pos = width - 2;
                int end2;
                while (true) {
                    if (pos <= 0) {
                        end2 = 1;
                        break;
                    }
                    if (!num2.isPairZero(pos)) {
                        end2 = pos + 1;
                        break;
                    }
                    pos -= 2;
                }
                int max = Math.max(end1, (num2.digits[end2] == 0 ? end2 - 1 : end2) + f.length);
                if (max <= last)
                    last = max;
                resultNum.clear();
                int shift = f.length;
                for (int i = last - shift; i > 0; i--) {
                    int k = shift + i;
                    resultNum.digits[k] = wrapToByte(unsignedByte(resultNum.digits[k]) + unsignedByte(num1.digits[k])
                            + unsignedByte(num2.digits[i]));
                    if (unsignedByte(resultNum.digits[k]) >= 100) {
                        resultNum.digits[k] = wrapToByte(unsignedByte(resultNum.digits[k]) - 100);
                        resultNum.digits[k - 1] = 1; // carry
                    }
                }
                for (int i = f.length; i > 0; i--) {
                    resultNum.digits[i] = wrapToByte(unsignedByte(resultNum.digits[i]) + unsignedByte(num1.digits[i]));
                    if (unsignedByte(resultNum.digits[i]) >= 100) {
                        resultNum.digits[i] = wrapToByte(unsignedByte(resultNum.digits[i]) - 100);
                        resultNum.digits[i - 1] = 1; // carry
                    }
                }
                if (resultNum.digits[0] != 0) {
                    // carry out of the first digit: shift right
                    for (int i = Math.min(last, width - 2); i >= 0; i--)
                        resultNum.digits[i + 1] = resultNum.digits[i];
                    f.decimals++;
                }
                resultNum.digits[0] = f.decimals;
                return resultNum;
            }
        }
        // num2 is zero or too small to matter
        DecimalNumber copy = new DecimalNumber(num1);
        copy.digits[0] = f.decimals;
        return copy;
    }

    private void resetDigits(boolean initDigits0Minus128) {
        // clear the number

        for (int i = 0; i < 20; i++)
            digits[i] = 0;
        if (initDigits0Minus128) // set
            digits[(int) 0] = (byte) (specialByte & 0xFF);
    }

    // compares limit bytes of the digits starting at p1 and p2
    private static int compareDigits(DecimalNumber mptr1, int p1, DecimalNumber mptr2, int p2, int limit) {

        int index = 0;
        while ((index < limit) && (mptr1.digits[p1] == mptr2.digits[p2]) && (p1 < 20) && (p2 < 20)) {
            index++;
            p1++;
            p2++;
        }

        if (index == limit) // if nothing left
        {
            return 0;
        }
        if (DecimalNumber.unsignedByte(mptr1.digits[p1]) < DecimalNumber.unsignedByte(mptr2.digits[p2])) {
            return -1;
        }
        return 1;

    } // end compareDigits

    private static long packLong(int high, int low) {
        String s = String.valueOf((((long) high << 16) | low));
        return Long.parseLong(s);
    }

    /** code for double->bytes conversion **************************** */

    private static byte[] doubleToBytes(double d) {

        byte[] result = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        long dImage;
        dImage = Double.doubleToLongBits(d);

        String sB = Long.toHexString(dImage);

        if (dImage != 0) {
            for (int i = 0; i < 8; i++) {

                result[7 - i] = DecimalNumber.wrapToByte(Integer.parseInt(sB.substring(i * 2, (i * 2) + 2), 16));
            }
        }

        return result;

    } // end double -> bytes

    /**
     * decoder from double/single floating point format to DecimalNumber
     * 
     * @param retArr
     *            - input 8 or 4 byte array
     * @return DecimalNumber
     */
    private static DecimalNumber decodeDouble(int typeLen, byte[] retArr) {
        int t;
        int[] y = new int[retArr.length];
        for (int i = 0; i < retArr.length; i++) {
            y[i] = DecimalNumber.unsignedByte(retArr[i]);
        }

        t = y[typeLen - 1]; // sign is on the MSB
        long expo, hiMan, loMan; // result value as double components
        long bias;

        if (typeLen == 4) { // this is for single precision float
            bias = 127 + 24 - 1;
            expo = (y[3] & 0x7F) << 1;
            expo |= (y[2] >> 7); // one bit from mantissa
            hiMan = 0; // high order mantissa bits

            loMan = packLong(
                    combinePair(0, (y[2] | 0x80)), // hidden bit is 1
                    combinePair(y[1], y[0]));
        } else { // this is for double precision float
            bias = 1023 + 52;
            expo = (y[7] & 0x7F) << 4;
            expo |= (int) (y[6] >> 4);
            hiMan = packLong(combinePair(0, (y[6] & 0x0F) | 0x10), combinePair(y[5], y[4]));
            loMan = packLong(combinePair(y[3], y[2]), combinePair(y[1], y[0]));
        } // end if double precision

        return buildFromParts(hiMan, loMan, 18, t, bias, expo);
    } // end decodeDouble

    /**
     * static private method for building a DecimalNumber value from its components
     * 
     * @param hiMan
     *            long
     * @param loMan
     *            long
     * @param digitsLen
     *            int
     * @param t
     *            int
     * @param bias
     *            long
     * @param expo
     *            long
     * @return DecimalNumber
     **/

    private static DecimalNumber buildFromParts(long hiMan, long loMan, int digitsLen, int t, long bias, long expo) {

        byte[][] pow16ByteArr = new byte[15][];
        byte[][] iVal = new byte[4][];

        byte bias0;
        bias0 = numBias;
        // powers of 16: entry n holds 16^n
        pow16ByteArr[0] = new byte[] { (byte) (bias0 + 1), (byte) 0x1 };
        pow16ByteArr[1] = new byte[] { (byte) (bias0 + 1), (byte) 0x10 };
        pow16ByteArr[2] = new byte[] { (byte) (bias0 + 2), (byte) 0x2, (byte) 0x38 };
        pow16ByteArr[3] = new byte[] { (byte) (bias0 + 2), (byte) 0x28, (byte) 0x60 };
        pow16ByteArr[4] = new byte[] { (byte) (bias0 + 3), (byte) 0x6, (byte) 0x37, (byte) 0x24 };
        pow16ByteArr[5] = new byte[] { (byte) (bias0 + 4), (byte) 0x1, (byte) 0x4, (byte) 0x55, (byte) 0x4c };
        pow16ByteArr[6] = new byte[] { (byte) (bias0 + 4), (byte) 0x10, (byte) 0x4d, (byte) 0x48, (byte) 0x10 };
        pow16ByteArr[7] = new byte[] { (byte) (bias0 + 5), (byte) 0x2, (byte) 0x44, (byte) 0x2b, (byte) 0x36,
                (byte) 0x38 };
        pow16ByteArr[8] = new byte[] { (byte) (bias0 + 5), (byte) 0x2a, (byte) 0x5e, (byte) 0x60, (byte) 0x48,
                (byte) 0x60 };
        pow16ByteArr[9] = new byte[] { (byte) (bias0 + 6), (byte) 0x6, (byte) 0x57, (byte) 0x13, (byte) 0x2f,
                (byte) 0x43, (byte) 0x24 };
        pow16ByteArr[10] = new byte[] { (byte) (bias0 + 7), (byte) 0x1, (byte) 0x9, (byte) 0x5f, (byte) 0xb,
                (byte) 0x3e, (byte) 0x4d, (byte) 0x4c };
        pow16ByteArr[11] = new byte[] { (byte) (bias0 + 7), (byte) 0x11, (byte) 0x3b, (byte) 0x15, (byte) 0x56,
                (byte) 0x4, (byte) 0x2c, (byte) 0x10 };
        pow16ByteArr[12] = new byte[] { (byte) (bias0 + 8), (byte) 0x2, (byte) 0x51, (byte) 0x2f, (byte) 0x31,
                (byte) 0x4c, (byte) 0x47, (byte) 0x6, (byte) 0x38 };
        pow16ByteArr[13] = new byte[] { (byte) (bias0 + 8), (byte) 0x2d, (byte) 0x3, (byte) 0x3b, (byte) 0x60,
                (byte) 0x1b, (byte) 0x25, (byte) 0x4, (byte) 0x60 };
        pow16ByteArr[14] = new byte[] { (byte) (bias0 + 9), (byte) 0x7, (byte) 0x14, (byte) 0x39, (byte) 0x3b,
                (byte) 0x28, (byte) 0x25, (byte) 0x5c, (byte) 0x4f, (byte) 0x24 };

        // powers of 2 below 16
        iVal[0] = new byte[] { (byte) (bias0 + 1), 1 };
        iVal[1] = new byte[] { (byte) (bias0 + 1), 2 };
        iVal[2] = new byte[] { (byte) (bias0 + 1), 4 };
        iVal[3] = new byte[] { (byte) (bias0 + 1), 8 };

        // bias is either 1023+... (double) or 127+.. (single)
        int i, j; // temp integer values

        DecimalNumber qR = new DecimalNumber();
        DecimalNumber r = new DecimalNumber();

        if ((int) expo == 0) { // if number is essentially 0.00
            r.setSpecial();
            return r;
        }

        r.setLong(loMan); // now we have r = loMan

        // add the high part of the mantissa, which lies above 2^32
        if (hiMan != 0) {
            qR.setLong(hiMan);
            r = DecimalNumber.add(DecimalNumber.multiply(qR, new DecimalNumber(pow16ByteArr[8])), r);
        }

        i = (int) ((int) expo - bias);
        if (i < 0) { // SHR 2**(-i)
            j = -i;
            while (j >= 4 * 15) // divide by 16^14 while the shift is too large for the table
            {
                r = divide(r, new DecimalNumber(pow16ByteArr[14]));
                j -= 4 * 14;
            }
            qR = new DecimalNumber(pow16ByteArr[j >> 2]);
            qR = multiply(qR, new DecimalNumber(iVal[j & 3]));
            r = divide(r, qR);
        } // end i<0
        else { // SHL 2**i
            if (i >= 4 * 15) // number too large
            {
                r.setSpecial();
                return r;
            }
            qR = new DecimalNumber(pow16ByteArr[i >> 2]);
            qR = multiply(qR, new DecimalNumber(iVal[i & 3]));
            r = DecimalNumber.multiply(r, qR);
        } // end i> 0
        if ((t & (int) 0x80) != 0) // if negative
        {
            r.digits[0] |= (byte) ((byte) DecimalNumber.signBit & 0xFF);
        }
        r.roundToDecimals(digitsLen);

        return r;

    }

    /**
     * @param tukte
     *            a byte
     * @return the unsigned value of the byte
     */
    protected static int unsignedByte(byte tukte) {
        int NewClean = (int) tukte;

        return (NewClean < 0) ? NewClean + 256 : NewClean;
    }

    public static DecimalNumber absolute(DecimalNumber num1) {
        if ( num1==null)
            return(null);
        DecimalNumber numT = new DecimalNumber(num1);
        numT.abs();
        return (numT);
    }

    public final void setSpecial() {
        resetDigits(true);
    }

    // rounds half up to the given number of decimals
    public final void roundToDecimals(int decimals) {
        if (isSpecial())
            return;
        DecimalNumber half = new DecimalNumber();
        half.digits[0] = (byte) (this.digits[0] & signBit | numBias - (decimals >> 1));
        half.digits[1] = (byte) ((decimals & 1) != 0 ? 5 : 50);
        DecimalNumber sum = add(this, half);
        this.digits = new byte[sum.digits.length];
        copyBytes(sum.digits, this.digits, 0);
        truncateAt(decimals);
    }

    public static DecimalNumber exp(DecimalNumber num) {
        if (num == null)
            return null;
        return DecimalNumber.fromDouble(Math.exp(num.toDouble()));
    }

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Computes a hash of a message with one table lookup per byte lane.
     * 
     * @param message
     *            - byte array for the message to be hashed
     * @return the four hash bytes, element 3 the most significant
     */
    public static long hash64(byte[] message) {
        short v[] = new short[] { 0, 0, 0, 0 };
        short h[] = CommonUtils.toShortArray(message);

        for (int i = 0; i < h.length; i++) {

            short s = (short) (((short) (i & 0xff) ^ h[i]) & 0xff);

            short hi = (short) ((short) (s << 1 & 0xFF) | (short) CommonUtils.shiftRightUnsigned(s, 7));
            v[0] = (short) ((tbl[(short) (hi ^ v[0]) & 0xFF] ^ v[0]) & 0xFF);

            hi = (short) ((short) (s << 2 & 0xFF) | (short) CommonUtils.shiftRightUnsigned(s, 6));
            v[1] = (short) ((tbl[(short) (hi ^ v[1]) & 0xFF] ^ v[1]) & 0xFF);

            hi = (short) ((short) (s << 3 & 0xFF) | (short) CommonUtils.shiftRightUnsigned(s, 5));
            v[2] = (short) ((tbl[(short) (hi ^ v[2]) & 0xFF] ^ v[2]) & 0xFF);

            hi = (short) ((short) CommonUtils.shiftRightUnsigned(s, 4) | (short) (s << 4 & 0xFF));
            v[3] = (short) ((tbl[(short) (hi ^ v[3]) & 0xFF] ^ v[3]) & 0xFF);

        }
        long rbytes = v[3];
        for (int i = 2; i >= 0; i--) {
            rbytes = (rbytes << 8) | v[i];
        }

        return rbytes;
    } // end hash64

    // string hash over the even and the odd bytes
    public static long hashBytes(byte[] data) {
        int hash1 = 5381;
        int hash2 = 5381;
        for (int i = 0; i < data.length; i += 2) {
            hash1 = ((hash1 << 5) + hash1) ^ data[i];
            if (i + 1 == data.length)
                break;
            hash2 = ((hash2 << 5) + hash2) ^ data[i + 1];
        }
        return NumberUtils.toUnsignedLong(hash1 + hash2 * 1566083941);
    }

    public static byte wrapToByte(int value) {
        return (byte) (value > 127 ? value - 256 : value);
    }

}
