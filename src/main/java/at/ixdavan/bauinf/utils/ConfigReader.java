package at.ixdavan.bauinf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class ConfigReader {
    private static final Logger log = Logger.getLogger(ConfigReader.class);
    private File jarFile;
    private ReadingMode readingMode;

    public static enum ReadingMode{FILE, LOCAL_JAR, STREAM}
    /**
     * Shared by all callers; the readConfigFrom* methods replace it and so change the mode for
     * every later getProperties call.
     */
    private static ConfigReader reader;

    private static ConfigReader getConfigReader(){
        // Lazily created in FILE mode when no mode was chosen before the first use.
        if(reader == null){
            reader = new ConfigReader();
        }
        return reader;
    }

    /**
     * Read config files from jar.
     * @param jarPath path to jar file.
     */
    public static void readConfigFromJar(String jarPath){
        reader = new ConfigReader(ReadingMode.LOCAL_JAR);
        // jarFile is only set here, so only LOCAL_JAR readers have one.
        reader.jarFile = new File(jarPath);
        log.info("readConfigFromJar( " + reader.jarFile.getAbsolutePath() + " )");
    }

    /**
     * Read configfiles from resources
     */
    public static void readConfigFromResources(){
        reader = new ConfigReader(ReadingMode.STREAM);
        log.info("read configs from Stream");
    }

    /**
     * Returns true if the current config files are read from jar.
     * @return true if the current config files are read from jar.
     */
    public static boolean isReadingFromJar(){
        return getConfigReader().isReadFromJar();
    }

    /**
     * Tries to read properties from different sources, according to reading mode.
     *
     * Be aware of the fact that the reading mode is static, so it influences each new initialized properties -
     * after reading properties from jar, every subsequent reading request (getProperties()) will consider the mode
     * and only try to get the properties from jar.
     *
     * @param path
     * @return Properties, or null if reading from stream with a null path.
     */
    public static Properties getProperties(String path){
        // Every mode is handled below, so this initial value is always replaced.
        Properties p = new Properties();
        ConfigReader conf = getConfigReader();
        if   (conf.isReadFromJar())   p = conf.getPropertiesFromJar(path);
        else if(conf.isReadFromStream()) p = conf.getPropertiesFromJarFromStream(path);
        else if(conf.isReadFromFile()) p = conf.getPropertiesFromFile(path);
        return p;
    }

    private ConfigReader(){
        this(ReadingMode.FILE);
    }

    private ConfigReader(ReadingMode mode){
        setReadingMode(mode);
    }

    private void setReadingMode(ReadingMode mode){
        this.readingMode = mode;
    }

    public boolean isReadFromFile(){
        return this.readingMode == ReadingMode.FILE;
    }

    public boolean isReadFromJar(){
        return this.readingMode == ReadingMode.LOCAL_JAR;
    }

    public boolean isReadFromStream(){ return this.readingMode == ReadingMode.STREAM; }

    /**
     * Gets properties from jar.
     * @param resource location inside jar.
     * @return the properties; empty if they could not be obtained.
     */
    private Properties getPropertiesFromJar(String resource){
        log.info("read properties (" + resource + ") from JAR " + jarFile.getAbsolutePath());
        Properties p = new Properties();
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            ZipEntry zipEntry = zipFile.getEntry(resource);
            // A missing entry makes getEntry return null; the failure is logged and empty
            // properties are returned.
            InputStream inputStream = zipFile.getInputStream(zipEntry);
            p.load(inputStream);
        } catch(Exception e){
            log.error("could not read properties (" + resource + ") from JAR " + jarFile.getAbsolutePath(), e);
        }
        return p;
    }

    /**
     * Gets properties from file.
     * @param path The File where the properties are stored.
     * @return the properties. If the file could not be read, empty properties are returned.
     */
    private Properties getPropertiesFromFile(String path){
        File file = new File(path);
        log.info("read properties from file " + file.getAbsolutePath());

        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            // The stream is closed after loading.
            properties.load(in);
        } catch (IOException e) {
            log.error("could not read properties from file " + file.getAbsolutePath() );
        }
       return properties;
    }

    private Properties getPropertiesFromJarFromStream(String path){
        Properties p ;

        if(path != null) {
            // A resource that is not found yields null, which makes load fail; that is logged and
            // the result is empty properties, not null.
            InputStream is = ConfigReader.class.getClassLoader().getResourceAsStream(path);
            p = new Properties();
            try{
                p.load(is);
            } catch (Exception e) {
                log.error("Could not read properties from stream " + path,e);
            }
        }
        else {
            log.error("ConfigReader couldn't read properties from stream - resourcelocation was null");
            p = null;
        }
        return  p;
    }
}
