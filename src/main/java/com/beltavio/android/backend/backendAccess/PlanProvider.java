/*
 * Declares a lookup of a plan's Region by its database plan ID.
 */
package com.beltavio.android.backend.backendAccess;

import at.ixdavan.bauinf.model.ips.Region;

public interface PlanProvider {
    public Region getPlanRegionFromDatabase(int planID);
}
