/*
 * Gives the keys of any map with comparable keys as a fresh ArrayList in natural order, so callers
 * can walk a map in a fixed order; sorting a null key throws.
 */
package valdetor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Map helpers.
 */
public class HashMap {

	/**
	 * The keys of the map in a new list, sorted in their natural order. A null map gives an
	 * empty list.
	 */
	public static <K extends Comparable<? super K>> ArrayList<K> getAndSortKeysAL(Map<K, ?> map) {
		ArrayList<K> al = new ArrayList<K>();
		if (map != null) {
			al.addAll(map.keySet());
			Collections.sort(al);
		}
		return al;
	}
}
