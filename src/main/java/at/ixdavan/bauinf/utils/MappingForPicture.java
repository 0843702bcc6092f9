/*
 * Builds a local-to-global transform for a georeferenced picture, where local coordinates are
 * pixel positions and global ones are easting/northing. The constructor turns each GeoInformation
 * of the picture into a PointMapping. createTransformMatrix accepts only a list with those same
 * mappings, then builds the matrix from the picture's four corner coordinates and image size
 * rather than from the list entries, and inverts it by QR decomposition. Both matrices stay cached
 * until reset clears them; before a successful build or after reset the getters return null.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping.PointMapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/** Manages coordinate mappings based on previously loaded pictures. **/
public class MappingForPicture implements LocalToWorldMapping.MappingAlgorithm {
    private static final Logger log = Logger.getLogger(MappingForPicture.class);

    /**
     * Null until createTransformMatrix succeeds, and assigned together so both always come from
     * the same build.
     */
    private RealMatrix globalToLocal, localToGlobal;
    private final Picture picture;
    private final List<PointMapping> geoInfoAsMappings;

    public MappingForPicture(Picture picture) {
        this.picture = picture;
        this.geoInfoAsMappings = createPointMappings(picture);
    }

    public static List<PointMapping> createPointMappings(Picture picture) {
        List<PointMapping> result = new ArrayList<>();
        for (GeoInformation info : picture.getGeoInformationAll()) {
            // The pixel position gets z = 0, so every mapping lies in one plane.
            Vector3D pixels = new Vector3D(info.getPixelCoordinateX(), info.getPixelCoordinateY(), 0);
            Coordinate coord = new Coordinate(info.getCoordinate());
            // A missing altitude becomes 0 so each mapping carries a valid altitude.
            if (!coord.isAltitudeValid()) coord.setAltitude(0d);
            result.add(new PointMapping(pixels, coord, false));
        }
        return result;
    }

    @Override
    public boolean createTransformMatrix(List<PointMapping> mapping) {
        // Any list that does not hold exactly the picture's mappings is rejected before anything
        // is computed.
        if(!isPictureMapping(mapping)) {
            throw new IllegalArgumentException("the given mappings do not match the ones of the picture");
        }
        boolean ok = false;
        int size = mapping.size();
        // Fewer than four mappings returns false and leaves the existing matrices untouched.
        if (size >= 4) {
            try {
                final RealMatrix localToGlobalTmp = createLocalToGlobalMatrix();
                // The inverse is computed before either field is assigned, so a failed inversion
                // keeps the previous matrices.
                RealMatrix globalToLocalTmp = new QRDecompositionImpl(localToGlobalTmp).getSolver().getInverse();
                globalToLocal = globalToLocalTmp;
                localToGlobal = localToGlobalTmp;
                log.debug("localToGlobal mapping matrix: " + localToGlobal);
                ok = true;
            } catch (InvalidMatrixException ex) {
                log.error("could not create local to global coordinate mapping: ", ex);
            }
        }
        return ok;
    }

    private boolean isPictureMapping(List<PointMapping> mapping) {
        // Mutual containsAll compares by PointMapping.equals and ignores order and duplicates.
        return this.geoInfoAsMappings.containsAll(mapping) && mapping.containsAll(geoInfoAsMappings);
    }

    @Override
    public RealMatrix getLocalToGlobal() {
        return localToGlobal;
    }

    @Override
    public RealMatrix getGlobalToLocal() {
        return globalToLocal;
    }

    @Override
    public void reset() {
        localToGlobal = globalToLocal = null;
    }

