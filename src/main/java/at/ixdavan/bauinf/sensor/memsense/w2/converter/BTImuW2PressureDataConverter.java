/*
 * Supplies the single pressure converter reporting in Pa; getInstance builds it on first use and
 * then keeps returning it.
 */
package at.ixdavan.bauinf.sensor.memsense.w2.converter;

import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;

public class BTImuW2PressureDataConverter extends MemSenseDataConverterStrategy {
  
  private static final double                 PRESSURE_DIGITAL_SENSITIVITY_FACTOR = 0.000244140625;
  
  private static MemSenseDataConverterStrategy instance                      = null;
  
  /**
   * The sensitivity handed to the base is the literal 0.0244140625, with 0.0 as the second
   * argument.
   */
  private BTImuW2PressureDataConverter() {
    super(0.0244140625, 0.0);
  }
  
  public static MemSenseDataConverterStrategy getInstance() {
    return ((instance != null) ? instance : (instance = new BTImuW2PressureDataConverter()));
  }

  @Override
  public String getPhysicalUnit() {
    return "[Pa]";
  }
}
