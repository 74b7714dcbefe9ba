/*
 * Stand-in for the feature server that the converter fetches image data from. It is not that
 * server: it answers only the SOAP GetFeature request that MispRequestBuilder builds, from the
 * GML features in one file.
 *
 * Run: java stubs/FeatureServer.java FEATUREFILE PORT
 *
 * It listens on 127.0.0.1:PORT and answers each request with a FeatureCollection of the
 * gml:featureMember elements of FEATUREFILE whose feature has the queried type (typeName) and
 * whose value at the queried PropertyName XPath equals the Literal. Prefixes in typeName and
 * PropertyName resolve through the namespaces declared in the request.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeatureServer {
    static final String GML = "http://www.opengis.net/gml";
    static final String WFS = "http://www.opengis.net/wfs";
    static final String OGC = "http://www.opengis.net/ogc";
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document features = builder.parse(new File(args[0]));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                byte[] body;
                int status = 200;
                try {
                    Document response = answer(builder, features, builder.parse(in));
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(buf));
                    body = buf.toByteArray();
                } catch (Exception e) {
                    // Any failure, such as a request without these elements, gives status 400 with
                    // the bare exception message as the body, still labelled text/xml, where a WFS
                    // answers with an XML exception report.
                    status = 400;
                    body = String.valueOf(e.getMessage()).getBytes("UTF-8");
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                out.write(body);
            }
        });
        server.start();
        System.out.println("FeatureServer listening on 127.0.0.1:" + args[1]);
    }

    static Document answer(DocumentBuilder builder, Document features, Document request) throws Exception {
        // Only the first Query, PropertyName and Literal in the request are read, and the filter's
        // operator is never looked at, whereas a WFS answers every Query of a GetFeature and
        // applies the comparison the filter names.
        Element query = (Element) request.getElementsByTagNameNS(WFS, "Query").item(0);
        String typeName = query.getAttribute("typeName");
        String propertyName = request.getElementsByTagNameNS(OGC, "PropertyName").item(0).getTextContent().trim();
        String literal = request.getElementsByTagNameNS(OGC, "Literal").item(0).getTextContent();

        int colon = typeName.indexOf(':');
        String typeUri = query.lookupNamespaceURI(colon < 0 ? null : typeName.substring(0, colon));
        String typeLocal = typeName.substring(colon + 1);

        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = query.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
                return uri == null ? "" : uri;
            }
            public String getPrefix(String uri) { return query.lookupPrefix(uri); }
            public Iterator<String> getPrefixes(String uri) { throw new UnsupportedOperationException(); }
        });

        Document response = builder.newDocument();
        Element envelope = response.createElementNS(SOAP, "soap:Envelope");
        Element body = response.createElementNS(SOAP, "soap:Body");
        Element collection = response.createElementNS(WFS, "wfs:FeatureCollection");
        response.appendChild(envelope).appendChild(body).appendChild(collection);

        NodeList members = features.getElementsByTagNameNS(GML, "featureMember");
        for (int i = 0; i < members.getLength(); i++) {
            for (Node f = members.item(i).getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f.getNodeType() == Node.ELEMENT_NODE && typeLocal.equals(f.getLocalName())
                        && (typeUri == null ? f.getNamespaceURI() == null : typeUri.equals(f.getNamespaceURI()))
                        && literal.equals(xpath.evaluate(propertyName, f))) {
                    collection.appendChild(response.importNode(members.item(i), true));
                }
            }
        }
        return response;
    }
}
