/*
 * Pairs a local x,y,z position with a geographic Coordinate and keeps the two in step through a
 * LocalToWorldMapping. Setting the local side recomputes the global one with toGlobal, and setting
 * a global coordinate recomputes the local one with toLocal. Both halves live in final mutable
 * objects that the getters return directly, so a caller that changes them changes this point. The
 * stored mapping must be set before setGlobal receives a coordinate with a valid altitude. A
 * static helper converts AreaPosition records into points.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;

import java.util.ArrayList;
import java.util.List;

public class LocalGlobalPoint {
    /**
     * Both fields are final and updated in place, so getLocal and getGlobal always hand out these
     * same instances.
     */
    private final Vector3D local = new Vector3D();
    private final Coordinate global = new Coordinate(0, 0, 0);
    protected LocalToWorldMapping mapping;

    public LocalGlobalPoint() {

    }

    /**
     * this will create a local global point from the coordinates of an area position
     *
     * @param ap      the position
     * @param mapping the mapping from local to global coordinates
     */
    public LocalGlobalPoint(AreaPosition ap, LocalToWorldMapping mapping) {
        // setLocal stores the mapping first, and setGlobal on the next line relies on it for its
        // toLocal call.
        setLocal(ap.getLocalCoordinateX(), ap.getLocalCoordinateY(), ap.getLocalCoordinateZ(), mapping);
        // If this coordinate has a valid altitude, setGlobal replaces the global value and
        // overwrites the local values just set; otherwise the global computed by setLocal is kept.
        setGlobal(new Coordinate(ap.getLatitude(), ap.getLongitude()));
        // The altitude is applied last and only to the global side; the local z is not recomputed
        // from it.
        setAltitude(ap.getAltitude());
    }

    /**
     * @param local   local x,y,z coordinates
     * @param global  gps geo-coordinates corresponding to local
     * @param mapping the mapping from local to global that results in the specified global coordinates when applied to local.
     */
    public LocalGlobalPoint(Vector3D local, Coordinate global, LocalToWorldMapping mapping) {
        this.mapping = mapping;
        this.local.x = local.x;
        this.local.y = local.y;
        this.local.z = local.z;
        this.global.set(global);
    }

    public LocalGlobalPoint(double x, double y, double z, LocalToWorldMapping mapping) {
        this(new Vector3D(x, y, z), mapping);
    }

    public LocalGlobalPoint(Vector3D local, LocalToWorldMapping mapping) {
        // With a null or identity mapping no toGlobal call is made, and null is passed on as the
        // global argument.
        this(local, (mapping == null || mapping.equals(LocalToWorldMapping.IDENTITY)) ? null : mapping.toGlobal(local), mapping);
        this.mapping = mapping;
    }

    public LocalGlobalPoint(Coordinate global, LocalToWorldMapping mapping) {
        // The mapping must not be null here, since toLocal is called on it.
        this(mapping.toLocal(global), global, mapping);
    }

    public LocalGlobalPoint(LocalGlobalPoint other, LocalToWorldMapping mapping) {
        // The local vector is copied and the other point's global values are copied into this
        // point; the new mapping is stored but not applied, so the global stays as it was even if
        // the new mapping would give a different one.
        this(new Vector3D(other.getLocal()), other.getGlobal(), mapping);
    }

    public void setMapping(LocalToWorldMapping mapping) {
        this.mapping = mapping;
    }

    public Coordinate getGlobal() {
        return global;
    }

    public void setLocal(double x, double y, double z, LocalToWorldMapping mapping) {
        this.local.x = x;
        this.local.y = y;
        this.local.z = z;
        this.mapping = mapping;
        // With a null mapping only the local values change and the global keeps its previous
        // value.
        if (mapping != null) {
            this.global.set(mapping.toGlobal(local));
        }
    }

    public void setLocal(Vector3D vector, LocalToWorldMapping mapping) {
        setLocal(vector.x, vector.y, vector.z, mapping);
    }

    public void setGlobal(Coordinate global) {
        // Null coordinates and coordinates whose altitude is not valid are ignored completely.
        if (global != null && global.isAltitudeValid()) {
            this.global.set(global);
            // Requires a non-null mapping.
            Vector3D local = mapping.toLocal(global);
            this.local.setTo(local);
        }
    }

    /**
     * @return the local x coordinate
     */
    public double getLocalX() {
        return local.x;
    }

    /**
     * @return the local y coordinate
     */
    public double getLocalY() {
        return local.y;
    }

    /**
     * @return the local z coordinate
     */
    public double getLocalZ() {
        return local.z;
    }

    @Override
    public String toString() {
        return "Local:" + local.toString() + global + global.toLatLonString();
    }

    public Vector3D getLocal() {
        return local;
    }

    public double getLatitude() {
        return global.getLatitude();
    }

    public double getLongitude() {
        return global.getLongitude();
    }

    public double getAltitude() {
        return global.getAltitude();
    }

    public void setAltitude(Double altitude) {
        global.setAltitude(altitude);
    }

    public static List<LocalGlobalPoint> areaPositionListToLocalGlobalPointList(List<AreaPosition> aps, LocalToWorldMapping mapping) {
        List<LocalGlobalPoint> positions = new ArrayList<>();

        // A null or empty input list yields null, not an empty list.
        if (aps != null && aps.size() > 0) {
            for (AreaPosition ap : aps) {
                positions.add(new LocalGlobalPoint(ap, mapping));
            }
        } else {
            positions = null;
        }

        return positions;
    }
}
