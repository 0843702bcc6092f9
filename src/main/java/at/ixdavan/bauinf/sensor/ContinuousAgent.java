/*
 * Runs the sensor command back to back on the thread that calls run, with no pause between
 * executions, until continueRunning() turns false, and then calls cleanUp(). It records the
 * running thread so that interruptThread can interrupt it, for example to wake an execution that
 * is blocked in a read.
 */
package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

/**
 * <p> This agent immediately starts reading from the io object once it is
 * started and repeatedly executes its command until it is stopped. </p>
 */
public class ContinuousAgent extends AbstractSensorAgent {
    
    private static final Logger log = Logger.getLogger(ContinuousAgent.class);
    
    //~ Instance Variables ==================================================================================
    
    private Thread enclosingThread;
    
    //~ Constructors ========================================================================================
    
    public ContinuousAgent(SensorIO io, SensorId sensorId, Command command, ImmediateProcessingStrategy immediateProcessingStrategy,
                           int dataLength) {
        super(io, sensorId, command, immediateProcessingStrategy, dataLength);
    }
    
    //~ Methods =============================================================================================
    
    public void run() {
        this.enclosingThread = Thread.currentThread();
        
        log.debug("ContinuousAgent started...");

        // A missing command ends run before the loop starts, so cleanUp() is not reached in that
        // case.
        if(getCommand() == null) {
            throw new RuntimeException("no command to execute");
        }

        while (continueRunning()) {
            try {
                executeCommand();
            } catch (Exception e) {
                log.error("general error reading data", e);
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
