/*
 * Shows a location fix and its reverse-geocoded address in optional text views that callers attach
 * through the setters. Every public update (updateFields, resetUserInterface, showLocationTime,
 * showOngoingLocationRefresh) posts its work to the UI thread through
 * AndroidTaskProvider.runOnUiThread. The last position fix, the last fix that came with an
 * address, and that address are kept in fields, so the time label can be restored later. Each
 * address line view can be paired with a control view that is hidden while the line is empty.
 * Writes to views that were never set, or were unset, are skipped.
 */
package com.beltavio.android.lbs.location;

import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.Emergency;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LocationFieldsController {
    private static final String TAG = "LocationFieldsController";
    private static final String UNKNOWN_TIME_INDICATOR = "...";
    /**
     * Gives five decimals with the degree sign appended, e.g. 48.2081743 becomes "48.20817°".
     */
    private static final DecimalFormat DEFAULT_LAT_LON_FORMAT = new DecimalFormat("##0.00000°");
    /**
     * This instance is shared with Emergency; here it is only used inside runnables posted to the
     * UI thread.
     */
    private static final SimpleDateFormat DEFAULT_TIMESTAMP_FORMAT = Emergency.HOURS_MINUTES_SECONDS_FORMAT;

    private View refreshButton = null;  //optional
    private TextView timeView = null;
    private TextView latitudeView = null;
    private TextView longitudeView = null;
    private TextView accuracyView = null;
    private TextView addressUpdateTimeView = null;
    private TextView addressLine1View = null;
    private TextView addressLine2View = null;
    private TextView addressLine3View = null;
    private TextView addressLine4View = null;
    /**
     * Last fix passed to updateFields; the time label prefers it over addressLocation.
     */
    private volatile Location positionLocation = null;
    /**
     * Fix that came together with the most recently received non-null address.
     */
    private volatile Location addressLocation = null;
    private volatile Address address = null;
    /**
     * Keys are address line views, values the views whose visibility follows whether that line is
     * empty.
     */
    private final HashMap<View, View> visibilityControlMap = new HashMap<View, View>();
    private RefreshButtonChangeListener refreshButtonChangeListener = null;
    /**
     * Wall-clock milliseconds of the last write of a location time to the time label; -1 until the
     * first one.
     */
    private volatile long lastShowLocationTimeCall = -1;

    /**
     * Shows the fetching label at once. If timeout is positive, the stored location time is
     * restored after timeout ms, unless a location time was written in the meantime. Example:
     * called at t=1000 with timeout 5000; if updateFields writes a time at t=3000,
     * lastShowLocationTimeCall is 3000 > 1000, so nothing happens at t=6000; otherwise the label
     * reverts then.
     */
    public void showOngoingLocationRefresh(final long timeout) {
        Log.d(TAG, "showOngoingLocationRefresh() timeout="+timeout );
        // Taken before posting, so any time written after this call counts as newer in the check
        // below.
        final long labelSwitchTime = System.currentTimeMillis();
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setChecked(timeView, AndroidTaskProvider.getString(R.string.fetching_data));
                // With a timeout of zero or less, the fetching label stays until a location time
                // is written.
                if (timeout > 0) {
                    // The Handler is created on the UI thread, so it is bound to that looper and
                    // the delayed check also runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (labelSwitchTime > lastShowLocationTimeCall) {
                                Log.d(TAG, "reset 'ongoing refresh' back to location date");
                                showLocationTime();
                            } else {
                                Log.d(TAG, "do nothing, 'ongoing refresh' is already set to a location date");
                            }
                        }
                    }, timeout);
                }
            }
        });
    }

    public void showLocationTime() {
        Log.d(TAG, "showLocationTime()");
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Prefers the position fix, falls back to the address fix, and otherwise passes
                // null, which shows "...".
                Location useLocation = positionLocation != null ? positionLocation
                        : ( addressLocation != null ? addressLocation
                        : null );
                showLocationTime(useLocation);
            }
        });
    }

    private void showLocationTime(Location location) {
        // Recorded even when location is null, so a pending revert from showOngoingLocationRefresh
        // treats the label as already replaced.
        lastShowLocationTimeCall = System.currentTimeMillis();
        if (location == null) {
            setChecked(timeView, UNKNOWN_TIME_INDICATOR);
        } else {
            setChecked(timeView, DEFAULT_TIMESTAMP_FORMAT.format(new Date(location.getTime())));
        }
    }

    /**
     * Receives the old and the new button each time setRefreshButton is called.
     */
    public interface RefreshButtonChangeListener {
        public void refreshButtonChanged(View previousRefreshButton, View refreshButton);
    }

    /**
     * The listener is called on every set, even when the view is unchanged or null.
     */
    public void setRefreshButton(View refreshButton) {
        View previous = this.refreshButton;
        this.refreshButton = refreshButton;
        if (refreshButtonChangeListener != null) {
            refreshButtonChangeListener.refreshButtonChanged(previous, this.refreshButton);
        }
    }

    protected View getRefreshButton() {
        return this.refreshButton;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    protected void addRefreshButtonChangeListener(RefreshButtonChangeListener controller) {
        this.refreshButtonChangeListener = controller;
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    public void setLatitudeView(TextView latitudeView) {
        this.latitudeView = latitudeView;
    }

    public void setLongitudeView(TextView longitudeView) {
        this.longitudeView = longitudeView;
    }

    public void setAccuracyView(TextView accuracyView) {
        this.accuracyView = accuracyView;
    }

    public void setAddressUpdateTimeView(TextView addressUpdateTimeView) {
        this.addressUpdateTimeView = addressUpdateTimeView;
    }

    /**
     * The pairing is updated before the field is assigned, because changeVisibilityCtrlView needs
     * the old view to drop its entry.
     */
    public void setAddressLine1View(TextView addressLine1View, View visibilityCtrlView) {
        changeVisibilityCtrlView(addressLine1View, this.addressLine1View, visibilityCtrlView);
        this.addressLine1View = addressLine1View;
    }

    public void setAddressLine2View(TextView addressLine2View, View visibilityCtrlView) {
        changeVisibilityCtrlView(addressLine2View, this.addressLine2View, visibilityCtrlView);
        this.addressLine2View = addressLine2View;
    }

    public void setAddressLine3View(TextView addressLine3View, View visibilityCtrlView) {
        changeVisibilityCtrlView(addressLine3View, this.addressLine3View, visibilityCtrlView);
        this.addressLine3View = addressLine3View;
    }

    public void setAddressLine4View(TextView addressLine4View, View visibilityCtrlView) {
        changeVisibilityCtrlView(addressLine4View, this.addressLine4View, visibilityCtrlView);
        this.addressLine4View = addressLine4View;
    }

    /**
     * The entry for the old view is always removed. The new view is paired only when both views
     * are non-null, so a null control view leaves the line without visibility control.
     */
    private void changeVisibilityCtrlView(TextView newAndroidTextView, TextView previousTextView, View ctrlView) {
        if (previousTextView != null) {
            visibilityControlMap.remove(previousTextView);
        }
        if (newAndroidTextView != null && ctrlView != null) {
            visibilityControlMap.put(newAndroidTextView, ctrlView);
        }
    }

    /**
     * Only the views are cleared; the stored locations remain, so a later showLocationTime() shows
     * the stored time again.
     */
    public void resetUserInterface() {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetUserInterfaceWithinThread();
            }
        });
    }

    /**
     * Runs on the caller's thread, fires the refresh button listener with null, and removes all
     * visibility pairings.
     */
    public void unsetAllViews() {
        setRefreshButton(null);
        setTimeView(null);
        setLatitudeView(null);
        setLongitudeView(null);
        setAccuracyView(null);
        setAddressUpdateTimeView(null);
        setAddressLine1View(null, null);
        setAddressLine2View(null, null);
        setAddressLine3View(null, null);
        setAddressLine4View(null, null);
    }

    /**
     * The address may be null. Both steps run in one UI runnable, so the time, coordinates and
     * address lines are refreshed together.
     */
    public void updateFields(final Location location, final Address address) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePositionInformation(location);
                updateAddressInformation(location, address);
            }
        });
    }

    private void updatePositionInformation(Location location) {
        Log.d(TAG, "updatePositionInformation(..) : "+location);
        positionLocation = location;
        showLocationTime(positionLocation);
        setChecked(latitudeView, DEFAULT_LAT_LON_FORMAT.format(positionLocation.getLatitude()));
        setChecked(longitudeView, DEFAULT_LAT_LON_FORMAT.format(positionLocation.getLongitude()));
        // Rounded to whole metres, so 12.6 gives "13 m", and anything that rounds to 0 or less,
        // such as 0.4, gives "?".
        int accuracy = Math.round(positionLocation.getAccuracy());
        String accuracyStr = accuracy > 0 ? accuracy+ " m" : "?";
        setChecked(accuracyView, accuracyStr);
    }

    private void updateAddressInformation(Location location, Address address) {
        Log.d(TAG, "updateAddressInformation(..) : "+address);
        // The update time label is emptied when a new address arrives. It shows the time of the
        // stored address fix only when this update carries no address.
        String addressTimeStr = "";
        if (address != null) {
            addressLocation = location;
            this.address = address;
            List<String> addrList = LocationInformationController.addressLinesAsList(address);
            // With fewer than four lines, the unused slots stay null and become blank, hidden
            // lines, e.g. two lines give [a, b, null, null]. With more than four, a larger array
            // is returned and only the first four are shown.
            String[] addrArray = addrList.toArray(new String[4]);
            setCheckedAddressLine(addressLine1View, addrArray[0]);
            setCheckedAddressLine(addressLine2View, addrArray[1]);

            setCheckedAddressLine(addressLine3View, addrArray[2]);
            setCheckedAddressLine(addressLine4View, addrArray[3]);
        } else if (addressLocation != null){
            addressTimeStr = DEFAULT_TIMESTAMP_FORMAT.format(new Date(addressLocation.getTime()));
        }
        setChecked(addressUpdateTimeView, addressTimeStr);
    }

    private void resetUserInterfaceWithinThread() {
        Log.d(TAG, "Clearing position information" );
        // The first address line shows "?", and the blank lines hide their control views; the
        // address update time label is not touched.
        setChecked(timeView, UNKNOWN_TIME_INDICATOR);
        setChecked(latitudeView, "?");
        setChecked(longitudeView, "?");
        setChecked(accuracyView, "?");
        setCheckedAddressLine(addressLine1View, "?");
        setCheckedAddressLine(addressLine2View, "");
        setCheckedAddressLine(addressLine3View, "");
        setCheckedAddressLine(addressLine4View, "");
    }

    /**
     * Null views are skipped, so fields that were never set or were unset are ignored.
     */
    private static void setChecked(TextView view, String str) {
        if (view != null) {
            view.setText(str);

        }
    }

    /**
     * Null is shown as an empty line. An empty line hides its paired control view, and a non-empty
     * line shows it.
     */
    private void setCheckedAddressLine(TextView view, String addrStr) {
        if (addrStr == null) {
            addrStr = "";
        }
        if (view != null ) {
            view.setText(addrStr);
            View visibilityCtrlView = visibilityControlMap.get(view);
            if (visibilityCtrlView != null) {
                visibilityCtrlView.setVisibility(addrStr.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }
}
