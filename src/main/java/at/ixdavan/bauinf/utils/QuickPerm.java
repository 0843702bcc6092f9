/*
 * Iterates over every ordering of a list using the QuickPerm counter scheme. The first next()
 * returns the input order, and each later call makes one swap on a private copy, so n elements
 * give n! lists and the caller's list is never reordered. The instance is its own iterator, so it
 * can be walked only once.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Generiert alle Permutationen einer Reihe von Elementen. Iterierbar.
 * basiert auf Quickperm algorithmus;
 *
 * @param <T>  Typ von Objekten, die permutiert werden
 */
public class QuickPerm<T> implements Iterable<List<T>>, Iterator<List<T>> {

	private final List<T> elements;
	private List<T> currentPermutation = null;

	/**
	 * p[i] counts swaps made at position i, from 0 up to i, and resets to 0 when that position is
	 * exhausted.
	 */
	private final int p[];
	private int upperIdx = 1;
	private int lowerIdx = 0;

	public QuickPerm(final List<T> elements) {
		this.elements = new ArrayList<T>(elements);
		this.p = new int[elements.size()];
		Arrays.fill(p, 0, p.length, 0);
		this.currentPermutation = this.elements;
	}

	public List<T> next() {
		if (currentPermutation == null) {
			throw new NoSuchElementException(
	            "there are no more permutations of the list");
		}
		// Copied so that later swaps do not alter the returned list.
		final List<T> out = new ArrayList<T>(currentPermutation);
		if(!computeNextPermutation()){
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

	/**
	 * @return true konnte permutation berechnen
	 */
	private boolean computeNextPermutation(){
		boolean out = false;
		while(!out && upperIdx < elements.size()){
			if (p[upperIdx] < upperIdx) {
				// An odd upperIdx swaps with slot p[upperIdx], an even one with slot 0. For [a,b],
				// upperIdx 1 with p[1]=0 swaps slots 0 and 1, giving [b,a].
				lowerIdx = (upperIdx % 2) * p[upperIdx];
				Collections.swap(elements, lowerIdx, upperIdx);
				p[upperIdx]++;
				upperIdx = 1;
				out = true;
			} else {
				p[upperIdx] = 0;
				upperIdx++;
			}
		}
		return out;
	}


	public Iterator<List<T>> iterator() {
		return this;
	}
}
