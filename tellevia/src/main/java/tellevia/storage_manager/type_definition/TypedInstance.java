package tellevia.storage_manager.type_definition;

import tellevia.sql.TableColumn;

import java.util.List;

/**
 * An instance of a type, as the column values of its table row.
 */
public class TypedInstance {
	private List<TableColumn> columns;

	public TypedInstance(List<TableColumn> columns) {
		this.columns = columns;
	}

	public List<TableColumn> getColumns() {
		return columns;
	}
}
