/*
 * Checks KMLConverter's output text against samples/features.xml and small inline documents. The
 * cases cover geometry kinds and altitude modes; the effect of settings on time stamps, axes and
 * value length; prefixed feature names; and recovery from bad features and a truncated document.
 * Each case writes its own settings through ConverterFixture, so keys not given come from the
 * bundled defaults.
 */
package aist.tellevia.client.darumaearth;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class KMLConverterTest extends ConverterFixture {
    /**
     * Spliced into the root tag of inline documents so their gml: prefixes parse.
     */
    static final String GML = "xmlns:gml='http://www.opengis.net/gml'";

    @Test
    public void convertsPointsLinesAndBothPolygonForms( ) throws Exception {
        String kml = convert( new File( "samples/features.xml" ), "Feature", "Position", "iconColor", "ff112233" );
        assertTrue( kml.startsWith( "<kml xmlns='http://earth.google.com/kml/2.1'><Document><Folder>\n<name>Feature</name>" ) );
        assertTrue( kml.endsWith( "</Folder></Document></kml>" ) );
        assertEquals( 8, count( kml, "<Placemark>" ) );
        // The configured iconColor is expected exactly once per placemark, whatever its geometry.
        assertEquals( 8, count( kml, "<color>ff112233</color>" ) );
        // Only 5 of the 8 placemarks are expected to open their description table with an @id row.
        assertEquals( 5, count( kml, "<description><![CDATA[feature<TABLE><TR><TD>./@id</TD>" ) );
        assertTrue( kml.contains( "<TR><TD>./title/</TD><TD>Station</TD></TR>" ) );
        // A point without z is written with relativeToGround and two values, while a point with z
        // is written with absolute and keeps z. Line and ring points without z get 0.0 appended.
        assertTrue( kml.contains( "<Point><altitudeMode>relativeToGround</altitudeMode><coordinates>139.767,35.681</coordinates>" ) );
        assertTrue( kml.contains( "<Point><altitudeMode>absolute</altitudeMode><coordinates>139.811,35.71,634.0</coordinates>" ) );
        assertTrue( kml.contains( "<LineString><altitudeMode>relativeToGround</altitudeMode>"
                        + "<coordinates>139.7,35.68,0.0 139.72,35.69,0.0 139.74,35.7,0.0</coordinates>" ) );
        // Ring coordinates are expected to end with a space before </coordinates>, unlike the line
        // string's.
        assertTrue( kml.contains( "<outerBoundaryIs><altitudeMode>relativeToGround</altitudeMode><LinearRing><coordinates>"
                        + "139.75,35.67,0.0 139.76,35.67,0.0 139.76,35.68,0.0 139.75,35.67,0.0 </coordinates>" ) );
        assertTrue( kml.contains( "<outerBoundaryIs><altitudeMode>absolute</altitudeMode><LinearRing><coordinates>"
                        + "139.7,35.6,10.0 139.71,35.6,10.0 139.71,35.61,10.0 139.7,35.6,10.0 </coordinates>" ) );
        assertFalse( kml.contains( "<TimeStamp>" ) );
    }

    @Test
    public void timestampAxesAndValueLengthFollowSettings( ) throws Exception {
        String kml = convert( new File( "samples/features.xml" ), "Feature", "Position", "timestamp", "true",
                        "flipXY", "true", "offsetX", "100", "scaleX", "2", "offsetY", "-1", "scaleY", "0.5",
                        "offsetZ", "7", "valueMaxLen", "5" );
        assertTrue( kml.contains( "<name>feature</name><TimeStamp><when>2026-05-01T10:15:30Z</when></TimeStamp>" ) );
        // Only 2 features in the sample yield a time stamp.
        assertEquals( 2, count( kml, "<TimeStamp>" ) );
        // Worked trace: flipXY swaps 139.767,35.681 first, then each value is multiplied by its
        // scale and the offset is added. That gives x = 35.681*2+100 = 171.362 and y =
        // 139.767*0.5-1 = 68.8835, and the 2D point stays 2D.
        assertTrue( kml.contains( "<coordinates>171.362,68.8835</coordinates>" ) );
        // The same rule applied to line point 139.7,35.68 gives 171.36,68.85, and its z of 0 plus
        // offsetZ 7 gives 7.0.
        assertTrue( kml.contains( "<coordinates>171.36,68.85,7.0 171.38,68.86,7.0 171.4,68.87,7.0</coordinates>" ) );
        // With valueMaxLen 5, "Station" is cut to "Stati" with " ..." appended.
        assertTrue( kml.contains( "<TD>Stati ...</TD>" ) );
    }

    @Test
    public void convertsPrefixedFeatures( ) throws Exception {
        String kml = convert( "<nc:List xmlns:nc='urn:nc' " + GML + "><nc:Item><nc:Pos><gml:Point>"
                        + "<gml:coordinates>1,2</gml:coordinates></gml:Point></nc:Pos></nc:Item></nc:List>",
                        "nc:Item", "nc:Pos", "prefixNs", "nc", "prefixUri", "urn:nc" );
        assertEquals( 1, count( kml, "<Placemark>" ) );
        // Integer input is written as doubles, so "1,2" becomes 1.0,2.0.
        assertTrue( kml.contains( "<coordinates>1.0,2.0</coordinates>" ) );
        // a prefixed feature name with no prefix configured
        kml = convert( "<gml:List " + GML + "><gml:featureMember><F><P><gml:Point><gml:coordinates>3,4</gml:coordinates>"
                        + "</gml:Point></P></F></gml:featureMember></gml:List>", "gml:featureMember", "F/P" );
        // With no prefix settings, gml:featureMember is still expected to match, since the
        // converter's namespace context binds gml. The unprefixed steps in F/P match elements in
        // no namespace.
        assertTrue( kml.contains( "<coordinates>3.0,4.0</coordinates>" ) );
    }

    @Test
    public void skipsBadFeaturesAndClosesBrokenDocuments( ) throws Exception {
        // The five features are: one with no position, one with a Box, one with non-numeric
        // coordinates, a good point, and one cut off mid-document.
        String kml = convert( "<List " + GML + "><F><title>none</title></F>"
                        + "<F><P><gml:Box><gml:coordinates>1,2 3,4</gml:coordinates></gml:Box></P></F>"
                        + "<F><P><gml:Point><gml:coordinates>a,b</gml:coordinates></gml:Point></P></F>"
                        + "<F><P><gml:Point><gml:coordinates>5,6</gml:coordinates></gml:Point></P></F>"
                        + "<F><P><gml:Point><gml:coordinates>7,8", "F", "P" );
        // Only the 5,6 point yields a placemark, and the truncated input still gets the closing
        // tags.
        assertEquals( 1, count( kml, "<Placemark>" ) );
        assertTrue( kml.contains( "<coordinates>5.0,6.0</coordinates>" ) );
        assertTrue( kml.endsWith( "</Folder></Document></kml>" ) );
    }
}
