package at.ixdavan.bauinf.sensor.xsens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class CalibrationTest {

	/** time, acc, gyro, magnetometer, quaternion (w first) of an Xsens sample */
	static double[] sample(double t, double accX, double gyroX) {
		return new double[] { t, accX, 0, 9.81, gyroX, -0.005, 0, 0.2, 0, 0.4, 1, 0, 0, 0 };
	}

	@Test
	public void startValuesComeFromTheStillSamplesAfterTheLastMovement() {
		Calibration calibration = new Calibration(true, new Prefs(new Properties()));
		List<double[]> samples = new ArrayList<double[]>();
		for (int i = 0; i < 20; i++) {
			samples.add(sample(i * 0.01, 3, 1));
		}
		for (int i = 20; i < 240; i++) {
			samples.add(sample(i * 0.01, 0, 0.01));
		}

		// the still samples reach the end: the calibration waits for more, the moving ones are dropped
		assertFalse(calibration.setupInitialValue(samples));
		assertEquals(220, samples.size());

		samples.add(sample(2.4, 3, 1));
		assertTrue(calibration.setupInitialValue(samples));
		assertArrayEquals(new double[] { 0.01, -0.005, 0 }, calibration.getRawGyroscopeCalibrationMeanNWU_rad_s(), 1e-12);

		double[] calibrated = calibration.calib_int(new ArrayList<double[]>(Arrays.asList(sample(3, 0, 0.01)))).get(0);
		assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0 }, Arrays.copyOfRange(calibrated, 1, 7), 1e-12);
	}

	@Test
	public void recalibrationsKeepAcceptingTrendsFlatterThanTheInitialCalibrations() {
		Calibration calibration = new Calibration(true, new Prefs(new Properties()));
		// still periods, each ended by a movement: gyro x start and its rise per second
		double[][] periods = { { 0.01, 0.01 }, { 0.02, 0.005 }, { 0.03, 0.0075 } };
		double t = 0;
		for (double[] period : periods) {
			List<double[]> samples = new ArrayList<double[]>();
			for (int i = 0; i < 220; i++) {
				samples.add(sample(t += 0.01, 0, period[0] + period[1] * i * 0.01));
			}
			samples.add(sample(t += 0.01, 3, 1));
			assertTrue(calibration.calculateBiasValues(samples));
		}
		// the last period without its first 5 samples: mean rise 112 * 0.01 s * 0.0075 rad/s2
		assertArrayEquals(new double[] { 0.0384, -0.005, 0 }, calibration.getRawGyroscopeCalibrationMeanNWU_rad_s(), 1e-9);
	}
}
