/*
 * Each method computes one evaluator function. The date functions ask the ValueFormatter to split
 * a date number into DateParts, pass those parts to JapaneseCalendar, and write an ALPHA or
 * NUMERIC result into the given ExpressionValue. The text functions instead return a new String
 * built one character at a time. A null input to a method that writes a result gives a typed null
 * result through setNull, not an exception.
 */
package app.core.client.expression;

import app.common.FieldType;
import app.common.JapaneseCalendar;
import app.data.view.DecimalNumber;
import app.ui.expression.ExpressionEvaluator.ExpressionValue;

import com.torrazo.unipaas.management.gui.ValueFormatter;

/**
 * The evaluator's double-byte (Japanese) functions, opcodes 343 to 354: the calendar names of the
 * Japanese calendar and the conversions between half-width and full-width text.
 */
public class LocaleFunctions {

    /** Distance between an ASCII character and its full-width form. */
    private static final int FULL_WIDTH_OFFSET = 0xFEE0;

    /**
     * Indexed by digit value, from zero at position 0 to nine at position 9, so charAt(c - '0')
     * maps a decimal digit straight to its kanji.
     */
    private static final String KANJI_DIGITS = "〇一二三四五六七八九";

    /**
     * Opcode 343: the Japanese name of the weekday of the date; a null date gives a null ALPHA.
     */
    public void evalOp343(ExpressionValue result, DecimalNumber date, ValueFormatter formatter) {
        if (date == null) {
            setNull(result, FieldType.ALPHA);
            return;
        }
        // The formatter fills a fresh DateParts from the date's integer value. Opcode 343 passes
        // false as the third argument, while 345 and 347 pass true.
        ValueFormatter.DateParts parts = formatter.createDateParts();
        formatter.fillDateParts(parts, date.intValue(), false, 0);
        result.setType(FieldType.ALPHA);
        result.setText(JapaneseCalendar.weekdayName(parts.weekday));
    }

    /**
     * Opcode 344: the Japanese name of the month number.
     */
    public void evalOp344(ExpressionValue result, ExpressionValue month) {
        // The test is on the numeric value, so a value that holds no number gives a null ALPHA
        // rather than a name.
        if (month.getNumericValue() == null) {
            setNull(result, FieldType.ALPHA);
            return;
        }
        result.setType(FieldType.ALPHA);
        result.setText(JapaneseCalendar.monthName(month.getNumericValue().intValue()));
    }

    /**
     * Opcode 345: the year of the date within its Japanese era.
     */
    public void evalOp345(ExpressionValue result, ExpressionValue date, ValueFormatter formatter) {
        if (date.getNumericValue() == null) {
            setNull(result, FieldType.NUMERIC);
            return;
        }
        ValueFormatter.DateParts parts = formatter.createDateParts();
        formatter.fillDateParts(parts, date.getNumericValue().intValue(), true, 0);
        result.setType(FieldType.NUMERIC);
        // A fresh DecimalNumber is installed first, because setInt writes into whatever number the
        // result holds.
        result.setNumericValue(new DecimalNumber());
        result.getNumericValue().setInt(JapaneseCalendar.eraYear(parts.year, parts.dayOfYear));
    }

    /**
     * Opcode 346: the Japanese name of the weekday number (1 is the first day of the week).
     */
    public void evalOp346(ExpressionValue result, ExpressionValue weekday) {
        if (weekday.getNumericValue() == null) {
            setNull(result, FieldType.ALPHA);
            return;
        }
        result.setType(FieldType.ALPHA);
        result.setText(JapaneseCalendar.weekdayName(weekday.getNumericValue().intValue()));
    }

    /**
     * Opcode 347: the name of the Japanese era of the date; a non-zero mode gives its kanji name,
     * zero its symbol.
     */
    public void evalOp347(ExpressionValue result, DecimalNumber date, DecimalNumber mode, ValueFormatter formatter) {
        if (date == null || mode == null) {
            setNull(result, FieldType.ALPHA);
            return;
        }
        ValueFormatter.DateParts parts = formatter.createDateParts();
        formatter.fillDateParts(parts, date.intValue(), true, 0);
        result.setType(FieldType.ALPHA);
        // Any non-zero mode selects the kanji name, so mode 2 behaves exactly like mode 1.
        result.setText(JapaneseCalendar.eraName(parts.year, parts.dayOfYear, mode.intValue() != 0));
    }

    /**
     * Opcode 350: the text with its full-width ASCII characters and the ideographic space turned
     * into their half-width forms.
     */
    public String evalOp350(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+FF01 to U+FF5E are the full-width forms of '!' to '~'. Subtracting 0xFEE0 maps
            // U+FF21 (full-width A) to U+0041 'A'. Every other character is copied unchanged,
            // half-width katakana included.
            if (c >= '\uFF01' && c <= '\uFF5E')
                c = (char) (c - FULL_WIDTH_OFFSET);
            else if (c == '\u3000')
                c = ' ';
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Opcodes 351 and 352: the text with its half-width ASCII characters turned into their
     * full-width forms. Mode 0 converts every character; mode 1 only letters and digits; mode 2
     * only digits.
     */
    public String evalOp351(String text, int mode) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean convert;
            // Any mode other than 1 or 2 takes the default branch, which converts the printable
            // ASCII range '!' to '~' and the space. Characters outside these ranges are never
            // changed.
            switch (mode) {
                case 1:
                    convert = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
                    break;
                case 2:
                    convert = c >= '0' && c <= '9';
                    break;
                default:
                    convert = (c >= '!' && c <= '~') || c == ' ';
                    break;
            }
            if (convert)
                c = c == ' ' ? '\u3000' : (char) (c + FULL_WIDTH_OFFSET);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Opcode 353: the number written in kanji digits, one digit for each decimal digit (a minus
     * sign is kept).
     */
    public String evalOp353(int number) {
        // Integer.toString keeps a leading '-', which the loop copies as it is: -305 gives '-'
        // followed by the kanji for 3, 0 and 5. No negation is done, so Integer.MIN_VALUE converts
        // too.
        String digits = Integer.toString(number);
        StringBuilder sb = new StringBuilder(digits.length());
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            sb.append(c >= '0' && c <= '9' ? KANJI_DIGITS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * Opcode 354: the text with its kana turned to katakana (mode 0) or to hiragana (any other
     * mode).
     */
    public String evalOp354(String text, int mode) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Hiragana U+3041 to U+3096 and katakana U+30A1 to U+30F6 lie exactly 0x60 apart.
            // U+3042 becomes U+30A2 in mode 0, and U+30A2 becomes U+3042 in any other mode. Marks
            // outside these blocks, such as U+30FC, stay as they are.
            if (mode == 0 && c >= '\u3041' && c <= '\u3096')
                c = (char) (c + 0x60);
            else if (mode != 0 && c >= '\u30A1' && c <= '\u30F6')
                c = (char) (c - 0x60);
            sb.append(c);
        }
        return sb.toString();
    }

    private static void setNull(ExpressionValue result, FieldType type) {
        // Clearing comes before setType and setNullFlag, so those two values are written last and
        // the clear cannot undo them.
        result.clear();
        result.setType(type);
        result.setNullFlag(true);
    }
}
