package com.beltavio.android.permission;

/**
 * To be implemented, so that the result receiver of permission request is clearly specified.
 */
public interface PermissionResultHandler
{
  /**
   * Callback for the result from requesting permissions.
   *
   * @param requestCode
   *          The request code passed in.
   * @param permissions
   *          The requested permissions.
   * @param grantResults
   *          The grant results for the corresponding permissions
   *          which is either {@link PackageManager#PERMISSION_GRANTED}
   *          or {@link PackageManager#PERMISSION_DENIED}.
   */
  public abstract void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]);
}
