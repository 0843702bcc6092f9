package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Adding a database: by a scanned QR code, or as a new local user database. */
@RunWith(RobolectricTestRunner.class)
public class AddDatabaseTest {

    private ActivityController<BELTAVIOLbsAppLauncher> launcher;

    @Before
    public void startTheLauncher() throws Exception {
        LbsTestSupport.freshProcess();
        LbsTestSupport.useFreeDatabasePorts();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launcher = Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
    }

    private AddDatabase openAddDatabaseFromTheLauncher() {
        GridView entries = launcher.get().findViewById(R.id.predefined_app_grid);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Add a database".equals(entries.getAdapter().getItem(i))) {
                entries.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(AddDatabase.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddDatabase.class, started).setup().get();
    }

    private Intent scanned(String code) {
        scanResult(code);
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    private void scanResult(String code) {
        launcher.get().onActivityResult(BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void theScannerIsStartedAndADownloadLinkGoesToTheDownloader() {
        PrefsRepository.getPrefs("General").put("allow_local_db_creation", false);
        AddDatabase addDatabase = openAddDatabaseFromTheLauncher();
        // scanning is the only way offered, so it starts at once
        assertTrue(addDatabase.isFinishing());
        assertEquals(CaptureActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(launcher.get()).getNextStartedActivity();

        scanResult("https://app.travel-insurer.example/trip/4711.h2.db");
        // the downloader starts a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent download = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DbDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("https://app.travel-insurer.example/trip/4711.h2.db", download.getStringExtra("download_data_string"));
    }

    @Test
    public void otherScannedCodesOpenThePolicyTheBrowserOrAreRefused() {
        Intent policy = scanned("https://app.travel-insurer.example/policy/4711");
        assertEquals(InsurancePolicyErvAt.class.getName(), policy.getComponent().getClassName());
        assertEquals("https://app.travel-insurer.example/policy/4711", policy.getStringExtra("InsurancePolicyErvAt.data_import_url"));

        Intent browser = scanned("https://www.beltavio.example/");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        scanResult("no link at all");
        assertEquals(launcher.get().getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewLocalUserDatabaseIsCreatedWithItsName() throws Exception {
        PrefsRepository.getPrefs("General").put("allow_local_db_creation", true);
        AddDatabase addDatabase = openAddDatabaseFromTheLauncher();
        ListView ways = addDatabase.findViewById(R.id.addDatabaseFunctionList);
        assertEquals(2, ways.getAdapter().getCount());
        ways.performItemClick(null, 0, 0);
        Intent details = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(DatabaseDetailsInput.class.getName(), details.getComponent().getClassName());

        DatabaseDetailsInput input = Robolectric.buildActivity(DatabaseDetailsInput.class, details).setup().get();
        File created = createLocalDatabase(details, "My walk");
        assertTrue(created.exists());
        assertEquals(BELTAVIOBackend.getLocalUserDatabaseDirectory(), created.getParentFile());
        assertEquals("My walk", Preferences.DbSubAppMetaData.getMappedAppName(created.getName()));
        assertTrue(BELTAVIOBackend.isLocalUserDb(created));
    }

    private static File createLocalDatabase(Intent details, String name) {
        DatabaseDetailsInput input = Robolectric.buildActivity(DatabaseDetailsInput.class, details).setup().get();
        ((EditText) input.findViewById(R.id.dbLabelInput)).setText(name);
        input.findViewById(R.id.saveButton).performClick();
        return new File(shadowOf(input).getResultIntent().getStringExtra("db_modify_filepath_key"));
    }

    @Test
    public void aLocalDatabaseGetsANewNameAndANameIsNeeded() throws Exception {
        File mine = createLocalDatabase(new Intent(), "mine");
        Intent edit = new Intent().putExtra("db_modify_gui_label_key", "mine").putExtra("db_modify_filepath_key", mine.getAbsolutePath());
        DatabaseDetailsInput input = Robolectric.buildActivity(DatabaseDetailsInput.class, edit).setup().get();
        EditText label = input.findViewById(R.id.dbLabelInput);
        assertEquals("mine", label.getText().toString());

        label.setText(" ");
        input.findViewById(R.id.saveButton).performClick();
        assertEquals(false, input.isFinishing());

        label.setText("Our campus");
        input.findViewById(R.id.saveButton).performClick();
        assertTrue(input.isFinishing());
        assertEquals("Our campus", Preferences.DbSubAppMetaData.getMappedAppName(mine.getName()));
    }
}
