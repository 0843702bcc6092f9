/*
 * Screen for starting a health counseling contact: it shows the current position and address, the
 * user's insurance policy data and a north-direction arrow, and after a confirmed button press it
 * sends an SMS with that data and then opens the dialer for the counseling number. Lifecycle
 * callbacks pair the shared resources: onStart rebuilds the controls and policy fields, onResume
 * binds the location views and registers the accelerometer and magnetometer, and onPause unbinds
 * and unregisters them. The contact path runs confirmEmergencyCall, then initiateEmergencyContact,
 * then sendEmergencySMS or initiateEmergencyCall, and a SIM check or the airplane-mode dialog can
 * stop it. A timestamp in Preferences marks an SMS screen as started; the SMS result, or a resume
 * within CALL_AFTER_SMS_TIMEOUT, clears it and dials. Results of started activities go first to
 * handlers registered through the ProxyActivity methods and then to the activity's own request
 * codes.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.ProxyActivity;
import com.beltavio.android.backend.utils.StartedActivitiesRegistry;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.insurance.ErvSmsCreator;
import com.beltavio.android.lbs.insurance.SmsUtil;
import com.beltavio.android.lbs.location.LocationFieldsController;
import com.beltavio.android.lbs.location.LocationInformationController;

/**
 * Implements SensorEventListener to drive the arrow and ProxyActivity so other code can start
 * activities through it and receive their results via registered handlers.
 */
public class InsuredHealthCounseling extends Activity implements SensorEventListener, ProxyActivity {
    /**
     * Shared with Emergency; isUncompletedCall compares it against a difference of
     * System.currentTimeMillis values, so it is a span in milliseconds.
     */
    public static final long CALL_AFTER_SMS_TIMEOUT = Emergency.CALL_AFTER_SMS_TIMEOUT;

    private final String TAG = InsuredHealthCounseling.class.getSimpleName();


    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    /**
     * Each code is drawn from getUniqueActivityRequestCode when the instance is built;
     * onActivityResult tells the three own flows apart by these values once the registered
     * handlers have declined a result.
     */
    private final int DIAL_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private final int SMS_SENDTO_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    private final int ASK_FOR_AIRPLANE_OFF_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();


    private final int START_LOCATION_UPDATE_INTERVAL_ms = 5 * 1000; // 5 second
    private final int DEFAULT_LOCATION_UPDATE_INTERVAL_ms = 120 * 1000; // 2 minutes
    private final int LOCATION_UPDATE_INTERVAL_INCREASE_STEPS_COUNT_ms = 10;
    private int currentlySetLocationUpdateInterval = START_LOCATION_UPDATE_INTERVAL_ms;

    private LocationInformationController locationInfoCtrl;


    protected String callNumber = "";
    protected String smsNumber = "";
    /**
     * Recomputed on each onResume: true only when smsNumber is non-null and non-empty, and it
     * decides whether a confirmed contact sends an SMS before dialing.
     */
    private boolean smsNecessary = false;
    /**
     * Both defaults are replaced from string resources in onCreate.
     */
    protected String smsPrefixText = "";
    protected String smsDataSeparator = ";";
    protected final String SUB_DATA_PART_SEPARATOR = ",";
    /**
     * Passed to getEmergencySmsText when the SMS text is built.
     */
    protected int maxSmsCount = 1;

    private ImageView northArrow = null;
    private TextView degreeNorthDirection = null;

    private float[] lastAccelerometer = new float[3];
    private float[] lastMagnetometer = new float[3];
    /**
     * Each flag turns true with the first reading of its sensor; the orientation is computed only
     * when both are true, since getRotationMatrix needs both vectors.
     */
    private boolean lastAccelerometerSet = false;
    private boolean lastMagnetometerSet = false;

    private float[] rotMat = new float[9];
    private float[] orientation = new float[3];

