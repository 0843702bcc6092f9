/*
 * Finds a resting baseline (startwerte) from a window of consecutive samples whose acceleration
 * magnitude stays near gravity. It then subtracts that baseline from samples after rotating their
 * acceleration into a global frame. setupInitialValue must succeed before calib_int returns
 * anything, and both methods remove the samples they consume from the caller's list. Samples use
 * index 0 for time, 1-3 for acceleration and 10-12 for angles in degrees, with 14 fields matching
 * the mask.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class Calibration {

    private static final Logger log = Logger.getLogger(Calibration.class);
    public static final int MAX_CALIB_SAMPLES = 300;
    public static final int MIN_CALIB_SAMPLES = 50;
    /**
     * Only the excess above 9.81 is tested, so any magnitude up to 10.61 counts as still. For
     * example, 10.5 gives 0.69 and passes, while 10.7 gives 0.89 and is rejected.
     */
    public static final double ACCELERATION_THRESHOLD = 0.8;
    /**
     * Only fields 1-6 and 13 are averaged into the baseline. All other baseline entries stay 0, so
     * subtracting leaves time and angles unchanged.
     */
    public static final boolean[] CALIBRATION_MASK = {
        false, true, true, true, true, true, true, false, false, false, false, false, false, true
    };
    private double[] startwerte;

    public void setStartwerte(double[] startwerte) {
        this.startwerte = startwerte;
    }

    public double[] getStartwerte() {
        return startwerte;
    }

    /**
     * Globalizes each sample and subtracts the initial values (startwerte).
     * The given samples are removed from the list and the processed samples
     * are returned.
     */
    public ArrayList<double[]> calib_int(List<double[]> samples) {
        if (startwerte == null) {
            log.error("startwerte has to be set before calib_int(..) can be called");
            return new ArrayList<double[]>();
        }
        ArrayList<double[]> intList = new ArrayList<double[]>();
        double[] data;
        // Each sample is taken off the caller's list, rotated and then reduced by the baseline, so
        // the list is empty on return.
        while (samples.size() > 0) {
            data = samples.remove(0);
            data = globalizeAndProcessSample(data);
            for (int i = 0; i < startwerte.length; i++) {
                data[i] = data[i] - startwerte[i];
            }
            intList.add(data);
        } // end while
        return intList;
    }

    /**
     * Searches for a window of consecutive samples whose acceleration norm
     * minus gravity does not exceed <code>ACCELERATION_THRESHOLD</code>. If
     * such a window of at least <code>MIN_CALIB_SAMPLES</code> samples is
     * found, the initial values are computed from it. Consumed samples are
     * removed from the list.
     */
    public boolean setupInitialValue(ArrayList<double[]> samples) {
        boolean calibrationSuccessful = false;
        int lastValidIndex = 0;
        int tryAgainAfterIndex = 0;
        ArrayList<double[]> windowData = new ArrayList<double[]>();
        // Phase 1: Collect samples
        for (int i = 0; i < samples.size() && windowData.size() < MAX_CALIB_SAMPLES - 1; i++) {
            double[] data = samples.get(i);
            data = globalizeAndProcessSample(data);
            double acceleration = new Vector3D(data[1], data[2], data[3]).norm();
            double accDiff = acceleration - 9.81;
            if (accDiff <= ACCELERATION_THRESHOLD) {
                windowData.add(data);
                lastValidIndex = i;
            } else {
                if (windowData.size() >= MIN_CALIB_SAMPLES) {
                    // enough samples collected
                    break;
                } else {
                    // Marks where the next attempt may begin, so on failure everything up to and
                    // including this moving sample is dropped.
                    tryAgainAfterIndex = i + 1;
                    windowData.clear();
                }
            }
        }
        // A window is accepted only if it is large enough and does not run into the last buffered
        // sample. A still phase that reaches the end of the buffer is kept and retried when more
        // data arrives.
        if (windowData.size() >= MIN_CALIB_SAMPLES && (windowData.size() >= MAX_CALIB_SAMPLES || lastValidIndex != samples.size() - 1)) {
            // Removes the lastValidIndex samples before the last window sample, which stays at the
            // front. For example, lastValidIndex 59 removes 59 samples and leaves the 60th first.
            for (int i = 0; i < lastValidIndex; i++) {
                samples.remove(0);
            }
            log.info("set initial value, samples used: " + windowData.size());
            // computeInitValue removes every entry from windowData while averaging.
            setStartwerte(computeInitValue(windowData, windowData.size()));
            calibrationSuccessful = true;
        } else {
            if (windowData.size() < MIN_CALIB_SAMPLES) {
                log.debug("not enough valid samples: " + windowData.size() + " (needed: " + MIN_CALIB_SAMPLES + ")");
            }
            for (int i = 0; i < tryAgainAfterIndex; i++) {
                samples.remove(0);
            }
        }
        return calibrationSuccessful;
    }

    /**
     * Builds the mean of the masked fields by adding sample[field] / numberOfSamples for each
     * sample. It removes the samples it reads from data, and a length mismatch is only logged.
     */
    private double[] computeInitValue(List<double[]> data, int numberOfSamples) {
        if (data.get(0).length != CALIBRATION_MASK.length) {
            log.error("number of fields in sample does not match length of calibration mask.");
        }
        double[] initValue = new double[CALIBRATION_MASK.length];
        Arrays.fill(initValue, 0.0);
        for (int i = 0; i < numberOfSamples; i++) {
            double[] sample = data.remove(0);
            for (int field = 0; field < initValue.length; field++) {
                if (CALIBRATION_MASK[field]) {
                    initValue[field] = initValue[field] + (sample[field] / numberOfSamples);
                }
            }
        }
        return initValue;
    }

    /**
     * Works on a copy, so the caller's sample stays unrotated and calib_int later rotates raw
     * samples exactly once. Fields other than 1-3 are copied unchanged.
     */
    private final double[] globalizeAndProcessSample(double[] sample) {
        // rotates the acceleration (fields 1-3) by the orientation angles in degrees (fields 10-12)
        double[] res = new double[sample.length];
        System.arraycopy(sample, 0, res, 0, sample.length);
        double sinAlpha = Math.sin(Math.toRadians(sample[10]));
        double cosAlpha = Math.cos(Math.toRadians(sample[10]));
        double sinBeta = Math.sin(Math.toRadians(sample[11]));
        double cosBeta = Math.cos(Math.toRadians(sample[11]));
        double sinGamma = Math.sin(Math.toRadians(sample[12]));
        double cosGamma = Math.cos(Math.toRadians(sample[12]));
        double X = sample[1];
        double Y = sample[2];
        double Z = sample[3];
        res[1] = (+cosGamma * cosBeta - sinBeta * sinGamma * sinAlpha) * X + -sinGamma * cosAlpha * Y + (-cosBeta * sinAlpha * sinGamma + sinBeta * cosGamma) * Z;
        res[2] = (+sinAlpha * sinBeta * cosGamma - cosBeta * sinGamma) * X + cosGamma * cosAlpha * Y + (+cosGamma * sinAlpha * cosBeta + sinGamma * sinBeta) * Z;
        res[3] = cosAlpha * sinBeta * X + -sinAlpha * Y + cosAlpha * cosBeta * Z;
        return res;
    }
}
