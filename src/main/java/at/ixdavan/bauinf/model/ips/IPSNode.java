/*
 * Generic tree node with a typed parent and typed children, which is the base of the
 * region–building–floor–area hierarchy. addChild, removeChild and removeChildren keep each child's
 * parent link in step with the children list. Ids must be unique among siblings. Navigation goes
 * down by node type, up to typed ancestors, and across via NodeId paths for common ancestors.
 * Convex hull points are gathered from the leaves upward.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.ConvexHull;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class IPSNode<Parent extends IPSNode<?, ?>, Child extends IPSNode<?, ?>> {

  private Parent parent;
  private String label = "";
  /**
   * Keeps insertion order; addChild rejects a second child with an id already used here.
   */
  private List<Child> children = new ArrayList<Child>();
  private Integer id;

  public IPSNode(int id) {
    this.id = id;
  }

  public boolean isType(IPSNodeType... types) {
    return getType().isType(types);
  }

  public abstract IPSNodeType getType();

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public NodeId getNodeId() {
    return new NodeId(this);
  }

  /**
   * Linear search by id; returns null when no child has this id.
   */
  public Child getChild(int id) {
    for (Child node : children) {
      if (node.getId() == id) {
        return node;
      }
    }
    return null;
  }

  public List<Child> getChildren() {
    // Returns a copy, so changing the returned list does not change the tree.
    return new ArrayList<Child>(children);
  }

  public boolean hasChildren() {
    return !children.isEmpty();
  }

  /**
   * Searches only when the requested type ranks below this node's type. Recursion stops at each
   * match, so matches are never searched further. A child whose class does not fit classType makes
   * the cast throw ClassCastException.
   */
  public <T extends IPSNode<?, ?>> List<T> getDescendants(IPSNodeType ipsNodeType, Class<T> classType) {
    List<T> nodeList = new ArrayList<T>();
    if (ipsNodeType.isDescendantOf(getType())) {
      for (Child child : children) {
        if (child.getType() == ipsNodeType) {
          nodeList.add(classType.cast(child));
        } else {
          nodeList.addAll(child.getDescendants(ipsNodeType, classType));
        }
      }
    }
    return nodeList;
  }

  public IPSNode<?, ?> getCommonAncestor(IPSNode<?, ?> node) {
    NodeId commonNodeId = getNodeId().getCommonAncestor(node.getNodeId());
    if (commonNodeId != null) {
      // The shared NodeId is resolved from both nodes; only if both resolve to the same instance
      // is it a real shared ancestor, otherwise null is returned.
      IPSNode<?, ?> otherParent = commonNodeId.getNode(node);
      IPSNode<?, ?> pointParent = commonNodeId.getNode(this);
      if (otherParent == pointParent) {
        return pointParent;
      }
    }
    return null;
  }

  public boolean isDescendantOf(IPSNode<?, ?> ipsNode) {
    return getCommonAncestor(ipsNode) == ipsNode;
  }

  public void addChild(Child child) {
    // A duplicate id throws before anything changes, leaving the list and parent links as they
    // were.
    if (getChild(child.getId()) != null) {
      throw new IllegalArgumentException("element does not contain unique ID: " + child);
    }
    children.add(child);
    ((IPSNode) child).parent = this;
  }

  public void setChildren(Collection<Child> nodes) {
    // Existing children lose their parent link first. A duplicate id in nodes throws midway and
    // leaves the nodes before it attached.
    removeChildren();
    for (Child node : nodes) {
      addChild(node);
    }
  }

  /**
   * Returns the smallest non-negative id not yet used; for ids {0, 1, 3} it returns 2.
   */
  public int createUniqueChildId() {
    Set<Integer> usedIds = new TreeSet<Integer>();
    for (Child child : getChildren()) {
      usedIds.add(child.getId());
    }
    int id = 0;
    while (usedIds.contains(id)) {
      id++;
    }
    return id;
  }

  public void removeChildren() {
    // Parent links are cleared before the list is emptied, so detached children no longer point
    // here.
    for (Child c : children) {
      ((IPSNode<?, ?>) c).parent = null;
    }
    children.clear();
  }

  public void removeChild(Child child) {
    for (int i = 0; i < children.size(); i++) {
      // Matches by identity and removes only the first occurrence; if the child is not found,
      // nothing changes.
      if (children.get(i) == child) {
        ((IPSNode<?, ?>) child).parent = null;
        children.remove(i);
        break;
      }
    }
  }

  public Parent getParent() {
    return parent;
  }

  public IPSNode<?, ?> getAncestor(IPSNodeType ancestorType) {
    IPSNode<?, ?> node = this;
    do {
      // The search starts at the parent, so this node itself is never returned; null means no
      // ancestor has the type.
      node = node.getParent();
      if (node == null) {
        return null;
      }
    } while (!node.isType(ancestorType));
    return node;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public Polygon2D getConvexHull() {
    List<Vector2D> convPointList = getConvexHullPoints();
    return new Polygon2D(convPointList);
  }

  protected List<Vector2D> getConvexHullPoints() {
    List<Vector2D> pointList = null;
    for (Child child : children) {
      if (pointList == null) {
        pointList = child.getConvexHullPoints();
      } else {
        pointList.addAll(child.getConvexHullPoints());
      }
    }

    // A node without children contributes an empty list. With one child, that child's points pass
    // through unreduced. With more children, the combined points are reduced to their hull.
    if (pointList == null) {
      pointList = new ArrayList<Vector2D>();
    } else if (children.size() > 1) {
      pointList = ConvexHull.computeHullPoints(pointList);
    }
    return pointList;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    IPSNode<?, ?> node = (IPSNode<?, ?>)obj;
    // Detached nodes compare by id and type alone.
    boolean isEqual = id.equals(node.getId()) && isType(node.getType());
    // Nodes attached to a parent are only equal if they are the same instance
    if (isEqual && (getParent() != null || node.getParent() != null)) {
      isEqual = this == node; // Same identity
    }
    return isEqual;
  }

  @Override
  public int hashCode() {
    // Equal detached nodes both have a null parent, so their hashes reduce to the id hash;
    // attached nodes add the parent's hash, which recurses up to the root.
    int parentCode = parent != null ? parent.hashCode() : 0;
    return parentCode + id.hashCode();
  }

  @Override
  public String toString() {
    return getType() + " id=" + getNodeId() + " label='" + getLabel() + "'";
  }

}
