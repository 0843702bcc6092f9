package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.io.InitManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * enthält properties initiiert von einer properties file und bietet
 * zugriff zu diesen über getter.
 */
public class Prefs {

    private static final Logger log = Logger.getLogger(Prefs.class);
    /**
     * Volatile so a replaced Properties object is seen by other threads; the Properties object
     * itself is shared, not copied.
     */
    private volatile Properties props;

    private NumberFormat numFormat;

    //Key stuff
    private static final char KEYWORD_START_INDICATOR = '<';
    private static final char KEYWORD_END_INDICATOR = '>';


    /**
     * creates a new preferences instance
     */
    public Prefs( final Properties properties ) {
        setProperties( properties );
    }

    /**
     * creates a new preferences instance by loading the specified propertie file
     */
    public Prefs( final File propFile ) {
        this.loadProperties( propFile.getAbsolutePath() );
    }


    /* properties */

    public void loadProperties( final String location ) {
        Properties props = ConfigReader.getProperties( location );
        setProperties( props );
    }


    /**
     * @param props the props to set
     */
    public void setProperties( final Properties props ) {
        this.props = props;
    }


    /**
     * @return the props
     */
    public Properties getProperties() {
        return this.props;
    }

    public void put( final String key, final String value ) {
        if( this.props == null )
            throw new IllegalStateException( "Preferences not initialized." );
        this.props.setProperty( key, value );
    }

    public void put( final String key, final int value ) {
        put( key, Integer.toString( value ) );
    }

    public void put( final String key, final double value ) {
        put( key, Double.toString( value ) );
    }

    public void put( final String key, final boolean value ) {
        put( key, Boolean.toString( value ) );
    }
    
    /**
     * Throws NullPointerException if no properties were set, unlike put and get.
     */
    public String remove( final String key ) {
        String val = props.getProperty( key );
        props.remove( key );
        return val;
    }

    /**
     * liefert denn Wert zum gegebenen Schlüssel key.
     * 
     * @param key
     *            der Schlüssel, wie in der und der propertie file
     * @param def
     *            der Default-Wert, wo kein Wert in der propertie file vorhanden ist
     * @return denn Wert in der property datei zum Schlüssel gegeben
     */
    public String get( final String key, final String def ) {
        return getInternal( key, def, null );
    }

    /**
     * printableDefault lets the numeric getters log their primitive default while still returning
     * null, so the caller falls back to it.
     */
    private String getInternal( final String key, final String def, final Object printableDefault ) {

        if( this.props == null )
            throw new IllegalStateException( "Preferences not initialized." );

        String val = this.props.getProperty( key );

        String msg = null;
        if( val == null ) {
            // Both null gives a null result after logging; replaceKeywords passes null through.
            if( def == null && printableDefault == null ) {
                msg = "missing configuration entry AND no default value available ";
            } else {
                msg = "missing configuration entry (default="
                        + ( def != null ? def : printableDefault.toString() ) + ") ";
                // The default is still run through keyword replacement below.
                val = def;
            }
            msg += "for key '" + key + "'";
            logError( msg );
        } else {
            val = val.trim();
        }

        // keywords!!!
        val = replaceKeywords( val );
        return val;
    }

    /**
     * liefert denn eganzahligen Wert zum gegebenen Schlüssel key.
     * 
     * @param key
     *            der Schlüssel, wie in der und der propertie file
     * @param def
     *            der Default-Wert, wo kein Wert in der propertie file vorhanden ist
     * @return denn Wert in der property datei zum Schlüssel gegeben
     */
    public int getInt( final String key, final int def ) {

        // def is passed only as a printable default, so a missing key yields null here and def is
        // returned below.
        String val = getInternal( key, null, def );

        if( val != null ) {
            try {
                return Integer.parseInt( val );
            } catch( NumberFormatException exc ) {
                logError( "configuration entry " + key + " = " + val + " was not parsable" );
            }
        }

        return def;
    }

    /**
     * liefert denn Kommazahlwert zum gegebenen Schlüssel key.
     * 
     * @param key
     *            der Schlüssel, wie in der und der propertie file
     * @param def
     *            der Default-Wert, wo kein Wert in der propertie file vorhanden ist
     * @return denn Wert in der property datei zum Schlüssel gegeben
     */
    public double getDouble( final String key, final double def ) {

        String val = getInternal( key, null, def );

        if( val != null ) {
            try {
                return Double.parseDouble( val );
            } catch( NumberFormatException exc ) {
                logError( "configuration entry " + key + " = " + val + " was not parsable" );
            }
        }

        return def;
    }

