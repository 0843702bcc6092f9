package at.ixdavan.bauinf.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Synchronization Client
 */
public class SynchronizationClient extends Thread {

	private static final Logger log = Logger
			.getLogger(SynchronizationClient.class);

	private CadmsDB db = null;

	private InetAddress inetAddress = null;

	/**
	 * The port of a SynchronizationServer that listens on its own, as TestSyncServer's does; the
	 * ConnectionController hands out its sync port with each connection instead.
	 */
	public static Integer DEFAULT_SERVER_PORT = 2972;

	private Integer socketPort = DEFAULT_SERVER_PORT;

	private Location startLocation = null;

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private static final int RECONNECTION_COUNT = 5;
	private static final int SLEEP_LENGTH = 1500;
	private static final int timeout_length = 5000;

	private SynchronizationStatus syncStatus = null;
	private Integer finishedObjects = 0;

	private boolean canceled = false;

	private int receivedCount = 0;
	private int sentCount = 0;

	private java.util.Date startDate = null;

	/**
	 * The classes that a synchronization peer sends: the containers, the stores, lists and database
	 * objects in them, and the Java classes that these hold.
	 */
	private static final Set<String> SYNCHRONIZATION_CLASSES = new HashSet<String>(Arrays.asList(
			"at.ixdavan.bauinf.db.SerializedObjectContainer", "at.ixdavan.bauinf.db.ConnectionServiceObject",
			"at.ixdavan.bauinf.db.IdentityStore", "at.ixdavan.bauinf.db.Identity",
			"at.ixdavan.bauinf.db.LocationStore", "at.ixdavan.bauinf.db.Location",
			"at.ixdavan.bauinf.db.SynchronizationObjectList", "at.ixdavan.bauinf.db.SynchronizationFileList",
			"at.ixdavan.bauinf.db.SynchronizationFileStore", "at.ixdavan.bauinf.db.PictureInfo",
			"at.ixdavan.bauinf.db.Picture", "at.ixdavan.bauinf.db.PictureFile", "at.ixdavan.bauinf.db.MapInfo",
			"at.ixdavan.bauinf.db.DbMap", "at.ixdavan.bauinf.db.MapFile", "at.ixdavan.bauinf.db.GeoInformation",
			"at.ixdavan.bauinf.db.GeoInformation$CoordinateInPixel",
			"at.ixdavan.bauinf.db.GeoInformation$PixelInPicture", "at.ixdavan.bauinf.db.TrackStore",
			"at.ixdavan.bauinf.db.Track", "at.ixdavan.bauinf.db.Position", "java.lang.Number", "java.lang.Integer",
			"java.lang.Double", "java.lang.Enum", "java.util.UUID", "java.util.Date", "java.util.ArrayList",
			"java.util.HashMap", "java.net.InetAddress", "java.net.Inet6Address", "[B"));

