/*
 * Produces KML text in two independent ways. createKml(Region, String) builds it by string
 * concatenation: after rejecting a region whose coordinate mapping is the identity, it walks every
 * building, floor and area and emits one placemark per constant-height area, with the border
 * traced as a line string of points mapped to longitude, latitude and altitude. The overload
 * taking a coordinate list builds a DOM tree with one placemark whose line color and coordinates
 * come from the caller, and serializes it with an indenting Transformer. Both return the KML as a
 * string and write no files.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlUtil {

  public static final String FILE_EXTENSION = "kml";
  private static final String DEFAULT_NAMESPACE_VALUE = "http://www.opengis.net/kml/2.2";
  private static final String KML_NS_DEFINITION = "xmlns=\"" + DEFAULT_NAMESPACE_VALUE + "\"";
  private static final String KML_GOOGLE_EXT_NS_DEFINITION = "xmlns:gx=\"" + "http://www.google.com/kml/ext/2.2" + "\"";
  private static final String ATOM_NS_DEFINITION = "xmlns:atom=\"" + "http://www.w3.org/2005/Atom" + "\"";
  private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  /**
   * Filter for file names ending in .kml.
   */
  public static final NamedFileFilter KML_FILE_FILTER = new XmlFileFilter(FILE_EXTENSION, "KML file *." + FILE_EXTENSION, FILE_EXTENSION);
  private final static Logger log = Logger.getLogger(KmlUtil.class);

  public static String createKml(Region globalizedRegion, String name) {
    // An identity mapping means the points are still local, so they could not be written as
    // geographic coordinates.
    if (globalizedRegion.getCoordMapping().isIdentity()) {
      throw new IllegalArgumentException("the region must be globalized");
    }
    StringBuilder sb = new StringBuilder();
    sb.append(XML_HEADER).append('\n');
    // The root element declares the default KML namespace plus the gx and atom prefixes.
    sb.append("<kml ").append(KML_NS_DEFINITION).append(' ').append(KML_GOOGLE_EXT_NS_DEFINITION).append(' ').append(ATOM_NS_DEFINITION).append(">\n");
    sb.append("<Document>\n");
    sb.append("<name>").append(escapeXml(name)).append("</name>\n");
    // A single shared style that every placemark refers to through #areaStyle.
    sb.append("<Style id=\"areaStyle\"><LineStyle><color>ffff3320</color><width>2</width></LineStyle></Style>\n");
    LocalToWorldMapping mapping = globalizedRegion.getCoordMapping();
    for (Building building : globalizedRegion.getChildren()) {
      for (Floor floor : building.getChildren()) {
        for (Area area : floor.getChildren()) {
          // Only constant-height areas are written, because each placemark uses one height for all
          // of its points; the others are skipped with a warning.
          if (area.getAreaType().hasConstantHeight()) {
            sb.append(createPlacemark(area, mapping));
          } else {
            log.warn("area " + area.getNodeId() + " is not written to KML (has not constant height).");
          }
        }
      }
    }
    sb.append("</Document>\n");
    sb.append("</kml>");
    return sb.toString();
  }

  /**
   * @todo check the height of the area
   *
   * @param area the area to write to KML
   * @param mapping the cord mapping
   * @return a KML string representation of the area
   */
  private static String createPlacemark(Area area, LocalToWorldMapping mapping) {
    StringBuilder sb = new StringBuilder("<Placemark>\n");
    sb.append("<name>").append(escapeXml(area.getLabel())).append("</name>\n");
    sb.append("<styleUrl>#areaStyle</styleUrl>\n");
    sb.append("<LineString>\n");
    sb.append("<tessellate>1</tessellate>\n");
    sb.append("<coordinates>\n");
    // The area's single height becomes the z value of every vertex before mapping to global
    // coordinates.
    double height = area.getHeight();
    List<Line> lines = area.getBorder();
    // Writes the start point of each border line, in border order.
    for (int i = 0; i < lines.size(); i++) {
      sb.append(createCoordinateString(lines.get(i).getP1(), mapping, height));
      sb.append(" ");
    }
    // Repeats the first point to close the ring; an empty border makes lines.get(0) throw
    // IndexOutOfBoundsException.
    sb.append(createCoordinateString(lines.get(0).getP1(), mapping, height)); // close ring
    sb.append("\n</coordinates>\n");
    sb.append("</LineString>\n");
    sb.append("</Placemark>\n");
    return sb.toString();
  }

  // escapes markup characters of text written into element content
  private static String escapeXml(String text) {
    if (text == null) {
      return null;
    }
    // Replacing & first keeps the & of entities added by the later replacements from being escaped
    // again; quotes are left unchanged, which is enough for element content.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Writes the coordinate in KML order: longitude, latitude, altitude, separated by commas.
   */
  private static String createCoordinateString(Point point, LocalToWorldMapping mapping, double height) {
    String res;
    Vector3D v = new Vector3D(point.getX(), point.getY(), height);
    Coordinate coord = mapping.toGlobal(v);
    res = coord.getLongitude() + ",";
    res += coord.getLatitude() + ",";
    res += coord.getAltitude();
    return res;
  }

  /**
   * Builds a DOM document with one placemark line and serializes it to an indented string; any
   * failure while building or transforming is rethrown as an IOException.
   */
  public static String createKml(String kmlDocName, String label, int lineColor, List<Coordinate> coordinates) throws IOException {
    try {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = db.newDocument();
      doc.setXmlStandalone(true);
      Element kmlRoot = createKmlElement(doc, kmlDocName, label, lineColor, coordinates);
      doc.appendChild(kmlRoot);
      DOMSource domSource = new DOMSource(kmlRoot);
      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // The indentation width is a namespace-qualified output property of the Apache xslt
      // namespace, set to four spaces.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      transformer.transform(domSource, result);
      return writer.toString();
    } catch (Exception ex) {
      throw new IOException("could not create KML content", ex);
    }
  }

  private static Element createKmlElement(Document doc, String documentName, String placeMarkName, int lineColor, List<Coordinate> coordinates) {
    Element kmlRoot = doc.createElementNS(DEFAULT_NAMESPACE_VALUE, "kml");
    Element document = doc.createElement("Document");
    kmlRoot.appendChild(document);

    Element name = doc.createElement("name");
    // CDATA sections let names contain markup characters without escaping.
    name.appendChild(doc.createCDATASection(documentName));
    document.appendChild(name);
    Element visibility = doc.createElement("visibility");
    visibility.appendChild(doc.createTextNode("1"));
    document.appendChild(visibility);
    Element open = doc.createElement("open");
    open.appendChild(doc.createTextNode("1"));
    document.appendChild(open);

    document.appendChild(createPlacemarkElement(doc, placeMarkName, lineColor, coordinates));

    return kmlRoot;
  }

  private static Element createPlacemarkElement(Document doc, String placeMarkName, int lineColor, List<Coordinate> coordinates) {
    Element placeMarkElement = doc.createElement("Placemark");
    Element label = doc.createElement("name");
    label.appendChild(doc.createCDATASection(placeMarkName));
    placeMarkElement.appendChild(label);
    placeMarkElement.appendChild(createStyleElement(doc, lineColor));
    placeMarkElement.appendChild(createLineString(doc, coordinates));
    return placeMarkElement;
  }

  private static Element createLineString(Document doc, List<Coordinate> coordinates) {
    Element lineString = doc.createElement("LineString");
    Element tessellate = doc.createElement("tessellate");
    tessellate.appendChild(doc.createTextNode("1"));
    lineString.appendChild(tessellate);
    Element altMode = doc.createElement("altitudeMode");
    // With clampToGround the line follows the terrain, so the altitude values written below do not
    // place it.
    altMode.appendChild(doc.createTextNode("clampToGround"));
    lineString.appendChild(altMode);
    lineString.appendChild(createCoordinatesElement(doc, coordinates));
    return lineString;
  }

  private static Element createCoordinatesElement(Document doc, List<Coordinate> coordinates) {
    // The capacity of 10 chars per coordinate is only an initial size; the builder grows as
    // needed.
    StringBuilder sb = new StringBuilder(10 * coordinates.size());
    sb.append('\n');
    for (Coordinate c : coordinates) {
      sb.append(c.getLongitude()).append(',').append(c.getLatitude()).append(',');
      // A coordinate whose altitude is not valid is written with altitude 0.0.
      sb.append(c.isAltitudeValid() ? c.getAltitude() : 0.0).append(" \n");
    }
    Element coordinatesElement = doc.createElement("coordinates");
    coordinatesElement.appendChild(doc.createTextNode(sb.toString()));
    return coordinatesElement;
  }

  private static Element createStyleElement(Document doc, int color) {
    Element styleElement = doc.createElement("Style");
    Element lineStyle = doc.createElement("LineStyle");
    styleElement.appendChild(lineStyle);
    Element colorElement = doc.createElement("color");
    colorElement.appendChild(doc.createTextNode(Integer.toHexString(converColorArgbToAbgr(color))));
    lineStyle.appendChild(colorElement);
    Element widthElement = doc.createElement("width");
    widthElement.appendChild(doc.createTextNode("4"));
    lineStyle.appendChild(widthElement);
    return styleElement;
  }

  /**
   * Keeps the highest and second-lowest bytes in place and swaps the lowest byte with the
   * second-highest byte; for example 0xAABBCCDD becomes 0xAADDCCBB.
   */
  public static int converColorArgbToAbgr(int color) {
    int a = ((color & 0xFF));
    int r = ((color >> 24) & 0xFF);
    int g = ((color >> 8) & 0xFF);
    int b = ((color >> 16) & 0xFF);
    return (a << 16) | (r << 24) | (g << 8) | b;
  }
}
