/*
 * Wraps one JDBC connection with a retrying connect, transaction control through plain START
 * TRANSACTION, COMMIT and ROLLBACK statements, query and update helpers, and table maintenance,
 * turning SQLException into DatabaseConnectionException. Subclasses supply the text around the
 * database name that forms the driver URL. connect must succeed before the other connection
 * methods are used, and most of them check for this and refuse to run. Query methods return a
 * QueryResult that owns the statement and result set until its close() is called. Update methods
 * close their statement themselves. Each executed SQL string is logged at DEBUG with its elapsed
 * milliseconds.
 */
package tellevia.sql;

import tellevia.util.LogWriter;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses decide the driver URL through getDatabaseURIPrefix and getDatabaseURIPostfix;
 * everything else works on the single connection field set by connect.
 */
public abstract class DatabaseConnection {
	static final boolean DEBUG_DATABASE = false;
	/**
	 * With n starting at 1 and the loop running while n < 50, at most 49 attempts are made, one
	 * second apart, so an unreachable server makes connect fail after about 49 seconds.
	 */
	private static final int CONNECTION_MAX_TRIALS = 50;
	private static final int CONNECTION_TRIAL_WAIT_MSEC = 1000;

	private Connection connection;
	/**
	 * The credentials are kept after connect so that reset() can reconnect without the caller
	 * passing them again.
	 */
	private String databaseName;
	private String user;
	private String passwd;


	/**
	 *
	 * Query結果を表すクラス
	 *
	 */
	public static class QueryResult {
		/**
		 * The QueryResult owns both objects and releases them only in close().
		 */
		private ResultSet resultSet;
		private Statement statement;
		/**
		 * コンストラクタ
		 *

		 * @param resultSet Query結果
		 * @param statement ResultSetを生成したStatement
		 */
		public QueryResult(ResultSet resultSet, Statement statement) {
			this.resultSet = resultSet;
			this.statement = statement;
		}