    /**
     * Weight of the previous filtered value, so each new reading adds 10 percent to the running
     * sine and cosine.
     */
    private final float SMOOTHING_FACTOR = 0.9f;
    /**
     * Last filtered angle in degrees, used as the start angle of the next arrow animation.
     */
    private double currentDegreeSmoothInDegrees = 0;
    /**
     * Running low-pass values of the sine and cosine of the negated azimuth; both start at 0.
     */
    private double currentDegreeSinSmooth = 0;
    private double currentDegreeCosSmooth = 0;

    /**
     * Maps request codes to handlers added through registerOnResultHandler; emptied in onDestroy.
     */
    private final StartedActivitiesRegistry registeredOnResultHandlers = new StartedActivitiesRegistry();

    protected Class policyInputClass = null;
    /**
     * Created anew in createControls and read by setupInsuranceDataField and the SMS text, so it
     * is null until onStart has run.
     */
    private InsurancePolicy.InsurancePolicyAccess insurance = null;


    // Manage LifeCycles callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        super.setTheme(com.beltavio.android.lbs.R.style.Theme_BeltavioLbs);
        super.onCreate(savedInstanceState);
        setContentView(com.beltavio.android.lbs.R.layout.insured_health_counseling);
        // Views are attached to the field controller in onResume rather than here, because onPause
        // detaches them again.
        locationInfoCtrl  = new LocationInformationController(this, new LocationFieldsController(), true,
                getString(R.string.to_help_you_better_we_need_good_location));
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        // Prefix, separator, numbers and the policy input screen are fixed once per instance; an
        // empty SMS number later turns the SMS step off.
        smsPrefixText = AndroidTaskProvider.getString(com.beltavio.android.lbs.R.string.health_counseling_sms_prefix);
        smsDataSeparator = AndroidTaskProvider.getString(com.beltavio.android.lbs.R.string.health_counseling_sms_data_separator);
        policyInputClass = InsurancePolicyErvAt.class;
        callNumber = AndroidTaskProvider.getString(com.beltavio.android.lbs.R.string.health_counseling_telephone_number);
        smsNumber  = AndroidTaskProvider.getString(com.beltavio.android.lbs.R.string.health_counseling_sms_number);
    }

    @Override
    protected void onStart()
    {
       super.onStart();
       // Runs on every start, so click listeners and policy fields are rebuilt each time the
       // screen becomes visible again, for instance after returning from the policy input
       // activity.
       createControls();
    }

    @Override
    protected void onStop()
    {
       super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Drops all registered result handlers before the activity goes away.
        registeredOnResultHandlers.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        smsNecessary = null != smsNumber && smsNumber.length() > 0;

        if (locationInfoCtrl != null)
        {
            LocationFieldsController locFields  = locationInfoCtrl.getLocationFieldsController();

            // View bindings are renewed on each resume because onPause calls unsetAllViews.
            locFields.setRefreshButton(findViewById(com.beltavio.android.lbs.R.id.refreshPosition));

            locFields.setTimeView((TextView) findViewById(com.beltavio.android.lbs.R.id.time));
            locFields.setLatitudeView((TextView) findViewById(com.beltavio.android.lbs.R.id.latitude));
            locFields.setLongitudeView((TextView) findViewById(com.beltavio.android.lbs.R.id.longitude));
            locFields.setAccuracyView((TextView) findViewById(com.beltavio.android.lbs.R.id.accuracy));
            locFields.setAddressUpdateTimeView((TextView) findViewById(com.beltavio.android.lbs.R.id.addressSubTitle));
            locFields.setAddressLine1View((TextView) findViewById(com.beltavio.android.lbs.R.id.addressTextLine1), findViewById(com.beltavio.android.lbs.R.id.addressLine1));
            locFields.setAddressLine2View((TextView) findViewById(com.beltavio.android.lbs.R.id.addressTextLine2), findViewById(com.beltavio.android.lbs.R.id.addressLine2));
            locFields.setAddressLine3View((TextView) findViewById(com.beltavio.android.lbs.R.id.addressTextLine3), findViewById(com.beltavio.android.lbs.R.id.addressLine3));
            locFields.setAddressLine4View((TextView) findViewById(com.beltavio.android.lbs.R.id.addressTextLine4), findViewById(com.beltavio.android.lbs.R.id.addressLine4));


            // Retrieval runs only while the activity is resumed; onPause stops it.
            locationInfoCtrl.startLocationRetrieval(LocationInformationController.OptionalCallback.NULL);
        }
        // Register Senors Listener
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // These registrations pair with the unregister calls in onPause.
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

        // check if insurance message was sended before
        if(isUncompletedCall())
        {
            // reset the timestamp of the last SMS activity start for health consultation
            Preferences prefs = AndroidTaskProvider.getPreferences();
            // Resetting to -1 before dialing makes isUncompletedCall false on the next resume, so
            // the dialer opens only once for this SMS.
            prefs.setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_HEALTH_CONSULTATION_TIMESTAMP, -1L);

            // Goes straight to the dialer, without the SIM check, airplane check or confirmation
            // dialog.
            initiateEmergencyCall();
        }
    }

    @Override
    protected void onPause() {
        if (locationInfoCtrl != null)
        {
            locationInfoCtrl.stopLocationRetrieval();
            LocationFieldsController locFields = locationInfoCtrl.getLocationFieldsController();
            // The UI is reset while the views are still bound, so the cleared state reaches them
            // before they are unset.
            locFields.resetUserInterface();
            locFields.unsetAllViews();
        }
        // to stop the Listener and save battery
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
        super.onPause();
    }

    /**
     * Every view id here except the logo must exist in the layout set in onCreate, since only the
     * logo lookup is checked for null.
     */
    protected void createControls()
    {
        View showInGoogleMapsButton = findViewById(R.id.showInGoogleMapsButton);
        final View.OnClickListener openLocationInGoogleMaps = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "Show in Google Maps clicked");
                // Uses the last known location; with no fix yet the click does nothing.
                Location location = getLastLocation();
                if (location != null)
                {
                    AndroidTaskProvider.showLocationInGoogleMaps(location.getLatitude(), location.getLongitude());
                }
            }
        };
        showInGoogleMapsButton.setClickable(true);
        showInGoogleMapsButton.setOnClickListener(openLocationInGoogleMaps);

        View healthCounselingCall = findViewById(com.beltavio.android.lbs.R.id.healthCounselingCallButton);
        healthCounselingCall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "Confirm health counseling call clicked");
                // Passing !smsNecessary makes the dialog's choice reduce to smsNecessary: with an
                // SMS number it evaluates true && !false and sends the SMS, without one false &&
                // ... and dials directly.
                confirmEmergencyCall(!smsNecessary);
            }
        });

        // set button text
        TextView healthCounselingCallButtonView = (TextView) findViewById(com.beltavio.android.lbs.R.id.healthCounselingCallButtonText);
        healthCounselingCallButtonView.setText(AndroidTaskProvider.getString(R.string.health_counseling_button_text));

        // Assigned here rather than in onCreate; onStart always precedes onResume, so both views
        // exist before the sensor listeners that use them are registered.
        northArrow = (ImageView) findViewById(R.id.northArrow);
        degreeNorthDirection = (TextView) findViewById(R.id.degreeNorthDirection);

        // make  link to Web site from logo
        ImageView inslogoView = (ImageView) findViewById(R.id.insurance_policy_logo);
        // The logo view is optional in the layout; without it no web link is attached.
        if(null != inslogoView)
        {
            inslogoView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    String insuranceWeblink = AndroidTaskProvider.getString(com.beltavio.android.lbs.R.string.insurance_weblink);
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse(insuranceWeblink));
                    // The browser intent is started through the context from AndroidTaskProvider
                    // rather than through this activity.
                    AndroidTaskProvider.getActivityContext().startActivity(intent);

                }
            });
        }

        // make all user data fields open the insurance policy input activity when touched
        View.OnTouchListener openInsurancePolicyInputActivity = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                int action = event.getAction();

                // Only ACTION_UP is consumed; returning false for ACTION_DOWN and other actions
                // leaves them to the view's own handling, which must accept ACTION_DOWN (a
                // clickable view does) or ACTION_UP never arrives.
                boolean consumed = true;

                switch (action)
                {
                    case MotionEvent.ACTION_UP: // user touch stop
                        // open insurance policy input activity
                        Intent intent = new Intent(InsuredHealthCounseling.this, policyInputClass);
                        // SINGLE_TOP reuses the policy input activity when it is already on top
                        // instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                    default:
                        consumed = false;
                }

                return consumed;
            }

        };
        InsurancePolicy.InsurancePolicyAccess policy;
        // The same new object is kept in insurance so that later SMS texts use it.
        insurance = policy = new InsurancePolicy.InsurancePolicyAccess();
        InsurancePolicy.setupUserDataFields(this, policy, openInsurancePolicyInputActivity);
        View buyInsuranceButton = findViewById(R.id.buyInsurance);
        // The purchase button is hidden on this screen.
        buyInsuranceButton.setVisibility(View.GONE);
    }

    /**
     * Shows the stored value for value1key, or "?" when it is null or empty, and gives both label
     * and value the same touch listener; insurance must already be set by createControls.
     */
    private void setupInsuranceDataField(int uiTextViewResId, int uiValueTextViewResId, String value1key, View.OnTouchListener listener)
    {
        TextView valueView = (TextView) findViewById(uiValueTextViewResId);
        String value = insurance.get(value1key);
        if (value == null || value.isEmpty())
        {
            value = "?";
        }
        valueView.setText(value);
        valueView.setClickable(true);
        valueView.setOnTouchListener(listener);

        TextView textView = (TextView) findViewById(uiTextViewResId);
        textView.setClickable(true);
        textView.setOnTouchListener(listener);

        adjustInsuranceDataTextViewAppearance(valueView);
    }

    /**
     * Margins change only when the view already has layout params, and those must be
     * MarginLayoutParams or the cast throws ClassCastException.
     */
    private void setViewMargins(View view, int left, int top, int right, int bottom)
    {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (mlp != null)
        {
            mlp.setMargins(left, top, right, bottom);
        }
    }

    private void adjustInsuranceDataTextViewAppearance(TextView view)
    {
        // A null typeface with BOLD keeps the default family and makes it bold.
        view.setTypeface(null, Typeface.BOLD);
    }

    public void initiateEmergencyContact(boolean sendSms)
    {
        // Checked again because this runs when the dialog's OK is pressed, possibly later than the
        // check in confirmEmergencyCall; when on, the airplane dialog is shown and nothing is sent
        // or dialed.
        if (checkAirplaneModeOn()) { return; }

        if (sendSms)
        {
            sendEmergencySMS();
        }
        else
        {
            initiateEmergencyCall();
        }
    }

    private void initiateEmergencyCall()
    {
        // Initiate a phone call.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the trimmed number filled in; the user still
        // places the call, and onActivityResult merely logs its return.
        dialIntent.setData(Uri.parse("tel:" + callNumber.trim()));
        startActivityForResult(dialIntent, DIAL_REQUEST_CODE); // and continue with startActivityForResult ...
    }

    public void sendEmergencySMS()
    {
        // Uses the maxSmsCount field, which is 1 unless changed.
        String message = getEmergencySmsText(maxSmsCount);
        Intent smsIntent = SmsUtil.createSendSmsIntent(smsNumber, message);

        // resolveActivity returns null when no installed app handles the SMS intent.
        if (smsIntent.resolveActivity(getPackageManager()) != null)
        {
            // get current system time in milliseconds
            long smsStartTime = System.currentTimeMillis();
            // set last start of activity SMS send for health counseling:
            // save current timestamp
            Preferences prefs = AndroidTaskProvider.getPreferences();
            // Saved just before the SMS screen starts; isUncompletedCall treats it as pending
            // until CALL_AFTER_SMS_TIMEOUT has passed or it is reset to -1.
            prefs.setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_HEALTH_CONSULTATION_TIMESTAMP, smsStartTime);

            startActivityForResult(smsIntent, SMS_SENDTO_REQUEST_CODE);
        }
        else
        {
            // no app can send the SMS, so the call is started directly
            initiateEmergencyCall();
        }
    }

    private void confirmEmergencyCall(final boolean sendingSmsIsUnwanted)
    {
        // The call is refused only when the device reports neither a SIM card nor a ready SIM;
        // either check passing lets the flow continue.
        if (!AndroidTaskProvider.hasSimCard(this) && !AndroidTaskProvider.isTelephonySimReady(this))
        {
            showCallNotPossibleMessage(AndroidTaskProvider.getString(R.string.please_check_telephone_functionality_of_device));
            return;
        }

        // With airplane mode on, its dialog replaces the confirmation; the turn-off path returns
        // through onActivityResult, which calls this method again.
        if (checkAirplaneModeOn()) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String healthCounselingServiceName = AndroidTaskProvider.getString(R.string.health_counseling_service_name);
        builder.setTitle(AndroidTaskProvider.getString(R.string.health_counseling_init_counseling_title, healthCounselingServiceName));
        builder.setMessage(AndroidTaskProvider.getString(R.string.health_counseling_init_counseling_message, healthCounselingServiceName));

        builder.setPositiveButton(AndroidTaskProvider.getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // sendingSmsIsUnwanted true forces a direct call even with an SMS number; false
                // leaves the choice to smsNecessary as it stands when OK is pressed.
                initiateEmergencyContact(smsNecessary && !sendingSmsIsUnwanted);
            }
        });

        builder.setNegativeButton(AndroidTaskProvider.getString(R.string.button_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private boolean checkAirplaneModeOn()
    {
        // Returns the mode as read; when true the dialog is shown without waiting, so callers must
        // stop on a true result.
        final boolean airplaneModeOn = AndroidTaskProvider.isAirplaneModeOn(this);
        if (airplaneModeOn)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(AndroidTaskProvider.getString(R.string.airplane_mode_is_on));
            builder.setMessage(AndroidTaskProvider.getString(R.string.to_initiate_an_emergency_call_you_need_to_disable_airplane_mode));

            final AlertDialog airplaneDialog = builder.create();
            airplaneDialog.setButton(AlertDialog.BUTTON_POSITIVE, AndroidTaskProvider.getString(R.string.turn_off), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);

                    // Falls back to the general settings screen when no app handles the
                    // airplane-mode settings intent; both use the same request code, so either
                    // return leads back to confirmEmergencyCall.
                    if (AndroidTaskProvider.isSuitableAppAvailable(intent))
                    {
                        startActivityForResult(intent, ASK_FOR_AIRPLANE_OFF_REQUEST_CODE);
                    }
                    else
                    {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, ASK_FOR_AIRPLANE_OFF_REQUEST_CODE);
                    }
                    airplaneDialog.dismiss();
                }
            });

            airplaneDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AndroidTaskProvider.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling ends the contact flow and tells the user why.
                    showCallNotPossibleMessage(AndroidTaskProvider.getString(R.string.airplane_mode_is_on));
                }
            });

            airplaneDialog.show();
        }
        return airplaneModeOn;
    }

    private void showCallNotPossibleMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(AndroidTaskProvider.getString(R.string.health_counseling_call_not_possible));
        builder.setMessage(message);
        // A null listener just closes the dialog.
        builder.setPositiveButton(AndroidTaskProvider.getString(R.string.ok), null);

        builder.show();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do not need we not take it in our calculation
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // copy the read sensor values from accelerometer and magneticField to get north direction
        double degreeNorth;

        // Sensors are matched by reference against those fetched in onCreate.
        if (event.sensor == accelerometer)
        {
            // Each reading is copied so the latest vector of one sensor is kept while the other
            // sensor reports.
            System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
            lastAccelerometerSet = true;
        }
        else
            if (event.sensor == magnetometer)
            {
                System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
                lastMagnetometerSet = true;
            }

        if (lastAccelerometerSet  && lastMagnetometerSet)
        {
            // orientation[0] then holds the azimuth in radians.
            SensorManager.getRotationMatrix(rotMat, null, lastAccelerometer, lastMagnetometer);
            SensorManager.getOrientation(rotMat, orientation);
            double newDegree = orientation[0];

            // low-pass filter the azimuth through its sine and cosine to avoid jumps at +-180 degrees
            currentDegreeSinSmooth = SMOOTHING_FACTOR * currentDegreeSinSmooth + (1 - SMOOTHING_FACTOR) * Math.sin(-newDegree);
            currentDegreeCosSmooth = SMOOTHING_FACTOR * currentDegreeCosSmooth + (1 - SMOOTHING_FACTOR) * Math.cos(-newDegree);

            // atan2 of the smoothed sine and cosine gives the filtered angle in degrees within
            // -180 to 180; since atan2 ignores scale, the first reading already gives its full
            // angle although the sums start at 0. Example: a first azimuth of pi/2 gives sine -0.1
            // and cosine 0, so degreeNorth is -90.
            degreeNorth = Math.toDegrees(Math.atan2(currentDegreeSinSmooth, currentDegreeCosSmooth)) % 360;

            // create a rotation animation (reverse turn degree degrees)
            RotateAnimation ra2 = new RotateAnimation(
                    (float)-currentDegreeSmoothInDegrees,
                    (float)-degreeNorth,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f);
            // The arrow turns about its centre from the previous filtered angle to the new one
            // over one second; fillAfter keeps the final rotation once the animation ends.
            ra2.setDuration(1000);
            ra2.setFillAfter(true);

            // Start animating the image
            northArrow.clearAnimation();
            // clearAnimation stops a running rotation so the new one starts from the stored
            // previous angle.
            northArrow.startAnimation(ra2);
            currentDegreeSmoothInDegrees = degreeNorth;
            // Maps -degreeNorth into 0 to 360 by adding 360 when it is negative. Continuing the
            // example, degreeNorth -90 gives 90 and getDirectionName returns "O"; degreeNorth 30
            // gives -30 + 360 = 330.
            int degree = (int) Math.round(-degreeNorth) + (-currentDegreeSmoothInDegrees < 0 ? 360 : 0);
            degreeNorthDirection.setText(degree +  "\u00ba " + getDirectionName(degree));
        }
    }


    /**
     * Splits the circle into eight 45-degree sectors centred on the labels: index i covers (22.5 +
     * 45i, 67.5 + 45i] for i up to 6, and everything else, 0 to 22.5 or above 337.5, falls through
     * to the last entry "N". Example: alpha 90 lies in (67.5, 112.5], so i = 1 gives "O".
     */
    private String getDirectionName(int alpha)
    {
        //Possible direction values: N, NO, O, SO, S, SW, W, NW, N
        String[] dirs = {"NO", "O", "SO", "S",  "SW", "W", "NW", "N",};

        // defining direction value to array index
        float step = 360f/dirs.length; // steps between direction values

        float startAngle = step/2;
        float endAngle = startAngle + step;

        // set degree range to direction name by array index
        for (int i = 0; i < dirs.length-1; i++)
        {
            if (alpha > startAngle && alpha <= endAngle)
            {
                return dirs[i];
            }
            startAngle = endAngle;
            endAngle += step;
        }
        {
            return dirs[dirs.length-1];
        }
    }


    /**
     * Combines the prefix, the policy data, the last location and the last address through
     * ErvSmsCreator; location or address may be null when none is known yet.
     */
    public String getEmergencySmsText(int maxSmsCount)
    {
        Location loc = getLastLocation();
        Address address = null != locationInfoCtrl ? locationInfoCtrl.getLastAddress() : null;

        return ErvSmsCreator.createSmsText(smsPrefixText, insurance, loc, address);
    }

    /**
     * @return The last location we had; this may be obsolete if the user moved since then
     */
    protected Location getLastLocation()
    {
        Location result = null;
        if (locationInfoCtrl != null)
        {
            result = locationInfoCtrl.getLastLocation();
        }
        return result;
    }

    /**
     * Returns the registry's answer and logs either outcome.
     */
    @Override
    public boolean registerOnResultHandler(int requestCode, ActivityReturnHandler handler)
    {
        boolean wasRegistered = registeredOnResultHandlers.register(requestCode, handler);
        if (!wasRegistered)
        {
            Log.w(TAG, "could not register as proxy for requestCode=" + requestCode + " handler: " + handler);
        }
        else
        {
            Log.d(TAG, "registered handler for requestCode=" + requestCode + " handler: " + handler);
        }
        return wasRegistered;
    }

    @Override
    public boolean startActivityForResult(Intent intent, int requestCode, ActivityReturnHandler onActivityReturnHandler)
    {
        // The activity is started only after its handler is registered, so onActivityResult can
        // route the result to it.
        if (registerOnResultHandler(requestCode, onActivityReturnHandler))
        {
            super.startActivityForResult(intent, requestCode);
        }
        else
        {
            Log.w(TAG, "could not start intent as proxy: " + intent);
        }
        return false;
    }

    /**
     * Method is called when child activity jobs are done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        String successString = resultCode == Activity.RESULT_OK ? "OK" : "CANCELED";



        // Registered handlers get the first chance; only results they leave unhandled reach the
        // built-in request codes below.
        if (registeredOnResultHandlers.processResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "handler for requestCode=" + requestCode + " handled result with resultCode=" + successString);
        }
        else
        if (requestCode == DIAL_REQUEST_CODE)
        {
            Log.d(TAG, "DIAL_REQUEST_CODE done " + successString);
        }
        else
        if (requestCode == ASK_FOR_AIRPLANE_OFF_REQUEST_CODE)
        {
            Log.d(TAG, "ASK_FOR_AIRPLANE_OFF_REQUEST_CODE done " + successString);
            // After the settings screen returns, the whole confirmation runs again, including the
            // SIM and airplane checks; passing false lets smsNecessary decide about the SMS.
            confirmEmergencyCall(false);
        }
        else
        // Check which request we're responding to
        if (requestCode == SMS_SENDTO_REQUEST_CODE)
        {
            Log.d(TAG, "SMS_SENDTO_REQUEST_CODE done " + successString);
            // reset the timestamp so onResume does not dial a second time
            AndroidTaskProvider.getPreferences().setLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_HEALTH_CONSULTATION_TIMESTAMP, -1L);

            // Dials after the SMS screen returns, whether it reported OK or CANCELED.
            initiateEmergencyCall();
        }
        else
        {
            Log.w(TAG, "unknown requestCode in onActivityResult(...): " + requestCode);
        }
    }

    /**
     * With the default -1, now minus -1 is far above the timeout, so a missing or reset timestamp
     * gives false. Example: an SMS screen started 10000 ms ago counts as pending only while the
     * timeout exceeds 10000.
     */
    public static boolean isUncompletedCall() {
        long defaultTimestamp = -1;
        Preferences prefs = AndroidTaskProvider.getPreferences();
        long lastSmsActivityStartTimestamp = prefs.getLong(Preferences.Keys.LAST_SMS_ACTIVITY_START_FOR_HEALTH_CONSULTATION_TIMESTAMP, defaultTimestamp);
        return System.currentTimeMillis() - lastSmsActivityStartTimestamp < CALL_AFTER_SMS_TIMEOUT;
    }

    /**
     * Lets ProxyActivity users reach this instance as an Activity.
     */
    @Override
    public Activity asActivity()
    {
        return this;
    }

}
