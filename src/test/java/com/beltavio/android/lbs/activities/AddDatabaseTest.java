/*
 * Drives the launcher's "Add a database" entry under Robolectric, which only records started
 * activities instead of running them. Each helper reads the next started intent through the
 * launcher's shadow, builds that activity from it and hands results back through onActivityResult,
 * much as the system would. A scan is simulated by delivering a code as the image code reader's
 * result. A local database is made through DatabaseDetailsInput, whose result intent carries the
 * new file's path. Each database ends up opened from the launcher grid into GenericLbsApp, whose
 * controller is kept so the After method can close it.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Adding a database: by a scanned QR code, or as a new local user database. */
@RunWith(RobolectricTestRunner.class)
public class AddDatabaseTest {

    /**
     * Rebuilt before each test. Intents started from AddDatabase and DatabaseDetailsInput are also
     * read through this launcher's shadow, as the tests rely on.
     */
    private ActivityController<BELTAVIOLbsAppLauncher> launcher;
    /**
     * Set only by openInTheMapApp, so it stays null in tests that never reach the map app.
     */
    private ActivityController<GenericLbsApp> mapApp;

    @Before
    public void startTheLauncher() throws Exception {
        // Runs before the launcher is built, so the launcher starts against the state these
        // helpers leave.
        LbsTestSupport.freshProcess();
        LbsTestSupport.useFreeDatabasePorts();
        // The camera permission is granted up front, as the scan path starts the code reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launcher = Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
    }

    @After
    public void closeTheMapApp() {
        BackendTestHost.close(mapApp);
    }

