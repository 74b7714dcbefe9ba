/*
 * Checked exception holding a message, declared by scanGml.
 */
package aist.tellevia.client.darumaearth;

public class ScanGmlException extends Exception {

    public ScanGmlException( String message ) {
        super( message );
    }
}
