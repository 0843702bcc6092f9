/*
 * Routes to the Library on the shipped campus, which openShippedCampus loads in place of the test
 * campus. The test shows the Library's info screen, presses route-to, picks the first entry of the
 * dialog that follows, and confirms the crosshair position. It then opens the route details and
 * checks that one entry names the Library as destination. Each step waits for the view or dialog
 * it needs, because the app shows them asynchronously.
 */
package com.beltavio.android.lbs.views.layers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Routing to a place along the shipped campus' corridors and stairs, from a position set on the map. */
@RunWith(RobolectricTestRunner.class)
public class RoutingToAPoiTest {

    private ActivityController<GenericLbsApp> controller;

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    @Test
    public void aRouteToTheLibraryUpstairsIsFoundAndShown() throws Exception {
        controller = LbsTestSupport.openShippedCampus(GenericLbsApp.class);
        GenericLbsApp app = controller.get();
        // The Library is category 5. The wait makes sure the route button below belongs to it.
        app.getViewController().setInfoScreenVisibility(true, ObjectOfInterest.getInstance(PoiCategory.getInstance(5)));
        TextView headline = app.findViewById(R.id.descriptionHeadlineText);
        BackendTestHost.waitFor(app, () -> "Library".equals(headline.getText().toString()));

        // The route button sits in the button bar of the notes controller's view, so it is looked
        // up from there.
        app.getViewController().getNotesController().findViewById(R.id.poiButtonBarBase).findViewById(R.id.poiActionRouteTo).performClick();
        // no position yet: without a sensor, the position is set where the crosshair is (the ground floor's corridor)
        BackendTestHost.waitFor(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // clickOnItem(0) picks the first entry of the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View setPosition = app.findViewById(R.id.setCrossHairPosition);
        // The set-position button only appears after that choice. isShown also needs every
        // ancestor to be visible.
        BackendTestHost.waitFor(app, () -> setPosition.isShown());
        setPosition.performClick();

        View route = app.findViewById(R.id.routeDescriptionButton);
        // The route description button becomes visible once a route has been found.
        BackendTestHost.waitFor(app, () -> route.getVisibility() == View.VISIBLE);
        route.findViewById(R.id.showRouteDetails).performClick();
        // The details open as a list dialog. Its adapter's items are collected so that a failed
        // check prints all of them.
        ListAdapter details = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Object> entries = new ArrayList<Object>();
        for (int i = 0; i < details.getCount(); i++) {
            entries.add(details.getItem(i));
        }
        // The destination entry is the route_destination string followed by " Library".
        assertTrue(entries.toString(), entries.contains(app.getString(R.string.route_destination) + " Library"));
    }
}
