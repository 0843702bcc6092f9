package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(locationManager(activity));
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(locationManager(activity));
    }

    private static LocationManager locationManager(Activity activity) {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }
}
