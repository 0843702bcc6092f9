package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;
import at.ixdavan.bauinf.sensor.yei.data.GPS;
import at.ixdavan.bauinf.sensor.yei.data.Position;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Yei data transformation that takes a {@link SensorDataProvider} which has
 * YeiData commands.
 */
public class YeiDataTransform extends AbstractDataTransformation {

	private static final Logger log = Logger.getLogger(YeiDataTransform.class);

	/**
	 * True if at least one {@link RawPosition} should be returned for every
	 * processing call of commands provided by the {@link SensorDataProvider}.
	 */
	public static final boolean AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING = PrefsRepository.getPrefs("General").getBoolean("at_least_one_position_per_sample_processing", false);


	private static final double MAG_FAULT = 0.2;

	public static final int SAMPLE_WITHOUT_MOVEMENT_DEBUG_THRESHOLD = 500;

	private PositionFilter posFilter = PositionFilter.getDefaultFilter();

	/**
	 * amount of the last consecutive samples which have been evaluated but
	 * where the movement has been too small
	 */
	private int consecutivesamplesWithTooSmallMovement = 0;

	private long lastForwardedPositionRealTime = 0;

	private RawPosition lastForwardedPosition = null;

	private YeiDataConfig dataConfig = null;

	private final ArrayList<double[]> samples = new ArrayList<double[]>();

	private final ArrayList<YeiDataCommand> commandsWithGPSorPressure = new ArrayList<YeiDataCommand>();

	/**
	 * Sensor data integration processing algorithm integration.
	 */
	private YeiBaseIntegration integration;

	/**
	 * True if gyro bias values should be recalculated on every update.
	 */
	public final boolean DO_ONGOING_CALIBRATION;

	public YeiDataTransform(SensorDataProvider sensor, YeiBaseIntegration integration) {
		super(sensor);
		Prefs prefs = null;

		String type = sensor.getId().type.toString();

		// With no integration given, the class named in the preferences is loaded by reflection
		// and built from sensor preferences. If that fails, an error is logged and an
		// IllegalStateException is thrown.
		if (integration == null) {
			String integrationClassName = PrefsRepository.getPrefs("General").get("default_yei_integration_class", null);
			String simpleClassName = integrationClassName.substring(integrationClassName.lastIndexOf('.') + 1);
			try {
				prefs = getSensorPrefs(type, simpleClassName);
				this.integration = (YeiBaseIntegration) Class.forName(integrationClassName).getConstructor(Prefs.class).newInstance(prefs);
				log.trace("changed integration version to: " + integrationClassName);
			} catch (Exception e) {
				log.error("could not set integration version: " + integrationClassName, e);
				throw new IllegalStateException("could not set integration version: " + integrationClassName, e);
			}
		} else {
			this.integration = integration;
		}
		// Ongoing calibration can only be on when the integration was built here, because only
		// then are prefs loaded.
		DO_ONGOING_CALIBRATION = prefs != null && prefs.getBoolean("try_gyro_recalibrations", false);

		CompCtrl.setBimSensorIface(this.integration);

		log.debug("created new YeiDataTransform instance");
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "Yei: " + this.integration.getClass().getSimpleName();
	}

	/**
	 * Uses given {@link ArrayList} with freshly collected {@link double[]}
	 * values for integration. Actually it filters integrated positions with
	 * {@link YeiDataTransform#posFilter}.
	 * 
	 * @param trackedData
	 *            freshly collected data
	 * 
	 * @return new {@link RawPosition} positions
	 */
	private List<RawPosition> integrateSamples(ArrayList<double[]> trackedData) {
		log.trace("start integrating " + trackedData.size() + " samples");

		// create unmodified copy
		ArrayList<double[]> samples = new ArrayList<double[]>(trackedData);

		// calibrate acceleration and gyro samples
		trackedData = this.integration.getCalibration().calib_int(trackedData);

		// add pressure and gps data to calibrated samples only (original
		// samples not needed any more)
		if (this.integration.needsPressureOrGPSData()) {
			// GPS and pressure values are written into the calibrated samples before integration
			// so the integration can use them. Otherwise they are attached as coordinates to the
			// filtered positions afterwards.
			this.addGPSAndPressureToSamples(trackedData);
		}

		List<RawPosition> result = this.integration.positionFromAcceleration(trackedData, samples);

		result = posFilter.filterPositions(result);

		// then add calculated coordinates if not done before
		if (!this.integration.needsPressureOrGPSData()) {
			// Coordinates come only from buffered commands, so if no GPS or pressure command
			// arrived, positions have none.
			if (commandsWithGPSorPressure.size() > 0)
				this.addGPSCoordinateToRawPositions(result);
		}
		return result;
	}

