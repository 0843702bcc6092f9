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
	    // The cast throws for a non-Line3D argument. Endpoint order is ignored, but hashCode is
	    // not overridden to match.
	    if(getP1().equals(((Line3D) l).getP1()) 
		&& getP2().equals(((Line3D) l).getP2()))
    		return true;
	    // swapped
	    else if(getP1().equals(((Line3D) l).getP2()) 
		&& getP2().equals(((Line3D) l).getP1()))
	    	return true;
	
	    return false;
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

	    // Never returns a negative value, so this only tests equality and does not define a real
	    // ordering.
	    return 1;

	}
	
	public Line3D clone()
	{
		// The new line shares the same endpoint vectors.
		return new Line3D(p1, p2);
	}
}
