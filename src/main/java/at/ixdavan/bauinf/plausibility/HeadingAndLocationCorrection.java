package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.position.PipeSink;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.position.TransformationChangeListener.ChangeCause;
import at.ixdavan.bauinf.position.TransformationChanger;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.UUID;

/**
 * creates a {@link PositionProvider} that allows to correct the heading computed from a sensor using a fixed
 * rotation angle and a translation vector. The unrotated positions are moved relative to (0|0) by subtracting
 * the translation vector, rotated by the given angle and further moved back by adding the translation vector again
 */
public class HeadingAndLocationCorrection extends AbstractPositionProducer implements PipeSink, TransformationChanger, Cloneable {
	private HeadingCorrection		headingCorrection;
	private double 					firstCorrectionAngle							= 0;
	private TransformationChangeListener changeListener;
	private String					name 											= "Heading and Location Correction";
	private final LocationCorrection positionCorrection				= new LocationCorrection(null);
	private final TransformationChangeListener.ChangeCause defaultCause;

	/**
	 * creates a new heading and location correction that initially has no modifications
	 */
	public HeadingAndLocationCorrection(final TransformationChangeListener.ChangeCause defaultCause) {
		this(defaultCause, (UUID)null);
	}

	/**
	 * creates a new heading and location correction that initially has no modifications,
	 * will use the provided unique identifier in creating the position track history.
	 * 
	 * @param defaultCause the cause reported to the change listener
	 * @param id null accepted, then local id is directly used 
	 */
	public HeadingAndLocationCorrection(final TransformationChangeListener.ChangeCause defaultCause, final UUID id) {
		this(defaultCause,null,id);
	}
	
	/**
	 * creates a new heading and location correction that initially has no modifications
	 * @param defaultCause the cause reported to the change listener
	 * @param input the position provider to consume, may be null
	 * @param id null accepted, then local id is directly used
	 */
	public HeadingAndLocationCorrection(final TransformationChangeListener.ChangeCause defaultCause,final PositionProvider input,final UUID id) {
		// A null id falls back to the local id, so the track is the user's own track.
		super(id == null ? CompCtrl.getLocalId() : id);
		this.defaultCause = defaultCause;
		if (input != null)
			input.addPositionConsumer(this);
	}

	@Override
	public HeadingAndLocationCorrection clone() {
		// The clone gets neither the change listener nor the input subscription; it is a detached
		// copy of the correction values.
		final HeadingAndLocationCorrection clone = new HeadingAndLocationCorrection(this.defaultCause);
		clone.positionCorrection.setTranslation(this.positionCorrection.getTranslation());
		// The heading correction is copied, not shared, because it keeps per-step position state.
		clone.headingCorrection = (this.headingCorrection != null ? this.headingCorrection.clone() : null);
		clone.firstCorrectionAngle = this.firstCorrectionAngle;
		clone.name = this.name;
		return clone;
	}

	public void distributeUnchanged(final TimestampedPosition pos) {
		updateTrackAndConsumers(pos);
	}

	/**
	 * @return the translation amount used in the position correction step
	 */
	public Vector3D getPositionCorrection() {
		return this.positionCorrection.getTranslation();
	}

	/**
	 * @param correction set the translation correction to use for the position correction step
	 */
	public void setPositionCorrection(final Vector3D correction) { setPositionCorrection(correction, this.defaultCause); }

	protected void setPositionCorrection(final Vector3D correction, final ChangeCause cause) {
		// The old translation is read before it is replaced so the listener receives both values.
		final Vector3D previousTranslation = this.positionCorrection.getTranslation();
		this.positionCorrection.setTranslation(correction);
		translationChanged(previousTranslation, cause);
	}

	/**
	 * Sets the correction to match the position of {@code inputPos} to {@code targetPos}.
	 * @param targetPos the target position after the correction
	 * @param inputPos the original position before the correction
	 */
	public void setPositionCorrection(final Vector3D targetPos, final Vector3D inputPos) {
		final Vector3D previousTranslation = this.positionCorrection.getTranslation();
		this.positionCorrection.setTranslation(targetPos, inputPos);
		translationChanged(previousTranslation, this.defaultCause);
	}

	/**
	 * Add offset (difference between the currently shown position and the position determined the provided input source)
	 * @param targetPos the target position after the correction
	 * @param inputPos the original position before the correction
	 */
	public void addPositionCorrectionDelta(final Vector3D targetPos, final Vector3D inputPos) {
		final Vector3D previousTranslation = this.positionCorrection.getTranslation();
		this.positionCorrection.addTranslationDelta(targetPos, inputPos);
		translationChanged(previousTranslation, this.defaultCause);
	}

	/**
	 * Informs the change listener that a position correction took place.
	 * @param previousTranslation the translation used before this change
	 * @param cause the cause of the change
	 * @see TransformationChangeListener#translationChanged(TransformationChanger, TransformationChangeListener.ChangeCause, Vector3D, Vector3D)
	 */
	private void translationChanged(final Vector3D previousTranslation, final ChangeCause cause) {
		// Listeners are notified even when the translation did not actually change.
		if (this.changeListener != null)
			this.changeListener.translationChanged(this, cause, previousTranslation, this.positionCorrection.getTranslation());
	}

	/**
	 * @return the angle used in the heading correction step
	 */
	public double getHeadingCorrectionAngle() {
		// Before the first position arrives no HeadingCorrection exists, so 0 is reported even if
		// firstCorrectionAngle was set.
		return (this.headingCorrection == null ? 0 : this.headingCorrection.getCorrectionAngle());
	}

	/**
	 * @param angle set the heading correction angle to use for the pose correction step
	 */
	public void setHeadingCorrectionAngle(final double angle) { setHeadingCorrectionAngle(angle, this.defaultCause); }

	protected void setHeadingCorrectionAngle(final double angle, final ChangeCause cause) {
		double previousAngle;
		// Until the first position is seen the angle is only stored and later used to build the
		// heading correction.
		if (this.headingCorrection == null) {
			previousAngle = this.firstCorrectionAngle;
			this.firstCorrectionAngle = angle;
		} else {
			previousAngle = this.headingCorrection.getCorrectionAngle();
			this.headingCorrection.setCorrectionAngle(angle);
		}
		// Unlike translation changes, heading listeners are only told about real changes.
		if (this.changeListener != null && previousAngle != angle)
			this.changeListener.headingChanged(this, cause, previousAngle, angle);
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
	public void stop() { getTrack().discard(); }

	@Override
	public void update(final PositionProvider src, final TimestampedPosition data) {
		updateTrackAndConsumers(nextPosition(data, null));
	}

	@Override
	public void setTransformationChangeListener(final TransformationChangeListener l) {
		this.changeListener = l;
	}

	/**
	 * Applies the heading rotation first and then the translation. The result is written into
	 * corVec if given, otherwise into a new position.
	 */
	public TimestampedPosition nextPosition(final TimestampedPosition vec, final TimestampedPosition corVec) {
		final TimestampedPosition input = vec;
		final TimestampedPosition output = (corVec != null) ? corVec : new TimestampedPosition();
		output.setTo(input);
		// The heading correction is created lazily, anchored at the first input so rotation pivots
		// there.
		if (this.headingCorrection == null)
			this.headingCorrection = new HeadingCorrection(input.asVector2D(), this.firstCorrectionAngle, null);
		this.headingCorrection.nextPosition(input, output);
		this.positionCorrection.transform(output, output);
		return output;
	}

	/**
	 * @param name the name to set for this heading correction
	 */
	public void setName(final String name) {
		this.name = name;
	}
}
