package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

/**
 * One block of a sensor sample. The doubleValues count must match the length of getValues and the
 * number of slots initValues consumes, because the file layout relies on that.
 */
public abstract class DataElement {
	public abstract Type getType();

	/**
	 * Sets the data based on a byte array.
	 * 
	 * @param dataProvider
	 *            The bytes to be interpreted
	 */
	public abstract void initDataFromBytes(ArrayDataInput dataProvider);

	/**
	 * Return the values of the data element
	 * 
	 * @return The data element values as array
	 */
	public abstract double[] getValues();

	/**
	 * The names of the values of this data element.
	 * 
	 * @return A tab separated list of value names
	 */
	public abstract String getValueDescription();

	/**
	 * Sets the data elements based on a double array at the given start point
	 * 
	 * @param values
	 *            All data that is needed to create several data elements
	 * @param startIndex
	 *            Starting index of the given array
	 */
	public abstract void initValues(double[] values, int startIndex);

	/**
	 * The number of data elements.
	 * 
	 * @return An integer that is the number of elements when return as array, 0 means this object has no values (e.g. filler)
	 */
	public abstract int doubleValues();

	/**
	 * Returns the name of the class without package.
	 * 
	 * @return The name of the type without the package
	 */
	public String getName() {
		String name = getClass().getName();
		// With no dot, lastIndexOf returns -1, so the whole name is returned.
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/**
	 * The data element classes
	 */
	public enum Type {
		/**
		 * The order of the constants is the enum order; declaring a new element type means adding
		 * a constant with its class here.
		 */
		SAMPLE_COUNT(SampleCount.class),
		ACC_GYRO_MAG(AccGyroMag.class),
		QUATERNION(Quaternion.class),
		STATUS(Status.class),
		GPS(GPS.class),
		POSITION(Position.class),
		TEMPERATURE(Temperature.class),
		VELOCITY(Velocity.class),
		PRESSURE(Pressure.class);

		private final Class<? extends DataElement> elementClass;

		/**
		 * The type classes of data elements.
		 * 
		 * @param elementClass
		 *            The data element class
		 */
		private Type(final Class<? extends DataElement> elementClass) {
			this.elementClass = elementClass;
		}

		public Class<? extends DataElement> getElementClass() {
			return elementClass;
		}
	}

}
