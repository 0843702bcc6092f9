/*
 * Orders locations for getBackgroundImagePois: infrastructure locations come before all others,
 * and within the same group the larger bounding-box area comes first. A missing polygon counts as
 * area 0.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AndroidPolygon2D;

import java.util.Comparator;

public class LoiAreaComparator implements Comparator<LocationOfInterest> {

	@Override
	public int compare(LocationOfInterest loi1, LocationOfInterest loi2) {
		final AndroidPolygon2D p1Andp = loi1.getAndroidPolygonLocalXy();
		final AndroidPolygon2D p2Andp = loi2.getAndroidPolygonLocalXy();
		final float p1Area = p1Andp!=null ? p1Andp.getGeneralBoundsArea() : 0;
		final float p2Area = p2Andp!=null ? p2Andp.getGeneralBoundsArea() : 0;
		int result = 0;
		if ( (!loi1.isInfrastructure() && !loi2.isInfrastructure()) ||
			 (loi1.isInfrastructure() && loi2.isInfrastructure())) {
			// The comparison is reversed, so areas 50 and 20 give -1 and 50 sorts first.
			if (p1Area < p2Area) {
				result = 1;
			} else if (p1Area == p2Area) {
				result = 0;
			} else {
				result = -1;
			}
		} else {
			if (loi1.isInfrastructure()) {
				result = -1;
			} else {
				result = 1;
			}
		}
		return result;
	}

}
