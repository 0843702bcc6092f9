/*
 * Keeps the local model and the network in step. Positions from the local track and locally
 * created messages are wrapped as updates, stored in localUpdates and sent through the
 * distributor. Updates received from the network are queued to an UpperLayerForwarder, which
 * applies them on its own thread. Updates from other devices are also kept in remoteUpdates and
 * sent on. lastForwarded holds the updates sent recently and keeps an update from being sent
 * twice. Until setUpdateDistributor supplies a distributor, updates are stored but not sent, and
 * newConnectionAvailable later sends the whole stored history to each new endpoint.
 */
package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.UpdateConsumer;
import at.ixdavan.bauinf.comm.UpdateDistributor;
import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.message.MessageRepository;
import at.ixdavan.bauinf.message.MessageRepositoryListener;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.MessageUpdate;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.sync.update.SimplePositionUpdate;
import at.ixdavan.bauinf.sync.update.UtmPositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.DroppingHashedQueue;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class is responsible for synchronizing the model between the local
 * device and the other devices.
 * 
 * It connects to the underlying network system and forwards incoming updates to
 * the upper layers and local updates to the network.
 */
public class SyncManager implements UpdateConsumer, PositionConsumer, MessageRepositoryListener {

	/**
	 * Size given to lastForwarded, the record of recently sent updates that is checked before an
	 * update is sent again.
	 */
	public static final int LAST_KNOWN_SENT_PACKETS = 500;
	private static final Logger log = Logger.getLogger(SyncManager.class);
	
	/**
	 * Together with SEND_LOCAL_COORDINATES, this picks the position encoding in update(); local
	 * coordinates take precedence, and when both are false a valid global position is sent as
	 * latitude and longitude.
	 */
	public static final boolean SEND_GLOBAL_AS_UTM = PrefsRepository.getPrefs("General").getBoolean("network_send_global_as_utm", false);
	public static final boolean SEND_LOCAL_COORDINATES = PrefsRepository.getPrefs("General").getBoolean("network_send_local_coordinates", false);

	private UpdateDistributor distributor;

	private final DroppingHashedQueue<DataUpdate> lastForwarded = new DroppingHashedQueue<DataUpdate>(
			LAST_KNOWN_SENT_PACKETS);
	/**
	 * Full histories that are sent again to each new connection; Vector's methods are
	 * synchronized.
	 */
	private final Vector<DataUpdate> remoteUpdates = new Vector<DataUpdate>();
	private final Vector<DataUpdate> localUpdates = new Vector<DataUpdate>();
	private PositionTrack localTrack = null;
	private final UpperLayerForwarder upperLayerForwarder;
	
	public SyncManager() {
		upperLayerForwarder = UpperLayerForwarder.createRunning();
	}
	
	/**
	 * Sets a new local track. The previous track will be returned and this
	 * manager is not registered to it anymore.
	 * 
	 * @param locTrack
	 *            new local track
	 * @return the old local track or null if none
	 */
	public PositionTrack setLocalTrack(final PositionTrack locTrack, boolean replayExisting) {
		final PositionTrack old = localTrack;
		localTrack = locTrack;
		if (old != null) {
			old.removePositionConsumer(this);
		}
		final List<TimestampedPosition> existingList = locTrack.addPositionConsumer(this, replayExisting);
		if (replayExisting) {
			for (final TimestampedPosition pos : existingList) {
				this.update(locTrack, pos);
			}
		}
		return old;
	}

	@Override
	public void recvUpdate(final DataUpdate dat) {
		final UUID deviceID = dat.getDeviceId();
		log.debug("received data update " + dat.toString());
		// True when the network echoes back an update that this device created.
		final boolean isLocalUpdate = deviceID.equals(CompCtrl.getLocalId());
		final boolean alreadyForwarded = lastForwarded.contains(dat);
		// The update is queued together with both flags before the local bookkeeping is done, and
		// the forwarder handles it later on its own thread.
		upperLayerForwarder.queue(new UpperLayerForwarder.ForwardUpdate(dat, alreadyForwarded, isLocalUpdate));
		
		// A new remote update is stored for replay and then sent on with recvVersion true, which
		// skips the lastForwarded check that was already made above.
		if (!alreadyForwarded && !isLocalUpdate) {
			remoteUpdates.add(dat);
			if (!distribute(dat, true) && log.isDebugEnabled()) {
				log.debug("update not forwarded " + dat);
			}
		}
	}

