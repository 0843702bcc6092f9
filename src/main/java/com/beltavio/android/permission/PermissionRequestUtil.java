package com.beltavio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

public class PermissionRequestUtil
{
  private static final String TAG = PermissionRequestUtil.class.getSimpleName();

  /**
   * Checks if the permission is already granted. Below API level 23 permissions are always treated as granted.
   *
   * @param activity
   * @param permission
   *          is a predefined string from {@link android.Manifest.permission}
   *
   * @return {@code true} if the permission is granted, {@code false} otherwise
   */
  public static boolean isPermissionGranted(Activity activity, String permission)
  {
    boolean isPermissionGranted = false;

    // Before API 23 permissions are granted at install time, so no runtime check is needed.
    if (Build.VERSION.SDK_INT < 23)
    {
      isPermissionGranted = true;
    }

    if (!isPermissionGranted)// if we are here, we are on an Android 6.0.0 or newer
    {
      isPermissionGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    Log.d(TAG, "isPermissionGranted( " + permission + " ) : " + isPermissionGranted);
    return isPermissionGranted;
  }

  @Deprecated
  public static boolean askForPermission(Activity activity, String neededPermission, int askPermissionRequestReturnCode)
  {
    String LOG_PREFIX = "askForPermission(..): ";
    Log.d(TAG, "enter askForPermission( " + neededPermission + " )");

    boolean isPermissionGranted = isPermissionGranted(activity, neededPermission);

    // The request is started without an info dialog, since null is passed as DialogProperties; the
    // result arrives in the given activity's onRequestPermissionsResult.
    if (!isPermissionGranted) // we are on an Android 6.0.0 or new Version and the given permission is denied
    {
      createAskPermissionDialog(null, activity, neededPermission, askPermissionRequestReturnCode).run();
    }

    Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));

