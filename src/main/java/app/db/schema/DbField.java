/*
 * Describes one column of a table: its storage type and kind, where it sits in the record
 * (position, index, number, offset, length), how it is displayed, and key properties such as
 * nullable, primary key and auto-increment. The type predicates group FieldType2 values into blob,
 * numeric, string and double-byte families by reference comparison, so a field with no type set
 * answers false to all of them. copy gives a shallow clone, which Table.copy uses before it
 * relinks index segments to the new fields by number.
 */
package app.db.schema;

import app.common.FieldType2;
import app.common.TextEncoding;
import app.common.ValueKind;

public class DbField implements Cloneable {
    private char kind;

    /**
     * Drives every is* predicate below; stays null until setType is called.
     */
    private FieldType2 type;

    private int position;

    private int index;

    /**
     * Table.copy matches index segments to fields by this value; if two fields share a number,
     * segments link to the first of them in the list.
     */
    private int number;
    private String caption;
    private String alias;
    private String title;

    private ValueKind constraint;
    private int length;
    private char delimiter;

    private boolean visible;
    private int order;

    private boolean nullable;
    private boolean autoIncrement;
    private boolean primaryKey;
    private String description;

    private String comment;
    private String expression;
    private String mask;

    private String hint;
    private String format;

    private long offset;
    /**
     * Text encoding of the contents; copy shares this same reference with the clone.
     */
    private TextEncoding codec;

    public String getTitle() {
        return title;
    }

    public String getExpression() {
        return expression;
    }

    public FieldType2 getType() {
        return this.type;
    }

    public char getKind() {
        return kind;
    }

    // is binary large object type
    public boolean isBlob() {
        // True only for the plain, ANSI and Unicode blob types; any other type, or null, gives
        // false.
        return type == FieldType2.BLOB
                || type == FieldType2.ANSI_BLOB
                || type == FieldType2.UNICODE_BLOB;
    }

    /**
     * Only the floating and signed numeric types count; a null type gives false.
     */
    public boolean isNumeric() {
        return (type == FieldType2.NUMERIC_FLOAT
                || type == FieldType2.NUMERIC_SIGNED);
    }

    // is alphanumeric
    public boolean isString() {
        // Covers fixed and zero-terminated alpha strings plus date and time strings; the Unicode
        // string types are not included and are checked by isUnicodeZString and isDoubleByte
        // instead.
        return (type == FieldType2.ALPHA_STRING
                || type == FieldType2.ALPHA_ZSTRING
                || type == FieldType2.DATE_STRING
                || type == FieldType2.TIME_STRING);
    }

    public boolean isUnicodeZString() {
        // Matches only the zero-terminated Unicode type; isDoubleByte also accepts the fixed
        // Unicode type.
        return type == FieldType2.UNICODE_ZSTRING;
    }

    /**
     * Unicode text is held two bytes a character, so its length is in bytes.
     */
    public boolean isDoubleByte() {
        return type == FieldType2.UNICODE_STRING || type == FieldType2.UNICODE_ZSTRING;
    }

    /**
     * For double-byte types this counts bytes, so a field of 10 Unicode characters has length 20.
     */
    public int getLength() { return length; }

    public int getIndex() {
        return index;
    }

    public int getNumber() {
        return number;
    }

    /**
     * @return the display length, currently the same value as the field length
     */
    public int getDisplayLength() {
        return length;
    }

    /**
     * @return the delimiter
     */
    public char getDelimiter() {
        return delimiter;
    }

    /**
     * @return the visible
     */
    public boolean getVisible() {
        return visible;
    }

    public String getMask() {
        return mask;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {

        // Shows title, then index after "#", then caption; any of the strings may print as "null".
        return "{DBField: " + getTitle() + ", #" + getIndex()
                + ", " + getCaption() + "}";
    }

    public long getOffset() {
        return this.offset;
    }

    public String getCaption() {
        return caption;
    }

    public String getComment() {
        return comment;
    }

    public int getPosition() {
        return position;
    }

    public int getOrder() {
        return order;
    }

    public boolean getNullable() {
        return nullable;
    }

    public boolean getAutoIncrement() {
        return autoIncrement;
    }

    public boolean getPrimaryKey() {
        return primaryKey;
    }

    /**
     * The argument is stored unchanged, so passing true makes getNullable return true.
     */
    public void setNullable(boolean notNull) {
        nullable = notNull;
    }

    public void setPrimaryKey(boolean isPrimaryKey) {
        primaryKey = isPrimaryKey;
    }

    public void setKind(char kind) {
        this.kind = kind;
    }

    public ValueKind getConstraint() {
        return constraint;
    }

    public String getAlias() {
        return alias;
    }

    public String getFormat() {
        return format;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public void setType(FieldType2 type) {
        this.type = type;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHint() {
        return hint;
    }

    public TextEncoding getCodec() {
        return codec;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setConstraint(ValueKind constraint) {
        this.constraint = constraint;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCodec(TextEncoding codec) {
        this.codec = codec;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Shallow: the strings and the type, constraint and codec references are shared with the
     * original. Object.clone does not raise the checked exception because the class implements
     * Cloneable.
     */
    public Object copy() throws CloneNotSupportedException {
        DbField clone = (DbField) this.clone();
        return clone;
    }
}
