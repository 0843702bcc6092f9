/*
 * Estimates a device's roll, pitch and yaw relative to a North-East-Down frame from averaged
 * static sensor readings, and converts between rotation matrices, angle triples and the NED and
 * NWU axis conventions. getRollPitchYawFromStaticData takes roll and pitch from the accelerometer,
 * then levels the magnetometer reading through getRotationMatrixFromRollPitchYawColVec to get yaw.
 * getInitialAlignmentFromAccGyro instead matches measured gravity and Earth rate against reference
 * vectors built from the fixed start position, then extracts the angles from the resulting matrix.
 * All methods are static and keep no state, and every angle is in radians.
 */
package at.ixdavan.bauinf.sensor.math;

import Jama.Matrix;

import org.apache.commons.math.complex.Complex;

/*
 * Identification of the sensor/smartphone orientation matrix oriented to its local reference frame (tripod) based on static
 * sensor measurements. The tripod frame defined to point to NED frame (X-North,Y-East,Z-Down)
 */
public class AlignmentNED {

    private static final double  A       = 6378137;                                       // major-axis of ellipsis [m]
    private static final double  B       = 6356752.314245179;                             // minor-axis of ellipsis [m]
    /**
     * F equals (A - B) / A, so A, B and F must stay consistent with each other and with the same
     * constants in WGS84.
     */
    private static final double  F       = 0.0033528106647474805;                         // flattening ratio
    private static final double  OMEGA_E = 7.292115e-05;                                  // Earth rotation rate rad/s
    /**
     * Gravitational constant of the Earth, used only in the height term of gammaAtLocation.
     */
    private static final double  G_M_E   = 3.986004418E14;                                // m^3/s^2
    private static final double  GAMMA_A = 9.7803267715;                                  // normal gravity at the equator [m/s2]

    // normal gravity at the poles [m/s2]
    private static final double  GAMA_B  = 9.8321863685;

    // indices ofthe sensor data in the vector filled by ANDROID OS (static sensor measurements)
    public static final int      ACC_X   = 0;
    public static final int      ACC_Y   = 1;
    public static final int      ACC_Z   = 2;

    public static final int      GYRO_X  = 3;
    public static final int      GYRO_Y  = 4;
    public static final int      GYRO_Z  = 5;

    public static final int      MAGN_X  = 6;
    public static final int      MAGN_Y  = 7;
    public static final int      MAGN_Z  = 8;

    /**
     * Fixed start position given in degrees, which the constructor turns into radians, with height
     * 350 m; it is the only location getInitialAlignmentFromAccGyro uses for gravity and Earth
     * rate.
     */
    public static final WGS84    IMU_POS_INIT = new WGS84(true, 47.0682000, 15.4495000, 350);

    /**
     * Takes a column vector laid out by the ACC_, GYRO_ and MAGN_ indices and returns a 3x1
     * column of roll, pitch, yaw in radians; the yaw step reads magnetometer indices 6..8.
     */
    public static Matrix getRollPitchYawColVecFromStaticData(Matrix staticData) {
        double[] rollPitchYawArray = getRollPitchYawFromStaticData(staticData.getColumnPackedCopy());
        Matrix rollPitchYawColVec = new Matrix(new double[][]{rollPitchYawArray});
        return rollPitchYawColVec.transpose();
    }

    /**
     * Needs at least nine entries, because the yaw step reads the magnetometer at indices 6 to 8;
     * indices 0 to 2 are the accelerometer axes.
     */
    public static double[] getRollPitchYawFromStaticData(double[] staticData) {
        double[] rollPitchYawArray = new double[3];
        rollPitchYawArray[0] = complexAtan2_rad(staticData[1], staticData[2]); // phi - ROLL angle ("Querneigung")
        // atan keeps pitch within -pi/2..pi/2; with y and z acceleration both zero the quotient is
        // infinite and pitch becomes plus or minus pi/2.
        rollPitchYawArray[1] = Math.atan(staticData[0]
                / Math.sqrt(Math.pow(staticData[1], 2) + Math.pow(staticData[2], 2))); // theta - PITCH angle ("Nei-gung")
        // Yaw is computed from the roll and pitch just stored, so this step has to come after
        // them.
        rollPitchYawArray[2] = getMagneticYaw_rad(rollPitchYawArray[0], rollPitchYawArray[1], staticData[MAGN_X], staticData[MAGN_Y], staticData[MAGN_Z]); // psi - YAW angle ("Gierwinkel", hdg)
        return rollPitchYawArray;
    }

