/*
 * Corrects a stream of raw indoor positions against a building model parsed from a region, so each
 * published position lies in a plausible room, passage or stair. addPosition drives each sample:
 * createTransformedPosition shifts it by the accumulated transVector and may rotate it by a global
 * angle; improvePlausibility then checks room changes against transitions and applies door, wall,
 * drift and stair corrections; finally area and model height are set and the result goes to
 * consumers. The fields currentRoom (0 not yet located, -1 outside), currentArea, currentPos,
 * transVector, the heightChange window and the drift counters carry state between calls. Whenever
 * a correction is published, its offset from the raw position is folded into transVector, so later
 * raw samples arrive already shifted. An optional initial angle estimation replaces the
 * plausibility checks until the user has walked a set distance from a start point.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.UserInteractionCtrl;
import at.ixdavan.bauinf.io.CADMSParser;
import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.model.cafmBased.StaticDataModel;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Position producer that keeps one building model and the running correction state for a single
 * track, so calls must arrive in sample order.
 */
public class WiessfleckerStrategy extends AbstractPositionProducer {

	/**
	 * Distance that doorCorrection moves a point along the door normal, first on one side of the
	 * crossing and then on the other.
	 */
	private static final double DOOR_CORRECTION_LENGTH = 0.5;

	private static final Logger log = Logger.getLogger(WiessfleckerStrategy.class);

	/**
	 * Read once when the class loads, from the "General" preferences with a default of 2.0; used
	 * by isNeighboringStairReachable as the maximum distance to a stair.
	 */
	private static final double RADIUS_FOR_STAIRS_SEARCH = PrefsRepository.getPrefs("General").getDouble(
			"Integration.IF_TREPPE_RADIUS", 2.0);

	/**
	 * When false, addPosition never runs the plausibility branch and publishes only the
	 * transformed positions.
	 */
	public static final boolean DO_PLAUSIBILITY_CHECK = PrefsRepository.getPrefs("General").getBoolean(
			"do_plausibility_check", true);

	/* distance from startPoint */
	private static final double INITIALIZATION_DISTANCE = PrefsRepository.getPrefs("General").getDouble(
			"initial_angle_test_distance", 3.0);

	/**
	 * Last published position; improvePlausibility uses it as the previous point for the door and
	 * wall tests. It is null until the first sample.
	 */
	private CorrectedPosition currentPos;
	/**
	 * Transformed but uncorrected position, kept from a correction until setCurrentPositionAndTime
	 * measures the offset from it and clears it.
	 */
	private CorrectedPosition inaccuratePos;
	/**
	 * Raw z of the latest checked sample; setCurrentArea refills heightChange with it when a new
	 * non-stair area is entered.
	 */
	private double originalPosZ;

	/*
	 * VEKTOR0D wird in setCurrentPositionAndTime genutzt.Wenn bei setCurrentPositionAndTime uebergebene Position
	 * (mittels berechneter CoordinateTransformation von neuer Sensorposition) ungenau ist, so rechnet das aktuellste
	 * VECHTOR0D diesen Fehler hinein, wenn wiederum Positionen uebergegeben werden
	 */
	private Vector3D transVector = new Vector3D();

	/**
	 * Room id used as the key into dataModel.getRooms(); 0 means not yet located and -1 means
	 * outside every room.
	 */
	private int currentRoom = 0;

	/**
	 * Id of the contained area last matched by setCurrentArea, or 0 before any match.
	 */
	private int currentArea = 0;

	/**
	 * Built once in the constructor; every room, transition and area lookup in this class goes
	 * through it.
	 */
	private final StaticDataModel dataModel;

	private final UserInteractionCtrl userInteractionCtrl;

	/**
	 * Margin used by wallCorrectionOutside, scaled by 0.01, and by wallCorrectionBarycentre as
	 * extra scaling steps past the first inside point.
	 */
	private double distanceToWall = 0.5;

	/* Variables for heavy drift correction */
	private double[] driftCorrection = new double[2];
	/**
	 * Counts consecutive wall-corrected samples; correctHeavyDrift resets it when a sample needs
	 * no wall correction or after it acts on three.
	 */
	private int NumberOfWallCorrections = 0;
	/**
	 * Sum of the distances between raw and corrected points over those consecutive wall
	 * corrections.
	 */
	private double distanceToDisplayedPos = 0;

	/**
	 * Sliding window of recent raw z values with index 0 newest; stairCorrection derives the
	 * height trend from it.
	 */
	private double[] heightChange = new double[6];
	private boolean heightChangeInitiated = false;

	/**
	 * Id of the stair last used for a stair jump; while it is non-zero and equals currentArea, no
	 * further jump is made.
	 */
	private int lastAreaForStairCorrection = 0;
	/**
	 * Set by setCurrentArea and only read for debug logging.
	 */
	private boolean changedArea = true;

	/*
	 * Variables for global transformation sensor <-> map
	 */
	private final int MAX_NUMBER_OF_SAMPLES_AFTER_INITIALISATION = 20;
	/**
	 * Wall-to-trajectory angles in degrees; detectGlobalAngleError writes index 0 and calcCorAngle
	 * reads all entries, treating zero as empty.
	 */
	private double[] intAngles = new double[MAX_NUMBER_OF_SAMPLES_AFTER_INITIALISATION];

	/**
	 * While false, wallCorrectionRotation also measures the angle error at the wall. It starts
	 * true.
	 */
	private boolean globalRotation = true;
	/**
	 * Global rotation in degrees; a non-zero value makes createTransformedPosition rotate every
	 * sample once angle initialization has finished.
	 */
	private double globalRotationAngle = 0.0;

	/**
	 * First map-related position of the angle initialization; the walked line from it gives the
	 * wall angle.
	 */
	private CorrectedPosition startPoint = null;

	/**
	 * Becomes true in setCurrentPositionAndTime; initialSensorAngleCorrection does nothing until
	 * then.
	 */
	private boolean positionIsMapRelated = false;
	/**
	 * While true, addPosition skips the plausibility branch and tries to estimate
	 * globalRotationAngle instead.
	 */
	private boolean angleInitializationInProgress;

	/** Creates a stand-alone PlausibilityManager. */
	public WiessfleckerStrategy(Region region, UserInteractionCtrl userInteractionCtrl) {
		this.userInteractionCtrl = userInteractionCtrl;

		// Read from preferences with a default of false, so angle estimation only runs when it is
		// switched on.
		angleInitializationInProgress = PrefsRepository.getPrefs("General")
				.getBoolean("perform_initial_angle_estimation", false);

		// Converts the region and loads all floors merged into one model, so room lookups span
		// floors and height decides between them.
		CADMSParser parser = new CADMSParser();
		parser.convert(region);
		ParserResult result = parser.getAllFloorsMergedSemantics();
		dataModel = new StaticDataModel();
		dataModel.resetModelData(result);
	}

