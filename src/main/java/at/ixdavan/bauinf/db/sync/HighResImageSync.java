package at.ixdavan.bauinf.db.sync;

import at.ixdavan.bauinf.comm.HttpGetter;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import com.beltavio.db.definition.GeneralDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class manages the downloads of the high-resolution images.
 * High resolution images are downloaded by reading
 * all application texts of type {@code AppTextFunction.TYPE.LOW_RES_IMAGE_INFO}.
 * This happens in this class by using a single download thread with access to the list of
 * still to be downloaded images.
 */
public class HighResImageSync implements Runnable {

    private static final Logger log = Logger.getLogger(HighResImageSync.class);

    /*===========================================================================
    Instance variable block
    ===========================================================================*/
    private final CadmsDB db;
    private final HttpGetter httpGetter;
    /**
     * The list of entries still to be downloaded.
     */
    private final Vector<HighResImageInfo> pendingImgDownloads = new Vector<HighResImageInfo>();
    /**
     * Used to respect a call to {@link #stop()}.
     */
    private boolean continueRunning = true;
    /**
     * This field exists only when {@link #run()} is being executed.
     */
    private Thread runnerThread = null;
    private final ObserverManager2<HighResImageSyncListener> listener;
    private final String baseDownloadUrl;

    /*===========================================================================
    Method block
    ===========================================================================*/
    /**
     * Creates a new HighResImagesSync object which main task it is to download high resolution images.
     * So it first reads the application texts from the DB that hold HighResImageInfo entries.
     * After that the download of these images is started by calling {@link #run()}, usually in a new Thread.
     * @param db needed to commit the updated images after download
     * @param httpGetter the file download component
     */
    public HighResImageSync(CadmsDB db, HttpGetter httpGetter) {
        this.db = db;
        this.httpGetter = httpGetter;

        // One bad entry makes HighResImageInfo throw, so the whole constructor fails instead of
        // skipping that entry.
        List<AppText> appTexts = AppText.getInstances(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO);
        for (AppText appText : appTexts) {
            pendingImgDownloads.add(new HighResImageInfo(appText));
        }

        // The URL entry is only read when something is pending. The placeholder URL is never
        // fetched, because the list is empty whenever it is set.
        if (appTexts.size() > 0) {
            AppText baseUrlAppText = AppText.getInstance(AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL);
            if (baseUrlAppText != null) {
                this.baseDownloadUrl = baseUrlAppText.getText();
            } else {
                /* if the base download url application text is missing all entries in the list of to be downloaded
                * images have to be removed */
                pendingImgDownloads.clear();
                this.baseDownloadUrl = "http://nowhere.com";
                log.error("no valid " + AppTextFunction.TYPE.LOW_RES_IMAGE_DOWNLOAD_URL
                        + " entry, clear pending download list.");
            }
        } else {
            this.baseDownloadUrl = "http://nowhere.com";
        }

        ObserverNotificator<HighResImageSyncListener> notificator = new ListenerNotificator();
        this.listener = new ObserverManager2<HighResImageSyncListener>(notificator);
    }

    public void addListener(HighResImageSyncListener listener) {
        this.listener.add(listener);
    }

    public void removeListener(HighResImageSyncListener listener) {
        this.listener.remove(listener);
    }

    /**
     * Returns the number of images still to be downloaded. This is totally thread-safe and may be called while
     * {@link #run()} is executing.
     * @return the amount of still to be downloaded images.
     */
    public synchronized int getPendingImageCount() {
        return pendingImgDownloads.size();
    }

    /**
     * Returns the number of bytes still to be downloaded. This is totally thread-safe and may be called while
     * {@link #run()} is executing.
     * @return the sum of all byte counts of the still to be downloaded images.
     */
    public synchronized long getPendingImageBytes() {
        long pendingBytes = 0;
        for (HighResImageInfo imgInfo : pendingImgDownloads) {
            pendingBytes += imgInfo.getImgSize();
        }
        return pendingBytes;
    }

