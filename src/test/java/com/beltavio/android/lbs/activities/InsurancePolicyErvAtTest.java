/*
 * Tests of the insurance policy screen: importing a policy from the insurer's link, choosing where
 * it goes, showing it, editing a field, reading a cut-short saved file, and telling policy links
 * apart. The insurer is a MockWebServer whose URL is passed to the screen as the import extra.
 * After fetching, the screen starts a selection dialog for a result; chooseTarget builds that
 * dialog from the recorded intent, clicks one of its buttons and hands the result back to the
 * screen. Results are checked in the screen's text views and through a new InsurancePolicyAccess,
 * which reads the saved data.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The insurance policy: imported from a policy QR link, its target chosen, shown and edited. */
@RunWith(RobolectricTestRunner.class)
public class InsurancePolicyErvAtTest {

    /**
     * An annual policy with validity dates and trip dates, so the two targets can be told apart by
     * which dates they take.
     */
    private static final String POLICY_JSON = "{\"user_given_name\":\"Anna\",\"user_surname\":\"Berger\","
            + "\"insurance_number\":\"ERV-4711\",\"product_name\":\"Annual travel\",\"valid_from_date\":\"01.01.2025\","
            + "\"valid_to_date\":\"31.12.2025\",\"user_trip_start_date\":\"02.03.2025\",\"user_trip_end_date\":\"09.03.2025\"}";

    /**
     * Started on any free port before each test and shut down after it.
     */
    private final MockWebServer insurer = new MockWebServer();

    @Before
    public void startTheInsurer() throws Exception {
        // Resets process state before each test so saved policy data from other tests does not
        // leak in.
        LbsTestSupport.freshProcess();
        insurer.start(0);
        // the app's data store, as the launcher sets it up before it starts the policy screen
        Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
    }

    @After
    public void stopTheInsurer() throws Exception {
        insurer.shutdown();
    }

    private ActivityController<InsurancePolicyErvAt> openWithImport(String path) {
        // The given path is resolved against the insurer, so the screen fetches it from this
        // server.
        Intent intent = new Intent().putExtra("InsurancePolicyErvAt.data_import_url", insurer.url(path).toString());
        return Robolectric.buildActivity(InsurancePolicyErvAt.class, intent).setup();
    }

