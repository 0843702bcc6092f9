/*
 * Serves one synchronization session on its own thread. It accepts a client from the given server
 * socket, reads serialized containers and dispatches each by its type string in objectHandling. It
 * writes the answer back and commits the database when the client ends the session. Every message
 * is a SerializedObjectContainer in its own object stream, and the receiver answers with an "ack"
 * container echoing its id: receive sends that ack, and send waits for it. The shared controller's
 * flag marks a session in progress, and run does nothing while it is already set; failures restart
 * the connection and are retried up to RECONNECTION_COUNT times.
 */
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
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SynchronizationServer extends Thread {

	/**
	 * Milliseconds to wait between retry attempts.
	 */
	private final static int SLEEP_LENGTH = 1000;
	/**
	 * Consecutive failures allowed before a receive, a send or the whole session loop gives up.
	 */
	private final static int RECONNECTION_COUNT = 5;
	/**
	 * Milliseconds, used both as the accept timeout and as the read timeout of the accepted
	 * socket, so a silent peer makes a read throw instead of blocking.
	 */
	private final static int READ_TIMEOUT = 5000;
	/**
	 * Besides java.*, only classes under this prefix may be deserialized.
	 */
	private final static String APPLICATION_PACKAGE_PREFIX = "at.ixdavan.bauinf.";
	private static final Logger log = Logger.getLogger(SynchronizationServer.class);
	private CadmsDB db = null;
	private Socket socket = null;
	private ServerSocket serverSocket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private int receivedCount = 0;
	private int sentCount = 0;
	/**
	 * Drives the loop in run and is cleared when objectHandling returns false or the failure limit
	 * is hit; once false it also stops send from retrying.
	 */
	private boolean running = true;
	private Date startDate = null;
	private ConnectionController controller = null;

	public SynchronizationServer(CadmsDB db, ServerSocket localSocket,
			ConnectionController controller) {
		this.startDate = new Date();
		this.db = db;
		this.controller = controller;
		this.serverSocket = localSocket;
	}

	/**
	 * Without a running ConnectionController, an unstarted one of its own keeps the
	 * synchronization-in-progress flag.
	 */
	public SynchronizationServer(CadmsDB db, ServerSocket localSocket) {
		this(db, localSocket, new ConnectionController(db));
	}

	private void setSynchronizationInProgress(boolean synchronizationInProgress) {
		controller.setSynchronizationInProgress(synchronizationInProgress);
	}

	/**
	 * Waits up to READ_TIMEOUT for a client. A timeout or other IOException is only logged: socket
	 * and streams keep their previous values and the in-progress flag stays unset.
	 */
	private void startSocket() {
		try {
			serverSocket.setSoTimeout(READ_TIMEOUT);
			socket = serverSocket.accept();
			socket.setSoTimeout(READ_TIMEOUT);
			inputStream = new BufferedInputStream(socket.getInputStream());
			outputStream = new BufferedOutputStream(socket.getOutputStream());
			// Set only after a client was accepted and both streams were wrapped.
			setSynchronizationInProgress(true);
		} catch (IOException e) {
			log.error("SynchronizationServer startSocket failed", e);
		}
	}

	/**
	 * Called before every reconnect and once at the end of run. The output stream is closed first
	 * so its buffered bytes are flushed, and a failing input close is ignored so the socket is
	 * still shut down.
	 */
	private void stopSocket() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
			// Closing a socket stream closes the socket too, so the isClosed check keeps the
			// shutdown calls off a closed socket.
			if (socket != null && !socket.isClosed()) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}
			socket = null;
			// A running ConnectionController hands its socket to every synchronization and closes
			// it itself, so only a socket no running controller holds is closed here.
			if (!running && serverSocket != null && !controller.isAlive()) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			log.error("SynchronizationServer stopSocket failed", e);
		}
	}

	/**
	 * Accepts plain class names and array descriptors. Leading '[' dimensions are stripped, and a
	 * single remaining character is a primitive element type and passes. An "L...;" element is
	 * unwrapped before the prefix test. Example: "[[Ljava.util.Date;" becomes "java.util.Date" and
	 * passes, and "[I" becomes "I" and passes. An element type outside both prefixes throws
	 * InvalidClassException out of readObject.
	 */
	private static void checkStreamClassName(String name) throws InvalidClassException {
		String className = name;
		if (className.startsWith("[")) {
			while (className.startsWith("[")) {
				className = className.substring(1);
			}
			if (className.length() == 1) {
				return;
			}
			if (className.startsWith("L") && className.endsWith(";")) {
				className = className.substring(1, className.length() - 1);
			}
		}
		if (!className.startsWith("java.") && !className.startsWith(APPLICATION_PACKAGE_PREFIX)) {
			throw new InvalidClassException(name, "class not allowed in synchronization stream");
		}
	}

	/**
	 * Checks ordinary class descriptors and every interface of a dynamic proxy before the default
	 * resolution looks the class up.
	 */
	private ObjectInputStream openObjectInputStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
					ClassNotFoundException {
				checkStreamClassName(desc.getName());
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
					ClassNotFoundException {
				for (String interfaceName : interfaces) {
					checkStreamClassName(interfaceName);
				}
				return super.resolveProxyClass(interfaces);
			}
		};
	}

	/**
	 * A new ObjectInputStream is opened per message, matching send, which writes each container
	 * with a fresh ObjectOutputStream and so a new stream header. The ack goes out before the
	 * container is returned, which ends the peer's wait.
	 */
	private SerializedObjectContainer receive() throws Exception {
		receivedCount++;
		InputStream is = inputStream;
		ObjectInputStream obsi = openObjectInputStream(is);
		SerializedObjectContainer objCon = (SerializedObjectContainer) obsi.readObject();
		sendAcknowledge(objCon.getContainerId());
		return objCon;
	}

	/**
	 * Retries receive, dropping and re-accepting the connection after each failure and sleeping
	 * SLEEP_LENGTH between attempts. Trace: failures 1 to 4 each sleep, the fifth skips the sleep,
	 * and the next pass ends the loop, so null comes back after five failed reads.
	 */
	private Object receiveObject() {
		Object result = null;
		boolean retry = true;
		int failCount = 0;
		while (retry) {
			if (failCount < RECONNECTION_COUNT) {
				try {
					result = receive().getObject();
					retry = false;
					failCount = 0;
				} catch (Exception e) {
					failCount++;
					log.error("SynchronizationServer receiveObject failed", e);
					stopSocket();
					startSocket();
				}
			} else {
				retry = false;
			}
			if (failCount > 0 && failCount < RECONNECTION_COUNT) {
				try {
					Thread.sleep(SLEEP_LENGTH);
				} catch (InterruptedException e) {
					log.error("SynchronizationServer Thread.sleep() failed", e);
				}
			}
		}
		log.debug("Sync Server receiveObject() end");
		return result;
	}

	/**
	 * Any failure, including a payload that is not a UUID, yields a random UUID that will not
	 * match the sent container id, so send counts a failed attempt instead of catching an
	 * exception.
	 */
	private UUID receiveAcknowledge() {
		receivedCount++;
		try {
			SerializedObjectContainer objCon;
			InputStream is = inputStream;
			ObjectInputStream obsi;
			obsi = openObjectInputStream(is);
			objCon = (SerializedObjectContainer) obsi.readObject();
			return ((UUID) objCon.getObject());
		} catch (Exception e) {
			log.error("SynchronizationServer receiveAcknowledge failed", e);
		}
		return UUID.randomUUID();
	}

	/**
	 * Flushes because the output stream is buffered and the peer is waiting for the ack.
	 */
	private void sendAcknowledge(UUID cId) throws IOException {
		SerializedObjectContainer objCon = new SerializedObjectContainer("ack", cId);
		OutputStream os = outputStream;
		ObjectOutputStream oba = new ObjectOutputStream(os);
		oba.writeObject(objCon);
		oba.flush();
		sentCount++;
	}

	/**
	 * Each attempt writes a new container and waits for its ack. An ack with another id counts as
	 * a failure and resends at once, while an exception first sleeps and accepts a new client.
	 * Every exception is caught here, so after RECONNECTION_COUNT failed attempts the method just
	 * returns and the object is not delivered.
	 */
	private void send(Object objectToSend, String name) throws IOException {
		boolean retry = true;
		int failCount = 0;
		while (retry) {
			if (failCount < RECONNECTION_COUNT) {
				try {
					SerializedObjectContainer objCon = new SerializedObjectContainer(name,
							objectToSend);
					OutputStream os = outputStream;
					ObjectOutputStream toSend = new ObjectOutputStream(os);
					toSend.writeObject(objCon);
					toSend.flush();
					UUID aCirmId = receiveAcknowledge();

					if (objCon.getContainerId().equals(aCirmId)) {
						retry = false;
						failCount = 0;
					} else {
						failCount++;
					}
				} catch (Exception e) {
					failCount++;
					log.error("SynchronizationServer sending failed", e);
					try {
						Thread.sleep(SLEEP_LENGTH);
					} catch (InterruptedException e1) {
						log.error("SynchronizationServer Thread Sleep failed", e1);
					}
					startSocket();
				}
			} else {
				retry = false;
			}
			// Once the session is flagged over, at most one attempt is made.
			if (running == false) {
				retry = false;
			}
		}
		sentCount++;
	}

	/**
	 * Runs only when no other session holds the in-progress flag; otherwise it goes straight to
	 * cleanup. The result of objectHandling decides whether the loop continues. A successful
	 * message resets failCount, so only five failures in a row roll back the transaction and end
	 * the loop.
	 */
	public void run() {
		if (!controller.isSynchronizationInProgress()) {
			startSocket();
			try {
				int failCount = 0;
				while (running) {
					try {
						if (failCount < RECONNECTION_COUNT) {
							SerializedObjectContainer objCon;
							objCon = receive();
							String name = objCon.getType();
							Object objectToReceive = objCon.getObject();
							running = objectHandling(objectToReceive, name);
							failCount = 0;
						} else {
							db.rollback();
							running = false;
						}
					} catch (Exception e) {
						// Any exception lands here and forces a reconnect, including a
						// ClassCastException from a payload that does not fit its type string.
						failCount++;
						log.error("SynchronizationServer run() loop failed : " + startDate, e);
						stopSocket();
						startSocket();
					}
				}
				// Reached whenever the loop ends, so it also runs after the rollback of the
				// failure branch and after a -1 message.
				db.commit();
			} catch (Exception e) {
				db.rollback();
				log.error("SynchronizationServer run() try failed", e);
			}
			// Cleared only in this branch, so a session that found the flag already set leaves it
			// alone.
			setSynchronizationInProgress(false);
		}
		// running must be false before stopSocket so that stopSocket may also close the server
		// socket.
		running = false;
		stopSocket();
		log.info("Sync Server finished: " + startDate);
	}

	/**
	 * The type string picks the handler. The strings are distinct, so at most one branch runs, and
	 * an unknown string is ignored while the session goes on. Only "Integer" can end the session.
	 * Example: 0 returns false and run then commits; -1 rolls back first and also returns false;
	 * any other number continues.
	 */
	private boolean objectHandling(Object objectToReceive, String name) throws Exception {
		if (name.equals("IdentityStore")) {
			IdentityStore is = (IdentityStore) objectToReceive;
			IdentityStore synchronizedIdentities = synchronizeIdentities(is);
			send(synchronizedIdentities, "IdentityStore");
		}
		if (name.equals("LocationStore")) {
			LocationStore is = (LocationStore) objectToReceive;
			SynchronizationObjectList returnList = receivedQuery(is);
			send(returnList, "SynchronizationCollection");
		}
		if (name.equals("LocationStore - Locations")) {
			LocationStore is = (LocationStore) objectToReceive;
			LocationStore locations = receivedLocationQuery(is);
			send(locations, "LocationStore");
		}
		if (name.equals("SynchronizationCollection")) {
			SynchronizationObjectList objectList = (SynchronizationObjectList) objectToReceive;
			SynchronizationObjectList returnObjects = mergeQueryObject(objectList);
			send(returnObjects, "SynchronizationCollection");
		}
		if (name.equals("SynchronizationFileList")) {
			SynchronizationFileList is = (SynchronizationFileList) objectToReceive;
			send(getMissingFileList(is), "SynchronizationFileList");
		}
		if (name.equals("SynchronizationFileListQueryPicture")) {
			PictureInfo pictureToSave = (PictureInfo) objectToReceive;
			send(db.getFileListOfPictureOrMap(pictureToSave, null), "SynchronizationFileList");
		}
		if (name.equals("SynchronizationFileListQueryMap")) {
			MapInfo mapToSave = (MapInfo) objectToReceive;
			send(db.getFileListOfPictureOrMap(null, mapToSave), "SynchronizationFileList");
		}
		// Starts a server-driven exchange that sends each requested file and then a closing -1,
		// with no single reply.
		if (name.equals("SynchronizationFileListMissingFiles")) {
			SynchronizationFileList is = (SynchronizationFileList) objectToReceive;
			sendMissingFiles(is);
		}
		if (name.equals("SynchronizationFileSore")) {
			SynchronizationFileStore is = (SynchronizationFileStore) objectToReceive;
			saveFileStore(is);
			String okString = new String("fileSavedOk");
			send(okString, "String");
		}
		if (name.equals("PictureInfo")) {
			PictureInfo synchronizedPicture = mergeModifiedPicture((PictureInfo) objectToReceive);
			send(synchronizedPicture, "PictureInfo");
		}
		if (name.equals("MapInfo")) {
			MapInfo synchronizedMap = mergeModifiedMap((MapInfo) objectToReceive);
			send(synchronizedMap, "MapInfo");
		}
		// The reply is sent inside getTracks once the tracks are stored.
		if (name.equals("TrackStoreSend")) {
			TrackStore is = (TrackStore) objectToReceive;
			getTracks(is);
		}
		if (name.equals("TrackStoreGet")) {
			TrackStore is = (TrackStore) objectToReceive;
			sendTracks(is);
		}
		if (name.equals("Integer")) {
			Integer inte = (Integer) objectToReceive;
			if (inte == 0) {
				return false;
			} else if (inte == -1) {
				db.rollback();
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the reply to a location query. The client's locations are stored first, plus every
	 * stored location when a complete synchronization is requested. Each location then contributes
	 * the pictures and maps linked to it, and every track without positions is appended. The
	 * reply's add methods drop pictures and maps that are found more than once.
	 */
	private SynchronizationObjectList receivedQuery(LocationStore is) throws Exception {
		LocationStore locations = new LocationStore();
		ArrayList<Location> sendLocations;
		SynchronizationObjectList returnList = new SynchronizationObjectList();
		sendLocations = is.getLocationsComplete();
		for (Location locat : sendLocations) {
			locations.addLocation(locat);
		}
		LocationStore allLocations;
		if (is.isCompleteSynchronization()) {
			allLocations = db.getLocationsAll();
			sendLocations = allLocations.getLocationsComplete();
			for (Location locat : sendLocations) {
				locations.addLocation(locat);
			}
		}
		// Storing first lets the timestamp lookups in searchAffectedPictures and
		// searchAffectedMaps find locations that are new to the server.
		synchronizeLocation(locations.getLocationsComplete());
		sendLocations = locations.getLocationsComplete();
		for (Location location : sendLocations) {
			returnList.addLocation(location);
			
			ArrayList<PictureInfo> affectedPictures;			
			affectedPictures = searchAffectedPictures(location);
			for( PictureInfo picture : affectedPictures ) {
					returnList.addPictureInfo(picture);			
			}
			
			ArrayList<MapInfo> affectedMaps;			
			affectedMaps = searchAffectedMaps(location);
			for( MapInfo map : affectedMaps ) {
					returnList.addMapInfo(map);			
			}
		}
		ArrayList<Track> tracksToCompare = db.getTracksWithoutPositions().getTracks();
		for( Track track : tracksToCompare ) {
			returnList.addTrack(track);
		}
		return returnList;	
	}



	/**
	 * If the sent location carries pictures, each one is returned together with all pictures of
	 * the stored location it belongs to. If it carries none, the stored location with the same
	 * creation timestamp supplies the list. The result can hold duplicates.
	 */
	private ArrayList<PictureInfo> searchAffectedPictures(Location location)
			throws SQLException {
		Collection<PictureInfo> comparePictureList;
		ArrayList<PictureInfo> mergesPictures = new ArrayList<PictureInfo>();
		
		if( location.getPicturesAll().size() > 0 ) {
			comparePictureList = location.getPicturesAll();
			for( PictureInfo pictureInfo : comparePictureList ) {
				mergesPictures.add(pictureInfo);
				
				Location locationOfPicture = db.getLocationOfPicture(pictureInfo.getCreatedTimestamp());
				ArrayList<PictureInfo> PicturesOfLocation = db.getPictureInfosForLocation(locationOfPicture.getId(), true);
				for( PictureInfo pictures : PicturesOfLocation ) {
					mergesPictures.add(pictures);				
				}				
			}
		} else {
			Location sendLocation = db.getLocation(db.getLocationId(location.getCreatedTimestamp()));
			
			comparePictureList = db.getPictureInfosForLocation(sendLocation.getId(), true);
			for( PictureInfo pictureInfo : comparePictureList ) {
				mergesPictures.add(pictureInfo);
			}
		}
		return mergesPictures;
	}

	/**
	 * Same two cases as searchAffectedPictures, applied to maps.
	 */
	private ArrayList<MapInfo> searchAffectedMaps(Location location)
			throws SQLException {
		Collection<MapInfo> compareMapsList;
		ArrayList<MapInfo> mergesMaps = new ArrayList<MapInfo>();
		
		if( location.getMapsAll().size() > 0 ) {
			compareMapsList = location.getMapsAll();
			for( MapInfo mapInfo : compareMapsList ) {
				mergesMaps.add(mapInfo);
				
				Location locationOfMap = db.getLocationOfMap(mapInfo.getCreatedTimestamp());
				ArrayList<MapInfo> mapsOfLocation = db.getMapInfosForLocation(locationOfMap.getId(), true);
				for( MapInfo map : mapsOfLocation ) {
					mergesMaps.add(map);
				}
			}
		} else {
			Location sendLocation = db.getLocation(db.getLocationId(location.getCreatedTimestamp()));
			
			compareMapsList = db.getMapInfosForLocation(sendLocation.getId(), true);
			for( MapInfo mapInfo : compareMapsList ) {
				mergesMaps.add(mapInfo);
			}
		}
		
		return mergesMaps;
	}

	/**
	 * Widens the client's selection: every listed picture brings in all pictures of its stored
	 * location, and maps are handled the same way. Entries added here are not expanded again,
	 * because only the copy is walked. The received object itself is extended and returned.
	 */
	private SynchronizationObjectList mergeQueryObject(SynchronizationObjectList objectList) {

		// iterate over copies, the lists grow while being processed
		for( PictureInfo pictureInfo : new ArrayList<PictureInfo>(objectList.getPictureInfoAll())) {
			Location locationOfPicture = db.getLocationOfPicture(pictureInfo.getCreatedTimestamp());
			Collection<PictureInfo> PictureOfLocation = locationOfPicture.getPicturesAll();
			for( PictureInfo pictures : PictureOfLocation ) {
				objectList.addPictureInfo(pictures);				
			}
		}
		
		for( MapInfo mapInfo : new ArrayList<MapInfo>(objectList.getMapInfoAll())) {
			Location locationOfMap = db.getLocationOfMap(mapInfo.getCreatedTimestamp());
			Collection<MapInfo> MapOfLocation = locationOfMap.getMapsAll();
			for( MapInfo maps : MapOfLocation ) {
				objectList.addMapInfo(maps);				
			}
		}
		
		return objectList ;
	}

	/**
	 * A deleted map deletes the stored copy unless that copy is already marked deleted, and is
	 * echoed back without merging or version update. Otherwise its locations are stored first and
	 * the stored and received maps are merged. The result is saved only when the merge reports
	 * changes, but version numbers are always updated.
	 */
	private MapInfo mergeModifiedMap(MapInfo mapToReceive) throws Exception {
		if (mapToReceive.isDeleted()) {
			MapInfo existingMap = db.getMapInfo(mapToReceive.getCreatedTimestamp());
			if( !existingMap.isDeleted() ) {
				db.deleteMap(existingMap);
			}
			return mapToReceive;
		}

		synchronizeLocation(mapToReceive.getLocationList());

		MapInfo existingMap = db.getMapInfo(mapToReceive.getCreatedTimestamp());
		SynchronizedMap syncMap = new SynchronizedMap(existingMap, mapToReceive);
		MapInfo synchronizeMap = syncMap.getSynchronizedMap();
		if (syncMap.getMergedCountSummary() > 0) {
			saveMergedMap(synchronizeMap);
		}
		db.updateMapVersionNumbers(synchronizeMap);
		return synchronizeMap;
	}

	/**
	 * Same steps as mergeModifiedMap, applied to pictures.
	 */
	private PictureInfo mergeModifiedPicture(PictureInfo pictureToReceive) throws Exception {

		if (pictureToReceive.isDeleted()) {
			PictureInfo existingPicture = db.getPictureInfo(pictureToReceive.getCreatedTimestamp());
			if( !existingPicture.isDeleted() ) {
				db.deletePicture(existingPicture);
			}
			return pictureToReceive;
		}

		synchronizeLocation(pictureToReceive.getLocationList());

		PictureInfo existingPicture = db.getPictureInfo(pictureToReceive.getCreatedTimestamp());
		SynchronizedPicture syncPicture = new SynchronizedPicture(existingPicture,
				pictureToReceive);
		PictureInfo synchronizePicture = syncPicture.getSynchronizedPicture();
		if (syncPicture.getMergedCountSummary() > 0) {
			saveMergedPicture(synchronizePicture);
		}
		db.updatePictureVersionNumbers(synchronizePicture);
		return synchronizePicture;
	}
	
	/**
	 * Returns the picture and map file names from the client's list that the database lacks, so
	 * only those are transferred.
	 */
	private SynchronizationFileList getMissingFileList(SynchronizationFileList is) {
		SynchronizationFileList retFileList = new SynchronizationFileList();
		ArrayList<String> fileList = is.getPictureFilesAll();
		for (String picture : fileList) {
			if (db.existsPictureFile(picture) == false) {
				retFileList.addPictureFile(picture);
			}
		}
		fileList = is.getMapFilesAll();
		for (String map : fileList) {
			if (db.existsMapFile(map) == false) {
				retFileList.addMapFile(map);
			}
		}
		return retFileList;
	}

	/**
	 * A map whose creation timestamp equals the epoch, new Date(0), is merged but never stored.
	 */
	private void saveMergedMap(MapInfo mapToSave) throws Exception {
		if( !mapToSave.getCreatedTimestamp().equals( new Date(0) ) ) {
			db.setSyncedMap(mapToSave);
		}
	}

	/**
	 * Same epoch check as saveMergedMap.
	 */
	private void saveMergedPicture(PictureInfo pictureToSave) throws Exception {
		if( !pictureToSave.getCreatedTimestamp().equals( new Date(0) ) ) {
			db.setSyncedPicture(pictureToSave);
		}
	}

	private void saveFileStore(SynchronizationFileStore is) throws Exception {
		ArrayList<PictureFile> picFileList = is.getPictureFilesAll();
		for (PictureFile pf : picFileList) {
			db.setSyncPictureFile(pf);
		}
		ArrayList<MapFile> mapFileList = is.getMapFilesAll();
		for (MapFile mf : mapFileList) {
			db.setSyncMapFile(mf);
		}
	}

	/**
	 * Sends each requested file in its own container and then waits for the client's reply, whose
	 * content is not used. After all pictures and maps it sends Integer -1 to close the exchange.
	 */
	private void sendMissingFiles(SynchronizationFileList is) {
		ArrayList<String> fileList = is.getPictureFilesAll();
		for (String picture : fileList) {
			SynchronizationFileStore sfs = new SynchronizationFileStore();
			sfs.addPictureFile(new PictureFile(db.getPictureFile(db.getPictureFileId(picture))));
			try {
				send(sfs, "SynchronizationFileSore");
				receiveObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileList = is.getMapFilesAll();
		for (String map : fileList) {
			SynchronizationFileStore sfs = new SynchronizationFileStore();
			sfs.addMapFile(new MapFile(db.getMapFile(db.getMapFileId(map))));
			try {
				send(sfs, "SynchronizationFileSore");
				receiveObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Integer exit = -1;
		try {
			send(exit, "Integer");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every merged identity is inserted when its id is not yet stored and updated otherwise. The
	 * merged store is returned as the reply.
	 */
	private IdentityStore synchronizeIdentities(IdentityStore received) throws Exception {
		IdentityStore dbIdentStore = db.getIdentitiesAll();
		SynchronizedIdentities syncIdent = new SynchronizedIdentities(dbIdentStore, received);
		Iterator<Entry<UUID, Identity>> iter = syncIdent.getSynchronizedIdentities()
				.getIdentitiesComplete().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<UUID, Identity> mapEntry = iter.next();
			Identity ident = db.getIdentity(mapEntry.getValue().getId());
			if (ident == null) {
				db.setNewIdentity(mapEntry.getValue());
			} else {
				db.updateIdentity(mapEntry.getValue());
			}
		}
		return syncIdent.getSynchronizedIdentities();
	}

	/**
	 * Matches by creation timestamp. An unknown location is inserted, and a stored one is
	 * overwritten only when its modified timestamp is strictly before the received one, so equal
	 * or newer local data stays.
	 */
	private void synchronizeLocation(Location location) throws Exception {
		Location existingLocation = db.getLocation(null, true, location.getCreatedTimestamp());
		if (existingLocation == null && location != null) {
			db.insertLocationIntoDatabase(location);
		} else {
			if (existingLocation != null && location != null) {
				if (existingLocation.getModifiedTimestamp().before(location.getModifiedTimestamp())) {
					db.saveLocation(location, true);
				}
			}
		}
	}

	private void synchronizeLocationParents(Location location) throws Exception {
		db.setLocationParentsSync(location);
	}

	/**
	 * All locations are stored before any parent links are set, so a parent that comes later in
	 * the list already exists.
	 */
	private void synchronizeLocation(ArrayList<Location> locationList) throws Exception {
		for (Location location : locationList) {
			synchronizeLocation(location);
		}
		for (Location location : locationList) {
			synchronizeLocationParents(location);
		}
	}

	/**
	 * Ignores the received store and replies with the single location that getLocation(1, true)
	 * yields.
	 */
	private LocationStore receivedLocationQuery(LocationStore is) throws SQLException {
		LocationStore ls = new LocationStore();
		ls.addLocation(db.getLocation(1, true));
		return ls;
	}

	/**
	 * Replies with the full stored tracks, looked up by track timestamp and creator for each
	 * requested track.
	 */
	private void sendTracks(TrackStore ts) throws Exception {
		TrackStore is = new TrackStore();
		ArrayList<Track> trackList = ts.getTracks();
		for (Track t : trackList) {
			Track tr = db.getTrack(t.getTrackTimeStamp(), t.getCreatedFrom());
			is.addTrack(tr);
		}
		send(is, "TrackStore");
	}

	/**
	 * Stores every received track and confirms with Integer 0.
	 */
	private void getTracks(TrackStore ts) throws Exception {
		ArrayList<Track> trackList = ts.getTracks();
		for (Track t : trackList) {
			db.setTrack(t);
		}
		send(0, "Integer");
	}

	/**
	 * Returns null once the server socket has been closed at the end of run.
	 */
	public Integer getSocketPort() {
		if (this.serverSocket != null) {
			return this.serverSocket.getLocalPort();
		}
		return null;
	}

}
