/*
 * Builds a Region tree from an XML document by walking its elements recursively, creating one
 * model node per element and reading labels, heights and coordinates from attributes. Point links
 * and connection pairs name nodes that may not exist yet, so each is queued as a Runnable in the
 * shared references list. Those are run only after the whole tree is built, with the region field
 * as the root for lookups. Afterwards IPSVerifier checks the model, and every problem either
 * throws or is logged depending on lenient.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.ConnectingNode;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNode;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Outline;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.MappingLeastSquareAlgorithm;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an IPS building model document, as {@link IPSBuilder} writes it, into a {@link Region}.
 * Point links and the line pairs of connections refer to nodes by their node id; they are resolved
 * once the whole tree is built.
 */
public class IPSParser {

	private static final Logger log = Logger.getLogger(IPSParser.class);

	private final boolean lenient;
	/**
	 * Deferred resolutions, run in insertion order by parseRegion once all children are built; a
	 * parser serves one document, so the list is never cleared.
	 */
	private final List<Runnable> references = new ArrayList<Runnable>();
	/**
	 * The root of the tree being built. parseRegion sets it before parsing any child, so that
	 * resolve can look nodes up from it.
	 */
	private Region region;

	/**
	 * Instances are made only inside parseFile, one per document, because references and region
	 * are per-document state.
	 */
	private IPSParser(boolean lenient) {
		this.lenient = lenient;
	}

	public static Region parseFile(File file, IPSValidator validator) throws Exception {
		// The stream is opened and closed here; the overload taking a stream never closes it,
		// leaving that to its caller.
		InputStream in = new FileInputStream(file);
		try {
			return parseFile(in, validator);
		} finally {
			in.close();
		}
	}

	public static Region parseFile(InputStream in, IPSValidator validator) throws Exception {
		// Strict by default, so any problem throws.
		return parseFile(in, validator, false);
	}

	/**
	 * @param validator checks the document before it is read; null skips the check
	 * @param lenient when true, semantic problems (see {@link IPSVerifier}) and references to
	 *            missing nodes are only logged, else they throw
	 * @throws IllegalArgumentException if the document is not valid or not lenient and wrong
	 */
	public static Region parseFile(InputStream in, IPSValidator validator, boolean lenient) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness makes getLocalName return the unprefixed element name that name()
		// compares against.
		factory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		// The document is parsed in full before validation, so malformed XML fails with the
		// parser's own exception rather than the IllegalArgumentException below.
		Document doc = factory.newDocumentBuilder().parse(in);
		if (validator != null && !validator.isValid(doc))
			throw new IllegalArgumentException("not a valid IPS document");

