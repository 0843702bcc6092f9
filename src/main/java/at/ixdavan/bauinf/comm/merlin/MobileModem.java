package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;

/**
 * Modem on the mobile side, talking to a single fixed unit.
 */
public interface MobileModem extends Modem {
	
	/**
	 * sends a merlin data update to the fixed unit (or whatever we are connected with).
	 * 
	 * @param highPriority
	 *            if true, the update should be sent as soon as possible
	 * @return false if an error occurs, true otherwise (note that sending is asynchronous, returning true does not mean the update
	 *         was successfully sent).
	 */
	boolean send(MerlinDataUpdate update, boolean highPriority);
	/**
	 * True only while connected to the fixed unit.
	 */
	boolean isInRange();
	boolean isLoggedOn();
}