    /**
     * Expects mean accelerometer values in m/s^2 and gyro rates in rad/s at indices 0 to 5;
     * nothing is normalised, so the result is only a true rotation when the measured magnitudes
     * match local gravity and Earth rate.
     */
    public static double[] getInitialAlignmentFromAccGyro(double[] staticData_SI) {

        // In NED, gravity points straight down, with the normal-gravity magnitude for
        // IMU_POS_INIT.
        double[] gravityVector = new double[]{ 0.0, 0.0, gammaAtLocation(IMU_POS_INIT) }; // initial gravity vector in N, E and D direction
        Matrix gravityVectorMat = new Matrix(new double[][]{ gravityVector });
        // Earth rotation seen in NED has a north part and a negative down part; at a pole it would
        // be parallel to gravity, the cross product below would vanish and eRef could not be
        // inverted.
        double[] earthVector = new double[]{ OMEGA_E * Math.cos(IMU_POS_INIT.getLatitude()), 0, -OMEGA_E * Math.sin(IMU_POS_INIT.getLatitude()) }; // earth rotation vector
        Matrix earthVectorMat = new Matrix(new double[][]{ earthVector });
        // gravity x earth rate, which works out to (0, g * OMEGA_E * cos(lat), 0) and so points
        // east whenever the north component is positive.
        double[][] crossProductRef_intermediate = new double[][]{ { gravityVector[1] * earthVector[2] - gravityVector[2] * earthVector[1],
                                                                   gravityVector[2] * earthVector[0] - gravityVector[0] * earthVector[2],
                                                                   gravityVector[0] * earthVector[1] - gravityVector[1] * earthVector[0] } };
        Matrix crossProductRefMat = new Matrix(crossProductRef_intermediate);

        // The three reference vectors become the columns of eRef, in the order gravity, earth
        // rate, cross product.
        double[][] eRef_intermediate = new double[][]{ { gravityVectorMat.get(0, 0), earthVectorMat.get(0, 0), crossProductRefMat.get(0, 0) },
                                                       { gravityVectorMat.get(0, 1), earthVectorMat.get(0, 1), crossProductRefMat.get(0, 1) },
                                                       { gravityVectorMat.get(0, 2), earthVectorMat.get(0, 2), crossProductRefMat.get(0, 2) } };
        Matrix eRefMat = new Matrix(eRef_intermediate);

        // The cross product below uses the negated accelerometer, so that the measured triad pairs
        // -acc with gravityVector and the gyro with earthVector.
        double[] meansStatic = new double[] { staticData_SI[AlignmentNED.ACC_X], staticData_SI[AlignmentNED.ACC_Y], staticData_SI[AlignmentNED.ACC_Z], staticData_SI[AlignmentNED.GYRO_X], staticData_SI[AlignmentNED.GYRO_Y], staticData_SI[AlignmentNED.GYRO_Z] };

        // first vector must e vector in direction of gravity, second vector must vector in direction of earth rotation vector
        double[][] crossProduct_intermediate = { { -meansStatic[AlignmentNED.ACC_Y] * meansStatic[AlignmentNED.GYRO_Z] - -meansStatic[AlignmentNED.ACC_Z] * meansStatic[AlignmentNED.GYRO_Y],
                -meansStatic[AlignmentNED.ACC_Z] * meansStatic[AlignmentNED.GYRO_X] - -meansStatic[AlignmentNED.ACC_X] * meansStatic[AlignmentNED.GYRO_Z],
                -meansStatic[AlignmentNED.ACC_X] * meansStatic[AlignmentNED.GYRO_Y] - -meansStatic[AlignmentNED.ACC_Y] * meansStatic[AlignmentNED.GYRO_X] } };
        Matrix crossProductMat = new Matrix(crossProduct_intermediate);

        // Measured triad as columns -acc, gyro and (-acc) x gyro, in the same order as eRef, so
        // column k here is the sensor-frame image of column k of eRef.
        double[][] rotationMatrixNED_intermediate = new double[][]{ { -staticData_SI[AlignmentNED.ACC_X], staticData_SI[AlignmentNED.GYRO_X], crossProductMat.get(0, 0) },
                                                                    { -staticData_SI[AlignmentNED.ACC_Y], staticData_SI[AlignmentNED.GYRO_Y], crossProductMat.get(0, 1) },
                                                                    { -staticData_SI[AlignmentNED.ACC_Z], staticData_SI[AlignmentNED.GYRO_Z], crossProductMat.get(0, 2) } };
        Matrix rotationMatrixNED = new Matrix(rotationMatrixNED_intermediate);
        // Solves M = R * eRef for R, the matrix that maps each reference vector onto its measured
        // counterpart; its transpose maps the sensor frame back to NED.
        Jama.Matrix res = rotationMatrixNED.times(eRefMat.inverse());
        Matrix _tripodToNEDRotMat = res.transpose();
        return getRollPitchYawColVecFromNEDRotationMatrix(_tripodToNEDRotMat).getColumnPackedCopy();
    }

