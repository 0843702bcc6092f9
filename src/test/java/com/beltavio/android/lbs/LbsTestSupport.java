package com.beltavio.android.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.ConnectionController;
import at.ixdavan.bauinf.utils.PrefsRepository;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Waiting for the app's threads and handlers under Robolectric's paused main looper; content databases. */
public final class LbsTestSupport {

    private LbsTestSupport() {
    }

    /** Runs the main looper, delayed messages included, until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As in a new process: the configuration is read again from the raw resources when the next
     * activity sets up the app data, with the app's external storage mounted.
     */
    public static void freshProcess() {
        PrefsRepository.putPrefs("General", null);
        PrefsRepository.putPrefs("Additional", null);
        mountExternalStorage();
    }

    /** The app keeps its data in its external files folder, which needs the storage mounted. */
    private static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (RuntimeEnvironment.getApplication().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
    }

    /** Every database opened from now on serves its connection controller on free ports of this machine. */
    public static void useFreeDatabasePorts() throws IOException {
        ConnectionController.CONNECTION_CONTROLLER_PORT = freePort();
        ConnectionController.SYNC_SERVER_PORT = freePort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A new content database made from the schema scripts, closed again. */
    public static File newContentDatabase(File dbFile) throws Exception {
        useFreeDatabasePorts();
        dbFile.getParentFile().mkdirs();
        CadmsDB db = CadmsDB.init(dbFile, UUID.randomUUID());
        db.shutdown();
        CadmsDB.clearInstance();
        return dbFile;
    }
}
