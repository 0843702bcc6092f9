/*
 * Turns raw gyroscope readings into rad/s by handing a range-specific sensitivity to the shared
 * converter base class. getInstance takes the range in deg/sec and caches one lazily created
 * instance per supported range in a static field.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.converter;

import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;

public class BTImuW2GyroDataConverter extends MemSenseDataConverterStrategy {
  
  private static final double                 DEG_TO_RAD_FACTOR                     = Math.PI / 180.0;
  
  /**
   * The 500 deg/sec sensitivity is exactly twice the 250 value and the 2000 deg/sec one about
   * eight times it, matching the ratio of the ranges.
   */
  private static final double                 GYRO_DIGITAL_SENSITIVITY_250_deg_per_sec  = 0.00019973547959823107;    /*250 deg/sec range,  */
  private static final double                 GYRO_DIGITAL_SENSITIVITY_500_deg_per_sec  = 0.00039947095919646214;     /*500 deg/sec range,  */
  private static final double                 GYRO_DIGITAL_SENSITIVITY_2000_deg_per_sec = 0.0015979012900783685;      /*2000 deg/sec range,  */
                                              
  private static MemSenseDataConverterStrategy instance250degPerSec                 = null;
  private static MemSenseDataConverterStrategy instance500degPerSec                 = null;
  private static MemSenseDataConverterStrategy instance2000degPerSec                = null;
  
  private BTImuW2GyroDataConverter(final double digitalSensitivity) {
    super(digitalSensitivity, 0.0);
  }
  
  /**
   * Only 250, 500 and 2000 are accepted; a value such as 1000 matches no case and throws
   * IllegalArgumentException instead of returning null.
   */
  public static MemSenseDataConverterStrategy getInstance(final int gyroRangeDegPerSec) {
    switch (gyroRangeDegPerSec) {
      case 250: 
        return ((instance250degPerSec != null) ? instance250degPerSec : (instance250degPerSec = new BTImuW2GyroDataConverter(GYRO_DIGITAL_SENSITIVITY_250_deg_per_sec)));
      case 500:
        return ((instance500degPerSec != null) ? instance500degPerSec : (instance500degPerSec = new BTImuW2GyroDataConverter(GYRO_DIGITAL_SENSITIVITY_500_deg_per_sec)));
      case 2000:
        return ((instance2000degPerSec != null) ? instance2000degPerSec : (instance2000degPerSec = new BTImuW2GyroDataConverter(GYRO_DIGITAL_SENSITIVITY_2000_deg_per_sec)));
    }
    throw new IllegalArgumentException("No sensor configuration for gyro range " + gyroRangeDegPerSec + "deg/sec available");
  }
  
  @Override
  public String getPhysicalUnit() {
    return "[rad/s]";
  }
}
