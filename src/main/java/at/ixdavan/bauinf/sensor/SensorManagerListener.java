package at.ixdavan.bauinf.sensor;

/**
 * Callbacks run from inside the manager's add and stop calls.
 */
public interface SensorManagerListener {

	/**
	 * called when a sensor was added to <code>source</code>
	 * 
	 * @param source
	 * @param id
	 */
	public void sensorAdded(SensorManager source, SensorId id);

	/**
	 * called when a sensor was stopped and removed from <code>source</code>
	 * 
	 * @param source
	 * @param id
	 */
	public void sensorStopped(SensorManager source, SensorId id);

}
