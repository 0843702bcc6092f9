/*
 * Logging strategy for uBlox samples: it passes commands through unchanged and writes each as
 * NavPosLLHCmd's seven-value array, so other command types fail at the cast.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;

public class UbloxStrategy extends SampleLogStrategy {

  /**
   * uBlox has no first processing requirements
   */
  @Override
  public Command firstProcessing(Command data) {
    return data;
  }

  @Override
  protected double[] commandToFileFormat(Command data) {
    return NavPosLLHCmd.commandToFileFormat((NavPosLLHCmd) data);
  }

}
