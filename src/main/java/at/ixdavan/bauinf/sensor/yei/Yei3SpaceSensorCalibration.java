/*
 * Subclasses the xsens Calibration for the YEI 3-Space sensor without changing its behaviour: the
 * constructor and every method here pass straight through to the superclass, so all results come
 * from the inherited implementation.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.xsens.Calibration;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class Yei3SpaceSensorCalibration extends Calibration
{
    /**
     * Both masks refer to the same arrays as the superclass fields, so changing an element here
     * also changes it there.
     */
    protected static final boolean[] CALIBRATION_MASK = Calibration.CALIBRATION_MASK;
    protected static final boolean[] RAW_CALIBRATION_MASK = Calibration.RAW_CALIBRATION_MASK;

    public Yei3SpaceSensorCalibration(boolean raw, Prefs sensorPrefs)
    {
        super(raw, sensorPrefs);
    }

    protected double[] getStartWerte()
    {
        return super.getStartwerte();
    }

    @Override
    protected boolean calculateBiasValues(List<double[]> samples) {

        boolean success = super.calculateBiasValues(samples);

        return success;

    }

    @Override
    protected double[][] getNWURotationMatrixOfSample(double[] currentWerte) {

        return super.getNWURotationMatrixOfSample(currentWerte);

    }

    @Override
    protected double[][] getNWURotationMatrixOfCalibration() {
        return super.getNWURotationMatrixOfCalibration();
    }

    @Override
    protected ArrayList<double[]> calib_int(List<double[]> samples) {
        return super.calib_int(samples);
    }

}
