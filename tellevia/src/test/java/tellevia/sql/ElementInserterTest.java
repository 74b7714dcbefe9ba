/*
 * Inserts rows into table item through ElementInserter, singly and in bulk, and checks the stored
 * text of each column type and the rows written to sub-table item_tags. The columns helper builds
 * one column per SQLDataType, c0 to c6, plus the external tags column.
 */
package tellevia.sql;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tellevia.storage_manager.type_definition.ColumnDefinition;
import tellevia.storage_manager.type_definition.SQLDataType;
import tellevia.storage_manager.type_definition.TypedInstance;

public class ElementInserterTest {
	static final SQLDataType[] TYPES = { SQLDataType.TEXT, SQLDataType.BOOLEAN, SQLDataType.DOUBLE,
			SQLDataType.FLOAT, SQLDataType.DATETIME, SQLDataType.GEOMETRY, SQLDataType.INTEGER };
	/**
	 * CONCAT_WS skips NULL arguments, so IFNULL(c6, 'null') marks a NULL c6 that would otherwise
	 * vanish from the joined text.
	 */
	static final String SELECT = "SELECT CONCAT_WS('|', `_id_`, `_transaction_id_`, c0, c1, c2, c3, c4,"
			+ " ST_AsText(c5), c6, IFNULL(c6, 'null'), tags) FROM item ORDER BY `_id_`";
	DatabaseConnection db;

	@Before
	public void setUp() throws Exception {
		db = DatabaseConnectionTest.connect();
		db.dropTableIfExists("item");
		db.dropTableIfExists("item_tags");
		db.executeUpdate("CREATE TABLE item (`_id_` BIGINT AUTO_INCREMENT PRIMARY KEY, `_transaction_id_` BIGINT,"
				+ " `_create_time_` DATETIME, `_update_time_` DATETIME, c0 TEXT, c1 BOOLEAN, c2 DOUBLE,"
				+ " c3 FLOAT, c4 DATETIME, c5 GEOMETRY, c6 BIGINT, tags VARCHAR(20)) DEFAULT CHARSET=utf8mb4");
		db.executeUpdate("CREATE TABLE item_tags (`_id_` BIGINT, `_parent_id_` BIGINT, `_value_` TEXT)");
	}

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	/**
	 * Values past the seventh become tag rows; with none, the tags value is null instead of the
	 * sub-table name. Fewer than seven values fail on the array index.
	 */
	static List<TableColumn> columns(String... values) {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		for (int i = 0; i < TYPES.length; i++)
			columns.add(new TableColumn(new ColumnDefinition("c" + i, TYPES[i], false), values[i],
					Collections.<String>emptyList()));
		List<String> tags = Arrays.asList(values).subList(TYPES.length, values.length);
		columns.add(new TableColumn(new ColumnDefinition("tags", SQLDataType.TEXT, true),
				tags.isEmpty() ? null : "item_tags", tags));
		return columns;
	}

	List<String> rows(String sql) throws DatabaseConnectionException {
		List<String> rows = new ArrayList<String>();
		DatabaseConnection.QueryResult r = db.executeQuery(sql);
		while (r.next())
			rows.add(r.getString(1));
		r.close();
		return rows;
	}

	@Test
	public void insertsEachTypeWithSubTableRows() throws Exception {
		// Row 1 gets transaction 7; its empty c6 is expected as NULL and its two tags as item_tags
		// rows with parent 1.
		ElementInserter.executeInsert(db, "item", columns("Zürich", "TRUE", "12.5", "1.25",
				"2026-05-01T10:15:30.250+09:00", "POINT(1 2)", "", "red", "blue"), 7);
		// Both bulk rows get transaction 8; the all-null row keeps only its id and transaction id.
		ElementInserter.executeBulkInsert(db, "item", Arrays.asList(
				new TypedInstance(columns("a", "no", "-3", "0.5", "2026-05-01T10:15:30", "POINT(3 4)", "42", "green")),
				new TypedInstance(columns(null, null, null, null, null, null, null))), 8);

		// 10:15:30.250+09:00 is 01:15:30Z, expected as that instant formatted in this JVM's zone,
		// while row 2's offset-free time is stored unchanged.
		String tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Date.from(Instant.parse("2026-05-01T01:15:30Z")));
		assertEquals(Arrays.asList(
				"1|7|Zürich|1|12.5|1.25|" + tokyo + "|POINT(1 2)|null|item_tags",
				"2|8|a|0|-3|0.5|2026-05-01 10:15:30|POINT(3 4)|42|42|item_tags",
				"3|8|null"), rows(SELECT));
		// Expected sub-table ids run 1, 2, 3; value descending puts red before blue.
		assertEquals(Arrays.asList("1|1|red", "2|1|blue", "3|2|green"), rows("SELECT CONCAT(`_id_`, '|', `_parent_id_`,"
				+ " '|', `_value_`) FROM item_tags ORDER BY `_parent_id_`, `_value_` DESC"));
	}

	@Test
	public void unreadableDateIsRejected() throws Exception {
		try {
			// 01/05/2026 is not ISO 8601 text, so the insert must throw with a
			// java.text.ParseException as cause.
			ElementInserter.executeInsert(db, "item", columns("a", "true", "1", "1", "01/05/2026", "POINT(1 2)", "1"), 1);
			fail();
		} catch (DatabaseConnectionException expected) {
			assertTrue(expected.getCause() instanceof java.text.ParseException);
		}
	}
}
