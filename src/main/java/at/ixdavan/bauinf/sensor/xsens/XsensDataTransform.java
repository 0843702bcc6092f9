/*
 * Turns batches of Xsens MTData commands into filtered RawPosition lists.
 * computePositionsFromSensorData cuts each batch at sample-counter resets. It buffers the sample
 * arrays in samples and queues commands carrying GPS or pressure data, and lets the chosen
 * Integration calibrate on the buffer until it reports ready. After that it integrates, filters
 * and attaches GPS coordinates where the integration does not use them itself. UTM output of the
 * GPS/IMU Kalman integration is mapped to local coordinates, using the reference stored by
 * setCurrentPosition; setCurrentPosition and changeHeading act only on that integration and are
 * ignored by any other.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.sensor.xsens.data.Position;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Transformation of time-relative enhanced SensorEvents to {@link RawPosition}.
 * This switches between different {@link Integration} classes and encapsulates
 * additional methods for factory, filtering, etc.
 */
public class XsensDataTransform extends AbstractDataTransformation {
	private static final Logger log = Logger
  			.getLogger(XsensDataTransform.class);
	
    /**
     * Read once, when the class loads, from the "General" prefs, with false as the default; when
     * true, minimalPositionCtrl repeats the last position in any call that yields none.
     */
    public static final boolean AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING;

    static {
        Prefs generalPref = PrefsRepository.getPrefs("General");
        AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING = generalPref.getBoolean("at_least_one_position_per_sample_processing", false);
    }

    /** reference to filter for raw positions */
    private final PositionFilter posFilter = PositionFilter.getDefaultFilter();
    /** debug messages */
    private final NoMovementDebugger noMoveDebugger = new NoMovementDebugger();
    /**
     * Holds the last forwarded position across calls and does nothing unless
     * AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING is set.
     */
    private final OnePositionPerProcessingController minimalPositionCtrl = new OnePositionPerProcessingController();
    
    /** last global coordinate reference as marker for new start positions */
    private Coordinate lastGlobalReference = null;
    
    /** 
     * generalized data configuration of xsense log-files 
     */
    private DataConfig dataConfig = null;
    /** internal buffer-list for incoming samples */
    private final ArrayList<double[]> samples = new ArrayList<double[]>();
    /** internal buffer-list for samples containing GPS data */
    private final ArrayList<MTData> commandsWithGPSorPressure = new ArrayList<MTData>();

    /** integration algorithm computing positions from the samples */
    private Integration integration;
    /**
     * True only when the integration was built from the configured class and its sensor prefs
     * enable try_gyro_recalibrations; a passed-in integration leaves sensorPrefs null, so this
     * stays false.
     */
    public final boolean DO_ONGOING_CALIBRATION;
  
    /**
     * Construct new instance of {@link XsensDataTransform}.
     * 
     * @param sensorDataProvider
     * @param integration
     */
    public XsensDataTransform(SensorDataProvider sensorDataProvider, Integration integration)
    {
    	super(sensorDataProvider);
    	
		Prefs sensorPrefs = null;
		String sensorName = sensorDataProvider.getId().type.toString();
	
		// Without an integration, the fully qualified class name comes from the "General" prefs.
		// Its simple name, for example "FooIntegration" from "pkg.FooIntegration", is combined
		// with the sensor type name to look up the sensor prefs. The class must have a public
		// constructor taking Prefs, and any failure here ends in an IllegalStateException.
		if (integration == null) {
			Prefs generalPrefs = PrefsRepository.getPrefs("General");
		    String defaultIntegrationClass = 
		        generalPrefs.get("default_xsens_integration_class", null);
		
		    String className = defaultIntegrationClass.substring(
		    		defaultIntegrationClass.lastIndexOf('.') + 1);
		    
		    try {
		    	sensorPrefs = this.getSensorPrefs(sensorName,className);
				Class<?> intClass = Class
						.forName(defaultIntegrationClass);
				Constructor<?> constructor = 
					intClass.getConstructor(Prefs.class);
				this.integration = (Integration) constructor.newInstance(sensorPrefs);
				
				log.trace("changed integration version to: " + defaultIntegrationClass);
			} catch (Exception e) {
				log.error("could not set integration version: " + defaultIntegrationClass,e);
				throw new IllegalStateException("could not set integration version: " + defaultIntegrationClass, e);
			} 
		}
		else {
		    this.integration = integration;
		}
				
		DO_ONGOING_CALIBRATION = sensorPrefs != null && sensorPrefs.getBoolean("try_gyro_recalibrations", false);
        // Hands the chosen integration to CompCtrl once it is fixed, so it must come after both
        // branches above.
        CompCtrl.setBimSensorIface(this.integration);
        
    	log.debug("created new XsensDataTransform instance");
    }
    
