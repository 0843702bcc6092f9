/*
 * Supplies the single magnetometer converter, which passes a fixed gauss-per-bit sensitivity and a
 * 0.0 second argument to the base; getInstance creates it on the first call and returns the same
 * object afterwards.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.converter;

import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;

public class BTImuW2MagnetometerDataConverter extends MemSenseDataConverterStrategy {
  
  private static final double                 MAGN_DIGITAL_SENSITIVITY = 0.000045776;      /* [gauss/bit] */
  
  private static MemSenseDataConverterStrategy instance                = null;
  
  private BTImuW2MagnetometerDataConverter() {
    super(MAGN_DIGITAL_SENSITIVITY, 0.0);
  }
  
  public static MemSenseDataConverterStrategy getInstance() {
    return ((instance != null) ? instance : (instance = new BTImuW2MagnetometerDataConverter()));
  }
  
  @Override
  public String getPhysicalUnit() {
    return "[gauss]";
  }
}
