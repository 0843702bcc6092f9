/*
 * Rewrites the sensor's wrapping 16-bit timer value in each NumericalCommand into absolute seconds
 * since the epoch before samples are logged; other commands pass through unchanged.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;

public class MicroStrainStrategy extends SampleLogStrategy {

  private double cycleStartTime = -1;
  private double lastSensorTimeTick = -1;

  @Override
  public Command firstProcessing(final Command command) {
    if(!(command instanceof NumericalCommand)){
      return command;
    }

    NumericalCommand numericalCommand = (NumericalCommand) command;

    double sensorTimeTick = numericalCommand.data[numericalCommand.getTimerIndex()];
    double sensorTime = sensorTimeTick * MicroStrainCommand.TIMER_TICK_DURATION;

    // The first sample anchors the clock: tick 1000 is 6.5536 s, so at wall time 100.0 the cycle
    // start becomes 93.4464.
    if (cycleStartTime < 0) {
      // first value
      double now = System.currentTimeMillis() / 1000.0;
      cycleStartTime = now - sensorTime;
      numericalCommand.data[numericalCommand.getTimerIndex()] = now;
    } else {
      // check for overrun of 0xFFFF counter
      if (lastSensorTimeTick >= sensorTimeTick) {
        cycleStartTime += MicroStrainCommand.CYCLE_TIME;
      }
      numericalCommand.data[numericalCommand.getTimerIndex()] = cycleStartTime + sensorTime;
    }
    lastSensorTimeTick = sensorTimeTick;

    return numericalCommand;
  }

  @Override
  protected double[] commandToFileFormat(final Command command) {
    return MicroStrainDataTransform.commandToFileFormat((GetGStabilizedQuatsAndVects) command);
  }

}
