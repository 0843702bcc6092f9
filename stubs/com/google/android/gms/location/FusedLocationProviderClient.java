package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 * Positions come from the GPS and network providers, whichever are on; the last location is the
 * newest either has.
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Play services gives its own fused last fix; this stub takes the newer of the GPS and
            // network providers' last fixes.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Task.forResult(newest);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(anyProviderEnabled()));
            }
        };
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                // Only the interval is passed on; the request's priority is ignored here, though
                // Play services picks its sources by it.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            }
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }

    private boolean anyProviderEnabled() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) return true;
        }
        return false;
    }
}
