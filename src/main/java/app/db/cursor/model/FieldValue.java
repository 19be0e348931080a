/*
 * Wraps a column value plus a null flag; when the flag is set, equals, hashCode and toString
 * disregard the stored object.
 */
package app.db.cursor.model;

import app.common.HashBuilder;

import java.util.Objects;

public class FieldValue implements Cloneable {
    private Object value;
    private boolean nullFlag;

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isNullFlag() {
        return nullFlag;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !( o instanceof  FieldValue)) return false;
        FieldValue _value = (FieldValue)o;
        // When either value is null-flagged, the stored objects are ignored and only the
        // flags count.
        if (this.isNullFlag() || _value.isNullFlag()) return this.isNullFlag() == _value.isNullFlag();
        // Otherwise compares the stored objects, with two null objects counting as equal: 7 and 7
        // match, 7 and null do not.
        return Objects.equals(this.getValue(), _value.getValue());
    }

    @Override
    public int hashCode() {
        HashBuilder builder = new HashBuilder();
        // Gives 0 both for a set null flag and for a null object, so values that are equal under
        // equals share a hash.
        Integer integer = (isNullFlag() || getValue() == null) ? 0 : getValue().hashCode();
        builder.combine(integer);
        return builder.getHash();
    }

    @Override
    public String toString() {
        return String.format("{{FieldValue: {%s}}}", isNullFlag() || getValue() == null ? "{NULL}" : getValue());
    }


    public void setNullFlag(boolean nullFlag) {
        this.nullFlag = nullFlag;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the wrapped value object; because the
     * class is Cloneable the catch is not expected to run.
     */
    public FieldValue copy() {
        try {
            return (FieldValue)this.clone();
        } catch (CloneNotSupportedException e) {
            throw rethrow(e);
        }
    }

    // rethrows the checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
