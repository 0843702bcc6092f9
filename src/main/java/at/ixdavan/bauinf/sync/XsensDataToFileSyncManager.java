/*
 * Writes raw Xsens MT sensor samples received from the network to a file instead of passing them
 * on. Each MTDataUpdate is turned into a line of text by XsensStrategy and written to the
 * container under the "remote" sensor id; every other update is handled as in SyncManager. Only
 * one sending device is accepted per file. If no file is given or it cannot be opened, the
 * container stays null and MT samples are dropped. shutdown closes the file.
 */
package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.io.AsyncFileWriter;
import at.ixdavan.bauinf.io.SensorSampleContainer;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.XsensStrategy;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This SyncManager implementation is able to forward raw sensor data to a text file.
 */
public class XsensDataToFileSyncManager extends SyncManager {
	
	private static final Logger log = Logger.getLogger(XsensDataToFileSyncManager.class);
	
	private static final UUID INITIAL_DEVICE_ID = new UUID(0, 0);
	/**
	 * Static, and replaced by each constructor with an id for the given sensor type.
	 */
	private static SensorId remote_sensor_id = new SensorId(SensorType.XSENS_MTI, "remote");
	
	/**
	 * Set to the device id of the first MTDataUpdate that is written.
	 */
	private UUID firstMTDataId = INITIAL_DEVICE_ID;
	private XsensStrategy strategy;
	private SensorSampleContainer container;
	
	public XsensDataToFileSyncManager(final File file, final SensorType sensorType) {
		if (file != null) {
			try {
				strategy = new XsensStrategy(false);
				remote_sensor_id = new SensorId(sensorType, "remote");
				// When this throws an IOException, container stays null and the manager runs
				// without writing.
				container = SensorSampleContainer.create(
								new AsyncFileWriter(file),
								remote_sensor_id);
			} catch (IOException e) {
				log.error("could not open file for writing: " + file, e);
			}
		}
	}
	
	
	@Override
	public void recvUpdate(final DataUpdate dat) {
		// MT updates never reach SyncManager, so they are neither queued for the upper layers nor
		// sent on.
		if (dat instanceof MTDataUpdate) {
			if (container != null) {
				MTDataUpdate update = (MTDataUpdate) dat;
				// Checked before writing, so a sample from a second device throws and is not
				// written.
				checkDevId(update);
				
				String sampleString = strategy.createSampleFileString(update.getCommand());
				container.write(remote_sensor_id, sampleString);
			}
		} else {
			super.recvUpdate(dat);
		}
	}
	
	private void checkDevId(MTDataUpdate dataUpdate) {
		final UUID deviceId = dataUpdate.getDeviceId();
		// Example: samples from device A, then A again, are both written; a later sample from
		// device B throws a RuntimeException that names both ids.
		if (firstMTDataId.equals(INITIAL_DEVICE_ID)) {
			firstMTDataId = deviceId;
		} else if (!firstMTDataId.equals(deviceId)) {
			String msg = "Already writing data from " + firstMTDataId;
			msg += " to file, cannot write data from " + deviceId;
			throw new RuntimeException(msg);
		}
	}
	
	/**
	 * Also closes the file, which writes out the data still buffered.
	 */
	@Override
	public void shutdown() {
		// Shuts down the synchronization first and only then closes the file.
		super.shutdown();
		if (container != null) {
			container.close();
		}
	}

}
