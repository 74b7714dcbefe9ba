package tellevia.util;

/**
 * Thrown when a string does not have the expected format.
 */
public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}
