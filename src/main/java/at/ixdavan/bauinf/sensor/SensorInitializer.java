package at.ixdavan.bauinf.sensor;

import java.util.List;

public interface SensorInitializer {

	/**
	 * Returned even if initialization failed, so it may be unusable then.
	 */
	public abstract AbstractSensorAgent getAgent();

	/**
	 * Extra header lines written for this sensor into the shared output file.
	 */
	public abstract List<String> getAdditionalLines();

	/**
	 * @return true if the initialisation was fully successful; otheriwse false
	 */
	public abstract boolean initializationSuccessful();
}
