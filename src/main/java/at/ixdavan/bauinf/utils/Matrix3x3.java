package at.ixdavan.bauinf.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.DecompositionSolver;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;

/**
 * A three-row-by-three-column (2D affine transform) matrix.
 *
 * @see Array2DRowRealMatrix
 */
public class Matrix3x3 extends Array2DRowRealMatrix {

  /**
   * The exponent part is optional; when present it needs at least one digit.
   */
  private final static String DOUBLE_GROUP = "([-+]?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)";
  private final static String WHITE_SPACES = "\\s*";

  private final static String JSON_PATTERN = "\\s*\\[\\s*" + DOUBLE_GROUP + "\\s*,\\s*" + WHITE_SPACES + DOUBLE_GROUP
          + "\\s*,\\s*" + WHITE_SPACES + DOUBLE_GROUP + "\\s*,\\s*" + WHITE_SPACES + DOUBLE_GROUP + "\\s*,\\s*"
          + WHITE_SPACES + DOUBLE_GROUP + "\\s*,\\s*" + WHITE_SPACES + DOUBLE_GROUP + "\\s*,\\s*" + WHITE_SPACES
          + DOUBLE_GROUP + "\\s*,\\s*" + WHITE_SPACES + DOUBLE_GROUP + "\\s*,\\s*" + WHITE_SPACES + DOUBLE_GROUP
          + "\\s*\\]\\s*";

  /**
   * 2D Identity Transform, (as Matrix).
   */
  public static final Matrix3x3 IDENTITY = new Matrix3x3(new double[][]{
    {1d, 0d, 0d},
    {0d, 1d, 0d},
    {0d, 0d, 1d}
  });

  /**
   * Creates a new instance of Matrix.
   */
  public Matrix3x3() {
    // Uses the constructor that copies the array into its own storage, so the instance does not
    // share IDENTITY's data.
    this(Matrix3x3.IDENTITY.data);
  }

  /**
   * Creates a new instance of Matrix3x3 as a copy of the given matrix.
   *
   * @param other
   */
  public Matrix3x3(Matrix3x3 other) {
    this(other.data);
  }

  /**
   * Creates a new instance of Matrix3x3 from an affine transform given as
   * {m00, m10, m01, m11, m02, m12}.
   *
   * @param pixelRelatedPointAffineTransformMatrix
   */
  public Matrix3x3(double[] pixelRelatedPointAffineTransformMatrix) {
    super(3, 3);
    setToAffineTransform(pixelRelatedPointAffineTransformMatrix);
  }

  /**
   * Creates a new 3x3 matrix from the specified array
   *
   * @param array values
   */
  public Matrix3x3(double[][] array) {
    super(3, 3);
    super.setSubMatrix(array, 0, 0);
  }

  /** Matrix creation and generation **/
  private Matrix3x3(RealMatrix source, boolean copy) {
    super(3, 3);
    if (source.getColumnDimension() != 3 || source.getRowDimension() != 3) {
      throw new IllegalArgumentException("The given matrix must be a 3x3 matrix");
    }

    // Without copy and with an Array2DRowRealMatrix source, the new matrix shares that source's
    // data array.
    if (copy || !(source instanceof Array2DRowRealMatrix)) {
      data = source.getData();
    } else {
      data = ((Array2DRowRealMatrix) source).getDataRef();
    }
  }

  @Override
  public Matrix3x3 createMatrix(int nbRows, int nbColumns) throws IllegalArgumentException {
    // The created matrix has the requested dimensions and is filled with zeros.
    Matrix3x3 matrix = new Matrix3x3();
    matrix.data = new double[nbRows][nbColumns];
    return matrix;
  }

  public Matrix3x3 createInverse() {
    LUDecompositionImpl lu = new LUDecompositionImpl(this);
    DecompositionSolver solver = lu.getSolver();
    // Returns null for a singular matrix instead of throwing.
    return solver.isNonSingular() ? new Matrix3x3(solver.getInverse(), false) : null;
  }

  public Matrix3x3 multiply(Matrix3x3 other) throws IllegalArgumentException {
    // Mutates this instance and returns it; the product array is used directly as the new data.
    data = super.multiply(other).getDataRef();
    return this;
  }

  public Matrix3x3 preMultiply(Matrix3x3 other) throws IllegalArgumentException {
    // Unlike multiply, this stores a copy of the product's data.
    data = super.preMultiply(other).getData();
    return this;
  }

  public Vector3D transform(Vector3D v) {
    double[] res = super.operate(new double[]{v.x, v.y, v.z});
    v.x = res[0];
    v.y = res[1];
    v.z = res[2];
    return v;
  }

