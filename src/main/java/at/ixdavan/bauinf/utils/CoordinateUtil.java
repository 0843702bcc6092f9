package at.ixdavan.bauinf.utils;

import java.util.Arrays;
import java.util.HashMap;

public class CoordinateUtil {


    // WGS84
    private static final double sm_a = 6378137.0;
    /**
     * The semi-major and semi-minor axes in metres. n, ep2 and all the series terms derive from
     * these two values.
     */
    private static final double sm_b = 6356752.314;
    /**
     * Scales both coordinates in the projection, so the central meridian itself is shortened by
     * 0.9996.
     */
    private static final double UTMScaleFactor = 0.9996;
    /**
     * The longitude margin used to keep clamped boundaries just inside a zone. It matches the
     * 0.00000001 offsets in the zone map.
     */
    private static final double EPSILON = 0.00000001;
    
    /**
     * Computes the ArcLengthOfMeridian
     *
     * @param phi latitude in radians
     * @return the distance in meters along a merdidian, from the equator to
     * latitude phi.
     */
    private static double arcLengthOfMeridian(double phi) {
        // The third flattening n, about 0.00168 for these axes, drives series expansions up to
        // n^5. Terms beyond that are dropped.
        final double n = (sm_a - sm_b) / (sm_a + sm_b);
        final double alpha = ((sm_a + sm_b) / 2.0)
                * (1.0 + (Math.pow(n, 2.0) / 4.0) + (Math.pow(n, 4.0) / 64.0));
        final double beta = (-3.0 * n / 2.0)
                + (9.0 * Math.pow(n, 3.0) / 16.0)
                + (-3.0 * Math.pow(n, 5.0) / 32.0);
        final double gamma = (15.0 * Math.pow(n, 2.0) / 16.0)
                + (-15.0 * Math.pow(n, 4.0) / 32.0);
        final double delta = (-35.0 * Math.pow(n, 3.0) / 48.0)
                + (105.0 * Math.pow(n, 5.0) / 256.0);
        final double epsilon = (315.0 * Math.pow(n, 4.0) / 512.0);

        // Meridian distance as a series in sin(2k*phi). At phi = 0 this gives 0, and it is
        // negative for southern latitudes.
        double result = alpha
                * (phi + (beta * Math.sin(2.0 * phi))
                        + (gamma * Math.sin(4.0 * phi))
                        + (delta * Math.sin(6.0 * phi))
                        + (epsilon * Math.sin(8.0 * phi)));

        return result;
    }

    /**
     * Computes the UTM central meridian for the specified UTM zone
     *
     * @param zone the UTM zone
     * @return the central meridian for the given UTM zone, in radians
     */
    private static double utmCentralMeridian(int zone) {
        final double cmRad = degToRad(utmCentralMeridianDeg(zone));

        return cmRad;
    }

    /**
     *
     * @param zone the UTM zone
     * @return the central meridian for the given UTM zone, in degrees
     */
    public static double utmCentralMeridianDeg(int zone) {
        // Zone 1 is centred at -177 degrees, and each zone adds 6, for example zone 33 gives
        // 33*6-183 = 15. Out-of-range zones silently use the Greenwich meridian.
        if (1 <= zone && zone <= 60) {
            return (zone * 6) - 183;
        } else {
            return 0.0;
        }
    }

    /**
     * Determines the footpoint latitude
     *
     * @param y the northing
     * @return the footpoint latitude, in radians
     */
    private static double footpointLatitude(double y) {
        final double n = (sm_a - sm_b) / (sm_a + sm_b);
        final double alpha_ = ((sm_a + sm_b) / 2.0)
                * (1 + (Math.pow(n, 2.0) / 4) + (Math.pow(n, 4.0) / 64));
        // This is the inverse series of arcLengthOfMeridian. The northing is divided by the same
        // alpha, which turns it into a rectifying latitude before the correction terms are
        // applied.
        final double y_ = y / alpha_;
        final double beta_ = (3.0 * n / 2.0) + (-27.0 * Math.pow(n, 3.0) / 32.0)
                + (269.0 * Math.pow(n, 5.0) / 512.0);
        final double gamma_ = (21.0 * Math.pow(n, 2.0) / 16.0)
                + (-55.0 * Math.pow(n, 4.0) / 32.0);
        final double delta_ = (151.0 * Math.pow(n, 3.0) / 96.0)
                + (-417.0 * Math.pow(n, 5.0) / 128.0);
        final double epsilon_ = (1097.0 * Math.pow(n, 4.0) / 512.0);

        double result = y_ + (beta_ * Math.sin(2.0 * y_))
                + (gamma_ * Math.sin(4.0 * y_))
                + (delta_ * Math.sin(6.0 * y_))
                + (epsilon_ * Math.sin(8.0 * y_));

        return result;
    }

