/*
 * Builds one semicolon-separated text message from an event string, insurance policy fields, a
 * location and an address, aiming at a single 160-character SMS. createSmsText makes a fresh
 * private instance whose StringUtil.Concatenator collects the elements in a fixed order: event,
 * policy number, telephone number, latitude, longitude, surname, given name and accuracy. The
 * address goes last and gets only the room those elements leave. Blank elements become "---" so
 * every field keeps its slot. SmsUtil then counts the resulting parts, and an overlong message is
 * only logged, never cut further.
 */
package com.beltavio.android.lbs.insurance;

import android.location.Address;
import android.location.Location;
import android.util.Log;

import at.ixdavan.bauinf.utils.StringUtil;

import com.beltavio.android.lbs.activities.InsurancePolicy;
import com.beltavio.android.lbs.location.LocationInformationController;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for creating SMS, that contain the policy details
 */
public class ErvSmsCreator {

    private static final String TAG = ErvSmsCreator.class.getSimpleName();

    public static final String SMS_ATTRIBUTE_SEPARATOR = ";";
    public static final String SMS_ADDRESS_SEPARATOR = ",";
    public static final String SMS_SEPARATOR_REPLACMENT = " ";
    /**
     * Length limit handed to the concatenator, and the base from which the room left for the
     * address is computed.
     */
    public static final int MAX_SMS_SIZE = 160;

    public static final char COORDINATE_DECIMAL_SEPARATOR = '.';
    public static final int COORDINATE_FRACTION_DIGITS = 5;

    /**
     * Written in place of any null or blank element, so a receiver can still count fields by their
     * separators.
     */
    public static final String EMPTY_STRING_REPLACEMENT = "---";

    /**
     * Holds the collected elements for one message, which is why createSmsText builds a new
     * creator on every call.
     */
    private final StringUtil.Concatenator concatenator;

    private ErvSmsCreator(String separator, int maxLengthResult,
                            String separatorReplacement, boolean replaceAlways,
                            boolean noTrailingSeparator, boolean replaceWhiteSpace) {
        concatenator = new StringUtil.Concatenator(separator, maxLengthResult,
                separatorReplacement, replaceAlways, noTrailingSeparator, replaceWhiteSpace);
    }

    private ErvSmsCreator() {
        // Uses a space as the separator replacement, the same one createAddressString puts in
        // place of ';' inside address lines.
        this(SMS_ATTRIBUTE_SEPARATOR, MAX_SMS_SIZE, SMS_SEPARATOR_REPLACMENT, false, true, true);
    }

    public static String createSmsText(String eventInfo, InsurancePolicy.InsurancePolicyAccess policy,
                                       Location location, Address address) {
        ErvSmsCreator smsCreator = new ErvSmsCreator();
        smsCreator.append(eventInfo);
        smsCreator.append(policy.get(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_POLICY_NUMBER), 20);
        smsCreator.append(policy.get(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_TELEPHONE_NUMBER), 20);
        // Tells whether real coordinates were written, which decides below whether an accuracy
        // value is sent.
        boolean locationValid = smsCreator.append(location);
        smsCreator.append(policy.get(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_SURNAME), 35);
        smsCreator.append(policy.get(InsurancePolicy.InsurancePolicyAccess.InsuranceDataTag.INSURANCE_USER_GIVEN_NAME), 35);
        // Accuracy in metres, capped and rounded: 12.6 gives "13" and 25000 gives "9999"; with no
        // location, "0" is sent.
        smsCreator.append(Integer.toString(locationValid ? Math.round(Math.min(9999.0F, location.getAccuracy())) : 0));

        String elements = smsCreator.concatElements();
        // The address budget is 160 minus the joined elements, e.g. 120 characters of elements
        // leave 40 for the address.
        String sms = elements + SMS_ATTRIBUTE_SEPARATOR +
                createAddressString(address, MAX_SMS_SIZE - elements.length());
        // A message that would split into more than one SMS is only logged; it is still returned
        // unchanged.
        if (SmsUtil.getResultingSmsCount(sms, 0) > 1) {
            Log.e(TAG, "problem with sms length: sms.length() " + sms.length() + " text='" + sms + "'");
        }

        return sms;
    }

