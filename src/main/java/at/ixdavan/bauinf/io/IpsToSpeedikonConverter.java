/*
 * Converts the first building of an IPS region into one ParserResult per floor, holding XmlAreas,
 * XmlRooms and XmlTransitions. For each floor, convert first converts every area into allAreas,
 * then groups areas into rooms by the room id stored as their parent, then turns the floor's
 * line-pair connections into thin transition rectangles. After all floors are done,
 * insertGlobalTransitions adds each connection between floors to the results of both floors. The
 * transitions field is the map that createXMLTransition writes extra transitions into, so callers
 * set or swap it before each call. Transition ids and room ids come from counters on the instance
 * that are never reset.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * @todo
 *  - compute a proper heightLevel for the transitions
 *
 */
public class IpsToSpeedikonConverter {

  /**
   * Full width of the thin rectangle drawn around a transition line; createTransPoly offsets half
   * of it to each side of the line.
   */
  private static final double TRANSITION_WIDTH = 0.00001;
  /**
   * Map that transitions are currently written into; convert replaces it per floor and
   * insertGlobalTransitions swaps it for a while, because createXMLTransition puts extra
   * transitions here directly.
   */
  private TreeMap<Integer, XmlTransition> transitions;
  /**
   * Shared counter for transition ids across all floors and the inter-floor pass; it is never
   * reset, so a second convert call continues the numbering.
   */
  private int uniqueTransitionID = 0;
  /**
   * Every converted area of every floor, keyed by area id; createXmlRooms reads each area's
   * XmlArea and parent room id from here.
   */
  private TreeMap<Integer, XmlArea> allAreas = new TreeMap<>();
  /**
   * One room id per non-empty room label, kept across all floors, so equally labeled areas on
   * different floors share a room id.
   */
  private TreeMap<String, Integer> roomLabelToId = new TreeMap<>();
  /**
   * Next room id to hand out; room ids start at 1.
   */
  private int currentMaxRoomLabelId = 1;
  private List<Connection> connectionsBetweenFloors;
  private Region ipsRegion;

  public IpsToSpeedikonConverter(Region regionColl) {
    super();
    // Connections between floors are read from the first building only, as convert also converts
    // only that building's floors.
    this.connectionsBetweenFloors = regionColl.getChildren().get(0).getConnections();
    this.ipsRegion = regionColl;
  }

  public ArrayList<ParserResult> convert() {
    ArrayList<ParserResult> resultList = new ArrayList<>();
    List<Floor> floorsToConvert = ipsRegion.getChildren().get(0).getChildren();  // TODO select multiple buildings?
    for (Floor floor : floorsToConvert) {
      TreeMap<Integer, XmlArea> areas = new TreeMap<>();
      // A fresh map per floor, because createXMLTransition writes into this field and the map ends
      // up in this floor's result.
      transitions = new TreeMap<>();
      ParserResult parserResult = new ParserResult();
      Double mostOccuringHeight = floor.getMostOccuringHeight();
      // A floor without a most-occurring height gets floor level 0.
      double floorlevel = mostOccuringHeight == null ? 0 : mostOccuringHeight;
      TreeMap<Integer, XmlRoom> rooms = new TreeMap<>();
      for (Area ipsArea : floor.getChildren()) {
        // All areas of the floor are converted before rooms are built, because createXmlRooms
        // looks every area up in allAreas.
        XmlArea newArea = convertIpsAreaToXmlArea(ipsArea);
        allAreas.put(ipsArea.getId(), newArea);
        areas.put(ipsArea.getId(), newArea);
      }
      rooms = createXmlRooms(floor.getChildren());
      createXmlTransitions(floor.getConnections(), floor.getChildren());
      parserResult.setFloorLevel(floorlevel);
      parserResult.setFloor(floor);
      parserResult.setAreas(areas);
      parserResult.setRooms(rooms);
      parserResult.setTransitions(transitions);
      resultList.add(parserResult);
    }
    // Runs only after every floor has a result, since each inter-floor transition is added to the
    // results of both floors, found by position.
    insertGlobalTransitions(resultList);
    return resultList;
  }