	/**
	 * Opens an object stream on network input that reads only the classes of the synchronization.
	 */
	static ObjectInputStream openObjectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
					ClassNotFoundException {
				if (!SYNCHRONIZATION_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not allowed in synchronization stream");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Constructor
	 * 
	 * @param db
	 * @param inetAddress
	 * @param socketPort
	 *            (if null, the default port is used)
	 * @param startLocation
	 * @param connectionId
	 * @param syncStatus
	 *            (if null, a new status is created)
	 */
	public SynchronizationClient(CadmsDB db, InetAddress inetAddress,
			Integer socketPort, Location startLocation, UUID connectionId,
			SynchronizationStatus syncStatus) {
		this.startDate = new java.util.Date();
		this.db = db;
		this.inetAddress = inetAddress;

		if (syncStatus == null) {
			this.syncStatus = new SynchronizationStatus();
		} else {
			this.syncStatus = syncStatus;
		}

		if (socketPort != null) {
			this.socketPort = socketPort;
		}
		this.startLocation = startLocation;
	}

	/**
	 * Constructor from a connection service object
	 * 
	 * @param db
	 * @param serviceObject
	 * @param location
	 * @param syncStatus
	 * @throws UnknownHostException
	 */
	public SynchronizationClient(CadmsDB db,
			ConnectionServiceObject serviceObject, Location location,
			SynchronizationStatus syncStatus) throws UnknownHostException {
		this(db, serviceObject.getIpAddress(), serviceObject.getPort(),
				location, serviceObject.getConnectionId(), syncStatus);
	}

	/**
	 * Constructor from a host name
	 * 
	 * @param db
	 * @param host
	 * @param location
	 * @throws UnknownHostException
	 */
	public SynchronizationClient(CadmsDB db, String host, Location location)
			throws UnknownHostException {
		this(db, InetAddress.getByName(host), null, location, null, null);
	}

	/**
	 * connect via socket
	 */
	private void startSocket() {
		try {
			this.socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(inetAddress,
					this.socketPort);
			this.socket.connect(address, 1000);
			this.socket.setSoTimeout(timeout_length);
			this.inputStream = new BufferedInputStream(
					this.socket.getInputStream());
			this.outputStream = new BufferedOutputStream(
					this.socket.getOutputStream());
		} catch (IOException e) {
			log.error("SynchronizationClient startSocket failed", e);
		}
	}

	/**
	 * disconnect from socket
	 */
	private void stopSocket() {
		try {
			this.outputStream.close();
			try {
				this.inputStream.close();
			} catch (IOException e) {
			}
			this.inputStream = null;
			this.outputStream = null;
			this.socket.shutdownInput();
			this.socket.shutdownOutput();
			this.socket.close();
		} catch (Exception e) {
			log.error("SynchronizationClient stopSocket failed", e);
		}
	}

	/**
	 * receive incoming Serialized Object and acknowledge it
	 * 
	 * @return the received container
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private SerializedObjectContainer receive() throws Exception {
		ObjectInputStream inputStream = openObjectInputStream(this.inputStream);
		SerializedObjectContainer container = (SerializedObjectContainer) inputStream
				.readObject();
		sendAcknowledge(container.getContainerId());

		this.receivedCount++;
		this.syncStatus.setReceivedMsgs(this.receivedCount);

		return container;
	}

	/**
	 * Retry receiving incoming Serialized Object
	 * 
	 * @return the received object, or null if all retries failed
	 */
	@SuppressWarnings("rawtypes")
	private Object receiveObject() {
		Object result = null;
		boolean again = true;
		int retryCount = 0;

		while (again) {
			if (retryCount < RECONNECTION_COUNT) {
				try {
					SerializedObjectContainer container = receive();
					result = container.getObject();

					again = false;
					retryCount = 0;
				} catch (Exception e) {
					retryCount++;
					log.error("SynchronizationClient receiveObject failed", e);
					stopSocket();
					startSocket();
				}
			} else {
				again = false;
			}
			if (retryCount > 0 && retryCount < RECONNECTION_COUNT) {
				// sleep thread for short time
				try {
					Thread.sleep(SLEEP_LENGTH);
				} catch (InterruptedException e) {
					log.error(
							"SynchronizationClient Thread.sleep() failed", e);
				}
			}

			if (this.canceled) {
				again = false;
			}
		}
		log.debug("Sync Client receiveObject() end");
		return result;
	}

	/**
	 * waits for the other side to receive the object successfully
	 * 
	 * @return the acknowledged container id
	 */
	@SuppressWarnings("rawtypes")
	private UUID receiveAcknowledge() {
		SerializedObjectContainer container;
		this.receivedCount++;
		UUID uuid;
		try {
			container = (SerializedObjectContainer) openObjectInputStream(
					this.inputStream).readObject();
			uuid = (UUID) container.getObject();
			this.syncStatus.setReceivedMsgs(this.receivedCount);
		} catch (Exception e) {
			// generate a fake UUID
			uuid = UUID.randomUUID();
			log.error("SynchronizationClient receiveAcknowledge failed", e);
		}
		return uuid;
	}

	/**
	 * sends a acknowledge
	 * 
	 * @param uuid
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	private void sendAcknowledge(UUID uuid) throws IOException {
		SerializedObjectContainer container = new SerializedObjectContainer(
				"ack", uuid);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				this.outputStream);
		objectOutputStream.writeObject(container);
		objectOutputStream.flush();

		this.sentCount++;
		this.syncStatus.setSentMsgs(this.sentCount);
	}

	/**
	 * Send a Serialized Object until successfully
	 * 
	 * @param object
	 * @param type
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	private void send(Object object, String type) throws IOException {
		boolean again = true;
		int retryCount = 0;

		while (again) {
			if (retryCount < RECONNECTION_COUNT) {
				try {
					SerializedObjectContainer container = new SerializedObjectContainer(
							type, object);
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(
							this.outputStream);

					objectOutputStream.writeObject(container);
					objectOutputStream.flush();

					// now wait for acknowledge
					UUID acknowledgeId = receiveAcknowledge();

					if (container.getContainerId().equals(acknowledgeId)) {
						again = false;
						retryCount = 0;
					} else {
						// it seems that the acknowledge didnt arrive correctly
						// => try next round
						retryCount++;
					}
				} catch (Exception e) {
					retryCount++;

					log.error("SynchronizationClient sending failed", e);

					// sleep thread for short time
					try {
						Thread.sleep(SLEEP_LENGTH);
					} catch (InterruptedException e1) {
						log.error(
								"SynchronizationClient Thread.sleep() failed",
								e1);
					}
					startSocket();
				}
			} else {
				throw new IOException("SynchronizationClient sending of "
						+ type + " was not acknowledged");
			}
			if (this.canceled) {
				again = false;
			}
		}

		this.sentCount++;
		this.syncStatus.setSentMsgs(this.sentCount);
	}

	@Override
	public void run() {
		startSocket();

		try {
			if (this.startLocation != null) {
				synchronizeIdentities();
				LocationStore locationStore;

				// check if we sync WHOLE SYSTEM (all Locations)
				if (this.startLocation.getId() == null) {
					locationStore = db.getLocationsAll();
					locationStore.setCompleteSynchronization();
				} else {
					locationStore = db
							.getLocationWithSubLocations(this.startLocation);
				}

				// send location list to master and get the SynchronizationList
				SynchronizationObjectList startQueryList = startQuery(locationStore);

				SynchronizationObjectList masterQueryList = mergeQueryObject(startQueryList);

				// now get what's missing
				while (masterQueryList.getSizeOfAllObjects() > startQueryList
						.getSizeOfAllObjects() && !this.canceled) {
					startQueryList = continueQuery(masterQueryList);
					masterQueryList = mergeQueryObject(startQueryList);
				}

				// no media objects received, fall back to the local ones
				if (masterQueryList.getSizeOfAllObjects() == 0) {
					masterQueryList = getLocalQueryObject(this.startLocation);
				}

				TrackStore missingTracks = new TrackStore();
				for (Track track : startQueryList.getTracks()) {
					missingTracks.addTrack(track);
				}

				runSynchronization(masterQueryList, missingTracks);

				if (this.canceled) {
					// we need to rollback because we were in a transaction
					this.db.rollback();
					send(new Integer("-1"), "Integer");
				}
			}

			send(new Integer("0"), "Integer");
			this.db.commit();
			this.db = null;
		} catch (Exception e) {
			this.db.rollback();
			log.error(
					"SynchronizationClient run() failed: " + this.startDate, e);
		}

		stopSocket();

		this.syncStatus.cancel(true);

		log.info("Sync Client finished: " + this.startDate);
	}

	/**
	 * This method is necessary to get the Files of the PictureInfo / MapInfo
	 * 
	 * @param object
	 * @param type
	 * @return false if an Integer 0 or -1 ends the transfer, true otherwise
	 * @throws Exception
	 */
	private boolean objectHandling(Object object, String type) throws Exception {
		if (type.equals("SynchronizationFileListQueryPicture")) {
			PictureInfo pictureInfo = (PictureInfo) object;
			send(this.db.getFileListOfPictureOrMap(pictureInfo, null),
					"SynchronizationFileList");
		}
		if (type.equals("SynchronizationFileListQueryMap")) {
			MapInfo mapInfo = (MapInfo) object;
			send(this.db.getFileListOfPictureOrMap(null, mapInfo),
					"SynchronizationFileList");
		}
		if (type.equals("SynchronizationFileListMissingFiles")) {
			SynchronizationFileList fileList = (SynchronizationFileList) object;
			send(getMissingFiles(fileList), "SynchronizationFileSore");
		}
		if (type.equals("SynchronizationFileSore")) {
			SynchronizationFileStore pictureFiles = (SynchronizationFileStore) object;
			saveFileStore(pictureFiles);

			send(new String("fileSavedOk"), "String");
		}
		if (type.equals("Integer")) {
			Integer minusOneIsError = (Integer) object;
			if (minusOneIsError == 0 || minusOneIsError == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Send list of Locations to Sync Master and get back the SynchronizationList
	 * 
	 * @param locationStore
	 * @return the received list, or null if sending failed
	 * @throws Exception
	 */
	private SynchronizationObjectList startQuery(LocationStore locationStore)
			throws Exception {
		try {
			send(locationStore, "LocationStore");

			// wait for list
			SynchronizationObjectList list = (SynchronizationObjectList) receiveObject();
			return list;
		} catch (IOException e) {
			log.error("SynchronizationClient startQuery failed", e);
		}
		return null;
	}

	/**
	 * Sends the mergedCollection of this run to the master an receives the
	 * collection of the next step
	 * 
	 * @param masterList
	 * @return the received list, or null if sending failed
	 * @throws Exception
	 */
	private SynchronizationObjectList continueQuery(
			SynchronizationObjectList masterList) throws Exception {
		try {
			send(masterList, "SynchronizationCollection");

			// wait for list
			SynchronizationObjectList list = (SynchronizationObjectList) receiveObject();
			return list;
		} catch (IOException e) {
			log.error("SynchronizationClient continueQuery failed", e);
		}
		return null;
	}

	/**
	 * Merging step 1: Adds missing picture infos and missing map infos
	 * 
	 * @param receivedList
	 * @return the extended list
	 */
	private SynchronizationObjectList mergeQueryObject(
			SynchronizationObjectList receivedList) {
		// adjust picture list
		for (PictureInfo pictureInfo : receivedList.getPictureInfoAll()) {
			Location location = this.db.getLocationOfPicture(pictureInfo
					.getCreatedTimestamp());
			for (PictureInfo piAll : location.getPicturesAll()) {
				receivedList.addPictureInfo(piAll);
			}
		}

		// adjust map list
		for (MapInfo mapInfo : receivedList.getMapInfoAll()) {
			Location location = this.db.getLocationOfMap(mapInfo
					.getCreatedTimestamp());
			for (MapInfo miAll : location.getMapsAll()) {
				receivedList.addMapInfo(miAll);
			}
		}
		return receivedList;
	}

	private SynchronizationObjectList getLocalQueryObject(Location startLocation)
			throws SQLException {
		SynchronizationObjectList list = new SynchronizationObjectList();

		for (PictureInfo pictureInfo : this.db.getPictureInfosForLocation(
				startLocation.getId(), true)) {
			list.addPictureInfo(pictureInfo);
		}

		for (MapInfo mapInfo : this.db
				.getMapInfosForLocation(startLocation.getId(), true)) {
			list.addMapInfo(mapInfo);
		}

		return list;
	}

	/**
	 * Synchronize Identities
	 */
	private void synchronizeIdentities() throws Exception {
		IdentityStore ourStore = db.getIdentitiesAll();
		send(ourStore, "IdentityStore");

		IdentityStore serverStore = (IdentityStore) receiveObject();
		for (Map.Entry<java.util.UUID, Identity> idEntry : serverStore
				.getIdentitiesComplete().entrySet()) {
			if (this.db.getIdentity(idEntry.getValue().getId()) == null) {
				// insert new Identity
				db.setNewIdentity(idEntry.getValue());
			} else {
				// update existing identity
				db.updateIdentity(idEntry.getValue());
			}
		}
	}

	private void runSynchronization(SynchronizationObjectList masterList,
			TrackStore missingTracks) throws Exception {

		this.syncStatus.setNumberOfObjects(masterList.getSizeOfAllObjects());

		// synchronize locations
		synchronizeLocation(masterList.getLocations());

		// synchronize pictures
		for (PictureInfo pic : masterList.getPictureInfoAll()) {
			if (this.syncStatus.isCanceled()) {
				this.canceled = true;
				return;
			}
			PictureInfo tmpPic = this.db.getPictureInfo(pic
					.getCreatedTimestamp());
			synchronizePicture(tmpPic, pic);

			this.finishedObjects++;
			this.syncStatus.setFinishedObjects(this.finishedObjects);
		}

		// synchronize maps
		for (MapInfo map : masterList.getMapInfoAll()) {
			if (this.syncStatus.isCanceled()) {
				this.canceled = true;
				return;
			}

			MapInfo tmpMap = this.db.getMapInfo(map.getCreatedTimestamp());
			synchronizeMap(tmpMap, map);

			this.finishedObjects++;
			this.syncStatus.setFinishedObjects(this.finishedObjects);
		}

		// Synchronize Tracks
		TrackStore ourTracks = this.db.getTracks();
		sendTracks(getMissingTracks(ourTracks, missingTracks));
		getTracks(getMissingTracks(missingTracks, ourTracks));

		this.syncStatus.setFinished(true);
	}

	/**
	 * synchronize one picture info
	 * 
	 * @param localPic
	 * @param pic
	 * @throws Exception
	 */
	private void synchronizePicture(PictureInfo localPic, PictureInfo pic)
			throws Exception {
		// Deleted
		if ((pic.isDeleted() && !localPic.isDeleted() || !pic.isDeleted()
				&& localPic.isDeleted())
				&& pic.getModifiedTimestamp().getTime() > localPic
						.getModifiedTimestamp().getTime() && pic.isDeleted()
				|| localPic.getModifiedTimestamp().getTime() > pic
						.getModifiedTimestamp().getTime()
				&& localPic.isDeleted()) {
			this.db.deletePicture(localPic);
			if (localPic.isDeleted()) {
				send(localPic, "PictureInfo");
			} else {
				send(pic, "PictureInfo");
			}
			// receive the sent object
			// NOT used here
			receiveObject();
			// Not Deleted
		} else if (!pic.isDeleted() || !localPic.isDeleted()) {
			// protect identity, unsynchronized and outdated content

			PictureInfo chosenOne;
			if (localPic.isDeleted() || localPic.getCreatedTimestamp().getTime() == 0) {
				// protect identity
				chosenOne = pic;
			} else {
				chosenOne = localPic;
			}

			boolean saveNeeded = true;

			if (localPic.getCreatedTimestamp().equals(new java.util.Date(0))
					&& !pic.getCreatedTimestamp().equals(
							new java.util.Date(0))) {
				// protect unsynchronized
				saveNeeded = false;
			}

			if (!localPic.getCreatedTimestamp().equals(new java.util.Date(0))
					&& saveNeeded) {
				send(this.db.getFileListOfPictureOrMap(chosenOne, null),
						"SynchronizationFileList");
				sendMissingFiles((SynchronizationFileList) receiveObject());
			}

			send(chosenOne, "PictureInfo");

			PictureInfo serverPic = (PictureInfo) receiveObject();
			send(chosenOne, "SynchronizationFileListQueryPicture");
			// add it to our filelist!
			SynchronizationFileList fileList = (SynchronizationFileList) receiveObject();
			SynchronizationFileList missingFiles = getMissingFileList(fileList);
			send(missingFiles, "SynchronizationFileListMissingFiles");
			// add files only if we dont have them
			receiveAndStoreFromFileList();

			// locations have to be set first
			synchronizeLocation(serverPic.getLocationList());
			saveReceivedPicture(serverPic);
		}
	}

	/**
	 * synchronize one map info
	 * 
	 * @param localMap
	 * @param map
	 * @throws Exception
	 */
	private void synchronizeMap(MapInfo localMap, MapInfo map) throws Exception {
		// Deleted
		if ((map.isDeleted() && !localMap.isDeleted() || !map.isDeleted()
				&& localMap.isDeleted())
				&& map.getModifiedTimestamp().getTime() > localMap
						.getModifiedTimestamp().getTime() && map.isDeleted()
				|| localMap.getModifiedTimestamp().getTime() > map
						.getModifiedTimestamp().getTime()
				&& localMap.isDeleted()) {
			this.db.deleteMap(localMap);
			if (localMap.isDeleted()) {
				send(localMap, "MapInfo");
			} else {
				send(map, "MapInfo");
			}
			// receive the sent object
			// NOT used here
			receiveObject();
			// Not Deleted
		} else if (!map.isDeleted() || !localMap.isDeleted()) {

			// protect identity, unsynchronized and outdated content

			MapInfo chosenMap;
			if (localMap.isDeleted() || localMap.getCreatedTimestamp().getTime() == 0) {
				// protect identity
				chosenMap = map;
			} else {
				chosenMap = localMap;
			}

			boolean saveNeeded = true;

			if (localMap.getCreatedTimestamp().equals(new java.util.Date(0))
					&& !map.getCreatedTimestamp().equals(
							new java.util.Date(0))) {
				// protect unsynchronized
				saveNeeded = false;
			}

			if (!localMap.getCreatedTimestamp().equals(new java.util.Date(0))
					&& saveNeeded) {
				send(this.db.getFileListOfPictureOrMap(null, chosenMap),
						"SynchronizationFileList");
				sendMissingFiles((SynchronizationFileList) receiveObject());
			}

			send(chosenMap, "MapInfo");

			MapInfo serverMap = (MapInfo) receiveObject();

			send(chosenMap, "SynchronizationFileListQueryMap");
			// add it to our filelist!
			SynchronizationFileList fileList = (SynchronizationFileList) receiveObject();
			SynchronizationFileList missingFiles = getMissingFileList(fileList);
			send(missingFiles, "SynchronizationFileListMissingFiles");
			// add files only if we dont have them
			receiveAndStoreFromFileList();

			// locations have to be set first
			synchronizeLocation(serverMap.getLocationList());
			saveReceivedMap(serverMap);
		}
	}

	/**
	 * Receive Files from List and save them to Database
	 */
	private void receiveAndStoreFromFileList() {
		boolean again = true;

		while (again) {
			try {
				@SuppressWarnings("rawtypes")
				SerializedObjectContainer container = receive();
				String type = container.getType();
				Object object = container.getObject();

				// handle all objects until an Integer 0 or -1 ends the loop
				again = objectHandling(object, type);

			} catch (Exception ex) {
				ex.printStackTrace();
				again = false;
			}
		}
	}

	/**
	 * crawl and compare files of list if we have them
	 * 
	 * @param list
	 * @return the files we don't have
	 */
	private SynchronizationFileList getMissingFileList(
			SynchronizationFileList list) {
		SynchronizationFileList miList = new SynchronizationFileList();
		for (String ppic : list.getPictureFilesAll()) {
			if (!db.existsPictureFile(ppic)) {
				miList.addPictureFile(ppic);
			}
		}
		for (String pmap : list.getMapFilesAll()) {
			if (!db.existsMapFile(pmap)) {
				miList.addMapFile(pmap);
			}
		}
		return miList;
	}

	/**
	 * Merge and save the received PictureInfo with all references
	 * 
	 * @param slavePic
	 * @throws Exception
	 */
	private void saveReceivedPicture(PictureInfo slavePic) throws Exception {
		// save/update locations
		synchronizeLocation(slavePic.getLocationList());
		// merge the pictureInfo and save profile changes
		PictureInfo masterPic = this.db.getPictureInfo(slavePic
				.getCreatedTimestamp());
		// merge here the Picture
		SynchronizedPicture sPic = new SynchronizedPicture(masterPic, slavePic);

		// get merged pictureInfo
		PictureInfo pic = sPic.getSynchronizedPicture();
		// write merged pictures to DB if there are some
		if (sPic.getMergedCountSummary() > 0) {
			// we have to save the merged picture
			saveMergedPicture(pic);
		}

		this.db.updatePictureVersionNumbers(pic);
	}

	/**
	 * Merge and save the received MapInfo with all references
	 * 
	 * @param slaveMap
	 * @throws Exception
	 */
	private void saveReceivedMap(MapInfo slaveMap) throws Exception {
		// save/update locations
		synchronizeLocation(slaveMap.getLocationList());
		// merge the mapInfo and save profile changes
		MapInfo masterMap = this.db.getMapInfo(slaveMap.getCreatedTimestamp());
		// merge here the Map
		SynchronizedMap sMap = new SynchronizedMap(masterMap, slaveMap);

		// get merged mapInfo
		MapInfo map = sMap.getSynchronizedMap();

		// write merged maps to DB
		if (sMap.getMergedCountSummary() > 0) {
			// we have to save the merged map
			saveMergedMap(map);
		}
		this.db.updateMapVersionNumbers(map);
	}

	/**
	 * Save all new version changes of map to DB
	 * 
	 * @param map
	 * @throws Exception
	 */
	private void saveMergedMap(MapInfo map) throws Exception {
		if (!(map.getCreatedTimestamp().equals(new java.util.Date(0)))) {
			this.db.setSyncedMap(map);
		}
	}

	/**
	 * Save all new version changes of picture to DB
	 * 
	 * @param pic
	 * @throws Exception
	 */
	private void saveMergedPicture(PictureInfo pic) throws Exception {
		if (!(pic.getCreatedTimestamp().equals(new java.util.Date(0)))) {
			this.db.setSyncedPicture(pic);
		}
	}

	/**
	 * Save all new version files to DB
	 * 
	 * @param files
	 * @throws Exception
	 */
	private void saveFileStore(SynchronizationFileStore files) throws Exception {
		for (PictureFile pf : files.getPictureFilesAll()) {
			db.setSyncPictureFile(pf);
		}
		for (MapFile mf : files.getMapFilesAll()) {
			db.setSyncMapFile(mf);
		}
	}

	/**
	 * Get the missing file store - fetch the files from DB
	 * 
	 * @param list
	 * @return the store with the requested files
	 */
	private SynchronizationFileStore getMissingFiles(
			SynchronizationFileList list) {
		SynchronizationFileStore store = new SynchronizationFileStore();
		for (String ppic : list.getPictureFilesAll()) {
			byte[] file = this.db
					.getPictureFile(this.db.getPictureFileId(ppic).intValue());
			store.addPictureFile(new PictureFile(file));
		}
		for (String pmap : list.getMapFilesAll()) {
			byte[] file = this.db.getMapFile(this.db.getMapFileId(pmap)
					.intValue());
			store.addMapFile(new MapFile(file));
		}
		return store;
	}

	/**
	 * send the listed files one by one
	 * 
	 * @param list
	 */
	private void sendMissingFiles(SynchronizationFileList list) {
		for (String ppic : list.getPictureFilesAll()) {
			SynchronizationFileStore pictureFiles = new SynchronizationFileStore();
			byte[] file = db
					.getPictureFile(db.getPictureFileId(ppic).intValue());
			pictureFiles.addPictureFile(new PictureFile(file));
			try {
				send(pictureFiles, "SynchronizationFileSore");
				// wait for ok
				// NOT used here
				receiveObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (String pmap : list.getMapFilesAll()) {
			SynchronizationFileStore mapFiles = new SynchronizationFileStore();
			byte[] file = db.getMapFile(db.getMapFileId(pmap).intValue());
			mapFiles.addMapFile(new MapFile(file));
			try {
				send(mapFiles, "SynchronizationFileSore");
				// wait for ok
				// NOT used here
				receiveObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void synchronizeLocation(Location location) throws Exception {
		// get location from our device
		Location localLocation = this.db.getLocation(null, true,
				location.getCreatedTimestamp());

		if (localLocation == null && location != null) {
			// insert new location
			db.insertLocationIntoDatabase(location);
		} else if (localLocation != null && location != null
				&& localLocation.getModifiedTimestamp().before(
						location.getModifiedTimestamp())) {
			// update existing location if newer
			db.saveLocation(location, true);
		}
	}

	private void synchronizeLocationParents(Location location) throws Exception {
		this.db.setLocationParentsSync(location);
	}

	private void synchronizeLocation(ArrayList<Location> locationList)
			throws Exception {
		for (Location loc : locationList) {
			synchronizeLocation(loc);
		}
		for (Location loc : locationList) {
			synchronizeLocationParents(loc);
		}
	}

	private void sendTracks(TrackStore store) throws Exception {
		send(store, "TrackStoreSend");
		receiveObject();
	}

	private void getTracks(TrackStore trackStore) throws Exception {
		send(trackStore, "TrackStoreGet");
		trackStore = (TrackStore) receiveObject();
		for (Track track : trackStore.getTracks()) {
			this.db.setTrack(track);
		}
	}

	private TrackStore getMissingTracks(TrackStore store1, TrackStore store2) {
		TrackStore store3 = new TrackStore();
		for (Track track1 : store1.getTracks()) {
			boolean add = true;
			for (Track track2 : store2.getTracks()) {
				if (track1.getCreatedFrom().equals(track2.getCreatedFrom())
						&& track1.getTrackTimeStamp().equals(
								track2.getTrackTimeStamp())) {
					add = false;
				}
			}
			if (add) {
				store3.addTrack(track1);
			}
		}
		return store3;
	}

}
