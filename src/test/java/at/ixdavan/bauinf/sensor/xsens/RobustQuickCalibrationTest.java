/*
 * Checks that constructing RobustQuickCalibration always throws a RuntimeException, so no instance
 * can be created.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.Properties;

import org.junit.Test;

public class RobustQuickCalibrationTest {

	/** Its maker withdrew it: its results depend on how the samples are split into calls. */
	@Test(expected = RuntimeException.class)
	public void refusesToBeUsed() {
		// Construction alone must throw, so no samples are needed.
		new RobustQuickCalibration(true, new Prefs(new Properties()));
	}
}
