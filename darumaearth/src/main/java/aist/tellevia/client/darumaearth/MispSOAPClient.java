package aist.tellevia.client.darumaearth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends SOAP requests to the feature server over HTTP.
 */
public class MispSOAPClient {

    public MispSOAPClient( ) {
    }

    /**
     * POSTs request to http://host:port/ and copies the body of the answer to response.
     * @throws IOException if the server can't be reached or answers with an error status
     */
    public void sendRequest( String host, int port, InputStream request, OutputStream response ) throws IOException {
        HttpURLConnection con = ( HttpURLConnection ) new URL( "http", host, port, "/" ).openConnection( );
        try {
            con.setRequestMethod( "POST" );
            con.setDoOutput( true );
            con.setRequestProperty( "Content-Type", "text/xml; charset=UTF-8" );
            con.setRequestProperty( "SOAPAction", "\"\"" );
            try ( OutputStream out = con.getOutputStream( ) ) {
                request.transferTo( out );
            }
            try ( InputStream in = con.getInputStream( ) ) {
                in.transferTo( response );
            }
        } finally {
            con.disconnect( );
        }
    }
}
