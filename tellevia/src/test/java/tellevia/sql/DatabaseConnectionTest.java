/*
 * Exercises a DatabaseConnection against a live MariaDB or MySQL server: plain and prepared
 * updates and queries, transactions, the server clock, table listing and dropping, and
 * single-value lookups. Each test starts from a fresh table t made in setUp and closes the
 * connection in tearDown.
 */
package tellevia.sql;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseConnectionTest {
	/**
	 * The server comes from the tellevia.test.host system property, defaulting to port 3306 on the
	 * local host.
	 */
	static final String HOST = System.getProperty("tellevia.test.host", "127.0.0.1:3306");
	DatabaseConnection db;

	/**
	 * Shared with ElementInserterTest: database test, user root, empty password.
	 */
	static DatabaseConnection connect() throws DatabaseConnectionException {
		DatabaseConnection db = new MariaDBConnection(HOST);
		db.connect("test", "root", "");
		return db;
	}

	@Before
	public void setUp() throws Exception {
		db = connect();
		db.dropTableIfExists("t");
		// utf8mb4 lets column s hold the Japanese text checked below.
		db.executeUpdate("CREATE TABLE t (id BIGINT, n INT, s TEXT) DEFAULT CHARSET=utf8mb4");
	}

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	/**
	 * The finally closes the result even when getSingleLongValue throws.
	 */
	long count() throws DatabaseConnectionException {
		DatabaseConnection.QueryResult r = db.executeQuery("SELECT COUNT(*) FROM t");
		try {
			return r.getSingleLongValue(1);
		} finally {
			r.close();
		}
	}

	@Test
	public void queriesAndUpdatesInBothForms() throws Exception {
		assertEquals(1, db.executeUpdate("INSERT INTO t VALUES (1, 7, '東京')"));
		PreparedStatement ps = db.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
		ps.setLong(1, 2);
		ps.setInt(2, 8);
		ps.setNull(3, java.sql.Types.VARCHAR);
		assertEquals(1, db.executeUpdate(ps));

		DatabaseConnection.QueryResult r = db.executeQuery("SELECT id, n, s, NOW() AS ts FROM t ORDER BY id");
		assertTrue(r.next());
		assertEquals(Long.valueOf(1), r.getLong(1));
		assertEquals(Integer.valueOf(7), r.getInt("n"));
		// The INT column also reads as the text "7" through getString.
		assertEquals("7", r.getString(2));
		assertNotNull(r.getString("ts"));
		assertEquals("東京", r.getString(3));
		assertNotNull(r.getTimestamp("ts"));
		assertTrue(r.next());
		// The second row was inserted with setNull, so s reads as null.
		assertNull(r.getString("s"));
		assertFalse(r.next());
		r.close();

		ps = db.prepareStatement("SELECT n, s FROM t WHERE id = ?");
		ps.setLong(1, 1);
		r = db.executeQuery(ps);
		assertTrue(r.next());
		assertEquals("7", r.getString("n"));
		assertEquals("東京", r.getString("s"));
		r.close();
	}

	@Test
	public void transactionCommitsAndRollsBack() throws Exception {
		db.startTransaction();
		db.executeUpdate("INSERT INTO t VALUES (1, 1, 'a')");
		// After rollback the count is 0; the same insert followed by commit leaves 1 row.
		db.rollback();
		assertEquals(0, count());
		db.startTransaction();
		db.executeUpdate("INSERT INTO t VALUES (1, 1, 'a')");
		db.commit();
		assertEquals(1, count());
	}

	@Test
	public void currentTimeIsTheServerClock() throws Exception {
		Date now = db.getCurrentTime();
		// The tolerance is one day, 24 * 3600 * 1000 = 86,400,000 ms.
		assertTrue(Math.abs(now.getTime() - System.currentTimeMillis()) < 24 * 3600 * 1000L);
	}

	@Test
	public void tablesWithBackquotesAreListedAndDropped() throws Exception {
		// The doubled backquote escapes one, so this table is named odd`name.
		db.executeUpdate("CREATE TABLE `odd``name` (x INT)");
		db.executeUpdate("CREATE TABLE `other` (x INT)");
		assertTrue(db.showTables().contains("odd`name"));
		db.dropTableIfExists("odd`name");
		// A second drop, of a table already gone, must not throw.
		db.dropTableIfExists("odd`name");
		assertFalse(db.showTables().contains("odd`name"));
		db.executeUpdate("CREATE TABLE `odd``name` (x INT)");
		// dropAllTables is expected to remove every table, t and other included.
		db.dropAllTables();
		assertTrue(db.showTables().isEmpty());
	}

	@Test
	public void singleLongValues() throws Exception {
		// The maximum over an empty table is expected as 0.
		assertEquals(0, db.getMaxLongValueFromTable("t", "id"));
		db.executeUpdate("INSERT INTO t VALUES (4, 40, 'a'), (9, 90, 'b')");
		assertEquals(9, db.getMaxLongValueFromTable("t", "id"));

		PreparedStatement ps = db.prepareStatement("SELECT id, n FROM t WHERE id = ?");
		ps.setLong(1, 4);
		assertEquals(40, db.getSingleLongValueFromPreparedStatement(ps, 2));

		// No row (id = 5) and two rows (id > 0) must both make getSingleLongValue throw.
		for (String where : new String[] { "id = 5", "id > 0" }) {
			DatabaseConnection.QueryResult r = db.executeQuery("SELECT id FROM t WHERE " + where);
			try {
				r.getSingleLongValue(1);
				fail(where);
			} catch (DatabaseConnectionException expected) {
			} finally {
				r.close();
			}
		}
	}
}
