package at.ixdavan.bauinf.sensor.lpms;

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

import org.apache.log4j.Logger;

public abstract class LpmsBaseIntegration implements BIMSensorInterface {
	
	private static final Logger log = Logger.getLogger(LpmsBaseIntegration.class);
	private static final Logger algorithmDetails = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
	
		//define order of the sensor channel, same order as in sensor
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
		public static final int QUAT_W = 10;
		public static final int QUAT_X = 11;
		public static final int QUAT_Y = 12;
		public static final int QUAT_Z = 13;
		public static final int ADDITIONAL_1_LOCAL_ACCZ = 14;
		public static final int ADDITIONAL_2_YAW_GYRO = 15;
		public static final int ADDITIONAL_3_YAW_MAGN = 16;
		public static final int GPS_VALID = 17;
		public static final int GPS_X_LAT = 18;
		public static final int GPS_Y_LONG = 19;
		public static final int PRESSURE = 20;
		public static final int PRESSURE_VALID = 21;
	
	
	private boolean stairReachable = false;
	
	//last external barometer and GPS-sample
	protected double nextExternalBaroSample = 0;
	/**
	 * Updated together by PressureUpdater: current takes the previous next value, so after the
	 * first valid reading current is still 0.
	 */
	protected double currentExternalBaroSample = 0;
	/**
	 * Sample0 is the newest accepted GGA fix and Sample1 the one before; both stay null until
	 * enough fixes arrive.
	 */
	protected GGAElement lastExternalGpsSample0;
	protected GGAElement secondLastExternalGpsSample1;
	
	protected ArrayList<double[]> samples;
	protected ArrayList<double[]> rawSamples;
	protected double[] lastResult_inta;
	protected double[] lastVelocityResult_inta;
	protected Prefs sensorPrefs;
	
	private ArrayList<double[]> tmpInitSamples;
	private ArrayList<double[]> tmpRawInitSamples;

	
	private PressureUpdater baroUpdater;
	private GpsUpdater gpsUpdater;

	
	public LpmsBaseIntegration(Prefs sensorPrefs) {
		this.sensorPrefs = sensorPrefs;
		initGpsQueue();
	}

  protected abstract LpmsCalibration getCalibration();

  /**
   * The method calculates the position of the handheld as well as
   * the stair the person is actually on, based on the last received sensor samples
   * the calculated position as well as the relevant stair is then returned *
   * @return The relevant stair and x, y, z coordinates of the handheld
   */
  public abstract ArrayList<RawPosition> positionFromAcceleration(List<double[]> input, List<double[]> rawInput);
  
  public abstract int getNumOfSamplesNeeded();
  
  /**
   * After an object of this class is instanciated, it does not have any calibration data
   * by default, so this method tells whether this object is ready to be used.
   * @return <code>true</code> if calibration data is available
   */
  public abstract boolean calibrationInitialized();
	
  /**
   * Configures this object's calibration data based on the given samples
   * This must be called once, before any other function an be called
   * on this object.
   * @param calibInput the calibration samples
   */
	public abstract void initCalibration(ArrayList<double[]> calibInput);
	
	/**
	 * This method tells whether this detector needs Pressure and GPS-data
	 * in order to achieve localizations *
	 * @return <code>true</code> if pressure and GPS is needed, and <code>false</code> if pressure and GPS is not needed.
	 */
	public abstract boolean needsPressureOrGPSData();
	
	
	/**
	 * This reset function resets the algorithm to an initial state
	 */
	protected void reset() {}
	
	public boolean isStairReachable() {
		return stairReachable;
	}
	
	@Override
	public void setStairReachable(boolean reachable) {
		stairReachable = reachable;
	}
	
	protected void print(String str) {
		algorithmDetails.trace(str);
	}

	
	private void initGpsQueue() {
		// Called from the constructor, so needsPressureOrGPSData() runs before subclass fields are
		// set and must not depend on them; setupForMainLoop retries later.
		if(needsPressureOrGPSData() && gpsUpdater == null) {
			SensorManager sensorMgr = CompCtrl.getSensorManager();
			// Only the first GPS sensor found is used; with none, gpsUpdater stays null and the
			// GPS fields keep their last values.
			List<SensorId> gpsSensorIds = sensorMgr.getSensorIds(SensorType.VILIV_GPS, SensorType.GT750GPS);
			if(gpsSensorIds.size() > 0) {
				SensorDataProvider sensorProvider = sensorMgr.getProvider(gpsSensorIds.get(0));
                gpsUpdater = new GpsUpdater(sensorProvider);
			}
		}
	}
	
	private void initBaroQueue() {
		if(needsPressureOrGPSData() && baroUpdater == null) {
			SensorManager sensorMgr = CompCtrl.getSensorManager();
			List<SensorId> baroSensorIds = sensorMgr.getSensorIds(SensorType.BAROMETER);
			if(baroSensorIds.size() > 0) {
				SensorDataProvider sensorProvider = sensorMgr.getProvider(baroSensorIds.get(0));
                baroUpdater = new PressureUpdater(sensorProvider);
			}
		}
	}

	@Override
	public void finalize() {	
		// Shuts down the consumers and clears them so a repeated call does nothing.
		if (gpsUpdater != null) {
			gpsUpdater.shutdown();
			gpsUpdater = null;
		}
		
		if (baroUpdater != null) {
			baroUpdater.shutdown();
			baroUpdater = null;		
		}
	}
	
