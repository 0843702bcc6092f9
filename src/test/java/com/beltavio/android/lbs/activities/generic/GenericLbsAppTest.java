/*
 * Robolectric tests that open the campus map app with extra database rows, drive its home screen,
 * search, barcode scan and about screen, and assert on what the views show. `openTheCampus` builds
 * the activity through `LbsTestSupport.openLbsCampus` and stores it in `controller` and `app`, and
 * `closeTheApp` closes whatever `controller` holds afterwards. Most views fill in asynchronously,
 * so each test polls with `BackendTestHost.waitFor` until the expected content appears before
 * asserting. The set-up adds a stairs place that the app treats as a floor change, which the
 * search tests depend on.
 */
package com.beltavio.android.lbs.activities.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.layers.interaction.generic.AboutLbsGenericActivity;
import com.google.zxing.client.android.CaptureActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The map app on the campus: categories and places, search, the about screen. */
@RunWith(RobolectricTestRunner.class)
public class GenericLbsAppTest {

    /**
     * One test replaces this mid-test, so `closeTheApp` always closes the activity that is current
     * at the end.
     */
    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    @Before
    public void openTheCampus() throws Exception {
        // Statements and `Object[]` arrays alternate here: each array follows a statement with `?`
        // placeholders and matches it in count (two UUIDs for the two placeholders of the `poi`
        // insert). The HTML of the additional info carries the `poi_type="floorchange"` marker on
        // category 19.
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class,
                // the shops have stairs that lead to another floor (a floor-change place)
                "INSERT INTO poi_category (id, label, description, parent_id, child_add_mode_id, order_rank) VALUES (19, 'Shop stairs', '', 12, 0, 19)",
                "INSERT INTO poi (id, label, description, is_template, priority, global_id, created, created_from)"
                        + " VALUES (29, 'Shop stairs', '', FALSE, 0, ?, CURRENT_TIMESTAMP(), ?)",
                new Object[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()},
                "INSERT INTO screen_element (id, poi_id, ooi_category_id, screen_id, always_visible, hide_icon_on_screen,"
                        + " hide_text_on_screen, icon_fills_area) VALUES (39, 29, 19, 1, TRUE, FALSE, FALSE, FALSE)",
                "INSERT INTO additional_info (id, label, description, function_id) VALUES (60, 'Shop stairs', ?, 8)",
                new Object[] {"<html><head><beltavio poi_type=\"floorchange\"></beltavio></head><body><p>Up one floor</p></body></html>"},
                "INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (60, 29, 60)");
        app = controller.get();
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    @Test
    public void theHomeScreenShowsTheCategoriesAndTheirPlaces() throws Exception {
        // The home screen opens on the root category.
        assertEquals("Campus", app.getCurrentCategory().getLabel());
        ListView list = app.findViewById(R.id.poiList);
        // The list fills in the background, so the test waits for one entry before comparing the
        // whole list and its order.
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).contains("Cafés"));
        assertEquals(List.of("Cafés", "Shops", "My places"), LbsTestSupport.shown(list));
        // the split view: the gallery of the current place takes its own height, leaving the map above it
        View gallery = app.findViewById(R.id.poiGalleryFrame);
        SlidingUpPanelLayout panel = app.findViewById(R.id.sliding_layout);
        // Waiting for an anchor point below 1 lets the sliding panel finish its layout before the
        // heights are compared.
        BackendTestHost.waitFor(app, () -> panel.getAnchorPoint() < 1);
        // The message gives both heights if the gallery is zero or fills the whole panel.
        assertTrue(gallery.getHeight() + " of " + panel.getHeight(), gallery.getHeight() > 0 && gallery.getHeight() < panel.getHeight());
    }

    @Test
    public void theSearchFindsATagAndAScannedBarcodeFindsItsPlace() throws Exception {
        app.getViewController().showSearchScreen("espresso", null);
        ListView results = app.findViewById(R.id.searchResultList);
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(results).contains("Espresso Bar"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.findViewById(R.id.searchBarcodeFrame).performClick();
        // The barcode button starts the scanner for a result, which is then answered below.
        Intent scanner = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The test replays a scanner reply with the scanned code and its format, and the results
        // must then be exactly one place, replacing the earlier espresso hits.
        shadowOf(app).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9001234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(results).equals(List.of("Book Shop")));
    }

    @Test
    public void eachSearchHitShowsItsOwnMatchingTextWhenAFloorChangePlaceMatchesToo() throws Exception {
        ObjectOfInterest stairs = ObjectOfInterest.getInstance(PoiCategory.getInstance(19));
        // The search waits until the stairs are known as a floor-change place, so the exclusion
        // below is tested rather than a race.
        BackendTestHost.waitFor(app, stairs::isFloorChangePoi);
        // the stairs rank first, but a floor-change place is not listed
        app.getViewController().showSearchScreen("shop", null);
        ListView results = app.findViewById(R.id.searchResultList);
        // "Shop stairs" matches "shop" too but must not appear, leaving exactly two hits in this
        // order.
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(results).equals(List.of("Shops", "Book Shop")));
        TextView matching = results.getAdapter().getView(0, null, results).findViewById(R.id.matchingText);
        assertEquals("(3) Shops", matching.getText().toString());
    }

    @Test
    public void theIconLoadersOfTheOldListsEndWhenTheScreenIsOpenedAgain() throws Exception {
        // Counts the live threads that carry the list icon loader's name.
        Callable<Long> liveLoaders = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ListImageViewFillThread")).count();
        ListView list = app.findViewById(R.id.poiList);
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).contains("Cafés"));
        // The baseline is taken after the first lists have loaded.
        long loaders = liveLoaders.call();
        // the user leaves the map app and opens it again: a new screen with new lists
        BackendTestHost.close(controller);
        // The new activity is built from the same intent and runs through create, start and
        // resume.
        controller = Robolectric.buildActivity(GenericLbsApp.class, app.getIntent()).setup();
        app = controller.get();
        BackendTestHost.runStartedService();
        // The test passes only once the count is back to the baseline, so the old screen's loaders
        // must end rather than add up.
        BackendTestHost.waitFor(app, () -> liveLoaders.call() == loaders);
    }

    @Test
    public void theAboutScreenShowsTheAppsText() throws Exception {
        app.showAboutScreen();
        Intent about = shadowOf(app).getNextStartedActivity();
        // The about screen is a separate activity, and it is then built from this same intent to
        // check its text.
        assertEquals(AboutLbsGenericActivity.class.getName(), about.getComponent().getClassName());
        AboutLbsGenericActivity shown = Robolectric.buildActivity(AboutLbsGenericActivity.class, about).setup().get();
        assertTrue(((TextView) shown.findViewById(R.id.appIdentificationString)).getText().toString().contains("Version: '1.0' (1)"));
    }
}
