/*
 * Static holder for Guava's ImmutableList collector; a null stream element makes the collect fail.
 */
package com.drarara.commons.util.collections;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

public final class GuavaCollectors {

	private GuavaCollectors() {
	}

	public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
		return ImmutableList.toImmutableList();
	}
}