    private String concatElements() {
        return concatenator.concatElements();
    }

    private void append(String text) {
        append(text, Integer.MAX_VALUE);
    }

    private void append(String text, int maxLengthResult) {
        String trimmedText = StringUtil.trim(text, true);
        // Null or blank input after trimming becomes "---", so no field ever goes out empty.
        String shortText = trimmedText == null || trimmedText.isEmpty() ?
                EMPTY_STRING_REPLACEMENT :  trimmedText;
        concatenator.append(shortText);
    }

    private boolean append(Location location) {
        String latitude = null;
        String longitude = null;
        boolean locationValid = false;

        if (location != null) {
            // The loop builds the pattern "#.#####": at most five fraction digits, with trailing
            // zeros dropped.
            String format = "#.";
            for (int i = 0; i < COORDINATE_FRACTION_DIGITS; ++i)
                format += "#";
            DecimalFormat formatter = new DecimalFormat(format);
            DecimalFormatSymbols decimalFormatSymbols = formatter.getDecimalFormatSymbols();
            // Forces '.' whatever the device locale, which keeps coordinates free of ',' and ';',
            // the separators used in the message.
            decimalFormatSymbols.setDecimalSeparator(COORDINATE_DECIMAL_SEPARATOR);
            formatter.setDecimalFormatSymbols(decimalFormatSymbols);
            formatter.setDecimalSeparatorAlwaysShown(false);
            // Example: 48.123456 gives "48.12346", and 16.0 gives "16", since the separator is not
            // shown without a fraction.
            formatter.setRoundingMode(RoundingMode.HALF_UP);

            latitude = formatter.format(location.getLatitude());
            longitude = formatter.format(location.getLongitude());
        }

        // With a non-null location both strings are always set, so this is false only for a null
        // location; "0.0" then still fills both coordinate slots.
        locationValid = latitude != null && longitude != null;
        if (!locationValid) {
            latitude = longitude = "0.0";
        }

        append(latitude);
        append(longitude);

        return locationValid;
    }

    private static String createAddressString(Address address, int permittedSmsLength) {
        String addressElement = EMPTY_STRING_REPLACEMENT;

        // A null address, or a budget that is already used up, leaves "---" as the address.
        if (address != null && permittedSmsLength > 0) {
            List<String> addressLines = new ArrayList<String>();
            for (String addrLine : LocationInformationController.addressLinesAsList(address)) {
                // Replaces ';' with a space so an address line cannot add extra fields to the
                // message; lines that end up empty are left out.
                addrLine = addrLine.replaceAll(SMS_ATTRIBUTE_SEPARATOR, SMS_SEPARATOR_REPLACMENT).trim();
                if (addrLine.length() > 0)
                    addressLines.add(addrLine);
            }

            int addrLineCount = addressLines.size();
            if (addrLineCount > 0) {
                String unlimitedText, shortText;
                // drop leading lines until the remaining ones fit without truncation
                while (addrLineCount > 0) {
                    // Takes the last addrLineCount lines, so leading lines are dropped first: with
                    // three lines it tries all three, then the last two, then the last one.
                    List<String> subList = addressLines.subList(addressLines.size() - addrLineCount, addressLines.size());
                    unlimitedText = StringUtil.concat(subList, SMS_ADDRESS_SEPARATOR,
                            Integer.MAX_VALUE, SMS_SEPARATOR_REPLACMENT, false, true, false);
                    shortText = StringUtil.concat(subList, SMS_ADDRESS_SEPARATOR,
                            permittedSmsLength, SMS_SEPARATOR_REPLACMENT, false, true, false);

                    // If the limited join is as long as the unlimited one, nothing was cut, so
                    // these lines fit; if even the last line alone doesn't fit, "---" remains.
                    if (shortText.length() >= unlimitedText.length()) {
                        addressElement = shortText;
                        break;
                    }

                    --addrLineCount;
                }
            }
        }

        return addressElement;
    }
}
