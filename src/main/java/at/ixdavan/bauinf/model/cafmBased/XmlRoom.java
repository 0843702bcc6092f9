/*
 * Models a room as an entity that owns its areas, kept by id in a sorted map, and records
 * adjacency as a map from an id to the set of ids added under it. Transition, stair and area
 * queries all read these two maps, so their answers follow key order. Height questions are passed
 * on to the contained areas. applyTransform moves the room's own geometry first and then every
 * area.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class XmlRoom extends XmlEntity {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(XmlRoom.class);

	/**
	 * Contains the adjacent room for each area
	 */
	private Map<Integer, Set<Integer>> adjacentRooms = new TreeMap<>();
	/**
	 * Sorted by id, so getHeightLevel and getAreas meet the lowest ids first.
	 */
	private TreeMap<Integer, XmlArea> containedAreas = new TreeMap<>();

	public XmlRoom() {
	}

	/**
	 * Copy constructor
	 * 
	 * @param r
	 *            room to be cloned
	 */
	public XmlRoom(XmlRoom r) {
		super(r);
		// The outer map is new, but the sets inside are the same instances as in r, so
		// addAdjacentRoom under an existing key changes both rooms.
		this.adjacentRooms = new TreeMap<>(r.adjacentRooms);
		this.containedAreas = new TreeMap<>();
		if (r.containedAreas != null) {
			for (int id : r.containedAreas.keySet()) {
				// Each area goes through the XmlArea copy constructor, so the clone holds its own
				// area objects.
				this.containedAreas.put(id, new XmlArea(r.containedAreas.get(id)));
			}
		}
	}

	public void addAdjacentRoom(int areaId, int adjacentRoomId) {
		// Only logged, not rejected; the pair is still stored.
		if (areaId == getId()) {
			log.debug("Room (" + areaId + ") has been added to itself as adjacent room!");
		}

		Set<Integer> adjRooms = adjacentRooms.get(areaId);
		// The set for a key is created on first use, and a repeated pair is kept once because it
		// is a set.
		if (adjRooms == null) {
			adjRooms = new TreeSet<>();
			adjacentRooms.put(areaId, adjRooms);
		}

		adjRooms.add(adjacentRoomId);
	}

	public Map<Integer, Set<Integer>> getAdjacentRooms() {
		return adjacentRooms;
	}

	public void addContainedArea(int oid, XmlArea area) {
		containedAreas.put(oid, area);
	}

	public Map<Integer, XmlArea> getContainedAreas() {
		return containedAreas;
	}

	@Override
	public Set<Integer> getTransitions() {
		// Merges the set values of every key, so each id appears once however many keys list it.
		Set<Integer> transitions = new TreeSet<>();
		for (int src : adjacentRooms.keySet()) {
			for (int dest : adjacentRooms.get(src)) {
				transitions.add(dest);
			}
		}
		return transitions;
	}

	@Override
	public String toString() {
		boolean withContainedAreas = true;

		String s = getId() + "\t" + getLabel() + "\t";
		s += adjacentRooms.size() + "\t";
		if (withContainedAreas) {
			s += "[";
		}
		Set<Integer> rooms = adjacentRooms.keySet();
		for (int room : rooms) {
			s += "[" + room + ", " + adjacentRooms.get(room) + "] ";
		}
		if (rooms.size() > 0) {
			// Drops the trailing space after the last entry. Example: key 3 with set {7} yields
			// [[3, [7]]].
			s = s.substring(0, s.length() - 1);
		}
		if (withContainedAreas) {
			s += "]";
		}
		if (withContainedAreas) {
			s += super.toString();
		}
		return s;
	}

	@Override
	public boolean existTransitionToRoom(int adjacentRoomId) {
		// Checks the keys, which are the adjacent room ids (CADMSParser adds each room2 as key and the
		// transition id into its set).
		return adjacentRooms.containsKey(adjacentRoomId);
	}

	@Override
	public List<XmlArea> getAdjacentStairs(StaticDataModel staticMap) {
		List<XmlArea> stairs = new ArrayList<>();
		Map<Integer, XmlRoom> allRooms = staticMap.getRooms();
		for (int room : adjacentRooms.keySet()) {
			XmlRoom r = allRooms.get(room);
			if (r != null) {
				// Collects areas of type 1 from the adjacent rooms, the keys of adjacentRooms;
				// ids without a room in the model are skipped.
				List<XmlArea> containedStairs = r.getAreas(1);
				stairs.addAll(containedStairs);
			}
		}
		return stairs;
	}

	@Override
	public List<XmlArea> getAreas(int type) {
		List<XmlArea> list = new ArrayList<>();
		for (XmlArea a : containedAreas.values()) {
			if (a.getType() == type) {
				list.add(a);
			}
		}
		return list;
	}

	public String printContainedAreas() {
		String s = "room: " + this.getLabel() + "\t\t";
		for (int oid : containedAreas.keySet()) {
			s += containedAreas.get(oid).getLabel() + "\t";
		}
		return s;
	}

	@Override
	public void applyTransform(Matrix3x3 transformationMatrix) {
		super.applyTransform(transformationMatrix);
		for (XmlArea a : containedAreas.values()) {
			a.applyTransform(transformationMatrix);
		}
	}

	@Override
	public String getHeightPropertyName() {
		return "Object.Space.StdDbl04";
	}

	@Override
	public boolean hasUniformHeightLevel() {
		Double heightLevel = null;
		for (XmlArea area : containedAreas.values()) {
			// Fails on the first area that is itself not uniform or whose height differs from the
			// first area's; Double.equals compares exactly. A room with no areas counts as
			// uniform.
			if (!area.hasUniformHeightLevel() || (heightLevel != null && !heightLevel.equals(area.getHeightLevel()))) {
				return false;
			}
			if (heightLevel == null) {
				heightLevel = area.getHeightLevel();
			}
		}
		return true;
	}

	@Override
	public Double getHeightLevel(StaticDataModel staticDataModel, double x, double y) {
		Double ret = null;
		for (XmlArea area : containedAreas.values()) {
			// The first area in id order that contains the point decides, even if a later one also
			// does.
			if (area.contains(x, y)) {
				ret = area.getHeightLevel(staticDataModel, x, y);
				break;
			}
		}

		// Also reached when there are no areas or the matching area returns null, so callers must
		// expect an exception for points outside.
		if (ret == null) {
			throw createNotContainedException(x, y);
		}
		return ret;
	}

	public double[] getHeightInterval(StaticDataModel staticDataModel) {
		// Both bounds start at the opposite infinities, so the result spans exactly the contained
		// areas. For areas spanning [2,5] the interval becomes [2,5].
		double[] ret = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		if (containedAreas.isEmpty()) {
			// With no areas, the room's own height level gives a zero-width interval.
			ret = new double[] { getHeightLevel(), getHeightLevel() };
		} else {
			for (XmlArea area : containedAreas.values()) {
				double[] interval = area.getHeightInterval(staticDataModel);
				ret[0] = Math.min(ret[0], interval[0]);
				ret[1] = Math.max(ret[1], interval[1]);
			}
		}
		return ret;
	}
}
