/*
 * Helpers shared by the map screen tests: they start the backend on a Robolectric activity, open
 * the campus database on the tracks screen, wait for results and tear everything down again.
 * openCampus calls start, database creation, the launch intent, runStartedService and waitFor in
 * the order the app's own start needs. The controller it returns is later handed to close. Waiting
 * never rests on real threads alone: waitFor and close both advance the main looper in small
 * slices while real time passes. That way background threads can post their results and the main
 * thread then runs them.
 */
package com.beltavio.android.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.tracks.BELTAVIOTracksActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's start as LaunchSplashscreen does it, on a plain activity; and waiting for threads. */
public final class BackendTestHost {

    private BackendTestHost() {
    }

    /** A started activity that the backend uses as its context, with the raw configuration loaded. */
    public static Activity start() {
        // The storage state and the external directory are put in place before setupAppData and
        // initAppProperties run, so both calls already see mounted storage with a real directory
        // behind it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the plain activity through create, start and resume, so it is a live
        // context before the backend is set up on it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File externalStorage = ShadowEnvironment.addExternalDir("external_storage");
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        AndroidTaskProvider.setupAppData(host, "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        BELTAVIOBackend.initAppProperties(true);
        return host;
    }

    /** Runs the background service that an activity asked for, as the system would. */
    public static BackgroundService runStartedService() {
        // The intent is the next one queued through startService on the application. Robolectric
        // does not start services itself, so the service is built with that intent and runs create
        // and onStartCommand (flags 0, start id 1).
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
    }

    /** Closes the app as leaving its map screen does: the backend stops and the database closes. */
    public static void close(ActivityController<? extends Activity> controller) {
        // A null controller is skipped, so a test that has already destroyed its activity sets its
        // field to null and the @After can still call this.
        if (controller != null) {
            // what the screen still has to do (animations, results of background work) is done first
            for (int i = 0; i < 3; i++) {
                // Each of the three rounds advances the looper clock by a second and then gives
                // real threads 100 ms: about three seconds of scheduled work and 300 ms of wall
                // time in all.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Pause, stop and destroy are run in the order a leaving activity goes through them;
            // the idles before and after run what those callbacks post.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(null, condition);
    }

    /** Runs the main looper, drawing the activity's window as the screen does, until the condition holds, at most ten seconds. */
    public static void waitFor(Activity shown, Callable<Boolean> condition) throws Exception {
        waitFor(shown, 10, condition);
    }

    /** Runs the main looper, drawing the activity's window as the screen does, until the condition holds. */
    public static void waitFor(Activity shown, int seconds, Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock milliseconds: 10 seconds gives now plus 10000. The
        // condition is asked first, so one that already holds returns after only the final idle.
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (!condition.call()) {
            // The timeout is checked only after the condition has failed, so a condition that
            // turns true on its last check still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round advances looper time by 50 ms and sleeps 20 ms of real time, so scheduled
            // callbacks run faster than real time while background threads still get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shown != null) {
                drawFrame(shown);
            }
            Thread.sleep(20);
        }
        // After success, the messages still due are run, so the state the condition read is
        // settled before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the campus database (with more statements run on it, see TestDatabases) on the map screen as the launcher does: by name. */
    public static ActivityController<BELTAVIOTracksActivity> openCampus(Object... moreSql) throws Exception {
        start();
        // The database goes into the app's internal database folder under the name that the intent
        // below loads: testcampus without its .h2.db suffix.
        File db = TestDatabases.createCampus(AndroidTaskProvider.getInternalDbFile("testcampus.h2.db"), moreSql);
        // as the launcher's open action leaves it
        PrefsRepository.getPrefs("General").put("db_install_dir", db.getParent());
        ActivityController<BELTAVIOTracksActivity> controller = Robolectric.buildActivity(BELTAVIOTracksActivity.class,
                new Intent().putExtra("DbToLoadName", "testcampus")).setup();
        final BELTAVIOTracksActivity map = controller.get();
        // The activity's setup asked for the background service; it is run here, before the wait,
        // so the backend it provides is up while the screen loads.
        runStartedService();
        waitFor(map, () -> isHomeScreenShown(map));
        return controller;
    }

    /**
     * The map screen shows its data: the home screen's plan is loaded and its start view is set: the
     * whole map (20 m wide) fits the screen, or, where it starts at a place on a geo-based map, the part around it.
     */
    public static boolean isHomeScreenShown(BELTAVIONavigationActivity map) {
        BELTAVIONavigationViewController view = map.getViewController();
        // A missing view controller counts as width 0. That fails visibleWidth > 0 before
        // view.isViewInitialized() is reached, so a null view is never dereferenced.
        double visibleWidth = view == null ? 0 : view.getVisibleWidthInMeter();
        // Example: a width of 20 m passes on its own. A width of 15 m passes only once the view
        // reports it is initialized. A width of 25 m or 0 never passes.
        return map.getBimControl() != null && visibleWidth > 0 && visibleWidth < 21
                && (visibleWidth > 19 || view.isViewInitialized());
    }

    /** Draws the activity's window once. */
    public static Bitmap drawFrame(Activity shown) {
        View window = shown.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window that is not yet laid out
        // still gets a 1×1 bitmap to draw into.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        return frame;
    }
}
