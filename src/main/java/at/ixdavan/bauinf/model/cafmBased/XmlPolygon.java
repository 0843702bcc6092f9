/*
 * Stores an outer ring of points and a separate list of hole points, each filled through its own
 * add method. getHolePolygon turns the hole into a filled polygon of its own with the same layer
 * and color. transform moves both lists with one matrix.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlPolygon implements ConvertableToShape {

	private ArrayList<Vector2D> pointList = new ArrayList<>();
	private ArrayList<Vector2D> holePointList = new ArrayList<>();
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

	/**
	 * Add a point to the list of hole points.
	 */
	public void addHolePoint(double x, double y) {
		holePointList.add(new Vector2D(x, y));
	}

	public ArrayList<Vector2D> getPoints() {
		return pointList;
	}

	public ArrayList<Vector2D> getHolePoints() {
		return holePointList;
	}

	@Override
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public XmlPolygon getHolePolygon() {
		XmlPolygon p = new XmlPolygon();
		p.setColor(color);
		p.setLayer(layer);
		// The new polygon gets this very list, not a copy, so later addHolePoint calls or
		// transforms here also change the hole polygon's points.
		p.setPointList(holePointList);
		p.setFillShape(true);
		return p;
	}

	private void setPointList(ArrayList<Vector2D> pointList) {
		this.pointList = pointList;
	}

	/**
	 * A single hole point is enough to make this true.
	 */
	public boolean hasHolePolygon() {
		return holePointList.size() > 0;
	}

	@Override
	public List<Vector2D> getIndividualPoints() {
		// Only the outer ring is returned; hole points are left out.
		return pointList;
	}

	@Override
	public void transform(Matrix3x3 transformationMatrix, double heightLevel) {
		for (Vector2D p : pointList)
			transformationMatrix.transform(p);
		for (Vector2D p : holePointList)
			transformationMatrix.transform(p);
	}
}