    /** Calculates mapping from local pixel values to global easting/northing values using the 4 corners provided in the picture. */
    private RealMatrix createLocalToGlobalMatrix() {
        List<GeoInformation> geoinformationAll = new ArrayList<GeoInformation>(picture.getGeoInformationAll());
        for (GeoInformation info : geoinformationAll) {
        }
        Coordinate upLeft = picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_LEFT);
        Coordinate loLeft = picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_LEFT);
        Coordinate upRight = picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_RIGHT);
        Coordinate loRight = picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_RIGHT);

        // Pixel corners are (0,0), (w-1,0), (0,h-1) and (w-1,h-1); a 1000x800 image gives
        // (999,799) for the lower right.
        Vector2D pixel1 = new Vector2D(0, 0);
        Vector2D pixel2 = new Vector2D(picture.getImageWidth()-1, 0);
        Vector2D pixel3 = new Vector2D(0, picture.getImageHeight()-1);
        Vector2D pixel4 = new Vector2D(pixel2.x, pixel3.y);
        // Both arrays list upper left, lower left, lower right, upper right, so index i pairs a
        // coordinate with its pixel.
        Coordinate[] coords = new Coordinate[]{upLeft, loLeft, loRight, upRight};
        Vector2D[] vectors = new Vector2D[]{pixel1, pixel3, pixel4, pixel2};
        // The global center is the midpoint of the upper-left to lower-right diagonal.
        double latitude = (upLeft.getLatitude() + loRight.getLatitude()) / 2.0D;
        double longitude = (upLeft.getLongitude() + loRight.getLongitude()) / 2.0D;
        Coordinate global1 = new Coordinate(latitude, longitude);
        // The center pixel is the midpoint of the same diagonal, for example (499.5, 399.5) for a
        // 1000x800 image.
        Vector2D centerPixel = pixel1.createAdded(pixel4).scale(0.5D);
        Matrix3x3 T = Matrix3x3.get2DTranslationInstance(-centerPixel.x, -centerPixel.y);
        double sumLocalDiffs = 0.0D;
        double sumGlobalDiffs = 0.0D;

        // Sums all six pairwise distances, four edges plus two diagonals, so the scale is an
        // average ground distance per pixel; if every ground distance is half the pixel distance,
        // the scale is 0.5.
        for (int i = 0; i < 4; ++i) {
            for (int j = i + 1; j < 4; ++j) {
                sumLocalDiffs += vectors[i].dist(vectors[j]);
                sumGlobalDiffs += coords[i].dist2D(coords[j]);
            }
        }

        double scale = sumGlobalDiffs / sumLocalDiffs;
        // The negative y scale flips the pixel y axis, which grows downward in the image, so that
        // it grows with northing.
        Matrix3x3 S = Matrix3x3.get2DScalingInstance(scale, -scale);
        Vector2D globalDelta = upLeft.getDelta2D(upRight);
        double northing1 = globalDelta.y;
        double length1 = globalDelta.norm();
        globalDelta = loLeft.getDelta2D(loRight);
        double northing2 = globalDelta.y;
        double length2 = globalDelta.norm();
        double avgNorthing = (northing1 + northing2) / 2.0D;
        double avgLength = (length1 + length2) / 2.0D;
        // The angle comes from the average northing change along the top and bottom edges over
        // their average length; edges with no northing change give theta 0.
        double theta = Math.asin(avgNorthing / avgLength);
        Matrix3x3 R = Matrix3x3.get2DRotateInstance(theta, 0.0D, 0.0D);
        Matrix3x3 T2 = Matrix3x3.get2DTranslationInstance(global1.getEasting(), global1.getNorthing());
        // Applied in order: move the center pixel to the origin, scale, rotate, then move to the
        // global center.
        Matrix3x3 total = new Matrix3x3();
        total.preMultiply(T);
        total.preMultiply(S);
        total.preMultiply(R);
        total.preMultiply(T2);
        // The 2D affine 3x3 is embedded in a 4x4 identity: the z row and column stay identity and
        // the 3x3 translation column goes into the fourth column.
        RealMatrix realMatrix = new Array2DRowRealMatrix(MatrixUtils.createRealIdentityMatrix(4).getData(), false);
        realMatrix.setEntry(0, 0, total.getEntry(0, 0));
        realMatrix.setEntry(1, 1, total.getEntry(1, 1));
        realMatrix.setEntry(0, 1, total.getEntry(0, 1));
        realMatrix.setEntry(1, 0, total.getEntry(1, 0));
        realMatrix.setEntry(0, 3, total.getEntry(0, 2));
        realMatrix.setEntry(1, 3, total.getEntry(1, 2));

        return realMatrix;
    }
}