  /**
   * Areas with the same parent room id are merged into one room by splicing their outlines with
   * addPoints, and connected areas sharing a non-empty room label are pulled into the same room.
   * The room's height level is set only by the area that creates it, and only when that area has a
   * uniform height.
   */
  private TreeMap<Integer, XmlRoom> createXmlRooms(List<Area> areas) {
    TreeMap<Integer, XmlRoom> rooms = new TreeMap<>();
    // Sorts the caller's list in place by ascending id, so areas are merged in the same order
    // whatever order they came in.
    Collections.sort(areas, new AreaComparator());
    for (Area area : areas) {
      // The area with this id is left out of every room.
      if (area.getId() == 5206329) {
        continue;
      }
      XmlArea xmlArea = allAreas.get(area.getId());
      int parent = xmlArea.getParent();
      XmlRoom room;
      // A later area whose parent already has a room extends that room's outline instead of
      // starting a new room.
      if (rooms.containsKey(parent)) {
        room = rooms.get(parent);
        if (!room.getContainedAreas().containsKey(area.getId())) {  // Forbid duplicates
          room.setPoints(addPoints(room.getPoints(), xmlArea.getPoints()));
        }
      } else {
        room = new XmlRoom();
        room.setId(parent);
        room.setPoints(xmlArea.getPoints());
        if (xmlArea.hasUniformHeightLevel()) {
          room.setHeightLevel(xmlArea.getHeightLevel());
        }
      }
      // An area already pulled in earlier as a connected area is only registered again here; the
      // check above keeps its outline from being appended twice.
      room.addContainedArea(area.getId(), xmlArea);
      // Connected areas with the same non-empty room label join this room once and add their
      // outline as well.
      for (Area connArea : area.getConnectedAreas()) {
        if (!area.getRoomLabel().equals(connArea.getRoomLabel()) || area.getRoomLabel().isEmpty()
            || room.getContainedAreas().containsKey(connArea.getId())) {
          continue;
        }
        XmlArea connXmlArea = allAreas.get(connArea.getId());
        room.addContainedArea(connXmlArea.getId(), connXmlArea);
        room.setPoints(addPoints(room.getPoints(), connXmlArea.getPoints()));
      }
      rooms.put(parent, room);
    }
    return rooms;
  }

  /**
   * Adds each transition between two floors to the results of both connected floors.
   */
  private void insertGlobalTransitions(ArrayList<ParserResult> result) {
    for (Connection connection : connectionsBetweenFloors) {
      for (Connection.LinePair linePair : connection) {
        NodeId id1 = linePair.line1.getNodeId();
        NodeId id2 = linePair.line2.getNodeId();
        NodeId floorID1 = id1.getAncestorId(IPSNodeType.FLOOR);
        NodeId floorID2 = id2.getAncestorId(IPSNodeType.FLOOR);
        // The last segment of each floor ancestor id serves both as child position in the first
        // building and as index into the results, so these positions must match the order in which
        // convert added the results.
        int absPos = extractID(floorID1);
        int absPos2 = extractID(floorID2);
        List<Area> areas = ipsRegion.getChildren().get(0).getChild(absPos).getChildren();
        areas.addAll(ipsRegion.getChildren().get(0).getChild(absPos2).getChildren());
        // The field is swapped for an empty map so that any extra transitions createXMLTransition
        // adds for this pair can be copied into both floors; the floor map is restored afterwards.
        TreeMap<Integer, XmlTransition> floorTransitions = transitions;
        transitions = new TreeMap<>();
        XmlTransition newXMLTrans = createXMLTransition(linePair, areas);
        // Extra transitions created for the pair go into both floors' maps as well.
        result.get(absPos).getTransitions().putAll(transitions);
        result.get(absPos2).getTransitions().putAll(transitions);
        transitions = floorTransitions;
        // The pair's own transition already received the current uniqueTransitionID as its id,
        // after any extras took earlier ids, so it is stored under that same key before the
        // counter advances.
        result.get(absPos).getTransitions().put(uniqueTransitionID, newXMLTrans);
        result.get(absPos2).getTransitions().put(uniqueTransitionID, newXMLTrans);
        uniqueTransitionID++;
      }
    }
  }

