/*
 * Runs the launcher screen, which builds grids of predefined, external and local user database
 * apps, chains automatic downloads of predefined databases and reacts to results from the
 * permission, QR scanner, downloader and database details activities. On each resume it sets up
 * AndroidTaskProvider, checks permissions and, once they are granted, prepareStart rebuilds the
 * controls through createControls and starts at most one missing automatic download. Downloads are
 * started through startDbDownload, which parks the URL while the activity is not resumed; onResume
 * starts the parked URL. Android delivers onActivityResult just before onResume, so a download
 * result updates the shared lists and flags first, and the following resume starts the next
 * automatic download. An HttpDbUpdateChecker listener rebuilds the grids on the UI thread whenever
 * it reports an available update.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.StringUtil;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration;
import com.beltavio.android.backend.sync.HttpDbUpdateChecker;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.gui.FileMenuItem;
import com.beltavio.android.backend.utils.gui.MenuItem;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.views.layers.interaction.ExpandableGridView;
import com.beltavio.android.permission.PermissionRequestActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BELTAVIOLbsAppLauncher extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Wait before the downloader activity is launched: one second, converted to milliseconds by
     * CompCtrl.secToMillis.
     */
    private static final long DEFAULT_DB_DOWNLOAD_DELAY_MS = CompCtrl.secToMillis(1.0);
    /**
     * Intent extra holding the absolute path of a database item to scroll to; onResume reads it
     * only while lastUsedLocalDbPath is still null.
     */
    public static final String SCROLL_TO_DB_ITEM_BUNDLE_EXTRA_KEY =
            "BELTAVIOLbsAppLauncher.scroll_to_db_item_file_path_extra_key";

    public static final String TAG = BELTAVIOLbsAppLauncher.class.getSimpleName();
    /**
     * Becomes true when no predefined automatic download is left or a download reported a
     * connection error; after that, no further automatic download is attempted until onCreate
     * resets it.
     */
    private boolean necessaryAutomaticDownloadsCompletedOrImpossible = false;
    /**
     * Set from the extras of every unsuccessful download result; while it is true, prepareStart
     * does not call downloadPredefinedAutomaticDbs, the only other place that clears it.
     */
    private boolean userAbortedNecessaryAutomaticDownloads = false;

    /**
     * Menu items whose automatic download has been started; onActivityResult removes entries whose
     * label matches a returned download file name.
     */
    private List<MenuItem> autoDownloadStartedDbs = new ArrayList<>();
    /**
     * Automatic downloads that failed without a user abort or a connection error;
     * downloadPredefinedAutomaticDbs skips them for the rest of this activity instance.
     */
    private List<MenuItem> autoDownloadNotPossibleDbs = new ArrayList<>();
    /**
     * Local user database items captured by the last createControls; a long click checks
     * membership here to decide whether to open the details editor.
     */
    private List<FileMenuItem> localUserDbs = new ArrayList<>();

    /**
     * Absolute path of the private-grid item to scroll to; set after a successful download or a
     * details edit, and cleared by any grid click.
     */
    private String lastUsedLocalDbPath = null;
    /**
     * Scroll offsets saved in onPause and restored in prepareStart; -1 means nothing has been
     * saved yet.
     */
    private int lastScrollX = -1;
    private int lastScrollY = -1;
    /**
     * One instance per activity, added to the shared update checker on every resume; its equals
     * and hashCode follow the outer activity.
     */
    private final UpdateCheckerListener updateCheckerListener = new UpdateCheckerListener();

    /**
     * Policy import URL from the launching intent, consumed once by prepareStart and then cleared.
     */
    private String ervPolicyDataUrl = null;

    /**
     * URL parked by startDbDownload while the activity is not resumed; only the latest one is
     * kept, and onResume starts it.
     */
    private volatile String downloadToStartUrl = null;

    /**
     * True from the start of onResume until onPause; startDbDownload uses it to choose between
     * launching now and parking the URL.
     */
    private volatile boolean inResumedState = false;
    private boolean userAlreadySentToPermissionSettings = false;

    /**
     * Counts permission checks in this activity instance: the first check passes true to
     * checkBasicPermission, and a count above 1 makes a denied result in onActivityResult quit the
     * app.
     */
    private int permissionRequestStarted = 0;

    @Override
    protected void onCreate(Bundle extrasFromIntent) {
        super.onCreate(extrasFromIntent);

        Intent intent = this.getIntent();
        if (intent.hasExtra("InsurancePolicyErvAt.data_import_url")) {
            // Insurance QR-Code data import url
            ervPolicyDataUrl = intent.getStringExtra("InsurancePolicyErvAt.data_import_url");
        }

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.beltavio_lbs_app_launcher);

        // Each new activity instance starts with automatic downloads enabled and no recorded
        // abort.
        necessaryAutomaticDownloadsCompletedOrImpossible = false;
        userAbortedNecessaryAutomaticDownloads = false;
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so that any download triggered later in this method launches
        // directly instead of being parked again.
        inResumedState = true;
        super.onResume();

        // TODO: do we need this here, the savedInstanceState handling could fix this
        if (null == lastUsedLocalDbPath && getIntent().hasExtra(SCROLL_TO_DB_ITEM_BUNDLE_EXTRA_KEY)) {
            lastUsedLocalDbPath = getIntent().getStringExtra(SCROLL_TO_DB_ITEM_BUNDLE_EXTRA_KEY);
        }

        // Registers this activity and the app's resource strings with AndroidTaskProvider before
        // any backend call made later in this method.
        AndroidTaskProvider.setupAppData(
                this,
                getString(R.string.spot_app_name),
                getString(R.string.spot_app_data_folder_name),
                getString(R.string.app_base64_key),

                getString(R.string.app_expansion_file_1_app_version),
                getString(R.string.app_expansion_file_1_size_bytes),

                getString(R.string.app_expansion_file_2_app_version),
                getString(R.string.app_expansion_file_2_size_bytes)
        );

        BELTAVIOBackend.initAppProperties(true);

        // prepareStart runs only when the permission check succeeds; otherwise the permission flow
        // returns through onActivityResult.
        checkPermissionAndPrepareStart();

        // A URL parked while the activity was paused, for example by a QR scan result, is started
        // here; the field is cleared first so the URL is started only once.
        if (this.downloadToStartUrl != null) {
            String downloadToStartUrl = this.downloadToStartUrl;
            this.downloadToStartUrl = null;

            startDbDownload(downloadToStartUrl);
        }

        // Registered on every resume, so the listener's equals decides whether the checker sees a
        // duplicate.
        AndroidTaskProvider.getHttpUpdateChecker().addListener(updateCheckerListener);

        // returning back to app start menu from another app
        if (isErvAtApp()) {
            // When the launcher returns to the foreground in the ERV configuration, an emergency
            // or health counseling call that has not completed reopens its screen, with the
            // emergency call checked first.
            if (Emergency.isUncompletedCall()) {
                startActivity(new Intent(this, InsuredEmergencyErvAt.class));
            } else if (InsuredHealthCounseling.isUncompletedCall()) {
                startActivity(new Intent(this, InsuredHealthCounseling.class));
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that downloads requested from now on are parked until
        // the next resume.
        inResumedState = false;

        super.onPause();

        // Remembers the scroll position so that prepareStart can restore it after rebuilding the
        // grids.
        ScrollView scrollView = (ScrollView) findViewById(R.id.app_grid_scrollview);
        lastScrollX = scrollView.getScrollX();
        lastScrollY = scrollView.getScrollY();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared HTTP update checker when this activity is destroyed; prepareStart
        // initialises it again on the next start.
        AndroidTaskProvider.shutdownHttpUpdateChecker();
        super.onDestroy();
    }

    private void checkPermissionAndPrepareStart() {
        Log.d(TAG, "enter checkPermissionAndPrepareStart(..)");
        // check if the permissions have already been granted
        boolean permissionGranted = BELTAVIOBackend.checkBasicPermission(this, ++permissionRequestStarted == 1);

        // if (mandatory) permissions have been granted, start prepare app start, otherwise request them
        if (permissionGranted) {
            prepareStart();
        }
        Log.d(TAG, "leave checkPermissionAndPrepareStart(..) permissionGranted=" + permissionGranted);
    }

    private void prepareStart() {
        // The update checker is initialised before the controls are built, since createControls
        // reads update state through the menu items.
        BELTAVIOBackend.initHttpUpdateChecker();
        // Controls are always built once; they are rebuilt after a user abort, and also when
        // downloadPredefinedAutomaticDbs reports that nothing more is to be downloaded, so the
        // grids show the final local state.
        createControls();
        if (userAbortedNecessaryAutomaticDownloads) {
            // if the user aborts something, we ignore any other downloads never mind how
            // many...
            createControls();
        } else {
            if (downloadPredefinedAutomaticDbs()) {
                createControls();
            }
        }
        // Restores the position saved in onPause after the grid contents have been replaced.
        ScrollView scrollView = (ScrollView) BELTAVIOLbsAppLauncher.this.findViewById(R.id.app_grid_scrollview);
        scrollView.smoothScrollTo(lastScrollX, lastScrollY);

        // TODO: move to download handler
        if (isErvAtApp()) {
            // first QR-Code scan/import after app launch
            if (ervPolicyDataUrl != null) {
                // Insurance QR-Code data import
                startErvAtInsurancePolicyActivity(ervPolicyDataUrl);
                ervPolicyDataUrl = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void createControls() {
        // When this General preference is true, the private section stays empty, so only
        // predefined apps are shown.
        boolean allowInternalDbOnly = PrefsRepository.getPrefs("General").getBoolean(
                "allow_internal_db_only_app",
                false);

        RelativeLayout fl = (RelativeLayout) findViewById(R.id.logoFrame);

        // Launcher Button, Text, URL
        final String title_url = AndroidTaskProvider.getString(R.string.launcher_header_weblink).trim(); // for anonymous class access

        // The header becomes a link only for a non-empty network URL; any other value is only
        // logged and leaves the header unclickable.
        if (title_url.length() > 0 && URLUtil.isNetworkUrl(title_url)) {
            fl.setClickable(true);
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidTaskProvider.systemViewUri(title_url);
                }
            });
        } else {
            Log.i(TAG, "no valid weblink for header: '" + title_url + "'");
        }

        // Passing true makes an unknown style name fall back to DEFAULT rather than null.
        HeaderStyle headerStyle = HeaderStyle.fromString(AndroidTaskProvider.getString(R.string.launcher_header_style), true);
        // Clears the previous header first, because createControls runs many times and each call
        // inflates a new header into the frame.
        fl.removeAllViews();
        super.getLayoutInflater().inflate(headerStyle.layoutResourceId, fl, true);

        // Onclick Handler for footer
        View footer = findViewById(R.id.footer_section);
        // The footer opens the terms of use only when the app defines a non-empty asset file name;
        // otherwise a click does nothing.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String assetFilename = AndroidTaskProvider.getString(R.string.app_terms_of_use_asset_filename);

                if (assetFilename != null && !assetFilename.isEmpty()) {
                    Intent intent = new Intent(AndroidTaskProvider.getActivityContext(), AppTermsOfUseActivity.class);
                    intent.putExtra("terms_asset_filename_intent_extra_key", assetFilename);

                    intent.putExtra("AppTermsOfUseActivity.showBackButtonOnTopIntentExtraKey", true);
                    startActivity(intent);
                }
            }
        });

        List<MenuItem> predefinedSubAppConfigurationMenuItems = BELTAVIOBackend.getPredefinedSubAppConfigurationMenuItems();

        @SuppressWarnings("Convert2Diamond")
        List<MenuItem> publicApps = new ArrayList<MenuItem>();
        publicApps.addAll(predefinedSubAppConfigurationMenuItems);

        Integer applauncherContentFontColor = AndroidTaskProvider.getColorResource(R.color.appLauncherContentFontColor);
        final View publicAppsSectionDivider = findViewById(R.id.public_apps_section);
        boolean notEmpty = publicApps.size() > 0;
        // The public section and its grid appear only when there is at least one predefined item.
        publicAppsSectionDivider.setVisibility(notEmpty ? View.VISIBLE : View.GONE);
        if (notEmpty) {
            ExpandableGridView publicAppsGridView = (ExpandableGridView) findViewById(R.id.predefined_app_grid);
            publicAppsGridView.setExpanded(true);
            // Every item in every list gets the launcher content font color before the adapters
            // are created.
            for (MenuItem menuItem : publicApps) {
                menuItem.setFontColor(applauncherContentFontColor);
            }
            TextIconMenuChooserArrayAdapter predefinedSubAppGalleryViewAdapter = new TextIconMenuChooserArrayAdapter(
                    AndroidTaskProvider.getActivityContext(),
                    R.layout.icon_text_launcher_gallery_item,
                    publicApps);

            publicAppsGridView.setAdapter(predefinedSubAppGalleryViewAdapter);

            // One behaviour object serves both click and long click, indexing the same list that
            // the adapter shows.
            AppGridClickBehaviour predefinedSubAppGalleryClickBehaviour = new AppGridClickBehaviour(publicApps);
            publicAppsGridView.setOnItemClickListener(predefinedSubAppGalleryClickBehaviour);
            publicAppsGridView.setOnItemLongClickListener(predefinedSubAppGalleryClickBehaviour);
        }

        @SuppressWarnings("Convert2Diamond")
        List<MenuItem> privateApps = new ArrayList<MenuItem>();
        // Private apps are the external databases followed by all local user databases, with any
        // item equal to a predefined one removed so that it appears only once on screen.
        if (!allowInternalDbOnly) {
            privateApps.addAll(BELTAVIOBackend.getLaunchableExternalDatabasesMenuItems());
            // This list contains ALL local user DBs, also the new ones
            // TODO: do the same for external DBs
            privateApps.addAll(localUserDbs = BELTAVIOBackend.getLaunchableLocalUserDatabasesMenuItems());
            privateApps.removeAll(publicApps); // remove dbs also in predefined list
        }
        notEmpty = privateApps.size() > 0;
        View scanned_apps_section = findViewById(R.id.private_apps_section);

        scanned_apps_section.setVisibility(notEmpty ? View.VISIBLE : View.GONE);
        if (notEmpty) {
            // avoid duplicate apps at launch screen
            FileMenuItem downDbMenuItem = BELTAVIOBackend.getAlreadyDownloadedAppDbMenuItem(BELTAVIOBackend.getDownloadManualFileName(),
                    (List<FileMenuItem>) (List<?>) privateApps);
            if (downDbMenuItem != null) {
                privateApps.remove(downDbMenuItem);
            }
            ExpandableGridView privateAppsGridView = (ExpandableGridView) findViewById(R.id.scanned_app_grid);
            privateAppsGridView.setExpanded(true);
            for (MenuItem menuItem : privateApps) {
                menuItem.setFontColor(applauncherContentFontColor);
            }
            TextIconMenuChooserArrayAdapter externalDbGalleryViewAdapter = new TextIconMenuChooserArrayAdapter(
                    AndroidTaskProvider.getActivityContext(),
                    R.layout.icon_text_launcher_gallery_item,
                    privateApps);
            privateAppsGridView.setAdapter(externalDbGalleryViewAdapter);

            AppGridClickBehaviour privateAppGalleryClickBehaviour = new AppGridClickBehaviour(privateApps);
            privateAppsGridView.setOnItemClickListener(privateAppGalleryClickBehaviour);
            privateAppsGridView.setOnItemLongClickListener(privateAppGalleryClickBehaviour);
            // Scrolls the private grid to the first item whose absolute file path equals
            // lastUsedLocalDbPath; the index refers to the list after the removals above, matching
            // the adapter.
            if (null != lastUsedLocalDbPath) {
                for (int i = 0; i < privateApps.size(); ++i) {
                    //noinspection ConstantConditions
                    FileMenuItem f = ((FileMenuItem) privateApps.get(i));
                    if (f.getFile().getAbsolutePath().equals(lastUsedLocalDbPath)) {
                        privateAppsGridView.setNextScrollTargetItem(i);
                        break;
                    }
                }
            }
        }

        @SuppressWarnings("Convert2Diamond")
        final List<MenuItem> launchFunctions = new ArrayList<MenuItem>();

        ListView launchFunctionList = (ListView) findViewById(R.id.launchFunctionList);

        // The launch function list holds at most the manual download button; with no button, the
        // list is hidden.
        MenuItem downloadManualMenuItem = BELTAVIOBackend.getManualDownloadedButton();
        if (downloadManualMenuItem != null) {
            launchFunctions.add(downloadManualMenuItem); // new download button
        }
        notEmpty = launchFunctions.size() > 0;

        if (notEmpty) {
            for (MenuItem menuItem : launchFunctions) {
                menuItem.setFontColor(applauncherContentFontColor);
            }
            TextIconMenuChooserArrayAdapter launchFunctionsAdapter
                    = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(),
                    R.layout.centered_text_icon_menu_row,
                    launchFunctions);
            launchFunctionList.setAdapter(launchFunctionsAdapter);

            launchFunctionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                          public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                                                              final MenuItem selectedItem = launchFunctions.get(position);
                                                              // When the primary action finishes on a file item,
                                                              // the app starts with the database name stored as
                                                              // last used in the preferences, which may be null.
                                                              selectedItem.doPrimaryAction(new MenuItem.MenuItemActionResultListener() {

                                                                  @Override
                                                                  public void actionAborted() {
                                                                  }

                                                                  @Override
                                                                  public void actionDone() {
                                                                      // app start
                                                                      if (selectedItem instanceof FileMenuItem) {
                                                                          String dbname =
                                                                                  AndroidTaskProvider
                                                                                          .getPreferences()
                                                                                          .getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null);
                                                                          startLbsApp(dbname); // db startup (start main activity)
                                                                      }
                                                                  }
                                                              });
                                                          }

                                                      }
            );//end of launch spot

            launchFunctionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                    MenuItem selectedItem = launchFunctions.get(position);
                    // Completing the secondary action rebuilds all controls so that the grids
                    // reflect whatever the action changed.
                    selectedItem.doSecondaryAction(new MenuItem.MenuItemActionResultListener() {
                        @Override
                        public void actionAborted() {
                        }

                        @Override
                        public void actionDone() {
                            BELTAVIOLbsAppLauncher.this.createControls();
                        }
                    });
                    return true;
                }
            });

        } else {
            launchFunctionList.setVisibility(View.GONE);
        }
    }//end of createControls()

    /**
     * Each header style names the layout inflated into the logo frame; DEFAULT and
     * APP_ICON_AND_NAME use the same layout.
     */
    public static enum HeaderStyle {
        DEFAULT(R.layout.launcher_title_app_icon_and_name),
        TWO_IMAGES_LEFT_RIGHT(R.layout.launcher_title_two_images_left_right),
        APP_ICON_AND_NAME(R.layout.launcher_title_app_icon_and_name),
        SINGLE_CENTERED_IMAGE(R.layout.launcher_title_one_image)
        ;

        public final int layoutResourceId;

        HeaderStyle(int layoutResourceId) {
            this.layoutResourceId = layoutResourceId;
        }

        /**
         * Compares the lower-cased constant name with the input exactly as given, so
         * "single_centered_image" matches SINGLE_CENTERED_IMAGE but "Single_Centered_Image" does
         * not; with no match, true returns DEFAULT and false returns null, and a null input simply
         * matches nothing.
         */
        public static HeaderStyle fromString(String headerStyle, boolean allowNullableReturn) {
            HeaderStyle result = allowNullableReturn ? HeaderStyle.DEFAULT : null;
            for (HeaderStyle hs : HeaderStyle.values()) {
                if (hs.toString().toLowerCase().equals(headerStyle)) {
                    result = hs;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Starts at most one automatic download per call and returns true only when no candidate is
     * left; onActivityResult followed by the next onResume leads back here to start the next one.
     */
    private boolean downloadPredefinedAutomaticDbs() {
        if (!necessaryAutomaticDownloadsCompletedOrImpossible) {
            userAbortedNecessaryAutomaticDownloads = false;

            List<MenuItem> localDbNewestMenuItems = BELTAVIOBackend.getAlreadyDownloadedPredefinedAppMenuItems();
            List<MenuItem> internetDbMenuItemsToDownloadIfNecessary = BELTAVIOBackend.getPredefinedAutomaticDownloadAppDatabasesMenuItems();

            MenuItem nextDownloadMenuItem = null;
            int indexToDownload = 0;
            // Picks the first predefined automatic item that has neither failed before nor is
            // already downloaded, comparing by MenuItem.equals.
            for (; indexToDownload < internetDbMenuItemsToDownloadIfNecessary.size(); ++indexToDownload) {
                MenuItem candidate = internetDbMenuItemsToDownloadIfNecessary.get(indexToDownload);
                if (!autoDownloadNotPossibleDbs.contains(candidate) &&
                        !localDbNewestMenuItems.contains(candidate)) {
                    nextDownloadMenuItem = candidate;
                    break;
                }
            }
            // With no candidate left, the flag stays true for the rest of this activity instance.
            necessaryAutomaticDownloadsCompletedOrImpossible = nextDownloadMenuItem == null;

            if (!necessaryAutomaticDownloadsCompletedOrImpossible) {
                List<String> predefinedAutomaticDownloadAppLinks = BELTAVIOBackend.getPredefinedAutomaticDownloadAppLinks();

                // Recorded as started so that the downloader result can be matched back to this
                // item by its label.
                autoDownloadStartedDbs.add(nextDownloadMenuItem);

                // Relies on the link list being index-aligned with the menu item list; for
                // example, with items A, B and C, where A is downloaded and B has failed, index 2
                // selects C's link.
                String downloadToStartUrl = predefinedAutomaticDownloadAppLinks.get(indexToDownload);
                startDbDownload(downloadToStartUrl);
            }
        }
        return necessaryAutomaticDownloadsCompletedOrImpossible;
    }

    private void startDbDownload(String downloadToStartUrl) {
        // Launches only while resumed, posting to the main looper with a one-second delay, and the
        // result returns with the DB_DOWNLOADER_ACTIVITY request code; otherwise the URL waits for
        // onResume.
        if (inResumedState) {
            final Intent dbDownloaderIntent = createDbDownloadIntent(downloadToStartUrl);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(dbDownloaderIntent, BELTAVIOBackend.DB_DOWNLOADER_ACTIVITY);
                }
            }, DEFAULT_DB_DOWNLOAD_DELAY_MS);
        } else {
            // not resumed yet, the download is started in onResume()
            this.downloadToStartUrl = downloadToStartUrl;
        }
    }

    private Intent createDbDownloadIntent(String downloadDataString) {
        // The save folder comes from the General preference db_install_dir.
        File saveFolder = PrefsRepository
                .getPrefs("General")
                .getFile("db_install_dir", "prefs-key \"db_install_dir\" not found");

        Intent createDefaultDownloadFolderIntent = new Intent(this, DbDownloader.class);
        Bundle bundle = new Bundle();
        // Both values are sent to DbDownloader, and onActivityResult reads extras with the same
        // keys from its result.
        bundle.putString("download_data_string", downloadDataString);
        bundle.putString("save_folder_path", saveFolder.getAbsolutePath());
        createDefaultDownloadFolderIntent.putExtras(bundle);
        return createDefaultDownloadFolderIntent;
    }

    private void startLbsApp(String dbNameToLoad) {
        Intent startLbsAppIntent = new Intent(getApplicationContext(), GenericLbsApp.class);
        // The name may be null when no last-used database is stored in the preferences.
        startLbsAppIntent.putExtra("DbToLoadName", dbNameToLoad);
        startActivity(startLbsAppIntent);
    }

    private void startErvAtInsurancePolicyActivity(String dataImportUrl) {
        Intent startErvAppIntent = new Intent(getApplicationContext(), InsurancePolicyErvAt.class);
        startErvAppIntent.putExtra("InsurancePolicyErvAt.data_import_url", dataImportUrl);
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
        // second one.
        startErvAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(startErvAppIntent);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Starts as true so that any result other than RESULT_OK from the permission request
        // closes the app.
        boolean quitApp = true;

        if (requestCode == BELTAVIOBackend.ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                boolean permissionsGranted = intent.getBooleanExtra(PermissionRequestActivity.Extra.PERMISSION_GRANTED.name, false);
                boolean rationalPresented = intent.getBooleanExtra(PermissionRequestActivity.Extra.RATIONAL_PRESENTED.name, false);
                // Quits only when permission is denied and either a rationale was shown or this is
                // not the first check; for example, a first denial with no rationale keeps the app
                // open so the next resume asks again.
                quitApp = !permissionsGranted && (rationalPresented || permissionRequestStarted > 1);
                Log.d(TAG, "permissionGranted=" + permissionsGranted + ", closeApp=" + quitApp);
            }
            if (quitApp) {
                AndroidTaskProvider.informUserLong(getString(R.string.quitting_app_without_storage_permission_message));
                // finishAffinity closes this activity and the ones below it in the same task.
                finishAffinity();
            }
        } else if (requestCode == BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY) {
            Log.d(TAG, "In OnActivityResult request: IMAGE_CODE_READER_ACTIVITY");

            if (intent != null) {

                // The raw scan text is normalised by DbDownloader before it is classified.
                String url = DbDownloader.checkAndModifyDownloadInfo(intent.getStringExtra("SCAN_RESULT"));
                boolean internalInfoShow = true;

                // In the ERV configuration, policy QR codes open the policy import, http and https
                // URLs either start a travel companion download or open in the system viewer, and
                // anything else shows the invalid QR code message.
                if (isErvAtApp()) {
                    if (InsurancePolicyErvAt.isPolicyQrCode(url)) {
                        startErvAtInsurancePolicyActivity(url);
                        internalInfoShow = false;
                    } else {
                        // TODO: check URL
                        // - Use teca app
                        // - use external browser
                        try {
                            // A null or malformed scan result throws here and ends in the catch
                            // block, which leaves internalInfoShow true so the user is informed.
                            URL qrCodeUrl = new URL(url);
                            if (qrCodeUrl.getProtocol().startsWith("http")) {
                                if (DbDownloader.isWebCreatedTravelCompanionDownload(url)) {
                                    startDbDownload(url);
                                } else {
                                    AndroidTaskProvider.systemViewUri(url);
                                }
                                internalInfoShow = false;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "QR code did not contain a valid URL: " + url, e);
                        }
                    }

                    if (internalInfoShow) {
                        AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.invalid_qr_code));
                    }
                } else {
                    // Outside the ERV configuration, every scan result is treated as a download;
                    // since this runs before onResume, the URL is usually parked and started on
                    // resume.
                    startDbDownload(url);
                }
            }
        } else if (requestCode == BELTAVIOBackend.DB_DOWNLOADER_ACTIVITY) {
            Log.d(TAG, "In OnActivityResult request: DB_DOWNLOADER_ACTIVITY");
            if (intent != null) {
                String downloadedDbNameToLoad = intent.getStringExtra("download_filename");
                String downloadedDbSaveFolder = intent.getStringExtra("save_folder_path");
                String dbIdToDownload = intent.getStringExtra("dbid_to_download");
                String downloadDataString = intent.getStringExtra("download_data_string");
                // A download with a valid id always loses its stored published time here; the time
                // is mapped again below only after a successful download that reports a publish
                // date.
                final UUID downloadDbId = StringUtil.parseUuidOrNull(dbIdToDownload);
                if (downloadDbId != null) {
                    Preferences.DbSubAppMetaData.deleteMappedPublishedTime(downloadDbId);
                }
                if (downloadedDbNameToLoad != null) {
                    // Compares names without the ".h2.db" suffix on either side, so "city.h2.db"
                    // matches a started item labelled "city"; every match is removed, and
                    // foundMenuItem keeps the last one.
                    String downloadedDbName = downloadedDbNameToLoad.replace(".h2.db", "");
                    List<MenuItem> menuItemsFound = new ArrayList<MenuItem>();
                    MenuItem foundMenuItem = null;
                    // remove finished or cancelled automatic downloads from the started list
                    boolean removedOneOfTheAutomaticDownloads = false;
                    for (MenuItem menuItem : autoDownloadStartedDbs) {
                        if (downloadedDbName.equals(menuItem.getLabel().replace(".h2.db", ""))) {
                            menuItemsFound.add(menuItem);
                            foundMenuItem = menuItem;
                            removedOneOfTheAutomaticDownloads = true;
                        }
                    }
                    autoDownloadStartedDbs.removeAll(menuItemsFound); // Remove downloaded item
                    if (resultCode == Activity.RESULT_OK) {
                        Log.i(TAG, "Download of " + downloadedDbNameToLoad + " successful");
                        if (downloadDbId != null) {
                            String downloadPublished = intent.getStringExtra("downloaded_dbId_publishDate");
                            if (downloadPublished != null) {
                                Preferences.DbSubAppMetaData.mapDbIdToPublishedTime(downloadDbId,
                                        AndroidTaskProvider.parseDbPublishedDate(downloadPublished));
                            }

                            String httpLastModified = intent.getStringExtra("download_http_last_modified");
                            // Update checking is scheduled only when the server sent a
                            // Last-Modified value and the download source was an http or https
                            // URL.
                            if (httpLastModified != null && downloadDataString != null && downloadDataString.startsWith("http")) {
                                try {
                                    HttpDbUpdateChecker httpUpdateChecker = AndroidTaskProvider.getHttpUpdateChecker();
                                    // The old candidate is removed before the new URL and
                                    // timestamp are stored and a fresh candidate is scheduled, and
                                    // the update-available flag is reset to false.
                                    httpUpdateChecker.removeCandidate(downloadDbId);

                                    final URL downloadUrl = new URL(downloadDataString);

                                    Preferences.DbSubAppMetaData.mapDbIdToHttpSourceUrl(downloadDbId, downloadUrl);
                                    Preferences.DbSubAppMetaData.mapDbIdToHttpLastModifiedField(downloadDbId, httpLastModified);
                                    Preferences.DbSubAppMetaData.mapDbIdToHttpUpdateAvailable(downloadDbId, false);

                                    httpUpdateChecker.schedule(new HttpDbUpdateChecker.UpdateCandidate(downloadUrl, httpLastModified, downloadDbId), false);
                                } catch (MalformedURLException e) {
                                    Log.e(TAG, "invalid HTTP url but download successful?!? " + downloadDataString, e);
                                }
                            } else {
                                Log.d(TAG, "download not scheduled for update check, httpLastModified=" + httpLastModified + " downloadedUrlString=" + downloadDataString);
                            }
                            Log.d(TAG, "completed database ID dependent post-download actions");
                        }
                        final String downloadedDbNameToLoadFinal = downloadedDbNameToLoad;
                        // Metadata preparation runs on a pool thread; the UI is rebuilt afterwards
                        // on the UI thread, with the new database as the scroll target.
                        AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable() {
                            @Override
                            public void run() {
                                final File downloadedDb = new File(downloadedDbSaveFolder, downloadedDbNameToLoadFinal);
                                final List<File> downloadedDbs = new ArrayList<File>();
                                downloadedDbs.add(downloadedDb);
                                BELTAVIOBackend.copyProgressDialogResetCounter();

                                // The cached app name and icon for this file are dropped so that
                                // prepareDatabasesAppMetaData rebuilds them from the new download.
                                Preferences.DbSubAppMetaData.deleteMappedAppName(downloadedDbNameToLoadFinal);
                                AndroidTaskProvider.deleteCachedDbAppIcon(downloadedDbNameToLoadFinal);
                                // TODO use return values to decide if something can be done about the image
                                BELTAVIOBackend.prepareDatabasesAppMetaData(downloadedDbs);

                                AndroidTaskProvider.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lastUsedLocalDbPath = downloadedDb.getAbsolutePath();
                                        BELTAVIOLbsAppLauncher.this.createControls();
                                    }
                                });
                            }
                        });
                    } else {
                        Log.i(TAG, "Download of " + downloadedDbNameToLoad + " not successful");
                        // Overwritten by every unsuccessful result, including downloads that were
                        // not automatic.
                        userAbortedNecessaryAutomaticDownloads = intent.getBooleanExtra("download_was_user_aborted", false);
                        boolean connectionError = intent.getBooleanExtra("connection_error", false);
                        // A connection error disables all remaining automatic downloads for this
                        // activity instance.
                        if (connectionError) {
                            // if we got a connection error, we remember that not to try automatic downloads for the
                            // remaining session
                            necessaryAutomaticDownloadsCompletedOrImpossible = true;
                        } else if (removedOneOfTheAutomaticDownloads && !userAbortedNecessaryAutomaticDownloads) {
                            // a failed automatic download is not retried for the rest of the app session
                            autoDownloadNotPossibleDbs.add(foundMenuItem);
                        }
                        AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.download_not_successful) + ": " + downloadedDbNameToLoad);
                    }
                }
            }
        } else if (requestCode == DatabaseDetailsInput.DB_DETAILS_INPUT_REQUEST_CODE) {
            Log.d(TAG, "In OnActivityResult request: EDIT_USER_CREATED_DB_REQUEST_CODE");

            if (intent != null) {
                // The edited database becomes the scroll target for the next time the controls are
                // built.
                lastUsedLocalDbPath = intent.getStringExtra("db_modify_filepath_key");
            }
        }
    }

    /**
     * Handles clicks for both the public and the private grid; positions index the list that was
     * passed in, which is the same list the grid's adapter shows.
     */
    private class AppGridClickBehaviour implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        final List<MenuItem> apps;

        public AppGridClickBehaviour(List<MenuItem> predefinedSubAppConfigurationMenuItems) {
            apps = predefinedSubAppConfigurationMenuItems;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            final MenuItem selectedItem = apps.get(position);
            selectedItem.doPrimaryAction(new MenuItem.MenuItemActionResultListener() {

                @Override
                public void actionAborted() {
                }

                @Override
                public void actionDone() {
                    // app start
                    if (selectedItem instanceof FileMenuItem) {
                        // A file item with an update available is not launched, and reaching
                        // actionDone in that state is only logged as an error.
                        if (!((FileMenuItem) selectedItem).isUpdateAvailable()) {
                            String dbname =
                                    AndroidTaskProvider
                                            .getPreferences()
                                            .getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null);
                            startLbsApp(dbname); // db startup (start main activity)
                        } else {
                            Log.e(TAG, BELTAVIOBackend.DownloadAction.class + " should not call actionDone()");
                        }
                    }
                }
            });

            // Any click clears the scroll target, so a later rebuild does not jump back to a
            // previously used item.
            lastUsedLocalDbPath = null;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
            final MenuItem selectedItem = apps.get(position);
            selectedItem.doSecondaryAction(new MenuItem.MenuItemActionResultListener() {

                @Override
                public void actionAborted() {
                }

                @Override
                public void actionDone() {
                    // A long click on a local user database opens the details editor for a result,
                    // and that result sets the scroll target; for any other item, the controls are
                    // rebuilt.
                    if (localUserDbs.contains(selectedItem)) {

                        Intent startLbsAppIntent = new Intent(getApplicationContext(), DatabaseDetailsInput.class);
                        startLbsAppIntent.putExtra("db_modify_gui_label_key", selectedItem.getLabel());
                        if (selectedItem instanceof FileMenuItem) {
                            startLbsAppIntent.putExtra("db_modify_filepath_key", ((FileMenuItem) selectedItem).getFile().getAbsolutePath());
                        }
                        startActivityForResult(startLbsAppIntent, DatabaseDetailsInput.DB_DETAILS_INPUT_REQUEST_CODE);
                    } else {
                        BELTAVIOLbsAppLauncher.this.createControls();
                    }
                }
            });

            lastUsedLocalDbPath = null;
            return true;
        }
    }

    /**
     * Scans the predefined launcher configuration for an APP_ACTION entry, localised to the
     * default locale, whose Android class name is the ERV policy activity; a positive result is
     * cached in a static field, while a negative one is computed again on every call.
     */
    public static boolean isErvAtApp() {
        if (null != isErvAtAppConfiguration) {
            return isErvAtAppConfiguration;
        }
        LaunchConfiguration.LauncherScreen predefinedSubAppConfiguration = BELTAVIOBackend.getPredefinedSubAppConfiguration();

        if (null != predefinedSubAppConfiguration) {
            for (LaunchConfiguration.ScreenEntry screenEntry : predefinedSubAppConfiguration.screenEntries) {
                if (screenEntry.type == LaunchConfiguration.ScreenEntryType.APP_ACTION) {
                    LaunchConfiguration.AppActionType appAction = ((LaunchConfiguration.AppActionType) screenEntry.getLocalizedDataVariant(Locale.getDefault()));
                    if (InsurancePolicyErvAt.class.getCanonicalName().equals(appAction.android.className.checkedClassName)) {
                        // only a positive result is cached
                        isErvAtAppConfiguration = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Null means the ERV configuration has not been found yet; the field is static, so it is
     * shared by all launcher instances in the process.
     */
    private static Boolean isErvAtAppConfiguration = null;

    /**
     * Reacts to an available update by rebuilding the controls and invalidating the scroll view,
     * always on the UI thread, because the checker may call from another thread.
     */
    private class UpdateCheckerListener extends HttpDbUpdateChecker.UpdateCheckerListenerAdapter {
        @Override
        public void updateAvailable(HttpDbUpdateChecker checker, HttpDbUpdateChecker.UpdateCandidate updateFound) {
            AndroidTaskProvider.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BELTAVIOLbsAppLauncher.this.createControls();
                    View rootView = findViewById(R.id.app_grid_scrollview);
                    // postInvalidate() can be called from a thread that's not the ui-thread
                    if (null != rootView) {
                        rootView.postInvalidate();
                        Log.d(TAG, "database update available, rootView.postInvalidate()");
                    } else {
                        Log.e(TAG, "no root view found!");
                    }
                }
            });
        }

        /**
         * hashCode and equals follow the outer activity, so any collection that relies on them
         * treats two listeners of the same activity as equal.
         */
        @Override
        public int hashCode() {
            return BELTAVIOLbsAppLauncher.this.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UpdateCheckerListener ? outer().equals(((UpdateCheckerListener) o).outer()) : false;
        }

        private BELTAVIOLbsAppLauncher outer() {
            return BELTAVIOLbsAppLauncher.this;
        }
    }
}//end of BELTAVIOLbsAppLauncher()
