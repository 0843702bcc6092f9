/*
 * Builds and drives the detail panel for one point of interest: a tab pager with HTML description,
 * quiz questions, forms and user notes, plus a header, tag boxes, notice web views, media
 * galleries and a text-to-speech reader. The constructor waits on a background thread for the
 * backend, then inflates the layout and wires the controls on the UI thread; until then
 * guiInitialized is false and setVisible does no loading. setVisible picks the POI, either an
 * explicit override or the controller's current one, loads web views, media and tags once per POI,
 * and releases them when hidden. drawLayer rebuilds the notes, questions and forms lists whenever
 * listContentHasChanged is set. onActivityResult turns finished camera, recorder and picker
 * activities into files in the POI's notes folder, whose names carry the note id that
 * buildNoteList groups them by.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.backend.views.util.WrapMultilineTextView;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.activities.FormSpaceManagement;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.InfoNote;
import com.beltavio.android.lbs.poi.LabelledImage;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.UrlInfos;
import com.beltavio.android.permission.PermissionRequestUtil;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Info view which is shown if pressing on Info icon in a (poi) list
 *
 */
public class InfoScreenLayout extends LinearLayout implements LbsLayer, ActivityReturnHandler {

    private static final String TAG = "InfoScreenLayout";

    private static final boolean USE_THUMBNAIL_SCROLLER = true;

    private static final boolean SHOW_INFO_VIEW_WITH_POI_ACTION_BUTTONS = true;
    private static final int DETAIL_ICON_HEIGHT = 800;
    private static final int DETAIL_ICON_WIDTH = DETAIL_ICON_HEIGHT;
    private static final int POI_PIC_DEFAULT_SIZE = 500;

    /**
     * the size of the screen rectangle which is used the 1:1 expanded thumbnails inside the NoteList
     */
    private static final int NOTE_LIST_THUMBNAIL_SIZE = 220;

    /**
     * The hosting activity, set by the cast in the constructor. It starts the child activities
     * with this view as result handler, supplies the current POI and the view controller, and
     * serves as the context for dialogs and dynamically built views.
     */
    private BELTAVIOLbsBaseActivity lbsController = null;


    /**
     * Looks through all the already present notes in the given directory to find the most recent note Id used then
     * returns the next unused Id
     *
     * @param directory
     *
     * @return the next unused Id
     */
    private int getUniqueNoteId(File directory) {
        File files[];
        int mostRecentId = 0;
        int tempNumber;

        // Every file in the folder counts, whatever its type, so ids stay unique across pictures,
        // sounds, videos, PDFs and texts. Example: files carrying note ids 3, 7 and 7 leave
        // mostRecentId at 7 and the method returns 8, while an empty folder returns 1. Each caller
        // runs mkdirs on the notes folder before building a file name, so listFiles reads an
        // existing directory.
        files = directory.listFiles();

        for (File file : files) {
            tempNumber = getNoteIdFromFile(file);

            if (tempNumber > mostRecentId)
                mostRecentId = tempNumber;
        }

        mostRecentId++;
        return mostRecentId;
    }

    /**
     * Set to true only on the UI thread, after the layout is inflated and createControls has run.
     * setCurrentInfoOoiOverride does nothing while it is false, and setVisible returns false
     * before loading anything.
     */
    private boolean guiInitialized = false;
    /**
     * Holds the last value passed to setVisible(boolean) and is what isVisible reports. It is
     * separate from the Android view visibility that the two-argument setVisible sets.
     */
    private boolean isVisible = false;


    /*
     * Descriptions / Html Content views
     */
    private ViewPager contentViewPager;
    /**
     * The tab pages are inflated once in createControls and reused for every POI. setupTabs
     * decides which of them the pager adapter shows.
     */
    private View descriptionView;
    private View questionsView;
    private View formsView;
    private View notesView;

    /**
     * Outer scroller that holds the description web view. Fragment scrolling in InfoWebViewClient
     * moves this scroller rather than the web view, and onBackPressed scrolls it back to the top.
     */
    private ChildScrollableScrollView poiDetailsScroller;

    /**
     * One web view per HTML notice of the current POI. loadWebViews fills the list, killWebViews
     * empties it, and setupNoticesAreaGui adds up their content heights.
     */
    private List<WebView> noticeWebViews = new ArrayList<WebView>();
    /**
     * The description web view. loadWebViews creates a new one for each POI load, and the back
     * handling, fragment scrolling and link touch handling all refer to this field.
     */
    private WebView infoWebView = null;
    /**
     * Containers the web views are appended to. setupWebView picks RelativeLayout or LinearLayout
     * params according to the stub's type.
     */
    private RelativeLayout infoWebViewStub;
    private LinearLayout noticeWebViewStub;

    /**
     * Frame around the notices, with a badge showing their count. It is hidden when the POI has no
     * notices and after killWebViews.
     */
    private RelativeLayout poiNoticeFrame;
    private TextView poiInfoNoticeCountBadge;

    /**
     * When checked, the notices are fully expanded. The two bottom strips forward their clicks to
     * this toggle and show only the action that is currently possible.
     */
    private ToggleButton toggleNoticeDetails = null;
    private View expandNoticeDetailsBottom = null;
    private View collapseTagDetailsBottom = null;

    /**
     * Position of each tab in the pager as assigned by setupTabs, or -1 when the current POI lacks
     * that content. onBackPressed, the page listener and setupTabs compare the pager position
     * against DESCRIPTION_TAB_IDX.
     */
    private int DESCRIPTION_TAB_IDX = -1;
    private int QUESTIONS_TAB_IDX = -1;
    private int FORMS_TAB_IDX = -1;
    private int NOTES_TAB_IDX = -1;

    /**
     * Header views that setCurrentInfoOoiOverride fills with the parent label, POI label, subline
     * text and icon.
     */
    private TextView descriptionContextText = null;
    private ImageView descriptionHeadlineIcon = null;
    private TextView descriptionHeadlineText = null;
    private TextView descriptionSublineText = null;

    private PoiButtonAddToMyList addToRemoveFromListView = null;
    private PoiButtonBarBase poiButtonBarBaseView = null;
    private View poiInfoButton = null;
    /**
     * Child layers that this layer's drawLayer draws each time. createControls fills the list with
     * the add-to-list button and the POI button bar.
     */
    private List<LbsLayer> subLayersToDraw = new ArrayList<LbsLayer>();



    private QuestionListAdapter questionsListAdapter = null;
    private ExpandableListView questionsListView = null;

    /* Forms stuff */
    private ExpandableListView formsListView;
    private FormListAdapter formsListAdapter;
    private View poiInfoTagsFrame;


    /* Notes stuff */

    /**
     * hashmap containing all the notes for the current poi - key: note id - value: the note. All the notes are saved
     * as files with a unique id from getUniqueNoteId(). The attributes of a note are the media files (pic, sound,
     * video, pdf) and the text; the id is the number in the name of the saved file and the key of the hashmap
     */
    private Map<Integer, InfoNote> infoNotesMap = new HashMap<Integer, InfoNote>();
    private ExpandableListView noteListView = null;
    private NoteListAdapter noteListAdapter = null;
    /**
     * mediaGallery is the full gallery overlay used by the media buttons, by taps on the mini
     * gallery and for speech playback. miniGallery is the inline thumbnail gallery on the
     * description page.
     */
    private MediaGalleryOverlay mediaGallery = null;
    private MediaGalleryOverlay miniGallery = null;

    /**
     * Thumbnail row, emptied each time loadDbFiles runs.
     */
    private LinearLayout thumbnailList = null;
    /** if true the next drawLayer will trigger a reload of the content from the databases */
    private boolean listContentHasChanged = true;
    /**
     * Views of the speech player overlay, shown and hidden together by
     * showDescriptionPlayerOverlay.
     */
    private View descriptionPlayerOverlayTop;
    private View descriptionPlayerCloseOverlayBtnFrame;
    private View playerBackground;
    private View btnPanel;
    private View descriptionPlayerControlsSpace;
    private View descriptionPlayerControlsSpaceBottom;
    private View editPoiBtnDescription;
    private View showPicturesBtnFrame;

    /**
     * Every LabelledImage that loadDbFiles loads, across all media kinds. The list is kept so that
     * clearAllLoadedDbFiles can free their memory in one pass.
     */
    private List<LabelledImage> allLoadedDbFilesCollection = new ArrayList<>();
    /**
     * Per-kind collections handed to the gallery overlay by the show buttons. loadDbFiles replaces
     * them on a pool thread each time a POI is loaded.
     */
    private List<LabelledImage> imageCollection = new ArrayList<>();

    private FlexboxLayout poiTagsList;

    private List<LabelledImage> videoCollection = new ArrayList<>();

    private List<LabelledImage> soundCollection = new ArrayList<>();

    private List<LabelledImage> documentCollection = new ArrayList<>();

    private List<LabelledImage> externalLinkCollection = new ArrayList<>();
    /**
     * Web share target of the current POI. It is set on the pool thread in loadDbFiles and read on
     * the UI thread to show or hide the share button.
     */
    private UrlInfos poiShareWebUrl = null;
    private View showVideosBtnFrame;
    private View showSoundBtnFrame;
    private View showDocumentsBtnFrame;
    private View showExternalLinksBtnFrame;

    /**
     * Handles one back step inside the info screen. It returns true if it used the press and false
     * to let the activity handle it. The checks run in order. First, any tab other than the
     * description switches back to the description tab. Next, a focused description web view with
     * history is scrolled to the top and its history dropped. Last, an open player or gallery
     * overlay is closed. Example: on the notes tab with DESCRIPTION_TAB_IDX 0, the first press
     * switches to tab 0, and only a later press closes an overlay or returns false. Without a
     * description tab, the first two checks never apply.
     */
    public boolean onBackPressed() {
        int curPageIdx = contentViewPager.getCurrentItem();
        boolean nonDescriptionTabActive = DESCRIPTION_TAB_IDX >= 0 && curPageIdx != DESCRIPTION_TAB_IDX;
        if (nonDescriptionTabActive) {
            contentViewPager.setCurrentItem(DESCRIPTION_TAB_IDX);
        } else if (curPageIdx == DESCRIPTION_TAB_IDX && infoWebView != null && infoWebView.hasFocus() && infoWebView
                .canGoBack()) {
            // The description scrolls inside the outer scroller, so stepping back here returns
            // that scroller to the top instead of calling goBack on the web view.
            poiDetailsScroller.scrollTo(0, 0);
            infoWebView.clearHistory();
        } else if (descriptionPlayerCloseOverlayBtnFrame.getVisibility() == VISIBLE || mediaGallery.isVisible()) {
            showTextToSpeechPlayerGui(false);
            mediaGallery.showGalleryOverlay(false);
        } else {
            return false;
        }
        return true;
    }