	/**
	 * Handles one raw sample. In the checking branch the order matters: height history first, then
	 * room and wall corrections, then area, then model height, then publishing. The other branch
	 * only runs the angle estimation and publishes the transformed position.
	 */
	public void addPosition(RawPosition oldPos) {

		// Remember the room to see if a room change happens.
		int currRmIndBack = currentRoom;
		// Transformed before the branch, so both branches work with the shifted and rotated
		// position.
		CorrectedPosition p = createTransformedPosition(oldPos);

		// All three must hold: no angle estimation running, checks enabled globally, and the
		// sample allowing them.
		if (!angleInitializationInProgress && DO_PLAUSIBILITY_CHECK && oldPos.isPlausibilityTestAllowed()) {
			log.debug("after global transformation: p.x: " + oldPos.x + "   p.y: " + oldPos.y + "   p.z: " + oldPos.z);

			// Stored before setCurrentArea, which may refill heightChange with this value.
			originalPosZ = oldPos.z;

			// Must run before improvePlausibility, because stairCorrection at its end reads the
			// updated window.
			detectHeightChange(oldPos);
			CorrectedPosition corrected = improvePlausibility(p, currentPos);

			// Uses the room that improvePlausibility settled on to find the containing area.
			setCurrentArea(corrected);
			log.debug("current area: " + currentArea);

			// Replaces the measured z with the model level of the room, or the free-space level
			// when outside.
			calculateHeight(corrected);
			logSpecialRoomCases(corrected);
			// A plausibility correction happened.
			if (!corrected.equals(p)) {
				// Save the inaccurate position for later use.
				inaccuratePos = p;
				// Publishes the corrected point and adds its offset from the inaccurate position
				// to transVector; z is passed explicitly so the model level is kept.
				setCurrentPositionAndTime(null, corrected.x, corrected.y, corrected.z);
			} else {
				updateTrackAndConsumers(corrected);
			}

			// The corrected object becomes the previous point for the next sample's door and wall
			// tests.
			currentPos = corrected;

			// compute whether a stair is reachable
			if (CompCtrl.getBimSensorIface() != null) {
				// Refreshed after every sample, using the position just stored in currentPos.
				CompCtrl.getBimSensorIface().setStairReachable(isNeighboringStairReachable(currentPos));
			}

			// The room index saved before the transform is compared with the one after all
			// corrections, so stair jumps and drift corrections also trigger the notification.
			if (currRmIndBack != currentRoom) {

				XmlRoom room1 = dataModel.getRooms().get(currRmIndBack);
				XmlRoom room2 = dataModel.getRooms().get(currentRoom);

				// NOTIFY consumers that a change with respect to a
				// region of interest / progress milestone happened.
				userInteractionCtrl.roomChanged(room1, room2);
			}

		} else {
			if (angleInitializationInProgress) {
				// Returns true only once, when the walked distance first exceeds
				// INITIALIZATION_DISTANCE; the flag is then cleared so this branch is not entered
				// again.
				boolean correctionSuccessful = initialSensorAngleCorrection(p);
				if (correctionSuccessful) {
					angleInitializationInProgress = false;
					// correct the position
					CorrectedPosition transform = rotatePosition(startPoint.asVector2D(), globalRotationAngle, p);
					addDifferenceToTransformVector(p, transform);
					p = transform;
				}
			}

			// No plausibility correction. Simply return the original position.
			currentPos = p;

			// compute whether a stair is reachable
			if (CompCtrl.getBimSensorIface() != null) {
				CompCtrl.getBimSensorIface().setStairReachable(isNeighboringStairReachable(currentPos));
			}
			// notify that there was no plausibility violation
			updateTrackAndConsumers(p);
			log.debug("!DO_PLAUSIBILITY_CHECK");
		}

	}

	/**
	 * Needs positionIsMapRelated. The first call records startPoint; later calls wait until the 2D
	 * distance exceeds INITIALIZATION_DISTANCE, for example start (0,0) and pos (3.5,0) with the
	 * default 3.0. The walked line is then compared with the closest wall segment of the room
	 * nearest the midpoint, and the angle is stored.
	 */
	private boolean initialSensorAngleCorrection(CorrectedPosition pos) {
		if (positionIsMapRelated) {
			if (startPoint == null) {
				startPoint = new CorrectedPosition(pos);
			} else if (startPoint.dist2D(pos) > INITIALIZATION_DISTANCE && angleInitializationInProgress) {
				double newRoomAngle = 0;

				// the middle of the walked way determines the room and its closest wall segment
				Vector3D wayMiddle = pos.createSubtracted(startPoint).scale(0.5).add(startPoint);
				XmlRoom currentRoom = dataModel.getClosestRoom(wayMiddle);
				Line2D currentSeg = currentRoom.getClosestSegment(wayMiddle.x, wayMiddle.y);
				// Sums the distances of the endpoints paired one way and the other way. The
				// smaller sum tells which direction of the segment matches the walk, and the walk
				// is passed to getAngle with that orientation.
				double startpointToClosestSegment = startPoint.dist2D(currentSeg.p1())
						+ pos.dist2D(currentSeg.p2());
				double endpointToClosestSegment = startPoint.dist2D(currentSeg.p2())
						+ pos.dist2D(currentSeg.p1());
				// calculate the angle
				Vector2D scaleReverseVec = null;
				if (startpointToClosestSegment < endpointToClosestSegment) {
					scaleReverseVec = pos.asVector2D();
					newRoomAngle = GeometricToolkit.getAngle(currentSeg, startPoint.asVector2D(),
							scaleReverseVec);
				} else {
					scaleReverseVec = startPoint.asVector2D();
					newRoomAngle = GeometricToolkit.getAngle(currentSeg, pos.asVector2D(), scaleReverseVec);
				}

				// Converted to degrees, the unit rotatePosition expects, and negated.
				globalRotationAngle = -GeometricToolkit.radianToDegree(newRoomAngle);

				log.info("globale correction angle: " + globalRotationAngle);
				return true;

			}
		}
		return false;
	}

	/**
	 * Only builds the message when debug logging is on. It logs nothing for 0 (not located) or -1
	 * (outside).
	 */
	private void logSpecialRoomCases(CorrectedPosition p) {

		if (log.isDebugEnabled()) {
			XmlArea currentAreaObject = null;
			if (currentRoom == -1 || currentRoom == 0) {
				// outside or not yet located
			} else {

				XmlRoom currentRoomObject = dataModel.getRooms().get(currentRoom);

				if (currentRoomObject != null) {
					// Gives null when currentArea is not among this room's areas, and the log then
					// shows "null".
					currentAreaObject = currentRoomObject.getContainedAreas().get(currentArea);
				}

				String s = "z-coordinate: " + p.z + ", current area (changed: " + changedArea + "): ";
				log.debug(s + (currentAreaObject != null ? currentAreaObject.toString() : "null")
						+ " in room: " + currentRoomObject.getLabel());
			}
		}

	}

	/**
	 * The first call fills all six slots with z. Later calls write z to index 0 and shift toward
	 * the end, which also copies the new z into index 1. For example, a window of six 10.0 values
	 * followed by z 10.3 gives [10.3,10.3,10,10,10,10].
	 */
	private void detectHeightChange(RawPosition oldPos) {

		if (!heightChangeInitiated) {
			for (int k = 0; k < heightChange.length; k++) {
				heightChange[k] = oldPos.z;
			}
		} else {
			heightChange[0] = oldPos.z;
			for (int k = heightChange.length - 1; k > 0; k--) {
				heightChange[k] = heightChange[k - 1];
			}
		}
		heightChangeInitiated = true;
	}


