package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.TimestampedGpsData;
import at.ixdavan.bauinf.sensor.nmeagps.GGAElement;
import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;
import at.ixdavan.bauinf.sensor.nmeagps.NMEADataTransform;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The class represents the interface for the different approaches in calculating the position
 * of the sensor.
 */
public abstract class Integration implements BIMSensorInterface {
	
	// Fields
	private static final Logger log = Logger.getLogger(Integration.class);
	private static final Logger algorithmDetails = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
	/** Whether the sensor is reachable on the stairs (true) or if it is located in the hand (false). */
	private boolean stairReachable = false;
	
	// Sample times
	/** sample time in first column */
	public static final int TIME = 0;
	/** acceleration x-axis value */
	public static final int ACC_X = 1;
	/** acceleration y-axis value */
	public static final int ACC_Y = 2;
	/** acceleration global z-axis value */
	public static final int ACC_Z = 3;

	/** Gyroscope x-axis value */
	public static final int GYRO_X = 4;
	/** Gyroscope y-axis value */
	public static final int GYRO_Y = 5;
	/** Gyroscope z-axis value */
	public static final int GYRO_Z = 6;
	/** Magnetometer x-axis value */
	public static final int MAGN_X = 7;
	/** Magnetometer y-axis value */
	public static final int MAGN_Y = 8;
	/** Magnetometer z-axis value */
	public static final int MAGN_Z = 9;
	
	/** Quaternion w-axis value */
	public static final int QUAT_W = 10;
	/** Quaternion x-axis value */
	public static final int QUAT_X = 11;
	/** Quaternion y-axis value */
	public static final int QUAT_Y = 12;
	/** Quaternion z-axis value */
	public static final int QUAT_Z = 13;
	// Local acceleration
	/** Local acceleration in z-axis */
	public static final int ADDITIONAL_1_LOCAL_ACCZ = 14;
	
	/** Yaw values from Gyroscope global framework using all three axes */
	public static final int ADDITIONAL_2_YAW_GYRO = 15;
	/** Yaw values from Magnetometer global framework using all three axes */
	public static final int ADDITIONAL_3_YAW_MAGN = 16;
	
	// GPS data
	public static final int GPS_VALID = 17;
	public static final int GPS_X_LAT = 18;
	public static final int GPS_Y_LONG = 19;
	
	// pressure data
	public static final int PRESSURE = 20;
	public static final int PRESSURE_VALID = 21;
	
	private GpsUpdater gpsUpdater;
	protected double[] lastResult_inta;
	protected ArrayList<double[]> rawSamples;
	protected ArrayList<double[]> samples;
	private ArrayList<double[]> tmpInitSamples;
	private ArrayList<double[]> tmpRawInitSamples;
	/** velocity */
	protected double[] lastVelocityResult_inta;
	/** GPS */
	protected TimestampedGpsData lastExternalGpsSample0;
	protected TimestampedGpsData secondLastExternalGpsSample1;
	// Current sensor preferences used
	protected Prefs sensorPrefs;
  
	/**
	 * Constructor
	 * @param sensorPrefs current sensor preferences used
	 */
	public Integration(Prefs sensorPrefs) {
		// Prefs are assigned before initGpsQueue, which calls the abstract needsPressureOrGPSData
		// on a subclass whose own fields are not yet initialized.
		this.sensorPrefs = sensorPrefs;
		initGpsQueue();
	}

	protected ArrayList<double[]> setupForMainLoop(List<double[]> samples, List<double[]> rawSamples) {
		ArrayList<double[]> result = new ArrayList<double[]>();
		
	  // The first returned row is a zero velocity stamped with the time value of the first
	  // incoming sample, and it is produced only once.
	  if (lastVelocityResult_inta == null && samples.size() > 0) { // initialize starting velocity
	    lastVelocityResult_inta = new double[] {samples.get(0)[0], 0, 0, 0};
      result.add(lastVelocityResult_inta);
    }
    
    if (this.samples == null) {
      if (tmpInitSamples == null) {
        tmpInitSamples = new ArrayList<double[]>();
        tmpRawInitSamples = new ArrayList<double[]>();
      }
      
      // Consumes samples from the caller's lists until one fewer than getNumOfSamplesNeeded() has
      // been buffered; the two lists are expected to have the same length.
      while (tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && samples.size() > 0) {
        tmpInitSamples.add(samples.remove(0));
        tmpRawInitSamples.add(rawSamples.remove(0));
      }

      // Buffering can span several calls; initialization proceeds only when enough samples have
      // arrived.
      if (tmpInitSamples.size() >= getNumOfSamplesNeeded() - 1) {
      	double[] sample, tmpSample;
      	
        this.samples = new ArrayList<double[]>();
        // A one-element placeholder row is put first, so the window holds getNumOfSamplesNeeded()
        // rows in total.
        this.samples.add(new double[1]);
        this.rawSamples = new ArrayList<double[]>();
        this.rawSamples.add(new double[1]);
        
        for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++) {
        	sample = tmpInitSamples.remove(0);
        	// Copies each row so later changes to the window do not alter the caller's arrays.
        	tmpSample = new double[sample.length];
        	System.arraycopy(sample, 0, tmpSample, 0, sample.length);
          this.samples.add(tmpSample);
          
          sample = tmpRawInitSamples.remove(0);
        	tmpSample = new double[sample.length];
        	System.arraycopy(sample, 0, tmpSample, 0, sample.length);
        	this.rawSamples.add(tmpSample);
        }
        
        if (tmpInitSamples.size() != 0) {
          log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
        }
        
        tmpInitSamples = null;
        tmpRawInitSamples = null;
      }
    }
    