		IPSParser parser = new IPSParser(lenient);
		Region region = parser.parseRegion(doc.getDocumentElement());
		// A failed verification goes through problem, so in lenient mode the region is still
		// returned after a warning.
		if (!IPSVerifier.isModelCorrect(region, true))
			parser.problem("IPS model not correct");
		return region;
	}

	private Region parseRegion(Element e) {
		if (!IPSNodeType.REGION.toString().equals(name(e)))
			throw new IllegalArgumentException("root element is not a region: " + name(e));
		region = new Region(id(e));
		readLabel(e, region);
		// Child elements of other names are ignored.
		for (Element child : children(e)) {
			if (IPSNodeType.BUILDING.toString().equals(name(child)))
				region.addChild(parseBuilding(child));
			else if ("coordinateMapping".equals(name(child)))
				region.setCoordMapping(parseCoordinateMapping(child));
		}
		readConnections(e, region);
		// Runs every deferred reference in queue order. Only now is the whole tree present, so a
		// reference to a node declared later in the document resolves too.
		for (Runnable reference : references)
			reference.run();
		return region;
	}

	private Building parseBuilding(Element e) {
		Building building = new Building(id(e));
		readLabel(e, building);
		for (Element child : children(e)) {
			if (IPSNodeType.FLOOR.toString().equals(name(child)))
				building.addChild(parseFloor(child));
		}
		readConnections(e, building);
		return building;
	}

	private Floor parseFloor(Element e) {
		Floor floor = new Floor(id(e));
		readLabel(e, floor);
		for (Element child : children(e)) {
			if (IPSNodeType.AREA.toString().equals(name(child)))
				floor.addChild(parseArea(child));
			else if ("outline".equals(name(child)))
				floor.setOutline(parseOutline(child));
		}
		readConnections(e, floor);
		return floor;
	}

	private Area parseArea(Element e) {
		Area area = new Area(id(e));
		readLabel(e, area);
		// Optional attributes are applied only when present, so the node otherwise keeps whatever
		// the model sets by default.
		if (e.hasAttribute("type"))
			area.setAreaType(Area.AreaType.fromString(e.getAttribute("type")));
		if (e.hasAttribute("height"))
			area.setHeight(number(e, "height"));
		if (e.hasAttribute("roomLabel"))
			area.setRoomLabel(e.getAttribute("roomLabel"));
		for (Element child : children(e)) {
			if (IPSNodeType.LINE.toString().equals(name(child)))
				area.addChild(parseLine(child));
		}
		return area;
	}

	private Line parseLine(Element e) {
		Line line = new Line(id(e));
		readLabel(e, line);
		if (e.hasAttribute("height"))
			line.setHeight(number(e, "height"));
		List<Point> points = new ArrayList<Point>();
		for (Element child : children(e)) {
			if (IPSNodeType.POINT.toString().equals(name(child)))
				points.add(parsePoint(child));
		}
		// Exactly two point children are required; a line with one point throws even in lenient
		// mode, since lenient only affects problem.
		if (points.size() != 2)
			throw new IllegalArgumentException("line " + line.getId() + " has " + points.size() + " points");
		line.setPoints(points.get(0), points.get(1));
		return line;
	}

	private Point parsePoint(Element e) {
		// x and y are parsed directly, so a missing or non-numeric value throws
		// NumberFormatException.
		final Point point = new Point(id(e), number(e, "x"), number(e, "y"));
		readLabel(e, point);
		for (Element child : children(e)) {
			if ("link".equals(name(child))) {
				// The ref is captured now but resolved later, since the linked point may appear
				// later in the document.
				final String ref = child.getAttribute("ref");
				references.add(new Runnable() {
					public void run() {
						// A missing target, or one that is not a Point, is reported through
						// problem; in lenient mode the link is simply skipped.
						Point target = resolve(ref, Point.class);
						if (target != null)
							point.addLink(target);
					}
				});
			}
		}
		return point;
	}

	private void readConnections(Element e, final ConnectingNode<?, ?> node) {
		// Collected per node and attached to it only by the last deferred step below.
		final List<Connection> connections = new ArrayList<Connection>();
		for (Element connectionElement : children(e)) {
			if (!"connection".equals(name(connectionElement)))
				continue;
			final Connection connection = new Connection();
			for (Element pair : children(connectionElement)) {
				if (!"pair".equals(name(pair)))
					continue;
				final String first = pair.getAttribute("first"), second = pair.getAttribute("second");
				// A pair without a type attribute gets the default pair type.
				final Connection.LinePair.PairType type = pair.hasAttribute("type")
						? Connection.LinePair.PairType.fromString(pair.getAttribute("type"))
						: Connection.LinePair.PairType.getDefault();
				// This step is queued before the final step of this method, so by the time that
				// step checks pairs(), this pair has been added or skipped.
				references.add(new Runnable() {
					public void run() {
						Line l1 = resolve(first, Line.class), l2 = resolve(second, Line.class);
						if (l1 != null && l2 != null) {
							connection.addPair(l1, l2, type);
							// The lines are linked in both directions, so connectedness is
							// symmetric.
							l1.addConnected(l2);
							l2.addConnected(l1);
						}
					}
				});
			}
			connections.add(connection);
		}
		references.add(new Runnable() {
			public void run() {
				// after the pairs are resolved: a connection left without pairs is dropped
				for (Connection c : connections) {
					if (c.pairs() > 0)
						node.getConnections().add(c);
				}
			}
		});
	}

	private Outline parseOutline(Element e) {
		Outline outline = new Outline();
		if (e.hasAttribute("height"))
			outline.setHeight(number(e, "height"));
		List<Outline.Line> border = new ArrayList<Outline.Line>();
		// Every child is read as a border line whatever its name, and every child of that as a
		// point.
		for (Element lineElement : children(e)) {
			List<Vector2D> points = new ArrayList<Vector2D>();
			for (Element p : children(lineElement))
				points.add(new Vector2D(number(p, "x"), number(p, "y")));
			if (points.size() != 2)
				throw new IllegalArgumentException("outline line has " + points.size() + " points");
			Outline.Line line = new Outline.Line(points.get(0), points.get(1));
			// Boolean.parseBoolean ignores case and gives false for any other text, so a missing
			// isExit means not an exit.
			line.setIsExit(Boolean.parseBoolean(lineElement.getAttribute("isExit")));
			border.add(line);
		}
		outline.setBorder(border);
		return outline;
	}

	private LocalToWorldMapping parseCoordinateMapping(Element e) {
		// Each pointMapping child adds one pair of a local point and a global coordinate, plus its
		// manuallyMeasured flag.
		LocalToWorldMapping mapping = new LocalToWorldMapping(new MappingLeastSquareAlgorithm());
		for (Element pointMapping : children(e)) {
			Vector3D local = null;
			Coordinate global = null;
			for (Element child : children(pointMapping)) {
				if ("localPoint".equals(name(child))) {
					local = new Vector3D(number(child, "x"), number(child, "y"), number(child, "z"));
				} else if ("globalPoint".equals(name(child))) {
					// Only the first child of globalPoint is read, and its xsi:type must end in
					// UTMcoordinate.
					Element c = children(child).get(0);
					// The prefixed attribute name is matched literally, so the document must use
					// the xsi prefix for it.
					if (!c.getAttribute("xsi:type").endsWith("UTMcoordinate"))
						throw new IllegalArgumentException("unsupported coordinate type: " + c.getAttribute("xsi:type"));
					// Elevation is read from the globalPoint element itself, the other values from
					// its child.
					global = new Coordinate(number(c, "easting"), number(c, "northing"), c.getAttribute("zoneLetter"),
							Integer.parseInt(c.getAttribute("zoneNumber")), number(child, "elevation"));
				}
			}
			// local or global stays null if its element is absent, and it is passed on as null.
			mapping.addPointMapping(local, global, Boolean.parseBoolean(pointMapping.getAttribute("manuallyMeasured")));
		}
		return mapping;
	}

	private <T extends IPSNode<?, ?>> T resolve(String ref, Class<T> type) {
		// A ref that is not a valid node id counts as missing, as does one not found in the
		// region; a node of another class fails too, and isInstance is false for null.
		IPSNode<?, ?> node = NodeId.isValidNodeId(ref) ? new NodeId(ref).getNode(region) : null;
		if (!type.isInstance(node)) {
			problem("reference to a missing " + type.getSimpleName() + ": '" + ref + "'");
			return null;
		}
		return type.cast(node);
	}

	private void problem(String message) {
		// Throws unless lenient, so in strict mode the first problem ends the whole parse.
		if (!lenient)
			throw new IllegalArgumentException(message);
		log.warn(message);
	}

	private static void readLabel(Element e, IPSNode<?, ?> node) {
		if (e.hasAttribute("label"))
			node.setLabel(e.getAttribute("label"));
	}

	private static int id(Element e) {
		return Integer.parseInt(e.getAttribute("id"));
	}

	private static double number(Element e, String attribute) {
		return Double.parseDouble(e.getAttribute(attribute));
	}

	private static String name(Element e) {
		// Falls back to the node name when an element carries no local name, as with nodes created
		// without namespace support.
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}

	/**
	 * Returns only direct element children in document order; text, comment and white-space nodes
	 * are skipped.
	 */
	private static List<Element> children(Element e) {
		List<Element> elements = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) n);
		}
		return elements;
	}
}
