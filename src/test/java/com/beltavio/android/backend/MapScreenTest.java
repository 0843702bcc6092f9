/*
 * JUnit tests under Robolectric for the tracks screen: the campus is opened before each test and
 * closed after it. Each test drives one control: touch gestures sent to the view controller, the
 * floor buttons, the service and tours menus, the position button and back. List dialogs are
 * answered through choose, which PositioningTest uses too. Anything that finishes on another
 * thread or after an animation is awaited with BackendTestHost.waitFor rather than read at once.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.tracks.BELTAVIOTracksActivity;
import com.beltavio.android.uibase.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen's controls on the campus database. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Replaced for each test by openTheMap. A test that destroys the activity itself sets it to
     * null, so closeTheApp skips it.
     */
    private ActivityController<BELTAVIOTracksActivity> controller;
    private BELTAVIOTracksActivity map;

    @Before
    public void openTheMap() throws Exception {
        controller = BackendTestHost.openCampus();
        map = controller.get();
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    /**
     * Each event gets the current uptime as both its down time and its event time and a meta state
     * of 0. It goes straight to the view controller's dispatchTouchEvent rather than through the
     * window.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        map.getViewController().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Picks an entry of the latest list dialog by its label's start. */
    static void choose(String labelStart) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's getView, and its label is read from the
            // menuEntryName text the user sees, not from the adapter's item.
            String label = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menuEntryName)).getText().toString();
            // The first row whose label starts with the prefix is clicked, so a prefix that fits
            // several rows picks the topmost one.
            if (label.startsWith(labelStart)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
            labels.add(label);
        }
        // The message lists every label seen, which here means every row, since a match returns
        // early.
        throw new AssertionError(labelStart + " not in " + labels);
    }

    @Test
    public void dragPansAndDoubleTapZooms() throws Exception {
        Coordinate before = map.getViewController().getScreenCenterGlobalPosition();
        // The finger goes 80 px to the left in two moves of 40 px each, at a constant height.
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_MOVE, 120, 200);
        touch(MotionEvent.ACTION_MOVE, 80, 200);
        touch(MotionEvent.ACTION_UP, 80, 200);
        Coordinate after = map.getViewController().getScreenCenterGlobalPosition();
        // dragged to the left: the content moves with the finger, the view east
        assertTrue(after.getEasting() > before.getEasting() + 1);
        // Only a horizontal drag was made, so the northing must stay within half a metre.
        assertEquals(before.getNorthing(), after.getNorthing(), 0.5);

        // Two down-up pairs at the same point, with 100 ms of looper time between them, make the
        // double tap.
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        // a double tap zooms towards two thirds of the width, but not below 50 m: here it widens the view
        final double width = map.getViewController().getVisibleWidthInMeter();
        // The zoom is animated, so the test waits for the width to grow by more than a fifth: from
        // 20 m it must exceed 24 m.
        BackendTestHost.waitFor(map, () -> map.getViewController().getVisibleWidthInMeter() > width * 1.2);
    }

    @Test
    public void theFloorButtonsSwitchTheFloor() throws Exception {
        // The campus opens on floor EG. One step up leads to OG and one step down leads back.
        assertEquals("EG", map.getBimControl().getSelectedFloor().getLabel());
        map.findViewById(R.id.nextUpperFloorFrame).performClick();
        assertEquals("OG", map.getBimControl().getSelectedFloor().getLabel());
        map.findViewById(R.id.nextLowerFloorFrame).performClick();
        assertEquals("EG", map.getBimControl().getSelectedFloor().getLabel());
    }

    @Test
    public void theServiceMenuRotatesTheMap() throws Exception {
        map.showServiceMenu();
        choose("Rotate map");
        // The rotation bar appears only after the menu choice has been handled, so it is awaited
        // before its progress is set.
        BackendTestHost.waitFor(map, () -> map.findViewById(R.id.seekBarRotation).isShown());
        ((SeekBar) map.findViewById(R.id.seekBarRotation)).setProgress(900);
        // Going by these assertions, progress is in tenths of a degree: 900 gives 90° on the view
        // controller and 90.0 in the label.
        assertEquals(90, Math.toDegrees(map.getViewController().getRotationAngle_rad()), 0.01);
        assertEquals("90.0", ((TextView) map.findViewById(R.id.textSetDegree)).getText().toString());
    }

    @Test
    public void aTourIsShownAndItsDestinationHandedToAMapsApp() throws Exception {
        map.showToursMenu();
        choose("Garden tour");
        BackendTestHost.waitFor(map, () -> map.findViewById(R.id.routeDescriptionButton).isShown());
        assertEquals("Garden tour", map.getShownTour().getLabel());

        map.findViewById(R.id.showRouteDetails).performClick();
        choose("Show destination in a maps app");
        BackendTestHost.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent maps = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The expected destination is local point (18, 2) of the campus mapping, converted to
        // latitude and longitude.
        Coordinate end = TestDatabases.mapping().toGlobal(new Vector3D(18, 2, 0));
        // Only the first seven characters of the printed latitude are compared, so the intent may
        // round it. For a latitude of 12.3456789, the data must contain 12.3456.
        assertTrue(maps.getDataString(), maps.getDataString().contains(String.valueOf(end.getLatitude()).substring(0, 7)));
    }

    @Test
    public void aLongPressOnMyPositionTogglesFollowing() {
        View myPosition = map.findViewById(R.id.buttonShowPositionFrame);
        // Following is off after the map opens, and each long press flips it.
        assertFalse(map.getFollowSensorPositionOnScreen());
        myPosition.performLongClick();
        assertTrue(map.getFollowSensorPositionOnScreen());
        myPosition.performLongClick();
        assertFalse(map.getFollowSensorPositionOnScreen());
    }

    @Test
    public void theServiceMenuSavesAScreenshot() throws Exception {
        // The folder comes from the General preferences. The test expects exactly one file in it
        // afterwards, so the folder must start empty.
        final File folder = PrefsRepository.getPrefs("General").getFile("screenshots_dir", null);
        map.showServiceMenu();
        choose("Save screenshot");
        // the screenshot draws the map on a thread of its own: no frames meanwhile
        BackendTestHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to"));
        // By the time the Saved to toast shows, the file exists: one non-empty PNG in the folder.
        assertEquals(1, folder.list().length);
        assertTrue(folder.listFiles()[0].getName().endsWith(".png"));
        assertTrue(folder.listFiles()[0].length() > 0);
    }

    @Test
    public void backLeavesTheMapAndStopsTheBackend() throws Exception {
        // Back finishes the activity. The test runs the rest of the lifecycle itself and clears
        // controller, so closeTheApp does not destroy it twice.
        map.onBackPressed();
        assertTrue(map.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        // Once the activity is destroyed, the background service must report that it no longer
        // runs.
        assertFalse(BackgroundService.isRunning());
    }
}
