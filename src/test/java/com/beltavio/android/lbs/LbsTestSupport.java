/*
 * Helpers for Robolectric tests of the location app. waitFor advances the paused main looper while
 * the app's background threads get real time. The phone helpers fake telephony, an SMS system
 * service, GPS, a geocoder address and an SMS app. freshProcess, forgetFileProviderRoots and
 * useFreeDatabasePorts reset state that outlives a test in static fields. createLbsCampus gathers
 * alternating SQL statements and parameter arrays into one list for TestDatabases.createCampus.
 * openLbsCampus and openShippedCampus chain these steps: fresh process, launcher, database,
 * preferences, map activity, background service, then a wait for the home screen.
 */
package com.beltavio.android.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.ConnectionController;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

import com.android.internal.telephony.ISms;
import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.TestDatabases;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.lbs.activities.BELTAVIOLbsAppLauncher;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.activities.PoiDetailsInput;
import com.beltavio.android.lbs.insurance.SmsUtil;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Waiting for the app's threads and handlers under Robolectric's paused main looper; content databases. */
public final class LbsTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private LbsTestSupport() {
    }

    /** Runs the main looper, delayed messages included, until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 20000 ms; the condition is checked before each step, so one that
        // already holds causes no stepping at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the looper clock by 100 ms, running messages due by then, and sleeps 20 ms
            // of real time so that the app's other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs messages already due once the condition holds, including any posted by the step
        // that made it true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With @Config(shadows = ...) in place of ShadowGeocoder, whose address is set per Geocoder:
     * every Geocoder that the app makes finds the address set here.
     */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderAtOneAddress {
        /**
         * Static, so it is shared by every Geocoder and keeps its value across tests until it is
         * set again; null yields an empty result.
         */
        public static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored: the result always has at most this one
            // address.
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    /**
     * The device's SMS service (Robolectric has none): it names the subscription that sends SMS, so
     * that a text is divided into SMS by the platform's own rules.
     */
    private static void provideSmsService() {
        // The proxy hands back this binder from asBinder.
        Binder binder = new Binder();
        // Answers getPreferredSmsSubscription with 1, any other boolean, int or long method with
        // false or zero, and everything else, void and object results included, with null.
        ISms smsService = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getName().equals("getPreferredSmsSubscription") ? 1
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0
                        : method.getReturnType() == long.class ? 0L : null);
        // Registered under the name "isms", so a lookup of that system service finds this proxy.
        ShadowServiceManager.addBinderService("isms", ISms.class, smsService);
    }

    /**
     * A phone in Graz: SIM ready, SMS capable, GPS on and allowed, the address for the geocoder
     * (with ShadowGeocoderAtOneAddress), and an app that sends SMS to the given number.
     */
    public static void preparePhoneInGraz(String smsNumber) {
        Context app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location permissions are granted on the shadow application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setIsSmsCapable(true);
        provideSmsService();
        // Only the GPS provider is switched on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Hauptplatz");
        address.setSubThoroughfare("1");
        address.setPostalCode("8010");
        address.setLocality("Graz");
        address.setCountryName("Austria");
        // Stored in the static field, so only Geocoders shadowed by ShadowGeocoderAtOneAddress
        // return it.
        ShadowGeocoderAtOneAddress.address = address;
        // A fake activity sms.app.Send, registered for the intent SmsUtil builds for this number
        // with an empty text, so that querying the package manager for that intent finds an app.
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "sms.app.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(SmsUtil.createSendSmsIntent(smsNumber, ""), smsApp);
    }

    /** The GPS reports a position on the Hauptplatz in Graz. */
    public static void moveToGraz() throws Exception {
        // Latitude 47.0707, longitude 15.4395, accuracy 12.6 m, stamped with the current time so
        // it counts as a fresh fix.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.0707);
        here.setLongitude(15.4395);
        here.setAccuracy(12.6f);
        here.setTime(System.currentTimeMillis());
        // With a condition that already holds, waitFor runs only its final idle, which handles
        // pending main-looper messages before the location arrives.
        waitFor(() -> true);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered with the shadow location manager.
        shadowOf(locationManager).simulateLocation(here);
    }

    /** Presses a button of the latest dialog; its click is handled on the main looper. */
    public static void pressDialogButton(int whichButton) {
        // Acts on the dialog most recently shown; whichButton is one of DialogInterface's BUTTON_
        // constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
        // Idling runs the click's handler before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As in a new process: the configuration is read again from the raw resources when the next
     * activity sets up the app data, with the app's external storage mounted.
     */
    public static void freshProcess() {
        PrefsRepository.putPrefs("General", null);
        PrefsRepository.putPrefs("Additional", null);
        // Mounting is done last, after both preference sets are dropped.
        mountExternalStorage();
    }

    /** The app keeps its data in its external files folder, which needs the storage mounted. */
    private static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null OBB folder means no external folder is set up yet; adding "sdcard" only then
        // keeps repeated calls from adding a second one.
        if (RuntimeEnvironment.getApplication().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
    }

    /** Every database opened from now on serves its connection controller on free ports of this machine. */
    public static void useFreeDatabasePorts() throws IOException {
        // Static fields: every database opened afterwards uses these two ports.
        ConnectionController.CONNECTION_CONTROLLER_PORT = freePort();
        ConnectionController.SYNC_SERVER_PORT = freePort();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed again and only its
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The backend's campus (TestDatabases) with the app's content on its home screen: the category
     * tree Campus > Cafés > Espresso Bar (at 4..6 m, tag "espresso", a web link, a share link),
     * Campus > Shops > Book Shop (at 14..16 m, barcode 9001234567890) and Campus > My places, where
     * the user adds places; both places on the ground floor EG; each category is an element of the
     * screen with a POI.
     */
    public static File createLbsCampus(File file, Object... moreSql) throws Exception {
        // One creator id shared by all POIs of this campus, written as created_from.
        String uuid = UUID.randomUUID().toString();
        List<Object> sql = new ArrayList<Object>();
        // Each row holds id, label, description and parent id; a null parent makes a root, as with
        // Campus and Main building.
        Object[][] categories = {
            {10, "Campus", "everything on campus", null}, {11, "Cafés", "coffee and cake", 10}, {12, "Shops", "books and more", 10},
            {13, "Espresso Bar", "coffee to go", 11}, {14, "Book Shop", "novels and maps", 12}, {15, "My places", "places you add", 10},
            // the topology: a floor category names its floor's node id (region.building.floor)
            {16, "Main building", "", null}, {17, "EG", "0.0.0", 16}, {18, "OG", "0.0.1", 16}};
        for (Object[] category : categories) {
            // Ids are derived from the category id: POI id + 10, screen element and location link
            // id + 20. For example, Espresso Bar 13 gives POI 23 and element 33, the ids that
            // place and the info rows below use.
            int id = (Integer) category[0];
            // order_rank equals the id, so sibling categories sort in id order.
            sql.add("INSERT INTO poi_category (id, label, description, parent_id, child_add_mode_id, order_rank) VALUES (?, ?, ?, ?, 0, ?)");
            sql.add(new Object[] {id, category[1], category[2], category[3], id});
            sql.add("INSERT INTO poi (id, label, description, is_template, priority, global_id, created, created_from)"
                    + " VALUES (?, ?, ?, FALSE, 0, ?, CURRENT_TIMESTAMP(), ?)");
            // Each POI gets a random global id of its own.
            sql.add(new Object[] {id + 10, category[1], category[2], UUID.randomUUID().toString(), uuid});
            sql.add("INSERT INTO screen_element (id, poi_id, ooi_category_id, screen_id, always_visible, hide_icon_on_screen,"
                    + " hide_text_on_screen, icon_fills_area) VALUES (?, ?, ?, 1, TRUE, FALSE, FALSE, FALSE)");
            sql.add(new Object[] {id + 20, id + 10, id});
            sql.add("INSERT INTO location_poi_intersect (id, poi_id, location_id, screen_id) VALUES (?, ?, 1, 1)");
            sql.add(new Object[] {id + 20, id + 10});
        }
        // Screen 1 takes Campus (10) as its POI root, preselects Cafés (11) and uses Main building
        // (16) as its topology root.
        sql.add("UPDATE screen SET ooi_root_category_id = 10, default_selected_ooi_category_id = 11, topology_root_category_id = 16 WHERE id = 1");
        // Element 33 (Espresso Bar) covers 4..6 m and element 34 (Book Shop) covers 14..16 m, on
        // both axes.
        place(sql, 33, 4, 4);
        place(sql, 34, 14, 14);
        // Each row holds id, label, description, function id and the POI it belongs to: 23
        // Espresso Bar, 24 Book Shop, 25 My places.
        Object[][] infos = {
            {50, "espresso", "espresso", 1, 23}, {51, "Website", "www.espresso.example", 2, 23}, {52, "Share", "https://www.espresso.example/share", 24, 23},
            {53, "9001234567890", "barcode", 14, 24}, {54, "yes", "user places", 22, 25}};
        for (Object[] info : infos) {
            sql.add("INSERT INTO additional_info (id, label, description, function_id) VALUES (?, ?, ?, ?)");
            sql.add(new Object[] {info[0], info[1], info[2], info[3]});
            sql.add("INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (?, ?, ?)");
            // The link row reuses the info's own id.
            sql.add(new Object[] {info[0], info[4], info[0]});
        }
        // Extra statements go in after all the rows above, so they can refer to these ids.
        sql.addAll(Arrays.asList(moreSql));
        return TestDatabases.createCampus(file, sql.toArray());
    }

    /** A 2 m square placement of the screen element whose lower left corner is at (x, y) on the campus. */
    private static void place(List<Object> sql, int screenElementId, double x, double y) {
        // The placement id is the element id + 100 and is always tied to category 17, the floor
        // EG.
        sql.add("INSERT INTO element_placement (id, type, topology_category_id, screen_element_id) VALUES (?, 0, 17, ?)");
        sql.add(new Object[] {screenElementId + 100, screenElementId});
        // Corners run counter-clockwise from the lower left; with x = y = 4 they are (4,4), (6,4),
        // (6,6) and (4,6).
        double[][] corners = {{x, y}, {x + 2, y}, {x + 2, y + 2}, {x, y + 2}};
        for (int i = 0; i < corners.length; i++) {
            // Each local corner, at height 0, is converted to latitude and longitude by the test
            // campus's mapping.
            Coordinate global = TestDatabases.mapping().toGlobal(new Vector3D(corners[i][0], corners[i][1], 0));
            sql.add("INSERT INTO area_positions (id, element_placement_id, latitude, longitude, altitude, local_coordinate_x,"
                    + " local_coordinate_y, local_coordinate_z) VALUES (?, ?, ?, ?, 0, ?, ?, 0)");
            // The id is placement id × 10 + corner index; element 33 gives placement 133 and
            // corners 1330..1333.
            sql.add(new Object[] {(screenElementId + 100) * 10 + i, screenElementId + 100, global.getLatitude(), global.getLongitude(),
                    corners[i][0], corners[i][1]});
        }
    }

    /**
     * Opens the LBS campus in the given map app as the launcher does (by name), runs the background
     * service that the app asks for and waits until the home screen shows.
     */
    public static <T extends BELTAVIOLbsBaseActivity> ActivityController<T> openLbsCampus(Class<T> app, Object... moreSql) throws Exception {
        // The reset comes first, so the launcher starts from reloaded configuration and mounted
        // storage.
        freshProcess();
        Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
        // Built inside the external database folder, which is created if missing.
        File db = createLbsCampus(new File(BELTAVIOBackend.getExternalDbFolder(true), "lbscampus.h2.db"), moreSql);
        // The map activity gets only a file name, so the folder is set in the preferences
        // beforehand.
        PrefsRepository.getPrefs("General").put("db_install_dir", db.getParent());
        ActivityController<T> controller = Robolectric.buildActivity(app, new Intent().putExtra("DbToLoadName", "lbscampus.h2.db")).setup();
        T map = controller.get();
        // Runs the service the map started; without it the wait below would not see the home
        // screen.
        BackendTestHost.runStartedService();
        // Waits both for the home screen and for a selected POI, so callers can use getCurrentPoi
        // right away.
        BackendTestHost.waitFor(map, () -> BackendTestHost.isHomeScreenShown(map) && map.getCurrentPoi() != null);
        return controller;
    }

    /**
     * The FileProvider keeps the folders it serves from its first use in the JVM, but each test has
     * folders of its own: it reads them again on its next use.
     */
    public static void forgetFileProviderRoots() {
        // Clears FileProvider's private static cache by reflection.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Opens the database that the app ships (src/main/db/campus.sql), as the launcher finds it among
     * the app's databases, in the given map app, and waits as openLbsCampus does.
     */
    public static <T extends BELTAVIOLbsBaseActivity> ActivityController<T> openShippedCampus(Class<T> app) throws Exception {
        freshProcess();
        Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
        // Fresh ports are taken before prepareDatabases, ahead of opening the shipped database.
        useFreeDatabasePorts();
        BELTAVIOBackend.prepareDatabases();
        // Takes the first launchable internal database; ShippedDatabaseTest expects exactly one.
        File db = BELTAVIOBackend.getLaunchableInternalDatabasesMenuItems().get(0).getFile();
        PrefsRepository.getPrefs("General").put("db_install_dir", db.getParent());
        ActivityController<T> controller = Robolectric.buildActivity(app, new Intent().putExtra("DbToLoadName", db.getName())).setup();
        T map = controller.get();
        BackendTestHost.runStartedService();
        BackendTestHost.waitFor(map, () -> BackendTestHost.isHomeScreenShown(map) && map.getCurrentPoi() != null);
        return controller;
    }

    /** The labels of the places a list shows. */
    public static List<String> shown(ListView list) {
        List<String> labels = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item must be an ObjectOfInterest, or the cast throws.
            labels.add(((ObjectOfInterest) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    /** The labels of the databases (or entries) a launcher grid shows. */
    public static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Grid items must be strings, or the cast throws.
            labels.add((String) adapter.getItem(i));
        }
        return labels;
    }

    /** A new content database made from the schema scripts, closed again. */
    public static File newContentDatabase(File dbFile) throws Exception {
        useFreeDatabasePorts();
        dbFile.getParentFile().mkdirs();
        // Created with a random UUID, then shut down and its instance cleared, so that the next
        // open starts anew.
        CadmsDB db = CadmsDB.init(dbFile, UUID.randomUUID());
        db.shutdown();
        CadmsDB.clearInstance();
        return dbFile;
    }

    /** Enters a place in the PoiDetailsInput that the app asked for, saves it and hands its result back to the app. */
    public static PoiDetailsInput enterPlace(BELTAVIOLbsBaseActivity app, String name, String description) {
        // Takes the next activity started for a result; the assertion fails if it is not
        // PoiDetailsInput.
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        Assert.assertEquals(PoiDetailsInput.class.getName(), asked.intent.getComponent().getClassName());
        // The details screen is built from the very intent the app sent.
        PoiDetailsInput details = Robolectric.buildActivity(PoiDetailsInput.class, asked.intent).setup().get();
        ((EditText) details.findViewById(R.id.poiLabelInput)).setText(name);
        ((EditText) details.findViewById(R.id.poiDescriptionInput)).setText(description);
        details.findViewById(R.id.saveButton).performClick();
        // The details screen's result code and intent are handed back to the app as the answer to
        // its request.
        shadowOf(app).receiveResult(asked.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        return details;
    }
}
