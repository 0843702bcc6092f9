/*
 * Tests the launcher configuration that BELTAVIOBackend turns into menu items: the shipped file, a
 * stored one and its refresh over HTTP. Each test starts a host, a loopback MockWebServer and a
 * cleared configuration cache. Helpers build configuration XML and write it to the private data
 * folder as a stored configuration. Responses are queued on the server in the order the backend
 * fetches them: a newer configuration first, then the database it offers.
 */
package com.beltavio.android.backend.launchConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.gui.MenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher configuration: the shipped one, a stored newer one and its refresh from the web. */
@RunWith(RobolectricTestRunner.class)
public class LaunchConfigurationTest {

    private Activity host;
    private MockWebServer http;

    @Before
    public void setUp() throws Exception {
        host = BackendTestHost.start();
        http = new MockWebServer();
        http.start(0);
        // The backend keeps the parsed configuration in a static field that outlives a test, so it
        // is cleared before and after each one.
        forgetLoadedConfiguration();
    }

    @After
    public void tearDown() throws Exception {
        http.shutdown();
        forgetLoadedConfiguration();
    }

    /** The configuration is read once per start of the backend; each test is a start of its own. */
    private static void forgetLoadedConfiguration() throws Exception {
        // Reflection sets the private static field to null, so the next menu request reads and
        // parses the configuration again.
        java.lang.reflect.Field loaded = BELTAVIOBackend.class.getDeclaredField("currentPredefinedSubAppConfig");
        loaded.setAccessible(true);
        loaded.set(null, null);
    }

    /**
     * The currentVersionUrl attribute is left out when null; a stored configuration that has it is
     * refreshed from that address.
     */
    private static String configuration(String lastModified, String currentVersionUrl, String entries) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<launcherScreen xmlns=\"http://apps.launcher-config.example/player-configuration\" lastModified=\""
                + lastModified + "\" schemaVersion=\"1\"" + (currentVersionUrl == null ? "" : " currentVersionUrl=\"" + currentVersionUrl + "\"")
                + ">" + entries + "</launcherScreen>";
    }

    /**
     * fileSize 16 is the byte length of "database content", the body the download test serves.
     */
    private static String downloadableDatabase(UUID dbId, String label, String url) {
        return "<screenEntry type=\"downloadableDatabase\" defaultItemId=\"1\"><downloadableDatabase itemId=\"1\" label=\""
                + label + "\" languageCode=\"en\" dbId=\"" + dbId + "\" url=\"" + url
                + "\" fileSize=\"16\" published=\"2024-03-01T10:00:00+00:00\"><icon>AA==</icon></downloadableDatabase></screenEntry>";
    }

    /** The stored configuration, as a previous start keeps it in the app's private folder. */
    private static void storeConfiguration(String xml) throws Exception {
        File stored = new File(AndroidTaskProvider.getPrivateAppDataDir(), "currentPredefinedSubAppConfiguration.xml");
        Files.write(stored.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> labels(List<MenuItem> items) {
        List<String> labels = new ArrayList<String>();
        for (MenuItem item : items) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    @Test
    public void theShippedConfigurationOffersTheAppActions() {
        List<MenuItem> items = BELTAVIOBackend.getPredefinedSubAppConfigurationMenuItems();
        // Without a stored configuration, the shipped one yields these five entries in this order.
        assertEquals("[Add a database, Insurance policy, Emergency, Health counseling, Map app]", labels(items).toString());
        // once the database the app ships is prepared, its entry leads
        Preferences.DbSubAppMetaData.mapDbIdToDbFilename(UUID.fromString("3f6c2a1e-8b4d-4e2a-9c71-5d0e6b7a8c90"), "campus.h2.db");
        assertEquals("Campus", BELTAVIOBackend.getPredefinedSubAppConfigurationMenuItems().get(0).getLabel());

        // items was fetched before the mapping, so its first entry is still the add-database
        // action.
        items.get(0).doPrimaryAction();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("com.beltavio.android.lbs.activities.AddDatabase", started.getComponent().getClassName());
        HashMap<?, ?> sharedParameters = (HashMap<?, ?>) started.getSerializableExtra("AppActionType.sharedParametersBundleKey");
        assertEquals("false", sharedParameters.get("immediateQrCodeReaderStart"));
    }

    @Test
    public void aNewerConfigurationFromTheWebOffersItsDatabaseForDownload() throws Exception {
        UUID dbId = UUID.randomUUID();
        String dbUrl = http.url("/apps/zoo.h2.db").toString();
        // Two responses are queued: the refreshed configuration, fetched from the stored one's
        // URL, and then the database body the downloader requests.
        http.enqueue(new MockResponse().setBody(configuration("2025-02-01T00:00:00+00:00", null,
                downloadableDatabase(dbId, "Zoo", dbUrl))));
        http.enqueue(new MockResponse().setBody("database content"));
        // The stored configuration has an earlier lastModified and no entries, so the fetched one
        // replaces it.
        storeConfiguration(configuration("2025-01-01T00:00:00+00:00", http.url("/launcher.xml").toString(), ""));

        List<MenuItem> items = BELTAVIOBackend.getPredefinedSubAppConfigurationMenuItems();
        // Only the fetched configuration's entry is shown; the shipped actions are gone.
        assertEquals("[Zoo]", labels(items).toString());

        items.get(0).doPrimaryAction();
        Intent download = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(dbUrl, download.getStringExtra(DbDownloader.DOWNLOAD_DATA_STRING));
        assertEquals(dbId.toString(), download.getStringExtra(DbDownloader.DB_ID_TO_DOWNLOAD));
        // The download intent is run as a real activity, which fetches the second queued response
        // into the external database folder under the URL's file name.
        DbDownloader downloader = Robolectric.buildActivity(DbDownloader.class, download).setup().get();
        BackendTestHost.waitFor(downloader::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
        assertTrue(new File(BELTAVIOBackend.getExternalDbFolder(false), "zoo.h2.db").exists());
    }

    @Test
    public void eachRefreshWaitsForItsDownloadAndKeepsOnlyNewerConfigurations() throws Exception {
        String url = http.url("/launcher.xml").toString();
        // The stored configuration and each fetched one carry the same URL, so every call
        // refreshes from the server again.
        storeConfiguration(configuration("2025-01-01T00:00:00+00:00", url, ""));
        http.enqueue(new MockResponse().setBody(configuration("2025-02-01T00:00:00+00:00", url, "<!-- first -->")));
        http.enqueue(new MockResponse().setBody(configuration("2025-03-01T00:00:00+00:00", url, "<!-- second -->")));
        http.enqueue(new MockResponse().setBody(configuration("2024-12-01T00:00:00+00:00", url, "<!-- older -->")));

        // Each call fetches one queued configuration before it returns. The first and second are
        // newer than what is kept and replace it. The third is older, so the file still holds the
        // second.
        assertTrue(read(LaunchConfiguration.getCurrentPredefinedSubAppConfigurationXmlFile()).contains("first"));
        assertTrue(read(LaunchConfiguration.getCurrentPredefinedSubAppConfigurationXmlFile()).contains("second"));
        assertTrue(read(LaunchConfiguration.getCurrentPredefinedSubAppConfigurationXmlFile()).contains("second"));
        // Three calls made three requests, one refresh each.
        assertEquals(3, http.getRequestCount());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
