package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.model.cafmBased.StaticDataModel;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements different functions to modify the current position of the user according to the BIM model.
 */
public class BimBasedCorrections {
	/**
	 * The logger for this class.
	 */
	private static final Logger log = Logger.getLogger(BimBasedCorrections.class);

	/**
	 * Returns the current fused position of the user.
	 * @return the user position, or {@code null}, if there is no position information available
	 */
	public static final TimestampedPosition getLocalPosition() {
		final PositionTrack localTrack = CompCtrl.getTrackRepository().getTrack(CompCtrl.getLocalId());
		return localTrack != null ? localTrack.getLastPosition() : null;
	}

	/**
	 * Returns the last covered user positions.
	 * @return the list of last positions, or {@code null}, if there is no position information available
	 */
	public static List<TimestampedPosition> getPositionHistory() {
		// The track of the local id is the user's own fused track.
		final PositionTrack localTrack = CompCtrl.getTrackRepository().getTrack(CompCtrl.getLocalId());
		List<TimestampedPosition> history = null;
		if (localTrack != null) {
			history = localTrack.getPositions();
			// The list is reversed in place so that index 0 holds the newest position, which
			// goBackOnCoveredRoute relies on.
			Collections.reverse(history);
		}
		return history;
	}

	/**
	 * Modifies the user position to the centre of the current room.
	 * @param cfmData the current cFM data
	 * @param posInteraction the position interaction to set the new position
	 */
	public static void setPositionToCurrentRoomCenter(final StaticDataModel cfmData, final UserPositionInteraction posInteraction) {
		final XmlRoom currentRoom = getRoomByPosition(cfmData, getLocalPosition());
		if (currentRoom != null) {
			final Vector2D center = currentRoom.getPolyBarycentre();
			posInteraction.setCurrentPosition(center.x, center.y);
			log.debug("repositioning to the centre of room " + currentRoom.getLabel());
		} else {
			log.warn("user is not inside a room (door frame?) and hence cannot be repositioned to the room center");
		}
	}

	/**
	 * Moves the user position back along the covered route.
	 * @param posInteraction the position interaction to set the new position
	 * @param walkBackDistance the distance to walk back on the covered route
	 */
	public static void goBackOnCoveredRoute(final UserPositionInteraction posInteraction, final int walkBackDistance) {
		final List<TimestampedPosition> history = getPositionHistory();
		// At least two positions are needed to form a segment to walk back on.
		if (history != null && history.size() > 1) {
			final TimestampedPosition hereTsPos = history.get(0);
			final TimestampedPosition hereVec = hereTsPos;
			Iterator<TimestampedPosition> hisIter = history.iterator();
			TimestampedPosition before = hereVec;
			TimestampedPosition arrivedVec = before;
			double lastTrackedDist = 0;
			// Segments are summed from the newest position backwards until the summed length
			// reaches walkBackDistance or the history ends; before and arrivedVec then bound the
			// last segment.
			while (hisIter.hasNext() && lastTrackedDist < walkBackDistance) {
				before = arrivedVec;
				arrivedVec = hisIter.next();
				lastTrackedDist += before.dist2D(arrivedVec);
			}
			// Fraction of the last segment still to walk: the requested distance minus the
			// route distance from here to the segment start, divided by the segment length,
			// at most 1. Example: walking back 5 m with the segment start 3 m away and a 4 m segment
			// gives f = 0.5.
			final double segLen = before.dist2D(arrivedVec);
			final double f = segLen > 0 ? Math.min(1.0, (walkBackDistance - (lastTrackedDist - segLen)) / segLen) : 1.0;
			// The corrected point lies at fraction f from before towards arrivedVec.
			final Vector3D correctedHereVec = arrivedVec.createSubtracted(before).scale(f).add(before);
			posInteraction.setCurrentPosition(correctedHereVec.x, correctedHereVec.y);
			log.debug("walked back " + walkBackDistance + "m, line of sight: " + hereVec.dist2D(correctedHereVec) + "m");
		}
	}

	/**
	 * Returns the room at the given position.
	 * @param cfmData the current cFM data
	 * @param p the position
	 * @return the current room, or {@code null}, if the user is outside the rooms (e.g. inside the corridor or inside a door frame)
	 */
	private static final XmlRoom getRoomByPosition(final StaticDataModel cfmData, final Vector3D p) {
		// The second argument is passed as 1.0 to the model's room lookup.
		return cfmData.getRoomByPosition(p, 1.0);
	}
}
