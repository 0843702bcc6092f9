/*
 * Returns the input order first, then lists reshuffled with one Random, permutationLimit lists in
 * all, or one when the limit is 1 or less. Repeated orderings can occur. The instance is its own
 * iterator, so walk it only once.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Generiert einige Permutationen einer Reihe von Elementen. Iterierbar.
 *
 * @param <T> Typ von Objekten, die permutiert werden
 */
public class RandomPermutations<T> implements Iterable<List<T>>, Iterator<List<T>> {

    private final List<T> elements;
    private List<T> currentPermutation = null;

    /**
     * Starts at 1 in the constructor because the unshuffled input counts as the first list.
     */
    private int generatedPermutations = 0;
    private final int permutationLimit;

    private final Random random;

    public RandomPermutations(final List<T> elements, int permutationLimit) {
        this.elements = new ArrayList<T>(elements);
        this.permutationLimit = permutationLimit;
        this.random = new Random();
        this.generatedPermutations = 1;
        this.currentPermutation = this.elements;
    }

    public List<T> next() {
        if (currentPermutation == null) {
            throw new NoSuchElementException(
                    "there are no more permutations of the list");
        }
        // Copied before the shuffle so each returned list keeps its order. With limit 3: the input
        // is returned and shuffled (count 2), returned and shuffled (count 3), returned, and then
        // iteration ends.
        final List<T> out = new ArrayList<T>(currentPermutation);
        if (generatedPermutations < permutationLimit) {
            Collections.shuffle(currentPermutation, random);
            generatedPermutations++;
        } else {
            currentPermutation = null;
        }
        return out;
    }

    public void remove() {
        throw new UnsupportedOperationException("remove is not supported");
    }

    public boolean hasNext() {
        return (currentPermutation != null);
    }

    public Iterator<List<T>> iterator() {
        return this;
    }
}