    @Override
    public void run() {
        // Records the running thread so stop() can wait for it; it is reset to null only when the
        // loop ends normally.
        this.runnerThread = Thread.currentThread();
        while (continueRunning && pendingImgDownloads.size() > 0) {

            HighResImageInfo imgInfo = null;
            // Locks the Vector itself, while the getters lock this object. The size check is
            // repeated because the outer check was made without any lock.
            synchronized (pendingImgDownloads) {
                if (pendingImgDownloads.size() > 0) {
                    imgInfo = pendingImgDownloads.firstElement();
                }
            }

            if (imgInfo != null) {
                String imgAbsUrl = baseDownloadUrl + imgInfo.getFileName();
                try {
                    URL imgUrl = new URL(imgAbsUrl);
                    HttpGetter.BinaryResult result = httpGetter.getBinaryData(imgUrl);
                    if (result.getError() == null) {
                        long actualSize = result.getData().length;
                        if (actualSize == imgInfo.getImgSize()) {
                            if (replaceLowResImageInDb(imgInfo, result.getData())) {
                                log.info("successfully replaced image data for " + imgInfo);
                                // Fetched before removal so listeners get the FileStore instance
                                // that replaceLowResImageInDb already updated.
                                FileStore fs = FileStore.getInstance(imgInfo.getImgId());
                                synchronized (this) {
                                    pendingImgDownloads.remove(imgInfo);
                                }
                                listener.notifyAll(this, fs);
                                // The app text is deleted only after the image is stored. If the
                                // delete fails, the entry stays and the image will be downloaded
                                // again on the next sync.
                                boolean dbAppTextRemoved = imgInfo.getDbEntry().delete();
                                if (dbAppTextRemoved == true) {
                                    db.commit();
                                } else {
                                    log.error("could not delete app text " + imgInfo);
                                }
                            } else {
                                log.error("could not save high resolution image for entry " + imgInfo);
                            }
                        } else {
                            log.error("byte count does not match! downloaded=" + actualSize + " entry " + imgInfo);
                        }
                    } else {
                        log.error("could not download image from '" + imgAbsUrl + "' error=" + result.getError());
                    }
                    // Drops the entry even after a failed download or a size mismatch. The
                    // exception branches drop it as well, so the loop moves on to the next entry.
                    synchronized (this) {
                        pendingImgDownloads.remove(imgInfo);
                    }
                } catch (MalformedURLException e) {
                    log.error("incorrect URL for image download: " + imgAbsUrl, e);
                    synchronized (this) {
                        pendingImgDownloads.remove(imgInfo);
                    }
                } catch (Exception e) {
                    log.error("could not retrieve and save high res image from '" + imgAbsUrl + "' ", e);
                    synchronized (this) {
                        pendingImgDownloads.remove(imgInfo);
                    }
                }
            }
        }
        runnerThread = null;
    }

    /**
     * Replace a low resolution image by a new high resolution one:
     * First create a new MD5 sum of the image and if it equals the expected MD5 sum update
     * file_store table entry. Make the change permanent by committing the transaction.
     * @param info contains file store ID and expected MD5 sum. Incorrect values here lead to an error
     * @param imgFileContent the high resolution content of the image
     * @return true if the update operation was successful, false otherwise
     */
    private boolean replaceLowResImageInDb(HighResImageInfo info, byte[] imgFileContent) {
        PreparedStatement stmt = null;
        boolean actionSuccessful = false;
        try {
            String computedMd5 = CadmsDB.createMd5Sum(imgFileContent);
            // A mismatch returns false before any SQL is run, so file_store keeps the
            // low-resolution data.
            if (computedMd5.equals(info.getMd5Sum()) == false) {
                log.error("md5 sums do not match: computed= " + computedMd5 + " db=" + info.getMd5Sum());
                return false;
            }

            stmt = db.prepareStatement("UPDATE file_store SET file = ?, md5sum = ? WHERE id = ?");
            stmt.setBytes(1, imgFileContent);
            stmt.setString(2, computedMd5);
            stmt.setInt(3, info.getImgId());
            int rowsChanged = stmt.executeUpdate();
            // Success means exactly one row. Zero rows (unknown id) or several rows count as
            // failure, and nothing is committed.
            if (rowsChanged == 1) {
                actionSuccessful = true;
            }

            if (actionSuccessful) {
                // The FileStore cache is updated even when the commit returns false.
                actionSuccessful = db.commit();
                // inform corresponding FileStore instance that its data and md5sum have changed
                FileStore.getInstance(info.getImgId()).dataAndMd5Changed(imgFileContent, computedMd5);
            }
        } catch (SQLException e) {
            log.error("could not update file_store entry id=" + info.getImgId(), e);
        } finally {
            GeneralDatabase.closeSafely(stmt, null);
        }
        return actionSuccessful;
    }

    /**
     * Sets a flag to stop the thread's execution at the next possibility and interrupts a potentially
     * ongoing file download.
     * As last step of this method clearing of all observers takes place.
     */
    public void stop() {
        continueRunning = false;
        // Copies the field into a local, since run() sets it to null when it ends.
        Thread runnerThread = this.runnerThread;
        if (runnerThread != null) {
            // cancel a potentially ongoing download
            httpGetter.abortCurrentDownload();
            try {
                runnerThread.join();
            } catch (InterruptedException e) {
                log.error("interrupted while joining", e);
            }
        }
        // Listeners are removed only after the runner has finished, so no downloadCompleted call
        // can arrive after this point.
        listener.removeAll();
    }

    /**
     * ObserverNotificator implementation in charge of notifying added listeners.
     */
    private static class ListenerNotificator implements ObserverNotificator<HighResImageSyncListener> {
        @Override
        public void notify(HighResImageSyncListener listener, Object... params) {
            // params[0] is the sync object and params[1] is the FileStore, in the order notifyAll
            // is called in run().
            @SuppressWarnings("unused")
            HighResImageSync hiResImageSync = (HighResImageSync) params[0];
            FileStore fs = (FileStore) params[1];
            listener.downloadCompleted(fs);
        }
    }
}
