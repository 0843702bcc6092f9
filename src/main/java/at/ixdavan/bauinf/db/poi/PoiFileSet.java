/*
 * Holds the file links of one POI, loaded through PoiFile.getInstances and so ordered by rank, and
 * looks them up by file function or by content digest. Every lookup walks the entries in order.
 * isSetOk uses the function lookup to check that each function marked once per POI occurs at most
 * once.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;

import java.util.ArrayList;
import java.util.List;

public class PoiFileSet extends PoiRelatedSet<PoiFile> {

    public PoiFileSet(POI poi) {
        super(poi);
    }
    
    @Override
    protected List<PoiFile> getEntryInstances(POI poi) {
        return PoiFile.getInstances(poi);
    }
    
    public boolean contains(FileFunction function) {
        return (getFirstMatch(function) != null);
    }
    
    /**
     * The raw digest becomes a string via CadmsDB.createMd5Sum and is compared with each file's
     * stored sum; the loop stops at the first hit.
     */
    public boolean contains(byte[] digest) {
        boolean contained = false;
        String digestString = CadmsDB.createMd5Sum(digest);
        
        for(PoiFile pf : super.getEntries()) {
            FileStore fs = pf.getFile();
            if(fs.getMd5Sum().equals(digestString)) {
                contained = true;
                break;
            }
        }
        
        return contained;
    }
    
    /**
     * Null or empty input gives an empty list. Matches keep the set's order, and since every given
     * function is tested, listing the same function twice adds each match twice.
     */
    public List<PoiFile> get(FileFunction... functions) {
        List<PoiFile> matches = new ArrayList<>();
        
        if(functions != null && functions.length > 0) {
            for(PoiFile pf : super.getEntries()) {
                for (FileFunction ff : functions) {
                    if (ff.equals(pf.getFunction())) {
                        matches.add(pf);
                    }
                }
            }
        }
        
        return matches;
    }
    
    /**
     * Maps each type to its FileFunction instance and delegates; null or empty input gives an
     * empty list.
     */
    public List<PoiFile> get(FileFunction.TYPE... types) {
        List<PoiFile> matches;
        
        if (types == null || types.length == 0) {
            matches = new ArrayList<>();
        } else {
            FileFunction[] functions = new FileFunction[types.length];
            for (int i = 0; i < types.length; i++) {
                functions[i] = types[i].getInstance();
            }
            
            matches = get(functions);
        }
        
        return matches;
    }
    
    /**
     * Returns the first entry in set order whose function is equal, or null;
     * contains(FileFunction) relies on that null.
     */
    public PoiFile getFirstMatch(FileFunction function) {
        PoiFile match = null;
        
        for(PoiFile pf : super.getEntries()) {
            if(function.equals(pf.getFunction())) {
                match = pf;
                break;
            }
        }
        
        return match;
    }

    /**
     * Example: two entries sharing a function whose onlyOncePerPoi is true make get return two
     * matches, so the result is false; repeated functions without that flag are allowed.
     */
    public boolean isSetOk() {
        boolean ok = true;

        for (PoiFile pf : super.getEntries()) {
            if (pf.getFunction().onlyOncePerPoi()) {
                List<PoiFile> matches = get(pf.getFunction());

                if (matches.size() > 1) {
                    ok = false;
                    break;
                }
            }
        }

        return ok;
    }

}
