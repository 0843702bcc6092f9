/*
 * Checks that a database packed in the main expansion file is unpacked by
 * BELTAVIOBackend.prepareDatabases and listed among the launchable internal databases. Its label
 * comes from the app name stored inside it. The test builds the database with TestDatabases and
 * zips it into the obb folder under the name the stated version gives. It then runs the
 * preparation and searches the menu items.
 */
package com.beltavio.android.backend.backendAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.TestDatabases;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.FileMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Databases that come in the app's expansion file (main.<version>.<package>.obb) are unpacked and listed. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileDatabasesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void databasesOfTheMainExpansionFileAreUnpackedAndListed() throws Exception {
        Activity host = BackendTestHost.start();
        // the app states its expansion file, version 3, as LaunchSplashscreen does
        AndroidTaskProvider.setupAppData(host, "BELTAVIO", "BELTAVIO", "", "3", "1000", "0", "0");
        File db = TestDatabases.create(new File(tmp.getRoot(), "tour.h2.db"), "City tour");
        // The name carries version 3, as passed to setupAppData above.
        File obb = new File(host.getObbDir(), "main.3." + host.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("tour.h2.db"));
            zip.write(Files.readAllBytes(db.toPath()));
            zip.closeEntry();
        }

        BELTAVIOBackend.prepareDatabases();

        // beside the databases the app ships
        FileMenuItem tour = null;
        for (FileMenuItem item : BELTAVIOBackend.getLaunchableInternalDatabasesMenuItems()) {
            // The unpacked file is expected to be named after the expansion file, directly
            // followed by the entry name.
            if (item.getFile().getName().equals(obb.getName() + "tour.h2.db")) {
                tour = item;
            }
        }
        assertEquals("City tour", tour.getLabel());
        // Unpacking leaves the expansion file itself in place.
        assertTrue(obb.exists());
    }
}
