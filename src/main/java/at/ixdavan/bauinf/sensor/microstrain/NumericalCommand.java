package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class NumericalCommand extends MicroStrainCommand {

  public static final double G_ACCEL = 9.81;

  public static final boolean USE_POLLING = false;

  public static final long POLL_INTERVAL = 40; // in ms

  /** gain factor of gyroscopes */
  public static final double GYRO_GAIN_SCALE = 10000;
  /** gain factor of accelerometers */
  public static final double ACCEL_GAIN_SCALE = 7000;
  /** gain factor of magnetometers */
  public static final double MAG_GAIN_SCALE = 2000;

  /** contains all double values rounded to int and converted to double */
  public double[] data;

  public NumericalCommand() {
    // Calls the subclass getResultSize() during construction, so it must not rely on subclass
    // fields.
    data = new double[getDataLength()];
  }

  public abstract int getCommandByte();

  protected abstract int getResultSize();

  public abstract int getTimerIndex();

  protected abstract void convertInput();

  @Override
  public double getTime() {
    return data[getTimerIndex()];
  }

  public NumericalCommand addValues(Command value) {
    // Values of a different command class are ignored without any error.
    if (this.getClass().isInstance(value)) {
      NumericalCommand command = (NumericalCommand) value;
      for (int i = 0; i < this.data.length; i++) {
        this.data[i] += command.data[i];
      }
    }

    return this;
  }

  public NumericalCommand multiplyValues(double value) {
    for (int i = 0; i < this.data.length; i++) {
      this.data[i] *= value;
    }

    return this;
  }

  @Override
  public void execute(final OutputStream os, final InputStream is) {
    setValid(false);
    // The extra arguments are not used when polling is off (only the command byte goes to
    // continuous mode).
    int[] result = USE_POLLING ? super.execute(os, is, new int[] { getCommandByte() }, getResultSize(), true) :
        super.execute(os, is, new int[] { getCommandByte() }, getResultSize(), false);
    if (result != null) {
      int pos = 1;
      // get all values
      for (int i = 0; i < data.length; i++) {
        // Each value is read as unsigned; convertInput() then reinterprets it as signed.
        data[i] = ConversionUtil.readUnsignedShort(result, pos);
        pos += 2;
      }

      convertInput();
      setValid(true);
    }
  }

  /**
   * calculates the number of data values
   * @return number of data values
   */
  protected int getDataLength() {
    // per value 2 byte, first byte = command byte, last 2 bytes = checksum 
    return (getResultSize() - 3) / 2;
  }

  /**
   * converts the magnetometer value from unsigned int to signed int and scales it
   * @param i index of magnetometer value in data array
   */
  protected void convertMagField(int i) {
    short tmp = (short) (data[i]);
    data[i] = tmp / 16384.0;
  }

  /**
   * converts the acceleration value from unsigned int to signed int and from G_Accel to m/s^2
   * @param i index of acceleration value in data array
   */
  protected void convertAccel(int i) {
	  
   short tmp = (short) data[i];
   // 4681.14 counts per g; raw 4681 gives about 9.81 m/s^2.
   data[i] = ((double)tmp * G_ACCEL / 4681.1428571428571429);

    
  }
  /**
   * converts the Angular Rate value from unsigned int to signed int and scales it
   * @param i index of Angular Rate value in data array
   */
  protected void convertAngRate(int i) {
    short tmp = (short) (data[i]);
    data[i] = tmp / 3276.8;
  }
  /**
   * converts the Quaternion value from unsigned int to signed int and scales it
   * @param i index of Quaternion value in data array
   */
  protected void convertQ(int i) {
  
    short tmp = (short) (data[i]);

    data[i] = tmp / 8192.0;
  }
  
}
