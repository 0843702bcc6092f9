/*
 * A queue-based data source that also reports the SensorId identifying it.
 */
package at.ixdavan.bauinf.sensor;

public interface SensorDataProvider extends SensorDataQueueProvider {

	SensorId getId();

}