    /**
     * Converts a latitude/longitude pair to x and y coordinates in the
     * Transverse Mercator projection.
     *
     * @param phi Latitude of the point, in radians
     * @param lambda Longitude of the point, in radians
     * @param lambda0 central meridian to be used, in radians
     * @return a 2-element containing the x and y coordinates of the computed
     * point.
     */
    private static double[] mapLatLonToXY(double phi, double lambda,
            double lambda0) {
        // ep2 is the second eccentricity squared. nu2 and N are the curvature terms at the given
        // latitude.
        final double ep2 = (Math.pow(sm_a, 2.0) - Math.pow(sm_b, 2.0))
                / Math.pow(sm_b, 2.0);
        final double nu2 = ep2 * Math.pow(Math.cos(phi), 2.0);
        final double N = Math.pow(sm_a, 2.0) / (sm_b * Math.sqrt(1 + nu2));
        double t = Math.tan(phi);
        final double t2 = t * t;

        // l is the longitude offset from the central meridian. The series converge only when l is
        // small, so accuracy drops far outside the zone.
        final double l = lambda - lambda0;

        final double[] xy = new double[2];
        xy[0] = N * Math.cos(phi) * l + (N / 6.0 * Math.pow(Math.cos(phi), 3.0)
                * (1.0 - t2 + nu2) * Math.pow(l, 3.0))
                + (N / 120.0 * Math.pow(Math.cos(phi), 5.0)
                        * (5.0 - 18.0 * t2 + ((t2 * t2)) + 14.0 * nu2
                                - 58.0 * t2 * nu2)
                        * Math.pow(l, 5.0))
                + (N / 5040.0 * Math.pow(Math.cos(phi), 7.0)
                        * (61.0 - 479.0 * t2 + 179.0 * ((t2 * t2))
                                - (t2 * t2 * t2))
                        * Math.pow(l, 7.0));

        // Northing equals the meridian arc plus even powers of l. Easting uses only odd powers, so
        // it changes sign with l.
        xy[1] = arcLengthOfMeridian(phi)
                + (t / 2.0 * N * Math.pow(Math.cos(phi), 2.0) * Math.pow(l, 2.0))
                + (t / 24.0 * N * Math.pow(Math.cos(phi), 4.0)
                        * (5 - t2 + 9.0 * nu2 + 4 * (nu2 * nu2)) * Math.pow(l, 4.0))
                + (t / 720.0 * N * Math.pow(Math.cos(phi), 6.0)
                        * (61.0 - 58.0 * t2 + ((t2 * t2)) + 270.0 * nu2
                                - 330.0 * t2 * nu2) * Math.pow(l, 6.0))
                + (t / 40320.0 * N * Math.pow(Math.cos(phi), 8.0)
                        * (1385.0 - 3111.0 * t2 + 543.0 * ((t2 * t2))
                                - (t2 * t2 * t2)) * Math.pow(l, 8.0));

        return xy;
    }

    /**
     * Converts x and y coordinates in the Transverse Mercator projection to a
     * latitude/longitude pair
     *
     * @param x the easting of the point, in meters
     * @param y the northing of the point, in meters
     * @param lambda0 the longitude of the central meridian to be used, in
     * radians
     *
     * @return a 2-element array containing the latitude and longitude in
     * radians
     */
    private static double[] mapXYToLatLon(double x, double y, double lambda0) {
        // Get the value of phif, the footpoint latitude.
        double phif = footpointLatitude(y);

        final double ep2 = (Math.pow(sm_a, 2.0) - Math.pow(sm_b, 2.0))
                / Math.pow(sm_b, 2.0);
        final double cf = Math.cos(phif);
        final double nuf2 = ep2 * Math.pow(cf, 2.0);
        final double Nf = Math.pow(sm_a, 2.0) / (sm_b * Math.sqrt(1 + nuf2));
        double Nfpow = Nf;

        final double tf = Math.tan(phif);
        final double tf2 = tf * tf;
        final double tf4 = tf2 * tf2;

        // Nfpow is raised one power at a time, so each xNfrac uses Nf^N. These assignments must
        // stay in this order.
        double x1frac = 1.0 / (Nfpow * cf);

        Nfpow *= Nf;   // now equals Nf**2
        final double x2frac = tf / (2.0 * Nfpow);

        Nfpow *= Nf;   // now equals Nf**3
        final double x3frac = 1.0 / (6.0 * Nfpow * cf);

        Nfpow *= Nf;   // now equals Nf**4
        final double x4frac = tf / (24.0 * Nfpow);

        Nfpow *= Nf;   // now equals Nf**5
        final double x5frac = 1.0 / (120.0 * Nfpow * cf);

        Nfpow *= Nf;   // now equals Nf**6
        final double x6frac = tf / (720.0 * Nfpow);

        Nfpow *= Nf;   // now equals Nf**7
        final double x7frac = 1.0 / (5040.0 * Nfpow * cf);

        Nfpow *= Nf;   // now equals Nf**8
        final double x8frac = tf / (40320.0 * Nfpow);

        final double x2poly = -1.0 - nuf2;

        final double x3poly = -1.0 - 2 * tf2 - nuf2;

        final double x4poly = 5.0 + 3.0 * tf2 + 6.0 * nuf2 - 6.0 * tf2 * nuf2
                - 3.0 * (nuf2 * nuf2) - 9.0 * tf2 * (nuf2 * nuf2);

        final double x5poly = 5.0 + 28.0 * tf2 + 24.0 * tf4 + 6.0 * nuf2
                + 8.0 * tf2 * nuf2;

        final double x6poly = -61.0 - 90.0 * tf2 - 45.0 * tf4 - 107.0 * nuf2
                + 162.0 * tf2 * nuf2;

        final double x7poly = -61.0 - 662.0 * tf2 - 1320.0 * tf4 - 720.0 * (tf4 * tf2);

        final double x8poly = 1385.0 + 3633.0 * tf2 + 4095.0 * tf4 + 1575 * (tf4 * tf2);

        final double[] latLon = new double[2];
        // Latitude
        latLon[0] = phif + x2frac * x2poly * (x * x)
                + x4frac * x4poly * Math.pow(x, 4.0)
                + x6frac * x6poly * Math.pow(x, 6.0)
                + x8frac * x8poly * Math.pow(x, 8.0);

        // Longitude
        latLon[1] = lambda0 + x1frac * x + x3frac * x3poly * Math.pow(x, 3.0)
                + x5frac * x5poly * Math.pow(x, 5.0)
                + x7frac * x7poly * Math.pow(x, 7.0);

        return latLon;
    }

    /**
     * Converts latitude/longitude to UTM coordinates.
     *
     * @param latitude latitude in radians
     * @param longitude longitude in radians
     * @param zoneNumber UTM zone number (1-60)
     * @return a 2-element array containing the UTM easting and northing
     * coordinates, in meters
     */
    private static double[] latLonToUTMXY(double latitude, double longitude,
            int zoneNumber) {
        final double[] xy = mapLatLonToXY(latitude, longitude, utmCentralMeridian(zoneNumber));

        // Easting gets the 500000 m false easting, so the central meridian maps to 500000 and
        // values stay positive within a zone.
        xy[0] = (xy[0] * UTMScaleFactor) + 500000.0;
        xy[1] = (xy[1] * UTMScaleFactor);

        // Southern points get the 10000000 m false northing. The hemisphere is judged from the
        // sign of the projected value.
        if (xy[1] < 0.0)
            xy[1] += 10000000.0;

        return xy;
    }

