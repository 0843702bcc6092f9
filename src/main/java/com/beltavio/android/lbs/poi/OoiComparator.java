/*
 * Orders objects of interest by the sorting strategy fixed at construction: either by label,
 * compared without regard to case with a null label treated as empty, or by the order rank of each
 * object's category.
 */
package com.beltavio.android.lbs.poi;

import java.util.Comparator;

public class OoiComparator implements Comparator<ObjectOfInterest> {
    private final ObjectOfInterest.Sorting sortStrategy;

    public OoiComparator(ObjectOfInterest.Sorting sortStrategy) {
        this.sortStrategy = sortStrategy;
    }

    @Override
    public int compare(ObjectOfInterest o1, ObjectOfInterest o2) {
        int difference = -1;
        if (sortStrategy == ObjectOfInterest.Sorting.ALPHABETICALLY) {
            String s1 = o1.getLabel();
            String s2 = o2.getLabel();
            if (s1 == null) s1 = "";
            if (s2 == null) s2 = "";
            difference = s1.compareToIgnoreCase(s2);
        } else if (sortStrategy == ObjectOfInterest.Sorting.RANK) {
            // Subtracting the ranks puts lower ranks first; for example, ranks 2 and 5 give -3, so
            // o1 sorts before o2.
            difference = o1.getDbCategory().getOrderRank() - o2.getDbCategory().getOrderRank();
        }
        return difference;
    }
}
