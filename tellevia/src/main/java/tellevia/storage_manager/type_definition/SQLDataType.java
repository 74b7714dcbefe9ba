package tellevia.storage_manager.type_definition;

import tellevia.geometry.DrmGeometry;

import java.util.Date;

/**
 * Column types, each with the Java class its values are bound as.
 */
public enum SQLDataType {
	TEXT(String.class),
	BOOLEAN(Boolean.class),
	DOUBLE(Double.class),
	FLOAT(Float.class),
	DATETIME(Date.class),
	GEOMETRY(DrmGeometry.class),
	INTEGER(Long.class);

	private Class<?> javaClass;

	SQLDataType(Class<?> javaClass) {
		this.javaClass = javaClass;
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}
}
