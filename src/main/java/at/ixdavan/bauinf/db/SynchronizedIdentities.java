package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Class for synchronizing Identities
 *
 */
public class SynchronizedIdentities {

	/**
	 * Points at whichever input store is being filled in the current pass; additions go straight
	 * into the caller's store.
	 */
	private IdentityStore mergedIdentities;
	private IdentityStore outputIdentities;
	private int mergeCount = 0;
	private int mergedToLocal = 0;
	private int mergedToRemote = 0;

	/**
	 * Two passes: first the local store receives remote records, then the remote store receives
	 * local ones, so both inputs are changed.
	 */
	public SynchronizedIdentities(IdentityStore identitiesLocal, IdentityStore identitiesRemote) {
		mergedIdentities = identitiesLocal;
		addIdentityToOutputIdentities(identitiesLocal, identitiesRemote);
		// The output stays null when both stores are empty; after the second pass it is the remote
		// store if that is non-empty.
		if(!mergedIdentities.getIdentitiesComplete().isEmpty()) {
			outputIdentities = mergedIdentities;
		}
		mergedToLocal = mergeCount;
		mergeCount = 0;

		mergedIdentities = identitiesRemote;
		addIdentityToOutputIdentities(identitiesRemote, identitiesLocal);
		if(!mergedIdentities.getIdentitiesComplete().isEmpty()) {
			outputIdentities = mergedIdentities;
		}
		mergedToRemote = mergeCount;
	}

	/**
	 * Copies each record of identitiesRemote into mergedIdentities unless a matching record with
	 * equal or newer modified date is already in identitiesLocal.
	 */
	private void addIdentityToOutputIdentities(IdentityStore identitiesLocal, IdentityStore identitiesRemote) {
		//label and description have to be checked individually
		Iterator<Map.Entry<UUID, Identity>> it = identitiesRemote.getIdentitiesComplete().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<UUID, Identity> pair = it.next();
			boolean isComplete = false;
			Iterator<Map.Entry<UUID, Identity>> itOwn = identitiesLocal.getIdentitiesComplete().entrySet().iterator();
			while(itOwn.hasNext()) {
				Map.Entry<UUID, Identity> pairOwn = itOwn.next();
				//if identity is equal, checks if identity is newest
				if (pair.getValue().getCreated().equals(pairOwn.getValue().getCreated()) && pair.getValue().getId().equals(pairOwn.getValue().getId())) {
					Date myModified = pairOwn.getValue().getModified();
					Date othersModified =pair.getValue().getModified();
					if (!myModified.equals(othersModified)) {
						if (othersModified.before(myModified)) { //
							// This re-adds the local record into the target store, but it is not
							// counted in mergeCount.
							mergedIdentities.addIdentity(pairOwn.getValue()); //adds local identity if recent record
							}
						else {
							// Continues the inner loop, so isComplete stays false unless another
							// local entry matches.
							continue; //remote record is newer, not marked as complete
						}
					}

					isComplete = true; //no additional record needed
				}
			}
			if (!isComplete) {
				mergedIdentities.addIdentity(pair.getValue()); //adds remote identity, if no local version or a newer remote version exists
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

	protected IdentityStore getSynchronizedIdentities() {
		return outputIdentities;
	}
}
