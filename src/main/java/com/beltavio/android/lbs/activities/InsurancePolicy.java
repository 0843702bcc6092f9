/*
 * Abstract screen that shows insurance policy data and lets the user edit each field in a dialog.
 * InsurancePolicyAccess keeps every value as a string in a map keyed by InsuranceDataTag. The map
 * is loaded from an XML file in the app data store, and every put rewrites that whole file.
 * setupEditableTextView binds a TextView to a tag so that a touch opens editInsuranceDataField.
 * Confirming saves through saveInsuranceData, which also copies tags that have a global key into
 * the preferences, then rebuilds the controls. Next and previous buttons walk the
 * insuranceDataFields list by sending a synthetic touch to the neighbouring view.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences.GlobalUserDataKeys;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class InsurancePolicy extends Activity {

    private final static String TAG = InsurancePolicy.class.getSimpleName();

    /**
     * Only a field whose input type equals exactly this class-and-variation combination is edited
     * with the DatePicker; any other flags make editInsuranceDataField treat it as plain text.
     */
    private final int DATE_FIELD_INPUT_TYPE = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;

    /**
     * Lets a caller put a step, such as a confirmation, in front of a changed value being stored;
     * the implementation decides whether to run saveAction or cancelAction.
     */
    public interface EditInterceptionAction {
        void run(Runnable saveAction, Runnable cancelAction);
    }

    /**
     * The constructor already loads the file, and onStart loads it again, so each return to the
     * screen rereads the stored values.
     */
    protected InsurancePolicyAccess insurance = new InsurancePolicyAccess();

    protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(R.style.Theme_BeltavioLbs);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.insurance_policy_erv_at);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map is reloaded before createControls so the views are filled from the values
        // currently on disk.
        insurance.parseSavedInsuranceDataFromFile();
        createControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Also called after every save, so it must be safe to run repeatedly on views that already
     * exist.
     */
    protected void createControls() {
        ImageView logoView = (ImageView)findViewById(R.id.insurance_policy_logo);
        if (logoView != null) {
            logoView.setImageResource(R.drawable.insurance_policy_logo);
            logoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // open the insurance web page
                    String insurance_link = AndroidTaskProvider.getString(R.string.insurance_weblink);
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(insurance_link));
                    // The link is opened with the activity context from AndroidTaskProvider rather
                    // than this instance.
                    AndroidTaskProvider.getActivityContext().startActivity(openLinkIntent);
                }
            });
        }
    }

    protected View setupEditableTextView(final TextView fieldTitle, final TextView fieldValue, final InsuranceDataTag tag) {
        return setupEditableTextView(fieldTitle, fieldValue, tag, null);
    }

    /**
     * Every value view set up here must also be in insuranceDataFields to be reachable with next
     * and previous.
     */
    protected View setupEditableTextView(final TextView fieldTitle, final TextView fieldValue, final InsuranceDataTag tag, final EditInterceptionAction editInterceptionAction) {
        // Both views get a bottom margin of 5 dip converted to pixels, and no other margin.
        int defaultMargin = AndroidTaskProvider.dipsToPixels(5);
        setViewMargins(fieldTitle, 0, 0, 0, defaultMargin);
        setViewMargins(fieldValue, 0, 0, 0, defaultMargin);
        // A throwaway EditText supplies the standard input-field background, so the read-only
        // TextView looks editable.
        EditText tempEditTextForGettingBackground = new EditText(this);
        fieldValue.setBackground(tempEditTextForGettingBackground.getBackground());

        String fieldValueStr = insurance.get(tag.tagKeyString);
        if (fieldValueStr == null) {
            fieldValueStr = "";
        }
        fieldValue.setText(fieldValueStr);

        // The view never takes focus or shows a keyboard itself; editing happens only in the
        // dialog.
        fieldValue.setFocusable(false);

        View.OnTouchListener editDataListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                // Only the finger-up event opens the dialog and is consumed, so a touch opens one
                // dialog rather than one for each down and up. Other events return false and pass
                // on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The input type is read from the value view at touch time, and it decides
                    // whether the dialog shows a DatePicker.
                    editInsuranceDataField(fieldTitle.getText().toString(), fieldValue, tag, fieldValue.getInputType(), editInterceptionAction);
                    consumed = true;
                }
                return consumed;
            }
        };

        fieldTitle.setClickable(true);
        fieldTitle.setOnTouchListener(editDataListener);

        fieldValue.setClickable(true);
        fieldValue.setOnTouchListener(editDataListener);
        return fieldValue;
    }

    private void setViewMargins(View v, int left, int top, int right, int bottom) {
        // The layout params must be MarginLayoutParams or null; views without params are left
        // unchanged.
        MarginLayoutParams lps = (MarginLayoutParams)v.getLayoutParams();
        if (lps != null) {
            lps.setMargins(left, top, right, bottom);
        }
    }

    /**
     * Builds a fresh dialog on every call, seeded from the current text of fieldValue. OK saves
     * the dialog text under tag, Cancel discards it, and next or previous move the edit to a
     * neighbouring field.
     */
    private void editInsuranceDataField(String fieldTitleStr, final TextView fieldValue, final InsuranceDataTag tag, int inputType, final EditInterceptionAction editInterceptionAction) {
        AlertDialog.Builder editDataDialog = new AlertDialog.Builder(this);
        editDataDialog.setTitle(AndroidTaskProvider.getString(R.string.my_emergency_data));

        LayoutInflater layoutInflater  = getLayoutInflater();
        View inputDataLayout = layoutInflater.inflate(R.layout.input_data_layout, null);

        final EditText inputText = (EditText)inputDataLayout.findViewById(R.id.inputText);
        final DatePicker inputDate = (DatePicker)inputDataLayout.findViewById(R.id.inputDate);


        boolean isDateField = inputType == DATE_FIELD_INPUT_TYPE;

        if (isDateField) {
            // For dates the text box is disabled and only mirrors the picker, so the saved value
            // is always in the dd.MM.yyyy format.
            inputText.setEnabled(false);
            inputDate.setVisibility(View.VISIBLE);
            Calendar dateValue = InsurancePolicyAccess.getDateFromString(fieldValue.getText().toString());
            // Text that is empty, "?" or not parseable as dd.MM.yyyy gives null, so the picker
            // starts at today.
            if (dateValue == null) {
                dateValue = GregorianCalendar.getInstance();
            }
            // Calendar and DatePicker both count months from zero, so the month passes through
            // without adjustment.
            inputDate.init(dateValue.get(Calendar.YEAR), dateValue.get(Calendar.MONTH), dateValue.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar cal =     new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth());
                    inputText.setText(InsurancePolicyAccess.getStringFromDate(cal));
                }
            });
            inputDate.setCalendarViewShown(false);
            inputDate.setSpinnersShown(true);
            // Prefills the text box, because onDateChanged runs only when the user moves the
            // picker.
            inputText.setText(InsurancePolicyAccess.getStringFromDate(dateValue));
        } else {
            inputDate.setVisibility(View.GONE);
            inputText.setEnabled(true);
            // The dialog copies the value view's input type and length or character filters, so it
            // enforces the same limits.
            inputText.setInputType(inputType);
            inputText.setText(fieldValue.getText());
            inputText.setFilters(fieldValue.getFilters());
        }

        TextView insuranceDataField = (TextView)inputDataLayout.findViewById(R.id.dataName);
        insuranceDataField.setText(fieldTitleStr);
        editDataDialog.setView(inputDataLayout);
        inputDataLayout.findViewById(R.id.clearInputText).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                inputText.setText("");
            }
        });

        editDataDialog.setPositiveButton(AndroidTaskProvider.getString(R.string.ok), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An unchanged value skips the interception step and is saved and rebuilt
                // directly.
                boolean textUnchanged =  (inputText.getText().toString().equals(fieldValue.getText().toString()));
                if ((editInterceptionAction != null) && !textUnchanged) {
                    editInterceptionAction.run(new Runnable() {

                        @Override
                        public void run() {
                            // This saveInsuranceData overload already calls createControls, so the
                            // controls are rebuilt twice on this path.
                            saveInsuranceData(tag, inputText);
                            createControls();
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            // The cancel path only closes the dialog; the map, file and
                            // preferences are left as they were.
                            dialog.cancel();
                        }
                    });
                } else {
                    saveInsuranceData(tag, inputText);
                    createControls();
                }
            }
        });

        editDataDialog.setNegativeButton(AndroidTaskProvider.getString(R.string.button_cancel), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        final AlertDialog alertToShow = editDataDialog.create();
        // The keyboard is forced open only for text fields, since the date picker needs none.
        if (!isDateField) {
            inputText.requestFocus();
            alertToShow.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        inputDataLayout.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing 1 or -1 moves one step through insuranceDataFields, wrapping at either
                // end.
                handleNextOrPreviousClick(inputText, fieldValue, tag, alertToShow, 1, editInterceptionAction);
            }
        });

        inputDataLayout.findViewById(R.id.previousButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleNextOrPreviousClick(inputText, fieldValue, tag, alertToShow, -1, editInterceptionAction);
            }
        });
        alertToShow.show();
    }

    private void handleNextOrPreviousClick(final EditText inputText, final TextView fieldValue, final InsuranceDataTag tag, final AlertDialog alertToShow, final int relativeNextIndex, final EditInterceptionAction editInterceptionAction) {
        // The edited text is compared with the text shown in the value view, not with the stored
        // value.
        if (!inputText.getText().toString().equals(fieldValue.getText().toString())) {
            if (editInterceptionAction != null) {
                editInterceptionAction.run(new Runnable() {

                    @Override
                    public void run() {
                        // Saves before moving, so the next field's dialog opens after the controls
                        // have been rebuilt with the new value.
                        saveInsuranceData(tag, inputText);
                        alertToShow.dismiss();
                        gotoRelativeNextInsuranceDataField(fieldValue, relativeNextIndex);
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        alertToShow.dismiss();
                    }
                });
            } else {
                saveInsuranceData(tag, inputText);
                return;
            }
        } else {
             // The dialog is dismissed before the next field's dialog is opened, so only one edit
             // dialog is on screen.
             alertToShow.dismiss();
             gotoRelativeNextInsuranceDataField(fieldValue, relativeNextIndex);
        }
    }

    private void saveInsuranceData(InsuranceDataTag tag, final EditText inputText) {
        saveInsuranceData(tag, inputText.getText().toString());
        createControls();
    }

    /**
     * Every save rewrites the whole XML file through insurance.put. For example, "  AB12 " is
     * stored as "AB12", and null is stored as "".
     */
    protected void saveInsuranceData(InsuranceDataTag tag, String value) {
        if (value != null) {
            value = value.trim();
        } else {
            value = "";
        }
        insurance.put(tag.tagKeyString, value);

        // Tags with a global key are also written to the shared preferences, so other code reading
        // those keys sees the same trimmed value.
        if (tag.globalUserDataKey != null) {
            AndroidTaskProvider.getPreferences().setString(tag.globalUserDataKey.key, value);
        }
    }

    /**
     * Read-only summary binding: fills the user and policy views and routes touches on the fields
     * and on both tables to the single editDataListener given by the caller.
     */
    public static void setupUserDataFields(Activity activity, InsurancePolicyAccess insurance, View.OnTouchListener editDataListener) {
         setupInsuranceDataField(activity, R.id.insurancePolicyUserGivenNameTitle, R.id.insurancePolicyUserGivenName, insurance, InsuranceDataTag.INSURANCE_USER_GIVEN_NAME.tagKeyString, editDataListener);
         setupInsuranceDataField(activity, R.id.insurancePolicyUserSurnameTitle, R.id.insurancePolicyUserSurname, insurance, InsuranceDataTag.INSURANCE_USER_SURNAME.tagKeyString, editDataListener);
         setupInsuranceDataField(activity, R.id.insurancePolicyUserTelephoneNumberTitle, R.id.insurancePolicyUserTelephoneNumber, insurance, InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER.tagKeyString, editDataListener);

         setupInsuranceDataField(activity, R.id.insurancePolicyProductNameTitle, R.id.insurancePolicyProductName, insurance, InsuranceDataTag.PROCUCT_NAME.tagKeyString, editDataListener);
         setupInsuranceDataField(activity, R.id.insurancePolicyNumberTitle, R.id.insurancePolicyNumber, insurance, InsuranceDataTag.INSURANCE_POLICY_NUMBER.tagKeyString, editDataListener);
         InsurancePolicyErvAt.PolicyDataErvAt policy = InsurancePolicyErvAt.PolicyDataErvAt.createPolicy(insurance);
         // An annual plan hides the end-date row and shows VALID_FROM_DATE under the start-date
         // title. Otherwise the trip start and end dates fill both rows.
         if (policy.isAnnualInsurancePlan()) {
             activity.findViewById(R.id.insurancePolicyEndDateLine).setVisibility(View.GONE);
             setupInsuranceDataField(activity, R.id.insurancePolicyStartDateTitle, R.id.insurancePolicyStartDate, insurance, InsuranceDataTag.VALID_FROM_DATE.tagKeyString, editDataListener);
         } else {
             activity.findViewById(R.id.insurancePolicyEndDateLine).setVisibility(View.VISIBLE);
             setupInsuranceDataField(activity, R.id.insurancePolicyStartDateTitle, R.id.insurancePolicyStartDate, insurance, InsuranceDataTag.INSURANCE_USER_TRIP_START_DATE.tagKeyString, editDataListener);
             setupInsuranceDataField(activity, R.id.insurancePolicyEndDateTitle, R.id.insurancePolicyEndDate, insurance, InsuranceDataTag.INSURANCE_USER_TRIP_END_DATE.tagKeyString, editDataListener);
         }
         View userDataTable = activity.findViewById(R.id.userDataTable);
         userDataTable.setClickable(true);
         userDataTable.setFocusable(true);
         userDataTable.setOnTouchListener(editDataListener);

         View policyDataTable = activity.findViewById(R.id.policyDataTable);
         policyDataTable.setClickable(true);
         policyDataTable.setFocusable(true);
         policyDataTable.setOnTouchListener(editDataListener);
     }

    /**
     * Views for both ids must exist in the activity, since the result of findViewById is used
     * without a null check.
     */
    private static void setupInsuranceDataField(Activity ervAt, int fieldTitleId, int fieldValueId, InsurancePolicyAccess insurance, String fieldTag, View.OnTouchListener editDataListener) {
        TextView fieldValue = (TextView)ervAt.findViewById(fieldValueId);
        String insuranceDataFieldValue = insurance.get(fieldTag);
        // Missing or empty values show as "?" so the row stays visible and can be tapped.
        if ((insuranceDataFieldValue == null) || (insuranceDataFieldValue.isEmpty())) {
            insuranceDataFieldValue = "?";
        }
        fieldValue.setText(insuranceDataFieldValue);
        fieldValue.setClickable(true);
        fieldValue.setOnTouchListener(editDataListener);

        TextView fieldTitle = (TextView)ervAt.findViewById(fieldTitleId);
        fieldTitle.setClickable(true);
        fieldTitle.setOnTouchListener(editDataListener);
        fieldValue.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Order of this list is the order that next and previous follow. A view that is not in it
     * gives index -1 in gotoRelativeNextInsuranceDataField.
     */
    protected List<View> insuranceDataFields = new ArrayList<View>();
    private void gotoRelativeNextInsuranceDataField(View fromField, int relativeNextIndex) {
        int nextIndex = insuranceDataFields.indexOf(fromField);
        // The division yields the sign of relativeNextIndex, so the value must be nonzero; a zero
        // would throw ArithmeticException. The list must also be non-empty.
        int index = relativeNextIndex / Math.abs(relativeNextIndex);
        int length = Math.abs(relativeNextIndex);
        while (length > 0) {
            nextIndex += index;
            // Wraps around. With 4 fields, one step forward from index 3 goes to 4, which resets
            // to 0; one step back from index 0 goes to -1, which becomes 3. From a view not in the
            // list (-1), forward gives 0.
            if (nextIndex >= insuranceDataFields.size()) {
                nextIndex = 0;
            }
            if (nextIndex < 0) {
                nextIndex = insuranceDataFields.size() - 1;
            }
            length--;
        }
        View nextField = insuranceDataFields.get(nextIndex);
        // A synthetic finger-up at (0,0) reaches the view's touch listener, which opens that
        // field's edit dialog as a real tap would.
        nextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Holds one string per InsuranceDataTag in memory and mirrors the whole map to an XML file.
     * All map access goes through synchronized methods on the instance.
     */
    public static class InsurancePolicyAccess {

        private static final String TAG = InsurancePolicyAccess.class.getSimpleName();

        private final static String INSURANCE_XML_ROOT_TAG = "insuranceData";
        private final static String INSURANCE_DATE_FORMAT = "dd.MM.yyyy";

        /**
         * tagKeyString is both the map key and the XML element name. A non-null globalUserDataKey
         * means the value is also copied into the preferences when it is loaded and when it is
         * saved.
         */
        public enum InsuranceDataTag {
            INSURANCE_USER_GIVEN_NAME("user_given_name", GlobalUserDataKeys.INSURANCE_FORENAME),
            INSURANCE_USER_SURNAME("user_surname", GlobalUserDataKeys.INSURANCE_SURNAME),
            INSURANCE_USER_COMPANY("user_company", GlobalUserDataKeys.INSURANCE_COMPANY),
            INSURANCE_USER_BIRTHDAY("user_birthday", null),
            INSURANCE_USER_TELEPHONE_NUMBER("user_telephone_number", GlobalUserDataKeys.INSURANCE_PHONE_NUMBER),
            INSURANCE_USER_MAIL_ADDRESS("user_mail_address", GlobalUserDataKeys.INSURANCE_EMAIL_ADDRESS),
            INSURANCE_USER_TRIP_START_DATE("user_trip_start_date", GlobalUserDataKeys.INSURANCE_TRIP_START),
            INSURANCE_USER_TRIP_END_DATE("user_trip_end_date", GlobalUserDataKeys.INSURANCE_TRIP_END),
            INSURANCE_POLICY_NUMBER("insurance_number", GlobalUserDataKeys.INSURANCE_POLICY_NUMBER),
            VALID_FROM_DATE("valid_from_date", GlobalUserDataKeys.INSURANCE_VALID_FROM),
            VALID_TO_DATE("valid_to_date", GlobalUserDataKeys.INSURANCE_VALID_TO),
            USER_NOTES("user_notes", null),
            PDF_URL("pdf_url", null),
            PROCUCT_NAME("product_name", null)
            ;

            public final String tagKeyString;
            public final GlobalUserDataKeys globalUserDataKey;
            private InsuranceDataTag(String tagKeyString, GlobalUserDataKeys globalUserDataKey) {
                this.tagKeyString = tagKeyString;
                this.globalUserDataKey = globalUserDataKey;
            }


        }

        private final static String INSURANCE_FILE_NAME = "insuranceData.xml";


        private Map<String, String> insuranceDataMap = null;

        private final static String TEXT_DATA_FORMAT = "UTF-8";

        public InsurancePolicyAccess() {
            parseSavedInsuranceDataFromFile();
        }

        /**
         * Seeds every tag key with "", so keys missing from the file read as "" rather than null,
         * and the parser accepts only these keys.
         */
        private synchronized void initializeInsuranceDataMap() {
            insuranceDataMap = new HashMap<String, String>();
            for (InsuranceDataTag tag : InsuranceDataTag.values()) {
                insuranceDataMap.put(tag.tagKeyString, "");
            }
        }

        /**
         * Resets the map first, so a missing, empty or broken file leaves all values as "". Values
         * read before a parse error are kept.
         */
        protected synchronized void parseSavedInsuranceDataFromFile() {
            String logTag = InsurancePolicyAccess.class.getName() + ".parsing";

            Log.i(TAG, "parseSavedInsuranceDataFromFile");
            initializeInsuranceDataMap();
            try {
                FileInputStream is = new FileInputStream(getInsuranceXmlFile());
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();

                parser.setInput(is, TEXT_DATA_FORMAT);
                int eventType = parser.getEventType();

                // Open element names are stacked so that each text event is attributed to the
                // innermost element.
                Stack<String> startTags = new Stack<String>();
                // The first exception from next() ends the loop, as eventType would not change.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        startTags.push(parser.getName());
                        break;
                    case XmlPullParser.END_TAG: {
                        String tagName = parser.getName();
                        String startTag = startTags.peek();
                        // A mismatched end tag is only logged and not popped, so the following
                        // text may be attributed to the wrong element.
                        if (tagName.equals(startTag)) {
                            startTags.pop();
                        } else {
                            Log.wtf(logTag, "found end tag '" + tagName + "' but start tag was '" + startTag + "'");
                        }
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        String text = parser.getText();
                        String startTag = startTags.peek();
                        // Text directly inside the root, such as whitespace between elements, is
                        // ignored because the root name is not a key. An empty element sends no
                        // text event and keeps "".
                        if (insuranceDataMap.containsKey(startTag)) {
                            insuranceDataMap.put(startTag, text);
                            for (InsuranceDataTag tag : InsuranceDataTag.values()) {
                                if (tag.tagKeyString.equals(startTag)) {
                                    if (tag.globalUserDataKey != null) {
                                        // Loading also overwrites the mirrored preference, so the
                                        // preferences follow the file after each parse.
                                        AndroidTaskProvider.getPreferences().setString(tag.globalUserDataKey.key, text);
                                    }
                                    break;
                                }
                            }
                        } else {
                            Log.i(logTag, "ignore found text after start tag '" + startTag + "': '" + text + "'");
                        }
                        break;
                    }
                    default:
                        break;
                    }

                    try {
                        eventType = parser.next();
                    } catch(Exception e) {
                        Log.e(TAG, "exception during saved insurance data parsing, abort parsing", e);
                        break;
                    }
                }
            } catch (Exception e1) {
                Log.e(TAG, "exception during saved insurance data parsing, abort parsing", e1);
            }
        }

        /**
         * The XML is built fully in memory before the file is opened, and so truncated, so an
         * error while serializing leaves the file as it was.
         */
        private synchronized void saveInsuranceDataToFile() {
            try {
                XmlSerializer ser = Xml.newSerializer();

                // output to string writer
                StringWriter writer = new StringWriter();
                ser.setOutput(writer);
                ser.startDocument(TEXT_DATA_FORMAT, true);

                ser.startTag(null, INSURANCE_XML_ROOT_TAG);

                // write all keys of insurance data map
                for (InsuranceDataTag tag : InsuranceDataTag.values()) {
                    String tagString = tag.tagKeyString;
                    ser.startTag(null, tagString);
                    String value = insuranceDataMap.get(tagString);
                    if (value == null) {
                        value = "";
                    }
                    ser.text(value);
                    ser.endTag(null, tagString);
                }
                ser.endTag(null, INSURANCE_XML_ROOT_TAG);
                ser.endDocument();
                ser.flush();
                try (FileOutputStream os = new FileOutputStream(getInsuranceXmlFile())) {
                    os.write(writer.toString().getBytes());
                }
            } catch(Exception e) {
                Log.e(TAG, "failed to save insurance data to XML file", e);
            }
        }

        private synchronized File getInsuranceXmlFile() {
            String userDataPath = getUserDataPath();

            File xmlFile = new File(userDataPath, INSURANCE_FILE_NAME);
            // A missing file is created empty along with its directories; if creation fails, the
            // error is printed and the path is still returned.
            if (!xmlFile.exists()) {
                xmlFile.getParentFile().mkdirs();
                try {
                    xmlFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return xmlFile;
        }

        private String getUserDataPath() {
            return AndroidTaskProvider.getDataStorePath();
        }

        /**
         * Persists at once, so each put costs a full rewrite of the file.
         */
        public synchronized void put(String key, String value) {
            insuranceDataMap.put(key, value);
            saveInsuranceDataToFile();
        }

        public synchronized String get(String key) {
            return insuranceDataMap.get(key);
        }

        public synchronized String get(InsuranceDataTag tag) {
            return get(tag.tagKeyString);
        }

        /**
         * Returns null for a key that is not in the map, an empty value or unparseable text.
         */
        public synchronized Calendar getDate(String key) {
            String value = insuranceDataMap.get(key);
            Calendar date = null;
            if (value != null) {
                date = getDateFromString(value);
            }
            return date;
        }

        /**
         * True only if atDate lies strictly after the start of the valid-from day and strictly
         * before 23:59:59 on the valid-to day. For example, a valid-to of day D with atDate at
         * 18:00 on D gives true. If only one bound parses, that bound alone decides; a null atDate
         * or no bounds gives false.
         */
        public boolean isInsuranceValidAtDate(Calendar atDate) {
            Boolean inFuture = null;
            Calendar validFromDate = getDateFromString(get(InsuranceDataTag.VALID_FROM_DATE.tagKeyString));
            if ((atDate != null) && (validFromDate != null)) {
                validFromDate.set(Calendar.HOUR_OF_DAY, 0);
                validFromDate.set(Calendar.MINUTE, 0);
                validFromDate.set(Calendar.SECOND, 0);
                inFuture = atDate.after(validFromDate);
            }
            Calendar validToDate = getDateFromString(get(InsuranceDataTag.VALID_TO_DATE.tagKeyString));
            Boolean valid = null;
            if ((atDate != null) && (validToDate != null)) {
                validToDate.set(Calendar.HOUR_OF_DAY, 23);
                validToDate.set(Calendar.MINUTE, 59);
                validToDate.set(Calendar.SECOND, 59);
                valid = atDate.before(validToDate);
                if (inFuture != null) {
                    valid = inFuture && valid;
                }
            } else {
                valid = inFuture;
            }
            return valid != null ? valid : false;
        }

        public static Calendar getDateFromString(String dateString) {
            Calendar date = null;

            if ((dateString != null) && (dateString.length() > 0)) {
                try {
                    // A new formatter is created for each call because SimpleDateFormat keeps
                    // mutable state. It is lenient by default, so a day 32 rolls into the next
                    // month instead of failing.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(INSURANCE_DATE_FORMAT);
                    Date d = dateTimeFormat.parse(dateString);
                    date = new GregorianCalendar();
                    date.setTime(d);
                } catch (Exception e) {
                    Log.i(TAG, "Error parsing dateString '" + dateString + "'", e);
                }
            }
            return date;
        }

        public static String getStringFromDate(Calendar date) {
            // A null date throws inside the try, which is caught, so the method returns null.
            String dateString = null;
            try {
                Date d = date.getTime();
                SimpleDateFormat format = new SimpleDateFormat(InsurancePolicyAccess.INSURANCE_DATE_FORMAT);
                dateString = format.format(d);
            } catch (Exception e) {
                Log.i(TAG, "Error parsing Date '" + (date != null ? date.toString() : "null") + "'");
            }
            return dateString;
        }
    }
}
