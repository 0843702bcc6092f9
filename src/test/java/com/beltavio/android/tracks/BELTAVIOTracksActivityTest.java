/*
 * Tests the tracks activity on the campus: it checks that the home screen shows, then uses the
 * service menu dialog to switch the sensor track on. The menu is reopened to confirm that its
 * entry now reads "Hide sensor track". Entry labels are collected by rendering every row of the
 * latest alert dialog's list.
 */
package com.beltavio.android.tracks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.uibase.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The tracks program: the whole campus map, and the sensor track shown and hidden from its service menu. */
@RunWith(RobolectricTestRunner.class)
public class BELTAVIOTracksActivityTest {

    private ActivityController<BELTAVIOTracksActivity> controller;
    private BELTAVIOTracksActivity tracks;

    @Before
    public void openTheCampus() throws Exception {
        // The campus is opened fresh for each test and closed in closeTheApp.
        controller = BackendTestHost.openCampus();
        tracks = controller.get();
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    /**
     * Reads the dialog that is open at the moment, so it must run right after showServiceMenu.
     */
    private static List<String> serviceMenuEntries() {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are rendered with no view to reuse, which gives each label as the user would
            // see it.
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menuEntryName)).getText().toString());
        }
        return labels;
    }

    @Test
    public void theMapShowsTheCampusAndTheServiceMenuTogglesTheTrack() throws Exception {
        assertTrue(BackendTestHost.isHomeScreenShown(tracks));

        tracks.showServiceMenu();
        List<String> entries = serviceMenuEntries();
        assertTrue(entries.toString(), entries.contains("Show sensor track"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The click uses the entry's position in the rendered list, so it does not depend on a
        // fixed menu order.
        shadowOf(menu).clickOnItem(entries.indexOf("Show sensor track"));

        // The menu is rebuilt when shown again, so the changed label proves the track state
        // toggled.
        tracks.showServiceMenu();
        assertTrue(serviceMenuEntries().contains("Hide sensor track"));
    }
}
