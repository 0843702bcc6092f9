/*
 * Drives a strapdown IMU Kalman filter through the stages of the sample pipeline.
 * sampleListPreProcessing creates the filter once from the calibration's initial attitude and
 * biases. When strapdown globalization is on, it also rebuilds the processed samples from the raw
 * ones, using an attitude propagated from the filter's current rotation and gyro-bias estimate.
 * preZUPTDetectionProcessing feeds the first raw sample's gyro and accelerometer values into the
 * filter's prediction step, and processZUPTstate applies a zero-velocity update followed by a
 * magnetometer update. Both later stages skip their work while the filter field is null.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.filter.IMUStrapdownKalman;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class KalmanIMUStrapdown extends AlgorithmFeatureBase{

    protected static final Logger log = Logger.getLogger(KalmanIMUStrapdown.class);
    /**
     * Uses a comma as decimal separator and at most four fraction digits. The pattern has no
     * grouping, so 1234.56789 formats as "1234,5679".
     */
    protected static final DecimalFormat commaDecimalFormat;
    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator('.');
        commaDecimalFormat = new DecimalFormat("#.####", dfs);
    }

    public final boolean DEBUG = false;

    // wird bei jedem sampleListPreProcessing gesetzt
    private double lastGlobalizationSampleTime = -1.0;

    public KalmanIMUStrapdown() {
        super(null);
    }

    /**
     * When globalization is active, sampleList is discarded and refilled with exactly one
     * processed sample per raw sample, in raw order. Otherwise neither list is touched.
     */
    @Override
    public  void sampleListPreProcessing(List<double[]> sampleList, List<double[]> rawDataSampleList) {

        // Runs only while no filter exists; initializeKalmanStrapdown assigns it, so later calls
        // skip this block.
        if (v.USE_STRAPDOWN_KALMAN_FILTER && v.strapDownKalmanFilter == null ) {
            if (v.MERGE_POSITIONS_WITH_IMU) {
                // merging positions with the IMU uses the sensor-provided initial alignment
                v.USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
            }
            // initialize the kalman filter with the initial alignment and the accelerometer and gyroscope biases
            initializeKalmanStrapdown();
                // Replaces the calibration start values with the raw start values globalized by
                // the filter's initial NWU attitude. The new start values hold the processed
                // sample, a zero row of equal length and a single zero.
                if (v.USE_STRAPDOWN_GLOBALIZATION) {
                    double[][] rotationMatrixNWU = v.strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNWU().getArray();
                    double[] processData = v.calib.createGlobalizedAndProcessedSample(v.calib.getRawStartwerte(), rotationMatrixNWU);
                    // globalized calibration standard deviations, the results are not used further
                    Matrix rotationVectorColVec = v.strapDownKalmanFilter.getCurrentAttitudeGlobalColVec(new Matrix(new double[][]{v.calib.getRawGyroscopeCalibrationStdDevNED_rad_s()}).transpose());
                    AlignmentNED.getNWUfromNEDColVec(rotationVectorColVec);
                    Matrix accelerationVectorColVec = v.strapDownKalmanFilter.getCurrentAttitudeGlobalColVec(new Matrix(new double[][]{v.calib.getRawAccelerometerCalibrationStdDevNED_m_s2()}).transpose());
                    AlignmentNED.getNWUfromNEDColVec(accelerationVectorColVec);

                    v.calib.setStartwerte(new double[][]{processData, new double[processData.length], new double[1]});
                }
        }
        if (v.USE_STRAPDOWN_GLOBALIZATION && v.USE_STRAPDOWN_KALMAN_FILTER) {
            int timeIndex = v.TIME;
            // The attitude is carried forward in rotationMatrixGlobalization from one raw sample
            // to the next, starting on each call from the filter's current NED attitude.
            Matrix rotationMatrixGlobalization = v.strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNED();
            List<double[]> reprocessedSamples;
            ArrayList<double[]> rawSamples = new ArrayList<>();
            sampleList.clear();
            for (int i = 0; i < rawDataSampleList.size(); i++) {
                // rawSamples holds only the current sample, because calib_int processes a whole
                // list and only its first result is taken. It is cleared at the end of each pass.
                rawSamples.add(rawDataSampleList.get(i));
                double currentCalculationTime = rawDataSampleList.get(i)[timeIndex];

                // mathematisch ist die angular rate eine Winkelgeschwindigkeit - NICHT ein Winkel
                double[][] angularRate = new double[][]{
                        new double[] {rawDataSampleList.get(i)[v.GYRO_X]}, // x
                        new double[]{rawDataSampleList.get(i)[v.GYRO_Y]}, // y
                        new double[]{rawDataSampleList.get(i)[v.GYRO_Z]}// z
                };
                Matrix measuredRotation = new Matrix(angularRate);
                Matrix usedGyroBiasColVecNWU = v.strapDownKalmanFilter.getGyroBiasStateColVecNED();
                // The filter's gyro bias comes as an NED column and is converted to NWU before it
                // is subtracted from the raw gyro rates.
                Matrix unbiasedRotationColVecNWU = measuredRotation.minus(AlignmentNED.getNWUfromNEDColVec(usedGyroBiasColVecNWU ));
                // default time step when no previous sample time is known
                double deltaTimeRotation = 0.01;
                // The first sample of the first call uses 0.01 s. The first sample of a later call
                // measures from the last sample of the previous call, and every other sample
                // measures from its predecessor. E.g. if the previous call ended at 5.00 s,
                // samples at 5.01 and 5.03 give 0.01 and 0.02. A stored time of 0 or below counts
                // as unknown.
                if (i > 0) {
                    deltaTimeRotation = currentCalculationTime - lastGlobalizationSampleTime;
                } else if (lastGlobalizationSampleTime > 0) {
                    deltaTimeRotation = currentCalculationTime - lastGlobalizationSampleTime;
                }
                // The unbiased rate is turned back into NED for the alignment update. The result
                // is the attitude for this sample and the start for the next one.
                Matrix newRotationMatrixNED = v.strapDownKalmanFilter.calculateNewAlignment(rotationMatrixGlobalization, deltaTimeRotation,
                        AlignmentNED.getNEDfromNWUColVec(unbiasedRotationColVecNWU));
                rotationMatrixGlobalization = newRotationMatrixNED;

                // calib_int globalizes the raw sample using the provided rotation matrix
                Matrix newRotationMatrixNWU = AlignmentNED.getNWURotationMatrixFromNEDRotationMatrix(newRotationMatrixNED);
                // calib_int receives the attitude as an NWU matrix.
                reprocessedSamples = v.calib.calib_int(rawSamples, newRotationMatrixNWU.getArray()); // reprocessedSamples contains precisely one processed sample
                sampleList.add(reprocessedSamples.get(0));

                // Kept across calls so that the next call's first sample gets a real step time.
                lastGlobalizationSampleTime = currentCalculationTime;
                rawSamples.clear();
            }
        }
    }

    /**
     * Builds the filter from the calibration. Roll, pitch and yaw come either from the sensor
     * calibration's NWU rotation matrix or from a static coarse alignment, and velocity and
     * position start at zero. The gyro bias is the calibration's gyro mean. The accelerometer bias
     * is computed in NWU with the rotation from these angles and converted to NED. The filter is
     * stored and registered as an observer of the calibration.
     */
    private void initializeKalmanStrapdown() {
        //define alignment initialization method
        double[] rollPitchYawColVecNED;
        String initialAlignmentMethodInfo;
        if (v.USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT ) {
            double[][] xsensInitialAlignmentAsRotationMatrixNWU = v.calib.getNWURotationMatrixOfCalibration();
            Matrix intialAlignmentAsRollPitchYawNED = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(new Matrix(xsensInitialAlignmentAsRotationMatrixNWU));
            rollPitchYawColVecNED = intialAlignmentAsRollPitchYawNED.getColumnPackedCopy();
            initialAlignmentMethodInfo = "*** use Xsens for INITIAL ALIGNMENT ***\n";
        }
        else {  // use initial coarse alignment
            rollPitchYawColVecNED = v.calib.calculateStaticCalibrationRollPitchYawNED();
            initialAlignmentMethodInfo = "*** use INITIAL COARSE ALGINMENT ***\n";
        }
        // apply the manual heading correction to the yaw
        rollPitchYawColVecNED[2] = rollPitchYawColVecNED[2] + Math.toRadians(v.MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);
        log.info("\n" + initialAlignmentMethodInfo + "\t" + "initial roll [deg]: " + Math.toDegrees(rollPitchYawColVecNED[0]) + "\n\t"
                + "initial pitch [deg]: " + Math.toDegrees(rollPitchYawColVecNED[1]) + "\n\t"
                + "initial yaw [deg]: " +  Math.toDegrees(rollPitchYawColVecNED[2]) + "\n");
        double[] initialVelocityNED_m_s = new double[3];
        initialVelocityNED_m_s[0] = 0.0; initialVelocityNED_m_s[1] = 0.0; initialVelocityNED_m_s[2] = 0.0;
        double[] initialPositionNED_m = new double[3];
        initialPositionNED_m[0] = 0.0; initialPositionNED_m[1] = 0.0; initialPositionNED_m[2] = 0.0;

        double [] setupInitialGyroBias_rad_s = v.calib.getRawGyroscopeCalibrationMeanNED_rad_s();
        log.info("\nSet Gyro Bias [rad/s]\n\t" + setupInitialGyroBias_rad_s[0] + " | " + setupInitialGyroBias_rad_s[1] + " | " + setupInitialGyroBias_rad_s[2]);

        // Turns the 1x3 row of angles into a 3x1 column.
        Matrix rollPitchYawNEDColVec = new Matrix(new double[][]{rollPitchYawColVecNED}).transpose(); // transpose for correct format
        Matrix rotationNEDToNWU = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(rollPitchYawNEDColVec);
        double[] yCal_NWU = v.calib.getRawAccelerometerCalibrationBiasNWU_m_s2(rotationNEDToNWU);
        double[] yCal_NED = AlignmentNED.getNEDfromNWU(yCal_NWU);
        log.info("\nSet Acc Bias [m/s^2]\n\t" + yCal_NED[0] + " | " + yCal_NED[1] + " | " + yCal_NED[2]);
        // A processing frequency of zero or below is passed as -1.
        v.strapDownKalmanFilter = new IMUStrapdownKalman("StrapdownKalmanFilter", false, false,
                rollPitchYawColVecNED, initialVelocityNED_m_s, initialPositionNED_m,
                setupInitialGyroBias_rad_s, yCal_NED,
                (v.KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0) ? v.KALMAN_FILTER_PROCESSING_FREQUENCY_HZ : -1,
                v.sensorPrefs);
        v.calib.registerObserver(v.strapDownKalmanFilter);
    }

    /**
     * Only the first raw sample is used, so the list must not be empty while the filter is active.
     * Its gyro rates fill rows 0 to 2 and its accelerations rows 3 to 5 of a 6x1 measurement.
     */
    @Override
    public void preZUPTDetectionProcessing(List<double[]> sampleList, List<double[]> rawDataSampleList) {
        if (v.USE_STRAPDOWN_KALMAN_FILTER && v.strapDownKalmanFilter != null) {
            logRawSampleData("STRAPDOWN Bewegung raw (NWU): ", rawDataSampleList);
            Matrix gyrData = new Matrix(new double[][]{
                    new double[]{rawDataSampleList.get(0)[v.GYRO_X]},
                    new double[]{rawDataSampleList.get(0)[v.GYRO_Y]},
                    new double[]{rawDataSampleList.get(0)[v.GYRO_Z]}
            });
            Matrix accData = new Matrix(new double[][]{
                    new double[]{rawDataSampleList.get(0)[v.ACC_X]},
                    new double[]{rawDataSampleList.get(0)[v.ACC_Y]},
                    new double[]{rawDataSampleList.get(0)[v.ACC_Z]}
            });
            Matrix mesRot1NED = new Matrix(6,1);
            // For a north-west-up sensor both triples are converted to NED; any other coordinate
            // system is passed through unchanged.
            if (v.sensorCoordinateSystem.equals(
                    AlgorithmVariables.SensorCoordinateSystem.xNORTH_yWEST_zUP)) {
                mesRot1NED.setMatrix(0, 2, 0, 0, AlignmentNED.getNEDfromNWUColVec(gyrData));
                mesRot1NED.setMatrix(3, 5, 0, 0, AlignmentNED.getNEDfromNWUColVec(accData));
            }
            else {
                mesRot1NED.setMatrix(0, 2, 0, 0, gyrData);
                mesRot1NED.setMatrix(3, 5, 0, 0, accData);
            }
            IMUStrapdownKalman strapDownKalmanFilter = v.strapDownKalmanFilter;
            double currentCalculationTime = rawDataSampleList.get(0)[v.TIME];
            // the sensor-provided rotation matrix is only passed when USE_SENSOR_PROVIDED_ALIGNMENT is set
            Matrix currentAnalyticHeadingCorrectionNED = null;
            if (v.USE_SENSOR_PROVIDED_ALIGNMENT ) {
                // The sample's own NWU rotation is converted to NED before it is handed to the
                // prediction.
                double[][] currentRotationMatrixNWU = v.calib.getNWURotationMatrixOfSample(rawDataSampleList.get(0));
                currentAnalyticHeadingCorrectionNED =
                        AlignmentNED.getNEDRotationMatrixFromNWURotationMatrix(new Matrix(currentRotationMatrixNWU));
            }
            strapDownKalmanFilter.statePrediction(
                    mesRot1NED, currentCalculationTime, currentAnalyticHeadingCorrectionNED);

            if (!v.USE_STRAPDOWN_GLOBALIZATION) {
                double[][] currentRotationMatrixNWU = v.calib.getNWURotationMatrixOfSample(rawDataSampleList.get(0));
                // the roll/pitch/yaw of the sample is computed but not used further
                AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(new Matrix(currentRotationMatrixNWU)).getColumnPackedCopy();
            }
        }
    }

    /**
     * The zero-velocity update runs before the magnetometer update, and both use the first raw
     * sample's time. The magnetometer triple is converted from NWU to NED only for a north-west-up
     * sensor.
     */
    @Override
    public void processZUPTstate(List<double[]> sampleList, List<double[]> rawDataSampleList) {
        if (v.USE_STRAPDOWN_KALMAN_FILTER && v.strapDownKalmanFilter != null) {
            logRawSampleData("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++", rawDataSampleList);
            v.strapDownKalmanFilter.velocityStateUpdateWithZUPT(rawDataSampleList.get(0)[v.TIME]);
            double[] localFieldStrengthNED_microTesla;
            if (v.sensorCoordinateSystem.equals(
                    AlgorithmVariables.SensorCoordinateSystem.xNORTH_yWEST_zUP)) {
                localFieldStrengthNED_microTesla = AlignmentNED.getNEDfromNWU(
                        new double[]{rawDataSampleList.get(0)[v.MAGN_X], rawDataSampleList.get(0)[v.MAGN_Y],
                                rawDataSampleList.get(0)[v.MAGN_Z]});
            }
            else
                localFieldStrengthNED_microTesla = new double[]{rawDataSampleList.get(0)[v.MAGN_X], rawDataSampleList.get(0)[v.MAGN_Y], rawDataSampleList.get(0)[v.MAGN_Z]};

            v.strapDownKalmanFilter.magnetometerStateUpdate(rawDataSampleList.get(0)[v.TIME], localFieldStrengthNED_microTesla[0],
                    localFieldStrengthNED_microTesla[1], localFieldStrengthNED_microTesla[2]);
        }
    }

    private void logRawSampleData(String headline, List<double[]> rawDataSampleList){
        // raw sample logging is disabled
    }

}
