/*
 * Keeps its elements sorted in a backing ArrayList, by a given comparator or, when none is given,
 * by the elements' natural ordering. Each add binary-searches for the insertion point, so
 * positional add, addAll at an index and set throw UnsupportedOperationException. Lookups use
 * binary search only when the ordering is declared consistent with equals; other reads and
 * removals delegate to the backing list. An element whose sort key changes in place must be
 * repositioned with elementChanged.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class SortedList<E> implements List<E>, RandomAccess {
	private static final String EXCEPTION_MSG = "This operation does not make any sense on a automatically sorted list";

	private final ArrayList<E> list = new ArrayList<E>();
	private final Comparator<? super E> comparator;
	/**
	 * When true, indexOf and therefore contains and remove(Object) use binary search; when false
	 * they fall back to a linear equals scan.
	 */
	private final boolean isConsistentWithEquals;

	/**
	 * Without a comparator elements must implement Comparable; otherwise adding to a non-empty
	 * list fails with ClassCastException.
	 */
	public SortedList() {
		this.comparator = null;
		this.isConsistentWithEquals = false;
	}

	public SortedList(Comparator<? super E> comparator,
			boolean isConsistentWithEquals) {
		super();
		this.comparator = comparator;
		this.isConsistentWithEquals = isConsistentWithEquals;
	}

	public SortedList(boolean isConsistentWithEquals) {
		super();
		this.comparator = null;
		this.isConsistentWithEquals = isConsistentWithEquals;
	}

	/**
	 * Moves the element at the given index to its correct position after it
	 * has been changed.
	 * 
	 * If the element no longer fits between its neighbours, it is removed and
	 * inserted again at its sorted position.
	 * 
	 * @return the new index of the element
	 */
	public int elementChanged(int index) {
		// Only the two neighbours are checked, so this assumes no other element changed since the
		// list was last sorted. Example: in [1, 3, 5] the 3 becomes 6; the right neighbour 5
		// compares below it, so 6 is removed and reinserted and 2 is returned.
		E e = list.get(index);

		boolean switchPlace = false;
		if (comparator == null) {
			if (index > 0 && ((Comparable<E>) list.get(index - 1)).compareTo(e) > 0) {
				switchPlace = true;
			}
			if (!switchPlace && index + 1 < list.size()) {
				if (((Comparable<E>) list.get(index + 1)).compareTo(e) < 0) {
					switchPlace = true;
				}
			}
		} else {
			if (index > 0 && comparator.compare(list.get(index - 1), e) > 0) {
				switchPlace = true;
			}
			if (!switchPlace && index + 1 < list.size()) {
				if (comparator.compare(list.get(index + 1), e) < 0) {
					switchPlace = true;
				}
			}
		}

		if (switchPlace) {
			list.remove(index);
			// re-insert at the sorted position
			index = addInternal(e);
		}
		return index;
	}

	public boolean add(E element) {
		addInternal(element);
		return true;
	}

	@SuppressWarnings("unchecked")
	private final int addInternal(E e) {
		// A miss returns minus the insertion point minus one: inserting 3 into [2, 4] yields -2,
		// turned into index 1. A hit inserts at the matched index, so equal elements keep no
		// insertion order.
		int index = Collections.binarySearch(list, e, (Comparator) comparator);
		if (index < 0) {
			index = -index - 1;
		}
		list.add(index, e);
		return index;
	}

	public void add(int index, E element) {
		throw new UnsupportedOperationException(EXCEPTION_MSG);
	}

	public boolean addAll(Collection<? extends E> c) {
		for (E object : c) {
			add(object);
		}
		// Returns true whenever c is non-empty, since each single add always succeeds.
		return c.size() > 0;
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException(EXCEPTION_MSG);
	}

	public void clear() {
		list.clear();
	}

	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	public boolean containsAll(Collection<?> c) {
		for (Object object : c) {
			if (!contains(object)) {
				return false;
			}
		}
		return true;
	}

	public E get(int index) {
		return list.get(index);
	}

	public int indexOf(Object o) {
		int result = -1;
		if (list.size() > 0) {
			// Binary search runs only when o has the first element's class; if it lands on an
			// element that compares equal but is not equals to o, the code throws rather than
			// report a wrong index.
			if (isConsistentWithEquals && list.get(0).getClass().isInstance(o)) {
				@SuppressWarnings("unchecked")
				int index = Collections.binarySearch(list, o,
						(Comparator<? super Object>) comparator);
				if (index >= 0) {
					if (list.get(index).equals(o)) {
						result = index;
					} else {
						throw new RuntimeException(
								comparator == null ? "Comparable implementation of "
										+ o.getClass().getName()
										+ " is not consistent with equals"
										: "Comparator ("
												+ comparator.getClass()
														.getName()
												+ " is not consistent with equals");
					}
				}
			} else {
				result = list.indexOf(o);
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public Iterator<E> iterator() {
		return list.iterator();
	}

	/**
	 * Always a linear scan, ignoring the ordering.
	 */
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	/**
	 * Returned iterators and views write straight to the backing list, so changes through them are
	 * not re-sorted.
	 */
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	public boolean remove(Object o) {
		int index = indexOf(o);
		boolean result = index >= 0;
		if (result) {
			list.remove(index);
		}
		return result;
	}

	public E remove(int index) {
		return list.remove(index);
	}

	public boolean removeAll(Collection<?> c) {
		return list.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return list.retainAll(c);
	}

	public E set(int index, E element) {
		throw new UnsupportedOperationException(EXCEPTION_MSG);
	}

	public int size() {
		return list.size();
	}

	public List<E> subList(int fromIndex, int toIndex) {
		return list.subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return list.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}

	public String toString() {
		return list.toString();
	}

}
