/*
 * Base type for the sensor data elements. Each subclass reads its values from an ArrayDataInput or
 * copies them from a flat double array at an offset. It reports them back as doubles, together
 * with a tab-separated column description and a value count from doubleValues. Type ties each kind
 * of element to its implementing class.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public abstract class DataElement {

	public static enum Type {
		SAMPLE_COUNT(SampleCount.class),
		ACC_GYRO_MAG(AccGyroMag.class),
		QUATERNION(Quaternion.class),
		STATUS(Status.class),
		GPS(GPS.class),
		POSITION(Position.class),
		TEMPERATURE(Temperature.class),
		VELOCITY(Velocity.class),
		PRESSURE(Pressure.class);
		
		/**
		 * The class that getElementClass returns for this constant, one subclass per constant.
		 */
		private final Class<? extends DataElement> elementClass;
		
		Type(final Class<? extends DataElement> elClass){
			elementClass = elClass;
		}
		
		public Class<? extends DataElement> getElementClass(){
			return elementClass;
		}
	}
	
	/**
	 * 
	 * @return name of data element (e.g. AccGyroMag)
	 */
	public String getName() {
		// Strips the package part: "at.ixdavan.bauinf.sensor.yei.data.GPS" gives "GPS".
		final String name = this.getClass().getName();
		final int i = name.lastIndexOf(".") + 1;
		return name.substring(i);
	}
	
	public abstract Type getType();
	
	public abstract void initDataFromBytes(final ArrayDataInput input);
	
	/**
	 * offset is the index of this element's first value in values; every subclass reads
	 * doubleValues() entries from there.
	 */
	public abstract void initValues(final double[] values, final int offset);
	
	public abstract double[] getValues(); 
	
	public abstract String getValueDescription();
	
	public abstract int doubleValues();
	
}
