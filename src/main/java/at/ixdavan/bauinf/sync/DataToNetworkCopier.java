/*
 * Runs a loop on its own thread that takes arrays of sensor commands from the data provider's
 * consumer queue and sends each command to the network manager as an MTDataUpdate. The constructor
 * only stores its collaborators and logs a warning when sending raw data is switched off in the
 * preferences. The loop does not begin until start is called.
 */
package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class DataToNetworkCopier  implements Runnable {

	private static final Logger log = Logger.getLogger(DataToNetworkCopier.class);
	/**
	 * Read once when the class loads, from the "General" preferences, with false as the default;
	 * here it only decides whether the constructor logs a warning.
	 */
	private static final boolean SEND_RAW_DATA = PrefsRepository.getPrefs("General").getBoolean("network_send_raw_data", false);

	private final SensorDataProvider dataProvider;
	private final NetworkManager network;
	
	public DataToNetworkCopier(final SensorDataProvider dataProvider,
			final NetworkManager network) {
		this.dataProvider = dataProvider;
		this.network = network;
		
		if (!SEND_RAW_DATA) {
			String s = "network_send_raw_data is set to false but new instance of " + 
				getClass().getName() + " is created.";
			log.warn(s);
		}
	}
	
	public void start(final boolean daemon) {
		final Thread t = new Thread(this);
		// A daemon thread does not keep the JVM alive once all non-daemon threads have ended.
		t.setDaemon(daemon);
		t.start();
	}
	
	@Override
	public void run() {
		final BlockingQueue<Command[]> consumerChannel = dataProvider.getConsumerChannel();
		// The loop has no exit, so an interrupt is only logged and the thread goes back to waiting
		// on the queue.
		while (true) {
			try {
				Command[] set = consumerChannel.take();
				sendData(set);
			} catch (InterruptedException e) {
				log.debug("waiting for data should never be interrupted", e);
			}
		}
	}
	
	private void sendData(final Command[] set) {
		// The try surrounds the whole loop, so one command that is not an MTData makes the cast
		// throw, and the rest of that array is logged as an error and dropped.
		try {
			for (Command command : set) {
				MTDataUpdate update = new MTDataUpdate((MTData) command);
				network.distributeUpdate(update);
			}
		} catch (Exception e) {
			log.error("Could not send raw data over network.", e);
		}
	}
}
