/*
 * Turns raw accelerometer readings into m/s2 by handing a range-specific sensitivity to the shared
 * converter base class. Callers pick a converter with getInstance and the measuring range in g.
 * Each supported range keeps one lazily created instance in its own static field, so repeated
 * calls with the same range return the same object.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.converter;

import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;

public class BTImuW2AccDataConverter extends MemSenseDataConverterStrategy {
  
  private static final double                 GRAVITATIONAL_FORCE                = 9.81;                  /* [m/s2] */
                                              
  /**
   * Sensitivities grow in step with the range: the 4g value is about twice the 2g value, the 8g
   * value about four times it and the 16g value about eight times it.
   */
  private static final double                 ACC_DIGITAL_SENSITIVITY_2g         = -0.0008981349300000001;      /* 2g range,  */
  private static final double                 ACC_DIGITAL_SENSITIVITY_4g         = -0.0017963091;               /* 4g range,  */
  private static final double                 ACC_DIGITAL_SENSITIVITY_6g         = -0.0026944145999999998;      /* 6g range,  */
  private static final double                 ACC_DIGITAL_SENSITIVITY_8g         = -0.0035925201;               /* 8g range,  */
  private static final double                 ACC_DIGITAL_SENSITIVITY_16g        = -0.0071850402;              /* 16g range,  */
  
  private static MemSenseDataConverterStrategy instance2g                        = null;
  private static MemSenseDataConverterStrategy instance4g                        = null;
  private static MemSenseDataConverterStrategy instance6g                        = null;
  private static MemSenseDataConverterStrategy instance8g                        = null;
  private static MemSenseDataConverterStrategy instance16g                       = null;
  
  /**
   * Private so that converters are only obtained through getInstance; the second base argument is
   * fixed at 0.0.
   */
  private BTImuW2AccDataConverter(final double digitalSensitivity) {
    super(digitalSensitivity, 0.0);
  }
  
  /**
   * Only 2, 4, 6, 8 and 16 are accepted; any other range, such as 10, matches no case, falls out
   * of the switch and throws IllegalArgumentException.
   */
  public static MemSenseDataConverterStrategy getInstance(final int accelerationRangeG) {
    switch (accelerationRangeG) {
      case 2:
        return ((instance2g != null) ? instance2g : (instance2g = new BTImuW2AccDataConverter(ACC_DIGITAL_SENSITIVITY_2g)));
      case 4:
        return ((instance4g != null) ? instance4g : (instance4g = new BTImuW2AccDataConverter(ACC_DIGITAL_SENSITIVITY_4g)));
      case 6:
        return ((instance6g != null) ? instance6g : (instance6g = new BTImuW2AccDataConverter(ACC_DIGITAL_SENSITIVITY_6g)));
      case 8:
        return ((instance8g != null) ? instance8g : (instance8g = new BTImuW2AccDataConverter(ACC_DIGITAL_SENSITIVITY_8g)));
      case 16:
        return ((instance16g != null) ? instance16g : (instance16g = new BTImuW2AccDataConverter(ACC_DIGITAL_SENSITIVITY_16g)));
    }
    throw new IllegalArgumentException("No sensor configuration for acc range " + accelerationRangeG + "g available");
  }
  
  @Override
  public String getPhysicalUnit() {
    return "[m/s2]";
  }
}