	/**
	 * Replaces samples with a magnetometer peak by the mean of their
	 * neighbouring samples.
	 * 
	 * TODO: simplify
	 */
	private void filterSensorPeaks() {

		if (this.samples.size() < 3)
			return;

		for (int i = 1; i < this.samples.size() - 1; i++) {
			double[] pastVals = this.samples.get(i - 1);
			double[] actualVals = this.samples.get(i);
			// A sample counts as a peak when any of the three magnetometer axes jumps by more than
			// MAG_FAULT against the previous sample; otherwise the loop continues with the next
			// index.
			if (Math.abs(actualVals[dataConfig.ACC_GYRO_MAG + 6] - pastVals[dataConfig.ACC_GYRO_MAG + 6]) > MAG_FAULT) {

			} else
				if (Math.abs(actualVals[dataConfig.ACC_GYRO_MAG + 7] - pastVals[dataConfig.ACC_GYRO_MAG + 7]) > MAG_FAULT) {

				} else
					if (Math.abs(actualVals[dataConfig.ACC_GYRO_MAG + 8] - pastVals[dataConfig.ACC_GYRO_MAG + 8]) > MAG_FAULT) {

					} else
						continue;

			double[] nextVals = this.samples.get(i + 1);
			// Index 0 is skipped, so the sample keeps its own timestamp while all other values
			// become the mean of both neighbours; the previous sample may already have been
			// smoothed itself.
			for (int x = 1; x < dataConfig.NUM_OF_DOUBLE_VALUES; x++) {
				this.samples.get(i)[x] = (pastVals[x] + nextVals[x]) / 2.0;
			}

		}

	}

	/**
	 * Stores given {@link Command}s in {@link YeiDataTransform#samples} and
	 * checks for sample counter reset. If counter has been reset the remaining
	 * (or unprocessed) {@link Command}s will be returned.
	 * 
	 * TODO: refactoring, method should only store samples
	 * 
	 * @param commands
	 *            newly collected samples
	 * @return remaining {@link Command}s after the reset of the sample counter
	 *         if necessary, else <code>null</code>
	 */
	private Command[] addAndConvertIncommingData(Command[] commands) {

		// store sample values in samples array
		for (int i = 0; i < commands.length; i++) {
			YeiDataCommand tmpC = (YeiDataCommand) commands[i];
			YeiDataConfig tmpDC = tmpC.getDataConfig();
			if (this.dataConfig == null) {
				// init data config for instance
				this.dataConfig = tmpDC;
			}
			// A reset on the first command is handled in place: the integration is reset and the
			// command is stored. A reset later in the array splits it, and the tail is returned
			// for a separate pass.
			boolean resettetSampleCounter = tmpC.isSampleCounterResetted();
			if (resettetSampleCounter && i != 0) {
				// Example: a reset at index 3 of 10 commands returns the 7 commands from index 3
				// on, including the one that caused the reset.
				int rCLength = commands.length - i;
				log.debug("sample counter has been reset, remaining commands in array: " + rCLength);
				Command[] remainingCommands = new Command[rCLength];
				System.arraycopy(commands, i, remainingCommands, 0, rCLength);
				return remainingCommands;
			} else {
				if (resettetSampleCounter) {
					log.debug("reset integration algorithm");
					this.integration.reset();
				}
				// The data array is stored as is, so later calibration or peak filtering changes
				// the command's own values.
				this.samples.add(tmpC.data);
				if (tmpC.hasGPS() || tmpC.hasPressure()) {
					this.commandsWithGPSorPressure.add(tmpC);
				}
			}
		}

		return null;

	}

