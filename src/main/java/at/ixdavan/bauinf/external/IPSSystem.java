/*
 * Sits between a position provider and its own consumers. Until the RFID correction is ready, each
 * incoming position is only kept as the latest IMU position. Once the correction is ready, each
 * position is corrected and passed on to all registered consumers. RFID positions go to
 * setCurrentPosition, which pairs each one with the stored IMU position.
 */
package at.ixdavan.bauinf.external;

import at.ixdavan.bauinf.plausibility.RfidCorrection;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionConsumerManager;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class IPSSystem implements PositionProvider, PositionConsumer {
	private PositionConsumerManager consumers = new PositionConsumerManager();
	private RfidCorrection rfidCorrection = new RfidCorrection();
	/**
	 * Null means no IMU position has arrived since the last RFID position was applied.
	 */
	private TimestampedPosition currentImuPosition = null;
	
	
	public IPSSystem() {
	}
	public IPSSystem(PositionProvider provider) {
		// Registers this object with the provider, so that provider's positions arrive through
		// update.
		provider.addPositionConsumer(this);
	}
	
	
	public void setCurrentPosition(TimestampedPosition pos) {
		// An RFID position is ignored if no IMU position is stored, and clearing the stored one
		// lets each IMU position be paired only once.
		if( currentImuPosition != null ) {
			rfidCorrection.currentRfidPosition(pos, currentImuPosition);
			currentImuPosition = null;
		}
	}
	
	
	public boolean isInitialized() {
		return rfidCorrection.isReady();
	}

	
	@Override
	public void addPositionConsumer(PositionConsumer p) {
		consumers.add(p);
	}

	@Override
	public void removePositionConsumer(PositionConsumer p) {
		consumers.remove(p);
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "IPSSystem";
	}

	@Override
	public void update(PositionProvider p, TimestampedPosition pos) {
		// Before the correction is ready, consumers receive nothing; only a copy of the position
		// is kept.
		if( rfidCorrection.isReady() ) {
			currentImuPosition = rfidCorrection.correctPosition(pos);
			consumers.updateAll(this, currentImuPosition);
		} else {
			currentImuPosition = new TimestampedPosition(pos);
		}
	}

}
