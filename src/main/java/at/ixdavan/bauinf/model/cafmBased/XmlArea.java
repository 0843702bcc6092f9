package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Represents an Area-object in the CAFM topological map.
 *
 */
public class XmlArea extends XmlEntity {

  /**
   * Type codes stored in the type field; only SPACE has a uniform height, and only STAIR and RAMP
   * support height interpolation.
   */
  private static final long serialVersionUID = 1L;
  /** log4j logger for this class */
  private static final Logger log = Logger.getLogger(XmlArea.class);

  public static final int SPACE      = 0;
  public static final int STAIR      = 1;
  public static final int RAMP       = 2;
  public static final int ESCALATOR  = 3;
  public static final int WENTLETRAP = 4;

  /** type of the area */
  private int type = SPACE;

  /** list of IDs of all transition enclosing this area */
  private List<Integer> adjacentTransitions = new ArrayList<Integer>();

  /** Object ID of this area */
  private int OID;

  /** Object ID of the parent room containing this area */
  private int parent;

  /**
   * creates the XmlArea
   *
   */
  public XmlArea() {
    super();
  }

  /**
   * copy constructor
   * @param area the area to copy
   */
  public XmlArea(XmlArea area) {
    // Copies IDs, type and transition list only; label, height, floor ID and polygon points of the
    // source are not copied.
    super();
    this.OID = area.OID;
    this.parent = area.parent;
    this.type = area.type;
    adjacentTransitions = new ArrayList<Integer>(area.adjacentTransitions);
  }

  /**
   * Add an ID of a transitions that surrounds this area
   * @param transitionID ID of the transition to add
   */
  public void addAdjacentTransition(int transitionID) {
    // Keeps each transition ID at most once.
    if (!adjacentTransitions.contains(transitionID)) {
      adjacentTransitions.add(transitionID);
    }
  }

  /**
   * Get the IDs of all transitions which touch this area
   * @return list of IDs of all transitions which touch this area
   */
  public List<Integer> getAdjacentTransitions() {
    return adjacentTransitions;
  }

  /**
   * Sets the Object id
   * @param oid the Object ID
   */
  public void setOID(int oid) {
    OID = oid;
  }

  /**
   * Gets the Object id
   * @return the Object ID
   */
  public int getOID() {
    return OID;
  }

  /**
   * Set the id of the parent room which contains this area
   * @param parent the parent to set
   */
  public void setParent(int parent) {
    this.parent = parent;
  }

  /**
   * Get the ID of the room containing this area
   * @return the parent
   */
  public int getParent() {
    return parent;
  }

  /**
   * Sets the type
   * @param h the type of the area
   */
  public void setType(int h) {
    type = h;
  }

  /**
   * Gets the type
   * @return the type of the area
   */
  public int getType() {
    return type;
  }

  public String toString() {
    String result = "";
    result += super.getId() + "\t"
        + OID + "\t"
        + super.getLabel() + "\t"
        + parent + "\t"
        + "" + "\t"
        + (hasUniformHeightLevel() ? super.getHeightLevel() :
            "different height levels") + "\t"
        + type;

    return result;
  }

  public String printAdjacentTransitions() {
    Iterator<Integer> hIt = adjacentTransitions.iterator();
    String ATs = "";

    while (hIt.hasNext()) {
      ATs = ATs + hIt.next() + "\t";
    }
    return ATs;
  }

  public String getHeightPropertyName() {
    return "Object.Area.Dimension6";
  }

  public boolean hasUniformHeightLevel() {
    return (type == SPACE);
  }

  @Override
  public boolean existTransitionToRoom(int roomid) {
    throw new RuntimeException("not implemented");
  }

  @Override
  public List<XmlArea> getAreas(int id) {
    throw new RuntimeException("not implemented");
  }

  @Override
  public Set<Integer> getTransitions() {
    throw new RuntimeException("not implemented");
  }

  public List<XmlArea> getAdjacentStairs(StaticDataModel model) {
    throw new RuntimeException("not implemented");
  }

