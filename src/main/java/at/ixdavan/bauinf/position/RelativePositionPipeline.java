/*
 * Assembles a position processing chain (a source, a user heading-and-location correction, an
 * optional GPS track matching stage and an optional plausibility manager) and lets the user adjust
 * heading and position through the correction stage. Each adjustment runs inside an interception
 * of the chain on the correction stage. That interception is either opened and closed per call, or
 * lasts from startExtensiveCorrection to finishExtensiveCorrection and routes output through a
 * clone of the correction. When the preference flag is set and the first element is an
 * XsensDataTransform, changes go to that transform instead.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.plausibility.GpsTrackMatching;
import at.ixdavan.bauinf.plausibility.HeadingAndLocationCorrection;
import at.ixdavan.bauinf.plausibility.PlausibilityManager;
import at.ixdavan.bauinf.plausibility.UserPositionInteraction;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sensor.xsens.XsensDataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.PrefsRepository;

import org.apache.log4j.Logger;

/**
 * Pipe source is always the first element of the processing pipeline.
 */
public class RelativePositionPipeline extends ProcessingPipeline implements
		UserPositionInteraction {

	private static final boolean RETAIN_POSITIONS = true;

	/**
	 * If this is set to true, user corrections are passed to the Xsens
	 * algorithm (if it is the first pipeline element) instead of being applied
	 * by the user correction node
	 */
	public static final boolean PASS_USER_CORRECTION_TO_XSENS_ALGORITHM = PrefsRepository
			.getPrefs("General").getBoolean("pass_user_correction_to_xsensdatatransform",
					false);
	
	private static final Logger log = Logger
			.getLogger(RelativePositionPipeline.class);

	private boolean liveData;

	private final HeadingAndLocationCorrection userTx;
	/**
	 * Non-null exactly while an extensive correction is ongoing; isExtensiveCorrectionOngoing
	 * relies on this.
	 */
	private HeadingAndLocationCorrection userTxCopy;

	private final GpsTrackMatching gpsTrackMatchingTx;

	private PlausibilityManager plausibilityManager;

	public RelativePositionPipeline(PipeSource source,
			PlausibilityManager plausibilityManager, boolean liveData,
			LocalToWorldMapping mapping) {

		this(source, plausibilityManager, liveData, mapping, null);

	}

	public RelativePositionPipeline(PipeSource source,
			PlausibilityManager plausibilityManager, boolean liveData,
			LocalToWorldMapping mapping, GpsTrackMatching gpsTrackMatchingTx) {

		super();

		this.liveData = liveData;

		// Elements are added in processing order, so the source sits at index 0, where the Xsens
		// checks look, and the correction stage follows it.
		add(source);

		userTx = new HeadingAndLocationCorrection(TransformationChangeListener.ChangeCause.USER, source
				.getTrack().getDeviceId());
		add(userTx);
		CompCtrl.getPosProducerManager().addProducer(userTx);

		this.gpsTrackMatchingTx = gpsTrackMatchingTx;
		if (gpsTrackMatchingTx != null) {
			add(gpsTrackMatchingTx);
			CompCtrl.getPosProducerManager().addProducer(gpsTrackMatchingTx);
		}

		if (plausibilityManager != null) {
			this.plausibilityManager = plausibilityManager;
			add(plausibilityManager);
		}

		// Only the last element's track is globalized: the plausibility manager, the GPS matching
		// or the user correction, depending on which optional stages were given.
		if (mapping != null) {
			getLastElement().globalizeTrack(mapping);
		}
	}

	@Override
	public void startExtensiveCorrection(PositionConsumer consumer) {
		// The clone gets the consumer, while the original userTx is passed as the intercepted
		// element.
		userTxCopy = userTx.clone();
		if (consumer != null) {
			userTxCopy.addPositionConsumer(consumer);
		}
		startInterception(true, userTxCopy, userTx);
		log.debug("extensive correction started");
	}

	@Override
	public void finishExtensiveCorrection() {
		// Does nothing without an active interception, so a repeated call is harmless; clearing
		// userTxCopy ends isExtensiveCorrectionOngoing.
		if (isIntercepted()) {
			userTxCopy.removeAllConsumers();
			finishInterception();
			userTxCopy = null;
			log.debug("extensive correction finished");
		}
	}

	@Override
	public boolean isExtensiveCorrectionOngoing() {
		return userTxCopy != null;
	}

	@Override
	public void changeHeadingCorrection(double headingDelta) {
		// Outside an extensive correction each change opens and closes its own interception;
		// inside one it reuses the ongoing interception.
		if (!isExtensiveCorrectionOngoing()) {
			startInterception(true, null, userTx);
		}

		boolean passToXsens = PASS_USER_CORRECTION_TO_XSENS_ALGORITHM
				&& (getPipeLine().size() > 0 && getPipeLine().get(0) instanceof XsensDataTransform);

		if (passToXsens) {
			XsensDataTransform xsens = (XsensDataTransform) getPipeLine().get(0);
			xsens.changeHeading(headingDelta);
		} else {
			double currentCorrection = userTx.getHeadingCorrectionAngle();
			// Changes accumulate: a current angle of 10 with a delta of 5 gives 15.
			userTx.setHeadingCorrectionAngle(currentCorrection + headingDelta);

			// make sure the correction is used
			TimestampedPosition last = userTx.getTrack().getLastPosition();
			// Triggers when there is no last position or the last position equals the position
			// correction; a fresh TimestampedPosition is then passed as both arguments of
			// nextPosition.
			if ((last == null)
					|| userTx.getPositionCorrection().equals(last)) {
				TimestampedPosition p = new TimestampedPosition();
				userTx.nextPosition(p, p);
			}

		}

		if (!isExtensiveCorrectionOngoing()) {
			finishInterception();
		}
	}

	@Override
	public void setCurrentPosition(double x, double y, double z) {
		setCorrectionAndPropagatePosition(null, x, y, z, true);
	}

	@Override
	public void setCurrentPosition(double x, double y) {
		// The 0 for z is ignored because hasZ is false, so setCorrection keeps the last position's
		// z.
		setCorrectionAndPropagatePosition(null, x, y, 0, false);
	}

	public void setCurrentPositionAndTime(Double time, double x, double y) {
		setCorrectionAndPropagatePosition(time, x, y, 0, false);
	}

	private void setCorrectionAndPropagatePosition(Double time, double x,
			double y, double z, boolean hasZ) {
		if (!isExtensiveCorrectionOngoing()) {
			startInterception(true, null, userTx);
		}
		TimestampedPosition p = setCorrection(time, x, y, z, hasZ);
		userTx.distributeUnchanged(p);
		if (!isExtensiveCorrectionOngoing()) {
			finishInterception();
		}
	}

	private TimestampedPosition setCorrection(Double time, double x, double y,
			double z, boolean hasZ) {

		double timestamp, newZ;

		// With no last position, a blank CorrectedPosition serves as reference for z and for the
		// correction delta.
		TimestampedPosition lastPos = userTx.getTrack().getLastPosition();
		if (lastPos == null) {
			lastPos = new CorrectedPosition();
			if (liveData) {
				timestamp = System.currentTimeMillis() / 1000d;
			} else {
				// for offline files it is assumed they start with 0
				timestamp = 0;
			}
		} else {
			// take last timestamp to retain time order
			timestamp = lastPos.timestamp + 0.001;
		}

		// An explicit time, as from setCurrentPositionAndTime, overrides every derived timestamp.
		if (time != null) {
			timestamp = time;
		}

		if (hasZ) {
			newZ = z;
		} else {
			newZ = lastPos.z;
		}

		TimestampedPosition npos = new TimestampedPosition(timestamp, x, y,
				newZ);

		if (PASS_USER_CORRECTION_TO_XSENS_ALGORITHM
				&& (getPipeLine().size() > 0 && getPipeLine().get(0) instanceof XsensDataTransform)) {
			XsensDataTransform xsens = (XsensDataTransform) getPipeLine().get(0);
			// The Xsens transform receives the position converted to global coordinates by the
			// mapping from CompCtrl.
			xsens.setCurrentPosition(CompCtrl.getMapping().toGlobal(npos));
		} else {
			// Otherwise the correction stage gets the delta between the wanted position and the
			// reference position.
			userTx.addPositionCorrectionDelta(npos, lastPos);
		}

		return npos;
	}
}
