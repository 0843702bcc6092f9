/*
 * Tests the activity that asks for a single Android permission and finishes with boolean extras
 * describing the outcome. Each test builds a plain caller activity and app data, then creates the
 * request screen through PermissionRequestActivity.createIntent with or without a rationale and a
 * settings offer. The system's answer is simulated by calling onRequestPermissionsResult with the
 * request code the shadow recorded. The result intent's extras and result code are then checked,
 * and dialogs are answered through LbsTestSupport.pressDialogButton.
 */
package com.beltavio.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.LbsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The single-permission request screen: granted, denied, with a rationale, and the way to the settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    private Activity caller;

    @Before
    public void startTheApp() {
        // Resets process-wide state first, so earlier tests' dialogs or permissions do not leak
        // into this one.
        LbsTestSupport.freshProcess();
        // A bare activity serves only as the context that createIntent and the app data setup
        // need.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidTaskProvider.setupAppData(caller, "LBS", "LBS", "", "0", "0", "0", "0");
    }

    private ActivityController<PermissionRequestActivity> request(boolean alwaysShowRational, boolean goToSettings) {
        // The two null arguments are passed as they stand. Only the permission, its label, its
        // rationale and the two flags vary between tests.
        Intent intent = PermissionRequestActivity.createIntent(caller, Manifest.permission.CAMERA,
                "Camera", "The camera takes the photos of your notes.", alwaysShowRational, null, null, goToSettings);
        // setup() runs create, start and resume, so by the time get() returns, the screen has
        // already asked the system or shown its rationale.
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup();
    }

    private static boolean extra(Activity finished, PermissionRequestActivity.Extra extra) {
        // A missing extra reads as false, so assertFalse on an extra also passes when the activity
        // never set it.
        return shadowOf(finished).getResultIntent().getBooleanExtra(extra.name, false);
    }

    @Test
    public void anAlreadyGrantedPermissionIsReportedAtOnce() {
        // The permission is granted before the screen starts, so it must finish during setup
        // without recording any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequestActivity screen = request(false, false).get();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(extra(screen, PermissionRequestActivity.Extra.PERMISSION_GRANTED));
    }

    @Test
    public void aDeniedPermissionIsReportedAsNotGranted() {
        PermissionRequestActivity screen = request(false, false).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // Calling the callback directly with the recorded request code stands in for the system's
        // permission dialog.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(extra(screen, PermissionRequestActivity.Extra.PERMISSION_GRANTED));
        // No rationale was requested here, so the rationale flag must stay false.
        assertFalse(extra(screen, PermissionRequestActivity.Extra.RATIONAL_PRESENTED));
    }

    @Test
    public void theRationaleComesFirstAndItsCancelDenies() {
        PermissionRequestActivity screen = request(true, false).get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The camera takes the photos of your notes.", shadowOf(rationale).getMessage().toString());
        // While the rationale dialog is open, no system request has been made yet.
        assertEquals(null, shadowOf(screen).getLastRequestedPermission());

        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(screen.isFinishing());
        assertTrue(extra(screen, PermissionRequestActivity.Extra.RATIONAL_PRESENTED));
        assertFalse(extra(screen, PermissionRequestActivity.Extra.PERMISSION_GRANTED));
    }

    @Test
    public void theRationaleLeftWithTheBackKeyDenies() {
        PermissionRequestActivity screen = request(true, false).get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // Leaving the dialog with back only queues its callbacks, and idling the main looper runs
        // them so the screen can finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(extra(screen, PermissionRequestActivity.Extra.RATIONAL_PRESENTED));
        assertFalse(extra(screen, PermissionRequestActivity.Extra.PERMISSION_GRANTED));
    }

    @Test
    public void theRationalesOkAsksTheSystem() {
        PermissionRequestActivity screen = request(true, false).get();
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive rationale button is what triggers the system request that is answered
        // below.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();

        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(extra(screen, PermissionRequestActivity.Extra.PERMISSION_GRANTED));
        assertTrue(extra(screen, PermissionRequestActivity.Extra.RATIONAL_PRESENTED));
    }

    @Test
    public void anAnswerWithoutTheUserOffersTheSettings() {
        ActivityController<PermissionRequestActivity> controller = request(false, true);
        PermissionRequestActivity screen = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // an answer within a second comes from the system: the user suppressed the request before
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // With the settings offer enabled, a denial that the test delivers instantly does not end
        // the screen.
        assertFalse(screen.isFinishing());

        // The pause and resume cycle brings up the settings dialog, whose positive button then
        // opens the app's details settings for a result.
        controller.pause().resume();
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aRequestWithoutPermissionEndsWithAnError() throws Exception {
        // The intent carries no permission extras, which is the error case.
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class,
                new Intent(caller, PermissionRequestActivity.class)).setup().get();
        // The error dialog may appear after setup returns, so the test polls for it.
        LbsTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        // Unlike every other outcome, which reports RESULT_OK, an error reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(extra(screen, PermissionRequestActivity.Extra.ERROR_OCCURRED));
    }
}
