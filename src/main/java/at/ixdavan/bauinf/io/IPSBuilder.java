package at.ixdavan.bauinf.io;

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
import at.ixdavan.bauinf.utils.ModelUtility;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wrapper class for a XML document to handle creation of DOM tree elements comfortably
 */
public class IPSBuilder {

	private final boolean SAVE_LINKS;

	private static final String DEFAULT_NAMESPACE_KEY = "xmlns";
	private static final String DEFAULT_NAMESPACE_VALUE = "http://bauinformatik.ixdavan.at/ips-bim-editable";
	private static final String SCHEMA_INSTANCE_NAMESPACE_KEY = "xmlns:xsi";
	private static final String SCHEMA_INSTANCE_NAMESPACE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";

	private Document doc;

	private IPSBuilder(boolean saveLinks) {
		this.SAVE_LINKS = saveLinks;
	}

	public static void saveToFile(File file, Region region, boolean saveLinks, boolean verifyModel) throws Exception {
		serializeOrSave(file, region, saveLinks, verifyModel);
	}

	public static byte[] serializeToByteArray(Region region, boolean saveLinks, boolean verifyModel) throws Exception {
		return serializeOrSave(null, region, saveLinks, verifyModel);
	}

	private static byte[] serializeOrSave(File file, Region region, boolean saveLinks, boolean verifyModel) throws Exception {
		// Verification runs before any output is made, so a failed check never creates or
		// overwrites the file.
		if(verifyModel && !IPSVerifier.isModelCorrect(region, true))
			throw new RuntimeException("model verification failed");

		final IPSBuilder b = new IPSBuilder(saveLinks);
		Element doc = b.buildDOM(region);
		// The default namespace is set only on the root element, after the tree is built. Every
		// element was created without a namespace, so it only appears in the serialized output.
		doc.setAttribute(DEFAULT_NAMESPACE_KEY, DEFAULT_NAMESPACE_VALUE);
		DOMSource source = new DOMSource(doc);
		StreamResult result;
		ByteArrayOutputStream output = null;
		// A null file means the document is serialized in memory, and the bytes are returned.
		if(file == null){
			output = new ByteArrayOutputStream();
			result = new StreamResult(new BufferedOutputStream(output));
		} else {
			result = new StreamResult(file);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This is a processor-specific output property for the JDK's default transformer; it sets
		// the indentation to 4 spaces.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		// The buffered stream around the byte array is never flushed or closed after transform, so
		// the byte array is read straight after writing.
		transformer.transform(source, result);
		// When writing to a file, null is returned.
		return output == null ? null : output.toByteArray();
	}

	/** Builds an Element for the IPS document. See XSD.
	 *  A normal connecting node is appended to the created element.
	 *  If this is a globalized Region, a coordinate mapping node is appended, too.
	 */
	private Element buildDOM(Region r) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The document is kept in a field because createElement depends on it. Each builder
		// instance serializes exactly one region.
		doc = builder.newDocument();

		IPSElement child = createConnectingNodeSubtree(r);

		// The coordinate mapping is appended last, after all children, connections and outline of
		// the root node.
		if(r.isGlobalized())
			child.appendChild(createCoordinateMappingNode(r.getCoordMapping()));

		doc.appendChild(child.getElement());
		return doc.getDocumentElement();
	}

	/**
	 * Builds a coordinate mapping node as specified in the IPS.xsd
	 * containing pointMapping nodes (-> localPoint, globalPoint)
	 * @param mapping Mapping instance containing all LocalPoint & GlobalPoint
	 * instances, which should be used for creating pointMapping nodes.
	 * @return Returns a coordinate mapping node for the input mapping instance
	 */
	private IPSElement createCoordinateMappingNode(LocalToWorldMapping mapping) {
		IPSElement coord = createElement("coordinateMapping");
		// The xsi namespace is declared here because the coordinate child uses xsi:type to choose
		// the UTM coordinate type.
		coord.setAttrib(SCHEMA_INSTANCE_NAMESPACE_KEY, SCHEMA_INSTANCE_NAMESPACE_VALUE);
		for(LocalToWorldMapping.PointMapping e : mapping.getPointMappings()) {
			IPSElement pointMapping = createElement("pointMapping");
			pointMapping.setAttrib("manuallyMeasured", e.isManuallyCreated());
			pointMapping.appendChild(createLocalPointNode(e.getLocal()));
			pointMapping.appendChild(createGlobalPointNode(e.getGlobal()));
			coord.appendChild(pointMapping);
		}
		return coord;
	}

	private IPSElement createLocalPointNode(Vector3D vector){
		IPSElement localNode = createElement("localPoint");
		localNode.setAttrib("x", vector.x);
		localNode.setAttrib("y", vector.y);
		localNode.setAttrib("z", vector.z);

		return localNode;
	}

