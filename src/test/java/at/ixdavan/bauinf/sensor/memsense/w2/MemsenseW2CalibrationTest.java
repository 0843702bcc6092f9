/*
 * Checks that MemsenseW2Calibration, with dynamic thresholds enabled in its own settings, learns
 * those thresholds from noisy still samples. It then checks that the calibration returns the gyro
 * bias once movement follows.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class MemsenseW2CalibrationTest {

	/** time, acc, gyro, magnetometer, temperature, pressure of a W2 sample, with a little noise */
	static double[] sample(int i, double accX, double gyroX) {
		// The noise cycles through -0.001, 0 and 0.001 with i. Over samples 50 to 449 one extra
		// +0.001 remains, shifting the mean by 0.001 / 400 = 2.5e-6, well inside the 1e-4
		// tolerance below.
		double noise = (i % 3 - 1) * 0.001;
		return new double[] { i * 0.01, accX + noise, noise, -9.81, gyroX + noise, -0.005, 0, 0.2, 0, 0.4, 21, 1000 };
	}

	@Test
	public void thresholdsLearnedFromTheStillSamplesThenGiveTheGyroBias() {
		// The global "General" prefs and the calibration's own settings are separate Prefs
		// objects.
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		Properties settings = new Properties();
		settings.setProperty("calibration_determines_thresholds_dynamically", "true");
		MemsenseW2Calibration calibration = new MemsenseW2Calibration(true, new Prefs(settings));
		List<double[]> samples = new ArrayList<double[]>();
		for (int i = 0; i < 50; i++) {
			samples.add(sample(i, 3, 1));
		}
		for (int i = 50; i < 450; i++) {
			samples.add(sample(i, 0, 0.01));
		}
		assertFalse(calibration.calculateBiasValues(samples));

		samples.add(sample(450, 3, 1));
		assertTrue(calibration.calculateBiasValues(samples));
		// The second axis has no noise and comes back with its sign flipped, from -0.005 to 0.005.
		assertArrayEquals(new double[] { 0.01, 0.005, 0 }, calibration.getRawGyroscopeCalibrationMeanNED_rad_s(), 1e-4);
	}
}
