package com.google.android.gms.location;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 */
public class LocationSettingsResponse {

    private final boolean gpsUsable;
    private final boolean networkUsable;

    LocationSettingsResponse(boolean gpsUsable, boolean networkUsable) {
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
    }

    /** Which location providers are on (for the log). */
    public String getLocationSettingsStates() {
        // Play services returns a LocationSettingsStates object here; this stub gives only a
        // String.
        return "gpsUsable=" + gpsUsable + ", networkUsable=" + networkUsable;
    }
}
