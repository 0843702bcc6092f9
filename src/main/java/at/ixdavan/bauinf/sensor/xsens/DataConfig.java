/*
 * Builds, from a set of data element classes, two sorted views of the same element instances: the
 * order in which a sensor sends them and the order used in sample files. From the file order it
 * derives each element's starting column in a flat row of doubles, and the row width. Elements
 * that are not configured get -1. A bitmask of the elements' type ordinals serves as the
 * configuration id; equality and hashing use only that id, and the int constructor rebuilds a
 * configuration from it.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.xsens.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.sensor.xsens.data.Position;
import at.ixdavan.bauinf.sensor.xsens.data.Pressure;
import at.ixdavan.bauinf.sensor.xsens.data.Quaternion;
import at.ixdavan.bauinf.sensor.xsens.data.SampleCount;
import at.ixdavan.bauinf.sensor.xsens.data.Status;
import at.ixdavan.bauinf.sensor.xsens.data.Temperature;
import at.ixdavan.bauinf.sensor.xsens.data.Velocity;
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
 * A DataConfig is a data element order and stores which data elements should be read from a data source.
 * The data configuration can also contain a subset of the data elements.
 */
public class DataConfig 
{
  
  public static final String DATA_CONFIG_KEY = "xsens_data_config";
  public static final int SAMPLE_FREQUENCY = 100;
  private static final Logger log = Logger.getLogger(DataConfig.class);
  private static final String DATA_ELEMENT_PACKAGE = "at.ixdavan.bauinf.sensor.xsens.data";
  /**
   * Row width when all nine element classes listed in the static block are configured.
   */
  public static final int MAX_NUM_OF_DOUBLE_VALUES;
  /**
   * The MTW and MTI 300 configurations hold the same four element classes, so they produce equal
   * ids and compare equal.
   */
  public static final DataConfig MTW_CONFIG;
  public static final DataConfig MTI_300_CONFIG;
  public final List<DataElement> DATA_PROTOCOL_ORDER; // order in which the data elements are sorted when received from sensor
  public final List<DataElement> DATA_FILE_ORDER; // order in which we like to sort data elements in a file
  public final int NUM_OF_DOUBLE_VALUES;
  /**
   * Starting column of each element in a file-order row, or -1 when absent. For example, the MTW
   * set sorts to SampleCount, AccGyroMag, Quaternion, Pressure, so TIME is 0 and ACC_GYRO_MAG
   * equals SampleCount's doubleValues().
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
  
  static {
    List<Class<? extends DataElement>> elements = new ArrayList<Class<? extends DataElement>>();
    // add all possible data elements to class list
    elements.add(AccGyroMag.class);
    elements.add(GPS.class);
    elements.add(Position.class);
    elements.add(Quaternion.class);
    elements.add(SampleCount.class);
    elements.add(Status.class);
    elements.add(Temperature.class);
    elements.add(Velocity.class);
    elements.add(Pressure.class);
    
    // This configuration is built only to read its row width; it is not kept.
    DataConfig config = new DataConfig(elements);
    MAX_NUM_OF_DOUBLE_VALUES = config.NUM_OF_DOUBLE_VALUES;
    
    // create configuration for mtw sensors
    elements = new ArrayList<Class<? extends DataElement>>();
    elements.add(AccGyroMag.class);
    elements.add(Quaternion.class);
    elements.add(SampleCount.class);
    elements.add(Pressure.class);
    MTW_CONFIG = new DataConfig(elements);
    
    // create configuration for mti 300 sensors
    elements = new ArrayList<Class<? extends DataElement>>();
    elements.add(AccGyroMag.class);
    elements.add(Quaternion.class);
    elements.add(SampleCount.class);
    elements.add(Pressure.class);
    MTI_300_CONFIG = new DataConfig(elements);
    
  }
  
  public DataConfig(int configId) {
    // Decodes the id's bits back into element classes, which the collection constructor then
    // instantiates.
    this(fromConfigId(configId));
  }
  
  public DataConfig(DataConfig other) {
    // Rebuilds from the other configuration's runtime classes, so this configuration gets fresh
    // element instances.
    this(fromDataElements(other.DATA_PROTOCOL_ORDER));
  }
  
  public DataConfig(Class<? extends DataElement>... dataElements) {
    this(Arrays.asList(dataElements));
  }
  
  public DataConfig(Collection<Class<? extends DataElement>> dataElements) {
    // Instantiation stops at the first class that cannot be created, and the error is logged; any
    // classes after it are left out of the configuration.
    List<DataElement> tmp = createDataList(dataElements);
    // A class that is missing from the comparator's rank map makes the sort throw a
    // NullPointerException when the null rank is unboxed.
    Collections.sort(tmp, new MTProtocolComparator());
    DATA_PROTOCOL_ORDER = Collections.unmodifiableList(tmp);
    
    // The sort needs a mutable copy because the protocol list was just wrapped as unmodifiable.
    tmp = new ArrayList<DataElement>(DATA_PROTOCOL_ORDER);
    Collections.sort(tmp, new MTFileFormatComparator());
    DATA_FILE_ORDER = Collections.unmodifiableList(tmp);
    int count = 0;
    Map<Class<? extends DataElement>, Integer> indexMap = new HashMap<Class<? extends DataElement>, Integer>();
    // Each element's offset is the running total of the doubles used by the elements before it.
    // For example, widths 1, 9, 4 give offsets 0, 1, 10 and a row width of 14.
    for (DataElement dataElement : DATA_FILE_ORDER) {
      indexMap.put(dataElement.getClass(), count);
      count += dataElement.doubleValues();
    }

    NUM_OF_DOUBLE_VALUES = count;

    Integer index = indexMap.get(AccGyroMag.class);
    ACC_GYRO_MAG = index == null ? -1 : index;

    index = indexMap.get(GPS.class);
    GPS = index == null ? -1 : index;

    index = indexMap.get(Position.class);
    POSITION = index == null ? -1 : index;

    index = indexMap.get(Quaternion.class);
    QUATERNION = index == null ? -1 : index;

    index = indexMap.get(SampleCount.class);
    TIME = index == null ? -1 : index;

    index = indexMap.get(Status.class);
    STATUS = index == null ? -1 : index;

    index = indexMap.get(Temperature.class);
    TEMPERATURE = index == null ? -1 : index;

    index = indexMap.get(Velocity.class);
    VELOCITY = index == null ? -1 : index;

    index = indexMap.get(Pressure.class);
    PRESSURE = index == null ? -1 : index;
    
    // Any element that reports zero or fewer doubles aborts construction. toString() already works
    // here because DATA_FILE_ORDER has been assigned.
    for (DataElement dataElement : DATA_PROTOCOL_ORDER) {
      if (dataElement.doubleValues() <= 0) {
        throw new RuntimeException("Unable to perform any sample file IO with the current data configuration. "
                + dataElement.getName() + " does not provide appropriate information. " + toString());
      }
    }
    
    // The id is computed from the argument collection, which is instantiated again for this
    // purpose.
    CONFIGURATION_ID = createConfigId(dataElements);
  }
  
  public static DataConfig getDefaultInstance() {
    // Reads the comma-separated simple class names stored under DATA_CONFIG_KEY in the "General"
    // preferences node.
    String config = PrefsRepository.getPrefs("General").get(DATA_CONFIG_KEY, "");
    Set<Class<? extends DataElement>> elements = getClassElementsFromConfig(config);
    return new DataConfig(elements);
  }
  
  /**
   * Calculates and returns the number of double values that are needed by the given data elements
   * @param elements a collection of data elements
   * @return the number
   */
  public static int computeNumOfDoubleValues(Collection<? extends DataElement> elements) {
    // Gives the same sum as the constructor's row width, but for any collection of elements; an
    // empty collection yields 0.
    int count = 0;
    for (DataElement element : elements) {
      count += element.doubleValues();
    }
    
    return count;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("Data Configuration: ");
    for (DataElement dataElement : DATA_FILE_ORDER) {
      builder.append(dataElement.getName()).append(", ");
    }
    // Strips the trailing ", ". With no elements, this removes the ": " of the prefix instead.
    builder.delete(builder.length() - 2, builder.length());
    return builder.toString();
  }
  
