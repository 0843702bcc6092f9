/*
 * Applies updates received from the network to the local model on a daemon event-queue thread.
 * Position updates from other devices go to one RemoteProducer per device, and that producer's
 * track is added to the track repository the first time the device is seen. New messages are added
 * to the message repository. Global positions are converted to local coordinates through the
 * mapping from CompCtrl. While no mapping exists, they are buffered in their producer and counted.
 * The next global position that arrives once a mapping exists makes every producer flush its
 * buffer first.
 */
package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.MessageUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.sync.update.UtmPositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.EventQueue;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UpperLayerForwarder extends EventQueue<UpperLayerForwarder.ForwardUpdate> {

	private static final Logger log = Logger.getLogger(UpperLayerForwarder.class);
	
	/**
	 * Carries an update together with the two flags that SyncManager computed when it queued the
	 * update.
	 */
	public static class ForwardUpdate {
		public final DataUpdate UPDATE;
		public final boolean ALREADY_FORWARDED;
		public final boolean IS_LOCAL_UPDATE;

		public ForwardUpdate(final DataUpdate update,
			final boolean alreadyForwarded, final boolean isLocalUpdate) {
				this.UPDATE = update;
				ALREADY_FORWARDED = alreadyForwarded;
				IS_LOCAL_UPDATE = isLocalUpdate;
		}
	}

	private static class RemoteProducer extends AbstractPositionProducer {

		private final UpperLayerForwarder forwarder;
		private final String name;
		private boolean stopped = false;
		/**
		 * Global positions that arrived while no mapping was available; they are flushed by
		 * forwardNonLocalized.
		 */
		private List<PositionUpdate> updatesWithoutMapping = new ArrayList<PositionUpdate>();

		public RemoteProducer(final UUID deviceId, final UpperLayerForwarder forwarder) {
			super(deviceId);
			this.forwarder = forwarder;
			this.name = "Remote Device #" + deviceId;
		}

		public void receiveRemotePosition(final PositionUpdate update) {
			// Once stop has been called, every later position for this device is ignored.
			if (!stopped) {
				if (update instanceof LatLonPositionUpdate
					|| update instanceof UtmPositionUpdate) {
					/*
					 * if we got the position as global coordinate, we need to
					 * localize it before forwarding
					 */
					LocalToWorldMapping mapping = CompCtrl.getMapping();
					if (mapping != null) {
						// Flushing before the current update is localized keeps the buffered
						// positions ahead of the current one, in the order they arrived.
						forwarder.localizationPossible();
						localizeAndForward(update, mapping);
					} else {
						updatesWithoutMapping.add(update);
						forwarder.nonLocalizableUpdateOccured();
					}
				} else {
					/*
					 * if we got the position as local coordinates we can
					 * forward it directly
					 */
					TimestampedPosition tsPos = update.getTimedPosition();
					// The received position is wrapped in a new TimestampedPosition before it is
					// passed on, as localizeAndForward also does.
					tsPos = new TimestampedPosition(tsPos);
					updateTrackAndConsumers(tsPos);
				}
			}
		}

		private void forwardNonLocalized() {
			// Called only from localizationPossible, after receiveRemotePosition has found a
			// non-null mapping.
			LocalToWorldMapping mapping = CompCtrl.getMapping();
			if (updatesWithoutMapping.size() > 0) {
				for (PositionUpdate update : updatesWithoutMapping) {
					localizeAndForward(update, mapping);
				}
				updatesWithoutMapping.clear();
			}
		}

		private void localizeAndForward(final PositionUpdate update, final LocalToWorldMapping mapping) {
			final TimestampedPosition global = update.getTimedPosition();
			// A position without a valid global part cannot be mapped, so it is logged and
			// discarded.
			if (global.isGlobalValid()) {
				final Vector3D local = mapping.toLocal(global.getGlobal());
				final TimestampedPosition tsPos = new TimestampedPosition(global); //decouple it!
				// Replaces the coordinates with their local form and keeps the rest of the
				// received position.
				tsPos.setTo(local);
				updateTrackAndConsumers(tsPos);
			} else
				log.error("remote position is not globalized, discard it");
			
		}

		@Override
		public void stop() {
			// Consumers are removed first, and the buffer is emptied, so a stopped producer
			// neither emits nor holds positions.
			super.removeAllConsumers();
			updatesWithoutMapping.clear();
			stopped = true;
		}

		@Override
		public String getDescription() {
			return getName();
		}

		@Override
		public String getName() {
			return name;
		}

	}

	/**
	 * Count of buffered global positions across all producers since the last flush; a value above
	 * zero triggers the flush.
	 */
	private int nonLocalizableUpdates = 0;
	private HashMap<UUID, RemoteProducer> knownRemoteDevices = new HashMap<UUID, UpperLayerForwarder.RemoteProducer>();

	/**
	 * The queue starts processing as soon as it is created, and its thread does not keep the JVM
	 * alive.
	 */
	public static UpperLayerForwarder createRunning() {
		UpperLayerForwarder ret = new UpperLayerForwarder();
		ret.startAsDaemon("upper layer forwarder");
		return ret;
	}
	
	@Override
	protected void cleanupForShutdown() {
		knownRemoteDevices.clear();
	}

	@Override
	protected void processEvent(ForwardUpdate event) {
		if (event.UPDATE instanceof PositionUpdate) {
			// This device's own positions are already in its local track, so only new remote
			// positions are applied.
			if (event.IS_LOCAL_UPDATE) {
				// local update: do nothing
			} else if (!event.ALREADY_FORWARDED) {
				PositionUpdate update = (PositionUpdate) event.UPDATE;
				UUID deviceId = event.UPDATE.getDeviceId();
				addToRemoteTrack(update, deviceId);
			}
		} else if (event.UPDATE instanceof MessageUpdate) {
			if (!event.ALREADY_FORWARDED) {
				final Message msg = ((MessageUpdate)event.UPDATE).getMessage();
				// Only messages that have not already been forwarded reach the repository.
				CompCtrl.getMessageRepository().addMessage(msg);
			}
		} else {
			log.debug("update was instance of " + event.UPDATE.getClass().getName());
		}
	}

	private void addToRemoteTrack(final PositionUpdate update, final UUID deviceId) {
		// lookup track
		RemoteProducer producer = knownRemoteDevices.get(deviceId);
		// The first position from an unknown device creates that device's producer and registers
		// its track before the position is passed on.
		if (producer == null) {
			// no remote producer available? create one!
			producer = new RemoteProducer(deviceId, this);
			knownRemoteDevices.put(deviceId, producer);
			CompCtrl.getTrackRepository().addTrack(producer.getTrack());
		}
		producer.receiveRemotePosition(update);
	}

	private void nonLocalizableUpdateOccured() {
		nonLocalizableUpdates++;
		log.warn("no valid mapping available, waiting position updates: "
				+ nonLocalizableUpdates);
	}

	private void localizationPossible() {
		// Example: three global updates arrive without a mapping, so the counter reaches 3; the
		// next one that finds a mapping makes every producer flush, and the counter goes back to
		// 0.
		if (nonLocalizableUpdates > 0) {
			for (RemoteProducer producerWithoutMapping : knownRemoteDevices.values()) {
				producerWithoutMapping.forwardNonLocalized();
			}
			nonLocalizableUpdates = 0;
		}
	}
}
