/*
 * Hands out ints from two independent static counters, each starting at 0. The synchronized static
 * methods share the class monitor, so concurrent callers never get the same value before a counter
 * wraps.
 */
package com.beltavio.android.backend.utils;

public class UniqueCodeGenerator {

    private static int lastActivityRequestCode = 0;
    private static int lastOptionsMenuIdCode = 0;



    public synchronized static  int getActivityRequestCode() {
        // Post-increment returns the current value: the first call gives 0, the next 1, and past
        // Integer.MAX_VALUE the counter wraps to negative numbers.
        return lastActivityRequestCode++;
    }

    public synchronized static int getOptionsMenuIdCode() {
        return lastOptionsMenuIdCode++;
    }


}