  @Override
	public boolean equals(Object obj) {
  	// Two configurations with the same element set are equal even if their element instances
  	// differ.
  	if (obj instanceof DataConfig) {
  		DataConfig other = (DataConfig)obj;
  		return other.CONFIGURATION_ID == CONFIGURATION_ID;
  	}
  	
  	return false;
  }
  
  @Override
  public int hashCode() {
  	return CONFIGURATION_ID;
  }
  
  private static int createConfigId(Collection<Class<? extends DataElement>> elements) {
  	int configId = 0;
  	for (DataElement dataElement : createDataList(elements)) {
  		// Each element sets the bit at its type ordinal. For example, ordinals 0 and 3 give 1 + 8
  		// = 9.
  		configId += 1<<dataElement.getType().ordinal();
  	}
  	
  	return configId;
  }
  
  private static Collection<Class<? extends DataElement>> fromConfigId(int configId) {
  	Collection<Class<? extends DataElement>> result = new ArrayList<Class<? extends DataElement>>();
  	for (DataElement.Type type : DataElement.Type.values()) {
  		// Tests the bit of every type. For example, an id of 9 selects the types with ordinals 0
  		// and 3.
  		if ((1<<type.ordinal() & configId) != 0) {
  			result.add(type.getElementClass());
  		}
  	}
  	
  	return result;
  }
  