    /**
     * Latitude must be in radians. The first term blends equatorial and polar gravity by cos^2 and
     * sin^2 of latitude; at latitude 0 it reduces to A * GAMMA_A / A = GAMMA_A.
     */
    private static double gammaAtLocation(WGS84 _startPosition) {
        // normal gravity on the ellipsoid at the given latitude
        double gamma_0 = (Math.pow(Math.cos(_startPosition.getLatitude()), 2) * (A * GAMMA_A) + Math.pow(Math.sin(_startPosition.getLatitude()), 2) * (B * GAMA_B))
                / Math.sqrt(Math.pow(Math.cos(_startPosition.getLatitude()) * A, 2) + Math.pow(Math.sin(_startPosition.getLatitude()) * B, 2));

        // correction for the height above the ellipsoid
        double gamma_i = gamma_0
                * (1 - 2 / A * (1 + F + Math.pow(OMEGA_E * A, 2) * B / G_M_E - 2 * F * Math.pow(Math.sin(_startPosition.getLatitude()), 2)) * _startPosition.getAltitude()
                + Math.pow((_startPosition.getAltitude() / A), 2) * 3);
        // At height 0 the correction factor is exactly 1, so gamma_i equals gamma_0; greater
        // heights lower it mainly through the linear term.
        return gamma_i;
    }

    /**
     * Levels the magnetometer vector using roll and pitch only, with yaw forced to zero, then
     * takes the negated angle of its horizontal components as heading.
     */
    public static double getMagneticYaw_rad(double roll_rad, double pitch_rad, double x_magnetic, double y_magnetic, double z_magnetic) {
        Matrix rollPitchYawColVec = new Matrix(new double[][]{ { roll_rad }, { pitch_rad }, { 0 } }); // zero Z because only yaw calculation
        Matrix _roatationMatrix = getRotationMatrixFromRollPitchYawColVec(rollPitchYawColVec);
        Matrix magFieldColVec = new Matrix(new double[][]{ { x_magnetic }, { y_magnetic }, { z_magnetic } });
        // After this product the field is expressed in a frame without roll and pitch, so rows 0
        // and 1 hold its horizontal components.
        magFieldColVec = _roatationMatrix.times(magFieldColVec);
        return -Math.atan2(magFieldColVec.get(1, 0), magFieldColVec.get(0, 0));
    }

    /**
     * Arctangent of y/x built from a real-valued complex atan: the ratio with the smaller
     * magnitude on top keeps the argument within -1..1, the other branch uses atan(y/x) = +-pi/2 -
     * atan(x/y), and positive x shifts the result by pi. Example y = 2, x = 1: atan(0.5) = 0.4636,
     * pi/2 - 0.4636 = 1.1071, then x > 0 with y >= 0 subtracts pi, giving -2.0344; y = 1, x = -2
     * gives -0.4636 unchanged.
     */
    public static double complexAtan2_rad(double y, double x) {
        double result;
        if (Math.abs(x) > Math.abs(y)) {
            Complex complexParam = new Complex((y / x), 0);
            result = complexParam.atan().getReal();
        } else {
            Complex complexParam = new Complex((x / y), 0);
            double temp = complexParam.atan().getReal();
            // -(-(pi/2)) is simply pi/2, so the offset is +pi/2 or -pi/2 chosen by the sign of
            // temp.
            result = ((temp < 0) ? -(Math.PI / 2) : -(-(Math.PI / 2))) - temp;
        }
        if (x > 0) {
            // Only strictly positive x triggers the shift; zero or negative x keeps the value from
            // above.
            result += ((y < 0) ? Math.PI : -Math.PI);
        }
        return result;
    }

