package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;

/**
 * Modem on the fixed side that addresses each mobile unit by its short modem address.
 */
public interface ControlModem extends Modem {
	/**
	 * Send a data update to a mobile modem.
	 * 
	 * @param mobileModemAddr
	 *            identifies the mobile modem to send the {@link MerlinDataUpdate} to.
	 * @return true if update sending was successfully initiated, false otherwise. note that this
	 *         does not mean that transfer is already complete (or successful). this will be known
	 *         later on, or maybe not at all.
	 */
	boolean send(short mobileModemAddr, MerlinDataUpdate update);
}
