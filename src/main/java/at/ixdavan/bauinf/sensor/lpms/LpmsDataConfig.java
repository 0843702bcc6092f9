package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.lpms.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;
import at.ixdavan.bauinf.sensor.lpms.data.GPS;
import at.ixdavan.bauinf.sensor.lpms.data.Position;
import at.ixdavan.bauinf.sensor.lpms.data.Pressure;
import at.ixdavan.bauinf.sensor.lpms.data.Quaternion;
import at.ixdavan.bauinf.sensor.lpms.data.SampleCount;
import at.ixdavan.bauinf.sensor.lpms.data.Status;
import at.ixdavan.bauinf.sensor.lpms.data.Temperature;
import at.ixdavan.bauinf.sensor.lpms.data.Velocity;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A data configuration defines which data parameters are transmitted
 * from the LPMS sensor to the PC/phone and how and to which channel the parameters are stored.
 * Note, that the data configuration is set on the sensor and not in the software, so this class describes how the SAP software deals 
 * with LPMS parameters and not how the LPMS sensor transmitts parameters.
 */
public class LpmsDataConfig {
	
	private static final Logger log = Logger.getLogger(LpmsDataConfig.class);
	private static final String DATA_ELEMENT_PACKAGE = "at.ixdavan.bauinf.sensor.lpms.data";
	public static final String DATA_CONFIG_KEY = "lpms_data_config";
	public static final int SAMPLE_FREQUENCY = 100;
	
	/**
	 * This variable holds the number of data parameters of all possible parameters combined.
	 */
	public static final int MAX_NUM_OF_DOUBLE_VALUES;
	
	/**
	 * Holds AccGyroMag, Quaternion, SampleCount and Pressure.
	 */
	public static final LpmsDataConfig LPMS_CONFIG;
	
	
	static {
		// This configuration holds every element type; it exists only to compute
		// MAX_NUM_OF_DOUBLE_VALUES, the widest possible sample.
		List<Class<? extends DataElement>> maxConfigClasses = new ArrayList<Class<? extends DataElement>>();
		maxConfigClasses.add(AccGyroMag.class);
		maxConfigClasses.add(GPS.class);
		maxConfigClasses.add(Position.class);
		maxConfigClasses.add(Quaternion.class);
		maxConfigClasses.add(SampleCount.class);
		maxConfigClasses.add(Status.class);
		maxConfigClasses.add(Temperature.class);
		maxConfigClasses.add(Velocity.class);
		maxConfigClasses.add(Pressure.class);
		LpmsDataConfig maxConfig = new LpmsDataConfig(maxConfigClasses);
		MAX_NUM_OF_DOUBLE_VALUES = maxConfig.NUM_OF_DOUBLE_VALUES;
		
		List<Class<? extends DataElement>> lpmsConfigClasses = new ArrayList<Class<? extends DataElement>>();
		lpmsConfigClasses.add(AccGyroMag.class);
		lpmsConfigClasses.add(Quaternion.class);
		lpmsConfigClasses.add(SampleCount.class);
		lpmsConfigClasses.add(Pressure.class);
		LPMS_CONFIG = new LpmsDataConfig(lpmsConfigClasses);
	}
	
	/**
	 * Holds the DataElements instances in which the sensor
	 * transmits the parameters.
	 */
	public final List<DataElement> DATA_PROTOCOL_ORDER;
	
	/**
	 * Holds the DataElements instances in the order in which the tracked
	 * parameters are saved to samples files.
	 */
	public final List<DataElement> DATA_FILE_ORDER;
	
	/**
	 * Number of values to be saved in a sample file. It depends on
	 * the used value array and might vary for different data configuration.
	 */
	public final int NUM_OF_DOUBLE_VALUES;
	
	/**
	 * All DataElement instances that are associated
	 * with an id are listed here. If the element
	 * does not exist for this layout, the value is set to -1
	 */
	
	public final int ACC_GYRO_MAG;
	public final int GPS;
	public final int POSITION;
	public final int QUATERNION;
	public final int TIME;
	public final int STATUS;
	public final int TEMPERATURE;
	public final int VELOCITY;
	public final int PRESSURE;
	
	public final int CONFIGURATION_ID;

	/**
	 * Creates the data configuration described by the given configuration id,
	 * i.e. a bit mask over the ordinals of the Type enum.
	 */
	public LpmsDataConfig(int id) {
		this(fromConfigId(id));
	}
	
	/**
	 * Copy constructor. Creates a deep copy of this instance.
	 * This means particularly that the DataElement instances are newly created.
	 * However, another data configuration instances are equal, if 
	 * the classes of the DataElements are equal.
	 */
	public LpmsDataConfig(LpmsDataConfig other) {
		this(fromDataElements(other.DATA_PROTOCOL_ORDER));
	}
	