    /**
     * Converts UTM coordinates to latitude/longitude. The northing and easting
     * values must be given in the UTM projection for a particular zone.
     *
     * @param easting Easting value in meters
     * @param northing Northing value in meters
     * @param zoneNumber UTM zone number of the specified easting/northing
     * @param southhemi Whether or not the zone is in the southern hemisphere
     *
     * @return a 2-element array containing the latitude and longitude, in
     * radians
     */
    private static double[] utmXYToLatLon(double easting, double northing,
            int zoneNumber, boolean southhemi) {
        final double cmeridian;

        // This reverses latLonToUTMXY step by step: remove the false easting, then undo the scale
        // factor.
        double x = easting - 500000.0;
        x /= UTMScaleFactor;

        double y = northing;

        // Southern northings must have the false northing removed before scaling. Otherwise
        // footpointLatitude would receive a value 10000 km too far north.
        if (southhemi) {
            y -= 10000000.0;
        }

        y /= UTMScaleFactor;

        cmeridian = utmCentralMeridian(zoneNumber);

        return mapXYToLatLon(x, y, cmeridian);
    }

    /**
     * Computes the UTM letter designator for the given latitude.
     *
     * @param lat latitude in degrees
     * @return the latitude band designator (RuntimeException thrown if given
     * latitude is outside the UTM limits)
     */
    private static char utmLetterDesignator(double lat) {
        char LetterDesignator;

        // Bands are 8 degrees tall with the lower bound included. 'X' is 12 degrees tall and
        // includes 84. Anything outside 80 degrees south to 84 degrees north throws.
        if ((84.0 >= lat) && (lat >= 72.0)) {
            LetterDesignator = 'X';
        } else if ((72.0 > lat) && (lat >= 64.0)) {
            LetterDesignator = 'W';
        } else if ((64.0 > lat) && (lat >= 56.0)) {
            LetterDesignator = 'V';
        } else if ((56.0 > lat) && (lat >= 48.0)) {
            LetterDesignator = 'U';
        } else if ((48.0 > lat) && (lat >= 40.0)) {
            LetterDesignator = 'T';
        } else if ((40.0 > lat) && (lat >= 32.0)) {
            LetterDesignator = 'S';
        } else if ((32.0 > lat) && (lat >= 24.0)) {
            LetterDesignator = 'R';
        } else if ((24.0 > lat) && (lat >= 16.0)) {
            LetterDesignator = 'Q';
        } else if ((16.0 > lat) && (lat >= 8.0)) {
            LetterDesignator = 'P';
        } else if ((8.0 > lat) && (lat >= 0.0)) {
            LetterDesignator = 'N';
        } else if ((0.0 > lat) && (lat >= -8.0)) {
            LetterDesignator = 'M';
        } else if ((-8.0 > lat) && (lat >= -16.0)) {
            LetterDesignator = 'L';
        } else if ((-16.0 > lat) && (lat >= -24.0)) {
            LetterDesignator = 'K';
        } else if ((-24.0 > lat) && (lat >= -32.0)) {
            LetterDesignator = 'J';
        } else if ((-32.0 > lat) && (lat >= -40.0)) {
            LetterDesignator = 'H';
        } else if ((-40.0 > lat) && (lat >= -48.0)) {
            LetterDesignator = 'G';
        } else if ((-48.0 > lat) && (lat >= -56.0)) {
            LetterDesignator = 'F';
        } else if ((-56.0 > lat) && (lat >= -64.0)) {
            LetterDesignator = 'E';
        } else if ((-64.0 > lat) && (lat >= -72.0)) {
            LetterDesignator = 'D';
        } else if ((-72.0 > lat) && (lat >= -80.0)) {
            LetterDesignator = 'C';
        } else {
            throw new RuntimeException("Current Latitude value: " + lat + " is out of latitude range");
        }

        return LetterDesignator;

    }

    /**
     * Converts a latitude/longitude pair to UTM coordinates.
     *
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @return utmCoords The UTM zone, easting and northing values.
     */
    public static UTMResult convert(double latitude, double longitude) {

        final int zoneNumber = getZoneNumber(latitude, longitude);
        return convert(latitude, longitude, zoneNumber);
    }

    /**
     * Converts a latitude/longitude pair to UTM coordinates in the given zone.
     *
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param zoneNumber coordinates are mapped to the given zone
     * @return utmCoords The UTM zone, easting and northing values.
     */
    public static UTMResult convert(double latitude, double longitude, final int zoneNumber) {

        final double rLatitude = degToRad(latitude);
        final double rLongitude = degToRad(longitude);

        final double[] xy = latLonToUTMXY(rLatitude, rLongitude, zoneNumber);

        // The band letter comes from the input latitude, so it can disagree with a zoneNumber
        // forced by the caller.
        final char letter = utmLetterDesignator(latitude);
        final double easting = xy[0];
        final double northing = xy[1];

        // The constructor takes northing before easting, while the internal arrays hold easting
        // first.
        return new UTMResult(northing, easting, zoneNumber, letter);
    }

    /**
     * Converts UTM zone number/zone letter, northing and easting coordinates to
     * LatLong values.
     *
     * @param northing northing
     * @param easting easting
     * @param zoneNumber zone number
     * @param zoneLetter zone letter
     * @return LatLong with latitude and longitude
     */
    public static LatLonResult convert(double northing, double easting,
            int zoneNumber, String zoneLetter) {
        // Only the first character of zoneLetter is used. An empty string throws.
        boolean southhemi = isSouthernHemisphere(zoneLetter.charAt(0));
        return convert(northing, easting, zoneNumber, southhemi);
    }

