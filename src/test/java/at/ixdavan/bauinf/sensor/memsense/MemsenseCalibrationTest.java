/*
 * Feeds MemsenseCalibration a run of moving samples followed by still ones, and checks when the
 * gyro bias can be computed and what it is.
 */
package at.ixdavan.bauinf.sensor.memsense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class MemsenseCalibrationTest {

	/** time, acc, gyro, magnetometer, temperature of a MemSense sample */
	static double[] sample(double t, double accX, double gyroX) {
		return new double[] { t, accX, 0, -9.81, gyroX, -0.005, 0, 0.2, 0, 0.4, 21 };
	}

	@Test
	public void gyroBiasComesFromTheStillSamplesAfterTheLastMovement() {
		MemsenseCalibration calibration = new MemsenseCalibration(true, new Prefs(new Properties()));
		List<double[]> samples = new ArrayList<double[]>();
		for (int i = 0; i < 50; i++) {
			samples.add(sample(i * 0.01, 3, 1));
		}
		for (int i = 50; i < 350; i++) {
			samples.add(sample(i * 0.01, 0, 0.01));
		}
		// While the still samples run to the end of the list, no bias is reported.
		assertFalse(calibration.calculateBiasValues(samples));

		samples.add(sample(3.5, 3, 1));
		// One moving sample after the still block closes that block, and the bias is taken from
		// it.
		assertTrue(calibration.calculateBiasValues(samples));
		// Worked: the still gyro reads 0.01, -0.005 and 0, and the result 0.01, 0.005, 0 has the
		// sign of the second axis flipped.
		assertArrayEquals(new double[] { 0.01, 0.005, 0 }, calibration.getRawGyroscopeCalibrationMeanNED_rad_s(), 1e-12);
	}
}
