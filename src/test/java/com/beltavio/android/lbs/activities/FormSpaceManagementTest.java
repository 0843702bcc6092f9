/*
 * Tests of uploading a place's forms from the space screen to a form server, sharing that space,
 * and removing a deleted form there, against a local MockWebServer. The dispatcher logs each
 * request as "METHOD path" in calls and answers the token and space-creation paths with fixed
 * bodies and every other path with a success body. Setup saves two forms of category 14, so each
 * upload sends two form requests. Each test starts an upload and then waits on calls, on the
 * forms' sync times or on the dialogs shown. The formsAnswered latch can hold back the answers to
 * form requests until a test counts it down.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Forms of a place uploaded to a space on the form server, the space shared, a deleted form removed there. */
@RunWith(RobolectricTestRunner.class)
public class FormSpaceManagementTest {

    /**
     * Started on any free port in setup and shut down after each test, so every test gets a fresh
     * request log and address.
     */
    private final MockWebServer spaceServer = new MockWebServer();
    /**
     * Written on the server's dispatch threads and read by the test thread while uploads are still
     * running.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A JSON array spliced into every fallback answer; a test sets it before starting the upload.
     */
    private volatile String missingBinaries = "[]";
    /**
     * With a count of zero, await returns at once and nothing is held; a test swaps in a latch of
     * one to hold form answers until it counts down.
     */
    private volatile CountDownLatch formsAnswered = new CountDownLatch(0);
    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;
    private ObjectOfInterest bookShop;