    /**
     * Constructor called by Android
     *
     * @param context the context
     * @param attributes extra attributes
     */
    public InfoScreenLayout(Context context, AttributeSet attributes) {
        // The context must be an BELTAVIOLbsBaseActivity, because the cast fails otherwise.
        super(context, attributes);
        lbsController = (BELTAVIOLbsBaseActivity) context;

        // Backend initialization may block, so it is awaited on a separate daemon thread and the
        // layout is built afterwards on the UI thread. If initialization fails, nothing is
        // inflated and guiInitialized stays false, so the view stays empty and later setVisible
        // calls return false.
        Thread initialiser = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = BELTAVIOBackend.waitForInitializationFinished();

                AndroidTaskProvider.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View mainView = inflater.inflate(R.layout.info_view, null);
                            addView(mainView);
                            createControls();
                            // The container paints nothing itself; its inflated children draw
                            // themselves, and drawLayer is reached through the LbsLayer interface.
                            setWillNotDraw(true);
                            guiInitialized = true;
                        }
                    }
                });
            }
        });
        initialiser.setDaemon(true);
        initialiser.start();
    }

    /**
     * Looks up and wires each control of the inflated layout, once, on the UI thread, right after
     * inflation. The four tab pages are added to the pager directly, and setupTabs then installs
     * an adapter that shows all of them until loadWebViews narrows the tabs to the current POI's
     * content. The click handlers call getCurrentInfoOoi when clicked, so they act on whichever
     * POI is shown at that moment.
     */
    private void createControls() {
        this.mediaGallery = (MediaGalleryOverlay) this.findViewById(R.id.galleryOverlay);


        contentViewPager = (ViewPager) this.findViewById(R.id.poiDetailsTabContentPager);

        PagerTabStrip pagerTab = ((PagerTabStrip) findViewById(R.id.poiDetailsTabStrip));
        pagerTab.setTabIndicatorColor(AndroidTaskProvider.getColorResource(R.color.app_color_poi_navi_symbols));
        pagerTab.setDrawFullUnderline(true);

        LayoutInflater inflater = LayoutInflater.from(lbsController);
        descriptionView = inflater.inflate(R.layout.description_tab, null);
        questionsView = inflater.inflate(R.layout.questions_tab, null);
        formsView = inflater.inflate(R.layout.forms_tab, null);
        notesView = inflater.inflate(R.layout.notes_tab, null);

        // add pages to the viewpager
        contentViewPager.addView(descriptionView);
        contentViewPager.addView(questionsView);
        contentViewPager.addView(formsView);
        contentViewPager.addView(notesView);

        // All four tabs are enabled at first; loadWebViews calls setupTabs again with the flags of
        // the POI actually shown.
        setupTabs(true, true, true, true);

        poiDetailsScroller = (ChildScrollableScrollView) this.findViewById(R.id.poiInfosScrollview);

        questionsListView = (ExpandableListView) this.findViewById(R.id.questionsViewListView);
        questionsListView.setExpanded(false);
        questionsListAdapter = new QuestionListAdapter(questionsListView, lbsController, this);
        questionsListView.setAdapter(questionsListAdapter);
        // Starts a new quiz at the first question for the POI's database category. The result
        // comes back to onActivityResult, which invalidates the question list.
        this.findViewById(R.id.quizBtnPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectOfInterest poi = getCurrentInfoOoi();
                Intent startQuizIntent = new Intent(lbsController, PoiQuestionsQuiz.class);
                startQuizIntent.putExtra("poi_category_to_quiz_key", poi.getDbCategory().getId());
                startQuizIntent.putExtra("poi_question_idx", 0);
                startQuizIntent.putExtra("start_new_quiz", true);
                lbsController.startActivityForResult(startQuizIntent, PoiQuestionsQuiz.POI_QUIZ_REQUEST_CODE, InfoScreenLayout.this);
            }
        });

        /* FORMS */
        formsListView = (ExpandableListView) this.findViewById(R.id.formsViewListView);
        formsListView.setExpanded(false);
        formsListAdapter = new FormListAdapter(formsListView, lbsController, this);
        formsListView.setAdapter(formsListAdapter);
        // Creates a form instance from one of the POI's templates. With exactly one template the
        // input activity opens at once; with several, a chooser dialog lists them by label; with
        // none, the click does nothing. saveForm is called right after the input activity has been
        // started for the new instance.
        this.findViewById(R.id.newFormBtnPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ObjectOfInterest currentOoi = getCurrentInfoOoi();
                final List<FileStore> infoFormTemplates = currentOoi.getFormTemplateDbFiles();
                final int numAvailForms = infoFormTemplates.size();
                if (numAvailForms == 1) {
                    PoiForm form = currentOoi.getPoiFormInstanceFromTemplate(infoFormTemplates.get(0));
                    showFormInput(form, currentOoi);
                    // new form, so save to file
                    form.saveForm();
                } else if (numAvailForms > 1) {
                    Integer icon = 0;
                    Map<String, Runnable> menuEntriesNameRunnableMap = new HashMap<String, Runnable>();
                    HashMap<String, Bitmap> menuEntriesNameIconMap = new HashMap<String, Bitmap>();
                    HashMap<String, Integer> menuEntriesNameFlagMap = new HashMap<String, Integer>();
                    List<String> menuEntryOrder = new ArrayList<String>();
                    final Bitmap showFormsInfo = AndroidTaskProvider.getSampledBitmap(R.drawable.show_forms_info_symbol, 75, 75);
                    for (final FileStore template : infoFormTemplates) {
                        AndroidTaskProvider.createDialogEntry(icon, menuEntriesNameRunnableMap, menuEntriesNameIconMap, menuEntriesNameFlagMap, menuEntryOrder,
                                template.getLabel(), icon, showFormsInfo, new Runnable() {
                                    @Override
                                    public void run() {
                                        PoiForm form = currentOoi.getPoiFormInstanceFromTemplate(template);
                                        showFormInput(form, currentOoi);
                                        form.saveForm();
                                    }
                                });
                    }

                    final List<String> menuEntryOrderFinal = menuEntryOrder;
                    final Map<String, Runnable> menuEntriesNameRunnableMapFinal = menuEntriesNameRunnableMap;
                    TextIconMenuChooserArrayAdapter menuAdapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, menuEntryOrder,
                            menuEntriesNameIconMap, menuEntriesNameFlagMap);

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
                    builder1.setTitle(AndroidTaskProvider.getString(R.string.start_new_form));
                    // The chosen position is turned into a label through menuEntryOrder, and the
                    // label into its runnable. A label with no runnable is logged and reported to
                    // the user as not implemented. The dialog is dismissed in both cases.
                    builder1.setSingleChoiceItems(menuAdapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // a single Item in the list was chosen
                            Runnable r = menuEntriesNameRunnableMapFinal.get(menuEntryOrderFinal.get(item));
                            if (r != null) {
                                r.run();
                            } else {
                                Log.e(TAG, "unimplemented feature called: " + menuEntryOrderFinal.get(item));
                                AndroidTaskProvider.informUserNotImplementedYet(menuEntryOrderFinal.get(item));
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing to do
                        }
                    }).show();
                }
            }
        });

        final View shareSpaceButton = this.findViewById(R.id.shareSpaceButton);
        // If no space URL is stored for the POI, the space-management activity is started to set
        // one up. Once a URL exists, the click shares the space directly.
        shareSpaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectOfInterest currentOoi = getCurrentInfoOoi();
                if (FormSpaceManagement.getSpaceUrl(currentOoi) == null) {
                    Intent startUploadPoiFormIntent = new Intent(lbsController, FormSpaceManagement.class);
                    startUploadPoiFormIntent.putExtra("poi_category_context_key", currentOoi.getDbCategory().getId());
                    startUploadPoiFormIntent.putExtra("space_management_start_action_key", FormSpaceManagement.POI_FORM_SPACE_REQUEST_CODE);

                    lbsController.startActivityForResult(startUploadPoiFormIntent, FormSpaceManagement.POI_FORM_SPACE_REQUEST_CODE, InfoScreenLayout.this);
                } else {
                    FormSpaceManagement.shareSpace(getCurrentInfoOoi());
                }
            }
        });
        // Only debuggable builds get this long press. It deletes the stored space data for the
        // POI, refreshes the forms list and reports whether the deletion succeeded.
        if (AndroidTaskProvider.isInstalledApplicationDebuggable()) {
            shareSpaceButton.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    boolean deleteSpaceData = FormSpaceManagement.deleteSpaceData(InfoScreenLayout.this.getCurrentInfoOoi());
                    formsListAdapter.notifyDataSetChanged();

                    String msg = "Previous space data " + (deleteSpaceData ? "" : "not") + " deleted.";
                    AndroidTaskProvider.informUserLong(msg);
                    return true;
                }
            });
        }

        // Hidden from the start. Its click handler opens the form upload activity, and the result
        // of that activity makes onActivityResult refresh forms and questions.
        View formStateIndicator = this.findViewById(R.id.formStateActionIndicator);
        formStateIndicator.setVisibility(View.GONE);
        formStateIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectOfInterest currentOoi = getCurrentInfoOoi();
                Intent startUploadPoiFormIntent = new Intent(lbsController, FormSpaceManagement.class);
                startUploadPoiFormIntent.putExtra("poi_category_context_key", currentOoi.getDbCategory().getId());

                lbsController.startActivityForResult(startUploadPoiFormIntent, FormSpaceManagement.POI_FORM_FORM_UPLOAD_REQUEST_CODE, InfoScreenLayout.this);
            }
        });

        noteListView = (ExpandableListView) this.findViewById(R.id.notesViewListView);
        noteListView.setExpanded(false);
        noteListAdapter = new NoteListAdapter(noteListView, lbsController);
        noteListView.setAdapter(noteListAdapter);

        editPoiBtnDescription = findViewById(R.id.btnEditPoiFrameDescription);
        editPoiBtnDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lbsController.editUserPoi(getCurrentInfoOoi());
            }
        });

        // A POI that is the only entry of its list closes through the activity's back handling.
        // Otherwise the view controller just hides the info screen.
        findViewById(R.id.btnCloseInfoFrameDescription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lbsController.isSingleListOnlyPoi(getCurrentInfoOoi())) {
                    lbsController.onBackPressed();
                } else {
                    lbsController.getViewController().setInfoScreenVisibility(false);
                }
            }
        });

        this.poiNoticeFrame = (RelativeLayout) this.findViewById(R.id.poiNoticeFrame);
        this.poiInfoNoticeCountBadge = (TextView) this.findViewById(R.id.poiInfoNoticeCountBadge);

        this.noticeWebViewStub = (LinearLayout) this.findViewById(R.id.noticeWebViewStub);

        this.toggleNoticeDetails = (ToggleButton) this.findViewById(R.id.toggleNoticeDetails);
        // Starts checked. When loadWebViews finds notices it unchecks the toggle, and that change
        // fires the listener below, which collapses the notice area.
        this.toggleNoticeDetails.setChecked(true);
        // The expand and collapse strips below the notices forward their clicks to the toggle.
        // performClick flips its checked state, which fires the checked-change listener that lays
        // out the notice area again.
        View.OnClickListener toggleClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNoticeDetails.performClick();
            }
        };

        this.expandNoticeDetailsBottom = this.findViewById(R.id.expandNoticeDetailsBottom);
        this.expandNoticeDetailsBottom.setOnClickListener(toggleClicked);

        this.collapseTagDetailsBottom = this.findViewById(R.id.collapseTagDetailsBottom);
        this.collapseTagDetailsBottom.setOnClickListener(toggleClicked);


        this.toggleNoticeDetails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setupNoticesAreaGui(isChecked);
            }
        });

        this.infoWebViewStub = (RelativeLayout) findViewById(R.id.infoWebViewStub);


        this.poiTagsList = (FlexboxLayout) findViewById(R.id.poiTagsList);
        this.poiTagsList.setFlexDirection(FlexDirection.ROW);
        this.poiInfoTagsFrame = findViewById(R.id.poiInfoTagsFrame);

        this.miniGallery = (MediaGalleryOverlay) this.findViewById(R.id.miniGallery);
        this.thumbnailList = (LinearLayout) this.findViewById(R.id.thumbnailList);
        this.poiDescriptionInfoStartPanel = this.findViewById(R.id.poiDescriptionInfoStartPanel);

        btnPanel = findViewById(R.id.btnPanel);

        this.poiDescriptionInfoButtons = this.findViewById(R.id.infoButtons);

        // Existing page listeners are removed first, so only this one is active. It shows the info
        // buttons only on the description tab. Leaving that tab closes the speech player, the full
        // gallery and any playing mini-gallery media, so nothing keeps playing on a hidden page.
        contentViewPager.clearOnPageChangeListeners();
        contentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                boolean otherTab = DESCRIPTION_TAB_IDX < 0 || position != DESCRIPTION_TAB_IDX;
                poiDescriptionInfoButtons.setVisibility(otherTab ? View.GONE : View.VISIBLE);

                if (otherTab) {
                    showTextToSpeechPlayerGui(false);
                    mediaGallery.showGalleryOverlay(false);
                    miniGallery.removeMediaPlayback();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        playerBackground = findViewById(R.id.player);
        descriptionPlayerOverlayTop = findViewById(R.id.descriptionPlayerControlsSpaceTop);
        descriptionPlayerCloseOverlayBtnFrame = findViewById(R.id.descriptionPlayerCloseOverlayBtnFrame);
        descriptionPlayerControlsSpaceBottom = findViewById(R.id.descriptionPlayerControlsSpaceBottom);
        descriptionPlayerControlsSpace = findViewById(R.id.descriptionPlayerControlsSpace);

        createNotesTabControls();

        /* PICTURES */
        showPicturesBtnFrame = this.findViewById(R.id.btnShowPicturesView);
        // Each media button opens the full gallery overlay titled with the POI label. It shows
        // that button's collection as it is at click time; loadDbFiles fills these collections in
        // the background and shows only buttons with content.
        showPicturesBtnFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getCurrentInfoOoi().getLabel();
                MediaGalleryOverlay.ImageGallerySettings picSettings = new MediaGalleryOverlay.ImageGallerySettings();
                mediaGallery.setupInfoScreenPicDialog(title, imageCollection, picSettings);
                mediaGallery.showGalleryOverlay(true);
            }
        });

        /* VIDEOS */
        showVideosBtnFrame = this.findViewById(R.id.btnPlayVideosView);
        showVideosBtnFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getCurrentInfoOoi().getLabel();
                mediaGallery.setupInfoScreenPicDialog(title, videoCollection, new MediaGalleryOverlay.GeneralGallerySettings());
                mediaGallery.showGalleryOverlay(true);
            }
        });

        /* Sound */
        showSoundBtnFrame = this.findViewById(R.id.btnPlaySoundView);
        showSoundBtnFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getCurrentInfoOoi().getLabel();
                mediaGallery.setupInfoScreenPicDialog(title, soundCollection, new MediaGalleryOverlay.GeneralGallerySettings());
                mediaGallery.showGalleryOverlay(true);
            }
        });

        /* Documents */
        showDocumentsBtnFrame = this.findViewById(R.id.btnShowDocumentsView);
        showDocumentsBtnFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getCurrentInfoOoi().getLabel();
                mediaGallery.setupInfoScreenPicDialog(title, documentCollection, new MediaGalleryOverlay.GeneralGallerySettings());
                mediaGallery.showGalleryOverlay(true);
            }
        });

        /* External Links */
        showExternalLinksBtnFrame = this.findViewById(R.id.btnShowExternalLinksView);
        showExternalLinksBtnFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getCurrentInfoOoi().getLabel();
                mediaGallery.setupInfoScreenPicDialog(title, externalLinkCollection, new MediaGalleryOverlay.GeneralGallerySettings());
                mediaGallery.showGalleryOverlay(true);
            }
        });

        /* Share Web POI */
        btnShareWebPoiBtnFrame = findViewById(R.id.btnShareWebPoi);
        readOutWebView = this.findViewById(R.id.btnReadOutWebviewFrame);
        infoButtonDivider = findViewById(R.id.buttonBarDivider);

        // Shares plain text. The subject is the controller's current POI label followed by the app
        // name. The body is the share URL's label followed by its description, or by a fixed
        // fallback address when the description is null.
        btnShareWebPoiBtnFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlInfos webShareUrl = getCurrentInfoOoi().getPoiWebShareUrl();
                Intent shareIntent;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, lbsController.getCurrentPoi().getLabel() + " (App " + AndroidTaskProvider.getAppName() + ")");
                String URL = webShareUrl.getImageLabel() + (webShareUrl.getImageDescription() != null ? webShareUrl.getImageDescription() : "https://www.sharedpoi.example");
                shareIntent.putExtra(Intent.EXTRA_TEXT, URL);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("text/plain");

                AndroidTaskProvider.getActivityContext().startActivity(Intent.createChooser(shareIntent, AndroidTaskProvider.getString(R.string.share_via)));
            }
        });

        infoGoIntoCategoryFrame = findViewById(R.id.infoGoIntoCategory);
        // Steps into the POI's selected child: the child becomes the controller's current POI and
        // the info screen closes. POIs without children ignore the click.
        infoGoIntoCategoryFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCurrentInfoOoi().hasChildren()) {
                    lbsController.setCurrentPoi(getCurrentInfoOoi().getSelectedChild(), true);
                    lbsController.getViewController().setInfoScreenVisibility(false);
                }
            }
        });
        this.childrenCountText = (TextView) findViewById(R.id.infoChildrenCount);

        /* Swipe detection for the notes panel (to close the panel with a vertical down-swipe) */
        final View infoScreenNotesPanel = findViewById(R.id.poiInfoPanelNotes);
        infoScreenNotesPanel.setClickable(true);
        final GestureDetector currentInfoScreenGestureDetector = new GestureDetector(new InfoscreenGestureListener());
        infoScreenNotesPanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return currentInfoScreenGestureDetector.onTouchEvent(event);
            }
        });

        /* Swipe detection for the description-panel also (to close the panel with a vertical down-swipe) */
        final View infoScreenDescriptionPanel = findViewById(R.id.poiInfoPanelDescription);
        infoScreenDescriptionPanel.setClickable(true);
        infoScreenDescriptionPanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return currentInfoScreenGestureDetector.onTouchEvent(event);
            }
        });

        /* Includes Context Text */
        this.descriptionContextText = (TextView) this.findViewById(R.id.descriptionContextText);
        this.descriptionHeadlineIcon = (ImageView) this.findViewById(R.id.descriptionHeadlineIcon);
        this.descriptionHeadlineText = (TextView) this.findViewById(R.id.descriptionHeadlineText);
        this.descriptionSublineText = (TextView) this.findViewById(R.id.descriptionSublineText);

        /* Includes Add To My List Button */
        this.addToRemoveFromListView = (PoiButtonAddToMyList) this.findViewById(R.id.addToMyList);

        this.poiButtonBarBaseView = (PoiButtonBarBase) this.findViewById(R.id.poiButtonBarBase);

        // Only these two child layers are forwarded by drawLayer; other children draw through the
        // normal view hierarchy.
        subLayersToDraw.add(addToRemoveFromListView);
        subLayersToDraw.add(poiButtonBarBaseView);

        poiInfoButton = this.findViewById(R.id.poiActionShowPoiInfo);


        postInvalidate();
    }

    /**
     * Sizes the notice area once the notice web views have rendered. A web view reports content
     * height 0 until its page is laid out. So if any notice still reports 0, the whole check is
     * posted again after 300 ms, and this repeats until all of them report a height. The frame
     * stays INVISIBLE meanwhile, which keeps its space in the layout. Example, on a device where
     * 80 dip is 200 px: notices of 60 and 70 px (total 130) show in full and the toggle is
     * disabled; notices of 150 and 120 px (total 270), collapsed, give a 200 px stub with the
     * expand strip shown.
     */
    private void setupNoticesAreaGui(boolean showFullContent) {
        int noticesWebViewCount = noticeWebViews.size();
        if (noticesWebViewCount > 0) {
            this.poiNoticeFrame.setVisibility(View.INVISIBLE); // INVISIBLE instead of GONE to keep the layout
            final int maxCollapsedNoticeHeight = AndroidTaskProvider.dipsToPixels(80);
            int totalHeight = 0;
            for (WebView webview : noticeWebViews) {
                int height = webview.getContentHeight();
                if (height > 0) {
                    totalHeight += height;
                } else {
                    totalHeight = 0;
                    break;
                }
            }
            if (totalHeight > 0) {
                RelativeLayout.LayoutParams lp;
                // Full height is used when expanded or when the content fits under the cap anyway;
                // otherwise the stub is clipped to the cap.
                if (showFullContent || totalHeight <= maxCollapsedNoticeHeight) {
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, maxCollapsedNoticeHeight);
                }
                noticeWebViewStub.setLayoutParams(lp);

                // The expand and collapse strips, and the toggle itself, only matter when the
                // content is taller than the cap. Shorter notices hide both strips and disable the
                // toggle.
                if (totalHeight > maxCollapsedNoticeHeight) {
                    expandNoticeDetailsBottom.setVisibility(showFullContent ? View.GONE : View.VISIBLE);
                    collapseTagDetailsBottom.setVisibility(showFullContent ? View.VISIBLE : View.GONE);
                    toggleNoticeDetails.setEnabled(true);
                } else {
                    expandNoticeDetailsBottom.setVisibility(View.GONE);
                    collapseTagDetailsBottom.setVisibility(View.GONE);
                    toggleNoticeDetails.setEnabled(false);
                }
                poiNoticeFrame.setVisibility(View.VISIBLE);
            } else {
                final boolean showFullContentFinal = showFullContent;
                lbsController.getViewController().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupNoticesAreaGui(showFullContentFinal);
                    }
                }, 300); //sometimes content is not available - wait a bit
            }
        }
    }

    /**
     * Wires the five note buttons. Passing null tells the picture and video starters that the
     * camera permission has not been checked yet, so they ask for it first.
     */
    private void createNotesTabControls() {
        View btnTakePictureLabel = this.findViewById(R.id.btnTakePictureFrame);
        btnTakePictureLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTakePictureNote(null);
            }

        });

        View btnVoiceRecordFrame = this.findViewById(R.id.btnVoiceRecordFrame);
        btnVoiceRecordFrame.setVisibility(View.VISIBLE);
        btnVoiceRecordFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTakeSoundNote(null);
            }
        });

        View btnVideoRecordFrame = this.findViewById(R.id.btnVideoRecordFrame);
        btnVideoRecordFrame.setVisibility(View.VISIBLE);
        btnVideoRecordFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTakeVideoNote(null);
            }
        });

        View btnTakeNoteLabel = this.findViewById(R.id.btnTakeNoteFrame);
        btnTakeNoteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEditTextDialog();
            }
        });

        View btnTakePdfLabel = this.findViewById(R.id.btnTakePdfFrame);
        btnTakePdfLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTakePdfNote();
            }
        });
    }


    /**
     * The form input activity gets the POI category and the form's index among the POI's
     * instances, not the form itself. A form missing from that list has index -1, and then no
     * activity is started.
     */
    private void showFormInput(PoiForm form, ObjectOfInterest poi) {
        int formIdx = poi.getPoiFormInstances(false).indexOf(form);
        if (formIdx >= 0 && formIdx < poi.getPoiFormInstances(false).size()) {
            Intent startFormInputIntent = new Intent(lbsController, PoiFormInput.class);
            startFormInputIntent.putExtra("poi_category_context_key", poi.getDbCategory().getId());
            startFormInputIntent.putExtra("poi_form_idx", formIdx);
            lbsController.startActivityForResult(startFormInputIntent, PoiFormInput.INPUT_POI_FORM_REQUEST_CODE, this);
        }
    }


    /**
     * Text placed before the note id in note file names. getNoteIdFromFile relies on that id being
     * the last run of digits in the name.
     */
    private final String NOTE_STRING = "_note_";

    /**
     * Each request code is taken from a shared counter, so onActivityResult and the permission
     * callbacks can tell the pending requests apart. The three permission codes are public; the
     * activity codes are private.
     */
    public static final int NOTES_ASK_PHOTO_CAMERA_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private static final int PIC_NOTE_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    public static final int NOTES_ASK_AUDIO_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private static final int SOUND_NOTE_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    public static final int NOTES_ASK_VIDEO_CAMERA_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private static final int VIDEO_NOTE_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private static final int PDF_NOTE_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private View readOutWebView;

    private View infoButtonDivider;
    private View btnShareWebPoiBtnFrame;
    private View poiDescriptionInfoButtons;
    private View infoGoIntoCategoryFrame;
    private TextView childrenCountText;
    private View poiDescriptionInfoStartPanel;
    /**
     * Empty placeholder file that a start*Note method creates before launching the capture or
     * picker activity. onActivityResult fills it, or deletes it on cancel, and then clears the
     * field. Starting another capture replaces the field, so only one capture can be pending at a
     * time.
     */
    private File captureResultFile = null;

    /**
     * Null means the camera permission has not been checked yet. In that case the permission is
     * requested, the answer is stored back into the parameter, and a false answer ends the call
     * here. A non-null value skips the request and is passed to the intent builder as whether the
     * camera may be used alongside the gallery.
     */
    public void startTakePictureNote(Boolean cameraPermissionsGranted) {
        if (cameraPermissionsGranted == null && (cameraPermissionsGranted = PermissionRequestUtil.askForPermission(lbsController,
                android.Manifest.permission.CAMERA,
                NOTES_ASK_PHOTO_CAMERA_PERMISSIONS_REQUEST_CODE))
                == false) {
            return;
        }
        try {
            File notesDir = getCurrentInfoOoi().getPoiDataStoreNotesFolder();
            notesDir.mkdirs();
            captureResultFile = getUserDataImageFile(notesDir);
            // A leftover file with the same name is removed and an empty one is created. This way
            // the placeholder exists before the external activity runs and can be deleted again if
            // the user cancels.
            if (captureResultFile.exists()) {
                captureResultFile.delete();
            }
            captureResultFile.getParentFile().mkdirs();
            captureResultFile.createNewFile();
            boolean allowGallery = true;
            Intent intent = AndroidTaskProvider.getPickOrCaptureImageIntent(cameraPermissionsGranted, allowGallery, lbsController, AndroidTaskProvider
                    .getString(R.string.take_picture), captureResultFile);

            // A null intent means neither a camera nor a picker could be offered; the user is told
            // that the camera is not available.
            if (intent != null) {
                lbsController.startActivityForResult(intent, PIC_NOTE_REQUEST_CODE, this);
            } else {
                Log.e(TAG, "Could not create Intent to start camera or picture selection");
                AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.camera_not_available));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not start camera or picture selection", e);
            AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.camera_not_available));
        }
    }


    /**
     * Follows the same placeholder-then-activity steps as the picture note, with a .3gp
     * placeholder, but without a permission check. The recorder intent allows both recording and
     * picking an existing sound file.
     */
    public void startTakeSoundNote(Boolean cameraPermissionsGranted) {
        try {
            File notesDir = getCurrentInfoOoi().getPoiDataStoreNotesFolder();
            notesDir.mkdirs();
            captureResultFile = getUserDataSoundFile(notesDir);
            if (captureResultFile.exists()) {
                captureResultFile.delete();
            }
            captureResultFile.getParentFile().mkdirs();
            captureResultFile.createNewFile();
            Boolean allowCapture = true;
            Boolean allowGallery = true;
            Boolean showInstallPromptIfMissing = true;
            Intent intent = AndroidTaskProvider
                    .getPickOrCaptureSoundIntent(allowCapture, allowGallery, lbsController, AndroidTaskProvider.getString(R.string.record_voice), captureResultFile,
                            showInstallPromptIfMissing);

            if (intent != null) {
                lbsController.startActivityForResult(intent, SOUND_NOTE_REQUEST_CODE, this);
            } else {
                Log.e(TAG, "Could not create Intent to start microphone or select sound file");
                AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.no_mediarecorder_found));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not start microphone or select sound file", e);
            AndroidTaskProvider.informUserShort(AndroidTaskProvider.getResourceName(R.string.no_mediarecorder_found));
        }
    }


    /**
     * Mirrors startTakePictureNote, but with the video intent, a .m4v placeholder and its own
     * permission request code.
     */
    public void startTakeVideoNote(Boolean cameraPermissionsGranted) {

        if (cameraPermissionsGranted == null && (cameraPermissionsGranted = PermissionRequestUtil.askForPermission(lbsController,
                android.Manifest.permission.CAMERA,
                NOTES_ASK_VIDEO_CAMERA_PERMISSIONS_REQUEST_CODE))
                == false) {
            return;
        }
        try {
            File notesDir = getCurrentInfoOoi().getPoiDataStoreNotesFolder();
            notesDir.mkdirs();
            captureResultFile = getUserDataVideoFile(notesDir);
            if (captureResultFile.exists()) {
                captureResultFile.delete();
            }
            captureResultFile.getParentFile().mkdirs();
            captureResultFile.createNewFile();
            boolean allowGallery = true;
            Intent intent = AndroidTaskProvider.getPickOrCaptureVideoIntent(cameraPermissionsGranted, allowGallery, lbsController, AndroidTaskProvider
                    .getString(R.string.take_video), captureResultFile);

            if (intent != null) {
                lbsController.startActivityForResult(intent, VIDEO_NOTE_REQUEST_CODE, this);
            } else {
                Log.e(TAG, "Could not create Intent to start camera or video selection");
                AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.camera_not_available));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not start camera or video selection", e);
            AndroidTaskProvider.informUserShort(AndroidTaskProvider.getResourceName(R.string.camera_not_available));
        }
    }

    /**
     * PDF notes can only be picked, not captured. The placeholder gets the .pdf suffix, and
     * onActivityResult copies the picked document into it.
     */
    private void startTakePdfNote() {
        try {
            File notesDir = getCurrentInfoOoi().getPoiDataStoreNotesFolder();
            notesDir.mkdirs();
            captureResultFile = getUserDataPdfFile(notesDir);
            if (captureResultFile.exists()) {
                captureResultFile.delete();
            }
            captureResultFile.getParentFile().mkdirs();
            captureResultFile.createNewFile();

            Intent intent = AndroidTaskProvider.getSelectPdfIntent();
            lbsController.startActivityForResult(intent, PDF_NOTE_REQUEST_CODE, this);
        } catch (Exception e) {
            Log.e(TAG, "Could not start PDF selection", e);
            AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.file_access_failure));
        }
    }


    /**
     * currentInfoOOiOverride is the POI shown instead of the controller's current one; null means
     * follow the controller. lastDrawnCurrentInfoOOiOverride records which POI drawLayer last
     * updated the children button for.
     */
    private ObjectOfInterest currentInfoOOiOverride = null;
    private ObjectOfInterest lastDrawnCurrentInfoOOiOverride = null;

    /**
     * Switches the shown POI and fills the header. Changing to a different POI, including to null,
     * clears currentInfoOOiOverrideFilesLoaded, so the next setVisible(true) reloads web views,
     * media and tags. A non-null POI must have a parent, because the parent's label becomes the
     * context line.
     */
    private void setCurrentInfoOoiOverride(ObjectOfInterest poi) {
        if (guiInitialized) {
            if (currentInfoOOiOverride != null && !currentInfoOOiOverride.equals(poi)) {
                currentInfoOOiOverrideFilesLoaded = false;
            }
            currentInfoOOiOverride = poi;
            if (currentInfoOOiOverride != null) {
                String poiInfo = currentInfoOOiOverride.getLabel();
                descriptionContextText.setText(currentInfoOOiOverride.getParent().getLabel());
                // An empty label leaves the headline from the previously shown POI in place.
                if (!poiInfo.isEmpty()) {
                    descriptionHeadlineText.setText(poiInfo);
                }
                String compareDateString = null;
                boolean isToDo = currentInfoOOiOverride.isDeadlinePoi();
                Integer timeToEventLeft_Days = lbsController.getTimeToStartLeftDays(currentInfoOOiOverride);
                // For to-do POIs the subline shows the deadline in the format
                // day.month.two-digit-year, followed by the remaining days in brackets. When no
                // deadline is set, it shows a prompt to set a date instead.
                if (isToDo) {
                    Calendar poiDeadlineCalendar = currentInfoOOiOverride.getPoiDeadline();
                    DateFormat df_new_start_date = new SimpleDateFormat("dd.MM.yy");

                    String deadlineString = null;
                    if (poiDeadlineCalendar != null) {
                        deadlineString = df_new_start_date.format(poiDeadlineCalendar.getTime())
                                + " (" + AndroidTaskProvider.getString(R.string.still) + " " + timeToEventLeft_Days + " " + AndroidTaskProvider
                                        .getString(R.string.days) + ")";
                    } else {
                        deadlineString = AndroidTaskProvider.getString(R.string.click_to_set_date);
                    }
                    compareDateString = deadlineString;
                }

                String description = currentInfoOOiOverride.getDescription();
                Integer color = lbsController.getPreparationTimeColorOverride(timeToEventLeft_Days);
                Integer timeUntilEvent_typicalForerun_days = currentInfoOOiOverride.getNeededPreparationTime_days();
                descriptionSublineText.setVisibility(View.VISIBLE);
                if (color != null) {
                    descriptionSublineText.setTextColor(color);
                } else {
                    descriptionSublineText.setTextColor(Color.BLACK);
                }
                // Subline priority: the deadline text, then the days until the event, then the
                // typical preparation time, then the plain description; with none of these the
                // subline is hidden. Example: timeToEventLeft_Days of -1 gives the "due since"
                // label, the value 1 and the singular day word; 5 gives "due in", 5 and the
                // plural.
                if (compareDateString != null) {
                    descriptionSublineText.setText(compareDateString);
                } else if (timeToEventLeft_Days != null) {
                    String days = AndroidTaskProvider.getString(R.string.daysn);
                    String daysAffix = Math.abs(timeToEventLeft_Days) == 1 ? AndroidTaskProvider.getString(R.string.day) : days;
                    String dueIn = timeToEventLeft_Days >= 0 ? AndroidTaskProvider.getString(R.string.due_in) : AndroidTaskProvider
                            .getString(R.string.due_since);
                    descriptionSublineText.setText(dueIn + ": " + Math.abs(timeToEventLeft_Days) + " " + daysAffix);
                } else if (timeUntilEvent_typicalForerun_days != null) {
                    descriptionSublineText
                            .setText(AndroidTaskProvider.getString(R.string.forerun) + ": " + timeUntilEvent_typicalForerun_days + " " + AndroidTaskProvider
                                    .getString(R.string.days));
                } else if (description != null && !description.isEmpty()) {
                    descriptionSublineText.setText(description);
                } else {
                    descriptionSublineText.setText("");
                    descriptionSublineText.setVisibility(View.GONE);
                }

                Bitmap iconToShow = currentInfoOOiOverride.getIcon();
                if (iconToShow != null) {
                    descriptionHeadlineIcon.setImageBitmap(iconToShow);
                } else {
                    // Without a POI icon, the generic info symbol is used, sampled to the view's
                    // maximum height in both dimensions.
                    int iconHeight = descriptionHeadlineIcon.getMaxHeight();
                    descriptionHeadlineIcon.setImageBitmap(
                            AndroidTaskProvider.getSampledBitmap(R.drawable.poi_action_poi_info_symbol, iconHeight, iconHeight));
                }
            }
            // The button bar and the add-to-list button are retargeted only for a real POI; with
            // null they keep the previous one.
            if (poi != null) {
                poiButtonBarBaseView.setPoiToUse(currentInfoOOiOverride);
                addToRemoveFromListView.setPoiToUse(currentInfoOOiOverride);
            }
        }
    }

    /**
     * An explicit override wins; otherwise the controller's current POI is returned, so this also
     * works before any override has been set.
     */
    private ObjectOfInterest getCurrentInfoOoi() {
        return this.currentInfoOOiOverride == null ? lbsController.getCurrentPoi() : this.currentInfoOOiOverride;
    }

    private void showTextToSpeechPlayerGui(boolean show) {
        showDescriptionPlayerOverlay(show);
    }

    /**
     * Showing the overlay hides the button panel with INVISIBLE, so the layout keeps its size, and
     * sets up the close button. Hiding also stops any playback in the full gallery overlay before
     * the panel returns.
     */
    private void showDescriptionPlayerOverlay(boolean show) {
        if (show) {
            btnPanel.setVisibility(View.INVISIBLE);
            playerBackground.setVisibility(View.VISIBLE);
            descriptionPlayerOverlayTop.setVisibility(View.VISIBLE);
            descriptionPlayerCloseOverlayBtnFrame.setVisibility(View.VISIBLE);
            descriptionPlayerCloseOverlayBtnFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDescriptionPlayerOverlay(false);
                }
            });
        } else {
            mediaGallery.removeMediaPlayback();
            playerBackground.setVisibility(View.INVISIBLE);
            descriptionPlayerCloseOverlayBtnFrame.setVisibility(View.GONE);
            descriptionPlayerOverlayTop.setVisibility(View.GONE);
            btnPanel.setVisibility(View.VISIBLE);
        }
    }


    private AlertDialog.Builder textEditorDialog;

    /**
     * Creates a EditText Dialog to get text from the User.<br>
     * Saves the text as a note file of the current poi.
     */
    private void createEditTextDialog() {
        // A new builder is created on each call, so the dialog always starts with an empty input
        // field.
        textEditorDialog = new AlertDialog.Builder(lbsController);
        textEditorDialog.setTitle(getResources().getString(R.string.text_note_title));

        LayoutInflater inflater = lbsController.getLayoutInflater();
        View v = inflater.inflate(R.layout.input_text_layout, null);

        final EditText inputEditText = (EditText) v.findViewById(R.id.inputText);
        inputEditText.setHint(AndroidTaskProvider.getString(R.string.text_note_message));

        View clearInputTextBtn = v.findViewById(R.id.clearInputText);
        clearInputTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputEditText.setText("");
            }
        });

        textEditorDialog.setView(v);
        textEditorDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputString = inputEditText.getText().toString();
                // An empty text creates no file. A non-empty text goes into a new .txt note whose
                // name carries a fresh note id, followed by a line break. The view controller is
                // then asked to invalidate the info screen list so the note gets loaded.
                if (inputString.length() != 0) {
                    File notesDir = getCurrentInfoOoi().getPoiDataStoreNotesFolder();
                    notesDir.mkdirs();
                    File txtDestination = getUserDataTextFile(notesDir);
                    File file = new File(txtDestination.toString());

                    try {
                        file.createNewFile();
                        FileWriter fwriter = new FileWriter(file, true);
                        BufferedWriter bwriter = new BufferedWriter(fwriter);

                        bwriter.write(inputString);
                        bwriter.newLine();
                        bwriter.flush();
                        bwriter.close();
                    } catch (IOException e) {
                        Log.e(TAG, "problem writing text note to file");
                    }
                    lbsController.getViewController().invalidateInfoScreenList();
                }
            }
        });
        textEditorDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog aDialog = textEditorDialog.create();

        // The soft keyboard is forced open together with the dialog, so typing can start at once.
        inputEditText.requestFocus();
        aDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        aDialog.show();

    }

    private String getCurrentPoiLabel() {
        return getCurrentInfoOoi().getLabel();
    }

    /**
     * Returns the category's database id as text, or a fixed marker text when the category has no
     * id. The result is part of the note and speech file names.
     */
    private String getCurrentPoiId() {
        Integer dbCatId = getCurrentInfoOoi().getDbCategory().getId();
        String dbCatIdStr = dbCatId != null ? dbCatId.toString() : "POI NOT DEFINED IN DB";
        return dbCatIdStr;
    }

    /**
     * Builds a note file name from the timestamp, the strict POI label, the POI id, then
     * NOTE_STRING with the next free note id, and finally the suffix. Example: a POI labelled
     * "Hall 3" with id 42 and existing notes up to 7 gives <timestamp>_hall3_42_note_8.png. The
     * note id is computed from the folder contents at call time, so a file must be created before
     * the next call, or both calls get the same id.
     */
    private File getUserDataFile(File notesDir, String suffix) {
        String strictPoiName = convertToStrictFilename(getCurrentPoiLabel());
        File destination = new File(notesDir + "/" + AndroidTaskProvider.getTimeStamp()
                + "_" + strictPoiName
                + "_" + getCurrentPoiId()
                + NOTE_STRING + getUniqueNoteId(notesDir)
                + suffix);
        return destination;
    }

    private Uri getUserDataFileURI(File notesDir, String suffix) {
        File destination = getUserDataFile(notesDir, suffix);
        Uri destinationFileUri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Context ctx = AndroidTaskProvider.getActivityContext();
            destinationFileUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", destination);
        } else {
            destinationFileUri = Uri.fromFile(destination);
        }
        return destinationFileUri;
    }

    /**
     * The suffix decides how buildNoteList reads the file back: .txt as text, .png as picture,
     * .m4v as video, .3gp as sound and .pdf as document.
     */
    private File getUserDataTextFile(File notesDir) {
        return getUserDataFile(notesDir, ".txt");
    }

    private File getUserDataImageFile(File notesDir) {
        return getUserDataFile(notesDir, ".png");
    }

    private Uri getUserDataImageURI(File notesDir) {
        return getUserDataFileURI(notesDir, ".png");
    }

    private File getUserDataVideoFile(File notesDir) {
        return getUserDataFile(notesDir, ".m4v");
    }

    private File getUserDataPdfFile(File notesDir) {
        return getUserDataFile(notesDir, ".pdf");
    }

    private Uri getUserDataVideoURI(File notesDir) {
        return getUserDataFileURI(notesDir, ".m4v");
    }

    private File getUserDataSoundFile(File notesDir) {
        return getUserDataFile(notesDir, ".3gp");
    }

    private Uri getUserDataSoundURI(File notesDir) {
        return getUserDataFileURI(notesDir, ".3gp");
    }

    /**
     * Call this after a cached notelist etc. has been invalidated
     */
    private void updateNotesList() {
        // Rebuilds only when the content flag is set. buildNoteList clears the flag, so an
        // immediate second call does nothing.
        if (listContentHasChanged) {
            buildNoteList();
            noteListAdapter.setInfoNotes(infoNotesMap);
            // scroll to the top of the list
            if (infoNotesMap.size() > 0) {
                noteListView.smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Frees each note's memory before dropping it, detaches the adapter from the map and empties
     * the gallery list, so no bitmaps of the previous POI stay referenced.
     */
    private void clearNotesList() {
        if (infoNotesMap != null) {
            for (InfoNote note : this.infoNotesMap.values()) {
                note.freeMemory();
            }
            infoNotesMap.clear();
        }
        noteListAdapter.setInfoNotes(null);
        notesCollection.clear();
    }

    /**
     * Takes the last run of digits in the file name, without its extension. Example:
     * <timestamp>_hall3_42_note_8.png loses ".png"; the digit runs found end with 3, 42 and 8, and
     * 8 is returned. A name without digits gives 0. Removing the extension first stops digits
     * inside suffixes such as .3gp or .m4v from being read as the id.
     */
    private int getNoteIdFromFile(File currentFile) {
        Pattern p = Pattern.compile("\\d+");
        String filename = currentFile.getName();
        if (filename.contains(".")) {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }

        Matcher m = p.matcher(filename);
        int tempId = 0;
        while (m.find()) {
            tempId = Integer.parseInt(m.group());
        }
        return tempId;
    }

    /**
     * Gallery items for the notes, at most one per note, ordered by descending id; buildNoteList
     * fills it at the end.
     */
    private List<LabelledImage> notesCollection = new ArrayList<>();

    /**
     * Note files will be encoded starting with a timestamp, followed by the poi name, poi id and note id
     */
    private void buildNoteList() {

        // Rebuilds the notes from the POI's notes folder in two passes. The first pass groups the
        // files by the id in their names into InfoNote objects and picks the media slot from the
        // extension, so several files with one id fill different slots of the same note. The
        // second pass sorts the notes newest first and chooses one file per note for the thumbnail
        // gallery.
        clearNotesList();

        File notesDir = getCurrentInfoOoi().getPoiDataStoreNotesFolder();

        // A missing folder leaves both lists empty; the flag is still cleared at the end.
        if (notesDir.exists()) {
            Integer noteId = -1;
            int currentId;
            String title = getCurrentPoiLabel();
            File[] files = notesDir.listFiles();
            // The generic icons are decoded at most once per rebuild and shared by all sound,
            // video and PDF notes.
            Bitmap mediaNoteIconMuSound = null;
            Bitmap mediaNoteIconMuVideo = null;
            Bitmap mediaNoteIconMuPdf = null;
            Bitmap playOverlay = null;
            for (File currentFile : files) {
                currentId = getNoteIdFromFile(currentFile);

                noteId = currentId;

                InfoNote actualNote;
                if (infoNotesMap.containsKey(currentId)) {
                    actualNote = infoNotesMap.get(currentId);
                } else {
                    actualNote = new InfoNote(title);
                }

                // picture note
                if (currentFile.toString().contains(".png")) {
                    actualNote.setPicNote(
                            new LabelledImage(currentFile, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Note for " + title, ""),
                            AndroidTaskProvider.getPictureOrientation(currentFile));
                    // The full-size file is kept next to the thumbnail, which is built with the
                    // orientation read from the picture file.
                    actualNote.setBigPictureFile(currentFile);
                } else if (currentFile.toString().contains(".txt")) {
                    String inputStringText = "";
                    try {
                        FileInputStream fis = new FileInputStream(currentFile);
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader bufreader = new BufferedReader(isr);
                        // The lines are appended without separators, so the note's text has no
                        // line breaks.
                        String line = bufreader.readLine();
                        while (line != null) {
                            inputStringText += line;
                            line = bufreader.readLine();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    actualNote.setTextNote(inputStringText);
                    actualNote.setTextFile(currentFile);
                } else if (currentFile.toString().contains(".3gp")) {
                    if (mediaNoteIconMuSound == null) {
                        mediaNoteIconMuSound = AndroidTaskProvider.getSampledBitmap(R.drawable.play_sound, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE);
                    }
                    actualNote.setPicNote(
                            new LabelledImage(mediaNoteIconMuSound, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, currentFile.getAbsolutePath(), ""), 0);
                    actualNote.setSoundFile(currentFile);
                } else if (currentFile.toString().contains(".m4v")) {
                    // The thumbnail is a mini-kind frame from the video with a play symbol drawn
                    // over it. When no frame can be extracted, the generic video icon is used
                    // instead.
                    Bitmap videoFrameFromFile = ThumbnailUtils.createVideoThumbnail(currentFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    if (mediaNoteIconMuVideo == null) {
                        mediaNoteIconMuVideo = AndroidTaskProvider.getSampledBitmap(R.drawable.play_video, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE);
                    }

                    Bitmap firstFrame = videoFrameFromFile;
                    if (firstFrame != null) {
                        if (playOverlay == null) {
                            playOverlay = AndroidTaskProvider.getSampledBitmap(R.drawable.play_media, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE);
                        }
                        firstFrame = AndroidTaskProvider.overlayBitmaps(firstFrame, playOverlay);
                    }
                    actualNote.setPicNote(new LabelledImage(firstFrame != null ? firstFrame : mediaNoteIconMuVideo, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE,
                            currentFile.getAbsolutePath(), ""), 0);
                    actualNote.setVideoFile(currentFile);
                } else if (currentFile.toString().contains(".pdf")) {
                    if (mediaNoteIconMuPdf == null) {
                        mediaNoteIconMuPdf = AndroidTaskProvider
                                .getSampledBitmap(R.drawable.show_documents_pdf_symbol, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE);
                    }
                    actualNote.setPicNote(new LabelledImage(mediaNoteIconMuPdf, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, currentFile.getAbsolutePath(), ""),
                            0);
                    actualNote.setPdfFile(currentFile);
                } else {
                    Log.e(TAG, "unknown file type: " + currentFile);
                }
                actualNote.setInfoNoteID(noteId);
                infoNotesMap.put(currentId, actualNote);
            }


            //prepare the image list for the thumbnail gallery
            notesCollection.clear();
            Set<InfoNote> alreadyAdded = new HashSet<InfoNote>();
            if (infoNotesMap.size() > 0) {

                //sort InfoNote collection
                List<InfoNote> list = new ArrayList<InfoNote>();
                list.addAll(infoNotesMap.values());

                // Sorts by descending id: subtracting lhs from rhs puts larger ids first, so ids 3
                // and 8 sort to [8, 3].
                Collections.sort(list, new Comparator<InfoNote>() {
                    @Override
                    public int compare(InfoNote lhs, InfoNote rhs) {
                        return rhs.getInfoNoteID() - lhs.getInfoNoteID();
                    }
                });

                // One slot per note, indexed by the note's position in the sorted list, so the
                // gallery keeps the newest-first order whatever order listFiles returns the files
                // in.
                LabelledImage[] noteImages = new LabelledImage[list.size()];

                for (File currentFile : notesDir.listFiles()) {
                    String currentFileName = currentFile.getName();
                    currentId = getNoteIdFromFile(currentFile);

                    InfoNote tempNote = infoNotesMap.get(currentId);
                    // Each note contributes at most one gallery item, so files of a note that is
                    // already placed are skipped.
                    if (tempNote == null || alreadyAdded.contains(tempNote)) {
                        continue;
                    }

                    // For each file, the first matching branch decides: video, then sound, then
                    // picture, then text-only, then PDF. Each branch also needs the note to own
                    // that media kind.
                    if (tempNote.hasVideoNote() && (currentFileName.endsWith(".m4v") || currentFileName.endsWith(".mpg") || currentFileName.endsWith(".mpeg"))) {
                        LabelledImage newItem = new LabelledImage(currentFile, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Video Note:  " + tempNote
                                .getInfoNoteLabel(), tempNote.getTextNote());
                        noteImages[list.indexOf(tempNote)] = newItem;
                        alreadyAdded.add(tempNote);
                    } else if (tempNote.hasSoundNote() && (currentFileName.endsWith(".3gp") || currentFileName.endsWith(".mp3"))) {
                        LabelledImage newItem = new LabelledImage(currentFile, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Sound Note:  " + tempNote
                                .getInfoNoteLabel(), tempNote.getTextNote());
                        noteImages[list.indexOf(tempNote)] = newItem;
                        alreadyAdded.add(tempNote);
                    } else if (tempNote.hasPicNote() && (currentFileName.endsWith(".png") || currentFileName.endsWith(".jpg") || currentFileName.endsWith(".jpeg"))) {
                        // Photo notes use a larger size, half of the longer screen side; a 1080 x
                        // 1920 screen gives max(540, 960) = 960.
                        final int POP_UP_SIZE = (int) Math.max(AndroidTaskProvider.getScreenWidth() * 0.5f, AndroidTaskProvider.getScreenHeight() * 0.5f);
                        LabelledImage newItem = new LabelledImage(currentFile, POP_UP_SIZE, POP_UP_SIZE, "Photo Note:  " + tempNote.getInfoNoteLabel(), tempNote
                                .getTextNote());
                        noteImages[list.indexOf(tempNote)] = newItem;
                        alreadyAdded.add(tempNote);
                    } else if (!tempNote.hasPicNote() && !tempNote.hasSoundNote() && !tempNote.hasVideoNote() && tempNote.hasTextNote() && (currentFileName
                            .endsWith(".txt") || currentFileName.endsWith(".htm") || currentFileName.endsWith(".html"))) {
                        LabelledImage newItem = new LabelledImage(currentFile, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Text Note:  " + tempNote
                                .getInfoNoteLabel(), tempNote.getTextNote());
                        noteImages[list.indexOf(tempNote)] = newItem;
                        alreadyAdded.add(tempNote);
                    } else if (tempNote.hasPdfNote() && currentFileName.endsWith(".pdf")) {
                        LabelledImage newItem = new LabelledImage(currentFile, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "PDF Note:  " + tempNote
                                .getInfoNoteLabel(), tempNote.getTextNote());
                        noteImages[list.indexOf(tempNote)] = newItem;
                        alreadyAdded.add(tempNote);
                    } else {
                        Log.e(TAG, "unknown note: " + tempNote.toString());
                    }
                }
                // Arrays.asList keeps the slot order, so notesCollection ends up newest first.
                notesCollection.addAll(Arrays.asList(noteImages));
            }

        }
        listContentHasChanged = false;
    }

    /**
     * Call this after a cached Question list (questions for quiz) etc. has been invalidated
     */
    private void updateQuestionsList() {
        // Reads the questions afresh from the current POI on each call.
        questionsListAdapter.setQuestions(getCurrentInfoOoi().getPoiQuestions(), getCurrentInfoOoi());
    }

    private void clearQuestionsList() {
        // Handing null to the adapter drops its references to the previous POI's questions.
        questionsListAdapter.setQuestions(null, null);
    }

    /**
     * Call this after a cached Forms list etc. has been invalidated
     */
    private void updateFormsList() {
        // Refreshes the forms adapter with the POI's current form instances and redraws it.
        // onActivityResult calls this too, after form activities return.
        formsListAdapter.setUserForms(getCurrentInfoOoi().getPoiFormInstances(false), getCurrentInfoOoi());
        formsListAdapter.notifyDataSetChanged();
    }

    private void clearFormsList() {
        formsListAdapter.setUserForms(null, null);
        formsListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets whether the list content has changed; if true the content is reloaded at the start of the next drawLayer
     *
     * @param listContentIsValid true if the content has to be reloaded
     */
    public void setListContentHasChanged(boolean listContentIsValid) {
        // Only sets the flag; the reload happens in the next drawLayer.
        listContentHasChanged = listContentIsValid;
    }

    private String userDataDir = null;


    @Override
    public void drawLayer(Canvas canvas) {
        // The lists are refreshed lazily on the next draw after the flag was set, so several
        // invalidations in a row cost one rebuild.
        if (listContentHasChanged) {
            updateNotesList();
            updateQuestionsList();
            updateFormsList();
            updateNotesList();
            listContentHasChanged = false;
        }

        // Child layers are drawn on each call, whether or not the lists were reloaded.
        for (LbsLayer sublayer : subLayersToDraw) {
            sublayer.drawLayer(canvas);
        }

        // The show-info action button is hidden on every draw.
        poiInfoButton.setVisibility(View.GONE);

        ObjectOfInterest poi = getCurrentInfoOoi();
        // The children button is updated only when the shown POI differs from the one last drawn,
        // so the child count is not fetched on every frame.
        boolean newChildren = poi != null && !poi.equals(lastDrawnCurrentInfoOOiOverride);
        if (newChildren) {
            lastDrawnCurrentInfoOOiOverride = poi;
            boolean hasChildrenFlag = poi.hasChildren();
            infoGoIntoCategoryFrame.setVisibility(hasChildrenFlag ? View.VISIBLE : View.GONE);
            if (hasChildrenFlag) {
                int childrenCount = poi.getChildrenCount();
                childrenCountText.setText("" + childrenCount);
            }
        }
    }

    /**
     * Shows or hides the info screen for the given poi (or the current poi if none is given)
     *
     * @param visible
     * @param poi which should be visible
     */
    public boolean setVisible(boolean visible, ObjectOfInterest poi) {
        // Showing with no POI pins the controller's current POI as the override. Hiding with no
        // POI clears the override; since the old override differs from null, the loaded flag is
        // reset and the next show reloads everything.
        setCurrentInfoOoiOverride(poi == null && visible ? lbsController.getCurrentPoi() : poi);
        ObjectOfInterest currentPoi = getCurrentInfoOoi();
        // A request to show some design-screen POIs is turned into a hide, because
        // hidePoiInfoLayer finds nothing to show for them.
        if (visible && hidePoiInfoLayer(currentPoi)) {
            Log.i(TAG, "overwrite visible==true for empty design screen poi with tags, set visible=false");
            visible = false;
        }
        // The speech listener is also used from pool threads, so it is shut down and dropped under
        // the lock whenever the result is a hide.
        synchronized (this) {
            if (textToSpeechListener != null && !visible) {
                textToSpeechListener.shutdown();
                textToSpeechListener = null;
            }
        }
        if (!guiInitialized) {
            return false;
        }
        if (visible) {
            // Web views, media and tags are loaded once per POI. Later show calls for the same POI
            // only make the view visible.
            if (!currentInfoOOiOverrideFilesLoaded) {
                currentInfoOOiOverrideFilesLoaded = true;
                setListContentHasChanged(true);
                loadWebViews();
                // The edit button appears only for POIs the user may edit.
                this.editPoiBtnDescription.setVisibility(currentPoi != null && currentPoi.isUserEditable() ? View.VISIBLE : View.GONE);
                loadDbFiles();
                loadTags();
            }
            setVisibility(View.VISIBLE);
        } else {
            // Hiding releases gallery bitmaps, note memory, the list adapters' data and the web
            // views' history and caches, then closes both galleries and hides the view.
            clearAllLoadedDbFiles();
            clearNotesList();
            clearQuestionsList();
            clearFormsList();
            synchronized (this) {
                AndroidTaskProvider.freeMemory();
            }
            killWebViews();
            miniGallery.setVisibility(View.GONE);
            mediaGallery.showGalleryOverlay(false);
            setVisibility(View.GONE);
        }
        // The player overlay is closed on both paths. The value returned is the visibility after
        // the design-screen override.
        showTextToSpeechPlayerGui(false);
        return setVisible(visible);
    }

    /**
     * Returns true only for a POI whose screen is a design screen with FULL_IMAGE as its sole view
     * mode. The parent must be in the screen's root category. The POI must have tags without being
     * a user POI parent, and must have no children, infos, form templates or questions. A POI with
     * no screen or no screen properties is never hidden.
     */
    private boolean hidePoiInfoLayer(ObjectOfInterest poi) {
        Screen screen = poi.getScreen();
        ScreenProperties properties = screen == null ? null : screen.getProperties();
        boolean result = false;
        if (properties != null) {
            boolean designScreen = properties.getType() == ScreenProperties.Type.DESIGN;
            EnumSet<ScreenProperties.ViewMode> viewModes = properties.getAllowedViewModes();
            boolean pictures = viewModes.contains(ScreenProperties.ViewMode.FULL_IMAGE);
            if (designScreen && pictures && viewModes.size() == 1) {
                ObjectOfInterest poiParent = poi.getParent();
                PoiCategory ooiCat = properties.getOoiRootCategory();
                boolean hasParentOoiCat = poiParent != null && ooiCat.equals(poiParent.getDbPoi().getOoiCategory(ooiCat));
                result = hasParentOoiCat &&
                        (poi.getTags().size() > 0 && !poi.isUserOoiParent())
                        && !poi.hasChildren()
                        && !poi.hasInfos()
                        && !poi.hasPoiFormTemplates()
                        && !poi.hasPoiQuestions();
            }
        }
        return result;
    }

    @Override
    public boolean setVisible(boolean visible) {
        // Only records the flag; the Android view visibility is set by the two-argument variant.
        isVisible = visible;
        return visible;
    }

    /**
     * Fills the tag area only when the controller has extended-search POIs; otherwise the frame
     * stays hidden. Tags are grouped by their description. Each group becomes one box, with the
     * description as a bold single-line title and the labels below it, one per line. Clicking the
     * tag list closes the info screen and opens the search screen with all of the POI's tags.
     */
    private void loadTags() {
        poiInfoTagsFrame.setVisibility(View.GONE);
        if (lbsController.getExtendedSearchPois().size() > 0) {
            poiTagsList.removeAllViews();
            ObjectOfInterest ooi = getCurrentInfoOoi();
            if (ooi != null) {
                int padding = 2;

                final List<AdditionalInfo> tags = ooi.getTags();
                Map<String, List<AdditionalInfo>> tagTitle2infoMap = new HashMap<String, List<AdditionalInfo>>();
                // Example: tags (Floor, 1), (Floor, 2) and (Use, Office) give two boxes, Floor
                // listing 1 and 2 and Use listing Office. The boxes follow the HashMap's key
                // order, not the order of the tags.
                for (AdditionalInfo ai : tags) {
                    String description = ai.getDescription();
                    List<AdditionalInfo> ais = tagTitle2infoMap.get(description);
                    if (ais == null) {
                        ais = new ArrayList<AdditionalInfo>();
                        tagTitle2infoMap.put(description, ais);
                    }
                    ais.add(ai);
                }
                Set<String> tagTitles = tagTitle2infoMap.keySet();
                for (String tagTitle : tagTitles) {
                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int paddingPixels = AndroidTaskProvider.dipsToPixels(padding);
                    rParams.setMargins(paddingPixels, paddingPixels, paddingPixels, 0);

                    RelativeLayout.LayoutParams lParamsTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lParamsTitle.setMargins(paddingPixels, paddingPixels, paddingPixels, 0);
                    RelativeLayout.LayoutParams lParamsContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lParamsContent.setMargins(paddingPixels * 2, 0, paddingPixels, 0);// indent labels a bit

                    RelativeLayout tagContainer = new RelativeLayout(lbsController);
                    tagContainer.setLayoutParams(rParams);

                    WrapMultilineTextView viewTitle = new WrapMultilineTextView(lbsController);
                    // Generated ids are needed for the RelativeLayout rules that put the labels
                    // below the title.
                    viewTitle.setId(View.generateViewId());
                    viewTitle.setLayoutParams(lParamsTitle);
                    viewTitle.setMaxLines(1);
                    viewTitle.setTypeface(null, Typeface.BOLD);
                    viewTitle.setPadding(paddingPixels, 0, paddingPixels, 0);
                    viewTitle.setBackgroundColor(AndroidTaskProvider.getColorResource(R.color.light_gray));
                    viewTitle.setGravity(Gravity.LEFT);
                    viewTitle.setText(tagTitle);
                    tagContainer.addView(viewTitle);

                    List<AdditionalInfo> tagsSameTitle = tagTitle2infoMap.get(tagTitle);
                    String tagLabels = "";
                    int maxLength = 0;
                    for (AdditionalInfo tag : tagsSameTitle) {
                        if (tag != null) {
                            String label = tag.getLabel();
                            if (label != null) {
                                tagLabels += label + "\n";
                                if (maxLength < label.length()) {
                                    maxLength = label.length();
                                }
                            }
                        }
                    }
                    WrapMultilineTextView viewContent = new WrapMultilineTextView(lbsController);
                    viewContent.setId(View.generateViewId());
                    viewContent.setLayoutParams(lParamsContent);
                    viewContent.setGravity(Gravity.LEFT);
                    // A group whose labels are all null or blank adds no box at all.
                    if (!tagLabels.trim().isEmpty()) {
                        poiTagsList.addView(tagContainer);
                        viewContent.setText(tagLabels.trim());
                        tagContainer.addView(viewContent);
                        lParamsContent.addRule(RelativeLayout.BELOW, viewTitle.getId());
                        // When a label is longer than the title, the title's edges are tied to the
                        // label view, so the grey title bar spans the label width. Example: title
                        // "Use" (3 characters) over label "Office" (6 characters).
                        if (maxLength > tagTitle.length()) {
                            lParamsTitle.addRule(RelativeLayout.ALIGN_LEFT, viewContent.getId());
                            lParamsTitle.addRule(RelativeLayout.ALIGN_RIGHT, viewContent.getId());
                        }
                    }
                }
                if (tags.size() > 0) {
                    poiTagsList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lbsController.getViewController().setInfoScreenVisibility(false);
                            lbsController.getViewController().showSearchScreen(null, tags);
                        }
                    });
                }
            }
            // When no group produced a box, a single "---" placeholder is shown, so the frame is
            // not empty.
            if (poiTagsList.getChildCount() == 0) { //no tags
                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int paddingPixels = AndroidTaskProvider.dipsToPixels(2);
                rParams.setMargins(paddingPixels, paddingPixels, paddingPixels, 0);
                RelativeLayout.LayoutParams lParamsContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lParamsContent.setMargins(paddingPixels * 2, 0, paddingPixels, 0);// indent labels a bit
                LinearLayout tagContainer = new LinearLayout(lbsController);
                tagContainer.setOrientation(LinearLayout.VERTICAL);
                tagContainer.setLayoutParams(rParams);
                WrapMultilineTextView viewContent = new WrapMultilineTextView(lbsController);
                viewContent.setLayoutParams(lParamsContent);
                viewContent.setMaxLines(1);
                viewContent.setTypeface(null, Typeface.BOLD);
                viewContent.setGravity(Gravity.LEFT);
                viewContent.setText("---");
                viewContent.setPadding(paddingPixels, 0, paddingPixels, 0);
                tagContainer.addView(viewContent);
                poiTagsList.addView(tagContainer);
            }

            poiInfoTagsFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Frees each loaded gallery item's memory before the list is emptied.
     */
    private void clearAllLoadedDbFiles() {
        if (allLoadedDbFilesCollection != null) {
            for (LabelledImage image : allLoadedDbFilesCollection) {
                image.freeMemory();
            }
            allLoadedDbFilesCollection.clear();
        }
    }

    /**
     * Prepares the audio guide and loads the media files of the current poi asynchronously into the galleries
     */
    private void loadDbFiles() {
        // All media buttons start hidden, and each is shown again only when its content exists.
        // showPicturesBtnFrame is null only before createControls has run, and then the other
        // button fields are null as well.
        clearAllLoadedDbFiles();
        if (showPicturesBtnFrame != null) {
            showPicturesBtnFrame.setVisibility(View.GONE);
            showVideosBtnFrame.setVisibility(View.GONE);
            showSoundBtnFrame.setVisibility(View.GONE);
            showDocumentsBtnFrame.setVisibility(View.GONE);
            showExternalLinksBtnFrame.setVisibility(View.GONE);
            btnShareWebPoiBtnFrame.setVisibility(View.GONE);
            readOutWebView.setVisibility(View.GONE);
            infoButtonDivider.setVisibility(View.GONE);
        }
        // A new speech listener and engine replace any previous pair under the lock. The engine is
        // handed to the listener after construction, because onInit needs it to start the
        // synthesis.
        if (isAudioGuideActivated()) {
            Context ctx = AndroidTaskProvider.getActivityContext();
            synchronized (this) {
                if (textToSpeechListener != null) {
                    textToSpeechListener.shutdown();
                    textToSpeechListener = null;
                }
                textToSpeechListener = new TtsInitListener(ctx);
                TextToSpeech tts = new TextToSpeech(ctx, textToSpeechListener);
                textToSpeechListener.setTextToSpeechSystem(tts);
            }
            // Reading aloud is offered only for a non-empty description text that is not the
            // no-description marker and is shorter than the engine's maximum input length.
            boolean readOutPossible = textToSpeechListener.text != null && !textToSpeechListener.text.isEmpty()
                    && !textToSpeechListener.text.equals(ObjectOfInterest.NO_HTML_DESCRIPTION)
                    && textToSpeechListener.text.length() < TextToSpeech.getMaxSpeechInputLength();
            if (readOutPossible) {
                AndroidTaskProvider.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readOutWebView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                textToSpeechListener.speak();
                            }
                        });
                    }
                });
            }
            // The read-out button and its divider follow readOutPossible; both were hidden above.
            readOutWebView.setVisibility(readOutPossible ? View.VISIBLE : View.GONE);
            infoButtonDivider.setVisibility(readOutPossible ? View.VISIBLE : View.GONE);
        }
        mediaGallery.clearGalleryImages();
        miniGallery.clearGalleryImages();
        thumbnailList.removeAllViews();
        // The start panel shows while the POI has files. setupThumbnailScroller hides it once a
        // collection reaches the mini gallery.
        poiDescriptionInfoStartPanel.setVisibility(getCurrentInfoOoi().hasFiles() ? View.VISIBLE : View.GONE);
        // The collections are read on a pool thread. The view changes they cause are posted back
        // to the UI thread, either by setupThumbnailScroller or by the runnable at the end.
        AndroidTaskProvider.executeWithPoolThread(new Runnable() {
            @Override
            public void run() {
                isAudioGuideActivated();
                ObjectOfInterest poi = getCurrentInfoOoi();
                if (showPicturesBtnFrame != null && loadImageCollection()) {
                    allLoadedDbFilesCollection.addAll(imageCollection);
                    setupThumbnailScroller(imageCollection, true, null);
                }
                if (showVideosBtnFrame != null) {
                    videoCollection = loadFileStoreCollection(poi.getPoiVideoFileCollection(), R.drawable.play_video);
                    if (videoCollection != null && videoCollection.size() > 0) {
                        allLoadedDbFilesCollection.addAll(videoCollection);
                        setupThumbnailScroller(videoCollection, false,
                                new LabelledImage(R.drawable.play_video, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Videos", ""));
                    }
                }
                if (showSoundBtnFrame != null) {
                    soundCollection = loadFileStoreCollection(poi.getPoiAudioFileCollection(), R.drawable.play_sound);
                    if (soundCollection != null && soundCollection.size() > 0) {
                        allLoadedDbFilesCollection.addAll(soundCollection);
                        setupThumbnailScroller(soundCollection, false,
                                new LabelledImage(R.drawable.play_sound, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Sounds", ""));
                    }
                }
                if (showDocumentsBtnFrame != null) {
                    documentCollection = loadFileStoreCollection(poi.getPoiDocumentsFileCollection(), R.drawable.show_documents);
                    if (documentCollection != null && documentCollection.size() > 0) {
                        allLoadedDbFilesCollection.addAll(documentCollection);
                        setupThumbnailScroller(documentCollection, false,
                                new LabelledImage(R.drawable.show_documents, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "Documents", ""));
                    }
                }
                if (showExternalLinksBtnFrame != null) {
                    // Links to apps come before links to web URLs in the combined list.
                    externalLinkCollection = new ArrayList<>();
                    externalLinkCollection.addAll(poi.getPoiExternalLinkToAndroidAppCollection());
                    externalLinkCollection.addAll(poi.getPoiExternalLinkToWebUrlCollection());
                    if (externalLinkCollection != null && externalLinkCollection.size() > 0) {
                        allLoadedDbFilesCollection.addAll(externalLinkCollection);
                        setupThumbnailScroller(externalLinkCollection, false,
                                new LabelledImage(R.drawable.show_more_1_symbol, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, "External Links", ""));
                    }
                }
                // The share button shows only when the POI has a web share URL.
                if (btnShareWebPoiBtnFrame != null) {
                    poiShareWebUrl = poi.getPoiWebShareUrl();
                    AndroidTaskProvider.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnShareWebPoiBtnFrame.setVisibility(poiShareWebUrl != null ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a new list under the lock and swaps it into imageCollection. Returns true when the
     * POI has at least one image.
     */
    private boolean loadImageCollection() {
        synchronized (this) {
            List<LabelledImage> images = new ArrayList<>();
            if (lbsController != null) {
                images.addAll(getCurrentInfoOoi().getPoiImageCollection());
            }
            imageCollection = images;
            return images.size() > 0;
        }
    }

    /**
     * Wraps each file store in a thumbnail item. It uses the kind's default icon, except for PDF,
     * HTML and plain-text MIME types, which get their own document symbols. Example: a PDF in the
     * documents list shows the PDF symbol instead of the generic documents icon. A null or empty
     * store list gives an empty list, not null.
     */
    private List<LabelledImage> loadFileStoreCollection(List<FileStore> fileStores, int defaultIconResId) {
        List<LabelledImage> images = new ArrayList<>();
        synchronized (this) {
            if (lbsController != null && fileStores != null && fileStores.size() > 0) {
                for (FileStore store : fileStores) {
                    // use a mime type specific icon if there is one
                    int iconResId = defaultIconResId;
                    if (store.getMimeType().equals(MimeType.TYPE.applicationPDF.getInstance())) {
                        iconResId = R.drawable.show_documents_pdf_symbol;
                    } else if (store.getMimeType().equals(MimeType.TYPE.textHTML.getInstance())) {
                        iconResId = R.drawable.show_documents_html_symbol;
                    } else if (store.getMimeType().equals(MimeType.TYPE.textPLAIN.getInstance())) {
                        iconResId = R.drawable.show_documents_txt_symbol;
                    }
                    images.add(new LabelledImage(iconResId, NOTE_LIST_THUMBNAIL_SIZE, NOTE_LIST_THUMBNAIL_SIZE, store));
                }
            }
            return images;
        }
    }

    /**
     * Puts a collection into the mini gallery on the UI thread and sizes the gallery to two thirds
     * of the screen width, 720 px tall on a 1080 px wide screen. Tapping the mini gallery opens
     * the full gallery with the mini gallery's current items, starting at its current position. An
     * empty collection hides the mini gallery and the start panel.
     */
    private void setupThumbnailScroller(final List<LabelledImage> thumbnailCollection, boolean listAll, LabelledImage iconOverride) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thumbnailCollection.size() > 0) {
                    int screenWidth = AndroidTaskProvider.getScreenWidth();
                    miniGallery.getLayoutParams().height = (int) (screenWidth * 0.6666667f);
                    View.OnClickListener openFullGallery = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mediaGallery.clearGalleryImages();
                            mediaGallery.setupInfoScreenPicDialog(getCurrentInfoOoi().getLabel(), miniGallery.getCurrentGalleryImages(),
                                    new MediaGalleryOverlay.ImageGallerySettings(), miniGallery.getCurrentGalleryIdx());
                            mediaGallery.showGalleryOverlay(true);
                        }
                    };
                    miniGallery.setupInfoScreenPicDialog(getCurrentInfoOoi().getLabel(), thumbnailCollection,
                            new MediaGalleryOverlay.MiniGallerySettings(openFullGallery), thumbnailCollection.indexOf(Integer.valueOf(0)));
                    poiDescriptionInfoStartPanel.setVisibility(View.GONE);
                    miniGallery.setVisibility(View.VISIBLE);
                } else {
                    poiDescriptionInfoStartPanel.setVisibility(View.GONE);
                    miniGallery.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Prepares a web view and appends it to the stub. If the stub already has a child, a 1 dip
     * line with 20 dip margins is inserted first, so stacked notices are separated. JavaScript is
     * enabled because fragment scrolling injects a script that calls back into the
     * InfoWebViewClient registered under the name Android. Downloads go to an external viewer, and
     * zoom works by pinch without on-screen controls.
     */
    private void setupWebView(WebView webview, ViewGroup contentStub) {
        if (contentStub.getChildCount() > 0) {
            View divider = new View(lbsController);
            int dp1 = AndroidTaskProvider.dipsToPixels(1);
            int dp20 = dp1 * 20;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp1);
            lp.setMargins(dp20, dp20, dp20, dp20);
            divider.setLayoutParams(lp);
            divider.setBackgroundColor(AndroidTaskProvider.getColorResource(R.color.notice_color));
            contentStub.addView(divider);
        }
        killWebView(webview);
        webview.buildDrawingCache();

        WebSettings sett = webview.getSettings();
        sett.setPluginState(WebSettings.PluginState.ON);
        sett.setJavaScriptEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        webview.getSettings().setUseWideViewPort(false);

        // Downloads are not handled inside the web view; the URL is handed to any app that can
        // view it.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                AndroidTaskProvider.getActivityContext().startActivity(intent);
            }
        });
        final WebViewClient webViewTaskHandler = new InfoWebViewClient();
        webview.addJavascriptInterface(webViewTaskHandler, "Android");
        webview.setWebViewClient(webViewTaskHandler);
        // When a link is tapped, the link's href is fetched into a message, and the handler then
        // scrolls to the URL's fragment, so in-page anchors move the outer scroller. Returning
        // false lets the web view handle the touch as usual.
        webview.setOnTouchListener(new View.OnTouchListener() {
            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String url = (String) msg.getData().get("url");
                    ((InfoWebViewClient) webViewTaskHandler).handleUrlFragment(url);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
                    if (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        Log.d(TAG, "HitTestResult found SRC_ANCHOR_TYPE");
                        Message msg = mHandler.obtainMessage();
                        infoWebView.requestFocusNodeHref(msg);
                    }
                }
                return false;
            }
        });

        webview.removeAllViews();
        ViewGroup.LayoutParams layoutParams;
        // The layout params must match the stub's type: the description stub is a RelativeLayout,
        // the notice stub a LinearLayout.
        if (contentStub instanceof RelativeLayout) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        webview.setLayoutParams(layoutParams);
        contentStub.addView(webview);
    }


    /**
     * Drops the history and caches of all web views and removes them from their stubs. The notice
     * list is emptied, so setupNoticesAreaGui has nothing left to measure.
     */
    private void killWebViews() {
        killWebView(infoWebView);
        infoWebViewStub.removeAllViews();
        for (WebView w : this.noticeWebViews) {
            killWebView(w);
        }
        noticeWebViewStub.removeAllViews();
        this.noticeWebViews.clear();
        poiNoticeFrame.setVisibility(GONE);
    }

    /**
     * If the webview has any history, clear it. Also destroy any drawing caches.
     *
     * @param webview
     */
    private void killWebView(WebView webview) {
        // Null is ignored. The view is not destroyed; only its history and drawing cache are
        // cleared.
        if (webview != null) {
            webview.clearHistory();
            webview.destroyDrawingCache();
        }
    }


    /**
     * True once setVisible has loaded web views, media and tags for the current POI.
     * setCurrentInfoOoiOverride resets it when the POI changes.
     */
    private boolean currentInfoOOiOverrideFilesLoaded;

    /**
     * Creates the web views for the html notices and the html description of the current poi and sets up the tabs.
     */
    private void loadWebViews() {
        // Builds the notices first, each in its own web view in the notice stub, then a new
        // description web view. The tabs are rebuilt from the POI's content at the same time.
        ObjectOfInterest poi = getCurrentInfoOoi();
        this.noticeWebViews.clear();
        int noticeCount = poi.getCurrentHtmlNoticesCount();
        if (noticeCount > 0) {
            for (String htmlNotice : poi.getCurrentHtmlNotices()) {
                WebView noticeUi = new WebView(lbsController);
                setupWebView(noticeUi, noticeWebViewStub);
                noticeWebViews.add(noticeUi);
                // Each notice is loaded from its HTML string, and its history is cleared right
                // after.
                noticeUi.loadDataWithBaseURL("relative", htmlNotice, "text/html", "UTF-8", null);
                noticeUi.clearHistory();
            }
            poiInfoNoticeCountBadge.setText("" + noticeCount);
            setupNoticesAreaGui(false);
            // Unchecking collapses the notices. If the toggle was checked, this fires its
            // listener, which runs setupNoticesAreaGui again with false.
            this.toggleNoticeDetails.setChecked(false);
        } else {
            poiNoticeFrame.setVisibility(GONE);
        }


        infoWebView = new WebView(lbsController);
        setupWebView(infoWebView, infoWebViewStub);


        String htmlDescription = poi.getHtmlDescription();
        // The tabs follow the POI's content: description if it has infos, quiz if it has
        // questions, forms if it has templates or instances, and notes if users may add notes.
        setupTabs(poi.hasInfos(), poi.hasPoiQuestions(), poi.hasPoiFormTemplates() || poi.hasPoiFormInstances(), poi.isUserNotable());
        infoWebView.loadDataWithBaseURL("relative", htmlDescription, "text/html", "UTF-8", null);
        infoWebView.clearHistory();

        // Focus goes to the first notice if there is one, otherwise to the description.
        // onBackPressed reads the description's focus to decide whether to reset it.
        if (noticeWebViews.size() > 0) {
            noticeWebViews.get(0).requestFocus();
        } else {
            infoWebView.requestFocus();
        }
    }


    /**
     * True when the plain text of the HTML description is non-empty and is not the no-description
     * marker. loadDbFiles uses it to decide whether to create a speech engine.
     */
    public boolean isAudioGuideActivated() {
        String descriptionText = getCurrentInfoOoi().getTextFromHtmlDescriptionString();
        return descriptionText != null && !descriptionText.isEmpty() && !descriptionText.equals(ObjectOfInterest.NO_HTML_DESCRIPTION) && descriptionText.length() > 0;
    }

    /**
     * Detects a downward fling on the notes or description panel and closes the info screen.
     */
    private class InfoscreenGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Closes the InfoLayerView with a vertical down-swipe.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            super.onFling(e1, e2, velocityX, velocityY);

            if (isVerticalDownFling(e1.getY(), e2.getY(), velocityY, 50, 200)) {
                lbsController.getViewController().setInfoScreenVisibility(false);
                return true;
            }

            return false;
        }

        /**
         * Example: a fling from y 100 to y 180 at 900 px/s passes both limits (80 > 50 and 900 >
         * 200). An upward fling has a negative distance and never passes. Only the size of the
         * vertical speed is checked, not its sign.
         */
        private boolean isVerticalDownFling(float y1, float y2, float velocityY, int minDistance, int minVelocity) {
            return ((y2 - y1) > minDistance && Math.abs(velocityY) > minVelocity);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

    }

    /**
     * Handles in-page anchors by scrolling the outer scroller, and sends each clicked link to an
     * external app instead of loading it in place. It is also registered as the JavaScript
     * interface named Android, so the injected script can call scrollToHtmlElement.
     */
    private class InfoWebViewClient extends WebViewClient {
        private final String TAG = InfoWebViewClient.class.getSimpleName();
        private String lastStartedValidUrl = null;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            this.lastStartedValidUrl = url;
            Log.d(TAG, "onPageStarted: " + url);
        }

        /**
         * After a load, a URL with a fragment scrolls to that element, and a null URL scrolls the
         * outer view to the top of the description. An about:blank page makes the description view
         * go back.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url != null) {
                handleUrlFragment(url);
            } else if (infoWebView != null) {
                scrollToHtmlElement("Start", "0");
            }
            Log.d(TAG, "onPageFinished: " + url);
            if ("about:blank".equals(url)) {
                infoWebView.goBack();
                Log.d(TAG, "going back because of invalid url...");
            }
        }

        /**
         * Scrolls to the html element named by the fragment of the given url, if the url has a fragment.
         *
         * @param url
         */
        public void handleUrlFragment(String url) {
            // The injected script adds up offsetTop along the element's offsetParent chain to get
            // its position in the page. It scales that by the ratio of the Android view height to
            // the page's innerHeight and passes the result to scrollToHtmlElement. Example: an
            // element 600 CSS px down, with view height 1200 and innerHeight 800, gives 900. A URL
            // without a fragment does nothing.
            Uri uri = Uri.parse(url);
            String fragment = uri.getFragment();
            if (fragment != null) {
                Log.d(TAG, "Handling found fragment " + fragment + " in url " + url);
                infoWebView.loadUrl("javascript:(function() {\t\tvar webViewHeight = "
                        + infoWebView.getHeight()
                        + ";\t\t\t\t\tvar element = document.getElementById('" + fragment
                        + "');\t\t\tvar offsetElementName = element.id;\t\t\t\t\t\t\t\t\t\tvar htmlTop = 0; \t\t\t\t\t\tdo {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\thtmlTop += element.offsetTop  || 0;\t\t\t\t\t\t\t\t\t\telement = element.offsetParent;\t\t\t\t\t\t\t\t\t\t} while(element);\t\t\t\t\t\t\t\t\t\t\t\t\t\tvar androidTop = htmlTop * (webViewHeight / window.innerHeight);\t\t\tAndroid.scrollToHtmlElement(offsetElementName, androidTop);\t\t\t\t\t\t\t\t})()");
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(TAG, "onLoadResource: " + url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Log.d(TAG, "shouldInterceptRequest: " + request);
            return super.shouldInterceptRequest(view, request);
        }


        /**
         * Scrolls to the given offset of the specified Html element if the offset can be parsed.
         *
         * @param element the element to scroll.
         * @param anchorTopString
         */
        @JavascriptInterface
        public void scrollToHtmlElement(String element, String anchorTopString) {
            Double anchorTop = null;
            try {
                anchorTop = Double.parseDouble(anchorTopString.trim());
            } catch (Exception e) {
                Log.d(TAG, "Could not parse scroll value from " + anchorTopString);
            }
            if (anchorTop != null) {
                int anchorTopClear = anchorTop.intValue();
                int webViewTop = poiDetailsScroller.getDeepChildVerticalOffset(infoWebView);
                Log.d(TAG, "Webview has offset in poiDetailsScroller of " + webViewTop);
                Log.d(TAG, "Anchor element '" + element + "' has offset in webview of " + anchorTopClear);
                poiDetailsScroller.scrollTo(0, webViewTop + anchorTopClear);

                infoWebView.scrollTo(0, 0);
            }
        }

        /**
         * Each link leaves the web view. http and https open a viewer, tel: opens the dialer with
         * the number, and mailto: becomes a send intent with recipient, subject, cc and body
         * parsed from the link; any other scheme gets a generic view intent. Returning true keeps
         * the web view from loading the URL. When no activity can handle it, the user is told and
         * false lets the web view try it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Context context = AndroidTaskProvider.getActivityContext();
            boolean override = false;
            Uri uri = Uri.parse(url);

            try {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Handle http or https links here.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    context.startActivity(intent);
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    context.startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
                    sharingIntent.putExtra(android.content.Intent.EXTRA_CC, mt.getCc());
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
                    context.startActivity(sharingIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
                override = true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Could not find activity for url=" + url, e);
                AndroidTaskProvider.informUserLong("Unknown Action: " + uri);
            }
            return override;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "onReceivedError");
        }
    }

    /**
     * Pager adapter over a fixed list of tab pages, with parallel lists of titles and icons; index
     * i in all three lists belongs to the same tab.
     */
    private static class PoiDetailsPagerAdapter extends PagerAdapter {
        private List<View> pageViews = new ArrayList<View>();
        private List<String> pageTitlesText = new ArrayList<String>();
        private List<Drawable> pageTitlesIcon = new ArrayList<Drawable>();

        public PoiDetailsPagerAdapter(List<View> pageViews, List<String> pageTxt, List<Drawable> pageIcon) {
            super();
            this.pageViews.addAll(pageViews);
            this.pageTitlesText.addAll(pageTxt);
            this.pageTitlesIcon.addAll(pageIcon);
            // Labels and icons are both switched by one preference, which defaults to true, so a
            // tab shows both or neither.
            iconSize = AndroidTaskProvider.dipsToPixels(30);
            SHOW_TAB_LABELS = SHOW_TAB_ICONS
                    = PrefsRepository.getPrefs("General").getBoolean("use_excplicit_tab_labels", true);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page may still be attached to the pager from createControls or from a previous
            // adapter. It is detached first, because adding a view that already has a parent
            // throws IllegalStateException.
            View view = pageViews.get(position);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        final int iconSize;
        private final boolean SHOW_TAB_LABELS;
        private final boolean SHOW_TAB_ICONS;

        @Override
        public CharSequence getPageTitle(int position) {
            // The icon is a square of iconSize, 30 dip, aligned to the text bottom and covering
            // only the first character. With labels off, the title is that single character, so
            // only the icon shows.
            String title = SHOW_TAB_LABELS ? pageTitlesText.get(position) : "";
            SpannableStringBuilder sb = new SpannableStringBuilder(" " + title); // leading space is replaced by the icon
            if (SHOW_TAB_ICONS) {
                Drawable drawable = pageTitlesIcon.get(position);
                int borderLeftTopRight = iconSize;
                drawable.setBounds(0, 0, borderLeftTopRight, borderLeftTopRight);
                sb.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return sb;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are their own keys, because instantiateItem returns the view itself.
            return arg0 == arg1;
        }
    }

    /**
     * Sets up the tabs for the available content of the current poi
     *
     * @return the content view pager
     */
    private ViewPager setupTabs(boolean descriptionExists, boolean hasQuiz, boolean hasForms, boolean isUserNotable) {
        contentViewPager.setAdapter(null);
        List<View> pageViews = new ArrayList<View>();
        List<Drawable> pageTitlesIcon = new ArrayList<Drawable>();
        List<String> pageTitlesText = new ArrayList<String>();

        //description tab
        if (descriptionExists) {
            // Indices are handed out in the order of the tabs present. Example: no description, a
            // quiz, no forms and notes allowed give QUESTIONS_TAB_IDX 0, NOTES_TAB_IDX 1, and -1
            // for the other two.
            DESCRIPTION_TAB_IDX = pageViews.size();
            pageViews.add(descriptionView);
            pageTitlesText.add(AndroidTaskProvider.getString(R.string.html_tab_indicator));
            pageTitlesIcon.add(AndroidTaskProvider.getDrawableResource(R.drawable.poi_description_symbol));
        } else {
            DESCRIPTION_TAB_IDX = -1;
        }

        //questions tab
        if (hasQuiz) {
            QUESTIONS_TAB_IDX = pageViews.size();
            pageViews.add(questionsView);
            pageTitlesText.add(AndroidTaskProvider.getString(R.string.questions_tab_indicator));
            pageTitlesIcon.add(AndroidTaskProvider.getDrawableResource(R.drawable.question_mark));
        } else {
            QUESTIONS_TAB_IDX = -1;
        }

        //forms tab
        if (hasForms) {
            FORMS_TAB_IDX = pageViews.size();
            pageViews.add(formsView);
            pageTitlesText.add(AndroidTaskProvider.getString(R.string.forms_tab_indicator));
            pageTitlesIcon.add(AndroidTaskProvider.getDrawableResource(R.drawable.show_forms_info_symbol));
        } else {
            FORMS_TAB_IDX = -1;
        }

        //notes tab
        if (isUserNotable) {
            NOTES_TAB_IDX = pageViews.size();
            pageViews.add(notesView);
            pageTitlesText.add(AndroidTaskProvider.getString(R.string.notes_tab_indicator));
            pageTitlesIcon.add(AndroidTaskProvider.getDrawableResource(R.drawable.show_notes_info_symbol));
        } else {
            NOTES_TAB_IDX = -1;
        }

        // The info buttons show only while the description tab is current. The field is still null
        // when createControls first calls setupTabs, so the step is skipped then.
        if (this.poiDescriptionInfoButtons != null) {
            this.poiDescriptionInfoButtons.setVisibility(
                    DESCRIPTION_TAB_IDX < 0 || contentViewPager.getCurrentItem() != DESCRIPTION_TAB_IDX ? View.GONE : View.VISIBLE);
        }

        PoiDetailsPagerAdapter poiTabAdapter;
        poiTabAdapter = new PoiDetailsPagerAdapter(pageViews, pageTitlesText, pageTitlesIcon);
        contentViewPager.setAdapter(poiTabAdapter);

        // Moves to the first tab when the pager holds any page, so each new adapter starts at its
        // first tab.
        if (contentViewPager.getChildCount() > 0) {
            contentViewPager.setCurrentItem(0);
        }
        return contentViewPager;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, for any request code, deletes a pending placeholder and returns, so
        // the quiz and form updates below run only for other result codes.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (captureResultFile != null) {
                captureResultFile.delete();
            }
            return;
        }
        if (requestCode == PIC_NOTE_REQUEST_CODE || requestCode == VIDEO_NOTE_REQUEST_CODE || requestCode == SOUND_NOTE_REQUEST_CODE
                || requestCode == PDF_NOTE_REQUEST_CODE) {
            // If the result carries a content URI (a picked file), the data is copied into the
            // placeholder on a daemon thread. Without a URI, the placeholder is kept as the
            // external activity left it. In both cases the list is invalidated at once.
            if (resultCode == Activity.RESULT_OK) {
                final Uri selectedFileUri = data != null ? data.getData() : null;
                if (selectedFileUri != null) {
                    try {
                        final InputStream fileInStream = lbsController.getContentResolver().openInputStream(selectedFileUri);
                        // The input stream is opened first; then the placeholder is recreated
                        // empty before the copy starts.
                        if (captureResultFile.exists()) {
                            captureResultFile.delete();
                        }
                        captureResultFile.getParentFile().mkdirs();
                        captureResultFile.createNewFile();
                        // copy the selected file into the note file in the background
                        final File targetFile = captureResultFile;
                        Thread copyThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The backend's copy progress counter is reset before each
                                    // copy.
                                    BELTAVIOBackend.copyProgressDialogResetCounter();
                                    BELTAVIOBackend.copyData(fileInStream, 0L, targetFile);
                                } catch (IOException e) {
                                    AndroidTaskProvider.informUserLong("Error copying captured file");
                                    Log.e(TAG, "Error copying file from " + selectedFileUri + " to " + targetFile, e);
                                }
                                AndroidTaskProvider.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lbsController.getViewController().invalidateInfoScreenList();
                                    }
                                });
                            }
                        });
                        // As a daemon thread, the copy does not keep the process alive if the app
                        // is exiting.
                        copyThread.setDaemon(true);
                        copyThread.start();
                        // When the copy thread finishes, the list is invalidated again so it is
                        // rebuilt with the complete note file.
                    } catch (Exception e) {
                        // If opening the picked content or creating the placeholder fails, the
                        // placeholder is removed, so no empty note file is left behind.
                        AndroidTaskProvider.informUserLong("Error saving captured file");
                        Log.e(TAG, "Error saving captured note file " + captureResultFile, e);
                        if (captureResultFile != null) {
                            captureResultFile.delete();
                        }
                    }
                }
                // The field is cleared right away. The copy thread writes through its own
                // reference, targetFile, so a new capture can start while the copy is still
                // running.
                captureResultFile = null;
                lbsController.getViewController().invalidateInfoScreenList();
            }
        } else if (requestCode == PoiQuestionsQuiz.POI_QUIZ_REQUEST_CODE) {
            // Quiz and form results only refresh the question list and, for form results, the
            // forms list. A space request result needs no update.
            questionsListAdapter.notifyDataSetInvalidated();
        } else if (requestCode == PoiFormInput.INPUT_POI_FORM_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                updateFormsList();
                questionsListAdapter.notifyDataSetInvalidated();
            }
        } else if (requestCode == PoiFormInput.DELETE_POI_FORM_REQUEST_CODE || requestCode == PoiFormInput.SEND_POI_FORM_REQUEST_CODE) {
            updateFormsList();
            questionsListAdapter.notifyDataSetInvalidated();
        } else if (requestCode == FormSpaceManagement.POI_FORM_FORM_UPLOAD_REQUEST_CODE) {
            updateFormsList();
            questionsListAdapter.notifyDataSetInvalidated();
        } else if (requestCode == FormSpaceManagement.POI_FORM_SPACE_REQUEST_CODE) {
            // nothing to do
        }
    }

    /**
     * Written on the UI thread and read from pool threads, hence volatile. It is replaced and shut
     * down under the lock of the enclosing layout.
     */
    private volatile TtsInitListener textToSpeechListener;

    private EditText inputEditText;


    /**
     * Turns the description into a WAV file and plays it. loadDbFiles creates it together with a
     * TextToSpeech engine, and onInit starts synthesis into synthesizeFile. speak waits on this
     * object's monitor until synthesizeInProgress is false, which onDone, onError and shutdown set
     * before notifyAll, then plays the file unless the user cancelled.
     */
    class TtsInitListener implements TextToSpeech.OnInitListener {
        private File synthesizeFile;
        /**
         * The description text is read once, when the listener is created; a different POI needs a
         * new listener.
         */
        public final String text = getCurrentInfoOoi().getTextFromHtmlDescriptionString();
        private final Context ctx;
        private TextToSpeech textToSpeechEngine;
        private ProgressDialog synthesizeProgressDialog;
        /**
         * userAborted is set by the dialog's cancel and by shutdown, reset by onInit and speak,
         * and checked before playback. synthesizeInProgress is true while the engine writes
         * synthesizeFile.
         */
        private boolean userAborted = false;
        boolean synthesizeInProgress = false;

        public TtsInitListener(final Context ctx) {
            this.ctx = ctx;
            // speak shows the progress dialog; successful playback, a failed file open or a
            // synthesis error dismisses it.
            AndroidTaskProvider.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // the dialog must be created on the UI thread
                    synthesizeProgressDialog = new ProgressDialog(ctx);
                    synthesizeProgressDialog.setMessage(AndroidTaskProvider.getString(R.string.starting_audio_guide));
                    synthesizeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    synthesizeProgressDialog.setCancelable(true);
                    synthesizeProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            synchronized (TtsInitListener.this) {
                                userAborted = true;
                            }
                        }
                    });
                }
            });
            userAborted = false;
            // The WAV file name is derived from the strict POI label and the POI id.
            synthesizeFile = AndroidTaskProvider.getTemporaryFile(convertToStrictFilename(getCurrentPoiLabel() + "_" + getCurrentPoiId()), "wav");
        }

        /**
         * Plays the synthesized audio file asynchronously.
         */
        private void speakTextFromFile(final File textToPlay) {
            // Tries up to three times, 500 ms apart, to open the file. On success, playback starts
            // unless the user cancelled. On failure, the file is deleted so the next speak
            // synthesizes it again. The dialog is dismissed in every case.
            AndroidTaskProvider.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri destinationFileUri;
                    // Same URI rule as getUserDataFileURI: a FileProvider content URI on API
                    // levels above M, a file URI on older ones.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Context ctx = AndroidTaskProvider.getActivityContext();
                        destinationFileUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", textToPlay);
                    } else {
                        destinationFileUri = Uri.fromFile(textToPlay);
                    }

                    int tries = 0;
                    boolean ready = false;

                    MediaPlayer mp = mediaGallery.getNewAudioMediaPlayer(descriptionPlayerControlsSpace);
                    while (!ready && tries < 3) {
                        tries++;
                        try {
                            mp.setDataSource(ctx, destinationFileUri);
                            ready = true;
                        } catch (IOException e) {
                            Log.e(TAG, "Could not open file " + textToPlay.getAbsolutePath() + " for playback.", e);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    synchronized (TtsInitListener.this) {
                        // Playback uses prepareAsync, so the player overlay is shown first and the
                        // sound starts once the media player has prepared.
                        if (ready && !userAborted) {
                            showDescriptionPlayerOverlay(true);
                            mp.prepareAsync();
                        } else if (!ready) {
                            // delete the file so it is synthesized again next time
                            synthesizeFile.delete();
                        }
                        synthesizeProgressDialog.dismiss();
                    }
                }
            });
        }


        @Override
        public void onInit(int status) {
            // Synthesis starts only after the engine has started successfully. The progress
            // listener ends synthesizeInProgress and wakes the waiting speak thread on success and
            // on error. On error it also removes the partial file and closes the dialog.
            if (status == TextToSpeech.SUCCESS) {
                userAborted = false;
                Log.i(TAG, "TextToSpeech initialize successfully.");

                textToSpeechEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        Log.i(TAG, "setOnUtteranceProgressListener onStart");
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.i(TAG, "setOnUtteranceProgressListener onDone");
                        synchronized (TtsInitListener.this) {
                            synthesizeInProgress = false;
                            TtsInitListener.this.notifyAll();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.i(TAG, "setOnUtteranceProgressListener onError");
                        synchronized (TtsInitListener.this) {
                            synthesizeInProgress = false;
                            if (synthesizeFile != null) {
                                synthesizeFile.delete();
                            }
                            TtsInitListener.this.notifyAll();
                        }
                        AndroidTaskProvider.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synthesizeProgressDialog.dismiss();
                            }
                        });
                    }
                });

                prepareSpeech();
            } else {
                Log.e(TAG, "Could not initialize TextToSpeech.");
            }

        }

        /**
         * Synthesizes only when no output file exists yet and none is being written, so repeated
         * speak calls reuse one file. The utterance id lets the progress listener's onDone and
         * onError fire for this job.
         */
        private void prepareSpeech() {
            synchronized (TtsInitListener.this) {
                if (!synthesizeFile.exists() && !synthesizeFile.canRead() && synthesizeFile.length() <= 0 && !synthesizeInProgress) {
                    synthesizeInProgress = true;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");
                    textToSpeechEngine.synthesizeToFile(text, params, synthesizeFile.getAbsolutePath());
                }
            }
        }

        public void setTextToSpeechSystem(TextToSpeech tts) {
            this.textToSpeechEngine = tts;
        }

        /**
         * Can be called from any thread. Showing the dialog is posted to the UI thread, synthesis
         * starts if no file exists yet, and the wait for synthesis runs on a pool thread rather
         * than on the caller's thread.
         */
        public void speak() {

            AndroidTaskProvider.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userAborted = false;
                    synthesizeProgressDialog.show();
                }
            });

            // Same condition as in prepareSpeech, first checked without the lock; prepareSpeech
            // checks it again under the lock.
            if (!synthesizeFile.exists() && !synthesizeFile.canRead() && synthesizeFile.length() <= 0 && !synthesizeInProgress) {
                prepareSpeech();
            }

            AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TtsInitListener.this) {
                        // The loop re-checks the flag after each wake-up, because notifyAll also
                        // fires on error and on shutdown.
                        while (synthesizeInProgress) { //wait for the file to be ready to replay it
                            try {
                                TtsInitListener.this.wait();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "Error waiting for synthesizing text2speech, e");
                            }
                        }
                    }
                    // A cancel during the wait, from the dialog or from shutdown, skips playback.
                    if (!userAborted) {
                        TtsInitListener.this.speakTextFromFile(synthesizeFile);
                    }
                }
            });
        }

        /**
         * Marks the run as aborted, stops the engine, deletes a half-written file and wakes any
         * thread waiting in speak, so that thread ends without playing.
         */
        public void shutdown() {
            userAborted = true;
            if (this.textToSpeechEngine != null) {
                this.textToSpeechEngine.shutdown();
            }
            synchronized (TtsInitListener.this) {
                if (synthesizeInProgress) {
                    if (synthesizeFile != null) {
                        synthesizeFile.delete();
                    }
                }
                synthesizeInProgress = false;
                notifyAll();
            }
        }
    }

    /**
     * Reduces a title to lowercase letters, digits, underscores and hyphens, at most 64
     * characters. German umlauts and ß are spelled out before everything else is dropped;
     * lowercasing comes first, so uppercase umlauts are covered too. Example: " Große Halle 3 "
     * becomes "große halle 3", then "grosze halle 3", then "groszehalle3".
     */
    public static String convertToStrictFilename(String title) {
        title = title.toLowerCase();
        title = title.trim();
        title = title.replace("ä", "ae");
        title = title.replace("ö", "oe");
        title = title.replace("ü", "ue");
        title = title.replace("ß", "sz");
        title = title.replaceAll("[^a-z0-9_-]", "");

        return title.substring(0, Math.min(64, title.length()));
    }
}
