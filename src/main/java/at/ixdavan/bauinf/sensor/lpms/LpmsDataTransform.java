package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;
import at.ixdavan.bauinf.sensor.lpms.data.GPS;
import at.ixdavan.bauinf.sensor.lpms.data.Position;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Turns buffered LPMS samples into positions: buffers incoming commands, runs calibration until it
 * reports initialized, then integrates and filters the buffer and attaches GPS, pressure or
 * position data matched by sample timestamp.
 */
public class LpmsDataTransform extends AbstractDataTransformation {

	private static final Logger log = Logger.getLogger(LpmsDataTransform.class);

	public static final boolean AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING = PrefsRepository.getPrefs("General").getBoolean("at_least_one_position_per_sample_processing", false);
	public static final int SAMPLE_WITHOUT_MOVEMENT_DEBUG_THRESHOLD = 500;
	public final boolean DO_ONGOING_CALIBRATION;

	private int consecutivesamplesWithTooSmallMovement = 0;
	private long lastForwardedPositionRealTime = 0L;
	private RawPosition lastForwardedPosition = null;
	private LpmsDataConfig dataConfig = null;
	private final ArrayList<double[]> samples = new ArrayList<double[]>();
	private final ArrayList<LpmsData> commandsWithGPSorPressure = new ArrayList<LpmsData>();
	private PositionFilter posFilter = PositionFilter.getDefaultFilter();
	private LpmsBaseIntegration integration;

	public LpmsDataTransform(SensorDataProvider sensor, LpmsBaseIntegration integration) {
		super(sensor);

		Prefs prefs = null;
		final String sensorType = sensor.getId().type.toString();
		if (integration == null) {
			final String integrationClassName = PrefsRepository.getPrefs("General").get("default_lpms_integration_class", null);
			final String prefClassName = integrationClassName.substring(integrationClassName.lastIndexOf('.') + 1);
			try {
				prefs = getSensorPrefs(sensorType, prefClassName);
				this.integration = (LpmsBaseIntegration) Class.forName(integrationClassName).getConstructor(Prefs.class).newInstance(prefs);
				log.trace("changed integration version to: " + integrationClassName);
			} catch (Exception e) {
				log.error("could not set integration version: " + integrationClassName, e);
			}
		} else {
			this.integration = integration;
		}

		DO_ONGOING_CALIBRATION = prefs != null && prefs.getBoolean("try_gyro_recalibrations", false);

		CompCtrl.setBimSensorIface(this.integration);
		log.debug("created new LpmsDataTransform instance");
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "LPMS: " + integration.getClass().getSimpleName();
	}

	/**
	 * Integrate and filter raw sensor data samples.
	 * 
	 * @param raw
	 *            raw sensor data samples
	 * @return list of integrated and filtered positions, either empty or with
	 *         at least one entry
	 */
	private List<RawPosition> integrateSamples(ArrayList<double[]> raw) {
		log.trace("start integrating " + raw.size() + " samples");

		// Copy taken before calibration, so the integration still sees the uncalibrated values for
		// weighting.
		ArrayList<double[]> rawSamplesForWeights = new ArrayList<double[]>(raw);

		ArrayList<double[]> calib = integration.getCalibration().calib_int(raw);
		if (integration.needsPressureOrGPSData()) {
			addLpmsGPSAndPressureToSamples(calib);
		}

		ArrayList<RawPosition> positionList = integration.positionFromAcceleration(calib, rawSamplesForWeights);
		List<RawPosition> resultingPositionList = posFilter.filterPositions(positionList);

		// When the integration does not consume GPS or pressure itself, the buffered commands are
		// matched against the filtered positions instead, which drains the buffer for these
		// timestamps.
		if (!integration.needsPressureOrGPSData() && commandsWithGPSorPressure.size() > 0) {
			addGPSCoordinateToRawPositions(resultingPositionList);
		}

		return resultingPositionList;
	}

