/*
 * Callback told about each track added to a TrackRepository.
 */
package at.ixdavan.bauinf.position;

public interface TrackRepositoryListener {
	public void trackAdded(PositionTrack track);
}
