/*
 * Tests the HTTP update check of a downloaded database. setUp records the source URL and
 * Last-Modified value the launcher keeps after a download, sets the update flag to false and
 * registers a listener that opens a latch. check() starts the checker and waits for that latch. It
 * then verifies that a conditional HEAD carrying the stored value was sent. Each test then checks
 * the flag and whether the database stays a candidate.
 */
package com.beltavio.android.backend.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check of downloaded databases against their HTTP source (Last-Modified, 304). */
@RunWith(RobolectricTestRunner.class)
public class HttpDbUpdateCheckerTest {

    private static final String LAST_MODIFIED = "Mon, 01 Jan 2024 10:00:00 GMT";

    private MockWebServer http;
    /**
     * JUnit makes a new instance per test, so each test gets its own database id and an unopened
     * latch.
     */
    private final UUID dbId = UUID.randomUUID();
    private final CountDownLatch checked = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        BackendTestHost.start();
        http = new MockWebServer();
        http.start(0);
        // as the launcher keeps it after a download over HTTP
        Preferences.DbSubAppMetaData.mapDbIdToHttpSourceUrl(dbId, http.url("/apps/museum.h2.db").url());
        // This value must come back as If-Modified-Since in check().
        Preferences.DbSubAppMetaData.mapDbIdToHttpLastModifiedField(dbId, LAST_MODIFIED);
        Preferences.DbSubAppMetaData.mapDbIdToHttpUpdateAvailable(dbId, false);
        AndroidTaskProvider.getHttpUpdateChecker().addListener(new HttpDbUpdateChecker.UpdateCheckerListenerAdapter() {
            @Override
            public void checkPerformed(HttpDbUpdateChecker checker, HttpDbUpdateChecker.UpdateCandidate candidate, boolean isNewerFileAvailable) {
                // Only the first performed check matters, as the latch counts one.
                checked.countDown();
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AndroidTaskProvider.shutdownHttpUpdateChecker();
        http.shutdown();
    }

    private RecordedRequest check() throws Exception {
        BELTAVIOBackend.initHttpUpdateChecker();
        // Waits at most ten seconds for a check to be performed.
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        RecordedRequest request = http.takeRequest();
        assertEquals("HEAD", request.getMethod());
        assertEquals(LAST_MODIFIED, request.getHeader("If-Modified-Since"));
        return request;
    }

    @Test
    public void aNewerFileOnTheServerMarksTheUpdate() throws Exception {
        http.enqueue(new MockResponse().setHeader("Last-Modified", "Tue, 02 Jan 2024 10:00:00 GMT"));
        check();
        // The getter's default is false, so the wait ends only on a stored true. A 200 with a
        // later Last-Modified is read as a newer file.
        BackendTestHost.waitFor(() -> Preferences.DbSubAppMetaData.getMappedHttpUpdateAvailable(dbId, false));
        // an update found ends the checks of that database
        assertFalse(AndroidTaskProvider.getHttpUpdateChecker().containsCandidate(dbId));
    }

    @Test
    public void notModifiedKeepsCheckingLater() throws Exception {
        http.enqueue(new MockResponse().setResponseCode(304));
        check();
        BackendTestHost.waitFor(() -> AndroidTaskProvider.getHttpUpdateChecker().containsCandidate(dbId));
        // The default is true here, so the assertion passes only on a stored false; the 304 left
        // the flag unset.
        assertFalse(Preferences.DbSubAppMetaData.getMappedHttpUpdateAvailable(dbId, true));
    }
}
