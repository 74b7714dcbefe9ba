/*
 * Gives converter tests a helper that writes the given key/value pairs to a fresh properties file
 * and points telleviaearth.config at it. It then runs KMLConverter.convert from a source file into
 * a temporary output file and returns that file's text as UTF-8. The system property is cleared
 * after each test so no test's settings leak into the next, and every file lives in the JUnit
 * temporary folder, which is removed after each test.
 */
package aist.tellevia.client.darumaearth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs conversions with per-test settings files in a temporary folder.
 */
public abstract class ConverterFixture {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder( );

    @After
    public void clearConfig( ) {
        System.clearProperty( TelleviaEarthConfig.CONFIG_PROPERTY );
    }

    /** Converts src with the given settings (key, value, ...) and returns the KML text. */
    String convert( File src, String featureName, String locXPath, String... settings ) throws Exception {
        Properties props = new Properties( );
        // settings alternate key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key. Keys not given fall back to the bundled
        // defaults in TelleviaEarthConfig.
        for ( int i = 0; i < settings.length; i += 2 ) {
            props.setProperty( settings[ i ], settings[ i + 1 ] );
        }
        File conf = tmp.newFile( );
        try ( FileWriter w = new FileWriter( conf ) ) {
            props.store( w, null );
        }
        // This must be set before convert runs, because getConfig reads the property on every
        // call.
        System.setProperty( TelleviaEarthConfig.CONFIG_PROPERTY, conf.getPath( ) );
        File dst = tmp.newFile( );
        try ( FileInputStream in = new FileInputStream( src ); FileOutputStream out = new FileOutputStream( dst ) ) {
            new KMLConverter( new MispRequestBuilder( ) ).convert( featureName, locXPath, in, out );
        }
        return new String( Files.readAllBytes( dst.toPath( ) ), "UTF-8" );
    }

    String convert( String xml, String featureName, String locXPath, String... settings ) throws Exception {
        File src = tmp.newFile( );
        Files.write( src.toPath( ), xml.getBytes( "UTF-8" ) );
        return convert( src, featureName, locXPath, settings );
    }

    /**
     * The split limit of -1 keeps trailing empty strings, so the piece count minus one equals the
     * number of occurrences, including one at the very end. For example, count("a<P>b<P>", "<P>")
     * splits into "a", "b" and "" and gives 2. Pattern.quote makes part match literally.
     */
    static int count( String text, String part ) {
        return text.split( java.util.regex.Pattern.quote( part ), -1 ).length - 1;
    }
}