  private static Collection<Class<? extends DataElement>> fromDataElements(Collection<DataElement> elements) {
  	Collection<Class<? extends DataElement>> result = new ArrayList<Class<? extends DataElement>>();
  	for (DataElement dataElement : elements) {
  		// getClass() returns the runtime class, which is the key used by the rank maps and offset
  		// lookups.
  		result.add(dataElement.getClass());
  	}
  	
  	return result;
  }
  
  public static Set<Class<? extends DataElement>> getClassElementsFromConfig(String config) {
    Set<Class<? extends DataElement>> classes = new HashSet<Class<? extends DataElement>>();
    // Each token is trimmed and prefixed with the data element package before it is loaded by
    // name.
    String[] array = config.split(",");
    
    try {
      Class<? extends DataElement> tmpClass;
      for (String string : array) {
        tmpClass = (Class<? extends DataElement>)Class.forName(DATA_ELEMENT_PACKAGE + "." + string.trim());
        classes.add(tmpClass);
      }
    } catch (ClassNotFoundException e) {
      // The first unknown name ends the loop. Classes loaded before it are still returned, and
      // later names are ignored.
      log.error("Could not configure data configuration", e);
    }
    
    return classes;
  }
  
  private static List<DataElement> createDataList(Collection<Class<? extends DataElement>> classes) {
    List<DataElement> elements = new ArrayList<DataElement>();
    try {
      for (Class<? extends DataElement> dataElementClass : classes) {
        elements.add(dataElementClass.newInstance());
      }
    } catch (Exception ex) {
      log.error("Could not create new element instance", ex);
    }
    
    return elements;
  }
  
  // this comparator sorts the different data elements according to the order of the MT data protocol
  private static class MTProtocolComparator implements Comparator<DataElement> 
  {
    
    /**
     * Maps each element class to its position in the sensor's output; a lower rank sorts earlier.
     */
    private static final HashMap<Class<? extends DataElement>, Integer> ELEMENT_TO_RANK_MAP = new HashMap<Class<? extends DataElement>, Integer>();
    
    static {
      ELEMENT_TO_RANK_MAP.put(GPS.class, 0);
      ELEMENT_TO_RANK_MAP.put(Pressure.class, 1);
      ELEMENT_TO_RANK_MAP.put(Temperature.class, 2);
      ELEMENT_TO_RANK_MAP.put(AccGyroMag.class, 3);
      ELEMENT_TO_RANK_MAP.put(Quaternion.class, 4);
      ELEMENT_TO_RANK_MAP.put(Position.class, 5);
      ELEMENT_TO_RANK_MAP.put(Velocity.class, 6);
      ELEMENT_TO_RANK_MAP.put(Status.class, 7);
      ELEMENT_TO_RANK_MAP.put(SampleCount.class, 8);
    }
    
    @Override
    public int compare(DataElement e1, DataElement e2) {
      // The difference of two small ranks gives the comparison sign directly.
      return ELEMENT_TO_RANK_MAP.get(e1.getClass()) - ELEMENT_TO_RANK_MAP.get(e2.getClass());
    }
    
  }
  
  // this comparator sorts the different data elements according to our projects preferred order in sample files
  private static class MTFileFormatComparator implements Comparator<DataElement> 
  {
  
    /**
     * Maps each element class to its position in a sample file row: the sample counter first, GPS
     * and pressure last.
     */
    private static final HashMap<Class<? extends DataElement>, Integer> ELEMENT_TO_RANK_MAP = new HashMap<Class<? extends DataElement>, Integer>();
    
    static {
      ELEMENT_TO_RANK_MAP.put(SampleCount.class, 0);
      ELEMENT_TO_RANK_MAP.put(Temperature.class, 1);
      ELEMENT_TO_RANK_MAP.put(AccGyroMag.class, 2);
      ELEMENT_TO_RANK_MAP.put(Quaternion.class, 3);
      ELEMENT_TO_RANK_MAP.put(Position.class, 4);
      ELEMENT_TO_RANK_MAP.put(Velocity.class, 5);
      ELEMENT_TO_RANK_MAP.put(Status.class, 6);
      ELEMENT_TO_RANK_MAP.put(GPS.class, 7);
      ELEMENT_TO_RANK_MAP.put(Pressure.class, 8);
    }
    
    @Override
    public int compare(DataElement e1, DataElement e2) {
      // Uses the same rank-difference comparison, so an unranked class also fails here with a
      // NullPointerException.
      return ELEMENT_TO_RANK_MAP.get(e1.getClass()) - ELEMENT_TO_RANK_MAP.get(e2.getClass());
    }
  
  }
  
}
