/*
 * Builds the launcher in steps so that app data and two database files already exist before it
 * starts and resumes. One file is in the external download folder and one in the local user
 * directory. The tests check what the grids list and what taps, long presses and the footer start,
 * reading the started intents from the launcher's shadow.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** The launcher grid: predefined entries, external and local databases; open, edit and delete them. */
@RunWith(RobolectricTestRunner.class)
public class BELTAVIOLbsAppLauncherTest {

    private ActivityController<BELTAVIOLbsAppLauncher> launcher;
    private File externalDb;
    private File localDb;

    @Before
    public void startWithTwoDatabases() throws Exception {
        LbsTestSupport.freshProcess();
        // Only created here; start and resume follow once the files exist.
        launcher = Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).create();
        AndroidTaskProvider.setupAppData(launcher.get(), "LBS", "LBS", "", "0", "0", "0", "0");
        externalDb = LbsTestSupport.newContentDatabase(new File(BELTAVIOBackend.getExternalDbFolder(true), "downloaded.h2.db"));
        localDb = LbsTestSupport.newContentDatabase(new File(BELTAVIOBackend.getLocalUserDatabaseDirectory(), "mine.h2.db"));
        // Prepared after both files are written and before the launcher starts, so the grid shown
        // on resume can list them.
        BELTAVIOBackend.prepareDatabases();
        launcher.start().resume().visible();
        LbsTestSupport.waitFor(() -> true);
    }

    private GridView grid(int id) {
        return (GridView) launcher.get().findViewById(id);
    }

    @Test
    public void theGridListsThePredefinedEntriesAndTheDatabasesAndOpensOne() throws Exception {
        assertTrue(LbsTestSupport.labels(grid(R.id.predefined_app_grid)).contains("Add a database"));
        GridView databases = grid(R.id.scanned_app_grid);
        // The downloaded database comes before the local one, which gives the positions 0 and 1
        // used below.
        assertEquals(List.of("downloaded", "mine"), LbsTestSupport.labels(databases));

        databases.performItemClick(null, 0, 0);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(GenericLbsApp.class.getName(), started.getComponent().getClassName());
        // The map app is given the database's file name, not its label.
        assertEquals("downloaded.h2.db", started.getStringExtra("DbToLoadName"));
    }

    @Test
    public void aLongPressOnALocalDatabaseOpensItsDetails() {
        GridView databases = grid(R.id.scanned_app_grid);
        // The listener is called directly with a null view. Position 1 is the local "mine".
        databases.getOnItemLongClickListener().onItemLongClick(databases, null, 1, 1);

        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DatabaseDetailsInput.class.getName(), started.getComponent().getClassName());
        assertEquals("mine", started.getStringExtra("db_modify_gui_label_key"));
        // A local database opens for editing with both its label and its absolute path.
        assertEquals(localDb.getAbsolutePath(), started.getStringExtra("db_modify_filepath_key"));
    }

    @Test
    public void aLongPressOnADownloadedDatabaseDeletesItAfterAsking() throws Exception {
        GridView databases = grid(R.id.scanned_app_grid);
        // A long press on position 0, the downloaded database, asks first. The positive button
        // confirms.
        databases.getOnItemLongClickListener().onItemLongClick(databases, null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file may be removed later, so the test polls until it is gone.
        LbsTestSupport.waitFor(() -> !externalDb.exists());

        assertEquals(List.of("mine"), LbsTestSupport.labels(grid(R.id.scanned_app_grid)));
        // Deleting the downloaded database leaves the local one in place.
        assertTrue(localDb.exists());
    }

    @Test
    public void theFooterShowsTheTermsOfUse() {
        launcher.get().findViewById(R.id.footer_section).performClick();
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(AppTermsOfUseActivity.class.getName(), started.getComponent().getClassName());
        // The footer opens the terms screen with the asset file name it should show.
        assertEquals("terms_of_use.html", started.getStringExtra("terms_asset_filename_intent_extra_key"));
    }

    @Test
    public void aRefreshKeepsOneHeader() {
        launcher.pause().resume();
        // After a pause and resume the logo frame still has a single child, so the header is not
        // added once per resume.
        assertEquals(1, ((android.view.ViewGroup) launcher.get().findViewById(R.id.logoFrame)).getChildCount());
        assertFalse(launcher.get().isFinishing());
    }
}
