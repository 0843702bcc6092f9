/*
 * Gets the device location and shows it. A chain of OptionalCallback continuations first checks
 * permission, asking for fine location and falling back to coarse. It then checks the location
 * settings, offering the user a way to resolve them, and finally starts periodic fused-provider
 * updates. Each received location, reverse-geocoded into an Address when that is enabled, goes to
 * the LocationFieldsController on the UI thread and to registered listeners on a pool thread.
 * Permission and settings outcomes are kept in boolean flags, so later retrieval calls do not ask
 * again. Only a refresh-button click clears these flags.
 */
package com.beltavio.android.lbs.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.ProxyActivity;
import com.beltavio.android.lbs.R;
import com.beltavio.android.permission.PermissionRequestActivity;
import com.beltavio.android.permission.PermissionRequestUtil;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * controls the retrieval of the device location:
 * <ul>
 * <li>getting location from {@link FusedLocationProviderClient#getLastLocation()} therefore permission of user is
 * required and device should have at least one location provider enabled/switched on</li>
 * <li>optional reverse geocoding</li>
 * <li>updates location with help of {@link LocationCallback#onLocationResult(LocationResult)}</li>
 * </ul>
 */
public class LocationInformationController implements LocationFieldsController.RefreshButtonChangeListener {

    /**
     * Log tag for every message of this class, including those logged by OptionalCallback.NULL and
     * by the logIfNull placeholders.
     */
    private static final String TAG = "LocationInformationController";

    /**
     * request code for requesting user to activate the location service (for example GPS receiver activation) see
     * {@link ResolvableApiException}
     */
    private static final int ASK_FOR_LOCATION_ACTIVATION_REQUEST_CODE = AndroidTaskProvider
                    .getUniqueActivityRequestCode();

    /**
     * request code for requesting user to activate the {@link Manifest.permission#ACCESS_FINE_LOCATION} permission (if
     * still denied or revoked by the user)
     */
    private static final int ASK_FOR_FINE_LOCATION_PERMISSION_REQUEST_CODE = AndroidTaskProvider
                    .getUniqueActivityRequestCode();
    /**
     * request code for requesting user to activate the {@link Manifest.permission#ACCESS_COARSE_LOCATION} permission
     * (if still denied or revoked by the user)
     */
    private static final int ASK_FOR_COARSE_LOCATION_PERMISSION_REQUEST_CODE = AndroidTaskProvider
                    .getUniqueActivityRequestCode();

    /**
     * Minimum time the ongoing-refresh label stays up. updateInformation holds the field update
     * back by this amount minus the time elapsed since locationRefreshStartTime, so a fast
     * geocoding result does not make the label flicker.
     */
    private static final long MIN_ONGOING_REFRESH_LABEL_VISIBILITY_DURATION = CompCtrl.secToMillis(1.5);

    /**
     * Passed to uiFieldsCtrl.showOngoingLocationRefresh each time the refresh indicator is shown,
     * as the longest time the label may stay visible.
     */
    private static final long MAX_ONGOING_REFRESH_LABEL_VISIBILITY_DURATION = CompCtrl.secToMillis(10);

    /**
     * time between consecutive updates in milli seconds.
     */
    public static final long DEFAULT_UPDATE_INTERVAL = CompCtrl.secToMillis(60.0);

    /**
     * Volatile because it is written by showOngoingLocationRefresh and read inside a runnable on
     * the UI thread. It stays 0 until the first reverse geocoding. With 0, the elapsed time is the
     * whole epoch time, so the computed delay is negative and the field update is not held back.
     */
    private volatile long locationRefreshStartTime = 0;
    /**
     * Supplies the Activity for permission checks, dialogs and geocoding. It also starts
     * activities for results with per-call return handlers.
     */
    private final ProxyActivity proxyActivity;
    private final LocationFieldsController uiFieldsCtrl;
    /**
     * Read by updateLocation to choose between a Geocoder lookup on a pool thread and a direct
     * update with a null address.
     */
    private boolean reverseGeocodingEnabled = false;
    private LocationRequest checkedSettingsRequest = null;
    /**
     * The one callback this class has registered with locationClient. startLocationUpdates
     * replaces it only after stopLocationUpdates removes the old one, and both methods are
     * synchronized, so at most one registration is active.
     */
    private LocationCallback activeLocationCallback = null;
    /**
     * client that allows to request the current location
     */
    private final FusedLocationProviderClient locationClient;
    /**
     * Written by updateInformation before the UI work is posted, so getLastLocation may return a
     * value the fields do not show yet.
     */
    private Location lastLocation = null;
    private Address lastAddress = null;
    /**
     * Set when the user declines the location-settings resolution dialog. While set,
     * checkLocationSettings fails at once instead of showing the dialog again, and
     * startLocationRetrieval returns false. Only refreshButtonClicked clears it.
     */
    private boolean userDeniedLocationServiceActivation = false;
    /**
     * Set after a denied fine-location request. While set, checkPermission asks for coarse
     * location instead. Together with the coarse flag, it makes startLocationRetrieval stop
     * prompting.
     */
    private boolean fineLocationPermissionDenied = false;
    private boolean coarseLocationPermissionDenied = false;
    /**
     * True only after a coarse request was denied without real user interaction, meaning no
     * permission dialog was actually shown. refreshButtonClicked then shows the
     * suppressed-permission dialog instead of asking again.
     */
    private boolean lastPermissionDeniedWithoutUserInteraction = false;
    /**
     * Makes refresh clicks alternate while permission stays silently denied. The click that opened
     * the suppressed-permission dialog sets it, so the next click tries the normal request again.
     */
    private boolean lastRefreshClickOpenedAppSettings = false;
    /**
     * Text for the rationale dialog shown before the first fine-location request. When it is null,
     * no dialog is shown and the permission is requested directly.
     */
    private final String usageRational;
    /**
     * Re-entry guard for startLocationRetrieval. It is set when a chain starts and cleared by the
     * resetOngoing callback. That callback runs when the update request succeeds or when any
     * failure continuation runs.
     */
    private volatile boolean startLocationRetrievalOngoing = false;
    
    /**
     * Holds the LocationControllerListeners. updateInformation notifies them from a pool thread.
     */
    private final ListenerManager listenerManager = new ListenerManager();

    /**
     * 
     * @param uiFieldsCtrl
     *            shows the location data and provides the refresh button
     * @param enableReverseGeocoding
     *            if true, an address is looked up for each location
     * @param usageRational
     *            message shown before the permission request, may be null
     */
    public LocationInformationController(ProxyActivity proxyActivity,
                    LocationFieldsController uiFieldsCtrl,
                    boolean enableReverseGeocoding, String usageRational) {
        this.proxyActivity = proxyActivity;
        this.uiFieldsCtrl = uiFieldsCtrl;
        this.reverseGeocodingEnabled = enableReverseGeocoding;
        this.usageRational = usageRational;
        // The fused client is bound to the activity once and used for both getLastLocation and the
        // periodic update requests.
        this.locationClient = LocationServices
                        .getFusedLocationProviderClient(proxyActivity.asActivity());
        // The controller registers itself for button swaps, then wires the button that already
        // exists by treating it as a change from null. A button created before this constructor
        // therefore also triggers refreshButtonClicked.
        uiFieldsCtrl.addRefreshButtonChangeListener(this);
        refreshButtonChanged(null, uiFieldsCtrl.getRefreshButton());
        Log.d(TAG, "LocationInformationController created");
    }

    public LocationFieldsController getLocationFieldsController() {
        return uiFieldsCtrl;
    }
    

    /**
     * Listeners receive every location published by updateInformation, with the Address or null,
     * on a pool thread.
     */
    public boolean addListener(LocationControllerListener listener){
        return listenerManager.add(listener);
    }
    
    public boolean removeListener(LocationControllerListener listener){
        return listenerManager.remove(listener);
    }

    /**
     * Returns true when a retrieval chain was started or is already running. It returns false when
     * the user declined settings activation before, or when a previously denied permission is
     * still missing. The caller's callback is used only as a failure notification: it runs when
     * permission, settings or the update request fail, never on success.
     */
    public synchronized boolean startLocationRetrieval(final OptionalCallback callback) {// NOSONAR: complexity!
        Log.d(TAG, "startLocationRetrieval(..)");
        boolean result;
        // A second call while a chain is in flight starts nothing, and its callback is never run.
        if (startLocationRetrievalOngoing) {
            Log.d(TAG, "start location retrieval in process, return immediately from startLocationRetrieval(..)");
            result = true;
        } else {
            startLocationRetrievalOngoing = true;
            // Success continuation of the update request, and also the last step of every failure
            // continuation, so the guard is released on both outcomes.
            final OptionalCallback resetOngoing = new OptionalCallback() {
                
                @Override
                public void run() {
                    startLocationRetrievalOngoing = false;
                }
            };
            // The caller's callback runs first, then the guard is cleared. A caller that restarts
            // retrieval from its callback is therefore still rejected by the guard.
            final OptionalCallback onFailureInternal = OptionalCallback.createCombined(callback, resetOngoing);
            final boolean locationPermissionGranted = isLocationPermissionGranted(proxyActivity);
            final LocationRequest locationRequest = getLocationRequest();
            // The chain run once permission exists: check settings and offer resolution (true),
            // then start updates. Update success only clears the guard; update failure also
            // notifies the caller.
            final OptionalCallback onPermissionGranted = getCheckLocationSettingsAsCallback(locationRequest,
                            getStartLocationUpdatesAsCallback(locationRequest, resetOngoing, onFailureInternal),
                            onFailureInternal, true);
            // A false result does not stop the chain. Because the flag is still set,
            // checkLocationSettings will not offer resolution again, so unsatisfied settings go
            // straight to onFailureInternal.
            if (userDeniedLocationServiceActivation) {
                result = false;
                Log.d(TAG, "location failure: user denied location service activation");
            } else {
                result = true;
            }
            // After an earlier denial the user is not prompted again. If either permission has
            // since been granted, for example in app settings, the chain runs. Otherwise only the
            // guard is cleared, the caller's callback is not run, and false is returned.
            if (fineLocationPermissionDenied || coarseLocationPermissionDenied) {
                final String lastPerms = "(fineLocationDenied="
                                + (fineLocationPermissionDenied)
                                + ", coarseLocationPermissionDenied="
                                + coarseLocationPermissionDenied + ")";
                if (locationPermissionGranted) {
                    Log.d(TAG, "location permission granted " + lastPerms);
                    onPermissionGranted.run();
                } else {
                    Log.d(TAG, "location failure " + lastPerms);
                    result = false;
                    resetOngoing.run();
                }
            } else {
                // With no earlier denial, only fine location counts as granted here. An app
                // holding just coarse location still goes through checkPermission, which then
                // requests fine location.
                if (PermissionRequestUtil.isPermissionGranted(proxyActivity.asActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                    onPermissionGranted.run();
                } else {
                    final boolean shouldShowRat = PermissionRequestUtil.shouldShowRequestPermissionRationale(
                                    proxyActivity.asActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION, true);
                    // The rationale dialog appears only when a message exists and
                    // PermissionRequestUtil says a rationale is due. Its positive button continues
                    // into checkPermission; cancelling runs onFailureInternal.
                    if (usageRational != null && shouldShowRat) {
                        // ask first why we need the location!
                        final OptionalCallback showRationalAndPermissionRequest = new OptionalCallback() {
                            @Override
                            public void run() {
                                checkPermission(onPermissionGranted, onFailureInternal);
                            }
                        };
                        Log.d(TAG, "show usage message before calling checkPermission(..)");
                        showInitialMessageDialog(usageRational, showRationalAndPermissionRequest,
                                    onFailureInternal);
                    } else {
                        Log.d(TAG, "checkPermission(..) directly");
                        checkPermission(onPermissionGranted, onFailureInternal);
                    }
                
                }
            }
        }
        return result;
    }

    /**
     * Only removes the active location callback. The retrieval guard and the denial flags keep
     * their values.
     */
    public void stopLocationRetrieval() {
        stopLocationUpdates();
    }

    @Override
    public void refreshButtonChanged(View oldButton, View newButton) {
        if (newButton != null) {
            newButton.setClickable(true);
            newButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshButtonClicked();
                }
            });
        }
    }

    /**
     * Runs a fresh retrieval unless permission is missing, the last coarse denial was silent, and
     * the previous click did not already open the settings dialog. Example with permission
     * silently denied: the first click shows the dialog and sets
     * lastRefreshClickOpenedAppSettings. The second click retries the request and clears the flag.
     * If that retry is denied silently again, the third click shows the dialog again.
     */
    private void refreshButtonClicked() {
        Log.d(TAG, "refreshButtonClicked() ");
        if (isLocationPermissionGranted(proxyActivity) || !lastPermissionDeniedWithoutUserInteraction
                        || lastRefreshClickOpenedAppSettings) {
            // An explicit click clears the sticky denials, so checkPermission starts with fine
            // location again and checkLocationSettings may offer the resolution dialog again.
            lastRefreshClickOpenedAppSettings = false;
            fineLocationPermissionDenied = false;
            coarseLocationPermissionDenied = false;
            userDeniedLocationServiceActivation = false;
            uiFieldsCtrl.showOngoingLocationRefresh(MAX_ONGOING_REFRESH_LABEL_VISIBILITY_DURATION);
            // A single callback handles all three failure cases and just puts the time display
            // back in place of the ongoing-refresh label.
            final OptionalCallback onFailureInternal = new OptionalCallback() {
                
                @Override
                public void run() {
                    uiFieldsCtrl.showLocationTime();
                }
            };
            // This path skips the retrieval guard and the rationale dialog. Update success is null
            // here, so logIfNull substitutes a logging callback.
            tryToActivateLocationUpdates(onFailureInternal, onFailureInternal, onFailureInternal);
        } else {
            // The dialog is built for fine location, the permission checkPermission asks for
            // first. The runnable that shows it is run on the UI thread.
            final Runnable dialog = PermissionRequestUtil.createPermissionRequestSuppressedDialog(
                            proxyActivity.asActivity(), Manifest.permission.ACCESS_FINE_LOCATION, null);
            lastRefreshClickOpenedAppSettings = true;
            AndroidTaskProvider.runOnUiThread(dialog);
        }
    }

    private void showInitialMessageDialog(final String message, final OptionalCallback onOk,
                    final OptionalCallback onCancel) {
        // The dialog is built on the calling thread; only show() is posted to the UI thread, since
        // a window may only be shown there.
        final AlertDialog.Builder alertBuilder = AndroidTaskProvider.getAlertBuilder(proxyActivity.asActivity());
        alertBuilder.setTitle(R.string.use_device_location);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.use_location,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onOk.run();
                            }
                        });
        alertBuilder.setNegativeButton(com.beltavio.android.backend.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCancel.run();
                            }
                        });
        // Back press or touch outside cancels the dialog and leads to the same failure
        // continuation as the negative button. So pressing either button or cancelling runs
        // exactly one of the two callbacks.
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCancel.run();
            }
        });
        final AlertDialog dialog = alertBuilder.create();
        final Runnable showDialog = new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        };
        proxyActivity.asActivity().runOnUiThread(showDialog);
    }

    /**
     * True if either coarse or fine location is granted; coarse alone is enough for this check.
     */
    private static boolean isLocationPermissionGranted(ProxyActivity activity) {
        final Activity act = activity.asActivity();
        final boolean checkCoarse = PermissionRequestUtil.isPermissionGranted(act,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean checkFine = PermissionRequestUtil.isPermissionGranted(act,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        return checkCoarse || checkFine;
    }

    private void tryToActivateLocationUpdates(final OptionalCallback permissionDenied,
                    final OptionalCallback locationProviderDeactivated,
                    final OptionalCallback locationProviderActivationFailed) {
        // Unlike startLocationRetrieval, this goes straight to checkPermission without a rationale
        // dialog. Permission denial, settings failure and update failure each get their own
        // continuation.
        final LocationRequest locationRequest = getLocationRequest();
        final OptionalCallback onPermissionGranted = getCheckLocationSettingsAsCallback(locationRequest,
                        getStartLocationUpdatesAsCallback(locationRequest, null, locationProviderActivationFailed),
                        locationProviderDeactivated, true);
        checkPermission(onPermissionGranted, permissionDenied);
    }

    // ////////////////////////////////////////////////////////////
    // android M permission methods
    // ////////////////////////////////////////////////////////////
    private void checkPermission(OptionalCallback permissionGranted,
                    OptionalCallback permissionDenied) {
        // Fine location alone counts as granted. Once fine has been denied, the coarse request is
        // made instead, so the user is not asked twice for fine location in one chain.
        Log.d(TAG, "checkPermission(..)");
        if (PermissionRequestUtil.isPermissionGranted(proxyActivity.asActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d(TAG, "permission already granted: " + Manifest.permission.ACCESS_FINE_LOCATION);
            permissionGranted.run();
        } else {
            Log.d(TAG, "permission NOT yet granted: " + Manifest.permission.ACCESS_FINE_LOCATION);
            if (fineLocationPermissionDenied) {
                requestCoarseLocationAccess(permissionGranted, permissionDenied);
            } else {
                requestFineLocationAccess(permissionGranted, permissionDenied);
            }
        }
    }

    private void requestFineLocationAccess(final OptionalCallback permissionGranted,
                    final OptionalCallback permissionDenied) {
        Log.d(TAG, "requestFineLocationAccess(..)");
        // Launches PermissionRequestActivity for fine location. The anonymous handler turns its
        // result into exactly one of the two continuations, or hands that choice on to a coarse
        // request.
        final Intent permRequestintent = PermissionRequestActivity.createIntent(proxyActivity.asActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION, null, null, false, null, null, false);
        final ActivityReturnHandler returnHandler = new ActivityReturnHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                // Starts as permissionDenied, so a non-OK result, such as a cancelled activity,
                // falls through to the denial path.
                OptionalCallback callback = permissionDenied;
                if (resultCode == Activity.RESULT_OK) {
                    final boolean granted = intent.getBooleanExtra(
                                    PermissionRequestActivity.Extra.PERMISSION_GRANTED.name, false);
                    final boolean realUiInteraction = intent.getBooleanExtra(
                                    PermissionRequestActivity.Extra.REAL_USER_INTERACTION_HAPPENED.name, false);
                    final String tuiState = (realUiInteraction ? "WITH" : "WITHOUT") + " user interaction";
                    Log.d(TAG, "PermissionRequestActivity returned with RESULT_OK for fine location, "
                                    + "permissionGranted=" + granted + " "
                                    + tuiState);
                    // A grant clears every denial flag, so later calls and refresh clicks behave
                    // as on first use.
                    if (granted) {
                        fineLocationPermissionDenied = false;
                        coarseLocationPermissionDenied = false;
                        lastPermissionDeniedWithoutUserInteraction = false;
                        callback = permissionGranted;
                    } else {
                        fineLocationPermissionDenied = true;
                        final boolean anyLocationPermissionGranted = isLocationPermissionGranted(proxyActivity);
                        Log.d(TAG, "any location permission granted: " + anyLocationPermissionGranted);
                        // Fine was refused but coarse is already held. The chain continues with
                        // coarse accuracy, while the fine flag routes later checks to coarse
                        // requests.
                        if (anyLocationPermissionGranted) {
                            callback = permissionGranted;
                        } else {
                            // The user actively refused, so the silent-denial flag is cleared and
                            // the refresh button will ask again instead of opening the settings
                            // dialog.
                            if (realUiInteraction) {
                                lastPermissionDeniedWithoutUserInteraction = false;
                                callback = permissionDenied;
                            } else {
                                // No dialog was shown for fine location, so coarse location is
                                // tried. NULL stops this handler from also running a continuation;
                                // the coarse handler runs permissionGranted or permissionDenied
                                // exactly once.
                                callback = OptionalCallback.NULL;
                                requestCoarseLocationAccess(permissionGranted,
                                                permissionDenied);
                            }
                        }
                    }
                } else {
                    // The error flag is only logged; callback keeps its initial value,
                    // permissionDenied.
                    final boolean errorOccurred = intent.getBooleanExtra(
                                    PermissionRequestActivity.Extra.ERROR_OCCURRED.name, false);
                    Log.d(TAG, "PermissionRequestActivity returned RESULT_CANCELED, errorOccured=" + errorOccurred);
                }
                callback.run();
            }
        };
        Log.d(TAG, "permission NOT yet granted, start PermissionRequestActivity for permission: "
                        + Manifest.permission.ACCESS_FINE_LOCATION);
        proxyActivity.startActivityForResult(permRequestintent,
                        ASK_FOR_FINE_LOCATION_PERMISSION_REQUEST_CODE, returnHandler);
    }

    private void requestCoarseLocationAccess(final OptionalCallback permissionGranted,
                    final OptionalCallback permissionDenied) {
        Log.d(TAG, "requestCoarseLocationAccess(..)");
        // Same launch as for fine location, but for coarse location. A denial here ends the chain,
        // because no further permission is tried.
        final Intent permRequestintent = PermissionRequestActivity.createIntent(proxyActivity.asActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION, null, null, false, null, null, true);
        System.currentTimeMillis();
        final ActivityReturnHandler returnHandler = new ActivityReturnHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                OptionalCallback callback;
                // Every branch sets callback, so exactly one continuation runs for each returned
                // result.
                if (resultCode == Activity.RESULT_OK) {
                    final boolean granted = intent.getBooleanExtra(
                                    PermissionRequestActivity.Extra.PERMISSION_GRANTED.name, false);
                    final boolean realUiInteraction = intent.getBooleanExtra(
                                    PermissionRequestActivity.Extra.REAL_USER_INTERACTION_HAPPENED.name, false);
                    final String tuiState = (realUiInteraction ? "WITH" : "WITHOUT") + " user interaction";
                    Log.d(TAG, "PermissionRequestActivity returned with RESULT_OK for coarse location, "
                                    + "permissionGranted=" + granted + " "
                                    + tuiState);
                    if (granted) {
                        callback = permissionGranted;
                        coarseLocationPermissionDenied = false;
                        lastPermissionDeniedWithoutUserInteraction = false;
                    } else {
                        callback = permissionDenied;
                        coarseLocationPermissionDenied = true;
                        // The only place this flag becomes true: a coarse denial without real user
                        // interaction. refreshButtonClicked relies on it to show the
                        // suppressed-permission dialog.
                        lastPermissionDeniedWithoutUserInteraction = !realUiInteraction;
                    }
                } else {
                    final boolean errorOccurred = intent.getBooleanExtra(
                                    PermissionRequestActivity.Extra.ERROR_OCCURRED.name, false);
                    callback = permissionDenied;
                    Log.d(TAG, "PermissionRequestActivity returned with RESULT_CANCELED, errorOccurred="
                                    + errorOccurred);
                }
                callback.run();
            }
        };
        Log.d(TAG, "permission NOT yet granted, start PermissionRequestActivity for permission: "
                        + Manifest.permission.ACCESS_COARSE_LOCATION);
        proxyActivity.startActivityForResult(permRequestintent,
                        ASK_FOR_COARSE_LOCATION_PERMISSION_REQUEST_CODE, returnHandler);
    }

    private void checkLocationSettings(LocationRequest request, final OptionalCallback onSuccess,
                    final OptionalCallback onFailure, final boolean tryToResolveOnFailure) {
        Log.d(TAG, "checkLocationSettings(..)");
        // The settings check covers just the single request that will later be passed to
        // requestLocationUpdates, so success means that request can be served.
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        final SettingsClient client = LocationServices.getSettingsClient(proxyActivity.asActivity());
        final Task<LocationSettingsResponse> settingTask = client.checkLocationSettings(builder
                        .build());
        Log.d(TAG, "client.checkLocationSettings(..) called...");
        settingTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d(TAG, "onSuccess of checkLocationSettings, state="
                                + locationSettingsResponse.getLocationSettingsStates());
                onSuccess.run();
            }
        });
        settingTask.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "onFailure of checkLocationSettings, "
                                + "(tryToResolveOnFailure=" + tryToResolveOnFailure + "): " + e.toString());
                // Resolution is tried only when the caller allows it, the user has not declined it
                // earlier, and the failure is a ResolvableApiException. Every other failure goes
                // straight to onFailure.
                if (tryToResolveOnFailure && !userDeniedLocationServiceActivation
                                && e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    final ResolvableApiException resolvable = (ResolvableApiException)e;
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // the result is handled by the registered result handler.
                        proxyActivity.registerOnResultHandler(ASK_FOR_LOCATION_ACTIVATION_REQUEST_CODE,
                                        new ActivityReturnHandler() {
                                            @Override
                                            public void onActivityResult(int requestCode,
                                                            int resultCode, Intent data) {
                                                Log.d(TAG, "activity returned from resolving ResolvableApiException on "
                                                                + "checkLocationSettings(..) failure");
                                                // A confirmed resolution continues the chain as if
                                                // the settings check had passed, which starts the
                                                // updates.
                                                if (resultCode == Activity.RESULT_OK) {
                                                    onSuccess.run();
                                                } else {
                                                    // Remembered so that later failed checks skip the
                                                    // dialog and startLocationRetrieval reports false
                                                    // until a refresh click clears it.
                                                    userDeniedLocationServiceActivation = true;
                                                    onFailure.run();
                                                }
                                            }
                                        });
                        Log.d(TAG, "startResolutionForResult(..)");
                        resolvable.startResolutionForResult(proxyActivity.asActivity(),
                                        ASK_FOR_LOCATION_ACTIVATION_REQUEST_CODE);// NOSONAR
                    } catch (IntentSender.SendIntentException e2) {
                        Log.e(TAG, "could not start resolving location settings failure",
                                        e2);
                        // If the resolution intent cannot be sent, this counts as a settings
                        // failure, so the chain still ends in a continuation.
                        onFailure.run();
                    }
                } else {
                    Log.d(TAG, "do not try to resolve, tryToResolveOnFailure=" + tryToResolveOnFailure
                                    + " userDeniedLocationServiceActivation="
                                    + userDeniedLocationServiceActivation);
                    onFailure.run();
                }
            }
        });
    }

    /**
     * start reverse-geocoding for location or only view the location data
     * 
     * @param location
     *            the new location
     */
    private void updateLocation(final Location location) {
        // The geocoding path runs on a pool thread and starts its own refresh indicator. Without
        // geocoding, the location is published at once with a null address.
        Log.d(TAG, "updateLocation(..): " + location);
        if (reverseGeocodingEnabled) {
            startReverseGeocoding(location);
        } else {
            updateInformation(location, (Address)null);
        }
    }

    /**
     * start requesting periodic device locations.
     * 
     * @param onSuccess
     *            run when the update request was successful
     * @param onFailure
     *            run when the update request failed
     */
    private synchronized void startLocationUpdates(LocationRequest request,
                    final OptionalCallback onSuccess, final OptionalCallback onFailure) {
        // Stopping first keeps a single registered callback, so repeated starts do not pile up
        // callbacks. The indicator is shown through uiFieldsCtrl directly, so
        // locationRefreshStartTime is not reset here.
        Log.d(TAG, "startLocationUpdates(..)...");
        stopLocationUpdates(); // if we have already a requested location, keep only the latest
        try {
            uiFieldsCtrl.showOngoingLocationRefresh(MAX_ONGOING_REFRESH_LABEL_VISIBILITY_DURATION);
            activeLocationCallback = createLocationCallback();
            // Results and availability changes are delivered on the main looper. Each one goes
            // into updateLocation, or into updateWithLastSystemLocation when location becomes
            // available.
            final Task<Void> task = locationClient.requestLocationUpdates(request,
                            activeLocationCallback,
                            Looper.getMainLooper());
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w(TAG, "location update request failed", e);
                    onFailure.run();
                }
            });
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "location update request successful");
                    onSuccess.run();
                }
            });
        } catch (SecurityException e) {
            onFailure.run();
            Log.w(TAG, "permission settings changed? location update request failed", e);
        }
    }

    /**
     * stops periodic requesting of location data calculated from GPS, WIFI, ...
     */
    private synchronized void stopLocationUpdates() {
        // Safe to call repeatedly: after the first removal the field is null and later calls do
        // nothing.
        if (activeLocationCallback != null) {
            Log.d(TAG, "stopLocationUpdates() remove location callback");
            locationClient.removeLocationUpdates(activeLocationCallback);
            activeLocationCallback = null;
        }
    }

    /**
     * start requesting the last location that was calculated by the system.
     */
    public void updateWithLastSystemLocation() {
        // Here we ask for the last location (can be null if no location was queried before!)
        // and update the UI with this location.
        checkPermission(new OptionalCallback() {
            // Goes through checkPermission directly, so a missing fine permission can launch
            // PermissionRequestActivity even from the availability callback. A denial is only
            // logged at INFO level.
            @Override
            public void run() {
                // we have (got) the permission
                try {
                    final Task<Location> locationTask = locationClient.getLastLocation();
                    locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Log.d(TAG, "getLastLocation() task was successful, location=" + location);
                            // A null result is skipped, so lastLocation and the fields keep their
                            // previous values.
                            if (location != null) {
                                updateLocation(location);
                            }
                        }
                    });
                    // A failed lookup is only logged; no continuation or UI reset follows.
                    locationTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "getLastLocation() task failed", e);
                        }
                    });
                    locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Log.d(TAG, "getLastLocation() task completed, isSuccessful="
                                            + task.isSuccessful());
                        }
                    });
                } catch (SecurityException e) {
                    Log.e(TAG, "should never happen as permission check was successful", e);
                }
            }
        }, OptionalCallback.createLogOnRun(TAG, "no permission to call getLastLocation()", Log.INFO));
    }

    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the newest location of a batch is published; earlier fixes in the same
                // result are counted in the log and otherwise dropped.
                if (locationResult == null) {
                    Log.i(TAG, "onLocationResult(..) called without result (=null)");
                } else {
                    final List<Location> locations = locationResult.getLocations();
                    Log.d(TAG, "onLocationResult(..) with " + locations.size() + " location(s)");
                    Location loc = locationResult.getLastLocation();
                    updateLocation(loc);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                final boolean availability = locationAvailability.isLocationAvailable();
                Log.i(TAG, "location availability changed, isAvailable=" + availability);
                // When location becomes available again, the system's last known location is
                // published right away instead of waiting up to DEFAULT_UPDATE_INTERVAL for the
                // next update. Loss of availability is only logged.
                if (availability) {
                    updateWithLastSystemLocation();
                }
            }
        };
    }

    /**
     * Null when reverse geocoding is off, failed, or found no address, and before any location has
     * arrived.
     */
    public Address getLastAddress() {
        return lastAddress;
    }

    public String getLastAddressLines(final String lineSeparator) {
        // The field is read once into a local, so an update in between cannot make the null check
        // and the use see different objects. Example: street "Main", number "5", postal code
        // "1010", locality "Town", no country, with separator ", " gives "Main 5, 1010 Town".
        final Address lastAddress = this.lastAddress;
        return lastAddress != null ? concatenateAddressLines(addressLinesAsList(lastAddress),
                        lineSeparator, false) : null;
    }
    
    public Location getLastLocation() {
        return lastLocation;
    }

    private void updateInformation(final Location location, final Address address) {
        // Both fields are stored on the calling thread before any UI work, so getters already
        // return the new pair.
        this.lastLocation = location;
        this.lastAddress = address;
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The elapsed time is clamped at zero against clock steps. Example with a 1500 ms
                // minimum: a refresh started 400 ms ago delays the field update by 1100 ms; one
                // started 2000 ms ago gets a negative delay and updates at once.
                long time = System.currentTimeMillis() - locationRefreshStartTime;
                time = Math.max(0, time);
                // wait that the waiting time is visible to the user
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiFieldsCtrl.updateFields(location, address);
                    }
                }, MIN_ONGOING_REFRESH_LABEL_VISIBILITY_DURATION - time);
                // Listeners are notified at once on a pool thread, without the display delay, so
                // they may see new data before the fields show it.
                AndroidTaskProvider.executeWithPoolThread(new Runnable() {
                    @Override
                    public void run() {
                        listenerManager.locationDataChanged(location, address);
                    }
                });
            }
        });
    }

    private void showOngoingLocationRefresh() {
        // Setting the start time before the indicator appears gives updateInformation the
        // reference point for its minimum-visibility delay.
        locationRefreshStartTime = System.currentTimeMillis();
        uiFieldsCtrl.showOngoingLocationRefresh(MAX_ONGOING_REFRESH_LABEL_VISIBILITY_DURATION);
    }

    private void startReverseGeocoding(final Location location) {
        Log.d(TAG, "startReverseGeocoding() ...");
        showOngoingLocationRefresh();
        // Geocoder.getFromLocation blocks on lookup, so it runs on a pool thread.
        // updateInformation then posts the UI work back itself.
        AndroidTaskProvider.executeWithPoolThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "reverse geocoding on pool thread starting...");
                Address address = null;
                try {
                    Geocoder geocoder = new Geocoder(proxyActivity.asActivity());
                    // At most one result is requested. A null or empty list, or an IOException,
                    // leaves the address null, but the location is still published.
                    List<Address> addressList = geocoder.getFromLocation(location.getLatitude(),
                                    location.getLongitude(), 1);
                    // Only retrieve first address.
                    if (addressList != null && addressList.size() > 0) {
                        address = addressList.get(0);
                    }
                    Log.d(TAG, "reverse geocoding completed");
                } catch (IOException ioException) {
                    Log.e(TAG, "Error fetching geocoding data", ioException);
                }
                updateInformation(location, address);
            }
        });
    }

    private LocationRequest getLocationRequest() {
        // Returns the stored checkedSettingsRequest when one is set; otherwise a new high-accuracy
        // request with DEFAULT_UPDATE_INTERVAL is built on each call.
        LocationRequest result = checkedSettingsRequest;
        if (result == null) {
            result = LocationRequest.create();
            result.setInterval(DEFAULT_UPDATE_INTERVAL);
            // requests a location as exact as possible
            result.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return result;
    }

    /**
     * Builds up to three lines: street with house number, postal code with locality, and country.
     * Missing parts become empty strings, and each joined line is trimmed. A blank line is
     * omitted. Example: no street and house number "12" gives " 12", trimmed to "12".
     */
    public static ArrayList<String> addressLinesAsList(Address address) {
        final ArrayList<String> result = new ArrayList<>();
        // If there's a street address, add it.
        String streetAddressLine = "";
        streetAddressLine += (address.getThoroughfare() == null) ? "" : address
                        .getThoroughfare();
        streetAddressLine += " " + ((address.getSubThoroughfare() == null) ? "" : address
                        .getSubThoroughfare());
        if (!streetAddressLine.trim().isEmpty()) {
            result.add(streetAddressLine.trim());
        }

        // Locality is usually a city.
        String city = "";
        // Postal code and locality are joined with a space before trimming. Postal code "1010"
        // with no locality gives "1010 ", stored as "1010".
        city += (address.getPostalCode() == null) ? "" : address.getPostalCode();
        city += " " + ((address.getLocality() == null) ? "" : address.getLocality());
        if (!city.trim().isEmpty()) {
            result.add(city.trim());
        }
        // The country of the address.
        String country = (address.getCountryName() == null) ? "" : address.getCountryName();
        if (!country.trim().isEmpty()) {
            result.add(country.trim());
        }
        return result;
    }

    /**
     * concatenates the given <code>lines</code> using <code>lineSeparator</code> as line separator (may be e.g. ", "
     * or "\n").
     * 
     * @param lines
     *            to concatenate
     * @param lineSeparator
     *            between the lines
     * @param includeEmptyLines
     *            if false, empty lines are skipped
     * @return the concatenated lines without a trailing separator
     */
    public static String concatenateAddressLines(List<String> lines, final String lineSeparator, boolean includeEmptyLines) {
        final StringBuilder resultBuilder = new StringBuilder();
        for (String line : lines) {
            if (includeEmptyLines || line.length() > 0) {
                resultBuilder.append(line);
                resultBuilder.append(lineSeparator);
            }
        }
        // Each kept line adds a trailing separator, and the last one is removed here. Example:
        // lines "a", "", "b" with ", " and empty lines skipped give "a, b, ", cut to "a, b". With
        // nothing appended, Math.max keeps the length at 0 and the result is "".
        resultBuilder.setLength(Math.max(0, resultBuilder.length() - lineSeparator.length()));
        return resultBuilder.toString();
    }

    private OptionalCallback getStartLocationUpdatesAsCallback(final LocationRequest request,
                    final OptionalCallback onSuccess, final OptionalCallback onFailure) {
        // A null continuation is replaced by a callback that only logs, so startLocationUpdates
        // never receives null.
        final OptionalCallback usedOnSuccess = OptionalCallback.logIfNull(onSuccess, TAG,
                        "checkLocationSettings successfull", Log.DEBUG);
        final OptionalCallback usedOnFailure = OptionalCallback.logIfNull(onFailure, TAG,
                        "checkLocationSettings failed", Log.INFO);
        final OptionalCallback onPermissionGranted = new OptionalCallback() {
            @Override
            public void run() {
                // The request is fixed when the chain is built, so the settings check and the
                // update request use the same LocationRequest.
                startLocationUpdates(request, usedOnSuccess, usedOnFailure);
            }
        };
        return onPermissionGranted;
    }

    private OptionalCallback getCheckLocationSettingsAsCallback(
                    final LocationRequest request,
                    final OptionalCallback onSuccess, final OptionalCallback onFailure,
                    final boolean tryResolveOnFailure) {
        // The returned callback only runs the settings check when invoked; it is used as the
        // permission-granted continuation.
        final OptionalCallback usedOnSuccess = OptionalCallback.logIfNull(onSuccess, TAG,
                        "checkLocationSettings successfull", Log.DEBUG);
        final OptionalCallback usedOnFailure = OptionalCallback.logIfNull(onFailure, TAG,
                        "checkLocationSettings failed", Log.INFO);
        final OptionalCallback onPermissionGranted = new OptionalCallback() {
            @Override
            public void run() {
                checkLocationSettings(request, usedOnSuccess, usedOnFailure, tryResolveOnFailure);
            }
        };
        return onPermissionGranted;
    }

    /**
     * Continuation type for the asynchronous permission, settings and update steps.
     */
    public static abstract class OptionalCallback {
        /**
         * Shared no-op continuation that only logs. It is used where a branch must not run a
         * continuation itself, such as a fine denial handed on to a coarse request.
         */
        public static final OptionalCallback NULL = new OptionalCallback() {
            @Override
            public final void run() {
                Log.d(TAG, "OptionalCallback.NULL called");
            }
        };

        /**
         * @param optionalCallback
         *            might be null
         * @return optionalCallback itself if not null or {@link #NULL}
         */
        public static OptionalCallback neverNull(OptionalCallback optionalCallback) {
            return optionalCallback == null ? NULL : optionalCallback;
        }

        /**
         * Unlike neverNull, this substitutes a callback that logs the given message at the given
         * priority, so a skipped continuation leaves a trace in the log.
         */
        public static OptionalCallback logIfNull(OptionalCallback optionalCallback,
                        final String tag, final String msg, final int priority) {
            return optionalCallback == null ? createLogOnRun(tag, msg, priority) : optionalCallback;
        }

        public static OptionalCallback createLogOnRun(final String tag, final String msg,
                        final int priority) {
            return new OptionalCallback() {
                @Override
                public void run() {
                    Log.println(priority, tag, msg);
                }
            };
        }

        /**
         * Runs first, then each of others in order; a null others array is tolerated. For example,
         * createCombined(callback, resetOngoing) notifies the caller before the retrieval guard is
         * cleared.
         */
        public static OptionalCallback createCombined(final OptionalCallback first, final OptionalCallback... others) {
            return new OptionalCallback() {
                @Override
                public void run() {
                    first.run();
                    if (others != null) {
                        for (OptionalCallback other : others) {
                            other.run();
                        }
                    }
                }
            };
        }

        public abstract void run();
    }

    /**
     * Listener that is informed when new/refreshed location data (and the optional address) is available.
     */
    public static interface LocationControllerListener {
        /**
         * data has changed -> view update possible
         * 
         * @param location
         *            the new location
         * @param address
         *            the address of the location, may be null
         */
        void locationDataChanged(Location location, Address address);
    }

    /**
     * informs about changes of the {@link #getLastAddress() address}/{@link #getLastLocation() location values}
     */
    private static class ListenerManager extends ObserverManager2<LocationControllerListener> {
        /**
         * The first element of the notification data names the event; the notificator switches on
         * it to decide how to read the remaining elements.
         */
        private static enum Event {
            LOCATION_DATA_CHANGED,
            DATA_AVAILABILITY_CHANGED,
            ;
        }

        public ListenerManager() {
            super(new ObserverNotificator<LocationControllerListener>() {
                @Override
                public void notify(LocationControllerListener listener, Object... data) {
                    // Data layout for LOCATION_DATA_CHANGED is event, Location, Address, as packed
                    // by locationDataChanged below. An event outside the switch throws a
                    // RuntimeException.
                    Event event = (Event)data[0];
                    switch (event) {
                        case LOCATION_DATA_CHANGED:
                            listener.locationDataChanged((Location)data[1], (Address)data[2]);
                            break;
                        case DATA_AVAILABILITY_CHANGED:
                            ((Boolean)data[1]).booleanValue();
                            ((Boolean)data[2]).booleanValue();
                            break;
                        default:
                            throw new RuntimeException("unknown event " + event);
                    }
                }
            });
        }
        
        public void locationDataChanged(Location location, Address address) {
            // Object.notifyAll takes no arguments, so this varargs call resolves to
            // ObserverManager2's overload. It packs the event and values in the order the
            // notificator unpacks them.
            super.notifyAll(Event.LOCATION_DATA_CHANGED, location, address);
        }

    }

}
