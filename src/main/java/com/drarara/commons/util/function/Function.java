package com.drarara.commons.util.function;

/**
 * Computes a value of type T from an element of type F.
 */
public interface Function<F, T> {

	/**
	 * Derives a value from one element; IndexedList uses it to compute each element's key.
	 */
	T apply(F pElement);
}
