package aist.tellevia.client.darumaearth;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class GmlLineString extends GmlCurve {

    /**
     * Hides the parent's static field; the gmlTagName override is what makes the instance report
     * this name.
     */
    protected static final String tagName = "LineString";

    @Override
    public String gmlTagName( ) {
        return tagName;
    }

    //
    //field list
    protected ArrayList< GmlPoint > pointList = new ArrayList< GmlPoint >( );

    //
    //constructor

    public GmlLineString( ) {
        ;
    }

    //
    // scanning method

    /**
     * Creates a line string and adds the points scanned from xmlNode.
     * @param xmlNode
     * @param nsContext
     * @param crs
     * @return
     * @throws Exception
     */
    public static GmlLineString scanGmlBody( Node xmlNode, NamespaceContext nsContext, Object crs ) throws Exception {
        // A fresh object per scan keeps points from piling up across calls.
        GmlLineString lineString = new GmlLineString( );
        lineString.scanGmlBodyAndAddPoints( xmlNode, nsContext, crs );
        return lineString;
    }

    /**
     * Adds a point for each white-space separated tuple in gml:coordinates under xmlNode.
     * @throws ScanGmlException if the coordinates are missing or malformed
     */
    protected void scanGmlBodyAndAddPoints( Node xmlNode, NamespaceContext nsContext, Object crs ) throws Exception {
        for ( String tuple : GmlPoint.readCoordinates( xmlNode, nsContext ).split( "\\s+" ) ) {
            pointList.add( GmlPoint.parseTuple( tuple ) );
        }
    }

    @Override
    public GmlPoint getPointAt( int index ) {
        return pointList.get( index );
    }

    @Override
    public Iterator< GmlPoint > iterator( ) {
        return pointList.iterator( );
    }

}
