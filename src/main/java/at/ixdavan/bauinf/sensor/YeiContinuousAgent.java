/*
 * Puts a configuration step in front of the agent's regular command: until configured, each
 * execution swaps in a configuration command, runs it, restores the previous command, then runs
 * that command.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.yei.cmd.YeiConfigCommand;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;

public class YeiContinuousAgent extends ContinuousAgent {

	/**
	 * Static, so one successful configuration marks every instance of this agent as configured.
	 */
	private static boolean notConfigured = true;

    public YeiContinuousAgent(SensorIO sensorIO, SensorId sensorId, Command command, ImmediateProcessingStrategy strategy, int processingDelay) {
    	super(sensorIO, sensorId, command, strategy, processingDelay);
    }

    @Override
    protected void executeCommand() {
    	if (notConfigured) {
        	// execute configuration command
    		YeiConfigCommand configCommand = new YeiConfigCommand();
    		Command command = setCommand(configCommand);
    		super.executeCommand();
    		
    		// Only a data command clears the flag, so with any other command configuration repeats
    		// on every call.
    		if (command instanceof YeiDataCommand) {
    			((YeiDataCommand) command).initializeWithSerialNumber(configCommand.getSerialNumber());
    			notConfigured = false;
    		}
    		setCommand(command);
    	}
    	// execute data command
    	super.executeCommand();
    }
}
