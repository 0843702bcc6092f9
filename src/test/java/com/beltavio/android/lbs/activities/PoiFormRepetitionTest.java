/*
 * Checks that a form whose first field repeats can take several entries. The form definition from
 * guest-list.xml is linked to poi 24, the Book Shop's new form is opened, and two entries are
 * added and typed in one after the other. Sending then reaches FormSpaceManagement, and the sent
 * instance's form XML is parsed back to find both values in the order they were added. The campus
 * is opened inside the test rather than in a setup method, and the field lets the after-method
 * close it.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import com.beltavio.form.FormBuilder;
import com.beltavio.form.Fields;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/** A form whose repeating element gets its entries through "add". */
@RunWith(RobolectricTestRunner.class)
public class PoiFormRepetitionTest {

    private ActivityController<GenericLbsApp> controller;

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    @Test
    public void twoAddedInstancesAreFilledAndSent() throws Exception {
        // getResourceAsStream returns null for a missing resource, which fails the test before the
        // campus opens.
        byte[] guestList;
        try (InputStream in = getClass().getResourceAsStream("guest-list.xml")) {
            guestList = in.readAllBytes();
        }
        // The guest list goes into the file_store row through the '?' placeholder, and row 71
        // links it to poi 24.
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class,
                "INSERT INTO file_store (id, label, description, file, mime_type, md5sum) VALUES (70, 'Guest list', 'guests', ?, 8, '0')",
                new Object[] {guestList},
                "INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES (71, 24, 70, 5, 1)");
        GenericLbsApp app = controller.get();
        ObjectOfInterest bookShop = ObjectOfInterest.getInstance(PoiCategory.getInstance(14));
        app.getViewController().setInfoScreenVisibility(true, bookShop);
        BackendTestHost.waitFor(app, () -> "Book Shop".equals(((TextView) app.findViewById(R.id.descriptionHeadlineText)).getText().toString()));
        app.findViewById(R.id.newFormBtnPanel).performClick();
        // The form screen is built from the intent the new-form button recorded, with setup()
        // running its lifecycle up to resumed.
        PoiFormInput form = Robolectric.buildActivity(PoiFormInput.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        // The add button may not exist right after setup, so the test waits for it before the
        // first click.
        BackendTestHost.waitFor(form, () -> form.findViewById(R.id.addRepetitionInstanceFrame) != null);

        // Each click on add appends one child to this container, so the newest entry is always the
        // last child.
        ViewGroup instances = form.findViewById(R.id.repetionInstancesStub);
        for (String guest : new String[] {"Ada", "Grace"}) {
            form.findViewById(R.id.addRepetitionInstanceFrame).performClick();
            // The count is read right after the click and kept in a local so the lambda can use
            // it. If the container starts empty, Ada's click gives 1 and child 0, and Grace's
            // gives 2 and child 1.
            int added = instances.getChildCount();
            // The new row's text field can appear later than its row, so the test waits for it
            // before typing.
            BackendTestHost.waitFor(form, () -> instances.getChildAt(added - 1).findViewById(R.id.textInput) != null);
            ((TextView) instances.getChildAt(added - 1).findViewById(R.id.textInput)).setText(guest);
            // the entry is taken once the typing has paused for 300 ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }

        form.findViewById(R.id.formStateActionIndicator).performClick();
        Intent send = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(FormSpaceManagement.class.getName(), send.getComponent().getClassName());
        // The first stored instance of the place is the one just sent, since the place had none
        // before.
        PoiForm sent = bookShop.getPoiFormInstances(false).get(0);
        // The user's values live in the instance's form XML file. Parsing it and casting the first
        // field to RepetitionElementType yields the added entries in order.
        Fields.RepetitionElementType guests = (Fields.RepetitionElementType) FormBuilder.parseFormXml(sent.getFormXmlFile()).getFields().get(0);
        assertEquals(2, guests.getInstances().size());
        assertEquals("Ada", ((Fields.TextType) guests.getInstances().get(0)).getUserValue());
        assertEquals("Grace", ((Fields.TextType) guests.getInstances().get(1)).getUserValue());
    }
}
