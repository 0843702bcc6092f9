package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 * The failure of a settings check that the user can mend: its resolution opens the system's
 * location source settings.
 */
public class ResolvableApiException extends Exception {

    public ResolvableApiException(String message) {
        super(message);
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            // Play services starts the status's resolution intent sender here; this stub opens the
            // location settings screen with startActivityForResult instead.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (RuntimeException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
