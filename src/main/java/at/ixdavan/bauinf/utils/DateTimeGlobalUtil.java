package at.ixdavan.bauinf.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for formatting and dealing with the global string date
 * representation.
 */
public class DateTimeGlobalUtil {

  /**
   * True when the "XXX" ISO offset pattern is not supported and the "ZZ" form with no colon is
   * used instead.
   */
  private static final boolean PRE_JRE_7;

  /** the global date format string */
  public static final String DATE_TIME_GLOBAL_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssXXX";

  private static final String DATE_TIME_GLOBAL_FORMAT_STRING_PRE_JAVA_7 = "yyyy-MM-dd'T'HH:mm:ssZZ";

  private static final Matcher GLOBAL_DATE_MATCHER;
  private static final SimpleDateFormat GLOBAL_DATE_FORMAT;

  /** the "hard-coded" global date format pattern */
  public static final String DATE_TIME_GLOBAL_PATTERN = "\\d{4}-[01]\\d-[0-3]\\dT[012]\\d:[0-5]\\d:[0-5]\\d[\\-\\+]\\d{2}:?\\d{2}";

  static {
    // If both formats fail, dateFormatLocal stays null and the setTimeZone call below throws,
    // failing class initialisation.
    SimpleDateFormat dateFormatLocal = null;
    Matcher tempMatcher = null;
    boolean preJreLocal = true;
    try {
      try {
        tempMatcher = Pattern.compile(DATE_TIME_GLOBAL_PATTERN).matcher("");
        dateFormatLocal = new SimpleDateFormat(DATE_TIME_GLOBAL_FORMAT_STRING);
        preJreLocal = false;
      } catch (IllegalArgumentException e) {
        dateFormatLocal = new SimpleDateFormat(DATE_TIME_GLOBAL_FORMAT_STRING_PRE_JAVA_7);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    dateFormatLocal.setTimeZone(TimeZone.getDefault());
    GLOBAL_DATE_MATCHER = tempMatcher;
    GLOBAL_DATE_FORMAT = dateFormatLocal;
    PRE_JRE_7 = preJreLocal;
  }

  /**
   * @return true, if the DateTimeGlobalUtil initialized successfully.
   */
  public static boolean isInitialized() {
    return (GLOBAL_DATE_FORMAT != null) && (GLOBAL_DATE_MATCHER != null);
  }

  /**
   * @param dateString
   *          the string to parse
   * @return the parsed date as {@link java.util.Date} or null if
   *         the String was not parsable
   */
  public static Date parse(final String dateString) {
    Date parsedDate = null;
    if (isParsable(dateString)) {
      try {
        String newDateString = dateString;
        // Index 22 is the offset's hours/minutes boundary, e.g. "2015-01-01T12:00:00+01:00" has
        // ':' there; the pattern allows it with or without the colon.
        char tempChar = dateString.charAt(22);
        // Adjusts the offset to the form the active format expects: no colon for "ZZ", a colon for
        // "XXX".
        if (PRE_JRE_7) {
          if (tempChar == ':') {
            StringBuilder sb = new StringBuilder(dateString);
            sb.deleteCharAt(22);
            newDateString = sb.toString();
          }
        } else {
          if (tempChar != ':') {
            StringBuilder sb = new StringBuilder(dateString);
            sb.insert(22, ':');
            newDateString = sb.toString();
          }
        }
        parsedDate = ((SimpleDateFormat) GLOBAL_DATE_FORMAT.clone()).parse(newDateString);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return parsedDate;
  }

  /**
   * @param stringToCheck
   *          the string to check
   * @return true, if the string matches the global date
   *         pattern, false otherwise
   */
  public static boolean isParsable(final String stringToCheck) {
    boolean parseable = false;
    try {
      // A new Matcher is created per call from the shared Matcher's pattern, so concurrent calls
      // do not interfere with each other.
      parseable = GLOBAL_DATE_MATCHER.pattern().matcher(stringToCheck).matches();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return parseable;
  }

  /**
   * @param dateToFormat
   *          the {@link java.util.Date} to format
   * @return the formatted string in the global date time format
   */
  public static String format(final Date dateToFormat) {
    String formattedDate = null;
    try {
      formattedDate = ((SimpleDateFormat) GLOBAL_DATE_FORMAT.clone()).format(dateToFormat);
      if (PRE_JRE_7) {
        StringBuilder sb = new StringBuilder(formattedDate);
        // "ZZ" output lacks the colon (e.g. "+0100"), so it is inserted to produce the same text
        // as the "XXX" form.
        sb.insert(22, ':');
        formattedDate = sb.toString();
      } else if (formattedDate.endsWith("Z")) {
        // "XXX" writes a zero offset as "Z", which the global pattern does not take
        formattedDate = formattedDate.substring(0, formattedDate.length() - 1) + "+00:00";
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return formattedDate;
  }

}
