/*
 * Loads one floor from two linked XML files. The first is a semantic file whose floor object
 * yields the building designation, the rooms with their contained areas, and the name of a graphic
 * file. The second is that graphic file, whose line, polyline, arc and holed polygon elements
 * become shapes grouped by layer. load times the work and hands it to loadSingleFile, which runs
 * the semantic stage before the geometry stage, because the geometry stage reads the graphic file
 * path that the semantic stage stores in the shared MigrosParserResult. Each stage catches its own
 * exceptions, so a failure shows up only in the result's success flag and the log, and every
 * coordinate and length read is divided by 1000.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.XmlArc;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlEllipse;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolyLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolygon;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MigrosParser {

    /**
     * Divisor applied to every coordinate and length read from either file, so a value of 2500
     * becomes 2.5; angles are never divided by it.
     */
    private static final int MILLI_METER_IN_METER = 1000;
    private final static Logger log = Logger.getLogger(MigrosParser.class);

    /**
     * Returns the filled result, or null only when an AssertionError escapes loading, since
     * exceptions from either stage are already caught in loadSingleFile. The logged duration uses
     * integer division, so 1999 ms prints as 1 second.
     */
    public MigrosParserResult load(File file) throws Exception {
        MigrosParserResult result = null;
        try {
            long start = System.currentTimeMillis();
            log.info("start loading file...");
            result = loadSingleFile(file);
            log.info("file loaded within "
                    + (System.currentTimeMillis() - start) / 1000
                    + " second(s)");
        } catch (AssertionError e) {
            log.error("Assertion conflict! ", e);
        }
        return result;
    }

    private MigrosParserResult loadSingleFile(File file) throws Exception {
        MigrosParserResult result = new MigrosParserResult();
        boolean success, geometrySuccess;
        // Both flags start false, so a stage that throws leaves its flag false and the result
        // reports failure.
        success = geometrySuccess = false;
        try {
            success = loadSemantics(file, result);
        } catch (Exception e) {
            log.error("Couldn't handle semantic File! ", e);
        }
        // The geometry stage runs even when the semantic stage failed; if the graphic file path
        // was never set, parsing it throws and the exception is logged here.
        try {
            loadGeometry(result);
            geometrySuccess = true;
        } catch (Exception e) {
            log.error("Couldn't handle geometry File! ", e);
        }

        // Loaded only when the semantic parse returned true and the geometry parse finished
        // without throwing.
        result.setSuccessfullLoaded(success && geometrySuccess);
        return result;
    }

    private boolean loadSemantics(File file, MigrosParserResult result) throws Exception {
        Document doc;
        String attribute;
        // A relative file is made absolute first so that getParent below returns its directory;
        // for a bare file name getParent would be null and the graphic file would resolve against
        // the working directory.
        if (!file.isAbsolute()) {
            file = file.getAbsoluteFile();
        }
        log.debug("file to parse: " + file);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // A parse failure is reported as false instead of thrown; a failed parser setup above does
        // throw, and loadSingleFile catches it.
        try {
            doc = db.parse(file);
        } catch (Exception e) {
            log.error("Couldn't read XML Semantic FILE! ", e);
            return false;
        }
        Element rootNode = doc.getDocumentElement();
        log.debug("root node name: " + rootNode.getNodeName());
        XPath path = XPathFactory.newInstance().newXPath();
        // The XPath is relative to the root element, so only a floor object under a direct
        // hierarchy child of the root is found; with none, floor is null, the next line throws,
        // and loadSingleFile logs a semantic failure.
        attribute = "hierarchy/object[@entitytype='Object.Floor.Floor']";
        Element floor = (Element) path.evaluate(attribute, rootNode,
                XPathConstants.NODE);

        // Only the first properties element below the floor is scanned; if several properties
        // carry the designation name, the last one wins.
        Element props = (Element) floor.getElementsByTagName("properties").item(0);
        NodeList propertyList = props.getElementsByTagName("property");
        for (int i = 0; i < propertyList.getLength(); i++) {
            log.trace(propertyList.item(i).getNodeName());
            NamedNodeMap attributes = propertyList.item(i).getAttributes();
            String name = attributes.getNamedItem("name").getTextContent();
            if (name.equals("f:^Building-Object.Designation")) {
                Node value = attributes.getNamedItem("value");
                result.setBuildingDesignation(value.getTextContent());
            }
        }
        // The ref of the first basegraphic element names the geometry file, which is resolved in
        // the directory of the semantic file, e.g. ref plan.xml next to /data/floor.xml gives
        // /data/plan.xml.
        Element basegraphic = (Element) floor.getElementsByTagName("basegraphic")
                .item(0);
        attribute = basegraphic.getAttribute("ref");
        result.setBasicGraphicFile(new File(file.getParent(), attribute));
        // Rooms are parsed after the designation is stored, because parseRoom copies it into every
        // room as the virtual floor id.
        try {
            parseSemantics(path, result, floor);
        } catch (Exception e) {
            log.error("Couldn't handle semantic-file. ", e);
            return false;
        }
        return true;
    }

    private static void loadGeometry(MigrosParserResult result)
            throws Exception {
        // Parses the graphic file recorded by loadSemantics, so it must run after that stage, then
        // walks the first elements element inside the first document element; if either is
        // missing, a null dereference throws and loadSingleFile catches it.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db;
        Document doc;
        db = dbf.newDocumentBuilder();
        doc = db.parse(result.getBasicGraphicFile());
        Element rootNode = doc.getDocumentElement();
        rootNode = (Element) rootNode.getElementsByTagName("document").item(0);
        Element el = (Element) rootNode.getElementsByTagName("elements").item(0);
        loadGeometrySubtree(result, el);
    }

    private static void loadGeometrySubtree(MigrosParserResult result, Node subTree)
            throws Exception {
        // Depth-first walk: the children of a node are visited only when checkNode did not consume
        // it, so the parts inside an added shape or a cell are never walked again here.
        if (!checkNode(result, subTree)) {
            NodeList list = subTree.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                loadGeometrySubtree(result, list.item(i));
            }
        }
        log.debug("Skipping node" + subTree.getNodeName());
    }

    /**
     * Returns true when a shape was added or a cell was walked here through its elements child,
     * so the caller does not descend into it again.
     */
    private static boolean checkNode(MigrosParserResult result, Node subTree) {
        // Stays null for any node name not listed below, so such nodes return false and get
        // descended into by the caller.
        ConvertableToShape shape = null;
        String nodeName = subTree.getNodeName();
        if ("line".equals(nodeName)) {
            shape = readLine(subTree);
        } else if ("polygon".equals(nodeName)) {
            // A polygon is kept only when it has a hole: the hole polygon is added first, then the
            // outer polygon below, both under the outer polygon's layer name. A polygon without a
            // hole becomes null here, so checkNode returns false and the walk descends into its
            // children.
            XmlPolygon polygon = readPolygon(subTree);
            shape = polygon;
            // TODO: more robust
            if (polygon.hasHolePolygon()) {
                result.addToLayer(polygon.getHolePolygon(), shape.getLayerName());
            } else {
                shape = null;
            }
        } else if ("arc".equals(nodeName)) {
            shape = readArc(subTree);
        } else if ("polyline".equals(nodeName)) {
            shape = readPolyLine(subTree);
        } else if ("cell".equals(nodeName)) {
            // Only direct children named elements are scanned, and each of their children goes
            // straight to checkNode rather than through loadGeometrySubtree, so nested cells are
            // followed but other non-shape wrappers inside a cell are not descended into.
            NodeList list = subTree.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeName().equals("elements")) {
                    NodeList c_node = node.getChildNodes();
                    for (int j = 0; j < c_node.getLength(); j++) {
                        checkNode(result, c_node.item(j));
                    }
                }
            }
            // True even when the cell held no shapes, so loadGeometrySubtree never walks a cell's
            // children on its own.
            return true;
        }
        if (shape != null) {
            // Every shape added here is marked unfilled and filed under its own layer name; the
            // hole polygon added above does not get this call.
            shape.setFillShape(false);
            result.addToLayer(shape, shape.getLayerName());
            return true;
        }
        return false;
    }

    /**
     * Builds an ellipse: start, end and rotation angles keep their read values, while both radii
     * and the center are divided by 1000, e.g. radiusx 1500 gives 1.5. Layer and rgb color come
     * from the first layer and color descendants, and a missing element or empty number attribute
     * throws.
     */
    @SuppressWarnings("unused")
    private static ConvertableToShape readEllipse(Node subTree) {
        Element element = (Element) subTree;
        String layer = element.getElementsByTagName("layer").item(0).getTextContent();
        double startAngle = Double.parseDouble(element.getAttribute("startangle"));
        double endAngle = Double.parseDouble(element.getAttribute("endangle"));
        double radiusX = Double.parseDouble(element.getAttribute("radiusx")) / MILLI_METER_IN_METER;
        double radiusY = Double.parseDouble(element.getAttribute("radiusy")) / MILLI_METER_IN_METER;
        double rotAngle = Double.parseDouble(element.getAttribute("rotangle"));
        NamedNodeMap anglePoint = element.getElementsByTagName("center").item(0).getAttributes();
        double x = Double.parseDouble(anglePoint.getNamedItem("x").getTextContent());
        double y = Double.parseDouble(anglePoint.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;
        // x is divided when the vector is built and y when it was parsed, so each is divided
        // exactly once.
        Vector2D vector = new Vector2D(x / MILLI_METER_IN_METER, y);
        XmlEllipse ellipse = new XmlEllipse(startAngle, endAngle, radiusX, radiusY, rotAngle, vector);
        ellipse.setLayer(layer);
        String colorCode = element.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb").getTextContent();
        ellipse.setColor(colorCode);
        return ellipse;
    }

    /**
     * Collects points in document order from the first points element, keeping only children named
     * point so text nodes between them are skipped. x and y are taken as the first and second
     * attribute by position, not by name, and each is divided by 1000.
     */
    private static XmlPolyLine readPolyLine(Node subTree) {
        Element element = (Element) subTree;
        XmlPolyLine xmlPolyLine = new XmlPolyLine();
        String layer = element.getElementsByTagName("layer").item(0).getTextContent();
        xmlPolyLine.setLayer(layer);
        NodeList points = element.getElementsByTagName("points").item(0).getChildNodes();
        for (int i = 0; i < points.getLength(); i++) {
            Node point = points.item(i);
            if (point.getNodeName().equals("point")) {
                String x = point.getAttributes().item(0).getNodeValue();
                String y = point.getAttributes().item(1).getNodeValue();
                xmlPolyLine.addPoint(
                        Double.parseDouble(x) / MILLI_METER_IN_METER,
                        Double.parseDouble(y) / MILLI_METER_IN_METER);
            }
        }
        String colorCode = element.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb").getTextContent();
        xmlPolyLine.setColor(colorCode);
        return xmlPolyLine;
    }

    /**
     * Builds an arc the same way as readEllipse: angles and angularsize are used as read, while
     * radius and center are divided by 1000, e.g. radius 800 gives 0.8.
     */
    private static XmlArc readArc(Node subTree) {
        Element element = (Element) subTree;
        String layer = element.getElementsByTagName("layer").item(0).getTextContent();
        double startAngle = Double.parseDouble(element.getAttribute("startangle"));
        double endAngle = Double.parseDouble(element.getAttribute("endangle"));
        double radius = Double.parseDouble(element.getAttribute("radius")) / MILLI_METER_IN_METER;
        double angularsize = Double.parseDouble(element.getAttribute("angularsize"));
        NamedNodeMap anglePoint = element.getElementsByTagName("center").item(0).getAttributes();
        double x = Double.parseDouble(anglePoint.getNamedItem("x").getTextContent());
        double y = Double.parseDouble(anglePoint.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;
        Vector2D vector = new Vector2D(x / MILLI_METER_IN_METER, y);
        XmlArc xmlArc = new XmlArc(startAngle, endAngle, radius, angularsize, vector);
        xmlArc.setLayer(layer);
        String colorCode = element.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb").getTextContent();
        xmlArc.setColor(colorCode);
        return xmlArc;
    }

    /**
     * Reads the outer ring from the first points element and hole points from the holes element,
     * taking x and y by attribute position and dividing each by 1000.
     */
    private static XmlPolygon readPolygon(Node subTree) {
        Element element = (Element) subTree;
        XmlPolygon poly = new XmlPolygon();
        String getLayer = element.getElementsByTagName("layer").item(0).getTextContent();
        // This color text is replaced further down by the color element's rgb attribute, so only
        // the rgb value remains on the polygon.
        String getColor = element.getElementsByTagName("color").item(0).getTextContent();
        poly.setLayer(getLayer);
        poly.setColor(getColor);
        NodeList points = element.getElementsByTagName("points").item(0).getChildNodes();
        // Every element child of points is taken as a point, with no name check as in readPolyLine.
        for (int i = 0; i < points.getLength(); i++) {
            if (points.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String x = points.item(i).getAttributes().item(0).getNodeValue();
            String y = points.item(i).getAttributes().item(1).getNodeValue();
            poly.addPoint(
                    Double.parseDouble(x) / MILLI_METER_IN_METER,
                    Double.parseDouble(y) / MILLI_METER_IN_METER);
        }
        // Add Holes
        NodeList holesNodeList = element.getElementsByTagName("holes");
        // The holes element is optional; without it no hole points are added.
        if (holesNodeList != null && holesNodeList.item(0) != null) {
            NodeList listOfHoles = holesNodeList.item(0).getChildNodes();
            Node hole = listOfHoles.item(0);
            // Skips leading text or comment nodes to reach the first element child of holes.
            while (hole != null && hole.getNodeType() != Node.ELEMENT_NODE) {
                hole = hole.getNextSibling();
            }
            if (hole != null) {
                // Only the first element child of holes supplies hole points, so a polygon can
                // carry at most one hole here.
                NodeList holeNodes = hole.getChildNodes();
                for (int i = 0; i < holeNodes.getLength(); i++) {
                    if (holeNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    String x = holeNodes.item(i).getAttributes().item(0).getNodeValue();
                    String y = holeNodes.item(i).getAttributes().item(1).getNodeValue();
                    poly.addHolePoint(
                            Double.parseDouble(x) / MILLI_METER_IN_METER,
                            Double.parseDouble(y) / MILLI_METER_IN_METER);
                }
            }
        }
        String colorCode = element.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb").getTextContent();
        poly.setColor(colorCode);
        return poly;
    }

    /**
     * Reads start and end by their named x and y attributes and divides each by 1000, e.g. start x
     * 1000 and end x 3500 span 1.0 to 3.5 on x.
     */
    private static XmlLine readLine(Node subTree) {
        Element element = (Element) subTree;
        NamedNodeMap startPoint = element.getElementsByTagName("start").item(0).getAttributes();
        double x0 = Double.parseDouble(startPoint.getNamedItem("x").getTextContent()) / MILLI_METER_IN_METER;
        double y0 = Double.parseDouble(startPoint.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;
        NamedNodeMap endPoint = element.getElementsByTagName("end").item(0).getAttributes();
        double x1 = Double.parseDouble(endPoint.getNamedItem("x").getTextContent()) / MILLI_METER_IN_METER;
        double y1 = Double.parseDouble(endPoint.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;
        XmlLine xmlLine = new XmlLine(x0, y0, x1, y1);
        xmlLine.setLayer(element.getElementsByTagName("layer").item(0).getTextContent());
        String colorCode = element.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb").getTextContent();
        xmlLine.setColor(colorCode);
        return xmlLine;
    }

    /**
     * The XPath is evaluated relative to the floor element, so only space objects that are direct
     * children of the floor become rooms; each one goes to parseRoom in document order.
     */
    private static void parseSemantics(XPath path, MigrosParserResult result, Node node)
            throws Exception {
        String attribute = "object[@entitytype='Object.Space.Space']";
        NodeList roomNodes = (NodeList) path.evaluate(attribute, node,
                XPathConstants.NODESET);
        for (int i = 0; i < roomNodes.getLength(); i++) {
            parseRoom(path, result, roomNodes.item(i));
        }
    }

    /**
     * Fills a room from its properties and outline, stores it, then adds each area object found
     * below it. The room falls back to the result's floor level when it has no height of its own,
     * and the room's height in turn becomes the fallback for its areas.
     */
    private static void parseRoom(XPath path, MigrosParserResult result, Node node)
            throws Exception {
        String attribute;
        XmlRoom room = new XmlRoom();
        getXmlEntityAttributes(path, node, room, result, result.getFloorLevel());
        String floorId = result.getBuildingDesignation();
        // An absent or empty building designation gives every room the virtual floor id Floor.
        if (floorId == null || floorId.isEmpty()) {
            floorId = "Floor";
        }
        room.setVirtualFloorId(floorId);
        Double height = room.getHeightLevel();
        // A room whose id is -1 is neither stored nor searched for areas; a repeated id replaces
        // the earlier room in the result's map.
        if (room.getId() != -1) {
            result.putRoom(room.getId(), room);
            Element roomNode = (Element) node;
            // getElementsByTagName searches all descendants, so area objects at any depth below
            // the room are found; objects without an entitytype or of another type are skipped.
            NodeList areaNodes = roomNode.getElementsByTagName("object");
            for (int i = 0; i < areaNodes.getLength(); i++) {
                Element obj = (Element) areaNodes.item(i);
                if (!obj.hasAttribute("entitytype")) {
                    continue;
                }
                attribute = obj.getAttribute("entitytype");
                if (!"Object.Area.Area".equals(attribute)) {
                    continue;
                }
                XmlArea area = new XmlArea();
                area = getXmlEntityAttributes(path, obj, area, result, height);
                // An area is kept only with an id other than -1; it is keyed by OID in the result
                // but by id in the room.
                if (area.getId() != -1) {
                    area = parseAreaAttributes(obj, area);
                    result.putArea(area.getOID(), area);
                    room.addContainedArea(area.getId(), area);
                }
            }
        }
    }

    /**
     * Shared by rooms and areas: reads id, label, designation and the entity's own height property
     * from the first properties element, then the outline from the first polygon of the first
     * graphic element. An empty height is ignored and the given fallback is used, e.g. a room with
     * height '' on a floor level of 0.0 gets 0.0. A non-numeric Object.Id throws
     * NumberFormatException, which stops the remaining rooms and makes loadSemantics return false.
     */
    private static <E extends XmlEntity> E getXmlEntityAttributes(XPath path,
                                                                  Node node, E room, MigrosParserResult result,
                                                                  Double roomHeight) {
        Element roomNode = (Element) node;
        Element props = (Element) roomNode.getElementsByTagName("properties").item(0);
        NodeList propertyList = props.getElementsByTagName("property");
        for (int i = 0; i < propertyList.getLength(); i++) {
            log.trace(propertyList.item(i).getNodeName());
            NamedNodeMap attributes = propertyList.item(i).getAttributes();
            String name = attributes.getNamedItem("name").getTextContent();
            if (name.equals("Object.Id")) {
                int id = Integer.parseInt(attributes.getNamedItem("value").getTextContent());
                log.trace("Object-ID: " + id);
                room.setId(id);
            } else if (name.equals("Object.Label")) {
                room.setLabel(attributes.getNamedItem("value").getTextContent());
            } else if (name.equals("Object.Designation")) {
                room.setDesignation(attributes.getNamedItem("value").getTextContent());
            } else if (name.equals(room.getHeightPropertyName())) {
                String heightLevel = attributes.getNamedItem("value").getTextContent();
                if (heightLevel.isEmpty() == false) {
                    room.setHeightLevel((Double.parseDouble(heightLevel)));
                }
            }
        }
        if (room.getHeightLevel() == null) {
            room.setHeightLevel(roomHeight);
        }
        room.setPoints(getPolyPoints(path, (Element) ((Element) roomNode
                .getElementsByTagName("graphic").item(0)).getElementsByTagName(
                "polygon").item(0)));
        return room;
    }

    /**
     * Adds the properties specific to areas: OID and parent as integers, Object.Area.StdInt36 as
     * the type, and a non-empty designation as the label, replacing any label from Object.Label.
     * An empty type or designation leaves the earlier value, but an empty OID or parent throws
     * NumberFormatException.
     */
    private static XmlArea parseAreaAttributes(Element node, XmlArea area) {
        Element props = (Element) node.getElementsByTagName("properties").item(0);
        NodeList propertyList = props.getElementsByTagName("property");
        for (int i = 0; i < propertyList.getLength(); i++) {
            log.trace(propertyList.item(i).getNodeName());
            NamedNodeMap attributes = propertyList.item(i).getAttributes();
            String name = attributes.getNamedItem("name").getTextContent();
            if (name.equals("Object.OID")) {
                int oid = Integer.parseInt(attributes.getNamedItem("value").getTextContent());
                area.setOID(oid);
            } else if (name.equals("Object.IdParent")) {
                int parent = Integer.parseInt(attributes.getNamedItem("value").getTextContent());
                area.setParent(parent);
            } else if (name.equals("Object.Area.StdInt36")) {
                String type = attributes.getNamedItem("value").getTextContent();
                if (type.isEmpty() == false) {
                    area.setType(Integer.parseInt(type));
                }
            } else if (name.equals("Object.Designation")) {
                String designation = attributes.getNamedItem("value").getTextContent();
                if (designation.isEmpty() == false) {
                    area.setLabel(designation);
                }
            }
        }
        return area;
    }

    /**
     * Returns the points of the first points element in document order, reading x and y by name
     * and dividing by 1000, e.g. x 12345 and y 500 give (12.345, 0.5); an empty points element
     * gives an empty list.
     */
    private static ArrayList<Vector2D> getPolyPoints(XPath path, Element node) {
        ArrayList<Vector2D> list = new ArrayList<Vector2D>();
        Element points = (Element) node.getElementsByTagName("points").item(0);
        NodeList pointList = points.getElementsByTagName("point");
        for (int i = 0; i < pointList.getLength(); i++) {
            NamedNodeMap attributes = pointList.item(i).getAttributes();
            double x = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / MILLI_METER_IN_METER;
            double y = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;
            Vector2D vector = new Vector2D(x, y);
            list.add(vector);
        }
        return list;
    }

}
