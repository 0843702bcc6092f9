package at.ixdavan.bauinf.io.vibroTac;

import at.ixdavan.bauinf.sensor.SensorIO;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class to interact with VibroTac device. 
 *
 */
public class VibroTac {

	private static final Logger log = Logger.getLogger(VibroTac.class);
	
	public enum Direction {
		STRAIGHT_AHEAD("L1R1"),
		LEFT("L1R0"),
		RIGHT("L0R1");
		
		private final String command;
		
		private Direction(String command) {
			this.command = command;
		}
		
		public String getCommand() {
			return command;
		}
	}
	
	private VibroCommand lastCommand = new VibroCommand();
	private final SensorIO io;
	
	public VibroTac(SensorIO io) {
		this.io = io;
		// Raises this class's logger to debug on every construction, overriding the configuration.
		log.setLevel(Level.DEBUG);
	}
	
	/**
	 * Update the current state of the vibroTac with the given settings. If a parameter is null it is not changed
	 * and the previous one is used. After that the new state is send to the device.  
	 * 
	 * @param direction the direction to signal
	 * @param pulseTime the pulse time, may be null
	 * @param pauseTime the pause time, may be null
	 * @param intensity the intensity, may be null
	 * @return true if the command was successful
	 */
	public synchronized boolean changeState(Direction direction, Integer pulseTime, Integer pauseTime, Integer intensity) {
		
		// Works on a copy, so a failed command never alters the remembered state.
		VibroCommand comm = new VibroCommand(lastCommand);
		
		if (direction != null) {
			comm.setDirection(direction);
		}
		
		if (pulseTime != null) {
			// Out-of-range values throw before anything is sent, leaving the remembered state
			// unchanged.
			comm.setPulseTime(pulseTime );
		}
		
		if (pauseTime != null) {
			comm.setPauseTime(pauseTime);			
		}
		
		if (intensity != null) {
			comm.setIntensity(intensity);
		}
		
		// The state is remembered only when the device echo matched.
		boolean ok = io.execute(comm);
		
		if (ok) {
			// only remember state if it was valid
			lastCommand = comm;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("command " + comm + " successfull = " + ok);
		}
		
		return ok;
	}
	
	/**
	 * Returns a copy of the last successfully executed command.
	 * 
	 * @return a copy of the last successfully executed command
	 */
	public synchronized VibroCommand getCurrentState() {
		
		return new VibroCommand(lastCommand);
	}
}
