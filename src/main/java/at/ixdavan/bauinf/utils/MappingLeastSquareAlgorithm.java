package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping.MappingAlgorithm;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping.PointMapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

/**
 * Implementation of a 2D transform algorithm.
 * We try to match the given set of PointMappings.
 * If this is impossible a RuntimeException is thrown, but in most cases
 * the transformation is either very good or we try to use some kind of 
 * least square algorithm to fit the points. 
 * For this we use QR decomposition.
 */
public class MappingLeastSquareAlgorithm implements MappingAlgorithm {
  private final static Logger log = Logger.getLogger(MappingLeastSquareAlgorithm.class);
  public final static double MAX_XY_TRANSLATION_DISTORTION = 0.01; // one percent
  public final static double MAX_Z_TRANSLATION_DISTORTION = 0.01; // one percent
  private static final int X_ONLY_TRANSLATED = 1;
  private static final int Y_ONLY_TRANSLATED = 2;

  private RealMatrix localToGlobal;
  private RealMatrix globalToLocal;

  @Override
  public boolean createTransformMatrix(List<PointMapping> pointMappings) {
    boolean success = false;
    // Fewer than three mappings cannot pin down a 2D transform, so this returns false before any
    // matrix is built.
    if (pointMappings.size() < 3) return false;
    try {
      // The xy part is fitted first and the z offset is applied on the right, so z is translated
      // before the planar transform acts.
      RealMatrix m = create2DTransformMatrix(pointMappings);
      RealMatrix z = createTranslationMatrix(pointMappings, 2);
      m = m.multiply(z);
      // QR of the 4x4 result gives the inverse used for the global to local direction; a singular
      // matrix ends up in the catch below.
      QRDecompositionImpl dec = new QRDecompositionImpl(m);
      globalToLocal = dec.getSolver().getInverse();
      // Assigned only after the inverse succeeded, so a failure leaves both fields unchanged.
      localToGlobal = m;      
      log.debug("localToGlobal mapping matrix: " + localToGlobal);
      success = true;
    } catch (InvalidMatrixException e) {
      log.error("could not create local to global coordinate mapping: ", e);
    }

    return success;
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
    localToGlobal = null;
    globalToLocal = null;
  }

  private static Array2DRowRealMatrix createIdentity4x4() {
    RealMatrix m = MatrixUtils.createRealIdentityMatrix(4);
    Array2DRowRealMatrix m2 = new Array2DRowRealMatrix(m.getData(), false);
    return m2;
  }

  private static RealMatrix create2DTransformMatrix(List<PointMapping> pointMappings) {
    // after subtracting dx the distortion should be really minimal for the following 
    // if-blocks to be "smart". Else rounding errors may make "x" and "y" 
    // components "jump" though in one case there will be no distortion in the beginning
    // but the other way round there is.
    // todo find approach for finding minimal distortion in x and y, independent of
    // the problem definition.
    DeltaResult r = analyzeComponent(pointMappings, 0);
    // The average x offset is removed from the global points first, so the later exact-translation
    // tests work on small residuals. They are kept around the zone's median easting and the middle
    // of the northing range, as a Coordinate only takes valid UTM values.
    double dx = r.avg - Coordinate.ZONE_MEDIAN_EASTING;
    RealMatrix xT = createIdentity4x4();
    xT.setEntry(0, 3, dx);
    DeltaResult ry = analyzeComponent(pointMappings, 1);
    double dy = ry.avg - Coordinate.NORTHING_OFFSET / 2;
    RealMatrix yT = createIdentity4x4();
    yT.setEntry(1, 3, dy);
    RealMatrix xyT = xT.multiply(yT);
    List<PointMapping> translatedPointMappings = new ArrayList<>();
    for (PointMapping pm : pointMappings) {
      Coordinate global = pm.getGlobal();
      Coordinate trG = new Coordinate(global.getEasting() - dx, global.getNorthing() - dy, global.getZoneLetter(), global.getZoneNumber());
      trG.setAltitude(global.getAltitude());
      // The copies keep the local point and carry only the shifted global coordinate; the original
      // list is left untouched.
      translatedPointMappings.add(new PointMapping(pm.getLocal(), trG, false));
    }
    // With onlyAbsolute false, only an exact translation (min == avg == max) sets a flag, with no
    // tolerance.
    int translation = analyzePoints(translatedPointMappings, false);
    boolean onlyXTrans = (translation & X_ONLY_TRANSLATED) != 0;
    boolean onlyYTrans = (translation & Y_ONLY_TRANSLATED) != 0;

    RealMatrix m;
    // Both axes are pure translation, so each axis gets its own offset and no fitting is needed.
    if (onlyXTrans && onlyYTrans) {
      RealMatrix xM = createTranslationMatrix(translatedPointMappings, 0);
      RealMatrix yM = createTranslationMatrix(translatedPointMappings, 1);
      m = xM.multiply(yM);
    } else if (onlyXTrans) {
      RealMatrix xM = createTranslationMatrix(translatedPointMappings, 0);
      RealMatrix yM = create1DTransformMatrix(translatedPointMappings, 1);
      m = xM.multiply(yM);
    } else if (onlyYTrans) {
      RealMatrix xM = create1DTransformMatrix(translatedPointMappings, 0);
      RealMatrix yM = createTranslationMatrix(translatedPointMappings, 1);
      m = xM.multiply(yM);
    } else {
      // so we need the least square approach in 2D.
      m = createGeneralMatrix(removeDuplicates2D(translatedPointMappings));
    }
    // The removed average offsets are added back: global = xyT * m * local.
    m = m.preMultiply(xyT);
    return m;
  }