	public LpmsDataConfig(Class<? extends DataElement>... dataClasses) {
		this(Arrays.asList(dataClasses));
	}
	
	public LpmsDataConfig(Collection<Class<? extends DataElement>> dataClasses) {
		//create protocol order and sort it accordingly
		List<DataElement> dataElements = createDataList(dataClasses);
		// Protocol order and file order differ, e.g. Pressure comes second on the wire but last in
		// files; both comparators throw NullPointerException for a class missing from their rank
		// map.
		Collections.sort(dataElements, new MTProtocolComparator());
		DATA_PROTOCOL_ORDER = Collections.unmodifiableList(dataElements);
		
		//File format is completely different
		List<DataElement> fileOrdered = new ArrayList<DataElement>(DATA_PROTOCOL_ORDER);
		Collections.sort(fileOrdered, new LpmsFileFormatComparator());
		DATA_FILE_ORDER = Collections.unmodifiableList(fileOrdered);
		
		//store positions of each data element in a map
		Map<Class<?>, Integer> dataPositions = new HashMap<Class<?>, Integer>();
		// Each field offset is the sum of doubleValues() of all elements before it in file order,
		// e.g. SampleCount of width 1 first puts AccGyroMag at offset 1.
		int index = 0;
		for (DataElement data : DATA_FILE_ORDER) {
			dataPositions.put(data.getClass(), index);
			index += data.doubleValues();
		}
		NUM_OF_DOUBLE_VALUES = index;
		
		Integer position = dataPositions.get(AccGyroMag.class);
		ACC_GYRO_MAG = position == null ? -1 : position;
 
		position = dataPositions.get(GPS.class);
		GPS = position == null ? -1 : position;

		position = dataPositions.get(Position.class);
		POSITION = position == null ? -1 : position;
		
		position = dataPositions.get(Quaternion.class);
		QUATERNION = position == null ? -1 : position;
	
		position = dataPositions.get(SampleCount.class);
		TIME = position == null ? -1 : position;
	
		position = dataPositions.get(Status.class);
		STATUS = position == null ? -1 : position;
	
		position = dataPositions.get(Temperature.class);
		TEMPERATURE = position == null ? -1 : position;
	
		position = dataPositions.get(Velocity.class);
		VELOCITY = position == null ? -1 : position;
	
		position = dataPositions.get(Pressure.class);
		PRESSURE = position == null ? -1 : position;
		
		// Checked after the offsets are built so the message can include toString(); an element
		// with no values would make file reading and writing impossible.
		for (DataElement element : DATA_PROTOCOL_ORDER) {
			if (element.doubleValues() <= 0) {
				String message = "Unable to perform any sample file IO with the current data configuration. ";
				message += element.getName() + " does not provide appropriate information. ";
				message += toString();
				throw new RuntimeException(message);
			}
		}
		
		// Duplicate classes in the input add the same bit twice and so give a different id than
		// the set of types they name.
		CONFIGURATION_ID = createConfigId(dataClasses);
	}
	
	public static LpmsDataConfig getDefaultInstance() {		
		String confString = PrefsRepository.getPrefs("General").get(LpmsDataConfig.DATA_CONFIG_KEY, "");
	    Set<Class<? extends DataElement>> classes = getClassElementsFromConfig(confString);
	    return new LpmsDataConfig(classes);
	}
	