  public Vector3D transform2D(Vector3D v) {
    // Treats v as a 2D point with homogeneous 1; v.z is left unchanged.
    double[] res = super.operate(new double[]{v.x, v.y, 1.});
    v.x = res[0];
    v.y = res[1];
    return v;
  }

  public Vector2D transform(Vector2D v, Vector2D target) {
    double[] res = super.operate(new double[]{v.x, v.y, 1.});
    // With a null target a new vector is created; passing v itself overwrites the input.
    if (target == null) target = new Vector2D();
    target.x = res[0];
    target.y = res[1];
    return target;
  }

  public Vector2D transform(Vector2D v) {
    return transform(v, v);
  }

  public double[] extractAffineTransform() {
    // Column major order {m00, m10, m01, m11, m02, m12}, the same order setToAffineTransform
    // reads.
    double[] res = new double[6];
    res[0] = super.getEntry(0, 0);
    res[1] = super.getEntry(1, 0);
    res[2] = super.getEntry(0, 1);
    res[3] = super.getEntry(1, 1);
    res[4] = super.getEntry(0, 2);
    res[5] = super.getEntry(1, 2);
    return res;
  }

  /**
   * Sets this matrix to the affine transform given as
   * {m00, m10, m01, m11, m02, m12}:<br/>
   * M00 M01 M02<br/>
   * M10 M11 M12<br/>
   * 0 0 1
   */
  public void setToAffineTransform(double[] pixelRelatedPointAffineTransformMatrix) {
    if (pixelRelatedPointAffineTransformMatrix.length != 6) {
      throw new IllegalArgumentException("This is not a correct representation of an affine transform");
    }
    super.setEntry(0, 0, pixelRelatedPointAffineTransformMatrix[0]);
    super.setEntry(1, 0, pixelRelatedPointAffineTransformMatrix[1]);
    // The third row is always forced to 0 0 1, whatever it held before.
    super.setEntry(2, 0, 0d);
    super.setEntry(0, 1, pixelRelatedPointAffineTransformMatrix[2]);
    super.setEntry(1, 1, pixelRelatedPointAffineTransformMatrix[3]);
    super.setEntry(2, 1, 0d);
    super.setEntry(0, 2, pixelRelatedPointAffineTransformMatrix[4]);
    super.setEntry(1, 2, pixelRelatedPointAffineTransformMatrix[5]);
    super.setEntry(2, 2, 1d);
  }

  /**
   * @return <code>true</code> if this is an affine transformation matrix,
   *   <code>false</code> otherwise.
   */
  public boolean isAffineTransform() {
    return (data[2][0] == 0.) && (data[2][1] == 0.) && (data[2][2] == 1.);
  }

  /**
   * Sets the translation matrix according to the passed {@code tx} and {@code ty}
   * parameters:<br/>
   * m00 m01 m02<br/>
   * m10 m11 m12<br/>
   * 0 0 1
   */
  public Matrix3x3 setTo2DTranslation(double tx, double ty) {
    data[0][0] = 1d;
    data[0][1] = 0d;
    data[0][2] = tx;

    data[1][0] = 0d;
    data[1][1] = 1d;
    data[1][2] = ty;

    data[2][0] = 0d;
    data[2][1] = 0d;
    data[2][2] = 1d;

    return this;
  }

  /**
   * Sets the scaling matrix according to the passed {@code sx} and {@code sy}
   * parameters:<br/>
   * m00 m01 m02<br/>
   * m10 m11 m12<br/>
   * 0 0 1
   */
  public Matrix3x3 setTo2DScaling(double sx, double sy) {
    data[0][0] = sx;
    data[0][1] = 0d;
    data[0][2] = 0d;

    data[1][0] = 0d;
    data[1][1] = sy;
    data[1][2] = 0d;

    data[2][0] = 0d;
    data[2][1] = 0d;
    data[2][2] = 1d;

    return this;
  }