  /**
   * Each line pair becomes one transition stored under its own id; incrementing after each put
   * keeps keys and ids equal.
   */
  private void createXmlTransitions(List<Connection> connections, List<Area> areas) {
    for (Connection connection : connections) {
      for (Connection.LinePair pair : connection) {
        XmlTransition transition = createXMLTransition(pair, areas);
        transitions.put(uniqueTransitionID, transition);
        uniqueTransitionID++;
      }
    }
  }

  /**
   * The owning areas of both lines are found by the last segment of their area ancestor ids, the
   * label joins both area labels with an underscore, and the outline is a thin rectangle around
   * line1. Both areas must be in the given list and line1 must be among area1's connected lines;
   * otherwise a lookup returns null and a NullPointerException follows.
   */
  private XmlTransition createXMLTransition(Connection.LinePair linePair, List<Area> areas) {

    XmlTransition newXmlTrans = new XmlTransition();
    newXmlTrans.setType(getTransitionType(linePair));
    NodeId id1 = linePair.line1.getNodeId();
    NodeId id2 = linePair.line2.getNodeId();
    NodeId areaID1 = id1.getAncestorId(IPSNodeType.AREA);
    NodeId areaID2 = id2.getAncestorId(IPSNodeType.AREA);
    int areaPos1 = extractID(areaID1);
    int areaPos2 = extractID(areaID2);
    Area area1 = getArea(areas, areaPos1);
    Area area2 = getArea(areas, areaPos2);
    newXmlTrans.setLabel(area1.getLabel() + "_" + area2.getLabel());
    newXmlTrans.setArea1OID(area1.getId());
    newXmlTrans.setArea2OID(area2.getId());
    // Height level by area types: two flat areas take area1's height, a ramp next to a flat area
    // takes the flat area's height in either order, and two ramps take the first defined line
    // height of area2; any other combination sets no height level.
    if (area1.getAreaType().equals(Area.AreaType.FLAT) && area2.getAreaType().equals(Area.AreaType.FLAT)) {
      newXmlTrans.setHeightLevel(area1.getHeight());
    } else if (area1.getAreaType().equals(Area.AreaType.RAMP) && area2.getAreaType().equals(Area.AreaType.FLAT)) {
      newXmlTrans.setHeightLevel(area2.getHeight());
      // For ramps with these labels an extra transition from the ramp to free space, with area 2
      // OID 0, is added at a fixed height and with the same outline as the main transition.
      if (area1.getLabel().equals("128_b") || area1.getLabel().equals("129_a") || area1.getLabel().equals("329_a_b")) {
        XmlTransition newXmlTrans2 = new XmlTransition();
        newXmlTrans2.setType(getTransitionType(linePair));
        // The extra transition takes the current id and advances the counter, so the main
        // transition below gets the next id.
        newXmlTrans2.setId(uniqueTransitionID);
        newXmlTrans2.setLabel(area1.getLabel() + "_1");
        newXmlTrans2.setArea1OID(area1.getId());
        newXmlTrans2.setArea2OID(0);
        newXmlTrans2.setToFreeSpace(true);
        if (area1.getLabel().equals("329_a_b")) {
          newXmlTrans2.setHeightLevel(11.61);
        } else {
          newXmlTrans2.setHeightLevel(0.61);
        }

        List<Vector2D> transPoly = createTransPoly(getCurrentLine(area1.getConnectedLines(), id1));

        newXmlTrans2.setPoints(transPoly);
        transitions.put(uniqueTransitionID, newXmlTrans2);
        uniqueTransitionID++;
      }

    } else if (area1.getAreaType().equals(Area.AreaType.FLAT) && area2.getAreaType().equals(Area.AreaType.RAMP)) {
      newXmlTrans.setHeightLevel(area1.getHeight());
    } else if (area1.getAreaType() == Area.AreaType.RAMP && area2.getAreaType() == Area.AreaType.RAMP) {
      double upperHeight;
      double[] heights = getUpperAndLowerHeight(area1.getConnectedLines(), area2.getConnectedLines());
      upperHeight = heights[1];
      newXmlTrans.setHeightLevel(upperHeight);
    }
    // Set only at this point, so the id comes after any extra transition created above; callers
    // store the transition under this same value and then increment.
    newXmlTrans.setId(uniqueTransitionID);
    List<Vector2D> transPoly = createTransPoly(getCurrentLine(area1.getConnectedLines(), id1));
    newXmlTrans.setPoints(transPoly);

    return newXmlTrans;
  }

