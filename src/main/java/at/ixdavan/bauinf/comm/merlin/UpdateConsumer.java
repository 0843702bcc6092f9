/*
 * Receives each decoded Merlin update with the address of the modem that sent it.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;

public interface UpdateConsumer {
	void recvUpdate(short senderModem, MerlinDataUpdate update);
}
