package tellevia.storage_manager.type_definition;

/**
 * Names of the columns the storage adds to its tables.
 */
public class ColumnNameFactory {
	private ColumnNameFactory() {
	}

	/**
	 * @return the column of a sub-table that holds the element value
	 */
	public static String getTopLevelElementColumnName() {
		return "_value_";
	}
}
