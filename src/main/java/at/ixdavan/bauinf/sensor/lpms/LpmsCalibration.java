/*
 * Specializes the base Calibration for LPMS sensors. It reuses the base masks and, after the base
 * constructor runs, sets the allowed trend inclination to 5 degrees and copies it into the maximum
 * calibration trend inclination. Its other methods pass their arguments to the base
 * implementations and return the results unchanged.
 */
package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.xsens.Calibration;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class LpmsCalibration extends Calibration {
	
	/**
	 * These hold the same array objects as the base class, not copies, so writing an element
	 * changes both.
	 */
	protected static final boolean[] CALIBRATION_MASK, RAW_CALIBRATION_MASK;
	
	static {
		CALIBRATION_MASK = Calibration.CALIBRATION_MASK;

		RAW_CALIBRATION_MASK  = Calibration.RAW_CALIBRATION_MASK;
	}

	
	public LpmsCalibration(boolean use_dummys, Prefs prefs) {
		super(use_dummys,prefs);
		// LPMS-specific trend inclination limit
		allowedTrendInclination_deg = 5.0;
		// Assigned after super, so this replaces any value the base constructor gave; both fields
		// end at 5.0.
		maxCalibrationTrendInclination = allowedTrendInclination_deg;
	}
	
	/**
	 * Wrappers forwarding to the methods of the base calibration
	 */
	protected double[] getStartWerte() {
		return super.getStartwerte();
	}
	
	@Override
	protected boolean calculateBiasValues(List<double[]> values) {
		return super.calculateBiasValues(values);
	}
	
	@Override
	protected double[][] getNWURotationMatrixOfSample(double[] LPMS_acc_u) {
		return super.getNWURotationMatrixOfSample(LPMS_acc_u);
	}
	
	@Override
	protected double[][] getNWURotationMatrixOfCalibration() {
		return super.getNWURotationMatrixOfCalibration();
	}
	
	@Override
	protected ArrayList<double[]> calib_int(List<double[]> values_old) {
		return super.calib_int(values_old);
	}

}