	@Override
	protected List<RawPosition> computePositionsFromSensorData(Command[] commands) {
		log.trace("enter computePositionsFromSensorData");

		Command[] remainingSamples = addAndConvertIncommingData(commands);

		List<RawPosition> result = null;
		if (integration.calibrationInitialized() == false) {
			// keep initializing the calibration with the buffered samples
			// until it reports to be initialized
			integration.initCalibration(samples);
		} else if (DO_ONGOING_CALIBRATION) {
			integration.getCalibration().calculateBiasValues(samples);
		}

		if (integration.calibrationInitialized() && samples.size() > 0) {
			result = integrateSamples(samples);

			if (result.isEmpty()) {
				// Counts commands, not samples, and the debug line is logged at most once per 500
				// commands without a position.
				consecutivesamplesWithTooSmallMovement += commands.length;
				if (consecutivesamplesWithTooSmallMovement > SAMPLE_WITHOUT_MOVEMENT_DEBUG_THRESHOLD) {
					log.debug("movement to small, no new position available");
					consecutivesamplesWithTooSmallMovement = 0;
				}
			} else {
				consecutivesamplesWithTooSmallMovement = 0;
			}
		} else {
			result = new ArrayList<RawPosition>();
			log.debug("not yet initialized or no samples left after initialization");
		}

		// Commands after a counter reset are handled in a separate pass, so samples from both
		// counter cycles are never integrated together.
		if (remainingSamples != null) {
			log.debug("recursive call to computePositionsFromSensorData(..) as one sample has resetted counter");
			result.addAll(computePositionsFromSensorData(remainingSamples));
		}
		if (AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING) {
			if (result.size() > 0) {
				lastForwardedPosition = result.get(result.size() - 1);
				lastForwardedPositionRealTime = System.currentTimeMillis();
			} else {
				if (lastForwardedPosition != null) {
					// Elapsed wall-clock seconds are added to the last forwarded timestamp, e.g.
					// 250 ms later the repeated position gets timestamp + 0.25.
					double ts = (System.currentTimeMillis() - lastForwardedPositionRealTime) / 1000d;
					RawPosition pos = new RawPosition(lastForwardedPosition);
					pos.timestamp = lastForwardedPosition.timestamp + ts;
					result.add(pos);
				}
			}
		}

		log.trace("leave computePositionsFromSensorData");
		return result;
	}

	/**
	 * Put the new sample data to the samples buffer. Keep commands with gps or
	 * pressure data in the commandsWithGPSorPressure buffer. If a command
	 * other than the first one has a reset sample counter, the remaining
	 * commands starting with this one are returned.
	 * 
	 * @param cmds
	 *            commands including LPMS data
	 * @return remaining commands in the array from the first command after a
	 *         reset if sample counter was resetted, otherwise null
	 */
	private Command[] addAndConvertIncommingData(Command[] cmds) {
		for (int i = 0; i < cmds.length; i++) {
			LpmsData data = (LpmsData) cmds[i];
			LpmsDataConfig config = data.getDataConfig();

			// fetch configuration reference from first command
			if (dataConfig == null) {
				dataConfig = config;
			}

			boolean sampleCounterResetted = data.isSampleCounterResetted();
			// on a counter reset return the remaining commands, the caller
			// processes the buffered samples first
			if (sampleCounterResetted && i != 0) {
				final int remainingCommandsLength = cmds.length - i;
				log.debug("sample counter has been reset, remaining commands in array: " + remainingCommandsLength);
				Command[] remainingCommands = new Command[remainingCommandsLength];
				System.arraycopy(cmds, i, remainingCommands, 0, remainingCommandsLength);
				return remainingCommands;
			}

			// counter reset on the first command of the array
			if (sampleCounterResetted) {
				log.debug("reset integration algorithm");
				integration.reset();
			}

			// The sample array is buffered by reference, so later writes to it also change the
			// command's data.
			samples.add(data.data);

			// add additional data
			if (data.hasGPS() || data.hasPressure()) {
				commandsWithGPSorPressure.add(data);
			}
		}

		return null;
	}

