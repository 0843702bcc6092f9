/*
 * Lets the user send a point of interest's filled-in forms to a web space and shows the progress
 * in a dialog, while a background service does the network work. The activity decides which form
 * instances to send and starts the service with an intent; the service reports back through a
 * result receiver, which drives one shared dialog. The service enqueues online deletions, makes
 * sure a space exists (fetching an OAuth client-credentials token and creating the space on
 * demand), uploads each form, then any binaries the server reports missing, and retries a failed
 * pass once. Space metadata is kept in a static map keyed by space title and mirrored to a
 * serialized file in the point of interest's forms folder.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;
import com.beltavio.android.lbs.poi.PoiFormField;
import com.beltavio.form.Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSpaceManagement extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Minimum byte length a space data file must have before it is read; the empty file that
	 * getPoiFormsSpaceDataFile creates is shorter, so getAvailableSpaceData treats it as holding
	 * no data instead of failing to read a stream header.
	 */
	public static final int OBJECT_INPUT_STREAM_HEADER_SIZE = 4;
	public static final String TAG = FormSpaceManagement.class.getSimpleName();
	/**
	 * Compared in onCreate with the SPACE_MANAGEMENT_SPECIAL_START_ACTION extra: when they match,
	 * the screen only asks the service for a space and closes, without uploading forms.
	 */
	public static final int POI_FORM_SPACE_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int POI_FORM_FORM_UPLOAD_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final String POI_CATEGORY_CONTEXT_ID_KEY = "poi_category_context_key";
	public static final String SPACE_MANAGEMENT_SPECIAL_START_ACTION = "space_management_start_action_key";

	private LayoutInflater inflater = null;

	private TextView poiLabelTitleView = null;
	private ImageView poiIconTitleView = null;
	private ObjectOfInterest currentPoiToModify = null;
	private TextView formSpaceNameView = null;
	private ProgressBar currentDialogProgress = null;
	private ImageView currentDialogFinished = null;
	private TextView currentDialogMsg = null;
	private TextView currentDialogHeader = null;

	/**
	 * Set in onCreate from getSpaceTitle; used as the dialog title and passed to the service as
	 * the key of the space data.
	 */
	private String spaceTitle = "";
	/**
	 * True when at least one form is a cloud sync form; chooses the info text and buttons in
	 * createControls and the dialog's link and Share button, and when true the upload waits for
	 * the upload button instead of starting at once.
	 */
	private boolean shareableFormsContained = false;

	/**
	 * Static icon sizes in pixels, set in createControls before any dialog is built and used for
	 * the spinner and the result image.
	 */
	private static int WANTED_ICON_WIDTH;
	private static int WANTED_ICON_HEIGHT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.form_space_layout);
		Intent startIntent = getIntent();
		// A missing extra gives -1; any id of 0 or below becomes null, so setCurrentPoiContext
		// looks nothing up.
		int poiCategoryIdContext = startIntent.getIntExtra(POI_CATEGORY_CONTEXT_ID_KEY, -1);
		Integer wantedPoiCategoryId = poiCategoryIdContext > 0 ? poiCategoryIdContext : null;
		setCurrentPoiContext(wantedPoiCategoryId);
		// Optional ids chosen by the caller; when present they narrow which forms may be uploaded,
		// when absent no such narrowing applies.
		ArrayList<String> initialFinishedFormsToUpload = startIntent.getStringArrayListExtra(SpaceSyncBackgroundService.POI_FORM_INSTANCE_IDS_TO_UPLOAD_KEY);
		spaceTitle = getSpaceTitle(this.currentPoiToModify);
		List<PoiForm> currentPoiFormsToUpload = currentPoiToModify.getPoiFormInstances(true);
		// Must be computed before createControls, which picks its text and buttons from this flag.
		shareableFormsContained = containsShareableForms(currentPoiFormsToUpload);
		createControls();
		// In the get-space case the service gets no upload ids, so its upload list is empty:
		// uploadForms still creates the space when none is cached and then reports finished.
		if (startIntent.getIntExtra(SPACE_MANAGEMENT_SPECIAL_START_ACTION, -1) == POI_FORM_SPACE_REQUEST_CODE) {
			startGetSpace(spaceTitle, poiCategoryIdContext);
		} else {
			// Without cloud sync forms the upload starts at once; with them it starts only when
			// the user taps the upload button, which selects again with no caller narrowing.
			ArrayList<String> formInstanceIdsToUpload = selectFormInstanceIdsToUpload(currentPoiFormsToUpload, initialFinishedFormsToUpload);
			if (!shareableFormsContained) {
				startSync(spaceTitle, poiCategoryIdContext, formInstanceIdsToUpload);
			}
		}
	}

	/**
	 * Delivers the service's progress bundles to the activity; it is created with a Handler on the
	 * thread that starts the sync, so onReceiveResult runs there and forwards to the dialog
	 * methods.
	 */
	private static class ProgressReceiver extends ResultReceiver {
		private static final String PROGRESS_HEADLINE_KEY = "progress_headline_key";
		private static final String PROGRESS_MESSAGE_KEY = "progress_msg_key";
		private static final String PROGRESS_OVERALL_SUCCESS_KEY = "progress_overall_success_key";
		/**
		 * The two result codes come from the same unique-code provider as the activity request
		 * codes and tell a progress update from the final report.
		 */
		private static final int PROGRESS_UPDATE_KEY = AndroidTaskProvider.getUniqueActivityRequestCode();
		private static final int PROGRESS_FINISHED_KEY = AndroidTaskProvider.getUniqueActivityRequestCode();

		/**
		 * The activity given at construction; all updates go to that instance.
		 */
		private FormSpaceManagement uploadSpace;

		public ProgressReceiver(Handler handler, FormSpaceManagement space) {
			super(handler);
			this.uploadSpace = space;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			String headline = resultData.getString(PROGRESS_HEADLINE_KEY);
			String msg = resultData.getString(PROGRESS_MESSAGE_KEY);
			// getBoolean yields false when the key is absent; the finished bundle carries only
			// this key, so headline and message are null for it.
			boolean overallSuccess = resultData.getBoolean(PROGRESS_OVERALL_SUCCESS_KEY);
			if (resultCode == PROGRESS_UPDATE_KEY) {
				// A progress update shows a Cancel button and a spinner but no OK button.
				uploadSpace.showUploadAlert(headline, msg, false, true, overallSuccess);
			} else if (resultCode == PROGRESS_FINISHED_KEY) {
				uploadSpace.showFinishedAlert(overallSuccess);
			}
		}
	}
	
	/**
	 * Keeps a form's id only if it is in the caller's list (or the list is null), its required
	 * fields are filled and it changed since its last sync. Example: forms A, B, C with caller
	 * list [A, C]; B is skipped, C is dropped if unchanged since its last sync, A is kept if
	 * complete and changed, giving [A].
	 */
	private static ArrayList<String> selectFormInstanceIdsToUpload(List<PoiForm> currentPoiFormsToUpload, List<String> initialFinishedFormsToUpload) {
		ArrayList<String> formInstanceIdsToUpload = new ArrayList<String>();
		for (PoiForm currentPoiFormToUpload : currentPoiFormsToUpload) {
			if (initialFinishedFormsToUpload != null && !initialFinishedFormsToUpload.contains(currentPoiFormToUpload.getFormInstanceIdString())) {
				continue;
			}
			if (currentPoiFormToUpload.checkFormFieldRequirements() && currentPoiFormToUpload.wasModifiedAfterLastSync()) {
				formInstanceIdsToUpload.add(currentPoiFormToUpload.getFormInstanceIdString());
			}
		}
		return formInstanceIdsToUpload;
	}

	/**
	 * Returns true as soon as one form is a cloud sync form; an empty list gives false.
	 */
	private static boolean containsShareableForms(List<PoiForm> currentPoiFormsToUpload) {
		boolean shareableFormsContained = false;
		for (PoiForm poiFormToUpload : currentPoiFormsToUpload) {
			if (poiFormToUpload.isCloudSyncForm()) {
				shareableFormsContained = true;
				break;
			}
		}
		return shareableFormsContained;
	}

	/**
	 * Builds "Space <app name>[ - <label>]@<host authority>": the label part is left out when it
	 * equals the app name, and the host part is left out when the stored host domain is not a
	 * valid URL. The result is the key of the space data map, so the activity, the service and
	 * isWebSpaceAvailable must all build it the same way or a stored space is no longer found.
	 */
	public static String getSpaceTitle(ObjectOfInterest objectOfInterest) {
		String dbAppName = Preferences.DbSubAppMetaData.getMappedAppName(AndroidTaskProvider.getLoadedAppDatabaseName()).trim();
		String poiLabel = objectOfInterest.getLabel().trim();
		String spaceTitle = dbAppName + (dbAppName.equals(poiLabel)?"":(" - " + poiLabel));
		String hostDomain = null;
		try {
			URL usedHostDomainURL = new URL(SpaceSyncBackgroundService.getUsedHostDomain());
			// The authority is the host plus its port if the URL has one.
			hostDomain = "@" + usedHostDomainURL.getAuthority();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return "Space " + spaceTitle + (hostDomain!=null?hostDomain:"");
	}

	/**
	 * Starts the service without upload or delete ids and closes the screen right after, so no
	 * dialog follows this request.
	 */
	private void startGetSpace(String spaceTitle, int poiCategoryIdContext) {
		Intent syncServiceIntent = new Intent(this, SpaceSyncBackgroundService.class);
		syncServiceIntent.putExtra(SpaceSyncBackgroundService.RECEIVER_KEY, new ProgressReceiver(new Handler(), this));
		syncServiceIntent.putExtra(SpaceSyncBackgroundService.SPACE_TITLE_KEY, spaceTitle);
		syncServiceIntent.putExtra(SpaceSyncBackgroundService.POI_CATEGORY_CONTEXT_ID_KEY, poiCategoryIdContext);
		startService(syncServiceIntent);
		closeFormSpace();
	}

	/**
	 * Besides the upload ids, hands the service the ids the point of interest holds as to be
	 * deleted online.
	 */
	private void startSync(String spaceTitle, int poiCategoryIdContext, ArrayList<String> formInstanceIdsToUpload) {
		Intent syncServiceIntent = new Intent(this, SpaceSyncBackgroundService.class);
		syncServiceIntent.putExtra(SpaceSyncBackgroundService.RECEIVER_KEY, new ProgressReceiver(new Handler(), this));
		syncServiceIntent.putExtra(SpaceSyncBackgroundService.SPACE_TITLE_KEY, spaceTitle);
		syncServiceIntent.putExtra(SpaceSyncBackgroundService.POI_CATEGORY_CONTEXT_ID_KEY, poiCategoryIdContext);
		syncServiceIntent.putStringArrayListExtra(SpaceSyncBackgroundService.POI_FORM_INSTANCE_IDS_TO_UPLOAD_KEY, formInstanceIdsToUpload);
		syncServiceIntent.putStringArrayListExtra(SpaceSyncBackgroundService.POI_FORM_INSTANCE_IDS_TO_DELETE_ONLINE_KEY, currentPoiToModify.getPoiFormInstanceIdsToDeleteOnline());
		startService(syncServiceIntent);
	}

	/**
	 * A null id leaves the current point of interest unchanged.
	 */
	private void setCurrentPoiContext(Integer poiCategoryId) {
		if (poiCategoryId != null) {
			currentPoiToModify = ObjectOfInterest.getInstance(PoiCategory.getInstance(poiCategoryId));
		}
	}
	/**
	 * Needs setContentView done and shareableFormsContained set, since it looks views up and picks
	 * text and buttons from the flag.
	 */
	private void createControls() {
		inflater = getLayoutInflater();
		View closeButton = findViewById(R.id.btnCloseFrame);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				closeFormSpace();
			}
		});
		poiLabelTitleView = (TextView)findViewById(R.id.headlineText);
		poiLabelTitleView.setText(AndroidTaskProvider.getString(R.string.form_sending));
		poiIconTitleView = (ImageView)findViewById(R.id.headlinePoiIcon);

		WANTED_ICON_HEIGHT = (int)AndroidTaskProvider.getDimensionResource(R.dimen.image_btn_icon_height);
		WANTED_ICON_WIDTH = (int)AndroidTaskProvider.getDimensionResource(R.dimen.image_btn_icon_width);

		int formSendingInstructionId = shareableFormsContained? R.string.form_upload_to_space_info: R.string.form_sending_email_info;
		TextView formSendInfoText = (TextView)findViewById(R.id.formSendInfoText);
		formSendInfoText.setText(formSendingInstructionId);
		// For cloud sync forms the upload/share button row is shown with the share button hidden;
		// the upload button runs the selection again against the current forms.
		if (shareableFormsContained) {
			findViewById(R.id.formUploadShareButtons).setVisibility(View.VISIBLE);
			findViewById(R.id.formShareButton).setVisibility(View.GONE);
			View formUploadButton = findViewById(R.id.formUploadButton);
			formUploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					List<PoiForm> currentPoiFormsToUpload = currentPoiToModify.getPoiFormInstances(true);
					ArrayList<String> formInstanceIdsToUpload = selectFormInstanceIdsToUpload(currentPoiFormsToUpload, null);
					startSync(spaceTitle, currentPoiToModify.getDbCategory().getId(), formInstanceIdsToUpload);
				}
			});
			// Only in debuggable installs a long press clears the local space record and every
			// form's sync time, so the next upload creates a new space.
			if (AndroidTaskProvider.isInstalledApplicationDebuggable()) {
				formUploadButton.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						boolean deleted = deleteSpaceData(currentPoiToModify);
						AndroidTaskProvider.informUserLong("Previous space data " + (deleted?"":"not") + " deleted.");
						return true;
					}
				});
			}
		}
	}

	/**
	 * Static so it can be called from elsewhere; it uses the activity context held by
	 * AndroidTaskProvider to open a chooser with the space URL as plain text, and only logs when
	 * no space is known.
	 */
	public static void shareSpace(ObjectOfInterest poiOfInterest) {
		String spaceUrl = getSpaceUrl(poiOfInterest);
		if (spaceUrl != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			String shareSubject = AndroidTaskProvider.getAppName() + ": " + AndroidTaskProvider.getString(R.string.my_form_entries_for_you);
			String languageAppUrl = AndroidTaskProvider.getPlaystoreLink(AndroidTaskProvider.installedAppPackageName());
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, spaceUrl);
			shareIntent.setType("text/plain");
			AndroidTaskProvider.getActivityContext().startActivity(Intent.createChooser(shareIntent, AndroidTaskProvider.getString(R.string.share_via)));
		} else {
			Log.e(TAG, "Space not available to be shared.");
		}
	}

	/**
	 * Reads result.locator from the cached space data; gives an empty string when no data is
	 * cached or the key is missing.
	 */
	private static String getSpaceLocator(ObjectOfInterest poiOfInterest) {
		String spaceLocator = "";
		JSONObject availableSpaceData = getAvailableSpaceData(getSpaceTitle(poiOfInterest), poiOfInterest);
		if (availableSpaceData != null) {
			try {
				spaceLocator = availableSpaceData.getJSONObject(SpaceSyncBackgroundService.RESULT_KEY_RESULT).getString(SpaceSyncBackgroundService.RESULT_KEY_LOCATOR);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return spaceLocator;
	}

	/**
	 * Returns host domain + "/space/" + locator, or null when no space data is cached. Example:
	 * locator "ab12" gives "<host>/space/ab12".
	 */
	public static String getSpaceUrl(ObjectOfInterest poiOfInterest) {
		String spaceUrl = null;
		JSONObject availableSpaceData = getAvailableSpaceData(getSpaceTitle(poiOfInterest), poiOfInterest);
		if (availableSpaceData != null) {
			spaceUrl = SpaceSyncBackgroundService.getUsedHostDomain() + "/space/" + getSpaceLocator(poiOfInterest);
		}
		return spaceUrl;
	}

	/**
	 * The open progress dialog is dismissed first because showUploadAlert builds a new dialog only
	 * when none is showing; otherwise the final text would just be appended to the progress
	 * dialog.
	 */
	private void showFinishedAlert(boolean overallSuccess) {
		if (currentSyncDialog != null && currentSyncDialog.isShowing()) {
			currentSyncDialog.dismiss();
		}
		String spaceUrl = getSpaceUrl(currentPoiToModify);
		// For cloud sync forms the message starts with a link to the space URL; either way a line
		// break and the complete or incomplete text follow.
		showUploadAlert(AndroidTaskProvider.getString(shareableFormsContained? R.string.sending_to: R.string.form_sending), (shareableFormsContained ? ("<a href=" + spaceUrl + ">" + spaceUrl + "</a>") : "") + "<br>" + AndroidTaskProvider.getString(overallSuccess? R.string.finished_and_complete: R.string.finished_but_incomplete_retry), true, false, overallSuccess);
	}

	/**
	 * Runs on the UI thread and has three cases: build a new dialog when there is text and no
	 * dialog is showing, dismiss and forget the dialog when both texts are null, or otherwise
	 * append the message to the showing dialog. Any exception is only logged.
	 */
	private void showUploadAlert(final String headline, final String msg, final boolean showOK, final boolean showCancel, final Boolean overallSuccess) {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if ((msg != null || headline != null) && (currentSyncDialog == null || !currentSyncDialog.isShowing())) {

						// One LayoutParams with 10 dp margins on each side is shared by every
						// child of the dialog.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						int margin = AndroidTaskProvider.dipsToPixels(10);
						layoutParams.setMargins(margin, margin, margin, margin);
						LinearLayout dialogFrame = new LinearLayout(FormSpaceManagement.this);
						dialogFrame.setOrientation(LinearLayout.HORIZONTAL);
						dialogFrame.setLayoutParams(layoutParams);
						currentDialogProgress = new ProgressBar(FormSpaceManagement.this);
						{
							currentDialogProgress.setMinimumWidth(WANTED_ICON_WIDTH);
							currentDialogProgress.setMinimumHeight(WANTED_ICON_HEIGHT);
							currentDialogProgress.setIndeterminate(true);
							currentDialogProgress.setVisibility(View.GONE);
							currentDialogProgress.setLayoutParams(layoutParams);
							dialogFrame.addView(currentDialogProgress);
						}
						currentDialogFinished = new ImageView(FormSpaceManagement.this);
						{
							currentDialogFinished.setVisibility(View.GONE);
							currentDialogFinished.setLayoutParams(layoutParams);
							dialogFrame.addView(currentDialogFinished);
						}
						LinearLayout textLinearLayout = new LinearLayout(FormSpaceManagement.this);
						{
							textLinearLayout.setOrientation(LinearLayout.VERTICAL);
							textLinearLayout.setLayoutParams(layoutParams);
							dialogFrame.addView(textLinearLayout);
							currentDialogHeader = new TextView(FormSpaceManagement.this);
							{
								currentDialogHeader.setLayoutParams(layoutParams);
								showHtml(currentDialogHeader, headline);
								textLinearLayout.addView(currentDialogHeader);
							}
							currentDialogMsg = new TextView(FormSpaceManagement.this);
							{
								currentDialogMsg.setLayoutParams(layoutParams);
								currentDialogMsg.setTextIsSelectable(true);
								currentDialogMsg.setLinksClickable(true);
								currentDialogMsg.setMovementMethod(LinkMovementMethod.getInstance());
								showHtml(currentDialogMsg, msg);
								textLinearLayout.addView(currentDialogMsg);
							}
						}
						AlertDialog.Builder alertDialogBuilder = AndroidTaskProvider.getAlertBuilder(FormSpaceManagement.this);
						alertDialogBuilder.setTitle(spaceTitle);
						alertDialogBuilder.setView(dialogFrame);
						currentSyncDialog = alertDialogBuilder.create();
						// Not cancelable, so the dialog closes only through its buttons.
						currentSyncDialog.setCancelable(false);
						// The OK variant hides the spinner and shows a correct or wrong image from
						// overallSuccess; a null success value hides the image.
						if (showOK) {
							currentDialogProgress.setVisibility(View.GONE);
							if (overallSuccess != null) {
								currentDialogFinished.setImageBitmap(AndroidTaskProvider.getSampledBitmap(overallSuccess ? R.drawable.correct : R.drawable.wrong, WANTED_ICON_WIDTH, WANTED_ICON_HEIGHT));
								currentDialogFinished.setVisibility(View.VISIBLE);
							} else {
								currentDialogFinished.setVisibility(View.GONE);
							}
							currentSyncDialog.setButton(AlertDialog.BUTTON_POSITIVE, AndroidTaskProvider.getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									closeFormSpace();
								}
							});
							// Share is offered only for cloud sync forms; it shares the space URL
							// and then closes the screen.
							if (shareableFormsContained) {
								currentSyncDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AndroidTaskProvider.getString(R.string.share), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										shareSpace(currentPoiToModify);
										closeFormSpace();
									}
								});
							}

						}
						// The Cancel variant shows the spinner; Cancel sets the static cancel flag
						// that the service's loops check, then closes the screen.
						if (showCancel) {
							currentDialogProgress.setVisibility(View.VISIBLE);
							currentDialogFinished.setVisibility(View.GONE);
							currentSyncDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AndroidTaskProvider.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SpaceSyncBackgroundService.cancelSync();
									closeFormSpace();
								}
							});
						}
						currentSyncDialog.show();
					} else if (headline == null && msg == null) {
						if (currentSyncDialog != null && currentSyncDialog.isShowing()) {
							currentSyncDialog.dismiss();
						}
						currentSyncDialog = null;
					} else {
						// Keeps only the tail of the shown text. Example: six lines a to f give
						// "...\n" then "b\nc\nd\ne\nf\n" and then the new message; with three
						// lines no "..." is added and all three are kept.
						String[] currentTextLines = currentDialogMsg.getText().toString().split("\n");
						String currentUploadFrameMsg = "";
						if (currentTextLines.length >= 4) {
							currentUploadFrameMsg += "...\n";
						}
						for (int i = Math.min(5, currentTextLines.length); i > 0; i--) {
							currentUploadFrameMsg += currentTextLines[currentTextLines.length - i] + "\n";
						}
						currentUploadFrameMsg += msg.trim();
						currentDialogMsg.setText(currentUploadFrameMsg);
						currentDialogMsg.postInvalidate();
						// The headline is set as plain text here, while a new dialog renders it as
						// HTML.
						currentDialogHeader.setText(headline);
						currentDialogHeader.postInvalidate();
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}

	/**
	 * Html.fromHtml reads the text as HTML, so tags like links and <br> are rendered and plain
	 * newline characters collapse into spaces.
	 */
	private void showHtml(TextView textView, String htmlCodeOrNormalText) {
		textView.setText(Html.fromHtml(htmlCodeOrNormalText));
	}

	/**
	 * Static cache from space title to space JSON, shared by the activity and the service in one
	 * process; every method that touches it is synchronized on the class.
	 */
	private static Map<String, JSONObject> loadedSpaceNameDataMap = new HashMap<String, JSONObject>();
	public static String AVAILABLE_POI_FORMS_SPACE_DATA_STORE_NAME = "formsSpaceData.ser";
	/**
	 * Returns the cached entry if present; otherwise reads the point of interest's file, replaces
	 * the whole cache with its contents and looks the title up again, returning null when it is
	 * still absent. The file stores each entry as JSON text, which is parsed back here.
	 */
	private synchronized static JSONObject getAvailableSpaceData(String spaceName, ObjectOfInterest currentPoiToModify) {
		JSONObject currentSpaceData = loadedSpaceNameDataMap.get(spaceName);
		if (currentSpaceData == null) {
			try {
				File spaceDataFile = getPoiFormsSpaceDataFile(currentPoiToModify);
				if (spaceDataFile != null && spaceDataFile.length() >= OBJECT_INPUT_STREAM_HEADER_SIZE) {
					FileInputStream fin = new FileInputStream(spaceDataFile);
					ObjectInputStream oisr = new ObjectInputStream(fin);
					HashMap<String,String> loadedHashMap = (HashMap<String,String>)oisr.readObject();
					oisr.close();
					fin.close();
					Map<String, JSONObject> spaceNameDataMap = new HashMap<String, JSONObject>();
					if (loadedHashMap != null) {
						try {
							for (String spaceNameJSONString: loadedHashMap.keySet()) {
								// A parse error stops the loop, so entries read before it stay and
								// later ones are dropped.
								JSONObject spaceNameDataJSON = new JSONObject(loadedHashMap.get(spaceNameJSONString));
								spaceNameDataMap.put(spaceNameJSONString, spaceNameDataJSON);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					loadedSpaceNameDataMap = spaceNameDataMap;
					currentSpaceData = loadedSpaceNameDataMap.get(spaceName);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error restoring space data from file: IO", e);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Error restoring space data from file: Class not found", e);
			}
		}
		return currentSpaceData;
	}

	/**
	 * Empties the whole cache, deletes this point of interest's file and clears every form's sync
	 * time; returns whether the file was deleted, and logs when it was not.
	 */
	public synchronized static boolean deleteSpaceData(ObjectOfInterest poiOfInterest) {
		loadedSpaceNameDataMap.clear();
		boolean deleted = false;
		File spaceDataFile = getPoiFormsSpaceDataFile(poiOfInterest);
		try {
			deleted = spaceDataFile!= null && spaceDataFile.delete();
		} finally {
			if (!deleted) {
				Log.e(TAG, "Error deleting space data to file: " + (spaceDataFile != null ? spaceDataFile.getAbsolutePath() : " [no file!]"));
			}
		}
		for (PoiForm poiFormInstance : poiOfInterest.getPoiFormInstances(false)) {
			poiFormInstance.clearSyncTime();
		}
		return deleted;
	}
	/**
	 * Adds the entry to the cache, then writes the entire cache as a title-to-JSON-text map over
	 * the point of interest's file; logs when the file is missing or writing fails.
	 */
	private synchronized static void saveAvailableSpaceData(String name, JSONObject spaceData, ObjectOfInterest currentPoiToModify) {
		loadedSpaceNameDataMap.put(name, spaceData);
		File spaceDataFile = getPoiFormsSpaceDataFile(currentPoiToModify);
		boolean saved = false;
		try {
			if (spaceDataFile != null) {
				try {
					Map<String, String> spaceNameDataMap = new HashMap<String, String>();
					for (String spaceNameJSONString : loadedSpaceNameDataMap.keySet()) {
						JSONObject spaceNameJSON = loadedSpaceNameDataMap.get(spaceNameJSONString);
						spaceNameDataMap.put(spaceNameJSONString, spaceNameJSON.toString());
					}
					FileOutputStream fos = new FileOutputStream(spaceDataFile);
					try {
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.writeObject(spaceNameDataMap);
						oos.close();
					} finally {
						fos.close();
					}
					saved = true;
					// The finally block still runs after this return, but saved is true so nothing
					// is logged.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (!saved) {
				Log.e(TAG, "Error saving space data to file: " + (spaceDataFile != null ? spaceDataFile.getAbsolutePath() : " [no file!]"));
			}
		}
	}
	/**
	 * Resolves the space data file in the forms folder. When the file does not exist it is created
	 * empty and every form's sync time is cleared, so all forms count as never synced to the new
	 * space; if creation fails null is returned.
	 */
	public static File getPoiFormsSpaceDataFile(ObjectOfInterest currentPoiToModify) {
		File spaceDataFile = null;
		if (currentPoiToModify != null) {
			File poiFormDataStore = currentPoiToModify.getPoiDataStoreFormsFolder();
			spaceDataFile = new File(poiFormDataStore, AVAILABLE_POI_FORMS_SPACE_DATA_STORE_NAME);
		}
		if (!spaceDataFile.exists()) {
			try {
				spaceDataFile.createNewFile();
				for (PoiForm poiFormInstance : currentPoiToModify.getPoiFormInstances(false)) {
					poiFormInstance.clearSyncTime();
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not create local space data file", e);
				spaceDataFile = null;
			}
		}
		return spaceDataFile;
	}

	/**
	 * Sets the cancel flag, returns the category id to the caller when a point of interest is set,
	 * and finishes. onHandleIntent resets the flag when it begins, so only a sync already running
	 * sees it.
	 */
	private void closeFormSpace() {
		SpaceSyncBackgroundService.cancelSync();
		Intent resultIntent = new Intent();
		if (currentPoiToModify != null) {
			resultIntent.putExtra(POI_CATEGORY_CONTEXT_ID_KEY, currentPoiToModify.getDbCategory().getId());
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		closeFormSpace();
		super.onBackPressed();
	}

	/**
	 * The dialog is static, so it is dismissed with the screen that shows it. Otherwise its window
	 * would leak and it would still count as showing when the screen is opened again.
	 */
	@Override
	protected void onDestroy() {
		if (currentSyncDialog != null && currentSyncDialog.isShowing()) {
			currentSyncDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * One dialog for all instances; showUploadAlert uses whether it is showing to choose between
	 * building a new dialog and appending text.
	 */
	private static AlertDialog currentSyncDialog = null;
	/**
	 * IntentService handles one intent at a time on its worker thread, while upload and delete
	 * callbacks run on OkHttp threads, so the fields below are read and written from several
	 * threads.
	 */
	public static class SpaceSyncBackgroundService extends IntentService {

		public static final String RECEIVER_KEY = "progress_receiver";
		public static final String POI_CATEGORY_CONTEXT_ID_KEY = "poi_category_id_to_modify";
		public static final String SPACE_TITLE_KEY = "space_title";
		public static final String POI_FORM_INSTANCE_IDS_TO_UPLOAD_KEY = "poi_form_instances_ids_to_upload";
		public static final String POI_FORM_INSTANCE_IDS_TO_DELETE_ONLINE_KEY = "poi_form_instances_ids_to_delete_online";

		/**
		 * Limits the passes of uploadForms. The first pass sets the counter to 1; after a failed
		 * pass uploadCallAnswered retries only while the counter is below 2, so a second failure
		 * ends with a failed finish.
		 */
		private final int MAX_UPLOAD_RETRY_COUNT = 2;

		/**
		 * Host, client id and secret are read from the "General" preferences on first use and then
		 * kept for the life of the process; a missing preference leaves them null so the next call
		 * reads again.
		 */
		private static String HOST_DOMAIN = null;
		private static String CLIENT_ID = null;
		private static String CLIENT_SECRET = null;

		private static final MediaType urlEncodedMediaType = MediaType.parse("application/x-www-form-urlencoded");
		private static final String urlEncodedContentType = "application/x-www-form-urlencoded";
		private static final MediaType formDataMediaType = MediaType.parse("multipart/form-data");
		private static final String formDataContentType = "multipart/form-data";
		private static final MediaType textPlainMediaType = MediaType.parse("text/plain");
		private static final String textPlainContentType = "text/plain";
		private static final MediaType imageJpegMediaType = MediaType.parse("image/jpeg");
		private static final String imageJpegContentType = "image/jpeg";
		private static final MediaType octetStreamMediaType = MediaType.parse("application/octet-stream");
		private static final String octetStreamContentType = "application/octet-stream";

		/**
		 * Fetched on the first request that needs it and reused for all later requests of this
		 * instance; stays null after a failed fetch, so each later request tries again.
		 */
		private JSONObject oAuthToken = null;
		/**
		 * Static and volatile: set from the UI thread by cancelSync and read by the worker thread,
		 * the OkHttp callback threads and the binary upload thread.
		 */
		public static volatile boolean syncToBeCanceled = false;
		private OkHttpClient httpClient = null;
		private ResultReceiver resultReceiver = null;
		/**
		 * Overall result of the current pass; any failing step sets it false.
		 */
		private boolean currentOverallUploadSuccess = true;
		private int currentOverallUploadTryCounter = 0;

		private ObjectOfInterest currentPoiToModify = null;
		private List<String> allPoiFormInstanceIdsToDelete = new ArrayList<String>();
		private List<PoiForm> allPoiFormsToUpload = new ArrayList<PoiForm>();
		/**
		 * Maps each enqueued form call to its form; every failure removes the call, and a form
		 * whose call is still mapped when its response is done gets its sync time saved.
		 * Synchronized because callbacks change it on OkHttp threads.
		 */
		private Map<Call, PoiForm> successfullyCompletedCallsForUploadingPoiForms = Collections.synchronizedMap(new HashMap<Call, PoiForm>());
		private int successfulUploads = 0;
		/**
		 * Number of form calls not yet answered; set before the calls are enqueued and counted
		 * down in uploadCallAnswered.
		 */
		private int runningUploads = 0;
		private int successfulDeletes = 0;
		private int runningDeletes = 0;
		private String spaceTitle = "";

		/**
		 * Server replies are read as {"success": ..., "result": {"id", "locator", "title",
		 * "missing_binaries": [...]}} and token replies by access_token and token_type.
		 */
		private static final String RESULT_KEY_RESULT = "result";
		private static final String RESULT_KEY_SUCCESS = "success";
		private static final String RESULT_KEY_LOCATOR = "locator";
		private static final String RESULT_KEY_SPACE_ID = "id";
		private static final String RESULT_KEY_SPACE_TITLE = "title";
		private static final String RESULT_KEY_ACCESS_TOKEN = "access_token";
		private static final String RESULT_KEY_ACCESS_TOKEN_TYPE = "token_type";
		private static final String RESULT_KEY_MISSING_BINARIES = "missing_binaries";

		public SpaceSyncBackgroundService() {
			this("SpaceSycnService");
		}

		public SpaceSyncBackgroundService(String name) {
			super(name);
		}

		public static String getUsedHostDomain() {
			if (HOST_DOMAIN == null) {
				Prefs prefsRepository = PrefsRepository.getPrefs("General");
				HOST_DOMAIN = prefsRepository.get("used_space_host_domain", HOST_DOMAIN);
			}
			return HOST_DOMAIN;
		}

		public static String getUsedMobileClientId() {
			if (CLIENT_ID == null) {
				Prefs prefsRepository = PrefsRepository.getPrefs("General");
				CLIENT_ID = prefsRepository.get("space_client_id", CLIENT_ID);
			}
			return CLIENT_ID;
		}

		public static String getUsedMobileClientSecretId() {
			if (CLIENT_SECRET == null) {
				Prefs prefsRepository = PrefsRepository.getPrefs("General");
				CLIENT_SECRET = prefsRepository.get("space_client_secret", CLIENT_SECRET);
			}
			return CLIENT_SECRET;
		}

		private void setCurrentPoiContext(Integer poiCategoryId) {
			if (poiCategoryId != null) {
				currentPoiToModify = ObjectOfInterest.getInstance(PoiCategory.getInstance(poiCategoryId));
			}
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// Clears a cancel from an earlier run before this one starts.
			syncToBeCanceled = false;
			resultReceiver = intent.getParcelableExtra(RECEIVER_KEY);
			int possibleIPoiCategoryId = intent.getIntExtra(POI_CATEGORY_CONTEXT_ID_KEY, -1);
			Integer wantedPoiCategoryId = possibleIPoiCategoryId > 0 ? possibleIPoiCategoryId : null;
			setCurrentPoiContext(wantedPoiCategoryId);
			// The same service instance can handle queued intents, so the per-run lists and
			// counters are reset here.
			currentOverallUploadTryCounter = 0;
			allPoiFormsToUpload.clear();
			successfullyCompletedCallsForUploadingPoiForms.clear();
			allPoiFormInstanceIdsToDelete.clear();
			List<String> allPoiFormInstanceIdsToUpload = intent.getStringArrayListExtra(POI_FORM_INSTANCE_IDS_TO_UPLOAD_KEY);
			allPoiFormInstanceIdsToDelete = intent.getStringArrayListExtra(POI_FORM_INSTANCE_IDS_TO_DELETE_ONLINE_KEY);
			// Keeps only this point of interest's forms whose ids were sent; ids without a
			// matching form are ignored and a missing list leaves nothing to upload.
			for (PoiForm currentPoiForm : currentPoiToModify.getPoiFormInstances(true)) {
				if (allPoiFormInstanceIdsToUpload != null && allPoiFormInstanceIdsToUpload.contains(currentPoiForm.getFormInstanceIdString())) {
					allPoiFormsToUpload.add(currentPoiForm);
				}
			}

			spaceTitle = intent.getStringExtra(SPACE_TITLE_KEY);
			updateProgress(AndroidTaskProvider.getString(R.string.currently_sending), AndroidTaskProvider.getString(R.string.connecting), currentOverallUploadSuccess);
			// OkHttp reads a timeout of 0 as no timeout, so large files are not cut off by time.
			httpClient = new OkHttpClient.Builder().connectTimeout( 0, TimeUnit.SECONDS).writeTimeout(0, TimeUnit.SECONDS ).readTimeout( 0, TimeUnit.SECONDS ).build();
			// Deletions are only enqueued; uploadForms starts without waiting for their answers.
			deleteForms(allPoiFormInstanceIdsToDelete);
			uploadForms(allPoiFormsToUpload);
		}

		public static void cancelSync() {
			syncToBeCanceled = true;
		}

		/**
		 * Runs one upload pass. It reports no connection in airplane mode, ensures the space
		 * exists, enqueues one call per form and lets the last answered call decide between a
		 * retry and the finished report.
		 */
		private void uploadForms(final List<PoiForm> allPoiFormsToUpload) {
			currentOverallUploadTryCounter++;
			// Marking failure first means the airplane-mode report carries a failed state; the
			// flag goes back to true only when a pass actually starts.
			currentOverallUploadSuccess &= false;
			if (AndroidTaskProvider.isAirplaneModeOn(this)) {
				updateProgress(AndroidTaskProvider.getString(R.string.error_sending), AndroidTaskProvider.getString(R.string.no_connection), currentOverallUploadSuccess);
				// Returns without a finished report, so the dialog keeps showing the error text.
				return;
			} else {
				currentOverallUploadSuccess = true;
				if (allPoiFormsToUpload == null || currentOverallUploadTryCounter > MAX_UPLOAD_RETRY_COUNT) {
					updateFinished(currentOverallUploadSuccess);
					return;
				}
			}
			final String progressHeader = AndroidTaskProvider.getString(R.string.currently_sending);
			updateProgress(progressHeader, AndroidTaskProvider.getString(R.string.connecting), currentOverallUploadSuccess);
			// A missing space is created, and availability is checked again because creation can
			// fail.
			if (!isWebSpaceAvailable(currentPoiToModify)) {
				createNewSpace();
			}
			if (isWebSpaceAvailable(currentPoiToModify)) {
				successfulUploads = 0;
				// Set to the full count before any call is enqueued, so a fast answer cannot bring
				// it to 0 while later calls are still being queued.
				runningUploads = allPoiFormsToUpload.size();
				for (int currentPoiFormToUploadPosition = 0; currentPoiFormToUploadPosition < allPoiFormsToUpload.size(); currentPoiFormToUploadPosition++) {
					if (syncToBeCanceled) {
						currentOverallUploadSuccess &= false;
						break;
					}
					final PoiForm currentFinalPoiFormToUpload = allPoiFormsToUpload.get(currentPoiFormToUploadPosition);
					Request uploadFormRequest = getUploadFormRequest(currentFinalPoiFormToUpload);
					Log.d(TAG, uploadFormRequest.toString());
					updateProgress(progressHeader, AndroidTaskProvider.getString(R.string.sending_form) + " " + getFormUIIdString(currentFinalPoiFormToUpload), currentOverallUploadSuccess);
					Call currentRequestCall = httpClient.newCall(uploadFormRequest);
					// Registered before enqueue so the callback always finds its form.
					successfullyCompletedCallsForUploadingPoiForms.put(currentRequestCall, currentFinalPoiFormToUpload);
					currentRequestCall.enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							currentOverallUploadSuccess &= false;
							successfullyCompletedCallsForUploadingPoiForms.remove(call);
							updateProgress(AndroidTaskProvider.getString(R.string.error_sending), AndroidTaskProvider.getString(R.string.sending_file) + " " + getFormUIIdString(currentFinalPoiFormToUpload), currentOverallUploadSuccess);
							Log.e(TAG, "Error Uploading!", e);
							uploadCallAnswered(allPoiFormsToUpload);
						}

						@Override
						public void onResponse(final Call call, final Response response) throws IOException {
							String responseBody = response.body().string();
							AndroidTaskProvider.logLongDebugMsgToConsole(TAG, responseBody);
							boolean uploadForFormInstanceSuccess = response.isSuccessful();
							try {
								if (!uploadForFormInstanceSuccess) {
									currentOverallUploadSuccess = false;
									successfullyCompletedCallsForUploadingPoiForms.remove(call);
								} else {
									JSONObject responseJSON = new JSONObject(responseBody);
									String successString = responseJSON.getString(RESULT_KEY_SUCCESS);
									uploadForFormInstanceSuccess = successString != null && successString.toLowerCase().equals("true");
									if (!uploadForFormInstanceSuccess) {
										currentOverallUploadSuccess = false;
										successfullyCompletedCallsForUploadingPoiForms.remove(call);
									}
									// Read even when success was false; a reply without
									// result.missing_binaries throws and is handled as a failed
									// form.
									final JSONArray missingBinariesIds = responseJSON.getJSONObject(RESULT_KEY_RESULT).getJSONArray(RESULT_KEY_MISSING_BINARIES);
									final int missingBinariesCount = missingBinariesIds.length();
									if (missingBinariesCount > 0) {
										// The binary uploads run on their own thread, which this
										// callback joins, so the callback thread waits until all
										// binaries for this form are done.
										Thread uploadBinaryThread = new Thread(new Runnable() {
											private int runningBinaryUploads = 0;
											public void run() {
												// Builds a map from field instance id to field for
												// the form's binary fields; ids the server names
												// that are not in the map are skipped.
												List<Fields.Field> binaryPoiFormFields = currentFinalPoiFormToUpload.getBinaryPoiFormFields();
												Map<String,PoiFormField> binaryPoiFormFieldsMap = new HashMap<String,PoiFormField>();
												for (Fields.Field binaryPoiFormField : binaryPoiFormFields) {
													if (binaryPoiFormField.getType() == Fields.FieldTypes.BINARY_TYPE) {
														binaryPoiFormFieldsMap.put(binaryPoiFormField.getInstanceId(), new PoiFormField(binaryPoiFormField, binaryPoiFormField.getParentField()));
													}
												}
												synchronized (response) {
													runningBinaryUploads = 0;
												}
												for (int missingBinaryPosition = 0; missingBinaryPosition < missingBinariesCount; missingBinaryPosition++) {
													if (syncToBeCanceled) {
														currentOverallUploadSuccess &= false;
														successfullyCompletedCallsForUploadingPoiForms.remove(call);
														break;
													}
													try {
														String missingBinaryInstanceId = missingBinariesIds.getString(missingBinaryPosition);
														if (missingBinaryInstanceId != null && !missingBinaryInstanceId.isEmpty()) {
															PoiFormField missingBinaryFormField = binaryPoiFormFieldsMap.get(missingBinaryInstanceId);
															if (missingBinaryFormField != null) {
																// A null request means the local file is missing;
																// that binary is skipped with a log and does not
																// count as a failure.
																Request requestCreationResult = getUploadBinaryRequest(currentFinalPoiFormToUpload, missingBinaryFormField);
																if (requestCreationResult != null) {
																	Log.d(TAG, requestCreationResult.toString());
																	updateProgress(progressHeader, AndroidTaskProvider.getString(R.string.sending_file), currentOverallUploadSuccess);
																	File sendingBinaryFile = missingBinaryFormField.getBinaryFormField().getUserValue();
																	Long contentPrepSec = System.currentTimeMillis() / 1000;
																	Log.d(TAG, "[@" + contentPrepSec + " sec] Starting binary file post of file: " + sendingBinaryFile.getAbsolutePath() + " id: " + missingBinaryInstanceId);
																	synchronized (response) {
																		runningBinaryUploads++;
																	}
																	try {
																		// A blocking call, so binaries go one after another;
																		// the counter is lowered both here and in the
																		// IOException path.
																		Response binaryResponse = httpClient.newCall(requestCreationResult).execute();
																		synchronized (response) {
																			runningBinaryUploads--;
																		}
																		Long responseSec = System.currentTimeMillis() / 1000;
																		Log.d(TAG, "[@" + responseSec + "sec] On response of binary file post of file: " + sendingBinaryFile.getAbsolutePath() + " after " + (responseSec - contentPrepSec) + " sec  id: " + missingBinaryInstanceId);
																		String responseString = binaryResponse.body().string();
																		AndroidTaskProvider.logLongDebugMsgToConsole(TAG, responseString);
																		try {
																			JSONObject binaryResponseJSON = new JSONObject(responseString);
																			String responseIsSuccessString = binaryResponseJSON.getString(RESULT_KEY_SUCCESS);
																			boolean uploadSuccess = responseIsSuccessString != null && responseIsSuccessString.toLowerCase().equals("true");
																			if (!uploadSuccess) {
																				currentOverallUploadSuccess = false;
																				successfullyCompletedCallsForUploadingPoiForms.remove(call);
																			}
																			AndroidTaskProvider.logLongDebugMsgToConsole(TAG, "Upload " + (uploadSuccess?"":"not ") + "successful! Missing binary file " + missingBinaryInstanceId);
																		} catch (Exception e) {
																			AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
																			currentOverallUploadSuccess &= false;
																			successfullyCompletedCallsForUploadingPoiForms.remove(call);
																			updateProgress(AndroidTaskProvider.getString(R.string.error_sending), AndroidTaskProvider.getString(R.string.sending_file), currentOverallUploadSuccess);
																		}
																	} catch (IOException e) {
																		synchronized (response) {
																			runningBinaryUploads--;
																		}
																		Long catchSec = System.currentTimeMillis() / 1000;
																		Log.d(TAG, "[@" + catchSec + "sec] On failure response of binary file post of file: " + sendingBinaryFile.getAbsolutePath() + " after " + (catchSec - contentPrepSec) + " sec  id: " + missingBinaryInstanceId);
																		currentOverallUploadSuccess &= false;
																		successfullyCompletedCallsForUploadingPoiForms.remove(call);
																	}
																	synchronized (response) {
																		if (runningBinaryUploads <= 0) {
																			response.notifyAll();
																		}
																	}
																} else {
																	Log.d(TAG, "Request could not be created for missing binary " + missingBinaryInstanceId);
																}
															}
														}
													} catch (JSONException e) {
														AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
													}
												}
												// Only posted binaries are counted, so skipped ids do
												// not hold up the wait. The loop ends only when every
												// counted binary has answered.
												synchronized (response) {
													// wait until all binary uploads have answered
													while (runningBinaryUploads > 0) {
														try {
															response.wait();
														} catch (InterruptedException e) {
															AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
														}
													}
												}
											}
										});
										uploadBinaryThread.start();
										try {
											uploadBinaryThread.join();
										} catch (InterruptedException e) {
											AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
										}
									}
								}
								// Only a form whose call was never removed by a failure gets its
								// sync time saved.
								PoiForm uploadedPoiForm = successfullyCompletedCallsForUploadingPoiForms.get(call);
								if (uploadedPoiForm != null) {
									uploadedPoiForm.saveSyncTime();
								}
								uploadCallAnswered(allPoiFormsToUpload);
							} catch (JSONException e) {
								AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
								currentOverallUploadSuccess &= false;
								successfullyCompletedCallsForUploadingPoiForms.remove(call);
								uploadCallAnswered(allPoiFormsToUpload);
							}
						}
					});
				}
				// With no forms no callback will run, so the pass reports finished here.
				if (allPoiFormsToUpload.size() == 0) {
					updateFinished(currentOverallUploadSuccess);
				}
			} else {
				// The space could not be created: only an error progress is sent, not a finished
				// report.
				currentOverallUploadSuccess &= false;
				updateProgress(AndroidTaskProvider.getString(R.string.error_sending), "", currentOverallUploadSuccess);
			}
		}

		/**
		 * Counts one form call as answered. The call that brings the counter to 0 decides between
		 * retry and finish.
		 */
		private void uploadCallAnswered(List<PoiForm> allPoiFormsToUpload) {
			boolean allUploadsAnswered;
			// Guards the countdown because callbacks for different forms can answer at the same
			// time on OkHttp threads.
			synchronized (this) {
				runningUploads--;
				allUploadsAnswered = runningUploads == 0;
			}
			if (allUploadsAnswered) {
				// Example: first pass fails with counter 1, which is below 2, so a second pass
				// runs on this callback thread; if it fails too, counter 2 ends with a failed
				// finish.
				if (!currentOverallUploadSuccess && currentOverallUploadTryCounter < MAX_UPLOAD_RETRY_COUNT) {
					updateProgress(AndroidTaskProvider.getString(R.string.error_sending), AndroidTaskProvider.getString(R.string.retrying), currentOverallUploadSuccess);
					uploadForms(allPoiFormsToUpload);
				} else {
					updateFinished(currentOverallUploadSuccess);
				}
			}
		}

		/**
		 * Runs only for a non-empty list when a space exists, and stops enqueueing once cancelled.
		 * Each successful reply marks the id as deleted online on the point of interest; nothing
		 * waits for these calls, and the count only feeds a log line when the last one answers.
		 */
		private void deleteForms(final List<String> allPoiFormInstanceIdsToDelete) {
			if (allPoiFormInstanceIdsToDelete != null && allPoiFormInstanceIdsToDelete.size() > 0 && isWebSpaceAvailable(currentPoiToModify)) {
				successfulDeletes = 0;
				runningDeletes = allPoiFormInstanceIdsToDelete.size();
				for (int i = 0; i < allPoiFormInstanceIdsToDelete.size() && !syncToBeCanceled; i++) {
					final String finalPoiFormToDeleteInstanceId = allPoiFormInstanceIdsToDelete.get(i);
					Request deleteFormRequest = getDeleteFormRequest(finalPoiFormToDeleteInstanceId);
					Log.d(TAG, deleteFormRequest.toString());
					Log.d(TAG, "Starting to delete online form #" + (i + 1) + " id " + finalPoiFormToDeleteInstanceId + "...\n");
					Call formDeleteRequestCall = httpClient.newCall(deleteFormRequest);
					formDeleteRequestCall.enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							runningDeletes--;
							Log.d(TAG, "Error deleting online.", e);
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							String responseBody = response.body().string();
							AndroidTaskProvider.logLongDebugMsgToConsole(TAG, responseBody);
							try {
								JSONObject jsonObject = new JSONObject(responseBody);
								String successString = jsonObject.getString(RESULT_KEY_SUCCESS);
								if (successString != null && successString.toLowerCase().equals("true")) {
									successfulDeletes++;
									Log.d(TAG, "Successfully deleted online form " + finalPoiFormToDeleteInstanceId);
									currentPoiToModify.setPoiFormInstanceIdDeletedOnline(finalPoiFormToDeleteInstanceId);
								} else {
									Log.d(TAG, "Not successfully deleted online form " + finalPoiFormToDeleteInstanceId);
								}
								runningDeletes--;
								if (runningDeletes == 0) {
									Log.d(TAG, "Deleted " + successfulDeletes + " online forms successfully from " + allPoiFormInstanceIdsToDelete.size() + " to be deleted");
								}

							} catch (JSONException e) {
								AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
							}
						}
					});
				}
			}
		}

		/**
		 * Client-credentials grant: a form-encoded POST of client id and secret to /oauth/token.
		 */
		private Request getOAuthTokenRequest() {
			RequestBody formBody = new FormBody.Builder()
				.add("grant_type", "client_credentials")
				.add("client_id", getUsedMobileClientId())
				.add("client_secret", getUsedMobileClientSecretId())
				.build();
			Request request = new Request.Builder()
				.url(getUsedHostDomain() + "/oauth/token")
				.post(formBody)
				.addHeader("content-type", urlEncodedContentType)
				.addHeader("cache-control", "no-cache")
				.build();
			return request;
		}

		/**
		 * POSTs the space title to /api/c/spaces with an authorization header of token type, a
		 * space and the access token, for example a type of Bearer followed by the token.
		 */
		private Request getCreateSpaceRequest() {
			RequestBody formBody = new FormBody.Builder()
				.add("title", spaceTitle)
				.build();
			Request request = new Request.Builder()
				.url(getUsedHostDomain() + "/api/c/spaces")
				.post(formBody)
				.addHeader("authorization", getAccessTokenTypeString() + " " + getAccessTokenString())
				.addHeader("accept", "application/json")
				.addHeader("content-type", urlEncodedContentType)
				.addHeader("cache-control", "no-cache")
				.build();
			return request;
		}

		/**
		 * Fetches a token if none is held; gives an empty string when none could be obtained or
		 * the reply has no access_token.
		 */
		private String getAccessTokenString() {
			if (oAuthToken == null) {
				requestNewOAuthToken();
			}
			String accessToken = "";
			if (oAuthToken != null) {
				try {
					accessToken = oAuthToken.getString(RESULT_KEY_ACCESS_TOKEN);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return accessToken;
		}

		private String getAccessTokenTypeString() {
			if (oAuthToken == null) {
				requestNewOAuthToken();
			}
			String tokenType = "";
			if (oAuthToken != null) {
				try {
					tokenType = oAuthToken.getString(RESULT_KEY_ACCESS_TOKEN_TYPE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return tokenType;
		}

		/**
		 * The blocking call runs on a new thread that the caller joins, so the method returns only
		 * once the token is stored or the attempt failed. Any JSON reply is stored, including an
		 * error reply, whose missing keys then give empty strings.
		 */
		private JSONObject requestNewOAuthToken() {
			Thread currentThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Request spaceTokenRequest = getOAuthTokenRequest();
					Log.d(TAG, spaceTokenRequest.toString());
					try {
						Call spaceRequestCall = httpClient.newCall(spaceTokenRequest);
						Response spaceRequestResponse = spaceRequestCall.execute();
						String responseBody = spaceRequestResponse.body().string();
						JSONObject newOAuthTokenJSON = new JSONObject(responseBody);
						oAuthToken = newOAuthTokenJSON;
					} catch (IOException  e) {
						AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
					} catch (JSONException e) {
						AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
					}
				}
			});
			currentThread.start();
			try {
				currentThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return oAuthToken;
		}

		/**
		 * Requests a new space and reads its id from the result; errors are only logged, and the
		 * space becomes usable through the cache that requestNewSpace fills.
		 */
		private void createNewSpace() {
			JSONObject spaceData = requestNewSpace();
			String spaceId = null;
			if (spaceData != null) {
				try {
					spaceId = spaceData.getJSONObject(RESULT_KEY_RESULT).getString(RESULT_KEY_SPACE_ID);
				} catch (Exception e) {
					Log.e(TAG, "Error creating new space", e);
				}
			}
		}

		/**
		 * Sends the create request on a joined thread, then returns whatever the cache holds for
		 * the service's title, which is null when creation failed.
		 */
		private JSONObject requestNewSpace() {
			Thread currentThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Request spacePostRequest = getCreateSpaceRequest();
					Log.d(TAG, spacePostRequest.toString());
					try {
						Call spaceRequestCall = httpClient.newCall(spacePostRequest);
						Response spaceRequestResponse = spaceRequestCall.execute();
						String responseBody = spaceRequestResponse.body().string();
						AndroidTaskProvider.logLongDebugMsgToConsole(TAG, responseBody);
						JSONObject newSpaceData = new JSONObject(responseBody);
						// A successful response is stored under the service's title. From then on
						// isWebSpaceAvailable reports the space as available.
						if (spaceRequestResponse.isSuccessful()) {
							saveAvailableSpaceData(spaceTitle, newSpaceData, currentPoiToModify);
						}
					} catch (IOException  e) {
						AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
					} catch (JSONException e) {
						AndroidTaskProvider.logLongDebugMsgToConsole(TAG, e.toString());
					}
				}
			});
			currentThread.start();
			try {
				currentThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return getAvailableSpaceData(spaceTitle, currentPoiToModify);
		}

		/**
		 * Reads result.id from the cached space data for the service's title; null when no data is
		 * cached or the key is missing.
		 */
		private String getSpaceId() {
			String spaceId = null;
			JSONObject availableSpaceData = getAvailableSpaceData(spaceTitle, currentPoiToModify);
			if (availableSpaceData != null) {
				try {
					spaceId = availableSpaceData.getJSONObject(RESULT_KEY_RESULT).getString(RESULT_KEY_SPACE_ID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return spaceId;
		}

		/**
		 * Looks the space up by a title rebuilt with getSpaceTitle, which matches the service's
		 * title only when that title was built the same way for the same point of interest.
		 */
		private static boolean isWebSpaceAvailable(ObjectOfInterest wantedPoiCategory) {
			return getAvailableSpaceData(getSpaceTitle(wantedPoiCategory), wantedPoiCategory) != null;
		}

		/**
		 * Multipart form with the form's title, lower-cased database id, point of interest id,
		 * unique form name, instance id and modified time, plus the form XML file as a text/plain
		 * part named xmlContent, posted to the space's /form endpoint.
		 */
		private Request getUploadFormRequest(PoiForm currentPoiForm) {
			MultipartBody formBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("instanceLabel", currentPoiForm.getFormTitleString())
				.addFormDataPart("databaseId", BELTAVIOBackend.getCurrentDbUuid(null).toString().toLowerCase())
				.addFormDataPart("poiId", currentPoiToModify.getDbPoi().getGlobalId().toString())
				.addFormDataPart("formUniqueName", currentPoiForm.getFormUniqueNameString())
				.addFormDataPart("formInstanceId", currentPoiForm.getFormInstanceIdString())
				.addFormDataPart("modified", currentPoiForm.getFormLastModifiedString())
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"xmlContent\""), RequestBody.create(textPlainMediaType, currentPoiForm.getFormXmlFile())).build();
			Request request = new Request.Builder()
				.url(getUsedHostDomain() + "/api/c/spaces/" + getSpaceId() + "/form")
				.post(formBody)
				.addHeader("authorization", getAccessTokenTypeString() + " " + getAccessTokenString())
				.addHeader("accept", "application/json")
				.addHeader("content-type", formDataContentType)
				.addHeader("cache-control", "no-cache")
				.build();
			return request;
		}

		/**
		 * DELETE to the space's /form/<instance id> with the same authorization header as the
		 * uploads.
		 */
		private Request getDeleteFormRequest(String poiFormInstanceIdToDelete) {
			Request request = new Request.Builder()
				.url(getUsedHostDomain() + "/api/c/spaces/" + getSpaceId() + "/form/" + poiFormInstanceIdToDelete)
				.delete()
				.addHeader("authorization", getAccessTokenTypeString() + " " + getAccessTokenString())
				.addHeader("accept", "application/json")
				.addHeader("content-type", formDataContentType)
				.addHeader("cache-control", "no-cache")
				.build();
			return request;
		}

		/**
		 * Returns null when the field's local file does not exist; otherwise posts the file under
		 * part "binary" with its file name and the field's actual MIME type, along with the form
		 * instance id, field instance id and the field's last change time.
		 */
		private Request getUploadBinaryRequest(PoiForm currentPoiForm, PoiFormField missingBinaryFormField) {
			Fields.BinaryType missingBinaryPoiFormField = missingBinaryFormField.getBinaryFormField();
			File sendingBinaryFile = PoiFormField.getBinaryFieldFile(missingBinaryFormField.getBinaryFormField(), currentPoiForm.getPoiFormInstanceDataStore());
			if (sendingBinaryFile.exists()) {
				RequestBody fileBody = RequestBody.create(MediaType.parse(missingBinaryPoiFormField.getActualMimeType().type.toString()), sendingBinaryFile);
				MultipartBody fileFormBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("formInstanceId", currentPoiForm.getFormInstanceIdString())
						.addFormDataPart("instanceId",missingBinaryPoiFormField.getInstanceId())
						.addFormDataPart("modified", missingBinaryFormField.getLastUserValueModificationString())
						.addFormDataPart("binary", sendingBinaryFile.getName(), fileBody).build();
				Request request = new Request.Builder()
				.url(getUsedHostDomain() + "/api/c/spaces/" + getSpaceId() + "/binary")
				.post(fileFormBody)
				.addHeader("authorization", getAccessTokenTypeString() + " " + getAccessTokenString())
				.addHeader("accept", "application/json")
				.addHeader("content-type", formDataContentType)
				.addHeader("cache-control", "no-cache")
				.build();
				return request;
			} else {
				return null;
			}
		}

		/**
		 * Gives "<title> - <list label>", or just the title when the list label is null; for
		 * example "Survey - Room 3".
		 */
		private String getFormUIIdString(PoiForm currentPoiForm) {
			String formListLabel = currentPoiForm.getFormListLabelString();
			return currentPoiForm.getFormTitleString() + (formListLabel != null ? (" - " + formListLabel) : "");
		}

		/**
		 * Sends headline, message and current success state as a progress update; ProgressReceiver
		 * delivers it on the activity's handler thread.
		 */
		private void updateProgress(String headline, String msg, boolean overallSuccess) {
			Bundle bundle = new Bundle();
			bundle.putString(ProgressReceiver.PROGRESS_HEADLINE_KEY, headline);
			bundle.putString(ProgressReceiver.PROGRESS_MESSAGE_KEY, msg);
			bundle.putBoolean(ProgressReceiver.PROGRESS_OVERALL_SUCCESS_KEY, overallSuccess);
			resultReceiver.send(ProgressReceiver.PROGRESS_UPDATE_KEY, bundle);
		}

		/**
		 * Sends only the success flag; ProgressReceiver turns this into the final dialog with OK
		 * and, for cloud sync forms, Share.
		 */
		private void updateFinished(boolean overallSuccess) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(ProgressReceiver.PROGRESS_OVERALL_SUCCESS_KEY, overallSuccess);
			resultReceiver.send(ProgressReceiver.PROGRESS_FINISHED_KEY, bundle);
		}
	}
}
