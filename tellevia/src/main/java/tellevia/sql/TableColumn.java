package tellevia.sql;

import tellevia.storage_manager.type_definition.ColumnDefinition;

import java.util.List;

/**
 * One column value of an instance. For a column with an external table, the value is the name
 * of that sub-table and the sub-values are its rows.
 */
public class TableColumn {
	private ColumnDefinition definition;
	private String value;
	private List<String> subValues;

	public TableColumn(ColumnDefinition definition, String value, List<String> subValues) {
		this.definition = definition;
		this.value = value;
		this.subValues = subValues;
	}

	public ColumnDefinition getDefinition() {
		return definition;
	}

	/**
	 * A column with no value, or an empty one, is stored as NULL.
	 */
	public boolean isEmptyColumn() {
		return value == null || value.equals("");
	}

	public String getValue() {
		return value;
	}

	public List<String> getSubValues() {
		return subValues;
	}
}
