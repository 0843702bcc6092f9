/*
 * Builds a drawer-based main menu bar layer for an LBS activity. The constructor inflates the bar,
 * then a daemon thread waits for backend and screen initialization and, on the UI thread, builds
 * the title, drawer list, service entry, sync button and view-switch buttons. Subclasses fill the
 * menu in createMainMenuEntries by calling addMainMenuEntry, which keeps an ordered name list plus
 * name-keyed color, icon and action maps. The drawer adapter reads these, and a click runs the
 * stored action. When the drawer settles while still shown, the switch buttons and sync button are
 * refreshed; configureGui clears the entry state and rebuilds everything.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract because the menu entries come from subclasses; it also acts as an LbsLayer whose
 * drawLayer keeps the menu image in step with the full-list view.
 */
public abstract class MainMenuBar extends LinearLayout implements LbsLayer {
    private final static String TAG = "MainMenuBar";

    /**
     * Holds the hosting activity, used to look up drawer views that live outside this bar.
     */
    protected BELTAVIOLbsBaseActivity lbsController = null;
    private boolean isVisible = true;

    private DrawerLayout drawerLayout = null;
    private View sliderMenu = null;
    private ListView drawerList = null;
    private View syncButtonFrame = null;
    private ProgressBar syncProgress = null;

    /**
     * The three name-keyed maps and the order list are created together on the first
     * addMainMenuEntry call and reset together in configureGui. A null order list means the
     * entries still have to be built.
     */
    protected Map<String, Runnable> mainMenuEntriesNameRunnableMap = null;
    protected Map<String, Bitmap> mainMenuEntriesNameIconMap = null;
    protected Map<String, Integer> mainMenuEntriesNameColorMap = null;
    protected List<String> menuEntryOrderList = null;

    /**
     * Default icon size; replaced by 75 dip converted to pixels once initialization finishes, with
     * height mirroring width so icons stay square.
     */
    protected int MENU_ICON_WIDTH = 75;
    protected int MENU_ICON_HEIGHT = 75;

    private View mainMenu = null;

    protected String mainMenuTitleName = "";
    protected Bitmap mainMenuTitleIcon = null;

    /**
     * Index of the most recently added entry; after three addMainMenuEntry calls it is 2.
     */
    protected int LAST_MENU_START_SELECTION = 0;

    private ImageView mainMenuImage = null;

    private View switchToFullMapScreenBtn = null;
    private View switchToSplitMapTextScreenBtn = null;
    private View switchToFullTextScreenBtn = null;
    private View switchToSearchScreenBtn = null;

    private int selectedBackground = 255;
    private int unselectedBackground = 255;

    public MainMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Precondition: the context must be a BELTAVIOLbsBaseActivity, otherwise this cast throws
        // ClassCastException.
        this.lbsController = (BELTAVIOLbsBaseActivity) context;

        // inflate main menu bar (using a null parent)
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainMenuView = inflater.inflate(R.layout.main_menu_bar, null);
        addView(mainMenuView);

        // Waiting happens on a background thread so the UI thread is not blocked while the backend
        // and screen come up.
        Thread createMainMenuThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BELTAVIOBackend.waitForInitializationFinished();

                // If the screen does not report initialized, the UI step below skips building the
                // controls, and drawer fields such as drawerLayout stay null.
                final boolean isInitialized = lbsController.waitForScreenInitialized();

                MENU_ICON_WIDTH = AndroidTaskProvider.dipsToPixels(75);
                MENU_ICON_HEIGHT = MENU_ICON_WIDTH;

