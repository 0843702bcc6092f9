package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 * The settings suffice when the providers the requests need are on: GPS for high accuracy, else
 * GPS or the network.
 */
public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean needsGps = false;
        for (LocationRequest r : request.requests) {
            needsGps |= r.needsGps();
        }
        if (needsGps ? gps : (gps || network)) {
            return Task.forResult(new LocationSettingsResponse(gps, network));
        }
        // Play services may also fail with a status that cannot be resolved; this stub's failure
        // is always a ResolvableApiException.
        return Task.forException(new ResolvableApiException("location providers are off: gps=" + gps + ", network=" + network));
    }
}
