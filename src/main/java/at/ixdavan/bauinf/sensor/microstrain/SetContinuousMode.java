package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This class represents the continuous datastream command of Microstrain
 * sensors, which can be executed to start continuous mode for a given
 * command or to stop the sensor from sending continuous data.
 *
 */
public class SetContinuousMode extends MicroStrainCommand {

	public static final int    COMMAND = 0x10;
	public static final int     RESULT_BYTES = 0x7;
	public static final int    STOP_CONTINUOUS = 0x00;
	public final int CMD_TO_EXECUTE;
	
	private static final Logger log = Logger.getLogger(SetContinuousMode.class);
	
	/**
	 * Creates a new data command for MicroStrain.
	 * 
	 * @param cmdToExecute	Command to start continuous mode for, or {@link #STOP_CONTINUOUS}
	 */
	public SetContinuousMode(int cmdToExecute)
	{
	    CMD_TO_EXECUTE = cmdToExecute;
	}

	/*
	 * (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.microstrain.MicroStrainCommand#getTime()
	 */
	@Override
	public double getTime() {
		throw new RuntimeException("SetContinuousMode cannot return time value");
	}
	/**
	 * starts or stops continuous mode on the sensor
	 */
	@Override
	public void execute(OutputStream o, InputStream i) {
		setValid(false);
		
		// The second byte sent is STOP_CONTINUOUS (zero) and the echoed reply must repeat all
		// three bytes, so a start is valid only if the sensor returns exactly what was sent.
		int[] result = executePoll(o, i, new int[] {COMMAND, STOP_CONTINUOUS, CMD_TO_EXECUTE}, RESULT_BYTES);
		
		//when stopping, discard remaining continuous data
		if (CMD_TO_EXECUTE == STOP_CONTINUOUS)
		{
		    try {
                cleanUpContinuousMode(i);
                setValid(true);
            }
            catch (IOException e) {
                log.error("could not execute SetContinuousMode", e);
            }
		}
		
		// A null result leaves the command invalid; a start is never valid without a matching
		// echo.
		if (CMD_TO_EXECUTE != STOP_CONTINUOUS && result != null)
		{
            setValid(result[0] == COMMAND && result[1] == STOP_CONTINUOUS
                    && result[2] == CMD_TO_EXECUTE);
		}
	}
	
	/**
	 * Waits briefly and discards all bytes still pending on the stream
	 *
	 * @param i	stream to clean up
	 */
	private void cleanUpContinuousMode(InputStream i) throws IOException
	{
	    try {
	        // The short pause lets packets already on the wire arrive before draining, so fewer
	        // stray bytes are left for the next command.
	        Thread.sleep(20);
	    }
	    catch (InterruptedException e) {
	        log.debug("InterruptedException while cleaning up continuous mode");
	    }
	    
	    // available() only reports what is buffered now; bytes arriving after this loop ends are
	    // not discarded.
	    while (i.available() > 0) {
	        try {
                i.read();
            }
	        catch (IOException e) {
                log.error("could not clean up continuous mode", e);
            }
	    }
	}
	
	@Override
	public Command getInstance() {
        // Returns a fresh command with the same target so each execution keeps its own validity
        // state.
        return new SetContinuousMode(CMD_TO_EXECUTE);
	}
}