	private void addLpmsGPSAndPressureToSamples(List<double[]> samples) {
		// add validity, lat and long values to samples,
		// remove the used commands from the commandsWithGPSorPressure buffer,
		// we are initialized if we reach here
		int j = 0;
		for (double[] sample : samples) {
			// default: GPS invalid and pressure not detected
			sample[17] = 0;
			sample[21] = 0;

			int maxJ = j;
			for (; j < commandsWithGPSorPressure.size(); j++) {
				LpmsData data = commandsWithGPSorPressure.get(j);
				// Matching uses exact double equality between the sample time and the command
				// time.
				if (sample[0] == data.data[dataConfig.TIME]) {

					if (data.hasGPS()) {
						// here we have valid GPS or invalid GPS signal
						if (data.data[dataConfig.GPS + 12] != 255d) {
							// GPS signal valid
							sample[17] = 1d; // 0=invalid, 1=valid
							sample[18] = data.data[dataConfig.GPS + 3]; // latitude
																		// degrees
							sample[19] = data.data[dataConfig.GPS + 4]; // longitude
																		// degrees
						}
						// invalid or valid, getting GPS altitude 0 or real
						// value in meter
						sample[20] = data.data[dataConfig.GPS + 0];
						sample[21] = data.data[dataConfig.GPS + 1]; // ellipsoid
																	// altitude
																	// (m)
					} else if (data.hasPressure()) {
						// we have pressure value
						sample[20] = data.data[dataConfig.PRESSURE]; // altitude
						sample[21] = 1; // 1=pressure is used
					}

					j++;
					// maxJ marks the end of the prefix that is removed at the end: the matched
					// commands plus older ones that had no matching sample.
					maxJ = j;
					break;
				} else {
					if (sample[0] > data.data[dataConfig.TIME]) {
						// remove even commands with other timestamp without
						// match
						maxJ = j + 1;
					} else if (sample[0] < data.data[dataConfig.TIME]) {
						// sample has no additional data attached
						// do not remove anything and keep buffer for next
						// sample
						break;
					}
				}
			}
			j = maxJ;
		}
		// Only commands up to the last match or skipped older entry are removed; newer ones wait
		// for the next call.
		commandsWithGPSorPressure.subList(0, j).clear();
	}

	/**
	 * Same forward merge as for samples, but keyed on the filtered position timestamps; a position
	 * without a matching command keeps its coordinate unchanged.
	 */
	private void addGPSCoordinateToRawPositions(List<RawPosition> rawPositions) {
		int i = 0;
		for (RawPosition pos : rawPositions) {
			int maxi = i;
			for (; i < commandsWithGPSorPressure.size(); i++) {
				LpmsData cmd = commandsWithGPSorPressure.get(i);
				if (pos.timestamp == cmd.data[dataConfig.TIME]) {

					if (cmd.hasGPS()) {
						GPS gps = new GPS();
						gps.initValues(cmd.data, dataConfig.GPS);
						pos.setCoordinate(gps.getCoordinate());
					} else if (cmd.hasPosition()) {
						pos.setCoordinate(Position.getCoordinate(cmd));
					}
					i++;
					maxi = i;
					break;
				} else {
					if (pos.timestamp > cmd.data[dataConfig.TIME]) {
						// remove even commands with other timestamp without
						// match
						maxi = i + 1;
					} else if (pos.timestamp < cmd.data[dataConfig.TIME]) {
						// sample has no geolocation attached
						// do not remove anything
						break;
					}
				}
			}
			i = maxi;
		}
		commandsWithGPSorPressure.subList(0, i).clear();
	}

	@Override
	public boolean isCalibrationFinished() {
		return integration.calibrationInitialized();
	}
}