  private static List<PointMapping> removeDuplicates2D(List<PointMapping> translatedPointMappings) {
    List<PointMapping> pms = new ArrayList<>();
    for (PointMapping pm : translatedPointMappings) {
      boolean add = true;
      for (PointMapping p : pms) {
        // Exact double equality, so points that differ only by rounding are kept as separate rows.
        if (pm.utm[0] == p.utm[0] && pm.utm[1] == p.utm[1] && pm.local[0] == p.local[0] && pm.local[1] == p.local[1]) {
          add = false;
          break;
        }
      }
      if (add) pms.add(pm);
    }
    return pms;
  }

  /**
   * Fits a 2D affine transform from the local to the global points with a least
   * square approach (QR decomposition) and expands it to a 4x4 matrix.
   * Throws InvalidMatrixException if the decomposition fails.
   * @param pointMappings
   */
  private static RealMatrix createGeneralMatrix(List<PointMapping> pointMappings) {
    // Rows are [x, y, 1] for both point sets, so solving column i gives row i of the affine
    // matrix; the third column of ones turns the third solution into [0, 0, 1].
    RealMatrix localPoints = new Array2DRowRealMatrix(pointMappings.size(), 3);
    ArrayRealVector v = new ArrayRealVector(pointMappings.size(), 1.0);
    localPoints.setColumnVector(2, v);
    RealMatrix globalPoints = localPoints.copy();

    for (int i = 0; i < pointMappings.size(); i++) {
      PointMapping pm = pointMappings.get(i);
      for (int j = 0; j < 2; j++) {
        localPoints.setEntry(i, j, pm.local[j]);
        globalPoints.setEntry(i, j, pm.utm[j]);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("matrix with local points: " + localPoints);
      log.debug("matrix with global points: " + globalPoints);
    }

    RealMatrix a;
    try {
      QRDecompositionImpl qr;
      qr = new QRDecompositionImpl(localPoints);
      DecompositionSolver solver = qr.getSolver();
      a = new Array2DRowRealMatrix(3, 3);
      for (int i = 0; i < 3; i++) {
        // For more than three rows the QR solver returns the least square solution; a
        // rank-deficient point set (for example all points on a line) throws
        // InvalidMatrixException.
        RealVector v1 = solver.solve(globalPoints.getColumnVector(i));
        a.setRowVector(i, v1);
      }
    } catch (InvalidMatrixException e) {
      String msg = "could not create local to global coordinate mapping: local " + localPoints + " global " + globalPoints;
      log.error(msg, e);
      throw e;
    }
    return expandTo4D(a);
  }

  private static RealMatrix create1DTransformMatrix(List<PointMapping> pointMappings, int componentToTransform) {
    // Rows are [c, 1], so the solution is the scale and offset for the single component c.
    RealMatrix localPoints = new Array2DRowRealMatrix(pointMappings.size(), 2);
    ArrayRealVector v = new ArrayRealVector(pointMappings.size(), 1.0);
    localPoints.setColumnVector(1, v);
    RealMatrix globalPoints = localPoints.copy();

    for (int i = 0; i < pointMappings.size(); i++) {
      PointMapping pm = pointMappings.get(i);
      localPoints.setEntry(i, 0, pm.local[componentToTransform]);
      globalPoints.setEntry(i, 0, pm.utm[componentToTransform]);
    }
    if (log.isDebugEnabled()) {
      log.debug("matrix with local points: " + localPoints);
      log.debug("matrix with global points: " + globalPoints);
    }

    try {
      QRDecompositionImpl qr;
      qr = new QRDecompositionImpl(localPoints);
      DecompositionSolver solver = qr.getSolver();
      Array2DRowRealMatrix a;

      a = createIdentity4x4();
      RealVector v1 = solver.solve(globalPoints.getColumnVector(0));
      // Only row c of the identity changes, so the other axes stay untouched.
      a.setEntry(componentToTransform, componentToTransform, v1.getEntry(0));
      a.setEntry(componentToTransform, 3, v1.getEntry(1));
      return a;
    } catch (InvalidMatrixException e) {
      String msg = "could not create local to global coordinate mapping: local " + localPoints + " global " + globalPoints;
      log.error(msg, e);
      throw e;
    }
  }

  private static RealMatrix createTranslationMatrix(List<PointMapping> pointMappings, int componentToTranslate) {
    DeltaResult deltaResult = analyzeComponent(pointMappings, componentToTranslate);
    // A spread of offsets that is too large means the component is not a translation, and this
    // throws instead of returning null.
    if (!isDistortionBelowThreshold(deltaResult, componentToTranslate)) {
      String m = "Too much distortion in translation. avg = ";
      m += deltaResult.avg;
      m += " min. delta = " + deltaResult.min + " max. delta = " + deltaResult.max;
      throw new RuntimeException(m);
    }
    RealMatrix m = createIdentity4x4();
    // The offset is the average of utm minus local, e.g. deltas 10.0 and 10.2 give 10.1.
    m.setEntry(componentToTranslate, 3, deltaResult.avg);
    return m;
  }

  /**
   * Expands the given 3x3 affine 2D transform to a 4x4 matrix.
   * 
   * @param a
   * @return the expanded matrix
   */
  private static RealMatrix expandTo4D(RealMatrix a) {
    Array2DRowRealMatrix expanded = createIdentity4x4();
    // The third row must be exactly 0 0 1; the least square result may miss this by rounding and
    // then this throws.
    if (!LocalToWorldMapping.isAffineTransform(a)) throw new RuntimeException("Not affine 2D transform: " + a);
    // The 2x2 linear part goes to the top left; the translation column moves from column 2 to
    // column 3 of the 4x4.
    a.copySubMatrix(0, 1, 0, 1, expanded.getDataRef());
    expanded.setEntry(0, 3, a.getEntry(0, 2));
    expanded.setEntry(1, 3, a.getEntry(1, 2));
    return expanded;
  }

  private static DeltaResult analyzeComponent(List<PointMapping> pointMappings, int component) {
    double sum = 0.0;
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (PointMapping pm : pointMappings) {
      double delta = pm.utm[component] - pm.local[component];
      sum += delta;
      if (delta < min) min = delta;
      if (delta > max) max = delta;
    }
    // An empty list gives 0/0 = NaN; every caller here first checks for at least three mappings.
    double avg = sum / pointMappings.size();
    return new DeltaResult(avg, min, max);
  }

  /**
   * Compares utm and local values and analyzes if given data is a translation
   * @param pointMappings
   * @return a bitwise combination of the constants <br> 
   * X_ONLY_TRANSLATED = 1<br> 
   * Y_ONLY_TRANSLATED = 2<br> 
   */
  private static int analyzePoints(List<PointMapping> pointMappings, boolean onlyAbsolute) {
    int translation = 0;

    DeltaResult x = analyzeComponent(pointMappings, 0);
    DeltaResult y = analyzeComponent(pointMappings, 1);

    if (isExactTranslation(x) || (onlyAbsolute && isDistortionBelowThreshold(x, 0))) {
      translation |= X_ONLY_TRANSLATED;
      log.debug("x-axis: only translation");
    }
    if (isExactTranslation(y) || (onlyAbsolute && isDistortionBelowThreshold(y, 1))) {
      translation |= Y_ONLY_TRANSLATED;
      log.debug("y-axis: only translation");
    }

    return translation;
  }

  private static final boolean isExactTranslation(DeltaResult res) {
    // Exact comparison: true only when every delta is bit for bit the same.
    return res.avg == res.min && res.avg == res.max;
  }

  private static boolean isDistortionBelowThreshold(DeltaResult res, int component) {
    double diff = res.max - res.min;
    if (diff > 0.) {
      if (component == 2) {
        // The z spread is measured relative to the size of the average, so a negative offset allows
        // the same spread as a positive one; a zero average z offset fails whenever there is any
        // spread.
        return res.max - res.min <= MAX_Z_TRANSLATION_DISTORTION * Math.abs(res.avg);
      } else {
        // Both ratios use diff itself as denominator, so f is at least 0.5 whenever diff > 0 and
        // this xy branch then never returns true.
        double f1 = Math.abs((res.min - res.avg) / diff);
        double f2 = Math.abs((res.max - res.avg) / diff);
        double f = Math.max(f1, f2);
        return f < MAX_XY_TRANSLATION_DISTORTION;
      }
    } else {
      // No spread at all (every delta equal) counts as below the threshold.
      return true;
    }
  }

  private static class DeltaResult {
    public final double avg, min, max;

    public DeltaResult(double avg, double min, double max) {
      this.avg = avg;
      this.min = min;
      this.max = max;
    }
  }

}
