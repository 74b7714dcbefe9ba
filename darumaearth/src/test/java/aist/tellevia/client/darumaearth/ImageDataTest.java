/*
 * Runs conversions whose placemarks reference images held by a feature server. That server is
 * started once per class as a separate Java process from ../stubs/FeatureServer.java, on a free
 * port. convertImages sets the nc prefix, the image lookup keys, the server host and port, and
 * output under a temporary folder that has an images subfolder. One test checks that decoded image
 * bytes land in images/ and that image and link markup appear in descriptions; the other targets a
 * port with nothing listening and expects placemarks without images.
 */
package aist.tellevia.client.darumaearth;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Converts with image data fetched from the stand-in feature server in stubs/.
 */
public class ImageDataTest extends ConverterFixture {
    static Process server;
    static int port;

    /**
     * Binding port 0 lets the operating system pick a free port. The socket is closed before the
     * number is returned, so the port is free when the caller uses it.
     */
    static int freePort( ) throws Exception {
        try ( ServerSocket s = new ServerSocket( 0 ) ) {
            return s.getLocalPort( );
        }
    }

    @BeforeClass
    public static void startServer( ) throws Exception {
        port = freePort( );
        // The java launcher runs a .java file directly in source-file mode, so the server needs no
        // separate compile. The paths are relative to the working directory.
        String java = System.getProperty( "java.home" ) + "/bin/java";
        server = new ProcessBuilder( java, "../stubs/FeatureServer.java", "../stubs/imagedata.xml", "" + port )
                        .redirectErrorStream( true ).start( );
        // readLine blocks until the server prints its listening line, which it does only after
        // server.start(), so no test connects before the port is bound. Merging stderr means a
        // startup failure shows up as the assertion message.
        String line = new BufferedReader( new InputStreamReader( server.getInputStream( ) ) ).readLine( );
        assertTrue( line, line.startsWith( "FeatureServer listening" ) );
    }

    @AfterClass
    public static void stopServer( ) {
        server.destroy( );
    }

    String convertImages( String src, int serverPort, File out ) throws Exception {
        // Created first because the assertions below expect image files under out/images.
        new File( out, "images" ).mkdir( );
        return convert( new File( src ), "nc:Feature", "nc:Position", "prefixNs", "nc", "prefixUri", "urn:example:nc",
                        "dataFeature", "nc:ImageData", "dataRefXPath", "nc:ImageRef", "dataIdXPath", "nc:ImageId",
                        "dataXPath", "nc:Data", "encodeXPath", "nc:Data/@encoding", "workDir", out.getPath( ),
                        "kmlOutputDir", out.getPath( ), "telleviaHost", "localhost", "telleviaPort", "" + serverPort );
    }

    @Test
    public void imagesAndLinksComeFromTheServer( ) throws Exception {
        File out = tmp.newFolder( );
        String kml = convertImages( "samples/images.xml", port, out );
        assertEquals( 3, count( kml, "<Placemark>" ) );
        assertTrue( kml.contains( "<TD>dot</TD></TR><TR><TD>./ImageRef/</TD><TD>images/dot.png</TD></TR>"
                        + "<TR><TD>./Position/Point/coordinates/</TD><TD>139.767,35.681</TD></TR></TABLE>]]>"
                        + "<img src=\"images/dot.png\"/></description>" ) );
        assertTrue( kml.contains( "]]><a href=\"http://localhost/photos/photo.jpg\">Click Here</a></description>" ) );
        // The greedy leading (?s).* makes the capture take the base64 text of the last nc:Data
        // element with encoding "base64" in the file. Comparing its decoded bytes with dot.png
        // shows that the file holds decoded data.
        String data = new String( Files.readAllBytes( new File( "../stubs/imagedata.xml" ).toPath( ) ), "UTF-8" )
                        .replaceAll( "(?s).*<nc:Data encoding=\"base64\">([^<]*)<.*", "$1" );
        assertArrayEquals( Base64.getDecoder( ).decode( data ),
                        Files.readAllBytes( new File( out, "images/dot.png" ).toPath( ) ) );
        // an unknown reference adds no image
        assertTrue( kml.contains( "<TD>images/none.png</TD></TR><TR><TD>./Position/Point/coordinates/</TD>"
                        + "<TD>139.70,35.68</TD></TR></TABLE>]]></description>" ) );
        // A reference the server has no data for leaves no file behind.
        assertFalse( new File( out, "images/none.png" ).exists( ) );
    }

    @Test
    public void placemarksAreWrittenWithTheServerDown( ) throws Exception {
        // A fresh freePort() number has nothing listening on it, so the connection fails. All 3
        // placemarks are still expected, with no <img markup.
        String kml = convertImages( "samples/images.xml", freePort( ), tmp.newFolder( ) );
        assertEquals( 3, count( kml, "<Placemark>" ) );
        assertFalse( kml.contains( "<img" ) );
    }
}
