/*
 * Holds a byte string with a zero flag that marks it as having no value. While the flag is set,
 * copy, equals, hashCode and toString ignore the byte array. setBytes takes its own copy of the
 * input and clears the flag, whereas allocate makes a buffer of the given size but leaves the
 * value marked zero.
 */
package app.db.cursor.model;

import android.util.Xml;

import java.io.UnsupportedEncodingException;

public class BinaryValue {

    byte[] bytes;
    boolean zero;

    public BinaryValue(boolean z) {
        if (z)
            setZero();
    }

    public BinaryValue() {
    }


    /**
     * Bytes are copied only for a non-zero value, so a buffer made by allocate is not carried into
     * the copy.
     */
    public BinaryValue copy() {
        BinaryValue value = new BinaryValue(zero);
        if (!isZero()) {
            value.setBytes(bytes);
        }
        return value;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        // Copies element by element so later changes to the caller's array do not reach this
        // value; the argument must be non-null.
        this.bytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            this.bytes[i] = bytes[i];
        }
        this.zero = false;
    }

    public boolean isZero() {
        return zero;
    }

    public void setZero() {
        this.zero = true;
    }

    public void allocate(int size) {
        bytes = new byte[size];
        zero = true;
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) return true;
        BinaryValue _value = (BinaryValue)o;
        // Two zero values are equal whatever their arrays hold, which matches hashCode returning 0
        // for them.
        if (this.zero != _value.zero) return false;
        if (this.zero) return true;
        if (this.bytes.length != _value.bytes.length) return false;
        for (int i = 0; i < this.bytes.length; i++) {
            if (this.bytes[i] != _value.bytes[i]) return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        return zero ? 0 : java.util.Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        String res = null;
        try {
            res = zero ? "Zero" :
                    new String(bytes, 0, bytes.length, Xml.Encoding.US_ASCII.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }
}