    @Override
    public String getDescription() {
        return getName();
    }
    
    /**
     * Gives "Xsens: " plus the integration's simple class name; getDescription returns the same
     * text.
     */
    @Override
    public String getName() {
    	String s = "Xsens: " + this.integration.getClass().getSimpleName();
    	return s;
    }
    
    /**
     * See interface for expected input and output.
     * 
     * @param incomingSamples
     * @return see description
     */
    private List<RawPosition> integrateSamples(ArrayList<double[]> incomingSamples)
    {
        log.trace("start integrating " + incomingSamples.size()
                + " samples");

        /*
         *  copy incoming data for parser output
         */
        ArrayList<double[]> copyAndConvertedSamplesForParserOutput = 
                new ArrayList<double[]>(incomingSamples);
        
        ArrayList<double[]> incomingCalibratedSamples = this.integration
                .getCalibration().calib_int(incomingSamples);

        // Writes the queued GPS and pressure values into slots 17 to 21 of the calibrated samples
        // before the integration reads them.
        if (this.integration.needsPressureOrGPSData()) {
            addXSenseGPSAndPressureToSamples(incomingCalibratedSamples);        
        }
        
        List<RawPosition> rawPositions = this.integration
                .positionFromAcceleration(
                        incomingCalibratedSamples, 
                        copyAndConvertedSamplesForParserOutput);
        
        // convert UTM positions of the GPS/IMU Kalman integration only:
        List<RawPosition> globalRawPositions = null;
        // Conversion applies only to Kalman output whose first x is a valid UTM easting. It also
        // needs a reference from setCurrentPosition and a mapping from CompCtrl; without either,
        // the positions are returned unchanged.
        if (this.integration instanceof Integration4GpsImuKalman 
                && rawPositions.size() > 0 
                && Coordinate.isValidUtmEasting(rawPositions.get(0).x)) {
            
            LocalToWorldMapping mapping = CompCtrl.getMapping();
            
            if (this.lastGlobalReference != null &&	mapping != null) {
                globalRawPositions = new ArrayList<RawPosition>();
                
                for (RawPosition localRawPos : rawPositions) {
                    // Every position borrows the UTM zone letter and number of the last reference,
                    // so all of them are treated as lying in that zone.
                    Coordinate coordinate = new Coordinate(localRawPos.x, 
                            localRawPos.y, 
                            this.lastGlobalReference.getZoneLetter(),
                            this.lastGlobalReference.getZoneNumber(), 
                            localRawPos.z);

                    // The copy keeps the other fields of the local position, takes the local
                    // coordinates from mapping.toLocal and keeps the UTM coordinate as its global
                    // value.
                    RawPosition globalRawPos = new RawPosition(localRawPos);
                    
                    Vector3D convertedCoordinate = mapping.toLocal(coordinate); 
                    globalRawPos.setTo(convertedCoordinate);
                    globalRawPos.setGlobal(coordinate);
                    globalRawPositions.add(globalRawPos);
                }
            }
                    
        }
        return (globalRawPositions != null) ? globalRawPositions : rawPositions;
    }
    