    /**
     * liefert denn true,false --> Boolean zum gegebenen Schlüssel key.
     * 
     * @param key
     *            der Schlüssel, wie in der und der propertie file
     * @param def
     *            der Default-Wert, wo kein Wert in der propertie file vorhanden ist
     * @return denn Wert in der property datei zum Schlüssel gegeben
     */
    public boolean getBoolean( final String key, final boolean def ) {

        String val = getInternal( key, null, def );

        if( val != null ) {
            try {
                return StringUtil.parseBoolean( val );
            } catch( IllegalArgumentException exc ) {
                logError( "configuration entry " + key + " = " + val + " was not parsable" );
            }
        }

        return def;
    }

    public String getLoggerListFile() {
        return getInternal( "logger_list_file", "config/knownLoggers.properties", null );
    }

    public String getLoggingConfigFile() {
        return getInternal( "logging_config", "config/logging.properties", null );
    }

    public File getFile( final String key, final String defaultValue ) {
        // getInternal already replaced keywords, so a second pass runs on the expanded text.
        String pathVal = replaceKeywords( getInternal( key, defaultValue, null ) );
        File file = new File( pathVal );
        if( file.isAbsolute() == false ) file = file.getAbsoluteFile();
        return file;
    }

    public NumberFormat getDoubleFormat() {
        // Cached on first call; later changes to digits_for_double_printing are not picked up. Not
        // synchronised.
        if( numFormat == null ) {
            int numDigits = getInt( "digits_for_double_printing", 2 );
            numFormat = NumberFormat.getNumberInstance();
            numFormat.setMaximumFractionDigits( numDigits );
            numFormat.setMinimumFractionDigits( numDigits );
        }
        return numFormat;
    }


    public boolean isKeyAvailable( final String key ) {
        return props.getProperty( key ) != null;
    }


    /**
     * Replaces each <key> with that key's expanded value, which can hold keywords again; a key
     * referring to itself recurses without end.
     */
    public String replaceKeywords( String value ) {
        // replace Keywords surrounded by '<' '>'
        if( value == null ) return value;
        StringBuilder sb = new StringBuilder( value.length() );
        char[] cs = value.toCharArray();

        for( int i = 0; i < cs.length; i++ ) {
            char c = cs[i];
            if( c == KEYWORD_START_INDICATOR ) {
                // we got a '<'
                int j;
                int startIndex = i + 1;
                for( j = i + 1; j < cs.length; j++ ) {
                    // A second '<' stops the scan, so only the innermost <...> pair counts, e.g.
                    // "a<b<c>" keeps "a<b" and expands c.
                    if( cs[j] == KEYWORD_END_INDICATOR || cs[j] == KEYWORD_START_INDICATOR ) {
                        break;
                    }
                }

                if( j < cs.length && cs[j] == KEYWORD_END_INDICATOR ) {
                    // yes we got it!
                    String keyword = value.substring( startIndex, j );
                    if( keyword.length() > 0 ) {

                        // let's replace keywors with the values found in the
                        // properties
                        if( isKeyAvailable( keyword ) ) {
                            // An unknown keyword is dropped from the output, not kept as text.
                            sb.append( getInternal( keyword, "key exists, default never used", null ) );
                        } else {
                            logError( "could not replace <" + keyword + "> in '" +
                                      value
                                      +
                                      "' as no config entry exists." );
                        }
                    } else {
                        // An empty "<>" is copied through unchanged.
                        sb.append( "<>" );
                        logError( "empty keyword found in '" + value + "'" );
                    }
                    // our search went fine
                    i = j;
                } else {
                    // something went wrong, letßs ignore the '<' but write some
                    // warning
                    logWarn( "'<' with no matching '>' found in '" + value + "'" );
                    // wrong, there is no keywords.
                    sb.append( cs[i] );
                }
            } else {
                // we got no '<', letßs just advance.
                sb.append( c );
                if( c == KEYWORD_END_INDICATOR ) {
                    logWarn( "'>' with no matching '<' found in '" + value + "'" );
                }
            }
        }
        value = sb.toString();

        return value;
    }

    /**
     * Falls back to stderr until InitManager reports log4j ready, so configuration read during
     * start-up is still reported.
     */
    private void logError( final String message, final Throwable e ) {
        Logger log = Prefs.log;
        boolean isReadyToLog = InitManager.isReadyToLog( log );
        if( isReadyToLog ) {
            if( e == null ) {
                log.error( message );
            } else {
                log.error( message, e );
            }
        } else {
            System.err.println( message );
            if( e != null ) {
                e.printStackTrace();
            }
        }
    }

    private void logError( final String message ) {
        logError( message, null );
    }


    private void logWarn( final String message ) {
        Logger log = Prefs.log;
        boolean isReadyToLog = InitManager.isReadyToLog( log );
        if( isReadyToLog ) {
            log.warn( message );
        } else {
            System.err.println( message );
        }
    }
}
