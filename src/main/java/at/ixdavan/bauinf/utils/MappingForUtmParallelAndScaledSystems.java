/*
 * Maps between local and UTM coordinates that differ only by a translation. createTransformMatrix
 * needs at least two point pairs, checks for every pair that the local and UTM 2D distances match,
 * and stores a 4x4 translation matrix along with its inverse computed by QR decomposition. The
 * matrices stay until reset clears them; before a successful build they are null.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping.PointMapping;

import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/** Manages coordinate mappings that are translations between different UTM coordinate systems. **/
public class MappingForUtmParallelAndScaledSystems implements LocalToWorldMapping.MappingAlgorithm {
    private static final Logger log = Logger.getLogger(MappingForUtmParallelAndScaledSystems.class);
    /**
     * Null until createTransformMatrix succeeds, and assigned together.
     */
    private RealMatrix globalToLocal, localToGlobal;
    private static final double MAX_LOCAL_GLOBAL_DISTANCE_DISTORTION = 1e-9;

    @Override
    public boolean createTransformMatrix(List<PointMapping> coordinateMapping) {
        boolean ok = false;
        int size = coordinateMapping.size();
        // Fewer than two mappings returns false and leaves the existing matrices untouched.
        if (size >= 2) {
            try {
                // An IllegalArgumentException from the distance check is not caught here and
                // propagates, leaving the current matrices as they were.
                final RealMatrix localToGlobalTmp = createLocalToGlobalMatrix(coordinateMapping);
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

    private static RealMatrix createLocalToGlobalMatrix(List<PointMapping> mapping) {
        Vector3D loc = new Vector3D();
        Vector3D utm = new Vector3D();
        // Sums all local and all UTM positions, and checks each unordered pair once, n(n-1)/2
        // checks in all.
        for (int i = 0; i < mapping.size(); i++) {
            PointMapping map1 = mapping.get(i);
            loc.add(new Vector3D(map1.local));
            utm.add(new Vector3D(map1.utm));
            for (int j = i + 1; j < mapping.size(); j++) {
                PointMapping map2 = mapping.get(j);
                assertLocalGlobalDiffOk(map1, map2);
            }
        }
        // The offset is the mean of utm minus local; local (0,0,0) and (10,0,0) with UTM
        // (100,50,0) and (110,50,0) give ((210,100,0) - (10,0,0)) / 2 = (100,50,0).
        Vector3D offset = utm.subtract(loc).scale(1.0 / mapping.size());
        // Identity in the upper 3x3 with the offset in the fourth column, so the mapping neither
        // rotates nor scales.
        RealMatrix result = new Array2DRowRealMatrix(MatrixUtils.createRealIdentityMatrix(4).getData(), false);
        result.setEntry(0, 3, offset.x);
        result.setEntry(1, 3, offset.y);
        result.setEntry(2, 3, offset.z);
        return result;
    }

    private static void assertLocalGlobalDiffOk(PointMapping map1, PointMapping map2) {
        // Only x/y distances are compared; z differences play no part in the check.
        double delta1local = GeometricToolkit.dist2D(map1.local, map2.local);
        double delta1utm = GeometricToolkit.dist2D(map1.utm, map2.utm);
        // A local distance that differs from the UTM distance by more than 1e-9 in either
        // direction is rejected.
        if (Math.abs(delta1local - delta1utm) > MAX_LOCAL_GLOBAL_DISTANCE_DISTORTION) {
            throw new IllegalArgumentException("local and global distance are not equal: " + delta1local + " vs." + delta1utm);
        }
    }
}
