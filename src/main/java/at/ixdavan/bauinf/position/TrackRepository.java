/*
 * Keeps the list of position tracks and tells registered listeners whenever a track is added.
 * Reads copy or scan the list while holding its lock, so callers get snapshots they can iterate
 * independently of later additions.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TrackRepository {

	private static final Logger log = Logger.getLogger(TrackRepository.class);

	private final ObserverManager2<TrackRepositoryListener> listeners;

	private final Vector<PositionTrack> tracks;

	public TrackRepository() {
		listeners = new ObserverManager2<TrackRepositoryListener>(
				new ListenerNotificator());
		tracks = new Vector<PositionTrack>();
	}

	public boolean addListener(TrackRepositoryListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(TrackRepositoryListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * A duplicate device ID is only logged: the track is still appended and announced, and
	 * getTrack keeps returning the earlier one.
	 */
	public void addTrack(PositionTrack track) {
		PositionTrack existing = getTrack(track.getDeviceId());
		if (existing != null) {
			log.warn("track with device ID " + track.getDeviceId()
					+ " already added");
		}
		tracks.add(track);
		listeners.notifyAll(track);
	}

	public List<PositionTrack> getTracks() {
		// The size is read before locking and only sets the initial capacity; the copy itself is
		// taken under the lock.
		List<PositionTrack> result = new ArrayList<PositionTrack>(tracks.size());
		synchronized (tracks) {
			result.addAll(tracks);
		}
		return result;
	}

	public List<PositionTrack> getNonEmptyTracks() {
		List<PositionTrack> result = new ArrayList<PositionTrack>(tracks.size());
		synchronized (tracks) {
			for (PositionTrack pt : tracks) {
				if (pt.size() > 0) {
					result.add(pt);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first track whose device ID equals the given one, or null if none matches.
	 */
	public PositionTrack getTrack(UUID deviceId) {
		synchronized (tracks) {
			for (PositionTrack pt : tracks) {
				if (pt.getDeviceId().equals(deviceId)) {
					return pt;
				}
			}
		}
		return null;
	}

	private static class ListenerNotificator implements
			ObserverNotificator<TrackRepositoryListener> {

		@Override
		public void notify(TrackRepositoryListener listener, Object... args) {
			listener.trackAdded((PositionTrack) args[0]);
		}
	}
}
