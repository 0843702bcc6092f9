/*
 * Starts and stops a background download of the open database's pending high-resolution images.
 * startSyncIfNecessary builds a fresh HighResImageSync from the current database and checks that
 * images are pending. When asked to, and not on Wi-Fi, it first shows a confirmation dialog on the
 * UI thread. startSync then runs the sync on a daemon thread and registers this handler as its
 * listener. The imageSync and syncThread fields are shared between callers and are guarded by this
 * object's monitor.
 */
package com.beltavio.android.backend.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.sync.HighResImageSync;
import at.ixdavan.bauinf.db.sync.HighResImageSyncListener;
import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;

/**
 * Downloads the high-resolution images of the open database in the background
 * ({@link HighResImageSync} on a thread of its own). Before a download over mobile data the user is
 * asked.
 */
public class HighResImageSyncHandler implements HighResImageSyncListener {

    private static final String TAG = HighResImageSyncHandler.class.getSimpleName();

    /**
     * The sync and its thread are both set in startSync and both cleared in shutdown; while they
     * are set, the thread's liveness decides whether a sync is ongoing.
     */
    private HighResImageSync imageSync = null;
    private Thread syncThread = null;

    /**
     * Starts the download of the images still pending in the open database, unless it runs already
     * or nothing is pending.
     *
     * @param askUser true to ask the user first when the download would go over mobile data
     */
    public synchronized void startSyncIfNecessary(final boolean askUser) {
        if (isSyncOngoing()) {
            return;
        }
        final HighResImageSync newImageSync = createImageSync();
        // A null sync means no database is open or it did not start; with zero pending images
        // there is nothing to download, so no thread and no dialog.
        if (newImageSync == null || newImageSync.getPendingImageCount() == 0) {
            return;
        }
        // Without askUser, or on Wi-Fi, the download starts at once.
        if (askUser && !isWifi()) {
            // Integer division that rounds up, so a small download never shows as 0 MB: 1 byte
            // gives 1, 1048576 gives 1, 1048577 gives 2, and 0 gives 0.
            final long megaBytes = (newImageSync.getPendingImageBytes() + 1024 * 1024 - 1) / (1024 * 1024);
            // The dialog must be built on the UI thread, and this method can be called from any
            // thread, so it only posts the work and returns while the lock is released.
            AndroidTaskProvider.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = AndroidTaskProvider.getAlertBuilder(AndroidTaskProvider.getActivityContext());
                    builder.setMessage(AndroidTaskProvider.getString(R.string.high_res_image_sync_ask_mobile_data,
                            newImageSync.getPendingImageCount(), megaBytes));
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user confirms later, on the UI thread, so startSync checks again
                            // whether a sync has started in the meantime.
                            startSync(newImageSync);
                        }
                    });
                    // Cancel only closes the dialog; nothing is recorded, so a later call asks
                    // again.
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.show();
                }
            });
        } else {
            startSync(newImageSync);
        }
    }

    private synchronized void startSync(final HighResImageSync newImageSync) {
        // This second check keeps a confirmed dialog from starting a second thread beside one that
        // was started since the dialog was shown.
        if (isSyncOngoing()) {
            return;
        }
        // Stores whether the download began on Wi-Fi, under the key the preferences declare for
        // it.
        AndroidTaskProvider.getPreferences().setBoolean(Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED, isWifi());
        imageSync = newImageSync;
        imageSync.addListener(this);
        syncThread = new Thread(imageSync, "High resolution image sync");
        // A daemon thread does not keep the process's JVM alive once only daemon threads are left.
        syncThread.setDaemon(true);
        syncThread.start();
        Log.i(TAG, "started download of " + imageSync.getPendingImageCount() + " high resolution images");
    }

    private static HighResImageSync createImageSync() {
        CadmsDB db = CompCtrl.getDataBase();
        // The new sync uses the open database and an AndroidHttpGetter; a missing or failed
        // database gives null, which every caller checks.
        return db == null || !db.isSuccessfullyStarted() ? null : new HighResImageSync(db, new AndroidHttpGetter());
    }

    public synchronized boolean isSyncOngoing() {
        return syncThread != null && syncThread.isAlive();
    }

    /** @return true when the open database holds images still to be downloaded */
    public boolean isSyncNeeded() {
        // While a sync runs, its own count is read; otherwise a fresh sync is built only to count
        // the images still pending.
        HighResImageSync pendingImageSync = isSyncOngoing() ? imageSync : createImageSync();
        return pendingImageSync != null && pendingImageSync.getPendingImageCount() > 0;
    }

    /** Stops an ongoing download; the images not yet downloaded stay pending. */
    public void shutdown() {
        HighResImageSync runningImageSync;
        // The fields are cleared under the lock, so isSyncOngoing reports false at once. stop()
        // runs after the lock is released, so other synchronized methods are not held up while the
        // sync stops.
        synchronized (this) {
            runningImageSync = imageSync;
            imageSync = null;
            syncThread = null;
        }
        if (runningImageSync != null) {
            runningImageSync.stop();
        }
    }

    /** @return true when the active network is a connected Wi-Fi */
    public boolean isWifi() {
        // Uses the activity context's connectivity service; with no active network the result is
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) AndroidTaskProvider.getActivityContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Listener callback from the sync, run for each downloaded image; it only logs the entry's id.
     */
    @Override
    public void downloadCompleted(FileStore fileStoreEntry) {
        Log.i(TAG, "downloaded high resolution image " + fileStoreEntry.getId());
    }
}
