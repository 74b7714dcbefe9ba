package aist.tellevia.client.darumaearth;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class GmlGeometry {

    protected static final String tagPrefix = "gml";
    protected static final String tagName = "Geometry";
    /**
     * Always "gml:Geometry"; static fields are not overridden, so subclasses need gmlTagFullName
     * instead.
     */
    protected static final String tagFullName = tagPrefix + ":" + tagName;

    protected static final String coordNodeXPath = tagPrefix + ":coordinates/text()";
    protected static final String exteriorNodeXPath = tagPrefix + ":exterior";
    protected static final String outerBoundaryIsNodeXPath = tagPrefix + ":outerBoundaryIs";
    protected static final String interiorNodeXPath = tagPrefix + ":interior";
    protected static final String innerBoundaryIsNodeXPath = tagPrefix + ":innerBoundaryIs";

    // constructors

    public GmlGeometry( ) {
        ;
    }

    public String  gmlTagPrefix( ) {
        return tagPrefix;
    }

    public String gmlTagName( ) {
        return tagName;
    }

    /**
     * Uses the overridable methods, so for a GmlPolygon this yields "gml:Polygon".
     */
    public String gmlTagFullName( ) {
        return gmlTagPrefix( ) + ":" + gmlTagName( );
    }

    //
    // scanning method

    /**
     * Returns null if tag for the node indicated by xmlNode is unsupported.
     * @param xmlNode the DOM node to be scanned
     * @param nsContext the namespace declarations
     * @param crs the source CRS
     * @return may be null if class for scanned node is unsupported.
     * @throws ScanGmlException
     * @throws Exception
     */
    public static GmlGeometry scanGml( Node xmlNode, NamespaceContext nsContext, Object crs ) throws ScanGmlException,
                    Exception {
        String crsStr = XmlUtil.getAttributeByName( xmlNode, "srsName" );
        if ( crsStr != null && crsStr.equals( "" ) ) {
        }
        // Dispatch is on the local name, so any bound prefix works; a DOM built without namespace
        // awareness gives null here and the equals call throws.
        String tagName = xmlNode.getLocalName( );
        // Static scanGmlBody methods are bound to the class named at the call, so each tag must
        // name its class explicitly.
        if ( tagName.equals( "Point" ) ) {
            return GmlPoint.scanGmlBody( xmlNode, nsContext, crs );
        } else if ( tagName.equals( "LineString" ) ) {
            return GmlLineString.scanGmlBody( xmlNode, nsContext, crs );
        } else if ( tagName.equals( "LinearRing" ) ) {
            return GmlLinearRing.scanGmlBody( xmlNode, nsContext, crs );
        } else if ( tagName.equals( "Polygon" ) ) {
            return GmlPolygon.scanGmlBody( xmlNode, nsContext, crs );
        } else {
            System.out.println( "GmlGeometry#scanGml: Unsupported node \"" + tagName + "\" encounterd." );
            // Unknown tags return null rather than throwing, so callers must check.
            return null;
        }
    }
}
