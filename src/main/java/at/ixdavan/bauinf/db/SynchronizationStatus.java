/*
 * Holds the progress of one synchronization: object counts, received bytes, message counters, and
 * finished and canceled flags. Every counter starts at zero and both flags at false. Setters
 * overwrite rather than add, so callers pass running totals.
 */
package at.ixdavan.bauinf.db;

public class SynchronizationStatus {

	private Integer numberOfObjects;
	private Integer finishedObjects;
	private Integer receivedBytes ;
	private Integer receivedMsg;
	private Integer sentMsg;
	private boolean finished;
	private boolean canceled;
	
	public SynchronizationStatus() {
		this.numberOfObjects = 0;
		this.finishedObjects = 0;
		this.receivedBytes = 0;
		this.receivedMsg = 0;
		this.sentMsg = 0;
		this.finished = false;
		this.canceled = false;
	}
	
	public void setNumberOfObjects( Integer numberOfObjects ) {
		this.numberOfObjects = numberOfObjects;
	}
	
	public void setReceivedBytes( Integer receivedBytes ) {
		this.receivedBytes = receivedBytes;
	}
	
	public void setFinishedObjects( Integer finishedObjects ) {
		this.finishedObjects = finishedObjects;
	}
	
	public void setReceivedMsgs( Integer receivedMsg ) {
		this.receivedMsg = receivedMsg;
	}
	
	public void setSentMsgs( Integer sentMsg ) {
		this.sentMsg = sentMsg;
	}
	
	public Integer getNumberOfReceivedMsgs() {
		return this.receivedMsg;
	}
	
	public Integer getNumberOfSentMsgs() {
		return this.sentMsg;
	}
	
	public Integer getNumberOfObjects() {
		return this.numberOfObjects;
	}
	
	public Integer getFinishedObjects() {
		return this.finishedObjects;
	}
	
	public Integer getReceivedBytes() {
		return this.receivedBytes;
	}
	
	public void setFinished( boolean finished ) {
		this.finished = finished;
	}
	
	public boolean getFinished() {
		return this.finished;
	}
	
	/**
	 * Takes the flag as an argument, so cancel(false) withdraws a cancellation.
	 */
	public void cancel(boolean canceled) {
		this.canceled = canceled;
	}
	
	public boolean isCanceled() {
		return this.canceled;
	}
	
	/**
	 * Restores the constructor's values except finished, which keeps its current state.
	 */
	public void reset() {
		this.finishedObjects = 0;
		this.numberOfObjects = 0;
		this.receivedBytes = 0;
		this.receivedMsg = 0;
		this.sentMsg = 0;
		this.canceled = false;
	}
}