  /**
   * Returns the first defined line height of the first area at [0] and of the second area at [1];
   * 0 where no line has a height.
   */
  private double[] getUpperAndLowerHeight(List<Line> area1Lines, List<Line> area2Lines) {
    double h1 = 0;
    double h2 = 0;
    for (Line line : area1Lines) {
      if (!Double.isNaN(line.getHeight())) {
        h1 = line.getHeight();
        break;
      }
    }
    for (Line line : area2Lines) {
      if (!Double.isNaN(line.getHeight())) {
        h2 = line.getHeight();
        break;
      }
    }
    return new double[]{h1, h2};
  }

  /**
   * Linear search by id; returns null when no area matches.
   */
  private Area getArea(List<Area> areas, int id) {
    for (Area area : areas) {
      if (area.getId().equals(id)) {
        return area;
      }
    }
    return null;
  }

  /**
   * Finds the line whose node id equals the given one; returns null when none matches.
   */
  private Line getCurrentLine(List<Line> lines, NodeId id) {
    for (Line line : lines) {
      if (line.getNodeId().equals(id)) {
        return line;
      }
    }
    return null;
  }

  /**
   * Parses the text after the last dot of the id's string form as an int, so a string ending in
   * ".7" gives 7; with no dot the whole string is parsed, and a non-numeric tail throws
   * NumberFormatException.
   */
  private int extractID(NodeId childID) {
    String id = childID.toString();
    return Integer.parseInt(id.substring(id.lastIndexOf(".") + 1, id.length()));
  }

  /**
   * Maps the pair type to the matching XmlTransition constant; any type other than glue, door or
   * window throws IllegalArgumentException.
   */
  private int getTransitionType(Connection.LinePair linePair) {
    switch (linePair.type) {
      case GLUE:
        return XmlTransition.WITHOUT_DOOR;
      case DOOR:
        return XmlTransition.WITH_DOOR;
      case WINDOW:
        return XmlTransition.WINDOW;
      default:
        throw new IllegalArgumentException("Pair has unknown type: " + linePair.type);
    }
  }

  /**
   * The four corners are ordered p1+n, p1−n, p2−n, p2+n, where n is the half-width normal. A
   * zero-length line normalizes a zero vector.
   */
  private List<Vector2D> createTransPoly(Line currentLine) {
    List<Vector2D> transPoly = new ArrayList<>();
    Vector2D p1 = currentLine.getP1().asVector();
    Vector2D p2 = currentLine.getP2().asVector();
    Vector2D vecAlongLine = p2.createSubtracted(p1).normalize().scale(TRANSITION_WIDTH / 2);
    // Turning the scaled direction by 90 degrees clockwise gives the half-width offset n.
    Vector2D vecAlongLinePerpendicular = new Vector2D(vecAlongLine.y, -vecAlongLine.x);
    // Example: line (0,0) to (2,0) gives direction (1,0) scaled to 0.000005, n = (0, -0.000005),
    // and corners (0, -0.000005), (0, 0.000005), (2, 0.000005), (2, -0.000005).
    transPoly.add(p1.createAdded(vecAlongLinePerpendicular));
    transPoly.add(p1.createSubtracted(vecAlongLinePerpendicular));
    transPoly.add(p2.createSubtracted(vecAlongLinePerpendicular));
    transPoly.add(p2.createAdded(vecAlongLinePerpendicular));
    return transPoly;
  }

  /**
   * Wraps both outlines in Polygon2D and splices the second into the first with attachPolygon.
   */
  private List<Vector2D> addPoints(List<Vector2D> points1, List<Vector2D> points2) {
    List<Vector2D> resultPoints = new ArrayList<>();
    return attachPolygon(new Polygon2D(points1), new Polygon2D(points2)).getPoints();
  }

