package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.algorithmFeatures.AlgorithmVariables;
import at.ixdavan.bauinf.sensor.algorithmFeatures.CalibrationBase;
import at.ixdavan.bauinf.utils.Prefs;

/**
 * Calibration setup for the MemSense IMU in pedestrian use; only the masks, sample limits and
 * start thresholds are set here, and both rotation-matrix queries return null.
 */
public class MemSenseCalibrationPedestrianAlgorithm extends CalibrationBase {

    //N := North, W := West, U := Upward
    public MemSenseCalibrationPedestrianAlgorithm(AlgorithmVariables aV, boolean aHasMagnet, Prefs prefs) {
        super(aV, aHasMagnet, prefs);

        //defines which index of a sample will be used for the calibration
        CALIBRATION_MASK = new boolean[MemSenseWirelessIMUCmd.MEMSENSE_DATA.getLength()];
        CALIBRATION_MASK[v.TIME] = false; //Time
        CALIBRATION_MASK[v.ACC_X] = true; //X
        CALIBRATION_MASK[v.ACC_Y] = true; //Y
        CALIBRATION_MASK[v.ACC_Z] = true; //Z
        CALIBRATION_MASK[v.GYRO_X] = true; //X
        CALIBRATION_MASK[v.GYRO_Y] = true; //Y
        CALIBRATION_MASK[v.GYRO_Z] = true; //Z
        CALIBRATION_MASK[v.MAGN_X] = false; //X
        CALIBRATION_MASK[v.MAGN_Y] = false; //Y
        CALIBRATION_MASK[v.MAGN_Z] = false; //Z

        //defines that there are no more values added to a sample
        ADDITIONAL_VALUES_IN_SAMPLE = 0;

        //defines which index of a sample will be used in the raw approach
        RAW_CALIBRATION_MASK = new boolean[MemSenseWirelessIMUCmd.MEMSENSE_DATA.getLength()];
        RAW_CALIBRATION_MASK[v.TIME] = false; //Time
        RAW_CALIBRATION_MASK[v.ACC_X] = true; //X
        RAW_CALIBRATION_MASK[v.ACC_Y] = true; //Y
        RAW_CALIBRATION_MASK[v.ACC_Z] = true; //Z
        RAW_CALIBRATION_MASK[v.GYRO_X] = true; //X
        RAW_CALIBRATION_MASK[v.GYRO_Y] = true; //Y
        RAW_CALIBRATION_MASK[v.GYRO_Z] = true; //Z
        RAW_CALIBRATION_MASK[v.MAGN_X] = true; //X
        RAW_CALIBRATION_MASK[v.MAGN_Y] = true; //Y
        RAW_CALIBRATION_MASK[v.MAGN_Z] = true; //Z

        // MIN_CALIB_SAMPLES is twice the clean minimum, 160, and MAX_CALIB_SAMPLES caps the window
        // at 500.
        MIN_CLEAN_CALIB_SAMPLES = 80;
        MIN_CALIB_SAMPLES = MIN_CLEAN_CALIB_SAMPLES * 2;
        MAX_CALIB_SAMPLES = 500;
        // Indexes 1 to 6 are set by number rather than through v; all other slots stay 0.0.
        START_THRESHOLD_VALUES = new double[CALIBRATION_MASK.length];
        START_THRESHOLD_VALUES[3] = 10.0;
        START_THRESHOLD_VALUES[2] = 10.0;
        START_THRESHOLD_VALUES[1] = 10.0;
        START_THRESHOLD_VALUES[6] = 10.0;
        START_THRESHOLD_VALUES[5] = 10.0;
        START_THRESHOLD_VALUES[4] = 10.0;
    }

    @Override
    public double[][] getNWURotationMatrixOfCalibration() {
        // No rotation into North-West-Up is provided for this algorithm; callers get null.
        return null;
    }

    @Override
    public double[][] getNWURotationMatrixOfSample(double[] dataRow) {
        return null;
    }

}
