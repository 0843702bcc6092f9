/*
 * Checks that data an older version kept in shared external storage, under BELTAVIO/BELTAVIO, is
 * moved into the app's own storage after an update. Every test starts the host and grants read
 * access in setUp. An update is faked with updatedInstall. The legacy files are written and
 * migrate runs the migration steps in the splash screen's order. Each test then checks where the
 * files ended up, which copy wins when both places hold one, and that a fresh install skips the
 * migration and records that it did.
 */
package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Environment;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App data of an older version, kept in shared external storage, moved into the app's own storage. */
@RunWith(RobolectricTestRunner.class)
public class ScopedStorageMigrationTest {

    /**
     * Started host activity; its application and package manager are the ones the shadows change.
     */
    private Activity host;
    private File legacyRoot;

    @Before
    public void setUp() {
        host = BackendTestHost.start();
        // The legacy folder is a BELTAVIO folder nested inside another under the shared external
        // storage root.
        legacyRoot = new File(new File(Environment.getExternalStorageDirectory(), "BELTAVIO"), "BELTAVIO");
        // Granted on the shadow application so that a check for permission to read shared storage
        // passes.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The app was updated, not freshly installed. */
    private void updatedInstall() {
        PackageInfo info = new PackageInfo();
        info.packageName = host.getPackageName();
        // A lastUpdateTime later than firstInstallTime marks an updated install;
        // aFreshInstallHasNothingToMigrate leaves both at zero instead.
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 2000;
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    private static File write(File file, String content) throws Exception {
        // Creates folders such as Db/incomplete_downloads first; mkdirs' result is ignored, so
        // Files.write throws if the folder still does not exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** As the splash screen runs it. */
    private void migrate() {
        // Before migrating, the check must report that there is work to do; the same call is
        // expected to turn true once setSkipMigration has run.
        assertFalse(ScopedStorageMigration.skipMigration(host, true));
        ScopedStorageMigration migration = new ScopedStorageMigration();
        // The steps run in a fixed order, init, then the existence check, then log deletion, data
        // store and databases, and each must return true, so a failing step stops the test right
        // there.
        assertTrue(migration.init(host));
        assertTrue(migration.legacyDataExists());
        assertTrue(migration.deleteLogFiles());
        assertTrue(migration.moveDataStore());
        assertTrue(migration.moveDatabases());
        ScopedStorageMigration.setSkipMigration();
    }

    @Test
    public void legacyDatabasesAndDataStoreMoveIntoTheAppsStorage() throws Exception {
        updatedInstall();
        write(new File(legacyRoot, "Db/museum.h2.db"), "museum");
        // A partial download under incomplete_downloads, which the test expects not to reach the
        // new database folder.
        write(new File(legacyRoot, "Db/incomplete_downloads/zoo.h2.db20240101"), "partial");
        write(new File(legacyRoot, "DataStore/notes/note.txt"), "note");
        write(new File(legacyRoot, "Log/beltavio.log"), "log");

        migrate();

        File dbFolder = BELTAVIOBackend.getExternalDbFolder(false);
        assertEquals("museum", read(new File(dbFolder, "museum.h2.db")));
        assertFalse(new File(dbFolder, "incomplete_downloads").exists());
        // The new data store location is read from the General preferences under data_store_dir,
        // with null when it is not set.
        File dataStore = PrefsRepository.getPrefs("General").getFile("data_store_dir", null);
        assertEquals("note", read(new File(dataStore, "notes/note.txt")));
        // Both the Log and Db folders must be gone from the legacy root afterwards.
        assertFalse(new File(legacyRoot, "Log").exists());
        assertFalse(new File(legacyRoot, "Db").exists());
        assertTrue(ScopedStorageMigration.skipMigration(host, true));
    }

    @Test
    public void filesAlreadyInTheAppsStorageWinOverLegacyOnes() throws Exception {
        updatedInstall();
        write(new File(legacyRoot, "Db/museum.h2.db"), "old museum");
        write(new File(legacyRoot, "Db/zoo.h2.db"), "zoo");
        // The destination folder is created with a newer copy of museum.h2.db before migrating, to
        // set up a name clash.
        File dbFolder = BELTAVIOBackend.getExternalDbFolder(true);
        write(new File(dbFolder, "museum.h2.db"), "new museum");

        migrate();

        // The copy already in the app's storage is kept, while zoo.h2.db, which the destination
        // lacked, is still moved.
        assertEquals("new museum", read(new File(dbFolder, "museum.h2.db")));
        assertEquals("zoo", read(new File(dbFolder, "zoo.h2.db")));
    }

    @Test
    public void aFreshInstallHasNothingToMigrate() {
        // A PackageInfo with its install and update times left at zero stands for a fresh install.
        PackageInfo info = new PackageInfo();
        info.packageName = host.getPackageName();
        shadowOf(host.getPackageManager()).installPackage(info);

        assertTrue(ScopedStorageMigration.skipMigration(host, true));
        // The skip is also stored under SKIP_SCOPED_STORAGE_MIGRATION, so it holds for later
        // checks.
        assertTrue(AndroidTaskProvider.getPreferences().getBoolean(Preferences.Keys.SKIP_SCOPED_STORAGE_MIGRATION, false));
    }
}
