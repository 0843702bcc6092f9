package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Manages the initialization of the modules.
 * 
 */
public class InitManager
{
    public static final String USER_CONFIG_PARAM = "config_file";
    public static final String LOG_CONFIG_PARAM = "logging_config";
    private static final String CONFIG_FROM_JAR_OPTION = "config_from_jar";
    private static final String CONFIG_FROM_ONLINE_JAR_OPTION = "config_from_online_jar";
    private static final String DEFAULT_CONFIG_PATH = "config";
    private static final String PARAM_FILE_PATH = "param_file";
    private static final Logger log = Logger.getLogger(InitManager.class);
    CommandLineParser cmdOptions = null;

    // initialize root logger at loading time of class in order to log problems
    // directly
    static
    {
        // Runs once when the class loads, before any configuration exists, so errors from reading
        // the config can still be logged to the console.
        initRootLogger();
    }
    
    public InitManager(String[] args, InputStream inSt)
    {
        cmdOptions = new CommandLineParser(args == null ? new String[0] : args);
        // The stream is only used when no config_file parameter is given on the command line.
        initConfig(null, inSt, null);
    }
    
    private InitManager(String[] args, String configPath, String extraLoggingInfo)
    {
        cmdOptions = new CommandLineParser(args == null ? new String[0] : args);
        // An explicit path takes precedence over the config_file command line value. That value is
        // still read again inside initConfig and takes priority there.
        initConfig(configPath == null ? cmdOptions.getParameterValue(USER_CONFIG_PARAM) : configPath, null,
            extraLoggingInfo);
    }
    
    public InitManager(String[] args){
        this(args, null, null);
    }
    
    public InitManager(String configPath, String extraLoggingInfo)
    {
        this(null, configPath, extraLoggingInfo);
    }
    
