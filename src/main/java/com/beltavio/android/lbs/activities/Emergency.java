package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.ProxyActivity;
import com.beltavio.android.backend.utils.StartedActivitiesRegistry;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.insurance.SmsUtil;
import com.beltavio.android.lbs.location.LocationFieldsController;
import com.beltavio.android.lbs.location.LocationInformationController;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Minimalistic emergency activity for developing a fully customized emergency
 * activity (but having the basic approach in a default manner), while changing
 * only a reduced set of members/methods.
 *
 * Instructions
 * ---------------------------
 * Need layout with R.id.refreshPosition, R.id.time, R.id.latitude, R.id.longitude,
 * R.id.accuracy, R.id.addressSubTitle, R.id.addressLine1, R.id.addressTextLine1,
 * R.id.addressLine2, R.id.addressTextLine2, R.id.addressLine3, R.id.addressTextLine3,
 * R.id.addressLine4, R.id.addressTextLine4, R.id.emergencyCallButton,
 * R.id.emergencyCallButtonText, R.id.showInGoogleMapsButton, R.id.northArrow,
 * R.id.degreeNorthDirection
 */
public abstract class Emergency extends Activity implements SensorEventListener, ProxyActivity
{
	public static final SimpleDateFormat HOURS_MINUTES_SECONDS_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Time span after the start of the SMS activity in which the emergency call is still
	 * initiated on resume (see {@link #isUncompletedCall()}).
	 */
	public static final long CALL_AFTER_SMS_TIMEOUT = CompCtrl.secToMillis(120.0);

	/**
	 * Tag for debug Log entries, initialized once
	 */
	private final String TAG = getClass().getSimpleName();

	// Default emergency telephone number
	private final String DEFAULT_EMERGENCY_TELEPHONE_NUMBER = "112";
	// Default emergency SMS number
	private final String DEFAULT_EMERGENCY_SMS_NUMBER = null;
	// Default message ID for SMS message
	private final String DEFAULT_EMERGENCY_SMS_ID = "";
	// Default separator of the SMS data parts
	private final String DEFAULT_SMS_DATA_SEPARATOR = "\n";
	// Default maximum SMS count
	private final int DEFAULT_MAX_EMERGENCY_SMS_COUNT = -1;

	// Intent request codes
	private final int EMERGENCY_TELEPHONE_CALL_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Each request code comes from a unique source, so the branches in onActivityResult can tell
	 * the results apart.
	 */
	private final int SMS_SENDTO_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	private final int ASK_FOR_AIRPLANE_OFF_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	/**
	 * The initial location update interval in milliseconds.
	 */
	private final int START_LOCATION_UPDATE_INTERVAL_ms = 5000;

	/**
	 * The location update interval of two minutes, in milliseconds.
	 */
	private final int DEFAULT_LOCATION_UPDATE_INTERVAL_ms = 120000;

	/**
	 * Number of steps for increasing the location update interval.
	 */
	private final int LOCATION_UPDATE_INTERVAL_INCREASE_STEPS_COUNT_ms = 10;

	/**
	 * The currently set location update interval, starting with the initial value.
	 */
	private int currentlySetLocationUpdateInterval = START_LOCATION_UPDATE_INTERVAL_ms;

	/**
	 * Emergency telephone number.
	 *
	 * This value is initialized during onCreate(...) by fetching it from res/values/strings.xml.
	 */
	protected String emergencyTelephoneNumber = DEFAULT_EMERGENCY_TELEPHONE_NUMBER;

	/**
	 * Emergency SMS number.
	 *
	 * This value is initialized during onCreate(...) by fetching it from res/values/strings.xml.
	 */
	protected String emergencySmsNumber = DEFAULT_EMERGENCY_SMS_NUMBER;

	/**
	 * Internally stores if emergency SMS should be used.
	 *
	 * This value is updated by onResume() to check if emergencySmsNumber is currently set.
	 */
	private boolean emergencySmsNecessary = false;

	// Message identifier prefix for the emergency SMS
	protected String emergencySmsPrefixId = DEFAULT_EMERGENCY_SMS_ID;
	// Emergency SMS text is divided into data parts by this separator
	protected String emergencySmsDataSeparator = DEFAULT_SMS_DATA_SEPARATOR;
	// Separates sub data parts from each other
	protected final String SUB_DATA_PART_SEPARATOR = ",";
	// Maximum count of SMS the emergency SMS text may be divided into
	protected int maxEmergencySmsCount = DEFAULT_MAX_EMERGENCY_SMS_COUNT;
	// Measure the direction the user is facing
	private Sensor accelerometer;
	private Sensor magnetometer;
	private SensorManager sensorManager;
	// ImageView showing the north arrow
	private ImageView northArrow = null;
	// TextView which displays the direction the phone is facing in degrees and CompassDirections
	private TextView degreeNorthDirection = null;
	/**
	 * The sizes follow SensorManager: 3 axis values, a 3x3 rotation matrix and 3 orientation
	 * angles. Index 0 of the orientation is the azimuth.
	 */
	private float[] lastAccelerometer = new float[3];
	private float[] lastMagnetometer = new float[3];
	private boolean lastAccelerometerSet = false;
	private boolean lastMagnetometerSet = false;
	private float[] rotMat = new float[9];
	private float[] orientation = new float[3];
	// The following variables are used for the smoothening algorithm
	private final float SMOOTHING_FACTOR = 0.9f;
	/**
	 * The smoothed values start at zero, so the first readings ease in from north.
	 */
	private double currentDegreeSmoothInDegrees = 0;
	private double currentDegreeSinSmooth = 0;
	private double currentDegreeCosSmooth = 0;
	// Application specific ActivitiesCallableOnResult which handle the return values from other
	// applications
	private final StartedActivitiesRegistry registeredOnResultHandlers = new StartedActivitiesRegistry();

	/**
	 * The controller for the current location and a chosen precision of the location.
	 */
	private LocationInformationController locationInfoCtrl;

	//---------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// ----- super class actions and UI creation -----
		super.setTheme(com.beltavio.android.lbs.R.style.Theme_BeltavioLbs);

		// The theme is set before super.onCreate and setContentView, so the inflated views already
		// use it.
		super.onCreate(savedInstanceState);

		// UI stuff
		setContentView(R.layout.emergency);

		// Set controller with required view fields
		locationInfoCtrl = new LocationInformationController(this, new LocationFieldsController(),
				true, getString(R.string.to_help_you_better_we_need_good_location));

		// ----- sensors, essential for onResume() ----

		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// These resource values replace the field defaults above.
		emergencyTelephoneNumber = AndroidTaskProvider.getString(R.string.default_emergency_telephone_number);
		emergencySmsNumber = AndroidTaskProvider.getString(R.string.default_emergency_sms_number);
	}

	/**
	 * Activity is becoming visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Listeners and view references are set up again on every start.
		createControls();
	}

	/**
	 * Activity is no longer visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Informs that activity is closing down.
	 */
	@Override
	protected void onDestroy()
	{
		// Pending result handlers are dropped so that the registry does not keep references after
		// the activity is destroyed.
		registeredOnResultHandlers.clear();
		super.onDestroy();
	}

	/**
	 * Called whenever activity is becoming visible.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// store if emergency SMS should be used
		emergencySmsNecessary = emergencySmsNumber != null && !emergencySmsNumber.isEmpty();

		// Set up controller with required view fields
		if (locationInfoCtrl != null)
		{
			// Set with required view fields
			LocationFieldsController fields = locationInfoCtrl.getLocationFieldsController();
			// Views are attached on every resume and detached in onPause, so the controller never
			// updates views while the activity is paused.
			fields.setRefreshButton(findViewById(R.id.refreshPosition));
			fields.setTimeView((TextView)findViewById(R.id.time));
			fields.setLatitudeView((TextView)findViewById(R.id.latitude));
			fields.setLongitudeView((TextView)findViewById(R.id.longitude));
			fields.setAccuracyView((TextView)findViewById(R.id.accuracy));

			fields.setAddressUpdateTimeView((TextView)findViewById(R.id.addressSubTitle));
			fields.setAddressLine1View((TextView)findViewById(R.id.addressTextLine1),
					findViewById(R.id.addressLine1));
			fields.setAddressLine2View((TextView)findViewById(R.id.addressTextLine2),
					findViewById(R.id.addressLine2));
			fields.setAddressLine3View((TextView)findViewById(R.id.addressTextLine3),
					findViewById(R.id.addressLine3));
			fields.setAddressLine4View((TextView)findViewById(R.id.addressTextLine4),
					findViewById(R.id.addressLine4));

			// Initiate first location retrieval
			locationInfoCtrl.startLocationRetrieval(LocationInformationController.OptionalCallback.NULL);
		}

		// Listeners are registered here and unregistered in onPause, which keeps sensor events
		// from arriving while the activity is not in the foreground.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

		// the SMS activity was started recently, so the call still has to follow
		if(isUncompletedCall())
		{
			// reset this preference to avoid uncompleted calls onResume multiple times
			AndroidTaskProvider.getPreferences().setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_EMERGENCY_TIMESTAMP, Long.valueOf(-1));

			initiateEmergencyCall();
		}
	}

	/**
	 * Called whenever activity is no longer visible.
	 */
	@Override
	protected void onPause()
	{
		if (locationInfoCtrl != null)
		{
			locationInfoCtrl.stopLocationRetrieval();
			LocationFieldsController fields = locationInfoCtrl.getLocationFieldsController();
			fields.resetUserInterface();
			fields.unsetAllViews();
		}

		// These must stay paired with the registrations in onResume.
		sensorManager.unregisterListener(this, accelerometer);
		sensorManager.unregisterListener(this, magnetometer);

		super.onPause();
	}

	// ---------------------------------------------------------------------------------------------
	// UI
	// ---------------------------------------------------------------------------------------------

	/**
	 * Creates a view to start callers and handles click events of UI
	 * elements.
	 */
	protected void createControls()
	{
		// ----- main activity actions -----

		// Show in Google Maps button
		final View menuButton = findViewById(R.id.showInGoogleMapsButton);

		OnClickListener onClickListenerMenu = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Show in Google Maps clicked");

				// Get the last location information
				Location currentLoc = getLastLocation();

				// Action
				if(currentLoc != null)
				{
					AndroidTaskProvider.showLocationInGoogleMaps(
							currentLoc.getLatitude(), currentLoc.getLongitude());
				}
			}
		};

