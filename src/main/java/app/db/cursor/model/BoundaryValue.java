/*
 * Describes one end of a key range: a FieldValue, a RangeType, and inclusive, empty and ignored
 * flags. KeyRange holds two of these and relies on the copy constructor, equals and hashCode
 * defined here.
 */
package app.db.cursor.model;

import app.common.HashBuilder;

public class BoundaryValue {
    public FieldValue getValue() {
        return value;
    }

    public RangeType getType() {
        return type;
    }

    private FieldValue value;
    private RangeType type;
    private boolean inclusive;
    private boolean empty;
    private boolean ignored;

    public BoundaryValue() {
        value = new FieldValue();
    }

    /**
     * Makes a new FieldValue but shares the wrapped value object; type, inclusive and the null
     * flag are copied, while empty and ignored start false.
     */
    public BoundaryValue(BoundaryValue other) {
        type = other.type;
        value = new FieldValue();
        value.setValue(other.value.getValue());
        value.setNullFlag(other.value.isNullFlag());
        inclusive = other.inclusive;
    }

    public void setValue(FieldValue value) {
        this.value = value;
    }

    public void setType(RangeType type) {
        this.type = type;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    /**
     * Compares inclusive, type and value only, so boundaries that differ only in empty or ignored
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof  BoundaryValue)) return false;
        BoundaryValue other = (BoundaryValue)o;
        return this.isInclusive() == other.isInclusive() &&
                this.getType() == other.getType() && this.getValue().equals(other.getValue());
    }

    /**
     * Inclusive counts as 1 and exclusive as 2, then the RangeType's code and the value's hash (0
     * for no value) are folded in, so getType must not be null here.
     */
    @Override
    public int hashCode() {
        HashBuilder builder = new HashBuilder();
        builder.combine(this.isInclusive() ? 1 : 2).combine((Integer) this.getType().getCode())
                .combine(this.getValue() == null ? 0 : this.getValue().hashCode());
        return builder.getHash();
    }

    @Override
    public String toString() {
        return String.format("{{BoundaryValue: {%s}, {%s}}}",
                this.getType(), this.getValue()
        );
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }
}