	/**
	 * 
	 * Computes {@link RawPosition}s from current sensor samples, which are
	 * stored, in {@link YeiDataTransform#samples} after calling
	 * {@link YeiDataTransform#addAndConvertIncommingData(Command[])}.<br/>
	 * 
	 * In some cases a recursive call to computePositionsFromSensorData will be
	 * executed.
	 * 
	 * @param commands
	 *            newly collected samples
	 * 
	 * @return new {@link RawPosition}s
	 */
	@Override
	protected List<RawPosition> computePositionsFromSensorData(Command[] commands) {
		log.trace("enter computePositionsFromSensorData");

		// store samples from commands and convert them, samples will be stored
		// in YeiDataTransform#samples
		Command[] remainingCommands = this.addAndConvertIncommingData(commands);

		// init on first or on any-time re-initialization
		if (!this.integration.calibrationInitialized()) {

			// for every re-calibration for test filter
			this.filterSensorPeaks();

			this.integration.initCalibration(this.samples);
		}

		else {

			// recalculate the bias values from the current samples
			if (DO_ONGOING_CALIBRATION) {
				this.integration.getCalibration().calculateBiasValues(this.samples);
			}

		}

		List<RawPosition> result = new ArrayList<RawPosition>();

		if (this.integration.calibrationInitialized() && samples.size() > 0) {

			result = this.integrateSamples(this.samples);

			if (result.isEmpty()) {
				// This counts commands, not stored samples, and a recursive pass counts only its
				// own remainder.
				consecutivesamplesWithTooSmallMovement += commands.length;
				// The counter is cleared once the debug message is logged, so the message repeats
				// at most once every 500 idle commands.
				if (consecutivesamplesWithTooSmallMovement > SAMPLE_WITHOUT_MOVEMENT_DEBUG_THRESHOLD) {
					log.debug("movement to small, no new position available");
					consecutivesamplesWithTooSmallMovement = 0;
				}
			} else {
				consecutivesamplesWithTooSmallMovement = 0;
			}

		} else {
			log.debug("not yet initialized or no samples left after initialization");
		}

		// recursive call to computePositionsFromSensorData if sample counter
		// has been reset
		if (remainingCommands != null) {
			log.debug("recursive call to computePositionsFromSensorData(..) as one sample has resetted counter");
			// The remainder runs after this pass's integration, so positions from before the
			// counter reset come first in the result.
			result.addAll(this.computePositionsFromSensorData(remainingCommands));

		}

		// With no new position, the last forwarded position is sent again, its timestamp moved
		// forward by the wall-clock seconds since it was first forwarded. Example: 2500 ms later
		// the timestamp grows by 2.5.
		if (AT_LEAST_ONE_POSITION_PER_SAMPLE_PROCESSING) {

			if (result.size() > 0) {
				// Only the last position counts, and its wall-clock time becomes the base for
				// later repeats.
				this.lastForwardedPosition = result.get((result.size() - 1));
				this.lastForwardedPositionRealTime = System.currentTimeMillis();
			} else if (lastForwardedPosition != null) {

				double currentRealTime = System.currentTimeMillis();
				double realDiff = currentRealTime - this.lastForwardedPositionRealTime;

				// in sec
				realDiff = realDiff / 1000;

				// A new object is made so the timestamp shift does not change the position
				// forwarded earlier.
				RawPosition p = new RawPosition(this.lastForwardedPosition);

				// emulate some time changes
				p.timestamp = p.timestamp + realDiff;

				result.add(p);
			}
		}

		log.trace("leave computePositionsFromSensorData");
		return result;

	}

