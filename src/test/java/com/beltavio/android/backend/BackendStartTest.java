/*
 * Starts the backend as a user would, through the map activity under Robolectric, with the test
 * host and test databases. With a database name already known, the app opens straight onto its
 * Home screen. Without one, the background service shows a chooser, and the chosen database's name
 * is stored in the general preferences. A chosen file that holds no database ends in a toast and
 * the activity finishing, after which a proper database still opens.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.tracks.BELTAVIOTracksActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The backend's start: configuration, log, a database chosen and opened, the map screen on its home screen; a file that is no database. */
@RunWith(RobolectricTestRunner.class)
public class BackendStartTest {

    private ActivityController<BELTAVIOTracksActivity> controller;

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    @Test
    public void aDatabaseChosenByNameOpensOnItsHomeScreen() throws Exception {
        controller = BackendTestHost.openCampus();
        BELTAVIOTracksActivity map = controller.get();

        assertTrue(BackgroundService.isRunning());
        assertEquals("Home", map.getCurrentScreen().getProperties().getName());
        assertEquals(2, map.getFloors().size());
        // The chosen name is kept in the general preferences under db_file_name, without the
        // file's suffix.
        assertEquals("testcampus", PrefsRepository.getPrefs("General").get("db_file_name", null));
    }

    @Test
    public void withoutANameTheChooserOffersTheDatabasesAndOpensTheChosenOne() throws Exception {
        BackendTestHost.start();
        // The host must be started before the external database folder is used, and the campus
        // database is created there before the activity starts.
        TestDatabases.createCampus(new File(BELTAVIOBackend.getExternalDbFolder(true), "testcampus.h2.db"));

        // With no database name set yet, the activity asks for one, and the chooser comes from the
        // background service.
        controller = Robolectric.buildActivity(BELTAVIOTracksActivity.class).setup();
        final BELTAVIOTracksActivity map = controller.get();
        chooseInTheChooser("Test campus");
        BackendTestHost.waitFor(map, () -> BackendTestHost.isHomeScreenShown(map));

        assertEquals("Home", map.getCurrentScreen().getProperties().getName());
        assertEquals("testcampus", PrefsRepository.getPrefs("General").get("db_file_name", null));
    }

    @Test
    public void aChosenFileThatIsNoDatabaseEndsInAMessageAndTheNextDatabaseOpens() throws Exception {
        BackendTestHost.start();
        // The file has the database suffix but plain text content.
        Files.write(new File(BELTAVIOBackend.getExternalDbFolder(true), "broken.h2.db").toPath(), "no database".getBytes());

        controller = Robolectric.buildActivity(BELTAVIOTracksActivity.class).setup();
        final BELTAVIOTracksActivity map = controller.get();
        chooseInTheChooser("broken");
        BackendTestHost.waitFor(map, 15, () -> map.isFinishing() && "Database not found.".equals(ShadowToast.getTextOfLatestToast()));
        // The first activity is closed here, because the @After method closes only the controller
        // the field holds at the end.
        BackendTestHost.close(controller);

        // Opening the campus afterwards still works, so the broken file does not stop the next
        // start.
        controller = BackendTestHost.openCampus();
        assertEquals("Home", controller.get().getCurrentScreen().getProperties().getName());
    }

    /** Runs the background service that the map screen asked for and chooses the database of that label in its chooser. */
    private static void chooseInTheChooser(String label) throws Exception {
        // The service is run first, because it is the one that shows the chooser.
        BackendTestHost.runStartedService();
        // Waits until the latest dialog is the chooser, identified by its title.
        BackendTestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Choose a database".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // the QR code scan first, then the databases (beside the test's one those the app ships)
        ListAdapter entries = chooser.getListView().getAdapter();
        // chosen stays -1 when no entry matches, which fails the assertion below; if several
        // entries match, the last one wins.
        int chosen = -1;
        // The loop starts at 1 to skip the first entry.
        for (int i = 1; i < entries.getCount(); i++) {
            // Each row view is built through the adapter so that its name text can be read.
            if (label.equals(((TextView) entries.getView(i, null, chooser.getListView()).findViewById(R.id.menuEntryName)).getText().toString())) {
                chosen = i;
            }
        }
        assertTrue(chosen > 0);
        // Clicking the entry makes the choice, just as a user tap would.
        shadowOf(chooser).clickOnItem(chosen);
    }
}
