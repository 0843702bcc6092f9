package com.beltavio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;

import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

/**
 * Requests a single permission, optionally presenting a rational dialog first (configured via the {@link Extra intent
 * extras}). The result is returned to the calling activity when {@link Activity#finish()} is called.
 */
public class PermissionRequestActivity
extends Activity
{
  private static final String TAG = PermissionRequestActivity.class.getSimpleName();

  /**
   * Used for distinguishing between real user interactions and system granted permissions.<br/>
   * Without any interaction occurs, the time elapsed until {@link #onRequestPermissionsResult(int, String[], int[])} is just a few milliseconds.
   */
  public static final long MINIMAL_REAL_USER_RESPONSE_TIME = CompCtrl.secToMillis(1.0);

  /**
   * Default value, if not set in {@link #createIntent(Activity, String, String, String, boolean, String, String, boolean)}.
   */
  public static final boolean DEFAULT_ALWAYS_SHOW_RATIONAL = false;

  /**
   * Default value, if not set in {@link #createIntent(Activity, String, String, String, boolean, String, String, boolean)}.
   */
  public static final boolean DEFAULT_GO_TO_SETTINGS = false;

  /**
   * This is initialized by {@link AndroidTaskProvider}
   */
  public static final int FIRST_PERMISSION_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

  // define intent Extras
  /**
   * Keys of the intent extras passed to this activity and returned to the calling activity.
   */
  public enum Extra
  {
    /**
     * <b>Necessary parameter, must be given via intent</b>
     */
    PERMISSION("permission", String.class),

    /**
     * Used to send the result of the permission request to the calling activity.
     */
    PERMISSION_GRANTED("permission_granted", Boolean.class),




    /**
     * Used to avoid that the the permission request dialog is presented if the user has suppressed future
     * permission requests.<br/>
     * If no real user interaction happened in method {@link #onRequestPermissionsResult(int, String[], int[])} this
     * flag signalizes that the user should be offered to open the system permission settings activity (
     * {@link Settings#ACTION_APPLICATION_DETAILS_SETTINGS}).
     */
    GO_TO_SETTINGS("go_to_settings", Boolean.class),

    /**
     * Used to return the error state to the calling activity
     */
    ERROR_OCCURRED("error_occurred", Boolean.class),

    /**
     * Presents the rational dialog if necessary. If this is {@code true} the rational dialog is always presented
     * before the permission request.<br/>
     * DEFAULT: {@link #DEFAULT_ALWAYS_SHOW_RATIONAL}<br/>
     * NOTE: Parameter must be given via intent
     */
    ALWAYS_SHOW_RATIONAL("always_show_rational", Boolean.class),




    /**
     * Title of the rational dialog dialog.
     * <b>Necessary parameter, must be given via intent</b>
     */
    RATIONAL_DIALOG_TITLE("permission_rational_dialog_title", String.class),

    /**
     * Message of the rational dialog
     * <b>Necessary parameter, must be given via intent</b>
     */
    RATIONAL_DIALOG_MESSAGE("permission_rational_dialog_message", String.class),

    /**
     * Name of the ok button in the rational dialog
     */
    RATIONAL_DIALOG_OK_AND_APPROVE_BUTTON("permission_rational_dialog_ok_button", String.class),

    /**
     * Name of the cancel button in the rational dialog
     */
    RATIONAL_DIALOG_CANCEL_AND_DENY_BUTTON("permission_rational_dialog_cancel_button", String.class),

    // ouput variables
    /**
     * Shows if the user interaction with {@link PermissionRequestActivity} was real or done by the system.<br/>
     * This depends on the time elapsed for the
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])} call to be received.
     */
    REAL_USER_INTERACTION_HAPPENED("real_user_interaction_happened", Boolean.class),

    /**
     * {@code true} if a rational dialog was presented, {@code false} otherwise.<br/>
     * If the {@code REQUEST_PERMISSION} dialog was shown directly to the user, this value is {@code false}.
     *
     * @see #ALWAYS_SHOW_RATIONAL
     */
    RATIONAL_PRESENTED("rational_presented", Boolean.class);

    // END intent Extras

    public final String name;
    private final String internalName;
    private final Class<?> valueType;

    Extra(String name, Class<?> valueType)
    {
      // Extra keys are prefixed with the canonical class name, so "permission" is stored as
      // "com.beltavio.android.permission.PermissionRequestActivity.permission" and cannot collide
      // with other intent extras.
      this.name = PermissionRequestActivity.class.getCanonicalName() + "." + name;
      // The short key is kept only for the log output in createLogString, so logged pairs read
      // "permission='...'" rather than the full prefixed key.
      this.internalName = name;
      this.valueType = valueType;
    }

    /**
     * Creates a {@link String} for the logging which shows the keys and values stored in the given {@link Bundle}.
     *
     * @param bundle
     *          may be {@code null}
     *
     * @return an empty String if {@code bundle == null}, a valid key/value pair String otherwise
     */
    public static String createLogString(Bundle bundle)
    {
      if (bundle == null)
      {
        return "";
      }

      StringBuilder sb = new StringBuilder("");
      for (Extra extra : Extra.values())
      {
        if (bundle.containsKey(extra.name))
        {
          sb.append(extra.internalName);
          sb.append('=');
          // Concatenating with "" turns a null value into "null" rather than throwing, so keys
          // mapped to null still log.
          String valueAsString = "" + bundle.get(extra.name);
          // String values are quoted so an empty or blank string stays visible in the log, e.g.
          // title='' versus a missing key.
          if (extra.valueType == String.class)
          {
            sb.append('\'');
            sb.append(valueAsString);
            sb.append('\'');
          }
          else
          {
            sb.append(valueAsString);
          }
          sb.append(", ");
        }
      }
      // Drops the trailing ", " after the last pair; Math.max keeps the length at 0 when no Extra
      // key was present in the bundle.
      sb.setLength(Math.max(0, sb.length() - 2));
      return sb.toString();
    }
  }

  /**
   * Used to save the intent parameter
   */
  private Bundle intentExtras = null;
  private String permission = null;
  private boolean permissionGranted = false;
  private boolean permissionDenied = false;
  private boolean noInteractionGoToSettings = false;
  private boolean realUserInteractionHappened = false;
  /**
   * -1 marks that no system request was started yet; a result arriving without a request then
   * yields a huge elapsed time and counts as real interaction.
   */
  private long requestSystemPermissionStartTimestamp = -1;

  /**
   * Set when the user was sent to the system permission settings, so that he is not directed repeatedly to the
   * settings and cannot end this activity otherwise.
   */
  private boolean userAlreadySentToPermissionSettings = false;

  /**
   * Set if a rational dialog was presented, {@code false} otherwise.<br/>
   * If the {@code REQUEST_PERMISSION} dialog was shown directly to the user, this value is {@code false}.
   *
   * @see Extra#ALWAYS_SHOW_RATIONAL
   */
  private boolean rationalPresented = false;

  /**
   * Action run on the next {@link #onResume()} instead of starting the granting process, e.g. the dialog offering to
   * open the app settings.
   */
  private Runnable mustOpenSettingsAction = null;


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    String LOG_PREFIX = "onCreate(): ";
    Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
    super.onCreate(savedInstanceState);
    super.setTitle(AndroidTaskProvider.getAppName());

    Intent intent = super.getIntent();
    Bundle extras = intent.getExtras();
    String parameters = "parameters in Extra: " + Extra.createLogString(extras);
    // The assignment inside the condition stores the permission as a side effect; a missing bundle
    // or missing PERMISSION leaves intentExtras null, which onResume treats as an error.
    if (extras == null || ((permission = extras.getString(Extra.PERMISSION.name)) == null))
    {
      Log.e(TAG, parameters);
    }
    else
    {
      // Read here because onRequestPermissionsResult needs it to decide whether the settings
      // dialog is offered.
      noInteractionGoToSettings = extras.getBoolean(Extra.GO_TO_SETTINGS.name, DEFAULT_GO_TO_SETTINGS);

      Log.d(TAG, parameters);
      this.intentExtras = extras;
    }

    setContentView(R.layout.activity_permission_request);
    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
  }

  @Override
  protected void onResume()
  {
    String LOG_PREFIX = "onResume(): ";
    Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
    super.onResume();

    // Both must be set for any request; otherwise an error dialog is shown and the activity
    // finishes with RESULT_CANCELED.
    if (intentExtras == null || permission == null)
    {
      finishActivityOnError();
    }
    else if ((permissionGranted = PermissionRequestUtil.isPermissionGranted(this, permission)))
    {
      Log.i(TAG, "permission already granted: " + permission);
      finishActivity(false);
    }
    else // permission is not granted, so check what to do...
    {
      // A pending settings dialog replaces the granting process exactly once on the next resume,
      // so the request is not issued again right after being silently denied.
      if (mustOpenSettingsAction != null)
      {
        // Cleared before running so a later resume, e.g. on return from the settings, goes on to
        // the granting process rather than showing the dialog again.
        Runnable mustOpenSettingsActionCopy = mustOpenSettingsAction;
        mustOpenSettingsAction = null;
        mustOpenSettingsActionCopy.run();
      }
      else
      {
        startGrantingProcess();
      }
    }

    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    String LOG_PREFIX = "onRequestPermissionsResult(..): ";
    Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
    // The system answers a suppressed request within a few milliseconds; a delay above
    // MINIMAL_REAL_USER_RESPONSE_TIME (1 s) is taken as the user having seen and answered the
    // dialog.
    long elapsedTime = System.currentTimeMillis() - requestSystemPermissionStartTimestamp;
    realUserInteractionHappened = (elapsedTime > MINIMAL_REAL_USER_RESPONSE_TIME);

    if (requestCode == FIRST_PERMISSION_REQUEST_CODE)
    {
      // An empty result array means the request was interrupted; it is reported to the caller as
      // an error.
      if (grantResults.length == 0)
      {
        Log.w(TAG, LOG_PREFIX + "empty grantResults[], call finishActivity(..)");
        finishActivity(true);
      }
      else
      {
        permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        permissionDenied = (grantResults[0] == PackageManager.PERMISSION_DENIED);

        String userInteraction = "" + (realUserInteractionHappened ? "WITH" : "WITHOUT")
        + " user interaction (" + elapsedTime + "ms)";
        Log.d(TAG, "onRequestPermissionsResult(..), permissionGranted=" + permissionGranted + " " + userInteraction);

        // Only an instant denial (no dialog was shown) leads to the settings dialog, and only once
        // per activity instance, so the user can always leave by cancelling.
        if (permissionDenied && !realUserInteractionHappened && noInteractionGoToSettings && !userAlreadySentToPermissionSettings)
        {
          userAlreadySentToPermissionSettings = true;

          final DialogInterface.OnClickListener ON_DIALOG_DISMISS = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              finishActivity(false);
            }
          };

          Log.d(TAG, LOG_PREFIX + "create and start dialog for onResume()");
          // The dialog is not shown here but stored for onResume, which runs after this callback
          // when the activity returns to the foreground.
          mustOpenSettingsAction = PermissionRequestUtil.createPermissionRequestSuppressedDialog(this, permission, ON_DIALOG_DISMISS);
        }
        else
        {
          finishActivity(false);
        }
      }
    }

    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Nothing is done here; the permission state is re-checked in onResume after returning from
    // the settings.
    if (requestCode == AndroidTaskProvider.ANDROID_APPLICATION_DETAILS_SETTINGS_ACTIVITY)
    {
      Log.d(TAG, "returned from system settings activity");
    }
  }

  /**
   * Checks if the rational dialog should be shown and if so, it is presented to the user, otherwise the
   * permission is requested directly.
   */
  private void startGrantingProcess()
  {
    String LOG_PREFIX = "startGrantingProcess(): ";
    Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));

    boolean alwaysShowRational = intentExtras.getBoolean(Extra.ALWAYS_SHOW_RATIONAL.name, DEFAULT_ALWAYS_SHOW_RATIONAL);
    // ALWAYS_SHOW_RATIONAL forces the dialog; otherwise the system decides whether a rationale is
    // due.
    boolean showRational = alwaysShowRational;

    if (!showRational)
    {
      // Below API 23 this returns the false default, but such devices never get here because
      // isPermissionGranted treats them as granted.
      showRational = PermissionRequestUtil.shouldShowRequestPermissionRationale(this, permission, false);
    }

    AlertDialog rationalDialog = null;
    if (showRational)
    {
      rationalDialog = createRationalDialog(FIRST_PERMISSION_REQUEST_CODE);
    }

    // NOTE: although showRational=true the rational dialog is not guaranteed to be created, because the title or message could be missing
    if (showRational && rationalDialog == null)
    {
      Log.w(TAG, "showRational=true (ALWAYS_SHOW_RATIONAL=" + alwaysShowRational + ") but missing dialog title and message!");
    }

    boolean rationalExists = (rationalDialog != null);
    if (rationalExists)
    {
      Log.d(TAG, LOG_PREFIX + "show rational dialog ");
      // Set before showing, so the result reports a presented rationale even when the user cancels
      // it.
      rationalPresented = true;
      rationalDialog.show();
    }
    else // no rational available
    {
      requestSystemPermission(FIRST_PERMISSION_REQUEST_CODE);
    }

    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
  }

  /**
   * Shows the permission request dialog, and waits for the answer of the user.
   *
   * @param permissionRequestCode
   */
  private void requestSystemPermission(final int permissionRequestCode)
  {
    String LOG_PREFIX = "requestSystemPermission(..): ";
    Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
    // Start time for the elapsed-time check in onRequestPermissionsResult; it must be set before
    // every request, including the one from the rational dialog.
    requestSystemPermissionStartTimestamp = System.currentTimeMillis();
    ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestCode);
    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
  }

  /**
   * @param permissionRequestCode
   *          Code used in {@link ActivityCompat#requestPermissions(Activity, String[], int)}.
   *
   * @return The rational dialog to present to the user, {@code null} if title or message is missing.
   */
  private AlertDialog createRationalDialog(final int permissionRequestCode)
  {
    AlertDialog dialog = null;

    String rationalDialogTitle = intentExtras.getString(Extra.RATIONAL_DIALOG_TITLE.name);
    String rationalDialogMessage = intentExtras.getString(Extra.RATIONAL_DIALOG_MESSAGE.name);

    // Both title and message are required; button texts fall back to the string resources when
    // absent.
    if (rationalDialogTitle != null && rationalDialogMessage != null)
    {
      String defaultOkText = super.getString(R.string.permission_request_pre_dialog_ok_button);
      String okAndApprovePermissionButtonText = intentExtras.getString(Extra.RATIONAL_DIALOG_OK_AND_APPROVE_BUTTON.name, defaultOkText);
      String defaultCancelText = super.getString(R.string.permission_request_pre_dialog_cancel_button);
      String cancelAndDenyPermissionButtonText = intentExtras.getString(Extra.RATIONAL_DIALOG_CANCEL_AND_DENY_BUTTON.name, defaultCancelText);

      final AlertDialog.Builder alertBuilder = AndroidTaskProvider.getAlertBuilder(PermissionRequestActivity.this);
      alertBuilder.setTitle(rationalDialogTitle);
      // The message is interpreted as HTML, so callers may use markup but must escape literal
      // angle brackets.
      alertBuilder.setMessage(Html.fromHtml(rationalDialogMessage));
      alertBuilder.setPositiveButton(okAndApprovePermissionButtonText, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          requestSystemPermission(permissionRequestCode);
        }
      });
      final DialogInterface.OnClickListener cancelAndDeny = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // A cancelled rationale finishes without asking the system, so
          // REAL_USER_INTERACTION_HAPPENED stays false in the result.
          permissionDenied = true;
          finishActivity(false);
        }
      };
      alertBuilder.setNegativeButton(cancelAndDenyPermissionButtonText, cancelAndDeny);
      // Leaving the dialog with the back key or by tapping outside it acts as the cancel button.
      alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          cancelAndDeny.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
      });
      dialog = alertBuilder.create();
    }
    else
    {
      Log.i(TAG, "rational dialog NOT created (title=" + rationalDialogTitle + ", message=" + rationalDialogMessage);
    }
    return dialog;
  }

  /**
   * Initiates {@link #finish()} and sends the result to the calling activity via {@link #setResult(int, Intent)}.
   *
   * @param errorOccurred
   */
  private void finishActivity(boolean errorOccurred)
  {
    String LOG_PREFIX = "finishActivity(..): ";
    Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));

    Bundle returnExtras = new Bundle();
    if (intentExtras != null)
    {
      // The caller's own extras are returned together with the results, so it can tell which
      // permission the result belongs to.
      returnExtras.putAll(intentExtras);
    }

    returnExtras.putBoolean(Extra.ERROR_OCCURRED.name, errorOccurred);
    returnExtras.putBoolean(Extra.PERMISSION_GRANTED.name, permissionGranted);
    returnExtras.putBoolean(Extra.REAL_USER_INTERACTION_HAPPENED.name, realUserInteractionHappened);
    returnExtras
        .putBoolean(
            Extra.RATIONAL_PRESENTED.name, rationalPresented);

    Intent resultData = new Intent();
    resultData.putExtras(returnExtras);

    // Errors are reported as RESULT_CANCELED; a denied permission is still RESULT_OK with
    // PERMISSION_GRANTED false.
    super.setResult(errorOccurred ? RESULT_CANCELED : RESULT_OK, resultData);
    Log.i(TAG, "return to calling activity: " + getCallingActivity() + " with Extras: " + Extra.createLogString(returnExtras));
    super.finish();

    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
  }

  /**
   * Used to finish this activity in error cases...the result is sent to the calling activity.
   */
  private void finishActivityOnError()
  {
    final AlertDialog.Builder dialogBuilder = AndroidTaskProvider.getAlertBuilder(PermissionRequestActivity.this);
    dialogBuilder.setTitle(R.string.permission_request_error_title);
    dialogBuilder.setMessage(R.string.permission_request_error_message);
    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        finishActivity(true);
      }
    });
    // Dismissing the dialog also finishes with an error, so the activity cannot remain open
    // without a result; finishActivity may therefore run twice after pressing OK.
    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        finishActivity(true);
      }
    });

    Runnable showDialog = new Runnable()
    {
      @Override
      public void run()
      {
        dialogBuilder.create().show();
      }
    };

    Log.i(TAG, "finishActivityOnError(): show error dialog");
    AndroidTaskProvider.runOnUiThread(showDialog);
  }

  /**
   * Creates the intent to start this activity for requesting a single permission.<br/>
   * The rational dialog texts are only set if both title and message are given.
   *
   * @param callingActivity
   *          may be {@code null}
   * @param permissionId
   *          as defined in {@link Manifest#permission}
   *
   * @return the intent used to start this activity
   */
  public static Intent createIntent(Activity callingActivity, String permissionId, String rational_dialog_title,
      String rational_dialog_message, boolean alwaysShowRational, String okButtonText, String cancelButtonText,
      boolean goToSettings)
  {
    Intent intent = new Intent(callingActivity, PermissionRequestActivity.class);
    intent.putExtra(Extra.PERMISSION.name, permissionId);
    intent.putExtra(Extra.ALWAYS_SHOW_RATIONAL.name, alwaysShowRational);
    intent.putExtra(Extra.GO_TO_SETTINGS.name, goToSettings);

    // Rational texts are set only as a pair, matching createRationalDialog, which ignores either
    // one alone; button texts without title and message are dropped.
    if ((rational_dialog_title != null) && (rational_dialog_message != null))
    {
      intent.putExtra(Extra.RATIONAL_DIALOG_TITLE.name, rational_dialog_title);
      intent.putExtra(Extra.RATIONAL_DIALOG_MESSAGE.name, rational_dialog_message);

      if (okButtonText != null)
      {
        intent.putExtra(Extra.RATIONAL_DIALOG_OK_AND_APPROVE_BUTTON.name, okButtonText);
      }

      if (cancelButtonText != null)
      {
        intent.putExtra(Extra.RATIONAL_DIALOG_CANCEL_AND_DENY_BUTTON.name, cancelButtonText);
      }
    }

    return intent;
  }
}
