package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.message.MessageRepository;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sync.SyncManager;

import java.util.UUID;

/**
 * The Component Controller maintains a central component respository.
 */
public class CompCtrl {
	private Backend backend;
	private TrackRepository trackRepository;
    private PositionProducerManager posProducerManager;
    private BIMSensorInterface bimSensorIface;
    private SensorManager sensorManager;
    private LocalToWorldMapping mapping;
    private CadmsDB dataBase;
	private UUID uuid;
	private SyncManager syncManager;
    private MessageRepository messageRepository;
    private NetworkManager netManager;

	/**
	 * Eagerly created; reset() replaces it, so callers holding a getInstance() result keep the old
	 * instance.
	 */
	private static CompCtrl singleton = new CompCtrl();

	private CompCtrl() {
	}

	/**
	 * Returns the singleton instance of the component controller.
	 */
	public static CompCtrl getInstance() {
		// The returned instance is discarded by reset(); the static accessors always read the
		// current one.
		return singleton;
	}

    /**
     * Every accessor reads the current singleton and returns null until the matching setter has
     * run after the last reset().
     */
    public static BIMSensorInterface getBimSensorIface(){
        return singleton.bimSensorIface;
    }

    public static void setBimSensorIface(BIMSensorInterface bimSensorIface){
        singleton.bimSensorIface = bimSensorIface;
    }

    /**
	 * Returns the backend.
	 */
	public static Backend getBackend() {
		return singleton.backend;
	}

	/**
	 * Sets the backend.
	 * 
	 * @param backend
	 *            Backend.
	 */
	public static void setBackend(final Backend backend) {
		singleton.backend = backend;
	}

	/**
	 * Returns the track repository.
	 * 
	 * @return Track repository.
	 */
	public static TrackRepository getTrackRepository() {
		return singleton.trackRepository;
	}

	/**
	 * Sets the track repository.
	 * 
	 * @param trackRepository
	 *            Track repository.
	 */
	public static void setTrackRepository(final TrackRepository trackRepository) {
		singleton.trackRepository = trackRepository;
	}

	/**
	 * Sets the position servicemanager
	 * 
	 * @param pPosProducerManager
	 *            Position manager
	 */
	public static void setPosProducerManager(final PositionProducerManager pPosProducerManager) {
		singleton.posProducerManager = pPosProducerManager;
	}

	/**
	 * Returns the position servicemanager
	 * 
	 * @return pPosProducerManager
	 *            Position manager
	 */
	public static PositionProducerManager getPosProducerManager() {
		return singleton.posProducerManager;
	}

    public static SensorManager getSensorManager(){
        return singleton.sensorManager;
    }

    public static void setSensorManager(SensorManager sensorManager){
        singleton.sensorManager = sensorManager;
    }

    public static LocalToWorldMapping getMapping() {
        return singleton.mapping;
    }

    public static void setMapping(final LocalToWorldMapping mapping) {
        singleton.mapping = mapping;
    }

    public static CadmsDB getDataBase() {
        return singleton.dataBase;
    }

    /**
     * Sets the database.
     *
     * @param db
     */
    public static void setDataBase(final CadmsDB db) {
        singleton.dataBase = db;
    }


	/**
	 * Retrieves the id for this local runtime instance.
	 * 
	 * @return local id
	 */
	static public UUID getLocalId() {
		return singleton.uuid;
	}

    public static void setLocalId(final UUID localId) {
        singleton.uuid = localId;
    }

	public static void setSyncManager(final SyncManager syncManager) {
		singleton.syncManager = syncManager;
	}

	public static SyncManager getSyncManager() {
		return singleton.syncManager;
	}

    public static MessageRepository getMessageRepository() {
        return singleton.messageRepository;
    }

    /**
     * Sets the message repositoruy
     *
     * @param messageRepository
     */
    public static void setMessageRepository(final MessageRepository messageRepository) {
        singleton.messageRepository = messageRepository;
    }

    public static NetworkManager getNetworkManager(){
        return singleton.netManager;
    }

    public static void setNetworkManager(final NetworkManager netManager){
        singleton.netManager = netManager;
    }

	/**
	 * Resets all components.
	 */
	public static void reset() {
		if (singleton.backend != null) {
			singleton.backend.shutdown();
		}

		// All fields of the new instance start null, including the local id.
		singleton = new CompCtrl();
	}

	/**
	 * The millisecond to second conversion factor.
	 */
	public static final double MILLIS_IN_SECOND = 1e3;

	/**
	 * Converts a millisecond value to a second value.
	 * 
	 * @param millis
	 *            Millisecond value.
	 * @return Second value.
	 */
	public static final double millisToSec(final long millis) {
		// Example: 1500 ms gives 1.5 s.
		return ((double) millis) / MILLIS_IN_SECOND;
	}

	/**
	 * Converts a second value to a millisecond value.
	 * 
	 * @param sec
	 *            Second value.
	 * @return Millisecond value.
	 */
	public static final long secToMillis(final double sec) {
		// Truncates toward zero, e.g. 1.0009 s gives 1000 ms.
		return (long) (sec * MILLIS_IN_SECOND);
	}
}