	/**
	 * Collects the areas returned by getAdjacentStairs and getAreas(1), either for the containing
	 * room or for both rooms of the containing transition. Returns true if any lies within
	 * RADIUS_FOR_STAIRS_SEARCH. The distance is taken from the field currentPos, which is the same
	 * object addPosition passes in.
	 */
	private boolean isNeighboringStairReachable(CorrectedPosition pos) {

		XmlEntity inside = detectInside(pos.x, pos.y, pos.z);
		if (inside == null) {
			return false;
		}
		List<XmlArea> stairs = new ArrayList<XmlArea>();
		if (inside instanceof XmlRoom) {
			stairs.addAll(((XmlRoom) inside).getAdjacentStairs(dataModel));
			stairs.addAll(inside.getAreas(1));
		} else {
			XmlTransition transition = (XmlTransition) inside;
			XmlRoom room1 = dataModel.getRooms().get(transition.getRoom1());
			if (room1 != null) {
				stairs.addAll(room1.getAdjacentStairs(dataModel));
				stairs.addAll(room1.getAreas(1));
			}
			XmlRoom room2 = dataModel.getRooms().get(transition.getRoom2());
			if (room2 != null) {
				stairs.addAll(room2.getAdjacentStairs(dataModel));
				stairs.addAll(room2.getAreas(1));
			}
		}
		for (XmlArea stair : stairs) {

			if (stair.getMinDistance(currentPos) <= RADIUS_FOR_STAIRS_SEARCH) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns null only when nothing contains pos and the room is 0 or -1. Otherwise it searches
	 * the current room and its adjacent rooms. A stair equal to currentArea is returned at once
	 * when the last step and the summed window agree in sign. Any other closer stair becomes a
	 * candidate if pos.z plus the sum lies within its height interval widened by 0.25.
	 */
	private XmlArea getStairForStairCorrection(CorrectedPosition pos, double heighChangeInd) {

		XmlEntity inside = detectInside(pos.x, pos.y, pos.z);

		if (inside == null) {
			if (currentRoom == 0 || currentRoom == -1) {
				return null;
			}
		}

		// From here on the current room is used whatever detectInside returned, so a point inside
		// a transition still searches from the room it came from.
		inside = dataModel.getRooms().get(this.currentRoom);
		if (inside instanceof XmlRoom) {
			log.debug("room is instance of XmlRoom: " + inside.getClass());
		} else {
			inside = dataModel.getRooms().get(this.currentRoom);
			log.debug("room is not instance of XmlRoom. Take the current room for stair correction: "
					+ inside.getClass());
		}

		List<XmlArea> stairs = new ArrayList<XmlArea>();
		if (inside instanceof XmlRoom) {
			for (int roomIdInd : ((XmlRoom) inside).getAdjacentRooms().keySet()) {
				XmlRoom room = dataModel.getRooms().get(roomIdInd);
				if (room != null) {
					stairs.addAll(room.getAdjacentStairs(dataModel));
					stairs.addAll(room.getAreas(1));

				}
			}
		}

		// add stairs in current room
		stairs.addAll(inside.getAreas(1));

		if (log.isDebugEnabled()) {
			log.debug("reachable stairs: ");
			for (XmlArea stair : stairs) {
				log.debug(stair.getLabel());
			}
		}

		// Needs at least two history entries. The last step is history[0].z minus history[1].z.
		List<TimestampedPosition> posHistory = BimBasedCorrections.getPositionHistory();
		double heightChangeInd = posHistory.get(0).z - posHistory.get(1).z;

		log.debug("most recent position.z: " + posHistory.get(0).z + " second recent position.z: "
				+ posHistory.get(1).z);
		log.debug("heightChangeInd: " + heightChangeInd + "\t\tsum: " + heighChangeInd);

		XmlArea adjacent = null;

		double minDistance = Double.MAX_VALUE;

		for (XmlArea stairObject : stairs) {

			double[] interval = stairObject.getHeightInterval(dataModel);
			// Example: interval [0,3], pos.z 2.5 and sum 0.9 give 3.4, which is not below 3.25, so
			// that stair is rejected.
			boolean logicLevel = (pos.z + heighChangeInd) > interval[0] - 0.25
					&& (pos.z + heighChangeInd) < interval[1] + 0.25;

			// A stair that is not closer than the best one so far is skipped, even if its height
			// fits.
			if (stairObject.getMinDistance(pos) < minDistance) {
				if (stairObject.getId() == currentArea) {
					log.debug("heightChangeInd: " + heightChangeInd + "\t\tsum: " + heighChangeInd);
					if (heightChangeInd > 0 && heighChangeInd > 0) {
						adjacent = stairObject;
						return adjacent;
					} else {
						if (heightChangeInd < 0 && heighChangeInd < 0) {
							adjacent = stairObject;
							return adjacent;
						}
					}
				} else if (logicLevel) {
					{
						minDistance = stairObject.getMinDistance(pos);
						adjacent = stairObject;
					}
				}
			}

		}
		if (adjacent != null) {
			log.debug("closest stair: " + adjacent.getLabel() + "   distance to pos: "
					+ adjacent.getMinDistance(pos));

			// A closest stair more than 7 away is dropped and the method returns null.
			if (adjacent.getMinDistance(pos) > 7) {
				adjacent = null;
			}
		}

		return adjacent;
	}

	/**
	 * Copies the raw sample and adds transVector. Once an angle exists and initialization has
	 * finished, it also rotates around the BIM local position and adds the rotation offset to
	 * transVector as well.
	 */
	private CorrectedPosition createTransformedPosition(RawPosition oldPos) {
		CorrectedPosition newPos = new CorrectedPosition(oldPos);
		if (transVector != null) {
			newPos.add(transVector);
			log.trace("translated by " + transVector + ": " + newPos);
		}

		TimestampedPosition bimPos = BimBasedCorrections.getLocalPosition();
		if (bimPos != null && globalRotationAngle != 0 && !angleInitializationInProgress) {
			CorrectedPosition transform = rotatePosition(bimPos.asVector2D(), globalRotationAngle, newPos);
			addDifferenceToTransformVector(newPos, transform);
			newPos = transform;
		}

		log.trace("transformed: " + newPos);
		return newPos;
	}

	/*
	 * here v is trajectory starting point which is assumed to be at the correct position in the map
	 */
	private static CorrectedPosition rotatePosition(Vector2D v, double angle, CorrectedPosition newPos) {
		// Rotates only x and y around v by angle degrees with a 3x3 matrix; every other field is
		// copied from newPos.
		Vector2D measPos = newPos.asVector2D();
		Matrix3x3.get2DRotateInstance(GeometricToolkit.degreeToRadian(angle), v.x, v.y).transform(
				measPos);
		CorrectedPosition finalPos = new CorrectedPosition(newPos);
		finalPos.setXYTo(measPos.x, measPos.y);

		log.trace("rotated position: " + finalPos);
		return finalPos;
	}

	/**
	 * Acts only when exactly three entries are non-zero, their spread is at most 10 and the
	 * largest is below 25. Zeros add nothing to the sum, so sum / 3 is their mean. Example: 4, 6
	 * and 8 give mean 6, the array is cleared and globalRotationAngle becomes -6.
	 */
	private double calcCorAngle() {
		double minAngle = Double.MAX_VALUE;
		// Starts below every sample, so negative samples can become maxAngle too.
		double maxAngle = -Double.MAX_VALUE;
		double sum = 0;
		int j = 0;
		for (int k = 0; k < MAX_NUMBER_OF_SAMPLES_AFTER_INITIALISATION; k++) {
			double temp = intAngles[k];
			if (temp != 0) {
				if (temp > maxAngle) {
					maxAngle = temp;
				}
				if (temp < minAngle) {
					minAngle = temp;
				}
				j++;
			}
			sum += temp;
		}

		if (j == 3 && (maxAngle - minAngle) <= 10 && maxAngle < 25) {
			double corAngle = sum / 3;
			log.debug("3 wall rotations occurred. minAngle: " + minAngle + " maxAngle: " + maxAngle
					+ " mean angle: " + corAngle + " array intAngles resetted");
			for (int k = 0; k < intAngles.length; k++) {
				intAngles[k] = 0;
			}

			globalRotation = true;
			globalRotationAngle = -corAngle;

			return corAngle;
		} else {
			return 0.0;
		}
	}

	private final Map<Integer, XmlRoom> getRooms() {
		return dataModel.getRooms();
	}

	private final Map<Integer, XmlTransition> getTransitions() {
		return dataModel.getTransitions();
	}

	/**
	 * Both overloads pass the same fixed 1.0 to the model lookup, so every room lookup in this
	 * class uses identical settings.
	 */
	private final XmlRoom getRoomByPosition(Vector3D pos) {
		return dataModel.getRoomByPosition(pos, 1.0);
	}

	private final XmlRoom getRoomByPosition(double x, double y, double z) {
		return dataModel.getRoomByPosition(x, y, z, 1.0);
	}

	/**
	 * Tries a room first. Otherwise it returns the first transition, in map order, whose outline
	 * contains (x,y) and whose height level lies within 1.0 of z; for example level 3.0 accepts z
	 * 2.1 but not 1.9. It returns null when neither matches.
	 */
	private XmlEntity detectInside(double x, double y, double z) {
		log.debug("detectInside!");
		XmlRoom r = getRoomByPosition(x, y, z);
		if (r != null) {
			return r;
		}

		for (XmlTransition t : getTransitions().values()) {
			if (t.contains(x, y)) {
				double level = t.getHeightLevel(dataModel, x, y);
				boolean cond1 = z >= level - 1.0;
				boolean cond2 = z <= level + 1.0;
				if (cond1 && cond2) {
					log.debug("found transition: " + t.getLabel());
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * A 2D test that ignores height, so a room on any floor of the merged model counts; the first
	 * match in map order is returned.
	 */
	private XmlRoom roomContainsPos(double x, double y) {

		for (XmlRoom r : getRooms().values()) {
			if (r.contains(x, y)) {
				return r;
			}
		}

		return null;
	}

	/**
	 * Works on a copy, so p stays raw; correctHeavyDrift needs both versions and addPosition
	 * compares them. A room change is accepted only through a connecting transition. Otherwise the
	 * copy is pushed back by a wall correction, inside or outside, and stair correction runs last.
	 */
	private CorrectedPosition improvePlausibility(CorrectedPosition p, CorrectedPosition currentPos) {
		CorrectedPosition temp = new CorrectedPosition(p);
		XmlEntity inside = detectInside(temp.x, temp.y, temp.z);
		if (inside != null) {
			// The first located sample adopts the found id without any transition check.
			if (this.currentRoom == 0) {
				this.currentRoom = inside.getId();
			} else if (inside.getId() != this.currentRoom) {
				// transitionThroughDoor may move temp, so the room is detected again afterwards
				// from the moved point.
				if (inside.existTransitionToRoom(this.currentRoom)
						&& transitionThroughDoor(inside, temp, currentPos)) {
					log.debug("room transition happened.");
					this.currentRoom = detectInside(temp.x, temp.y, temp.z).getId();
					log.debug("current room: " + currentRoom);
				} else if (currentRoom == -1) {
					log.debug("correction outside");
					wallCorrectionOutside(temp, currentPos);
				} else {
					wallCorrection(temp, currentPos);
				}
			}
		} else {
			// Leaving every room is allowed only through a transition to -1 that passes the door
			// test; otherwise the point is pushed back into the current room.
			if (currentRoom != 0 && currentRoom != -1) {
				XmlRoom outside = new XmlRoom();
				outside.setId(-1);
				if (dataModel.getRooms().get(currentRoom).existTransitionToRoom(-1)
						&& transitionThroughDoor(outside, temp, currentPos)) {
					// room transition outside
					this.currentRoom = -1;
				} else {
					wallCorrection(temp, currentPos);
				}
			} else {
				// Without a room or transition and without a known room before, the position
				// counts as outside.
				this.currentRoom = -1;
			}

		}

		// heavy drift correction
		correctHeavyDrift(p, temp);

		return stairCorrection(temp);

	}

	/**
	 * The summed differences reduce to heightChange[0] - heightChange[5], so
	 * [10.3,10.3,10,10,10,10] gives 0.3, below the 0.8 threshold. A rise or fall of at least 0.8
	 * asks for a stair. The jump happens only when no stair was used since the last area change.
	 * It replaces the position and sets the stair's parent as the room.
	 */
	private CorrectedPosition stairCorrection(CorrectedPosition pos) {

		double heighChangeInd = 0;
		for (int k = heightChange.length - 1; k > 0; k--) {
			heighChangeInd += heightChange[k - 1] - heightChange[k];
		}
		log.debug("sum: " + heighChangeInd);

		// Clearing the marker when the area differs allows a new jump once the track has left the
		// last stair's area.
		if (currentArea != lastAreaForStairCorrection) {
			lastAreaForStairCorrection = 0;
		}
		if (Math.abs(heighChangeInd) >= 0.8) {
			// counts as height changed

			log.debug("stair correction necessary");

			XmlArea adjacentStair = getStairForStairCorrection(pos, heighChangeInd);
			if (adjacentStair != null) {
				log.debug("stair correction necessary and stair reachable");
				log.debug("adjacent stair: " + adjacentStair.getLabel());
				if (lastAreaForStairCorrection == 0) {
					// counts as stair transition
					CorrectedPosition tempPos = adjacentStair.getXYPosition(dataModel, heighChangeInd);
					if (log.isDebugEnabled()) {
						log.debug("stair for stair correction: " + adjacentStair.getLabel());
						log.debug("tempPos.x: " + tempPos.x + "   tempPos.y: " + tempPos.y);
						log.debug("newCorrectedPosition.x: " + pos.x + "   newCorrectedPosition.y: " + pos.y);
					}
					log.debug("performed stair correction, stair: " + adjacentStair.getLabel());
					pos = tempPos;
					lastAreaForStairCorrection = adjacentStair.getId();

					currentRoom = adjacentStair.getParent();
				}

			}
		}
		return pos;
	}

	/**
	 * Considers only candidate transitions that touch the current room, or -1 when the destination
	 * is outside. If the track from the previous point crosses one: an open passage or an angle
	 * within 45..135 passes, and any other case is left to doorCorrection. Without a crossing but
	 * within 2 of the closest transition: an angle within 60..120 passes after plausCorrection
	 * moves the point, and any other case goes to doorCorrection. Otherwise it returns false.
	 */
	private Boolean transitionThroughDoor(XmlEntity destination, CorrectedPosition currentPos,
			CorrectedPosition lastDistPos) {

		Boolean rst = false;
		int closestTransition = -1;

		Set<Integer> possibleTransitions = null;
		if (destination.getId() != -1) {
			possibleTransitions = destination.getTransitions();
		} else {
			possibleTransitions = dataModel.getRooms().get(currentRoom).getTransitions();
		}
		XmlTransition transition = null;
		int currentRoomTemp = -1;
		// Outside, or with an outside destination, the id -1 is what the transitions must
		// reference.
		if (currentRoom != -1) {
			currentRoomTemp = dataModel.getRooms().get(currentRoom).getId();
		}
		if (destination.getId() == -1) {
			currentRoomTemp = -1;
		}
		double absMinDistance = Double.MAX_VALUE;
		Boolean lineTest = false;
		for (Integer currTransition : possibleTransitions) {

			transition = dataModel.getTransitions().get(currTransition);

			if (transition.getRoom1() != currentRoomTemp && transition.getRoom2() != currentRoomTemp) {
				// only transitions connected to the current room are taken into account
				continue;
			}

			// Any crossing among the candidates sets lineTest; the closest transition, not
			// necessarily the crossed one, decides what follows.
			Line2D is = transition.getIntersectingSeg(lastDistPos.x, lastDistPos.y, currentPos.x, currentPos.y);
			if (is != null) {
				lineTest = true;
				log.trace("linetest passed");
			}
			double distance = transition.getMinDistance(currentPos);
			if (distance < absMinDistance) {
				absMinDistance = distance;
				closestTransition = transition.getId();
			}

		}
		transition = dataModel.getTransitions().get(closestTransition);
		log.debug("absMinDist: " + absMinDistance);
		double angle = calculateAngle(currentPos, closestTransition);
		log.debug("Angle between current path and door: " + angle);
		if (lineTest == true) {
			if (transition.getType() == XmlTransition.WITHOUT_DOOR) {
				return true;
			} else if (angle > 45 && angle < 135) {
				return true;
			} else {
				return doorCorrection(transition, currentPos, lastDistPos);
			}
		} else if (absMinDistance < 2) {
			if (angle > 60 && angle < 120) {
				plausCorrection(closestTransition, destination, currentPos, lastDistPos);
				log.debug("angle: " + angle + "   closestTransition: " + transition.getLabel());
				return true;
			} else {
				return doorCorrection(transition, currentPos, lastDistPos);
			}
		} else {
			log.debug("linetest failed");
			return rst;
		}

	}

	/**
	 * Only acts inside a room. It takes the point where the track crosses the room outline, steps
	 * DOOR_CORRECTION_LENGTH along the normal of the door's longest segment, and keeps the first
	 * side that lies in the current room. It then adds the scaled remaining movement if that still
	 * stays inside. Returns whether a side was found.
	 */
	private boolean doorCorrection(XmlTransition transition, CorrectedPosition currentPos,
			CorrectedPosition lastDistPos) {
		boolean t = false;
		XmlRoom destRoom = new XmlRoom();
		if (currentRoom != -1) {
			XmlRoom currentRoomObject = dataModel.getRooms().get(currentRoom);
			Line2D is = currentRoomObject.getIntersectingSeg(currentPos.x, currentPos.y, lastDistPos.x,
					lastDistPos.y);
			Line2D temp = Line2DFactory.newLine(currentPos.x, currentPos.y, lastDistPos.x, lastDistPos.y);
			Vector2D pos = XmlLine.intersection(is, temp);
			Line2D longSeg = transition.getLongestSeg();

			// get the normal vector of longSeg

			double lengthx = -(longSeg.y1() - longSeg.y2());
			double lengthy = longSeg.x1() - longSeg.x2();

			lengthx = DOOR_CORRECTION_LENGTH / longSeg.length() * lengthx;
			lengthy = DOOR_CORRECTION_LENGTH / longSeg.length() * lengthy;

			Vector2D newPos = new Vector2D(pos.x + lengthx, pos.y + lengthy);
			log.debug("doorCorrection");

			double distToDoor = GeometricToolkit.dist2D(currentPos.x, currentPos.y, lastDistPos.x, lastDistPos.y);
			// Share of the step left after the crossing; a step of 4 whose crossing lies 1 from
			// the previous point gives 0.75, so v is 0.75 of the step.
			double faktor = (distToDoor - lastDistPos.dist2D(pos)) / distToDoor;

			Matrix3x3 m = Matrix3x3.get2DScalingInstance(faktor, faktor);
			Vector2D v = currentPos.asVector2D();
			v = v.subtract(lastDistPos.asVector2D());
			m.transform(v);

			if (currentRoomObject.contains(newPos)) {
				log.debug("door correction: 1. attempt");
				currentPos.x = newPos.x;
				currentPos.y = newPos.y;
				newPos.add(v);
				if (currentRoomObject.contains(newPos)) {
					currentPos.x = newPos.x;
					currentPos.y = newPos.y;
				}
				t = true;
			} else {
				newPos = new Vector2D(pos.x - lengthx, pos.y - lengthy);
				if (currentRoomObject.contains(newPos)) {
					log.debug("door correction: 2. attempt");
					currentPos.x = newPos.x;
					currentPos.y = newPos.y;
					newPos.add(v);
					if (currentRoomObject.contains(newPos)) {
						currentPos.x = newPos.x;
						currentPos.y = newPos.y;
					}
					t = true;
				}
			}
		}
		return t;
	}

	/**
	 * Angle in degrees between the line from history[0] to the current point and the door's
	 * longest segment. Values above 180 are folded, so 250 becomes 70, which keeps the range
	 * 45..135 and 60..120 tests direction-independent. Needs a non-empty history.
	 */
	private double calculateAngle(CorrectedPosition currentPos, int closestTransition) {
		XmlTransition firstTransition = dataModel.getTransitions().get(closestTransition);
		List<TimestampedPosition> posHistory = BimBasedCorrections.getPositionHistory();
		TimestampedPosition secondPos = posHistory.get(0);
		Line2D newTrajectory = Line2DFactory.newLine(secondPos.x, secondPos.y, currentPos.x, currentPos.y);
		double angle = GeometricToolkit
				.radianToDegree(GeometricToolkit.getAngle(newTrajectory, firstTransition.getLongestSeg()));
		// angle ranges from 0 ... 180 (only in p2 to p1 direction)
		if (angle > 180.0) {
			angle = angle - 180.0;
		}
		return angle;
	}

	/**
	 * Moves the point to the transition barycentre plus the vector from the outline crossing to
	 * the measured point. The destination is the transition's room that is not the current one.
	 * Outside, destRoom supplies the outline, and an outside destination is rejected. Always
	 * returns 0.
	 */
	private int plausCorrection(int closestTransition, XmlEntity destRoom, CorrectedPosition currentPos,
			CorrectedPosition lastDistPos) {

		log.debug("adjust measurement result with plausCorrection!");
		XmlTransition transition = dataModel.getTransitions().get(closestTransition);
		XmlRoom destinationRoom = new XmlRoom();

		if (transition.getRoom1() != currentRoom) {
			destinationRoom = dataModel.getRooms().get(dataModel.getTransitions().get(closestTransition).getRoom1());
		} else if (transition.getRoom2() != currentRoom) {
			destinationRoom = dataModel.getRooms().get(dataModel.getTransitions().get(closestTransition).getRoom2());
		}

		if (destinationRoom != null) {
			log.debug("destRoom: " + destinationRoom.getId());
		}

		Line2D trajToDoor = null;
		trajToDoor = Line2DFactory.newLine();

		Line2D track = Line2DFactory.newLine(lastDistPos.x, lastDistPos.y, currentPos.x, currentPos.y);

		XmlEntity currentRoomObject;

		if (currentRoom != -1) {
			currentRoomObject = dataModel.getRooms().get(currentRoom);
		} else {
			if (destRoom.getId() == -1) {
				log.error("no room defined for plausibility correction");
				return 0;
			}
			currentRoomObject = destRoom;
		}

		trajToDoor = currentRoomObject.getIntersectingSeg(track);
		if (trajToDoor == null) {
			trajToDoor = Line2DFactory.newLine();
		}
		Vector2D posDoor = XmlLine.intersection(trajToDoor, track);

		// set currentPos on the barycenter of the closest transition

		double vectorToWallx = (currentPos.x - posDoor.x);
		double vectorToWally = (currentPos.y - posDoor.y);
		Vector2D barycenter = transition.getPolyBarycentre();

		// The divisor doubles on each pass, so the offset shrinks by 1, 2, 8, 64, 1024 and 32768
		// in total; (2,0) becomes 2, 1, 0.25 and so on. It stops at the first offset inside the
		// destination or, without one, outside every room, and after six tries at most.
		int div = 1;
		do {
			vectorToWallx /= div;
			vectorToWally /= div;
			div *= 2;
		} while ((destinationRoom != null
				? !destinationRoom.contains(barycenter.x + vectorToWallx, barycenter.y + vectorToWally)
				: roomContainsPos(barycenter.x + vectorToWallx, barycenter.y + vectorToWally) != null)
				&& div <= 32);

		currentPos.x = barycenter.x + vectorToWallx;
		currentPos.y = barycenter.y + vectorToWally;

		return 0;

	}

	/**
	 * Tries the rotation search and falls back to the barycentre search. If the result is 2.0 or
	 * more from the measured point, it uses the original direction instead. It sets
	 * wallCorrection, which correctHeavyDrift counts.
	 */
	private void wallCorrection(CorrectedPosition currentPos, CorrectedPosition lastDistPos) {
		log.debug("entered wallCorrection");
		double[] newPos = wallCorrectionRotation(currentPos, lastDistPos);

		if (newPos == null) {
			newPos = wallCorrectionBarycentre(currentPos);
		}

		double distLegalPos = currentPos.dist2D(newPos);
		log.debug("Distance of corrected position and measured position: " + 100.0 * distLegalPos);
		if (distLegalPos >= 2.0) {
			newPos = wallCorrectionOriginalDirection(currentPos, lastDistPos);
		}

		currentPos.x = newPos[0];
		currentPos.y = newPos[1];
		currentPos.wallCorrection = true;
	}

	/**
	 * Walks from the measured point back toward the previous one with factors 0.9, 0.8 … 0.0 and
	 * returns the first point inside the room. With none inside, the loop ends on factor 0, which
	 * is the previous position.
	 */
	private double[] wallCorrectionOriginalDirection(TimestampedPosition currentPos,
			TimestampedPosition lastDistPos) {
		XmlRoom currentRoomObject = dataModel.getRooms().get(currentRoom);
		double[] newPos = new double[2];

		double factor = 0;
		for (int k = 1; k <= 10; k++) {
			factor = 1 - k / 10.0;
			newPos[0] = lastDistPos.x + (currentPos.x - lastDistPos.x) * factor;
			newPos[1] = lastDistPos.y + (currentPos.y - lastDistPos.y) * factor;
			if (currentRoomObject.contains(newPos[0], newPos[1])) {
				log.debug("performed wall correction original direction with factor: " + factor);
				return newPos;
			}
		}

		return newPos;
	}

	/**
	 * Rotates the measured point around the previous one by +angle and -angle, from 0 to 180
	 * degrees. Each side keeps its first point inside the room, moved 20 degrees further if that
	 * point is still inside. The smaller angle wins and a tie goes to the negative side. Returns
	 * null if neither side finds a point.
	 */
	private double[] wallCorrectionRotation(TimestampedPosition currentPos, TimestampedPosition lastDistPos) {
		Matrix3x3 m = new Matrix3x3();
		Vector2D pos = currentPos.asVector2D();
		Vector2D newInstance = new Vector2D();
		XmlRoom currentRoomObject = dataModel.getRooms().get(currentRoom);
		double newPos2[] = new double[2];
		int angle1oben = Integer.MAX_VALUE;
		int angle2unten = Integer.MAX_VALUE;
		Vector2D newPos1 = null;
		Vector2D newPos2vec = null;
		for (int angle = 0; angle <= 180; angle++) {

			m.setTo2DRotation(GeometricToolkit.degreeToRadian(angle), lastDistPos.x, lastDistPos.y);
			Vector2D newInstanceOben = m.transform(pos, newInstance);
			if (currentRoomObject != null) {
				if (newPos1 == null) {
					if (currentRoomObject.contains(newInstanceOben)) {
						newPos1 = new Vector2D(newInstanceOben);
						m.setTo2DRotation(GeometricToolkit.degreeToRadian(angle + 20), lastDistPos.x,
								lastDistPos.y);
						newInstanceOben = m.transform(pos, newInstanceOben);
						if (currentRoomObject.contains(newInstanceOben)) {
							newPos1 = new Vector2D(newInstanceOben);
						}
						log.debug("angle newPos1 = " + angle);
						angle1oben = angle;
					}
				}
			}

			m.setTo2DRotation(GeometricToolkit.degreeToRadian(-angle), lastDistPos.x, lastDistPos.y);
			newInstance = m.transform(pos, newInstanceOben);
			if (currentRoomObject != null) {
				if (newPos2vec == null) {
					if (currentRoomObject.contains(newInstance)) {
						newPos2vec = new Vector2D(newInstance);
						m.setTo2DRotation(GeometricToolkit.degreeToRadian(-angle - 20), lastDistPos.x,
								lastDistPos.y);
						newInstance = m.transform(pos, newInstance);
						if (currentRoomObject.contains(newInstance)) {
							newPos2vec = new Vector2D(newInstance);
						}
						log.debug("angle newPos2 = " + angle);
						angle2unten = angle;
					}
				}
			}
		}

		if (newPos1 == null && newPos2vec == null) {
			return null;
		}

		if (newPos1 != null && angle1oben < angle2unten) {
			newPos2[0] = newPos1.x;
			newPos2[1] = newPos1.y;
			log.debug("wall correction rotation angle: " + angle1oben);
		} else {
			newPos2[0] = newPos2vec.x;
			newPos2[1] = newPos2vec.y;
			log.debug("wall correction rotation angle: " + angle2unten);
		}


		// as long as no global rotation is set, measure the angle error at the wall
		if (globalRotation == false) {
			detectGlobalAngleError(currentPos, lastDistPos);
		}

		return newPos2;
	}

	/**
	 * Angle between the wall segment the track crosses and the line from the current point to the
	 * BIM local position. It is folded by 90 so 100 becomes 10, and stored in intAngles[0].
	 */
	private void detectGlobalAngleError(TimestampedPosition currentPos, TimestampedPosition lastDistPos) {

		TimestampedPosition bimPos = BimBasedCorrections.getLocalPosition();

		Vector2D bimPosVec = bimPos.asVector2D();
		XmlRoom currentRoomObject = dataModel.getRooms().get(currentRoom);
		Line2D newTrajectory2 = currentRoomObject.getIntersectingSeg(currentPos.x, currentPos.y,
				lastDistPos.x, lastDistPos.y);
		Line2D intersectionBimCurrentPos = Line2DFactory.newLine(currentPos.x, currentPos.y, bimPosVec.x,
				bimPosVec.y);
		double angle = GeometricToolkit
				.radianToDegree(GeometricToolkit.getAngle(newTrajectory2, intersectionBimCurrentPos));
		if (angle >= 90) {
			angle = angle - 90.0;
		} else if (angle <= -90) {
			angle = angle + 90.0;
		}
		this.intAngles[0] = angle;
		log.debug("intersecting angle between wall and trajectory: " + angle);

	}

	/**
	 * Probes up to 10.0 in 0.01 steps along ±y with x kept, and along ±x with y kept. On each axis
	 * it records the first probe that, together with four offsets of distanceToWall * 0.01, lies
	 * in no room. The nearer of the two records wins. The loop runs all 1000 steps, and an axis
	 * without a hit keeps (-1,-1).
	 */
	private void wallCorrectionOutside(CorrectedPosition currentPos, CorrectedPosition lastDistPos) {
		// outside

		int faktor = 1;
		int[] faktorArr = { -1, 1 };
		double[] wantedPosConstX = { -1, -1 };
		double[] wantedPosConstY = { -1, -1 };
		double[] posI = new double[2];
		double[] newPos2 = new double[2];
		posI[0] = currentPos.x;
		posI[1] = currentPos.y;
		boolean xFixed = false;
		boolean yFixed = false;
		do {

			for (int k = 0; k <= 1; k++) {
				newPos2[0] = currentPos.x;
				newPos2[1] = currentPos.y + faktorArr[k] * faktor * 0.01;
				posI[0] = currentPos.x + faktorArr[k] * faktor * 0.01;
				boolean yDirection = roomContainsPos(newPos2[0], newPos2[1]) == null;

				boolean yDirection1 = roomContainsPos(newPos2[0], newPos2[1]
					+ distanceToWall * 0.01 * faktorArr[k]) == null;
				boolean yDirection2 = roomContainsPos(newPos2[0], newPos2[1]
					- distanceToWall * 0.01 * faktorArr[k]) == null;
				boolean xDirection1 = roomContainsPos(newPos2[0]
					+ distanceToWall * 0.01 * faktorArr[k], newPos2[1]) == null;
				boolean xDirection2 = roomContainsPos(newPos2[0]
					- distanceToWall * 0.01 * faktorArr[k], newPos2[1]) == null;

				boolean posFound = !xFixed && yDirection && yDirection1 && yDirection2 && xDirection1
						&& xDirection2;
				if (posFound) {
					xFixed = true;
					wantedPosConstX[0] = newPos2[0];
					wantedPosConstX[1] = newPos2[1];
				}

				yDirection = roomContainsPos(posI[0], posI[1]) == null;

				yDirection1 = roomContainsPos(posI[0], posI[1] + distanceToWall * 0.01 * faktorArr[k]) == null;
				yDirection2 = roomContainsPos(posI[0], posI[1] - distanceToWall * 0.01 * faktorArr[k]) == null;
				xDirection1 = roomContainsPos(posI[0] + distanceToWall * 0.01 * faktorArr[k], posI[1]) == null;
				xDirection2 = roomContainsPos(posI[0] - distanceToWall * 0.01 * faktorArr[k], posI[1]) == null;
				posFound = !yFixed && yDirection && yDirection1 && yDirection2 && xDirection1 && xDirection2;
				if (posFound) {
					yFixed = true;
					wantedPosConstY[0] = posI[0];
					wantedPosConstY[1] = posI[1];
				}
			}
			faktor++;
		} while (faktor <= 1000);

		double distXconst = currentPos.dist2D(wantedPosConstX); // in m
		double distYconst = currentPos.dist2D(wantedPosConstY); // in m
		log.debug("distanceXConst = " + distXconst + " m\t\tdistanceYConst = " + distYconst + " m");
		if (distXconst <= distYconst) {
			currentPos.x = wantedPosConstX[0];
			currentPos.y = wantedPosConstX[1];
		} else {
			currentPos.x = wantedPosConstY[0];
			currentPos.y = wantedPosConstY[1];
		}

	}

	/**
	 * Scales the vector from the barycentre so its length changes by k/100 per step, because help
	 * = 1/(100*d); d = 5 and k = 30 inward gives 4.7. The inward side is tried first. The first
	 * point inside the room is moved distanceToWall further steps, giving 4.695. Without a hit
	 * after 10000 steps, the last outward probe is returned.
	 */
	private double[] wallCorrectionBarycentre(CorrectedPosition currentPos) {
		double newPos2[] = new double[2];
		log.debug("wallCorrectionBarycentre");
		XmlRoom currentRoomObject1 = dataModel.getRooms().get(currentRoom);
		// barycentre
		Vector2D barycentremeter = currentRoomObject1.getPolyBarycentre();

		Vector2D distCorrectedPos = currentPos.asVector2D();
		distCorrectedPos = distCorrectedPos.subtract(barycentremeter);
		double distCurrentPos = currentPos.dist2D(barycentremeter);
		Vector2D newVec = new Vector2D(-1, -1);
		// scale all values --> improve results
		double help = 1 / (distCurrentPos * 100);

		int faktor;
		int[] faktorArr = { -1, 1 };
		for (int k = 1; k <= 10000; k++) {
			faktor = k;
			// move the point along the line through the barycentre
			for (int l = 0; l <= 1; l++) {
				newVec = distCorrectedPos.createScaled(1 + help * faktorArr[l] * faktor);
				newVec = newVec.add(barycentremeter);
				if (currentRoomObject1.contains(newVec)) {
					newVec = distCorrectedPos.createScaled(1 + help * faktorArr[l]
							* (faktor + distanceToWall));
					newVec = newVec.add(barycentremeter);
					newPos2[0] = newVec.x;
					newPos2[1] = newVec.y;
					return newPos2;
				}
			}
		}

		newPos2[0] = newVec.x;
		newPos2[1] = newVec.y;
		return newPos2;
	}

	/**
	 * Here currentPos is the raw point and lastDistPos the corrected one. It adds up corrected
	 * minus raw over consecutive wall corrections. After three with a total distance of at least
	 * 3.0, it removes the accumulated correction and accepts the result if it is in the same room,
	 * in a connected room or reachable outside. Otherwise it tries a rotation around history[2].
	 * In both cases the counters reset.
	 */
	private void correctHeavyDrift(CorrectedPosition currentPos, CorrectedPosition lastDistPos) {

		double distRngPos = lastDistPos.dist2D(currentPos);
		if (lastDistPos.wallCorrection == false) {
			driftCorrection[0] = 0;
			driftCorrection[1] = 0;
			NumberOfWallCorrections = 0;
			distanceToDisplayedPos = 0;
		} else {
			NumberOfWallCorrections++;
			driftCorrection[0] += lastDistPos.x - currentPos.x;
			driftCorrection[1] += lastDistPos.y - currentPos.y;
			distanceToDisplayedPos += distRngPos;
			if (NumberOfWallCorrections == 3 && distanceToDisplayedPos >= 3.0) {

				boolean tAkt = false;
				TimestampedPosition testPos = new TimestampedPosition(0.0, lastDistPos.x - driftCorrection[0],
						lastDistPos.y - driftCorrection[1], 0.0);
				TimestampedPosition localPosition = BimBasedCorrections.getLocalPosition();

				testPos.z = localPosition.z;
				XmlRoom testRoom = getRoomByPosition(testPos);
				log.debug("numberOfWallCorrections = 3");
				log.debug("currentRoom = " + currentRoom);
				if (testRoom == null) {
					// With no room at the test point, outside is accepted when the current room
					// has a transition to -1 or the track is already outside.
					tAkt = dataModel.getRooms().get(currentRoom).existTransitionToRoom(-1);
					if (currentRoom == -1) {
						// assume that you stay outside
						tAkt = true;
					}
				} else if (testRoom.getId() != currentRoom) {
					tAkt = testRoom.existTransitionToRoom(currentRoom);
				} else {
					log.debug("tempRoom = currentRoom");
					tAkt = true;
				}

				if (tAkt) {
					lastDistPos.x = lastDistPos.x - driftCorrection[0];
					lastDistPos.y = lastDistPos.y - driftCorrection[1];
					currentRoom = testRoom != null ? testRoom.getId() : -1;

					log.debug("performed heavy drift correction");
				} else {
					List<TimestampedPosition> posHistory = BimBasedCorrections.getPositionHistory();
					if (posHistory.size() >= 3) {
						double[] newPos = correctHeavyDriftRotation(testPos, posHistory.get(2));
						if (newPos != null) {
							lastDistPos.x = newPos[0];
							lastDistPos.y = newPos[1];
						}
					}
				}

				NumberOfWallCorrections = 0;
				distanceToDisplayedPos = 0;
				driftCorrection[0] = 0;
				driftCorrection[1] = 0;
			}
		}

	}

	/**
	 * Rotates the first point around the second by ±0..90 degrees. Each side looks for the first
	 * angle landing in a different room that has a transition to the current one, kept 5 degrees
	 * further if still inside it. The smaller angle wins, a tie goes to the negative side, and
	 * currentRoom is set to that room. Returns null when neither side finds one.
	 */
	private double[] correctHeavyDriftRotation(TimestampedPosition oben, TimestampedPosition unten) {
		log.debug("entered correctHevayDriftRotation, distance to displayed position: "
				+ distanceToDisplayedPos);
		Vector2D newPos1 = null;
		Vector2D newPos2vec = null;
		Matrix3x3 m = new Matrix3x3();
		Vector2D pos = oben.asVector2D();
		Vector2D newInstance = new Vector2D();
		XmlRoom tempRoom1 = new XmlRoom();
		XmlRoom tempRoom2 = new XmlRoom();
		double newPos2[] = new double[2];
		XmlRoom testRoomUnten = null;

		int angle1oben = Integer.MAX_VALUE;
		int angle2unten = Integer.MAX_VALUE;

		for (int angle = 0; angle <= 90; angle++) {

			m.setTo2DRotation(GeometricToolkit.degreeToRadian(angle), unten.x, unten.y);
			Vector2D newInstanceOben = m.transform(pos, newInstance);

			TimestampedPosition temp = new TimestampedPosition(0.0, newInstanceOben.x, newInstanceOben.y,
					BimBasedCorrections.getLocalPosition().z);
			XmlRoom testRoomOben = getRoomByPosition(temp);
			String testRoomName;
			if (testRoomOben == null) {
				testRoomName = "null";
			} else {
				testRoomName = testRoomOben.getLabel();
			}
			log.debug(angle + " \ufffd    " + testRoomName);
			if (newPos1 == null) {

				if (testRoomOben != null) {
					if (testRoomOben.existTransitionToRoom(currentRoom)
							&& testRoomOben.getId() != currentRoom) {
						log.debug("tempRoom 1: " + testRoomOben.getLabel() + " angle: " + angle);
						newPos1 = new Vector2D(newInstanceOben);
						m.setTo2DRotation(GeometricToolkit.degreeToRadian(angle + 5), unten.x, unten.y);
						newInstanceOben = m.transform(pos, newInstanceOben);
						if (testRoomOben.contains(newInstanceOben)) {
							newPos1 = new Vector2D(newInstanceOben);
						}
						log.debug("angle newPos1 = " + angle);
						tempRoom1 = testRoomOben;
						angle1oben = angle;
					}
				}
			}

			m.setTo2DRotation(GeometricToolkit.degreeToRadian(-angle), unten.x, unten.y);
			newInstance = m.transform(pos, newInstanceOben);
			temp = new TimestampedPosition(0.0, newInstance.x, newInstance.y, BimBasedCorrections
					.getLocalPosition().z);
			testRoomUnten = getRoomByPosition(temp);

			if (testRoomUnten != null) {
				if (newPos2vec == null) {

					if (testRoomUnten.existTransitionToRoom(currentRoom) && testRoomUnten.getId() != currentRoom) {
						log.debug("tempRoom 2: " + testRoomUnten.getLabel() + " angle: " + angle);
						newPos2vec = new Vector2D(newInstance);
						m.setTo2DRotation(GeometricToolkit.degreeToRadian(-angle - 5), unten.x, unten.y);
						newInstance = m.transform(pos, newInstance);
						if (testRoomUnten.contains(newInstance)) {
							newPos2vec = new Vector2D(newInstance);
						}
						log.debug("angle newPos2 = " + angle);
						angle2unten = angle;
						tempRoom2 = testRoomUnten;
					}
				}
			}
		}

		if (newPos1 == null && newPos2vec == null) {
			log.debug("newPos1 and newPos2 = null " + testRoomUnten);
			return null;
		}

		if (angle1oben < angle2unten) {
			newPos2[0] = newPos1.x;
			newPos2[1] = newPos1.y;
			currentRoom = tempRoom1.getId();

			log.debug("correctHeavyDriftRotation neg angle: " + angle1oben + " new room: "
					+ dataModel.getRooms().get(currentRoom).getLabel() + "   distance to displayed position: "
					+ distanceToDisplayedPos);
			log.debug("distance to displyed Position: " + distanceToDisplayedPos);
		} else {
			newPos2[0] = newPos2vec.x;
			newPos2[1] = newPos2vec.y;
			currentRoom = tempRoom2.getId();

			log.debug("correctHeavyDriftRotation pos angle: " + angle2unten + " new room: "
					+ dataModel.getRooms().get(currentRoom).getLabel() + "   distance to displayed position: "
					+ distanceToDisplayedPos);

			log.debug(distanceToDisplayedPos);
		}

		return newPos2;

	}

	/**
	 * Z comes only from the model: the free-space level outside, otherwise the room's level at
	 * (x,y).
	 */
	private void calculateHeight(CorrectedPosition currentPos) {

		if (currentRoom == -1) {
			currentPos.z = dataModel.getFreespaceLevel();
		} else {
			currentPos.z = dataModel.getRooms().get(currentRoom).getHeightLevel(dataModel, currentPos.x,
					currentPos.y);
		}

	}

	/**
	 * Only inside a room. Every contained area holding the point is checked, and the last one in
	 * map order wins. Entering a different non-stair area refills heightChange with the raw z, so
	 * the summed trend drops to 0 and no earlier climb triggers a stair jump. Entering a stair
	 * keeps the window.
	 */
	private void setCurrentArea(CorrectedPosition currentPos) {
		if (currentRoom != 0 && currentRoom != -1) {
			XmlRoom currentRoomObject = dataModel.getRooms().get(currentRoom);
			Collection<XmlArea> values = currentRoomObject.getContainedAreas().values();

			for (XmlArea region : values) {
				if (region.contains(currentPos.x, currentPos.y)) {
					if (region.getId() != currentArea) {
						changedArea = true;
						if (region.getType() != XmlArea.STAIR) {
							for (int k = 0; k < heightChange.length; k++) {
								this.heightChange[k] = originalPosZ;
							}
						}
					} else {
						changedArea = false;
					}
					currentArea = region.getId();
				}
			}
		}
	}

	/**
	 * Private method will reset the CorrectedPosition.
	 * <p>
	 * 
	 * @param t timestamp, or null to derive it from the previous position
	 * @param x new x coordinate
	 * @param y new y coordinate
	 * @param z new z coordinate, or null to keep the previous one
	 */
	private void setCurrentPositionAndTime(Double t, double x, double y, Double z) {
		// use the inaccurate position for the correction if available
		CorrectedPosition inPos = inaccuratePos != null ? inaccuratePos : currentPos;

		// time
		if (inPos == null) {
			// Without any earlier position the offset is taken from the origin, and the timestamp
			// is forced to 0.
			log.debug("no position available to reset, assume it is (0, 0, 0) at time 0");
			inPos = new CorrectedPosition();
			t = 0.0;
		}
		// Without a given time the new one is 0.001 after the earlier one, so 12.5 gives 12.501
		// and the order stays strictly increasing.
		double setTime = t != null ? t.doubleValue() : (inPos.timestamp + 0.001);
		double setZ = z != null ? z.doubleValue() : (inPos.z);

		CorrectedPosition ip = new CorrectedPosition(setTime, x, y, setZ);
		currentPos = ip;

		// compute and set new room ID.
		currentRoom = computeRoomId(currentPos);
		// The room is recomputed from the new point, replacing the room that the corrections
		// chose.
		log.debug("currentRoom: " + currentRoom);

		// distribute and set the new corrections
		updateTrackAndConsumers(currentPos);
		// Measured from the inaccurate position, so transVector absorbs the whole correction; it
		// is then cleared so the next correction starts fresh.
		addDifferenceToTransformVector(inPos, currentPos);
		inaccuratePos = null;
		// Marks that positions now follow the map, which allows angle initialization to start.
		positionIsMapRelated = true;
		log.debug("position reset");
	}

	/**
	 * Adds new minus original for all three components; (2,3,0) to (2.5,3,1) adds (0.5,0,1).
	 */
	private void addDifferenceToTransformVector(Vector3D originalVector, Vector3D newVector) {
		Vector3D correctionMsrt = newVector.createSubtracted(originalVector);
		transVector.add(correctionMsrt);
	}

	/**
	 * A room gives its own id. By the time detectInside runs, its own room lookup has already
	 * failed, so a non-null result is a transition and its first room is used. Otherwise it
	 * returns -1.
	 */
	private int computeRoomId(CorrectedPosition p) {
		XmlEntity r = getRoomByPosition(p);
		if (r != null) {
			return r.getId();
		}
		r = detectInside(p.x, p.y, p.z);
		if (r != null) {
			int relatedRoomID = ((XmlTransition) r).getRoom1();
			return relatedRoomID;
		}
		return -1;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "BIM based PlausibilityManager";
	}

	@Override
	public void stop() {
		// Detaches every consumer, so no later updates are delivered.
		getConsumerManager().removeAll();
	}
}
