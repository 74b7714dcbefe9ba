/*
 * Parses small GML snippets through GmlGeometry.scanGml and checks points, polygons in both
 * boundary forms, and inputs that must raise ScanGmlException. scan makes each snippet
 * namespace-aware by inserting the gml declaration into its root tag. It then scans the root
 * element with the converter's namespace context and a null crs.
 */
package aist.tellevia.client.darumaearth;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class GmlGeometryTest {

    static GmlGeometry scan( String gml ) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
        factory.setNamespaceAware( true );
        String xml = gml.replaceFirst( "^<gml:(\\w+)", "<gml:$1 xmlns:gml='http://www.opengis.net/gml'" );
        Node node = factory.newDocumentBuilder( ).parse( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) )
                        .getDocumentElement( );
        return GmlGeometry.scanGml( node, new TelleviaEarthlNamespaceContext( ), null );
    }

    @Test
    public void pointsWithAndWithoutZ( ) throws Exception {
        // The surrounding spaces are accepted because readCoordinates trims them. " 1.5,-2 " then
        // splits into two values, so hasZ is false and z stays unset.
        GmlPoint p = ( GmlPoint ) scan( "<gml:Point><gml:coordinates> 1.5,-2 </gml:coordinates></gml:Point>" );
        assertEquals( 1.5, p.getX( ), 0 );
        assertEquals( -2, p.getY( ), 0 );
        assertFalse( p.hasZ( ) );
        p = ( GmlPoint ) scan( "<gml:Point><gml:coordinates>1,2,3</gml:coordinates></gml:Point>" );
        assertTrue( p.hasZ( ) );
        assertEquals( 3, p.getZ( ), 0 );
    }

    @Test
    public void polygonsInBothForms( ) throws Exception {
        // Tuples are separated by a space and by a newline followed by a space. Point index 2 is
        // the tuple "4,4", whose x the first polygon check expects to be 4.
        String ring = "<gml:LinearRing><gml:coordinates>0,0 4,0\n 4,4 0,0</gml:coordinates></gml:LinearRing>";
        GmlPolygon p = ( GmlPolygon ) scan( "<gml:Polygon><gml:outerBoundaryIs>" + ring + "</gml:outerBoundaryIs>"
                        + "<gml:innerBoundaryIs>" + ring + "</gml:innerBoundaryIs></gml:Polygon>" );
        assertEquals( 4, p.getExterior( ).getPointAt( 2 ).getX( ), 0 );
        // The inner boundary reuses the same ring text, and one innerBoundaryIs is expected to
        // give exactly one interior ring.
        assertEquals( 1, p.interior.size( ) );
        p = ( GmlPolygon ) scan( "<gml:Polygon><gml:exterior>" + ring + "</gml:exterior></gml:Polygon>" );
        assertEquals( "LinearRing", p.getExterior( ).gmlTagName( ) );
        assertTrue( p.interior.isEmpty( ) );
    }

    @Test
    public void badCoordinatesAreRejected( ) throws Exception {
        // Cases in order: one value, then four values, both outside parseTuple's two-or-three
        // rule; "1,x", which Double.parseDouble rejects; a point given only as gml:pos; a line
        // string whose second tuple has one value; and a polygon with no exterior ring.
        String[ ] bad = { "<gml:Point><gml:coordinates>1</gml:coordinates></gml:Point>",
                        "<gml:Point><gml:coordinates>1,2,3,4</gml:coordinates></gml:Point>",
                        "<gml:Point><gml:coordinates>1,x</gml:coordinates></gml:Point>",
                        "<gml:Point><gml:pos>1 2</gml:pos></gml:Point>",
                        "<gml:LineString><gml:coordinates>1,2 3</gml:coordinates></gml:LineString>",
                        "<gml:Polygon><gml:interior/></gml:Polygon>" };
        for ( String gml : bad ) {
            try {
                scan( gml );
                fail( gml );
            } catch ( ScanGmlException expected ) {
            }
        }
        // A gml:Box is expected to give null rather than an exception.
        assertNull( scan( "<gml:Box/>" ) );
    }
}
