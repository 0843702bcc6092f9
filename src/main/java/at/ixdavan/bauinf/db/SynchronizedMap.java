/*
 * Merges two copies of one map record. Label, description and modified date come from the copy
 * modified later, the remote copy on a tie. Versions are then exchanged in two passes: remote-only
 * versions go into mapLocal, then mapLocal's versions missing from mapRemote go into it, so both
 * inputs are changed. The result is mapRemote whenever it holds any version, with every version
 * number cleared and the remote id set as its sync id.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.Iterator;

public class SynchronizedMap {
	private MapInfo mapMerged;
	private MapInfo mapOutput = null;
	private int mergeCount = 0;
	private int mergedToLocal = 0;
	private int mergedToRemote = 0;
	private int mergedLabelDescription = 0;

	private String label = "";
	private String description = "";
	private Date modified = null;

	private Integer localMapInfoId = null;
	private Integer remoteMapInfoId = null;


	public SynchronizedMap(MapInfo mapLocal, MapInfo mapRemote) {
		if (mapLocal != null && mapRemote != null) {
			// store record-ids for further processing
			localMapInfoId = mapLocal.getId();
			remoteMapInfoId = mapRemote.getId();

			//check label, description and modification date
			Long localModified = mapLocal.getModifiedTimestamp().getTime();
			Long remoteModified = mapRemote.getModifiedTimestamp().getTime();

			// Example: local modified at 2000 ms and remote at 1000 ms takes the local values and
			// counts one label change; equal times take the remote values and count nothing.
			if (localModified > remoteModified) {
				label = mapLocal.getLabel();
				description = mapLocal.getDescription();
				modified = mapLocal.getModifiedTimestamp();
				mergedLabelDescription = mergedLabelDescription + 1;
			} else {
				if (remoteModified > localModified ) {
					mergedLabelDescription = mergedLabelDescription + 1;
				}
				label = mapRemote.getLabel();
				description = mapRemote.getDescription();
				modified = mapRemote.getModifiedTimestamp();
			}

			mapMerged = mapLocal;
			addVersionsToOutputMap(mapLocal,mapRemote);
			if(!mapMerged.getMapVersionsAll().isEmpty()) {
				mapOutput = mapMerged;
			}
			mergedToLocal = mergeCount;
			mergeCount = 0;

			// mapMerged must point at the first argument before each call, because
			// addVersionsToOutputMap writes into mapMerged, not into its parameter.
			mapMerged = mapRemote;
			addVersionsToOutputMap(mapRemote,mapLocal);

			if(!mapMerged.getMapVersionsAll().isEmpty()) {
				mapOutput = mapMerged;
			}
			mergedToRemote = mergeCount;
			// Neither side holds a version, so the chosen label and description are never applied.
			if (mapOutput == null) {
				return;
			}

			//set label, description and modification date on result map (mapOutput)
			mapOutput.setLabel(label);
			mapOutput.setDescription(description);
			mapOutput.setModified(modified);

			// nullifies version numbers of all map versions
			deleteVersionNumbers();

			// set Id from remote record
			mapOutput.setSyncMapId(remoteMapInfoId);
		}
	}

	private void addVersionsToOutputMap(MapInfo mapLocal,MapInfo mapRemote) {
		Iterator<DbMap> it = mapRemote.getMapVersionsAll().iterator();
		while(it.hasNext()) {
			DbMap map= it.next();
			Boolean isComplete = false;
			Iterator<DbMap> itOwn = mapLocal.getMapVersionsAll().iterator();
			while(itOwn.hasNext()) {
				DbMap mapOwn = itOwn.next();
				if (map.getCreated().equals(mapOwn.getCreated()) && map.getCreator().equals(mapOwn.getCreator())) {
					isComplete = true;
				}
			}
			// A version matches when creation date and creator are both equal; unmatched versions
			// dated at the epoch (new Date(0)) are never copied.
			if (!isComplete && !map.getCreated().equals(new Date(0))) {
				mapMerged.addMapVersion(map);
				mergeCount++;
			}
		}
	}

	private void deleteVersionNumbers() {
		DbMap localMap;
		Iterator<DbMap> oItr = mapOutput.getMapVersionsAll().iterator();
		while (oItr.hasNext()){
			localMap = oItr.next();

			localMap.setVersionNumber(null);
		}

	}

	protected MapInfo getSynchronizedMap() {
		return mapOutput;
	}

	/**
	 * Example: one version copied each way plus differing modified times gives 1 + 1 + 1 = 3.
	 */
	protected int getMergedCountSummary() {
		return (mergedToLocal + mergedToRemote) + mergedLabelDescription;
	}

	protected int getMergedCountToLocal() {
		return mergedToLocal;
	}

	protected int getMergedCountToRemote() {
		return mergedToRemote;
	}

	protected Integer getLocalMapInfoId() {
		return localMapInfoId;
	}

	protected Integer getRemoteMapInfoId() {
		return remoteMapInfoId;
	}

}
