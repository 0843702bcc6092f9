/*
 * Adds a public flag to a raw position; the constructors pass straight to RawPosition's, and every
 * new instance starts with the flag false.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * A position as the plausibility corrections move it; wallCorrection tells that a wall
 * correction has moved it.
 */
public class CorrectedPosition extends RawPosition {

	public boolean wallCorrection = false;

	public CorrectedPosition() {
		super();
	}

	public CorrectedPosition(TimestampedPosition position) {
		super(position);
	}

	public CorrectedPosition(double timestamp, double x, double y, double z) {
		super(timestamp, x, y, z);
	}
}
