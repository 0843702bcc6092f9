/*
 * Copies the range from start up to end of an object array into a new array of the same runtime
 * component type, padding it with nulls where the range runs past the end of the source.
 */
package com.beltavio.android.backend.utils.disklru;

import java.lang.reflect.Array;

class Arrays {

	static <T> T[] copyOfRange(T[] original, int start, int end) {
        int originalLength = original.length;
        if (start > end) {
            throw new IllegalArgumentException();
        }
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = end - start;
        // When end is past the source length, only the elements that exist are copied. For
        // example, length 3, start 1 and end 5 give a result of length 4 with two trailing nulls.
        int copyLength = Math.min(resultLength, originalLength - start);
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array
                .newInstance(original.getClass().getComponentType(), resultLength);
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }
		
}
