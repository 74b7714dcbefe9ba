package tellevia.storage_manager.type_definition;

/**
 * Name and type of a column, and whether its values live in an external (sub-)table.
 */
public class ColumnDefinition {
	private String columnName;
	private SQLDataType sqlDataType;
	private boolean externalTable;

	public ColumnDefinition(String columnName, SQLDataType sqlDataType, boolean externalTable) {
		this.columnName = columnName;
		this.sqlDataType = sqlDataType;
		this.externalTable = externalTable;
	}

	public String getColumnName() {
		return columnName;
	}

	public SQLDataType getSQLDataType() {
		return sqlDataType;
	}

	public boolean isExternalTable() {
		return externalTable;
	}
}
