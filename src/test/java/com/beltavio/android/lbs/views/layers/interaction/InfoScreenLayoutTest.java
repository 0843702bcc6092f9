/*
 * Robolectric tests for the info screen of one place, the Espresso Bar: sharing, notes, links,
 * routing, its gallery of files, tags and reading the description aloud. Each test calls
 * `showTheEspressoBar`, which opens the campus with optional extra SQL rows, shows the info screen
 * of category 13's place and waits for its headline. `fileOfTheEspressoBar` and `DESCRIPTION`
 * supply those extra rows, and `firstPage` and `showsThePhoto` inspect gallery pages while
 * `waitFor` polls. Started activities are read back from the activity's shadow, dialogs are
 * answered with `LbsTestSupport.pressDialogButton`, and the media player and speech engine are
 * Robolectric shadows configured inside the tests.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.InfoNote;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The info screen of a place: its description, pictures, documents, tags, links, share, notes and its text read aloud. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenLayoutTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    /** Opens the campus (with the given rows added) and shows the info screen of the Espresso Bar. */
    private void showTheEspressoBar(Object... moreSql) throws Exception {
        // This runs before every campus is opened, ahead of any use of the file provider.
        LbsTestSupport.forgetFileProviderRoots();
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class, moreSql);
        app = controller.get();
        ObjectOfInterest espressoBar = ObjectOfInterest.getInstance(PoiCategory.getInstance(13));
        app.getViewController().setInfoScreenVisibility(true, espressoBar);
        // Waiting for the headline makes sure the screen has filled in before a test touches its
        // buttons.
        BackendTestHost.waitFor(app, () -> "Espresso Bar".equals(text(R.id.descriptionHeadlineText)));
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    private String text(int id) {
        TextView view = app.findViewById(id);
        // Returns null for a view absent from the layout, so the `equals` check in the wait stays
        // false instead of throwing.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void sharingSendsTheShareLinkWithItsLabel() throws Exception {
        showTheEspressoBar();
        app.findViewById(R.id.btnShareWebPoi).performClick();

        // The app starts a chooser, and the actual send intent is inside its `EXTRA_INTENT`.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The label "Share" is joined directly to the link, with no separator.
        assertEquals("Sharehttps://www.espresso.example/share", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTextNoteIsKeptWithThePlace() throws Exception {
        showTheEspressoBar();
        app.findViewById(R.id.btnTakeNoteFrame).performClick();
        EditText note = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText);
        note.setText("Try the cake");
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        ExpandableListView notes = app.findViewById(R.id.notesViewListView);
        // The note list shows one row once the confirmed note is saved.
        BackendTestHost.waitFor(app, () -> notes.getAdapter().getCount() == 1);
        TextView shown = notes.getAdapter().getView(0, null, notes).findViewById(R.id.noteTextView);
        assertTrue(shown.getText().toString().contains("Try the cake"));
    }

    @Test
    public void aDocumentNoteWithItsTextIsSharedWithTheDocument() throws Exception {
        showTheEspressoBar();
        // the user picks a document as a note, then writes its text
        File picked = new File(app.getCacheDir(), "menu.pdf");
        // The bytes begin with a PDF header and are 17 long, and that length is used below to
        // confirm the whole file was stored.
        byte[] menu = "%PDF-1.4 the menu".getBytes("UTF-8");
        Files.write(picked.toPath(), menu);
        app.findViewById(R.id.btnTakePdfFrame).performClick();
        // Answers the document picker with a file URI, as the picker would.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ExpandableListView notes = app.findViewById(R.id.notesViewListView);
        // Waits until the single note is a PDF note whose stored file has all 17 bytes.
        BackendTestHost.waitFor(app, () -> notes.getAdapter().getCount() == 1
                && ((InfoNote) notes.getAdapter().getItem(0)).hasPdfNote() && ((InfoNote) notes.getAdapter().getItem(0)).getPdfFile().length() == menu.length);
        // Editing the same note opens a text dialog for it, so the note then holds both the
        // document and text.
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.btnEditNoteFrame).performClick();
        EditText text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputText);
        text.setText("Today's menu");
        LbsTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        BackendTestHost.waitFor(app, () -> ((InfoNote) notes.getAdapter().getItem(0)).hasTextNote());

        notes.getAdapter().getView(0, null, notes).findViewById(R.id.btnShareNoteFrame).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("Today's menu", share.getStringExtra(Intent.EXTRA_TEXT));
        // The shared stream URI is read back through the content resolver and must match the
        // picked bytes exactly.
        try (InputStream sent = app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(menu, sent.readAllBytes());
        }
    }

    @Test
    public void theWebLinkOfThePlaceOpensInTheBrowser() throws Exception {
        showTheEspressoBar();
        // the links are loaded before the share button is shown
        View share = app.findViewById(R.id.btnShareWebPoi);
        // A visible share button signals that the links have loaded.
        BackendTestHost.waitFor(app, () -> share.getVisibility() == View.VISIBLE);
        app.findViewById(R.id.btnShowExternalLinksView).performClick();
        MediaGalleryOverlay gallery = app.findViewById(R.id.galleryOverlay);
        TextView link = gallery.findViewById(R.id.imageDescription);
        BackendTestHost.waitFor(app, () -> link.getText().length() > 0);
        // the link shown under the page is followed with a tap
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        spans[0].onClick(link);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the plain web link, not the share link that was sent earlier.
        assertEquals("http://www.espresso.example", browser.getDataString());
    }

    @Test
    public void withoutAWayNetworkThereIsNoRoute() throws Exception {
        showTheEspressoBar();
        // The route button sits in the notes controller's button bar, and the campus rows give no
        // way network, so a toast is shown instead.
        app.getViewController().getNotesController().findViewById(R.id.poiButtonBarBase).findViewById(R.id.poiActionRouteTo).performClick();
        assertEquals(app.getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
    }

    /** The first page of a gallery (the one it opens on), once the gallery has laid it out. */
    private static ImageView firstPage(MediaGalleryOverlay gallery) {
        ViewGroup pager = gallery.findViewById(R.id.infoScreenImageSwitcher);
        // The pager's first child is a group whose first child is the image, and null until layout
        // lets callers poll with `waitFor`.
        return pager.getChildCount() > 0 ? (ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0) : null;
    }

    /** The page shows the landscape campus photo (the loading and the empty picture are square). */
    private static boolean showsThePhoto(ImageView page) {
        Drawable shown = page == null ? null : page.getDrawable();
        // Width greater than height tells the photo apart from the square placeholders, and a
        // missing page or non-bitmap drawable gives false.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() > ((BitmapDrawable) shown).getBitmap().getHeight();
    }

    /** The rows of a file (MIME type 0: PNG, 4: PDF) in the Espresso Bar's collection of files (file function 3). */
    private static Object[] fileOfTheEspressoBar(String label, int mimeType, byte[] content) {
        // Returns three entries (statement, its three parameters, link statement), so a caller
        // passing this array alone gets it spread as the varargs itself. File id 60 is linked to
        // poi 23 by row 61 with order rank 1.
        return new Object[] {"INSERT INTO file_store (id, label, description, file, mime_type, md5sum) VALUES (60, ?, '', ?, ?, '0')",
            new Object[] {label, content, mimeType},
            "INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES (61, 23, 60, 3, 1)"};
    }

    @Test
    public void aPictureOfThePlaceIsShownAndOpensFullScreen() throws Exception {
        // The relative path resolves against the working directory the tests run in.
        showTheEspressoBar(fileOfTheEspressoBar("Counter", 0, Files.readAllBytes(Paths.get("src/main/db/campus_photo.png"))));
        MediaGalleryOverlay miniGallery = app.findViewById(R.id.miniGallery);
        BackendTestHost.waitFor(app, () -> showsThePhoto(firstPage(miniGallery)));

        // Tapping the mini gallery's page opens the full-screen gallery overlay, which loads the
        // photo again itself.
        firstPage(miniGallery).performClick();
        MediaGalleryOverlay gallery = app.findViewById(R.id.galleryOverlay);
        assertTrue(gallery.isVisible());
        assertEquals("Counter", ((TextView) gallery.findViewById(R.id.imageLabel)).getText().toString());
        BackendTestHost.waitFor(app, () -> showsThePhoto(firstPage(gallery)));
    }

    @Test
    public void anAudioFileThatCannotBeOpenedLeavesItsPageShown() throws Exception {
        showTheEspressoBar(fileOfTheEspressoBar("Jingle", 7, new byte[] {1, 2, 3}));
        // the device cannot open the file, and its player throws when used in a wrong state
        Uri jingle = FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", AndroidTaskProvider.getTemporaryFile("Jingle", "mp3"));
        // Setting that data source on a player throws this exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, jingle), new IOException("cannot open"));
        // EMULATE makes the shadow player throw when it is used in a wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MediaGalleryOverlay miniGallery = app.findViewById(R.id.miniGallery);
        BackendTestHost.waitFor(app, () -> firstPage(miniGallery) != null);

        firstPage(miniGallery).performClick();
        MediaGalleryOverlay gallery = app.findViewById(R.id.galleryOverlay);
        assertTrue(gallery.isVisible());
        // The test passes when the gallery stays open with its label after the failure.
        assertEquals("Jingle", ((TextView) gallery.findViewById(R.id.imageLabel)).getText().toString());
    }

    @Test
    public void aDocumentOfThePlaceOpensInAnotherApp() throws Exception {
        byte[] menu = "%PDF-1.4 the menu".getBytes("UTF-8");
        showTheEspressoBar(fileOfTheEspressoBar("Menu", 4, menu));
        MediaGalleryOverlay miniGallery = app.findViewById(R.id.miniGallery);
        BackendTestHost.waitFor(app, () -> firstPage(miniGallery) != null);
        firstPage(miniGallery).performClick();
        MediaGalleryOverlay gallery = app.findViewById(R.id.galleryOverlay);
        BackendTestHost.waitFor(app, () -> firstPage(gallery) != null);

        firstPage(gallery).performClick();
        // Opening the document also goes through a chooser wrapping the view intent.
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The URI comes from the app's file provider, and reading it must give back the stored
        // bytes.
        assertEquals("com.beltavio.android.lbs.fileProvider", view.getData().getAuthority());
        try (InputStream opened = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(menu, opened.readAllBytes());
        }
    }

    /** The rows of an HTML description (additional info function 8) of the Espresso Bar. */
    private static final Object[] DESCRIPTION = {
        "INSERT INTO additional_info (id, label, description, function_id) VALUES (62, 'Espresso Bar', ?, 8)",
        new Object[] {"<html><head></head><body><p>Fresh espresso all day.</p></body></html>"},
        "INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (63, 23, 62)"};

    @Test
    public void theTagsOfThePlaceAreShownAndFindTheirPlaces() throws Exception {
        // an extended search on the home screen (action type 6) lets the app use tags; they are shown with the description
        showTheEspressoBar("INSERT INTO element_action (id, type, screen_id) VALUES (60, 6, 1)",
                "UPDATE screen_element SET short_click_action_id = 60 WHERE id = ?", new Object[] {30},
                DESCRIPTION[0], DESCRIPTION[1], DESCRIPTION[2]);
        View tagsFrame = app.findViewById(R.id.poiInfoTagsFrame);
        assertEquals(View.VISIBLE, tagsFrame.getVisibility());
        ViewGroup tags = app.findViewById(R.id.poiTagsList);
        // Each tag row is a group whose second child holds the tag text.
        ViewGroup tag = (ViewGroup) tags.getChildAt(0);
        assertEquals("espresso", ((TextView) tag.getChildAt(1)).getText().toString());

        // Tapping the tag list starts a search, and its first result must be the place itself.
        tags.performClick();
        ListView results = app.findViewById(R.id.searchResultList);
        BackendTestHost.waitFor(app, () -> results.getAdapter().getCount() > 0);
        assertEquals("Espresso Bar", ((ObjectOfInterest) results.getAdapter().getItem(0)).getLabel());
    }

    @Test
    public void theDescriptionIsReadAloud() throws Exception {
        showTheEspressoBar(DESCRIPTION);
        // the engine starts, speaks into a file, and the device plays the file
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Synthesis is set to succeed, and `onInit` is then called by the test to report the
        // engine ready before reading starts.
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        app.findViewById(R.id.btnReadOutWebviewFrame).performClick();
        View player = app.findViewById(R.id.descriptionPlayerCloseOverlayBtnFrame);
        // The player overlay becomes visible once the spoken file is played.
        BackendTestHost.waitFor(app, () -> player.getVisibility() == View.VISIBLE);
        // Only the paragraph text of the HTML reaches the engine, and `trim` drops whitespace
        // around it.
        assertEquals("Fresh espresso all day.", shadowOf(engine).getLastSynthesizeToFileText().trim());
    }
}
