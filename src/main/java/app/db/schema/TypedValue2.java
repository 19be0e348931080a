package app.db.schema;

import app.common.TextEncoding;

/**
 * Value together with its encoding and length.
 * <p/>
 * This is not immutable and does not override equals or hashCode.
 */
public class TypedValue2 {

    /**
     * byte[] or String, depending on valueType
     */
    public Object value;
    public TextEncoding valueType;
    public int length;

    public TypedValue2() {
    }

    /**
     * The value must match the encoding: byte[] for BINARY and String otherwise, or a
     * ClassCastException is thrown. A null value throws NullPointerException.
     */
    public TypedValue2(Object value, TextEncoding valueType) {
        this.value = value;
        this.valueType = valueType;
        switch (valueType) {
            case BINARY:
                this.length = ((byte[]) value).length;
                break;
            case ANSI:
                this.length = ((String) value).length();
                break;
            case UNICODE:
                // Length is in bytes at two per char, so "abc" gives 6. For ANSI it is the char
                // count, 3. Any other encoding leaves length at 0.
                this.length = ((String) value).length() * 2;
                break;
        }
    }
}