	private IPSElement createGlobalPointNode(Coordinate coordinate){
		IPSElement globalNode = createElement("globalPoint");
		globalNode.setAttrib("elevation", coordinate.getAltitude());

		IPSElement subNode = createElement("coordinate");
		subNode.setAttrib("xsi:type", "UTMcoordinate");
		subNode.setAttrib("easting", coordinate.getEasting());
		subNode.setAttrib("northing", coordinate.getNorthing());
		subNode.setAttrib("zoneNumber", coordinate.getZoneNumber());
		subNode.setAttrib("zoneLetter", coordinate.getZoneLetter());

		globalNode.appendChild(subNode);

		return globalNode;
	}
	
	/** Builds a DOM element subtree for a connecting node, e.g. region, building
	 *  or floor.
	 *  Areas among the child nodes are written as area nodes, for all other
	 *  child nodes (ConnectingNode interface) the building method is called recursively.
	 */
	private IPSElement createConnectingNodeSubtree(ConnectingNode<?, ?> node){
		IPSElement element = createElement(node.getType());
		setCommonAttribs(node, element);
		
		// append subtree elements for all children of this node
		List children = node.getChildren();
		// sort building floors by height, all other children by nodeId
		if(node instanceof Building){
			// This sorts the list returned by getChildren() in place, so the node's own child
			// order changes as a side effect of saving. All other nodes are sorted into a copy
			// instead.
			Collections.sort(children, new ModelUtility.FloorByHeightComparator());
		} else {
			// The sorted copy fixes the output order by node id, so the same model always
			// serializes the same way whatever order its collection iterates in.
			children = createByNodeIdOrderedList(children);
		}
		
		// Any child that is not an Area is cast to ConnectingNode; a child of some other type
		// fails here with a ClassCastException.
		for(Object o : children){
			IPSElement child;
			if(o instanceof Area)
				child = createAreaNode((Area) o);
			else {
				ConnectingNode<?, ?> conNode = (ConnectingNode<?, ?>) o;
				child  = createConnectingNodeSubtree(conNode);
			}

			if(child == null)
				throw new RuntimeException("subtree element == null!");

			element.appendChild(child);
		}
		
		// add connections of this node
		addConnections(node, element);
		
		if(node instanceof Floor){
			Floor f = (Floor) node;
			if(f.hasOutline()) {
				element.appendChild(createOutlineNode(f.getOutline()));
			}
		}

		return element;
	}

	private IPSElement createOutlineNode(Outline outline) {
		IPSElement ol = createElement("outline");
		ol.setAttrib("height", outline.getHeight());

		for(Outline.Line line : outline.getBorder()) {
			IPSElement olLine = createElement("line");
			olLine.appendChild(createOutlinePointNode(line.getP1()));
			olLine.appendChild(createOutlinePointNode(line.getP2()));
			// isExit is written only when it is true; if the attribute is missing, that stands for
			// false.
			if(line.isExit())
				olLine.setAttrib("isExit", line.isExit());

			ol.appendChild(olLine);
		}

		return ol;
	}

	private IPSElement createOutlinePointNode(Vector2D point) {
		IPSElement olPoint = createElement("point");
		olPoint.setAttrib("x", point.x);
		olPoint.setAttrib("y", point.y);

		return olPoint;
	}

	/**
	 * Builds an area node as specified in the IPS.xsd
	 * with child nodes for all border lines.
	 * @param a Area which is used for creating the node.
	 * @return Returns an area node for the input area instance
	 */
	private IPSElement createAreaNode(Area a) {
		IPSElement child = createElement(a.getType());
		setCommonAttribs(a, child);
		Area.AreaType type = a.getAreaType();
		// Both type and height are optional attributes: the default type is left out, and height
		// is written only for area types whose height is constant.
		if(!type.isDefault())
			child.setAttrib("type", a.getAreaType());
		if(type.hasConstantHeight())
			child.setAttrib("height", a.getHeight());
		// An empty room label produces no attribute at all, and an empty label is treated the same
		// way in setCommonAttribs.
		if(a.getRoomLabel().length() > 0)
			child.setAttrib("roomLabel", a.getRoomLabel());

		for(Line l : a.getBorder())
			child.appendChild(createLineNode(l));

		return child;
	}
	
	private IPSElement createLineNode(Line l) {
		IPSElement child = createElement("line");
		// The id attribute holds only the numeric id. References in link, first and second use the
		// full NodeId string instead.
		child.setAttrib("id", l.getId().intValue());
		// NaN marks a line that has no height of its own, so the attribute is left out.
		if(!Double.isNaN(l.getHeight()))
			child.setAttrib("height", l.getHeight());

		child.appendChild(createPointNode(l.getP1()));
		child.appendChild(createPointNode(l.getP2()));

		return child;
	}
	
