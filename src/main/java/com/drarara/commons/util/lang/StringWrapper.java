package com.drarara.commons.util.lang;

import java.util.Objects;

/**
 * Holds one String value. Subtypes have a public constructor taking that String, which is how
 * StringWrapperModule reads them back; equality, hash and toString go by value.
 */
public abstract class StringWrapper {

	private final String value;

	protected StringWrapper(String value) {
		// A null value fails here with NullPointerException, so equals and hashCode need no null
		// check.
		this.value = Objects.requireNonNull(value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		// The classes must match exactly: two subtypes wrapping the same string are not equal.
		return o != null && getClass() == o.getClass() && value.equals(((StringWrapper) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
