/*
 * Checked exception for failed database operations, built from a message, an underlying cause, or
 * both.
 */
package tellevia.sql;

/**
 * Thrown when a database operation fails.
 */
public class DatabaseConnectionException extends Exception {

	public DatabaseConnectionException(String message) {
		super(message);
	}

	public DatabaseConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseConnectionException(Throwable cause) {
		super(cause);
	}
}
