/*
 * Runs the health counselling screen with a stored given name, a prepared phone and a position in
 * Graz. As on the emergency screen, confirming the call first starts the SMS for a result, and the
 * dial follows only when that result is OK. With airplane mode on, the button instead offers the
 * settings through a dialog.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Health counselling: the SMS with position and address, then the call to the counselling service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LbsTestSupport.ShadowGeocoderAtOneAddress.class)
public class InsuredHealthCounselingTest {

    /**
     * Opened anew before each test, with the first address line already filled.
     */
    private InsuredHealthCounseling counselling;

    @Before
    public void openTheCounsellingScreenInGraz() throws Exception {
        LbsTestSupport.freshProcess();
        Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
        // Only the given name is stored, so the SMS carries --- where the policy number and
        // surname would go.
        new InsurancePolicyAccess().put(InsuranceDataTag.INSURANCE_USER_GIVEN_NAME.tagKeyString, "Anna");
        LbsTestSupport.preparePhoneInGraz(AndroidTaskProvider.getString(R.string.health_counseling_sms_number));

        counselling = Robolectric.buildActivity(InsuredHealthCounseling.class).setup().get();
        LbsTestSupport.moveToGraz();
        // Waits for the address lookup that follows the position, since the SMS text includes that
        // address.
        LbsTestSupport.waitFor(() -> ((TextView) counselling.findViewById(R.id.addressTextLine1)).getText().length() > 0);
    }

    @Test
    public void theCounsellingCallFollowsItsSms() {
        assertEquals("Anna", ((TextView) counselling.findViewById(R.id.insurancePolicyUserGivenName)).getText().toString());
        counselling.findViewById(R.id.healthCounselingCallButton).performClick();
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity shadow = shadowOf(counselling);
        ShadowActivity.IntentForResult sms = shadow.getNextStartedActivityForResult();
        String text = sms.intent.getStringExtra("sms_body");
        // The fields are in the same order as in the emergency SMS but start with HC; the given
        // name takes the field after the surname's.
        assertTrue(text, text.startsWith("HC;---;---;47.0707;15.4395;---;Anna;13;Hauptplatz 1"));

        shadow.receiveResult(sms.intent, Activity.RESULT_OK, null);
        // Once the SMS returns OK, the counselling number is dialled and not the emergency one.
        assertEquals("tel:+4315000001", shadow.getNextStartedActivityForResult().intent.getData().toString());
    }

    @Test
    public void inAirplaneModeTheSettingsAreOfferedInsteadOfTheCall() {
        // Airplane mode is read from the global settings when the button is pressed.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        counselling.findViewById(R.id.healthCounselingCallButton).performClick();
        assertEquals(counselling.getString(R.string.airplane_mode_is_on), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The positive button of the airplane-mode dialog opens the settings rather than placing a
        // call.
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // no app shows the airplane mode setting alone here, so the settings open
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(counselling).getNextStartedActivityForResult().intent.getAction());
    }
}
