package tellevia.sql;

/**
 * Connection to a MariaDB (or MySQL) server on the given host, with the MariaDB JDBC driver.
 */
public class MariaDBConnection extends DatabaseConnection {
	private String host;

	/**
	 * @param host the server, as host or host:port
	 */
	public MariaDBConnection(String host) {
		this.host = host;
	}

	protected String getDatabaseURIPrefix() {
		return "jdbc:mariadb://" + host + "/";
	}

	protected String getDatabaseURIPostfix() {
		return null;
	}
}
