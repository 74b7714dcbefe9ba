package aist.tellevia.client.darumaearth;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A surface bounded by one exterior ring and any number of interior rings.
 */
public class GmlSurface extends GmlGeometry {

    //
    //field list
    protected GmlCurve exterior;
    protected ArrayList< GmlCurve > interior = new ArrayList< GmlCurve >( );

    //
    //constructor

    public GmlSurface( ) {
        ;
    }

    public GmlSurface( GmlCurve exterior, ArrayList< GmlCurve > interior ) {
        this.exterior = exterior;
        this.interior = interior;
    }

    public GmlCurve getExterior( ) {
        return exterior;
    }

    //
    // scanning method

    /**
     * Reads the ring under gml:exterior (or gml:outerBoundaryIs) and those under gml:interior (or
     * gml:innerBoundaryIs).
     * @throws ScanGmlException if there is no exterior ring
     */
    protected void scanGmlBodyAndAddContents( Node xmlNode, NamespaceContext nsContext, Object crs ) throws Exception {
        ArrayList< GmlCurve > rings = scanRings( xmlNode, exteriorNodeXPath, nsContext, crs );
        rings.addAll( scanRings( xmlNode, outerBoundaryIsNodeXPath, nsContext, crs ) );
        if ( rings.isEmpty( ) ) {
            throw new ScanGmlException( "GmlSurface#scanGmlBodyAndAddContents: no exterior" );
        }
        exterior = rings.get( 0 );
        interior.addAll( scanRings( xmlNode, interiorNodeXPath, nsContext, crs ) );
        interior.addAll( scanRings( xmlNode, innerBoundaryIsNodeXPath, nsContext, crs ) );
    }

    private static ArrayList< GmlCurve > scanRings( Node xmlNode, String boundaryXPath, NamespaceContext nsContext,
                    Object crs ) throws Exception {
        ArrayList< GmlCurve > rings = new ArrayList< GmlCurve >( );
        NodeList nodes = XmlUtil.getNodeListByXPath( xmlNode, boundaryXPath + "/*", nsContext );
        for ( int i = 0; i < nodes.getLength( ); i++ ) {
            rings.add( ( GmlCurve ) GmlGeometry.scanGml( nodes.item( i ), nsContext, crs ) );
        }
        return rings;
    }
}