    /**
     * See interface for expected input and output.
     * 
     * @param input
     * @return see description
     */
    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] input) {
        log.trace("enter computePositionsFromSensorData");
    	List<RawPosition> computedRawPositions = new ArrayList<RawPosition>();
    
    	// Starts as the whole batch; each pass buffers commands up to the next counter reset and
    	// returns the rest, or null once all are buffered. For example, ten commands with a reset
    	// flag at index 4: pass one buffers 0 to 3 and returns six leftovers; pass two begins with
    	// the reset command, which resets the integration. The pass count is capped at
    	// input.length.
    	Command[] leftOvers = input;
	    for(int i = 0; (leftOvers != null || samples.size() > 0) && i < input.length; i++)
	    {       
	        if (leftOvers != null) {
	            leftOvers = this.addAndConvertIncommingData(leftOvers);
	        }
	        
	        // Until the integration reports its calibration ready, each pass offers it the buffer;
	        // afterwards the bias is recomputed each pass only when ongoing calibration is
	        // enabled.
	        if(integration.calibrationInitialized() == false) {
	            this.integration.initCalibration(samples);
	        }
	        else if (this.DO_ONGOING_CALIBRATION) {
            	integration.getCalibration().calculateBiasValues(samples);
	        }
	
	        // Positions are produced only once calibration is ready and the buffer holds samples.
	        if(integration.calibrationInitialized() && samples.size() > 0) {
	            List<RawPosition> rawPositions = integrateSamples(samples);
	            // Each pass appends its filtered positions, so positions from all passes are returned.
	            List<RawPosition> filteredPositions = this.posFilter.filterPositions(rawPositions);

                /* if algorithm does not need any external data, 
                 * but GPS-data is provided within the file, the coordinate will be set extra */
                if (!this.integration.needsPressureOrGPSData()) {
                    if (this.commandsWithGPSorPressure.size() > 0) {
                        this.addGPSCoordinateToRawPositions(filteredPositions);
                    }
                }
                computedRawPositions.addAll(filteredPositions);
	        }
	        else {
	            log.debug("not yet initialized " +
	                            "or no samples left after initialization");
	        }
	    }    
	    
	    // May append a copy of the last position when this call produced none.
	    this.minimalPositionCtrl.addPositionIfNecessary(computedRawPositions);
	    
	    /* debug messages */
	    this.noMoveDebugger.samplesProcessed(input.length, computedRawPositions.size());
	    
        log.trace("leave computePositionsFromSensorData");
	    return computedRawPositions;
    }
    
    /**
     * Start an reinit with this position.
     * 
     * @param globalReference
     */
    public void setCurrentPosition(Coordinate globalReference) {
	    // The reference is kept only when the Kalman integration accepts the easting and northing;
	    // it later supplies the UTM zone for converting its output.
	    if (this.integration instanceof Integration4GpsImuKalman) {
	        Integration4GpsImuKalman integration4Gps = 
	            (Integration4GpsImuKalman) this.integration;
	        if (integration4Gps.externalPositionChange(globalReference.getEasting(), 
	                                                   globalReference.getNorthing())) {
	            this.lastGlobalReference = globalReference;
	        }
	    }
	}

	/**
	 * Start an reinit with this heading.
	 * 
	 * @param azimuth	compass angle
	 */
	public void changeHeading(double azimuth) {
	    if (this.integration instanceof Integration4GpsImuKalman) {
	        Integration4GpsImuKalman integration4Gps = 
	            (Integration4GpsImuKalman) this.integration;
	
	        // Degrees become a unit direction vector; for example, 90 gives cos about 0 and sin 1,
	        // and 0 gives 1 and 0.
	        double azimuthRad = Math.toRadians(azimuth);
	        integration4Gps.externalHeadingAngleChange(
	                Math.cos(azimuthRad),
	                Math.sin(azimuthRad));
	    }
	}

	/**
	 * Every command is cast to MTData, and the DataConfig of the first one seen is kept for all
	 * later index lookups. A reset flag at index 0 resets the integration and the command is
	 * buffered. A reset flag further on cuts the batch there, and the returned leftovers begin
	 * with that command so the next call performs the reset.
	 */
	private Command[] addAndConvertIncommingData(Command[] incomming) {
        for(int i = 0; i < incomming.length; i++)
        {
            MTData element = (MTData)incomming[i];
            if(dataConfig == null)
                dataConfig = element.getDataConfig();
            
            boolean sampleCounterReset = element.isSampleCounterResetted();
            if(sampleCounterReset && i != 0)
            {
                Command[] leftOvers = new Command[incomming.length - i];
                System.arraycopy(incomming, i, leftOvers, 0, leftOvers.length);
                
                if(log.isDebugEnabled())
                {
                    log.debug("sample counter has been reset, remaining commands in array: " + leftOvers.length); //$NON-NLS-1$
                }
                
                return leftOvers;
            }
            else if (sampleCounterReset) {
                log.debug("reset integration algorithm"); //$NON-NLS-1$
                this.integration.reset();
            }
            
            samples.add((element.data));
            
            // Queued in arrival order; both merge methods below expect the queue and the data they
            // walk to be in ascending time order.
            if (element.hasGPS() || element.hasPressure()) {
                this.commandsWithGPSorPressure.add(element);
            }
        }
        
        return null;
    }
    
    /**
     * Merges the queue into the samples by exact timestamp match. For each sample, queue entries
     * with an earlier time are skipped, an equal one is copied in, and a later one stops the
     * search. GPS flag and position are set only when the value at GPS+12 is not 255, while height
     * and quality are copied either way. A pressure entry gives the height and quality 1.
     */
    private void addXSenseGPSAndPressureToSamples(List<double[]> incomming) {
        int gpsIdx = 0;
        for(double[] sample : incomming) {
            // index 0: timestamp, 17: GPS flag, 18/19: GPS position, 20: height, 21: quality
            sample[17] = 0.0;
            sample[21] = 0.0;
            
            int gpsIdxIntern = gpsIdx;
            for(gpsIdx = gpsIdxIntern; gpsIdx < this.commandsWithGPSorPressure.size(); gpsIdx++)
            {
                MTData gpsSample = this.commandsWithGPSorPressure.get(gpsIdx);
                if(sample[0] == gpsSample.data[dataConfig.TIME])
                {
                	
                	if (gpsSample.hasGPS()) {
                		if (gpsSample.data[dataConfig.GPS+12] != 255) {
							sample[17] = 1.0;
							sample[18] = gpsSample.data[dataConfig.GPS+3];
							sample[19] = gpsSample.data[dataConfig.GPS+4];
						}
						sample[20] = gpsSample.data[dataConfig.GPS];
						sample[21] = gpsSample.data[dataConfig.GPS+1];
                	}
                	else if (gpsSample.hasPressure()) {
                		sample[20] = gpsSample.data[dataConfig.PRESSURE];
                		sample[21] = 1;
                	}
                    
                    gpsIdxIntern = gpsIdx + 1;
                    break;
                }
                else if(sample[0] > gpsSample.data[dataConfig.TIME]) {
                    gpsIdxIntern = gpsIdx + 1;
                    continue;
                }
                else if(sample[0] < gpsSample.data[dataConfig.TIME]) {
                    break;
                }
            }
            // continue after the last consumed entry; unmatched later entries are kept
            gpsIdx = gpsIdxIntern;
        }
        
        // Drops matched and skipped entries. For example, samples at 1.00 and 1.01 and queue times
        // 0.99, 1.01 and 1.05: 0.99 is skipped, 1.01 matches the second sample, and only 1.05
        // stays queued.
        this.commandsWithGPSorPressure.subList(0, gpsIdx).clear();
    }
    
    /**
     * Same timestamp merge as above, applied to positions. A GPS entry sets the coordinate and the
     * GPS info parsed at the GPS offset; an entry with position data sets only the coordinate. A
     * pressure-only entry is matched and consumed without changing the position.
     */
    private void addGPSCoordinateToRawPositions(List<RawPosition> incomming) {
        int gpsIdx = 0;
        for(RawPosition position : incomming) {
            
            int gpsIdxIntern = gpsIdx;
            for(gpsIdx = gpsIdxIntern; gpsIdx < this.commandsWithGPSorPressure.size(); gpsIdx++)
            {
                MTData gpsSample = this.commandsWithGPSorPressure.get(gpsIdx);
                if(position.timestamp == gpsSample.data[dataConfig.TIME])
                {
                	if (gpsSample.hasGPS()) {
                		GPS gpsData = new GPS();
                		gpsData.initValues(gpsSample.data, dataConfig.GPS);
                		position.setCoordinate(gpsData.getCoordinate());
                		position.setGPSInfo(gpsData);
                	}
                	else if (gpsSample.hasPosition()) {
                		position.setCoordinate(Position.getCoordinate(gpsSample));
                	}
                    
                    gpsIdxIntern = gpsIdx + 1;
                    break;
                }
                else if(position.timestamp > gpsSample.data[dataConfig.TIME]) {
                    gpsIdxIntern = gpsIdx + 1;
                    continue;
                }
                else if(position.timestamp < gpsSample.data[dataConfig.TIME]) {
                    break;
                }
            }
            // continue after the last consumed entry; unmatched later entries are kept
            gpsIdx = gpsIdxIntern;
        }
        
        this.commandsWithGPSorPressure.subList(0, gpsIdx).clear();
    }

	@Override
	public boolean isCalibrationFinished() {
		// Defers to the integration, so it turns true at the same time
		// computePositionsFromSensorData starts integrating.
		return integration.calibrationInitialized();
	}
	
	/**
	 * Counts commands over consecutive calls that yield no position and logs once the count passes
	 * 500. For example, three empty calls of 200 commands reach 600, log once and start again from
	 * 0; any call with a position resets the count.
	 */
	private static class NoMovementDebugger {
	    public static final int SAMPLE_WITHOUT_MOVEMENT_DEBUG_THRESHOLD = 500;
	
	    private int samplesSinceLastPositionOrDebugMessage = 0;
	
        public void samplesProcessed(int samples, int positions) {
            if (positions > 0) {
                this.samplesSinceLastPositionOrDebugMessage = 0;
            }
            else {
                this.samplesSinceLastPositionOrDebugMessage += samples;

                if (this.samplesSinceLastPositionOrDebugMessage 
                        > NoMovementDebugger.SAMPLE_WITHOUT_MOVEMENT_DEBUG_THRESHOLD) {
                    log.debug("no new position available: movement to small or filtered by other criteria.");
                    
                    this.samplesSinceLastPositionOrDebugMessage = 0;
                }
            }
        }
	}
	
    /**
     * On an empty result it appends a copy of the last forwarded position, its timestamp advanced
     * by the wall-clock seconds since that position was stored. For example, timestamp 12.0 and
     * 1500 ms later gives 13.5. Added copies do not update the stored time, so a further empty
     * call 3000 ms after storing gives 15.0.
     */
    private static class OnePositionPerProcessingController {
        private long lastForwardedPositionRealTime = 0;
        private RawPosition lastForwardedPosition = null;
    
        public void addPositionIfNecessary(List<RawPosition> positions) {
            if (!AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING) {
                return;
            }
            
            if (positions.size() > 0) {
                this.lastForwardedPosition = positions.get(positions.size() - 1);
                this.lastForwardedPositionRealTime = System.currentTimeMillis();
            }
            else {
                if (this.lastForwardedPosition != null) {
                    long realTime = System.currentTimeMillis();
                    double timeMilliseconds = realTime - this.lastForwardedPositionRealTime; 
                    double timeSeconds = timeMilliseconds / 1000;
                    
                    RawPosition addedPosition = new RawPosition(this.lastForwardedPosition);
                    addedPosition.timestamp = this.lastForwardedPosition.timestamp + timeSeconds;
                    positions.add(addedPosition);
                }
            }
        }
    }
}