    // Retries the GPS lookup on each call in case no GPS sensor was registered when the object was
    // constructed.
    if (gpsUpdater == null && this.needsPressureOrGPSData()){
      this.initGpsQueue();
    }
    
    return result;
	}
	
	/**
	 * Drops the oldest raw row and appends a copy of the next sample to the raw window, so its
	 * length stays the same. The samples list only loses its head here.
	 */
	protected static void shiftSamplesAndAddNextFromList(List<double[]> samples, List<double[]> rawSamples) {
		rawSamples.remove(0);
		double[] nextSample = samples.remove(0);
		// copy array
		double[] tmpSample = new double[nextSample.length];
		System.arraycopy(nextSample, 0, tmpSample, 0, nextSample.length);
		rawSamples.add(tmpSample);
	}
	
	public boolean isStairReachable() {
		return stairReachable;
	}
	
	@Override
	public void setStairReachable(boolean stairReachable) {
		this.stairReachable = stairReachable;
	}
  
  protected void print(String str) {
    algorithmDetails.trace(str);
  }
  
  /**
   * Only the first GPS-based sensor is used; any further ones are logged and ignored.
   */
  private void initGpsQueue() {
  	if(this.needsPressureOrGPSData() && gpsUpdater == null) {
  		SensorManager sensorManager = CompCtrl.getSensorManager();
  		for(SensorId sensorId : sensorManager.getSensorIds()) {
  			if(sensorId.type.isGpsBased()) {
  				if(gpsUpdater == null) {
  					gpsUpdater = new GpsUpdater(sensorManager.getProvider(sensorId));
  					log.info("successfully initialized gpsUpdater with sensor: " + sensorId);
  				} else {
  					log.error("multiple GPS sensors found. Not used: " + sensorId);
  				}
  			}
  		}
  	}
  }
	
  public abstract boolean needsPressureOrGPSData();
  
  /**
   * It is checked whether the calibration is triggered or not.
   * Therefore {@link Calibration} (cause it's an abstract class) objects are checked internally
   * and their calibration flags are returned by this function.
   * @return true if calibration is triggered and therefore completed or false if calibration isn't yet finished.
   */
  public abstract boolean calibrationInitialized();
	
	/**
	 * Function to initialize the calibration settings. Is only triggered after given {@link #getNumOfSamplesNeeded()} samples.
	 * @param initialSamples the number of samples defined by {@link #getNumOfSamplesNeeded()} to initialize {@link Calibration} properly.
	 */
	public abstract void initCalibration(ArrayList<double[]> initialSamples);
	
	/**
	 * The number of samples is returned which is needed to initialize properly other functionalities of this class.
	 * @return number of samples are needed to initialize, must be &gt; 0.
	 */
	public abstract int getNumOfSamplesNeeded();
	
	/** 
	 * Main loop for the calculation of the accelerations
	 * 
	 * @param samples calculated sensor samples in global frame (post rotation)
	 * @param rawSamples raw sample values from sensor
	 * @return position in global frame for each sample
	 */
	public abstract ArrayList<RawPosition> positionFromAcceleration(List<double[]> samples, List<double[]> rawSamples);
	
	/**
	 * Stops the GPS consumer when the object is garbage collected; it is not shut down any
	 * earlier.
	 */
	@Override
  public void finalize() {
    if (gpsUpdater != null) {
      gpsUpdater.shutdown();
      gpsUpdater = null;
    }
  }
	
	protected abstract Calibration getCalibration();
	
	protected void reset() {
	}
	
	private class GpsUpdater extends ChannelConsumer {

		public GpsUpdater(SensorDataProvider sensorDataProvider) {
			super(sensorDataProvider);
		}

		@Override
		protected void dataAvailable(Command[] commands) {
			// Only the newest command in each batch is looked at; earlier ones in the same batch
			// are discarded.
			Command last = commands[commands.length-1];
			TimestampedGpsData newGpsValue = null;
			if(last.isValid()) {
				if(last instanceof NMEACommand) {
					NMEACommand nmeaCmd = (NMEACommand)last;
					if (nmeaCmd.getDataElement() instanceof GGAElement) {
						GGAElement ggaElement = (GGAElement)nmeaCmd.getDataElement();
						// NMEA GGA fixes are accepted only with at least the required satellite
						// count; u-blox position commands are accepted without that check.
						if(ggaElement.SATELLITES_USED >= NMEADataTransform.NEEDED_SATELLITES) {
							newGpsValue = ggaElement;
						}
					}
				} else if (last instanceof NavPosLLHCmd){
					newGpsValue = (NavPosLLHCmd)last;
				}
				
				// Keeps the latest two fixes, shifting the previous one into the second slot. The
				// fields are written on the consumer's callback and read elsewhere without
				// synchronization.
				if(newGpsValue != null) {  
					secondLastExternalGpsSample1 = lastExternalGpsSample0;
					lastExternalGpsSample0 = newGpsValue;
				}
			}

		}
		
	}
	
}
