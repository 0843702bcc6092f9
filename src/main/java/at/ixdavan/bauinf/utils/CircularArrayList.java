package at.ixdavan.bauinf.utils;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Circular <tt>ArrayList</tt> implementation.
 * The order of the list is defined by the start index (first element).
 *
 * @param <E> The list element type.
 */
public class CircularArrayList<E> extends AbstractList<E> implements RandomAccess {
    /**
     * Used only by add(); ensureCapacity applies its own 3/2 + 1 rule, so a full list of 10 asks
     * for 16 and grows to 16.
     */
    private static final double LIST_GROW_RATIO = 1.5;
    private static final int INITIAL_CAPACITY = 10;

    private E[] elements;
    /**
     * Physical array index of list position 0; -1 while no element has ever been added.
     */
    private int first;
    private int size;

    /**
     * Creates an empty list with an initial capacity of ten.
     */
    public CircularArrayList() {
        this(INITIAL_CAPACITY);
    }

    /**
     * Creates an empty list with specified capacity.
     *
     * @param capacity Initial capacity; must not be negative.
     */
    public CircularArrayList(final int capacity) {
        if(capacity < 0) {
            throw new IllegalArgumentException("capacity must not be negativ");
        }

        this.reset(capacity);
    }

    /**
     * Creates a array-based list containing the elements of a collection.
     *
     * @param collection Collection to copy from.
     */
    public CircularArrayList(final Collection<E> collection) {
        this(collection.size());

        super.addAll(collection);
    }

    /**
     * Returns element at specified position.
     *
     * @param index Element index.
     *
     * @return Element at index.
     *
     * @throws IndexOutOfBoundsException if index is outside of bounds.
     */
    @Override
    public E get(final int index) {
        if((index < 0) || (index >= this.size)) {
            throw new IndexOutOfBoundsException();
        }
        // Logical position is offset by first and wrapped, e.g. length 10, first 8, index 3 maps
        // to slot 1.
        final int realIndex = wrapIndex(this.elements.length, this.first + index);
        return this.elements[realIndex];
    }

    /**
     * Returns element count.
     *
     * @return Element count.
     */
    @Override
    public int size() {
        return this.size;
    }

    /**
     * Sets (replaces) value at specified index.
     *
     * @param index Element index.
     * @param element New element.
     *
     * @return Old value.
     *
     * @throws IndexOutOfBoundsException if index is out of bounds.
     */
    @Override
    public E set(final int index, final E element) {
        if((index < 0) || (index >= this.size)) {
            throw new IndexOutOfBoundsException();
        }
        int idx = wrapIndex(this.elements.length, this.first + index);
        E old = this.elements[idx];
        this.elements[idx] = element;
        return old;
    }

    /**
     * Inserts an element at specified position.
     *
     * @param index Position to insert at.
     * @param element Item to insert.
     *
     * @throws IndexOutOfBoundsException if index is out of bounds.
     */
    @Override
    public void add(final int index, final E element) {
        if((index < 0) || (index > this.size)) {
            throw new IndexOutOfBoundsException();
        }
        if(this.size == this.elements.length) {
            // Growing copies the elements into a fresh array starting at slot 0, so first is 0 and
            // nothing wraps afterwards.
            ensureCapacity((int) (this.elements.length * LIST_GROW_RATIO) + 1);
        }

        if(index == 0) {
            // An empty list restarts at slot 0, which also replaces the -1 left by reset();
            // otherwise first steps back one slot, wrapping from 0 to the array end.
            this.first = (this.size != 0) ? wrapIndex(this.elements.length, this.first - 1) : 0;
            this.elements[this.first] = element;
        } else {
            final int realIndex = wrapIndex(this.elements.length, this.first + index);

            if(index != this.size) {
                final int last = lastElementIndex();

                // realIndex at or after first means the insert point lies in the unwrapped run
                // that reaches toward the array end.
                if(realIndex >= this.first) {
                    /*
                     * We shift the last element when
                     * 1) the last element wraps and inserting before last element (but not the first element)
                     * 2) the last element lies at the end of the underlying array
                     */
                    if( (last < this.first)
                        || (last == (this.elements.length - 1)) ) {
                        // When the tail has wrapped, slots 0..last shift up by one first, so slot
                        // 0 is free for the element pushed off the array end.
                        if(last < this.first) {
                            System.arraycopy(this.elements, 0, this.elements, 1, last + 1);
                        }
                        /*
                         * The element at the end of the array moves to index 0.
                         */
                        this.elements[0] = this.elements[this.elements.length - 1];
                    }

                    // Shifts up to the array end; the last slot's old content was saved into slot
                    // 0 just above, or is unused free space.
                    System.arraycopy(this.elements, realIndex, this.elements, realIndex + 1, this.elements.length - realIndex - 1);
                } else {
                    // The insert point lies in the wrapped part, so only slots realIndex..last
                    // shift; last + 1 is free because the array is not full.
                    System.arraycopy(this.elements, realIndex, this.elements, realIndex + 1, (last - realIndex + 1));
                }
            }

            this.elements[realIndex] = element;
        }
        this.size++;
    }

