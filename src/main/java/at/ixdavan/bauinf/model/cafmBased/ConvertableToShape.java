/*
 * Contract for plan drawing elements that expose a fill flag, layer, color and anchor points, and
 * can be transformed in place.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.Serializable;
import java.util.List;

public interface ConvertableToShape extends Serializable {
    public boolean isFillShape();

    public void setFillShape(boolean fillArc);

    public String getLayerName();

    public String getColor();

    public List<Vector2D> getIndividualPoints();

    /**
     * Arcs map their center through the matrix and multiply their radius by planScale, while
     * ellipses throw instead.
     */
    public void transform(Matrix3x3 transformation, double planScale);
}
