package at.ixdavan.bauinf.utils;

import java.util.Comparator;

/**
 * Orders objects by descending timestamp.
 */
public abstract class TimestampComparator<T> implements Comparator<T> {

	public final int compare(T o1, T o2) {
		return compare(getTimestamp(o1), getTimestamp(o2));
	}
	
    protected abstract long getTimestamp(T object);
    
    // orders by descending timestamp; folds the long difference into an int keeping its sign
    public static final int compare(long diff1, long diff2) {
        long diff = diff2 - diff1;
        // Keeps the low 31 bits and ORs in the high word, so a negative difference stays negative
        // and a positive one positive.
        return (int)(0x7FFFFFFF & diff | diff >> 32);
    }
}
