/*
 * Merges two track stores in place: each pass adds to the first store every track of the second
 * with no match there, so both stores end with all tracks. Tracks match on equal track timestamp
 * and createdFrom, with no modified-time check. The result is tracksRemote, or null when both
 * stores are empty.
 */
package at.ixdavan.bauinf.db;

import java.util.Iterator;

public class SynchronizedTracks {
	private TrackStore mergedTracks;
	private TrackStore outputTracks;
	private int mergeCount = 0;
	private int mergedToLocal = 0;
	private int mergedToRemote = 0;

	public SynchronizedTracks(TrackStore tracksLocal, TrackStore tracksRemote) {
		// mergedTracks must be the store being filled, since addTrackToOutputTracks adds into it,
		// not into its first parameter.
		mergedTracks = tracksLocal;
		addTrackToOutputTracks(tracksLocal, tracksRemote);
		if(!mergedTracks.getTracks().isEmpty()) {
			outputTracks = mergedTracks;
		}
		mergedToLocal = mergeCount;
		mergeCount = 0;

		mergedTracks = tracksRemote;
		addTrackToOutputTracks(tracksRemote, tracksLocal);
		if(!mergedTracks.getTracks().isEmpty()) {
			outputTracks = mergedTracks;
		}
		mergedToRemote = mergeCount;
	}

	private void addTrackToOutputTracks(TrackStore tracksLocal,TrackStore tracksRemote) {
		Iterator<Track> it = tracksRemote.getTracks().iterator();
		while(it.hasNext()) {
			Track t= it.next();
			Boolean isComplete = false;
			Iterator<Track> itOwn = tracksLocal.getTracks().iterator();
			while(itOwn.hasNext()) {
				Track tOwn = itOwn.next();
				if (t.getTrackTimeStamp().equals(tOwn.getTrackTimeStamp()) && t.getCreatedFrom().equals(tOwn.getCreatedFrom())) {
					isComplete = true;

				}
			}
			if (!isComplete) {
				mergedTracks.addTrack(t);
				mergeCount++;
			}
		}
	}

	protected int getMergedCountSummary() {
		return mergedToLocal + mergedToRemote;
	}

	protected int getMergedCountToLocal() {
		return mergedToLocal;
	}

	protected int getMergedCountToRemote() {
		return mergedToRemote;
	}

	protected TrackStore getSynchronizedTracks() {
		return outputTracks;
	}

}
