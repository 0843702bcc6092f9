/*
 * Checks both convert overloads of CoordinateUtil. Latitude and longitude give a UTM zone, letter,
 * easting and northing; northing, easting, zone and letter give latitude and longitude. Each test
 * makes a round trip, one in each hemisphere.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateUtilTest {

    /**
     * On a zone's central meridian the easting is the false easting and the northing is
     * 0.9996 times the meridian arc; the WGS84 arc from the equator to 45 degrees is 4984944.378 m.
     */
    @Test
    public void wgs84ToUtmAndBack() {
        // With 6-degree zones counted from 180° W, zone 32 covers 6° E to 12° E, so 9° E is its
        // central meridian.
        CoordinateUtil.UTMResult utm = CoordinateUtil.convert(45.0, 9.0);
        assertEquals(32, utm.zoneNumber);
        assertEquals("T", utm.zoneLetter);
        assertEquals(500000.0, utm.easting, 0.01);
        assertEquals(0.9996 * 4984944.378, utm.northing, 0.01);

        // The easting is moved 1000 m east so that the round trip leaves the central meridian, and
        // it must come back within 1 mm.
        CoordinateUtil.LatLonResult back = CoordinateUtil.convert(utm.northing, utm.easting + 1000,
                utm.zoneNumber, utm.zoneLetter);
        CoordinateUtil.UTMResult again = CoordinateUtil.convert(back.latitude, back.longitude);
        assertEquals(utm.easting + 1000, again.easting, 0.001);
        assertEquals(utm.northing, again.northing, 0.001);
    }

    /** South of the equator the northing carries the 10000000 m false northing; the letter tells the hemisphere back. */
    @Test
    public void southernHemisphereRoundTrip() {
        // 18.4° E falls in zone 34, which covers 18° E to 24° E; a southern northing is the false
        // northing minus the distance to the equator, which is why the bounds below hold.
        CoordinateUtil.UTMResult utm = CoordinateUtil.convert(-33.9, 18.4);
        assertEquals(34, utm.zoneNumber);
        assertEquals("H", utm.zoneLetter);
        assertTrue(utm.northing > 6000000 && utm.northing < 10000000);

        CoordinateUtil.LatLonResult back = CoordinateUtil.convert(utm.northing, utm.easting, utm.zoneNumber, utm.zoneLetter);
        // A tolerance of 1e-7 degrees is about a centimetre on the ground.
        assertEquals(-33.9, back.latitude, 1e-7);
        assertEquals(18.4, back.longitude, 1e-7);
    }
}
