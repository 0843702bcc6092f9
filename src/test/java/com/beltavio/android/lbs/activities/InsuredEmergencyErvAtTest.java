/*
 * Runs the emergency screen with a stored policy number and surname, a prepared phone, and a
 * position moved to Graz whose address comes from a shadow geocoder. Pressing the call button and
 * confirming first starts an SMS for a result. Only when that result comes back does the screen
 * start the dial intent. Other tests cover a missing SMS app, where the dial starts at once, and
 * an absent SIM, where only a dialog appears. A last test covers the launcher starting the screen
 * again after an SMS start recorded in the preferences.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;
import com.beltavio.android.lbs.insurance.SmsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The emergency screen of the insured: position and address shown, then the SMS with them and the call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LbsTestSupport.ShadowGeocoderAtOneAddress.class)
public class InsuredEmergencyErvAtTest {

    /**
     * Opened anew before each test; every test begins with the address already resolved.
     */
    private InsuredEmergencyErvAt emergency;

    @Before
    public void openTheEmergencyScreenInGraz() throws Exception {
        LbsTestSupport.freshProcess();
        // The launcher runs first so that the app's data store exists before the policy values are
        // written.
        Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
        InsurancePolicyAccess insurance = new InsurancePolicyAccess();
        insurance.put(InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString, "ERV-4711");
        insurance.put(InsuranceDataTag.INSURANCE_USER_SURNAME.tagKeyString, "Berger");
        // The phone is prepared for the emergency SMS number read from resources, the same number
        // the missing-SMS-app test builds its intent with.
        LbsTestSupport.preparePhoneInGraz(AndroidTaskProvider.getString(R.string.insurance_emergency_sms_number));

        emergency = Robolectric.buildActivity(InsuredEmergencyErvAt.class).setup().get();
        LbsTestSupport.moveToGraz();
        // The address is looked up after the position arrives, so setup waits until the second
        // address line is filled and every test can rely on it.
        LbsTestSupport.waitFor(() -> ((TextView) emergency.findViewById(R.id.addressTextLine2)).getText().length() > 0);
    }

    @Test
    public void theCallFollowsTheSmsWithPositionAddressAndPolicy() throws Exception {
        assertEquals("47.07070°", ((TextView) emergency.findViewById(R.id.latitude)).getText().toString());
        assertEquals("8010 Graz", ((TextView) emergency.findViewById(R.id.addressTextLine2)).getText().toString());

        emergency.findViewById(R.id.emergencyCallButton).performClick();
        // The call first has to be confirmed in a dialog; the positive button goes on.
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity shadow = shadowOf(emergency);
        ShadowActivity.IntentForResult sms = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        // Spaces are removed before comparing, so the check does not depend on how the number is
        // spaced in its resource.
        assertEquals("smsto:+4366400000000", sms.intent.getData().toString().replace(" ", ""));
        String text = sms.intent.getStringExtra("sms_body");
        // The body holds semicolon-separated fields: the policy number, the latitude as shown on
        // screen, the surname, and last the address with its lines joined by commas.
        assertTrue(text, text.startsWith("ERV;ERV-4711;---;47.0707;15.4395;Berger;---;13;"));
        assertTrue(text, text.endsWith("Hauptplatz 1,8010 Graz,Austria"));

        // Returning RESULT_OK for the SMS is what makes the screen go on to the dial intent.
        shadow.receiveResult(sms.intent, Activity.RESULT_OK, null);
        Intent call = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+4315000000", call.getData().toString());
    }

    @Test
    public void withoutAnSmsAppTheCallIsStartedAtOnce() {
        // Removes the app that answers the SMS intent, so starting the SMS would find no handler.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                SmsUtil.createSendSmsIntent(AndroidTaskProvider.getString(R.string.insurance_emergency_sms_number), ""), "sms.app");

        emergency.findViewById(R.id.emergencyCallButton).performClick();
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent call = shadowOf(emergency).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+4315000000", call.getData().toString());
    }

    @Test
    public void withoutASimCardNoCallIsOffered() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // An absent SIM is checked when the button is pressed, and a different dialog appears
        // instead of the confirmation.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);

        emergency.findViewById(R.id.emergencyCallButton).performClick();

        assertEquals(emergency.getString(R.string.emergency_call_not_possible),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(emergency).getNextStartedActivityForResult());
    }

    @Test
    public void theLauncherTakesUpACallLeftAfterTheSms() {
        // Recording now as the time of the last emergency SMS start makes the launcher, on setup,
        // start the emergency screen again, so the call that follows the SMS is not lost.
        AndroidTaskProvider.getPreferences().setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_EMERGENCY_TIMESTAMP, System.currentTimeMillis());
        BELTAVIOLbsAppLauncher launcher = Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup().get();

        Intent restarted = shadowOf(launcher).getNextStartedActivity();
        assertEquals(InsuredEmergencyErvAt.class.getName(), restarted.getComponent().getClassName());
    }
}
