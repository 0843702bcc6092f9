/*
 * Axis-aligned box held as a lower and an upper corner. It can test whether it contains a point or
 * another box, and whether it overlaps another box. Every test counts the borders as inside. The
 * tests compare each axis on its own and rely on the lower corner being at or below the upper
 * corner on every axis.
 */
package at.ixdavan.bauinf.utils;

/*************************************************************************************
 * represents a simple Bounding Box
 *
 ************************************************************************************/
public class BoundingBox
{	public static final BoundingBox MAX_BOUNDS = new BoundingBox(new Vector3D(-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE), new Vector3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE));
	/**
	 * The corners are held by reference: the two-argument constructor, the getters and the setters
	 * all share the given Vector3D objects, so changing such an object afterwards moves the box.
	 */
	private Vector3D upperCorner = new Vector3D();
	private Vector3D lowerCorner = new Vector3D();
	
	public BoundingBox()
	{
		this.upperCorner = new Vector3D();
		this.lowerCorner = new Vector3D();
	}

	public BoundingBox(Vector3D lower,Vector3D upper)
	{
		this.lowerCorner = lower;
		this.upperCorner = upper;
	}
	
	/**
	 * checks if the BoundingBox contains the given Bounding Box (including borders)
	 */
	public boolean contains(BoundingBox bb)
	{
		// Every axis of bb must lie within this box. Equal borders pass, so a box contains itself.
		if(bb.upperCorner.x <= this.upperCorner.x && bb.upperCorner.y <= this.upperCorner.y && bb.upperCorner.z <= this.upperCorner.z &&
		bb.lowerCorner.x >= this.lowerCorner.x && bb.lowerCorner.y >= this.lowerCorner.y && bb.lowerCorner.z >= this.lowerCorner.z)	return true;
		else return false;
	}
	
	/**
	 * checks if the BoundingBox contains the given point (including borders)
	 */
	public boolean contains(double x, double y, double z)
	{
		// A point lying exactly on a face counts as contained. For example, x = upperCorner.x
		// passes.
		if(x <= this.upperCorner.x && x >= this.lowerCorner.x &&
		   y <= this.upperCorner.y && y >= this.lowerCorner.y &&
		   z <= this.upperCorner.z && z >= this.lowerCorner.z)	return true;
		else return false;
	}
	
	/**
	 * checks if the given BoundingBox intersects with (or is fully contained by) this box  
	 */
	public boolean intersectsOrContains(BoundingBox bb)
	{
		// Overlap holds when, on every axis, bb's upper corner is not below this lower corner and
		// bb's lower corner is not above this upper corner. Boxes that only touch count too. For
		// example, x ranges [0,1] and [1,2] overlap at 1.
		if(bb.upperCorner.x >= this.lowerCorner.x && bb.upperCorner.y >= this.lowerCorner.y && bb.upperCorner.z >= this.lowerCorner.z &&
		bb.lowerCorner.x <= this.upperCorner.x && bb.lowerCorner.y <= this.upperCorner.y && bb.lowerCorner.z <= this.upperCorner.z)	return true;
		else return false;
	}

	public Vector3D getLowerCorner() {
		return lowerCorner;
	}

	public void setLowerCorner(Vector3D lowerCorner) {
		this.lowerCorner = lowerCorner;
	}

	public Vector3D getUpperCorner() {
		return upperCorner;
	}

	public void setUpperCorner(Vector3D upperCorner) {
		this.upperCorner = upperCorner;
	}
}
