/*
 * Holds one geographic position, given either as latitude/longitude or as UTM easting, northing
 * and zone, plus an optional altitude. Each constructor validates and stores one form and sets
 * that form's flag. The other form is computed through CoordinateUtil the first time the ensure
 * methods need it, and is then cached, so the getters are what trigger conversion. Equality
 * compares altitude state, UTM values and lat/lon values, which forces both forms to exist, while
 * the hash uses only lat/lon.
 */
package at.ixdavan.bauinf.utils;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Coordinate {

    private static final Logger log = Logger.getLogger(Coordinate.class);
    public static final int ZONE_MEDIAN_EASTING = 500000;

    /**
     * These flags record which representation has been set or computed; while a flag is false, the
     * matching fields hold no meaningful value.
     */
    private boolean latLonValid = false;
    private boolean utmValid = false;
    private boolean altitudeValid = false;

    private double easting;
    private double northing;
    private String zoneLetter;
    private int zoneNumber;
    private double latitude;
    private double longitude;
    private double altitude;

    public static final int NORTHING_OFFSET = 10000000;
    public static final String UTM_PATTERN_STRING = "(\\d+)([C-HJ-NP-X]) +(\\d+(?:\\.\\d+)?)m E +(\\d+(?:\\.\\d+)?)m N";
    public static final Pattern UTM_PATTERN = Pattern.compile(UTM_PATTERN_STRING);

    public Coordinate(double lat, double lon) {
        setLatLon(lat, lon);
    }

    public Coordinate(double lat, double lon, double altitude) {
        setLatLon(lat, lon);
        setAltitude(altitude);
    }

    public Coordinate(double east, double north, String zoneLetter, int zoneNumber) {
        setUTM(east, north, zoneLetter, zoneNumber);
    }

    public Coordinate(double east, double north, String zoneLetter, int zoneNumber, double altitude) {
        setUTM(east, north, zoneLetter, zoneNumber);
        setAltitude(altitude);
    }

    public Coordinate(Coordinate coordinate) {
        set(coordinate);
    }

    public Coordinate(double east, double north, boolean northHemisphere, int zoneNumber) {
        // The zone letter is derived by CoordinateUtil from the position and the hemisphere flag
        // before the UTM constructor runs.
        this(east, north, CoordinateUtil.getZoneLetter(east, north, zoneNumber, northHemisphere), zoneNumber);
    }

    public Coordinate(double east, double north, boolean northHemisphere, int zoneNumber, double altitude) {
        this(east, north, CoordinateUtil.getZoneLetter(east, north, zoneNumber, northHemisphere), zoneNumber, altitude);
    }

    /**
     * Returns null when the text does not match. A match can still throw IllegalArgumentException:
     * zone "99" passes the regex's \d+ but fails isValidZoneNumber.
     */
    public static Coordinate parseUtm(String utm) {
        Coordinate coordinate = null;
        Matcher matcher = UTM_PATTERN.matcher(utm);

        if (matcher.matches()) {
            int zoneNumber = Integer.parseInt(matcher.group(1));
            String zoneLetter = matcher.group(2);
            double easting = Double.parseDouble(matcher.group(3));
            double northing = Double.parseDouble(matcher.group(4));

            coordinate = new Coordinate(easting, northing, zoneLetter, zoneNumber);
        }

        return coordinate;
    }

    public final double getLatitude() {
        // For a coordinate built from UTM values, the first call converts to lat/lon and caches
        // the result.
        ensureLatLon();
        return latitude;
    }

    public final double getLongitude() {
        ensureLatLon();
        return longitude;
    }

    public final double getAltitude() {
        // Throws RuntimeException when no altitude was set, or after invalidateAltitude.
        checkAltitude();
        return altitude;
    }

    public final void setAltitude(double altitude) {
        this.altitude = altitude;
        altitudeValid = true;
    }

    public final void invalidateAltitude() {
        this.altitude = 0;
        altitudeValid = false;
    }

    public final boolean isAltitudeValid() {
        return altitudeValid;
    }

    public final double getNorthing() {
        ensureUTM();
        return northing;
    }

    public final double getEasting() {
        ensureUTM();
        return easting;
    }

    public final String getZoneLetter() {
        ensureUTM();
        return zoneLetter;
    }

    public final int getZoneNumber() {
        ensureUTM();
        return zoneNumber;
    }

    public final double dist2D(Coordinate other) {
        ensureUTM();
        Vector2D dTv = getDelta2D(other);
        // Gives the planar length of the UTM delta vector; e.g. a delta of (3, 4) gives 5.
        return Math.sqrt(dTv.x * dTv.x + dTv.y * dTv.y);
    }

    public final Vector3D getDelta3D(Coordinate other) {
        // Altitude is required on both coordinates: this one is checked here, and
        // other.getAltitude throws if the other has none. The height component is other minus
        // this.
        checkAltitude();
        ensureUTM();
        Vector2D v2d = getDelta2D(other);
        double dAlt = other.getAltitude() - altitude;
        return new Vector3D(v2d.x, v2d.y, dAlt);
    }

    @Override
    public int hashCode() {
        // The hash uses only lat/lon, which fits equals because equal coordinates must share exact
        // lat/lon. On UTM-built instances, calling it forces the lat/lon conversion.
        long latBits = Double.doubleToRawLongBits(getLatitude());
        long lonBits = Double.doubleToRawLongBits(getLongitude());

        return (int) (latBits ^ (latBits >> 32) ^ lonBits ^ (lonBits >> 32));
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj instanceof Coordinate) {
            Coordinate that = (Coordinate) obj;
            // Altitude is checked first, so coordinates whose altitude presence differs are
            // rejected without any conversion. The UTM and lat/lon checks compute any missing
            // representation on both objects.
            equal = isAltitudeEquals(this, that) && isUtmEquals(this, that) && isLatLonEquals(this, that);
        }

        return equal;
    }

    public static final boolean isAltitudeEquals(Coordinate c1, Coordinate c2) {
        // Two coordinates match on altitude if both lack one, or if both have one with exactly the
        // same value.
        return (c1.altitudeValid == c2.altitudeValid) && (!c1.altitudeValid || c1.altitude == c2.altitude);
    }

    public static final Double getAltitudeOrNull(Coordinate c) {
        return c.altitudeValid ? c.altitude : null;
    }

    public static final boolean isUtmEquals(Coordinate c1, Coordinate c2) {
        c1.ensureUTM();
        c2.ensureUTM();
        // Doubles are compared exactly, so values that differ only by rounding from separate
        // conversions count as unequal.
        return c1.easting == c2.easting && c1.northing == c2.northing && c1.zoneNumber == c2.zoneNumber && c1.zoneLetter.equals(c2.zoneLetter);
    }

    public static final boolean isLatLonEquals(Coordinate c1, Coordinate c2) {
        c1.ensureLatLon();
        c2.ensureLatLon();
        return c1.latitude == c2.latitude && c1.longitude == c2.longitude;
    }

    public final Vector2D getDelta2D(Coordinate other) {
        return CoordinateUtil.getDelta2D(this, other);
    }

    public final boolean zonesEqual(Coordinate other) {
        ensureUTM();
        return zoneNumber == other.getZoneNumber() && zoneLetter.equals(other.getZoneLetter());
    }

    public final String getZone() {
        ensureUTM();
        return zoneNumber + zoneLetter;
    }

    public final boolean isSouthernHemisphere() {
        ensureUTM();
        // The hemisphere is decided by the zone letter's first character alone.
        return CoordinateUtil.isSouthernHemisphere(zoneLetter.charAt(0));
    }

    /**
     * Returns an output String e.g. "32T  675297.810255757m E  5253835.33629369m N".
     */
    public final String toUTMString() {
        ensureUTM();
        return getZone() + "  " + easting + "m E  " + northing + "m N";
    }

    /**
     * Returns an output String e.g. "32T  675'297.81m E  5'253'835.33m N".
     */
    public final String toUTMString(NumberFormat f) {
        ensureUTM();
        return getZone() + "  " + f.format(easting) + "m E  " + f.format(northing) + "m N";
    }

    public final String toUTMStringSimple() {
        ensureUTM();
        // Produces a space-separated form such as "32 T 675297.81 5253835.33".
        return getZoneNumber() + " " + getZoneLetter() + " " + easting + " " + northing;
    }

    /**
     * Returns an output String e.g. "latitude 50.4227760681149, longitude 11.873952452457841, altitude 123.45m".
     */
    public final String toLatLonString() {
        ensureLatLon();
        String string = "latitude " + latitude + ", longitude " + longitude;

        // The altitude is appended only when one is set.
        return altitudeValid ? string + ", altitude " + altitude + "m" : string;
    }

    @Override
    public String toString() {
        String string = toUTMString();
        return altitudeValid ? string + ", altitude " + altitude + "m" : string;
    }

    public static final boolean isValidUTM(String utm) {
        return UTM_PATTERN.matcher(utm).matches();
    }

    public void set(Coordinate coord) {
        // Every field is copied, including the validity flags, so no conversion runs and the copy
        // keeps the source's cached representations.
        latLonValid = coord.latLonValid;
        utmValid = coord.utmValid;
        latitude = coord.latitude;
        longitude = coord.longitude;
        altitudeValid = coord.altitudeValid;
        altitude = coord.altitude;

        northing = coord.northing;
        easting = coord.easting;
        zoneLetter = coord.zoneLetter;
        zoneNumber = coord.zoneNumber;
    }

    private void setUTM(double east, double north, String zoneLetter, int zoneNumber) {
        // Both checks run before any assignment, so a rejected value leaves the previous UTM state
        // untouched.
        checkZone(zoneNumber, zoneLetter);
        checkEastingNorthing(east, north);

        easting = east;
        northing = north;
        this.zoneLetter = zoneLetter;
        this.zoneNumber = zoneNumber;
        utmValid = true;
    }

    private static void checkEastingNorthing(double east, double north) {
        if (!isValidNorthing(north)) {
            throw new IllegalArgumentException("Invalid northing: " + north);
        }

        if (!isValidUtmEasting(east)) {
            throw new IllegalArgumentException("Invalid easting: " + east);
        }
    }

    private static void checkZone(int zoneNumber, String zoneLetter) {
        if (!isValidZoneNumber(zoneNumber)) {
            throw new IllegalArgumentException("Invalid zone number: '" + zoneNumber + "'");
        }

        // A letter string longer or shorter than one character, such as "TT", fails without
        // calling isValidZoneLetter.
        boolean isValidLetter = zoneLetter.length() == 1 ? isValidZoneLetter(zoneLetter.charAt(0)) : false;
        if (!isValidLetter) {
            throw new IllegalArgumentException("Invalid zone letter: '" + zoneLetter + "'");
        }
    }

    private void setLatLon(double lat, double lon) {
        // Wraps longitude into [-180, 180]. For 190: rest is 190, shift is 360·(int)(370/360) =
        // 360, and the result is -170. For -190: the cast truncates -10/360 toward zero, so shift
        // is 0, and the branch below maps -190 to -190 % 180 + 180 = 170.
        double rest = lon % 360;
        double shift = 360 * (int) ((rest + 180) / 360);
        rest = rest - shift;

        if (rest < -180) {
            double y = rest % 180;
            double x = y + 180;
            rest = x;
        }
        lon = rest;

        // Latitude is not wrapped; a value outside -80 to 84 is rejected, and the check comes
        // before any field changes.
        checkLatitude(lat);
        latitude = lat;
        longitude = lon;
        latLonValid = true;
    }

    private void checkAltitude() {
        if (!altitudeValid) {
            // Building this message calls toUTMString, which converts to UTM when only lat/lon is
            // set.
            String msg = "The coordinate " + toUTMString() + " has no valid altitude value.";
            throw new RuntimeException(msg);
        }
    }

    private final void ensureUTM() {
        if (!utmValid) {
            initUTMCoordinateElements();
        }
    }

    private final void ensureLatLon() {
        if (!latLonValid) {
            initLatLonCoordinateElements();
        }
    }

    private final void initLatLonCoordinateElements() {
        // This overload takes northing before easting. The result goes through setLatLon, so it is
        // normalized and range-checked like caller input.
        CoordinateUtil.LatLonResult latLonResult = CoordinateUtil.convert(northing, easting, zoneNumber, zoneLetter);
        setLatLon(latLonResult.latitude, latLonResult.longitude);
    }

    private final void initUTMCoordinateElements() {
        CoordinateUtil.UTMResult utmResult = CoordinateUtil.convert(latitude, longitude);
        // The result goes through setUTM, so a computed easting or northing outside the valid
        // ranges makes an ordinary getter throw IllegalArgumentException.
        setUTM(utmResult.easting, utmResult.northing, utmResult.zoneLetter, utmResult.zoneNumber);
    }

    private static final void checkLatitude(double latitude) {
        if (!isValidUtmLatitude(latitude)) {
            throw new IllegalArgumentException("Latitude (" + latitude + ") out of UTM range.");
        }
    }

    public static boolean isValidNorthing(double north) {
        // Northing bounds are inclusive, 0 to 10,000,000, while the easting bounds below are
        // exclusive.
        return 0.0 <= north && north <= 1E07;
    }

    public static final boolean isValidUtmEasting(double easting) {
        return easting > 100000.0 && easting < 900000.0;
    }

    public static final boolean isValidUtmLatitude(double lat) {
        return lat <= 84.0 && lat >= -80.0;
    }

    public static boolean isValidZoneLetter(char zoneLetter) {
        return zoneLetter >= 'C' && zoneLetter <= 'X' && zoneLetter != 'I' && zoneLetter != 'O';
    }

    public static boolean isValidZoneNumber(int zoneNumber) {
        return 1 <= zoneNumber && zoneNumber <= 60;
    }

}