  @Override
  public Double getHeightLevel(StaticDataModel model, double x, double y) {

    Double result = null;
    if (hasUniformHeightLevel()) {
      result = super.getHeightLevel(model, x, y);
    } else {
      // A stair or ramp interpolates its height between exactly two adjacent transitions; any
      // other count throws, listing the labels found.
      if (type == STAIR || type == RAMP) {
        /* check if coordinates are contained in area */
        if (!contains(x, y)) {
          throw createNotContainedException(x, y);
        }


        // existing transitions
        if (getAdjacentTransitions().size() != 2) {
          String strTrans = "";
          for (Integer intTrans : getAdjacentTransitions()) {
            strTrans += model.getTransitions().get(intTrans).getLabel() + " (" + intTrans + ") ";
          }
          throw new RuntimeException("Cannot interpolate height " +
              "if not exactly two transitions exist. Available transitions: " + strTrans);
        }

        /* get transitions */
        Map<Integer, XmlTransition> transitions = model.getTransitions();
        XmlTransition trans0 = transitions.get(getAdjacentTransitions().get(0));
        XmlTransition trans1 = transitions.get(getAdjacentTransitions().get(1));

        /* find barycenter-points of the transitions */
        Vector2D bariCTrans0 = trans0.getPolyBarycentre();
        Vector2D bariCTrans1 = trans1.getPolyBarycentre();

        /* define a second point perpendicular to the barycenter line through the point of interest */
        double dx = (bariCTrans1.x) - (bariCTrans0.x);
        double dy = (bariCTrans1.y) - (bariCTrans0.y) + x;
        Vector2D mainLinePoint = new Vector2D(dy, y - dx);

        /* define Line throug the two barycenter points of the transitions */
        Line2D midLine = Line2DFactory.newLine(bariCTrans0.x, bariCTrans0.y, bariCTrans1.x, bariCTrans1.y);
        Line2D mainLine = Line2DFactory.newLine(x, y, mainLinePoint.x, mainLinePoint.y);

        /* compute distance between the barycenterpoints of transitions */
        double dist1 = bariCTrans0.dist(bariCTrans1);
        /* compute distance of first barycenter-point to intersection */
        double dist2 = XmlLine.intersection(midLine, mainLine).dist(bariCTrans0.x, bariCTrans0.y);
        /* get the z-coordinate difference of the two transitions */
        double heightDiff = Math.abs(trans0.getHeightLevel() - trans1.getHeightLevel());
        /* interpolate the height starting from the height of the first transition */
        double representativeZ;

        // The fraction runs from the first transition toward the second. Example: levels 0 and 3
        // with the projection a third of the way gives 1.0.
        representativeZ = (trans0.getHeightLevel() >= trans1.getHeightLevel() ?
            trans0.getHeightLevel() - ((dist2 / dist1) * heightDiff) : trans0.getHeightLevel() + ((dist2 / dist1) * heightDiff));
        result = representativeZ;

      } else {
        throw new RuntimeException("Cannot interpolate height for type=" + type + " (not implemented)");
      }
    }
    return result;
  }

  public CorrectedPosition getXYPosition(StaticDataModel model, double z) {
    // must be a stairs or ramp
    if (type != STAIR && type != RAMP) {
      throw new RuntimeException("only makes sense on stairs and ramps");
    }
    // get the two transitions and their barycenters
    Map<Integer, XmlTransition> transitions = model.getTransitions();
    XmlTransition trans0 = transitions.get(getAdjacentTransitions().get(0));
    XmlTransition trans1 = transitions.get(getAdjacentTransitions().get(1));

    CorrectedPosition corPos = new CorrectedPosition();

        /* find barycenter-points of the transitions */
    Vector2D bariUC = (trans0.getHeightLevel() > trans1.getHeightLevel() ?
        trans0.getPolyBarycentre() : trans1.getPolyBarycentre());
    Vector2D bariUB = (trans0.getHeightLevel() > trans1.getHeightLevel() ?
        trans1.getPolyBarycentre() : trans0.getPolyBarycentre());

    // direction from the lower to the upper barycenter
    double dx = bariUC.x - bariUB.x;
    double dy = bariUC.y - bariUB.y;

    // get the height interval
    double[] heightInt = getHeightInterval(model);

    // z is used as a fraction of the height span, so equal transition levels divide by zero.
    double factor = z / (heightInt[1] - heightInt[0]);
    // Positive z moves up from the lower barycentre; zero or negative z starts from the upper one.
    if (z > 0) {
      corPos.x = (bariUB.x + dx * factor);
      corPos.y = (bariUB.y + dy * factor);
      log.debug("ascending");
    } else {
      corPos.x = (bariUC.x + dx * factor);
      corPos.y = (bariUC.y + dy * factor);
    }
    return corPos;

  }

  /**
   * Returns {low, high}; for uniform areas both hold the single height level.
   */
  public double[] getHeightInterval(StaticDataModel sdm) {
    double[] result = new double[]{0., 0.};

    if (hasUniformHeightLevel()) {
      result[0] = result[1] = getHeightLevel();
    } else {
      if (adjacentTransitions.size() > 0) {
        Map<Integer, XmlTransition> transitions = sdm.getTransitions();

        result[0] = transitions.get(adjacentTransitions.get(0)).getHeightLevel();
        XmlTransition otherTrans = null;
        // With only one usable transition the interval collapses to that single level and a
        // warning is logged.
        if ((adjacentTransitions.size() > 1) && (otherTrans = transitions.get(adjacentTransitions.get(1))) != null) {
          result[1] = otherTrans.getHeightLevel();
        } else {
          result[1] = result[0];
          log.warn("XmlArea does not have two adjacent transitions as " +
              "expected. Not fully modelled? Return [" + result[0] + ", " +
              result[1] + "]. Area: " + toString());
        }

        // Keeps result[0] as the lower bound regardless of the transitions' order.
        if (result[0] > result[1]) {
          double d = result[0];
          result[0] = result[1];
          result[1] = d;
        }

      } else {
        throw new RuntimeException("Area with non-uniform height level " +
            "has no valid transition attached. " + toString());
      }
    }

    return result;
  }
}
