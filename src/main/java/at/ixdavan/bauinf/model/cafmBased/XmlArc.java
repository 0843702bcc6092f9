package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Circular arc read from the plan; only the center and radius change under transform, the angles
 * are kept.
 */
public class XmlArc implements ConvertableToShape {
    private boolean fillShape;
    /** Layer of this arc */
    private String layer;

    /** Color of this arc */
    private String rgbColorString;

    /** Start angle of this arc */
    private double startAngle;

    /** End angle of this arc */
    private double endAngle;

    /** Radius of this arc */
    private double radius;

    /** Center of this arc */
    private Vector2D center;

    /** angular size of this arc */
    private double angularSize;

    /**
     * Generates a new arc with the given parameters specified
     * @param startAngle the start angle of this arc
     * @param endAngle the end angle of this arc
     * @param r the radius of this arc
     * @param s the angular size of this arc
     * @param arcCenter the center of this arc
     */
    public XmlArc(double startAngle, double endAngle, double r, double s, Vector2D arcCenter) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = r;
        this.center = arcCenter;
        this.angularSize = s;
    }

    public boolean isFillShape() {
        return fillShape;
    }

    public void setFillShape(boolean fillArc) {
        this.fillShape = fillArc;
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

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public Vector2D getCenter() {
        return center;
    }

    public void setCenter(Vector2D center) {
        this.center = center;
    }

    public double getAngularSize() {
        return angularSize;
    }

    public void setAngularSize(double angularSize) {
        this.angularSize = angularSize;
    }

    public String getLayerName() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getColor() {
        // An empty color string is reported as null, so callers only need to handle one "no color"
        // case.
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
        // The list holds the center object itself, so changes to a returned point change this arc.
        result.add(this.center);
        return result;
    }

    public void transform(Matrix3x3 transformationMatrix, double planScaleFactor) {
        // The center is handed to the matrix, while the radius is scaled separately by the plan
        // scale factor.
        transformationMatrix.transform(this.center);
        this.radius *= planScaleFactor;
    }

}
