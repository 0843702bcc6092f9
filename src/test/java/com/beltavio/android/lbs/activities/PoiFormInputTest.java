/*
 * Runs the form screen of the Book Shop from start to send under Robolectric. The setup stores the
 * form definition from the visit-report.xml resource as a file linked to poi 24, opens the Book
 * Shop's info screen and waits for its headline. Each test then starts a new form from that
 * screen. One test fills the text, answers the location picker and the camera with faked results,
 * and checks that sending hands the stored instance, with the photo's exact bytes, to the upload
 * screen. The other checks that an empty required text stops sending and shows an error dialog. No
 * started activity really runs: each one is read back from the shadow's queue and, where needed,
 * built by hand.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiFormField;
import com.beltavio.form.Fields;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** A form of a place: filled (a text, a location picked, a photo taken), saved and sent. */
@RunWith(RobolectricTestRunner.class)
public class PoiFormInputTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    /**
     * Reads the whole resource found beside this class. getResourceAsStream returns null for a
     * missing resource, so a missing file fails the setup with a NullPointerException inside the
     * try.
     */
    static byte[] visitReport() throws Exception {
        try (InputStream in = PoiFormInputTest.class.getResourceAsStream("visit-report.xml")) {
            return in.readAllBytes();
        }
    }

    @Before
    public void showTheBookShopWithItsForm() throws Exception {
        // Every statement that contains a '?' is followed by an Object[] whose values fill its
        // placeholders in order. Here the form's bytes go into file_store row 70, and row 71 links
        // that file to poi 24.
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class,
                "INSERT INTO file_store (id, label, description, file, mime_type, md5sum) VALUES (70, 'Visit report', 'report', ?, 8, '0')",
                new Object[] {visitReport()},
                "INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES (71, 24, 70, 5, 1)");
        app = controller.get();
        // Opens the info screen directly. The wait below lets the new-form button be clicked only
        // once the headline reads "Book Shop", so the form belongs to that place.
        app.getViewController().setInfoScreenVisibility(true, ObjectOfInterest.getInstance(PoiCategory.getInstance(14)));
        BackendTestHost.waitFor(app, () -> "Book Shop".equals(((TextView) app.findViewById(R.id.descriptionHeadlineText)).getText().toString()));
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    /** The form screen that the info screen's "start a new form" opens. */
    private PoiFormInput startANewForm() throws Exception {
        // The click does not run the form screen, it only records the intent. The intent is taken
        // from the queue of activities started for a result, and setup() then creates, starts and
        // resumes the activity.
        app.findViewById(R.id.newFormBtnPanel).performClick();
        Intent formIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        PoiFormInput form = Robolectric.buildActivity(PoiFormInput.class, formIntent).setup().get();
        // The fields may not exist yet when setup returns, so no field is touched until the
        // location picker is present.
        BackendTestHost.waitFor(form, () -> form.findViewById(R.id.locationPicker) != null);
        return form;
    }

    @Test
    public void aFormIsFilledWithAPickedLocationAndAPhotoAndSent() throws Exception {
        PoiFormInput form = startANewForm();
        // The headline is the place label followed by " - edit form".
        assertEquals("Book Shop - edit form", ((TextView) form.findViewById(R.id.headlinePoiLabel)).getText().toString());
        ((TextView) form.findViewById(R.id.textInput)).setText("A rare map");
        // the entry is taken once the typing has paused for 300 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // The picker must be a LocationDataPickerActivity. The test then plays its part and
        // answers through receiveResult with the same intent the form started, so the form can
        // match the answer to its request.
        form.findViewById(R.id.locationPicker).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(LocationDataPickerActivity.class.getName(), picker.getComponent().getClassName());
        Location here = new Location("gps");
        here.setLatitude(47.0707123);
        here.setLongitude(15.4395);
        // The location travels under the extra name that LocationDataPickerActivity.Extra.LOCATION
        // defines, which is the name the form reads.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(LocationDataPickerActivity.Extra.LOCATION.name, here));
        // R.id.textInput occurs in more than one row, and findViewById on the form returns the
        // text field filled above. The location's own text view is therefore looked up within the
        // picker's parent row.
        TextView where = ((ViewGroup) form.findViewById(R.id.locationPicker).getParent()).findViewById(R.id.textInput);
        // The display rounds the coordinates: 47.0707123 appears as 47.07071, while 15.4395 is
        // unchanged. The assertion message carries the actual text if the check fails.
        assertTrue(where.getText().toString(), where.getText().toString().contains("47.07071, 15.4395"));

        // a camera app, allowed to be used, writes the photo where the form tells it to
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager can resolve a
        // camera. The package and class names can be anything, because nothing is launched.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Take";
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        form.findViewById(R.id.setBinaryFile).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to JPEG at quality 90 yields a small, valid photo, and its
        // bytes are kept for the final comparison.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        // Writes the photo to the Uri the form put in EXTRA_OUTPUT. The result then comes back
        // with a null data intent, as a camera's does when it was given an output location.
        try (OutputStream out = form.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo.toByteArray());
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        View photoFrame = form.findViewById(R.id.binaryFileFrame);
        // The photo frame is only enabled and visible once the form has taken in the file, which
        // may need more than one pass of the loop.
        BackendTestHost.waitFor(form, () -> photoFrame.isEnabled() && photoFrame.getVisibility() == View.VISIBLE);

        // With the required text filled, the state indicator sends the form, and sending starts
        // FormSpaceManagement.
        form.findViewById(R.id.formStateActionIndicator).performClick();
        Intent send = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(FormSpaceManagement.class.getName(), send.getComponent().getClassName());
        ObjectOfInterest bookShop = ObjectOfInterest.getInstance(PoiCategory.getInstance(14));
        // The instance is read back from the place's stored form instances. Its first entry is the
        // instance just filled, because the setup gave this place no other.
        PoiForm sent = bookShop.getPoiFormInstances(false).get(0);
        // The upload screen gets exactly one id, this instance's, under the
        // poi_form_instances_ids_to_upload extra.
        assertEquals(List.of(sent.getFormInstanceIdString()), send.getStringArrayListExtra("poi_form_instances_ids_to_upload"));
        // The stored file of the first binary field must match the written bytes one for one, so
        // any re-encoding or scaling on save fails the test.
        File sentPhoto = PoiFormField.getBinaryFieldFile((Fields.BinaryType) sent.getBinaryPoiFormFields().get(0), sent.getPoiFormInstanceDataStore());
        assertArrayEquals(photo.toByteArray(), Files.readAllBytes(sentPhoto.toPath()));
    }

    @Test
    public void aFormWithoutItsRequiredTextIsNotSent() throws Exception {
        PoiFormInput form = startANewForm();
        // Sends at once, with the required text still empty.
        form.findViewById(R.id.formStateActionIndicator).performClick();

        // The refusal shows as an alert dialog titled error_sending.
        assertEquals(form.getString(R.string.error_sending), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No activity is started, so nothing reaches the upload screen.
        assertEquals(null, shadowOf(form).getNextStartedActivityForResult());
    }
}
