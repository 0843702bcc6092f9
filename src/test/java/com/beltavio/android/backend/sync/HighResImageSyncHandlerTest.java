/*
 * Tests that the high-resolution image sync replaces a low-resolution photo with the file fetched
 * from the HTTP base URL its app texts name. Over mobile data it asks first; over Wi-Fi it does
 * not. Each test sets the active network type, then opens the campus with a file store row and two
 * app text rows. It waits until the low-resolution info texts are gone and checks the stored bytes
 * and the handler's state.
 */
package com.beltavio.android.backend.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.FileStore;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.tracks.BELTAVIOTracksActivity;

import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The high-resolution images of the open database, fetched from the HTTP server its app texts name. */
@RunWith(RobolectricTestRunner.class)
public class HighResImageSyncHandlerTest {

    private static final byte[] LOW_RES = {1, 2, 3};
    private static final byte[] HIGH_RES = {1, 2, 3, 4, 5, 6, 7, 8};

    private MockWebServer http;
    private ActivityController<BELTAVIOTracksActivity> controller;

    @Before
    public void setUp() throws Exception {
        http = new MockWebServer();
        http.start(0);
        // Only one response is queued, so only one image request can be answered.
        http.enqueue(new MockResponse().setBody(new Buffer().write(HIGH_RES)));
    }

    @After
    public void tearDown() throws Exception {
        BackendTestHost.close(controller);
        http.shutdown();
    }

    private void network(int type) {
        // The connectivity shadow reports a connected network of the given type, which decides
        // whether the dialog appears.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The campus with a photo in low resolution and the app texts that tell where its high resolution lies. */
    private void openCampusWithALowResolutionPhoto() throws Exception {
        // File store row 5 holds the three low-resolution bytes. The first app text names that id,
        // the high-resolution size, its MD5 and the extension; the second gives the server's base
        // URL.
        controller = BackendTestHost.openCampus(
                "INSERT INTO file_store (id, label, file, mime_type, md5sum, created, created_from) VALUES (5, 'photo', ?, 0, ?, CURRENT_TIMESTAMP(), ?)",
                new Object[] {LOW_RES, CadmsDB.createMd5Sum(LOW_RES), UUID.randomUUID().toString()},
                "INSERT INTO app_text (id, function_id, text, order_rank) VALUES (100, 6, ?, 0)",
                new Object[] {"id=5;size=" + HIGH_RES.length + ";md5=" + CadmsDB.createMd5Sum(HIGH_RES) + ";fileExtension=png"},
                "INSERT INTO app_text (id, function_id, text, order_rank) VALUES (101, 7, ?, 0)",
                new Object[] {http.url("/images/").toString()});
    }

    private static void assertHighResolutionStored() throws Exception {
        // The sync is judged done once no LOW_RES_IMAGE_INFO texts remain. Then row 5 must hold
        // all eight high-resolution bytes and the handler must need no further sync.
        BackendTestHost.waitFor(() -> AppText.getInstances(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO).isEmpty());
        assertArrayEquals(HIGH_RES, FileStore.getInstance(5).getData());
        assertFalse(BackgroundService.getDatabaseAccess().getHighResolutionImageSyncHandler().isSyncNeeded());
    }

    @Test
    public void overMobileDataTheUserIsAskedBeforeTheImagesAreFetched() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        openCampusWithALowResolutionPhoto();

        // the backend's start asks, as the download would go over mobile data
        BackendTestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download 1 high-resolution images (1 MB) over mobile data?", shadowOf(question).getMessage().toString());
        // No request reaches the server before the user answers.
        assertEquals(0, http.getRequestCount());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertHighResolutionStored();
        // The base URL's path, then the id 5 from the info text, then its extension give
        // "/images/5.png".
        assertEquals("/images/5.png", http.takeRequest().getPath());
    }

    @Test
    public void overWifiTheImagesAreFetchedWithoutAsking() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        openCampusWithALowResolutionPhoto();

        assertHighResolutionStored();
        // Over Wi-Fi no dialog was shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