	/**
	 * Sets proper GPS, pressure and pressure altitude values if sampled
	 * 
	 * @param samples
	 *            the samples which are already modified by
	 *            {@link YeiBaseIntegration#getCalibration()#calib_int(samples)}
	 */
	private void addGPSAndPressureToSamples(List<double[]> samples) {

		int commandsIndex = 0;
		for (double[] sample : samples) {
			// Both availability flags start at zero, so a sample with no matching command shows no
			// GPS and no pressure.
			sample[17] = 0;
			sample[21] = 0;

			// index to continue from if no command matches this sample; all
			// commands before it lie in the past
			int commandsStartIndex = commandsIndex;
			boolean matched = false;
			while (commandsIndex < commandsWithGPSorPressure.size()) {
				YeiDataCommand c = this.commandsWithGPSorPressure.get(commandsIndex);

				// Timestamps are compared with exact double equality, so a command matches only a
				// sample with exactly the same time value.
				if (sample[0] == c.data[dataConfig.TIME]) { // GPS in the sample
					// time

					if (c.hasGPS()) {
						// Position values and the GPS flag are set only if this GPS field is not
						// 0xFF. The two values that follow are copied either way.
						if (c.data[dataConfig.GPS + 12] != 0xFF) { // GPS is valid
							sample[17] = 1;
							sample[18] = c.data[dataConfig.GPS + 3];
							sample[19] = c.data[dataConfig.GPS + 4];
						}
						sample[20] = c.data[dataConfig.GPS];
						sample[21] = c.data[dataConfig.GPS + 1];
					} else if (c.hasPressure()) {
						// barometric pressure
						sample[20] = c.data[dataConfig.PRESSURE];
						// available flag
						sample[21] = 1;
					}
					commandsIndex++;
					matched = true;
					break;

				} else if (sample[0] > c.data[dataConfig.TIME]) {
					// past measurement, skip it
					commandsIndex++;
					commandsStartIndex = commandsIndex;
				} else if (sample[0] < c.data[dataConfig.TIME]) {
					// This is a future measurement
					break;
				} else {
					commandsIndex++;
				}

			}
			if (!matched) {
				// With no match, the index falls back to the first command not older than this
				// sample, so the next sample can still use it.
				commandsIndex = commandsStartIndex;
			}
		}

		// no more needed commands
		this.commandsWithGPSorPressure.subList(0, commandsIndex).clear();

	}

	/**
	 * Checks if coordinates of given {@link RawPosition}s have been set else it adds the coordinate to them if available.
	 * 
	 * @param positions
	 *            {@link List} of {@link RawPosition}s from yei data
	 *            integration process
	 */
	private void addGPSCoordinateToRawPositions(List<RawPosition> positions) {

		int commandsIndex = 0;
		for (RawPosition pos : positions) {

			// index to continue from if no command matches this position; all
			// commands before it lie in the past
			int commandsStartIndex = commandsIndex;
			boolean matched = false;
			while (commandsIndex < this.commandsWithGPSorPressure.size()) {
				YeiDataCommand c = this.commandsWithGPSorPressure.get(commandsIndex);
				// This uses the same merge as addGPSAndPressureToSamples, but keyed on the
				// position timestamp.
				if (pos.timestamp == c.data[dataConfig.TIME]) { // Position in
					// sample

					if (c.hasGPS()) {
						GPS gps = new GPS();
						gps.initValues(c.data, dataConfig.GPS);
						pos.setCoordinate(gps.getCoordinate());
					} else if (c.hasPosition()) {
						pos.setCoordinate(Position.getCoordinate(c));
					}

					commandsIndex++;
					matched = true;
					break;
				}

				else if (pos.timestamp > c.data[dataConfig.TIME]) {
					// past measurement, skip it
					commandsIndex++;
					commandsStartIndex = commandsIndex;
				} else if (pos.timestamp < c.data[dataConfig.TIME]) {
					// This is a future measurement
					break;
				} else {
					commandsIndex++;
				}

			}
			if (!matched) {
				commandsIndex = commandsStartIndex;
			}
		}

		// no more needed commands
		this.commandsWithGPSorPressure.subList(0, commandsIndex).clear();
	}

	@Override
	public boolean isCalibrationFinished() {
		return this.integration.calibrationInitialized();
	}


}
