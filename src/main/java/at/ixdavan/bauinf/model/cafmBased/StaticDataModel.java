package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The StaticDataModel is the data structure the topological map got transformed to.
 *
 */
public class StaticDataModel {
    /** Height interval for 3D object (stair, ramp) in which a certain position is valid for this object */
    public static final double DEFAULT_INTERVAL_3D = 1.;
    /** log4j logger for this class */
    private static final Logger log = Logger.getLogger(StaticDataModel.class);
    /** the level of the ground floor */
    private double freespaceLevel;

    /** map of all room objects */
    private TreeMap<Integer, XmlRoom> rooms = new TreeMap<Integer, XmlRoom>();

    /** map of all transition objects */
    private TreeMap<Integer, XmlTransition> transitions = new TreeMap<Integer, XmlTransition>();

    /**
     * Replaces rather than merges: the maps from the parser result become this model's maps, so
     * later changes to either show up in both.
     */
    public void resetModelData(ParserResult pR) {
        rooms = pR.getRooms();
        transitions = pR.getTransitions();
        freespaceLevel = pR.getFloorLevel();

        log.debug("reset model data");
    }

    /**
     * Get only the entities of a list of all entities whose floor ID assigned
     * to them matches a specified floor ID. Thereby, this method only receives
     * a list of entities instead of accessing the data model object itself.
     * @param <E> the kind of entities to handle
     * @param entities the list of al available entities
     * @param floorId the floor ID to test entities against
     * @return the list of entities from the list of all entities that match the specified floor level
     */
    public static final <E extends XmlEntity> List<E> getMatchingElements(Collection<E> entities, String floorId) {
        // Keeps the input order; a null floorId throws a NullPointerException here, unlike the
        // private getEntities, which treats null as "any floor".
        List<E> ents = new ArrayList<E>(entities.size());

        for (E entity : entities) {
            if (floorId.equals(entity.getVirtualFloorId())) {
                ents.add(entity);
            }
        }
        return ents;
    }

    /**
     * Get a collection of all rooms directly adjacent to a given one.
     * @param room the room to look for neighbours
     * @return collection of all room directly adjacent to this room (through one of possibly several transitions)
     */
    public List<XmlRoom> getAdjoiningRooms(XmlRoom room) {
        // Only the keys of the adjacency map are used, so a room reached through several
        // transitions appears once; an ID missing from rooms adds a null entry.
        Set<Integer> ts = room.getAdjacentRooms().keySet();
        List<XmlRoom> adjRooms = new ArrayList<XmlRoom>();
        for (Integer rId : ts) {
            adjRooms.add(rooms.get(rId));
        }
        return adjRooms;
    }

    /**
     * Return the room where the given position is in. If several possible rooms are found (eg. atrium or spiral
     * staircase) then the first room found is returned.
     * @param curPos the position where to look for a room
     * @return the room containing the given position or null, if no room found
     */
    public XmlRoom getRoomByPosition(Vector3D curPos, double tolerance) {
        return getRoomByPosition(curPos.x, curPos.y, curPos.z, tolerance);
    }

