/*
 * Keeps an ordered list of points built by addPoint, together with the layer, color and fill
 * settings. Both point getters hand out that same list. Changes a caller makes to it, and the
 * matrix passes in transform, therefore act on the shape's own points.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlPolyLine implements ConvertableToShape {
	private ArrayList<Vector2D> pointList = new ArrayList<>();
	private boolean fillShape;
	private String layer;
	private String color;

	@Override
	public boolean isFillShape() {
		return fillShape;
	}

	@Override
	public void setFillShape(boolean fillShape) {
		this.fillShape = fillShape;
	}

	@Override
	public String getLayerName() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	/**
	 * Add a point to the list of points.
	 */
	public void addPoint(double x, double y) {
		pointList.add(new Vector2D(x, y));
	}

	public ArrayList<Vector2D> getPoints() {
		return pointList;
	}

	@Override
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public List<Vector2D> getIndividualPoints() {
		return pointList;
	}

	@Override
	public void transform(Matrix3x3 transformationMatrix, double heightLevel) {
		// Visits the points in insertion order; heightLevel is unused.
		for (Vector2D p : pointList)
			transformationMatrix.transform(p);
	}
}
