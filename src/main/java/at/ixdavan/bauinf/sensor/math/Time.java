package at.ixdavan.bauinf.sensor.math;

/**
 * The time of a WGS84 position, which WGS84 only holds.
 */
public class Time {
}
