package aist.tellevia.client.darumaearth;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class GmlPolygon extends GmlSurface {

    protected static final String tagName = "Polygon";

    @Override
    public String gmlTagName( ) {
        return tagName;
    }

    //
    // constructor

    public GmlPolygon( ) {
        super( );
    }

    /**
     *
     * @param exterior
     * @param interior
     */
    public GmlPolygon( GmlCurve exterior, ArrayList< GmlCurve > interior ) {
        // Both parts are handed to GmlSurface unchanged.
        super( exterior, interior );
    }

    //
    // scanning method

    /**
     * Creates a polygon and adds the contents scanned from xmlNode.
     * @param xmlNode
     * @param nsContext
     * @param crs
     * @return
     * @throws Exception
     */
    public static GmlPolygon scanGmlBody( Node xmlNode, NamespaceContext nsContext, Object crs ) throws Exception {
        GmlPolygon polygon = new GmlPolygon( );
        polygon.scanGmlBodyAndAddContents( xmlNode, nsContext, crs );
        return polygon;
    }
}
