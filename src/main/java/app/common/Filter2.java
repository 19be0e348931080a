/*
 * Predicate interface: accept tells whether an object passes the filter.
 */
package app.common;

public interface Filter2<T>{
	boolean accept(T object);
}
