package aist.tellevia.client.darumaearth;

/**
 * The converter's namespace context: the DML defaults plus the gml prefix, which the queries on
 * feature server responses use.
 */
public class TelleviaEarthlNamespaceContext extends DmlNamespaceContext {

    public TelleviaEarthlNamespaceContext( ) {
        registerNamespace( "gml", "http://www.opengis.net/gml" );
    }
}
