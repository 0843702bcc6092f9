package at.ixdavan.bauinf.utils;

public class Line3D implements Comparable<Line3D>
{
	private Vector3D p1;
	private Vector3D p2;
	private Vector3D direction;
	
	public Line3D(Vector3D p1, Vector3D p2)
	{
		this.p1 = p1;
		this.p2 = p2;
		// The direction is computed once, so it must be recomputed whenever the points change, as
		// swapPoints does.
		this.direction = p2.createSubtracted(p1);
	}

	public Vector3D getP1()
	{
		return p1;
	}

	public Vector3D getP2()
	{
		return p2;
	}

	public Vector3D getDirection()
	{
		return direction;
	}

	/**
	 * Compute the distance from the line to given point.
	 */
	public double distToPoint(Vector3D p)
	{
		double result;
		
		// v = p - p1
		Vector3D v = p.createSubtracted(p1);
		// distance = |direction x v| / |direction|
		
		result = Math.sqrt(
			(Math.pow(direction.y * v.z - direction.z * v.y, 2)
			+ Math.pow(direction.z * v.x - direction.x * v.z, 2)
			+ Math.pow(direction.x * v.y - direction.y * v.x, 2))
			/ (direction.x * direction.x + direction.y * direction.y + direction.z * direction.z));
		
		return result;
	}
	
	@Override
	public String toString() {
		return "Line - [P1: " + p1 + " P2: " + p2 + "]";
	}

	/**
	 * Swap point 1 with point 2.
	 */
	public void swapPoints()
	{
		Vector3D t = p1;
		p1 = p2;
		p2 = t;
		direction = p2.createSubtracted(p1);
	}
	
	@Override
	public boolean equals(Object l) {
	    // The cast throws for a non-Line3D argument. Endpoint order is ignored, and hashCode
	    // matches this.
	    if(getP1().equals(((Line3D) l).getP1()) 
		&& getP2().equals(((Line3D) l).getP2()))
    		return true;
	    // swapped
	    else if(getP1().equals(((Line3D) l).getP2()) 
		&& getP2().equals(((Line3D) l).getP1()))
	    	return true;
	
	    return false;
	}

	@Override
	public int hashCode() {
	    // symmetric in the endpoints, like equals
	    return getP1().hashCode() + getP2().hashCode();
	}

	private static int compareVectors(Vector3D a, Vector3D b)
	{
		int c = Double.compare(a.x, b.x);
		if(c == 0) c = Double.compare(a.y, b.y);
		if(c == 0) c = Double.compare(a.z, b.z);
		return c;
	}

	public int compareTo(Line3D l) 
	{
		if(getP1().equals(l.getP1()) 
		&& getP2().equals(l.getP2()))
    		return 0;
	    // swapped
	    else if(getP1().equals(l.getP2()) 
		&& getP2().equals(l.getP1()))
	    	return 0;

	    // Order by the smaller endpoint first, then by the larger one.
	    Vector3D a1 = compareVectors(getP1(), getP2()) <= 0 ? getP1() : getP2();
	    Vector3D a2 = a1 == getP1() ? getP2() : getP1();
	    Vector3D b1 = compareVectors(l.getP1(), l.getP2()) <= 0 ? l.getP1() : l.getP2();
	    Vector3D b2 = b1 == l.getP1() ? l.getP2() : l.getP1();
	    int c = compareVectors(a1, b1);
	    if(c == 0) c = compareVectors(a2, b2);
	    return c;

	}
	
	public Line3D clone()
	{
		// The new line shares the same endpoint vectors.
		return new Line3D(p1, p2);
	}
}
