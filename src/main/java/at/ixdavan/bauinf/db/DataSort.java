/*
 * Orders a map's entries by value in a TreeSet, using a comparator that keeps entries whose values
 * are equal.
 */
package at.ixdavan.bauinf.db;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sorting helpers for data read from the database.
 */
public class DataSort {

	/**
	 * Returns the map's entries sorted by their values; entries with equal values are all kept,
	 * in no fixed order among themselves.
	 */
	public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
		SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
				int res = e1.getValue().compareTo(e2.getValue());
				// This never returns 0, so the TreeSet treats no two entries as duplicates. For
				// example, two entries with value 3 compare as 1, and both stay in the set.
				return res != 0 ? res : 1;
			}
		});
		sortedEntries.addAll(map.entrySet());
		return sortedEntries;
	}
}