    /**
     * Converts UTM zone number, southernHemisphere, northing and easting
     * coordinates to LatLong values.
     *
     * @param northing northing
     * @param easting easting
     * @param zoneNumber zone number
     * @param southhemi whether the coordinate lies in the southern hemisphere
     * @return LatLong with latitude and longitude
     */
    public static LatLonResult convert(double northing, double easting,
            int zoneNumber, boolean southhemi) {
        double[] latLon = utmXYToLatLon(easting, northing, zoneNumber, southhemi);
        double latitude = radToDeg(latLon[0]);
        double longitude = radToDeg(latLon[1]);

        return new LatLonResult(latitude, longitude);
    }

    /**
     * Converts back to latitude to find the band letter. This throws outside 80 degrees south to
     * 84 degrees north.
     */
    public static String getZoneLetter(double northing, double easting,
            int zoneNumber, boolean southhemi) {
        LatLonResult latLon = convert(northing, easting, zoneNumber, southhemi);
        return Character.toString(utmLetterDesignator(latLon.latitude));
    }

    /**
     * Computes the easting/northing delta from the start to the end
     * coordinate, across zone borders if necessary.
     *
     * @param startObject start coordinate
     * @param endObject end coordinate
     * @return the delta vector (easting, northing)
     */
    public static final Vector2D getDelta2D(Coordinate startObject, Coordinate endObject) {
        double deltaEast;
        double deltaNorth;

        // Eastings are only comparable within one zone. Across zones the shorter west-to-east path
        // is measured and then negated if the coordinates were swapped.
        if (startObject.getZone().equals(endObject.getZone())) {
            deltaEast = endObject.getEasting() - startObject.getEasting();
            deltaNorth = endObject.getNorthing() - startObject.getNorthing();
            return new Vector2D(deltaEast, deltaNorth);
        } else {
            final boolean switchCoords = switchCoordinatesForShortestWestToEastDistance(
                    startObject, endObject);
            if (switchCoords) {
                // Inside this branch switchCoords is always true, so the swapped call is the one
                // that runs. The result is negated so the delta still points from start to end.
                deltaEast = (
                        switchCoords ? calculateWestToEastDelta(endObject,
                                startObject) : calculateWestToEastDelta(startObject,
                                        endObject)
                ) * -1;
            } else {
                deltaEast = switchCoords ? calculateWestToEastDelta(endObject,
                        startObject) : calculateWestToEastDelta(startObject,
                                endObject);
            }
            deltaNorth = calculateNorthingDelta(startObject, endObject);
            return new Vector2D(deltaEast, deltaNorth);
        }
    }
    
    /**
     * Calculates the west to east distance between two coordinates, crossing
     * zone borders if necessary.
     *
     * @param from the western coordinate
     * @param to the eastern coordinate
     * @return west to east orientation distance
     */
    public static final double calculateWestToEastDelta(Coordinate from, Coordinate to) {
        double deltaEast;
        final int fromZoneNumber = from.getZoneNumber();
        final int toZoneNumber = to.getZoneNumber();

        // Only the same zone number and letter share an easting axis. Any other case is measured
        // as the distance to the eastern border of 'from', plus any whole zones in between, plus
        // the distance from the western border of 'to'.
        if (fromZoneNumber == toZoneNumber && from.getZoneLetter().equals(to.getZoneLetter())) {
            deltaEast = to.getEasting() - from.getEasting();
        } else {
            final boolean isFromStandardZone = isStandardUtmZone(from.getZoneLetter(),
                    fromZoneNumber);
            final boolean isToStandardZone = isStandardUtmZone(to.getZoneLetter(),
                    toZoneNumber);
            ZoneInfo fromZoneInfo = getZoneInfo(from.getZoneLetter(), fromZoneNumber);
            ZoneInfo toZoneInfo = getZoneInfo(to.getZoneLetter(), toZoneNumber);
            // distanceToMaxEasting and distanceToMinEasting throw IllegalArgumentException when
            // the northing lies outside the zone's northing range.
            double fromDistance = fromZoneInfo.distanceToMaxEasting(from.getEasting(), from.getNorthing());
            double toDistance = toZoneInfo.distanceToMinEasting(to.getEasting(), to.getNorthing());
            boolean neighbours = commonLongitudeBorderSingleDirectionCheck(from, to);

            if (neighbours) {
                deltaEast = fromDistance + toDistance;
            } else {
                if (from.getZoneLetter().equals(to.getZoneLetter())) {
                    if (isFromStandardZone && isToStandardZone) {
                        // no regular-zone/irregular-zone overlap, but we can
                        // still have integer multiples of the zone-space
                        final double middleNorthing = (from.getNorthing() + to.getNorthing()) / 2;
                        final double zoneDelta = calculateFullZoneDelta(fromZoneInfo, middleNorthing, toZoneNumber, fromZoneNumber);
                        deltaEast = fromDistance + zoneDelta + toDistance;
                    } else {
                        final double middleNorthing = (from.getNorthing() + to.getNorthing()) / 2;
                        // this happens when at least one irregular zone is involved
                        if (from.getZoneLetter().equals("X")) {
                            deltaEast = 0;
                            if (isFromStandardZone) {
                                deltaEast += calculateFullZoneDelta(fromZoneInfo, middleNorthing, 31, fromZoneNumber);
                            }

                            if (isToStandardZone) {
                                deltaEast += calculateFullZoneDelta(toZoneInfo, middleNorthing, toZoneNumber, 37);
                            }

                            if (fromZoneNumber < 31 && toZoneNumber > 31) {
                                deltaEast += getZoneInfo("X", 31).eastWestDistance(middleNorthing);
                            }
                            if (fromZoneNumber < 33 && toZoneNumber > 33) {
                                deltaEast += getZoneInfo("X", 33).eastWestDistance(middleNorthing);
                            }
                            if (fromZoneNumber < 35 && toZoneNumber > 35) {
                                deltaEast += getZoneInfo("X", 35).eastWestDistance(middleNorthing);
                            }
                            if (fromZoneNumber < 37 && toZoneNumber > 37) {
                                deltaEast += getZoneInfo("X", 37).eastWestDistance(middleNorthing);
                            }
                            deltaEast = fromDistance + deltaEast + toDistance;
                        } else {
                            // For band 'V', only 31V and 32V are widened. If both ends are
                            // irregular and are not neighbours, no route through regular zones
                            // exists, so the method throws.
                            if (from.getZoneLetter().equals("V")) {
                                deltaEast = 0;
                                if (isFromStandardZone) {
                                    deltaEast += calculateFullZoneDelta(fromZoneInfo, middleNorthing, 31, fromZoneNumber);
                                } else {
                                    if (isToStandardZone) {
                                        deltaEast += calculateFullZoneDelta(toZoneInfo, middleNorthing, toZoneNumber, 32);
                                    } else {
                                        throw new RuntimeException("only one " +
                                                "V zone coordinate can be irregular for non-neighbours: "
                                                + from + ", " + to);
                                    }
                                }

                                if (fromZoneNumber < 31 && toZoneNumber > 31) {
                                    deltaEast += getZoneInfo("V", 31).eastWestDistance(middleNorthing);
                                }
                                if (fromZoneNumber < 32 && toZoneNumber > 32) {
                                    deltaEast += getZoneInfo("V", 32).eastWestDistance(middleNorthing);
                                }
                                deltaEast = deltaEast + fromDistance + toDistance;
                            } else {
                                throw new RuntimeException("unknown irregular zone coordinate: " + from);
                            }
                        }

                        // Walking from west to east across at least one zone border must give a
                        // positive distance. Zero or a negative value means the branches above did
                        // not match the zones.
                        if (deltaEast <= 0) {
                            throw new RuntimeException("no easting delta calculated - implementation error");
                        }
                    }
                } else {
                    // The zone letters differ, so the standard zone's width is used for the
                    // skipped zones. If the from-coordinate is irregular, the to-coordinate's zone
                    // info is used instead.
                    double zoneSplit = calculateFullZoneDelta(isFromStandardZone ? fromZoneInfo : toZoneInfo,
                            (from.getNorthing() + to.getNorthing()) / 2, toZoneNumber, fromZoneNumber);
                    deltaEast = fromDistance + zoneSplit + toDistance;
                }
            }
        }
        return deltaEast;
    }


