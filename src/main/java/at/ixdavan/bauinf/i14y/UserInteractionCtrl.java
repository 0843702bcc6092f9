/*
 * Receives a position reset and a change from one XmlRoom to another.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

public interface UserInteractionCtrl {
	void resetCurrentPosition(TimestampedPosition pos);
	void roomChanged(XmlRoom oldRoom, XmlRoom newRoom);
}