    /**
     * Builds the direction cosine matrix Rz(psi) * Ry(theta) * Rx(phi) from a 3x1 roll, pitch, yaw
     * column, so each column is a body axis expressed in the navigation frame; all-zero angles
     * give the identity.
     */
    public static Matrix getRotationMatrixFromRollPitchYawColVec(Matrix rollPitchYawColVec) {
        // Roll in Kurzzeichen: phi
        double phi = rollPitchYawColVec.get(0, 0);
        // Pich in Kurzzeichen: theta
        double theta = rollPitchYawColVec.get(1, 0);
        // Yaw in Kurzzeichen: psi
        double psi = rollPitchYawColVec.get(2, 0);

        Matrix _result = new Jama.Matrix(3, 3);

        double sin_phi = Math.sin(phi);
        double cos_phi = Math.cos(phi);
        double sin_theta = Math.sin(theta);
        double cos_theta = Math.cos(theta);
        double sin_psi = Math.sin(psi);
        double cos_psi = Math.cos(psi);

        _result.set(0, 0, cos_psi * cos_theta);
        _result.set(1, 0, sin_psi * cos_theta);
        _result.set(2, 0, -sin_theta);

        _result.set(0, 1, cos_psi * sin_theta * sin_phi - sin_psi * cos_phi);
        _result.set(1, 1, sin_psi * sin_theta * sin_phi + cos_psi * cos_phi);
        _result.set(2, 1, cos_theta * sin_phi);

        _result.set(0, 2, cos_psi * sin_theta * cos_phi + sin_psi * sin_phi);
        _result.set(1, 2, sin_psi * sin_theta * cos_phi - cos_psi * sin_phi);
        _result.set(2, 2, cos_theta * cos_phi);

        return _result;
    }

    /**
     * Inverse of getRotationMatrixFromRollPitchYawColVec while pitch lies strictly between -pi/2
     * and pi/2; the helpers read only entries (2,1), (2,2), (2,0), (1,0) and (0,0).
     */
    public static Matrix getRollPitchYawColVecFromNEDRotationMatrix(Matrix nedRotationMatrix) {
        Matrix rollPitchYawNEDColVec = new Matrix(new double[][]{
                                                                  { getRollFromNEDRotationMatrix(nedRotationMatrix) },
                                                                  { getPitchFromNEDRotationMatrix(nedRotationMatrix) },
                                                                  { getYawFromNEDRotationMatrix(nedRotationMatrix) } });
        return rollPitchYawNEDColVec;
    }

    private static double getRollFromNEDRotationMatrix(Matrix nedRotationMatrix) {
        // atan2(cos theta sin phi, cos theta cos phi) recovers phi over the full circle as long as
        // cos theta is positive.
        return Math.atan2(nedRotationMatrix.get(2, 1), nedRotationMatrix.get(2, 2));
    }

    private static double getPitchFromNEDRotationMatrix(Matrix nedRotationMatrix) {
        double sinPitch;
        // Entry (2,0) is -sin(theta); values at or beyond +-1 from rounding are clamped to +-pi/2
        // instead of reaching asin. Example: theta 0.3 gives -0.2955, asin gives -0.3, and 0.3 is
        // returned.
        if (nedRotationMatrix.get(2, 0) > -1 && nedRotationMatrix.get(2, 0) < 1)
            sinPitch = Math.asin(nedRotationMatrix.get(2, 0));
        else if (nedRotationMatrix.get(2, 0) <= -1)
            sinPitch = -Math.PI / 2;
        else
            sinPitch = Math.PI / 2;
        // The variable holds an angle, not a sine; negating it undoes the minus sign of entry
        // (2,0).
        return -sinPitch;
        }

    private static double getYawFromNEDRotationMatrix(Matrix nedRotationMatrix) {
        // For the identity rotated by rotateNEDMatrixAroundD with angle pi/2, entry (1,0) is -1
        // and (0,0) is 0, giving -pi/2.
        return Math.atan2(nedRotationMatrix.get(1, 0), nedRotationMatrix.get(0, 0));
    }

