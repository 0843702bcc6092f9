/*
 * Holds what parsing a floor plan yields: line geometry grouped by layer name, and rooms, areas
 * and transitions keyed by integer, plus floor metadata such as the level, north direction, offset
 * and scale factor. transformElements builds one matrix from the metadata and applies it to the
 * layer lines, rooms and transitions. addAll and addSemantic merge in another result. When two
 * results share a key, the entry from the other result replaces the one held here. The virtual
 * floor id comes from the floor label or the level. DiscardedLayerMap reads per-layer flags from a
 * properties file, and discardLayers removes the layers that are flagged.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.model.cafmBased.XmlShape;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ParserResult {
  private static final Logger log = Logger.getLogger(ParserResult.class);

  private Floor floor;
  private File basicGraphicFile;
  private Double floorLevel = null;
  private double northDirection = 0;
  private Vector2D xyCorrection = new Vector2D(0, 0);
  private double correctionFactor = 1;
  /**
   * Sorted by layer name; each list keeps its lines in the order they were added.
   */
  private Map<String, List<XmlLine>> layers = new TreeMap<>();
  private TreeMap<Integer, XmlRoom> rooms = new TreeMap<>();
  private TreeMap<Integer, XmlArea> areas = new TreeMap<>();
  private TreeMap<Integer, XmlTransition> transitions = new TreeMap<>();

  public void transformElements() {
    // With no offset, rotation or scaling, the elements are left untouched.
    if(xyCorrection.x != 0 || xyCorrection.y != 0 || northDirection != 0 || correctionFactor != 1) {
      Matrix3x3 t = new Matrix3x3();
      if(correctionFactor != 1) {
        // The stored offset itself is multiplied by the factor. It is therefore given in unscaled
        // units, and a later call sees the already scaled value.
        xyCorrection.scale(correctionFactor);
        t.preMultiply(Matrix3x3.get2DScalingInstance(correctionFactor,correctionFactor));
      }
      if(xyCorrection != null) {
        t.preMultiply(Matrix3x3.get2DTranslationInstance(xyCorrection.x, xyCorrection.y));
      }
      // The matrices are combined in the order scale, translate, then a rotation by the negative
      // north direction around the origin.
      if(northDirection != 0) {
        t.preMultiply(Matrix3x3.get2DRotateInstance(-northDirection,0,0));
      }

      for(Collection<XmlLine> g : layers.values()) {
        transformElements(g,t);
      }
      // Areas are not passed to the transform.
      transformElements(rooms.values(),t);
      transformElements(transitions.values(),t);
    }
  }

  public void setVirtualFloorIds() {
    // Rooms, areas and transitions all receive the same id.
    String vfid = getVirtualFloorId();
    setVirtualFloorIds(rooms.values(),vfid);
    setVirtualFloorIds(areas.values(), vfid);
    setVirtualFloorIds(transitions.values(), vfid);
  }

  private <E extends XmlEntity> void setVirtualFloorIds(Collection<E> xmlEntities, String vfid) {
    for(E xmlEntity : xmlEntities) {
      xmlEntity.setVirtualFloorId(vfid);
    }
  }

  public void discardLayers(DiscardedLayerMap discardedLayers) {
    // The keys are copied first so that removing layers does not disturb the loop over the map's
    // own key set.
    List<String> keys = new ArrayList<>(layers.keySet());
    String discardedLayersMsg = "";
    for (String key : keys) {
      if(discardedLayers.discardLayer(key)) {
        layers.remove(key);
        discardedLayersMsg += key + ", ";
      }
    }
    if(!discardedLayersMsg.isEmpty()) {
      log.info("layers to be discarded: " + discardedLayersMsg);
    }
  }

  /**
   * Fügt alle Linien aus result zu den eigenen hinzu.
   */
  public void addAll(ParserResult result) {
    Map<String, List<XmlLine>> newLayers = result.getLayers();
    // Lines of a layer name already present are appended to it, so merging the same result twice
    // duplicates them.
    for(String layerName : newLayers.keySet()) {
      List<XmlLine> newLayer = newLayers.get(layerName);
      getOrCreateLayer(layerName).addAll(newLayer);
    }
    addSemantic(result);
  }

  /**
   * Fügt alle räume, areas und transitions aus result zu den eigenen hinzu.
   */
  public void addSemantic(ParserResult result) {
    // putAll lets entries from result replace existing ones with equal keys.
    rooms.putAll(result.getRooms());
    areas.putAll(result.getAreas());
    transitions.putAll(result.getTransitions());
  }

  public boolean hasTransitionsToFreespace() {
    for(XmlTransition t : transitions.values()) {
      if(t.getToFreeSpace()) return true;
    }
    return false;
  }

  private static void transformElements(Collection<? extends XmlShape> elems, Matrix3x3 t) {
    for(XmlShape s : elems) {
      s.applyTransform(t);
    }
  }

  public Map<String, List<XmlLine>> getLayers() {
    return layers;
  }

  public void setLayers(Map<String, List<XmlLine>> layers) {
    this.layers = layers;
  }

  public void addToLayer(XmlLine line, String layerName) {
    getOrCreateLayer(layerName).add(line);
  }

  /**
   * Creates and registers an empty list on first use of a name, so callers never see null.
   */
  private List<XmlLine> getOrCreateLayer(String layerName) {
    List<XmlLine> layer = layers.get(layerName);
    if(layer == null) {
      layer = new ArrayList<>();
      layers.put(layerName, layer);
    }
    return layer;
  }

  public TreeMap<Integer, XmlRoom> getRooms() {
    return rooms;
  }

  public void setRooms(TreeMap<Integer, XmlRoom> rooms) {
    this.rooms = rooms;
  }

  public void putRoom(Integer key, XmlRoom room) {
    this.rooms.put(key, room);
  }

  public TreeMap<Integer, XmlArea> getAreas() {
    return areas;
  }

  public void setAreas(TreeMap<Integer, XmlArea> areas) {
    this.areas = areas;
  }

  public void putArea(Integer key, XmlArea area) {
    this.areas.put(key, area);
  }

  public TreeMap<Integer, XmlTransition> getTransitions() {
    return transitions;
  }

  public void setTransitions(TreeMap<Integer, XmlTransition> transitions) {
    this.transitions = transitions;
  }

  public void putTransition(Integer key, XmlTransition transition) {
    this.transitions.put(key, transition);
  }

  public Double getFloorLevel() {
    return floorLevel;
  }

  public void setFloorLevel(Double floorLevel) {
    this.floorLevel = floorLevel;
  }

  public double getNorthDirection() {
    return northDirection;
  }

  public void setNorthDirection(double northDirection) {
    this.northDirection = northDirection;
  }

  public Vector2D getXYCorrection() {
    return xyCorrection;
  }

  public void setXYCorrection(Vector2D xyCorrection) {
    this.xyCorrection = xyCorrection;
  }

  /**
   * Changes the current offset vector in place, including a vector passed earlier to
   * setXYCorrection.
   */
  public void setXCorrection(double xOffset) {
    this.xyCorrection.x = xOffset;
  }

  public void setYCorrection(double yOffset) {
    this.xyCorrection.y = yOffset;
  }

  public void setCorrectionFactor(double correctionFactor) {
    this.correctionFactor = correctionFactor;
  }

  public File getBasicGraphicFile() {
    return basicGraphicFile;
  }

  public void setBasicGraphicFile(File basicGraphicFile) {
    this.basicGraphicFile = basicGraphicFile;
  }

  public String getVirtualFloorId() {
    String result;
    // A floor with a non-empty label gives "Floor <label>". Otherwise the level is used, formatted
    // with two decimals in the default locale; for example, 3.5 gives "Floor plan at 3.50m". This
    // path needs a floor level to be set.
    if(floor != null && (!floor.getLabel().isEmpty())) {
      result = "Floor " + floor.getLabel();
    } else {
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(2);
      nf.setMinimumFractionDigits(2);
      result = "Floor plan at " + nf.format(getFloorLevel()) + "m";
    }
    return result;
  }

  public void setFloor(Floor floor) {
    this.floor = floor;
  }

  public Floor getFloor() {
    return floor;
  }

  /**
   * Maps layer names to a flag telling whether the layer should be dropped.
   */
  public static class DiscardedLayerMap extends HashMap<String, Boolean> {
    private static final Logger log = Logger.getLogger(DiscardedLayerMap.class);
    public DiscardedLayerMap(File file) {
      // The properties file is looked up in the directory that contains the given file.
      File dir = file.getParentFile();
      File discardedLayersProperties = new File(dir, "discarded_layers.properties");
      if(discardedLayersProperties.exists()) {
        Properties p;
        try {
          p = new Properties();
          p.load(new FileReader(discardedLayersProperties));
          for (Enumeration<Object> e = p.keys(); e.hasMoreElements();) {
            String layerName = (String)e.nextElement();
            String discondedStr = p.getProperty(layerName);
            // Boolean.parseBoolean makes "true" in any case true and every other value false.
            if (discondedStr != null) {
              super.put(layerName, Boolean.parseBoolean(discondedStr));
            }
          }
        } catch (IOException e) {
          // A read failure is only logged, and the map stays empty.
          log.error("could not load file: " + discardedLayersProperties, e);
        }
      } else {
        log.info("all layers will be displayed. " + discardedLayersProperties + " does not exist.");
      }
    }
    /**
     * Layers not listed in the file are kept.
     */
    public boolean discardLayer(String layerName) {
      Boolean b = super.get(layerName);
      return b == null ? false : b;
    }
  }
}
