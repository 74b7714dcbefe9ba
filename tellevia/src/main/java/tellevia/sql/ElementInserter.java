/*
 * Inserts typed instances as rows of a main table, and their multi-valued column entries as rows
 * of separate sub tables, through DatabaseConnection. getPreparedStatement builds an INSERT with
 * one placeholder for the transaction serial number and one per column.
 * setValuesToPreparedStatement fills those placeholders in the same column order, so the two must
 * stay aligned. executeInsertToSubTable then writes each sub value under the parent's id. Ids come
 * from the current MAX(_id_) of a table plus one, read before inserting.
 */
package tellevia.sql;

import tellevia.geometry.DrmGeometry;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.LogWriter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Only static methods; the private constructor stops instantiation.
 */
public class ElementInserter {
	private ElementInserter() {
	}

	/**
	 * objectID is taken from MAX(_id_) before the main insert. If the table's maximum is 41, the
	 * sub-table rows get 42 as their parent id.
	 */
	public static void executeInsert(DatabaseConnection db, String tableName, List<TableColumn> columns, long transactionSN) throws DatabaseConnectionException {
		PreparedStatement st = getPreparedStatement(db, tableName, columns);
		// create_id
		long objectID = db.getMaxLongValueFromTable(tableName, "_id_");
		objectID += 1;

		setValuesToPreparedStatement(st, transactionSN, columns);

		try {
			// db.executeUpdate already closes st in finally. Calling close again on a closed JDBC
			// statement has no effect.
			db.executeUpdate(st);
			st.close();
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e.getMessage(), e);
		}
		executeInsertToSubTable(db, columns, objectID);

	}

	/**
	 * objs must not be empty, because get(0) supplies the column layout. Every object is bound
	 * into that one statement, so all must have the same columns in the same order. Sub-table rows
	 * are written immediately for each object, while the main rows are sent only at executeBatch.
	 * Parent ids run from MAX+1 upward, for example 42, 43, 44.
	 */
	public static void executeBulkInsert(DatabaseConnection db, String tableName,
			List<TypedInstance> objs,
			long transactionSN) throws DatabaseConnectionException {
		PreparedStatement st = getPreparedStatement(db, tableName, objs.get(0).getColumns());
		// create_id
		long objectID = db.getMaxLongValueFromTable(tableName, "_id_");
		objectID += 1;

		for (TypedInstance obj : objs) {
			List<TableColumn> columns = obj.getColumns();
			setValuesToPreparedStatement(st, transactionSN, columns);

			try {
				st.addBatch();
				// Clearing the parameters after addBatch leaves the queued row intact and starts
				// the next object from no bound values.
				st.clearParameters();
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
			executeInsertToSubTable(db, columns, objectID);

			objectID += 1;
		}

		try {
			st.executeBatch();
			st.close();
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e.getMessage(), e);
		}
	}
	
	/**
	 * For columns a and b this builds: INSERT INTO `t`
	 * (_transaction_id_,_create_time_,_update_time_,`a`,`b`) VALUES (?,NULL,NULL,?,?). The two
	 * time columns get literal NULLs, and a geometry column gets GeomFromText(?) instead of a bare
	 * ?.
	 */
	private static PreparedStatement getPreparedStatement(DatabaseConnection db, String tableName, List<TableColumn> columns) throws DatabaseConnectionException {
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO `" + DatabaseConnection.escapeIdentifier(tableName) + "` (");
		s.append("_transaction_id_");
		s.append(",");
		s.append("_create_time_");
		s.append(",");
		s.append("_update_time_");
		for (TableColumn c : columns) {
			s.append(",");
			s.append("`");
			s.append(c.getDefinition().getColumnName());
			s.append("`");
		}
		s.append(") ");

		s.append("VALUES (");
		int wildcardCount = 0;

		// transaction_serial_number
		s.append("?");
		wildcardCount++;

		// create_time
		s.append(",");
		s.append("NULL");
		// update_time
		s.append(",");
		s.append("NULL");


		for (TableColumn c : columns) {
			s.append(",");
			Class javaClass = c.getDefinition().getSQLDataType().getJavaClass();			
			// DrmGeometryの場合はGeomFromTextで文字列から変換する
			if (DrmGeometry.class.isAssignableFrom(javaClass)) {
				wildcardCount++;
				s.append("GeomFromText(?)");
			} else if (Date.class.isAssignableFrom(javaClass)){
				wildcardCount++;
				s.append("?");
			} else {
				wildcardCount++;
				s.append("?");
			}
		}
		s.append(")");


		LogWriter.qwrite("DEBUG", "#", s);

		return db.prepareStatement(s.toString());
	}

	// addBatchを想定したいい感じのバージョン
	private static void setValuesToPreparedStatement(
			PreparedStatement st,
			long transactionSerialNumber,
			List<TableColumn> columns) throws DatabaseConnectionException {
		// Index 1 is the transaction serial number. Each column then advances the index by exactly
		// one, including empty ones, to match the placeholder order built by getPreparedStatement.
		try {
			int wildcardIndex = 1;

			// transaction_serial_number
			st.setLong(wildcardIndex, transactionSerialNumber);
			wildcardIndex++;

			for (int i = 0; i < columns.size(); i++) {
				TableColumn col = columns.get(i);
				// col は index0 から始まることに注意
				// 空で格納されている場合を除く
				if(!col.isEmptyColumn() && col.getValue() != null){
					Class c = col.getDefinition().getSQLDataType().getJavaClass();
					if(c.equals(String.class)){
						st.setString(wildcardIndex,  col.getValue());
						wildcardIndex++;
					} else if(c.equals(Boolean.class)){
						// Boolean.parseBoolean yields true only for "true", ignoring case; any
						// other text binds false. The numeric parses below throw
						// NumberFormatException on bad text, and that exception is not converted.
						boolean value = Boolean.parseBoolean(col.getValue());
						st.setBoolean(wildcardIndex, value);
						wildcardIndex++;
					} else if(c.equals(Double.class)){
						double value = Double.parseDouble(col.getValue());
						st.setDouble(wildcardIndex, value);
						wildcardIndex++;
					} else if(c.equals(Float.class)){
						float value = Float.parseFloat(col.getValue());
						st.setFloat(wildcardIndex, value);
						wildcardIndex++;
					} else if (Date.class.isAssignableFrom(c)){
						Date dateTime;
						// The value is parsed as ISO 8601 and bound as the string that
						// SQLTimeFormatConverter produces.
						ISO8601DateFormat f = new ISO8601DateFormat();
						try {
							dateTime = f.parse(col.getValue());
						} catch (ParseException e) {
							throw new DatabaseConnectionException(e);
						}
						st.setString(wildcardIndex, SQLTimeFormatConverter.convertDateToString(dateTime));
						wildcardIndex++;
					} else if (DrmGeometry.class.isAssignableFrom(c)) {
						// The geometry text is bound as a plain string, and the GeomFromText call
						// in the SQL converts it.
						st.setString(wildcardIndex, col.getValue());
						wildcardIndex++;
					} else {
						st.setString(wildcardIndex,  col.getValue());
						wildcardIndex++;
					}
				} else {
					// An empty column or a null value binds SQL NULL, so later columns keep their
					// placeholder positions.
					st.setNull(wildcardIndex, Types.NULL);
					wildcardIndex++;
					continue;
				}
			}
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e.getMessage(), e);
		}
	}

	// 外部テーブルを持つ列について、その子要素の値を外部テーブルに挿入する
	private static void executeInsertToSubTable(DatabaseConnection db, List<TableColumn> columns, long parentID) throws DatabaseConnectionException {
		for (TableColumn c : columns) {
			if(c.isEmptyColumn() || !c.getDefinition().isExternalTable())
				continue;
			// For an external-table column, the column's value is the name of the sub table to
			// insert into.
			String tableName = c.getValue();
			LogWriter.qwrite("DEBUG", "tableName = [", tableName, "]");

			long id = db.getMaxLongValueFromTable(tableName, "_id_");
			// Sub ids continue from that table's current maximum: with MAX 7 and sub values x and
			// y, the rows get ids 8 and 9, both with parentID as their parent.
			id += 1;

			// external table に引数分のデータを変数を並べてつくる
			for (String v : c.getSubValues()) {
				LogWriter.qwrite("DEBUG", "value = [", v, "]");
				// id and parentID are concatenated into the SQL as numbers, and the sub value is
				// bound to the single placeholder.
				String sql = "INSERT INTO `"+DatabaseConnection.escapeIdentifier(c.getValue())+"` "
						+ "(`_id_`,`_parent_id_`, `"+ColumnNameFactory.getTopLevelElementColumnName()+"`)"
						+ " VALUES "
						+ "("+id+","+parentID+",?)";

				PreparedStatement st = db.prepareStatement(sql);
				LogWriter.qwrite("DEBUG", "#", sql);

				try {
					st.setString(1, v);
					db.executeUpdate(st);
					st.close();
				} catch (SQLException e) {
					throw new DatabaseConnectionException(e.getMessage(), e);
				}
				// Each sub-row gets its own id.
				id += 1;
			}
		}
	}
}