	/**
	 * With this method arrays can be shifted and a newly read sample can be added
	 * @param samplesFromSensor		the list the next sample is taken from
	 * @param rawSamplesFromSensor	the list that is shifted and gets a copy of that sample appended
	 */
	protected static void shiftSamplesAndAddNextFromList(List<double[]> samplesFromSensor, List<double[]> rawSamplesFromSensor) {
		// Keeps rawSamplesFromSensor at a fixed length: one entry dropped from the front, one copy
		// appended. Both lists must be non-empty or remove(0) throws.
		rawSamplesFromSensor.remove(0);
		double[] currentSample = samplesFromSensor.remove(0);
		double[] newRawSample = new double[currentSample.length];
		System.arraycopy(currentSample, 0, newRawSample, 0, currentSample.length);
		rawSamplesFromSensor.add(newRawSample);
	}
	
	/**
	 * This method sets up some essentials for every main-loop
	 */
	protected ArrayList<double[]> setupForMainLoop(List<double[]> samplesFromSensor, List<double[]> rawSamplesFromSensor) {
		ArrayList<double[]> output = new ArrayList<double[]>();
		
		// The first velocity result carries only the first sample's time stamp and zero velocity,
		// so the following integration has a start time; it is created once and also returned in
		// this call's output.
		if (lastVelocityResult_inta == null && samplesFromSensor.size() > 0) {
			//We need to get the first time stamp
			lastVelocityResult_inta = new double[]{samplesFromSensor.get(0)[TIME],0,0,0};
			output.add(lastVelocityResult_inta);
		}
		
		if (samples == null) {
			if (tmpInitSamples == null) {
				tmpInitSamples = new ArrayList<double[]>();
				tmpRawInitSamples = new ArrayList<double[]>();
			}
			// Samples are taken from the front of both input lists in step, so samplesFromSensor
			// and rawSamplesFromSensor must hold matching entries; collection may span several
			// calls until getNumOfSamplesNeeded()-1 samples are gathered.
			while (tmpInitSamples.size() < getNumOfSamplesNeeded()-1 && samplesFromSensor.size() > 0) {
				tmpInitSamples.add(samplesFromSensor.remove(0));
				tmpRawInitSamples.add(rawSamplesFromSensor.remove(0));
			}
			if (tmpInitSamples.size() >= getNumOfSamplesNeeded()-1) {
				// Index 0 of samples and rawSamples is a one-element placeholder, so the buffers
				// hold getNumOfSamplesNeeded() entries, e.g. 1 placeholder plus 9 copies when 10
				// are needed; shiftSamplesAndAddNextFromList later drops the front entry.
				samples = new ArrayList<double[]>();
				samples.add(new double[1]);
				rawSamples = new ArrayList<double[]>();
				rawSamples.add(new double[1]);
				
				for (int i = 0; i < getNumOfSamplesNeeded()-1; i++) {
					double[] tmpInit = tmpInitSamples.remove(0);
					double[] copy = new double[tmpInit.length];
					System.arraycopy(tmpInit, 0, copy, 0, tmpInit.length);
					samples.add(copy);
					
					tmpInit = tmpRawInitSamples.remove(0);
					copy = new double[tmpInit.length];
					System.arraycopy(tmpInit, 0, copy, 0, tmpInit.length);
					rawSamples.add(copy);					
				}
				if (tmpInitSamples.size() != 0) log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
				// Nulling the temporary lists together with a non-null samples list marks
				// initialisation as done, so later calls skip this block.
				tmpRawInitSamples = tmpInitSamples = null;
			}
		}
		
		// The updaters are retried on every loop, so a barometer or GPS sensor registered after
		// construction is still picked up.
		if (baroUpdater == null && needsPressureOrGPSData()) initBaroQueue();
		if (gpsUpdater == null && needsPressureOrGPSData()) initGpsQueue();
		
		return output;
	}

	private class PressureUpdater extends ChannelConsumer {
		
		public PressureUpdater(SensorDataProvider dataProv) {
			super(dataProv);
		}

		@Override
		protected void dataAvailable(Command[] cmds) {
			// Only the newest command of each batch is used; earlier ones in the same batch are
			// discarded.
			BaroCommand newestCmd = (BaroCommand) cmds[cmds.length-1];
			
			if (newestCmd.isValid()) {
				double newPressureValue = newestCmd.getValue();
				currentExternalBaroSample = nextExternalBaroSample;
				nextExternalBaroSample = newPressureValue;					
			}				
		}		
	}


	private class GpsUpdater extends ChannelConsumer {
		
		public GpsUpdater(SensorDataProvider dataProv) {
			super(dataProv);
		}

		@Override
		protected void dataAvailable(Command[] cmds) {
			NMEACommand newestCmd = (NMEACommand) cmds[cmds.length-1];

			if (newestCmd.isValid() && newestCmd.getDataElement() instanceof GGAElement) {
				
				GGAElement newGPS = (GGAElement) newestCmd.getDataElement();
				// Fixes with fewer satellites than NMEADataTransform.NEEDED_SATELLITES are ignored
				// and leave both stored samples unchanged.
				if(newGPS.SATELLITES_USED >= NMEADataTransform.NEEDED_SATELLITES) {
					secondLastExternalGpsSample1 = lastExternalGpsSample0;
					lastExternalGpsSample0 = newGPS;
				}
			}				
		}
	}
}