    /**
     * Removes element at specified position.
     *
     * @param index Position to remove at.
     *
     * @return Removed element.
     *
     * @throws IndexOutOfBoundsException if index is outside of bounds.
     */
    @Override
    public E remove(final int index) {
        if((index < 0) || (index >= this.size)) {
            throw new IndexOutOfBoundsException();
        }

        final int realIndex = wrapIndex(this.elements.length, this.first + index);
        final E element = this.elements[realIndex];
        // Clears the slot so the array keeps no reference to the removed element.
        this.elements[realIndex] = null;

        if (index == 0) {
            // Removing the head only moves first forward; removing the tail (index == size - 1)
            // needs no shift at all.
            this.first = wrapIndex(this.elements.length, this.first + 1);
        /*
         * Index to remove is after the first index
         */
        } else if (index < (this.size - 1)) {
            final int last = lastElementIndex();
            if(realIndex >= this.first) {
                if (last > this.first) {
                    System.arraycopy(this.elements, realIndex + 1, this.elements, realIndex, (last - realIndex));
                } else {
                    // Wrapped list: closes the gap up to the array end, pulls slot 0 into the last
                    // slot, then shifts slots 1..last down one.
                    System.arraycopy(this.elements, realIndex + 1, this.elements, realIndex, this.elements.length - realIndex - 1);
                    this.elements[this.elements.length - 1] = this.elements[0];
                    System.arraycopy(this.elements, 1, this.elements, 0, last);
                }
            } else {
                System.arraycopy(this.elements, realIndex + 1, this.elements, realIndex, (last - realIndex));
            }
        }

        this.size--;

        return element;
    }

    /**
     * Ensures list capacity so that it can contain at least minimumCapacity elements.
     *
     * @param minimumCapacity New list capacity.
     */
    private void ensureCapacity(final int minimumCapacity) {
        final int oldCapacity = this.elements.length;

        if (minimumCapacity > oldCapacity) {
            // Grows by half plus one, e.g. 10 becomes 16; a larger minimumCapacity wins.
            int newCapacity = (oldCapacity * 3) / 2 + 1;

            if (minimumCapacity > newCapacity) {
                newCapacity = minimumCapacity;
            }

            final E[] newArray = newArray(newCapacity);

            if(this.size > 0) {
                // Copies in list order so the new array holds the elements contiguously from slot
                // 0.
                if ((this.first + this.size) <= oldCapacity) {
                    System.arraycopy(this.elements, this.first, newArray, 0, this.size);
                } else {
                    // Wrapped case, e.g. old length 10, first 8, size 5: slots 8-9 then 0-2 go to
                    // new slots 0-4.
                    final int firstLen = oldCapacity - this.first;
                    System.arraycopy(this.elements, this.first, newArray, 0, firstLen);
                    System.arraycopy(this.elements, 0, newArray, firstLen, this.size - firstLen);
                }
            }

            this.elements = newArray;
            this.first = 0;
        }
    }

    /**
     * Resets list to new capacity and clears all elements.
     *
     * @param capacity New list capacity.
     */
    @SuppressWarnings("unchecked")
    private void reset(final int capacity) {
        this.elements = newArray(capacity);
        // first stays -1 until the first add(), which sets it to 0 for an empty list.
        this.first = -1;
        this.size = 0;
    }

    /**
     * Returns the index of the last element.
     *
     * @return Index of last element.
     */
    private final int lastElementIndex() {
        return wrapIndex(this.elements.length, this.first + this.size - 1);
    }

    /**
     * Wraps index values around the array boundaries.
     *
     * @param arrLen Length of the underlying array.
     * @param index Index to wrap.
     *
     * @return Wrapped index (inside array boundaries).
     */
    private final static int wrapIndex(final int arrLen, final int index) {
        // Java's % keeps the dividend's sign, so a negative index such as -1 gives -1 and is
        // shifted up to arrLen - 1.
        final int wrappedIndex = index % arrLen;

        return (wrappedIndex < 0) ? (wrappedIndex + arrLen) : wrappedIndex;
    }

    /*
     * Workaround: Because Java cannot create an array of the given generic type E directly.
     */
    @SuppressWarnings("unchecked")
    private final static <E> E[] newArray(final int length, final E... template) {
        // Copying an empty varargs array yields an E-typed array of the requested length filled
        // with null.
        return Arrays.copyOf(template, length);
    }
}
