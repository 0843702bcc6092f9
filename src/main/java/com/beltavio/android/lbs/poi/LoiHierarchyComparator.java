/*
 * Orders locations by ascending hierarchy level of their ObjectOfInterest category. It
 * dereferences that category directly, so every location compared must have one.
 */
package com.beltavio.android.lbs.poi;

import java.util.Comparator;

public class LoiHierarchyComparator implements Comparator<LocationOfInterest> {

	@Override
	public int compare(LocationOfInterest loi1, LocationOfInterest loi2) {
		int result;
		final int loi1Level = loi1.getObjectOfInterestCategory().getHierarchyLevel();
		final int loi2Level = loi2.getObjectOfInterestCategory().getHierarchyLevel();
		if (loi1Level > loi2Level) {
			result = 1;
		} else if (loi1Level == loi2Level) {
			result = 0;
		} else {
			result = -1;
		}
		return result;
	}

}
