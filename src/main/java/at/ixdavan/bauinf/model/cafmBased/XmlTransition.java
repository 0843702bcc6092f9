/*
 * Models a passage between rooms as an entity with a type code, a free-space flag, a distinctive
 * flag and two pairs of room and area ids, all plain values set by callers. The type decides
 * height handling. Windows, ladders and elevators count as not having a uniform height level, and
 * for them the point height query returns NaN. Every other type reports the entity's single
 * height. The copy constructor carries all seven fields.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class XmlTransition extends XmlEntity {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(XmlTransition.class);

	/**
	 * Type codes stored in type. setType accepts any int, and codes outside these five are treated
	 * like doors for height.
	 */
	public static final int WITH_DOOR = 0;
	public static final int WITHOUT_DOOR = 1;
	public static final int WINDOW = 2;
	public static final int LADDER = 3;
	public static final int ELEVATOR = 4;

	/**
	 * Transitions to free space possible.
	 */
	private boolean toFreeSpace = false;
	private int type = WITH_DOOR;
	private boolean distinctive;
	/**
	 * Plain ids; nothing here checks them against the model.
	 */
	private int room1, room2;
	private int area1OID, area2OID;

	public XmlTransition() {
	}

	/**
	 * Copy constructor
	 * 
	 * @param t
	 *            transition to be cloned
	 */
	public XmlTransition(XmlTransition t) {
		super(t);
		this.distinctive = t.distinctive;
		this.room1 = t.room1;
		this.room2 = t.room2;
		this.toFreeSpace = t.toFreeSpace;
		this.type = t.type;
		this.area1OID = t.area1OID;
		this.area2OID = t.area2OID;
	}

	/**
	 * @param type
	 *            0...door with door, 1...door without door, 2...window, 3...ladder, 4...elevator
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return 0...door with door, 1...door without door, 2...window, 3...ladder, 4...elevator
	 */
	public int getType() {
		return type;
	}

	public void setToFreeSpace(boolean toFreeSpace) {
		this.toFreeSpace = toFreeSpace;
	}

	/**
	 * @return true if this transition has an outside space
	 */
	public boolean getToFreeSpace() {
		return toFreeSpace;
	}

	public void setArea1OID(int area1OID) {
		this.area1OID = area1OID;
	}

	public int getArea1OID() {
		return area1OID;
	}

	public void setArea2OID(int area2OID) {
		this.area2OID = area2OID;
	}

	public int getArea2OID() {
		return area2OID;
	}

	public void setDistinctive(boolean distinctive) {
		this.distinctive = distinctive;
	}

	public boolean getDistinctive() {
		return distinctive;
	}

	public void setRoom1(int room1) {
		this.room1 = room1;
	}

	public int getRoom1() {
		return room1;
	}

	public void setRoom2(int room2) {
		this.room2 = room2;
	}

	public int getRoom2() {
		return room2;
	}

	@Override
	public double getMinDistance(Vector3D p) {
		double d = super.getMinDistance(p);
		// The check avoids building the message string when trace logging is off.
		if (log.isTraceEnabled()) {
			log.trace("minimum distance to " + getLabel() + ": " + d + " m");
		}
		return d;
	}

	@Override
	public String toString() {
		String s = super.getId() + "\t" + super.getLabel() + "\t";
		// Types without a uniform height print a fixed text in place of the height.
		s += (hasUniformHeightLevel() ? super.getHeightLevel() : "different height levels") + ""
		+ toFreeSpace + "\t" + type;
		s += "\t" + area1OID + "\t" + room1 + "\t" + area2OID + "\t" + room2;
		s += " " + super.toString();
		return s;
	}

	@Override
	public String getHeightPropertyName() {
		return "Object.Area.Dimension6";
	}

	@Override
	public List<XmlArea> getAdjacentStairs(StaticDataModel staticMap) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public List<XmlArea> getAreas(int type) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean hasUniformHeightLevel() {
		// Example: type 2 gives false, while type 0 or 1 gives true.
		return type != WINDOW && type != LADDER && type != ELEVATOR;
	}

	@Override
	public Double getHeightLevel(StaticDataModel staticDataModel, double x, double y) {
		// Windows, ladders and elevators get NaN and a warning on every call, not an exception, so
		// callers must check for NaN.
		if (!hasUniformHeightLevel()) {
			log.warn("getHeightLevel(x,y) is not yet implemented for windows, ladders, and elevators. Returns Double.NaN");
			return Double.NaN;
		}
		// x and y are not used; uniform types return the entity's one height.
		return super.getHeightLevel();
	}

	@Override
	public Set<Integer> getTransitions() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean existTransitionToRoom(int adjacentRoomId) {
		return false;
	}
}