    /**
     * Initializes the root logger if its not initialized.
     */
    private static synchronized void initRootLogger()
    {
        Logger rootLogger = Logger.getRootLogger();
        // A console appender at INFO is only installed when nothing else has configured the root
        // logger yet.
        if (!rootLogger.getAllAppenders().hasMoreElements())
        {
            PatternLayout layout = new PatternLayout("%-4r %-5p [%t] %37c %3x - %m%n");
            rootLogger.addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_OUT));
            rootLogger.setLevel(Level.INFO);
        }
    }
    
    /**
     * checks if the given logger is ready for logging. If the given logger or
     * one of its ancestors has at least one appender it is considered ready.
     * 
     * @param log
     *            the logger to be checked.
     * @return true if the given logger is ready.
     */
    public static synchronized boolean isReadyToLog(Logger log)
    {
        Category logger = log;
        boolean ready = false;
        // Walks up to the root. One appender anywhere in the chain is enough, matching log4j's
        // additive output.
        while (!ready && logger != null)
        {
            if (logger.getAllAppenders().hasMoreElements())
            {
                ready = true;
            }
            logger = logger.getParent();
        }
        return ready;
    }
    
    /**
     * Reads the configuration either from the config file given on the command
     * line, from the given stream, or from a local jar, and configures logging
     * afterwards.
     * 
     * @param configPath
     *            the path of the config file used if neither a command line
     *            config file nor a stream is given
     * @param inSt
     *            the InputStream where the application reads from, may be
     *            <code>null</code>
     */
    private void initConfig(String configPath, InputStream inSt, String extraLoggingInfo)
    {
        String pathToUserConf = getUserParameters(USER_CONFIG_PARAM);
        
        // Order of precedence: command line file, then stream, then local jar. The jar only loads
        // extra logging info and still falls through to the configPath block below.
        if (pathToUserConf != null)
        {
            // configuration options are present in a file
            initConfigFromFile(pathToUserConf);
        }
        else if (inSt != null)
        {
            // configuration options are supposed to be coming from resources
            initConfigFromResources(inSt);
        }
        else if (extraLoggingInfo != null){
            initConfigFromLocalJar(extraLoggingInfo);
        }
        
        // Throws when neither a command line file nor a stream was given and the path is blank.
        if (pathToUserConf == null && inSt == null)
        {
            if (configPath == null || configPath.trim().equals(""))
            {
                throw new IllegalStateException("Configuration Properties not initialized.");
            }
            
            File cf = new File(configPath).getAbsoluteFile();
            // configuration is located in a normal user specified folder
            // specific configuration parameters from the command line
            PrefsRepository.putPrefs("Additional", createOverrideOptions(cmdOptions.getCmdLineParameter()));
            PrefsRepository.putPrefs("General", PrefsRepository.load(cf, true));
        }
        
        String logCfg = cmdOptions.getParameterValue(LOG_CONFIG_PARAM);
        if (logCfg == null)
        {
            // Without a logging_config parameter, the logging config file named in "General" is
            // used, so "General" must already be loaded at this point.
            logCfg = PrefsRepository.getPrefs("General").getLoggingConfigFile();
            configureLog4j(logCfg);
        }
        else
        {
            configureLog4j(logCfg);
        }
    }
    
    /**
     * Initializes the configuration variables from a local jar.
     */
    public void initConfigFromLocalJar(String extraLoggingInfo){
        ConfigReader.readConfigFromJar(extraLoggingInfo);
    }
    
    /**
     * Initializes the configuration variables from resources.
     * 
     * @param inSt
     *            the resource where the data is obtained from
     */
    private void initConfigFromResources(InputStream inSt)
    {
        ConfigReader.readConfigFromResources();
        // specific configuration parameters from the command line
        PrefsRepository.putPrefs("Additional", createOverrideOptions(cmdOptions.getCmdLineParameter()));
        // general parameters for the model
        PrefsRepository.putPrefs("General", PrefsRepository.load(inSt, false));
        // With stream input there is no file location, so the working directory and the default
        // "config" folder are used as the directory variables.
        PrefsRepository.getPrefs("General").put("running_user_app_data_dir_path", System.getProperty("user.dir"));
        PrefsRepository.getPrefs("General").put("configuration_dir_path", DEFAULT_CONFIG_PATH);
    }
    
    /**
     * Initializes the configuration variables from file. It also sets the
     * automatic directory variables for the <code>Prefs</code> object with the name
     * <code>General</code>
     * 
     * @param configFilePath
     *            the path to the config file
     * @return the absolute <code>File</code> that is loaded
     */
    public File initConfigFromFile(String configFilePath)
    {
        File cf = new File(configFilePath).getAbsoluteFile();
        // specific configuration parameters from the command line
        PrefsRepository.putPrefs("Additional", createOverrideOptions(cmdOptions.getCmdLineParameter()));
        // general parameters for the model
        PrefsRepository.putPrefs("General", PrefsRepository.load(new File(configFilePath), false));
        if (cf != null)
        {
            File confFolder = cf.getParentFile();
            // The config folder and its parent folder are published as keyword values for later
            // substitution.
            PrefsRepository.getPrefs("General").put("configuration_dir_path", confFolder.getAbsolutePath());
            if (confFolder != null)
            {
                File userData = confFolder.getParentFile();
                PrefsRepository.getPrefs("General").put("running_user_app_data_dir_path", userData.getAbsolutePath());
            }
        }
        return cf;
    }
    
    /**
     * @return The user parameters specified on the command line
     */
    public String getUserParameters(String userParamName)
    {
        return cmdOptions.getParameterValue(userParamName);
    } 
    
    private static synchronized void configureLog4j(String cfgFile)
    {
        Prefs prefs = PrefsRepository.getPrefs("General");
        Properties props = new Properties();
        for (Map.Entry<Object, Object> entry : ConfigReader.getProperties(cfgFile).entrySet())
        {
            // Keywords in the logging config values are resolved from "General", for example to
            // point file appenders at the configured directories.
            props.put(entry.getKey(), prefs.replaceKeywords((String) entry.getValue()));
        }
        Properties loggers = new Properties();
        if (prefs.getBoolean("detailed_logging", false))
        {
            // Optional extra file mapping logger names to levels, only read when detailed_logging
            // is true.
            Properties propsDet = ConfigReader.getProperties(prefs.getLoggerListFile());
            if (propsDet != null && propsDet.size() > 0)
            {
                loggers.putAll(propsDet);
            }
        }
        configureLog4j(props, loggers);
    }
    
    public static synchronized void configureLog4j(Properties props, Properties loggers)
    {
        // Loggers are captured before reconfiguring so any that lose all their appenders can be
        // reported afterwards.
        List<Logger> activeLoggers = Collections.list(LogManager.getCurrentLoggers());
        for (Logger logger : activeLoggers)
        {
            // Old appenders are removed first. Otherwise PropertyConfigurator would add to them
            // and every message would be written twice.
            logger.removeAllAppenders();
        }
        Logger.getRootLogger().removeAllAppenders();
        PropertyConfigurator.configure(props);
        Set<FileAppender> fileAppenders = getFileAppenders();
        for (FileAppender a : fileAppenders)
        {
            log.info("logging to file: " + a.getFile());
        }
        if (loggers.size() > 0)
        {
            for (String key : loggers.stringPropertyNames())
            {
                String selectedLogLevel = loggers.getProperty(key);
                // An unknown level name falls back to DEBUG, which is log4j's default for toLevel.
                Level log4jLevel = Level.toLevel(selectedLogLevel);
                Logger.getLogger(key).setLevel(log4jLevel);
            }
            log.debug("configured " + loggers.size() + " loggers individually");
        }
        else
        {
            log.debug("no detailed logger configuration");
        }
        for (Logger logger : activeLoggers)
        {
            if (!isReadyToLog(logger))
            {
                log.error("previously configured logger is not ready for logging after configuration: "
                        + logger.getName());
            }
        }
    }
    
    public static List<String> getLoggingLocations()
    {
        List<String> result = new ArrayList<String>();
        for (FileAppender a : getFileAppenders())
        {
            result.add(a.getFile());
        }
        return result;
    }
    
    private static Set<FileAppender> getFileAppenders()
    {
        Set<FileAppender> appenders = new HashSet<FileAppender>();
        @SuppressWarnings("unchecked")
        Enumeration<Logger> enumeration = LogManager.getCurrentLoggers();
        while (enumeration.hasMoreElements())
        {
            Logger log = enumeration.nextElement();
            Logger l = log;
            // Climbs the parent chain so inherited file appenders are included. The set keeps each
            // shared appender only once.
            while (l != null)
            {
                @SuppressWarnings("unchecked")
                Enumeration<Appender> all = l.getAllAppenders();
                while (all.hasMoreElements())
                {
                    Appender a = all.nextElement();
                    if (a instanceof FileAppender)
                    {
                        appenders.add((FileAppender) a);
                    }
                }
                l = (Logger) l.getParent();
            }
        }
        return appenders;
    }
    
    /**
     * Reads the manifests to see, if the config files should be read from a jar.
     * 
     * @return the file path of the jar library containing the config file or null if the config file should be read from the file system
     */
    public static String getJarFilePath()
    {
        String out = null;
        try
        {
            ClassLoader classLoader = InitManager.class.getClassLoader();
            // Only manifests loaded from a local jar:file URL match. The last matching manifest
            // found wins.
            Pattern jarMan = Pattern.compile("jar:file:(/.*jar)!/META-INF/MANIFEST.MF");
            Enumeration<URL> urls = classLoader.getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements())
            {
                URL manifestUrl = urls.nextElement();
                // The streams opened here are not closed explicitly.
                InputStream manifestStream = manifestUrl.openStream();
                Manifest manifest = new Manifest(manifestStream);
                Attributes attribs = manifest.getMainAttributes();
                String jarPropOpt = attribs.getValue(CONFIG_FROM_JAR_OPTION);
                if (jarPropOpt != null && Boolean.parseBoolean(jarPropOpt))
                {
                    Matcher jm = jarMan.matcher(manifestUrl.toString());
                    if (jm.matches())
                    {
                        out = jm.group(1);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("could not check if config files should be read from .jar file", e);
        }
        return out;
    }

    /**
     * Reads the manifests to see, if this jar is an online jar.
     * @return true if a manifest marks the jar as an online jar
     */
    public static boolean isOnlineJar(){
        String out = null;
        try
        {
            Enumeration<URL> urls = InitManager.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements())
            {
                URL manifestUrl = urls.nextElement();
                InputStream manifestStream = manifestUrl.openStream();
                Manifest manifest = new Manifest(manifestStream);
                Attributes attribs = manifest.getMainAttributes();
                String jarPropOpt = attribs.getValue(CONFIG_FROM_ONLINE_JAR_OPTION);
                if (jarPropOpt != null && Boolean.parseBoolean(jarPropOpt))
                {
                    String jm = manifestUrl.toString();
                    if (jm != null)
                    {
                        out = jm;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("could not check if config files should be read from .jar file", e);
        }
        return out != null;
    }
    /**
     * Creates a <code>Prefs</code> object with parameters, that should be
     * different than the ones from other configuration files.
     * 
     * @param params
     *            the list with the string parameters
     * @return the <code>Prefs</code> object
     */
    private Prefs createOverrideOptions(List<String> params)
    {
        Properties props = new Properties();
        String[] split;
        for (String cmdParam : params)
        {
            // Check if it is a parameter that is used just for retrieving the data. Should not be loaded into
            // properties.
            if (!cmdParam.contains(USER_CONFIG_PARAM) && !cmdParam.contains(LOG_CONFIG_PARAM)
                    && !cmdParam.contains(PARAM_FILE_PATH) && !cmdParam.startsWith("#"))
            {
                split = cmdParam.split("=");
                // Expects key=value. A parameter without "=" throws
                // ArrayIndexOutOfBoundsException, and any text after a second "=" is dropped.
                props.put(split[0].trim(), split[1].trim());
            }
        }
        return new Prefs(props);
    }
    
    /**
     * Combines an array of existing properties and an array of parsed
     * parameters to a new array of strings needed by the constructor of the
     * <code>InitManager</code> class.
     * 
     * @param arrayProps
     *            the array with properties
     * @param parsParams
     *            the array with the parsed parameter values
     * @return the new string array that is feed into the normal
     *         <code>InitManager</code> constructor
     */
    public static String[] addDynamicPreferenceParameters(String[] arrayProps, String[] parsParams)
    {
        // Add all existing values to the array
        String[] outParams = new String[arrayProps.length + parsParams.length];
        // Existing properties come first, followed by the parsed parameters.
        System.arraycopy(arrayProps, 0, outParams, 0, arrayProps.length);
        // Add all parsed parameters
        System.arraycopy(parsParams, 0, outParams, arrayProps.length, parsParams.length);
        return outParams;
    }

}
