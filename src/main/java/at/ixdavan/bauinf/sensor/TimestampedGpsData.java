/*
 * A GPS fix giving its time, latitude and longitude as doubles.
 */
package at.ixdavan.bauinf.sensor;

public interface TimestampedGpsData {

	double getTime();

	double getLatitude();

	double getLongitude();
}
