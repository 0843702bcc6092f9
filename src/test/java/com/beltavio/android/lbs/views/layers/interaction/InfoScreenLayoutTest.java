package com.beltavio.android.lbs.views.layers.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The info screen of a place: its description, links, share and notes. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenLayoutTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    @Before
    public void showTheEspressoBar() throws Exception {
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class);
        app = controller.get();
        ObjectOfInterest espressoBar = ObjectOfInterest.getInstance(PoiCategory.getInstance(13));
        app.getViewController().setInfoScreenVisibility(true, espressoBar);
        BackendTestHost.waitFor(app, () -> "Espresso Bar".equals(text(R.id.descriptionHeadlineText)));
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    private String text(int id) {
        TextView view = app.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void sharingSendsTheShareLinkWithItsLabel() {
        app.findViewById(R.id.btnShareWebPoi).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Sharehttps://www.espresso.example/share", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTextNoteIsKeptWithThePlace() throws Exception {
        app.findViewById(R.id.btnTakeNoteFrame).performClick();
        EditText note = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText);
        note.setText("Try the cake");
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        ExpandableListView notes = app.findViewById(R.id.notesViewListView);
        BackendTestHost.waitFor(app, () -> notes.getAdapter().getCount() == 1);
        TextView shown = notes.getAdapter().getView(0, null, notes).findViewById(R.id.noteTextView);
        assertTrue(shown.getText().toString().contains("Try the cake"));
    }

    @Test
    public void theWebLinkOfThePlaceOpensInTheBrowser() throws Exception {
        app.findViewById(R.id.btnShowExternalLinksView).performClick();
        MediaGalleryOverlay gallery = app.findViewById(R.id.galleryOverlay);
        TextView link = gallery.findViewById(R.id.imageDescription);
        BackendTestHost.waitFor(app, () -> link.getText().length() > 0);
        // the link shown under the page is followed with a tap
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        spans[0].onClick(link);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.espresso.example", browser.getDataString());
    }

    @Test
    public void withoutAWayNetworkThereIsNoRoute() {
        app.getViewController().getNotesController().findViewById(R.id.poiButtonBarBase).findViewById(R.id.poiActionRouteTo).performClick();
        assertEquals(app.getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
    }
}
