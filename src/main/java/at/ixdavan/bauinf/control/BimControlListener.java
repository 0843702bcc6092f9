package at.ixdavan.bauinf.control;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;

public interface BimControlListener {
    /**
     * Called when the selected floor changes.
     */
    void selectedFloorChanged(Floor oldFloor, Floor newFloor);

    /**
     * Called when the selected area changes.
     */
    void selectedAreaChanged(Area oldArea, Area newArea);
}
