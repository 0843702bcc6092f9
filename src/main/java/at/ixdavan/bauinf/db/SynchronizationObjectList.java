/*
 * Collects the pictures, maps, identities, locations and tracks of one synchronization reply so
 * they travel as a single serialized object. The add methods for pictures, maps, identities and
 * tracks skip an entry that the list already holds by equals. Locations are appended unchecked.
 * Getters hand out the live lists, so a caller that adds through them changes this object.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;

public class SynchronizationObjectList implements Serializable{

	private static final long serialVersionUID = 1L;
	private ArrayList<PictureInfo> pictures = new ArrayList<PictureInfo>();
	private ArrayList<MapInfo> maps = new ArrayList<MapInfo>();
	private ArrayList<Identity> identities = new ArrayList<Identity>();
	private ArrayList<Location> locations = new ArrayList<Location>();
	private ArrayList<Track> tracks = new ArrayList<Track>();

	protected void addIdentity(Identity identity) {
		if( !this.identities.contains(identity)) {
			this.identities.add(identity);
		}
	}
	
	protected ArrayList<Identity> getIdentities() {
		return this.identities;
	}


	protected void addMapInfo(MapInfo map) {
		if( !this.maps.contains(map)) {
			this.maps.add(map);
		}
	}

	protected ArrayList<MapInfo> getMapInfoAll() {
		return this.maps;
	}

	protected void addPictureInfo(PictureInfo picture) {
		if( !this.pictures.contains(picture)) {
			this.pictures.add(picture);
		}
	}

	protected ArrayList<PictureInfo> getPictureInfoAll() {
		return this.pictures;
	}

	protected void addTrack(Track track) {
		if( !this.tracks.contains(track)) {
			this.tracks.add(track);
		}
	}

	protected ArrayList<Track> getTracks() {
		return this.tracks;
	}

	protected Integer getSizeOfPictures() {
		return this.pictures.size();
	}

	protected Integer getSizeOfMaps() {
		return this.maps.size();
	}

	protected Integer getSizeOfTracks() {
		return this.tracks.size();
	}

	/**
	 * Counts only maps and pictures; identities, locations and tracks are left out, unlike
	 * getSyncObjectCount.
	 */
	protected Integer getSizeOfAllObjects() {
		return this.maps.size() + this.pictures.size();
	}
	
	/**
	 * There is no contains check here, so the same location can be listed twice.
	 */
	protected void addLocation(Location location) {
		this.locations.add(location);
	}
	
	protected ArrayList<Location> getLocations() {
		return this.locations;
	}
	
	/**
	 * Counts distinct creation timestamps per kind and sums the four results, so entries that
	 * differ by equals but share a timestamp count once. Example: two pictures created at the same
	 * instant plus one map created at that instant give 1 + 1 = 2, because each kind has its own
	 * list. Tracks are not counted.
	 */
	protected Integer getSyncObjectCount() {
		ArrayList finishedObjects = new ArrayList();
		ArrayList objectsMaps = new ArrayList();
		ArrayList objectsIdentities = new ArrayList();
		ArrayList objectsLocations = new ArrayList();
		
		for( PictureInfo picture : pictures ) {
			if( !finishedObjects.contains(picture.getCreatedTimestamp())) {
				finishedObjects.add(picture.getCreatedTimestamp());
			}
		}
		
		for( MapInfo map : maps ) {
			if( !objectsMaps.contains(map.getCreatedTimestamp())) {
				objectsMaps.add(map.getCreatedTimestamp());
			}
		}
		
		for( Identity identity : identities ) {
			if( !objectsIdentities.contains(identity.getCreated())) {
				objectsIdentities.add(identity.getCreated());
			}
		}
		
		for( Location location : locations ) {
			if( !objectsLocations.contains(location.getCreatedTimestamp())) {
				objectsLocations.add(location.getCreatedTimestamp());
			}
		}
		
		return objectsLocations.size() + objectsIdentities.size() + objectsMaps.size() + finishedObjects.size() ;
	}
}
