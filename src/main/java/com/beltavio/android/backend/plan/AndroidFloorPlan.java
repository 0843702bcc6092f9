/*
 * Converts a floor's areas into polygons scaled by a factor of 100 and tracks their bounding box.
 * setFloorAreas adds each area, storing each of its connected lines as a two-point polygon and its
 * outline as one polygon while widening the running min/max. It then computes the four corners and
 * the center. If a corner has not been computed, its getter builds it from the current min/max and
 * caches it; the cached value stays fixed until calculateFloorPlanBounds runs again.
 */
package com.beltavio.android.backend.plan;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.utils.AndroidPolygon2D;

import java.util.ArrayList;
import java.util.List;

public class AndroidFloorPlan {

    //	Fields
    private String name;

    private volatile List<AndroidPolygon2D> aPlanPolygons;
    private List<AndroidPolygon2D> aConnectedLines;

    /**
     * Min starts at Float.MAX_VALUE and max at -Float.MAX_VALUE, so the first outline polygon sets
     * all four values; with no areas, the corners are built from these extremes.
     */
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;

    private Vector2D boundLU = null;
    private Vector2D boundLL = null;
    private Vector2D boundRL = null;
    private Vector2D boundRU = null;
    private Vector2D boundCenter = null;

    /**
     * These hold only the most recently built polygons; the two lists keep all of them.
     */
    private AndroidPolygon2D aPoly = null;
    private AndroidPolygon2D aconnectedLine = null;

    /**
     * Passed to every AndroidPolygon2D built here and exposed through getFactor.
     */
    private final double TO_METERS_FACTOR = 100.0;

    //  Constructor
    public AndroidFloorPlan(String areaName) {
        aConnectedLines = new ArrayList<AndroidPolygon2D>();
        aPlanPolygons = new ArrayList<AndroidPolygon2D>();
        name = areaName;
    }

    //	Methods
    public String getName() {
        return name;
    }

    public void addFloorArea(Area floorArea){
        addFloorArea(floorArea, null);
    }

    private void addFloorArea(Area floorArea, List<AndroidFloorPlan> collectedPlans){

        List<Line> connectedLines  = floorArea.getConnectedLines();
        List<Vector2D> aVertList	   = new ArrayList<Vector2D>();
        Vector2D p1 = null;
        Vector2D p2 = null;

        // Each connected line becomes its own two-vertex polygon in aConnectedLines, separate from
        // the area outlines.
        for (Line line : connectedLines) {
            aVertList.clear();

            p1 = line.getP1().asVector();
            p2 = line.getP2().asVector();
            aVertList.add(p1);
            aVertList.add(p2);

            Polygon2D poly = new Polygon2D(aVertList);
            aconnectedLine = new AndroidPolygon2D(poly, TO_METERS_FACTOR);
            aConnectedLines.add(aconnectedLine);
        }

        // Create boundary polygon and update min/max in x and y
        aPoly = new AndroidPolygon2D(floorArea.createPoly(), TO_METERS_FACTOR);
        minX = Math.min(aPoly.getMinX(), minX);
        minY = Math.min(aPoly.getMinY(), minY);
        maxX = Math.max(aPoly.getMaxX(), maxX);
        maxY = Math.max(aPoly.getMaxY(), maxY);
        aPlanPolygons.add(aPoly);

        // The plan is added once per area, so a floor with three areas appears three times in
        // collectedPlans.
        if (collectedPlans != null) {
            collectedPlans.add(this);
        }
    }

    public void calculateFloorPlanBounds() {
        boundLU = new Vector2D(minX,minY);				// left upper coord
        boundLL = new Vector2D(minX,maxY);				// left lower coord
        boundRL = new Vector2D(maxX,maxY);				// right lower coord
        boundRU = new Vector2D(maxX,minY);				// right upper coord

        // For min (0,0) and max (10,4), half the vector between the upper-left and lower-right
        // corners moves lower-right (10,4) to the center (5,2).
        Vector2D bbVec = boundLU.createSubtracted(boundRL);
        boundCenter =  boundRL.createAdded(bbVec.scale(0.5));
    }

    public void setFloorAreas(List<Area> FloorArea){
        setFloorAreas(FloorArea, null);
    }

    public void setFloorAreas(List<Area> FloorArea, List<AndroidFloorPlan> collectedPlans){

        // A null list leaves the polygons and the bounds untouched.
        if (FloorArea != null) {
            for (Area floorArea : FloorArea) {
                addFloorArea(floorArea, collectedPlans);
            }
            // The bounds are recomputed only here; calling the public addFloorArea(Area) alone
            // leaves the cached corners as they were.
            calculateFloorPlanBounds();
        }
    }

    public List<AndroidPolygon2D> getAndroidPolygons() {
        return aPlanPolygons;
    }

    public List<AndroidPolygon2D> getConnectedLines() {
        return aConnectedLines;
    }

    public double getFactor() {
        return TO_METERS_FACTOR;
    }

    public Vector2D getBoundCenter() {
        // Built from the corner getters when calculateFloorPlanBounds has not run, then cached.
        if (boundCenter == null) {
            boundCenter =  getBoundLowerRight().createAdded(getBoundUpperLeft().createSubtracted(getBoundLowerRight()).scale(0.5));
        }

        return boundCenter;
    }

    public Vector2D getBoundUpperRight() {
        if (boundRU == null){
            boundRU = new Vector2D(maxX,minY);
        }

        return boundRU;
    }

    public Vector2D getBoundLowerRight() {
        if (boundRL == null){
            boundRL = new Vector2D(maxX,maxY);
        }

        return boundRL;
    }

    public Vector2D getBoundLowerLeft() {
        if (boundLL == null){
            boundLL = new Vector2D(minX,maxY);
        }

        return boundLL;
    }

    public Vector2D getBoundUpperLeft() {
        if (boundLU == null){
            boundLU = new Vector2D(minX,minY);
        }

        return boundLU;
    }

}
