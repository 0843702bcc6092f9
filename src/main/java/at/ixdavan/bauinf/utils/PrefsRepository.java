package at.ixdavan.bauinf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * this class is used as an repository for all the
 * Prefs class instances. All the instances are stored in
 * form of a Map. This instance is a singleton.
 */
public class PrefsRepository {

    private static final Logger log = Logger.getLogger(PrefsRepository.class);

    private final static PrefsRepository singleton = new PrefsRepository();

    // general params
    public final static String GENERAL = "General";

    // system params
    public final static String RUNTIME = "Runtime";

    // additional params
    public final static String ADDITIONAL = "Additional";

    // map for storing the prefs instances
    private volatile HashMap<String, Prefs> prefs = new HashMap<String, Prefs>();

    static {
        // Runs after singleton is set, since static initialisers run in order; putPrefs itself
        // refuses RUNTIME, so this stores the fresh instance into the map directly, only once.
        Prefs p = new Prefs(new Properties());
        singleton.prefs.put(RUNTIME, p);
    }

    /**
     * loads properties from a file and from this file a prefs instance.
     *
     * @param file properties filename.
     * @param skipOverrides if true, an optional "additional properties file" is not used
     * @return the loaded file.
     */
    public static Prefs load(final File file, final boolean skipOverrides) {
        Prefs prefs;
        try (FileInputStream in = new FileInputStream(file)) {
            // The stream is closed after loading.
            prefs = load(in, skipOverrides);
        } catch (IOException e) {
            log.error("could not load properties from file: " + file, e);
            prefs = null;
        }
        return prefs;
    }

    /**
     * loads properties by using an input stream.
     * @param stream InputStream
     * @param skipOverrides if true, an optional "additional properties file" is not used
     * @return loaded prefs instance
     */
    public static Prefs load(final InputStream stream, boolean skipOverrides) {
        // load properties
        Properties prop = new Properties();
        Prefs p = null;
        try {
            prop.load(stream);

            // create Prefs instance
            p = new Prefs(prop);

            // override entries with the additional params already in memory
            if (skipOverrides == false) {
                if (singleton.prefs.get(ADDITIONAL) != null) {
                    replaceParams(singleton.prefs.get(ADDITIONAL), p);
                }
            }
        } catch (IOException e) {
            log.error("Unable to load properties from input stream.");
        }
        return p;
    }

    /**
     * @param source prefs whose entries override the entries with the same key in target;
     * entries without a corresponding key in target are skipped with a warning
     * @param target prefs that receive the overriding values
     */
    private static void replaceParams(Prefs source, Prefs target) {
        // for each param from the source
        for (Map.Entry<Object, Object> entry : source.getProperties().entrySet()) {
            String keyName = (String) entry.getKey();
            boolean isKeyInNewParams = target.isKeyAvailable(keyName);
            if (isKeyInNewParams) {
                target.put(keyName, (String) entry.getValue());
            } else {
                log.warn("Parameter '"+keyName+"' has not been overridden because there is no corresponding entry, " +
                                 "maybe you misspelled it ...");
            }
        }

    }

    /**
     * returns instance of prefs by a given key
     *
     * @param key key
     * @return instance of Prefs class
     */
    public static Prefs getPrefs(String key) {
        return singleton.prefs.get(key);
    }

    /**
     * puts an instance of prefs into the map with a given key
     * @param key key
     * @param p prefs instance
     */
    public static void putPrefs(String key, Prefs p) {
        if (!RUNTIME.equals(key)) {
            // RUNTIME is never replaced through this method, so the instance set in the static
            // block stays for the program's life.
            singleton.prefs.put(key, p);
        } else {
            log.error("this Prefs instance cannot be replaced, key=" + key);
        }
    }
}
