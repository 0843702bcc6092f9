/*
 * Helpers for texting: one builds an ACTION_SENDTO intent for a cleaned number with the message
 * body attached, one reduces a phone number to digits and a leading '+', and one asks the default
 * SmsManager how many parts a text splits into.
 */
package com.beltavio.android.lbs.insurance;

import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

public class SmsUtil {
    private static final String TAG = SmsUtil.class.getSimpleName();

    public static Intent createSendSmsIntent(String phoneNumber, String smsText) {
        Uri uri = Uri.parse("smsto: " + cleanPhoneNumber(phoneNumber));
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("sms_body", smsText);

        return intent;
    }

    /**
     * Keeps digits, and a '+' only before any digit is kept: "+43 (1) 234-5" gives "+4312345", and
     * "0043+1" gives "00431".
     */
    public static String cleanPhoneNumber(String phoneNumber) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); ++i) {
            char c = phoneNumber.charAt(i);
            if (Character.isDigit(c))
                buf.append(c);
            else if (c == '+' && buf.length() == 0)
                buf.append(c);
        }
        return buf.toString();
    }

    public static int getResultingSmsCount(String text, int expectedIncreasement) {
        int result = 0;
        SmsManager smsManager = SmsManager.getDefault();

        // Appends expectedIncreasement dots to model text still to come; zero or negative values
        // add nothing.
        if (expectedIncreasement > 0)
            for (int i = 0; i < expectedIncreasement; ++i)
                text += ".";

        // Returns 0 when there is no default SmsManager.
        if (smsManager != null)
            result = smsManager.divideMessage(text).size();

        return result;
    }
}
