package com.beltavio.android.backend.sensor;

import android.location.Location;

public class AndroidLocationWithTimestamp {
    /**
     * Two minutes in milliseconds, which is 120,000.
     */
    private final int TIME_DELTA = 1000 * 60 * 2;
    private final double WALK_VELOCITY_m_s = 1;
    private final double SYSTEM_TIME_MS_TO_S_FACTOR = 1 / (double) 1000;

    private Location location;
    private long timestamp;

    public AndroidLocationWithTimestamp(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix, according to many considerations
     *
     * @param candidate AndroidLocationWithTimestamp with location and timestamp to compare with, not checked for null
     * @return True if AndroidLocationWithTimestamp with location and timestamp is better
     */
    public boolean updateWithBetterLocation(AndroidLocationWithTimestamp candidate) {

        boolean isBetter = false;
        boolean isSignificantlyNewer = false;
        boolean isSignificantlyOlder = false;
        boolean isNewer = false;
        boolean isMoreAccurate = false;
        boolean isNotMoreAccurate = true;
        boolean isAccurateEnough = true;
        boolean isFromSameProvider = false;
        boolean currentLocationExists = false;
        boolean hasBetterLocationGotProvided = false;

        Location currentLocation = getLocation();

        //if no current location exists, set this one as new location
        if (currentLocation == null) {
            isBetter = true;
        } else {
            currentLocationExists = true;
            // Both timestamps are expected in milliseconds, because TIME_DELTA and the walk-gain
            // factor assume that unit.
            long timeDelta = (candidate.getTimestamp()) - (getTimestamp());
            isSignificantlyNewer = timeDelta > TIME_DELTA;
            isSignificantlyOlder = timeDelta < -TIME_DELTA;
            isNewer = timeDelta > 0;

            //set isBetter if new location is better accurate than current one or significantly fresher
            if (currentLocationExists) {
                //direct win if significantly newer, loss if significantly older unless the accuracy criteria below apply
                if (isSignificantlyNewer) {
                    isBetter = true;
                } else if (isSignificantlyOlder) {
                    // This only sets the default; a more accurate candidate can still win below,
                    // even when it is much older.
                    isBetter = false;
                }

                //check accuracy criteria
                int accuracyDelta = (int) (candidate.getLocationAccuracy() - getLocationAccuracy());
                isNotMoreAccurate = accuracyDelta > 0;
                isMoreAccurate = accuracyDelta < 0;

                // The allowed slack grows by 1 m per second of age difference. For example, a fix
                // 10 s newer may be 10 m less accurate. A negative delta makes the slack negative.
                double distAccGain = wouldMovingInAccuracyGain(getTimestamp(), candidate.getTimestamp());
                isAccurateEnough = (candidate.getLocationAccuracy() <= getLocationAccuracy() + distAccGain);
                isFromSameProvider = isSameProvider(candidate.getLocationProvider(), getLocationProvider());

                // Determine location quality using a combination of accuracy, age and provider
                if (isMoreAccurate || (isNewer && !isNotMoreAccurate) || (isNewer && isAccurateEnough && isFromSameProvider)) {
                    isBetter = true;
                }
            }
        }

        hasBetterLocationGotProvided = isBetter;

        // The candidate replaces this instance's fields in place, so the caller's object becomes
        // the current fix.
        if (hasBetterLocationGotProvided) {
            // Update procedures after location fusing
            this.location = candidate.getLocation();
            this.timestamp = candidate.getTimestamp();
        }

        return isBetter;
    }

    private float getLocationAccuracy() {
        return getLocation().getAccuracy();
    }

    private String getLocationProvider() {
        return getLocation().getProvider();
    }

    /**
     * Returns the distance which could be gained in space to a more accurate location
     *
     * @param currentTimestamp is the timestamp of the current location with a lower accuracy
     * @param candidateTimestamp is the timestamp of the candidate location with higher accuracy
     * @return The distance which could be gained in space to a more accurate location
     */
    private double wouldMovingInAccuracyGain(long currentTimestamp, long candidateTimestamp) {
        return WALK_VELOCITY_m_s * SYSTEM_TIME_MS_TO_S_FACTOR * (candidateTimestamp - currentTimestamp);
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
