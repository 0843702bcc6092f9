/*
 * A polygon that is at once a drawable android.graphics.Path and a geometric Polygon. Points and
 * transforms are handed to an inner PolygonGPL, which answers contains and bounds queries. After
 * each change, updatePath rebuilds this Path from the geometry's point arrays, so drawing and hit
 * tests always use the same points. The createPolygon methods build new instances of this class.
 */
package com.beltavio.android.backend.utils;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

/**
 * A closed polygon that a canvas can draw as a path; its geometry (bounds, insideness) is that of
 * a {@link PolygonGPL} with the same points. The prototype that {@link at.ixdavan.bauinf.i14y.PolygonFactory}
 * clones on Android.
 */
public class AndroidPolygon2D extends Path implements Polygon {

    /**
     * Holds the points; every geometric answer comes from it, and this Path is only rebuilt from
     * it.
     */
    private final PolygonGPL geometry = new PolygonGPL();

    public AndroidPolygon2D() {
    }

    /**
     * @param polygon the points
     * @param scale   factor every coordinate is multiplied with
     */
    public AndroidPolygon2D(final Polygon2D polygon, final double scale) {
        this(polygon.getPoints(), scale);
    }

    /**
     * @param points the points
     * @param scale  factor every coordinate is multiplied with
     */
    public AndroidPolygon2D(final List<? extends Vector2D> points, final double scale) {
        // Copies each point into a new Vector2D scaled in both axes, so the caller's points stay
        // unchanged; with scale 2, (1.5, -3) becomes (3, -6).
        final List<Vector2D> scaledPoints = new ArrayList<Vector2D>(points.size());
        for (Vector2D point : points) {
            scaledPoints.add(new Vector2D(point.x * scale, point.y * scale));
        }
        setPoints(scaledPoints);
    }

    @Override
    public void setPoints(final List<? extends Vector2D> points) {
        // Each change of points or transform goes to the geometry first, and the path is then
        // rebuilt from it.
        geometry.setPoints(points);
        updatePath();
    }

    @Override
    public void applyTransform(final Matrix3x3 transform) {
        geometry.applyTransform(transform);
        updatePath();
    }

    /**
     * Rebuilds the path from the geometry's arrays: rewind empties the old outline, moveTo sets
     * the first point, lineTo adds each further one, and close joins back to the start. With no
     * points only rewind and close run. The doubles are narrowed to float for the canvas.
     */
    private void updatePath() {
        geometry.invalidate();
        rewind();
        for (int i = 0; i < geometry.npoints; i++) {
            if (i == 0) {
                moveTo((float) geometry.xpoints[i], (float) geometry.ypoints[i]);
            } else {
                lineTo((float) geometry.xpoints[i], (float) geometry.ypoints[i]);
            }
        }
        close();
    }

    @Override
    public List<Vector2D> getPoints() {
        return geometry.getPoints();
    }

    @Override
    public boolean contains(final double x, final double y) {
        return geometry.contains(x, y);
    }

    @Override
    public Rectangle2D getGeneralBounds() {
        return geometry.getGeneralBounds();
    }

    public float getGeneralBoundsWidth() {
        return (float) getGeneralBounds().width;
    }

    public float getGeneralBoundsHeight() {
        return (float) getGeneralBounds().height;
    }

    /**
     * The area of the bounding rectangle, not of the polygon: a triangle inside a 4 by 3 box gives
     * 12.
     */
    public float getGeneralBoundsArea() {
        return getGeneralBoundsWidth() * getGeneralBoundsHeight();
    }

    public float getMinX() {
        return (float) getGeneralBounds().x;
    }

    public float getMaxX() {
        // The far edges are derived as origin plus extent: bounds at x 2 with width 5 give a
        // maximum x of 7.
        return (float) (getGeneralBounds().x + getGeneralBounds().width);
    }

    public float getMinY() {
        return (float) getGeneralBounds().y;
    }

    public float getMaxY() {
        return (float) (getGeneralBounds().y + getGeneralBounds().height);
    }

    @Override
    public Polygon createPolygon() {
        return new AndroidPolygon2D();
    }

    @Override
    public Polygon createPolygon(final List<? extends Vector2D> points) {
        // Scale 1.0 takes the points over unchanged.
        return new AndroidPolygon2D(points, 1.0);
    }
}
