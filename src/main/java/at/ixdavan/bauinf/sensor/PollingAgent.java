/*
 * Executes the sensor command once per polling interval on the thread that calls run and sleeps
 * for whatever part of the interval the execution left. It stops when continueRunning() turns
 * false and then calls cleanUp(). The interval is read again on every pass, so setPollingInterval
 * takes effect with the next poll. interruptThread interrupts the thread that entered run.
 */
package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

/**
 * Will execute the command periodically with the given polling interval.
 * If an execution takes longer than the polling interval, a warning is logged
 * and the next poll starts immediately.
 */
public class PollingAgent extends AbstractSensorAgent {
	
	private static final Logger log = Logger.getLogger(PollingAgent.class);

	private long pollingInterval;
	
	private Thread enclosingThread;
    
    public PollingAgent(SensorIO io, SensorId sensorId, Command command,
                        ImmediateProcessingStrategy immediateProcessingStrategy,
                        int dataLength, long pollingInterval) {
        super(io, sensorId, command, immediateProcessingStrategy, dataLength);
        this.pollingInterval = pollingInterval;
    }
	
	public long getPollingInterval() {
		return pollingInterval;
	}
	
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
		log.info("set polling interval to: " + pollingInterval);
	}

	public void run() {
		this.enclosingThread = Thread.currentThread();
		
        long lastTime = System.currentTimeMillis();
        int polls = 0;
        while(continueRunning()) {
            try {
            	long beforeCall = System.currentTimeMillis();
                executeCommand();
                polls++;
                if(log.isDebugEnabled() && (polls % 100) == 0) {
                    log.debug("poll #" + polls + " completed");
                }
                // With an interval of 100 ms and an execution of 30 ms, the loop sleeps 70 ms. An
                // execution of 130 ms gives -30, logs a warning that names 130 ms, and the next
                // poll starts at once.
                long timeUntilPollCanStart = pollingInterval -
                        (System.currentTimeMillis() - beforeCall);
                if(timeUntilPollCanStart < 0) {
                	log.warn("polling too slow: Needed " + (pollingInterval + -timeUntilPollCanStart) + "ms, polling interval is set to: " +
                			pollingInterval + "ms");
                } else {
                	Thread.sleep(timeUntilPollCanStart);
                }
            } catch(Exception e) {
            	// Failures, including an interrupted sleep, are logged, and the loop then rechecks
            	// continueRunning().
            	log.error(e);
            }
        }

        cleanUp();
    }
    
    @Override
    protected void interruptThread() {
    	if(enclosingThread != null) {
    		enclosingThread.interrupt();
    	}
    }

}
