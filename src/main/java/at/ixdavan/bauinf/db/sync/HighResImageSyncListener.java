package at.ixdavan.bauinf.db.sync;

import at.ixdavan.bauinf.db.poi.FileStore;

/**
 * Callbacks run on the download thread, not on the thread that added the listener.
 */
public interface HighResImageSyncListener {

    /**
     * This method is called right after completed download of a high-res picture.
     * @param fileStoreEntry contains all relevant information about the just downloaded image
     */
    void downloadCompleted(FileStore fileStoreEntry);
}
