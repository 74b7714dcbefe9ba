/*
 * Resolves namespace prefixes to URIs for XML queries, starting with the xml, xmlns and dml
 * bindings. Callers can add or replace bindings with registerNamespace before lookups. Lookups by
 * URI are not supported, and those methods throw.
 */
package aist.tellevia.client.darumaearth;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class DmlNamespaceContext implements NamespaceContext {
    private HashMap< String, String > nsMap = new HashMap< String, String >( );

    /**
     * @throws IllegalArgumentException if prefix or uri is null
     */
    public void registerNamespace( String prefix, String uri )
                    throws IllegalArgumentException {
        // Rejects a null prefix or URI. Because of this check, the map never holds null. A
        // repeated prefix replaces the earlier URI.
        if ( prefix != null && uri != null ) {
            nsMap.put( prefix, uri );
        } else {
            throw new IllegalArgumentException( );
        }
    }

    private void registerDefaults( ) {
        registerNamespace( "xml", "http://www.w3.org/XML/1998/namespace" );
        registerNamespace( "xmlns", "http://www.w3.org/2000/xmlns/" );
        registerNamespace( "dml", "http://www.infosharp.org/schemas/dml" );
    }

    public DmlNamespaceContext( ) {
        // Defaults go in first, so a later registerNamespace call with "dml" overrides the
        // built-in URI.
        registerDefaults( );
    }

    public String getNamespaceURI( String prefix ) {
        // A null prefix is never stored, so it falls through and returns "".
        if ( nsMap.containsKey( prefix ) ) {
            return nsMap.get( prefix );
        } else {
            // unknown prefixes map to the empty namespace
            return "";
        }

    }

    public String getPrefix( String uri ) {
        System.out.println( "getPrefix(" + uri + ")" );
        throw new UnsupportedOperationException( );
    }

    public Iterator getPrefixes( ) {
        // Passes a null URI, so this call also prints and throws.
        return getPrefixes( null );
    }

    public Iterator getPrefixes( String uri ) {
        System.out.println( "getPrefixS(" + uri + ")" );
        throw new UnsupportedOperationException( );
    }
}