    /**
     * Rooms are tested in ascending ID order and the first area passing both the 2D and the height
     * test wins, so overlapping rooms resolve to the lowest ID. Returns null when nothing matches.
     */
    public XmlRoom getRoomByPosition(double x, double y, double z, double tolerance) {
        log.trace("getRoomByPositon method");

        for (XmlRoom r : getEntities(rooms.values(), x, y, null)) {
            log.debug("contains position, room: " + r.getId());

            Collection<Integer> areaKeys = r.getContainedAreas().keySet();

            for (Integer key : areaKeys) {
                XmlArea area = r.getContainedAreas().get(key);

                /* if height level is uniform for all points, respect this in the calculation */
                if (area.getType() != XmlArea.STAIR && area.getType() != XmlArea.RAMP) {
                    log.debug("height test 1 for area: " + area.getLabel() + ",   height: " + area.getHeightLevel());
                    if ((z >= area.getHeightLevel() - tolerance) && (z <= area.getHeightLevel() + tolerance)
                            && area.contains(x, y)) {
                        return r;
                    }
                }
                /* if we have a 3D-object, check if z-coordinate fits into object-height-interval */
                else if (area.getType() == XmlArea.STAIR || area.getType() == XmlArea.RAMP) {
                    log.debug("height test 2 for area: " + area.getLabel() + ",   height: " + z);
                    // Stairs and ramps span the sorted levels of their two transitions; the
                    // tolerance widens the lower and upper bound.
                    double[] heightInterval = area.getHeightInterval(this);

                    if ((z >= (heightInterval[0] - tolerance)) && (z <= (heightInterval[1] + tolerance)) &&
                            area.contains(x, y)) {
                        return r;
                    }
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Get the XmlEntity that contains a given coordinate assigned to a specific floor
     * @param x x-coordinate of the point to test
     * @param y y-coordinate of the point to test
     * @param floorId the ID of the floor where the entity to look for is located
     * @return the matching XmlEntity or null, if no such entity was found
     */
    public XmlEntity getEntity(double x, double y, String floorId) {

        List<XmlEntity> result = new ArrayList<XmlEntity>();

        result.addAll(getEntities(rooms.values(), x, y, floorId));
        result.addAll(getEntities(transitions.values(), x, y, floorId));

        /* check if more than one match, then we have problems in the data */
        if (result.size() > 1) {
            String details = "more than one entity matches coordinates (" + x + ", " + y +
                    ") and floor id: '" + floorId + "' (";
            for (XmlEntity en : result) {
                details += en.getLabel() + " ";
            }
            throw new RuntimeException(details+")");
        }

        return result.size() == 1 ? result.get(0) : null;
    }

    /**
     * Get all entities that contain a given coordinate. No restrictions to
     * a single floor are set, so all entities with match from all floor levels are returned.
     * @param x x-coordinate of the point to test
     * @param y x-coordinate of the point to test
     * @return the list of matching XmlEntities
     */
    public List<XmlEntity> getEntities(double x, double y) {

        List<XmlEntity> result = new ArrayList<XmlEntity>();

        // Passing null as floor ID disables the floor filter, so hits from all floors are
        // returned, rooms first.
        result.addAll(getEntities(rooms.values(), x, y, null));
        result.addAll(getEntities(transitions.values(), x, y, null));

        return result;
    }

    /**
     * Get XmlEntities of a specific type from this collection that contain a
     * certain coordinate
     * @param <E> the type of entities to test
     * @param entities the list of entities to test
     * @param x the x-coordinate of the point to test
     * @param y the y-coordinate of the point to test
     * @param floorId the ID of the floor where the entity to look for is located,
     *        or null to test entities regardless of the floor they are assigned to.
     * @return the list of all matching XmlEntity objects from the given collection
     */
    private <E extends XmlEntity> List<E> getEntities(Collection<E> entities, double x, double y, String floorId) {

        List<E> result = new ArrayList<E>();

        for (E entity : entities) {
            if (entity.contains(x, y)) {
                if (floorId == null || floorId.equals(entity.getVirtualFloorId()))
                    result.add(entity);
            }
        }
        return result;
    }

    // ------------------------------ getters/setters -------------------------------

    public Map<Integer, XmlRoom> getRooms() {
        return rooms;
    }

    public Map<Integer, XmlTransition> getTransitions() {
        return transitions;
    }

    /**
     * Get the height of the ground floor
     * @return the height of the ground floor
     */
    public double getFreespaceLevel() {
        return freespaceLevel;
    }

    /**
     * Get the room closest to a given position, taking the vertical distance into account
     * @param cP the position to test against
     * @return the closest matching room
     */
    public XmlRoom getClosestRoom(Vector3D cP) {
        // the lowest distance determined so far
        double minDist = Double.MAX_VALUE;
        // the room to return as result
        XmlRoom result = null;

        // loop through all rooms
        for (XmlRoom r : rooms.values()) {

            // determine distance to room
            double dist = r.getClosestSegment(cP.x, cP.y).ptSegDist(cP.x, cP.y);

            // add z-distance if required
            double[] heightInterval = r.getHeightInterval(this);

            // The vertical gap is only added when z lies outside the room's height interval; a z
            // exactly on a bound also counts, but adds zero. Example: interval [0, 3] and z 4.5
            // adds 1.5.
            if (heightInterval[0] >= cP.z || heightInterval[1] <= cP.z)
                dist += Math.min(Math.abs(heightInterval[0] - cP.z), Math.abs(heightInterval[1] - cP.z));

            // is this new minimum distance
            if (dist < minDist) {

                // set new mimimum
                minDist = dist;

                // set this room as new result
                result = r;
            }
        }

        return result;
    }

    /**
     * get all transition-objects that the user most likely is looking at
     * @param pos position of the user
     * @param viewRange range in which transitions should be considered
     * @param type type of the transition-objects that should be returned
     * @param roomOnly if true, transitionlist is reduced to transitions in current room
     * @return list of transition-objects that surround the user
     */
    public List<XmlTransition> getSurroundingDoors(TimestampedPosition pos, double viewRange, int type, boolean roomOnly) {

        XmlRoom curRoom = getRoomByPosition(pos, StaticDataModel.DEFAULT_INTERVAL_3D);
        List<XmlTransition> dorTrans = new ArrayList<XmlTransition>();

        /*
         * if we should consider all surrounding doors, just loop
         * through all transitions, otherwise only loop through the
         * transitions adjacent to the current room
         */
        Iterator<Integer> transItr;

        // Without a current room the search falls back to all transitions, even when roomOnly is
        // set.
        if (roomOnly && curRoom != null) {
            transItr = curRoom.getTransitions().iterator();
        } else {
            transItr = transitions.keySet().iterator();
        }

        /*
         * select all transition with matching type in viewRange
         */
        while (transItr.hasNext()) {
            Integer i = transItr.next();
            XmlTransition cT = transitions.get(i);

            // Both the type and the view range must match before the height check is applied.
            if (cT.getType() == type && (cT.getMinDistance(pos) <= viewRange)) {

                /*
                 * only consider transitions where vertical distance does not exceed 1.0 m
                 */
                if (pos.z <= cT.getHeightLevel() + StaticDataModel.DEFAULT_INTERVAL_3D &&
                        pos.z >= cT.getHeightLevel() - StaticDataModel.DEFAULT_INTERVAL_3D) {
                    dorTrans.add(cT);
                    log.debug("transition: " + cT.getLabel() + "  " + cT.getMinDistance(pos));
                }
            }
        }

        return dorTrans;
    }

    /**
     * get the list of all objects whose id matches the id listed in a given id list
     * @param listOfIds the list of ids (of the objects to return)
     * @param objectList the list of objects (to return a subset of)
     * @return list of all objects of objectList with matching ids in idList
     */
    public static <E extends XmlEntity> List<E> getAsObjectList(Collection<Integer> listOfIds, Map<Integer, E> objectList) {
        List<E> result = new ArrayList<E>();

        for (Integer id : listOfIds) {

            // IDs of zero or below are skipped, and IDs without an entry in the map are silently
            // dropped.
            if (id > 0) {

                E element = objectList.get(id);
                log.debug("id to object: " + id + " -> " + element);
                if (element != null) {
                    result.add(element);
                }
            }
        }
        return result;
    }
}
