package aist.tellevia.client.darumaearth;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class GmlPoint extends GmlGeometry {

    protected static final String tagName = "Point";

    @Override
    public String gmlTagName( ) {
        return tagName;
    }

    //
    //field list
    protected double x;
    protected double y;
    protected double z;
    protected boolean hasZ;

    //
    // scanning method

    /**
     * Creates a point from the "x,y" or "x,y,z" text of gml:coordinates under xmlNode.
     * @throws ScanGmlException if the coordinates are missing or malformed
     */
    public static GmlPoint scanGmlBody( Node xmlNode, NamespaceContext nsContext, Object crs ) throws Exception {
        return parseTuple( readCoordinates( xmlNode, nsContext ) );
    }

    /**
     * @return the trimmed text of gml:coordinates under xmlNode
     * @throws ScanGmlException if there is none
     */
    static String readCoordinates( Node xmlNode, NamespaceContext nsContext ) throws Exception {
        String coords = XmlUtil.getNodeValueByXPath( xmlNode, coordNodeXPath, nsContext );
        if ( coords == null ) {
            throw new ScanGmlException( "no coordinates in " + xmlNode.getNodeName( ) );
        }
        return coords.trim( );
    }

    /**
     * Parses one coordinate tuple, "x,y" or "x,y,z".
     */
    static GmlPoint parseTuple( String tuple ) throws ScanGmlException {
        String[ ] values = tuple.split( ",", -1 );
        if ( values.length != 2 && values.length != 3 ) {
            throw new ScanGmlException( "malformed coordinates \"" + tuple + "\"" );
        }
        GmlPoint point = new GmlPoint( );
        try {
            point.x = Double.parseDouble( values[ 0 ] );
            point.y = Double.parseDouble( values[ 1 ] );
            point.hasZ = values.length == 3;
            if ( point.hasZ ) {
                point.z = Double.parseDouble( values[ 2 ] );
            }
        } catch ( NumberFormatException nfe ) {
            throw new ScanGmlException( "malformed coordinates \"" + tuple + "\"" );
        }
        return point;
    }

    public double getX( ) {
        return x;
    }

    public double getY( ) {
        return y;
    }

    public double getZ( ) {
        return z;
    }

    public boolean hasZ( ) {
        return hasZ;
    }
}