	public static int computeNumOfDoubleValues(Collection<? extends DataElement> dataElements) {
		int number = 0;
		for (DataElement element : dataElements) {
			number += element.doubleValues();
		}
		return number;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Data Configuration: ");
		for (DataElement element : DATA_FILE_ORDER) {
			builder.append(element.getName());
			builder.append(", ");
		}
		// Removes the trailing ", "; with no elements this deletes the first two characters of the
		// prefix instead.
		builder.delete(builder.length() - 2, builder.length());
		return builder.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LpmsDataConfig)) {
			return false;
		}
		LpmsDataConfig conf = (LpmsDataConfig) obj;
		// Equality and hashing rest only on the type bit mask, so configurations built from the
		// same element classes are equal whatever their input order.
		return conf.CONFIGURATION_ID == CONFIGURATION_ID;
	}
	
	@Override
	public int hashCode() {
		return CONFIGURATION_ID;
	}
	
	private static int createConfigId(Collection<Class<? extends DataElement>> dataElementClasses) {
		int id = 0;
		List<DataElement> elements = createDataList(dataElementClasses);
		for (DataElement element : elements) {
			// Each element type sets bit 1 << ordinal, e.g. ordinals 0 and 3 give id 9;
			// fromConfigId reverses this.
			id += 1 << element.getType().ordinal();
		}
		return id;
	}
	
	private static Collection<Class<? extends DataElement>> fromConfigId(int id) {
		Collection<Class<? extends DataElement>> dataclasses = new ArrayList<Class<? extends DataElement>>();
		for (DataElement.Type type : DataElement.Type.values()) {
			// Types are added in enum order; the constructor re-sorts them, so order here does not
			// matter.
			if ((id & (1 << type.ordinal())) != 0) {
				dataclasses.add(type.getElementClass()); //type was included
			}
		}
		return dataclasses;
	}
	
	private static Collection<Class<? extends DataElement>> fromDataElements(Collection<DataElement> dataElements) {
		Collection<Class<? extends DataElement>> dataclasses = new ArrayList<Class<? extends DataElement>>();
		for (DataElement element : dataElements) {
			dataclasses.add(element.getClass());
		}
		return dataclasses;
	}
	
	public static Set<Class<? extends DataElement>> getClassElementsFromConfig(String confString) {
		Set<Class<? extends DataElement>> dataElements = new HashSet<Class<? extends DataElement>>();
		// An empty string yields one empty name, Class.forName fails, and an empty set is
		// returned. The first unknown name ends parsing, keeping the classes read before it.
		String[] classStrings = confString.split(",");
		try {
		  for (int i = 0; i < classStrings.length; i++) {
			  Class<? extends DataElement> clazz;
			  clazz = (Class<? extends DataElement>) Class.forName(DATA_ELEMENT_PACKAGE + "." + classStrings[i].trim());
			  dataElements.add(clazz);
		  }
		} catch (ClassNotFoundException e) {
			log.error("Could not configure data configuration", e);
		}
		return dataElements;
	}
	
	private static List<DataElement> createDataList(Collection<Class<? extends DataElement>> dataClasses) {
		List<DataElement> dataList = new ArrayList<DataElement>();
		try {
			for (Class<? extends DataElement> clazz : dataClasses) {
				// Each element class needs a public no-argument constructor; on the first failure
				// the list so far is returned and the rest are skipped.
				dataList.add(clazz.newInstance());
			}
		} catch (Exception e) {
			log.error("Could not create new element instance", e);
		}
		return dataList;
	}
	
    /************************************************
	 * classes to define the protocol and file order 
	 ************************************************/
	
	/**
	 * Orders the data elements as the sensor transmits them.
	 */
	private static class MTProtocolComparator implements Comparator<DataElement> {

		private static final HashMap<Class<? extends DataElement>, Integer> ELEMENT_TO_RANK_MAP;

		static {
			HashMap<Class<? extends DataElement>, Integer> map = 
				new HashMap<Class<? extends DataElement>, Integer>();
			map.put(GPS.class, 0);
			map.put(Pressure.class, 1);
			map.put(Temperature.class, 2);
			map.put(AccGyroMag.class, 3);
			map.put(Quaternion.class, 4);
			map.put(Position.class, 5);
			map.put(Velocity.class, 6);
			map.put(Status.class, 7);
			map.put(SampleCount.class, 8);
			ELEMENT_TO_RANK_MAP = map;
		}

		@Override
		public int compare(DataElement element1, DataElement element2) {
			// Subtracting small rank values cannot overflow, so the difference is a valid
			// comparison result.
			return ELEMENT_TO_RANK_MAP.get(element1.getClass()) - ELEMENT_TO_RANK_MAP.get(element2.getClass());
		}
	}
	
	/**
	 * Orders the data elements as they are stored in sample files.
	 */
	private static class LpmsFileFormatComparator implements Comparator<DataElement> {

		private static final HashMap<Class<? extends DataElement>, Integer> ELEMENT_TO_RANK_MAP;

		static {
			HashMap<Class<? extends DataElement>, Integer> map = 
				new HashMap<Class<? extends DataElement>, Integer>();
			map.put(SampleCount.class, 0);
			map.put(Temperature.class, 1);
			map.put(AccGyroMag.class, 2);
			map.put(Quaternion.class, 3);
			map.put(Position.class, 4);
			map.put(Velocity.class, 5);
			map.put(Status.class, 6);
			map.put(GPS.class, 7);
			map.put(Pressure.class, 8);
			ELEMENT_TO_RANK_MAP = map;
		}

		@Override
		public int compare(DataElement element1, DataElement element2) {
			return ELEMENT_TO_RANK_MAP.get(element1.getClass()) - ELEMENT_TO_RANK_MAP.get(element2.getClass());
		}
	}

}
