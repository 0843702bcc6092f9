/*
 * Runs the splash screen's start sequence. If the terms are not yet accepted, it starts the terms
 * screen; once they are accepted, it goes on to the launcher, or to GenericLbsApp when the
 * internal-database-only setting is on. A link in the launching intent is passed on to the
 * launcher only when it is a policy QR link. The permission answers decide whether the app stays
 * open. Each test reads the next started intent and feeds results back by hand.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.permission.PermissionRequestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;

/** The app's start: terms of use, permission answers, then the launcher or the map app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSplashscreenTest {

    @Before
    public void freshProcess() {
        LbsTestSupport.freshProcess();
    }

    @After
    public void resetGeneralPrefs() {
        // Removed after every test, since only one test sets it and the others expect the
        // launcher.
        PrefsRepository.getPrefs("General").remove("allow_internal_db_only_app");
    }

    private static ActivityController<LaunchSplashscreen> start(Intent intent, boolean termsAccepted) {
        // Only create runs before the preference is written, so the later start and resume see the
        // terms flag the test chose.
        ActivityController<LaunchSplashscreen> splash = Robolectric.buildActivity(LaunchSplashscreen.class, intent).create();
        AndroidTaskProvider.getPreferences().setBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, termsAccepted);
        return splash.start().postCreate(null).resume().visible();
    }

    private static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Returns the next started intent and also discards the next one started for a result, so
        // the two queues stay in step for later calls.
        Intent intent = shadow.getNextStartedActivity();
        shadow.getNextStartedActivityForResult();
        return intent;
    }

    @Test
    public void acceptedTermsOfUseLeadToTheLauncher() throws Exception {
        ActivityController<LaunchSplashscreen> splash = start(new Intent(), false);
        Intent terms = nextStarted(splash.get());
        assertEquals(AppTermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen gets the name of an asset file; opening it and reading a first byte
        // shows the asset exists and is not empty.
        String termsAsset = terms.getStringExtra("terms_asset_filename_intent_extra_key");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(termsAsset)) {
            assertTrue(in.read() > 0);
        }

        // RESULT_OK from the terms screen counts as acceptance.
        shadowOf(splash.get()).receiveResult(terms, Activity.RESULT_OK, null);
        // A pause and a resume make the splash carry on with its start after the result.
        splash.pause().resume();
        LbsTestSupport.waitFor(() -> splash.get().isFinishing());

        assertTrue(AndroidTaskProvider.getPreferences().getBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, false));
        assertEquals(BELTAVIOLbsAppLauncher.class.getName(), nextStarted(splash.get()).getComponent().getClassName());
    }

    @Test
    public void declinedTermsOfUseCloseTheApp() {
        ActivityController<LaunchSplashscreen> splash = start(new Intent(), false);
        Intent terms = nextStarted(splash.get());

        shadowOf(splash.get()).receiveResult(terms, Activity.RESULT_CANCELED, null);

        assertTrue(splash.get().isFinishing());
        assertFalse(AndroidTaskProvider.getPreferences().getBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, true));
        assertNull(nextStarted(splash.get()));
    }

    @Test
    public void aPolicyQrLinkIsHandedToTheLauncherAndOtherLinksAreNot() throws Exception {
        String policyUrl = "https://app.travel-insurer.example/policy/4711";
        // The terms are already accepted here, so the splash goes straight on and the link alone
        // decides the extra.
        ActivityController<LaunchSplashscreen> splash = start(new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)), true);
        LbsTestSupport.waitFor(() -> splash.get().isFinishing());
        assertEquals(policyUrl, nextStarted(splash.get()).getStringExtra("InsurancePolicyErvAt.data_import_url"));

        ActivityController<LaunchSplashscreen> other = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.beltavio.example/x")), true);
        LbsTestSupport.waitFor(() -> other.get().isFinishing());
        // A link of another form still leads on, but without the import extra.
        assertFalse(nextStarted(other.get()).hasExtra("InsurancePolicyErvAt.data_import_url"));
    }

    @Test
    public void anInternalDatabaseOnlyAppSkipsTheLauncher() throws Exception {
        // Built step by step without postCreate; both the terms flag and the
        // internal-database-only setting are written before start.
        ActivityController<LaunchSplashscreen> splash = Robolectric.buildActivity(LaunchSplashscreen.class).create();
        AndroidTaskProvider.getPreferences().setBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, true);
        PrefsRepository.getPrefs("General").put("allow_internal_db_only_app", true);
        splash.start().resume();
        LbsTestSupport.waitFor(() -> splash.get().isFinishing());

        assertEquals(GenericLbsApp.class.getName(), nextStarted(splash.get()).getComponent().getClassName());
    }

    @Test
    public void aRefusedStoragePermissionClosesTheAppOnceTheRationaleWasShown() {
        ActivityController<LaunchSplashscreen> splash = start(new Intent(), true);
        // Both extras come from the permission screen's answer; a refusal closes the app only when
        // the rationale flag is true.
        Intent refused = new Intent()
                .putExtra(PermissionRequestActivity.Extra.PERMISSION_GRANTED.name, false)
                .putExtra(PermissionRequestActivity.Extra.RATIONAL_PRESENTED.name, false);
        // a first plain refusal leaves the app open, so that the next resume asks again
        splash.get().onActivityResult(BELTAVIOBackend.ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE, Activity.RESULT_OK, refused);
        assertFalse(splash.get().isFinishing());

        // The same refusal, now with the rationale marked as shown, finishes the splash.
        refused.putExtra(PermissionRequestActivity.Extra.RATIONAL_PRESENTED.name, true);
        splash.get().onActivityResult(BELTAVIOBackend.ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE, Activity.RESULT_OK, refused);
        assertTrue(splash.get().isFinishing());
    }
}
