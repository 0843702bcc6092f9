package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import org.apache.log4j.Logger;

/**
 * creates a {@link PositionProvider} that allows to correct the heading computed from a sensor using a fixed
 * rotation angle. Each new position is moved relative to the last original position, rotated by the given angle
 * and further moved by adding the last rotated position
 */
public class HeadingCorrection extends AbstractPositionProducer implements PositionConsumer, Cloneable {
	/**
	 * Logger for this class.
	 */
	private static final Logger log = Logger.getLogger(HeadingCorrection.class);

	private final PositionProvider 		provider;
	private Vector2D						lastOriginalPosition		= new Vector2D();
	private Vector2D						lastRotatedPosition		= new Vector2D();
	private Correction					correction					= new Correction(0);
	private String						name						= "Heading Correction";

	/**
	 * creates a new heading correction that initially corrects the heading by the given angle
	 * @param initPosition the initial position
	 * @param initialAngle initial correction angle in degrees
	 * @param p data source
	 */
	public HeadingCorrection(final Vector2D initPosition, final double initialAngle, final PositionProvider p) {
		this.lastOriginalPosition = new Vector2D(initPosition);
		this.lastRotatedPosition = new Vector2D(initPosition);
		this.correction = new Correction(initialAngle);
		this.provider = p;
		if (this.provider != null) {
			this.provider.addPositionConsumer(this);
			log.debug("added " + getName() + " as consumer to " + this.provider.getName());
		}
	}

	/**
	 * creates a new heading correction that initially has no modifications
	 */
	public HeadingCorrection(final Vector2D initPosition) {
		this(initPosition, 0, null);
	}

	@Override
	public HeadingCorrection clone() {
		// The clone is not attached to the provider, so it receives no updates by itself.
		final HeadingCorrection clone = new HeadingCorrection(new Vector2D());
		clone.name = this.name;
		clone.lastOriginalPosition = new Vector2D(this.lastOriginalPosition);
		clone.lastRotatedPosition = new Vector2D(this.lastRotatedPosition);
		// Correction is immutable, so sharing it is sufficient.
		clone.correction = this.correction;
		return clone;
	}
	
	@Override
	public String getDescription() {
		return getName();
	}

	/**
	 * @return the name of this heading correction
	 */
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void stop() {
		if (this.provider != null)
			this.provider.removePositionConsumer(this);
	}

	/**
	 * starts the heading correction. See {@link #nextPosition(TimestampedPosition, TimestampedPosition)}.
	 */
	@Override
	public void update(final PositionProvider src, final TimestampedPosition data) {
		updateTrackAndConsumers(nextPosition(data, null));
	}

	/**
	 * @param name the name to set for this heading correction
	 */
	public void setName(final String name) {
		this.name = name;
	}

	public TimestampedPosition nextPosition(final TimestampedPosition vec, final TimestampedPosition corVec) {
		final TimestampedPosition input = vec;
		final TimestampedPosition output = (corVec != null) ? corVec : new TimestampedPosition();
		output.setTo(input);
		// With zero angle and no earlier divergence the input passes through unchanged; once the
		// two paths differ, each step must still be offset from the rotated path.
		if (this.correction.ANGLE != 0 || !this.lastOriginalPosition.equals(this.lastRotatedPosition)) {
			// Only the step since the last original position is rotated, and then attached to the
			// last rotated position. Example: a 90° correction turns a step of (1,0) into (0,1)
			// relative to the previous corrected point.
			final Vector2D diff = input.asVector2D().subtract(this.lastOriginalPosition);
			final Vector2D pre_diff = this.correction.ROTATION_MATRIX.transform(diff, diff);
			pre_diff.add(this.lastRotatedPosition);
			output.setXYTo(pre_diff.x,pre_diff.y);
		}
		// Both anchors are updated on every call, so the next step continues from this one.
		this.lastOriginalPosition.setTo(input.x,input.y);
		this.lastRotatedPosition.setTo(output.x,output.y);
		return output;
	}

	/**
	 * sets the new angle to correct the computed heading for
	 * @param angle the new correction angle
	 */
	public void setCorrectionAngle(final double angle) {
		this.correction = new Correction(angle);
	}

	/**
	 * @return the angle by which the computed heading is corrected
	 */
	public double getCorrectionAngle() {
		return this.correction.ANGLE;
	}

	/**
	 * computes the matrices required for a heading correction. Note that for each corrected step, both
	 * the original position and the corrected position have to be known (at least to the last step).
	 */
	private static class Correction {
		public final double ANGLE;
		public final Matrix3x3 ROTATION_MATRIX;

		public Correction(final double angle) {
			this.ANGLE = angle;
			// A zero angle uses the identity matrix and skips the trigonometry.
			if (angle == 0)
				this.ROTATION_MATRIX = Matrix3x3.IDENTITY;
			else {
				// Angles are given in degrees and rotate around the origin, which is valid because
				// only step differences are rotated.
				final double rotAngleRad = GeometricToolkit.degreeToRadian(this.ANGLE);
				this.ROTATION_MATRIX = Matrix3x3.get2DRotateInstance(rotAngleRad, 0, 0);
			}
		}
	}
}
