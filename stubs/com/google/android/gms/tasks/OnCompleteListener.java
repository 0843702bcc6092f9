package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
