package at.ixdavan.bauinf.sensor.memsense.algorithmFeatures;

import at.ixdavan.bauinf.sensor.algorithmFeatures.AlgorithmVariables;
import at.ixdavan.bauinf.sensor.memsense.MemSenseCalibrationPedestrianAlgorithm;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.utils.Prefs;

/**
 * Binds the generic localization algorithm to the MemSense IMU data layout and fixes which
 * algorithm features run for this sensor.
 */
public class MemSenseAlgorithmVariables extends AlgorithmVariables {

    /**
     * Indices come from the MemSense data enum, so reordering that enum moves every column read
     * through these constants.
     */
    final public static int TIME = MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataArrIdx();
    final public static int ACC_X = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCX.getDataArrIdx(); // included for integrity
    final public static int ACC_Y = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCY.getDataArrIdx(); // included for integrity
    final public static int ACC_Z = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCZ.getDataArrIdx(); // included for integrity
    final public static int GYRO_X = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROX.getDataArrIdx(); // included for integrity
    final public static int GYRO_Y = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROY.getDataArrIdx(); // included for integrity
    final public static int GYRO_Z = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROZ.getDataArrIdx(); // included for integrity
    final public static int MAGN_X = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNX.getDataArrIdx(); // included for integrity
    final public static int MAGN_Y = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNY.getDataArrIdx(); // included for integrity
    final public static int MAGN_Z = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNZ.getDataArrIdx(); // included for integrity
    /**
     * Temperature has no slot in the parent class and is only exposed here as a static index.
     */
    final public static int TEMP_ARR_IDX = MemSenseWirelessIMUCmd.MEMSENSE_DATA.TEMP.getDataArrIdx();

    public MemSenseAlgorithmVariables(Prefs prefs) {
        super("memsense.MemSenseIntegration", prefs);

        // variable indices in imu data array
        super.TIME = TIME;
        // The parent fields are assigned in the constructor because the parent is built
        // generically; each must match the static index of the same name.
        super.ACC_X = ACC_X;
        super.ACC_Y = ACC_Y;
        super.ACC_Z = ACC_Z;
        super.GYRO_X = GYRO_X;
        super.GYRO_Y = GYRO_Y;
        super.GYRO_Z = GYRO_Z;
        super.MAGN_X = MAGN_X;
        super.MAGN_Y = MAGN_Y;
        super.MAGN_Z = MAGN_Z;

        // localization algorithm constants
        super.USE_STRAPDOWN_GLOBALIZATION = true;
        // make sure the interpreted by the localization algorithm sensor coordinate makes sense for the given MemSense IMUs
        super.sensorCoordinateSystem = SensorCoordinateSystem.xNORTH_yEAST_zDOWN;

        // Built after the index fields are set, since the calibration receives this partly
        // configured object.
        super.calib = new MemSenseCalibrationPedestrianAlgorithm(this, false, prefs);
        // With sensor alignment off, initial orientation has to be estimated from the data
        // instead.
        super.USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = false; // the memsense IMU does not provide the initial alignment

        // Zero-velocity updates stay on because the other drift and heading corrections are all
        // switched off below.
        ALGORITHM_FEATURE.ZUPTDetection.setToBeUsed(true);

        ALGORITHM_FEATURE.GPSProcessing.setToBeUsed(false);
        ALGORITHM_FEATURE.BarometerProcessing.setToBeUsed(false);
        ALGORITHM_FEATURE.GPSStartHeadingCorrection.setToBeUsed(false);
        ALGORITHM_FEATURE.HeadingCorrection.setToBeUsed(false);
        ALGORITHM_FEATURE.HorizontalDriftCorrection.setToBeUsed(false);
        ALGORITHM_FEATURE.VerticalDriftCorrection.setToBeUsed(false);

        // enable/disable orientation estimation algorithm
        ALGORITHM_FEATURE.KalmanIMUStrapdown.setToBeUsed(true);
        // Only the IMU strapdown Kalman path and its manual fusion are active; both GPS fusion
        // variants are off.
        ALGORITHM_FEATURE.KalmanIMUFusionGPS.setToBeUsed(false);
        ALGORITHM_FEATURE.ManualIMUFusionIMUStrapdownKalman.setToBeUsed(true);
        ALGORITHM_FEATURE.ManualIMUFusionGPS.setToBeUsed(false);

    }

}