    /**
     * The width of every skipped zone is taken from the zoneInfo passed in, so callers pass a
     * standard zone's info whenever one is available.
     */
    private static final double calculateFullZoneDelta(ZoneInfo zoneInfo, final double middleNorthing, final int toZoneNumber, final int fromZoneNumber) {
        // number of full zones lying between the two zone numbers
        return zoneInfo.eastWestDistance(middleNorthing) * (((toZoneNumber - fromZoneNumber + 60) % 60) -1);
    }


    private static final boolean commonLongitudeBorderSingleDirectionCheck(Coordinate from, Coordinate to) {
        int zoneNumberFrom = from.getZoneNumber();
        int zoneNumberTo = to.getZoneNumber();
        String zoneLetterFrom = from.getZoneLetter();
        String zoneLetterTo = to.getZoneLetter();
        if (isStandardUtmZone(zoneLetterFrom, zoneNumberFrom) && isStandardUtmZone(zoneLetterTo, zoneNumberTo)) {
            // Two standard zones are neighbours only when the target lies exactly one zone east,
            // with 60 wrapping to 1. Note that 59 + 1 gives 60 % 60 = 0, which never equals a zone
            // number, so zones 59 and 60 are not treated as neighbours here.
            return (zoneNumberFrom + 1) % 60 == zoneNumberTo;
        } else {
            char zoneFrom = zoneLetterFrom.charAt(0);
            char zoneTo = zoneLetterTo.charAt(0);
            // The widened zones 31V and 32V only border each other to the west and east. Zone 32V
            // borders zone 33 in any band except 'X'.
            if (zoneFrom == 'V') {
                if (zoneNumberFrom == 31) {
                    return (zoneNumberTo == 32 && zoneTo == 'V');
                } else if (zoneNumberFrom == 32) {
                    return (zoneTo != 'X' && zoneNumberTo == 33);
                } else {
                    throw new RuntimeException("irregular 'V' zone " +
                            "implementation error: " + from);
                }
            } else if (zoneFrom == 'X') {
                // In band 'X' each widened zone borders the next odd zone to its east, and 37X
                // borders zone 38 in any band.
                if (zoneNumberFrom == 31) {
                    return (zoneNumberTo == 33 && zoneTo == 'X');
                } else if (zoneNumberFrom == 33) {
                    return (zoneNumberTo == 35 && zoneTo == 'X');
                } else if (zoneNumberFrom == 35) {
                    return (zoneNumberTo == 37 && zoneTo == 'X');
                } else if (zoneNumberFrom == 37) {
                    return (zoneNumberTo == 38);
                } else {
                    throw new RuntimeException("irregular 'X' zone " +
                            "implementation error: " + from);
                }
            } else {
                throw new RuntimeException("irregular zone implementation " +
                        "error: " + from + ", " + to);
            }
        }
    }

