/*
 * Checks the database the app ships. The first test prepares the databases with a plain activity
 * as host, expects one internal entry labelled Campus, opens it with ensureCorrectDb and checks
 * its home screen's floors, plan image, route graph and POI categories. It always shuts the
 * database down afterwards. The second test opens it in GenericLbsApp through openShippedCampus,
 * taps inside the lecture hall and waits until that room is selected.
 */
package com.beltavio.android.lbs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.FileMenuItem;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The database the app ships: found among the app's assets, it opens on its home screen with plan and routes,
 * and its map answers a tap on a room.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippedDatabaseTest {

    @Test
    public void theShippedDatabaseIsFoundAndOpensOnItsHomeScreen() throws Exception {
        LbsTestSupport.freshProcess();
        LbsTestSupport.useFreeDatabasePorts();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // App data is set up directly on a plain activity instead of going through the launcher.
        AndroidTaskProvider.setupAppData(host, "LBS", "LBS", "", "0", "0", "0", "0");

        BELTAVIOBackend.prepareDatabases();

        List<FileMenuItem> internal = BELTAVIOBackend.getLaunchableInternalDatabasesMenuItems();
        assertEquals(1, internal.size());
        assertEquals("Campus", internal.get(0).getLabel());
        // The database opened here is shut down and its instance cleared in finally, so later
        // tests open a new one.
        CadmsDB db = BELTAVIOBackend.ensureCorrectDb(internal.get(0).getFile());
        try {
            Screen home = Screen.getHomeScreen();
            assertEquals("Campus", home.getProperties().getName());
            // two floors in the building model, the plan image, the routes, the two POI categories
            assertEquals(2, IpsModel.getInstances(home.getLocation()).get(0).getRegion(false, false).getChild(0).getChildren().size());
            assertEquals(400, DbImage.getInstances(home.getLocation()).get(0).getWidth());
            // The route graph has 7 edges.
            assertEquals(7, home.getGraph().getEdges().size());
            assertEquals(2, home.getOoiRootCategory().getChildren().size());
        } finally {
            db.shutdown();
            CadmsDB.clearInstance();
        }
    }

    @Test
    public void aTapOnTheLectureHallOfTheShippedMapSelectsIt() throws Exception {
        ActivityController<GenericLbsApp> controller = LbsTestSupport.openShippedCampus(GenericLbsApp.class);
        GenericLbsApp app = controller.get();
        try {
            // a tap on the map in the lecture hall, the west half of the ground floor (0..10 m), a room
            // that touches the map's edge: the map finds it among the rooms in view
            app.singleTapUp(new Vector2D(5, 5));
            BackendTestHost.waitFor(app, () -> "Lecture hall".equals(app.getCurrentPoi().getLabel()));
        } finally {
            // Closing in finally releases the activity even when the wait times out.
            BackendTestHost.close(controller);
        }
    }
}