		menuButton.setClickable(true);
		menuButton.setOnClickListener(onClickListenerMenu);

		// Emergency activity call button for calling the emergency assistance number

		View emergencyActivityCallButton = findViewById(R.id.emergencyCallButton);
		OnClickListener onClickListenerEmergencyActivityCallButton = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Confirm emergency call clicked");
				// When no SMS number is set, the SMS part is skipped altogether.
				confirmEmergencyCall(! emergencySmsNecessary);
			}
		};
		emergencyActivityCallButton.setOnClickListener(onClickListenerEmergencyActivityCallButton);

		TextView activityCallTextView = (TextView)findViewById(R.id.emergencyCallButtonText);
		activityCallTextView.setText(AndroidTaskProvider.getString(R.string.emergency_aid));

		// Initialize north arrow ImageView and direction textview
		northArrow = (ImageView)findViewById(R.id.northArrow);
		degreeNorthDirection = (TextView)findViewById(R.id.degreeNorthDirection);

		// TODO check for accelerometer and compass to see if whether all the necessary
		//      components are available

	}

	/**
	 * Initiate a Contact.
	 */
	public void initiateEmergencyContact(boolean sendSms)
	{

		// The airplane dialog takes over, and the contact is not started until it has been
		// handled.
		if(checkAirplaneModeOn())
		{
			return;
		}

		if(sendSms)
		{
			sendEmergencySMS();
		}
		else
		{
			initiateEmergencyCall();
		}

	}

	/**
	 * Initiate emergency call.
	 */
	private void initiateEmergencyCall()
	{

		// ACTION_DIAL opens the dialer with the number, without needing the CALL_PHONE permission
		Intent activityCallEmergency = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyTelephoneNumber.trim()));

		startActivityForResult(activityCallEmergency, EMERGENCY_TELEPHONE_CALL_REQUEST_CODE);

	}

	/**
	 * Send Emergency SMS
	 */
	public void sendEmergencySMS()
	{
		// generate emergency text
		String emergencySmsText = getEmergencySmsText(maxEmergencySmsCount);

		// create and start activity
		Intent emergencySmsIntent = SmsUtil.createSendSmsIntent(emergencySmsNumber, emergencySmsText);
		// If no app can handle the SMS intent, no timestamp is stored and the emergency call is
		// started directly instead.
		if(emergencySmsIntent.resolveActivity(getPackageManager()) != null)
		{
			// store the last time an SMS activity was successfully started for a later check
			long lastSmsActivityStartForEmergencyTimestamp = System.currentTimeMillis();
			AndroidTaskProvider.getPreferences().setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_EMERGENCY_TIMESTAMP, Long.valueOf(lastSmsActivityStartForEmergencyTimestamp));

			startActivityForResult(emergencySmsIntent, SMS_SENDTO_REQUEST_CODE);
		}
		else
		{
			initiateEmergencyCall();
		}
	}

	/**
	 * Checks that an emergency call is possible and shows a dialog to confirm the emergency call,
	 * optionally together with the emergency SMS.
	 *
	 * @param ignoreSms If true, emergency SMS will not be initiated
	 */
	private void confirmEmergencyCall(final boolean ignoreSms)
	{
		// The call is refused only when both checks fail. Either a SIM card or a ready SIM state
		// is enough to continue.
		if(!AndroidTaskProvider.hasSimCard(this) && !AndroidTaskProvider.isTelephonySimReady(this))
		{
			showEmergencyCallNotPossibleMessage(AndroidTaskProvider.getString(R.string.please_check_telephone_functionality_of_device));
			return;
		}

		// If airplane mode is on, a dialog is shown instead. The flow then continues from
		// onActivityResult after the settings screen returns.
		if(checkAirplaneModeOn())
		{
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AndroidTaskProvider.getString(R.string.emergency_aid));

		// we need something to build the content
		LinearLayout msg = new LinearLayout(this);
		msg.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams buildContentParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginValue10dp = AndroidTaskProvider.dipsToPixels(10);

		buildContentParams.setMargins(0, marginValue10dp, 0, 0);

		// The dialog preview uses the limit as it stands when the dialog is built.
		int maxEmergencySmsCountTemporaryCopy = maxEmergencySmsCount;
		String alertMessage = AndroidTaskProvider.getString(R.string.do_you_want_to_initiate_emergency_call) + "\n" +
				AndroidTaskProvider.getString(R.string.call) + ": "+ emergencyTelephoneNumber;
		TextView emergencyCallActivation = new TextView(this);
		emergencyCallActivation.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		emergencyCallActivation.setTypeface(null, Typeface.BOLD);
		emergencyCallActivation.setTextColor(Color.RED);
		emergencyCallActivation.setText(alertMessage);
		emergencyCallActivation.setLayoutParams(buildContentParams);
		msg.addView(emergencyCallActivation);

		// The SMS block appears only when an SMS number is set and the caller did not ask to skip
		// it. The positive button uses the same condition.
		if(emergencySmsNecessary && !ignoreSms)
		{
			String emergencySmsInformation = AndroidTaskProvider.getString(R.string.additional_emergency_data_will_be_send_by_sms) + " " +
					AndroidTaskProvider.getString(R.string.emergency_send_sms_and_start_call);
			final TextView emergencySmsInformationTextView = new TextView(this);
			emergencySmsInformationTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			emergencySmsInformationTextView.setText(emergencySmsInformation);
			emergencySmsInformationTextView.setLayoutParams(buildContentParams);
			msg.addView(emergencySmsInformationTextView);

			final TextView emergencySmsShowMoreTextView = new TextView(this);
			emergencySmsShowMoreTextView.setText("...");
			msg.addView(emergencySmsShowMoreTextView);

			// generate emergency text to show it in the dialog
			final String emergencySmsText = getEmergencySmsText(maxEmergencySmsCountTemporaryCopy);
			// The SMS count is computed on the same text that is shown in the dialog.
			final int resultingSmsCount = SmsUtil.getResultingSmsCount(emergencySmsText, 0);

			final TextView emergencySmsTextDisplay = new TextView(this);
			emergencySmsTextDisplay.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			emergencySmsTextDisplay.setTypeface(null, Typeface.ITALIC);
			// String.split treats the separator as a regular expression. A limit of -1 keeps
			// trailing empty parts.
			String[] emergencySmsTextParts = emergencySmsText.split(emergencySmsDataSeparator, -1);
			String emergencySmsDisplayText = "";
			for(String singleLine : emergencySmsTextParts)
			{
				// The display text rejoins the parts with the separator plus a line break.
				// Example: with "\n", the text "a\nb" is shown as "a\n\nb". The character count
				// shown below is taken from this display text.
				emergencySmsDisplayText += (emergencySmsDisplayText.isEmpty() ? "" : emergencySmsDataSeparator +"\n") + singleLine;
			}
			emergencySmsTextDisplay.setText(emergencySmsDisplayText +
					"\n\n" + "(" + resultingSmsCount + " SMS, " +
					emergencySmsDisplayText.length() + " " + AndroidTaskProvider.getString(R.string.characters) + ")");
			emergencySmsTextDisplay.setLayoutParams(buildContentParams);
			emergencySmsTextDisplay.setVisibility(View.GONE);
			msg.addView(emergencySmsTextDisplay);

			OnClickListener showAndHideEmergencyInformationClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Tapping any of the three views toggles between the full SMS text and the
					// "..." placeholder.
					boolean wasVisibleWithGoneFlag = emergencySmsTextDisplay.getVisibility() == View.VISIBLE;
					emergencySmsTextDisplay.setVisibility(wasVisibleWithGoneFlag ? View.GONE : View.VISIBLE);
					emergencySmsShowMoreTextView.setVisibility(wasVisibleWithGoneFlag ? View.VISIBLE : View.GONE);
				}
			};

			emergencySmsInformationTextView.setClickable(true);
			emergencySmsInformationTextView.setOnClickListener(showAndHideEmergencyInformationClickListener);

			emergencySmsShowMoreTextView.setClickable(true);
			emergencySmsShowMoreTextView.setOnClickListener(showAndHideEmergencyInformationClickListener);

			emergencySmsTextDisplay.setClickable(true);
			emergencySmsTextDisplay.setOnClickListener(showAndHideEmergencyInformationClickListener);
		}

		// add margins to build content
		final ScrollView msgScroll = new ScrollView(this);
		msgScroll.setBackgroundColor(Color.WHITE);
		msgScroll.addView(msg);
		// A child of a ScrollView receives FrameLayout.LayoutParams once it has been added, so
		// this cast depends on the addView call above.
		FrameLayout.LayoutParams buildContentScrollParams = (FrameLayout.LayoutParams)msg.getLayoutParams();
		buildContentScrollParams.setMargins(marginValue10dp, marginValue10dp,
				marginValue10dp, marginValue10dp);
		msg.setLayoutParams(buildContentScrollParams);

		alert.setView(msgScroll);

		// ----- define dialog -----

		alert.setPositiveButton(AndroidTaskProvider.getString(R.string.call),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// ----- start emergency call with optional SMS -----
						initiateEmergencyContact(emergencySmsNecessary && ! ignoreSms);
					}
				});

		alert.setNegativeButton(AndroidTaskProvider.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Canceled
						dialog.cancel();
					}
				});

		// ----- display -----

		alert.show();

	}

	/**
	 * Check if airplane mode is on and - if so - ask the user to disable airplane mode to make an
	 * emergency call.
	 *
	 * @return true if the dialog was shown and an action needs to be waited for, otherwise false
	 */
	private boolean checkAirplaneModeOn()
	{
		boolean dialogShown = AndroidTaskProvider.isAirplaneModeOn(this);

		if(dialogShown)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(AndroidTaskProvider.getString(R.string.airplane_mode_is_on));
			alert.setMessage(AndroidTaskProvider.getString(R.string.to_initiate_an_emergency_call_you_need_to_disable_airplane_mode));

			final AlertDialog airplaneAlert = alert.create();
			airplaneAlert.setButton(DialogInterface.BUTTON_POSITIVE, AndroidTaskProvider.getString(R.string.turn_off), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// open the airplane mode settings, or the general settings if not available
					Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
					// If no app handles the airplane mode settings screen, the general settings
					// are opened instead. Both use the same request code, so they lead to the same
					// re-check.
					if(!AndroidTaskProvider.isSuitableAppAvailable(intent))
					{
						intent = new Intent(Settings.ACTION_SETTINGS);
						startActivityForResult(intent, ASK_FOR_AIRPLANE_OFF_REQUEST_CODE);
					}
					else
					{
						startActivityForResult(intent, ASK_FOR_AIRPLANE_OFF_REQUEST_CODE);
					}
					airplaneAlert.dismiss();
				}
			});
			airplaneAlert.setButton(DialogInterface.BUTTON_NEGATIVE, AndroidTaskProvider.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// airplane mode stays on, so the emergency call is not possible
					showEmergencyCallNotPossibleMessage(AndroidTaskProvider.getString(R.string.airplane_mode_is_on));
				}
			});
			airplaneAlert.show();
		}

		return dialogShown;
	}

	/**
	 * Shows message dialog to notify that emergency call is not possible at the moment.
	 *
	 * @param message Message to show
	 */
	private void showEmergencyCallNotPossibleMessage(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AndroidTaskProvider.getString(R.string.emergency_call_not_possible));
		alert.setMessage(message);
		alert.setPositiveButton(AndroidTaskProvider.getString(R.string.ok), null);
		alert.show();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Turn the arrow and display the compass direction
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Copy of sensor input instead of using the event itself
		if (event.sensor == accelerometer) {
			// Sensor event value arrays may be reused by the framework after this callback
			// returns, so the values are copied.
			System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
			lastAccelerometerSet = true;
		} else if (event.sensor == magnetometer) {
			System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
			lastMagnetometerSet = true;
		}


		// A rotation matrix needs both an accelerometer and a magnetometer reading. Until each has
		// reported at least once, nothing is drawn.
		if(lastAccelerometerSet && lastMagnetometerSet) {

			SensorManager.getRotationMatrix(rotMat, null, lastAccelerometer, lastMagnetometer);
			SensorManager.getOrientation(rotMat, orientation);

			// Use Circular mean algorithm to calculate degree
			// [0] is the azimuth
			double degreeInRad = orientation[0];

			// Smooth the sine and cosine of the negated azimuth separately
			currentDegreeSinSmooth = currentDegreeSinSmooth * SMOOTHING_FACTOR + Math.sin(-degreeInRad) * (1-SMOOTHING_FACTOR);
			currentDegreeCosSmooth = currentDegreeCosSmooth * SMOOTHING_FACTOR + Math.cos(-degreeInRad) * (1-SMOOTHING_FACTOR);

			double currentDegreeSmoothInDegreeBeforeMod = Math.toDegrees(Math.atan2(currentDegreeSinSmooth, currentDegreeCosSmooth));
			// atan2 already yields -180..180 degrees, so the modulo leaves the value unchanged
			// within that range.
			double currentDegreeSmoothInDegree = currentDegreeSmoothInDegreeBeforeMod % 360;

			// Create a rotate animation that starts at the last stored degree
			RotateAnimation ra = new RotateAnimation(
					(float)-currentDegreeSmoothInDegrees,
					(float)-currentDegreeSmoothInDegree,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			// how long the animation will take place
			ra.setDuration(1000);

			// keep the final rotation after the animation ends
			ra.setFillAfter(true);

			// Clean up the view first before starting the animation
			northArrow.clearAnimation();

			// Start the animation
			northArrow.startAnimation(ra);

			// Update the current rotation in degree for the next calculation
			currentDegreeSmoothInDegrees = currentDegreeSmoothInDegree;
			// This maps the negated smoothed angle into 0..360. Example: a smoothed value of 90
			// gives -90, plus 360 gives 270. A smoothed value of -90 gives 90, which is kept as
			// is.
			int currentDegreeInt = (int) Math.round(-currentDegreeSmoothInDegree);
			if (-currentDegreeSmoothInDegrees < 0)
				currentDegreeInt = 360 + currentDegreeInt;

			degreeNorthDirection.setText(currentDegreeInt + "º " + getDirectionName(currentDegreeInt));
		}

	} // end onSensorChanged(...)

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
		// Nothing to do here
	}

	/**
	 * Returns the direction name by the degree
	 * @param currentDegreeInt direction in degrees
	 * @return name of the compass direction
	 */
	private String getDirectionName(int currentDegreeInt)
	{
		// CompassView Directions (8 directions)
		String[] directions = {
				"NO",
				"O",
				"SO",
				"S",
				"SW",
				"W",
				"NW",
				"N"
		};

		// Full circle is 360 degree, divided by 8 is the base angle 45°
		float baseAngle = 360 / 8;

		// Starting angle is half of the base angle, the N-offset
		float startingAngle = baseAngle / 2;

		// Each sector is 45° wide and starts at 22.5°. Index 0 covers (22.5, 67.5], which is NO,
		// and so on up to NW at (292.5, 337.5]. Anything else, which is 0..22.5 and above 337.5,
		// falls through to N. Example: 100 lies in (67.5, 112.5], so it returns O.
		for (int i = 0; i < directions.length - 1; i++)
		{
			if(currentDegreeInt > startingAngle && currentDegreeInt <= (startingAngle + baseAngle))
				return directions[i];

			// increase starting angle for each iteration by the base angle 45°
			startingAngle += baseAngle;
		}
		return directions[directions.length-1];
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Returns the very last user location from the location controller.
	 *
	 * @return Last user Location object, will be null if no location is available.
	 */
	protected Location getLastLocation()
	{
		// This returns null when the controller was never created.
		return (locationInfoCtrl != null) ? locationInfoCtrl.getLastLocation() : null;
	}

	/**
	 * Returns the very last address information from the location controller.
	 *
	 * @return Last address information, or null if not available
	 *
	 * @see #getLastAddressString()
	 */
	protected Address getLastAddress()
	{
		return (locationInfoCtrl != null) ? locationInfoCtrl.getLastAddress() : null;
	}

	/**
	 * Returns the very last address information from the location controller as string, with the
	 * address lines separated by a comma.
	 *
	 * @return Last address information, or null if not available
	 *
	 * @see #getLastAddress()
	 */
	protected String getLastAddressString()
	{
		return (locationInfoCtrl != null) ? locationInfoCtrl.getLastAddressLines(",") : null;
	}

	// ---------------------------------------------------------------------------------------------
	// helpful get, set and output
	// ---------------------------------------------------------------------------------------------

	/**
	 * Formats the number with at most the given count of decimal places, rounded up.
	 */
	protected String roundNumber(double number, int decimalPlaces)
	{
		// For decimalPlaces = 2 the pattern is "#.##". CEILING rounds toward positive infinity:
		// 1.231 becomes "1.24" and -1.239 becomes "-1.23". No separator is shown for whole
		// numbers.
		String pattern = "#.";
		for(int i = 0; i < decimalPlaces; i++)
		{
			pattern += "#";
		}

		// Locale.US fixes the dot as the decimal separator, whatever the device locale is.
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat decimalFormat = (DecimalFormat)formatter;
		decimalFormat.applyPattern(pattern);
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		decimalFormat.setRoundingMode(RoundingMode.CEILING);
		return decimalFormat.format(number);
	}

	@Override
	public boolean registerOnResultHandler(final int requestCode, final ActivityReturnHandler returnHandler)
	{
		final boolean registered = registeredOnResultHandlers.register(requestCode, returnHandler);

		if(! registered)
		{
			Log.w(TAG, "could not register as proxy for requestCode=" + requestCode + " handler: " + returnHandler);
		}
		else
		{
			Log.d(TAG, "registered handler for requestCode=" + requestCode + " handler: " + returnHandler);
		}

		return registered;
	}


	@Override
	public boolean startActivityForResult(final Intent intent, final int requestCode, final ActivityReturnHandler returnHandler)
	{
		// The handler must be registered before the activity is started, so that onActivityResult
		// can find it for this request code. If registration fails, nothing is started.
		if(registerOnResultHandler(requestCode, returnHandler))
		{
			super.startActivityForResult(intent, requestCode);
		}
		else
		{
			Log.w(TAG, "could not start intent as proxy: " + intent);
		}

		// This returns false whether or not the activity was started.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		String resultCodeString = (resultCode == RESULT_OK) ? "OK" : "CANCELED";

		// the registry is checked for onResultHandlers first
		if(registeredOnResultHandlers.processResult(requestCode, resultCode, data))
		{
			// message already processed
			Log.d(TAG, "handler for requestCode=" + requestCode + " handled result with resultCode=" + resultCodeString);
		}
		else if(requestCode == EMERGENCY_TELEPHONE_CALL_REQUEST_CODE)
		{
			Log.d(TAG, "EMERGENCY_TELEPHONE_CALL_REQUEST_CODE done " + resultCodeString);
		}
		else if(requestCode == ASK_FOR_AIRPLANE_OFF_REQUEST_CODE)
		{
			Log.d(TAG, "ASK_FOR_AIRPLANE_OFF_REQUEST_CODE done " + resultCodeString);
			// After returning from the settings screen, the checks run again, including the
			// airplane mode check. The SMS part is not suppressed here, so it is offered again if
			// a number is set.
			confirmEmergencyCall(false);
		}
		else if(requestCode == SMS_SENDTO_REQUEST_CODE)
		{
			Log.d(TAG, "SMS_SENDTO_REQUEST_CODE done " + resultCodeString);
			// The SMS app returned with either result code, and the emergency call always follows
			// the SMS.
			AndroidTaskProvider.getPreferences().setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_EMERGENCY_TIMESTAMP, Long.valueOf(-1));
			initiateEmergencyCall();
		}
		else
		{
			Log.w(TAG, "unknown requestCode in onActivityResult(...): " + requestCode);
		}
	}

	/**
	 * Returns whether the SMS activity was started from here less than {@link #CALL_AFTER_SMS_TIMEOUT}
	 * ago, what means the phone call following the SMS is probably still missing.
	 *
	 * The start time of the SMS activity is stored in the preferences when the SMS activity is
	 * started.
	 *
	 * @return true if the SMS activity was started within the given time span, otherwise false
	 */
	public static boolean isUncompletedCall()
	{
		long lastSmsActivityStartForEmergencyTimestampInfo = AndroidTaskProvider.getPreferences().getLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_EMERGENCY_TIMESTAMP, Long.valueOf(- 1));
		// The stored value defaults to -1 when no SMS start was recorded. The difference is then
		// about the current time in milliseconds, far above the timeout, so the result is false.
		// Example: an SMS started at t and a resume at t + 90000 ms gives 90000 < 120000, so the
		// result is true.
		return (System.currentTimeMillis() - lastSmsActivityStartForEmergencyTimestampInfo < CALL_AFTER_SMS_TIMEOUT);
	}

	@Override
	public Activity asActivity()
	{
		return this;
	}

	// ---------------------------------------------------------------------------------------------
	// ----- abstract and optional methods -----
	// ---------------------------------------------------------------------------------------------

	/**
	 * Method for generating an SMS text.
	 *
	 * The SMS text is limited to the given number of maximal SMS. The separator of the SMS data parts
	 * is set by emergencySmsDataSeparator.
	 *
	 * @param maxSmsCount maximum count of SMS
	 *
	 * @return text for emergency SMS
	 */
	public abstract String getEmergencySmsText(final int maxSmsCount);

}