    /**
     * Determines whether the coordinates have to be swapped to get the
     * shortest west to east distance.
     * 
     * @param startObject start coordinate
     * @param endObject end coordinate
     * @return true if the coordinates have to be swapped
     */
    protected static boolean switchCoordinatesForShortestWestToEastDistance(
            Coordinate startObject, Coordinate endObject) {
        boolean switchCoordinatesForShortestWestToEastDistance;
        int zoneDifference = Math.abs(startObject.getZoneNumber()
                - endObject.getZoneNumber());
        // Zones 30 apart lie half the globe apart. Below 30 the smaller zone number is the western
        // one; above 30 the path across the 60/1 wrap is shorter.
        if (zoneDifference < 30) {
            // coordinate for west of semi-circle has smaller zone number
            // switch until the bigger zone number is the westwards coordinate
            switchCoordinatesForShortestWestToEastDistance = startObject.getZoneNumber()
                    - endObject.getZoneNumber() > 0;
        } else if (zoneDifference > 30) {
            // coordinate for west of semi-circle has bigger zone number
            // switch until the smaller zone number is the westwards coordinate
            switchCoordinatesForShortestWestToEastDistance = startObject.getZoneNumber()
                    - endObject.getZoneNumber() < 0;
        } else {
            // we are exactly on the other side of the earth
            // => test the longitude distance
            double eastingStart = startObject.getEasting() - 500000;
            double eastingEnd = endObject.getEasting() - 500000;

            // The eastings were reduced by 500000 above, so their sign gives the side of the
            // central meridian each point lies on. Math.signum returns 0 for a point exactly on
            // it.
            if (Math.signum(eastingStart) != Math.signum(eastingEnd)) {
                // => switch coords if the start lies west of its central meridian
                switchCoordinatesForShortestWestToEastDistance
                        = Math.signum(eastingStart) < 0;
            } else {
                // both lie on the same side of their central meridian
                double lonDifference = startObject.getLongitude() - endObject.getLongitude();
                // A longitude difference over 180 degrees means the path across the antimeridian
                // is shorter, which reverses the rule for swapping.
                if (Math.abs(lonDifference) > 180) {
                    // "longitude distance wrap around" is shortest
                    // => switch coords if the difference is negative
                    switchCoordinatesForShortestWestToEastDistance = lonDifference < 0;
                } else if (Math.abs(lonDifference) < 180) {
                    switchCoordinatesForShortestWestToEastDistance = lonDifference > 0;
                } else {
                    // exactly 180 degrees apart: keep the order
                    switchCoordinatesForShortestWestToEastDistance = false;
                }
            }
        }
        return switchCoordinatesForShortestWestToEastDistance;
    }

    /**
     * Calculates the delta northing orientation between two coordinates.
     * @param startObject The start coordinate.
     * @param endObject The end coordinate.
     * @return The delta of the northing value.
     */
    public static final double calculateNorthingDelta(Coordinate startObject,
            Coordinate endObject) {
        // southern hemisphere northings are shifted below the equator so
        // both values share one axis
        double startNorthing = startObject.getNorthing();
        // Southern northings carry a 10000000 m false northing, for example 9990000 becomes
        // -10000. This puts both points on one axis that is continuous across the equator. The
        // hemisphere is taken from the latitude, not the zone letter.
        if (startObject.getLatitude() < 0) {
            startNorthing = -(10000000 - startNorthing);
        }
        double endNorthing = endObject.getNorthing();
        if (endObject.getLatitude() < 0) {
            endNorthing = -(10000000 - endNorthing);
        }
        return endNorthing - startNorthing;
    }

    /**
     * Determines if the given UTM zone is a standard zone (a full 6 degree
     * zone).
     * 
     * @param letter the zone letter
     * @param number the zone number
     * @return true if and only if the given UTM does not have an irregular zone
     * layout
     */
    public static boolean isStandardUtmZone(String letter, int number) {
        Boolean isStandard;
        char zoneLetter = letter.charAt(0);
        if (Coordinate.isValidZoneLetter(zoneLetter)) {
            // Zones 1 to 30 and 38 to 60 are always regular. Among zones 31 to 37, only bands 'V'
            // and 'X' have irregular layouts.
            if ((1 <= number && number <= 30) || (38 <= number && number <= 60)) {
                isStandard = true;
            } else if (31 <= number && number <= 37) {
                if (zoneLetter == 'V' || zoneLetter == 'X') {
                    if (zoneLetter == 'X') {
                        // In band 'X' the even zones 32, 34 and 36 do not exist, so they are
                        // marked null and rejected below.
                        if (number == 31 || number == 33 || number == 35 || number == 37) {
                            isStandard = false;
                        } else {
                            isStandard = null;
                        }
                    } else if (zoneLetter == 'V') {
                        if (number == 31 || number == 32) {
                            isStandard = false;
                        } else {
                            isStandard = true;
                        }
                    } else {
                        isStandard = null;
                    }
                } else {
                    isStandard = true;
                }
            } else {
                isStandard = null;
            }
        } else {
            isStandard = null;
        }

        // A null value marks a zone that does not exist or a letter that
        // Coordinate.isValidZoneLetter does not accept. This raises IllegalArgumentException
        // rather than returning a boolean.
        if (isStandard == null) {
            throw new IllegalArgumentException("UTM zone " + number + letter + " does not exist");
        }
        return isStandard;
    }

