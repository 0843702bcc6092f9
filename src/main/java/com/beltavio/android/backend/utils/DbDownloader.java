/*
 * Downloads one H2 database file, from an http(s) URL or from an FTP description string, into a
 * save folder and reports the outcome to the calling activity through its result intent. onCreate
 * reads the intent extras. onStart builds the progress screen and calls prepareDownload once. That
 * method picks HTTP or FTP preparation, and each resolves the file name and display label, the FTP
 * path after a password dialog. startDownloadProcess checks the target location, asks before
 * overwriting and starts the transfer into a temporary file. Listener callbacks drive the progress
 * bar, move the temporary file into place at the end and call finished, which either shows an
 * error dialog or goes to finishDownload. The extras bundle is shared state throughout: it is read
 * as input, updated along the way and copied into the result, and static helpers classify or
 * adjust download strings for callers.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.comm.FileTransferListener;
import at.ixdavan.bauinf.comm.ftp.FtpConnectioHandler;
import at.ixdavan.bauinf.comm.ftp.FtpDownloadInfo;
import at.ixdavan.bauinf.utils.StringUtil;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.sync.AndroidHttpGetter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Set;
import java.util.UUID;

/**
 * A progress screen whose only active control is cancel; the exit paths shown here end in
 * finishDownload, which sets the result before finishing.
 */
public class DbDownloader extends Activity {
    private static final String TAG = "DbDownloader";
    private ProgressBar progress;
    private TextView statusText;
    private TextView progressFraction;
    private TextView progressPercent;
    private Button cancelButton;
    /**
     * The launching intent's extras bundle; it serves as input, collects output values along the
     * way and is copied whole into the result intent by finishDownload.
     */
    private Bundle intentExtras = null;
    /**
     * Read by finishDownload to choose RESULT_OK or RESULT_CANCELED; set by finished and cleared
     * when an FTP start fails.
     */
    private boolean successfullyDownloaded = false;
    private boolean isSubappPortalDownload = false;
    private FtpConnectioHandler ftpConnectionHandler = null;
    /**
     * Package-private and not cleared on cancel, so HttpFileTransferListener can read the
     * Last-Modified header of the finished transfer.
     */
    AndroidHttpGetter httpDownloader = null;
    /**
     * Label shown in the status text; set during preparation and cleared when the user declines
     * overwriting.
     */
    private String downloadEntityName = null;
    /**
     * True while no download is being prepared or run: onStart only prepares when it is true, and
     * finished only shows an error dialog when it is false. It starts true and is set again by
     * finishDownload.
     */
    private boolean downloadAlreadyFinished = true;
    /**
     * Tracks onStart/onStop so error dialogs are only shown while the activity is visible.
     */
    private boolean isActivityStarted = false;

    /**
     * Subfolder beside the target file that holds the timestamped temporary file during a
     * transfer.
     */
    private static final String INCOMPLETE_DOWNLOADS_DIRECTORY = "incomplete_downloads";
    /**
     * input parameters (put in the {@link #onCreate(Bundle)} methods Intent Bundle). <br/>
     */
    public static final String SAVE_FOLDER_PATH = "save_folder_path";
    /**
     * Either an http(s) URL or a string for FtpConnectioHandler.decodeDownloadInfoString;
     * prepareDownload decides which.
     */
    public static final String DOWNLOAD_DATA_STRING = "download_data_string";
    /**
     * If <code>dbID</code> was contained in the download information, it will be parsed and put
     * here.
     */
    public static final String DB_ID_TO_DOWNLOAD = "dbid_to_download";
    /**
     * output parameters (may or may not be set when setting the result (using
     * {@link Activity#setResult(int, Intent)}).
     */
    public static final String DOWNLOAD_FILENAME = "download_filename";
    /** put HTTP "Last-Modified" response header field here, or <code>null</code> if not present */
    public static final String DOWNLOAD_HTTP_LAST_MODIFIED = "download_http_last_modified";
    /**
     * Optional label supplied by the caller, used when the URL gives no subapp name.
     */
    public static final String DOWNLOAD_ENTITY_DISPLAY_LABEL = "download_entity_display_label";
    /**
     * Reset to false at each preparation and set to true when the user presses back or the cancel
     * button.
     */
    public static final String DOWNLOAD_WAS_USER_ABORTED = "download_was_user_aborted";
    /**
     * Set to true only when the error dialog shows code 2.
     */
    public static final String CONNECTION_ERROR = "connection_error";
    public static final String DOWNLOADED_DBID_PUBLISH_DATE = "downloaded_dbId_publishDate";

    /**
     * Only strings containing this are tried as URLs before falling back to FTP decoding.
     */
    public static final String URI_SCHEME_SEPARATOR = "://";

    /**
     * Matched as a plain substring anywhere in the download string, not as a parsed host and path.
     */
    public static final String SUBAPP_PORTAL_URL_SUBSTRING = "apps.subapp-portal.example/legacy/simple_publish/public/subapp_download.php";
    /**
     * A match with any one of these substrings is enough for isWebCreatedTravelCompanionDownload.
     */
    public static final String[] TRAVEL_COMPANION_FROM_WEB_URL_SUBSTRINGS = new String[] {
            "holiday-community.example/my-holidays/",
            "app-dev.travel-insurer.example",
            "app-int.travel-insurer.example",
            "app.travel-insurer.example" };