    // Returns the state before asking, so false does not mean the permission is still denied after
    // the user answers.
    return isPermissionGranted;
  }

  /**
   * defaultValue is returned unchanged below API 23, where no rationale concept exists.
   */
  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission, boolean defaultValue)
  {
    boolean result = defaultValue;

    if (Build.VERSION.SDK_INT >= 23)
    {
      result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    return result;
  }

  /**
   * This is necessary, since we cannot request permissions, if the user has denied this permission each time before.<br/>
   * This dialog informs him about this fact and gives him directly the possibility to open the system settings for giving permission in there.
   *
   * @param activity
   * @param permission
   * @param dialogOnDismiss
   *          may be {@code null}
   *
   * @return the Runnable which on execution shows the dialog
   */
  public static Runnable createPermissionRequestSuppressedDialog(final Activity activity, String permission, DialogInterface.OnClickListener dialogOnDismiss)
  {
    String permissionLabel = getPermissionLabel(permission, activity);
    // The system label of the permission is inserted into the message, falling back to the raw
    // permission string when no label is found.
    final String suppressPermissionRequestMsg = AndroidTaskProvider.getString(R.string.permission_request_not_possible_message, permissionLabel);

    final AlertDialog.Builder dialogBuilder = AndroidTaskProvider.getAlertBuilder(activity);
    dialogBuilder.setTitle(R.string.permission_request_not_possible_title);
    dialogBuilder.setMessage(Html.fromHtml(suppressPermissionRequestMsg));
    dialogBuilder.setPositiveButton(R.string.open_app_settings,

    new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Opening the settings does not dismiss the flow itself; the calling activity re-checks
        // the permission when it resumes.
        AndroidTaskProvider.openAppSettings(activity);
      }
    });
    // A no-op listener keeps the cancel button present even when the caller passes no callback.
    if (dialogOnDismiss == null)// give a default implementation which does nothing...
    {
      dialogOnDismiss = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      };
    }
    dialogBuilder.setNegativeButton(R.string.cancel, dialogOnDismiss);
    // Leaving the dialog with the back key or by tapping outside it acts as the cancel button.
    final DialogInterface.OnClickListener onCancel = dialogOnDismiss;
    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        onCancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
      }
    });

    // Returned instead of shown so the caller can choose when to display it, e.g. from onResume.
    Runnable showDialog = new Runnable()
    {
      @Override
      public void run()
      {
        Log.d(TAG, "show permission suppressed dialog");
        dialogBuilder.create().show();
      }
    };

    return showDialog;
  }

  /**
   * Can be used to get the name of a permission which is presented in the system settings to the user.
   *
   * @param permission
   * @param context
   *          may be {@code null}
   *
   * @return the String describing the permission which is shown in the system settings.
   */
  public static String getPermissionLabel(String permission, Context context)
  {
    // A null context falls back to the current activity context; if that is also null, the
    // permission string is returned unchanged.
    if (context == null)
    {
      context = AndroidTaskProvider.getActivityContext();
    }

    if (context != null)
    {
      PackageManager packageManager = context.getPackageManager();
      PermissionInfo permInfo;
      try
      {
        permInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);

        if (permInfo != null)
        {
          // On success the permission name is replaced by its label; on NameNotFoundException the
          // original name is kept.
          permission = permInfo.loadLabel(packageManager).toString();
        }

      }
      catch (PackageManager.NameNotFoundException e)
      {
        Log.w(TAG, "could not get info for permission=" + permission, e);
      }
    }
    return permission;
  }

  /**
   * Creates a Runnable, which can be executed to present the AlertDialog necessary for asking the user, if we
   * can request the permission {@code neededPermission} or not...
   *
   * @param infoDialog
   * @param activity
   * @param neededPermission
   * @param askPermissionRequestReturnCode
   *
   * @return the Runnable which on execution shows a dialog to ask the user for permission
   */
  public static Runnable createAskPermissionDialog(DialogProperties infoDialog, final Activity activity, final String neededPermission, final int askPermissionRequestReturnCode)
  {
    Runnable showDialog = new Runnable()
    {
      @Override
      public void run()
      {
        String LOG_PREFIX = "run(): ";
        Log.d(TAG, "enter " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
        // With DialogProperties the user first confirms in an app dialog; cancelling there sends
        // no request and gives no result callback.
        if (infoDialog != null)
        {
          AlertDialog.Builder dialogBuilder;
          AlertDialog dialog;

          // Unlike the other dialogs, this builder is created directly rather than through
          // AndroidTaskProvider.getAlertBuilder.
          dialogBuilder = new AlertDialog.Builder(activity);

          dialogBuilder.setTitle(infoDialog.title);
          dialogBuilder.setMessage(infoDialog.message);

          dialogBuilder.setPositiveButton(infoDialog.okButtonText,

          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Log.d(TAG, "positivButton pressed");
              ActivityCompat.requestPermissions(activity, new String[] { neededPermission }, askPermissionRequestReturnCode);
            }
          });

          dialogBuilder.setNegativeButton(infoDialog.cancelButtonText,

          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Log.d(TAG, "negativButton pressed");
              // nothing should happen here
            }
          });

          dialog = dialogBuilder.create();
          dialog.show();
        }
        else // if no info dialog shall be presented, directly call the permission request
        {
          Log.d(TAG, "call ActivityCompat.requestPermissions(..) without user dialog with activity=" + activity.getClass().getName());
          ActivityCompat.requestPermissions(activity, new String[] { neededPermission }, askPermissionRequestReturnCode);
          Log.d(TAG, "returned from ActivityCompat.requestPermissions(..) ");
        }

        Log.d(TAG, "leave " + LOG_PREFIX.substring(0, LOG_PREFIX.length() - 2));
      }
    };
    return showDialog;
  }

  /**
   * Plain holder for the info dialog texts; null fields are passed straight to the AlertDialog
   * builder.
   */
  public static class DialogProperties
  {
    public final String message;
    public final String title;
    public final String okButtonText;
    public final String cancelButtonText;

    public DialogProperties(String title, String message, String okButtonText, String cancelButtonText)
    {
      this.title = title;
      this.message = message;
      this.okButtonText = okButtonText;
      this.cancelButtonText = cancelButtonText;
    }
  }
}