    private AddDatabase openAddDatabaseFromTheLauncher() {
        // The entry is found by its label rather than a fixed position. The item click passes the
        // position as the id too.
        GridView entries = launcher.get().findViewById(R.id.predefined_app_grid);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Add a database".equals(entries.getAdapter().getItem(i))) {
                entries.performItemClick(null, i, i);
            }
        }
        // The click only recorded the intent, so the activity is built here from it. setup()
        // carries it through create, start and resume.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(AddDatabase.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddDatabase.class, started).setup().get();
    }

    /**
     * Returns the intent the launcher starts for the code, or null if it starts none.
     */
    private Intent scanned(String code) {
        scanResult(code);
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    private void scanResult(String code) {
        // Delivered as the launcher would receive the scanner's answer: the image code reader's
        // request code, RESULT_OK and the code text in the SCAN_RESULT extra.
        launcher.get().onActivityResult(BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** Taps the database in the launcher and waits until the map app shows its home screen. */
    private GenericLbsApp openInTheMapApp(String label) throws Exception {
        GridView databases = launcher.get().findViewById(R.id.scanned_app_grid);
        // The grid is polled until it has an adapter holding the label, as it may fill in only
        // after resume.
        LbsTestSupport.waitFor(() -> databases.getAdapter() != null && LbsTestSupport.labels(databases).contains(label));
        int position = LbsTestSupport.labels(databases).indexOf(label);
        databases.performItemClick(null, position, position);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(GenericLbsApp.class.getName(), started.getComponent().getClassName());
        mapApp = Robolectric.buildActivity(GenericLbsApp.class, started).setup();
        GenericLbsApp app = mapApp.get();
        // The map app's started service is run here, before waiting for the home screen.
        BackendTestHost.runStartedService();
        // The home screen counts as reached once both a current screen and a current POI are set.
        BackendTestHost.waitFor(app, () -> app.getCurrentScreen() != null && app.getCurrentPoi() != null);
        return app;
    }

    @Test
    public void aScannedDatabaseIsDownloadedIntoTheLauncherAndOpensInTheMapApp() throws Exception {
        // A campus database is built as a file and its bytes served from a local MockWebServer, so
        // the download runs over real HTTP without a network.
        File served = LbsTestSupport.createLbsCampus(new File(launcher.get().getCacheDir(), "walk.h2.db"));
        MockWebServer http = new MockWebServer();
        http.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(served.toPath()))));
        http.start();
        try {
            // With local creation turned off, scanning is the only way left, which the next
            // assertions rely on.
            PrefsRepository.getPrefs("General").put("allow_local_db_creation", false);
            AddDatabase addDatabase = openAddDatabaseFromTheLauncher();
            // scanning is the only way offered, so it starts at once
            assertTrue(addDatabase.isFinishing());
            // The code reader is requested for a result. The plain start queued after it is taken
            // off, so the next intent read after the scan is the downloader's.
            assertEquals(CaptureActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
            shadowOf(launcher.get()).getNextStartedActivity();

            // a link of the travel insurer's app, on this machine
            scanResult(http.url("/app.travel-insurer.example/walk.h2.db").toString());
            // the downloader starts a second later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The scanned path imitates the insurer's link but points at the mock server. Its one
            // queued response is served whatever the path, and the downloader starts only after
            // the looper has run one second on.
            Intent download = shadowOf(launcher.get()).getNextStartedActivity();
            assertEquals(DbDownloader.class.getName(), download.getComponent().getClassName());
            DbDownloader downloader = Robolectric.buildActivity(DbDownloader.class, download).setup().get();
            LbsTestSupport.waitFor(downloader::isFinishing);
            // The downloader's own result code and intent are handed to the launcher under
            // DB_DOWNLOADER_ACTIVITY, as the system would once it finishes.
            launcher.get().onActivityResult(BELTAVIOBackend.DB_DOWNLOADER_ACTIVITY, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
        } finally {
            // The server is gone before the map app opens, so the app must work from the
            // downloaded file alone.
            http.shutdown();
        }
        openInTheMapApp("Test campus");
    }

    @Test
    public void otherScannedCodesOpenThePolicyTheBrowserOrAreRefused() {
        // A policy link on the insurer's host goes to InsurancePolicyErvAt with the whole URL as
        // its extra. Another https link opens through ACTION_VIEW, and text that is no link only
        // raises the invalid QR code toast.
        Intent policy = scanned("https://app.travel-insurer.example/policy/4711");
        assertEquals(InsurancePolicyErvAt.class.getName(), policy.getComponent().getClassName());
        assertEquals("https://app.travel-insurer.example/policy/4711", policy.getStringExtra("InsurancePolicyErvAt.data_import_url"));

        Intent browser = scanned("https://www.beltavio.example/");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        scanResult("no link at all");
        assertEquals(launcher.get().getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewLocalUserDatabaseIsCreatedWithItsNameAndOpensForThePlacesAdded() throws Exception {
        AddDatabase addDatabase = openAddDatabaseFromTheLauncher();
        ListView ways = addDatabase.findViewById(R.id.addDatabaseFunctionList);
        // Local creation is not switched off here, so two ways are offered. Position 0 leads to
        // DatabaseDetailsInput, started for a result.
        assertEquals(2, ways.getAdapter().getCount());
        ways.performItemClick(null, 0, 0);
        Intent details = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(DatabaseDetailsInput.class.getName(), details.getComponent().getClassName());

        File created = createLocalDatabase(details, "My walk");
        assertTrue(created.exists());
        // The new file lies in the local user database directory, its label is mapped by file
        // name, and the backend counts it as a local user database.
        assertEquals(BELTAVIOBackend.getLocalUserDatabaseDirectory(), created.getParentFile());
        assertEquals("My walk", Preferences.DbSubAppMetaData.getMappedAppName(created.getName()));
        assertTrue(BELTAVIOBackend.isLocalUserDb(created));

        GenericLbsApp app = addPlacesInTheMapApp("My walk");

        // the list reads across the screen's width, "Add a place" above it
        shadowOf(Looper.getMainLooper()).idle();
        // The looper was idled just above so that layout has run before any widths are read.
        int screenWidth = app.getWindow().getDecorView().getWidth();
        View list = app.findViewById(R.id.fullTextLayout);
        // The category bar, every row and both texts of each row must span or fill real width. The
        // failure message names the text and its width.
        assertEquals(screenWidth, list.findViewById(R.id.categoryBar).getWidth());
        ListView places = app.findViewById(R.id.poiList);
        assertEquals(3, places.getChildCount());
        for (int i = 0; i < places.getChildCount(); i++) {
            View row = places.getChildAt(i);
            assertEquals(screenWidth, row.getWidth());
            for (int id : new int[] {R.id.productName, R.id.categoryDescription}) {
                TextView text = row.findViewById(id);
                assertTrue(text.getText() + " is " + text.getWidth() + " px wide", text.isShown() && text.getWidth() > 0);
            }
        }
        View addAPlace = app.findViewById(R.id.addUserPoiBtnPanel);
        // getLocationInWindow fills {x, y}. The button's bottom edge must not pass the list's top:
        // a button at y 100 with height 48 needs the list at y 148 or lower.
        int[] button = new int[2], rows = new int[2];
        addAPlace.getLocationInWindow(button);
        places.getLocationInWindow(rows);
        assertTrue(button[1] + addAPlace.getHeight() <= rows[1]);
    }

    @Test
    public void afterPlacesAreAddedToTheListThatOpenedEmptyOneBackOrExitClosesTheMapApp() throws Exception {
        // An empty intent carries no file path, so DatabaseDetailsInput creates a new database
        // instead of editing one.
        createLocalDatabase(new Intent(), "My walk");
        addPlacesInTheMapApp("My walk").onBackPressed();
        // Back on the list finishes the map app. It is closed before the second database reuses
        // mapApp, since openInTheMapApp overwrites the field.
        assertTrue(mapApp.get().isFinishing());
        BackendTestHost.close(mapApp);

        createLocalDatabase(new Intent(), "Our walk");
        View exit = addPlacesInTheMapApp("Our walk").findViewById(R.id.exitAppFrame);
        // The exit frame may show up only later, so the click waits until it is shown.
        BackendTestHost.waitFor(mapApp.get(), exit::isShown);
        exit.performClick();
        assertTrue(mapApp.get().isFinishing());
    }

    /** The resumed launcher opens the new database in the map app on its list of places, where three places are added. */
    private GenericLbsApp addPlacesInTheMapApp(String label) throws Exception {
        // A pause and resume makes the launcher fill its grid again, where the new database has to
        // appear.
        launcher.pause().resume();
        GenericLbsApp app = openInTheMapApp(label);
        // A new database opens on its empty list with the "Add a place" panel shown.
        BackendTestHost.waitFor(app, () -> app.findViewById(R.id.addUserPoiBtnPanel).isShown());
        addPlace(app, "Bench by the pond", "in the shade");
        addPlace(app, "Old oak", "by the gate");
        addPlace(app, "Kiosk", "open in summer");
        ListView places = app.findViewById(R.id.poiList);
        // The places must be listed in the order they were added.
        BackendTestHost.waitFor(app, () -> LbsTestSupport.shown(places).equals(List.of("Bench by the pond", "Old oak", "Kiosk")));
        return app;
    }

    private static void addPlace(GenericLbsApp app, String name, String description) {
        // Each place starts with a click on the panel, then its name and description are entered.
        app.findViewById(R.id.addUserPoiBtnPanel).performClick();
        LbsTestSupport.enterPlace(app, name, description);
    }

    /**
     * The details intent is empty to create a database, or carries the label and path keys to edit
     * one. The file comes from the path in the result intent.
     */
    private static File createLocalDatabase(Intent details, String name) {
        DatabaseDetailsInput input = Robolectric.buildActivity(DatabaseDetailsInput.class, details).setup().get();
        ((EditText) input.findViewById(R.id.dbLabelInput)).setText(name);
        input.findViewById(R.id.saveButton).performClick();
        return new File(shadowOf(input).getResultIntent().getStringExtra("db_modify_filepath_key"));
    }

    @Test
    public void aLocalDatabaseGetsANewNameAndANameIsNeeded() throws Exception {
        // An edit intent with the label and path of an existing file opens with that label filled
        // in.
        File mine = createLocalDatabase(new Intent(), "mine");
        Intent edit = new Intent().putExtra("db_modify_gui_label_key", "mine").putExtra("db_modify_filepath_key", mine.getAbsolutePath());
        DatabaseDetailsInput input = Robolectric.buildActivity(DatabaseDetailsInput.class, edit).setup().get();
        EditText label = input.findViewById(R.id.dbLabelInput);
        assertEquals("mine", label.getText().toString());

        // A blank label of one space is refused, so the activity stays open.
        label.setText(" ");
        input.findViewById(R.id.saveButton).performClick();
        assertEquals(false, input.isFinishing());

        // A real label finishes the activity and remaps the name for the same file.
        label.setText("Our campus");
        input.findViewById(R.id.saveButton).performClick();
        assertTrue(input.isFinishing());
        assertEquals("Our campus", Preferences.DbSubAppMetaData.getMappedAppName(mine.getName()));
    }
}