                AndroidTaskProvider.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (isInitialized) {
                            String mappedDbFilename = Preferences.DbSubAppMetaData
                                    .getMappedDbFilename(lbsController.getAppDbUuid());
                            String mappedAppName = Preferences.DbSubAppMetaData.getMappedAppName(mappedDbFilename);

                            // Keeps the empty default title when no app name is mapped for this
                            // database.
                            mainMenuTitleName = (mappedAppName != null) ? mappedAppName : mainMenuTitleName;
                            mainMenuTitleIcon = AndroidTaskProvider.getCachedDbAppIcon(mappedDbFilename);

                            mainMenuImage = (ImageView) findViewById(R.id.mainMenuImageView);
                            mainMenuImage.setBackgroundResource(R.mipmap.spot_app_icon);

                            createControls();

                            // Clears the LinearLayout no-draw flag so this view takes part in its
                            // own draw pass.
                            setWillNotDraw(false);
                        }
                    }
                });
            }
        });
        createMainMenuThread.setDaemon(true);
        createMainMenuThread.start();
    }

    /**
     * Menu button and drawer setup must come first; the switch buttons use the same activity, and
     * the drawer listener calls createSwitchViewButtons again later.
     */
    private void createControls() {
        createMainMenuButton();
        createSwitchViewButtons();
    }

    private void createMainMenuButton() {
        mainMenu = this.findViewById(R.id.mainMenuButtonFrame);
        mainMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(true);
            }
        });

        this.sliderMenu = this.lbsController.findViewById(R.id.sliderMenu);
        this.drawerLayout = (DrawerLayout) this.lbsController.findViewById(R.id.drawer_layout);
        // The work runs only when the drawer reaches STATE_IDLE, so it happens once per open or
        // close and not on every drag step.
        this.drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                LbsViewController viewController = (lbsController != null) ? lbsController.getViewController() : null;
                if (viewController != null && newState == DrawerLayout.STATE_IDLE) {

                    if (viewController.isQuickAccessFilterPanelVisible()) {
                        viewController.updateCurrentFilter();
                    }

                    // Only update if the menu is still visible
                    if (sliderMenu.isShown()) {
                        createSwitchViewButtons();
                        updateSyncButton();
                    }
                }
            }
        });
        // Starts locked closed so the drawer cannot be swiped open; showMenu(true) unlocks it
        // after opening.
        this.lockCloseDrawerLayout(true);
        this.drawerList = (ListView) this.lbsController.findViewById(R.id.list_slidermenu);

        TextView titleText = (TextView) this.lbsController.findViewById(R.id.mainMenuTitle);
        titleText.setText(this.mainMenuTitleName);

        if (this.mainMenuTitleIcon != null) {
            ImageView titleIcon = (ImageView) this.lbsController.findViewById(R.id.mainMenuAppDbIcon);
            titleIcon.setImageBitmap(this.mainMenuTitleIcon);
        }

        // set "Main Menu" header (the little box above the menu item list) to be clickable
        View mainMenuHeader = this.lbsController.findViewById(R.id.mainMenuHeader);
        mainMenuHeader.setClickable(true);
        mainMenuHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(sliderMenu);
            }
        });

        // Each of the three getters builds the entries on demand if the order list is still null,
        // so the adapter receives the same list and maps.
        TextIconMenuChooserArrayAdapter adapter = new TextIconMenuChooserArrayAdapter(
                AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row,
                Arrays.asList(this.getMainMenuEntriesNames()),
                this.getMainMenuEntriesIconMap(),
                this.getMainMenuEntriesColorMap());
        this.drawerList.setAdapter(adapter);
        // The list position maps straight onto menuEntryOrderList, since the adapter was built
        // from that list in the same order.
        this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerList.setItemChecked(position, true);
                drawerList.setSelection(position);
                drawerLayout.closeDrawer(sliderMenu);
                setSelectedMenu(position);
            }
        });

        View serviceMenuFrame = this.lbsController.findViewById(R.id.serviceMenuFrame);
        // The preference defaults to true, so the service entry is shown unless
        // "allow_service_menu" is explicitly false; when false, the frame keeps its layout
        // visibility and gets no click handler.
        Boolean allowServiceMenu = PrefsRepository.getPrefs("General")
                .getBoolean("allow_service_menu", true);
        if (allowServiceMenu != null && allowServiceMenu) {
            serviceMenuFrame.setVisibility(View.VISIBLE);
            serviceMenuFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(false);
                    lbsController.showServiceMenu();
                }
            });
        }

        createSyncButton();
    }

    public void lockCloseDrawerLayout(boolean lockClosed) {
        this.drawerLayout.setDrawerLockMode((lockClosed) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void createSyncButton() {
        Button syncButton = (Button) this.lbsController.findViewById(R.id.syncButton);
        syncButton.setOnClickListener(new OnClickListener() {

            /**
             * On Click we close the drawer menu and try to start the synching of HighResolutionImages
             *
             * @param v
             *            View
             */
            @Override
            public void onClick(View v) {
                BELTAVIODatabaseAccess databaseAccess = BackgroundService.getDatabaseAccess();
                // With no database access, a click does nothing: the drawer stays open and no sync
                // starts.
                if (databaseAccess != null) {
                    drawerLayout.closeDrawer(sliderMenu);
                    databaseAccess.getHighResolutionImageSyncHandler().startSyncIfNecessary(true);
                }
            }
        });
        this.syncButtonFrame = this.lbsController.findViewById(R.id.syncButtonFrame);
        this.syncProgress = (ProgressBar) this.lbsController.findViewById(R.id.syncProgress);

        updateSyncButton();
    }

    /**
     * Update the GUI depending on the current state
     */
    private void updateSyncButton() {
        // Both flags stay false when no database access exists, which hides the sync frame below.
        boolean isSyncNeeded = false;
        boolean isSyncOngoing = false;

        BELTAVIODatabaseAccess databaseAccess = BackgroundService.getDatabaseAccess();
        if (databaseAccess != null) {
            isSyncNeeded = databaseAccess.getHighResolutionImageSyncHandler().isSyncNeeded();
            Log.d(TAG, "Image sync needed: " + isSyncNeeded);
            isSyncOngoing = databaseAccess.getHighResolutionImageSyncHandler().isSyncOngoing();
            Log.d(TAG, "Image sync ongoing: " + isSyncOngoing);
        }

        // Null until createSyncButton has run. Visibility is only set when it differs from the
        // current value.
        if (syncButtonFrame != null) {
            int currentVisibility = syncButtonFrame.getVisibility();
            if (isSyncNeeded && currentVisibility != VISIBLE) {
                syncButtonFrame.setVisibility(VISIBLE);
            }
            else if (!isSyncNeeded && currentVisibility != GONE) {
                syncButtonFrame.setVisibility(GONE);
            }

            // The progress bar is only updated while its frame is visible; a hidden frame leaves
            // it in its last state.
            if (syncButtonFrame.getVisibility() == VISIBLE) {
                currentVisibility = syncProgress.getVisibility();
                if (isSyncOngoing && currentVisibility != VISIBLE) {
                    syncProgress.setVisibility(VISIBLE);
                }
                else if (!isSyncOngoing && currentVisibility != GONE) {
                    syncProgress.setVisibility(GONE);
                }
            }
        }
    }

    private Map<String, Integer> getMainMenuEntriesColorMap() {
        if (this.menuEntryOrderList == null) {
            this.createMainMenuEntries();
        }
        return this.mainMenuEntriesNameColorMap;
    }

    /**
     * Precondition: createMainMenuEntries must add at least one entry through addMainMenuEntry,
     * because that is the only place the order list is created. The list it returns is not used
     * here.
     */
    private String[] getMainMenuEntriesNames() {
        if (this.menuEntryOrderList == null) {
            this.createMainMenuEntries();
        }
        return this.menuEntryOrderList.toArray(new String[this.menuEntryOrderList.size()]);
    }

    private Map<String, Bitmap> getMainMenuEntriesIconMap() {
        if (this.menuEntryOrderList == null) {
            this.createMainMenuEntries();
        }
        return this.mainMenuEntriesNameIconMap;
    }

    /**
     * Must register entries by calling addMainMenuEntry; the returned list is ignored by the
     * getters.
     */
    abstract protected List<String> createMainMenuEntries();

    /**
     * A null color is stored as 0. A repeated name is appended to the order list again, while the
     * maps overwrite the earlier color, icon and action, so both rows share the last values.
     * Returns the name unchanged for the caller's use.
     */
    protected String addMainMenuEntry(String entryName, Integer color, Bitmap entryIcon, Runnable entryExecutor) {
        if (this.mainMenuEntriesNameRunnableMap == null) {
            this.menuEntryOrderList = new ArrayList<String>();
            this.mainMenuEntriesNameColorMap = new HashMap<String, Integer>();
            this.mainMenuEntriesNameIconMap = new HashMap<String, Bitmap>();
            this.mainMenuEntriesNameRunnableMap = new HashMap<String, Runnable>();
        }
        this.menuEntryOrderList.add(entryName);
        this.mainMenuEntriesNameColorMap.put(entryName, (color == null) ? 0 : color);
        this.mainMenuEntriesNameIconMap.put(entryName, entryIcon);
        this.mainMenuEntriesNameRunnableMap.put(entryName, entryExecutor);

        this.LAST_MENU_START_SELECTION = this.menuEntryOrderList.size() - 1;

        return entryName;
    }

    /**
     * Maps a list position to its entry name and then to its action. An entry added with a null
     * runnable makes the user see a not-implemented notice naming that entry.
     */
    protected void setSelectedMenu(int listIndex) {
        Runnable mainMenuEntryRunnable = this.mainMenuEntriesNameRunnableMap.get(this.menuEntryOrderList.get(listIndex));
        if (mainMenuEntryRunnable != null) {
            mainMenuEntryRunnable.run();
        } else {
            AndroidTaskProvider.informUserNotImplementedYet(this.menuEntryOrderList.get(listIndex));
        }
    }

    private void createSwitchViewButtons() {

        final LbsViewController viewController = lbsController.getViewController();
        // Each view button is shown only when the view controller allows that view; otherwise it
        // is GONE.
        boolean isSplitViewAvail = viewController.isSplitMapViewAllowed(false);
        switchToSplitMapTextScreenBtn = lbsController.findViewById(R.id.viewMapAndTextFrame);
        switchToSplitMapTextScreenBtn.setVisibility((isSplitViewAvail) ? View.VISIBLE : View.GONE);
        switchToSplitMapTextScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(false);
                viewController.showSplitMapTextView();
                showSplitMapTextScreen();
            }
        });
        // The highlighted button is picked by later checks overriding earlier ones. If both split
        // view and full map report visible, the full map button wins; a visible full list beats
        // both.
        View selectedView = (viewController.isSplitMapViewVisible()) ? switchToSplitMapTextScreenBtn : null;

        boolean isFullMapViewAvail = viewController.isFullMapViewAllowed(false);
        switchToFullMapScreenBtn = lbsController.findViewById(R.id.viewMapFrame);
        switchToFullMapScreenBtn.setVisibility((isFullMapViewAvail) ? View.VISIBLE : View.GONE);
        switchToFullMapScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(false);
                viewController.showFullMapView();
                showFullMapScreen();
            }
        });
        selectedView = (viewController.isFullMapViewVisible()) ? switchToFullMapScreenBtn : selectedView;

        boolean isFullListViewAvail = viewController.isFullListViewAllowed(false);
        switchToFullTextScreenBtn = lbsController.findViewById(R.id.viewTextFrame);
        switchToFullTextScreenBtn.setVisibility((isFullListViewAvail) ? View.VISIBLE : View.GONE);
        switchToFullTextScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(false);
                viewController.showFullTextScreen();
                showFullTextScreen();
            }
        });
        selectedView = (viewController.isFullListVisible()) ? switchToFullTextScreenBtn : selectedView;

        // If none of the three views is visible, the existing backgrounds are left as they are.
        if (selectedView != null) {
            setSelectedBackground(selectedView);
        }

        // The search button has no availability check and is never highlighted by
        // setSelectedBackground.
        switchToSearchScreenBtn = lbsController.findViewById(R.id.viewSearchFrame);
        switchToSearchScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(false);
                viewController.showSearchScreen();
            }
        });

        // postInvalidate is safe from any thread and asks for a redraw after the buttons change.
        postInvalidate();
    }

    /**
     * Clears all three view-switch buttons before highlighting the given one, so only one stays
     * highlighted. The color is read from resources on each call.
     */
    private void setSelectedBackground(View btn) {
        if (btn != null) {
            setUnselectedBackground(switchToFullMapScreenBtn);
            setUnselectedBackground(switchToSplitMapTextScreenBtn);
            setUnselectedBackground(switchToFullTextScreenBtn);
           selectedBackground= AndroidTaskProvider.getColorResource(R.color.app_color_transparent_primary);
            btn.setBackgroundColor(selectedBackground);
        }
    }

    private void setUnselectedBackground(View btn) {
        if (btn != null) {
            unselectedBackground = AndroidTaskProvider.getColorResource( R.color.transparent);
            btn.setBackgroundColor(unselectedBackground);
        }
    }

    @Override
    public void drawLayer(Canvas canvas) {
        boolean fullListVisible = lbsController.getViewController().isFullListVisible();
        if (((mainMenuImage.getVisibility() == View.VISIBLE) != fullListVisible)) {
            mainMenuImage.setVisibility((fullListVisible) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean setVisible(boolean visible) {
        this.isVisible = visible;
        return this.isVisible;
    }

    @Override
    public boolean isVisible() {
        return this.isVisible;
    }

    /**
     * Reports false until the drawer views have been looked up by createMainMenuButton.
     */
    public synchronized boolean isMenuPanelVisible() {
        return (this.drawerLayout != null && this.sliderMenu != null) ? this.drawerLayout.isDrawerOpen(this.sliderMenu)
                : false;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Opening also unlocks the
     * drawer; closing calls closeDrawers and leaves the lock mode unchanged.
     */
    public void showMenu(final boolean show) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout != null) {
                    Log.d(TAG, "Opening Drawer Menu");
                    if (show) {
                        drawerLayout.openDrawer(sliderMenu);
                        lockCloseDrawerLayout(false);
                    } else {
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
    }

    /**
     * Each of the three show methods only updates the highlight and closes the drawer; the actual
     * view switch is done by the view controller, as the button handlers do.
     */
    public void showFullMapScreen() {
        setSelectedBackground(switchToFullMapScreenBtn);
        showMenu(false);
    }

    public void showSplitMapTextScreen() {
        setSelectedBackground(switchToSplitMapTextScreenBtn);
        showMenu(false);
    }

    public void showFullTextScreen() {
        setSelectedBackground(switchToFullTextScreenBtn);
        showMenu(false);
    }

    /**
     * Recomputes the icon size, then nulls all entry state so the getters rerun
     * createMainMenuEntries while createControls rebuilds the adapter and buttons. Because it
     * looks up drawer views through the activity, the activity's layout must already be in place.
     */
    public void configureGui() {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MENU_ICON_WIDTH = AndroidTaskProvider.dipsToPixels(75);
                MENU_ICON_HEIGHT = MENU_ICON_WIDTH;

                mainMenuEntriesNameRunnableMap = null;
                mainMenuEntriesNameIconMap = null;
                mainMenuEntriesNameColorMap = null;
                menuEntryOrderList = null;

                createControls();
            }
        });
    }
}