    /** Waits for the import and answers the target question in the selection dialog with the given button. */
    private static void chooseTarget(InsurancePolicyErvAt policyScreen, int button) throws Exception {
        ShadowActivity shadow = shadowOf(policyScreen);
        // The import runs in the background, so this waits until the screen has asked for the
        // selection dialog; peek leaves the request queued for get to take.
        LbsTestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        InsurancePolicyDataImportSelectionDialog dialog =
                Robolectric.buildActivity(InsurancePolicyDataImportSelectionDialog.class, ask.intent).setup().get();
        // The dialog must show the fetched policy number before an answer is given.
        assertTrue(((TextView) dialog.findViewById(R.id.policy_data_textview)).getText().toString().contains("insurance number: ERV-"));
        dialog.findViewById(button).performClick();
        // Delivers the dialog's result code and intent to the policy screen as the result of the
        // request it started.
        shadow.receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPolicyImportedIntoThePolicyIsShown() throws Exception {
        // One queued answer for the single request; takeRequest then returns that request to check
        // its path.
        insurer.enqueue(new MockResponse().setBody(POLICY_JSON));
        InsurancePolicyErvAt policyScreen = openWithImport("/policy/4711").get();
        chooseTarget(policyScreen, R.id.import_to_policy_button);

        assertEquals("/policy/4711", insurer.takeRequest().getPath());
        assertEquals("Anna", shown(policyScreen, R.id.insurancePolicyUserGivenName));
        assertEquals("ERV-4711", shown(policyScreen, R.id.insurancePolicyNumber));
        // an annual plan shows its start and no end
        assertEquals("01.01.2025", shown(policyScreen, R.id.insurancePolicyStartDate));
        assertEquals(View.GONE, policyScreen.findViewById(R.id.insurancePolicyEndDateLine).getVisibility());
        // the trip dates belong to the travel book, which was not chosen
        assertEquals("", new InsurancePolicyAccess().get(InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE));
    }

    @Test
    public void theTravelBookTakesOnlyTheTripAndCancelTakesNothing() throws Exception {
        insurer.enqueue(new MockResponse().setBody(POLICY_JSON));
        chooseTarget(openWithImport("/policy/4711").get(), R.id.import_to_travelbook_button);
        // Read afresh, so it shows what was saved, not what the screen holds.
        InsurancePolicyAccess saved = new InsurancePolicyAccess();
        assertEquals("02.03.2025", saved.get(InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE));
        assertEquals("", saved.get(InsuranceDataTag.INSURANCE_POLICY_NUMBER));

        // A second import with another number; cancel must leave the policy number empty, as the
        // travel book import did not fill it.
        insurer.enqueue(new MockResponse().setBody(POLICY_JSON.replace("ERV-4711", "ERV-9999")));
        chooseTarget(openWithImport("/policy/9999").get(), R.id.import_cancel_button);
        assertEquals("", new InsurancePolicyAccess().get(InsuranceDataTag.INSURANCE_POLICY_NUMBER));
    }

    @Test
    public void aFailedImportIsReportedAndNothingIsAsked() throws Exception {
        // The insurer answers 404, so there is no policy to offer.
        insurer.enqueue(new MockResponse().setResponseCode(404));
        InsurancePolicyErvAt policyScreen = openWithImport("/policy/0000").get();
        LbsTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(policyScreen.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        // No selection dialog may have been requested after the failure.
        assertEquals(null, shadowOf(policyScreen).getNextStartedActivityForResult());
    }

    @Test
    public void aFieldIsEditedThroughItsDialog() {
        // Opened without an import link, so no request is made.
        InsurancePolicyErvAt policyScreen = Robolectric.buildActivity(InsurancePolicyErvAt.class).setup().get();
        View surname = policyScreen.findViewById(R.id.insurancePolicyUserSurname);
        // A single ACTION_UP at the view's origin is enough to open the field's edit dialog.
        surname.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        EditText input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText);
        // Padded with spaces; both the view and the saved value are expected trimmed to "Berger".
        input.setText("  Berger ");
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Berger", shown(policyScreen, R.id.insurancePolicyUserSurname));
        assertEquals("Berger", new InsurancePolicyAccess().get(InsuranceDataTag.INSURANCE_USER_SURNAME));
    }

    @Test
    public void aTruncatedSavedPolicyKeepsWhatWasReadBeforeTheBreak() throws Exception {
        // The two puts write insuranceData.xml into the data store, which is then cut below.
        InsurancePolicyAccess insurance = new InsurancePolicyAccess();
        insurance.put(InsuranceDataTag.INSURANCE_USER_SURNAME.tagKeyString, "Berger");
        insurance.put(InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString, "ERV-4711");
        // the saved file ends within the end tag of the policy number, as a save that was cut short leaves it
        Path file = new File(AndroidTaskProvider.getDataStorePath(), "insuranceData.xml").toPath();
        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Keeps the text up to and including "</" of the policy number's end tag, so the surname
        // element before it is complete.
        Files.write(file, xml.substring(0, xml.indexOf("</insurance_number>") + 2).getBytes(StandardCharsets.UTF_8));

        // Read on another thread with a 10-second bound, so a read that never returns fails the
        // test instead of hanging it.
        InsurancePolicyAccess saved = CompletableFuture.supplyAsync(InsurancePolicyAccess::new).get(10, TimeUnit.SECONDS);
        assertEquals("Berger", saved.get(InsuranceDataTag.INSURANCE_USER_SURNAME));
    }

    @Test
    public void onlyHttpLinksToAPolicyArePolicyQrCodes() {
        // Only an https link with a policy path counts; a trip path, an ftp link and null are all
        // rejected.
        assertTrue(InsurancePolicyErvAt.isPolicyQrCode("https://app.travel-insurer.example/policy/4711"));
        assertEquals(false, InsurancePolicyErvAt.isPolicyQrCode("https://app.travel-insurer.example/trip/4711"));
        assertEquals(false, InsurancePolicyErvAt.isPolicyQrCode("ftp://app.travel-insurer.example/policy/4711"));
        assertEquals(false, InsurancePolicyErvAt.isPolicyQrCode(null));
    }
}