    /**
     * Computes the point within the given zone closest to the given
     * coordinate.
     *
     * @param coord the coordinate
     * @param zoneLetter the target zone letter
     * @param zoneNumber the target zone number
     * @return the coordinate itself if it already lies in the zone, otherwise
     * the closest point within the zone
     */
    public static Coordinate computeClosestWithinZone(Coordinate coord,
            String zoneLetter, int zoneNumber) {
        if (coord.getZoneNumber() != zoneNumber || !coord.getZoneLetter().equals(zoneLetter)) {
            // The band's regular zone info is used only for its latitude limits, which are the
            // same for every zone number in that band.
            final ZoneInfo zoneInfo = getZoneInfo(zoneLetter, null);
            final double[] latBoundaries = new double[]{zoneInfo.southEast.getLatitude(), zoneInfo.northEast.getLatitude()};
            double[] lonBoundaries;
            if (isStandardUtmZone(zoneLetter, zoneNumber)) {
                final double middleLongitude = utmCentralMeridianDeg(zoneNumber);
                // EPSILON keeps the upper longitude bound just inside the zone, so the clamped
                // point is not assigned to the next zone east.
                lonBoundaries = new double[]{middleLongitude - 3, middleLongitude + 3 - EPSILON};
            } else if (zoneLetter.charAt(0) == 'X') {
                if (zoneNumber == 31) {
                    lonBoundaries = new double[]{0, 8.99999999};
                } else {
                    if (zoneNumber == 33) {
                        lonBoundaries = new double[]{9, 20.99999999};
                    } else {
                        if (zoneNumber == 35) {
                            lonBoundaries = new double[]{21, 32.99999999};
                        } else {
                            lonBoundaries = new double[]{33, 41.99999999};}
                    }
                }
            } else {
                if (zoneNumber == 31) {
                    lonBoundaries = new double[]{0, 2.99999999};
                } else {
                    lonBoundaries = new double[]{3, 11.99999999};
                }
            }
            // get the closest point to the given coordinate within latitude
            // and longitude boundaries
            final double lat = Math.max(Math.min(coord.getLatitude(), latBoundaries[1]),
                    latBoundaries[0]);
            // Clamping latitude and longitude separately gives the nearest point within the zone's
            // box in degrees, not the point nearest in distance.
            final double lon = Math.max(Math.min(coord.getLongitude(), lonBoundaries[1]),
                    lonBoundaries[0]);
            Coordinate closest = new Coordinate(lat, lon);
            if (coord.isAltitudeValid()) {
                closest.setAltitude(coord.getAltitude());
            }
            // The clamped point is converted again to confirm it actually falls in the requested
            // zone. Any mismatch in the boundary tables is reported by throwing.
            if (!(closest.getZoneNumber() == zoneNumber && closest.getZoneLetter().equals(zoneLetter))) {
                throw new RuntimeException("error computing new coordinate c="
                        + coord.toUTMString() + " new="
                        + closest.toUTMString());
            }
            return closest;
        } else {
            return coord;
        }
    }

    /**
     * @param zoneLetter the zone letter
     * @param zoneNumber if null or a standard zone, the regular zone info of
     * the letter is returned
     * @return the zone info
     */
    public static ZoneInfo getZoneInfo(String zoneLetter, Integer zoneNumber) {
        // Regular zones share one entry per letter, placed near zone 1. Irregular zones are stored
        // under keys like "31X".
        if (zoneNumber == null || isStandardUtmZone(zoneLetter, zoneNumber)) {
            return zoneMap.get(zoneLetter);
        }
        // If a zone number is irregular but not a key in the map, this returns null.
        return zoneMap.get(zoneNumber + zoneLetter);
    }

    /**
     * This is built once when the class loads. Every ZoneInfo constructor validates its corners,
     * so an inconsistent entry makes class initialization fail.
     */
    private static HashMap<String, ZoneInfo> zoneMap = createZoneMap();

    public static HashMap<String, ZoneInfo> createZoneMap() {
        HashMap<String, ZoneInfo> map = new HashMap<>();
        // Each regular band is defined from longitude 0 to just under 6 degrees, which is zone 31.
        // The widths it gives stand for every regular zone in the same band.
        map.put("C", createZoneInfo(-80, -72.00000001, 0, 5.99999999));
        map.put("D", createZoneInfo(-72, -64.00000001, 0, 5.99999999));
        map.put("E", createZoneInfo(-64, -56.00000001, 0, 5.99999999));
        map.put("F", createZoneInfo(-56, -48.00000001, 0, 5.99999999));
        map.put("G", createZoneInfo(-48, -40.00000001, 0, 5.99999999));
        map.put("H", createZoneInfo(-40, -32.00000001, 0, 5.99999999));
        map.put("J", createZoneInfo(-32, -24.00000001, 0, 5.99999999));
        map.put("K", createZoneInfo(-24, -16.00000001, 0, 5.99999999));
        map.put("L", createZoneInfo(-16, -8.00000001, 0, 5.99999999));
        map.put("M", createZoneInfo(-8, -0.00000001, 0, 5.99999999));
        map.put("N", createZoneInfo(0, 7.99999999, 0, 5.99999999));
        map.put("P", createZoneInfo(8, 15.99999999, 0, 5.99999999));
        map.put("Q", createZoneInfo(16, 23.99999999, 0, 5.99999999));
        map.put("R", createZoneInfo(24, 31.99999999, 0, 5.99999999));
        map.put("S", createZoneInfo(32, 39.99999999, 0, 5.99999999));
        map.put("T", createZoneInfo(40, 47.99999999, 0, 5.99999999));
        map.put("U", createZoneInfo(48, 55.99999999, 0, 5.99999999));
        // 'V' and 'X' use longitudes -6 to 0, which is zone 30, because zone 31 is irregular in
        // these bands.
        map.put("V", createZoneInfo(56, 63.99999999, -6, -0.00000001));
        map.put("W", createZoneInfo(64, 71.99999999, 0, 5.99999999));
        // Band 'X' is 12 degrees tall and includes 84 itself, so no epsilon is subtracted from its
        // northern limit.
        map.put("X", createZoneInfo(72, 84.0, -6, -0.00000001));
        map.put("31X", createZoneInfo(72, 84.0, 0, 8.99999999));
        map.put("33X", createZoneInfo(72, 84.0, 9, 20.99999999));
        map.put("35X", createZoneInfo(72, 84.0, 21, 32.99999999));
        map.put("37X", createZoneInfo(72, 84.0, 33, 41.99999999));
        map.put("31V", createZoneInfo(56, 63.99999999, 0, 2.99999999));
        map.put("32V", createZoneInfo(56, 63.99999999, 3, 11.99999999));
        return map;
    }

    private static ZoneInfo createZoneInfo(double southLat, double northLat, double westLon, double eastLon) {
        return new ZoneInfo(southLat, northLat, westLon, eastLon);
    }

    public static class ZoneInfo {

        public final Coordinate northEast;
        public final Coordinate southEast;
        public final Coordinate southWest;
        public final Coordinate northWest;
        public final double minNorthing;
        public final double maxNorthing;