    @Before
    public void openTheBookShopWithTwoForms() throws Exception {
        spaceServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Logged before any wait, so a held form request already shows in calls while its
                // answer is still pending.
                calls.add(request.getMethod() + " " + request.getPath());
                if (request.getPath().endsWith("/form")) {
                    try {
                        // Bounded at 20 seconds; on timeout await returns false and the answer is
                        // sent anyway.
                        formsAnswered.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared, then
                        // answers normally.
                        Thread.currentThread().interrupt();
                    }
                }
                if (request.getPath().equals("/oauth/token")) {
                    return new MockResponse().setBody("{\"access_token\":\"t0k3n\",\"token_type\":\"Bearer\"}");
                } else if (request.getPath().equals("/api/c/spaces")) {
                    return new MockResponse().setBody("{\"result\":{\"success\":\"true\",\"id\":\"s1\",\"title\":\"Campus\",\"locator\":\"x7k\"}}");
                }
                // Answers every other path, including form uploads and deletes.
                return new MockResponse().setBody("{\"success\":\"true\",\"result\":{\"success\":\"true\",\"missing_binaries\":" + missingBinaries + "}}");
            }
        });
        spaceServer.start(0);
        // The single parameter array binds the ? of the first statement, so the edited report
        // becomes file 70, which the second statement links to place 24.
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class,
                "INSERT INTO file_store (id, label, description, file, mime_type, md5sum) VALUES (70, 'Visit report', 'report', ?, 8, '0')",
                // the report without a required field, so that a new one is complete
                new Object[] {new String(PoiFormInputTest.visitReport(), "UTF-8").replace("<required>true</required>", "<required>false</required>").getBytes("UTF-8")},
                "INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES (71, 24, 70, 5, 1)");
        app = controller.get();
        // the service keeps the host of its first use, but each test has a server of its own
        ReflectionHelpers.setStaticField(FormSpaceManagement.SpaceSyncBackgroundService.class, "HOST_DOMAIN", null);
        String host = spaceServer.url("/").toString();
        PrefsRepository.getPrefs("General").put("used_space_host_domain", host.substring(0, host.length() - 1));
        PrefsRepository.getPrefs("General").put("space_client_id", "lbs-app");
        PrefsRepository.getPrefs("General").put("space_client_secret", "secret");
        // The same category id 14 that the space screen is opened with.
        bookShop = ObjectOfInterest.getInstance(PoiCategory.getInstance(14));
        // Two saved forms, so one upload sends two requests ending in "/form".
        for (int i = 0; i < 2; i++) {
            bookShop.getPoiFormInstanceFromTemplate(bookShop.getFormTemplateDbFiles().get(0)).saveForm();
        }
    }

    @After
    public void closeTheApp() throws Exception {
        BackendTestHost.close(controller);
        spaceServer.shutdown();
    }

    /** The space screen for the book shop, with the upload the user starts there run as the system runs the service. */
    private void uploadFromTheSpaceScreen() throws Exception {
        Intent spaceIntent = new Intent(app, FormSpaceManagement.class).putExtra(FormSpaceManagement.POI_CATEGORY_CONTEXT_ID_KEY, 14);
        FormSpaceManagement spaceScreen = Robolectric.buildActivity(FormSpaceManagement.class, spaceIntent).setup().get();
        spaceScreen.findViewById(com.beltavio.android.lbs.R.id.formUploadButton).performClick();
        // The click only starts the service through an intent, which Robolectric records without
        // running it, so the test builds the service from that intent and calls startCommand
        // itself.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FormSpaceManagement.SpaceSyncBackgroundService.class, sync).create().startCommand(0, 1);
    }

    @Test
    public void theFormsAreUploadedToANewSpaceWhichIsSharedAndADeletedFormIsRemovedThere() throws Exception {
        uploadFromTheSpaceScreen();
        // Waits until both forms have been posted; by then the token request must have come first.
        BackendTestHost.waitFor(() -> calls.stream().filter(call -> call.endsWith("/form")).count() == 2);
        assertEquals("POST /oauth/token", calls.get(0));
        // The whole call log is the failure message.
        assertTrue(calls.toString(), calls.contains("POST /api/c/spaces"));
        assertTrue(calls.contains("POST /api/c/spaces/s1/form"));

        FormSpaceManagement.shareSpace(bookShop);
        // shareSpace starts a chooser; the wrapped intent in EXTRA_INTENT carries the link, built
        // from the locator "x7k" returned when the space was created.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(spaceServer.url("/space/x7k").toString(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Kept before deletion so its instance id is still there to build the expected DELETE
        // path.
        PoiForm deleted = bookShop.getPoiFormInstances(false).get(0);
        bookShop.deletePoiFormInstance(deleted);
        // Cleared so the wait below sees only requests of the second upload.
        calls.clear();
        uploadFromTheSpaceScreen();
        BackendTestHost.waitFor(() -> calls.contains("DELETE /api/c/spaces/s1/form/" + deleted.getFormInstanceIdString()));
    }

    @Test
    public void aMissingBinaryTheFormHasNoFieldForDoesNotHoldUpTheUpload() throws Exception {
        // The server reports a missing binary for a field name the form does not have; the test
        // passes once every saved form has a sync time.
        missingBinaries = "[\"no-such-field\"]";
        uploadFromTheSpaceScreen();
        BackendTestHost.waitFor(() -> bookShop.getPoiFormInstances(false).stream().allMatch(form -> form.getLastSyncTime() != null));
    }

    @Test
    public void theSpaceScreenOpenedAgainAfterACancelledUploadShowsItsProgress() throws Exception {
        // Holds every form answer, so the upload is still running when it is cancelled.
        formsAnswered = new CountDownLatch(1);
        Intent spaceIntent = new Intent(app, FormSpaceManagement.class).putExtra(FormSpaceManagement.POI_CATEGORY_CONTEXT_ID_KEY, 14);
        ActivityController<FormSpaceManagement> cancelled = Robolectric.buildActivity(FormSpaceManagement.class, spaceIntent).setup();
        cancelled.get().findViewById(com.beltavio.android.lbs.R.id.formUploadButton).performClick();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FormSpaceManagement.SpaceSyncBackgroundService.class, sync).create().startCommand(0, 1);
        // Both forms have been sent and their answers are still held.
        LbsTestSupport.waitFor(() -> calls.stream().filter(call -> call.endsWith("/form")).count() == 2);
        // Kept so a dialog shown later can be told apart from it.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // the forms already sent are answered while the screen closes, which shows their result
        formsAnswered.countDown();
        // Waits for a dialog other than the progress dialog: the result of the cancelled upload.
        LbsTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        AlertDialog resultOfTheCancelledUpload = ShadowAlertDialog.getLatestAlertDialog();
        // the system ends the finished screen
        cancelled.pause().stop().destroy();

        // A third form is saved before the screen is opened again.
        bookShop.getPoiFormInstanceFromTemplate(bookShop.getFormTemplateDbFiles().get(0)).saveForm();
        // A new latch, since the old one is already at zero.
        formsAnswered = new CountDownLatch(1);
        try {
            uploadFromTheSpaceScreen();
            // Passes only when a dialog other than the cancelled upload's result is showing, which
            // is the progress of the new upload.
            LbsTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != resultOfTheCancelledUpload
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // Releases the held form requests even on failure, so shutdown does not wait out the
            // 20-second bound.
            formsAnswered.countDown();
        }
    }
}
