/*
 * Orders PoiCategory objects by their labels, either in String natural order or ignoring case.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import java.util.Comparator;

public class PoiCategoryComparator implements Comparator<PoiCategory> {

    private final boolean caseInsensitive;

    public PoiCategoryComparator() {
        this(false);
    }

    public PoiCategoryComparator(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    @Override
    public int compare(PoiCategory low, PoiCategory high) {
        // Case-insensitive mode compares "Bridge" and "bridge" as 0, while the default
        // case-sensitive mode sorts "Zone" before "area" because uppercase letters come first.
        if (caseInsensitive) {
            return low.getLabel().compareToIgnoreCase(high.getLabel());
        }
        return low.getLabel().compareTo(high.getLabel());
    }

}