  /**
   * Sets this matrix to a two-dimensional rotation by {@code theta} about a given point:
   * <br>[cos -sin <code>centerX*(1-cos)+centerY*sin</code>]
   * <br>[sin cos <code>centerY*(1-cos)-centerX*sin</code>]
   */
  public Matrix3x3 setTo2DRotation(double theta, double centerX, double centerY) {
    double sin = Math.sin(theta);
    final double cos;
    // snap exact quarter and half turns to avoid rounding noise
    if (sin == 1 || sin == -1) {
      cos = 0d;
    } else {
      cos = Math.cos(theta);
      if (cos == -1 || cos == 1) sin = 0d;
    }

    final double oneMinusCos = 1d - cos;
    data[0][0] = cos;
    data[0][1] = -sin;
    // Chosen so the centre is a fixed point: rotating (centerX, centerY) gives the same point.
    data[0][2] = centerX * oneMinusCos + centerY * sin;

    data[1][0] = sin;
    data[1][1] = cos;
    data[1][2] = centerY * oneMinusCos - centerX * sin;

    data[2][0] = 0d;
    data[2][1] = 0d;
    data[2][2] = 1d;

    return this;
  }

  /**
   * Return a new instance of Matrix3x3 capable of transforming in two dimensions, with the provided scaling factors
   * on the respective axes. The new instance will take the form:
   * <br>[scaleX 0 0]
   * <br>[0 scaleY 0]
   *
   * @param scaleX Scaling factor on x-axis
   * @param scaleY Scaling factor on y-axis
   * @return Created instance of Matrix
   */
  public static Matrix3x3 get2DScalingInstance(double scaleX, double scaleY) {
    return new Matrix3x3().setTo2DScaling(scaleX, scaleY);
  }

  /**
   * Return a new instance of Matrix3x3 capable of transforming in two dimensions, by rotating around a given centre
   * by an angle specified in radians. The new instance will take the form:
   * <br>[cos -sin <code>centerX*(1-cos)+centerY*sin</code>]
   * <br>[sin cos <code>centerY*(1-cos)-centerX*sin</code>]
   *
   * @param theta Rotation to apply (counter-clockwise)
   * @param centerX Point around which to apply rotation (x axis)
   * @param centerY Point around which to apply rotation (y axis)
   * @return Created instance of Matrix
   */
  public static Matrix3x3 get2DRotateInstance(double theta, double centerX, double centerY) {
    return new Matrix3x3().setTo2DRotation(theta, centerX, centerY);
  }

  /**
   * Return a new instance of Matrix3x3 capable of translating in two dimensions.
   * The new instance will take the form:<br>
   * [1 0 tx]<br>
   * [0 1 ty]<br>
   * [0 0 1]
   *
   * @param tx Translation on x-axis
   * @param ty Translation on y-axis
   * @return Created instance of Matrix3x3
   */
  public static Matrix3x3 get2DTranslationInstance(double tx, double ty) {
    return new Matrix3x3().setTo2DTranslation(tx, ty);
  }

  /**
   * Creates a JSON representation in row major order as [m00,m01, ...] 
   */
  public String toJson() {
    StringBuilder buf = new StringBuilder(256);
    // Row major, the transpose of the order used by extractAffineTransform.
    buf.append('[').append(super.getEntry(0, 0)).append(',').append(super.getEntry(0, 1)).append(',').append(super.getEntry(0, 2)).append(',').append(super.getEntry(1, 0)).append(',').append(super.getEntry(1, 1)).append(',').append(super.getEntry(1, 2)).
            append(',').append(super.getEntry(2, 0)).append(',').append(super.getEntry(2, 1)).append(',').append(super.getEntry(2, 2)).append(']');
    return buf.toString();
  }

  /**
   * Parses a JSON representation in row major order as [m00,m01, ...] 
   * @throws IllegalArgumentException if cannot parse string
   */
  public static Matrix3x3 fromJson(String string) {
    Pattern pattern = Pattern.compile(JSON_PATTERN);
    Matcher matcher = pattern.matcher(string);

    if (!matcher.matches()) {
      throw new IllegalArgumentException("This is not a JSON representation of a Matrix3x3: " + string);
    }

    Matrix3x3 matrix = new Matrix3x3();
    // Groups 1 to 9 are read in the row major order that toJson writes.
    matrix.setEntry(0, 0, Double.parseDouble(matcher.group(1)));
    matrix.setEntry(0, 1, Double.parseDouble(matcher.group(2)));
    matrix.setEntry(0, 2, Double.parseDouble(matcher.group(3)));
    matrix.setEntry(1, 0, Double.parseDouble(matcher.group(4)));
    matrix.setEntry(1, 1, Double.parseDouble(matcher.group(5)));
    matrix.setEntry(1, 2, Double.parseDouble(matcher.group(6)));
    matrix.setEntry(2, 0, Double.parseDouble(matcher.group(7)));
    matrix.setEntry(2, 1, Double.parseDouble(matcher.group(8)));
    matrix.setEntry(2, 2, Double.parseDouble(matcher.group(9)));
    return matrix;
  }
}