		/**
		 * Advances the cursor; it must be called once before reading the first row, and it returns
		 * false when no rows remain.
		 */
		public boolean next() throws DatabaseConnectionException {
			try {
				return resultSet.next();
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		/**
		 * Always decodes as UTF-8, whatever charset the driver uses; a SQL NULL column arrives as
		 * null bytes and is returned as null.
		 */
		private String bytesToString(byte[] rawBytes) throws DatabaseConnectionException {
			if (rawBytes == null)
				return null;

			try {
				return new String(rawBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		/**
		 * Reads raw bytes instead of calling the driver's getString so that decoding always goes
		 * through bytesToString as UTF-8.
		 */
		public String getString(int columnIndex) throws DatabaseConnectionException {
			byte[] rawBytes;
			try {
				rawBytes = resultSet.getBytes(columnIndex);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
			return this.bytesToString(rawBytes);
		}
		public String getString(String columnName) throws DatabaseConnectionException {
			byte[] rawBytes;
			try {
				rawBytes = resultSet.getBytes(columnName);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
			return this.bytesToString(rawBytes);
		}

		/**
		 * JDBC getLong returns 0 for SQL NULL, so the boxed result is never null and a stored 0
		 * cannot be told apart from NULL; getInt behaves the same way.
		 */
		public Long getLong(int columnIndex) throws DatabaseConnectionException{

			try {
				return resultSet.getLong(columnIndex);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}

		}
		public Long getLong(String columnName) throws DatabaseConnectionException {

			try {
				return resultSet.getLong(columnName);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		public Integer getInt(int columnIndex) throws DatabaseConnectionException {

			try {
				return resultSet.getInt(columnIndex);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		public Integer getInt(String columnName) throws DatabaseConnectionException {

			try {
				return resultSet.getInt(columnName);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		public Timestamp getTimestamp(int columnIndex) throws DatabaseConnectionException {
			try {
				return resultSet.getTimestamp(columnIndex);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		public Timestamp getTimestamp(String columnName) throws DatabaseConnectionException {
			try {
				return resultSet.getTimestamp(columnName);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		public Blob getBlob(int columnIndex) throws DatabaseConnectionException {
			try {
				return resultSet.getBlob(columnIndex);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		public Blob getBlob(String columnName) throws DatabaseConnectionException {
			try {
				return resultSet.getBlob(columnName);
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e.getMessage(), e);
			}
		}

		/**
		 * Closes the result set before its statement. If the statement is null, neither object is
		 * closed here.
		 */
		public void close() throws DatabaseConnectionException {
			if (statement != null) {
				try {
					resultSet.close();
					statement.close();
				} catch (SQLException e) {
					throw new DatabaseConnectionException("statement can't close", e);
				}
			}
		}

		/**
		 * Reads every remaining row from the current cursor. For example, one row holding 42
		 * returns 42, zero rows throw "data not found", and a second row throws "found multiple
		 * data". Because it starts at the cursor, any earlier next() calls skip those rows.
		 */
		public long getSingleLongValue(int columnIndex) throws DatabaseConnectionException {
			// resultSetが一行なことを確認して、その結果を返す

			boolean found = false;
			long value = 0;
			try {
				while(resultSet.next()){
					if(found){
						throw new DatabaseConnectionException("found multiple data in column " + columnIndex);
					}
					else{
						found = true;
						value = resultSet.getLong(columnIndex);
					}
				}
			} catch (SQLException e) {
				throw new DatabaseConnectionException(e);
			}
			if (!found) {
				throw new DatabaseConnectionException("data not found in column " + columnIndex);
			}
			return value;
		}
	}


	/**
	 * connect builds the URL as prefix + databaseName + postfix, and leaves the postfix out when
	 * it is null.
	 */
	protected abstract String getDatabaseURIPrefix();
	protected abstract String getDatabaseURIPostfix();

	DatabaseConnection() {
		connection = null;
	}

	// 識別子中のバッククォートを二重にしてエスケープする
	static String escapeIdentifier(String name) {
		if (name == null)
			return null;
		// Doubling backquotes keeps a name inside backquote quoting: a`b becomes a``b, so the
		// caller produces `a``b`. A null name passes through unchanged.
		return name.replace("`", "``");
	}

	/**
	 * Delegates to Connection.setReadOnly, so connect must already have succeeded.
	 */
	public void setReadOnly(boolean readOnly) throws DatabaseConnectionException {
		LogWriter.qwrite("DEBUG", "set database connection readOnly property to [", readOnly, "]");
		try {
			connection.setReadOnly(readOnly);
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e.getMessage(), e);
		}
	}

	/**
	 * The credentials are stored before any attempt, so reset() reuses them even after a failed
	 * connect.
	 */
	public void connect(String databaseName, String user, String passwd) throws DatabaseConnectionException {
		this.databaseName = databaseName;
		this.user = user;
		this.passwd = passwd;

		int n = 1;
		while(n < CONNECTION_MAX_TRIALS) {
			try {
				String databaseURI = this.getDatabaseURIPrefix() + databaseName;
				String postfix = this.getDatabaseURIPostfix();
				if(postfix != null)
					databaseURI += postfix;

				// Autocommit is turned on after each successful attempt, so each statement commits
				// on its own unless startTransaction opens an explicit transaction.
				connection = DriverManager.getConnection(databaseURI,
						user, passwd);

				// autocommitをONにする
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				LogWriter.qwrite("WARN", "");
				LogWriter.qwrite("WARN", e.getMessage(), "recconect count = ", n);
				try {
					// An interrupt only cuts this wait short; its stack trace is printed and the
					// loop goes on retrying.
					Thread.sleep(CONNECTION_TRIAL_WAIT_MSEC);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				n++;
				continue;
			}
			// This break is reached only when getConnection and setAutoCommit both succeed; a
			// failed attempt takes the continue above.
			break;
		}

		// n reaches 50 only after 49 failed attempts, because a success breaks out with n below
		// the limit.
		if (n >= CONNECTION_MAX_TRIALS)
			throw new DatabaseConnectionException("connection not established");

		// n is still 1 only when the first attempt succeeded, so the recovery message is logged
		// only after at least one retry.
		if (n != 1)
			LogWriter.qwrite("WARN", "connected!!");

	}
	/**
	 * Does nothing if connect never assigned a connection.
	 */
	public void close() throws DatabaseConnectionException {
		if(connection != null){
			try {
				connection.close();
			} catch (SQLException e) {
				throw new DatabaseConnectionException("connection closing failed, sql error [" + e.getMessage() + "]", e);
			}
		}

	}

	/**
	 * Reconnects with the stored credentials, going through the same retry loop as connect.
	 */
	public void reset() throws DatabaseConnectionException {
		this.close();
		this.connect(databaseName, user, passwd);
	}

	public void startTransaction() throws DatabaseConnectionException {
		LogWriter.qwrite("DEBUG", "DatabaseConnection::startTransaction");
		// トランザクション処理を開始する。コネクションが確立されていない状態でこのメソッドを呼び出すことは誤りである。
		if (connection == null)
			throw new DatabaseConnectionException("start transaction failed, connection not established");
		try {
			// The transaction statement runs through executeQuery and its QueryResult is closed at
			// once. On failure only the message is carried into the new exception, and commit and
			// rollback work the same way.
			executeQuery("START TRANSACTION").close();
		} catch (DatabaseConnectionException e) {
			throw new DatabaseConnectionException("start transaction failed: " + e.getMessage());
		}
	}

	public void commit() throws DatabaseConnectionException {
		LogWriter.qwrite("DEBUG", "DatabaseConnection::commit");
		// トランザクションをコミットする。コネクションが確立されていない状態でこのメソッドを呼び出すことは誤りである。
		if (connection == null)
			throw new DatabaseConnectionException("commit transaction failed, connection not established");
		try {
			executeQuery("COMMIT").close();
			LogWriter.qwrite("DEBUG", "DatabaseConnection::commit");
		} catch (DatabaseConnectionException e) {
			throw new DatabaseConnectionException("commit failed: " + e.getMessage());
		}
	}
	
	public void rollback() throws DatabaseConnectionException {
		LogWriter.qwrite("DEBUG", "DatabaseConnection::rollback");
		// トランザクションを取り消す。コネクションが確立されていない状態でこのメソッドを呼び出すことは誤りである。
		if (connection == null)
			throw new DatabaseConnectionException("rollback failed, connection not established");
		try {
			executeQuery("ROLLBACK").close();
			LogWriter.qwrite("DEBUG", "DatabaseConnection::rollback");
		} catch (DatabaseConnectionException e) {
			throw new DatabaseConnectionException("rollback failed: " + e.getMessage());
		}
	}

	/**
	 * Reads the database server's clock rather than the JVM's. The query must return exactly one
	 * row; zero rows or a second row throw "unexpected database response".
	 */
	public Date getCurrentTime() throws DatabaseConnectionException {
		if(connection == null)
			throw new DatabaseConnectionException("can't get current time, connection is not established yet");

		Statement s = null;
		try {
			s = connection.createStatement();
			ResultSet r = s.executeQuery("SELECT NOW() time");
			Timestamp ret = null;
			if(r.next()){
				ret = r.getTimestamp("time");
			}
			else
				throw new DatabaseConnectionException("can't get current time, unexpected database response");
			if(r.next())
				throw new DatabaseConnectionException("can't get current time, unexpected database response");

			return ret;
		} catch (SQLException e) {
			throw new DatabaseConnectionException("can't get current time, sql error [" + e.getMessage() + "]", e);
		} finally {
			if(s != null){
				// Closing the statement also closes its result set r, as JDBC specifies.
				try { s.close(); } catch (SQLException e) { throw new DatabaseConnectionException("connection closing failed, sql error [" + e.getMessage() + "]", e);}
			}
		}
	}



	// Query実行
	public PreparedStatement prepareStatement(String sqlString) throws DatabaseConnectionException {
		// 与えられた条件に基づいてPreparedStatemenを生成する
		if (connection == null)
			throw new DatabaseConnectionException("prepared statement failed, connection not established");

		try {
			LogWriter.qwrite("DEBUG", "DatabaseConnection::prepareStatement: " + sqlString);

			// The caller owns the returned statement. Passing it to executeUpdate closes it, and
			// passing it to executeQuery hands it to the QueryResult, whose close() closes it.
			return connection.prepareStatement(sqlString);
		} catch(SQLException e) {
			throw new DatabaseConnectionException("prepaerd statement failed: " + e.getMessage(), e);
		}
	}


	/**
	 * On success the new Statement belongs to the returned QueryResult, so the caller must close
	 * that result or the statement stays open.
	 */
	public QueryResult executeQuery(String sqlString) throws DatabaseConnectionException {
		// 与えられたSQL文を実行して、結果を返す
		if (connection == null)
			throw new DatabaseConnectionException("query failed, connection not established");

		Statement s = null;
		try {
			this.startDebugLog(sqlString);
			s = connection.createStatement();
			long startTime = System.currentTimeMillis();
			ResultSet r	= s.executeQuery(sqlString);
			long endTime = System.currentTimeMillis();
			this.writeDebugLog(sqlString, startTime, endTime);
			return new QueryResult(r, s);
		} catch(SQLException e) {
			// The statement is closed here only on failure, and any close error is dropped so the
			// query error is the one thrown.
			if (s != null) {
				try {
					s.close();
				} catch (SQLException ce) {
					// the query's own error is the one reported
				}
			}
			throw new DatabaseConnectionException("query failed: " + e.getMessage(), e);
		}


	}

	/**
	 * The caller's prepared statement is not closed on success; it is closed later when the
	 * returned QueryResult is closed.
	 */
	public QueryResult executeQuery(PreparedStatement statement) throws DatabaseConnectionException {
		// 与えられたSQL文を実行して、結果を返す
		if (connection == null)
			throw new DatabaseConnectionException("query failed, connection not established");


		try {
			long startTime = System.currentTimeMillis();
			ResultSet r	= statement.executeQuery();
			long endTime = System.currentTimeMillis();
			this.writeDebugLog(statement, startTime, endTime);
			return new QueryResult(r, statement);
		} catch(SQLException e) {
			throw new DatabaseConnectionException("query failed: " + e.getMessage(), e);
		}


	}

	/**
	 * The statement is closed in finally on both paths. If that close throws, the new exception
	 * replaces the returned count or the update error.
	 */
	public int executeUpdate(String sqlString) throws DatabaseConnectionException {
		// 与えられたSQL文を実行し、更新件数を返す
		if (connection == null)
			throw new DatabaseConnectionException("connection not established");

		Statement s = null;
		try {
			s = connection.createStatement();
			this.startDebugLog(sqlString);
			long startTime = System.currentTimeMillis();
			int count 	= s.executeUpdate(sqlString);
			long endTime = System.currentTimeMillis();
			this.writeDebugLog(sqlString, startTime, endTime);
			return count;
		} catch(SQLException e) {
			throw new DatabaseConnectionException("update failed: " + e.getMessage(), e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					throw new DatabaseConnectionException("statement can't close", e);
				}
			}
		}
	}

	/**
	 * Closes the caller's prepared statement in finally, so it cannot be executed again after this
	 * call.
	 */
	public int executeUpdate(PreparedStatement statement) throws DatabaseConnectionException {
		// 与えられたSQL文を実行し、更新件数を返す
		if (connection == null)
			throw new DatabaseConnectionException("connection not established");

		try {
			long startTime = System.currentTimeMillis();
			int count 	= statement.executeUpdate();
			long endTime = System.currentTimeMillis();
			this.writeDebugLog(statement, startTime, endTime);
			return count;
		} catch(SQLException e) {
			throw new DatabaseConnectionException("update failed: " + e.getMessage(), e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					throw new DatabaseConnectionException("statement can't close", e);
				}
			}
		}
	}

	/**
	 * Drops each table with its own Statement, because running another query on s would close the
	 * result set r that is still being iterated, as JDBC specifies.
	 */
	public void dropAllTables() throws DatabaseConnectionException {
		// test用メソッド: このコネクションからアクセス可能なすべてのテーブルを削除する
		if(connection == null)
			throw new DatabaseConnectionException("can't drop all tables because connection is not established yet");
		Statement s = null;
		ResultSet r = null;
		try {
			s = connection.createStatement();
			r = s.executeQuery("SHOW TABLES");

			while(r.next()){
				Statement d = null;
				try{
					d = connection.createStatement();

					// The first column of each SHOW TABLES row holds the table name, which is
					// escaped and quoted so names containing backquotes still form one identifier.
					String sql = "DROP TABLE IF EXISTS `"+escapeIdentifier(r.getString(1))+"`";
					this.startDebugLog(sql);

					d.executeUpdate(sql);
					d.close();

				} catch(SQLException e){
					throw new DatabaseConnectionException("`drop table' failed", e);
				} finally {
					if (d != null) {
						try {
							d.close();
						} catch (SQLException e) {
							throw new DatabaseConnectionException("statement can't close", e);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new DatabaseConnectionException("`drop all tables' failed", e);
		} finally {
			// Statementを閉じると自動的にResultSetも閉じられるようなので
			// ResultSetを別に閉じることはしない
			if(s != null){
				try { s.close(); } catch (SQLException e) { throw new DatabaseConnectionException("statement can't close", e);}
			}
		}
	}

	/**
	 * IF EXISTS makes a missing table a no-op instead of an error; the name is escaped and quoted
	 * in the same way as in dropAllTables.
	 */
	public void dropTableIfExists(String tableName) throws DatabaseConnectionException {
		if(connection == null)
			throw new DatabaseConnectionException("can't drop table [" + tableName + "]" +
																						" because connection is not established yet");

		Statement d = null;
		try {
			d = connection.createStatement();
			String sql = "DROP TABLE IF EXISTS `"+escapeIdentifier(tableName)+"`";
			this.startDebugLog(sql);

			d.executeUpdate(sql);
		} catch(SQLException e){
			throw new DatabaseConnectionException("`drop table' failed", e);
		} finally {
			if (d != null) {
				try {
					d.close();
				} catch (SQLException e) {
					throw new DatabaseConnectionException("statement can't close", e);
				}
			}

		}

	}

	/**
	 * Collects the first column of every SHOW TABLES row in the order the server returns them, and
	 * returns an empty list when there are no tables.
	 */
	public List<String> showTables() throws DatabaseConnectionException {
		if(connection == null)
			throw new DatabaseConnectionException("can't show tables because connection is not established yet");
		List<String> ret = new ArrayList<String>();

		Statement s = null;
		try {
			s = connection.createStatement();
			ResultSet r = s.executeQuery("SHOW TABLES");
			while(r.next()){
				ret.add(r.getString(1));
			}
		} catch (SQLException e) {
			throw new DatabaseConnectionException("show tables failed", e);
		} finally {
			// Statementを閉じると自動的にResultSetも閉じられるようなので
			// ResultSetを別に閉じることはしない
			if(s != null){
				try { s.close(); } catch (SQLException e) { throw new DatabaseConnectionException("can't close statement", e);}
			}
		}

		return ret;
	}

	// テーブルの指定列にある最大値を取得する
	public long getMaxLongValueFromTable(String tableName, String columnName) throws DatabaseConnectionException {
		// On an empty table MAX is SQL NULL, which getLong reads as 0. Callers that add one
		// therefore get 1 as their first id.
		QueryResult r = null;
		try {
	        r = executeQuery("SELECT MAX(`" + escapeIdentifier(columnName) + "`)" + " FROM `" + escapeIdentifier(tableName) + "`");
	        return r.getSingleLongValue(1);
		} finally {
			if (r != null)
				r.close();
		}

	}

	/**
	 * The statement is executed through executeQuery and closed along with the QueryResult, so it
	 * cannot be reused afterwards.
	 */
	public long getSingleLongValueFromPreparedStatement(PreparedStatement statement, int column) throws DatabaseConnectionException {
		QueryResult r = null;
		try {
	        r = executeQuery(statement);
	        return r.getSingleLongValue(column);
		} finally {
			if (r != null)
				r.close();
		}

	}

	/**
	 * Called before execution so the SQL text and JVM free and max heap are logged even when
	 * execution fails.
	 */
	private void startDebugLog(String sqlString) {
		LogWriter.qwrite("DEBUG", "#", sqlString);
		LogWriter.qwrite("DEBUG", "free/max memory = ", Runtime.getRuntime().freeMemory(), "/", Runtime.getRuntime().maxMemory());
	}

	private void writeDebugLog(PreparedStatement statement) {
		LogWriter.qwrite("DEBUG", "#", statement);
		LogWriter.qwrite("DEBUG", "free/max memory = ", Runtime.getRuntime().freeMemory(), "/", Runtime.getRuntime().maxMemory());
	}

	/**
	 * Logs the time the statement took, in milliseconds from the two clock readings, next to the
	 * statement's own text.
	 */
	private void writeDebugLog(PreparedStatement statement, long startTime, long endTime) {
		LogWriter.qwrite("DEBUG", "! ", endTime - startTime, " msec", "\t",'#', statement);
	}

	private void writeDebugLog(String sqlString, long startTime, long endTime) {
		LogWriter.qwrite("DEBUG", "! ", endTime - startTime, " msec", "\t",'#', sqlString);
	}

}
