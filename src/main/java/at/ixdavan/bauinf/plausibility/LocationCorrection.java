/*
 * Shifts each position by one fixed 3D translation vector, where null stands for no shift. The
 * class can consume a provider and publish shifted positions to its track and consumers, or
 * transform can be called directly.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import org.apache.log4j.Logger;

public class LocationCorrection extends AbstractPositionProducer implements PositionConsumer {
	/**
	 * Logger for this class.
	 */
	private static final Logger log = Logger.getLogger(LocationCorrection.class);

	private final PositionProvider	provider;
	private Vector3D				translation									= null;
	private String					name										= "Location Correction";

	/**
	 * creates a new location correction that initially has no translation
	 */
	public LocationCorrection(final PositionProvider input) {
		this.provider = input;
		if (this.provider != null) {
			this.provider.addPositionConsumer(this);
			log.debug("added " + getName() + " as consumer to " + this.provider.getName());
		}
	}

	@Override
	public LocationCorrection clone() {
		final LocationCorrection clone = new LocationCorrection(null);
		// The translation vector is copied so the clone and the original never share it. The clone
		// has no provider.
		clone.translation = (this.translation == null ? null : new Vector3D(this.translation));
		clone.name = this.name;
		return clone;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void stop() {
		if (this.provider != null)
			this.provider.removePositionConsumer(this);
	}

	@Override
	public void update(final PositionProvider src, final TimestampedPosition data) {
		updateTrackAndConsumers(transform(data, null));
	}

	/**
	 * @return the translation amount used in the position correction step
	 */
	public Vector3D getTranslation() {
		// When a translation is set, the stored vector itself is returned, not a copy.
		return (this.translation == null ? new Vector3D() : this.translation);
	}

	/**
	 * @param name the name to set for this location correction
	 */
	public void setName(final String name) {
		this.name = name;
	}

	public void setTranslation(final Vector3D correction) {
		// An all-zero vector is stored as null, so transform skips the addition. Any other vector
		// is copied.
		if (correction.x == 0 && correction.y == 0 && correction.z == 0)
			this.translation = null;
		else
			this.translation = new Vector3D(correction);
	}

	public void setTranslation(final Vector3D targetPos, final Vector3D inputPos) {
		setTranslation(targetPos.createSubtracted(inputPos));
	}

	public void addTranslationDelta(final Vector3D targetPos, final Vector3D inputPos) {
		// The new offset adds to the existing one. Example: translation (1,0,0), target (5,5,0)
		// and input (4,5,0) give (2,0,0).
		setTranslation(targetPos.createSubtracted(inputPos).add(getTranslation()));
	}

	public TimestampedPosition transform(final TimestampedPosition vec, final TimestampedPosition corVec) {
		// The result is written into corVec if one is given, otherwise into a new position. The
		// input is copied before the shift is added.
		final TimestampedPosition curr = (corVec != null) ? corVec : new TimestampedPosition();
		curr.setTo(vec);
		if (this.translation != null) {
			curr.add(this.translation);
		}
		return curr;
	}
}
