/*
 * Merges two copies of one picture record: label, description and modified date come from the
 * later-modified copy (remote on a tie), then two passes copy the versions each side lacks into
 * the other, matching by creation date and creator. Both inputs are changed; the result is
 * picRemote whenever it holds any version, with all version numbers cleared and the remote id set
 * as its sync id. With a null input nothing is merged and getSynchronizedPicture returns null.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.Iterator;

public class SynchronizedPicture {
	private PictureInfo pictureMerged = null;
	private PictureInfo pictureOutput = null;
	private int mergeCount = 0;
	private int mergedToLocal = 0;
	private int mergedToRemote = 0;
	private int mergedLabelDescription = 0;

	private String label = "";
	private String description = "";
	private Date modified = null;

	private Integer localPictureInfoId = null;
	private Integer remotePictureInfoId = null;

	public SynchronizedPicture(PictureInfo picLocal, PictureInfo picRemote) {

		if (picLocal != null && picRemote != null) {
			localPictureInfoId = picLocal.getId();
			remotePictureInfoId = picRemote.getId();

			//check label, description and modification date
			Long localModified = picLocal.getModifiedTimestamp().getTime();
			Long remoteModified = picRemote.getModifiedTimestamp().getTime();

			if (localModified > remoteModified) {
				label = picLocal.getLabel();
				description = picLocal.getDescription();
				modified = picLocal.getModifiedTimestamp();
				mergedLabelDescription = mergedLabelDescription + 1;
			} else {
				if (remoteModified > localModified) {
					mergedLabelDescription = mergedLabelDescription + 1;
				}
				label = picRemote.getLabel();
				description = picRemote.getDescription();
				modified = picRemote.getModifiedTimestamp();
			}
			// pictureMerged receives the additions, so it is set to the side being filled before
			// each pass. After the first pass picLocal already holds the remote versions, so the
			// second pass copies only the originally local ones to picRemote.
			pictureMerged = picLocal;
			addVersionsToOutputPicture(picLocal,picRemote);

			if(!pictureMerged.getPictureVersionsAll().isEmpty()) {
				pictureOutput = pictureMerged;
			}
			mergedToLocal = mergeCount;
			mergeCount = 0;

			pictureMerged = picRemote;
			addVersionsToOutputPicture(picRemote,picLocal);

			if(!pictureMerged.getPictureVersionsAll().isEmpty()) {
				pictureOutput = pictureMerged;
			}
			mergedToRemote = mergeCount;
			if (pictureOutput == null) {
				return;
			}

			//set label, description and modification date on result pictureInfo
			pictureOutput.setLabel(label);
			pictureOutput.setDescription(description);
			pictureOutput.setModified(modified);

			// nullifies version numbers of all picture versions
			deleteVersionNumbers();

			// set Id from remote record
			pictureOutput.setSyncPictureId(remotePictureInfoId);
		}
	}

	private void addVersionsToOutputPicture(PictureInfo picLocal, PictureInfo picRemote) {
		Iterator<Picture> it = picRemote.getPictureVersionsAll().iterator();
		while(it.hasNext()) {
			Picture pic= it.next();
			Boolean isComplete = false;
			Iterator<Picture> itOwn = picLocal.getPictureVersionsAll().iterator();
			while(itOwn.hasNext()) {
				Picture picOwn = itOwn.next();
				if (pic.getCreated().equals(picOwn.getCreated()) && pic.getCreator().equals(picOwn.getCreator())) {
					isComplete = true;

				}
			}
			// The epoch check reads the creation timestamp of the whole remote PictureInfo, not of
			// each version, so a remote record dated new Date(0) contributes none of its versions.
			if (!isComplete && !picRemote.getCreatedTimestamp().equals(new Date(0))) {
				pictureMerged.addPictureVersion(pic);
				mergeCount++;
			}
		}
	}

	private void deleteVersionNumbers() {
		Picture localPicture;
		Iterator<Picture> oItr = pictureOutput.getPictureVersionsAll().iterator();
		while (oItr.hasNext()){
			localPicture = oItr.next();

			localPicture.setVersionNumber(null);
		}
	}

	protected PictureInfo getSynchronizedPicture() {
		return pictureOutput;
	}

	/**
	 * The label count is 0 or 1; it is 1 only when the two modified times differ.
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

	protected Integer getLocalPictureInfoId() {
		return localPictureInfoId;
	}

	protected Integer getRemotePictureInfoId() {
		return remotePictureInfoId;
	}

}
