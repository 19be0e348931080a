/*
 * A null obj and an obj of another type both give null.
 */
package com.prirara.java.elemnts;

/** Casts that give null instead of throwing when the object is not of the type. */
public class TypeUtils {

	public static <T> T safeCast(Class<T> type, Object obj) {
		return type.isInstance(obj) ? type.cast(obj) : null;
	}
}
