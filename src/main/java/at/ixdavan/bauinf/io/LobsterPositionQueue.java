/*
 * Collects timestamped positions passed to update in a shared Vector and turns lists of them into
 * an XML string. getAll copies a snapshot, encodePositions encodes a given list, and removeAll
 * drops exactly the given entries, so removing only an encoded snapshot leaves positions added
 * since then queued. Each encoded position becomes a "position" element under a "positions" root,
 * with the uuid, a millisecond time, lat, lon, alt and a label.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LobsterPositionQueue implements PositionConsumer {
    private static final Logger log = Logger
            .getLogger(LobsterPositionQueue.class);

    private final Vector<TimestampedPosition> positions = new Vector<TimestampedPosition>();

    private final DocumentBuilder builder;
    private final UUID uuid;
    private final String userLabel;

    public LobsterPositionQueue(UUID uuid) throws ParserConfigurationException {
        this.uuid = uuid;
        // The label comes from the "lobster_user_label" entry of the "General" preferences and
        // otherwise defaults to the first eight characters of the uuid text, which are the hex
        // digits before the first dash.
        this.userLabel = PrefsRepository.getPrefs("General").get("lobster_user_label",
                uuid.toString().substring(0, 8));
        this.builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    @Override
    public void update(PositionProvider provider, TimestampedPosition pos) {
        positions.add(pos);
    }

    public List<TimestampedPosition> getAll() {
        List<TimestampedPosition> p = new ArrayList<TimestampedPosition>();
        // Holding the Vector's own lock keeps its other synchronized methods from changing it
        // during the copy, so the returned list is a consistent snapshot that later updates do not
        // touch.
        synchronized (positions) {
            if (positions.size() > 0) {
                p.addAll(positions);
            }
        }
        return p;
    }

    public boolean removeAll(Collection<TimestampedPosition> timestampedPositions) {
        return positions.removeAll(timestampedPositions);
    }

    public boolean positionsAvailable() {
        return positions.size() > 0;
    }

    public String encodePositions(List<TimestampedPosition> timestampedPositions) {
        String encodedPositions = null;
        try {
            Document doc = builder.newDocument();
            doc.setXmlStandalone(true);
            Element root = doc.createElement("positions");
            doc.appendChild(root);

            int numEncoded = addPositions(timestampedPositions, doc);

            // When every position was skipped, or the list was empty, no document text is produced
            // and the method returns null.
            if (numEncoded > 0) {
                encodedPositions = documentToString(doc);
            }

            // Each skipped entry has already been logged by addPositions; this adds one summary
            // error when the counts differ.
            if (numEncoded != timestampedPositions.size()) {
                log.error("could not encode all positions successfully");
            }
        } catch (Exception ex) {
            // Any failure in building or serialising the document is logged here and also yields
            // null instead of propagating.
            log.error("Could not encode positions in XML", ex);
        }
        return encodedPositions;
    }

    private int addPositions(
            List<TimestampedPosition> timestampedPositions, Document doc) {
        int numEncoded = 0;
        Element root = doc.getDocumentElement();
        for (TimestampedPosition timestampedPosition : timestampedPositions) {
            // Entries lacking valid global coordinates or a valid altitude are skipped and not
            // counted, so the result can be smaller than the list size.
            if (!timestampedPosition.isGlobalValid()
                    || !timestampedPosition.getGlobal().isAltitudeValid()) {
                log.error("Timestamped Position: "
                        + timestampedPosition.toString()
                        + " has no valid Lat/Lon/Alt values and will not be encoded in XML");
                continue;
            }
            Element posNode = createPositionElement(doc, timestampedPosition);
            root.appendChild(posNode);
            ++numEncoded;
        }
        return numEncoded;
    }

    private Element createPositionElement(Document doc, TimestampedPosition timestampedPosition) {
        Element posNode = doc.createElement("position");
        posNode.setAttribute("user", uuid.toString());
        // The timestamp is multiplied by 1000 and the cast truncates toward zero, so 1.2345
        // becomes 1234.
        long timestampInMillis = (long) (timestampedPosition.timestamp * 1000.0);
        posNode.setAttribute("time", Long.toString(timestampInMillis));
        posNode.setAttribute("lat",
                Double.toString(timestampedPosition.getLatitude()));
        posNode.setAttribute("lon",
                Double.toString(timestampedPosition.getLongitude()));
        posNode.setAttribute("alt",
                Double.toString(timestampedPosition.getAltitude()));
        posNode.setAttribute("userLabel", userLabel);
        return posNode;
    }

    private String documentToString(Document doc) throws TransformerException {
        final Transformer trans = TransformerFactory.newInstance()
                .newTransformer();
        DOMSource src = new DOMSource(doc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamResult res = new StreamResult(out);
        // A transformer made without a stylesheet copies the tree unchanged, and toString decodes
        // the bytes with the platform default charset.
        trans.transform(src, res);
        return out.toString();
    }
}
