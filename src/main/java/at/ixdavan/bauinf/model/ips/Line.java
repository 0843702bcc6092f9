package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a region border line by a first and a second point, which are both
 * children of an area.
 * 
 * 
 */
public class Line extends IPSNode<Area, Point> {

  private Integer p1Id;
  private Integer p2Id;
  /**
   * NaN means no height has been set.
   */
  private double height = Double.NaN;
  private List<Line> connectedLines = new ArrayList<Line>();

  public Line( int id ) {
    super( id );
  }

  /**
   * Points are re-attached to this copy and leave the source line; connected lines are
   * shallow-copied.
   */
  public Line( Line src ) {
    super( src.getId() );
    super.setLabel( src.getLabel() );
    setPoints( src.getP1(), src.getP2() );
    this.height = src.height;
    this.connectedLines = new ArrayList<Line>( src.connectedLines );
  }

  @Override
  public IPSNodeType getType() {
    return IPSNodeType.LINE;
  }

  public Line nextLine() {
    // Only valid once the line is attached to an area; without a parent this throws a
    // NullPointerException.
    return getParent().getNextLine( this );
  }

  public Line previousLine() {
    return getParent().getPreviousLine( this );
  }

  public void addConnected( Line node ) {
    connectedLines.add( node );
  }

  public boolean removeConnected( Line node ) {
    for ( int i = 0; i < connectedLines.size(); i++ ) {
      if ( connectedLines.get( i ) == node ) {
        connectedLines.remove( i );
        return true;
      }
    }
    return false;
  }

  public boolean isConnected() {
    return !connectedLines.isEmpty();
  }

  public List<Line> getConnectedLines() {
    return new ArrayList<Line>( connectedLines );
  }

  public Connection getConnectionForLine( Line line ) {
    for ( Line node : connectedLines ) {
      if ( node == line ) {
        // The common ancestor of two connected lines is taken to be a ConnectingNode that holds
        // the connection between them.
        ConnectingNode<?, ?> parent = (ConnectingNode<?, ?>)line.getCommonAncestor( this );
        return parent.getConnection( line, this );
      }
    }
    return null;
  }

  public double getHeight() {
    return height;
  }

  public void setHeight( double height ) {
    this.height = height;
  }

  public final Point getP1() {
    // Null until setPoints has been called.
    return getChild( p1Id );
  }

  public final Point getP2() {
    return getChild( p2Id );
  }

  public final Line2D asLine2D() {
    return Line2DFactory.newLine( getP1().asVector(), getP2().asVector() );
  }

  /**
   * Replaces all children with exactly these two points; both must have different ids, or addChild
   * throws.
   */
  public void setPoints( Point p1, Point p2 ) {
    p1Id = p1.getId();
    p2Id = p2.getId();
    removeChildren();
    addChild( p1 );
    addChild( p2 );
  }

  public double length() {
    return getP1().dist( getP2() );
  }

  /**
   * Return whether the order of the points is the same in both lines. For the
   * comparison only the points themselves are considered, labels and parent
   * regions are not used.
   * <p>
   * The order is the same if the summed distance of corresponding points is not
   * larger than the summed distance with interchanged points.
   * </p>
   * 
   * @param l
   *          The second line
   * @return Same order of points in both lines
   */
  public boolean isP1MatchingP1( Line l ) {
    Point p11 = l.getP1();
    Point p12 = l.getP2();
    Point p21 = getP1();
    Point p22 = getP2();
    // With P1 and P2 swapped between lines, the diff-order sum is near zero and the result is
    // false.
    double distSameOrder = p21.dist( p11 ) + p22.dist( p12 );
    double distDiffOrder = p21.dist( p12 ) + p22.dist( p11 );
    // Equal sums count as matching order.
    return distSameOrder <= distDiffOrder;
  }

  /**
   * Check if two lines are geometrically identical. Two lines are considered
   * geometrically identical iff their points are geometrically identical (see
   * {@link Point#geomEqual(Point)}), regardless of the order of points.
   * 
   * @param l
   *          The second line
   * @return True iff the two lines are geometrically identical
   */
  public boolean geomEqual( Line l ) {
    // If P1 matches P1 but P2 differs, the swapped pairing is not tried.
    if ( getP1().geomEqual( l.getP1() ) ) {
      return getP2().geomEqual( l.getP2() );
    } else {
      return getP1().geomEqual( l.getP2() ) && getP2().geomEqual( l.getP1() );
    }
  }

  public String toStringVerbose() {
    return "[" + getNodeId() + ": " + getP1().toStringVerbose() + " - " + getP2().toStringVerbose() + "]";
  }

}
