package com.drarara.commons.util.collections;

import com.drarara.commons.util.function.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list in insertion order that also finds an element by the key the indexing function gives it.
 * When two elements share a key, the first one added is found.
 */
public class IndexedList<K, E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private final Function<E, K> mIndexFunction;

	/**
	 * Maps each key to the first element added with that key.
	 */
	private final Map<K, E> mIndex = new HashMap<K, E>();

	public IndexedList(Function<E, K> pIndexFunction) {
		mIndexFunction = pIndexFunction;
	}

	@Override
	public boolean add(E pElement) {
		// putIfAbsent keeps the first element per key; a later element with the same key still
		// joins the list but is never found by key.
		mIndex.putIfAbsent(mIndexFunction.apply(pElement), pElement);
		return super.add(pElement);
	}

	public E getByIndex(K pKey) {
		// Gives null for a key no element has.
		return mIndex.get(pKey);
	}
}
