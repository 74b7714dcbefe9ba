/*
 * Checked exception that keeps only a message, with no cause.
 */
package aist.tellevia.client.darumaearth;

public class TelleviaEarthConfigException extends Exception {

    public TelleviaEarthConfigException( String message ) {
        super( message );
    }
}