  /**
   * Uses the start point of each edge as the vertex list of each polygon, then inserts the right
   * polygon's vertices, rotated to begin at the first shared vertex, in front of that vertex in
   * the left list.
   */
  private Polygon2D attachPolygon(Polygon2D leftPoly, Polygon2D rightPoly) {
    List<Line2D> leftLines = leftPoly.getLines();
    List<Line2D> rightLines = rightPoly.getLines();
    List<Vector2D> leftPoints = new ArrayList<>();
    for (Line2D line : leftLines) {
      leftPoints.add(line.p1());
    }
    List<Vector2D> rightPoints = new ArrayList<>();
    for (Line2D line : rightLines) {
      rightPoints.add(line.p1());
    }
    // Counts the left vertices that come before the first one the right polygon also contains;
    // matches are found through List.contains, that is, by equals.
    int leftContains = 0;
    for (Vector2D pnt : leftPoints) {
      if (!rightPoints.contains(pnt)) {
        leftContains++;
        continue;
      }
      int rightConPos = rightPoints.indexOf(pnt);
      // Rotates the right vertices so that the shared vertex comes first.
      for (int i = 0; i < rightConPos; i++) {
        rightPoints.add(rightPoints.remove(0));
      }
      break;
    }
    // Example: left A,B,C,D and right X,C,Y share C at left index 2; right rotates to C,Y,X,
    // giving A,B,C,Y,X,C,D followed by the closing A. With no shared vertex, leftContains equals
    // the left size and the right vertices are appended at the end.
    leftPoints.addAll(leftContains, rightPoints);
    // Repeats the first vertex at the end to close the ring.
    leftPoints.add(leftPoints.get(0));
    // The left polygon is changed and returned; rightPoly itself is not modified.
    leftPoly.setPoints(leftPoints);
    return leftPoly;
  }

  /**
   * Only flat areas get a height level here; the type code depends on the area type, the parent is
   * the room id from getRoomId, and both id and OID are the IPS area id.
   */
  private XmlArea convertIpsAreaToXmlArea(Area ipsArea) {
    XmlArea result = new XmlArea();
    switch (ipsArea.getAreaType()) {
      case FLAT:
        result.setHeightLevel(ipsArea.getHeight());
        result.setType(XmlArea.SPACE);
        break;
      case VARYING_HEIGHT:
        result.setType(3);
        break;
      case RAMP:
        result.setType(XmlArea.RAMP);
        break;
      case FLAT_SURROUNDING_AREA:
        result.setType(5);
        break;
      case RAMP_MOVING:
        result.setType(4);
        break;
      case RAMP_SURROUNDING_AREA:
        result.setType(6);
        break;
    }
    result.setParent(getRoomId(ipsArea));
    result.setId(ipsArea.getId());
    result.setOID(ipsArea.getId());
    result.setLabel(ipsArea.getLabel());
    result.setPoints(ipsArea.createPoly().getPoints());
    return result;

  }

  /**
   * Equal non-empty labels share one id; each area with an empty label gets a fresh id and is
   * registered under that id's decimal string. Example: labels "A", "", "A" on a fresh converter
   * give 1, 2 (stored under "2") and 1.
   */
  private Integer getRoomId(Area ipsArea) {
    String roomLabel = ipsArea.getRoomLabel();
    Integer roomId;
    if (!roomLabel.isEmpty() && roomLabelToId.containsKey(roomLabel)) {
      roomId = roomLabelToId.get(roomLabel);
    } else {
      roomId = currentMaxRoomLabelId++;
      if (roomLabel.isEmpty()) {
        // unlabeled areas are registered under their new id
        roomLabel = Integer.toString(roomId);
      }
      roomLabelToId.put(roomLabel, roomId);
    }
    return roomId;
  }

  /**
   * Orders areas by ascending id, returning -1, 0 or 1 as the sign of the id difference.
   */
  private static class AreaComparator implements Comparator<Area> {

    @Override
    public int compare(Area area1, Area area2) {
      int id1 = area1.getId();
      int id2 = area2.getId();
      int diff = id1 - id2;
      return (int) Math.signum(diff);
    }
  }

}
