/*
 * Provides static helpers for DOM navigation, XPath queries and XML serialisation. Every XPath
 * helper goes through evaluate, which builds a new XPath object per call and binds the caller's
 * NamespaceContext. As a result, prefixes in an expression resolve only through that context,
 * never through declarations in the document. The stream and writer output methods share one
 * transformer setup in serialise.
 */
package aist.tellevia.client.darumaearth;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static DOM, XPath and serialisation helpers.
 */
public class XmlUtil {

    /**
     * The class has only static members, so it is never instantiated.
     */
    private XmlUtil( ) {
    }

    /**
     * @return the attribute value, or null when xmlNode is no element or has no such attribute
     */
    public static String getAttributeByName( Node xmlNode, String name ) {
        // A text, attribute or document node gives null instead of failing on the cast. The
        // hasAttribute test separates an absent attribute from an empty one, since getAttribute
        // returns "" for both.
        if ( xmlNode instanceof Element && ( ( Element ) xmlNode ).hasAttribute( name ) ) {
            return ( ( Element ) xmlNode ).getAttribute( name );
        }
        return null;
    }

    /**
     * node must not be null; the result is null when node has no element child.
     */
    public static Node getFirstChildElement( Node node ) {
        return nextElement( node.getFirstChild( ) );
    }

    public static Node getNextSiblingElement( Node node ) {
        return nextElement( node.getNextSibling( ) );
    }

    /**
     * Skips text, comment and processing-instruction siblings, such as the whitespace between
     * tags. For "<a>\n  <b/></a>", getFirstChildElement(a) steps over the newline text and returns
     * b. A null start gives null.
     */
    private static Node nextElement( Node node ) {
        while ( node != null && node.getNodeType( ) != Node.ELEMENT_NODE ) {
            node = node.getNextSibling( );
        }
        return node;
    }

    private static Object evaluate( Node node, String xpath, NamespaceContext nsContext, javax.xml.namespace.QName type )
                    throws XPathExpressionException {
        XPath xp = XPathFactory.newInstance( ).newXPath( );
        xp.setNamespaceContext( nsContext );
        return xp.evaluate( xpath, node, type );
    }

    /**
     * @return the first node matching xpath, or null
     */
    public static Node getNodeByXPath( Node node, String xpath, NamespaceContext nsContext )
                    throws XPathExpressionException {
        // NODE yields the first match in document order, or null when nothing matches.
        return ( Node ) evaluate( node, xpath, nsContext, XPathConstants.NODE );
    }

    public static NodeList getNodeListByXPath( Node node, String xpath, NamespaceContext nsContext )
                    throws XPathExpressionException {
        // A query that matches nothing gives an empty list, so loops over the result run zero
        // times. GmlSurface.scanRings relies on this for absent boundaries.
        return ( NodeList ) evaluate( node, xpath, nsContext, XPathConstants.NODESET );
    }

    /**
     * @return the text of the first node matching xpath, or null where nothing matches
     */
    public static String getNodeValueByXPath( Node node, String xpath, NamespaceContext nsContext )
                    throws XPathExpressionException {
        Node found = getNodeByXPath( node, xpath, nsContext );
        // getTextContent joins the text of all descendants. An empty element gives "", not null,
        // so callers that test only for null treat it as present; for example,
        // GmlPoint.readCoordinates passes "" on, and parseTuple then rejects it.
        return found == null ? null : found.getTextContent( );
    }

    /**
     * The builder's namespace awareness decides whether prefixed names in the parsed tree carry
     * namespace URIs.
     */
    public static Node fileToDom( File file, DocumentBuilder builder ) throws SAXException, IOException {
        return builder.parse( file );
    }

    /**
     * Writes node (a document, element or fragment) as UTF-8 with no XML declaration. The stream
     * is left open.
     */
    public static void domToStream( Node node, OutputStream out ) throws TransformerException {
        serialise( node, new StreamResult( out ) );
    }

    public static void domToWriter( Node node, Writer out ) {
        try {
            serialise( node, new StreamResult( out ) );
        } catch ( TransformerException te ) {
            // Turns the checked exception into an unchecked one, so callers need no throws clause.
            throw new IllegalStateException( te );
        }
    }

    private static void serialise( Node node, Result result ) throws TransformerException {
        // A new transformer is made per call. With a Writer target, the writer's own charset
        // decides the bytes, so the UTF-8 setting only governs byte output to streams.
        Transformer t = TransformerFactory.newInstance( ).newTransformer( );
        t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
        t.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        t.transform( new DOMSource( node ), result );
    }
}
