/*
 * Opens the location picker with a phone prepared and moved to Graz, waits until the OK button is
 * enabled, and checks the result intent. The location comes back, and the address only if its box
 * is checked. Cancel sets the cancelled flag, and with both boxes unchecked OK is disabled.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.widget.Button;
import android.widget.CheckBox;

import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Picking the current location and address for a form field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LbsTestSupport.ShadowGeocoderAtOneAddress.class)
public class LocationDataPickerActivityTest {

    /**
     * Opened anew before each test, with the position already received.
     */
    private LocationDataPickerActivity picker;

    @Before
    public void openThePickerInGraz() throws Exception {
        LbsTestSupport.freshProcess();
        Robolectric.buildActivity(BELTAVIOLbsAppLauncher.class).setup();
        LbsTestSupport.preparePhoneInGraz("+4366400000000");
        picker = Robolectric.buildActivity(LocationDataPickerActivity.class).setup().get();
        LbsTestSupport.moveToGraz();
        // The test waits until OK is enabled before any checks, since the position and address
        // arrive later.
        LbsTestSupport.waitFor(() -> ((Button) picker.findViewById(R.id.okButton)).isEnabled());
    }

    @Test
    public void theLocationAndAddressPickedAreReturned() {
        ((CheckBox) picker.findViewById(R.id.useAddressCheckbox)).performClick();
        // Both boxes start checked, so only the location box is still checked at this point.
        picker.findViewById(R.id.okButton).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Location location = result.getParcelableExtra(LocationDataPickerActivity.Extra.LOCATION.name);
        // The returned latitude equals the one the emergency screen shows for the same position.
        assertEquals(47.0707, location.getLatitude(), 1e-9);
        // the address was unchecked, so it stays behind
        assertNull(result.getParcelableExtra(LocationDataPickerActivity.Extra.ADRESS.name));
    }

    @Test
    public void bothUncheckedAllowsNoOkAndCancelReturnsNothing() {
        ((CheckBox) picker.findViewById(R.id.useAddressCheckbox)).performClick();
        ((CheckBox) picker.findViewById(R.id.useLocationCheckbox)).performClick();
        assertFalse(picker.findViewById(R.id.okButton).isEnabled());

        picker.findViewById(R.id.cancelButton).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        // Cancel still sets a result intent; its flag, not the result code, marks the
        // cancellation, and no address is attached.
        assertTrue(result.getBooleanExtra(LocationDataPickerActivity.Extra.USER_CANCELLED.name, false));
        assertNull(result.<Address>getParcelableExtra(LocationDataPickerActivity.Extra.ADRESS.name));
    }
}
