/*
 * Reads settings into a Properties table chained to a defaults table, and exposes each key through
 * a getter that trims the raw text and parses it again on every call. getConfig builds a new
 * instance each time, so a later call sees a changed settings file or system property; nothing is
 * cached between calls. Numeric and boolean getters parse whatever text the key holds when they
 * are called, so a bad value shows up only when that getter is used.
 */
package aist.tellevia.client.darumaearth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The converter's settings, read from a Java properties file whenever getConfig is called: the
 * file named by the system property telleviaearth.config, else telleviaearth.properties in the
 * working directory when it exists. A key the file lacks takes its value from the
 * telleviaearth.properties resource shipped with the converter; prefixNs has none and reads as
 * null when unset.
 */
public class TelleviaEarthConfig {
    public static final String CONFIG_PROPERTY = "telleviaearth.config";
    public static final String CONFIG_FILE = "telleviaearth.properties";

    /**
     * Holds the file's keys, with the bundled resource's keys behind it; getProperty falls back to
     * those, and get relies on this.
     */
    private Properties props;

    private TelleviaEarthConfig( Properties props ) {
        this.props = props;
    }

    /**
     * @throws UncheckedIOException if the settings file can't be read
     */
    public static TelleviaEarthConfig getConfig( ) {
        Properties defaults = new Properties( );
        // Properties keeps a reference to defaults, so filling defaults after this line still
        // supplies the fallbacks. For example, if the file sets only iconColor,
        // getProperty("lineColor") misses props and finds the resource's value.
        Properties props = new Properties( defaults );
        String name = System.getProperty( CONFIG_PROPERTY );
        // With the system property unset, the name is relative and resolves against the working
        // directory.
        File file = new File( name != null ? name : CONFIG_FILE );
        try {
            load( defaults, TelleviaEarthConfig.class.getResourceAsStream( "/" + CONFIG_FILE ) );
            // A file named by the system property is always opened, so a missing one raises
            // FileNotFoundException, which is rethrown as UncheckedIOException. The default file
            // name is read only when that file exists; without it, only the resource values apply.
            if ( name != null || file.exists( ) ) {
                load( props, new FileInputStream( file ) );
            }
        } catch ( IOException ioe ) {
            throw new UncheckedIOException( "can't read settings " + file, ioe );
        }
        return new TelleviaEarthConfig( props );
    }

    /**
     * Wrapping the stream in try-with-resources closes it even when props.load throws.
     */
    private static void load( Properties props, InputStream in ) throws IOException {
        try ( InputStream stream = in ) {
            props.load( stream );
        }
    }

    /**
     * A missing key stays null. Trimming matters because Properties keeps trailing spaces in
     * values: "valueMaxLen=5 " would make Integer.parseInt throw, and "debug=true " would read as
     * false.
     */
    private String get( String key ) {
        String value = props.getProperty( key );
        return value == null ? null : value.trim( );
    }

    public String prefixNs( ) {
        return get( "prefixNs" );
    }

    public String prefixUri( ) {
        return get( "prefixUri" );
    }

    public String iconColor( ) {
        return get( "iconColor" );
    }

    public String iconHref( ) {
        return get( "iconHref" );
    }

    public String labelColor( ) {
        return get( "labelColor" );
    }

    public String lineColor( ) {
        return get( "lineColor" );
    }

    public String timestampXPath( ) {
        return get( "timestampXPath" );
    }

    public String defaultName( ) {
        return get( "defaultName" );
    }

    public String dataFeature( ) {
        return get( "dataFeature" );
    }

    public String dataRefXPath( ) {
        return get( "dataRefXPath" );
    }

    public String dataIdXPath( ) {
        return get( "dataIdXPath" );
    }

    public String dataXPath( ) {
        return get( "dataXPath" );
    }

    public String encodeXPath( ) {
        return get( "encodeXPath" );
    }

    public String workDir( ) {
        return get( "workDir" );
    }

    public String imageDir( ) {
        return get( "imageDir" );
    }

    public String kmlOutputDir( ) {
        return get( "kmlOutputDir" );
    }

    public String telleviaHost( ) {
        return get( "telleviaHost" );
    }

    /**
     * These getters have no fallback of their own, so a key absent from both the file and the
     * resource makes the call throw instead of returning a number.
     */
    public double iconScale( ) {
        return Double.parseDouble( get( "iconScale" ) );
    }

    public double labelScale( ) {
        return Double.parseDouble( get( "labelScale" ) );
    }

    public double lineWidth( ) {
        return Double.parseDouble( get( "lineWidth" ) );
    }

    public double offsetX( ) {
        return Double.parseDouble( get( "offsetX" ) );
    }

    public double offsetY( ) {
        return Double.parseDouble( get( "offsetY" ) );
    }

    public double offsetZ( ) {
        return Double.parseDouble( get( "offsetZ" ) );
    }

    public double scaleX( ) {
        return Double.parseDouble( get( "scaleX" ) );
    }

    public double scaleY( ) {
        return Double.parseDouble( get( "scaleY" ) );
    }

    /**
     * Integer.parseInt accepts no decimal point or exponent, so "iconX=10.0" throws
     * NumberFormatException.
     */
    public int iconX( ) {
        return Integer.parseInt( get( "iconX" ) );
    }

    public int iconY( ) {
        return Integer.parseInt( get( "iconY" ) );
    }

    public int iconW( ) {
        return Integer.parseInt( get( "iconW" ) );
    }

    public int iconH( ) {
        return Integer.parseInt( get( "iconH" ) );
    }

    public int valueMaxLen( ) {
        return Integer.parseInt( get( "valueMaxLen" ) );
    }

    public int telleviaPort( ) {
        return Integer.parseInt( get( "telleviaPort" ) );
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; a missing key, "yes" or
     * "1" all read as false.
     */
    public boolean timestamp( ) {
        return Boolean.parseBoolean( get( "timestamp" ) );
    }

    public boolean flipXY( ) {
        return Boolean.parseBoolean( get( "flipXY" ) );
    }

    public boolean debug( ) {
        return Boolean.parseBoolean( get( "debug" ) );
    }
}
