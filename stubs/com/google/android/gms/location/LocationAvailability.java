package com.google.android.gms.location;

/**
 * Stand-in for the Play services location client (which needs the Play services app on the device), written for this project from LocationInformationController, its one caller, with only the members it calls; the work is handed on to android.location.LocationManager.
 */
public class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
