/*
 * Executes Commands, each returning a boolean result, and can be closed.
 */
package at.ixdavan.bauinf.sensor;

public interface SensorIO {

	public abstract boolean execute(Command c);

	public abstract void close();

}
