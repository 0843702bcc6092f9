package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Ellipse read from the plan; it can be drawn but not transformed.
 */
public class XmlEllipse implements ConvertableToShape {
    private boolean fillShape;

    /** Layer of this ellipse */
    private String layer;

    /** Color of this ellipse */
    private String rgbColorString;

    /** Start angle of this ellipse */
    private double startAngle;

    /** End angle of this ellipse */
    private double endAngle;

    /** radius in x-direction of this ellipse */
    private double radiusX;

    /** radius in y-direction of this ellipse */
    private double radiusY;

    /** center of this ellipse */
    private Vector2D center;

    /** rotation angle of this ellipse */
    private double rotangle;

    /**
     * generates a new ellipse with the given parameters specified
     * @param startAngle the start angle of this ellipse
     * @param endAngle the end angle of this ellipse
     * @param radiusX the radius in x direction of this ellipse
     * @param radiusY the radius in y direction of this ellipse
     * @param rotangle the rotation angle of this ellipse
     * @param ellipseCenter the center of this ellipse
     */
    public XmlEllipse(double startAngle, double endAngle, double radiusX, double radiusY, double rotangle, Vector2D ellipseCenter) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.center = ellipseCenter;
        this.rotangle = rotangle;
    }

    public boolean isFillShape() {
        return fillShape;
    }

    public void setFillShape(boolean fillEllipse) {
        this.fillShape = fillEllipse;
    }

    public String getLayerName() {
        return layer;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }

    public void setEndAngle(double endAngle) {
        this.endAngle = endAngle;
    }

    public double getRadiusX() {
        return radiusX;
    }

    public void setRadiusX(double radiusX) {
        this.radiusX = radiusX;
    }

    public double getRadiusY() {
        return radiusY;
    }

    public void setRadiusY(double radiusY) {
        this.radiusY = radiusY;
    }

    public Vector2D getCenter() {
        return center;
    }

    public void setCenter(Vector2D center) {
        this.center = center;
    }

    public double getRotangle() {
        return rotangle;
    }

    public void setRotangle(double rotangle) {
        this.rotangle = rotangle;
    }

    public String getRgbColorString() {
        return rgbColorString;
    }

    public void setRgbColorString(String rgbColorString) {
        this.rgbColorString = rgbColorString;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getColor() {
        // An empty color string is reported as null, the same as a missing one.
        if ((rgbColorString == null) || (rgbColorString.isEmpty())) {
            return null;
        }
        return rgbColorString;
    }

    public void setColor(String rgbColorString) {
        this.rgbColorString = rgbColorString;
    }

    public List<Vector2D> getIndividualPoints() {
        List<Vector2D> result = new ArrayList<Vector2D>();
        // The list holds the center object itself, not a copy.
        result.add(this.center);
        return result;
    }

    /**
     * apply the transformation matrix to the shape's
     * coordinates. Not supported for ellipses, always throws.
     * @param transformationMatrix the transformation matrix to apply
     * @param planScaleFactor the scale factor to apply
     */
    public void transform(Matrix3x3 transformationMatrix, double planScaleFactor) {
        throw new RuntimeException("not yet implemented for ellipses");
    }

}
