/*
 * Shows the device's current position and address as a LocationInformationController delivers
 * them. Two checkboxes choose which of them goes back to the caller. onCreate builds the
 * controller and a listener that sets the OK button's state. onResume binds the views and starts
 * location retrieval. finishActivity packs the chosen values and flags into the result and closes.
 * The activity also acts as a ProxyActivity: it starts activities for result for other code and
 * hands their results to handlers kept in a StartedActivitiesRegistry, which onDestroy clears.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.ProxyActivity;
import com.beltavio.android.backend.utils.StartedActivitiesRegistry;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.location.LocationFieldsController;
import com.beltavio.android.lbs.location.LocationInformationController;
import com.beltavio.android.permission.PermissionRequestActivity;

public class LocationDataPickerActivity extends Activity implements ProxyActivity {

	/**
	 * Result extra keys: each name is PermissionRequestActivity's canonical name, a dot and the
	 * uid, so error_occured becomes that name followed by ".error_occured".
	 */
	public enum Extra {
		LOCATION("location", Address.class),
		ADRESS("permission", Location.class),
		ERROR_OCCURED("error_occured", Boolean.class),
		USER_CANCELLED("user_cancelled", Boolean.class),
            ;

		public final String name;
		private final Class<?> valueType;

		Extra(String uid, Class<?> t) {
			this.name = PermissionRequestActivity.class.getCanonicalName() + "." + uid;
			this.valueType = t;
		}
	}

	private final String TAG = LocationDataPickerActivity.class.getSimpleName();

	private LocationInformationController locationInfoCtrl;

	private final StartedActivitiesRegistry registeredOnResultHandlers = new StartedActivitiesRegistry();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_picker);

		/* create widget controllers */
		okButtonController = new SelectionCheckboxChangedHandler();
		locationInfoCtrl = new LocationInformationController(this, new LocationFieldsController(), true, null);
		// Lets location updates refresh the OK button's state; this listener is removed again in
		// onDestroy.
		locationInfoCtrl.addListener(okButtonController);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onResume() {

		Log.d(TAG, "onResume()");

		super.onResume();

		// With no controller there is nothing to show, so the activity returns an error result.
		if (locationInfoCtrl == null) {
			Log.w(TAG, "locationInfoCtrl == null in onResume(), finish activity");
			finishActivity(true, false, false);
			return;
		}

		// Views are found by id and handed to the fields controller again on every resume.
		LocationFieldsController fieldsCtrl = locationInfoCtrl.getLocationFieldsController();

		fieldsCtrl.setRefreshButton(findViewById(R.id.refreshPositionButton));
		fieldsCtrl.setTimeView((TextView) findViewById(R.id.refreshTime));
		fieldsCtrl.setLatitudeView((TextView) findViewById(R.id.latitude));
		fieldsCtrl.setLongitudeView((TextView) findViewById(R.id.longitude));
		fieldsCtrl.setAccuracyView((TextView) findViewById(R.id.accuracy));

		{
			TextView addrLine1 = (TextView) findViewById(R.id.addressTextLine1);
			fieldsCtrl.setAddressLine1View(addrLine1, addrLine1);
		}
		{
			TextView addrLine2 = (TextView) findViewById(R.id.addressTextLine2);
			fieldsCtrl.setAddressLine2View(addrLine2, addrLine2);
		}
		{
			TextView addrLine3 = (TextView) findViewById(R.id.addressTextLine3);
			fieldsCtrl.setAddressLine3View(addrLine3, addrLine3);
		}
		{
			TextView addrLine4 = (TextView) findViewById(R.id.addressTextLine4);
			fieldsCtrl.setAddressLine4View(addrLine4, addrLine4);
		}

		View showOnMapsView = findViewById(R.id.showOnGoogleMapsArea);
		View.OnClickListener showOnMapsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Show on Google Maps clicked");
				Location location = locationInfoCtrl.getLastLocation();
				// Does nothing until a location has been received.
				if (location != null) {
					AndroidTaskProvider.showLocationInGoogleMaps(location.getLatitude(), location.getLongitude());
				}
			}
		};
		showOnMapsView.setClickable(true);
		showOnMapsView.setOnClickListener(showOnMapsClickListener);

		// A separate handler instance; it holds no state, so it acts exactly like
		// okButtonController.
		SelectionCheckboxChangedHandler selectionChangedListener = new SelectionCheckboxChangedHandler();

		{
			CheckBox checkbox = getUseAddressCheckbox();
			// Both values are selected by default. OK stays disabled until a location update or a
			// checkbox click runs selectionChanged.
			checkbox.setChecked(true);
			checkbox.setOnClickListener(selectionChangedListener);
		}
		{
			CheckBox checkbox = getUseLocationCheckbox();
			checkbox.setChecked(true);
			checkbox.setOnClickListener(selectionChangedListener);
		}

		{
			Button okButton = getOkButton();
			okButton.setEnabled(false);
			okButton.setClickable(true);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "OK button clicked");
					finishActivity(false, false, true);
				}
			});
		}

		{
			Button cancelButton = (Button) findViewById(R.id.cancelButton);
			cancelButton.setEnabled(true);
			cancelButton.setClickable(true);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Cancel button clicked");
					finishActivity(false, true, false);
				}
			});
		}

		LocationInformationController.OptionalCallback onErrorCallback = new LocationInformationController.OptionalCallback() {
			@Override
			public void run() {
				Log.d(TAG, "starting location retrieval failed");
				finishActivity(true, false, false);
			}
		};

		// A failure to start is reported either through the callback or through a false return;
		// both paths finish with an error result.
		if (!locationInfoCtrl.startLocationRetrieval(onErrorCallback)) {
			onErrorCallback.run();
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		registeredOnResultHandlers.clear();

		if (locationInfoCtrl != null && okButtonController != null) {
			locationInfoCtrl.removeListener(okButtonController);
		}

		super.onDestroy();
	}

	/**
	 * Always puts both the cancelled and the error flags. Location and address are added only
	 * after an OK click with no error, and only when present and checked. For example, OK with a
	 * location but the address box unchecked returns only the location plus two false flags. Only
	 * an error gives RESULT_CANCELED; a user cancel returns RESULT_OK with the cancelled flag set
	 * to true.
	 */
	private void finishActivity(boolean errorOccured, boolean userCancelled, boolean okClicked) {

		Log.d(TAG, "finishActivity(..)");

		Bundle resultData = new Bundle();

		if (!errorOccured && okClicked) {
			if (locationInfoCtrl != null) {

				Location location = locationInfoCtrl.getLastLocation();
				if (location != null && getUseLocationCheckbox().isChecked()) {
					resultData.putParcelable(Extra.LOCATION.name, location);
				}

				Address address = locationInfoCtrl.getLastAddress();
				if (address != null && getUseAddressCheckbox().isChecked()) {
					resultData.putParcelable(Extra.ADRESS.name, address);
				}

			} else {
				Log.e(TAG, "no LocationInformationController instance available in finishActivity(..)");
				// A missing controller turns the OK click into an error result.
				errorOccured = true;
			}
		}

		resultData.putBoolean(Extra.USER_CANCELLED.name, userCancelled);
		resultData.putBoolean(Extra.ERROR_OCCURED.name, errorOccured);

		Intent resultIntent = new Intent();
		resultIntent.putExtras(resultData);

		this.setResult(errorOccured ? Activity.RESULT_CANCELED : Activity.RESULT_OK, resultIntent);
		Log.i(TAG, "return to calling activity: " + this.getCallingActivity());
		super.finish();
	}

	@Override
	public boolean registerOnResultHandler(int requestCode, ActivityReturnHandler handler) {
		// Logs a rejected registration and passes the registry's answer back to the caller.
		boolean success = registeredOnResultHandlers.register(requestCode, handler);
		if (!success) {
			Log.w(TAG, "could not register as proxy for requestCode=" + requestCode + " handler: " + handler);
		}
		return success;
	}

	@Override
	public boolean startActivityForResult(Intent target, int requestCode, ActivityReturnHandler handler) {
		// The target activity is started only if its handler was registered, so every result it
		// returns has a handler; the return value is false in both cases.
		if (registerOnResultHandler(requestCode, handler)) {
			super.startActivityForResult(target, requestCode);
		} else {
			Log.w(TAG, "could not start intent as proxy: " + target);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String resultCodeName = resultCode == Activity.RESULT_OK ? "OK" : "CANCELED";
		// Passes the result to the handler registered for this request code and reports whether
		// one existed.
		boolean handlerFound = registeredOnResultHandlers.processResult(requestCode, resultCode, data);
		if (handlerFound) {
			Log.d(TAG, "handler for requestCode=" + requestCode + " handled result with resultCode=" + resultCodeName);
		} else {
			Log.w(TAG, "unknown requestCode in onActivityResult(...): " + requestCode);
		}
	}

	/**
	 * Serves as both the checkbox click listener and the location listener, so either kind of
	 * event re-evaluates the OK button.
	 */
	private class SelectionCheckboxChangedHandler implements View.OnClickListener, LocationInformationController.LocationControllerListener {

		@Override
		public void onClick(View v) {
			selectionChanged();
		}

		@Override
		public void locationDataChanged(Location location, Address address) {
			selectionChanged();
		}

		public void selectionChanged() {
			// Posted through runOnUiThread so the views are touched on the UI thread, whichever
			// thread reports the change.
			AndroidTaskProvider.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					boolean addressChecked = getUseAddressCheckbox().isChecked();
					boolean locationChecked = getUseLocationCheckbox().isChecked();
					// OK is enabled when at least one box is checked; with both unchecked there is
					// nothing to return, so it is disabled.
					boolean okEnabled = addressChecked || locationChecked;
					getOkButton().setEnabled(okEnabled);
				}
			});
		}
	}

	/**
	 * Assigned in onCreate and used in onDestroy to detach it from the controller.
	 */
	private SelectionCheckboxChangedHandler okButtonController;

	/**
	 * Looked up by id on each call rather than cached.
	 */
	private CheckBox getUseLocationCheckbox() {
		return (CheckBox) findViewById(R.id.useLocationCheckbox);
	}

	private CheckBox getUseAddressCheckbox() {
		return (CheckBox) findViewById(R.id.useAddressCheckbox);
	}

	private Button getOkButton() {
		return (Button) findViewById(R.id.okButton);
	}

	@Override
	public Activity asActivity() {
		return this;
	}
}
