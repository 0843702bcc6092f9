package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.LocalIdentifier;
import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.i14y.IPSValidatorFactory;
import at.ixdavan.bauinf.io.CADMSFileFilter;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.message.MessageRepository;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.LobsterTrackListener;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.position.TrackRepositoryListener;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sync.SyncManager;
import at.ixdavan.bauinf.utils.AssertOrException;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Initializes the application backend. This includes:
 *  
 * -creating the managers which other components can use for communication
 * -loading and globalizing the model
 * -connecting to the database 
 * -initialize synchronization and network communication
 * -setting up tracking
 *
 */
public class Backend {

	private static final Logger log = Logger.getLogger(Backend.class);

	public void init(File dbFile) {

		// Registers itself first so that the components created below can reach the backend
		// through CompCtrl.
		CompCtrl.setBackend(this);

		Prefs configuration = PrefsRepository.getPrefs("General");

		// init db
		CadmsDB db = initDatabase(dbFile);
		// The database may be null if initialisation failed; later steps check for this.
		CompCtrl.setDataBase(db);

		CompCtrl.setSensorManager(new SensorManager());
		
		// track and message repositories
		final TrackRepository trackRepo = new TrackRepository();
		CompCtrl.setTrackRepository(trackRepo);

		MessageRepository msgRepository = new MessageRepository();
		CompCtrl.setMessageRepository(msgRepository);		
		
		// sync manager
		final SyncManager syncManager = new SyncManager();
		// The sync manager receives every new message from the repository.
		msgRepository.addListener(syncManager);
		CompCtrl.setSyncManager(syncManager);
		trackRepo.addListener(new TrackRepositoryListener() {
			@Override
			public void trackAdded(PositionTrack track) {
				// Only the track of this device is handed to the sync manager.
				if (track.getDeviceId().equals(CompCtrl.getLocalId())) {
					syncManager.setLocalTrack(track, true);
				}
			}
		});
		
		// auto posting on lobster server
		if (configuration.getBoolean("lobster_http_post_active", false)) {
			LobsterTrackListener listener = new LobsterTrackListener();
			if (listener.isConfigurationValid()) {
				trackRepo.addListener(listener);
				log.info("activated lobster http position posting");
			} else {
				log.error("could activate lobster http position posting due to erroneous configuration");
			}
		}

		// network manager
		NetworkManager networkManager = new NetworkManager(CompCtrl.getSyncManager());
		CompCtrl.getSyncManager().setUpdateDistributor(networkManager);
		CompCtrl.setNetworkManager(networkManager);
		if (configuration.getBoolean("network_autostart", false)) {
			networkManager.startFromConfig();
		}

		// position producer manager
		CompCtrl.setPosProducerManager(new PositionProducerManager());
		
		// save track in database
		if (configuration.getBoolean("save_track_to_db", false) && CompCtrl.getDataBase() != null) {
			trackRepo.addListener(new TrackRepositoryListener() {
				@Override
				public void trackAdded(PositionTrack track) {
					
					// only live tracks are saved
					if (track.isLive()) {
						CompCtrl.getDataBase().savePositionTrack(track, false);
					}
				}
			});
		} else if (CompCtrl.getDataBase() == null) {
			log.error("cannot save track, database is null");
		}
	}
	
	public void init() {
		
		init(null);
	}

	public static CadmsDB initDatabase(File dbFile) {
		CadmsDB db = null;
		Prefs prefs = PrefsRepository.getPrefs("General");

		// Checked even when a file is given, because the local identifier is derived from this
		// directory.
		if (!prefs.isKeyAvailable("db_install_dir")) {
			throw new IllegalStateException("Database path not defined in config file");
		}

		if (dbFile == null) {
			if (!prefs.isKeyAvailable("db_file_name")) {
				prefs.put("db_file_name", "beltavio");
			}

			String dbPath = prefs.get("db_install_dir", "");
			String dbFileName = prefs.get("db_file_name", "");
			// With no name configured, this yields "beltavio.h2.db" in the install directory.
			dbFileName += ".h2.db";
			dbFile = new File(dbPath, dbFileName);
		}

		LocalIdentifier id = new LocalIdentifier(prefs.get("db_install_dir", ""));
		// The local id is set before opening the database, so it stays available even if that step
		// fails.
		CompCtrl.setLocalId(id.getIdentifier());

		try {
			db = CadmsDB.init(dbFile, id.getIdentifier());
		} catch (Exception e) {
			// Failure is only logged, and null is returned.
			log.fatal("creating database failed", e);
		}

		return db;
	}

	public void shutdown() {

		// Each step is wrapped on its own so that one failure does not stop the rest of the
		// shutdown.
		try {
			CompCtrl.getPosProducerManager().shutdown();
		} catch (Exception e1) {
			log.error("while shutting down: ", e1);
		}

		try {
			CompCtrl.getSensorManager().stopAll();
		} catch (Exception e1) {
			log.error("while shutting down: ", e1);
		}
		
		try {
			CompCtrl.getSyncManager().shutdown();
		} catch (Exception e1) {
			log.error("while shutting down: ", e1);
		}

		try {
			CompCtrl.getNetworkManager().shutdown();
		} catch (Exception e1) {
			log.error("while shutting down: ", e1);
		}

		try {
			CompCtrl.getDataBase().closeConnection();
		} catch (Exception e1) {
			log.error("while shutting down: ", e1);
		}
	}

	/**
	 * Loads a model either from an input stream or a file. Exactly one must be not null. Furthermore, it is assured
	 * that all models have the same coordinate mapping, by changing the coordinates to the mapping of the model globalized first.
	 * 
	 * @param stu2Input stream containing the model, or null
	 * @param stu2File file containing the model, or null
	 * @param acceptNotGlobalized if false an exception is thrown when the model is not globalized
	 * @return the loaded model
	 * @throws Exception thrown if something goes wrong while parsing the model
	 */
	public static Region loadModel(InputStream stu2Input, File stu2File, boolean acceptNotGlobalized)
			throws Exception {
		// Exactly one of the stream and the file must be given.
		AssertOrException.assertTrue((stu2Input == null) != (stu2File == null));

		// speedikon based files are rejected
		CADMSFileFilter filter = new CADMSFileFilter();
		// Only files are filtered; a stream is never rejected by this check.
		if (stu2File != null && filter.accept(stu2File)) {
			throw new IllegalArgumentException("speedikon based file format not supported anymore");

		} else {

			IPSValidator validator = IPSValidatorFactory.newValidator();

			Region model = null;

			if (stu2File != null) {
				model = IPSParser.parseFile(stu2File, validator);
			} else {
				model = IPSParser.parseFile(stu2Input, validator);
			}

			if (model.isGlobalized()) {
				// The first globalized model fixes the mapping, and later ones are converted to
				// it.
				if (CompCtrl.getMapping() == null) {
					CompCtrl.setMapping(model.getCoordMapping());
				} else {

					model.changeUsedCoordMapping(CompCtrl.getMapping());
				}
			} else if (!acceptNotGlobalized) {
				throw new RuntimeException("model is not globalized");
			}

			return model;
		}
	}
}
