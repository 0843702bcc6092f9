package at.ixdavan.bauinf.utils;

import java.util.Comparator;

/**
 * Comparator reverting the natual ordering of the class.
 *
 */
public class InverseNaturalOrdering<T extends Comparable<? super T>> implements Comparator<T>
{

    public int compare(T obj1, T obj2)
    {
        // Arguments are swapped to reverse the order; null elements are not handled.
        return obj2.compareTo(obj1);
    }
}