        public ZoneInfo(double southLat, double northLat, double westLon, double eastLon) {
            northEast = new Coordinate(northLat, eastLon);
            southEast = new Coordinate(southLat, eastLon);
            southWest = new Coordinate(southLat, westLon);
            northWest = new Coordinate(northLat, westLon);
            // All four corners must map to the same zone. This is why the eastern and northern
            // limits sit just below the next zone's boundary.
            if (!(northEast.getZone().equals(southEast.getZone())
                    && southEast.getZone().equals(southWest.getZone())
                    && southWest.getZone().equals(northWest.getZone()))) {
                throw new RuntimeException(northEast.getZone() + " " + southEast.getZone() + " " + southWest.getZone() + " " + northWest.getZone());
            } else {
                // On a regular zone, corners at equal latitude are symmetric about the central
                // meridian, so their northings match within 1 cm. The listed irregular zones are
                // not centred on their meridian, so this check is skipped for them.
                if (!((Math.abs(northEast.getNorthing() - northWest.getNorthing()) <= 0.01
                        && Math.abs(southEast.getNorthing() - southWest.getNorthing()) <= 0.01)
                        || Arrays.asList(new String[]{"31V", "32V", "31X", "37X"}).contains(northEast.getZone()))) {
                    throw new RuntimeException(northEast.getNorthing() + " " + northWest.getNorthing() + " " + southEast.getNorthing() + " " + southWest.getNorthing());
                }
            }
            this.minNorthing = Math.min(southEast.getNorthing(), southWest.getNorthing());
            this.maxNorthing = Math.max(northEast.getNorthing(), northWest.getNorthing());
        }

        /**
         * Gives the zone width in easting at the given northing. It throws when the northing is
         * outside [minNorthing, maxNorthing].
         */
        public double eastWestDistance(double northing) {
            return maxEasting(northing) - minEasting(northing);
        }

        public double maxEasting(double northing) {
            checkNorthing(northing);
            return computeEastingOnBorder(northing, southEast, northEast);
        }

        public double minEasting(double northing) {
            checkNorthing(northing);
            return computeEastingOnBorder(northing, southWest, northWest);
        }

        private static double computeEastingOnBorder(double northing, Coordinate southCoord, Coordinate northCoord) {
            // linear interpolation of the easting along the zone border
            double southNorthing = southCoord.getNorthing();
            // This interpolates linearly between the south and north corners along a zone border.
            // The border is really curved, so widths between the corners are approximate.
            double relativeNorthing = (northing - southNorthing)
                    / (northCoord.getNorthing() - southNorthing);
            double scale = 1 - relativeNorthing;
            double eastingDelta = (southCoord.getEasting()
                    - northCoord.getEasting()) * scale;
            return northCoord.getEasting() + eastingDelta;
        }

        public double distanceToMinEasting(double easting, double northing) {
            return easting - minEasting(northing);
        }

        public double distanceToMaxEasting(double easting, double northing) {
            return maxEasting(northing) - easting;
        }

        /**
         * Averages the zone width at the north and south edges without needing a northing. This is
         * deltaWest/2 + northWidth + deltaEast/2, which equals (northWidth + southWidth) / 2.
         */
        public double eastWestDistanceCenterNorthing() {
            final double scale = 0.5;
            double deltaWest = northWest.getEasting() - southWest.getEasting();
            double deltaEast = southEast.getEasting() - northEast.getEasting();
            return deltaWest * scale
                    + (northEast.getEasting() - northWest.getEasting())
                    + deltaEast * scale;
        }

        /**
         * This only bounds the northing by its own zone's extent. A southern-hemisphere northing
         * of a zone elsewhere will usually fail it.
         */
        private void checkNorthing(double northing) {
            if (northing < this.minNorthing || northing > this.maxNorthing) {
                throw new IllegalArgumentException(northing + " not in ["
                        + this.minNorthing + ", " + this.maxNorthing + "]");
            }
        }

    }

    public static class UTMResult {

        public final double northing;
        public final double easting;
        public final int zoneNumber;
        public final String zoneLetter;

        public UTMResult(double northing, double easting, int zoneNumber,
                char zoneLetter) {
            this.northing = northing;
            this.easting = easting;
            this.zoneNumber = zoneNumber;
            this.zoneLetter = Character.toString(zoneLetter);
        }
    }


    
    public static class LatLonResult {
        public final double latitude;
        public final double longitude;
        
        public LatLonResult(double la, double lo) {
            latitude = la;
            longitude = lo;
        }
    }
    
    private static double degToRad(double deg) {
        return (deg / 180.0 * Math.PI);
    }

    private static double radToDeg(double rad) {
        return (rad / Math.PI * 180.0);
    }

    private static final int getZoneNumber(double latitude, double longitude) {
        // Truncating division yields zones 1..60 for longitudes from -180 up to just below 180,
        // e.g. longitude 15.4 gives (195.4 / 6) = 32.56, truncated to 32, plus 1 = zone 33. A
        // longitude of exactly 180 yields 61, which no later check corrects.
        int zoneNumber = (int) ((longitude + 180) / 6) + 1;

        // The band from 56 to 64 degrees north and 3 to 12 degrees east is widened into zone 32,
        // so the regular zone-32 check in isStandardUtmZone does not cover it.
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0
                && longitude < 12.0) {
            zoneNumber = 32;
        }

        // Special zones for Svalbard
        if (latitude >= 72.0 && latitude <= 84.0) {
            if (longitude >= 0.0 && longitude < 9.0)
                zoneNumber = 31;
            else if (longitude >= 9.0 && longitude < 21.0)
                zoneNumber = 33;
            else if (longitude >= 21.0 && longitude < 33.0)
                zoneNumber = 35;
            else if (longitude >= 33.0 && longitude < 42.0)
                zoneNumber = 37;
        }

        return zoneNumber;
    }

    public static boolean isSouthernHemisphere(char zoneLetter) {
        // Letters below 'N' (C to M) are the southern bands. Because this works by comparing
        // character codes, lowercase letters count as northern.
        return (zoneLetter - 'N') < 0;
    }

}
