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

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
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

/** The map app on the campus: categories and places, search, the about screen. */
@RunWith(RobolectricTestRunner.class)
public class GenericLbsAppTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    @Before
    public void openTheCampus() throws Exception {
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class);
        app = controller.get();
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    @Test
    public void theHomeScreenShowsTheCategoriesAndTheirPlaces() throws Exception {
        assertEquals("Campus", app.getCurrentCategory().getLabel());
        ListView list = app.findViewById(R.id.poiList);
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(list).contains("Cafés"));
        assertEquals(List.of("Cafés", "Shops", "My places"), LbsTestSupport.shown(list));
        // the split view: the gallery of the current place takes its own height, leaving the map above it
        View gallery = app.findViewById(R.id.poiGalleryFrame);
        SlidingUpPanelLayout panel = app.findViewById(R.id.sliding_layout);
        BackendTestHost.waitFor(app, () -> panel.getAnchorPoint() < 1);
        assertTrue(gallery.getHeight() + " of " + panel.getHeight(), gallery.getHeight() > 0 && gallery.getHeight() < panel.getHeight());
    }

    @Test
    public void theSearchFindsATagAndAScannedBarcodeFindsItsPlace() throws Exception {
        app.getViewController().showSearchScreen("espresso", null);
        ListView results = app.findViewById(R.id.searchResultList);
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(results).contains("Espresso Bar"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.findViewById(R.id.searchBarcodeFrame).performClick();
        Intent scanner = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(app).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9001234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(results).equals(List.of("Book Shop")));
    }

    @Test
    public void theAboutScreenShowsTheAppsText() throws Exception {
        app.showAboutScreen();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutLbsGenericActivity.class.getName(), about.getComponent().getClassName());
        AboutLbsGenericActivity shown = Robolectric.buildActivity(AboutLbsGenericActivity.class, about).setup().get();
        assertTrue(((TextView) shown.findViewById(R.id.appIdentificationString)).getText().toString().contains("Version: '1.0' (1)"));
    }
}
