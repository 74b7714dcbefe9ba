/*
 * Builds a WFS GetFeature query wrapped in a SOAP envelope as a DOM document, and writes such a
 * request to a file. The constructor makes one namespace-aware DocumentBuilder, and each call to
 * genGetFeatureGetImageData reuses it to create a fresh document. requestToFile serialises any
 * node through XmlUtil.domToStream. The optional namespace declaration placed on wfs:Query puts a
 * prefix used in featureName or imageIdXPath in scope within the request.
 */
package aist.tellevia.client.darumaearth;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the SOAP requests sent to the feature server.
 */
public class MispRequestBuilder {
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WFS_NS = "http://www.opengis.net/wfs";
    public static final String OGC_NS = "http://www.opengis.net/ogc";

    private DocumentBuilder builder;

    public MispRequestBuilder( ) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
        factory.setNamespaceAware( true );
        builder = factory.newDocumentBuilder( );
    }

    /**
     * Builds a SOAP envelope holding a GetFeature query for the features of type featureName whose
     * value at imageIdXPath equals imageId. prefixNs is bound to prefixUri on the query, or
     * prefixUri is its default namespace when prefixNs is null.
     */
    public Node genGetFeatureGetImageData( String featureName, String imageId, String imageIdXPath,
                                           String prefixNs, String prefixUri ) {
        Document doc = builder.newDocument( );
        Element envelope = doc.createElementNS( SOAP_NS, "soap:Envelope" );
        Element body = doc.createElementNS( SOAP_NS, "soap:Body" );
        Element getFeature = doc.createElementNS( WFS_NS, "wfs:GetFeature" );
        getFeature.setAttribute( "service", "WFS" );
        getFeature.setAttribute( "version", "1.1.0" );
        Element query = doc.createElementNS( WFS_NS, "wfs:Query" );
        query.setAttribute( "typeName", featureName );
        // A null or empty prefixUri adds no declaration. For example, prefixNs "nc" with prefixUri
        // "urn:example:nc" puts xmlns:nc="urn:example:nc" on wfs:Query, while prefixNs null with
        // the same URI puts xmlns="urn:example:nc" there.
        if ( prefixUri != null && !prefixUri.equals( "" ) ) {
            String qName = prefixNs == null ? "xmlns" : "xmlns:" + prefixNs;
            // Placing the attribute in the XMLNS namespace makes it a namespace declaration in the
            // DOM, not a plain attribute, so serialisation and lookupNamespaceURI on the query
            // both see it.
            query.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, qName, prefixUri );
        }
        Element filter = doc.createElementNS( OGC_NS, "ogc:Filter" );
        Element isEqual = doc.createElementNS( OGC_NS, "ogc:PropertyIsEqualTo" );
        Element propertyName = doc.createElementNS( OGC_NS, "ogc:PropertyName" );
        propertyName.setTextContent( imageIdXPath );
        Element literal = doc.createElementNS( OGC_NS, "ogc:Literal" );
        literal.setTextContent( imageId );

        // appendChild returns the child it adds, so this chain nests each element in the one
        // before: Envelope, Body, GetFeature, Query, Filter, PropertyIsEqualTo, PropertyName.
        doc.appendChild( envelope ).appendChild( body ).appendChild( getFeature ).appendChild( query )
                        .appendChild( filter ).appendChild( isEqual ).appendChild( propertyName );
        // Literal goes under PropertyIsEqualTo as the sibling after PropertyName, so the property
        // comes first and the value second.
        isEqual.appendChild( literal );
        // The whole Document is returned rather than the envelope element.
        return doc;
    }

    /**
     * Creates or overwrites fileName. The try block closes the stream, because domToStream leaves
     * it open.
     */
    public void requestToFile( String fileName, Node request ) throws IOException, TransformerException {
        try ( OutputStream out = new FileOutputStream( fileName ) ) {
            XmlUtil.domToStream( request, out );
        }
    }
}
