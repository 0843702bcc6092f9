/*
 * Sorts raw QR strings into a geo location, a two-point direction or an http(s) web link, and
 * extracts coordinates and the text after "?q=". Each public method builds a fresh matcher and
 * calls matches(), so the whole string must fit a pattern, not just its start. Location and
 * direction strings only match when they end with a "?q=" part. The class keeps no state.
 */
package com.beltavio.android.backend.util;

import android.util.Log;

import at.ixdavan.bauinf.utils.Coordinate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util Class for parsing QR Tags (like geo Loc or URLs)
 *
 */
public class QrCodeParser {

    private static final String TAG = QrCodeParser.class.getSimpleName();

    // Matches strings like: geo:48.858968,2.293521,0?q=12.5
    private static final String DOUBLE_PATTERN = "(-?\\d+(?:\\.\\d*)?)";
    private static final String LAT_LON_ALT_PATTERN = DOUBLE_PATTERN + ",\\s*" + DOUBLE_PATTERN + ",\\s*" + DOUBLE_PATTERN;
    /**
     * For "geo:48.858968,2.293521,0?q=12.5" the groups are 1=48.858968, 2=2.293521, 3=0 and
     * 4=12.5.
     */
    private static final String QR_LOCATION_PATTERN = "geo:" + LAT_LON_ALT_PATTERN + "\\?q=(.*)";
    private static final String QR_COMMENT_PATTERN = "\\?q=(.*)";
    /**
     * For "dir:1,2,3;4,5,6?q=x" groups 1 to 3 hold the start, 4 to 6 the end, and 7 holds "x".
     */
    private static final String QR_DIRECTION_PATTERN = "dir:" + LAT_LON_ALT_PATTERN + ";" + LAT_LON_ALT_PATTERN + QR_COMMENT_PATTERN;
    /**
     * The last character comes from a narrower set, so with matches() a link ending in '.', ',' or
     * ';' is not a web link.
     */
    private static String QR_WEB_URL_PATTERN = "^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

    public static boolean isWebUrlType(String rawData) {
        CodeType type = getQrType(rawData);
        return type != null && type.equals(CodeType.WEB_URL);
    }

    public static boolean isLocationType(String rawData) {
        CodeType type = getQrType(rawData);
        return type != null && (type.equals(CodeType.LOCATION) || type.equals(CodeType.DIRECTION));
    }

    private static enum CodeType {
        LOCATION, DIRECTION, WEB_URL
    }

    /**
     * The checks run in the order location, direction, web link, and the first match wins; null
     * means no pattern fit.
     */
    public static CodeType getQrType(String rawData) {
        // Check whether QR tag contains a location
        Matcher matcher = getLocationQrMatcher(rawData);


        if (matcher.matches()){
            Log.i(TAG, "Found Location in QR Tag");
            return CodeType.LOCATION;
        }
        matcher = getDirectionQrMatcher(rawData);
        if (matcher.matches()){
            Log.i(TAG, "Found Direction in QR Tag");
            return CodeType.DIRECTION;
        }
        else {
            matcher = getWebUrlQrMatcher(rawData);
            if (matcher.matches()){
                return CodeType.WEB_URL;
            }
        }
        return null;
    }

    /**
     * Parses out geo coordinates from QR-Tags: geo:48.858968,2.293521,0?q=12.5
     * For direction tags the start of the direction is returned.
     */
    public static Coordinate getLocationFromQr(String rawData) {
        // A string can start with only one of "geo:" and "dir:", so at most one of the two
        // branches below sets the coordinate. For a direction this gives its start point.
        Coordinate coord = null;
        Matcher matcher = getLocationQrMatcher(rawData);
        if (matcher.matches()){
            double lat = Double.parseDouble(matcher.group(1));
            double lon = Double.parseDouble(matcher.group(2));
            double alt = 0;
            if(matcher.group(3) != null){
                alt = Double.parseDouble(matcher.group(3));
            }
            coord = new Coordinate(lat, lon, alt);
        }
        // Check for Direction
        matcher = getDirectionQrMatcher(rawData);
        if (matcher.matches()){
            double lat = Double.parseDouble(matcher.group(1));
            double lon = Double.parseDouble(matcher.group(2));
            double alt = 0;
            if(matcher.group(3) != null){
                alt = Double.parseDouble(matcher.group(3));
            }
            coord = new Coordinate(lat, lon, alt);
        }

        return coord;
    }

    /**
     * The comment is group 4 for a location and group 7 for a direction; "geo:1,2,3?q=" gives an
     * empty string, not null.
     */
    public static String getCommentFromQr(String rawData) {
        String comment = null;
        Matcher matcher = getLocationQrMatcher(rawData);
        if (matcher.matches() && matcher.group(4) != null){
            comment = matcher.group(4);
        }
        // Check direction
        matcher = getDirectionQrMatcher(rawData);
        if (matcher.matches() && matcher.group(7) != null){
            comment = matcher.group(7);
        }
        return comment;
    }

    /**
     * Only Works for Type Direction
     * @param rawData Raw Marker Data from QR Code
     * @return The end of the Direction
     */
    public static Coordinate getDirectionEndFromQr(String rawData){
        // Reads groups 4 to 6 of the direction pattern, so a "geo:" string yields null.
        Coordinate coord = null;
        Matcher matcher = getDirectionQrMatcher(rawData);
        if (matcher.matches()){
            double lat = Double.parseDouble(matcher.group(4));
            double lon = Double.parseDouble(matcher.group(5));
            double alt = 0;
            if(matcher.group(6) != null){
                alt = Double.parseDouble(matcher.group(6));
            }
            coord = new Coordinate(lat, lon, alt);
        }
        return coord;
    }


    /**
     * The pattern is compiled again on every call, and each public method calls these helpers one
     * to three times.
     */
    private static Matcher getLocationQrMatcher(String rawData){
        Pattern p = Pattern.compile(QR_LOCATION_PATTERN);
        return p.matcher(rawData);
    }

    private static Matcher getDirectionQrMatcher(String rawData){
        Pattern p = Pattern.compile(QR_DIRECTION_PATTERN);
        return p.matcher(rawData);
    }

    private static Matcher getWebUrlQrMatcher(String rawData){
        Pattern p = Pattern.compile(QR_WEB_URL_PATTERN);
        return p.matcher(rawData);
    }
}
