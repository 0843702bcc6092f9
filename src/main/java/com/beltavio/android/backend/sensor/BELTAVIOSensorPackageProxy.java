package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;
import android.widget.Toast;

import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.plausibility.PlausibilityManager;
import at.ixdavan.bauinf.position.AbsolutePositionPipeline;
import at.ixdavan.bauinf.position.PipeSource;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProducer;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.ProcessingPipeline;
import at.ixdavan.bauinf.position.RelativePositionPipeline;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidInitializer;
import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.bluetooth.BluetoothConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Front end for configuring, starting and stopping sensors: configureSensor records a
 * SensorStartConfig per type, and startConfiguredSensors turns them into running providers and
 * position pipelines.
 */
public class BELTAVIOSensorPackageProxy {

	private static final Logger log = Logger.getLogger(BELTAVIOSensorPackageProxy.class);
	private final String TAG = this.getClass().getSimpleName();

	private final List<SensorStartConfig> configuredSensors = new ArrayList<SensorStartConfig>();
	private boolean readyForStartup = false;
	private SensorManager sensorManager = null;
	private boolean sensorsRunning = false;
	private UserSensorInteraction userSensorInteraction = new UserSensorInteraction();

	/**
	 * Creates the proxy for the given sensor manager
	 */
	public BELTAVIOSensorPackageProxy(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	/**
	 * Stops and closes all sensor components
	 */
	public void stopAll() {
		// Cleared first, so isSensorRunning and isReadyForStartup report stopped while shutdown is
		// still under way.
		sensorsRunning = false;
		if (sensorManager != null)
			sensorManager.stopAll();
		stopPositionConsumers();
		userSensorInteraction.stopSensors();
		
		// An empty name marks that no sensor is started; startConfiguredSensors writes the real
		// name only after a successful start.
		AndroidTaskProvider.getPreferences().setString(Preferences.Keys.STARTED_SENSOR_NAME, "");
	}

	/**
	 * Configures a sensor for usage in the application.
	 * 
	 * @param dataLog flag that will enable logging to file
	 * @param sensorPrefsName name for a prefs section, where the interface for the sensor can be found.
	 * @param type desired sensor type
	 * @return true if configured successfully
	 */
	public boolean configureSensor(boolean dataLog, String sensorPrefsName, SensorType type) {
		return configureSensor(dataLog, sensorPrefsName, type, null);
	}

	/**
	 * Configures a central sensor used for the application.
	 * 
	 * @param dataLog flag that will enable logging to file
	 * @param sensorPrefsName name for a prefs section, where the interface for the sensor can be found.
	 * @param type desired sensor type
	 * @param sensorIo address of the sensor; if empty, BT sensors fall back to the 
	 * mac address stored in the prefs.
	 * @return true if configured successfully
	 */
	public boolean configureSensor(boolean dataLog, String sensorPrefsName, SensorType type, String sensorIo) {

		// Check sensor is not already configured
		for (SensorStartConfig config : configuredSensors) {
			// Only one configuration per sensor type is kept; a second call for the same type is
			// rejected and changes nothing.
			if (config.getType().equals(type)) {
				return false;
			}
		}

		SensorIO sio = null;
		if (sensorPrefsName == null) {
			AndroidTaskProvider.informUserShort("Interface Needed: Cannot start sensor without interface.");

			return false;
		}
		
		// If the shared sample file exists but is unusable, the sensor is still configured, but
		// with logging turned off for it.
		if (dataLog) {
			//we have a main data sample file - create it when needed
			SensorManager.SampleFileState cstate = sensorManager.getSharedSampleFileState();
			if (cstate == SensorManager.SampleFileState.UNINITIALIZED) {
				sensorManager.initSharedSampleFile();
			} else if (cstate != SensorManager.SampleFileState.INITIALIZED) {
				//sample file is not usable - we need to ask the user 
				//if we should continue without logging.
				if (!askUserContinueWithoutLogging(type))
					return false;
				// Stored in the config, so startConfiguredSensors does not add this sensor to the
				// data log.
				dataLog = false;
			}
		}
		switch (type) {
		// For the Bluetooth IMUs only the address is recorded here; the socket is opened later in
		// startConfiguredSensors.
		case MEMSENSE:
			// Get address of Bluetooth device from shared preferences
			if(sensorIo == null || sensorIo.isEmpty()){
				sensorIo = AndroidBTSensorIO.MEMSENSE_BT_MAC_ADDRESS;
			}
			Log.d(TAG, "Configured Memsense BT Sensor");
			break;
		case MEMSENSE_W2:
			// Get address of Bluetooth device from shared preferences
			if(sensorIo == null || sensorIo.isEmpty()){
				sensorIo = AndroidBTSensorIO.MEMSENSE_W2_BT_MAC_ADDRESS;
			}
			Log.d(TAG, "Configured Memsense W2 BT Sensor");
			break;
		case LPMS_B_BT:
			// Get address of Bluetooth device from shared preferences
			if(sensorIo == null || sensorIo.isEmpty()){
				sensorIo = AndroidBTSensorIO.LPMS_BT_MAC_ADDRESS;
			}
			Log.d(TAG, "Configured LPMS BT Sensor");
			break;
		case YEI_3SPACE_BT:
			// Get address of Bluetooth device from shared preferences
			if(sensorIo == null || sensorIo.isEmpty()){
				sensorIo = AndroidBTSensorIO.YEI_BT_MAC_ADDRESS;
			}
			Log.d(TAG, "Configured YEI BT Sensor");
			break;
		case BELTAVIO_ISU_BLE:
			// the ISU has no default address, it must be given
			if(sensorIo == null || sensorIo.isEmpty()){
				// Unlike the other Bluetooth sensors this throws rather than returning false, so
				// callers must catch it.
				throw new IllegalArgumentException("Error: Need MAC address of BELTAVIO ISU to connect");
			}
			Log.d(TAG, "Configured BELTAVIO BLE ISU");
			break;
		// The internal IO is built here to check that the minimum sensors registered; it is stored
		// and reused when the sensors start.
		case ANDROID:
			sio = new AndroidInternalSensorIO(false);

			boolean successfullyStarted = ((AndroidInternalSensorIO) sio).registeredMinimumSensorsSuccessfully();

			if (!successfullyStarted) {
				Toast.makeText(AndroidTaskProvider.getActivityContext(), R.string.could_not_connect_to_sensor, Toast.LENGTH_LONG).show();
				return successfullyStarted;
			}
			break;
		case BAROMETER:
			sio = new AndroidInternalBarometerIO();

			boolean successfullyStartedBarometer = ((AndroidInternalBarometerIO) sio).registeredMinimumSensorsSuccessfully();

			if (!successfullyStartedBarometer) {
				Toast.makeText(AndroidTaskProvider.getActivityContext(), R.string.could_not_start_barometer, Toast.LENGTH_LONG).show();
				return false;
			}
			Log.d(TAG, "Configured Android Internal Barometer");
			break;
		default:
			// The config is still added after this log line, so an unsupported type is kept in the
			// list.
			Log.e(TAG, "Sensor " + type.toString() + " not configured in " + this.getClass().getSimpleName());
			break;
		}
		
		configuredSensors.add(new SensorStartConfig(dataLog, sensorPrefsName, type, sensorIo, sio));
		

		return true;
	}

	
	/**
	 * Closes the IO of all configured sensors and configures them again.
	 */
	public void reConfigureSensors(){
		// Copied before clearing because configureSensor checks and appends to configuredSensors;
		// iterating that list directly would clash with those changes.
		List<SensorStartConfig> tempSSCList = new ArrayList<SensorStartConfig>(configuredSensors);
		configuredSensors.clear();
		for(SensorStartConfig config : tempSSCList){
			// Closing the old IO lets the ANDROID and BAROMETER cases build fresh IO objects when
			// configured again.
			if (config.getSensorIo() != null) {
				config.getSensorIo().close();
			}
			configureSensor(config.isLogToFile(), config.getSensorInfo(), config.getType(), config.getSensorAddress());
		}
	}
	
	/**
	 * Starts all the sensors that were configured earlier.
	 * 
	 * @param map region used for plausibility checks
	 * @return whether the last configured sensor was started while sensors are running
	 */
	private boolean startConfiguredSensors(Region map) {
		SensorIO sio;
		boolean logToFile = false;
		boolean successfullyStarted = false;
		String startedSensorName = "";
		boolean atLeastOnLog = false;
		for (SensorStartConfig config : configuredSensors) {
			logToFile = config.isLogToFile();
			sio = null;
			SensorDataProvider provider = null;
			// Starts true; each case sets it false on failure. The break inside a successful
			// branch leaves the switch before that reset.
			boolean sensorStarted = true;
			switch (config.getType()) {
			case MEMSENSE:
				Log.d(TAG, "Starting Memsense BT Sensor");
				sio = config.getSensorIo();
				if (sio == null) {
					// Get address of Bluetooth device from shared preferences
					String memsense_bt_mac_address = config.getSensorAddress();
					// Instantiate BTConnector
					BluetoothConnector btCon = new BluetoothConnector(memsense_bt_mac_address, true);
					// A null socket means the connection failed; the sensor then counts as not
					// started.
					if (btCon.mBtSck != null) {
						sio = new AndroidBTSensorIO(btCon.mBtSck);
					}
				}
				
				if (sio != null) {
					AndroidMemSenseInitializer memsense = new AndroidMemSenseInitializer(sio);
					provider = sensorManager.addSensor(memsense, logToFile);
					if (provider != null) {
						PositionProducer pp = CompCtrl.getPosProducerManager().startMemSense(provider);
						if (pp instanceof AbstractDataTransformation) {
							config.setDataTransformInCharge((AbstractDataTransformation) pp);
						}
						createAndSetPipeline(pp, true, "Memsense BT IMU", map);
						startedSensorName = AndroidTaskProvider.getString(R.string.memsense_bt_imu);
						Log.d(TAG, "Started Memsense BT Sensor");
						break;
					}
				}
				sensorStarted = false;
				break;
			case MEMSENSE_W2:
				Log.d(TAG, "Starting Memsense W2 BT Sensor");
				AndroidMemSenseW2Initializer memsenseW2 = new AndroidMemSenseW2Initializer(
															config.getSensorAddress(), // Get address of Bluetooth device from shared preferences
															true
														);
				// Without a successful start, provider stays null and the sensor counts as not
				// started.
				if (memsenseW2.isSensorStartedSuccessfully())
				provider = sensorManager.addSensor(memsenseW2, logToFile);

				if (provider != null) {
					PositionProducer pp = CompCtrl.getPosProducerManager().startMemsenseW2(
							provider);
					if (pp instanceof AbstractDataTransformation) {
						config.setDataTransformInCharge((AbstractDataTransformation) pp);
					}
					createAndSetPipeline(pp, true, "Memsense W2 BT IMU", map);
					startedSensorName = AndroidTaskProvider.getString(R.string.memsense_w2_bt_imu);
					Log.d(TAG, "Started Memsense W2 BT Sensor");
				} else {
					sensorStarted = false;
				}
				break;
			case LPMS_B_BT:
				Log.d(TAG, "Starting LPMS BT Sensor");
				sio = config.getSensorIo();
				if (sio == null) {
					
					// Instantiate BTConnector
					BluetoothConnector btCon = new BluetoothConnector( // Get address of Bluetooth device from shared preferences
																	   config.getSensorAddress(),
																	   false
																     );
					if (btCon.mBtSck != null) {
						sio = new AndroidBTSensorIO(btCon.mBtSck);
					}
				}
				
				if (sio != null) {
					AndroidLpmsInitializer lpms = new AndroidLpmsInitializer(sio);
					provider = sensorManager.addSensor(lpms, logToFile);
					if (provider != null) {
						PositionProducer pp = CompCtrl.getPosProducerManager().startLPMS(provider, null);
						if (pp instanceof AbstractDataTransformation) {
							config.setDataTransformInCharge((AbstractDataTransformation) pp);
						}
						createAndSetPipeline(pp, true, "LPMS BT IMU", map);
						startedSensorName = AndroidTaskProvider.getString(R.string.lpms_bt_imu);
						Log.d(TAG, "Started LPMS BT Sensor");
						break;
					}
				}
				sensorStarted = false;
				break;
			case YEI_3SPACE_BT:
				Log.d(TAG, "Starting YEI BT Sensor");
				sio = config.getSensorIo();
				if (sio == null) {
					// Get address of Bluetooth device from shared preferences
					String yei_bt_mac_address = config.getSensorAddress();
					// Instantiate BTConnector
					BluetoothConnector btCon = new BluetoothConnector(yei_bt_mac_address, false);
					if (btCon.mBtSck != null) {
						sio = new YeiAndroidBTSensorIO(btCon.mBtSck);
					}
				}
				
				if (sio != null) {
					AndroidYeiInitializer yei = new AndroidYeiInitializer(sio);
					provider = sensorManager.addSensor(yei, logToFile);
					if (provider != null) {
						PositionProducer pp = CompCtrl.getPosProducerManager().startYei(provider, null);
						if (pp instanceof AbstractDataTransformation) {
							config.setDataTransformInCharge((AbstractDataTransformation) pp);
						}
						createAndSetPipeline(pp, true, "YEI BT IMU", map);
						startedSensorName = AndroidTaskProvider.getString(R.string.yei_bt_imu);
						Log.d(TAG, "Started YEI BT Sensor");
						break;
					}
				}
				sensorStarted = false;
				break;
			// No provider or pipeline is made here and sensorStarted stays true; the ISU is only
			// handed to the proxy and the user interaction.
			case BELTAVIO_ISU_BLE: {
				Log.d(TAG, "Starting BELTAVIO BLE ISU");
				BluetoothAdapter mBluetoothAdapter = AndroidTaskProvider.getBluetoothAdapter();
				String sensorAddress = config.getSensorAddress();
				IsuProxy proxy = new IsuProxy(AndroidTaskProvider.getActivityContext(), mBluetoothAdapter, sensorAddress);
				config.setSensorIsuProxy(proxy);
				userSensorInteraction.setCurrentIsuSensorCorrectionProxy(proxy);
				break;
			}
			case ANDROID:
				Log.d(TAG, "Starting Android Internal Sensor");

				AndroidInternalSensorIO internalSio = (AndroidInternalSensorIO) config.getSensorIo();
				if (internalSio == null) {
					internalSio = new AndroidInternalSensorIO(false);
				}

				if (internalSio != null && internalSio.registeredMinimumSensorsSuccessfully()) {
					AndroidInitializer initializer = new AndroidInitializer(internalSio);

					provider = sensorManager.addSensor(initializer, logToFile);
					if (provider != null) {
						PositionProducer pp = CompCtrl.getPosProducerManager().startAndroidInternal(
								provider);
						if (pp instanceof AbstractDataTransformation) {
							config.setDataTransformInCharge((AbstractDataTransformation) pp);
							// The IO is marked for use only when the producer is a data
							// transformation.
							internalSio.useForBELTAVIO(true);
						}
						createAndSetPipeline(pp, true, "Sensor Track: Android Internal IMU", map);
						startedSensorName = AndroidTaskProvider.getString(R.string.android_internal_sensors);
						Log.d(TAG, "Started Android Internal Sensor");
						break;
					}
				}
				sensorStarted = false;
				break;
			case BAROMETER:
				Log.d(TAG, "Starting Internal Barometer");

				sio = config.getSensorIo();
				if (sio == null) {
					sio = new AndroidInternalBarometerIO();
				}

				if (sio != null) {
					AndroidInternalBarometerInitializer initializer = new AndroidInternalBarometerInitializer(sio);

					// The barometer feeds the sensor manager only; no position producer or
					// pipeline is created, and it does not set a sensor name.
					provider = sensorManager.addSensor(initializer, logToFile);
					Log.d(TAG, "Started internal Barometer");
					break;
				}
				sensorStarted = false;
				break;

			default:
				throw new IllegalArgumentException();
			}
			// Stays true once any sensor in the list has started.
			sensorsRunning = sensorsRunning || sensorStarted;
			// Overwritten on every pass, so only the last sensor decides the result.
			successfullyStarted = sensorsRunning && sensorStarted;
			atLeastOnLog = logToFile || atLeastOnLog;
		}

		if (successfullyStarted) {
			AndroidTaskProvider.getPreferences().setString(Preferences.Keys.STARTED_SENSOR_NAME, startedSensorName);
			
			// Logging starts once for all sensors through the shared sample file, and only when at
			// least one sensor asked for it.
			if (atLeastOnLog) {
				//log should be enabled on at least one sensor - so if main sample stream is set up, try to start it
				if (sensorManager.getSharedSampleFileState() == SensorManager.SampleFileState.INITIALIZED &&
					sensorManager.getSensorIds().size() > 0)
					sensorManager.startDataLogging();
				else 
					Log.e(TAG, "could not start data logging as shared file is not initialized or no sensor available");
			}
			// Data use starts only after a successful start, and after data logging so early
			// samples can reach the log.
			sensorManager.startUsingData();
		}

		if (!successfullyStarted && sensorsRunning) {
			// A partial start is rolled back, so the running flag matches the result.
			stopAll();
		}

		userSensorInteraction.setAllSensorsConfigured(successfullyStarted);
		return successfullyStarted;
	}

	/**
	 * Adds PositionConsumer at the end of Pipeline
	 * 
	 * @param consumer
	 */
	private void addPositionConsumer(PositionConsumer consumer) {
		userSensorInteraction.addPositionConsumer(consumer);
	}

	/**
	 * Stops all position producers of the position producer manager
	 */
	private void stopPositionConsumers() {
		PositionProducerManager pmgr = CompCtrl.getPosProducerManager();

		if (pmgr != null) {
			for (PositionProducer p : pmgr.getProducers()) {
				p.stop();
			}
		}
	}

	/**
	 * Starts a new position data stream handling from sensor data to a PositionConsumer (arrow).
	 * 
	 * @param consumer
	 * @param map
	 * @return whether starting the configured sensors was successful
	 */
	public synchronized boolean startConfiguredSensors(PositionConsumer consumer, Region map) {
		// A second start while running is refused and does not add the consumer.
		if (sensorsRunning || !startConfiguredSensors(map)) {
			return false;
		}
		
		if(consumer!=null){
			addPositionConsumer(consumer);
		}
		
		return true;
	}

	/**
	 * Checks whether all configured sensors report their system as initialized.
	 * @return true if all configured sensors are initialized
	 */
	public boolean sensorsInitialized(){
		// With no configured sensors this reports true.
		boolean result = true; 
		for(SensorStartConfig conf: configuredSensors){
			result &= conf.isSystemInitialized(true);
		}
		return result;
	}
	
	

	public void setReadyForStartup(boolean readyForStartup) {
		this.readyForStartup = readyForStartup;
		// Leaving the ready state stops everything and discards the configuration; sensors must be
		// configured again afterwards.
		if (!readyForStartup) {
			stopAll();
			configuredSensors.clear();
		}
	}

	public boolean isReadyForStartup() {
		// Not ready while sensors run, so a running set is not started twice.
		return readyForStartup && !sensorsRunning;
	}

	public boolean isSensorRunning() {
		return sensorsRunning;
	}

	/**
	 * Creates a new PositionPipeline for the producer and names its track.
	 * The track is added to the repository, or set as provider of the existing local track.
	 * 
	 * @param provider
	 *            the provider - source of the pipeline
	 * @param localTrack
	 *            whether a relative instead of an absolute pipeline is created
	 * @param trackName
	 *            name of the created track
	 * @param map 
	 *            region for plausibility checks, may be null
	 * @return the created {@link PositionTrack}
	 */
	private PositionTrack createAndSetPipeline(PositionProducer provider, boolean localTrack, String trackName, Region map) {
		final PipeSource pipeSource = (PipeSource) provider;
		final ProcessingPipeline steps;
		final PlausibilityManager plMgr;

		// The plausibility check runs only when a region is given and the global switch is on.
		if (map != null && PlausibilityManager.DO_PLAUSIBILITY_CHECK) {
			plMgr = new PlausibilityManager(map);
		}

		else {
			plMgr = null;
		}

		if (localTrack) {
			steps = new RelativePositionPipeline(pipeSource, plMgr, true, CompCtrl.getMapping());
			userSensorInteraction.setCurrentRelativePositionSensorInteraction((RelativePositionPipeline)steps);
		}

		else {
			steps = new AbsolutePositionPipeline(pipeSource, plMgr);
		}

		final PositionTrack nTrack = steps.getLastElement().getTrack();
		nTrack.setName(trackName);
		final TrackRepository repo = CompCtrl.getTrackRepository();
		final UUID id = CompCtrl.getLocalId();

		// If a track with the local id already exists, it gets the new pipeline end as provider,
		// so restarting does not add a duplicate track; the created track is then not stored in
		// the repository.
		if (repo.getTrack(id) != null) {
			repo.getTrack(id).setProvider(steps.getLastElement(), id);
		}

		else {
			repo.addTrack(nTrack);
		}

		return nTrack;
	}

	/**
	 * @return the user sensor interaction
	 */
	public UserSensorInteraction getUserSensorInteraction() {
		return userSensorInteraction;
	}

	
	/**
	 * Decides whether starting the sensor continues when logging is requested but there is no working data logging.
	 * Currently always continues.
	 * @param type
	 * @return true if the sensor should continue to start, and false otherwise
	 */
	private static boolean askUserContinueWithoutLogging(SensorType type) {
		return true;
	}
}