    // NWU rotation matrix results in NED roll pitch yaw
    public static Matrix getRollPitchYawNEDColVecFromNWURotationMatrix(Matrix nwuRotationMatrix) {
        // The rotation is first re-expressed in NED axes, so the extracted angles follow NED sign
        // conventions.
        Matrix nedRotationMatrix = getNEDRotationMatrixFromNWURotationMatrix(nwuRotationMatrix);
        Matrix rollPitchYawNEDColVec = new Matrix(new double[][]{
                                                                  { getRollFromNEDRotationMatrix(nedRotationMatrix) },
                                                                  { getPitchFromNEDRotationMatrix(nedRotationMatrix) },
                                                                  { getYawFromNEDRotationMatrix(nedRotationMatrix) } });
        return rollPitchYawNEDColVec;
    }

    public static Matrix getRollPitchYawNWUColVecFromNWURotationMatrix(Matrix nwuRotationMatrix) {
        // The NED extractors are applied directly to the NWU matrix without conversion, so these
        // angles refer to NWU axes.
        Matrix rollPitchYawNEDColVec = new Matrix(new double[][]{
                                                                  { getRollFromNEDRotationMatrix(nwuRotationMatrix) },
                                                                  { getPitchFromNEDRotationMatrix(nwuRotationMatrix) },
                                                                  { getYawFromNEDRotationMatrix(nwuRotationMatrix) } });
        return rollPitchYawNEDColVec;
    }

    // input NWU and output NED
    public static Matrix getNEDRotationMatrixFromNWURotationMatrix(Matrix nwuRotationMatrix) {
        // Similarity transform T R T^T with T = diag(1, -1, -1); T is symmetric and its own
        // inverse, so the same formula works in both directions.
        return getNWUtoNEDRotMatrix().times(nwuRotationMatrix).times(getNWUtoNEDRotMatrix().transpose());
    }

    // input NED and output NWU
    public static Matrix getNWURotationMatrixFromNEDRotationMatrix(Matrix nedRotationMatrix) {
        // getNEDtoNWURotMatrix returns the same diagonal matrix, so this gives the same result as
        // getNEDRotationMatrixFromNWURotationMatrix.
        return getNEDtoNWURotMatrix().times(nedRotationMatrix).times(getNEDtoNWURotMatrix().transpose());
    }

    /**
     * Flips the signs of the second and third axes; the -0 entry is equal to 0.
     */
    public static Matrix getNWUtoNEDRotMatrix() {
        // NWU: X north (-North) ; Y west  (-East) ; Z up
        // NED: X north          ; Y east           ; Z down
        return new Matrix(new double[][]{
                                          { 1, 0, 0 },
                                          { 0, -1, 0 },
                                          { 0, -0, -1 } });
    }

    public static Matrix getNEDtoNWURotMatrix() {
        return getNWUtoNEDRotMatrix().transpose();
    }

    /**
     * Premultiplies by the transpose of the usual rotation about the down axis, which subtracts
     * the angle from the yaw read by getYawFromNEDRotationMatrix: the identity with angle pi/2
     * ends up with yaw -pi/2.
     */
    public static Matrix rotateNEDMatrixAroundD(Matrix NEDrotationMatrix, double angle) {
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);

        Matrix rotationMatrix = new Matrix(new double[][]{
                                                           { cos, sin, 0 },
                                                           { -sin, cos, 0 },
                                                           { 0, 0, 1 } });

        return rotationMatrix.times(NEDrotationMatrix);
    }

    // gets a NWU colmn vector and transform it into a NED colum vector
    public static Matrix getNEDfromNWUColVec(Matrix NWUColVec) {
        return getNWUtoNEDRotMatrix().times(NWUColVec);
    }

    public static double[] getNWUfromNED(double[] NEDArray) {
        // Reads only the first three entries, so shorter arrays throw
        // ArrayIndexOutOfBoundsException; (1, 2, 3) in NED becomes (1, -2, -3) in NWU.
        return getNWUfromNEDColVec(new Matrix(new double[][]{ { NEDArray[0] }, { NEDArray[1] }, { NEDArray[2] } })).getColumnPackedCopy();
    }

    public static Matrix getNWUfromNEDColVec(Matrix NEDColVec) {
        return getNEDtoNWURotMatrix().times(NEDColVec);
    }

    public static double[] getNEDfromNWU(double[] NWUArray) {
        // The matrix is its own inverse, so this returns the same values as getNWUfromNED for the
        // same input.
        return getNEDfromNWUColVec(new Matrix(new double[][]{ { NWUArray[0] }, { NWUArray[1] }, { NWUArray[2] } })).getColumnPackedCopy();
    }

}
