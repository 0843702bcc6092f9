/*
 * Builds a Command from an array of double values.
 */
package at.ixdavan.bauinf.sensor;

public interface CommandConverter {
	
	public Command fileToCommandFormat(double[] dataElements);
}
