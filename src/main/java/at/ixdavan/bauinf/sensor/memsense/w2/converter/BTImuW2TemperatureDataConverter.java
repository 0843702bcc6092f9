/*
 * Supplies the single temperature converter reporting in degC, created on the first getInstance
 * call and reused after that.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.converter;

import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;

public class BTImuW2TemperatureDataConverter extends MemSenseDataConverterStrategy {
  
  private static final double                 TEMP_SHIFT                             = 25.0;
  private static final double                 TEMP_DIGITAL_SENSITIVITY_FACTOR        = 0.018165;
  
  private static MemSenseDataConverterStrategy instance                              = null;
  
  /**
   * Besides the sensitivity factor, a shift of 25.0 rather than 0.0 goes to the base as the second
   * argument.
   */
  private BTImuW2TemperatureDataConverter() {
    super(TEMP_DIGITAL_SENSITIVITY_FACTOR, TEMP_SHIFT);
  }
  
  public static MemSenseDataConverterStrategy getInstance() {
    return ((instance != null) ? instance : (instance = new BTImuW2TemperatureDataConverter()));
  }

  @Override
  public String getPhysicalUnit() {
    return "[degC]";
  }
}
