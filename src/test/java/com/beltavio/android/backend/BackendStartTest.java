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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The backend's start: configuration, log, a database chosen and opened, the map screen on its home screen. */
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
        assertEquals("testcampus", PrefsRepository.getPrefs("General").get("db_file_name", null));
    }

    @Test
    public void withoutANameTheChooserOffersTheDatabasesAndOpensTheChosenOne() throws Exception {
        BackendTestHost.start();
        TestDatabases.createCampus(new File(BELTAVIOBackend.getExternalDbFolder(true), "testcampus.h2.db"));

        controller = Robolectric.buildActivity(BELTAVIOTracksActivity.class).setup();
        final BELTAVIOTracksActivity map = controller.get();
        BackendTestHost.runStartedService();
        BackendTestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Choose a database".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // the QR code scan first, then the databases (beside the test's one those the app ships)
        ListAdapter entries = chooser.getListView().getAdapter();
        int testCampus = -1;
        for (int i = 1; i < entries.getCount(); i++) {
            if ("Test campus".equals(((TextView) entries.getView(i, null, chooser.getListView()).findViewById(R.id.menuEntryName)).getText().toString())) {
                testCampus = i;
            }
        }
        assertTrue(testCampus > 0);
        shadowOf(chooser).clickOnItem(testCampus);
        BackendTestHost.waitFor(map, () -> BackendTestHost.isHomeScreenShown(map));

        assertEquals("Home", map.getCurrentScreen().getProperties().getName());
        assertEquals("testcampus", PrefsRepository.getPrefs("General").get("db_file_name", null));
    }
}
