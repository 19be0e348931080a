/*
 * One mutable slot, so a method can hand back a second result.
 */
package com.prirara.java.elemnts;

/**
 * A value passed by reference: the called method sets {@link #value} and the caller reads it back.
 */
public class Holder<T> {
    public T value;

    public Holder(T value) {
        this.value = value;
    }
}
