/*
 * Holds a 2D affine matrix from image pixels to planar world easting/northing, together with its
 * inverse. One constructor fits the matrix from a picture's four georeferenced corners. The other
 * chains a location's local-to-global transform with an image's pixel-to-local matrix. toGlobal
 * sends a pixel through the forward matrix and stamps the result with the zone of the stored
 * reference coordinate. toLocal sends easting/northing back through the inverse.
 */
package at.ixdavan.bauinf.model.geo;

import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

public class PixelToWorldMapping {
    private final Matrix3x3 pxToWorldTx;
    private final Matrix3x3 worldToPxTx;
    private final Coordinate refCoordinate;

    public PixelToWorldMapping(Picture picture) {
        Matrix3x3 pxToWorld = createPxToWorldMatrix(picture);
        Matrix3x3 worldToPx = null;
        if (pxToWorld != null) {
            worldToPx = pxToWorld.createInverse();
        }

        // Also rejects a matrix that createInverse could not invert.
        if (pxToWorld == null || worldToPx == null) {
            throw new IllegalArgumentException("not enough information for geo-referencing");
        }

        this.pxToWorldTx = pxToWorld;
        this.worldToPxTx = worldToPx;

        // The picture center supplies the zone letter and number that toGlobal puts on its
        // results.
        this.refCoordinate = picture.getCenterCoordinate();
    }

    public PixelToWorldMapping(DbImage image) {
        Location location = image.getLocation();
        Matrix3x3 localToGlobal = LocalToWorldMapping.extractTransform2D(location.getMapping().getLocalToGlobalMatrix());
        Matrix3x3 pixelToLocalTx = image.getPixelToLocalTx();

        Matrix3x3 pxToWorld = new Matrix3x3(localToGlobal).multiply(pixelToLocalTx);
        Matrix3x3 worldToPx = pxToWorld.createInverse();

        if (pxToWorld == null || worldToPx == null) {
            throw new IllegalArgumentException("not enough information for geo-referencing");
        }

        this.pxToWorldTx = pxToWorld;
        this.worldToPxTx = worldToPx;

        // The location's local origin supplies the zone used by toGlobal.
        this.refCoordinate = location.getLocalOrigin();
    }

    private static Matrix3x3 createPxToWorldMatrix(Picture picture) {
        for (GeoInformation geoInformation : picture.getGeoInformationAll()) {
        }

        Coordinate ul = picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_LEFT);
        Coordinate ll = picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_LEFT);
        Coordinate ur = picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_RIGHT);
        Coordinate lr = picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_RIGHT);

        Vector2D ulPx = new Vector2D(0, 0);
        // The lower-right pixel is the last column and row, e.g. a 640x480 image gives (639, 479).
        Vector2D lrPx = new Vector2D(picture.getImageWidth() - 1, picture.getImageHeight() - 1);

        // ulPx2 is the lower-left pixel and lrPx2 the upper-right, so pxCorners matches
        // worldCorners (ul, ll, lr, ur) index by index.
        Vector2D ulPx2 = new Vector2D(ulPx.x, lrPx.y);
        Vector2D lrPx2 = new Vector2D(lrPx.x, ulPx.y);

        Coordinate[] worldCorners = new Coordinate[]{ul, ll, lr, ur};
        Vector2D[] pxCorners = new Vector2D[]{ulPx, ulPx2, lrPx, lrPx2};

        // compute center transformation
        double centerLat = (ul.getLatitude() + lr.getLatitude()) / 2;
        double centerLon = (ul.getLongitude() + lr.getLongitude()) / 2;
        Coordinate worldCenter = new Coordinate(centerLat, centerLon);
        // The midpoint of the corner pixels, e.g. (319.5, 239.5) for 640x480.
        Vector2D pxCenter = ulPx.createAdded(lrPx).scale(0.5);

        // Moves the pixel center to the origin so that scaling and rotation act about it.
        Matrix3x3 tx1 = Matrix3x3.get2DTranslationInstance(-pxCenter.x, -pxCenter.y);

        // compute scale
        double pixelDist = 0;
        double worldDist = 0;

        // Sums the distances of all six corner pairs, edges and diagonals, in both spaces, so
        // their ratio is world units per pixel averaged over the whole frame.
        for (int ii = 0; ii < 4; ii++) {
            for (int mm = ii + 1; mm < 4; mm++) {
                Vector2D p1 = pxCorners[ii];
                Vector2D p2 = pxCorners[mm];
                pixelDist += p1.dist(p2);

                Coordinate w1 = worldCorners[ii];
                Coordinate w2 = worldCorners[mm];
                worldDist += w1.dist2D(w2);
            }
        }

        double scale = worldDist / pixelDist;
        // The negative y factor turns image rows, which grow downward, into northing, which grows
        // upward.
        Matrix3x3 tx2 = Matrix3x3.get2DScalingInstance(scale, -scale);

        // compute rotation
        Vector2D upperRo = ul.getDelta2D(ur);
        double upperDx = upperRo.y;
        double upperDy = upperRo.norm();

        Vector2D lowerRo = ll.getDelta2D(lr);
        double lowerDx = lowerRo.y;
        double lowerDy = lowerRo.norm();

        double avgDx = (upperDx + lowerDx) / 2;
        double avgDy = (upperDy + lowerDy) / 2;

        double angle = Math.asin(avgDx / avgDy);
        Matrix3x3 tx3 = Matrix3x3.get2DRotateInstance(angle, 0, 0);

        // compute offset
        Matrix3x3 tx4 = Matrix3x3.get2DTranslationInstance(worldCenter.getEasting(), worldCenter.getNorthing());

        Matrix3x3 result = new Matrix3x3();
        // Each step is premultiplied in turn, so a pixel is centered, then scaled, then rotated,
        // then shifted.
        result.preMultiply(tx1);
        result.preMultiply(tx2);
        result.preMultiply(tx3);
        result.preMultiply(tx4);

        return result;
    }

    public Coordinate toGlobal(Vector2D pixel) {
        if (refCoordinate == null) {
            throw new IllegalStateException("cannot convert to global if no real mapping is available: " + this.toString());
        }

        Vector2D transformed = pxToWorldTx.transform(pixel, null);
        String zoneLetter = refCoordinate.getZoneLetter();
        int zoneNumber = refCoordinate.getZoneNumber();

        Coordinate global = new Coordinate(transformed.x, transformed.y, zoneLetter, zoneNumber, 0);
        // The mapping is 2D only, so the result carries no valid altitude.
        global.invalidateAltitude();

        return global;
    }

    public Vector2D toLocal(Coordinate coord) {
        // Only easting and northing feed the inverse; the zone and altitude of coord are not read.
        Vector2D local = new Vector2D(coord.getEasting(), coord.getNorthing());
        worldToPxTx.transform(local);

        return local;
    }


    /**
     * Here "local" means pixel space.
     */
    public Matrix3x3 getLocalToGlobalMatrix() {
        return pxToWorldTx;
    }

    public Matrix3x3 getGlobalToLocalMatrix() {
        return worldToPxTx;
    }

    @Override
    public String toString() {
        return "localToGlobal: " + getLocalToGlobalMatrix() + " globalToLocal" + getGlobalToLocalMatrix();
    }
}
