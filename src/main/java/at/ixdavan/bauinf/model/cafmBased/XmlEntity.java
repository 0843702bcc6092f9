package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.text.NumberFormat;
import java.util.List;
import java.util.Set;

/**
 * An abstract class to define common methods used in the parsing process and
 * in the processing of the topological map data. All entity-objects of the CAFM topological
 * map like transitions, rooms or areas will inherit from this definition.
 *
 */
public abstract class XmlEntity extends Polygon2D implements XmlShape {

  /** entity ID */
  private int id = -1;

  /** height level of the entity */
  private Double heightLevel = null;

  /** The current relation the user can have to this room. */
  private PositionRelation posRelation = PositionRelation.NOT_RELATED;

  /** entity labels */
  private String label;

  /** entity designation */
  private String designation;

  /** the ID of the floor this entity is assigned to */
  private String virtualFloorId;

  /**
   * specifies the position relation to the room.
   */
  public enum PositionRelation {

    /** the user is inside the contained area */
    CURRENT_ROOM,

    /** the usere is adjacent to the contained area */
    ADJACENT_TO_ROOM,

    /** the destination room is not related with the current room */
    NOT_RELATED
  }

  // ---------------------------------- constructors ---------------------------------------------

  /**
   * Generates an empty entity
   */
  public XmlEntity() {
    super();
  }

  /**
   * Copy constructor
   * @param entity entity to create a copy of
   */
  public XmlEntity(XmlEntity entity) {
    super();
    this.id              = entity.id;
    this.label           = entity.label;
    this.designation     = entity.designation;
    this.heightLevel     = entity.heightLevel;
    this.virtualFloorId  = entity.virtualFloorId;

    this.posRelation = entity.posRelation;

    // The point list is handed over through setPoints; whether it is shared depends on that
    // method.
    this.setPoints(entity.getPoints());
  }

  // ---------------------------------- getters/setters -------------------------------------------

  /**
   * Get the ID of this entity
   * @return the ID of this entity
   */
  public int getId() {
    return id;
  }

  /**
   * Set the ID of this entity
   * @param id the ID of this entity to set
   */
  public void setId(int id) {
    this.id = id;
  }

  /**
   * Get the label of this entity
   * @return the label of this entity
   */
  public String getLabel() {
    return label;
  }

  /**
   * Set the label of this entity
   * @param label the label of this entity to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Get the designation of this entity
   * @return designation of this entity
   */
  public String getDesignation() {
      return designation;
  }

  /**
   * Set the designation of this entity
   * @param desn the designation to set
   */
  public void setDesignation(String desn) {
      this.designation = desn;
  }

  /**
   * Get the virtual floor ID this entity is assigned to
   * @return the virtual floor ID this entity is assigned to
   */
  public String getVirtualFloorId() {
    return virtualFloorId;
  }

  /**
   * Set the virtual floor ID this entity is assigned to
   * @param virtualFloorId the virtual floor ID this entity is assigned to
   */
  public void setVirtualFloorId(String virtualFloorId) {
    this.virtualFloorId = virtualFloorId;
  }

  /**
   * Get the uniform height level of the whole entity. Can only be called on entities
   * with uniform height level.
   * @return the uniform height level of the whole entity
   */
  public Double getHeightLevel() {
    // A uniform entity may still return null while no height level has been set.
    if (hasUniformHeightLevel()) {
      return heightLevel;
    }
    throw new RuntimeException("getHeightLevel() cannot be called on entities " +
        "with non-uniform height level. class=" + this.getClass().getName() + toString());
  }

  /**
   * Get the height at a given coordinate contained within this entity
   * @param x the x-coordinate dimension of the point
   * @param y the y-coordinate dimension of the point
   * @return the height level of the point given by the x- and y-coordinate
   * @throws RuntimeException if no height level may be determined
   * for the given entity
   */
  public Double getHeightLevel(StaticDataModel model, double x, double y) {

    if (hasUniformHeightLevel()) {
      if (contains(x, y)) {
        // return height of entity on position x/y
        return heightLevel;
      }

      throw createNotContainedException(x, y);
    }
    throw new RuntimeException("getHeightLevel(x,y) should be overwritten by " +
        "entities with non-uniform height level.");
  }

  /**
   * Set the uniform height level of the whole entity. Can only be called on entities
   * with uniform height level.
   * @param heightLevel the height level of this entity to be set
   */
  public void setHeightLevel(Double heightLevel) {
    // Non-uniform entities reject a stored height level because their height is derived at a
    // position.
    if (hasUniformHeightLevel()) {
      this.heightLevel = heightLevel;
    } else {
      throw new RuntimeException("setHeightLevel(..) cannot be called on entities " +
          "with non-uniform height level.");
    }
  }

  /**
   * Get the value for the property containing the height level of a specific entity
   * @return the value for the property containing the height level of a specific entity
   */
  public abstract String getHeightPropertyName();

  /**
   * Get this entity's position relation.
   * @return the position relation
   */
  public PositionRelation getPosRelation() {
      return posRelation;
  }

  /**
   * Set this entity's position relation.
   * @param current the position relation to set
   */
  public void setPosRelation(PositionRelation current) {
      this.posRelation = current;
  }

  // ---------------------------------- internal methods -----------------------------------------

  /**
   * Get a new RuntimeException indicating that no height level may be determined
   * for a point specified by its coordinates for this area.
   * @param x x-Coordinate of this area
   * @param y y-Coordinate of this area
   * @return the exception indicating this area does not contain the specified point
   */
  protected RuntimeException createNotContainedException(double x, double y) {
    NumberFormat f = PrefsRepository.getPrefs("General").getDoubleFormat();
    return new RuntimeException("No height level determined! " +
        "This entity (" +  this.toString() + ") DOES NOT contain the given coordinates (" +
        f.format(x) + ", " + f.format(y) + ")");
  }

  /**
   * Compares this entity against another instance to check if both represent the same entity
   * @param o XmlEntity to compare
   * @return true if both represent the same XmlEntity, else false.
   * Currently only the id of both entities is checked
   */
  public boolean equals(Object o) {
    boolean result = false;
    // getClass().isInstance keeps entity types apart but lets a subclass instance equal this one,
    // so a.equals(b) and b.equals(a) can differ across a subclass pair.
    if (getClass().isInstance(o)) {
      XmlEntity other = (XmlEntity) o;

      if (id == other.getId()) {
        result = true;
      }
    }

    return result;
  }

  public int hashCode() {
    // Consistent with equals, which compares only the ID; unset entities all share -1.
    return id;
  }

  public abstract boolean hasUniformHeightLevel();

  public abstract boolean existTransitionToRoom(int roomid);

  public abstract List<XmlArea> getAreas(int id);

  public abstract Set<Integer> getTransitions();

  public abstract List<XmlArea> getAdjacentStairs(StaticDataModel model);
}