	private IPSElement createPointNode(Point p) {
		IPSElement child = createElement("point");
		child.setAttrib("x", p.getX());
		child.setAttrib("y", p.getY());
		child.setAttrib("id", p.getId().intValue());
		addLinks(p, child);
		return child;
	}
	
	private void addLinks(Point p, IPSElement child) {
		// Links are written only when saveLinks is set. They are ordered by node id so the output
		// does not depend on the link collection's iteration order.
		if(SAVE_LINKS) {
			for(Point p_link : createByNodeIdOrderedList(p.getLinks())) {
	        	IPSElement link  = createElement("link");
	        	link.setAttrib("ref", p_link.getNodeId());
	        	child.appendChild(link);
	        }
		}
	}
	
	/** Adds Connection elements to this node. Lines are not written as full subtrees,
	 *  since they are assumed to be written as children of their parent area already.
	 *  Each line pair is written as a pair element referencing both lines by their
	 *  node ids ("first", "second") together with the pair type.
	 */
	private void addConnections(ConnectingNode<?, ?> n, IPSElement child) {
		// connection exists, store to DOM tree
        for(Connection c : n.getConnections()) {
        	// One connection element is written per Connection, holding a pair element for each
        	// line pair in the order the Connection iterates them. Lines are referenced by node id
        	// only, not written out again.
        	IPSElement connection  = createElement("connection");
        	for (Connection.LinePair pair : c){
        		IPSElement pairElement = createElement("pair");
        		pairElement.setAttrib("first", pair.line1.getNodeId());
        		pairElement.setAttrib("second", pair.line2.getNodeId());
        		pairElement.setAttrib("type", pair.type);
        		connection.appendChild(pairElement);
        	}
        	
        	child.appendChild(connection);
        }
	}
	
	private void setCommonAttribs(IPSNode<?, ?> node, IPSElement element) {
		element.setAttrib("id", node.getId().intValue());
		if(node.getLabel().length() > 0)
			element.setAttrib("label", node.getLabel());
	}

	private IPSElement createElement(String tagName) {
		return new IPSElement(doc.createElement(tagName));
	}
	
	private IPSElement createElement(IPSNodeType type) {
		return createElement(type.toString());
	}
	
	/** Creates a list of the given collection of nodes ordered by node id.
	 * To sort the list, a comparator class is used which compares the level ids
	 * of the node ids for each IPSNodeType in turn, until they differ.
	 * @param collection A collection of IPSNode instances.
	 * @return An ordered list of the input collection.
	 */
	private static <Node extends IPSNode<?, ?>> List<Node> createByNodeIdOrderedList(Collection<Node> collection){
		
		ArrayList<Node> sorted = new ArrayList<Node>(collection);
		Collections.sort(sorted, new Comparator<Node>() {

			@Override
			public int compare(Node n1, Node n2) {
				final NodeId id1 = n1.getNodeId(), id2 = n2.getNodeId();
				int result = 0;
				// Compares the level ids of the two node ids type by type, in the declared order
				// of IPSNodeType, and stops at the first type where they differ. Equal ids on
				// every level give 0, so such nodes keep their input order because the sort is
				// stable.
				for(IPSNodeType type : IPSNodeType.values()){
					// Plain int subtraction; this gives the correct sign only while the difference
					// of two level ids fits in an int.
					result = id1.getLevelId(type) - id2.getLevelId(type);
					if(result != 0)
						break;
				}
				return result;
			}
		});
		
		return sorted;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Wrapper class to ease writing attributes of different value types.
	 */
	private static class IPSElement{
		/**
		 * Thin wrapper around a DOM element. Each overload turns its value into the attribute
		 * string with the matching toString.
		 */
		private final Element xmlElement;

		public IPSElement(Element element) {
			this.xmlElement = element;
		}

		public void setAttrib(String key, double value) {
			xmlElement.setAttribute(key,
					Double.toString(value));
		}

		public void setAttrib(String key, int value) {
			xmlElement.setAttribute(key,
					Integer.toString(value));
		}

		public void setAttrib(String key, boolean value) {
			xmlElement.setAttribute(key,
					Boolean.toString(value));
		}

		public void setAttrib(String key, String value) {
			xmlElement.setAttribute(key,
					value);
		}

		public void setAttrib(String key, Enum<?> value) {
			xmlElement.setAttribute(key,
					value.toString());
		}

		public void setAttrib(String key, NodeId id){
			xmlElement.setAttribute(key,
					id.toString());
		}

		public void appendChild(IPSElement child) {
			this.xmlElement.appendChild(child.xmlElement);
		}

		public Element getElement() {
			return xmlElement;
		}
	}
	
}
