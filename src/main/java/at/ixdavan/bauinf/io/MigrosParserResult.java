/*
 * Holds everything one parse produces, shared by the semantic and geometry stages of MigrosParser:
 * the graphic file path, the building designation, rooms keyed by id, areas keyed by OID, shapes
 * grouped by layer name and a success flag. The getters hand out the live maps, so callers see and
 * can change the stored data.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MigrosParserResult {

    private double floorLevel;
    private File basicGraphicFile;
    /**
     * The TreeMap keeps layers sorted by name; a null name makes the lookup in addToLayer throw
     * NullPointerException.
     */
    private Map<String, List<ConvertableToShape>> layers = new TreeMap<String, List<ConvertableToShape>>();
    private TreeMap<Integer, XmlRoom> rooms = new TreeMap<Integer, XmlRoom>();
    private TreeMap<Integer, XmlArea> areas = new TreeMap<Integer, XmlArea>();
    /**
     * Stays false until MigrosParser sets it after both stages have run.
     */
    private boolean successfullLoaded;
    private String buildingDesignation;

    public MigrosParserResult() {
        super();
    }

    public double getFloorLevel() {
        return floorLevel;
    }

    public void setFloorLevel(double floorLevel) {
        this.floorLevel = floorLevel;
    }

    public File getBasicGraphicFile() {
        return basicGraphicFile;
    }

    public void setBasicGraphicFile(File basicGraphicFile) {
        this.basicGraphicFile = basicGraphicFile;
    }

    public void putRoom(Integer id, XmlRoom room) {
        rooms.put(id, room);
    }

    public void putArea(Integer oid, XmlArea area) {
        areas.put(oid, area);
    }

    public TreeMap<Integer, XmlRoom> getRooms() {
        return rooms;
    }

    public TreeMap<Integer, XmlArea> getAreas() {
        return areas;
    }

    public Map<String, List<ConvertableToShape>> getLayers() {
        return layers;
    }

    public void addToLayer(ConvertableToShape shape, String name) {
        List<ConvertableToShape> list = getOrCreateLayer(name);
        list.add(shape);
    }

    /**
     * Creates and registers an empty list the first time a name is used, so every later shape with
     * that name goes into the same list in insertion order.
     */
    private List<ConvertableToShape> getOrCreateLayer(String name) {
        List<ConvertableToShape> list = layers.get(name);
        if (list == null) {
            list = new ArrayList<ConvertableToShape>();
            layers.put(name, list);
        }
        return list;
    }

    public boolean isSuccessfullLoaded() {
        return successfullLoaded;
    }

    public void setSuccessfullLoaded(boolean successfullLoaded) {
        this.successfullLoaded = successfullLoaded;
    }

    public void setBuildingDesignation(String parent) {
        buildingDesignation = parent;
    }

    public String getBuildingDesignation() {
        return buildingDesignation;
    }

}
