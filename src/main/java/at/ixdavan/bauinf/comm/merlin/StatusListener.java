/*
 * Callbacks reporting that a modem address gained or lost its connection.
 */
package at.ixdavan.bauinf.comm.merlin;

public interface StatusListener {
	void newConnectionAvailable(short modemAddress);
	void lostConnection(short modemAddress);
}
