package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.barometer.BaroCommand;
import at.ixdavan.bauinf.sensor.nmeagps.GGAElement;
import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;
import at.ixdavan.bauinf.sensor.nmeagps.NMEADataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public abstract class MemsenseBaseIntegration implements BIMSensorInterface{

	public static final int TIME = 0;

	public static final int ACC_X = 1;
	public static final int ACC_Y = 2;
	public static final int ACC_Z = 3;
    public static final int GYRO_X = 4;
    public static final int GYRO_Y = 5;
    public static final int GYRO_Z = 6;
    public static final int MAGN_X = 7;
    public static final int MAGN_Y = 8;
    public static final int MAGN_Z = 9;
    /**
     * Index 10 is not assigned to any channel here.
     */
    public static final int PRESSURE = 11;
    private static final int NOT_SUPPORTED_BY_SENSOR = -1;
    /**
     * Channels set to -1 do not exist in this sensor's sample arrays and must not be used as
     * indices.
     */
    public static final int QUAT_X = NOT_SUPPORTED_BY_SENSOR;
    public static final int QUAT_Y = NOT_SUPPORTED_BY_SENSOR;
    public static final int QUAT_Z = NOT_SUPPORTED_BY_SENSOR;
    public static final int QUAT_W = NOT_SUPPORTED_BY_SENSOR;

    public static final int GPS_X_LAT = NOT_SUPPORTED_BY_SENSOR;
    public static final int GPS_Y_LONG = NOT_SUPPORTED_BY_SENSOR;
    public static final int GPS_VALID = NOT_SUPPORTED_BY_SENSOR;
    public static final int PRESSURE_VALID = NOT_SUPPORTED_BY_SENSOR;

    public static final int ADDITIONAL_1_LOCAL_ACCZ = NOT_SUPPORTED_BY_SENSOR;
    public static final int ADDITIONAL_2_YAW_GYRO = NOT_SUPPORTED_BY_SENSOR;
    public static final int ADDITIONAL_3_YAW_MAGN = NOT_SUPPORTED_BY_SENSOR;
	
	
	 private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(MemsenseBaseIntegration.class);
	 private static final org.apache.log4j.Logger algorithmDetails = org.apache.log4j.Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
	
	 private ArrayList<double[]> tmpInitSamples;
	 private ArrayList<double[]> tmpRawInitSamples;
	 protected ArrayList<double[]> samples;
	 protected ArrayList<double[]> rawSamples;
	 
	
	public MemsenseBaseIntegration(Prefs sensorPrefs) {
		 lastResult_inta=null;
		 lastVelocityResult_inta = null;
		 secondLastExternalGpsSample1 = null;
		 lastExternalGpsSample0 = null;
		 samples = null;
		 rawSamples = null;
		 tmpInitSamples = null;
		 tmpRawInitSamples = null;
		 this.sensorPrefs = sensorPrefs;

		 // init GPS Queue
		 initGpsQueue();
	}
	
	
	/**getCalibration
	 * 
	 * Retrieves the calibration of the implementation 
	 * @return 
	 */
	protected abstract MemsenseCalibration getCalibration();

	 /**
	  * Number of samples in the window, counting the slot for the current sample.
	  */
	 public abstract int getNumOfSamplesNeeded();

	 public abstract void initCalibration(ArrayList<double[]> initSamples);
	
	 /**Prepares a list of samples to use for the main loop of algorithm. 
	 * If the calibration is done, it also prepares the samples and removes the ones 
	 * needed to the variable samples (and puts them to the initArrays otherwise)
	 * Thus after the init period, the samples can just be looked up from the samples ArrayList
	 * 
	 *You have to manually update the lastVelocityResult!
	 *You have to manually add initialized parameters (scale etc.) as this is approach dependent
	 *
	 * @return a list holding the initial velocity result if it was created in this call, empty otherwise
	 */
	protected ArrayList<double[]> setupForMainLoop(List<double[]> newSamples, List<double[]> newRawSamples){
		ArrayList<double[]> result = new ArrayList<double[]>();
		//wasn't initialized before...
		if( (lastVelocityResult_inta == null) && (newSamples.size() > 0)){
			lastVelocityResult_inta= new double[4];
			lastVelocityResult_inta[0] = newSamples.get(0)[0]; //position 0 because timestamp is saved here
			lastVelocityResult_inta[1] = 0;
			lastVelocityResult_inta[2] = 0;
			lastVelocityResult_inta[3] = 0;
			result.add(lastVelocityResult_inta);
		}
		
		// check if the samples list is empty. if yes, initiate it first and fill it with new samples, while popping them from newSamples
		if(samples == null){
			// check if the tmp samples list is null
			if(tmpInitSamples == null){
				tmpInitSamples = new ArrayList<double[]>();
				tmpRawInitSamples = new ArrayList<double[]>();
			}
			
			// check if we don't have enough tmpInitSamples so far
			while(tmpInitSamples.size() < getNumOfSamplesNeeded()-1 && newSamples.size() > 0){
				tmpInitSamples.add(newSamples.remove(0));
				tmpRawInitSamples.add(newRawSamples.remove(0));
			}
				
			
			// now we check again. if we have enough init samples now, copy them to the regular samples ArrayList
			if(tmpInitSamples.size() >= getNumOfSamplesNeeded()-1){			
				samples = new ArrayList<double[]>();
				// Placeholder at index 0, so the window always holds getNumOfSamplesNeeded()
				// entries. With 5 needed: 1 placeholder plus 4 init samples.
				samples.add(new double[1]);	// making space for the current sample
				rawSamples = new ArrayList<double[]>();
				rawSamples.add(new double[1]);
				// Moves exactly getNumOfSamplesNeeded()-1 entries; any surplus left in
				// tmpInitSamples is reported below and then discarded when the list is set to
				// null.
				for(int i = 0; i < getNumOfSamplesNeeded()-1; i++){
					double[] sample = tmpInitSamples.remove(0);
					double[] dataCopy = new double[sample.length];	// deep copy of the sample
					System.arraycopy(sample, 0, dataCopy , 0, sample.length);
					samples.add(dataCopy);
					
					sample = tmpRawInitSamples.remove(0);
					dataCopy = new double[sample.length];
					System.arraycopy(sample, 0, dataCopy , 0, sample.length);
					rawSamples.add(dataCopy);
				}
				if(tmpInitSamples.size() != 0){
					log.error("tmpInitSamples should be empty, size = "+tmpInitSamples.size());
				}
								
				//now delete the tmpInitSamples...
				tmpInitSamples = null;
				tmpRawInitSamples = null;
			}
		}
		
		// Retried on every call, because the constructor may run before a GPS sensor is registered
		// or before the subclass reports that it needs the data.
		if( (gpsUpdater == null) && needsPressureOrGPSData()){
			initGpsQueue();
		}
		
		if( (baroUpdater == null) && needsPressureOrGPSData()){
			initBaroQueue();
		}
		
		return result;
	}
	
	/**
	 * Slides the window by one. The oldest entry is dropped and a copy of the head of removeFrom
	 * is appended, so addTo keeps its length. Both lists must be non-empty, or remove(0) throws.
	 */
	protected static void shiftSamplesAndAddNextFromList(List<double[]> removeFrom, List<double[]> addTo){
		addTo.remove(0);
		double[] sample = removeFrom.remove(0);		
		double[] dataCopy = new double[sample.length];			// deep copy of the sample
		System.arraycopy(sample, 0, dataCopy , 0, sample.length);
		addTo.add(dataCopy);
	}
	
	
	
	/**
	 * is the calibration, scale, mean done (for approaches that use this)
	 *  
	 */
	public abstract boolean calibrationInitialized();
	
	/**
	 * do we need the data of the GPS sensor and/of the Pressure-Sensor?
	 * if so, we have to pick up the sensor data from the DataProvider...
	 */
	public abstract boolean needsPressureOrGPSData();


    /**
     * positionFromAcceleration
     *
     * @param localAccZ_List del the first entry and add the current (but keep one entry!!!)
     * @param raw_List del the first entry and add the current (but keep one entry!!!)
     *
     * @return an arrayList of result
     */
	public abstract ArrayList<RawPosition> positionFromAcceleration(List<double[]> localAccZ_List, List<double[]> raw_List);


	//hold state if the stair is reachable
	private boolean stairReachable = false;
	
	/**reset
	 * 
	 *reset the position and all other values and start again
	 */
	protected void reset() {
	}

	public boolean isStairReachable() {
		return stairReachable;
	}
	
	@Override
	public void setStairReachable(boolean stairReachable) {
		this.stairReachable = stairReachable;
	}
	
    /** the last calculated X,Y and Z position [X, Y, Z] */
	protected double lastResult_inta[];
    protected double lastVelocityResult_inta[];



	protected void print(String msg) {
		algorithmDetails.trace(msg);
	}


    protected GGAElement lastExternalGpsSample0; // the most recent sample
    protected GGAElement secondLastExternalGpsSample1; // the sample before the most recent one

	
	private GpsUpdater gpsUpdater;


	protected double lastExternalBaroSample = 0d; // the most recent sample
	protected double secondLastExternalBaroSample = 0d; // the sample before the most recent one
	private PressureUpdater baroUpdater;
	
	/**
	 * initialize the GPSQueue
	 */
	private void initGpsQueue(){
		
			// init the GPS queue
		if(needsPressureOrGPSData() && gpsUpdater == null){
			// init DataStuff
			SensorManager sensorManager = CompCtrl.getSensorManager();
			// Only the first matching GPS sensor is used; if none is present, gpsUpdater stays
			// null and initGpsQueue is tried again on the next setupForMainLoop call.
			java.util.List<SensorId> gpsIDs = sensorManager.getSensorIds(SensorType.VILIV_GPS, SensorType.GT750GPS);
			if (gpsIDs.size() > 0){
					gpsUpdater = new GpsUpdater(sensorManager.getProvider(gpsIDs.get(0)));
			}
		}
				}
	
	private void initBaroQueue() {
		if(needsPressureOrGPSData() && baroUpdater == null){
			SensorManager sensorManager = CompCtrl.getSensorManager();
			List<SensorId> barometerIDs = sensorManager.getSensorIds(SensorType.BAROMETER);
			if (barometerIDs.size() > 0){
				// Only the first barometer found is consumed.
				baroUpdater = new PressureUpdater(sensorManager.getProvider(barometerIDs.get(0)));
			}
		}
		
	}

	@Override
	public void finalize(){
        if(gpsUpdater != null){
            gpsUpdater.shutdown();
            gpsUpdater = null;
        }
        if(baroUpdater != null) {
        	baroUpdater.shutdown();
        	baroUpdater = null;
        }
	}

    // Consumer
    private class GpsUpdater extends ChannelConsumer{

        public GpsUpdater(SensorDataProvider provider){
            super(provider);
        }

        @Override
        protected void dataAvailable(Command[] commands) {
        	// Only the newest command of a batch is looked at; older commands delivered in the
        	// same call are skipped.
        	NMEACommand nmeaCommand = (NMEACommand)commands[commands.length-1];

            if (nmeaCommand.isValid()){
                Object element = nmeaCommand.getDataElement();
                if (element instanceof GGAElement){
                    GGAElement gga = (GGAElement)element;
                    // Fixes with fewer satellites than NEEDED_SATELLITES are ignored and leave
                    // both stored samples unchanged.
                    if(gga.SATELLITES_USED >= NMEADataTransform.NEEDED_SATELLITES){
                        // The two most recent accepted fixes are kept as a pair.
                        // secondLastExternalGpsSample1 stays null until a second accepted fix
                        // arrives. These fields are written on the consumer's callback and read by
                        // the algorithm without synchronization.
                        secondLastExternalGpsSample1 = lastExternalGpsSample0;
                        lastExternalGpsSample0 = gga;
                    }
                }
            }
        }
    }
    
    private class PressureUpdater extends ChannelConsumer{

		public PressureUpdater(SensorDataProvider provider){
            super(provider);
        }

		@Override
		protected void dataAvailable(Command[] commands) {
			// As with GPS, only the last command of a batch counts. Both baro samples start at 0,
			// so the first valid value is paired with 0 until a second one arrives.
			BaroCommand baroCommand = (BaroCommand)commands[commands.length-1];
			 if (baroCommand.isValid()){
				 double newSample = baroCommand.getValue();
                 secondLastExternalBaroSample = lastExternalBaroSample;
                 lastExternalBaroSample = newSample;
			 }
		}
    	
    }

    protected Prefs sensorPrefs;
}
