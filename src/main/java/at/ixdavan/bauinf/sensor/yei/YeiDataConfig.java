package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.yei.data.AccGyroMag;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;
import at.ixdavan.bauinf.sensor.yei.data.GPS;
import at.ixdavan.bauinf.sensor.yei.data.Position;
import at.ixdavan.bauinf.sensor.yei.data.Pressure;
import at.ixdavan.bauinf.sensor.yei.data.Quaternion;
import at.ixdavan.bauinf.sensor.yei.data.SampleCount;
import at.ixdavan.bauinf.sensor.yei.data.Status;
import at.ixdavan.bauinf.sensor.yei.data.Temperature;
import at.ixdavan.bauinf.sensor.yei.data.Velocity;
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
 * This class is used to create a flexible {@link DataElement} configuration
 * for YEI data. The {@link #DATA_PROTOCOL_ORDER} sets the order used by the
 * conversion process of the sensors byte packages.
 * The {@link #DATA_FILE_ORDER} reflects the order in which the double
 * values of packages are represented.
 * The elements are sorted twice: once for the protocol and a second time
 * for the file format. The file format puts the sample count field first
 * in a package; the index fields of this class refer to the file format order.
 *
 * @see #getDefaultInstance() Creates an instance according to the value
 * set in the preferences.
 * @see YeiFileFormatComparator YeiFileFormatComparator - Defines the order in which protocol elements are
 * represented in text files.
 * @see MTProtocolComparator Defines the order in which protocol elements appear in a data message
 * send from YEI sensors.
 */
public class YeiDataConfig {

    /** Property key to store data configuration in */
    public static final String DATA_CONFIG_KEY = "yei_data_config";

    /** Default data configuration instance. */
    public static final YeiDataConfig YEI_CONFIG;

    /** The maximum number of double values, with all data elements configured. */
    public static final int MAX_NUM_OF_DOUBLE_VALUES;

    /** Package which has to be used in order to load
     * {@link DataElement} classes from string names */
    private static final String DATA_ELEMENT_PACKAGE = "at.ixdavan.bauinf.sensor.yei.data";

    /** Number of samples per second taken from the sensor. (default value) */
    public static final int SAMPLE_FREQUENCY = 100;

    /** The data element sorting is made according to the {@link MTProtocolComparator} */
    public final List<DataElement> DATA_PROTOCOL_ORDER;

    /** The data element sorting is made according to the {@link YeiFileFormatComparator} */
    public final List<DataElement> DATA_FILE_ORDER;

    /** Total number of double values packed by the data elements above. */
    public final int NUM_OF_DOUBLE_VALUES;

    /**
     * Index, e.g. in conjunction with double values in a matrix sample,
     * of the corresponding element. A negative value ({@code -1}) has to
     * be considered as a hint that the index is not available. An incorrect
     * algorithm implementation though, raising an ArrayIndexOutOfBounds
     * exception in that case has to be accepted :).
     */
    public final int ACC_GYRO_MAG, GPS, POSITION, QUATERNION, TIME, STATUS,
            TEMPERATURE, VELOCITY, PRESSURE, CONFIGURATION_ID;

    /** The logger for this class */
    private static final Logger log = Logger.getLogger(YeiDataConfig.class);

    /* Static initializers (must not access any non-static field of the class) *//////////////////////////////

    /** Initialize {@link #MAX_NUM_OF_DOUBLE_VALUES} according to the maximum number
     * of created double values. */
    static
    {
        // Builds a throwaway configuration holding every element type to measure the widest
        // possible sample row.
        List<Class<? extends DataElement>> list = new ArrayList<Class<? extends DataElement>>();
        list.add(AccGyroMag.class);
        list.add(GPS.class);
        list.add(Position.class);
        list.add(Quaternion.class);
        list.add(SampleCount.class);
        list.add(Status.class);
        list.add(Temperature.class);
        list.add(Velocity.class);
        list.add(Pressure.class);

        MAX_NUM_OF_DOUBLE_VALUES = new YeiDataConfig(list).NUM_OF_DOUBLE_VALUES;
    }

    static
    {
        // default instance
        List<Class<? extends DataElement>> list = new ArrayList<Class<? extends DataElement>>();
        list.add(AccGyroMag.class);
        list.add(Quaternion.class);
        list.add(SampleCount.class);
        list.add(Pressure.class);

        YEI_CONFIG = new YeiDataConfig(list);
    }



    /* Methods *///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return The default configuration
     */
    public static YeiDataConfig getDefaultInstance()
    {
        // An empty or missing preference gives "" and split yields one blank name, so
        // Class.forName fails, the error is logged and the result is an empty configuration.
        String configStr = PrefsRepository.getPrefs("General").get(DATA_CONFIG_KEY, "");
        Set<Class<? extends DataElement>> classes = getClassElementsFromConfig(configStr);

        return new YeiDataConfig(classes);
    }

    /**
     * Computes the sum of all data element double values.
     *
     * @param elements Data element list the double values are added up for
     * @return Sum of all data element double values.
     */
    public static int computeNumOfDoubleValues(Collection<? extends DataElement> elements)
    {
        int numOfDoubles = 0;
        for (DataElement element : elements)
        {
            numOfDoubles += element.doubleValues();
        }
        return numOfDoubles;
    }

    public YeiDataConfig(int configId)
    {
        this(fromConfigId(configId));
    }

    public YeiDataConfig(YeiDataConfig configuration)
    {
        this(fromDataElements(configuration.DATA_PROTOCOL_ORDER));
    }

    public YeiDataConfig(Class<? extends DataElement> ... classes)
    {
        this(Arrays.asList(classes));
    }

    /**
     * Order matters: instances are sorted by protocol rank first, and the file order and every
     * index field come from the file-order sort.
     */
    public YeiDataConfig(Collection<Class<? extends DataElement>> elements)
    {
        // create list of new instances
        List<DataElement> list = createDataList(elements);

        // set data order according to YEI protocol
        Collections.sort(list, new MTProtocolComparator());
        DATA_PROTOCOL_ORDER = Collections.unmodifiableList(list);

        // set data order according to file format
        list = new ArrayList<DataElement>(DATA_PROTOCOL_ORDER);
        Collections.sort(list, new YeiFileFormatComparator());
        DATA_FILE_ORDER = Collections.unmodifiableList(list);


        Map<Class<? extends DataElement>, Integer> map = new HashMap<Class<? extends DataElement>, Integer>();
        int offset = 0;
        // Each element's index is the running sum of the double widths before it in file order;
        // for example, SampleCount(1) then AccGyroMag(9) puts AccGyroMag at 1.
        for (DataElement sensorData : DATA_FILE_ORDER)
        {
            map.put(sensorData.getClass(), offset);
            offset += sensorData.doubleValues();
        }

        NUM_OF_DOUBLE_VALUES = offset;

        Integer index = map.get(AccGyroMag.class);
        // A -1 marks an element that is absent from this configuration.
        ACC_GYRO_MAG = (index == null) ? -1 : index;
        index = map.get(GPS.class);
        GPS = (index == null) ? -1 : index;
        index = map.get(Position.class);
        POSITION = (index == null) ? -1 : index;
        index = map.get(Quaternion.class);
        QUATERNION = (index == null) ? -1 : index;
        index = map.get(SampleCount.class);
        TIME = (index == null) ? -1 : index;
        index = map.get(Status.class);
        STATUS = (index == null) ? -1 : index;
        index = map.get(Temperature.class);
        TEMPERATURE = (index == null) ? -1 : index;
        index = map.get(Velocity.class);
        VELOCITY = (index == null) ? -1 : index;
        index = map.get(Pressure.class);
        PRESSURE = (index == null) ? -1 : index;


        // Any element reporting zero or negative width aborts construction, since the offsets
        // above would overlap.
        for (DataElement el : DATA_PROTOCOL_ORDER)
        {
            if (el.doubleValues() <= 0)
            {
                String msg = "Unable to perform any sample file IO with the current data configuration. " +
                        el.getName() + " does not provide appropriate information. " + toString();
                throw new RuntimeException(msg);
            }
        }

        // The ID comes from the class collection passed in, not from the sorted lists, so equal
        // class sets give equal IDs in any order.
        CONFIGURATION_ID = createConfigId(elements);
    }

    /** Human readable configuration representation */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("Data Configuration: ");

        for (DataElement element : DATA_FILE_ORDER)
        {
            builder.append(element.getName()).append(", ");
        }

        // delete last comma
        builder.delete(builder.length() - 2, builder.length());

        return builder.toString();
    }

    /**
     * Checks equality referring to unique data configuration identifiers
     *
     * @param obj other data configuration which may be checked for equality
     * @return True if both objects are instances of this class and have equal identifiers
     * @see #CONFIGURATION_ID
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashing use only the type bitmask, so two configurations with the same
        // element set are interchangeable.
        return (obj instanceof YeiDataConfig) &&
                ((YeiDataConfig) obj).CONFIGURATION_ID == CONFIGURATION_ID;
    }

    /**
     * Returns the unique data configuration identifier
     *
     * @return unique data configuration identifier
     * @see #CONFIGURATION_ID
     */
    @Override
    public int hashCode()
    {
        return CONFIGURATION_ID;
    }

    /**
     * Creates a unique ID for the given configuration.
     *
     * @param elements Combination of data classes of which the data packet is composed
     * @return Unique ID
     */
    private static int createConfigId(Collection<Class<? extends DataElement>> elements)
    {
        int configId = 0;

        for (DataElement element : createDataList(elements))
        {
            // Each type contributes its own bit, e.g. ordinals 0 and 3 give 1 + 8 = 9. A class
            // listed twice adds its bit twice and carries into a different ID; more than 31 types
            // would overflow an int.
            configId += 1 << element.getType().ordinal();
        }

        return configId;
    }

    private static Collection<Class<? extends DataElement>> fromConfigId(int configId)
    {
        Collection<Class<? extends DataElement>> classes = new ArrayList<Class<? extends DataElement>>();

        for (DataElement.Type type : DataElement.Type.values())
        {
            // Reverses createConfigId: each set bit maps back to its element class, in enum order.
            if ((configId & (1 << type.ordinal())) != 0)
            {
                classes.add(type.getElementClass());
            }
        }

        return classes;
    }

    private static Collection<Class<? extends DataElement>> fromDataElements(Collection<DataElement> elements)
    {
        Collection<Class<? extends DataElement>> classes = new ArrayList<Class<? extends DataElement>>();
        for (DataElement element : elements)
        {
            classes.add(element.getClass());
        }
        return classes;
    }

    public static Set<Class<? extends DataElement>> getClassElementsFromConfig(String config)
    {
        Set<Class<? extends DataElement>> classes = new HashSet<Class<? extends DataElement>>();

        String[] array = config.split(",");
        try
        {
            @SuppressWarnings(value={"unchecked"})
            Class<? extends DataElement> clazz;

            for (int i = 0; i < array.length; ++i)
            {
                // Names are resolved only within the data package; one unknown name stops the loop
                // and returns the classes found so far.
                clazz = (Class<? extends DataElement>) Class.forName(DATA_ELEMENT_PACKAGE + "." + array[i].trim());
                classes.add(clazz);

            }
        }
        catch (ClassNotFoundException e)
        {
            log.error("Could not configure data configuration", e);
        }

        return classes;
    }

    private static List<DataElement> createDataList(Collection<Class<? extends DataElement>> classes)
    {
        List<DataElement> list = new ArrayList<DataElement>();

        try
        {
            for (Class<? extends DataElement> clazz : classes)
            {
                // Needs a public no-argument constructor; the first failure ends the loop and the
                // list holds only the instances created before it.
                list.add(clazz.newInstance());
            }
        }
        catch (Exception e)
        {
            log.error("Could not create new element instance", e);
        }

        return list;
    }

    /**
     * Comparator introducing an element order for file format requirements
     */
    private static class YeiFileFormatComparator implements Comparator<DataElement>
    {
        /**
         * Map providing the ordering for the file format
         * sorted ascending (lowest values come first).
         * **/
        private static final HashMap<Class<? extends DataElement>, Integer> ELEMENT_TO_RANK_MAP =
                new HashMap<Class<? extends DataElement>, Integer>();
        static
        {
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

        /**
         * Throws NullPointerException for a class missing from the rank map, so every new element
         * type must get a rank here and in the protocol comparator.
         */
        public int compare(DataElement o1, DataElement o2)
        {
            return ELEMENT_TO_RANK_MAP.get(o1.getClass()) - ELEMENT_TO_RANK_MAP.get(o2.getClass());
        }
    }

    /**
     * Comparator introducing an element order according to the logic order
     * in which the YEI 3Space sensor sends the data packet.
     */
    private static class MTProtocolComparator implements Comparator<DataElement>
    {
        /** Map providing the ordering for the sensor protocol
         * sorted ascending (lowest values come first). If used for sorting lists
         * with {@link java.util.Collections#sort(java.util.List, java.util.Comparator)},
         * the elements are added to the list according to their order in the YEI protocol.
         * **/
        private static final HashMap<Class<? extends DataElement>, Integer> ELEMENT_TO_RANK_MAP =
                new HashMap<Class<? extends DataElement>, Integer>();

        static
        {
            // The protocol order differs from the file order: SampleCount comes last on the wire
            // but first in files.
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

        public int compare(DataElement o1, DataElement o2)
        {
            return ELEMENT_TO_RANK_MAP.get(o1.getClass()) - ELEMENT_TO_RANK_MAP.get(o2.getClass());
        }
    }
}
