/*
 * Positions from an upstream provider pass through the inherited heading and location correction,
 * while a GPS sensor is found and attached on its own. The constructor registers a sensor-manager
 * listener that, for one of three GPS sensor types, wraps the sensor's provider in a channel
 * consumer. That consumer forwards only valid GGA sentences to the GPS handler, which checks the
 * satellite count. Stopping the attached sensor, or calling stop, shuts down the GPS channel and
 * removes the listener.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.position.TransformationChanger;
import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorManagerListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.nmeagps.GGAElement;
import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;
import at.ixdavan.bauinf.sensor.nmeagps.NMEADataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Heading and location correction that receives GPS data from an attached GPS sensor.
 */
public class GpsTrackMatching extends HeadingAndLocationCorrection implements TransformationChangeListener {

	private static final Logger log = Logger.getLogger(GpsTrackMatching.class);

	private ChannelConsumer         gpsInput;
	private MatchingDataListener    waitForDataListener;

	/**
	 * creates a new GPS track matching that initially has no modifications and waits for a GPS sensor
	 */
	public GpsTrackMatching(final boolean getOnlyGpsData) {
		// GPS is the cause reported to the change listener for changes made through the inherited
		// setters that take no cause.
		super(TransformationChangeListener.ChangeCause.GPS);
		waitForDataListener = new MatchingDataListener();
		// The listener must be assigned first, because register adds the field rather than the
		// inner object. Register also replays sensorAdded for providers that already exist, so a
		// GPS sensor started earlier is picked up too.
		waitForDataListener.register(CompCtrl.getSensorManager());
	}

	private void nextGpsData(final GGAElement element) {
		log.info("received GPS data for processing");
		// Fixes with fewer than NEEDED_SATELLITES satellites are dropped after the log line.
		if (element.SATELLITES_USED >= NMEADataTransform.NEEDED_SATELLITES) {
			final double 	timestamp_utc 	= element.TIMESTAMP;
			final Coordinate raw_coordinate = new Coordinate(element.LATITUDE, element.LONGITUDE, element.MSL_ALTITUDE);
			final List<TimestampedPosition> gpsPositionsInBuildingFootprints =
					getTrack().getPositions();
		}
	}

	@Override
	public void headingChanged(final TransformationChanger src, final ChangeCause cause, final double oldAngle, final double newAngle) {
		// Heading changes with any cause other than USER are only logged as errors. Nothing is
		// undone or adjusted.
		if (cause != ChangeCause.USER) log.error("heading change caused by " + cause + " is cannot be handled correctly");
	}

	@Override
	public void translationChanged(final TransformationChanger src, final ChangeCause cause, final Vector3D oldTranslation, final Vector3D newTranslation) {
		if (cause != ChangeCause.USER) log.error("translation change caused by " + cause + " is cannot be handled correctly");
	}

	/**
	 * attaches the given provider as gps data input source
	 * @param data the provider to set
	 */
	public void setGpsDataProvider(final SensorDataProvider data) {
		// The old channel is shut down before it is replaced, so two consumers never feed
		// nextGpsData at the same time.
		if (this.gpsInput != null) {
			log.warn("replacing GPS data source");
			this.gpsInput.shutdown();
		}
		this.gpsInput = new ChannelConsumer(data) {
			@Override
			protected void dataAvailable(final Command[] cmds) {
				for (Command _c : cmds) {
					// The provider must deliver only NMEACommand objects. Any other Command type
					// makes this cast throw ClassCastException.
					NMEACommand c = (NMEACommand) _c;
					if (c.isValid() && c.getDataElement() instanceof GGAElement)
						nextGpsData((GGAElement)c.getDataElement());
				}
			}
		};
	}

	/**
	 * @return true, if a gps input has been set, false otherwise
	 */
	public boolean hasGpsInput() {
		return this.gpsInput != null;
	}

	/**
	 * starts the heading correction. See {@link HeadingCorrection#nextPosition(TimestampedPosition, TimestampedPosition)}.
	 */
	@Override
	public void update(final PositionProvider src, final TimestampedPosition data) {
		// Each position goes through the inherited pipeline: heading rotation, then translation,
		// then the track and consumers.
		super.update(src, data);
	}

	/**
	 * shuts down an gps input if present
	 */
	@Override
	public void stop() {
		// Both fields are set to null after cleanup, so a second call does nothing.
		if (this.gpsInput != null) {
			this.gpsInput.shutdown();
			this.gpsInput = null;
		}
		if (this.waitForDataListener != null) {
			CompCtrl.getSensorManager().removeListener(this.waitForDataListener);
			this.waitForDataListener = null;
		}
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "GPS Track Matching";
	}

	private class MatchingDataListener implements SensorManagerListener {
		@Override
		public void sensorAdded(SensorManager src, SensorId id) {
			// Only the first matching GPS sensor is attached. Later ones are ignored while an
			// input is set.
			if (!hasGpsInput()) {
				switch (id.type) {
					case EKING_MI15_GPS:
					case GT750GPS:
					case VILIV_GPS:
						setGpsDataProvider(src.getProvider(id));
						break;
					default:
						log.debug("ignore sensor " + id);
				}
			}
		}

		@Override
		public void sensorStopped(SensorManager src, SensorId id) {
			// Only the attached sensor stopping triggers stop. Because stop also removes this
			// listener, GPS sensors added later are not picked up.
			if (gpsInput != null && gpsInput.getProvider().getId().equals(id))
				GpsTrackMatching.this.stop();
		}

		public void register(SensorManager m) {
			m.addListener(waitForDataListener);
			for (SensorDataProvider p : m.getProvider()) {
				this.sensorAdded(m, p.getId());
			}
		}
	}
}