    /**
     * Only reads the extras and classifies the download here; the UI and the download start in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadAlreadyFinished = true;
        intentExtras = getIntent().getExtras();
        String downloadDataString = intentExtras.getString(DbDownloader.DOWNLOAD_DATA_STRING);
        isSubappPortalDownload = isSubappPortalDownload(downloadDataString);
    }

    /**
     * isActivityStarted is set before anything else so a failure reported during preparation can
     * still show its dialog. The UI is rebuilt on every start, but prepareDownload runs only while
     * downloadAlreadyFinished is true, which after onCreate means the first start.
     */
    @Override
    protected void onStart() {
        isActivityStarted = true;
        super.onStart();
        initializeDownloadUI();
        if (downloadAlreadyFinished) {
            downloadAlreadyFinished = false;
            prepareDownload();
        }
    }

    /**
     * Called from onStart and again from startDownloadProcess, so the status text picks up the
     * downloadEntityName resolved during preparation.
     */
    private void initializeDownloadUI() {
        // Touching outside must not close the screen, since that would bypass onBackPressed and
        // finishDownload.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.expansion_file_downloader);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.statusText);
        statusText
                .setText("Downloading... \n" + (downloadEntityName == null ? "" : downloadEntityName));
        progressFraction = (TextView) findViewById(R.id.progressAsFraction);
        progressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        // The cancel button takes the same path as the back key: mark as user-aborted and show the
        // abort message.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DbDownloader.this.onBackPressed();
            }
        });

        // Speed, remaining time, cellular approval, pause and Wi-Fi controls are part of the
        // layout but are not driven by this class.
        findViewById(R.id.progressAverageSpeed).setVisibility(View.GONE);
        findViewById(R.id.progressTimeRemaining).setVisibility(View.GONE);
        findViewById(R.id.approveCellular).setVisibility(View.GONE);
        findViewById(R.id.pauseButton).setVisibility(View.GONE);
        findViewById(R.id.wifiSettingsButton).setVisibility(View.GONE);
        // Placeholder until the first setProgress call supplies sizes.
        progressFraction.setText("0/?");
    }

    /*
     * Start between (1) FTP and (2) HTTP server download based on either the ftpDownloadSettings or
     * the httpDownloadUrl parameter. One of both must be <code>null.</code>
     */
    private void startDownloadProcess(final String saveFolderPath,
            final String downloadFileNameString, final FtpDownloadInfo ftpDownloadSettings,
            final URL httpDownloadUrl) {

        String downloadFileName = downloadFileNameString;
        // Without a file name there is no target; the incomplete-info dialog ends the activity
        // when dismissed.
        if (downloadFileName == null) {
            Log.e(TAG, "no download file name given");
            showIncompleteDownloadInfoDialog();
            return;
        }
        // Forces the H2 suffix: "mydb" becomes "mydb.h2.db", while "mydb.h2.db" is kept as is.
        if (!downloadFileName.endsWith(".h2.db")) {
            downloadFileName += ".h2.db";
        }
        // determine the File name ...
        UUID downloadDbId =
                StringUtil.parseUuidOrNull(intentExtras.getString(DbDownloader.DB_ID_TO_DOWNLOAD));
        final File oldDbWithThisIdFinal;
        String mappedAppName;
        // A known dbId may already map to a stored file under another name; that file then counts
        // as the existing copy and its mapped app name is used in the overwrite prompt. Without a
        // dbId or a mapping, only a file with the same name counts.
        if (downloadDbId != null) {
            String nameOfExistingFileWithDownloadedDbId =
                    Preferences.DbSubAppMetaData.getMappedDbFilename(downloadDbId);
            if (nameOfExistingFileWithDownloadedDbId != null) {
                oldDbWithThisIdFinal =
                        new File(saveFolderPath, nameOfExistingFileWithDownloadedDbId);
                mappedAppName =
                        Preferences.DbSubAppMetaData
                                .getMappedAppName(nameOfExistingFileWithDownloadedDbId);
            } else {
                oldDbWithThisIdFinal = null;
                mappedAppName = null;
            }
        } else {
            oldDbWithThisIdFinal = null;
            mappedAppName = null;
        }
        final File newDbDownloadLocation = new File(saveFolderPath, downloadFileName);
        boolean insideSaveFolder;
        try {
            // Both paths are resolved canonically and the target must lie below the save folder,
            // so a name containing ".." cannot write elsewhere; a resolve failure counts as
            // outside. A null save folder is compared as "", the current directory.
            insideSaveFolder = isInsideFolder(
                    new File(saveFolderPath == null ? "" : saveFolderPath), newDbDownloadLocation);
        } catch (IOException e) {
            Log.e(TAG, "could not resolve download location: " + newDbDownloadLocation, e);
            insideSaveFolder = false;
        }
        if (!insideSaveFolder) {
            Log.e(TAG, "download location outside of save folder: " + downloadFileName);
            showIncompleteDownloadInfoDialog();
            return;
        }
        // Creates the save folder, and any subfolder given in the file name, before the temp
        // folder is created inside it.
        newDbDownloadLocation.getParentFile().mkdirs();

        // Rebuilt here so the status text shows the label resolved during preparation.
        initializeDownloadUI();

        // optionally ask, and then download the file ...
        if (!newDbDownloadLocation.exists()
                && (oldDbWithThisIdFinal == null || !oldDbWithThisIdFinal.exists())) {
            if (ftpDownloadSettings != null) {
                startFtpDownloading(newDbDownloadLocation, ftpDownloadSettings, null);
            } else if (httpDownloadUrl != null) {
                startHttpDownloading(newDbDownloadLocation, httpDownloadUrl, null);
            }
        } else {
            // The prompt names the app mapped to the dbId when known, else the file name.
            String existingDbLabel = mappedAppName != null ? mappedAppName : downloadFileName;
            AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(DbDownloader.this);
            alert.setTitle(getString(R.string.database_already_exists));
            alert.setMessage(getString(R.string.ask_override_existing_database) + ": "
                    + existingDbLabel);

            // Confirming also passes the old dbId-mapped file, so it is deleted after a successful
            // transfer.
            alert.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (ftpDownloadSettings != null) {
                                startFtpDownloading(newDbDownloadLocation, ftpDownloadSettings,
                                        oldDbWithThisIdFinal);
                            } else if (httpDownloadUrl != null) {
                                startHttpDownloading(newDbDownloadLocation, httpDownloadUrl,
                                        oldDbWithThisIdFinal);
                            }
                        }
                    });
            // Declining clears the label and cancels, which reaches the cancel listener and
            // finishDownload with a cancelled result.
            alert.setNegativeButton(getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            downloadEntityName = null;
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alert.create();
            // Outside taps cancel as well, so they end the activity the same way as the cancel
            // button.
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    finishDownload();
                }
            });
            alertDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Appending the separator keeps siblings with a shared prefix out: "/data/db" does not contain
     * "/data/dbx/a.h2.db". Canonical paths fold ".." away, so "/data/db/../x.h2.db" becomes
     * "/data/x.h2.db" and fails. The folder itself is not inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String basePath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * An http or https URL goes to prepareHttpDownload; a portal download that is not such a URL
     * is rejected; anything else, including other schemes and unparseable strings, is handed to
     * FTP decoding.
     */
    private void prepareDownload() {
        final String saveFolderPath = intentExtras.getString(SAVE_FOLDER_PATH);
        final String downloadDataString = intentExtras.getString(DOWNLOAD_DATA_STRING);

        URL httpDownloadUrl = null;
        if (downloadDataString.contains(URI_SCHEME_SEPARATOR)) {
            try {
                Log.i(TAG, "Checking if HTTP server download info");
                httpDownloadUrl = new URL(downloadDataString);
                if (httpDownloadUrl.getProtocol().startsWith("http")) {
                    Log.i(TAG, "HTTP URL found in: " + downloadDataString);
                } else {
                    httpDownloadUrl = null;
                    Log.i(TAG, "non-HTTP URL found in: " + downloadDataString);
                }

            } catch (Exception e) {
                // Unparseable or unsupported-scheme strings are expected here, so this is only
                // logged at debug level.
                Log.d(TAG, "download info was not a valid URL: " + downloadDataString, e);
            }
        }

        // reset status info
        intentExtras.putBoolean(DbDownloader.DOWNLOAD_WAS_USER_ABORTED, false);

        if (httpDownloadUrl != null) {
            prepareHttpDownload(httpDownloadUrl, saveFolderPath);
        } else if (httpDownloadUrl == null && isSubappPortalDownload) {
            showIncompleteDownloadInfoDialog();
        } else {
            // Ok, this might be a FTP server URL
            Log.i(TAG, "Try to parse FTP download data, no HTTP server download info found");
            prepareFtpDownload(downloadDataString, saveFolderPath);
        }
    }

    /**
     * Decodes the FTP info, records the file name as label and result extra, then asks for the
     * password; the transfer only starts from the dialog's OK button.
     */
    private void prepareFtpDownload(final String downloadDataString, final String saveFolderPath) {
        final FtpDownloadInfo ftpDownloadSettings =
                FtpConnectioHandler.decodeDownloadInfoString(downloadDataString);

        String server = ftpDownloadSettings.getFtpServer();

        Log.i(TAG, "FTP server (" + server + ") download info found");
        final String fileName = ftpDownloadSettings.getFileName();
        downloadEntityName = fileName;
        intentExtras.putString(DOWNLOAD_FILENAME, fileName);

        final String username = ftpDownloadSettings.getUserName();
        final String pass = ftpDownloadSettings.getPassword();
        // Treated as incomplete only when server, file name and user name are all null; any one
        // present leads to the password prompt.
        if (server == null && fileName == null && username == null) {
            showIncompleteDownloadInfoDialog();
        } else {
            AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(DbDownloader.this);

            alert.setTitle(getString(R.string.scan_download_qr_string));

            alert.setMessage((getString(R.string.appyourpassion_username) + ": " + username + "\n")
                    + (getString(R.string.appyourpassion_password) + ": "));
            final EditText input = new EditText(DbDownloader.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setSelection(input.getText().length());
            input.setHint(getString(R.string.enter_password_here));

            final Preferences preferences = AndroidTaskProvider.getPreferences();
            String loginFromPrefs = preferences.getString(Preferences.Keys.SERVER_LOGIN, null);

            // Prefill order: the stored password when the user name equals the stored login, else
            // the password in the download info, else empty.
            String passwordText = "";
            if (username != null && username.equals(loginFromPrefs)) {
                passwordText = preferences.getString(Preferences.Keys.SERVER_PASSWORD, "");
            } else {
                passwordText = (pass == null) ? passwordText : pass;
            }

            input.setText(passwordText);
            alert.setView(input);

            alert.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Whatever is in the field, even empty, is stored as this login's
                            // password and used for the transfer.
                            String value = input.getText().toString();
                            preferences.setString(Preferences.Keys.SERVER_LOGIN, username);
                            preferences.setString(Preferences.Keys.SERVER_PASSWORD, value);
                            ftpDownloadSettings.setPassword(value);
                            startDownloadProcess(saveFolderPath, fileName, ftpDownloadSettings, null);
                        }

                    });
            alert.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alert.create();
            alertDialog.setCanceledOnTouchOutside(true);
            // Cancel and outside taps go through onBackPressed, so the outcome is marked
            // user-aborted and the abort message is shown before finishing.
            alertDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    onBackPressed();
                }
            });
            alertDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Resolves dbId, file name and display label from the URL and extras, then calls
     * startDownloadProcess. Any exception, including the IllegalArgumentExceptions below and URI
     * or decoding errors, ends in the incomplete-info dialog instead.
     */
    private void prepareHttpDownload(URL httpDownloadUrl, final String saveFolderPath) {
        try {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            // Otherwise the sanitizer drops parameters that were not registered, and dbId and
            // subappName could not be read.
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            urlQuerySanitizer.parseUrl(httpDownloadUrl.toString());

            String dbIdFromHttpParam =
                    urlQuerySanitizer.getValue(HttpParamKey.DB_ID.getName());
            UUID dbIdFromHttpParamParsed = StringUtil.parseUuidOrNull(dbIdFromHttpParam);

            UUID intentDbIdParamParsed =
                    StringUtil.parseUuidOrNull(intentExtras.getString(DB_ID_TO_DOWNLOAD));
            // A dbId in the URL wins and is written back lowercase; if the intent also carries
            // one, both must name the same UUID.
            if (dbIdFromHttpParamParsed != null) {
                if ((intentDbIdParamParsed != null) && !(dbIdFromHttpParamParsed
                        .equals(intentDbIdParamParsed))) {
                    throw new IllegalArgumentException("conflicting database IDs: "
                            + dbIdFromHttpParamParsed + " vs. " + intentDbIdParamParsed);
                }
                intentExtras.putString(DbDownloader.DB_ID_TO_DOWNLOAD,
                        dbIdFromHttpParamParsed.toString().toLowerCase());
            } else if (dbIdFromHttpParam != null) {
                Log.e(TAG, "unparseable dbId parameter: '" + dbIdFromHttpParam + "'");
            }

            downloadEntityName = null;
            String name;
            String fileName;
            // Portal files are named by dbId alone, e.g. 123e4567-e89b-12d3-a456-426614174000
            // gives "123e4567-e89b-12d3-a456-426614174000.h2.db"; the URL path is ignored.
            if (isSubappPortalDownload) {
                if (dbIdFromHttpParamParsed == null) {
                    throw new IllegalArgumentException(
                            "for subapp-portal download the dbId must be set in the URL");
                }

                String subAppName = urlQuerySanitizer.getValue(HttpParamKey.SUBAPP_NAME.getName());
                if (subAppName != null && subAppName.length() > 0) {
                    downloadEntityName = subAppName;
                }
                fileName = dbIdFromHttpParamParsed + ".h2.db";
            } else {
                name = httpDownloadUrl.getPath();
                if (!name.endsWith(".h2.db")) {
                    name += ".h2.db";
                    // Rebuilds the URL from its parts so only the path changes; user info, port,
                    // query and fragment carry over.
                    URI newDownloadUri = new URI(httpDownloadUrl.getProtocol(),
                            httpDownloadUrl.getUserInfo(), httpDownloadUrl.getHost(),
                            httpDownloadUrl.getPort(), name, httpDownloadUrl.getQuery(),
                            httpDownloadUrl.getRef());
                    httpDownloadUrl = new URL(newDownloadUri.toString());
                }
                String decodedName = URLDecoder.decode(name, "UTF-8");
                int lastSlashIndex = decodedName.lastIndexOf('/');
                // With no slash lastIndexOf gives -1, so the whole name is kept.
                fileName = decodedName.substring(lastSlashIndex + 1);
            }

            // Label fallback order: subappName parameter (portal only), the caller's label, the
            // app name mapped to the dbId (URL first, then intent), and finally the file name.
            if (downloadEntityName == null) {
                downloadEntityName = intentExtras.getString(DOWNLOAD_ENTITY_DISPLAY_LABEL);
            }
            if (downloadEntityName == null) {
                UUID dbIdToUse;
                if (dbIdFromHttpParamParsed != null) {
                    dbIdToUse = dbIdFromHttpParamParsed;
                } else if (intentDbIdParamParsed != null) {
                    dbIdToUse = intentDbIdParamParsed;
                } else {
                    dbIdToUse = null;
                }

                if (dbIdToUse != null
                        && Preferences.DbSubAppMetaData.getMappedDbFilename(dbIdToUse) != null) {
                    String appName =
                            Preferences.DbSubAppMetaData.getMappedAppName(
                                    Preferences.DbSubAppMetaData.getMappedDbFilename(dbIdToUse));
                    if (appName != null) {
                        downloadEntityName = appName;
                    }
                }
                if (downloadEntityName == null) {
                    downloadEntityName = fileName;
                }
            }
            // Stored before starting so a later "file not found" message can name the file.
            intentExtras.putString(DOWNLOAD_FILENAME, fileName);
            startDownloadProcess(saveFolderPath, fileName, null, httpDownloadUrl);
        } catch (Exception e) {
            showIncompleteDownloadInfoDialog();
        }
    }

    /**
     * Shown whenever the download info cannot be used. The OK button does nothing itself, but any
     * dismissal finishes the activity, and since no transfer has run on these paths the result is
     * RESULT_CANCELED.
     */
    private void showIncompleteDownloadInfoDialog() {
        AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(DbDownloader.this);
        alert.setTitle(getString(R.string.app_name_downloader));
        alert.setMessage(getString(R.string.error_downloading) + ": "
                + getString(R.string.incomplete_download_settings));
        alert.setPositiveButton(getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finishDownload();
            }
        });
        alertDialog.show();
    }

    /**
     * Forwarded from both transfer listeners; the view updates are posted through
     * AndroidTaskProvider.runOnUiThread because the HTTP callbacks come from the pool thread
     * running the transfer.
     */
    private void setProgress(final long currentBytes, final long maxBytes,
            final int currentPercentage, final int averageKbpsTwoSecondUpdate,
            final int remainingSecondsTwoSecondUpdate) {
        Log.i(TAG, "New DbDownload progress: " + currentPercentage + "% (" + currentBytes + " of "
                + maxBytes + " Bytes)");
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int mostSignificantMaskShiftAnzahl =
                        Math.max(0, Long.numberOfLeadingZeros(maxBytes)
                                - Long.numberOfLeadingZeros(Integer.MAX_VALUE));
                progress.setMax((int) (maxBytes >> mostSignificantMaskShiftAnzahl));
                progress.setProgress((int) (currentBytes >> mostSignificantMaskShiftAnzahl));
                // A maxBytes of zero or less, e.g. before a size is known, shows the connecting
                // text instead of a percentage.
                progressPercent.setText(maxBytes > 0 ? (Integer.toString(currentPercentage) + "%")
                        : (getString(R.string.connecting_to_server) + "..."));
                String currentBytesString = Formatter.formatFileSize(DbDownloader.this, currentBytes);
                String maxBytesString = Formatter.formatFileSize(DbDownloader.this, maxBytes);
                progressFraction.setText(currentBytesString + "/" + maxBytesString);
            }
        });
    }

    /**
     * Called by the listeners once a transfer ends. A failure shows the error dialog only while a
     * download is current and the activity is started; success, and failures outside that state,
     * finish directly. Synchronized with onStop.
     */
    private synchronized void finished(boolean successfullyDownloaded, int errorCode) {
        Log.i(TAG, "Finished DbDownload with success " + successfullyDownloaded + " and errorCode "
                + errorCode);
        this.successfullyDownloaded = successfullyDownloaded;
        if (!successfullyDownloaded && !downloadAlreadyFinished && isActivityStarted) {
            showErrorMessage(errorCode);
        } else {
            finishDownload();
        }
    }

    /**
     * Completion logic shared by both transports: the transfer writes to a temporary file and only
     * a successful end replaces the target, so a failed or aborted transfer leaves an existing
     * database as it was.
     */
    private abstract static class DownloadToTmpCompletedListener {
        protected final File tmpDownloadLocation;
        protected final File finalDownloadLocation;
        /**
         * Earlier file stored for the same dbId, removed after success; may be null or equal to
         * the target.
         */
        protected final File fileToDelete;

        protected DownloadToTmpCompletedListener(File tmpDownloadLocation,
                File finalDownloadLocation,
                File fileToDelete) {
            this.tmpDownloadLocation = tmpDownloadLocation;
            this.finalDownloadLocation = finalDownloadLocation;
            this.fileToDelete = fileToDelete;
        }

        /**
         * Do
         * <ul>
         * <li>the renaming of downloaded (tmp) files to final names (only on successful download)
         * </li>
         * <li>the deletion of the tmp file (on unsuccessful download)</li>
         * </ul>
         *
         * @param successfullyDownloaded <code>true</code> if download was successful (i.e. not
         *            aborted, no error).
         * @return <code>true</code> only if the download was successful and the downloaded file
         *         was moved to its final location
         */
        public boolean completeFinishedDownload(boolean successfullyDownloaded) {
            boolean result = successfullyDownloaded;
            if (successfullyDownloaded) {
                String filenameOfRenamedMap;
                if (tmpDownloadLocation.exists()) {
                    // When the old file is the target itself it is deleted only once, by the
                    // general delete of the target below.
                    boolean sameOldAndNewFile =
                            fileToDelete != null && fileToDelete.equals(finalDownloadLocation);
                    filenameOfRenamedMap = finalDownloadLocation.getName();
                    // Metadata and cached icon keyed by the target name are cleared first, since
                    // they describe the file being replaced.
                    Preferences.DbSubAppMetaData.deleteMappedAppName(filenameOfRenamedMap);
                    AndroidTaskProvider.deleteCachedDbAppIcon(filenameOfRenamedMap);
                    finalDownloadLocation.delete();
                    if (!sameOldAndNewFile && fileToDelete != null) {
                        filenameOfRenamedMap = fileToDelete.getName();
                        Preferences.DbSubAppMetaData.deleteMappedAppName(filenameOfRenamedMap);
                        AndroidTaskProvider.deleteCachedDbAppIcon(filenameOfRenamedMap);
                        fileToDelete.delete();
                    }
                    // If renameTo fails the result becomes false; the deletions above have already
                    // happened by then.
                    if (tmpDownloadLocation.renameTo(finalDownloadLocation)) {
                        Log.d(TAG, "successfully renamed downloaded file "
                                + tmpDownloadLocation + " to " + finalDownloadLocation);
                    } else {
                        Log.e(TAG, "failed to rename downloaded file "
                                + tmpDownloadLocation + " to " + finalDownloadLocation);
                        result = false;
                    }

                } else {
                    // A success report without the temp file counts as a failure.
                    Log.e(TAG,
                            "downloaded file does not exist in tmpDownloadLocation: "
                                    + tmpDownloadLocation);
                    result = false;
                }
            } else {
                // On failure only the temp file is removed; the target and the old file stay as
                // they were.
                if (tmpDownloadLocation.exists()) {
                    if (tmpDownloadLocation.delete()) {
                        Log
                                .i(
                                        TAG,
                                        "successfully deleted (tmp) downloaded file. "
                                                + "Deleting due to error (success="
                                                + successfullyDownloaded + "): "
                                                + tmpDownloadLocation);
                    } else {
                        Log
                                .w(
                                        TAG,
                                        "failed to delete (tmp) downloaded file. "
                                                + "Deleting due to error (success="
                                                + successfullyDownloaded + "): "
                                                + tmpDownloadLocation);
                    }
                } else {
                    Log.i(TAG, "download finished unsuccessful, no tmp file to delete");
                }
            }
            return result;
        }
    }

    /**
     * Progress goes straight to the activity, and the end result is first passed through
     * completeFinishedDownload.
     */
    private class FtpFileTransferListener extends DownloadToTmpCompletedListener implements
            FileTransferListener {

        private FtpFileTransferListener(File tmpDownloadLocation, File finalDownloadLocation,
                File fileToDelete) {
            super(tmpDownloadLocation, finalDownloadLocation, fileToDelete);
        }

        @Override
        public void setProgress(long currentBytes, long maxBytes, int currentPercentage,
                int averageKbpsTwoSecondUpdate, int remainingSecondsTwoSecondUpdate) {
            DbDownloader.this.setProgress(currentBytes, maxBytes, currentPercentage,
                    averageKbpsTwoSecondUpdate, remainingSecondsTwoSecondUpdate);
        }

        @Override
        public void finished(boolean success, int errorCode) {
            // A failed transfer and a failed move both come out false here, and a false result is
            // always reported with code 6, whatever code the transfer gave.
            success = super.completeFinishedDownload(success);
            // 6: file not found
            errorCode = success ? errorCode : 6;
            DbDownloader.this.finished(success, errorCode);
        }

    }

    /**
     * Also copies the HTTP Last-Modified header into the extras after a successful move, so it
     * becomes part of the result intent.
     */
    private class HttpFileTransferListener extends DownloadToTmpCompletedListener implements
            FileTransferListener {

        private HttpFileTransferListener(File tmpDownloadLocation, File finalDownloadLocation,
                File fileToDelete) {
            super(tmpDownloadLocation, finalDownloadLocation, fileToDelete);
        }

        @Override
        public void setProgress(long currentBytes, long maxBytes, int currentPercentage,
                int averageKbpsTwoSecondUpdate, int remainingSecondsTwoSecondUpdate) {
            DbDownloader.this.setProgress(currentBytes, maxBytes, currentPercentage,
                    averageKbpsTwoSecondUpdate, remainingSecondsTwoSecondUpdate);
        }

        @Override
        public void finished(boolean success, int errorCode) {
            boolean completed = super.completeFinishedDownload(success);
            // 6: file not found
            errorCode = completed ? errorCode : 6;
            // httpDownloader is assigned before the transfer task is submitted, so in the normal
            // flow it is set here.
            if (httpDownloader == null) {
                Log.e(TAG, "httpDownloader should not be null yet!");
            } else {
                if (completed) {
                    String lastModified =
                            httpDownloader.getLastDownloadInfo().getHttpLastModifiedField();
                    if (lastModified != null) {
                        intentExtras.putString(DOWNLOAD_HTTP_LAST_MODIFIED, lastModified);
                    }
                }
            }
            DbDownloader.this.finished(completed, errorCode);
        }
    }

    /**
     * Creates the temp file, named after the target plus AndroidTaskProvider.getTimeStamp(), in
     * the incomplete-downloads subfolder and hands it with a listener to a new
     * FtpConnectioHandler. Setup errors end the activity with a cancelled result and no error
     * dialog.
     */
    private void startFtpDownloading(final File finalDownloadLoc,
            final FtpDownloadInfo ftpDownloadSettings,
            final File fileToDelete) {
        try {
            File tmpDownloadDirectory =
                    new File(finalDownloadLoc.getParent(), INCOMPLETE_DOWNLOADS_DIRECTORY);
            File tmpDownloadLocation;
            tmpDownloadDirectory.mkdirs();
            String tmpFileName =
                    finalDownloadLoc.getName() + AndroidTaskProvider.getTimeStamp();
            tmpDownloadLocation = new File(tmpDownloadDirectory, tmpFileName);
            final FileTransferListener fileTransferListener =
                    new FtpFileTransferListener(tmpDownloadLocation, finalDownloadLoc, fileToDelete);

            tmpDownloadLocation.createNewFile();
            // Kept in a field so cancelFtpDownload can stop it.
            ftpConnectionHandler = new FtpConnectioHandler(ftpDownloadSettings);
            ftpConnectionHandler.downloadFile(ftpDownloadSettings.getFileName(),
                    tmpDownloadLocation, fileTransferListener);
        } catch (Exception e) {
            e.printStackTrace();
            successfullyDownloaded = false;
            finishDownload();
        }
    }

    /**
     * The field is cleared after cancelling, so a later call from finishDownload or onDestroy does
     * nothing.
     */
    private void cancelFtpDownload() {
        if (ftpConnectionHandler != null) {
            ftpConnectionHandler.cancelTransfer();
            ftpConnectionHandler = null;
        }
    }

    /**
     * Same temp-file scheme as FTP, but the transfer is submitted as a Runnable through
     * AndroidTaskProvider.executeWithPoolThread, so this method returns before it ends and the
     * listener reports back from there.
     */
    private void startHttpDownloading(final File finalDownloadLoc, final URL downloadUrl,
            final File fileToDelete) {
        try {
            File tmpDownloadDirectory =
                    new File(finalDownloadLoc.getParent(), INCOMPLETE_DOWNLOADS_DIRECTORY);
            tmpDownloadDirectory.mkdirs();
            String tmpFileName =
                    finalDownloadLoc.getName() + AndroidTaskProvider.getTimeStamp();
            final File tmpDownloadLocation = new File(tmpDownloadDirectory, tmpFileName);
            final FileTransferListener fileTransferListener =
                    new HttpFileTransferListener(tmpDownloadLocation, finalDownloadLoc, fileToDelete);
            tmpDownloadLocation.createNewFile();
            // Assigned before the task is submitted so the listener and cancelHttpDownload can
            // reach it.
            httpDownloader = new AndroidHttpGetter();
            AndroidTaskProvider.executeWithPoolThread(new Runnable() {
                @Override
                public void run() {
                    httpDownloader.downloadFile(downloadUrl, tmpDownloadLocation,
                            fileTransferListener);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "exception while starting http download", e);
            finishDownload();
        }
    }

    /**
     * Unlike cancelFtpDownload this keeps the field, so each call reaches abortCurrentDownload
     * again.
     */
    private void cancelHttpDownload() {
        if (httpDownloader != null) {
            httpDownloader.abortCurrentDownload();
        }
    }

    /**
     * Explains a failure or abort and finishes the activity once the dialog is dismissed; does
     * nothing while the activity is stopped. Codes other than 2, 3 and 6, such as 1 from
     * onBackPressed, show the generic aborted text.
     */
    private void showErrorMessage(final int errorCode) {
        if (!isActivityStarted) {
            return;
        }

        // Posted to the UI thread because finished can be reached from the HTTP transfer thread.
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = AndroidTaskProvider.getAlertBuilder(DbDownloader.this);
                alert.setTitle(getString(R.string.scan_download_qr_string));

                String messageString = getString(R.string.error_downloading) + ": ";
                // 3: wrong credentials, 2: connection error, 6: file not found
                if (errorCode == 3) {
                    messageString += getString(R.string.wrong_user_credentials);
                } else if (errorCode == 2) {

                    // finishDownload copies this flag into the result.
                    intentExtras.putBoolean(CONNECTION_ERROR, true);

                    messageString +=
                            getString(R.string.download_of_external_resources_not_possible_network_unavailable);
                } else if (errorCode == 6) {
                    messageString +=
                            getString(R.string.file_not_found_on_server) + " ("
                                    + intentExtras.getString(DOWNLOAD_FILENAME) + ")";
                } else {
                    messageString += getString(R.string.aborted);
                }
                alert.setMessage(messageString);

                alert.setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.setCanceledOnTouchOutside(true);
                // Dismissal by OK, outside tap or back all end in finishDownload.
                alertDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        finishDownload();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Sets the result from the download state, stops any running transfer and finishes the
     * activity. <br/>
     */
    private void finishDownload() {
        // Set first so a finished call arriving afterwards goes straight to finishDownload instead
        // of showing another error dialog.
        downloadAlreadyFinished = true;
        Intent intent = new Intent();
        intent.putExtras(intentExtras);
        // The extras carry the output values collected so far, such as file name, dbId, abort and
        // connection flags and Last-Modified.
        super.setResult(successfullyDownloaded ? RESULT_OK : RESULT_CANCELED, intent);
        // Both cancels do nothing when no transfer of that kind was started.
        cancelFtpDownload();
        cancelHttpDownload();
        Log.i(TAG, "return to calling activity: " + super.getCallingActivity());
        super.finish();
    }

    @Override
    protected synchronized void onStop() {
        isActivityStarted = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Also stops transfers when the activity is destroyed without going through
        // finishDownload.
        cancelFtpDownload();
        cancelHttpDownload();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        intentExtras.putBoolean(DbDownloader.DOWNLOAD_WAS_USER_ABORTED, true);
        showErrorMessage(1);
    }

    /**
     * Check if the non-null given <code>downloadFileUrl</code> is pointing to a subapp portal
     * download. If <code>null</code> is given, the result is <code>false</code>.
     */
    public static boolean isSubappPortalDownload(String downloadFileUrl) {
        boolean result =
                downloadFileUrl != null && downloadFileUrl.contains(SUBAPP_PORTAL_URL_SUBSTRING);
        return result;
    }

    /**
     * Returns true if the download info is a URL matching one of the
     * {@link #TRAVEL_COMPANION_FROM_WEB_URL_SUBSTRINGS} elements.
     */
    public static boolean isWebCreatedTravelCompanionDownload(String paramString) {
        // ORs over all substrings without stopping early; null gives false.
        boolean result = false;
        if (paramString != null) {
            for (String webCreatedTravelCompanionURlPrefix : TRAVEL_COMPANION_FROM_WEB_URL_SUBSTRINGS) {
                result |= paramString.contains(webCreatedTravelCompanionURlPrefix);
            }
        }
        return result;
    }

    /**
     * For an http(s) portal URL, rebuilds the query with "os=Android" as the last parameter,
     * replacing any earlier os value: "...?dbId=x&os=ios" becomes "...?dbId=x&os=Android". Other
     * strings, and portal strings that are not http(s) or fail to parse, are returned unchanged.
     */
    public static String checkAndModifyDownloadInfo(String dlDataString) {
        if (dlDataString.contains(SUBAPP_PORTAL_URL_SUBSTRING)) {
            try {
                URL httpDownloadUrl = new URL(dlDataString);
                if (httpDownloadUrl.getProtocol().startsWith("http")) {
                    // add "os=Android" query param
                    Uri uri = Uri.parse(dlDataString);
                    Uri.Builder uriBuilder = uri.buildUpon().clearQuery();
                    Set<String> queryParams = uri.getQueryParameterNames();
                    String osField = HttpParamKey.CLIENT_OS.getName();
                    // getQueryParameterNames yields each name once and getQueryParameter its first
                    // value, so repeated parameters collapse: "a=1&a=2" keeps only "a=1".
                    for (String key : queryParams) {
                        if (!key.equals(osField)) {
                            uriBuilder.appendQueryParameter(key, uri.getQueryParameter(key));
                        }
                    }
                    uriBuilder.appendQueryParameter(osField, "Android");
                    Uri modifiedUri = uriBuilder.build();
                    dlDataString = modifiedUri.toString();
                } else {
                    Log.e(TAG, "subapp portal URL not http(s)! " + dlDataString);
                }
            } catch (Exception e) {
                Log.e(TAG, "download info was not a valid URL: " + dlDataString, e);
            }
        }
        return dlDataString;
    }

    /**
     * Query parameter names read from or written to download URLs; toString returns the raw name
     * so a key can be concatenated into a URL directly.
     */
    public enum HttpParamKey {
        DB_ID("dbId"),
        CLIENT_OS("os"),
        SUBAPP_NAME("subappName");

        private final String paramName;

        private HttpParamKey(String paramName) {
            this.paramName = paramName;
        }

        public final String getName() {
            return paramName;
        }

        @Override
        public final String toString() {
            return getName();
        }
    }
}
