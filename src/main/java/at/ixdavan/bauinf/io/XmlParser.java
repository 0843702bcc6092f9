/*
 * Reads a floor plan from two XML files into a ParserResult. The first file describes the floor,
 * its rooms, areas and transitions. The second is a graphic file, named by the first, that holds
 * line geometry. loadSingleFile must run loadSemantics before loadGeometry, because the graphic
 * file path is stored in the result by the former and read back by the latter. The floor level
 * from the floor properties is the default height for rooms and transitions, and each room's
 * height is the default for its areas. Every coordinate is divided by 1000 on the way in.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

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

public class XmlParser {
	/**
	 * Divisor applied to every x and y read from polygon points and line ends, turning millimetres
	 * into metres, e.g. x="2500" becomes 2.5.
	 */
	public static final int MILLI_METER_IN_METER = 1000;
	private static final Logger log = Logger.getLogger(XmlParser.class);

	/**
	 * The order of the two calls matters: loadGeometry parses the file that loadSemantics stored
	 * through setBasicGraphicFile.
	 */
	static ParserResult loadSingleFile(File filePath) throws Exception {
		ParserResult result = new ParserResult();

		loadSemantics(filePath, result);
		loadGeometry(result);
		return result;
	}

	private static void loadSemantics(File filePath, ParserResult result) throws Exception {

		// An absolute path makes getParent() below return the directory of the semantic file, so
		// the graphic reference is resolved next to it.
		if (!filePath.isAbsolute()) {
			filePath = filePath.getAbsoluteFile();
		}
		log.debug("file to parse: " + filePath);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(filePath);
        Element semanticRoot = document.getDocumentElement();
        log.debug("root node name: " + semanticRoot.getNodeName());
        
        XPath xPath = XPathFactory.newInstance().newXPath();
		// Only the first floor object directly under hierarchy is used; any further floors in the
		// file are ignored.
		Element floorElement = (Element) xPath.evaluate("hierarchy/object[@entitytype='Object.Floor.Floor']", semanticRoot, XPathConstants.NODE);
		Element baseGraphicElement = (Element) floorElement.getElementsByTagName("basegraphic").item(0);
		String graphicRef = baseGraphicElement.getAttribute("ref");
		// The ref attribute is taken as a path relative to the semantic file's directory.
		result.setBasicGraphicFile(new File(filePath.getParent(), graphicRef));
		NodeList floorPropertyList = (NodeList) xPath.evaluate("properties/property", floorElement, XPathConstants.NODESET);
		// Floor properties are read before the rooms, because parseRoom and parseTransition take
		// result.getFloorLevel() as their default height.
		getFloorAttributes(result, floorPropertyList);
		
		parseSemantics(xPath, result, floorElement);
	}

	/**
	 * Both XPath expressions are relative to the floor node and match only its direct object
	 * children. All rooms are parsed before any transition.
	 */
	private static void parseSemantics(XPath xPath, ParserResult result, Node room) throws Exception {
		NodeList rooms = (NodeList) xPath.evaluate("object[@entitytype='Object.Space.Space']", room, XPathConstants.NODESET);
		for (int idx = 0; idx < rooms.getLength(); idx++) {
			parseRoom(xPath, result, rooms.item(idx));
		}
		
		NodeList transitions = (NodeList) xPath.evaluate("object[@entitytype='Object.Area.Intersection']", room, XPathConstants.NODESET);
		for (int idx = 0; idx < transitions.getLength(); idx++) {
			parseTransition(xPath, result, transitions.item(idx));
		}
	}

	private static void parseTransition(XPath xPath, ParserResult result, Node transition) {
		XmlTransition xmlTransition = getXmlEntityAttributes(xPath, transition, new XmlTransition(), result, result.getFloorLevel());
		// An id still equal to -1 after reading the properties means the entity is not stored, so
		// only its common attributes were parsed.
		if (xmlTransition.getId() != -1) {
			xmlTransition = getTransitionAttributes((Element) transition, xmlTransition);
			result.putTransition(xmlTransition.getId(), xmlTransition);
		}
	}

	/**
	 * Builds the room and then the areas found beneath it. Areas get the room's height as their
	 * default height instead of the floor level.
	 */
	private static void parseRoom(XPath xPath, ParserResult result, Node room) {
		XmlRoom xmlRoom = getXmlEntityAttributes(xPath, room, new XmlRoom(), result, result.getFloorLevel());
		Double heightLevel = xmlRoom.getHeightLevel();
		if (xmlRoom.getId() != -1) {
			result.putRoom(xmlRoom.getId(), xmlRoom);

			// getElementsByTagName searches all descendants, not just children, so the entitytype
			// check below picks the areas out of every nested object.
			NodeList areas = ((Element) room).getElementsByTagName("object");
			for (int iArea = 0; iArea < areas.getLength(); iArea++) {
				Element area = (Element) areas.item(iArea);
				if (area.hasAttribute("entitytype") &&
						"Object.Area.Area".equals(area.getAttribute("entitytype"))) {
					XmlArea xmlArea = getXmlEntityAttributes(xPath, area, new XmlArea(), result, heightLevel);
					if (xmlArea.getId() != -1) {
						xmlArea = parseAreaAttributes(area, xmlArea);
						// The area is keyed by its OID in the result but by its id inside the
						// room, so both maps must be kept in mind when looking areas up.
						result.putArea(xmlArea.getOID(), xmlArea);
						xmlRoom.addContainedArea(xmlArea.getId(), xmlArea);
					}
				}
			}

		}
	}

	private static void getFloorAttributes(ParserResult result, NodeList properties) {
        for (int propIdx = 0; propIdx < properties.getLength(); propIdx++) {
			log.trace(properties.item(propIdx).getNodeName());
			getFloorAttribute(result, properties.item(propIdx).getAttributes());
		}
	}

	/**
	 * Each property name is split into at most three parts, so "Object.Floor.Correction.X" gives
	 * "Object", "Floor" and "Correction.X". Only properties typed double and carrying a value
	 * attribute are considered, and unknown item names are passed over silently.
	 */
	private static void getFloorAttribute(ParserResult result, NamedNodeMap attributes) {
		Node nameNode = attributes.getNamedItem("name");
		Node typeNode = attributes.getNamedItem("type");
		Node valueNode = attributes.getNamedItem("value");
		String[] nameItems = nameNode.getNodeValue().split("\\.", 3);
		if (nameItems.length == 3 && "Object".equals(nameItems[0]) &&
				"Floor".equals(nameItems[1]) &&
				"double".equals(typeNode.getNodeValue()) && valueNode != null) {
			String item = nameItems[2];
			try {
				Double itemValue = Double.valueOf(valueNode.getNodeValue());
				if ("StdDbl01".equals(item)) {
					log.debug("parsed northDirection [degree]: " + itemValue);
					// The file gives the north direction in degrees; the result stores radians,
					// e.g. 90 becomes about 1.5708.
					result.setNorthDirection(GeometricToolkit.degreeToRadian(itemValue));
				} else if ("Level".equals(item)) {
					result.setFloorLevel(itemValue);
				} else if ("Correction.X".equals(item)) {
					result.setXCorrection(itemValue);
				} else if ("Correction.Y".equals(item)) {
					result.setYCorrection(itemValue);
				} else if ("Correction.Factor".equals(item)) {
					result.setCorrectionFactor(itemValue);
				}
			} catch (NumberFormatException e) {
				log.error("could not parse: name = '" + nameNode +
						"', type = '" + typeNode +
						"', value = '" + valueNode + "'", e);
			}
		}
	}

	/**
	 * Fills the fields shared by rooms, areas and transitions and returns the same object it was
	 * given, so callers keep the subtype. Which property holds the height is decided by the entity
	 * through getHeightPropertyName. Properties come from the first properties element below the
	 * node, in document order, so a repeated name overwrites the earlier value.
	 */
	private static <E extends XmlEntity> E getXmlEntityAttributes(XPath xPath, Node entityNode, E xmlEntity, ParserResult result, Double floorLevel) {
		Element rootNode = (Element) entityNode;
        Element propertyElement = (Element) rootNode.getElementsByTagName("properties").item(0);
        NodeList properties = propertyElement.getElementsByTagName("property");
		for (int propIdx = 0; propIdx < properties.getLength(); propIdx++) {
			log.trace(properties.item(propIdx).getNodeName());
			NamedNodeMap attributes = properties.item(propIdx).getAttributes();
			String name = attributes.getNamedItem("name").getTextContent();
			if (name.equals("Object.Id")) {
				int id = Integer.parseInt(attributes.getNamedItem("value").getTextContent());
				log.trace("Object-ID: "+id);
				xmlEntity.setId(id);
			} else if (name.equals("Object.Label")) {
				xmlEntity.setLabel(attributes.getNamedItem("value").getTextContent());
			} else if (name.equals("Object.Designation")) {
				xmlEntity.setDesignation(attributes.getNamedItem("value").getTextContent());
			} else if (name.equals(xmlEntity.getHeightPropertyName())) {
				String value = attributes.getNamedItem("value").getTextContent();
				// An empty height value leaves the height unset, so the fallback below supplies
				// it.
				if (! value.isEmpty()) {
					xmlEntity.setHeightLevel(Double.parseDouble(value));
				}
			}
		}
		// If no height was given, or it was given empty, the caller's level is used: the floor
		// level for rooms and transitions, and the room height for areas.
		if (xmlEntity.getHeightLevel() == null) {
			xmlEntity.setHeightLevel(floorLevel);
		}
		
        // The outline is taken from the first polygon inside the first graphic element below the
        // node.
        Element graphicElement = (Element) rootNode.getElementsByTagName("graphic").item(0);
		Element polygonElement = (Element) graphicElement.getElementsByTagName("polygon").item(0);
		xmlEntity.setPoints(getPolyPoints(xPath, polygonElement));
		return xmlEntity;
	}

	/**
	 * Returns the polygon's points in document order, each converted to metres. An empty points
	 * element gives an empty list.
	 */
	private static ArrayList<Vector2D> getPolyPoints(XPath xPath, Element polyElement) {
		ArrayList<Vector2D> points = new ArrayList<>();
		Element  pointsElement = (Element) polyElement.getElementsByTagName("points").item(0);
        NodeList pointElementList = pointsElement.getElementsByTagName("point");
		for (int pointIdx = 0; pointIdx < pointElementList.getLength(); pointIdx++) {
			NamedNodeMap attributes = pointElementList.item(pointIdx).getAttributes();
			double x = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / MILLI_METER_IN_METER;
			double y = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;
			points.add(new Vector2D(x, y));
		}
		return points;
	}


	/**
	 * Adds the area-only fields to an area whose common attributes are already set. An empty
	 * StdInt36 value leaves the type unset, but the OID and parent values must be integers.
	 */
	private static XmlArea parseAreaAttributes(Element area, XmlArea xmlArea) {
		Element propertyElement = (Element) area.getElementsByTagName("properties").item(0);
        NodeList properties = propertyElement.getElementsByTagName("property");
		for (int propIdx = 0; propIdx < properties.getLength(); propIdx++) {
			log.trace(properties.item(propIdx).getNodeName());
			NamedNodeMap attributes = properties.item(propIdx).getAttributes();
			String name = attributes.getNamedItem("name").getTextContent();
			if (name.equals("Object.OID")) {
				xmlArea.setOID(Integer.parseInt(attributes.getNamedItem("value").getTextContent()));
			} else if (name.equals("Object.IdParent")) {
				xmlArea.setParent(Integer.parseInt(attributes.getNamedItem("value").getTextContent()));
			} else if (name.equals("Object.Area.StdInt36")) {
				String value = attributes.getNamedItem("value").getTextContent();
				if (! value.isEmpty()) {
					xmlArea.setType(Integer.parseInt(value));
				}
			}
		}	
		return xmlArea;
	}

	/**
	 * Adds the transition-specific fields after the common ones have been read.
	 */
	private static XmlTransition getTransitionAttributes(Element transition, XmlTransition xmlTransition) {
		log.trace("start parsing transition: "+xmlTransition.getLabel());
		Element propertyElement = (Element) transition.getElementsByTagName("properties").item(0);
        NodeList properties = propertyElement.getElementsByTagName("property");
		for (int propIdx = 0; propIdx < properties.getLength(); propIdx++) {
			NamedNodeMap attributes = properties.item(propIdx).getAttributes();
			String name = attributes.getNamedItem("name").getTextContent();
			if (name.equals("Object.Area.StdInt36")) {
				String value = attributes.getNamedItem("value").getTextContent();
				if (! value.isEmpty()) {
					xmlTransition.setType(Integer.parseInt(value));
				}
			} else if (name.equals("Object.Area.StdInt23")) {
				int value = Integer.parseInt(attributes.getNamedItem("value").getTextContent());
				// Only 0 and 1 change the flag; any other number leaves toFreeSpace as it was.
				if (value == 0) {
					xmlTransition.setToFreeSpace(false);
				} else if (value == 1) {
					xmlTransition.setToFreeSpace(true);
				}
			} else if (name.equals("Object.Area.StdInt21")) {
				xmlTransition.setArea1OID(Integer.parseInt(attributes.getNamedItem("value").getTextContent()));
			} else if (name.equals("Object.Area.StdInt22")) {
				// This check sees the flag as set so far in the loop. StdInt22 is therefore
				// skipped only when StdInt23 with value 1 comes earlier in the property list.
				if (! xmlTransition.getToFreeSpace()) {
					xmlTransition.setArea2OID(Integer.parseInt(attributes.getNamedItem("value").getTextContent()));
				}
			}
		}
		log.trace("end parsing transition");
		return xmlTransition;
	}

	/**
	 * The factory gets the same entity and DTD settings as for the semantic file. Only the first
	 * elements node under the first document element is walked.
	 */
	private static void loadGeometry(ParserResult result) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document geometryDoc = documentBuilder.parse(result.getBasicGraphicFile());
		Element geometryRoot = geometryDoc.getDocumentElement();
        Element documentElement = (Element) geometryRoot.getElementsByTagName("document").item(0);
		NodeList children = documentElement.getElementsByTagName("elements");
		loadGeometrySubtree(result, children.item(0));
	}

	/**
	 * Walks the tree depth first. Line elements are converted and their children are not visited,
	 * while every other node recurses into its children. Text nodes have no children, so the
	 * recursion ends at them.
	 */
	private static void loadGeometrySubtree(ParserResult result, Node node) throws Exception {
		XmlLine xmlLine;
		if ("line".equals(node.getNodeName())) {
			xmlLine = newGetLineAttributes(node);
		} else {
			xmlLine = null;
			NodeList children = node.getChildNodes();
			for (int idx = 0; idx < children.getLength(); idx++) {
				loadGeometrySubtree(result, children.item(idx));
			}
		}
		if (xmlLine != null) {
			// Lines are grouped in the result by the layer name read from their own layer element.
			result.addToLayer(xmlLine, xmlLine.getLayerName());
		}
	}

	/**
	 * Reads the first start, end and layer descendants of a line element, converting both
	 * endpoints to metres. For example, start x="1200" y="3400" becomes (1.2, 3.4).
	 */
	private static XmlLine newGetLineAttributes(Node node) {
		Element element = (Element) node;
		NamedNodeMap startAttributes = element.getElementsByTagName("start").item(0).getAttributes();
		double startX = Double.parseDouble(startAttributes.getNamedItem("x").getTextContent()) / MILLI_METER_IN_METER;
		double startY = Double.parseDouble(startAttributes.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;

		NamedNodeMap endAttributes = element.getElementsByTagName("end").item(0).getAttributes();
		double endX = Double.parseDouble(endAttributes.getNamedItem("x").getTextContent()) / MILLI_METER_IN_METER;
		double endY = Double.parseDouble(endAttributes.getNamedItem("y").getTextContent()) / MILLI_METER_IN_METER;

		XmlLine line = new XmlLine(startX, startY, endX, endY);
		line.setLayer(element.getElementsByTagName("layer").item(0).getTextContent());

		return line;
	}

	/**
	 * Collects every distinct node name below the given node into a sorted set and logs each once
	 * at trace level. Text and other non-element nodes contribute their DOM names as well.
	 */
	private static void analyzeDocument(Node node) {
		Set<String> names = new TreeSet<>();
		getElementNames(names, node);
		for (String name : names) {
			log.trace(name);
		}
	}

	/**
	 * Adds the name of this node, then recurses into each child, so the set ends up holding every
	 * name in the subtree.
	 */
	private static void getElementNames(Set<String> names, Node node) {
		names.add(node.getNodeName());
		NodeList children = node.getChildNodes();
		for (int idx = 0; idx < children.getLength(); idx++) {
			getElementNames(names, children.item(idx));
		}
	}

}
