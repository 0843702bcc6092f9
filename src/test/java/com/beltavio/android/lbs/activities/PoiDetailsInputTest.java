/*
 * Opens the generic app on a test campus and works with category 15, which the first assert
 * confirms is a parent of user places. Adding or editing starts PoiDetailsInput for a result;
 * LbsTestSupport.enterPlace fills and saves it, and the app then stores or renames the child. The
 * list test goes through the visible list instead. A save without a name leaves the screen open.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** A place of the user's own: added to "My places", then renamed. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailsInputTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;
    /**
     * The parent category for the user's own places; its children are the places added in the
     * tests.
     */
    private ObjectOfInterest myPlaces;

    @Before
    public void openTheCampus() throws Exception {
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class);
        app = controller.get();
        myPlaces = ObjectOfInterest.getInstance(PoiCategory.getInstance(15));
    }

    @After
    public void closeTheApp() {
        // Closes the app opened for the campus so the next test starts without it.
        BackendTestHost.close(controller);
    }

    /** Runs the details screen the app asked for with the given name and hands its result back. */
    @Test
    public void aPlaceIsAddedToMyPlacesAndRenamed() throws Exception {
        assertTrue(myPlaces.isUserOoiParent());
        app.addUserPoi(myPlaces);
        PoiDetailsInput added = LbsTestSupport.enterPlace(app, "Bench by the pond", "where we met");
        // A new place is sent back with -1 as the category to modify; an edit sends the place's
        // own category id.
        assertEquals(-1, shadowOf(added).getResultIntent().getIntExtra("poi_category_to_modify_key", 0));
        assertEquals(1, myPlaces.getChildren().size());
        ObjectOfInterest bench = myPlaces.getChildren().get(0);
        assertEquals("Bench by the pond", bench.getLabel());
        assertTrue(bench.isUserEditable());

        app.editUserPoi(bench);
        PoiDetailsInput renamed = LbsTestSupport.enterPlace(app, "Old bench", "where we met");
        assertEquals((int) bench.getDbCategory().getId(), shadowOf(renamed).getResultIntent().getIntExtra("poi_category_to_modify_key", 0));
        // The label is read back by looking the category up again by its id.
        assertEquals("Old bench", ObjectOfInterest.getInstance(PoiCategory.getInstance(bench.getDbCategory().getId())).getLabel());
    }

    @Test
    public void eachAddedPlaceShowsInTheOpenListAndBackGoesUpALevel() throws Exception {
        ListView list = app.findViewById(R.id.poiList);
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).contains("My places"));
        // getChildAt takes a position among the views on screen, so the index in the full list is
        // reduced by the first visible position.
        list.getChildAt(LbsTestSupport.shown(list).indexOf("My places") - list.getFirstVisiblePosition()).performClick();
        // The add panel is waited for, as it appears after the list has opened My places.
        BackendTestHost.waitFor(app, () -> app.findViewById(R.id.addUserPoiBtnPanel).isShown());
        app.findViewById(R.id.addUserPoiBtnPanel).performClick();
        LbsTestSupport.enterPlace(app, "Bench by the pond", "where we met");
        // Each added place must show in the open list before the next step, so the second add sees
        // the first.
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).equals(List.of("Bench by the pond")));
        app.findViewById(R.id.addUserPoiBtnPanel).performClick();
        LbsTestSupport.enterPlace(app, "Old oak", "where we met");
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).equals(List.of("Bench by the pond", "Old oak")));

        // Back goes up to the level of the categories
        app.onBackPressed();
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).equals(List.of("Cafés", "Shops", "My places")));
        assertFalse(app.isFinishing());
    }

    @Test
    public void aPlaceNeedsAName() {
        app.addUserPoi(myPlaces);
        // The details screen is run by hand from the intent the app started for a result.
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        PoiDetailsInput details = Robolectric.buildActivity(PoiDetailsInput.class, asked.intent).setup().get();
        // Save is pressed with no name entered.
        details.findViewById(R.id.saveButton).performClick();

        assertFalse(details.isFinishing());
        // No child was added, so the form without a name was not stored.
        assertEquals(0, myPlaces.getChildren().size());
    }
}