	@Override
	public void update(final PositionProvider prov, final TimestampedPosition pos) {
				
		final UUID localId = CompCtrl.getLocalId();
		// Providers that are not PositionTracks count as local; a track that belongs to another
		// device is rejected.
		final boolean isLocalTrack = (prov instanceof PositionTrack)
				? ((PositionTrack) prov).getDeviceId().equals(localId) : true;
		
		if (!isLocalTrack)
			throw new IllegalArgumentException("position provider is not a local track: "
					+ prov);
		
		final PositionUpdate update;
		// Example: SEND_LOCAL_COORDINATES is false, the position is globally valid and
		// SEND_GLOBAL_AS_UTM is true, so a UtmPositionUpdate is built; without a valid global
		// position a SimplePositionUpdate is always used.
		if (SEND_LOCAL_COORDINATES || !pos.isGlobalValid()) {
			update = new SimplePositionUpdate(localId, pos);
		} else if (SEND_GLOBAL_AS_UTM) {
			update = new UtmPositionUpdate(localId, pos);
		} else {
			update = new LatLonPositionUpdate(localId, pos);
		}
		
		// Duplicate positions are detected with equals on the update and are neither stored nor
		// sent.
		if (!localUpdates.contains(update)) {
			localUpdates.add(update);
			distribute(update, false);
		}
	}
	
	@Override
	public void messageAdded(final Message msg) {
		final DataUpdate update = new MessageUpdate(msg);
		// Only messages created on this device are stored and sent; messages from other devices
		// arrive through recvUpdate.
		if (msg.getOriginator().equals(CompCtrl.getLocalId()) && !localUpdates.contains(update)) {
			localUpdates.add(update);
			distribute(update, false);
		}
	}
	
	public boolean containedInLastForwarded(final DataUpdate update) {
		return lastForwarded.contains(update);
	}

	public void setUpdateDistributor(final UpdateDistributor distributor) {
		this.distributor = distributor;
		// Clearing the record means that updates already sent over the previous distributor count
		// as unsent for the new one.
		lastForwarded.clear();
	}

	@Override
	public void newConnectionAvailable(final HostInfo endpoint) {
		if (distributor == null) {
			log.error("new connection available but no update distributor");
			return;
		}
		// Local updates are sent first, then remote ones, and each is marked as forwarded so that
		// a later local distribute of the same update is skipped.
		final ArrayList<DataUpdate> updates = new ArrayList<DataUpdate>(localUpdates);
		updates.addAll(remoteUpdates);
		for (final DataUpdate u : updates) {
			lastForwarded.add(u);
			distributor.send(u, endpoint);
		}
		log.debug("sent data to new connection. # of updates sent: " + updates.size());
	}

	/**
	 * Returns true only when the update was actually handed to the distributor. With recvVersion
	 * false, an update that is still in lastForwarded is not sent again.
	 */
	private boolean distribute(final DataUpdate dat, final boolean recvVersion) {
		if (distributor != null) {
			if (recvVersion || !lastForwarded.contains(dat)) {
				distributor.distributeUpdate(dat);
				lastForwarded.add(dat);
				log.debug("distribute: " + dat);
				return true;
			}
		} else
			log.debug("data update distribution not possible: distributor == null");
		return false;
	}

	public void shutdown() {
		if (localTrack != null)
			localTrack.removePositionConsumer(this);
		MessageRepository messageRepository = CompCtrl.getMessageRepository();
		if (messageRepository != null) {
			messageRepository.removeListener(this);
		}
		// Besides dropping the distributor, this also clears lastForwarded.
		setUpdateDistributor(null);
		
		// Stops the forwarder thread before the update histories are emptied.
		upperLayerForwarder.shutdown();
		
		lastForwarded.clear();
		remoteUpdates.clear();
		localUpdates.clear();
	}

	@Override
	public void finalize() {
		shutdown();
	}

}
