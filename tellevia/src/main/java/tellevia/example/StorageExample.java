/*
 * Builds the `place` table and its `place_tags` sub-table, stores three places in one transaction
 * and prints them back. The place helper turns text values into a TypedInstance whose columns
 * follow the ColumnDefinition constants. main hands those columns to ElementInserter, then reads
 * each place joined with its tag rows.
 */
package tellevia.example;

import tellevia.sql.DatabaseConnection;
import tellevia.sql.ElementInserter;
import tellevia.sql.MariaDBConnection;
import tellevia.sql.TableColumn;
import tellevia.storage_manager.type_definition.ColumnDefinition;
import tellevia.storage_manager.type_definition.SQLDataType;
import tellevia.storage_manager.type_definition.TypedInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stores places in table `place`, with their tags in sub-table `place_tags`, and prints them.
 * Usage: StorageExample HOST[:PORT] DATABASE USER [PASSWORD]
 */
public class StorageExample {
	static final ColumnDefinition NAME = new ColumnDefinition("name", SQLDataType.TEXT, false);
	static final ColumnDefinition VISITED = new ColumnDefinition("visited", SQLDataType.BOOLEAN, false);
	static final ColumnDefinition HEIGHT = new ColumnDefinition("height", SQLDataType.DOUBLE, false);
	static final ColumnDefinition SEEN = new ColumnDefinition("seen", SQLDataType.DATETIME, false);
	static final ColumnDefinition LOCATION = new ColumnDefinition("location", SQLDataType.GEOMETRY, false);
	/**
	 * The only column with an external table: its value names the sub-table and its sub-values
	 * become the tag rows.
	 */
	static final ColumnDefinition TAGS = new ColumnDefinition("tags", SQLDataType.TEXT, true);

	static TypedInstance place(String name, String visited, String height, String seen, String wkt, String... tags) {
		// Plain columns get an empty sub-value list; only TAGS carries the varargs tags, so a
		// place with no tags still names the sub-table but adds no rows.
		List<String> none = Collections.emptyList();
		return new TypedInstance(Arrays.asList(
				new TableColumn(NAME, name, none),
				new TableColumn(VISITED, visited, none),
				new TableColumn(HEIGHT, height, none),
				new TableColumn(SEEN, seen, none),
				new TableColumn(LOCATION, wkt, none),
				new TableColumn(TAGS, "place_tags", Arrays.asList(tags))));
	}

	public static void main(String[] args) throws Exception {
		DatabaseConnection db = new MariaDBConnection(args[0]);
		// The password is optional and is an empty string when only three arguments are given.
		db.connect(args[1], args[2], args.length > 3 ? args[3] : "");
		// Dropping both tables first lets the example run again on the same database.
		db.dropTableIfExists("place");
		db.dropTableIfExists("place_tags");
		db.executeUpdate("CREATE TABLE `place` (`_id_` BIGINT AUTO_INCREMENT PRIMARY KEY, `_transaction_id_` BIGINT,"
				+ " `_create_time_` DATETIME, `_update_time_` DATETIME, `name` TEXT, `visited` BOOLEAN,"
				+ " `height` DOUBLE, `seen` DATETIME, `location` GEOMETRY, `tags` VARCHAR(64))");
		db.executeUpdate("CREATE TABLE `place_tags` (`_id_` BIGINT, `_parent_id_` BIGINT, `_value_` TEXT)");

		db.startTransaction();
		// Transaction id 1 goes to Station alone; the bulk insert stamps both Tower and Park with
		// 2.
		ElementInserter.executeInsert(db, "place", place("Station", "true", "12.5",
				"2026-05-01T10:15:30Z", "POINT(139.767 35.681)", "rail").getColumns(), 1);
		// Park's empty visited, height and seen count as empty columns and are stored as NULL.
		ElementInserter.executeBulkInsert(db, "place", Arrays.asList(
				place("Tower", "false", "634", "2026-05-01T11:00:00+09:00", "POINT(139.811 35.71)", "view", "tall"),
				place("Park", "", "", "", "POLYGON((0 0,1 0,1 1,0 0))")), 2);
		db.commit();

		// LEFT JOIN keeps Park, which has no tag rows, and GROUP_CONCAT gives it NULL tags;
		// ST_AsText turns the geometry back into WKT.
		DatabaseConnection.QueryResult r = db.executeQuery("SELECT p.`_id_`, p.`name`, p.`visited`, p.`height`,"
				+ " p.`seen`, ST_AsText(p.`location`), GROUP_CONCAT(t.`_value_`) FROM `place` p"
				+ " LEFT JOIN `place_tags` t ON t.`_parent_id_` = p.`_id_` GROUP BY p.`_id_` ORDER BY p.`_id_`");
		while (r.next()) {
			StringBuilder line = new StringBuilder();
			for (int i = 1; i <= 7; i++)
				line.append(i > 1 ? " | " : "").append(r.getString(i));
			System.out.println(line);
		}
		r.close();
		db.close();
	}
}
