/*
 * Reads the 11-byte system-gains reply, which holds (11 - 3) / 2 = 4 values: three gains and the
 * timer ticks.
 */
package at.ixdavan.bauinf.sensor.microstrain;

public class ReadSystemGains extends NumericalCommand {

  public static final int COMMAND = 0x25;

  public static final int RESULT_BYTES = 0x0B;

  public static final int ACCEL_PROP_GAIN = 0;
  public static final int MAG_PROP_GAIN = 1;
  public static final int BIAS_TRACKING_GAIN = 2;
  public static final int TIMER_TICKS = 3;

  @Override
  protected void convertInput() {
    // Casting to short reinterprets the unsigned readings as signed, e.g. 65535 becomes -1; the
    // timer tick at index 3 stays unsigned.
    data[MAG_PROP_GAIN] = (short) data[MAG_PROP_GAIN];
    data[ACCEL_PROP_GAIN] = (short) data[ACCEL_PROP_GAIN];
    data[BIAS_TRACKING_GAIN] = (short) data[BIAS_TRACKING_GAIN];
  }

  @Override
  public ReadSystemGains getInstance() {
    return new ReadSystemGains();
  }

  @Override
  public int getCommandByte() {
    return COMMAND;
  }

  @Override
  public int getTimerIndex() {
    return TIMER_TICKS;
  }

  @Override
  protected int getResultSize() {
    return RESULT_BYTES;
  }

}
