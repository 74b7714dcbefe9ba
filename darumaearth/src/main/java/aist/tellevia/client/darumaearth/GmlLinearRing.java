package aist.tellevia.client.darumaearth;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

/**
 * Reuses the line-string point list and scanning, differing only in its tag name.
 */
public class GmlLinearRing extends GmlLineString {

    protected static final String tagName = "LinearRing";

    @Override
    public String gmlTagName( ) {
        return tagName;
    }

    //
    // constructor

    public GmlLinearRing( ) {
        ;
    }

    //
    // scanning method

    /**
     * Creates a linear ring and adds the points scanned from xmlNode.
     * @param xmlNode
     * @param nsContext
     * @param crs
     * @return
     * @throws Exception
     */
    public static GmlLinearRing scanGmlBody( Node xmlNode, NamespaceContext nsContext, Object crs ) throws Exception {
        GmlLinearRing linearRing = new GmlLinearRing( );
        linearRing.scanGmlBodyAndAddPoints( xmlNode, nsContext, crs );
        return linearRing;
    }

}
