/*
 * Builds replay sources from a recorded samples file. A file filter picks the multi-sensor or
 * single-sensor reading path; either way one BlockingDataProviderProxy is created per sensor, a
 * type-specific parser feeds it, and all parsed TimedData go into one Player. When that player
 * finishes, a listener stops the replay sensors in the SensorManager. Results are only available
 * after the constructor returns, and the player stays null if the multi-sensor file cannot be
 * opened.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.AbstractParser;
import at.ixdavan.bauinf.io.GenericSampleParser;
import at.ixdavan.bauinf.io.MultiSensorSampleFileFilter;
import at.ixdavan.bauinf.io.NMEASampleParser;
import at.ixdavan.bauinf.io.SensorSampleContainer;
import at.ixdavan.bauinf.player.BlockingDataProviderProxy;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerAdapter;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.android.AndroidData;
import at.ixdavan.bauinf.sensor.barometer.BaroCommand;
import at.ixdavan.bauinf.sensor.lpms.LpmsSampleParser;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd;
import at.ixdavan.bauinf.sensor.microstrain.GetGStabilizedQuatsAndVects;
import at.ixdavan.bauinf.sensor.ublox.UbloxSampleParser;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.XsensSampleParser;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.yei.YeiSampleParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SamplePlayerInitializer {

	private static final Logger log = Logger.getLogger(SamplePlayerInitializer.class);

	/**
	 * Compared against the container's file time in milliseconds; GPS recordings older than this
	 * are read with the old NMEA layout.
	 */
	private static final long GPS_FILE_FORMAT_CHANGED = 1373328000000l; // 2013/7/9 00:00

	/* replayed provider instances */
	private List<SensorDataProvider> providers = new ArrayList<SensorDataProvider>();
	/**
	 * Left null when the multi-sensor file fails to open; SensorManager.initDataSamplesFile then
	 * discards this initializer.
	 */
	private Player player = null;

	public SamplePlayerInitializer(File samplesFile, SensorType type, SensorManager sensorManager) {
		/* determine file format */
		if (new MultiSensorSampleFileFilter().accept(samplesFile)) {
			initFromMultiSensorFile(samplesFile);
		} else {
			initFromOldFileFormat(samplesFile, type);
		}

		Player p = getPlayer();
		if (p != null) {
			// The providers field is read after initialisation, so the listener gets the list
			// assigned by the multi-sensor path rather than the initial empty one.
			p.addListener(new FinishedAction(sensorManager, p, providers));
		}
	}

	public List<SensorDataProvider> getProviders() {
		return providers;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * Single-sensor files carry no ids, so the one provider is registered as the given type with
	 * the fixed id "file".
	 */
	private void initFromOldFileFormat(File samplesFile, SensorType type) {
		SensorId id = new SensorId(type, "file");
		BlockingDataProviderProxy provider = new BlockingDataProviderProxy(id);
		providers.add(provider);

		/* create parser */
		TimedDataParser parser = getParser(type, provider);

		/* parse file */
		List<TimedData> sampleList = AbstractParser.load(samplesFile, parser);

		/* create & add player from new samples */
		player = new Player(sampleList);
	}

	private void initFromMultiSensorFile(File samplesFile) {
		try {
			SensorSampleContainer sampleFile = SensorSampleContainer.open(samplesFile, true);

			Map<SensorId, TimedDataParser> parsers = new HashMap<SensorId, TimedDataParser>();
			// Built locally and assigned to the field only after parsing succeeds, so on an
			// IOException the field keeps its initial empty list.
			List<SensorDataProvider> providers = new ArrayList<SensorDataProvider>();
			for (SensorId id : sampleFile.getSensors()) {
				/* derive new id for replay */
				SensorId replayId = new SensorId(id.type, "file_" + id.id);
				BlockingDataProviderProxy provider = new BlockingDataProviderProxy(replayId);
				providers.add(provider);

				/* create all the parsers */
				TimedDataParser parser;

				/* hack: changing NMEA file format */
				EnumSet<SensorType> nmeaSensors = EnumSet.of(SensorType.VILIV_GPS, SensorType.EKING_MI15_GPS,
						SensorType.GT750GPS);
				// Both conditions are needed: newer GPS files and all non-GPS types go through
				// getParser, which uses the new NMEA layout.
				if (sampleFile.getFileTime() < GPS_FILE_FORMAT_CHANGED && nmeaSensors.contains(replayId.type)) {
					/* old NMEA file format */
					parser = new NMEASampleParser(provider, true);
				} else {
					parser = getParser(replayId.type, provider);
				}
				/* parsers are keyed by the id stored in the file */
				parsers.put(id, parser);
			}

			/* read all the data */
			List<TimedData> sampleList = sampleFile.parse(parsers);

			/* add assigned providers and the player */
			this.providers = providers;
			this.player = new Player(sampleList);

		} catch (IOException e) {
			// The exception is logged rather than thrown, so callers detect the failure through a
			// null player.
			log.error("could not open sample file: " + samplesFile, e);
		}
	}

	/**
	 * Maps a sensor type to a parser writing into sink; DRM4000, NETWORK_POSITIONS and
	 * BELTAVIO_ISU_BLE have no case and yield null after logging an error.
	 */
	private TimedDataParser getParser(SensorType type, TimedDataConsumer sink) {
		TimedDataParser parser;
		switch (type) {
		case MICROSTRAIN:
			parser = new GenericSampleParser(new GetGStabilizedQuatsAndVects(), sink);
			break;
		case XSENS_MTI:
		case XSENS_MTG:
		case XSENS_MTI300:
			parser = new XsensSampleParser(sink);
			break;
		case YEI_3SPACE_BT:
			parser = new YeiSampleParser(sink);
			break;
		case LPMS_B_BT:
			parser = new LpmsSampleParser(sink);
			break;
		case XSENS_MTW:
			parser = new GenericSampleParser(new MTData(new DataConfig(DataConfig.MTW_CONFIG)), sink);
			break;
		case ANDROID:
			parser = new GenericSampleParser(new AndroidData(), sink);
			break;
		case GT750GPS:
		case VILIV_GPS:
		case EKING_MI15_GPS:
			// false selects the current NMEA layout; initFromMultiSensorFile passes true for
			// recordings older than GPS_FILE_FORMAT_CHANGED.
			parser = new NMEASampleParser(sink, false);
			break;
		case MEMSENSE:
			parser = new GenericSampleParser(new MemSenseWirelessIMUCmd(), sink);
			break;
		case MEMSENSE_W2:
			parser = new GenericSampleParser(new MemsenseW2IMUCmd(), sink);
			break;
		case BAROMETER:
			parser = new GenericSampleParser(new BaroCommand(), sink);
			break;
		case UBLOX_MAX7:
			parser = new UbloxSampleParser(sink);
			break;
		default:
			parser = null;
			log.error("unknown sensor: " + type);
		}
		return parser;
	}

	/**
	 * Tears down the replay sensors once their player reports it has finished.
	 */
	private static class FinishedAction extends PlayerAdapter {
		private static final Logger log = Logger.getLogger(FinishedAction.class);

		private final SensorManager sensorManager;
		private final Player player;
		private final List<SensorDataProvider> playerBasedProviders;

		public FinishedAction(SensorManager sensorManager, Player player, List<SensorDataProvider> playerDataProviders) {
			this.sensorManager = sensorManager;
			this.player = player;
			playerBasedProviders = playerDataProviders;
		}

		@Override
		public void finished(Player source) {
			// Identity comparison, so a finish event from any other player leaves these providers
			// running.
			if (player == source) {
				for (SensorDataProvider provider : playerBasedProviders) {
					// Removes the replay sensor from the manager and notifies its listeners before
					// the provider itself is stopped.
					sensorManager.stopSensor(provider.getId());
					provider.stop();
				}
			} else {
				log.debug("unknown player instance finished: " + source + " (known: " + player + ")");
			}
		}
	}
}
