/*
 * Builds floor semantics either from files or from a region converted into ParserResults. Both
 * paths end in processParsedFiles, which transforms each result and merges results with the same
 * floor level. It then combines the floors into one merged result, maps each level to its virtual
 * floor id, and links transitions to areas and rooms. The getters return null until load or
 * convert has run.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.XmlArea;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.model.cafmBased.XmlTransition;
import at.ixdavan.bauinf.model.ips.Region;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CADMSParser {
	
    private static final Logger log = Logger.getLogger(CADMSParser.class);
	
    /** the result of all the floors */
    private ParserResult allFloorsMergedSemantics; 
    /**
     * Holds one entry per floor. After merging, no two entries share a floor level.
     */
    private ArrayList<ParserResult> parsedFiles;
    /** maps the level of each floor to a virtual floor id */
    private TreeMap<Double, String> levelToVirtualFloorIdMap;
    
    /**
     * @return the parsedFiles
     */
    public ArrayList<ParserResult> getParsedFiles() {
        return this.parsedFiles;
    }

    /**
     * @return the merged result of all floors
     */
    public ParserResult getAllFloorsMergedSemantics() {
        return this.allFloorsMergedSemantics;
    }

    /**
     * @return the levelToVirtualFloorIdMap
     */
    public TreeMap<Double, String> getLevelToVirtualFloorIdMap() {
        return this.levelToVirtualFloorIdMap;
    }

    /**
     * Unlike load, this path discards no layers before processing.
     */
    public void convert(Region region) {
    	this.parsedFiles = new IpsToSpeedikonConverter(region).convert();
		this.processParsedFiles();
    }
    
	public void load(File fileOrDir) throws Exception {
		
		if(!fileOrDir.isAbsolute())
			fileOrDir = fileOrDir.getAbsoluteFile();
		
		long startTime = System.currentTimeMillis();
		log.info("start loading file...");
		
		this.parsedFiles = interpretFile(fileOrDir);
		
        // Layers are discarded for each floor before processParsedFiles, so the discarded objects
        // never reach the transform, merge or linking steps.
        ParserResult.DiscardedLayerMap discardedLayerObjectOIDs = new ParserResult.DiscardedLayerMap(fileOrDir);
        for (ParserResult result : parsedFiles) {
			result.discardLayers(discardedLayerObjectOIDs);
		}
        
		this.processParsedFiles();
        
		long loadTime = System.currentTimeMillis() - startTime;
		log.info("... loading finished (" + loadTime + "ms)");
	}
	
	private void processParsedFiles() {
	    
	    for (ParserResult result : this.parsedFiles) {
	        result.transformElements();
	    }
	    
		// Merging runs after every result has been transformed, so entries of the same level are
		// combined in the same state.
		mergeEqualFloorLevels(this.parsedFiles);
		
        this.allFloorsMergedSemantics = new ParserResult();
        this.levelToVirtualFloorIdMap = new TreeMap<Double, String>();
        
		for (ParserResult result : this.parsedFiles) {
		    // The first result sets the level, and any later result with transitions to free space
		    // overrides it. For levels 0.0, 3.0 and 6.0, where only 3.0 has such transitions, the
		    // merged level ends up as 3.0. With none, it stays 0.0.
		    if (this.allFloorsMergedSemantics.getFloorLevel() == null || result.hasTransitionsToFreespace())
		        // prefer the level of a floor with transitions to free space
		        this.allFloorsMergedSemantics.setFloorLevel(result.getFloorLevel());
		    
            result.setVirtualFloorIds();
		    // setVirtualFloorIds runs first, so the id read here is the one it set. A repeated
		    // level would overwrite the key, but the merge above leaves one entry per level.
		    levelToVirtualFloorIdMap.put(result.getFloorLevel(), result.getVirtualFloorId());
            this.allFloorsMergedSemantics.addSemantic(result);
		}

		// Linking runs on the merged result, so transitions between areas of different floors can
		// be resolved.
		transitionsToRooms(allFloorsMergedSemantics);
		
		if (log.isDebugEnabled()) {
			logDebugInfo(allFloorsMergedSemantics);
		}
    }

	/**
	 * Loads a single floor file or a multi floor description file listing
	 * the floor files.
	 * 
	 * @param fileOrDir
	 * @return
	 * @throws Exception
	 */
	private static ArrayList<ParserResult> interpretFile(final File fileOrDir) throws Exception {
	    File fod = fileOrDir;
		if(!fod.isAbsolute())
		    fod = fod.getAbsoluteFile();
		
		ArrayList<ParserResult> returnValue = new ArrayList<ParserResult>();
		
		// Any name not ending in .txt is read as a single floor file.
		if (!fod.getName().endsWith(".txt")) {
			// this is only one floor
		    returnValue.add(XmlParser.loadSingleFile(fod));
		} else {
			// this is a floor description file
			FileReader inputStr = new FileReader(fod);
			BufferedReader din = new BufferedReader(inputStr);
			
			String s = din.readLine();
			// A .txt file without the header line logs an error and yields an empty list rather
			// than an exception.
			if(s != null && s.startsWith(CADMSFileFilter.MULTI_FLOOR_FILE_FIRST_LINE))
			{
				// is multifloor-description-file! we assume it consists of xml-files
				s = din.readLine();
				while(s != null)
				{
					// Each following line is a file name relative to the description file's
					// folder; blank lines are skipped.
					if (!s.trim().isEmpty()) {
						// Relative names are resolved against the folder of the description file,
						// and blank lines are skipped.
						File xmlFile = new File(fod.getParent(), s);
						returnValue.add(XmlParser.loadSingleFile(xmlFile));
					}
					s = din.readLine();
				}
			} else {
				log.error(fod.getName() + " is not a correct multi floor description file");
			}
			din.close();
		}
		
		return returnValue;
	}
	
	/**
	 * merges the ParserResults with equal floor levels together in the provided list
	 * 
	 * @param parserList
	 */
	private static void mergeEqualFloorLevels(final ArrayList<ParserResult> parserList) {
	    for (int i = 0; i < parserList.size(); i++) {
            ParserResult result1 = parserList.get(i);
            // The inner scan runs from the end, so removing index i2 does not shift the entries
            // still to be visited. For levels 0.0, 3.0 and 0.0, the entry at 2 is folded into the
            // one at 0 and removed, leaving two entries.
            for(int i2 = parserList.size() -1; i2 >= 0; --i2) {
                ParserResult result2 = parserList.get(i2);
                if (i != i2 && result2.getFloorLevel().equals(result1.getFloorLevel())) {
                    result1.addAll(result2);
                    parserList.remove(i2);
                }
            }
        }
	}
	
	/**
	 * Points each transition at the rooms that own its areas, registers it on those areas, and
	 * records each pair of rooms as adjacent through that transition.
	 */
	private static void transitionsToRooms(ParserResult semantics) {
		TreeMap<Integer, XmlRoom> rooms = semantics.getRooms();
		TreeMap<Integer, XmlArea> areas = semantics.getAreas();
		Collection<XmlTransition> transitions = semantics.getTransitions().values();
        // Referenzen von Übergängen auf Objekte herstellen und Räume miteinander verbinden
		
	
		for (XmlTransition t: transitions) {

		    log.debug("Übergang: " + t.getLabel());
		    if (t.getArea1OID() == t.getArea2OID())
		    {
                // transition connects area with itself?
		        String msg = "transition id=" + t.getId() + " connects an area with itself!";
		        msg += "area OID=" + t.getArea1OID() + " ID=" + (areas.get(t.getArea1OID())).getId();
		        log.warn(msg);
		    }
			// A missing area is only logged, because the loaded plans may refer to floors that
			// were not loaded.
			XmlArea a1 = areas.get(t.getArea1OID());
            if (a1 != null) {
                t.setRoom1(a1.getParent());
                a1.addAdjacentTransition(t.getId());
            }
            else {
                log.debug("file(s) loaded contain references to not yet loaded files");
            }
			
			// A transition to free space gets room2 = -1. No room has that key, so the adjacency
			// below is added only on room1's side.
			if (!t.getToFreeSpace()) {
				XmlArea a2 = areas.get(t.getArea2OID());
                if (a2 != null) {
                    t.setRoom2(a2.getParent());
                    a2.addAdjacentTransition(t.getId());
                }
                else {
                    log.debug("file(s) loaded contain references to not yet loaded files");
                }
			} else
				t.setRoom2(-1);
            try {
                // If room1 is not among the loaded rooms, the resulting NullPointerException is
                // caught and logged as a warning, and the loop goes on with the next transition.
                rooms.get(t.getRoom1()).addAdjacentRoom(t.getRoom2(), t.getId());
                if(rooms.get(t.getRoom2()) != null)
                    rooms.get(t.getRoom2()).addAdjacentRoom(t.getRoom1(), t.getId());
            }
            catch (NullPointerException ex) {
                String msg = "transition id=" + t.getId() + " cannot be connected to its rooms (";
                msg += t.getRoom1() + ", " + t.getRoom2() + "). ";
                msg += "Not within loaded plan(s)?";
                log.warn(msg);
            }
		}
	}
	
	/**
	 * Logs every area with its adjacent transitions, then every transition, then every room, each
	 * in ascending key order.
	 */
	static void logDebugInfo(ParserResult semantics) {
		int key;

        // Ausgabe der areas
		TreeMap<Integer, XmlArea> areas = semantics.getAreas();
        log.debug("Map-Size von areas: " + areas.size());
        log.debug("floor level: " + semantics.getFloorLevel());
		for (Integer key1 : areas.keySet()) {
			key = key1.intValue();
			XmlArea curArea = areas.get(key);
            log.debug(curArea.toString() + "\t" + curArea.printAdjacentTransitions());
		}
        
        // Ausgabe der Übergänge
        TreeMap<Integer, XmlTransition> transitions = semantics.getTransitions();
        log.debug("Map-Size von transitions: " + transitions.size());
		for (Integer key1 : transitions.keySet()) {
			key = key1.intValue();
			XmlTransition curTransition = transitions.get(key);
            log.debug(curTransition.toString());
		}
        
        // Ausgabe der Räume mit ihren Kanten
        TreeMap<Integer, XmlRoom> rooms = semantics.getRooms();
        log.debug("Map-Size von rooms: " + rooms.size());
		for (Integer key1 : rooms.keySet()) {
			key = key1.intValue();
			XmlRoom curRoom = rooms.get(key);
            log.debug(curRoom.toString());
		}
	}
	

}
